// Stand-in for the admin service of the MQ server ("the kernel", not in this project): destinations,
// connection factories, durable subscriptions, queue contents, client connections, transactions and
// the server's lifecycle, over the deployed stores, naming manager and realm.
package pelvibex.jms.ex.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.events.JMSConnectionFactoryEvent;
import pelvibex.jms.events.JMSQueueConnectionFactoryEvent;
import pelvibex.jms.events.JMSQueueEvent;
import pelvibex.jms.events.JMSTopicConnectionFactoryEvent;
import pelvibex.jms.events.JMSTopicEvent;
import pelvibex.jms.events.JMSXaQueueConnectionFactoryEvent;
import pelvibex.jms.ex.nm.ExNamingServiceManager;
import pelvibex.jms.ex.ptp.ExQueueConnection;
import pelvibex.jms.ex.pubsub.ExPubSubServiceManager;
import pelvibex.jms.ex.pubsub.ExTopicConnection;
import pelvibex.jms.ex.xa.ExXABranch;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IQGMSManager;
import pelvibex.jms.md.AdminConnectionFactoryMetaData;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.md.UnifiedConnectionFactoryMetaData;
import pelvibex.jms.md.UnifiedXAConnectionFactoryMetaData;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;
import pelvibex.jms.nm.INamingManager;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.admin.IMQAdminService;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Destinations and connection factories are the administered objects of the naming manager; a
 * queue's messages are in the persistent and the non-persistent queue store; durable subscriptions
 * are in the topic store; client connections are those of the point-to-point and the
 * publish/subscribe manager (a unified connection is one of each); transactions are the branches
 * of the XA manager. The names of destinations match ignoring case.
 */
public class ExMQAdminService implements IMQAdminService
{
    private static final byte TOPIC = 100;
    private static final byte QUEUE = 101;
    private static final byte TOPIC_CONNECTION_FACTORY = 102;
    private static final byte QUEUE_CONNECTION_FACTORY = 103;
    private static final byte ADMIN_CONNECTION_FACTORY = 104;
    private static final byte CONNECTION_FACTORY = 108;
    private static final byte XA_QUEUE_CONNECTION_FACTORY = 109;
    private static final byte XA_TOPIC_CONNECTION_FACTORY = 110;
    private static final byte XA_CONNECTION_FACTORY = 111;
    /** JMS message priorities */
    private static final int PRIORITIES = 10;

    private ExAdminServiceManager m_manager;

    ExMQAdminService(ExAdminServiceManager manager)
    {
        m_manager = manager;
    }

    // ---------------------------------------------------------------- administered objects

    /**
     * @param objectType the metadata type (100 topics, 101 queues, 102-111 connection factories)
     */
    public Enumeration elements(byte objectType) throws PelvibexException
    {
        return m_manager.getNamingManager().elements(objectType);
    }

    public void createTopic(TopicMetaData md) throws PelvibexException
    {
        bind(md);
        topicEvent(md.getName(), true);
    }

    public void createQueue(QueueMetaData md) throws PelvibexException
    {
        bind(md);
        queueEvent(md.getName(), true);
    }

    public void createTopicConnectionFactory(TopicConnectionFactoryMetaData md) throws PelvibexException
    {
        bind(md);
        factoryEvent(new JMSTopicConnectionFactoryEvent(m_manager.getObjectName()), md, true);
    }

    public void createQueueConnectionFactory(QueueConnectionFactoryMetaData md) throws PelvibexException
    {
        bind(md);
        factoryEvent(new JMSQueueConnectionFactoryEvent(m_manager.getObjectName()), md, true);
    }

    public void createConnectionFactory(UnifiedConnectionFactoryMetaData md) throws PelvibexException
    {
        bind(md);
    }

    public void createXAQueueConnectionFactory(XAQueueConnectionFactoryMetaData md) throws PelvibexException
    {
        bind(md);
        factoryEvent(new JMSXaQueueConnectionFactoryEvent(m_manager.getObjectName()), md, true);
    }

    public void createXAConnectionFactory(UnifiedXAConnectionFactoryMetaData md) throws PelvibexException
    {
        bind(md);
    }

