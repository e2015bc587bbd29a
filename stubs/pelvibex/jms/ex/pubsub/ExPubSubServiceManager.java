// Stand-in for the publish/subscribe service manager of the MQ server ("the kernel"), which this
// project does not hold; DefaultServerConfiguration.PUBSUB_SERVICE_MANAGER names it. It hands out
// the server's topic connection factory (to util.LPCUtil and to the client listener) and does the
// work through the deployed parts: the topic store (tgms) for durable subscriptions, the naming
// manager and the realm.
package pelvibex.jms.ex.pubsub;

import pelvibex.jms.cbr.cbr1.IMessageSelectorSet;
import pelvibex.jms.cbr.cbr1.def.MessageSelectorFactory;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.events.EventConstants;
import pelvibex.jms.events.JMSEvent;
import pelvibex.jms.events.JMSTopicConnectionEvent;
import pelvibex.jms.events.JMSTopicPublisherEvent;
import pelvibex.jms.events.JMSTopicSubscriberEvent;
import pelvibex.jms.ex.ExConnectionInfo;
import pelvibex.jms.ex.ExMessageCounts;
import pelvibex.jms.ex.ping.ExPingServiceManager;
import pelvibex.jms.ex.pubsub.config.ExPubSubServiceConfig;
import pelvibex.jms.gms.tgms.IGMSManager;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.jmx.RuntimeMBean;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.nm.INamingManager;
import pelvibex.jms.realm.RealmManagerImpl;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.ping.IPinger;
import pelvibex.jms.services.pubsub.ITopicConnectionFactory;
import pelvibex.jms.snooper.def.SnooperManagerImpl;
import pelvibex.jms.util.LPCUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.InvalidSelectorException;
import javax.management.ObjectName;

/**
 * Deployed as Pelvibex.FMQ:ServiceType=PubSubManager. Dependencies (set before createService):
 * TopicStore (an IGMSManager bean), NamingManager (a bean whose resource is an INamingManager),
 * RealmManager and PingManager.
 *
 * Every server object gets its token from one counter here. A topic is known when a TopicMetaData
 * is bound under its name in the naming manager, or when it is a live temporary topic. The
 * consumers of each topic are kept here, so that a message published by any connection reaches
 * them at once. Messages (non-persistent ones too) are stored in the topic store (store topic
 * JMSX_PM_TID&lt;topic&gt;) only while the topic has durable subscriptions.
 *
 * Content-based routing (setting UsePelvibexCbr): a subscriber's selector that is no JMS selector
 * is taken as an XML-path filter (cbr.cbr1), kept in the topic's IMessageSelectorSet; such a
 * subscriber gets the messages that the set's getMatching matches to it.
 *
 * Server events: while events are on (the admin monitoring service's startSystemEvents), each
 * event is published on the events topic (EventConstants.EVENTS_TOPIC, always known) as a
 * non-persistent message that carries the event in its properties (JMSEvent.toMessage), which is
 * what runtime.events.PelvibexEventConsumer reads.
 */
public class ExPubSubServiceManager extends ComponentMBean
{
    public static final String STORE_TOPIC_PREFIX = "JMSX_PM_TID";
    /** the events topic as clients name it (topic names are upper-cased) */
    static final String EVENTS_TOPIC = EventConstants.EVENTS_TOPIC.toUpperCase();

    private IGMSManager m_topicStore;
    private INamingManager m_namingManager;
    private RealmManagerImpl m_realmManager;
    private ExPingServiceManager m_pingManager;
    private ExPubSubServiceConfig m_config;
    private IPelvibexLogger m_logger;
    private ExTopicConnectionFactory m_factory;

    private int m_lastToken = 0;
    private int m_lastTemporaryTopic = 0;
    private long m_lastConnectionId = System.currentTimeMillis();
    private volatile boolean m_eventsEnabled = false;
    private long m_lastEventSequence = 0;

    /** open ExTopicConnections */
    private Vector m_connections = new Vector();
    /** messages published by clients and handed to subscribers (events not), for the pub/sub monitor */
    private final ExMessageCounts m_messageCounts = new ExMessageCounts();
    /** temporary topic name -> owning ExTopicConnection */
    private Hashtable m_temporaryTopics = new Hashtable();
    /** topic name -> Vector of ExTopicConsumer */
    private Hashtable m_consumers = new Hashtable();
    /** names of the topics that have durable subscriptions */
    private Hashtable m_durableTopics = new Hashtable();
    /** subscription key (client ID + "JMSX_" + name) -> the ExDurableConsumer reading it */
    private Hashtable m_durableConsumers = new Hashtable();
    /** topic name -> IMessageSelectorSet of its consumers with an XML-path filter */
    private Hashtable m_selectorSets = new Hashtable();
    /** topic name ("" for publishers without one) -> Integer, its open publishers */
    private Hashtable m_publisherCounts = new Hashtable();

