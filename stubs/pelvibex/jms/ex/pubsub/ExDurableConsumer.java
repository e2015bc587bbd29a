// Part of the stand-in for the MQ server ("the kernel", not in this project): what its durable
// topic subscribers and durable connection consumers share: reading a durable subscription kept
// in the topic store.
package pelvibex.jms.ex.pubsub;

import pelvibex.jms.common.DurableSubscriberKilledException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.gms.tgms.IGMSSubscriber;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.pubsub.ITopicDurableSubscriber;

/**
 * Reads the durable subscription (client ID, name) through a subscriber of the topic store,
 * whose store topic keeps the topic's messages, persistent and non-persistent, also while the
 * subscription is inactive. Messages are handed over from the store (with their store index,
 * which the client acknowledges). The store keeps a
 * message until an acknowledgement purges the subscription up to its index; what was handed over
 * and not acknowledged comes again to the next consumer of the subscription.
 *
 * One consumer reads a subscription at a time: a new one on another connection replaces (kills)
 * the one before; on the same connection it is refused.
 */
abstract class ExDurableConsumer extends ExTopicConsumer
{
    private String m_clientID;
    private String m_subscriptionName;
    private String m_subscriptionKey;
    private String m_uniqueSubId;
    private IGMSTopic m_storeTopic;
    private IGMSSubscriber m_storeSubscriber;
    /** store index of the first message not acknowledged */
    private long m_firstUnacknowledged;

    ExDurableConsumer(ExTopicConnection connection, String topicName, String messageSelector, boolean noLocal,
                      String clientID, String subscriptionName) throws PelvibexException
    {
        super(connection, topicName, messageSelector, noLocal);
        m_clientID = clientID;
        m_subscriptionName = subscriptionName.toUpperCase();
        m_subscriptionKey = clientID + ITopicDurableSubscriber.CLIENT_SUB_ID_SEPARATOR + m_subscriptionName;
        m_uniqueSubId = m_subscriptionKey + "_" + getToken();

        ExDurableConsumer previous = getManager().replaceDurableConsumer(m_subscriptionKey, this);
        if (previous != null)
            previous.kill();
        try
        {
            m_storeTopic = getManager().getStoreTopic(getTopicName());
            // GMSTopic's own parameter order: client id, subscription id, unique subscriber id,
            // selector, noLocal, auto purge, temporary, connection type
            m_storeSubscriber = m_storeTopic.createSubscriber(m_clientID, m_subscriptionName, m_uniqueSubId,
                    getSelectorText(), noLocal, false, false, 0);
            m_firstUnacknowledged = m_storeSubscriber.getNextIndex();
        }
        catch (PelvibexException e)
        {
            getManager().removeDurableConsumer(m_subscriptionKey, this);
            throw e;
        }
        getManager().durableSubscriptionCreated(getTopicName());
        getManager().addConsumer(getTopicName(), this);
    }

    public String getUniqueSubId()
    {
        return m_uniqueSubId;
    }

    /**
     * Lets messages flow: the ones the store holds for the subscription first.
     */
    void startDelivery()
    {
        m_started = true;
        deliverStored();
    }

    /**
     * Hands over what the store holds for the subscription and was not handed over yet (messages
     * the selector or noLocal keeps out are passed over).
     */
    synchronized void deliverStored()
    {
        if (!m_started || m_closed)
            return;
        try
        {
            while (true)
            {
                long next = m_storeSubscriber.getNextIndex();
                if (next > m_storeTopic.getLastPushIndex())
                    return;
                ICommonMessage message = m_storeSubscriber.readNextMessage();
                if (message == null)
                {
                    // an expired message was passed over, unless nothing moved
                    if (m_storeSubscriber.getNextIndex() == next)
                        return;
                    continue;
                }
                if (accepts(message, null))
                    deliverMessage(message);
            }
        }
        catch (PelvibexException e)
        {
            getManager().getLogger().debug(e);
        }
    }

    void published(ICommonMessage message, byte[] bytes, boolean stored, ExTopicConnection publisher)
    {
        if (stored)
            deliverStored();
    }

    /**
     * Purges the subscription up to the index: the messages up to it are acknowledged.
     */
    synchronized void acknowledgeUpTo(long index) throws PelvibexException
    {
        checkOpen();
        m_storeSubscriber.purgeOnIndex(index);
        if (index >= m_firstUnacknowledged)
            m_firstUnacknowledged = index + 1;
    }

    /**
     * Hands over again, from the store, every message not acknowledged.
     */
    void redeliver() throws PelvibexException
    {
        synchronized (this)
        {
            checkOpen();
            m_storeSubscriber.setNextIndex(m_firstUnacknowledged);
        }
        deliverStored();
    }

    /**
     * @return the number of stored messages not handed over yet
     */
    synchronized long countAvailable() throws PelvibexException
    {
        checkOpen();
        return m_storeTopic.getLastPushIndex() - m_storeSubscriber.getNextIndex() + 1;
    }

    abstract void checkOpen() throws PelvibexException;

    /**
     * Stops reading the subscription; it stays in the store with its unacknowledged messages.
     *
     * @return false when it was closed already
     */
    boolean closeSubscription() throws PelvibexException
    {
        synchronized (this)
        {
            if (m_closed)
                return false;
            m_closed = true;
        }
        getManager().removeConsumer(getTopicName(), this);
        getManager().removeDurableConsumer(m_subscriptionKey, this);
        m_storeSubscriber.close();
        return true;
    }

    public abstract void close() throws PelvibexException;

    /**
     * Replaced by a new consumer of the subscription: closes, and tells the client (over the
     * client listener; an in-VM client's subscriber just gets nothing more).
     */
    private void kill()
    {
        try
        {
            close();
        }
        catch (PelvibexException e)
        {
            getManager().getLogger().debug(e);
        }
        getConnection().onException(new DurableSubscriberKilledException(ExDurableConsumer.class,
                "DURABLE_SUBSCRIBER_NO_LONGER_VALID", "Durable_subscriber_no_longer_valid",
                "DURABLE_SUBSCRIBER_NO_LONGER_VALID", "Durable_subscriber_replaced_by_a_new_one",
                m_subscriptionName, m_clientID));
    }
}