    public void createXATopicConnectionFactory(XATopicConnectionFactoryMetaData md) throws PelvibexException
    {
        bind(md);
    }

    public void createAdminConnectionFactory(AdminConnectionFactoryMetaData md) throws PelvibexException
    {
        bind(md);
    }

    /**
     * @param name the name to bind the object under
     */
    public void createAdminObject(String name, JMSMetaData jmsConfig) throws PelvibexException
    {
        m_manager.getNamingManager().bind(name, jmsConfig);
    }

    public void deleteTopic(String name) throws PelvibexException
    {
        destroy(name, TOPIC);
        topicEvent(name, false);
    }

    /**
     * Also drops the queue's stored messages.
     */
    public void deleteQueue(String name) throws PelvibexException
    {
        Enumeration queues = storeQueues(name);
        destroy(name, QUEUE);
        while (queues.hasMoreElements())
            ((IGMSQueue) queues.nextElement()).destroyQueue();
        queueEvent(name, false);
    }

    public void deleteTopicConnectionFactory(String name) throws PelvibexException
    {
        factoryEvent(new JMSTopicConnectionFactoryEvent(m_manager.getObjectName()), destroy(name, TOPIC_CONNECTION_FACTORY), false);
    }

    public void deleteQueueConnectionFactory(String name) throws PelvibexException
    {
        factoryEvent(new JMSQueueConnectionFactoryEvent(m_manager.getObjectName()), destroy(name, QUEUE_CONNECTION_FACTORY), false);
    }

    public void deleteConnectionFactory(String name) throws PelvibexException
    {
        destroy(name, CONNECTION_FACTORY);
    }

    public void deleteAdminConnectionFactory(String keyname) throws PelvibexException
    {
        destroy(keyname, ADMIN_CONNECTION_FACTORY);
    }

    public void deleteXAQueueConnectionFactory(String name) throws PelvibexException
    {
        factoryEvent(new JMSXaQueueConnectionFactoryEvent(m_manager.getObjectName()), destroy(name, XA_QUEUE_CONNECTION_FACTORY), false);
    }

    public void deleteXAConnectionFactory(String name) throws PelvibexException
    {
        destroy(name, XA_CONNECTION_FACTORY);
    }

    public void deleteXATopicConnectionFactory(String name) throws PelvibexException
    {
        destroy(name, XA_TOPIC_CONNECTION_FACTORY);
    }

    public String getNamingManagerImpl()
    {
        return m_manager.getNamingManager().getClass().getName();
    }

    /**
     * Binds the administered objects of the admin objects file that are not bound.
     */
    public void loadAdminObjects() throws PelvibexException
    {
        ExNamingServiceManager.bindAdminObjects(m_manager.getNamingManager(), m_manager.getAdminObjectsFile(), true);
    }

    public HashMap listAdminConnectionFactories() throws PelvibexException
    {
        return list(new byte[] { ADMIN_CONNECTION_FACTORY });
    }

    public HashMap listCommonConnectionFactories() throws PelvibexException
    {
        return list(new byte[] { CONNECTION_FACTORY, XA_CONNECTION_FACTORY });
    }

    public HashMap listAllConnectionFactories() throws PelvibexException
    {
        return list(new byte[] { TOPIC_CONNECTION_FACTORY, QUEUE_CONNECTION_FACTORY, ADMIN_CONNECTION_FACTORY,
                CONNECTION_FACTORY, XA_QUEUE_CONNECTION_FACTORY, XA_TOPIC_CONNECTION_FACTORY, XA_CONNECTION_FACTORY });
    }

    // ---------------------------------------------------------------- queues

    /**
     * The messages of the queue not yet delivered, in both stores.
     */
    public long getNumberOfDeliverableMessages(String destinationName) throws PelvibexException
    {
        long count = 0;
        for (Enumeration e = storeQueues(destinationName); e.hasMoreElements();)
            count += ((IGMSQueue) e.nextElement()).getNumberOfUndeliveredMessages();
        return count;
    }