    public ExPubSubServiceManager()
    {
    }

    public Object getResource()
    {
        return this;
    }

    public void setTopicStore(ObjectName name)
    {
        m_topicStore = (IGMSManager) getObject(name);
    }

    public void setNamingManager(ObjectName name)
    {
        m_namingManager = (INamingManager) ((RuntimeMBean) getObject(name)).getResource();
    }

    public void setRealmManager(ObjectName name)
    {
        m_realmManager = (RealmManagerImpl) getObject(name);
    }

    public void setPingManager(ObjectName name)
    {
        m_pingManager = (ExPingServiceManager) getObject(name);
    }

    public void createService() throws PelvibexException
    {
        m_config = (ExPubSubServiceConfig) m_configurationManager.loadDMI(ExPubSubServiceConfig.class.getName(), m_objectName);
        m_logger = m_logFactory.getLogger("Pelvibex.FMQ.Services.PubSub");
        m_factory = new ExTopicConnectionFactory(this);
    }

    /**
     * Learns from the topic store which topics have durable subscriptions (their persistent
     * messages are stored from now on).
     */
    public void startService() throws PelvibexException
    {
        for (Enumeration clients = m_topicStore.getClientIDs(); clients.hasMoreElements();)
        {
            String clientID = (String) clients.nextElement();
            // the store matches this argument against the client IDs (not topic names)
            Vector subscriptions = m_topicStore.getSubscriberIDs(clientID);
            for (int i = 0; i < subscriptions.size(); i++)
            {
                String storeTopic = m_topicStore.getSubscriptionTopicName(clientID, (String) subscriptions.get(i));
                if (storeTopic != null && storeTopic.startsWith(STORE_TOPIC_PREFIX))
                    m_durableTopics.put(storeTopic.substring(STORE_TOPIC_PREFIX.length()), Boolean.TRUE);
            }
        }
    }

    /**
     * Closes the connections still open; clients hear of it through the exception listener
     * adapter of their connection, if one was set.
     */
    public void stopService() throws PelvibexException
    {
        Object[] connections = m_connections.toArray();
        for (int i = 0; i < connections.length; i++)
            ((ExTopicConnection) connections[i]).closeByServer();
    }

    /**
     * Called by util.LPCUtil and by the client listener. Every name gets the one server factory.
     */
    public ITopicConnectionFactory getTopicConnectionFactory(String factoryName)
    {
        return m_factory;
    }

    synchronized int nextToken()
    {
        return ++m_lastToken;
    }

    synchronized long nextConnectionId()
    {
        return ++m_lastConnectionId;
    }

    RealmManagerImpl getRealmManager()
    {
        return m_realmManager;
    }

    IPelvibexLogger getLogger()
    {
        return m_logger;
    }

    public ExMessageCounts getMessageCounts()
    {
        return m_messageCounts;
    }

    String getServerName()
    {
        return m_config.getServerName();
    }

    public void authenticate(String user, String password) throws PelvibexException
    {
        if (!m_realmManager.authenticateUser(user, password))
            throw new PelvibexException(ExPubSubServiceManager.class, "ACCESS_DENIED_ERROR", "Access_denied_for_user_", user);
    }

    /**
     * The property table of a connection.
     */
    Hashtable getConnectionProperties(boolean forLPC)
    {
        Hashtable props = ExConnectionInfo.properties(getServerName());
        ExConnectionInfo.putPingProperties(props, m_config.getPingEnabled(), m_config.getPingTimeoutInterval(), forLPC);
        return props;
    }

    IPinger createPinger()
    {
        return m_pingManager.createPinger();
    }

    public void addConnection(ExTopicConnection connection)
    {
        m_connections.add(connection);
        connectionEvent(connection, true);
    }

    /**
     * The open connections (for the admin service), as a copy.
     */
    public Vector getConnections()
    {
        return (Vector) m_connections.clone();
    }

    void removeConnection(ExTopicConnection connection)
    {
        m_connections.remove(connection);
        connectionEvent(connection, false);
    }

