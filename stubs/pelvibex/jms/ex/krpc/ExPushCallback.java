// Stands in for the MQ server's ("kernel's") message push to a remote consumer, which this project
// does not hold.
package pelvibex.jms.ex.krpc;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.ptp.ILPCCallback;

/**
 * Installed on a server receiver or connection consumer; each message handed to it is pushed to
 * the client consumer with the same token over the connection's receive socket.
 */
class ExPushCallback implements ILPCCallback
{
    private final ExClientConnection m_connection;
    private final int m_token;

    ExPushCallback(ExClientConnection connection, int token)
    {
        m_connection = connection;
        m_token = token;
    }

    public void deliverMessage(byte[] message) throws PelvibexException
    {
        m_connection.pushMessage(m_token, message);
    }
}