    /**
     * The messages of the queue not yet deleted (delivered and not acknowledged included).
     */
    public long getNumberOfUndeletedMessages(String queueName) throws PelvibexException
    {
        long count = 0;
        for (Enumeration e = storeQueues(queueName); e.hasMoreElements();)
            count += ((IGMSQueue) e.nextElement()).getNumberOfUndeletedMessages();
        return count;
    }

    public void purgeQueueMessages(String queueName, boolean isLocal) throws PelvibexException
    {
        purgeQueueMessages(queueName);
    }

    public void purgeQueueMessages(String queueName) throws PelvibexException
    {
        for (Enumeration e = storeQueues(queueName); e.hasMoreElements();)
            ((IGMSQueue) e.nextElement()).purgeMessages();
    }

    /**
     * Deletes the messages with indexes from start to end, at every priority, in both stores.
     *
     * @param maxMessages no more priorities are gone through once this many are deleted (0 or
     *                    less: no limit)
     * @return the number deleted
     */
    public int deleteMessagesOnServer(String destName, long start, long end, int maxMessages) throws PelvibexException
    {
        int deleted = 0;
        for (Enumeration e = storeQueues(destName); e.hasMoreElements();)
        {
            IGMSQueue queue = (IGMSQueue) e.nextElement();
            for (int priority = 0; priority < PRIORITIES && (maxMessages <= 0 || deleted < maxMessages); priority++)
                deleted += queue.deleteMessagesFromQueue(start, end, priority);
        }
        return deleted;
    }

    public void showStatusOfAllQueues() throws PelvibexException
    {
        m_manager.getPersistentStore().showStatusOfAllQueues();
        m_manager.getNonPersistentStore().showStatusOfAllQueues();
    }

    // ---------------------------------------------------------------- durable subscriptions

    public void unsubscribe(String clientId, String subscriptionName) throws PelvibexException
    {
        m_manager.getTopicStore().removeSubscriber(clientId, subscriptionName);
    }

    public void purgeSubscriptionMessages(String clientId, String subscriptionName) throws PelvibexException
    {
        m_manager.getTopicStore().purgeSubscriptionMessages(clientId, subscriptionName);
    }

    /**
     * @param destinationName the client ID of the subscription
     * @param subscriberId    the subscription name
     */
    public long getNumberOfDeliverableMessages(String destinationName, String subscriberId) throws PelvibexException
    {
        return m_manager.getTopicStore().getNumberOfDeliverableMessages(destinationName, subscriberId);
    }

    /**
     * The client IDs that have durable subscriptions.
     */
    public Enumeration getClientIDs() throws PelvibexException
    {
        return m_manager.getTopicStore().getClientIDs();
    }

    /**
     * @param topicName the client ID whose subscription names are wanted
     */
    public Enumeration getSubscriberIDs(String topicName) throws PelvibexException
    {
        return m_manager.getTopicStore().getSubscriberIDs(topicName).elements();
    }

    /**
     * The store names the subscription's store topic (ExPubSubServiceManager.STORE_TOPIC_PREFIX
     * and the topic name): the topic name is returned.
     */
    public String getSubscriptionTopicName(String clientId, String subName) throws PelvibexException
    {
        String storeTopic = m_manager.getTopicStore().getSubscriptionTopicName(clientId, subName);
        if (storeTopic != null && storeTopic.startsWith(ExPubSubServiceManager.STORE_TOPIC_PREFIX))
            return storeTopic.substring(ExPubSubServiceManager.STORE_TOPIC_PREFIX.length());
        return storeTopic;
    }

    /**
     * @return String[] {client ID, subscription name} of each durable subscription to the topic
     */
    public Enumeration getDurableSubscribersForTopic(String topicName) throws PelvibexException
    {
        Vector subscriptions = new Vector();
        for (Enumeration clients = getClientIDs(); clients.hasMoreElements();)
        {
            String clientID = (String) clients.nextElement();
            for (Enumeration names = getSubscriberIDs(clientID); names.hasMoreElements();)
            {
                String name = (String) names.nextElement();
                if (topicName.equalsIgnoreCase(getSubscriptionTopicName(clientID, name)))
                    subscriptions.addElement(new String[] { clientID, name });
            }
        }
        return subscriptions.elements();
    }

