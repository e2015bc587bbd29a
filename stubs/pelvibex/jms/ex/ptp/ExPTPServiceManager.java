// Stand-in for the point-to-point service manager of the MQ server ("the kernel"), which this
// project does not hold; DefaultServerConfiguration.PTP_SERVICE_MANAGER names it. It hands out the
// server's queue connection factory (to util.LPCUtil and to the client listener) and does the work
// through the deployed parts: the persistent (def5) and non-persistent (def4) queue stores, the
// naming manager and the realm.
package pelvibex.jms.ex.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.events.JMSQueueConnectionEvent;
import pelvibex.jms.events.JMSQueueReceiverEvent;
import pelvibex.jms.events.JMSQueueSenderEvent;
import pelvibex.jms.ex.ExConnectionInfo;
import pelvibex.jms.ex.ExMessageCounts;
import pelvibex.jms.ex.ping.ExPingServiceManager;
import pelvibex.jms.ex.ptp.config.ExPTPServiceConfig;
import pelvibex.jms.ex.pubsub.ExPubSubServiceManager;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IQGMSManager;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.jmx.RuntimeMBean;
import pelvibex.jms.lm.LMConstants;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.nm.INamingManager;
import pelvibex.jms.realm.RealmManagerImpl;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.ping.IPinger;
import pelvibex.jms.services.ptp.IQueueConnectionFactory;
import pelvibex.jms.snooper.def.SnooperManagerImpl;

import java.util.Hashtable;
import java.util.Vector;

import javax.management.ObjectName;

/**
 * Deployed as Pelvibex.FMQ:ServiceType=PtPManager. Dependencies (set before createService):
 * PersistentQueueStore and NonPersistentQueueStore (IQGMSManager beans), NamingManager (a bean
 * whose resource is an INamingManager), RealmManager and PingManager.
 *
 * Every server object gets its token from one counter here. A queue is known when a QueueMetaData
 * is bound under its name in the naming manager, when it is a live temporary queue, or when it is
 * the large-message availability queue JMSX_LMS_QUEUE. The
 * consumers of each queue are kept here, so that a message stored by any connection is offered to
 * them at once.
 */
public class ExPTPServiceManager extends ComponentMBean
{
    private IQGMSManager m_persistentStore;
    private IQGMSManager m_nonPersistentStore;
    private INamingManager m_namingManager;
    private RealmManagerImpl m_realmManager;
    private ExPingServiceManager m_pingManager;
    private ExPTPServiceConfig m_config;
    private IPelvibexLogger m_logger;
    private ExQueueConnectionFactory m_factory;

    private int m_lastToken = 0;
    private int m_lastTemporaryQueue = 0;
    private long m_lastConnectionId = System.currentTimeMillis();

    /** open ExQueueConnections */
    private Vector m_connections = new Vector();
    /** messages handed to receivers and stored from senders, for the point-to-point monitor */
    private final ExMessageCounts m_messageCounts = new ExMessageCounts();
    /** temporary queue name -> owning ExQueueConnection */
    private Hashtable m_temporaryQueues = new Hashtable();
    /** queue name -> Vector of ExQueueConsumer */
    private Hashtable m_consumers = new Hashtable();
    /** queue name ("" for senders without one) -> Integer, its open senders */
    private Hashtable m_senderCounts = new Hashtable();

    public ExPTPServiceManager()
    {
    }

    public Object getResource()
    {
        return this;
    }

    public void setPersistentQueueStore(ObjectName name)
    {
        m_persistentStore = (IQGMSManager) getObject(name);
    }

    public void setNonPersistentQueueStore(ObjectName name)
    {
        m_nonPersistentStore = (IQGMSManager) getObject(name);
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
        m_config = (ExPTPServiceConfig) m_configurationManager.loadDMI(ExPTPServiceConfig.class.getName(), m_objectName);
        m_logger = m_logFactory.getLogger("Pelvibex.FMQ.Services.PtP");
        m_factory = new ExQueueConnectionFactory(this);
    }

    /**
     * Closes the connections still open; in-VM clients hear of it through their exception
     * listener adapter.
     */
    public void stopService() throws PelvibexException
    {
        Object[] connections = m_connections.toArray();
        for (int i = 0; i < connections.length; i++)
            ((ExQueueConnection) connections[i]).closeByServer();
    }

