// Stand-in for a topic session of the MQ server ("the kernel", not in this project): the
// server-side object behind one client topic session.
package pelvibex.jms.ex.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.gms.tgms.IGMSManager;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.admin.PermissionImpl;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IMessageGroup;
import pelvibex.jms.services.pubsub.IMessageBrowser;
import pelvibex.jms.services.pubsub.ITopicAcknowledgement;
import pelvibex.jms.services.pubsub.ITopicDurableSubscriber;
import pelvibex.jms.services.pubsub.ITopicPublisher;
import pelvibex.jms.services.pubsub.ITopicSession;
import pelvibex.jms.services.pubsub.ITopicSubscriber;
import pelvibex.jms.util.IPelvibexQueue;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Makes publishers, subscribers and browsers, removes durable subscriptions, and carries out the
 * local transactions: commit publishes the message group and acknowledges what the
 * acknowledgement names for the durable subscribers of this session and the durable connection
 * consumers of its connection; rollback hands the connection consumers' messages over again.
 */
public class ExTopicSession implements ITopicSession
{
    private ExTopicConnection m_connection;
    private int m_token;
    private int m_acknowledgeMode;
    private boolean m_closed = false;

    private Vector m_publishers = new Vector();
    private Vector m_subscribers = new Vector();
    private Vector m_browsers = new Vector();

    /**
     * @param acknowledgeMode the client's session type bits (CLIENT_ACKNOWLEDGE is 0x04)
     */
    protected ExTopicSession(ExTopicConnection connection, int acknowledgeMode)
    {
        m_connection = connection;
        m_acknowledgeMode = acknowledgeMode;
        m_token = connection.getManager().nextToken();
    }

    public int getToken()
    {
        return m_token;
    }

    public int hashCode()
    {
        return m_token;
    }

    ExTopicConnection getConnection()
    {
        return m_connection;
    }

    ExPubSubServiceManager getManager()
    {
        return m_connection.getManager();
    }

    boolean isClientAck()
    {
        return (m_acknowledgeMode & IPelvibexConstants.CLIENT_ACKNOWLEDGE_BIT) != 0;
    }

    synchronized void checkOpen() throws PelvibexException
    {
        if (m_closed)
            throw new PelvibexException(ExTopicSession.class, "SESSION_CLOSED", "Session_is_closed");
    }

    /**
     * @param name the publisher's topic, or null (or "") for a publisher that names the topic
     *             with every message
     */
    public ITopicPublisher createPublisher(String name) throws PelvibexException
    {
        checkOpen();
        if (name != null && name.length() == 0)
            name = null;
        if (name != null && !getManager().isTopicKnown(name))
            throw new PelvibexException(ExTopicSession.class, "ADMINISTERED_OBJECT_DOESNOT_EXISTS", "Topic_does_not_exist_", name);
        m_connection.checkPermission(name, PermissionImpl.PUB_PERMISSION);
        ExTopicPublisher publisher = new ExTopicPublisher(this, (name == null) ? null : name.toUpperCase());
        m_publishers.add(publisher);
        getManager().publisherEvent(publisher.getTopicName(), true);
        return publisher;
    }

    public ITopicSubscriber createSubscriber(String name, boolean noLocal, String messageSelector) throws PelvibexException
    {
        checkOpen();
        ExTopicConnection owner = (name == null) ? null : getManager().getTemporaryTopicOwner(name);
        if (owner != null && owner != m_connection)
            throw new PelvibexException(ExTopicSession.class, "TEMPORARY_TOPIC_OF_ANOTHER_CONNECTION", "Temporary_topic_of_another_connection_", name);
        m_connection.checkPermission(name, PermissionImpl.NDS_PERMISSION);
        ExTopicSubscriber subscriber = new ExTopicSubscriber(this, name, messageSelector, noLocal);
        m_subscribers.add(subscriber);
        return subscriber;
    }

    /**
     * The subscription of the connection's client ID. The name comes before the selector, as the
     * client's session and its remote proxy pass them (the interface's parameter names have them
     * the other way round).
     */
    public ITopicDurableSubscriber createDurableSubscriber(String topic, boolean noLocal, String name,
                                                           String messageSelector) throws PelvibexException
    {
        return createDurableSubscriber(topic, noLocal, name, messageSelector, null, 0);
    }

    /**
     * @param clientID the client ID of the subscription, or null for the connection's
     * @param expiry   not used
     */
    public ITopicDurableSubscriber createDurableSubscriber(String topic, boolean noLocal, String name,
                                                           String messageSelector, String clientID, long expiry) throws PelvibexException
    {
        checkOpen();
        if (clientID == null)
            clientID = m_connection.getRequiredClientID();
        m_connection.checkPermission(topic, PermissionImpl.DS_PERMISSION);
        ExTopicDurableSubscriber subscriber = new ExTopicDurableSubscriber(this, topic, messageSelector, noLocal, clientID, name);
        m_subscribers.add(subscriber);
        return subscriber;
    }