    // ---------------------------------------------------------------- clients

    public int getNoOfActiveClientConnections()
    {
        return m_manager.getPtPManager().getConnections().size() + m_manager.getPubSubManager().getConnections().size();
    }

    /**
     * No Bazaar UI client connects to this server.
     */
    public int getNoOfActiveBazaarClients()
    {
        return 0;
    }

    /**
     * @return "connection id:client ID" of each client connection ("" for no client ID)
     */
    public Enumeration listActiveClientConnections()
    {
        Vector list = new Vector();
        for (Enumeration e = m_manager.getPtPManager().getConnections().elements(); e.hasMoreElements();)
        {
            ExQueueConnection connection = (ExQueueConnection) e.nextElement();
            list.addElement(connection.getConnectionId() + ":" + (connection.getClientID() == null ? "" : connection.getClientID()));
        }
        for (Enumeration e = m_manager.getPubSubManager().getConnections().elements(); e.hasMoreElements();)
        {
            ExTopicConnection connection = (ExTopicConnection) e.nextElement();
            list.addElement(connection.getConnectionID() + ":" + (connection.getClientID() == null ? "" : connection.getClientID()));
        }
        return list.elements();
    }

    public Enumeration getPTPClientIDs()
    {
        Vector ids = new Vector();
        for (Enumeration e = m_manager.getPtPManager().getConnections().elements(); e.hasMoreElements();)
        {
            String clientID = ((ExQueueConnection) e.nextElement()).getClientID();
            if (clientID != null)
                ids.addElement(clientID);
        }
        return ids.elements();
    }

    public Enumeration getPubSubClientIDs()
    {
        Vector ids = new Vector();
        for (Enumeration e = m_manager.getPubSubManager().getConnections().elements(); e.hasMoreElements();)
        {
            String clientID = ((ExTopicConnection) e.nextElement()).getClientID();
            if (clientID != null)
                ids.addElement(clientID);
        }
        return ids.elements();
    }

    /**
     * The users of the realm.
     */
    public Enumeration currentUsers()
    {
        return m_manager.getRealmManager().getUserNames();
    }

    // ---------------------------------------------------------------- transactions

    /**
     * The branches the XA manager holds in the state, each as its Xid's stream bytes.
     *
     * @param type the state (see state)
     */
    public Enumeration getAllTransactions(byte type)
    {
        Vector xids = new Vector();
        for (Enumeration e = m_manager.getXAPtPManager().getBranches().elements(); e.hasMoreElements();)
        {
            ExXABranch branch = (ExXABranch) e.nextElement();
            if (state(branch) == type)
                xids.addElement(branch.getXid());
        }
        return xids.elements();
    }

    /**
     * @param transactionID the Xid's stream bytes (runtime.xa.PelvibexXid.toStream)
     * @return the state of its branch (see state)
     * @throws PelvibexException XAER_NOTA when the XA manager holds no such branch
     */
    public byte getTransactionStatus(byte[] transactionID) throws PelvibexException
    {
        for (Enumeration e = m_manager.getXAPtPManager().getBranches().elements(); e.hasMoreElements();)
        {
            ExXABranch branch = (ExXABranch) e.nextElement();
            if (Arrays.equals(branch.getXid(), transactionID))
                return state(branch);
        }
        throw new PelvibexException(ExMQAdminService.class, "XAER_NOTA", "Unknown_transaction");
    }

    // ---------------------------------------------------------------- server

    public void shutdownServer()
    {
        m_manager.shutdownServer();
    }

    /**
     * This server is the active one (there is no passive server): it shuts down.
     */
    public void shutDownActiveHAServer()
    {
        m_manager.shutdownServer();
    }

    public void shutDownPassiveHAServer() throws PelvibexException
    {
        throw new UnsuccessfulOperationException(ExMQAdminService.class, "NO_PASSIVE_SERVER", "No_passive_server");
    }

