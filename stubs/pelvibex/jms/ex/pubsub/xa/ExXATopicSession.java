// Stand-in for an XA topic session of the MQ server ("the kernel", not in this project): the
// server-side object behind one client XA topic session.
package pelvibex.jms.ex.pubsub.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.ptp.xa.ExXAPTPServiceManager;
import pelvibex.jms.ex.pubsub.ExTopicSession;
import pelvibex.jms.ex.xa.ExXABranch;
import pelvibex.jms.ex.xa.ExXAResource;
import pelvibex.jms.ex.xa.IExXASession;
import pelvibex.jms.ex.xa.IExXAWork;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.ptp.IQueueAcknowledgement;
import pelvibex.jms.services.pubsub.ITopicAcknowledgement;
import pelvibex.jms.services.pubsub.xa.IXATopicSession;
import pelvibex.jms.services.xa.IXAResource;

/**
 * A (transacted) topic session with an XA resource. While the session works in a branch, the
 * messages its publishers publish are held there and published when the branch commits; the
 * acknowledgements the client sends with end (its durable connection consumers' entries) are
 * settled with the branch. In a unified XA session it works in the branches of the queue
 * session's resource instead of its own.
 */
public class ExXATopicSession extends ExTopicSession implements IXATopicSession, IExXASession
{
    private ExXAResource m_resource;
    private volatile ExXABranch m_branch;

    ExXATopicSession(ExXATopicConnection connection, ExXAPTPServiceManager xaManager)
    {
        super(connection, IPelvibexConstants.TRANSACTED_SESSION_BIT);
        m_resource = new ExXAResource(xaManager, this);
    }

    public IXAResource getXAResource()
    {
        return m_resource;
    }

    public String getDomain()
    {
        return PUBSUB;
    }

    public void setBranch(ExXABranch branch)
    {
        m_branch = branch;
    }

    /**
     * In a branch the message is held there; the time is returned as for a published one.
     */
    protected long publish(String topicName, ICommonMessage message) throws PelvibexException
    {
        ExXABranch branch = m_branch;
        if (branch == null)
            return super.publish(topicName, message);
        branch.add(createSendWork(topicName, message));
        return System.currentTimeMillis();
    }

    public IExXAWork createSendWork(final String topicName, final ICommonMessage message)
    {
        return new IExXAWork()
        {
            public void commit() throws PelvibexException
            {
                ExXATopicSession.super.publish(topicName, message);
            }

            public void rollback()
            {
            }
        };
    }

    /**
     * Commit acknowledges what the topic acknowledgement names, rollback hands it over again (as
     * the session's local commit and rollback do).
     */
    public IExXAWork createAcknowledgementWork(IQueueAcknowledgement queueAck, final ITopicAcknowledgement topicAck)
    {
        if (topicAck == null)
            return null;
        return new IExXAWork()
        {
            public void commit() throws PelvibexException
            {
                ExXATopicSession.this.commit(null, topicAck);
            }

            public void rollback() throws PelvibexException
            {
                ExXATopicSession.this.rollback(topicAck);
            }
        };
    }

    /**
     * A branch the session still works in can then only roll back.
     */
    public void close() throws PelvibexException
    {
        m_resource.close();
        super.close();
    }
}
