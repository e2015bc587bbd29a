// Stand-in for a durable topic subscriber of the MQ server ("the kernel", not in this project):
// the server-side object behind one client durable subscriber.
package pelvibex.jms.ex.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.pubsub.ITopicDConnectionConsumer;
import pelvibex.jms.services.pubsub.ITopicDurableSubscriber;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A durable subscription's consumer on a session. The client acknowledges by store index:
 * commit(index), or the session's commit with the index in the acknowledgement.
 */
public class ExTopicDurableSubscriber extends ExDurableConsumer implements ITopicDurableSubscriber
{
    private ExTopicSession m_session;
    private ITopicDConnectionConsumer m_owningConsumer;

    ExTopicDurableSubscriber(ExTopicSession session, String topicName, String messageSelector, boolean noLocal,
                             String clientID, String subscriptionName) throws PelvibexException
    {
        super(session.getConnection(), topicName, messageSelector, noLocal, clientID, subscriptionName);
        m_session = session;
    }

    synchronized void checkOpen() throws PelvibexException
    {
        if (m_closed)
            throw new PelvibexException(ExTopicDurableSubscriber.class, "SUBSCRIBER_CLOSED", "Subscriber_is_closed");
    }

    public void start() throws PelvibexException
    {
        checkOpen();
        startDelivery();
    }

    /**
     * @param messageIndex the store index up to which the messages are acknowledged
     */
    public void commit(long messageIndex) throws PelvibexException
    {
        acknowledgeUpTo(messageIndex);
    }

    /**
     * There are no hierarchical (wildcard) topics here: the highest index of the map is
     * committed.
     */
    public void commitHierarchically(HashMap uniqueSubIdVsEntry) throws PelvibexException
    {
        long highest = -1;
        for (Iterator it = uniqueSubIdVsEntry.values().iterator(); it.hasNext();)
        {
            Long index = (Long) it.next();
            if (index != null && index.longValue() > highest)
                highest = index.longValue();
        }
        if (highest >= 0)
            acknowledgeUpTo(highest);
    }

    /**
     * The client acknowledges through commit; nothing to do here.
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
        return countAvailable();
    }

    /**
     * Closes; what was handed over and not acknowledged comes again to the next subscriber of the
     * subscription.
     */
    public void resetAndClose() throws PelvibexException
    {
        close();
    }

    /**
     * A second close does nothing.
     */
    public void close() throws PelvibexException
    {
        if (closeSubscription())
            m_session.removeSubscriber(this);
    }
}
