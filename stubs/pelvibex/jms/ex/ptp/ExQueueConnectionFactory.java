// Stand-in for the queue connection factory of the MQ server ("the kernel", not in this project):
// the server-side object an in-VM client and the client listener create queue connections on.
package pelvibex.jms.ex.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.services.ptp.IQueueConnection;
import pelvibex.jms.services.ptp.IQueueConnectionFactory;

/**
 * Checks the user against the realm and opens an ExQueueConnection.
 */
public class ExQueueConnectionFactory implements IQueueConnectionFactory
{
    private ExPTPServiceManager m_manager;

    ExQueueConnectionFactory(ExPTPServiceManager manager)
    {
        m_manager = manager;
    }

    public IQueueConnection createConnection(String userName, String password) throws PelvibexException
    {
        return createConnection(userName, password, null, -1, null);
    }

    public IQueueConnection createConnection(String userName, String password, ConnectionFactoryMetaData conMetaData,
                                             int socketTimeout) throws PelvibexException
    {
        return createConnection(userName, password, conMetaData, socketTimeout, null);
    }

    /**
     * There is no socket to time out. The runtime passes its unified connection id as the last
     * argument; the connection has no use for it (the client ID is set separately).
     */
    public IQueueConnection createConnection(String userName, String password,
                                             ConnectionFactoryMetaData connectionFactoryMetaData,
                                             int socketReadTimeout, String clientID) throws PelvibexException
    {
        m_manager.authenticate(userName, password);
        ExQueueConnection connection = new ExQueueConnection(m_manager, connectionFactoryMetaData);
        connection.setUserName(userName);
        m_manager.addConnection(connection);
        return connection;
    }
}