    public void restartServer() throws PelvibexException
    {
        m_manager.restartServer();
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The state of a branch as the IPelvibexConstants XA flags: START while a resource works in it,
     * PREPARED, ROLLBACK when it can only roll back, else END (a suspended branch too: the XA
     * manager does not tell it apart).
     */
    private static byte state(ExXABranch branch)
    {
        if (branch.isActive())
            return IPelvibexConstants.START;
        if (branch.isPrepared())
            return IPelvibexConstants.PREPARED;
        if (branch.isRollbackOnly())
            return IPelvibexConstants.ROLLBACK;
        return IPelvibexConstants.END;
    }

    /**
     * The server event (published by the pub/sub manager when events are on) of a queue created
     * (open) or deleted.
     */
    private void queueEvent(String name, boolean open)
    {
        JMSQueueEvent event = new JMSQueueEvent(m_manager.getObjectName());
        event.setQueueName(name);
        event.setOpen(open);
        ExPubSubServiceManager.publishServerEvent(event);
    }

    private void topicEvent(String name, boolean open)
    {
        JMSTopicEvent event = new JMSTopicEvent(m_manager.getObjectName());
        event.setTopicName(name);
        event.setOpen(open);
        ExPubSubServiceManager.publishServerEvent(event);
    }

    /**
     * The server event of a topic, queue or XA queue connection factory created (open) or deleted.
     */
    private void factoryEvent(JMSConnectionFactoryEvent event, JMSMetaData md, boolean open)
    {
        ConnectionFactoryMetaData factory = (ConnectionFactoryMetaData) md;
        event.setConnectionFactoryName(factory.getName());
        event.setConnectURL(factory.getConnectURL());
        event.setSecondaryURL(factory.getSecondaryConnectURL());
        event.setClientID(factory.getConnectionClientID());
        event.setDescription(factory.getDescription());
        event.setOpen(open);
        ExPubSubServiceManager.publishServerEvent(event);
    }

    private void bind(JMSMetaData md) throws PelvibexException
    {
        m_manager.getNamingManager().bind(md.getName(), md);
    }

    /**
     * Removes the object of the type bound under the name.
     *
     * @return the object removed
     * @throws PelvibexException ADMINISTERED_OBJECT_DOESNOT_EXISTS when there is none
     */
    private JMSMetaData destroy(String name, byte type) throws PelvibexException
    {
        INamingManager namingManager = m_manager.getNamingManager();
        // the lookup also puts the object in the naming manager's cache, from which destroy removes it
        Object md = namingManager.lookup(name);
        if (!(md instanceof JMSMetaData) || ((JMSMetaData) md).getType() != type)
            throw new PelvibexException(ExMQAdminService.class, "ADMINISTERED_OBJECT_DOESNOT_EXISTS", "Object_not_bound_:_", name);
        namingManager.destroy(name);
        return (JMSMetaData) md;
    }

    /**
     * The store queues (persistent, non-persistent) of a bound queue, those that exist.
     *
     * @throws PelvibexException ADMINISTERED_OBJECT_DOESNOT_EXISTS for a name bound to no queue
     */
    private Enumeration storeQueues(String queueName) throws PelvibexException
    {
        if (!(m_manager.getNamingManager().lookup(queueName) instanceof QueueMetaData))
            throw new PelvibexException(ExMQAdminService.class, "ADMINISTERED_OBJECT_DOESNOT_EXISTS", "Queue_does_not_exist_", queueName);
        Vector queues = new Vector();
        IQGMSManager[] stores = { m_manager.getPersistentStore(), m_manager.getNonPersistentStore() };
        for (int i = 0; i < stores.length; i++)
        {
            IGMSQueue queue;
            // the stores open a queue with an unlocked check-then-create (see ExPTPServiceManager)
            synchronized (stores[i])
            {
                queue = stores[i].getQueue(queueName.toUpperCase(), false);
            }
            if (queue != null)
                queues.addElement(queue);
        }
        return queues.elements();
    }

    private HashMap list(byte[] types) throws PelvibexException
    {
        HashMap factories = new HashMap();
        for (int i = 0; i < types.length; i++)
        {
            for (Enumeration e = elements(types[i]); e.hasMoreElements();)
            {
                JMSMetaData md = (JMSMetaData) e.nextElement();
                factories.put(md.getName(), md);
            }
        }
        return factories;
    }
}
