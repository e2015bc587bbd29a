// Stand-in for an XA queue connection of the MQ server ("the kernel", not in this project): the
// server-side object behind one client XA queue connection.
package pelvibex.jms.ex.ptp.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.ptp.ExPTPServiceManager;
import pelvibex.jms.ex.ptp.ExQueueConnection;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.services.ptp.xa.IXAQueueConnection;
import pelvibex.jms.services.ptp.xa.IXAQueueSession;

/**
 * A queue connection that also makes XA queue sessions.
 */
public class ExXAQueueConnection extends ExQueueConnection implements IXAQueueConnection
{
    private ExXAPTPServiceManager m_xaManager;

    ExXAQueueConnection(ExXAPTPServiceManager xaManager, ExPTPServiceManager manager, ConnectionFactoryMetaData factoryMetaData)
    {
        super(manager, factoryMetaData);
        m_xaManager = xaManager;
    }

    public IXAQueueSession createXAQueueSession() throws PelvibexException
    {
        ExXAQueueSession session = new ExXAQueueSession(this, m_xaManager);
        addSession(session);
        return session;
    }
}
