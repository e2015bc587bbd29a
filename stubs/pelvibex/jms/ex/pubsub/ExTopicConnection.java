// Stand-in for a topic connection of the MQ server ("the kernel", not in this project): the
// server-side object behind one client topic connection, in-VM or over the client listener.
package pelvibex.jms.ex.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.ExConnectionInfo;
import pelvibex.jms.ex.ExLogHandler;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.MQConnectionMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.PelvibexExceptionListenerAdapter;
import pelvibex.jms.services.log2.IHandler;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IMessageGroup;
import pelvibex.jms.services.ping.IPinger;
import pelvibex.jms.services.pubsub.ITopicConnection;
import pelvibex.jms.services.pubsub.ITopicDConnectionConsumer;
import pelvibex.jms.services.pubsub.ITopicSession;
import pelvibex.jms.util.queues.ControlledQueue;

import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds the connection's sessions, durable connection consumers and temporary topics, and the
 * message queue every delivery to its consumers goes into: a copy of the message per consumer,
 * whose consumer ID is the consumer's token (= its hashCode). The in-VM client's
 * PelvibexTopicLocalReceiveWorker drains the queue; the client listener pushes it over the
 * socket. The queue is the buffer of a stopped connection. Closing closes everything it holds.
 */
public class ExTopicConnection implements ITopicConnection
{
    private ExPubSubServiceManager m_manager;
    private ConnectionFactoryMetaData m_factoryMetaData;
    private int m_token;
    private long m_connectionId;
    private String m_clientID;
    private String m_userName;
    private boolean m_closed = false;
    private IPinger m_pinger;
    private PelvibexExceptionListenerAdapter m_exceptionListenerAdapter;
    private ControlledQueue m_messageQueue = new ControlledQueue();

    private Vector m_sessions = new Vector();
    private Vector m_connectionConsumers = new Vector();
    /** names of the temporary topics made on this connection */
    private Vector m_temporaryTopics = new Vector();

    protected ExTopicConnection(ExPubSubServiceManager manager, ConnectionFactoryMetaData factoryMetaData)
    {
        m_manager = manager;
        m_factoryMetaData = factoryMetaData;
        m_token = manager.nextToken();
        m_connectionId = manager.nextConnectionId();
    }

    public int getToken()
    {
        return m_token;
    }

    public int hashCode()
    {
        return m_token;
    }

    public int getConnectionToken()
    {
        return m_token;
    }

    public long getConnectionID()
    {
        return m_connectionId;
    }

    /**
     * A client over the socket knows this connection by the token and id of its record there:
     * the messages it sends are stamped with them, as its message IDs are made of them.
     */
    public void setClientIdentity(int token, long connectionId)
    {
        m_token = token;
        m_connectionId = connectionId;
    }

    public String getServerName()
    {
        return m_manager.getServerName();
    }

    ExPubSubServiceManager getManager()
    {
        return m_manager;
    }

    /**
     * @return true for an in-VM client's connection (its factory metadata has IsForLPC=true)
     */
    boolean isForLPC()
    {
        return m_factoryMetaData != null && m_factoryMetaData.isForLPC();
    }

    /**
     * The user the connection was opened for (set by the factory).
     */
    public void setUserName(String userName)
    {
        m_userName = userName;
    }

    /**
     * Refuses the connection's user a permission on the topic that its ACL does not grant
     * (RealmManagerImpl.checkDestinationPermission).
     */
    void checkPermission(String topicName, Permission permission) throws PelvibexException
    {
        m_manager.getRealmManager().checkDestinationPermission(topicName, m_userName, permission);
    }

    synchronized void checkOpen() throws PelvibexException
    {
        if (m_closed)
            throw new PelvibexException(ExTopicConnection.class, "CONNECTION_CLOSED", "Connection_is_closed");
    }

    /**
     * Hands a message to the client: one copy for one consumer, its consumer ID already set.
     * Nothing is handed over once the connection is closed.
     */
    void deliver(ICommonMessage message)
    {
        m_messageQueue.push(message, message.getSize(), 0);
    }

    public ControlledQueue getMessageQueue()
    {
        return m_messageQueue;
    }

