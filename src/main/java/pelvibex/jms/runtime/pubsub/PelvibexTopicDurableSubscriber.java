package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.nm.LdapTopic;
import pelvibex.jms.services.pubsub.ITopicDurableSubscriber;
import pelvibex.jms.services.pubsub.ITopicSubscriber;
import pelvibex.jms.util.Converter;

import java.util.HashMap;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Topic;

/**
 * Durable topic subscriber. The server keeps the subscription's messages until they are
 * acknowledged by GMS index, so this subscriber remembers the highest index handed to the
 * application (per concrete topic name when the subscribed topic name is hierarchical, that is
 * contains '*' or '#'). Messages without an index (below 0) are not tracked.
 * <ul>
 * <li>AUTO_ACKNOWLEDGE: the index is committed (4001, or 4006 when hierarchical) after each
 * delivery.</li>
 * <li>DUPS_OK: committed after every DUPS_OK_BATCH_SIZE deliveries.</li>
 * <li>CLIENT_ACKNOWLEDGE: committed by ack, when the application acknowledges.</li>
 * <li>transacted and XA: commit or hierarchicalCommit hands the index to the session, which sends
 * it with the session commit, and commitComplete forgets it once that commit succeeded.</li>
 * </ul>
 */
public class PelvibexTopicDurableSubscriber extends PelvibexTopicSubscriber
{
    private String m_subscriberID;

    private final Object m_indexLock = new Object();

    /**
     * Highest index delivered and not yet acknowledged; -1 when there is none.
     */
    private long m_lastIndex = -1;

    /**
     * Value last returned by commit, until commitComplete.
     */
    private long m_committingIndex = -1;

    /**
     * Hierarchical form of m_lastIndex: concrete topic name to Long index.
     */
    private HashMap m_hierarchicalIndices = new HashMap();

    /**
     * Copy last returned by hierarchicalCommit, until commitComplete.
     */
    private HashMap m_committingIndices = null;

    PelvibexTopicDurableSubscriber(PelvibexTopicSession owningSession, ITopicDurableSubscriber subscriberProxy, Topic topic, String messageSelector, boolean noLocal, String subscriberID) throws JMSException
    {
        super(owningSession, subscriberProxy, topic, messageSelector, noLocal);
        m_subscriberID = subscriberID;
    }

    /**
     * The subscription name as the application gave it.
     */
    String getSubscriberID()
    {
        return m_subscriberID;
    }

    ITopicSubscriber getConsumerProxy()
    {
        return consumer;
    }

    boolean isSubscriberHandleHierarchical()
    {
        return bisHierarchical;
    }

    /**
     * As for the non-durable subscriber, a session listener takes precedence, and with no
     * listener at all the message is queued for receive. After the listener returns, the message
     * counts as delivered.
     */
    protected void _invokeCallback(PelvibexMessage message)
    {
        MessageListener listener = owningSession.messageListener;

        if (listener == null)
            listener = messageListener;

        if (listener == null)
        {
            owningSession.addMessage(this, message, true);
        }
        else
        {
            __invokeCallback(listener, message);
            try
            {
                messageDelivered(message);
            }
            catch (PelvibexException e)
            {
                owningSession.ownerConnection.printExceptionMessage(e);
            }
        }
    }

    /**
     * A message returned by receive counts as delivered.
     */
    protected void onMessageDelivery(PelvibexMessage message) throws PelvibexException
    {
        super.onMessageDelivery(message);
        if (message != null)
            messageDelivered(message);
    }

    /**
     * Client acknowledgement: sends the tracked index to the server.
     */
    void ack() throws JMSException
    {
        sendAcknowledgement();
    }

    /**
     * Returns the index to commit with the session, or -1 when nothing was delivered since the
     * last commit.
     */
    long commit()
    {
        synchronized (m_indexLock)
        {
            m_committingIndex = m_lastIndex;
            return m_lastIndex;
        }
    }