    /**
     * Removes the durable subscription of the connection's client ID with its stored messages.
     */
    public void unSubscribe(String name) throws PelvibexException
    {
        checkOpen();
        String clientID = m_connection.getRequiredClientID();
        name = name.toUpperCase();
        IGMSManager store = getManager().getTopicStore();
        if (store.getSubscriptionTopicName(clientID, name) == null)
            throw new PelvibexException(ExTopicSession.class, "ERR_INVALID_DESTINATION_HANDLE", "Subscription_does_not_exist_", name);
        store.removeSubscriber(clientID, name);
    }

    /**
     * The client pauses and resumes its deliveries by its buffer levels; there is no flow
     * control on the server.
     */
    public void stateChangeNotification(byte processToken) throws PelvibexException
    {
        checkOpen();
    }

    /**
     * Publishes the message group, then acknowledges: for every durable subscriber of this
     * session the index the acknowledgement names for it, for every durable connection consumer
     * of the connection its list of indexes. (Hierarchical entries do not occur: there are no
     * wildcard topics.)
     *
     * @return the server time
     */
    public long commit(IMessageGroup messageGroup, ITopicAcknowledgement ackInfo) throws PelvibexException
    {
        checkOpen();
        if (messageGroup != null)
            m_connection.publishGroup(messageGroup);
        if (ackInfo != null)
        {
            Object[] subscribers = m_subscribers.toArray();
            for (int i = 0; i < subscribers.length; i++)
            {
                if (!(subscribers[i] instanceof ExTopicDurableSubscriber))
                    continue;
                ExTopicDurableSubscriber subscriber = (ExTopicDurableSubscriber) subscribers[i];
                long index = ackInfo.getConsumerInfo(subscriber);
                if (index >= 0)
                    subscriber.commit(index);
            }
            ExTopicDConnectionConsumer[] consumers = m_connection.getConnectionConsumers();
            for (int i = 0; i < consumers.length; i++)
            {
                IPelvibexQueue indexes = ackInfo.getDConnectionConsumerInfo(consumers[i].getToken());
                if (indexes != null)
                    consumers[i].commitIndexList(indexes, false);
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * Hands the messages of the durable connection consumers the acknowledgement names over
     * again. (The client takes its subscribers' messages back itself.)
     */
    public void rollback(ITopicAcknowledgement ackInfo) throws PelvibexException
    {
        checkOpen();
        if (ackInfo == null)
            return;
        ExTopicDConnectionConsumer[] consumers = m_connection.getConnectionConsumers();
        for (int i = 0; i < consumers.length; i++)
        {
            IPelvibexQueue indexes = ackInfo.getDConnectionConsumerInfo(consumers[i].getToken());
            if (indexes != null)
                consumers[i].rollbackIndexList(indexes, false);
        }
    }

    /**
     * Closes the publishers, subscribers and browsers. A second close does nothing.
     */
    public void close() throws PelvibexException
    {
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
        }
        Object[] subscribers = m_subscribers.toArray();
        for (int i = 0; i < subscribers.length; i++)
            ((ITopicSubscriber) subscribers[i]).close();
        Object[] publishers = m_publishers.toArray();
        for (int i = 0; i < publishers.length; i++)
            ((ExTopicPublisher) publishers[i]).close();
        Object[] browsers = m_browsers.toArray();
        for (int i = 0; i < browsers.length; i++)
            ((ExMessageBrowser) browsers[i]).close();
        m_connection.removeSession(this);
    }

    void removePublisher(ExTopicPublisher publisher)
    {
        m_publishers.remove(publisher);
        getManager().publisherEvent(publisher.getTopicName(), false);
    }

    void removeSubscriber(ITopicSubscriber subscriber)
    {
        m_subscribers.remove(subscriber);
    }

    void removeBrowser(ExMessageBrowser browser)
    {
        m_browsers.remove(browser);
    }

    public TopicMetaData getTopic(String name) throws PelvibexException
    {
        checkOpen();
        return getManager().getTopicMetaData(name);
    }

    /**
     * @param creator the name the client wants (recreating its temporary topic), or null
     */
    public String createTemporaryTopic(String creator) throws PelvibexException
    {
        checkOpen();
        return m_connection.createTemporaryTopic(creator);
    }

    /**
     * Publishes a message of the session's publishers (an XA session holds it in its branch).
     *
     * @return the server time
     */
    protected long publish(String topicName, ICommonMessage message) throws PelvibexException
    {
        return getManager().publish(topicName, message, m_connection);
    }

    /**
     * @return the server time
     */
    public long sendMessages(IMessageGroup messageGroup) throws PelvibexException
    {
        checkOpen();
        m_connection.publishGroup(messageGroup);
        return System.currentTimeMillis();
    }

    /**
     * There is no limit on what the server takes.
     */
    public boolean canAccomodateData(Hashtable data) throws PelvibexException
    {
        checkOpen();
        return true;
    }

    /**
     * @return true when the topic has a subscriber (or durable consumer) now
     */
    public boolean isAnyActiveSubscriberExist(String topic) throws PelvibexException
    {
        checkOpen();
        return getManager().hasConsumers(topic);
    }

    /**
     * @param name the durable subscription to browse, or null for the messages the store keeps for
     *             the topic
     */
    public IMessageBrowser createMessageBrowser(String topic, String messageSelector, String name) throws PelvibexException
    {
        checkOpen();
        ExMessageBrowser browser = new ExMessageBrowser(this, topic, messageSelector, name);
        m_browsers.add(browser);
        return browser;
    }
}
