// Stand-in for the server side of a connection's pinger in the MQ server ("the kernel", not in
// this project).
package pelvibex.jms.ex.ping;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.ping.IPinger;

/**
 * Answers the client's pings while its connection is open; once stopped (the connection closed),
 * pings are refused.
 */
public class ExPinger implements IPinger
{
    private boolean m_stopped = false;

    /**
     * The client's arguments (interval, timeout, retries) are not needed to answer it.
     */
    public synchronized void ping(int pingInterval, int socketTimeout, int connectRetry) throws PelvibexException
    {
        if (m_stopped)
            throw new PelvibexException(ExPinger.class, "PINGER_STOPPED", "Pinger_is_stopped");
    }

    public synchronized void stop()
    {
        m_stopped = true;
    }
}