    /**
     * The event of a connection opened or closed, with the number of open connections.
     */
    private void connectionEvent(ExTopicConnection connection, boolean open)
    {
        if (!m_eventsEnabled)
            return;
        JMSTopicConnectionEvent event = new JMSTopicConnectionEvent(m_objectName);
        event.setOpen(open);
        event.setClientID(connection.getClientID());
        event.setTopicConnectionCount(m_connections.size());
        publishEvent(event);
    }

    /**
     * Gives the connection the client ID unless another open topic connection holds it.
     */
    synchronized void claimClientID(ExTopicConnection connection, String clientID) throws PelvibexException
    {
        for (int i = 0; i < m_connections.size(); i++)
        {
            ExTopicConnection other = (ExTopicConnection) m_connections.get(i);
            if (other != connection && clientID.equals(other.getClientID()))
                throw new PelvibexException(ExPubSubServiceManager.class, "CLIENT_ID_ALREADY_EXISTS", "Client_ID_in_use_", clientID);
        }
        connection.assignClientID(clientID);
    }

    boolean isTopicKnown(String topicName) throws PelvibexException
    {
        if (topicName == null)
            return false;
        topicName = topicName.toUpperCase();
        return m_temporaryTopics.containsKey(topicName) || EVENTS_TOPIC.equals(topicName)
                || m_namingManager.lookup(topicName) instanceof TopicMetaData;
    }

    TopicMetaData getTopicMetaData(String topicName) throws PelvibexException
    {
        topicName = topicName.toUpperCase();
        if (m_temporaryTopics.containsKey(topicName))
        {
            TopicMetaData md = new TopicMetaData();
            md.setName(topicName);
            md.setTemporary(true);
            return md;
        }
        if (EVENTS_TOPIC.equals(topicName))
        {
            TopicMetaData md = new TopicMetaData();
            md.setName(topicName);
            return md;
        }
        Object md = m_namingManager.lookup(topicName);
        if (!(md instanceof TopicMetaData))
            throw new PelvibexException(ExPubSubServiceManager.class, "ADMINISTERED_OBJECT_DOESNOT_EXISTS", "Topic_does_not_exist_", topicName);
        return (TopicMetaData) ((TopicMetaData) md).clone();
    }

    /**
     * @return the names of the topics bound in the naming manager
     */
    Enumeration getUserDefinedTopics() throws PelvibexException
    {
        Vector names = new Vector();
        for (Enumeration e = m_namingManager.elements(); e.hasMoreElements();)
        {
            JMSMetaData md = (JMSMetaData) e.nextElement();
            if (md instanceof TopicMetaData)
                names.add(md.getName());
        }
        return names.elements();
    }

    /**
     * @param preferredName the name to use (a client recreating its topic), or null for a new one
     */
    synchronized String createTemporaryTopic(ExTopicConnection owner, String preferredName)
    {
        String name = (preferredName == null || preferredName.trim().length() == 0)
                ? IPelvibexConstants.TEMPORARY_TOPIC_NAME_PREFIX + owner.getToken() + "_" + (++m_lastTemporaryTopic)
                : preferredName.toUpperCase();
        m_temporaryTopics.put(name, owner);
        return name;
    }

    void deleteTemporaryTopic(String topicName)
    {
        m_temporaryTopics.remove(topicName.toUpperCase());
    }

    /**
     * The connection that made the temporary topic, or null when the topic is not a live temporary
     * topic.
     */
    ExTopicConnection getTemporaryTopicOwner(String topicName)
    {
        return (ExTopicConnection) m_temporaryTopics.get(topicName.toUpperCase());
    }

    void addConsumer(String topicName, ExTopicConsumer consumer)
    {
        int count;
        synchronized (m_consumers)
        {
            Vector consumers = (Vector) m_consumers.get(topicName);
            if (consumers == null)
            {
                consumers = new Vector();
                m_consumers.put(topicName, consumers);
            }
            consumers.add(consumer);
            count = consumers.size();
        }
        subscriberEvent(topicName, consumer, count, true);
    }

    void removeConsumer(String topicName, ExTopicConsumer consumer)
    {
        IMessageSelectorSet selectorSet = (IMessageSelectorSet) m_selectorSets.get(topicName);
        if (selectorSet != null)
        {
            try
            {
                // the set's getMatching is synchronized on the set: members change under the same lock
                synchronized (selectorSet)
                {
                    selectorSet.removeMember(consumer);
                }
            }
            catch (PelvibexException e)
            {
                m_logger.debug(e);
            }
        }
        int count;
        synchronized (m_consumers)
        {
            Vector consumers = (Vector) m_consumers.get(topicName);
            if (consumers == null || !consumers.remove(consumer))
                return;
            count = consumers.size();
            if (consumers.isEmpty())
                m_consumers.remove(topicName);
        }
        subscriberEvent(topicName, consumer, count, false);
    }

