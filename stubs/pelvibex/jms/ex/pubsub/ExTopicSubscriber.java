// Stand-in for a (non-durable) topic subscriber of the MQ server ("the kernel", not in this
// project): the server-side object behind one client topic subscriber.
package pelvibex.jms.ex.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.pubsub.ITopicDConnectionConsumer;
import pelvibex.jms.services.pubsub.ITopicNonDurableSubscriber;

/**
 * Gets a copy of every message published to its topic after its start, unless the selector or
 * noLocal keeps it out. Nothing is kept for it: a message is handed over or not at all.
 */
public class ExTopicSubscriber extends ExTopicConsumer implements ITopicNonDurableSubscriber
{
    private ExTopicSession m_session;
    private ITopicDConnectionConsumer m_owningConsumer;

    ExTopicSubscriber(ExTopicSession session, String topicName, String messageSelector, boolean noLocal) throws PelvibexException
    {
        super(session.getConnection(), topicName, messageSelector, noLocal);
        m_session = session;
        getManager().addConsumer(getTopicName(), this);
    }

    synchronized void checkOpen() throws PelvibexException
    {
        if (m_closed)
            throw new PelvibexException(ExTopicSubscriber.class, "SUBSCRIBER_CLOSED", "Subscriber_is_closed");
    }

    public void start() throws PelvibexException
    {
        checkOpen();
        m_started = true;
    }

    void published(ICommonMessage message, byte[] bytes, boolean stored, ExTopicConnection publisher)
    {
        if (m_started && !m_closed && accepts(message, publisher))
            deliverCopy(bytes);
    }

    /**
     * Nothing is kept for a non-durable subscriber, so there is nothing to commit.
     */
    public void commit(long messageIndex) throws PelvibexException
    {
        checkOpen();
    }

    /**
     * Acknowledging is the client's business for a non-durable subscriber.
     */
    public void acknowledge()
    {
    }

    public boolean isClientAck() throws PelvibexException
    {
        return m_session.isClientAck();
    }

    public void setOwningDConnectionConsumer(ITopicDConnectionConsumer owningConsumer)
    {
        m_owningConsumer = owningConsumer;
    }

    public ITopicDConnectionConsumer getOwningDConnectionConsumer()
    {
        return m_owningConsumer;
    }

    public long getAvailableMessageCount() throws PelvibexException
    {
        return 0;
    }

    /**
     * A second close does nothing.
     */
    public void close() throws PelvibexException
    {
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
        }
        getManager().removeConsumer(getTopicName(), this);
        m_session.removeSubscriber(this);
    }
}
