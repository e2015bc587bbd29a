// Stand-in for a queue connection of the MQ server ("the kernel", not in this project): the
// server-side object behind one client queue connection, in-VM or over the client listener.
package pelvibex.jms.ex.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.ExConnectionInfo;
import pelvibex.jms.ex.ExLogHandler;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.MQConnectionMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.runtime.PelvibexExceptionListenerAdapter;
import pelvibex.jms.services.log2.IHandler;
import pelvibex.jms.services.ping.IPinger;
import pelvibex.jms.services.ptp.IQConnectionConsumer;
import pelvibex.jms.services.ptp.IQueueConnection;
import pelvibex.jms.services.ptp.IQueueSession;
import pelvibex.jms.util.IPelvibexQueue;

import java.security.acl.Permission;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds the connection's sessions, connection consumers and temporary queues. Messages reach its
 * consumers only while it is started. Closing closes everything it holds.
 */
public class ExQueueConnection implements IQueueConnection
{
    private ExPTPServiceManager m_manager;
    private ConnectionFactoryMetaData m_factoryMetaData;
    private int m_token;
    private long m_connectionId;
    private String m_clientID;
    private String m_userName;
    private volatile boolean m_started = false;
    private boolean m_closed = false;
    private IPinger m_pinger;
    private PelvibexExceptionListenerAdapter m_exceptionListenerAdapter;

    private Vector m_sessions = new Vector();
    /** Integer token -> ExQConnectionConsumer */
    private Hashtable m_connectionConsumers = new Hashtable();
    /** names of the temporary queues made on this connection */
    private Vector m_temporaryQueues = new Vector();

    protected ExQueueConnection(ExPTPServiceManager manager, ConnectionFactoryMetaData factoryMetaData)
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

    public long getConnectionId()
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

    ExPTPServiceManager getManager()
    {
        return m_manager;
    }

    boolean isStarted()
    {
        return m_started;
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
     * Refuses the connection's user a permission on the queue that its ACL does not grant
     * (RealmManagerImpl.checkDestinationPermission).
     */
    void checkPermission(String queueName, Permission permission) throws PelvibexException
    {
        m_manager.getRealmManager().checkDestinationPermission(queueName, m_userName, permission);
    }

    synchronized void checkOpen() throws PelvibexException
    {
        if (m_closed)
            throw new PelvibexException(ExQueueConnection.class, "CONNECTION_CLOSED", "Connection_is_closed");
    }

    /**
     * The acknowledge mode needs nothing on the server: the client's acknowledgements and commits
     * say what to commit.
     */
    public IQueueSession createQueueSession(int acknowledgeMode) throws PelvibexException
    {
        checkOpen();
        ExQueueSession session = new ExQueueSession(this);
        m_sessions.add(session);
        return session;
    }

    /**
     * Registers a session a subclass made (an XA connection's XA session).
     */
    protected void addSession(ExQueueSession session) throws PelvibexException
    {
        checkOpen();
        m_sessions.add(session);
    }

    void removeSession(ExQueueSession session)
    {
        m_sessions.remove(session);
    }

    public MQConnectionMetaData getConnectionMetaData() throws PelvibexException
    {
        checkOpen();
        return ExConnectionInfo.metaData(m_manager.getServerName(), m_factoryMetaData);
    }

    /**
     * Lets messages flow and hands out what the consumers have asked for meanwhile.
     */
    public void start() throws PelvibexException
    {
        checkOpen();
        m_started = true;
        Object[] sessions = m_sessions.toArray();
        for (int i = 0; i < sessions.length; i++)
            ((ExQueueSession) sessions[i]).deliverRequested();
        Object[] consumers = m_connectionConsumers.values().toArray();
        for (int i = 0; i < consumers.length; i++)
            ((ExQConnectionConsumer) consumers[i]).deliver();
    }

    public void stop() throws PelvibexException
    {
        checkOpen();
        m_started = false;
    }

    /**
     * Closes sessions and connection consumers (their unacknowledged messages go back to the
     * queues) and deletes the temporary queues. A second close does nothing.
     */
    public void close() throws PelvibexException
    {
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
        }
        m_started = false;
        Object[] sessions = m_sessions.toArray();
        for (int i = 0; i < sessions.length; i++)
            ((ExQueueSession) sessions[i]).close();
        Object[] consumers = m_connectionConsumers.values().toArray();
        for (int i = 0; i < consumers.length; i++)
            ((ExQConnectionConsumer) consumers[i]).close();
        Object[] temporaryQueues = m_temporaryQueues.toArray();
        for (int i = 0; i < temporaryQueues.length; i++)
            m_manager.deleteTemporaryQueue((String) temporaryQueues[i]);
        if (m_pinger != null)
            m_pinger.stop();
        m_manager.removeConnection(this);
    }

    /**
     * Closed because the server stops: the client hears of it through its exception listener
     * adapter.
     */
    void closeByServer()
    {
        destroy();
        if (m_exceptionListenerAdapter != null)
            m_exceptionListenerAdapter.onException(new PelvibexException(ExQueueConnection.class, "SERVER_SHUTDOWN", "Server_is_shutting_down"));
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

    public void setExceptionListenerAdapter(PelvibexExceptionListenerAdapter exceptionListenerAdapter)
    {
        m_exceptionListenerAdapter = exceptionListenerAdapter;
    }

    /**
     * No socket belongs to the server object; nothing to do.
     */
    public void resetSocketTimeout(int timeOut)
    {
    }

    /**
     * Messages are pushed to the consumers through their ILPCCallback, so nothing waits here to be
     * polled.
     */
    public IPelvibexQueue receive(int connectionConsumerID)
    {
        return null;
    }

    public IQConnectionConsumer createConnectionConsumer(String queueName, String messageSelector) throws PelvibexException
    {
        checkOpen();
        if (!m_manager.isQueueKnown(queueName))
            throw new PelvibexException(ExQueueConnection.class, "INVALID_DESTINATION_HANDLE", "Queue_does_not_exist_", queueName);
        ExQConnectionConsumer consumer = new ExQConnectionConsumer(this, queueName, messageSelector);
        m_connectionConsumers.put(new Integer(consumer.getToken()), consumer);
        return consumer;
    }

    ExQConnectionConsumer getConnectionConsumer(int token)
    {
        return (ExQConnectionConsumer) m_connectionConsumers.get(new Integer(token));
    }

    void removeConnectionConsumer(ExQConnectionConsumer consumer)
    {
        m_connectionConsumers.remove(new Integer(consumer.getToken()));
    }

    String createTemporaryQueue(String preferredName) throws PelvibexException
    {
        checkOpen();
        String name = m_manager.createTemporaryQueue(this, preferredName);
        m_temporaryQueues.add(name);
        return name;
    }

    public void deleteTemporaryQueue(QueueMetaData temporaryQueue) throws PelvibexException
    {
        checkOpen();
        String name = temporaryQueue.getName().toUpperCase();
        if (m_manager.hasConsumers(name))
            throw new PelvibexException(ExQueueConnection.class, "TEMPORARY_QUEUE_IN_USE", "Temporary_queue_has_receivers_", name);
        m_temporaryQueues.remove(name);
        m_manager.deleteTemporaryQueue(name);
    }

    /**
     * The start of the message IDs the in-VM client gives its messages: ID:token_f_connectionId_f_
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