    /**
     * The event of a subscriber (durable or not) opened or closed, with the number of the topic's
     * subscribers.
     */
    private void subscriberEvent(String topicName, ExTopicConsumer consumer, int count, boolean open)
    {
        JMSTopicSubscriberEvent event = new JMSTopicSubscriberEvent(m_objectName);
        event.setTopicName(topicName);
        event.setNoSubscribers(count);
        event.setDurable(consumer instanceof ExDurableConsumer);
        event.setOpen(open);
        publishEvent(event);
    }

    /**
     * The event of a publisher opened or closed, with the number of the topic's publishers.
     *
     * @param topicName the publisher's topic, or null for one without
     */
    void publisherEvent(String topicName, boolean open)
    {
        JMSTopicPublisherEvent event = new JMSTopicPublisherEvent(m_objectName);
        event.setTopicName(topicName);
        event.setNoPublishers(count(m_publisherCounts, topicName, open));
        event.setOpen(open);
        publishEvent(event);
    }

    /**
     * Raises (open) or lowers the count kept under the name ("" for none).
     *
     * @return the new count
     */
    public static int count(Hashtable counts, String name, boolean open)
    {
        String key = (name == null) ? "" : name.toUpperCase();
        synchronized (counts)
        {
            Integer old = (Integer) counts.get(key);
            int count = ((old == null) ? 0 : old.intValue()) + (open ? 1 : -1);
            if (count > 0)
                counts.put(key, new Integer(count));
            else
                counts.remove(key);
            return count;
        }
    }

    boolean isCbrEnabled()
    {
        return m_config.getUsePelvibexCbr();
    }

    /**
     * Keeps the consumer's XML-path filter in the topic's selector set.
     */
    void addContentFilter(String topicName, ExTopicConsumer consumer) throws InvalidSelectorException, PelvibexException
    {
        IMessageSelectorSet selectorSet;
        synchronized (m_selectorSets)
        {
            selectorSet = (IMessageSelectorSet) m_selectorSets.get(topicName);
            if (selectorSet == null)
            {
                selectorSet = new MessageSelectorFactory().createMessageSelectorSet();
                selectorSet.setLogger(m_logger);
                m_selectorSets.put(topicName, selectorSet);
            }
        }
        synchronized (selectorSet)
        {
            selectorSet.addMember(consumer);
        }
    }

    /**
     * @return true when the topic's selector set matches the message to the consumer
     */
    boolean contentMatches(String topicName, ICommonMessage message, ExTopicConsumer consumer) throws PelvibexException
    {
        IMessageSelectorSet selectorSet = (IMessageSelectorSet) m_selectorSets.get(topicName);
        return selectorSet != null && selectorSet.getMatching(message).getMatchingConsumers().contains(consumer);
    }

    boolean hasConsumers(String topicName)
    {
        return m_consumers.containsKey(topicName.toUpperCase());
    }

    /**
     * The store topic of a topic (made on first use).
     */
    IGMSTopic getStoreTopic(String topicName) throws PelvibexException
    {
        return m_topicStore.createTopic(STORE_TOPIC_PREFIX + topicName);
    }

    IGMSManager getTopicStore()
    {
        return m_topicStore;
    }

    void durableSubscriptionCreated(String topicName)
    {
        m_durableTopics.put(topicName, Boolean.TRUE);
    }

    boolean hasDurableSubscriptions(String topicName) throws PelvibexException
    {
        return getDurableStoreTopic(topicName) != null;
    }

    /**
     * @return the store topic when the topic has durable subscriptions, else null
     */
    private IGMSTopic getDurableStoreTopic(String topicName) throws PelvibexException
    {
        if (!m_durableTopics.containsKey(topicName))
            return null;
        IGMSTopic storeTopic = getStoreTopic(topicName);
        if (storeTopic.getDurableSubscribersCount() > 0)
            return storeTopic;
        m_durableTopics.remove(topicName);
        return null;
    }

    /**
     * Makes the consumer the one that reads the subscription, unless the subscription is active on
     * the consumer's own connection.
     *
     * @return the consumer that read it so far (on another connection), or null
     */
    synchronized ExDurableConsumer replaceDurableConsumer(String subscriptionKey, ExDurableConsumer consumer) throws PelvibexException
    {
        ExDurableConsumer active = (ExDurableConsumer) m_durableConsumers.get(subscriptionKey);
        if (active != null && active.getConnection() == consumer.getConnection())
            throw new PelvibexException(ExPubSubServiceManager.class, "SUBSCRIBER_ALREADY_EXISTS", "Subscription_is_active_", subscriptionKey);
        return (ExDurableConsumer) m_durableConsumers.put(subscriptionKey, consumer);
    }