    /**
     * Called by util.LPCUtil and by the client listener. Every name gets the one server factory.
     */
    public IQueueConnectionFactory getQueueConnectionFactory(String factoryName)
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
            throw new PelvibexException(ExPTPServiceManager.class, "ACCESS_DENIED_ERROR", "Access_denied_for_user_", user);
    }

    /**
     * The property table of a connection, with the server's consent to client-side persistence
     * and automatic reconnect.
     */
    Hashtable getConnectionProperties(boolean forLPC)
    {
        Hashtable props = ExConnectionInfo.properties(getServerName());
        props.put("AllowDurableConnections", String.valueOf(m_config.getAllowDurableConnections()));
        props.put("EnableAutoRevalidation", String.valueOf(m_config.getEnableAutoRevalidation()));
        ExConnectionInfo.putPingProperties(props, m_config.getPingEnabled(), m_config.getPingTimeoutInterval(), forLPC);
        return props;
    }

    IPinger createPinger()
    {
        return m_pingManager.createPinger();
    }

    public void addConnection(ExQueueConnection connection)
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

    /**
     * Gives the connection the client ID unless another open connection holds it.
     */
    synchronized void claimClientID(ExQueueConnection connection, String clientID) throws PelvibexException
    {
        for (int i = 0; i < m_connections.size(); i++)
        {
            ExQueueConnection other = (ExQueueConnection) m_connections.get(i);
            if (other != connection && clientID.equals(other.getClientID()))
                throw new PelvibexException(ExPTPServiceManager.class, "CLIENT_ID_ALREADY_EXISTS", "Client_ID_in_use_", clientID);
        }
        connection.assignClientID(clientID);
    }

    void removeConnection(ExQueueConnection connection)
    {
        m_connections.remove(connection);
        connectionEvent(connection, false);
    }

    /**
     * The server event (published by the pub/sub manager when events are on) of a connection
     * opened or closed, with the number of open connections.
     */
    private void connectionEvent(ExQueueConnection connection, boolean open)
    {
        JMSQueueConnectionEvent event = new JMSQueueConnectionEvent(m_objectName);
        event.setOpen(open);
        event.setClientID(connection.getClientID());
        event.setQConnectionCount(m_connections.size());
        ExPubSubServiceManager.publishServerEvent(event);
    }

    boolean isQueueKnown(String queueName) throws PelvibexException
    {
        if (queueName == null)
            return false;
        queueName = queueName.toUpperCase();
        return m_temporaryQueues.containsKey(queueName) || LMConstants.AVAILABILITY_QUEUE.equals(queueName)
                || m_namingManager.lookup(queueName) instanceof QueueMetaData;
    }

    QueueMetaData getQueueMetaData(String queueName) throws PelvibexException
    {
        queueName = queueName.toUpperCase();
        if (m_temporaryQueues.containsKey(queueName))
        {
            QueueMetaData md = new QueueMetaData();
            md.setName(queueName);
            md.setTemporary(true);
            return md;
        }
        // the server's own queue for large-message availability notices (lm.LMConstants)
        if (LMConstants.AVAILABILITY_QUEUE.equals(queueName))
        {
            QueueMetaData md = new QueueMetaData();
            md.setName(queueName);
            return md;
        }
        Object md = m_namingManager.lookup(queueName);
        if (!(md instanceof QueueMetaData))
            throw new PelvibexException(ExPTPServiceManager.class, "ADMINISTERED_OBJECT_DOESNOT_EXISTS", "Queue_does_not_exist_", queueName);
        return (QueueMetaData) ((QueueMetaData) md).clone();
    }

    /**
     * The store queue of the name: the persistent store's or the non-persistent store's. The
     * stores open a queue on first use without a lock of their own, so two connections using a new
     * queue at once would get two queue objects (a receiver on one never sees the messages pushed
     * to the other): the opening is serialized on the store.
     */
    IGMSQueue getStoreQueue(String queueName, boolean persistent) throws PelvibexException
    {
        IQGMSManager store = persistent ? m_persistentStore : m_nonPersistentStore;
        synchronized (store)
        {
            return store.getQueue(queueName.toUpperCase(), true);
        }
    }

    /**
     * @param preferredName the name to use (a client recreating its queue), or null for a new one
     */
    synchronized String createTemporaryQueue(ExQueueConnection owner, String preferredName)
    {
        String name = (preferredName == null || preferredName.trim().length() == 0)
                ? IPelvibexConstants.TEMPORARY_QUEUE_NAME_PREFIX + owner.getToken() + "_" + (++m_lastTemporaryQueue)
                : preferredName.toUpperCase();
        m_temporaryQueues.put(name, owner);
        return name;
    }

    /**
     * Forgets the temporary queue and drops its stored messages.
     */
    void deleteTemporaryQueue(String queueName) throws PelvibexException
    {
        queueName = queueName.toUpperCase();
        if (m_temporaryQueues.remove(queueName) == null)
            return;
        getStoreQueue(queueName, true).destroyQueue();
        getStoreQueue(queueName, false).destroyQueue();
    }

    /**
     * The connection that made the temporary queue, or null when the queue is not a live temporary
     * queue.
     */
    ExQueueConnection getTemporaryQueueOwner(String queueName)
    {
        return (ExQueueConnection) m_temporaryQueues.get(queueName.toUpperCase());
    }

    boolean hasConsumers(String queueName)
    {
        return m_consumers.containsKey(queueName.toUpperCase());
    }

    void addConsumer(String queueName, ExQueueConsumer consumer)
    {
        int count;
        synchronized (m_consumers)
        {
            Vector consumers = (Vector) m_consumers.get(queueName.toUpperCase());
            if (consumers == null)
            {
                consumers = new Vector();
                m_consumers.put(queueName.toUpperCase(), consumers);
            }
            consumers.add(consumer);
            count = consumers.size();
        }
        receiverEvent(queueName, count, true);
    }

    void removeConsumer(String queueName, ExQueueConsumer consumer)
    {
        int count;
        synchronized (m_consumers)
        {
            Vector consumers = (Vector) m_consumers.get(queueName.toUpperCase());
            if (consumers == null || !consumers.remove(consumer))
                return;
            count = consumers.size();
            if (consumers.isEmpty())
                m_consumers.remove(queueName.toUpperCase());
        }
        receiverEvent(queueName, count, false);
    }

    /**
     * The server event of a receiver (or connection consumer) opened or closed, with the number of
     * the queue's receivers.
     */
    private void receiverEvent(String queueName, int count, boolean open)
    {
        JMSQueueReceiverEvent event = new JMSQueueReceiverEvent(m_objectName);
        event.setQueueName(queueName);
        event.setNoReceivers(count);
        event.setOpen(open);
        ExPubSubServiceManager.publishServerEvent(event);
    }

    /**
     * The server event of a sender opened or closed, with the number of the queue's senders.
     *
     * @param queueName the sender's queue, or null for one without
     */
    void senderEvent(String queueName, boolean open)
    {
        JMSQueueSenderEvent event = new JMSQueueSenderEvent(m_objectName);
        event.setQueueName(queueName);
        event.setNoSenders(ExPubSubServiceManager.count(m_senderCounts, queueName, open));
        event.setOpen(open);
        ExPubSubServiceManager.publishServerEvent(event);
    }

    /**
     * Offers the queue's messages to its consumers. The one that took the last offer goes to the
     * end of the list, so consumers take turns. No lock of this manager is held while consumers
     * deliver.
     */
    void messagesArrived(String queueName)
    {
        Object[] consumers;
        synchronized (m_consumers)
        {
            Vector list = (Vector) m_consumers.get(queueName.toUpperCase());
            if (list == null)
                return;
            consumers = list.toArray();
            if (list.size() > 1)
                list.add(list.remove(0));
        }
        for (int i = 0; i < consumers.length; i++)
            ((ExQueueConsumer) consumers[i]).deliver();
    }

    /**
     * Stamps the message with the time and the expiration, as the publish path does, stores it in
     * the store of its delivery mode and offers it to the queue's consumers; a copy goes to the
     * snooper queue when the queue is snooped.
     *
     * @return the server time, or -1 when the store had no room (the client sends it again)
     */
    long store(String queueName, ICommonMessage message) throws PelvibexException
    {
        long now = System.currentTimeMillis();
        if (message.getEnableMessageTimestamp())
            message._setJMSTimestamp(now);
        if (message.getTimeToLive() > 0)
            message.setJMSExpiration(now + message.getTimeToLive());
        if (!getStoreQueue(queueName, message.isMessagePersistent()).push(message, message.getPriority()))
            return -1;
        m_messageCounts.written();
        messagesArrived(queueName);
        ICommonMessage copy = SnooperManagerImpl.snoopedCopy(queueName, false, message);
        if (copy != null)
            store(copy.getQueueName(), copy);
        return now;
    }
}
