// Stand-in for an XA queue session of the MQ server ("the kernel", not in this project): the
// server-side object behind one client XA queue session.
package pelvibex.jms.ex.ptp.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.ptp.ExQueueReceiver;
import pelvibex.jms.ex.ptp.ExQueueSession;
import pelvibex.jms.ex.xa.ExXABranch;
import pelvibex.jms.ex.xa.ExXAResource;
import pelvibex.jms.ex.xa.IExXASession;
import pelvibex.jms.ex.xa.IExXAWork;
import pelvibex.jms.runtime.ptp.PelvibexQueueAcknowledgement;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.ptp.IQueueAcknowledgement;
import pelvibex.jms.services.ptp.IQueueIndexPacket;
import pelvibex.jms.services.pubsub.ITopicAcknowledgement;
import pelvibex.jms.services.ptp.xa.IXAQueueSession;
import pelvibex.jms.services.xa.IXAResource;

/**
 * A queue session with an XA resource. While the resource works in a branch, the messages the
 * session's senders send are held in the branch (stored when it commits), and the messages its
 * receivers hand to the client are settled with the branch: the client associates each one with
 * the transaction (associateWithGlobalTransaction); commit acknowledges it, rollback gives it back
 * to the queue (redelivered).
 */
public class ExXAQueueSession extends ExQueueSession implements IXAQueueSession, IExXASession
{
    private ExXAResource m_resource;
    private volatile ExXABranch m_branch;

    ExXAQueueSession(ExXAQueueConnection connection, ExXAPTPServiceManager xaManager)
    {
        super(connection);
        m_resource = new ExXAResource(xaManager, this);
    }

    /**
     * @param isXAResource passed by the in-VM client; the session has the one resource
     */
    public IXAResource getXAResource(boolean isXAResource)
    {
        return m_resource;
    }

    public String getDomain()
    {
        return PTP;
    }

    public void setBranch(ExXABranch branch)
    {
        m_branch = branch;
    }

    /**
     * In a branch the message is held there; the time is returned as for a stored one.
     */
    protected long store(String queueName, ICommonMessage message) throws PelvibexException
    {
        ExXABranch branch = m_branch;
        if (branch == null)
            return super.store(queueName, message);
        branch.add(createSendWork(queueName, message));
        return System.currentTimeMillis();
    }

    public IExXAWork createSendWork(final String queueName, final ICommonMessage message)
    {
        return new IExXAWork()
        {
            public void commit() throws PelvibexException
            {
                ExXAQueueSession.super.store(queueName, message);
            }

            public void rollback()
            {
            }
        };
    }

    /**
     * The receiver's messages up to the packet's indexes go with the branch.
     */
    protected void associateWithGlobalTransaction(ExQueueReceiver receiver, IQueueIndexPacket indexPacket)
            throws PelvibexException
    {
        ExXABranch branch = m_branch;
        if (branch == null)
            return;
        PelvibexQueueAcknowledgement acknowledgement = new PelvibexQueueAcknowledgement();
        acknowledgement.setConsumerInfo(receiver, indexPacket);
        branch.add(createAcknowledgementWork(acknowledgement, null));
    }

    /**
     * Commit acknowledges what the queue acknowledgement names, rollback gives it back (as the
     * session's local commit and rollback do).
     */
    public IExXAWork createAcknowledgementWork(final IQueueAcknowledgement queueAck, ITopicAcknowledgement topicAck)
    {
        if (queueAck == null)
            return null;
        return new IExXAWork()
        {
            public void commit() throws PelvibexException
            {
                ExXAQueueSession.this.commit(null, queueAck);
            }

            public void rollback() throws PelvibexException
            {
                ExXAQueueSession.this.rollback(queueAck);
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