    /**
     * @param acknowledgeMode the client's session type bits (TRANSACTED 0x01, AUTO 0x02, CLIENT
     *                        0x04, DUPS_OK 0x08)
     */
    public ITopicSession createTopicSession(int acknowledgeMode) throws PelvibexException
    {
        checkOpen();
        ExTopicSession session = new ExTopicSession(this, acknowledgeMode);
        m_sessions.add(session);
        return session;
    }

    /**
     * Registers a session a subclass made (an XA connection's XA session).
     */
    protected void addSession(ExTopicSession session) throws PelvibexException
    {
        checkOpen();
        m_sessions.add(session);
    }

    void removeSession(ExTopicSession session)
    {
        m_sessions.remove(session);
    }

    public MQConnectionMetaData getConnectionMetaData() throws PelvibexException
    {
        checkOpen();
        return ExConnectionInfo.metaData(m_manager.getServerName(), m_factoryMetaData);
    }

    /**
     * Deliveries do not wait for the start: the client takes them from the queue once it has
     * started, and holds them while it is stopped.
     */
    public void start() throws PelvibexException
    {
        checkOpen();
    }

    public void stop() throws PelvibexException
    {
        checkOpen();
    }

    /**
     * The client's receive channel belongs to the client listener; nothing to keep here.
     */
    public void setReceiveKRPCObject(Object receiveKRPCObject) throws PelvibexException
    {
        checkOpen();
    }

