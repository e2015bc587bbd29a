// Stand-in for an XA topic connection of the MQ server ("the kernel", not in this project): the
// server-side object behind one client XA topic connection.
package pelvibex.jms.ex.pubsub.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.ptp.xa.ExXAPTPServiceManager;
import pelvibex.jms.ex.pubsub.ExPubSubServiceManager;
import pelvibex.jms.ex.pubsub.ExTopicConnection;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.services.pubsub.xa.IXATopicConnection;
import pelvibex.jms.services.pubsub.xa.IXATopicSession;

/**
 * A topic connection that also makes XA topic sessions.
 */
public class ExXATopicConnection extends ExTopicConnection implements IXATopicConnection
{
    private ExXAPTPServiceManager m_xaManager;

    ExXATopicConnection(ExXAPTPServiceManager xaManager, ExPubSubServiceManager manager, ConnectionFactoryMetaData factoryMetaData)
    {
        super(manager, factoryMetaData);
        m_xaManager = xaManager;
    }

    public IXATopicSession createXATopicSession() throws PelvibexException
    {
        ExXATopicSession session = new ExXATopicSession(this, m_xaManager);
        addSession(session);
        return session;
    }
}