    /**
     * Hierarchical form of commit: a copy of the concrete topic name to index map (empty when
     * nothing was delivered).
     */
    HashMap hierarchicalCommit()
    {
        synchronized (m_indexLock)
        {
            m_committingIndices = new HashMap(m_hierarchicalIndices);
            return m_committingIndices;
        }
    }

    /**
     * Forgets what commit or hierarchicalCommit handed out. Indices of messages delivered after
     * that call are kept for the next commit.
     */
    void commitComplete()
    {
        synchronized (m_indexLock)
        {
            if (m_committingIndex != -1 && m_lastIndex == m_committingIndex)
                m_lastIndex = -1;
            m_committingIndex = -1;

            if (m_committingIndices != null)
            {
                Iterator it = m_committingIndices.keySet().iterator();
                while (it.hasNext())
                {
                    Object topicName = it.next();
                    if (m_committingIndices.get(topicName).equals(m_hierarchicalIndices.get(topicName)))
                        m_hierarchicalIndices.remove(topicName);
                }
                m_committingIndices = null;
            }
        }
    }

    /**
     * Creates the durable subscription again on the new server session after a reconnect. As
     * for the non-durable subscriber, the listener is detached until the new consumer has
     * started.
     */
    void revalidateOnServerRestart() throws PelvibexException
    {
        MessageListener listener = messageListener;
        messageListener = null;

        String topicName;
        if (destination instanceof LdapTopic)
            topicName = ((LdapTopic) destination).getTopicName();
        else
            topicName = ((PelvibexTopic) destination).getTopicName();

        PelvibexTopicSubscriberProxy consm = (PelvibexTopicSubscriberProxy) owningSession.session.createDurableSubscriber(
                topicName, bNoLocal, Converter.toPelvibexJMSString(m_subscriberID), strMessageSelector);
        consumer = consm;
        consm.m_nSubscriberRevalidationCount = owningSession.ownerConnection.m_nConnectionRevalidationCount;
        consm.setMessageConsumer(this);
        consumer.start();

        if (listener != null)
            setMessageListener(listener);
    }

    /**
     * Records the message's index and acknowledges at once (auto) or per batch (dups-ok).
     */
    private void messageDelivered(PelvibexMessage message) throws PelvibexException
    {
        long index = message.getGMSIndex();
        if (index < 0)
            return;

        synchronized (m_indexLock)
        {
            if (bisHierarchical)
            {
                String topicName = message.getHierarchicalTopicName();
                if (topicName == null)
                    return;
                Long last = (Long) m_hierarchicalIndices.get(topicName);
                if (last == null || last.longValue() < index)
                    m_hierarchicalIndices.put(topicName, new Long(index));
            }
            else if (index > m_lastIndex)
            {
                m_lastIndex = index;
            }
        }

        if (owningSession.isAutoAcked())
        {
            sendAcknowledgement();
        }
        else if (owningSession.isDelayedAcked())
        {
            if (++nMessageCount >= DUPS_OK_BATCH_SIZE)
            {
                nMessageCount = 0;
                sendAcknowledgement();
            }
        }
    }

    /**
     * Sends the tracked index (4001) or indices (4006) to the server and forgets them.
     */
    private void sendAcknowledgement() throws PelvibexException
    {
        if (consumer == null)
            return;

        if (bisHierarchical)
        {
            HashMap indices;
            synchronized (m_indexLock)
            {
                if (m_hierarchicalIndices.isEmpty())
                    return;
                indices = m_hierarchicalIndices;
                m_hierarchicalIndices = new HashMap();
            }
            ((ITopicDurableSubscriber) consumer).commitHierarchically(indices);
        }
        else
        {
            long index;
            synchronized (m_indexLock)
            {
                index = m_lastIndex;
                m_lastIndex = -1;
            }
            if (index != -1)
                consumer.commit(index);
        }
    }
}