    /**
     * Closes sessions and durable connection consumers (unacknowledged messages of durable
     * subscriptions stay in the store), deletes the temporary topics and closes the message
     * queue. A second close does nothing.
     */
    public void close() throws PelvibexException
    {
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
        }
        Object[] sessions = m_sessions.toArray();
        for (int i = 0; i < sessions.length; i++)
            ((ExTopicSession) sessions[i]).close();
        Object[] consumers = m_connectionConsumers.toArray();
        for (int i = 0; i < consumers.length; i++)
            ((ExTopicDConnectionConsumer) consumers[i]).close();
        Object[] temporaryTopics = m_temporaryTopics.toArray();
        for (int i = 0; i < temporaryTopics.length; i++)
            m_manager.deleteTemporaryTopic((String) temporaryTopics[i]);
        if (m_pinger != null)
            m_pinger.stop();
        m_messageQueue.close();
        m_manager.removeConnection(this);
    }

    /**
     * Closed because the server stops: the client hears of it through the exception listener
     * adapter, if one was set.
     */
    void closeByServer()
    {
        destroy();
        onException(new PelvibexException(ExTopicConnection.class, "SERVER_SHUTDOWN", "Server_is_shutting_down"));
    }

    void onException(PelvibexException e)
    {
        PelvibexExceptionListenerAdapter adapter = m_exceptionListenerAdapter;
        if (adapter != null)
            adapter.onException(e);
    }

    public void destroy()
    {
        try
        {
            close();
        }
        catch (PelvibexException e)
        {
            m_manager.getLogger().debug(e);
        }
    }

    public void setClientID(String clientID) throws PelvibexException
    {
        checkOpen();
        m_manager.claimClientID(this, clientID);
    }

    void assignClientID(String clientID)
    {
        m_clientID = clientID;
    }

    /**
     * @return the client ID, or null when none is set
     */
    public String getClientID()
    {
        return m_clientID;
    }

    /**
     * @return the client ID, which durable subscriptions need
     */
    String getRequiredClientID() throws PelvibexException
    {
        if (m_clientID == null)
            throw new PelvibexException(ExTopicConnection.class, "CLIENT_ID_NOT_SET", "Durable_subscriptions_need_a_client_ID");
        return m_clientID;
    }

    /**
     * The server has no use for the client's JMSX client ID.
     */
    public void setJMSX_ClientID(String clientID) throws PelvibexException
    {
        checkOpen();
    }

    /**
     * The server has no use for the server ID the client names.
     */
    public void setJMSX_ServerID(String serverID) throws PelvibexException
    {
        checkOpen();
    }

    /**
     * There is no separate ping channel on the server side; the pinger stands for it.
     */
    public Object createPingConnection() throws Exception
    {
        return getPinger();
    }

    public synchronized IPinger getPinger() throws PelvibexException
    {
        checkOpen();
        if (m_pinger == null)
            m_pinger = m_manager.createPinger();
        return m_pinger;
    }

    /**
     * A client that no longer answers pings is dropped.
     */
    public void onPingFailure()
    {
        destroy();
    }

    /**
     * The client listener's adapter; it pushes what it is given to the client.
     */
    public void setExceptionListenerAdapter(PelvibexExceptionListenerAdapter exceptionListenerAdapter)
    {
        m_exceptionListenerAdapter = exceptionListenerAdapter;
    }

    /**
     * @return the names of the administered topics
     */
    public Enumeration getAllUserDefinedTopics() throws PelvibexException
    {
        checkOpen();
        return m_manager.getUserDefinedTopics();
    }

    /**
     * Publishes the messages of the group (each to its own topic).
     */
    public void sendMessages(IMessageGroup messageGroup) throws PelvibexException
    {
        checkOpen();
        publishGroup(messageGroup);
    }

    /**
     * Publishes every message of the group: to its topic name, else to the topic of its
     * publisher.
     */
    void publishGroup(IMessageGroup messageGroup) throws PelvibexException
    {
        while (messageGroup.getMessageCount() > 0)
        {
            ICommonMessage message = messageGroup.nextMessage();
            if (message == null)
                continue;
            String topicName = message.getTopicName();
            if ((topicName == null || topicName.length() == 0) && message.getTopicPublisher() instanceof ExTopicPublisher)
                topicName = ((ExTopicPublisher) message.getTopicPublisher()).getTopicName();
            if (!m_manager.isTopicKnown(topicName))
                throw new PelvibexException(ExTopicConnection.class, "ADMINISTERED_OBJECT_DOESNOT_EXISTS", "Topic_does_not_exist_", topicName);
            if (message.getTopicPublisher() instanceof ExTopicPublisher)
                ((ExTopicPublisher) message.getTopicPublisher()).publish(topicName, message);
            else
                m_manager.publish(topicName, message, this);
        }
    }

    /**
     * A server session pool's consumer of a durable subscription of this connection's client ID.
     *
     * @param messageSelector the selector, or null
     */
    public ITopicDConnectionConsumer createDurableConnectionConsumer(String subscriptionName, String messageSelector,
                                                                    String topicName) throws PelvibexException
    {
        checkOpen();
        ExTopicDConnectionConsumer consumer = new ExTopicDConnectionConsumer(this, topicName, messageSelector, subscriptionName);
        m_connectionConsumers.add(consumer);
        return consumer;
    }

    ExTopicDConnectionConsumer[] getConnectionConsumers()
    {
        return (ExTopicDConnectionConsumer[]) m_connectionConsumers.toArray(new ExTopicDConnectionConsumer[0]);
    }

    void removeConnectionConsumer(ExTopicDConnectionConsumer consumer)
    {
        m_connectionConsumers.remove(consumer);
    }

    String createTemporaryTopic(String preferredName) throws PelvibexException
    {
        checkOpen();
        String name = m_manager.createTemporaryTopic(this, preferredName);
        m_temporaryTopics.add(name);
        return name;
    }

    /**
     * @param temporaryTopic the metadata of the temporary topic
     */
    public void deleteTemporaryTopic(TopicMetaData temporaryTopic) throws PelvibexException
    {
        checkOpen();
        String name = temporaryTopic.getName().toUpperCase();
        if (m_manager.hasConsumers(name))
            throw new PelvibexException(ExTopicConnection.class, "TEMPORARY_TOPIC_IN_USE", "Temporary_topic_has_subscribers_", name);
        m_temporaryTopics.remove(name);
        m_manager.deleteTemporaryTopic(name);
    }

    /**
     * The start of the message IDs the client gives its messages: ID:token_f_connectionId_f_
     * (the server stamps the same token and id on every published message).
     */
    public String getBaseMessageID()
    {
        return "ID:" + m_token + "_f_" + m_connectionId + "_f_";
    }

    public Hashtable getConnectionProperties() throws PelvibexException
    {
        return m_manager.getConnectionProperties(isForLPC());
    }

    public IHandler getLogHandler(Properties props) throws PelvibexException
    {
        checkOpen();
        return new ExLogHandler(m_manager.nextToken(), props);
    }
}