    synchronized void removeDurableConsumer(String subscriptionKey, ExDurableConsumer consumer)
    {
        if (m_durableConsumers.get(subscriptionKey) == consumer)
            m_durableConsumers.remove(subscriptionKey);
    }

    /**
     * Stamps the message with the publishing connection: its token and id (from which the
     * JMSMessageID of a message that has a counter is made, as the client makes it from
     * getBaseMessageID) and its client ID (which tells the noLocal durable subscriptions where a
     * stored message came from); then with the time and the expiration. Stores it when the topic
     * has durable subscriptions, and offers it to the topic's consumers; a copy goes to the snooper
     * topic when the topic is snooped.
     *
     * @param publisher the publishing connection, or null for the server's own (event) messages
     * @return the server time
     */
    long publish(String topicName, ICommonMessage message, ExTopicConnection publisher) throws PelvibexException
    {
        topicName = topicName.toUpperCase();
        long now = System.currentTimeMillis();
        if (publisher != null)
        {
            m_messageCounts.written();
            message.setConnectionToken(publisher.getToken());
            message.setConnectionID(publisher.getConnectionID());
            if (message.getMessageCounter() != 0)
                message._setJMSMessageID(publisher.getBaseMessageID() + message.getMessageCounter());
            if (publisher.getClientID() != null)
                message.setClientID(publisher.getClientID());
        }
        if (message.getEnableMessageTimestamp())
            message._setJMSTimestamp(now);
        if (message.getTimeToLive() > 0)
            message.setJMSExpiration(now + message.getTimeToLive());
        ICommonMessage copy = SnooperManagerImpl.snoopedCopy(topicName, true, message);
        if (copy != null)
            publish(copy.getTopicName(), copy, null);
        byte[] bytes = message.toByteArray();
        boolean stored = false;
        IGMSTopic storeTopic = getDurableStoreTopic(topicName);
        if (storeTopic != null)
        {
            storeTopic.storeMessage(message, 0);
            stored = true;
        }
        Object[] consumers;
        synchronized (m_consumers)
        {
            Vector list = (Vector) m_consumers.get(topicName);
            if (list == null)
                return now;
            consumers = list.toArray();
        }
        for (int i = 0; i < consumers.length; i++)
            ((ExTopicConsumer) consumers[i]).published(message, bytes, stored, publisher);
        return now;
    }

    /**
     * Turns the publishing of server events on or off.
     */
    public void setEventsEnabled(boolean enabled)
    {
        m_eventsEnabled = enabled;
    }

    /**
     * Publishes the event on the events topic, numbered, when events are on.
     */
    public void publishEvent(JMSEvent event)
    {
        if (!m_eventsEnabled)
            return;
        try
        {
            // large UTF strings, as the server reads and writes every message (PelvibexMessageFactory)
            PelvibexMessage message = new PelvibexMessage(true);
            synchronized (this)
            {
                event.setSequenceNumber(++m_lastEventSequence);
            }
            event.toMessage(message);
            message.setTopicName(EVENTS_TOPIC);
            publish(EVENTS_TOPIC, message, null);
        }
        catch (Exception e)
        {
            m_logger.debug(e);
        }
    }

    /**
     * The deployed manager, found as util.LPCUtil finds the server's managers, or null.
     */
    public static ExPubSubServiceManager findDeployed()
    {
        try
        {
            Object manager = LPCUtil.lookupFromComponentRegistry("PubSubManager");
            return (manager instanceof ExPubSubServiceManager) ? (ExPubSubServiceManager) manager : null;
        }
        catch (PelvibexException e)
        {
            return null;
        }
    }

    /**
     * @return true when the deployed manager routes by content (the cbr flag of a lookup reply)
     */
    public static boolean isCbrDeployed()
    {
        ExPubSubServiceManager manager = findDeployed();
        return manager != null && manager.isCbrEnabled();
    }

    /**
     * Publishes a server event through the deployed manager (see publishEvent); nothing when
     * none is deployed.
     */
    public static void publishServerEvent(JMSEvent event)
    {
        ExPubSubServiceManager manager = findDeployed();
        if (manager != null)
            manager.publishEvent(event);
    }
}
