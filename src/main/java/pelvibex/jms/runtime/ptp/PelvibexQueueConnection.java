/*
 * Implements a JMS point-to-point connection that wraps a server connection proxy and tracks the
 * sessions and connection consumers created on it, along with a pinger, a receive worker and a
 * client-side persistence (CSP) repository that stores outgoing messages while the server is
 * unreachable. The constructor configures itself from factory metadata and server properties. With
 * no proxy it starts a background reconnect thread immediately. When the link fails, ReconnectStub
 * calls revalidate() repeatedly: each call discards the old proxy, obtains a new one from the
 * factory, revalidates sessions and consumers, restarts delivery and replays calls queued in
 * missedCalls while the connection was down. The flags isAlive, started, reconnecting and
 * closeRequested coordinate these paths, guarded partly by this object's monitor and partly by
 * dedicated lock objects.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IOOperationFailureException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.lm.ILMConnection;
import pelvibex.jms.runtime.ConnectionMissedCallsInfo;
import pelvibex.jms.runtime.PelvibexConnection;
import pelvibex.jms.runtime.PelvibexConnectionProperties;
import pelvibex.jms.runtime.PelvibexExceptionListenerAdapter;
import pelvibex.jms.runtime.IPelvibexQueueConnection;
import pelvibex.jms.runtime.MissedCall;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.jmx.IJMXEngine;
import pelvibex.jms.runtime.ping.PelvibexPinger;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.ptp.IQConnectionConsumer;
import pelvibex.jms.services.ptp.IQueueConnection;
import pelvibex.jms.services.ptp.IQueueSession;
import pelvibex.jms.util.Converter;
import pelvibex.jms.util.PelvibexListImpl;
import pelvibex.jms.util.IPelvibexList;
import pelvibex.jms.util.IPelvibexQueue;
import pelvibex.jms.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The generic Connection calls (createSession, createConnectionConsumer with a Destination) are
 * routed into their queue-specific counterparts, so all session and consumer bookkeeping happens
 * in one place.
 */
public class PelvibexQueueConnection extends PelvibexConnection implements IPelvibexQueueConnection, QueueConnection ,RtlErrorCodes, ILMConnection
{
    /**
     * Volatile because getStatus() reads it without locking. It is true from start() until stop(),
     * and revalidate() clears it during teardown.
     */
    private volatile boolean started = false;
    /**
     * Shared by every connection in the JVM and advanced only inside the class-synchronized
     * getGUID(), so two instances never receive the same suffix within one run.
     */
    private static long guidCounter = Long.MIN_VALUE;
    /**
     * Fixed once at class load with the load-time millisecond clock, so IDs from separate JVM runs
     * differ even when the counter values match.
     */
    private static String guidPrefix = "_f_" + System.currentTimeMillis() + "__f__";
    /**
     * Static counter appended to large-message IDs by createLargeMessageID(); it is shared by all
     * connections.
     */
    private static int largeMessageCounter = 0;
    protected PelvibexQueueConnectionFactory parentConnectionFactory ;

    /**
     * Null when the connection was built without a reachable server. Each successful revalidate()
     * replaces it, so never cache it outside this class.
     */
    protected  IQueueConnection connectionProxy = null;
    /**
     * Holds the PelvibexQueueSession wrappers added by addSession(). start, stop, revalidate and
     * close iterate over this list, and close empties it.
     */
    private IPelvibexList sessions;
    /**
     * Cleared at the start of revalidation teardown and by close. It is set true by the
     * constructor and again once a new proxy is in place during revalidate().
     */
    protected  boolean  isAlive;
    /**
     * Once any API call marks the connection as used, setClientID() refuses to run, which enforces
     * the JMS rule that the client ID must be set first.
     */
    protected  boolean hasBeenUsed = false;
    /**
     * The explicitly set or lazily fetched client ID. revalidate() pushes it onto each new proxy
     * so the server sees the same identity.
     */
    private String clientIdValue = null;
    /**
     * Created lazily by createCspRepository() the first time a message must be stored or a
     * pending-message database is found on disk.
     */
    private PTPClientRepository cspRepository = null;
    /**
     * Guards m_nConnectionRevalidationCount so that printExceptionMessage and raiseOnException
     * compare and increment it atomically.
     */
    final Object syncObjectForRevalidateCount = new Object();
    private PelvibexConnectionProperties serverProperties;
    private String userName, password;
    /**
     * Set by revalidate() when the connection was running before teardown. It causes start() to be
     * called once sessions and consumers are restored.
     */
    private boolean restartOnRevalidate;
    private PelvibexExceptionListenerAdapter exceptionListenerAdapter;
    private  ConnectionMetaData metaData;
    /**
     * Marks a close that arrived while the connection was down under auto revalidation. The
     * reconnect thread performs the real close after it reconnects.
     */
    private boolean closeRequested = false;
    private PelvibexQueueReceiveWorker receiveWorker = null ;

    private String connectionId;
    private PelvibexPinger connectionPinger;
    private ExceptionListener exceptionListener;


    /**
     * True after stop() on a running connection or during close, and reset by the next start().
     */
    private boolean closing =false;
    private String cspBaseDir = null;
    private String cspConnectionId = null;
    private boolean cspStoredMessageSendDisabled = false;
    private boolean reconnecting = false;
    private boolean sendPendingThreadClosed = false;
    private boolean sendPendingThreadActive = false;
    /**
     * Taken from the factory in the constructor. Zero makes ReconnectStub give up immediately. A
     * negative value is decremented away from zero, so retries continue until reconnecting is
     * cleared.
     */
    private int maxReconnectAttempts = -1;
    /**
     * Milliseconds ReconnectStub waits on syncObjectForRevalidateThread between failed attempts.
     * stopReconnectThread() can cut the wait short.
     */
    private long reconnectInterval = 1000;
    private final Object cspSyncObject = new Object();
    private final Object receiveSyncObject = new Object();
    /**
     * Shared wait/notify monitor. The reconnect loop sleeps on it, stopReconnectThread wakes it,
     * and stopSendPendingThread waits on it for the CSP sender to finish.
     */
    final Object syncObjectForRevalidateThread = new Object();
    /**
     * Used as a set: each consumer is both key and value, so onConsumerClose can remove it by
     * identity.
     */
    private Hashtable connectionConsumers = null;
    /**
     * Server-side identity of this connection. It is handed back to the factory on revalidation so
     * the new proxy can be associated with the old one, and it is embedded in large-message IDs.
     */
    private int token ;
    /**
     * Starts as an empty string rather than null because it is passed directly to
     * createRevalidatedConnectionProxy.
     */
    private String clientId = "";
    private String cspUpdateFrequency = null;
    private String resumeDirectory = null;
    /**
     * Incremented and decremented by transfer code through the synchronized methods below.
     * Together with waitingForRequests it decides hasTransfersInExecution().
     */
    private int activeTransferCount;
    private boolean waitingForRequests = true;
    /**
     * Prevents _start() from starting the proxy and worker twice for the same proxy generation.
     * revalidate() and close reset it.
     */
    private boolean receiverStarted ;
    /**
     * Calls to setClientID, start and stop made while the connection is down under auto
     * revalidation. They are stored by method name and argument types, then replayed by reflection
     * at the end of revalidate().
     */
    private ConnectionMissedCallsInfo missedCalls = new ConnectionMissedCallsInfo();
    /**
     * When set, revalidate() passes this ID to the factory along with the token and client ID.
     */
    private String unifiedConnectionId=null;
    /**
     * ReconnectStub clears this before each attempt and sets it once the connection is restored
     * and the server settings allow it to continue.
     */
    public boolean reconnected = false;

    /**
     * Creates a new QueueConnection for the given
     * <CODE>QueueConnectionFactory</CODE> and connection proxy, using the
     * passed user name &amp; password.
     * @param   qcf   The <CODE>QueueConnectionFactory</CODE> used to create
     *                      the QueueConnection.
     * @param connectionProxy
     * @param userName
     * @param password
     * @exception IllegalOperationException If error occurs during creation of
     *            the new QueueConnection.
     * @exception PelvibexException If error occurs during the creation of the
     *            connection because of some internal JMS errors.
     */
    public PelvibexQueueConnection(PelvibexQueueConnectionFactory qcf , IQueueConnection connectionProxy, String userName, String password)
            throws IllegalOperationException, PelvibexException {

        // The superclass must receive the proxy first because later steps read inherited fields
        // such as m_bAutoRevalidationEnabled and m_bCSPEnabled.
        super(connectionProxy);
        this.parentConnectionFactory = qcf;
        // Factory metadata drives almost every later decision (LPC mode, durable connections,
        // timeouts), so it must be captured before the proxy is inspected.
        m_connectionFactoryMetaData = parentConnectionFactory.getConnectionFactoryMetaData();
        connectionConsumers = new Hashtable();
        this.connectionProxy = connectionProxy;
        this.userName = userName;
        this.password = password;
        exceptionListenerAdapter = new PelvibexExceptionListenerAdapter();
        if(this.connectionProxy!=null)
        {
            this.metaData = this.connectionProxy.getConnectionMetaData();
            this.connectionProxy.setExceptionListenerAdapter(exceptionListenerAdapter);
            // For LPC factories the proxy is not cast to PelvibexQueueConnectionProxy, so the token
            // is the proxy's hash code.
            if(!m_connectionFactoryMetaData.isForLPC())
                token = ((PelvibexQueueConnectionProxy)this.connectionProxy).getToken();
            else
                token = this.connectionProxy.hashCode();
            clientId=this.connectionProxy.getClientID();
            // onConnect() runs only when a live proxy exists; the serverless path reaches it later
            // through revalidate().
            onConnect();
        }
        // The session list and connection ID are created on both the live and serverless paths, so
        // later calls can rely on them.
        sessions = new PelvibexListImpl();
        isAlive = true;
        connectionId = "ID:" + getGUID();
        // Called after the proxy setup because it reads server properties; with no proxy these are
        // an empty default set.
        resolveAutoRevalidation();
        maxReconnectAttempts = m_connectionFactoryMetaData.getMaxDurableConnectionReconnectAttempts();
        reconnectInterval = m_connectionFactoryMetaData.getDurableConnectionReconnectInterval();

        // Without a proxy the connection has nothing to talk to, so it must be able to reconnect.
        // It enables CSP without the server check and starts the reconnect thread. Pinger, Nagle
        // and socket-timeout setup are skipped because each needs a proxy.
        if (this.connectionProxy == null)
        {
            //In case of serverless environments, durable connections or auto revalidation should be enabled to proceed.
            if (!m_connectionFactoryMetaData.areDurableConnectionsAllowed() && !m_bAutoRevalidationEnabled)
                throw new IllegalOperationException(PelvibexQueueConnection.class,
                        "If_you_are_working_in_a_serverless_environment_please_ensure_that_you_have_enabled_durable_connection_or_auto_revalidation");
            //Start Reconnect process
            configureDurableConnections(false);
            startReconnectThread();
            return;
        }
        // On the live path the order matters: the socket options and pinger use server properties
        // already loaded above.
        configureNaglesBit();
        if (shouldStartPinger())
        {
            startConnectionPinger();
        }

        configureSocketTimeout();
        if(!m_connectionFactoryMetaData.isForLPC())
            ((PelvibexQueueConnectionProxy)this.connectionProxy).setOwningConnection(this);

        // Passes true so CSP is enabled only if the server also permits durable connections.
        configureDurableConnections(true);
    }


    /**
     * generates global unique id
     */
    static synchronized String getGUID()
    {
        // Wraps around instead of overflowing. At Long.MAX_VALUE the counter resets to MIN_VALUE,
        // and the increment below makes the next suffix MIN_VALUE + 1, which is also the very
        // first suffix ever issued.
        if(guidCounter >= Long.MAX_VALUE)
            guidCounter = Long.MIN_VALUE;//reset the counter
        guidCounter++;
        return guidPrefix + guidCounter;
    }

    /**
     * Used to get the URL from which the QueueConnection is connected to the
     * external service
     * @return String -specifies the connect URL on which the QueueConnection
     *         is established
     */
    public String getCurrentConnectURL()
    {
        return getConnectUrl();
    }

    @Override
    public String getConnectUrl()
    {
        // Returns null in serverless mode. Otherwise it asks the proxy's ping connection, which
        // assumes a non-LPC proxy class.
        if (connectionProxy != null)
            return ((PelvibexQueueConnectionProxy)connectionProxy).getPingConnection().getCurrentConnectURL();
        return null;
    }
    /**
     * Get the meta data for this connection.
     *
     * @return The connection meta data.
     */
    public ConnectionMetaData getMetaData()throws PelvibexException,javax.jms.IllegalStateException  
    {
        // While down under auto revalidation, returns the metadata cached from the last live proxy
        // instead of failing. Outside that case, a closed or close-requested connection throws.
        if(m_bAutoRevalidationEnabled && !isAlive)
        {
            return metaData;
        }
        if(!isAlive || closeRequested)
            throw new javax.jms.IllegalStateException(
                    FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Failed_to_get_connectionMetaData_object,connection_not_active")
                    ,"CONNECTION_NOT_ALIVE");
        return metaData;
    }
    /**
     * return the ResumeTimeoutInterval from the server properties
     * @return
     */
        public String getresumetimeoutinterval(){
            // Relies on serverProperties having been loaded by getServerProperties(), which the
            // constructor always triggers through resolveAutoRevalidation().
            return serverProperties.getresumetimeoutinterval("ResumeTimeoutInterval");
    }

    /**
     * Used to get the ClientID associated with the QueueConnection
     * @return the ClientID associated with the QueueConnection
     * @throws PelvibexException specifies the connection is not present or
     * connection is closed.
     */
    public synchronized String getClientID() throws PelvibexException,javax.jms.IllegalStateException 
    {
        // During an auto-revalidation outage the cached value is returned as is, possibly null,
        // without touching the proxy.
        if(m_bAutoRevalidationEnabled && !isAlive)
        {
            return clientIdValue;
        }
        if(!m_bAutoRevalidationEnabled && !isAlive )
            throw new javax.jms.IllegalStateException("Failed_to_execute_getClientID, Connection_not_established_yet",
                    "CONNECTION_NOT_ALIVE");

        // Fetched from the proxy only once, then cached; later calls return the cached value even
        // after revalidation changes the proxy.
        if(clientIdValue == null && connectionProxy!=null)
            clientIdValue = connectionProxy.getClientID();
        return clientIdValue;
    }

    /**
     * Returns the <CODE>ExceptionListener</CODE> associated with the
     * QueueConnection.
     * @see QueueConnection#getExceptionListener()
     * @return	-ExceptionListener of the QueueConnection
     */
    public synchronized ExceptionListener getExceptionListener()throws PelvibexException,javax.jms.IllegalStateException 
    {
        if(m_bAutoRevalidationEnabled && !isAlive)
        {
            return exceptionListener;
        }
        if(!isAlive || closeRequested)
            throw new javax.jms.IllegalStateException(
                    FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Failed_to_execute_getExceptionListener,connection_not_established_yet"
                            ),"CONNECTION_NOT_ALIVE");
        // Even reading the listener counts as use, so setClientID() fails after this call.
        hasBeenUsed = true;
        return exceptionListener;
    }

    /**
     * Used to get the current status of the QueueConnection
     * @return boolean- returns true if the QueueConnection is started and false
     *         is the QueueConnection is stopped
     */
    public boolean getStatus()
    {
        return started;
    }

    /**
     * Used to get the ServerName to which this Connection is established.
     * @return  String- returns the serverName.
     * @throws IllegalOperationException specifies the connection is running
     * in serverless mode
     * @throws PelvibexException specifies the connection is not present
     * or connection is closed
     */
    public String getServerName() throws IllegalOperationException,PelvibexException
    {
        // Serverless connections have no server to name, so this fails fast instead of
        // dereferencing a null proxy.
        if(connectionProxy == null)
            throw new IllegalOperationException(PelvibexQueueConnection.class
    			, "getServerName_()_api_is_unavailable_in_serverless_mode");

        return ((PelvibexQueueConnectionProxy)connectionProxy).getServerName();
    }



    public boolean isClosing(){
        return closing;
    }

    public String getResumeDirectory() {
        return resumeDirectory;
    }

    public boolean isLmsEnabledOnServer()
    {
        return m_connectionFactoryMetaData.getLMSEnabled();
    }

    public PelvibexConnectionProperties getServerProperties()
    {
        // Refreshed from the proxy on every call, so callers see the properties of the current
        // proxy after revalidation. For LPC proxies a PelvibexException keeps the previously held
        // value, and with no proxy an empty set is created once.
        if (connectionProxy != null)
        {
            if(m_connectionFactoryMetaData.isForLPC())
                try {
                    serverProperties = new PelvibexConnectionProperties(connectionProxy.getConnectionProperties());
                } catch (PelvibexException e) {
                }
            else
                serverProperties = ((PelvibexQueueConnectionProxy)connectionProxy).m_connectionProps;
        }
        else if (serverProperties == null){
            serverProperties = new PelvibexConnectionProperties();
        }
        return serverProperties;
    }
    /**
     * Not supported; always returns null.
     * @return
     */
    public Enumeration getUnfinishedMessagesToReceive()
    {
        return null;
    }

    public Enumeration getUnfinishedMessagesToSend()
    {
        return null;
    }

    public String getUnifiedConnectionID() {
        return unifiedConnectionId;
    }

    public void setUnifiedConnectionID(String id)
    {
        unifiedConnectionId = id;
    }
    /**
     * Used to set the ClientID on the QueueConnection
     * @see QueueConnection#setClientID(java.lang.String)
     * @param newClientId - The ClientID to be set on the QueueConnection
     * @throws PelvibexException specifies a JMS Connection failure
     */
    public synchronized void setClientID(String newClientId) throws PelvibexException,
            InvalidClientIDException,javax.jms.IllegalStateException 
    {
        // Checked before the liveness tests, so a used connection is rejected even during an
        // outage.
        if(hasBeenUsed)    
            throw new javax.jms.IllegalStateException(
                    FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class, "Can't_set_the_clientID_to_", newClientId),
                    "CLIENT_ID_SET_FAILURE");

        if(m_bAutoRevalidationEnabled && !isAlive)
        {
            // While down under auto revalidation, the call is queued and replayed by revalidate().
            // The ID is checked for emptiness only on replay; a null ID has no type to record.
            if(newClientId==null)
                throw new InvalidClientIDException(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class, "Failed_to_execute_setClientID,either_clientID_is_null_or_its_length_is_zero"),"INVALID_ARGUMENTS_ERROR");
            // The declared type is recorded as String so that getMethod("setClientID", String)
            // finds this method on replay.
            missedCalls.addMissedCall(new MissedCall("setClientID", new Object[]{newClientId}, new Class[]{newClientId.getClass()}));
            return;
        }
        if(!isAlive || closeRequested)
            throw new javax.jms.IllegalStateException(
                    FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,
                            "Failed_to_execute_setClientID,connection_not_established_yet_", newClientId),
                    "CONNECTION_NOT_ALIVE");

        // Only the live path rejects an empty ID here; a queued empty ID is rejected when it is
        // replayed.
        if(newClientId==null || newClientId.length() == 0)
            throw new InvalidClientIDException(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class, "Failed_to_execute_setClientID,either_clientID_is_null_or_its_length_is_zero"),"INVALID_ARGUMENTS_ERROR");


        newClientId = Converter.toPelvibexJMSString(newClientId);
        // With CSP on, the first client ID also names the local pending-message database. If a
        // database file with that name already exists, the repository is opened and any stored
        // messages are sent on a background thread, so this call does not block on the transfer.
        if(m_bCSPEnabled && cspConnectionId==null)
        {
            cspConnectionId = newClientId;
            if (cspRepository == null && cspDbFileExists())
            {
                createCspRepository();
                if (cspRepository != null && !cspStoredMessageSendDisabled)
                {
                    try
                    {

                        if((!sendPendingThreadActive) && cspRepository.isPendingMessageAvailableinCSP()){
                            startSendPendingThread();
                        }
                    }
                    catch(Exception e)
                    {
                       // A failed pending-message check is reported as a transfer failure, and
                       // reconnection starts unless it is already running.
                       onTransferFailure(e);
                       if(TRACE.CSP>1)
                           e.printStackTrace();
                       if (!reconnecting)
                          startReconnectThread();
                    }
                }
            }
        }

        // The server's duplicate-ID error code is turned into the JMS InvalidClientIDException;
        // every other PelvibexException propagates unchanged.
        try {
            if(connectionProxy!=null)
                connectionProxy.setClientID(newClientId);
        } catch (PelvibexException e) {
            if("CLIENT_ID_ALREADY_EXISTS".equalsIgnoreCase(e.getErrorCode()))
                throw new InvalidClientIDException
                        (FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,
                                "An_active_connection_with_the_same_clientID_already_exists."));
            else
                throw e;
        }
        // Both fields are updated because revalidate() reads clientIdValue when reapplying the ID
        // and clientId when asking the factory for a new proxy.
        clientIdValue = newClientId;
        clientId = clientIdValue;
        hasBeenUsed = true;

        checkJmxEngineAndLogHandler();
    }


    /**
     * Sets the Exception Listener of the QueueConnection.
     * @param listener  ExceptionListener to be set for the
     *        QueueConnection
     * @throws PelvibexException this will be thrown when there is some exception
     * while setting the ExceptionListener
     */
    public synchronized void setExceptionListener(ExceptionListener listener)
            throws PelvibexException,javax.jms.IllegalStateException 

    {
        // Under auto revalidation the listener may be set while the connection is down. It is
        // stored in the field so revalidate() can attach it to the adapter again.
        if(!m_bAutoRevalidationEnabled && (!isAlive || closeRequested))
            throw new javax.jms.IllegalStateException(
                    FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class, "Failed_to_execute_setExceptionListener,connection_not_established_yet"),
                    "CONNECTION_NOT_ALIVE");

       hasBeenUsed = true;
       checkJmxEngineAndLogHandler();

        // A null listener detaches the adapter's listener, so connection errors are no longer
        // forwarded to the application.
        if(listener==null)
            exceptionListenerAdapter.removeExceptionListener();
        else
            exceptionListenerAdapter.setExceptionListener(listener);
        exceptionListener = listener;
    }

    /**
     * The csp connection id is used to identify the connection for and from the
     * CSP repository.
     *
     *
     */
    public void setCSPConnectionID(String newCspConnectionId) throws IllegalOperationException,
            InvalidArgumentException,PelvibexException

    {
        // Unlike setClientID, this sends stored messages synchronously on the caller's thread.
        // Only the first CSP ID (or client ID) assigned is used; later values are ignored once
        // cspConnectionId is set.
        hasBeenUsed = true;
        checkJmxEngineAndLogHandler();
        newCspConnectionId = Converter.toPelvibexJMSString(newCspConnectionId);

        if(m_bCSPEnabled && cspConnectionId==null)
        {
            cspConnectionId = newCspConnectionId;
            if (cspRepository == null && cspDbFileExists())
            {
                createCspRepository();

                if (cspRepository != null && !cspStoredMessageSendDisabled)
                {
                    try
                    {

                        onTransferStart();
                        cspRepository.sendPendingMessages();
                        onTransferComplete();
                    }
                    catch(ConnectionFailedException e)
                    {
                       // Only a connection failure triggers reconnection. Other send errors are
                       // recorded through onTransferFailure and otherwise swallowed.
                       onTransferFailure(e);
                       if (!reconnecting)
                          startReconnectThread();
                    }
                    catch(Exception e)
                    {
                       onTransferFailure(e);
                    }

                }
            }
        }
    }

    /**
     * Set the Resume Directory at the connection.
     * @param resumeDirectory specifies the resumeDirectory location.
     */
    public void setResumeDirectory(String resumeDirectory) {
        this.resumeDirectory = resumeDirectory;
    }

    public synchronized void setWaitingForRequests(boolean waiting){
        this.waitingForRequests = waiting;
    }
    /**
     * Sends a ping request to the server using the given timeout.
     * @throws IllegalOperationException
     * @throws PelvibexException
     */
    public void ping(int timeout) throws IllegalOperationException,PelvibexException
    {
        // The ping is a getServerName round trip bounded by the given timeout; any failure
        // surfaces as the exception that call throws.
        if(connectionProxy == null)
            throw new IllegalOperationException(PelvibexQueueConnection.class
    			, "ping_()_api_is_unavailable_in_serverless_mode");
        ((PelvibexQueueConnectionProxy)connectionProxy).getServerName(timeout);
    }

    public void ping() throws IllegalOperationException,PelvibexException
    {
        if(connectionProxy == null)
            throw new IllegalOperationException(PelvibexQueueConnection.class
    			, "ping_()_api_is_unavailable_in_serverless_mode");
        ((PelvibexQueueConnectionProxy)connectionProxy).getServerName();
    }
    /**
     * This method revalidates the connection with the server.
     * It would be called when the connection is closed with the server.
     *
     * @throws JMSException if something failed can't be revalidated.
     */
    public void revalidate() throws JMSException
    {
        // Tears down the current link if it is still marked alive, builds a new proxy and restores
        // every dependent object in order. On a PelvibexException after the proxy exists, it
        // closes the new proxy and throws UnsuccessfulOperationException, which ReconnectStub
        // treats as a retryable failure.
        PelvibexQueueSession fqs;
        onRevalidate();
        // Teardown runs only on the first attempt. A retry after a failed attempt finds isAlive
        // already false and goes straight to creating a new proxy.
        if(isAlive)
        {
            isAlive = false;
            if(started)
                restartOnRevalidate = started;
            started = false;
            //The client should not get exception callbacks during revalidation
            exceptionListenerAdapter.removeExceptionListener();
            for(Enumeration e = sessions.elements(); e.hasMoreElements();)
            {
                fqs = (PelvibexQueueSession)e.nextElement();
                // Sessions are stopped in revalidation mode (true), unlike the plain stop() in
                // stop(), so they can be revalidated later instead of simply paused.
                fqs.stopSession(true); //1. Stop the sessions
            }
            {
                if (TRACE.Revalidation > 0)
                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Cleared_all_the_in-memory_data"));
            }
            try {
                // A failure to stop the pinger does not abort revalidation; it is only traced.
                if (connectionPinger != null)
                    connectionPinger.stop();                 
            }
            catch(Exception ex)
                {
                     if (TRACE.Revalidation > 0)
                        ex.printStackTrace();

                }

            // Cleared so startConnectionPinger() builds a fresh pinger bound to the new proxy
            // instead of returning early.
            connectionPinger=null;
            if(receiveWorker != null)
            {
                // The worker is bound to the old proxy, so it is discarded; _start() creates a new
                // one.
                receiveWorker.stopWorker();
                receiveWorker = null;
            }

            {
                if (TRACE.Revalidation > 0)
                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Receiver_thread_stopped"));
            }
            if(connectionProxy!=null)
            {
                connectionProxy.destroy();
                if (TRACE.Revalidation > 0)
                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Sockets_destroyed"));
            }
            // Lets _start() run again for the new proxy.
            receiverStarted = false;
        }

        PelvibexQueueConnectionProxy proxy;
        // The same token and client ID are sent so the server can associate the new proxy with the
        // previous one.
        if(unifiedConnectionId!=null)
            proxy = (PelvibexQueueConnectionProxy)parentConnectionFactory.createRevalidatedConnectionProxy(Converter.toPelvibexJMSString(userName),
                password, token, clientId, unifiedConnectionId);
        else
            proxy = (PelvibexQueueConnectionProxy)parentConnectionFactory.createRevalidatedConnectionProxy(Converter.toPelvibexJMSString(userName),
                password, token, clientId);
        if(proxy!=null)
        {
            if (TRACE.Revalidation > 0)
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"New_connection_created_successfully"));
        }

        // Stored before super.revalidate so the superclass and the casts below all see the new
        // proxy. The new proxy is also stamped with the current revalidation count.
        connectionProxy = proxy;
        super.revalidate(connectionProxy);
        token = ((PelvibexQueueConnectionProxy)connectionProxy).getToken();
        ((PelvibexQueueConnectionProxy)connectionProxy).setOwningConnection(this);
        ((PelvibexQueueConnectionProxy)connectionProxy).ConnectionProxyCount = m_nConnectionRevalidationCount;
        try
        {
            // An explicitly set client ID is pushed to the server; otherwise the server-assigned
            // one is adopted.
            if (clientIdValue != null)
                connectionProxy.setClientID(clientIdValue);
            else
                clientId = connectionProxy.getClientID();

            this.metaData = proxy.getConnectionMetaData();
            configureNaglesBit();
            // isAlive must be true before sessions revalidate and before start() is called below,
            // because start() rejects or queues calls while the connection is down.
            isAlive = true;
            if (shouldStartPinger())
                startConnectionPinger();
            configureSocketTimeout();
            // Sessions are restored before connection consumers, and both before start(), so
            // delivery resumes only once every receiver has a new server-side counterpart.
            PelvibexQueueSession session;
            for(Enumeration e = sessions.elements(); e.hasMoreElements();)
            {
                session = (PelvibexQueueSession)e.nextElement();
                session.revalidate();
            }
            if (TRACE.Revalidation > 0)
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Successfully_revalidated_all_the_sessions_on_the_connection."));
            PelvibexQueueConnectionConsumer fqcc;
            for(Enumeration e = connectionConsumers.elements(); e.hasMoreElements();)
            {
                fqcc = (PelvibexQueueConnectionConsumer)e.nextElement();
                fqcc.revalidate();
            }
            if (TRACE.Revalidation > 0)
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Successfully_revalidated_all_the_connection_consumers."));
            // Restarts only if the connection was running before the outage and no close was
            // requested meanwhile.
            if(restartOnRevalidate && !closeRequested)
            {
                start();
            }

            if(exceptionListener!=null)
                exceptionListenerAdapter.setExceptionListener(exceptionListener);

            //Disable CSP if the server no longer allows durable connections.
            {
                // The server may have changed its durable-connection setting while the client was
                // away, so CSP is turned off when the new server properties no longer allow it.
                if(m_bCSPEnabled && !getServerProperties().areDurableConnectionsAllowed())
                {
                    m_bCSPEnabled=false;
                    if (TRACE.CSP > 0)
                        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Server_has_disabled_CSP"));
                }
            }

            // Auto revalidation is recomputed from the new server's properties, which can switch
            // it off for future failures.
            resolveAutoRevalidation();
            onConnect();
            // replay the missed calls at the connection level
            for (Enumeration e = missedCalls.getMissedCalls(); e.hasMoreElements(); ) {
                MissedCall mc = (MissedCall)e.nextElement();
                try {
                    this.getClass().getMethod(mc.name, mc.types).invoke(this, mc.args);
                    missedCalls.removeMissedCall(mc);
                }
                catch(Throwable ex) {
                    missedCalls.removeMissedCall(mc);
                }
            }
        }
        catch (PelvibexException ex)
        {
            if (TRACE.Revalidation > 0)
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Connection_Could_not_be_revalidated_with_Server"+ex.getMessage()));
            connectionProxy.close();
            throw new UnsuccessfulOperationException(PelvibexQueueConnection.class, "Unable_to_revalidate._Possibly_server_hasn't_yet_cleaned_up_the_connection_(it_might_be_waiting_for_ping_timeout)._Please_try_again.......");
        }
    }


    /**
     * Used to create a new QueueSession with a specific transaction mode and
     * acknowledge mode for the QueueConnection
     * @see QueueConnection#createQueueSession(boolean, int)
     * @param transacted- specifies the transaction mode of the QueueSession
     * @param ackMode- specifies the acknowledgement mode of the
     *        QueueSession
     * @return  the newly created QueueSession
     * @throws PelvibexException specifies the connection is not present or
     * connection is closed
     */
    public QueueSession createQueueSession(boolean transacted, int ackMode)
            throws PelvibexException,javax.jms.IllegalStateException 
    {

       // getType validates the acknowledge mode before any session is created, so an invalid mode
       // throws without side effects.
       hasBeenUsed = true;
       checkJmxEngineAndLogHandler();
       byte type =  getType(transacted, ackMode);
       IQueueSession session = null;

       // With a live proxy a server-side session is created. When the proxy is null but the
       // connection is marked alive (serverless start), the wrapper is built around a null server
       // session. addSession still throws if the connection is not alive.
       if(connectionProxy != null && isAlive )
           session = createSession(type);
       else if( !m_bAutoRevalidationEnabled && !isAlive )
            throw new javax.jms.IllegalStateException(
                    FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Failed_to_execute_createSession,connection_not_established_yet_",
                    new Integer(type)), "CONNECTION_NOT_ALIVE");

        PelvibexQueueSession queueSession = new PelvibexQueueSession(this, session, transacted, ackMode);
        addSession(queueSession);
        return queueSession;
    }

    /**
     * Used to create the ConnectionConsumer for the QueueConnection. The
     * messages are delivered in the form of a ServerSession which are taken
     * from the ServerSessionPool
     * @see javax.jms.QueueConnection#createConnectionConsumer(Queue, String, ServerSessionPool, int)
     * @param queue  the <CODE>Queue</CODE> from which messages to receive
     * @param messageSelector	MessageSelector that acts as the filter for
     *        receiving the messages
     * @param ssp  The ServerSessionPool which is used to create the
     *        ServerSession
     * @param maxMessages  Max number of messages to be delivered in a single
     *        ServerSession
     * @return ConnectionConsumer
     * @throws InvalidArgumentException specifies any one of the passed invalid
     * arguments values
     */
    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool ssp, int maxMessages)
            throws JMSException
    {
        // A maxMessages of 0 is accepted; only negative values are rejected. A serverless
        // connection cannot create consumers because one needs a server-side counterpart.
        if (queue == null)
            throw new InvalidArgumentException(PelvibexQueueConnection.class, "INVALID_DESTINATION_HANDLE", "_Queue_can't_be_null");
        if (maxMessages < 0)
            throw new InvalidArgumentException(PelvibexQueueConnection.class, "INVALID_ARGUMENTS_ERROR", "_Max_Messages_passed_is_invalid__", new Integer(maxMessages));
        if (connectionProxy == null)
            throw new javax.jms.IllegalStateException(
                    FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Connection_not_established_yet"));
        String qName = queue.getQueueName();
        IQConnectionConsumer iqc = createConnConsumerProxy(qName, messageSelector);
        PelvibexQueueConnectionConsumer fqc = new PelvibexQueueConnectionConsumer(this, queue, messageSelector, iqc, ssp, maxMessages);
        // Registration lets start, revalidate and close reach this consumer, and onConsumerClose
        // removes it.
        connectionConsumers.put(fqc, fqc);
        ((PelvibexQConnectionConsumerProxy)iqc).setMessageConsumer(fqc);
        // On an already running connection the consumer requests messages at once; otherwise
        // start() sends the request later.
        if(started)
            fqc.sendReceiveRequest();
        if(TRACE.ConnectionConsumer > 0)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Created_Connection_Consumer_", new Integer(fqc.hashCode()), qName, messageSelector));
        return fqc;
    }

    /**
     * Used to start the QueueConnection, by using this the message delivery
     * will start
     *
     * @throws PelvibexException specifies the connection is not present or
     * connection is closed
     */
    public synchronized void start() throws PelvibexException,javax.jms.IllegalStateException 
    {

        // During an auto-revalidation outage the call is queued and replayed at the end of
        // revalidate(), which also restarts delivery if needed.
        if(!isAlive && m_bAutoRevalidationEnabled)
        {
            missedCalls.addMissedCall(new MissedCall("start", null, null));
            return;
        }
        if(!isAlive || closeRequested)
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg
                 (PelvibexQueueConnection.class,"Failed_to_execute_start,connection_not_established_yet"),"CONNECTION_NOT_ALIVE");

        hasBeenUsed = true;
        checkJmxEngineAndLogHandler();
        // Repeated start() calls do nothing while already started.
        if(!started)
        {
            //Start the receiver right away unless lazy receive-worker creation is configured
            if (receiveWorker == null && connectionProxy != null && !m_connectionFactoryMetaData.getLazyRSCreation())
                _start();
            // Sessions start only after the receiver is running, so messages they request have a
            // worker to arrive on.
            started = true;
            closing=false;
            PelvibexQueueSession fqs;
            for(Enumeration e = sessions.elements(); e.hasMoreElements();)
            {
                fqs = (PelvibexQueueSession)e.nextElement();
                fqs.startSession();
            }
            PelvibexQueueConnectionConsumer fqcc;
            for(Enumeration e = connectionConsumers.elements(); e.hasMoreElements();)
            {
                fqcc = (PelvibexQueueConnectionConsumer)e.nextElement();
                fqcc.sendReceiveRequest();
            }
        }
    }

    /**
     * Used to stop the QueueConnection during which there is no incoming or
     * outgoing of messages for this connection.
     * @see QueueConnection#stop()
     * @throws PelvibexException specifies the connection is not present or
     * connection is closed
     */
    public synchronized void stop() throws PelvibexException,javax.jms.IllegalStateException 
    {
        // Queued during an outage like start(), so the replay sequence keeps the order of
        // start/stop requests.
        if(!isAlive && m_bAutoRevalidationEnabled)
        {
            missedCalls.addMissedCall(new MissedCall("stop", null, null));
            return;
        }
        if( !isAlive || closeRequested)
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg
                (PelvibexQueueConnection.class,"Failed_to_execute_stop,connection_not_established_yet"),"CONNECTION_NOT_ALIVE");

        hasBeenUsed = true;
        checkJmxEngineAndLogHandler();

        // The receive worker and proxy stay up; only sessions are paused, so start() can resume
        // without a new handshake.
        if(started)
        {
            closing = true;
            PelvibexQueueSession fqs;
            for(Enumeration e = sessions.elements(); e.hasMoreElements();)
            {
                fqs = (PelvibexQueueSession)e.nextElement();
                fqs.stopSession(false);
            }
            started = false;
        }
    }

    /**
     * Used to close the QueueConnection along with all the other consumers and
     * sessions created. After closing the connection, all the refernces from
     * the connection will be removed and it is not advisable to use the
     * connection afterwards.
     */
    @Override
    public void _close() throws JMSException
    {
       // When the factory's shutdown hook is enabled, the factory is told about the close even if
       // closeConnection() throws.
       try
        {
            closeConnection();
        }
        finally
        {
            if (PelvibexQueueConnectionFactory.isShutdownHookEnabled())
            {
                parentConnectionFactory.handleConnectionClose(this);
            }
        }
    }

    /**
     * A second call is a no-op while a pinger exists. The pinger gets the current revalidation
     * count so its failure reports can be matched to this proxy generation.
     */
    public synchronized void startConnectionPinger() throws PelvibexException
    {
        if(connectionPinger!=null){
            return;
        }
        try
        {
            connectionPinger =
                new PelvibexPinger(connectionProxy.getPinger(),
                    this, buildPingerProperties(), m_nConnectionRevalidationCount);
            connectionPinger.start();
        }
        catch (Exception e)
        {
            if (TRACE.Connection > 1)
                e.printStackTrace();
                throw new UnsuccessfulOperationException(PelvibexQueueConnection.class, "PINGER_NOT_STARTED", "startConnectionPinger_call_failed,Exception_occurred.", e);
        }
        catch (Throwable th)
        {
            if (TRACE.Connection > 1)
                th.printStackTrace();

                 throw new UnsuccessfulOperationException(PelvibexQueueConnection.class, "PINGER_NOT_STARTED", "startConnectionPinger_call_failed,Throwable_occurred.", th);
        }
    }

    /********************************************************************
     * ExceptionListener Implementation
     *********************************************************************/
    @Override
    public void onException(PelvibexException ex)
    {
        // Exceptions reach the application listener only while the connection is alive; see
        // printExceptionMessage.
        printExceptionMessage(ex);
    }

    /**
     * This method should not be called on QueueConnection
     * @return TopicConnectionConsumer
     * @param Topic - the topic to subscribe to
     * @param String - only messages with properties matching the message
     * selector expression are delivered.
     * @param ServerSessionPool - the server session pool to associate with this
     * durable connection consumer
     * @param int - the maximum number of messages that can be assigned to a
     * server session at one time
     */
    public ConnectionConsumer createDurableConnectionConsumer(Topic t1
            ,String str
            ,String str1
            ,ServerSessionPool ssp
            ,int num) throws JMSException
    {
        // A queue connection has no topics, so this always throws.
        throw new javax.jms.IllegalStateException(
           FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class, "createDurableConectionConsumer_is_an_invalid_method_for_a_QueueConnection")
                );
    }

    /**
     * Creates a connection consumer for the given destination, which must be
     * a Queue.
     * @return ConnectionConsumer
     * @param Destination - Destination
     * @param String - only messages with properties matching the message
     * selector expression are delivered.
     * @param ServerSessionPool - the server session pool to associate with this
     * connection consumer
     * @param int - the maximum number of messages that can be assigned to a
     * server session at one time
     */
    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool serverSessionPool, int maxMessages) throws JMSException
    {
        // A destination that is not a Queue fails here with a ClassCastException.
        return createConnectionConsumer((Queue)destination, messageSelector, serverSessionPool, maxMessages);
    }
     /** Creates a <CODE>Session</CODE> object.
     * @param transacted indicates whether the session is transacted
     * @param acknowledgeMode indicates whether the consumer or the client will acknowledge any messages it receives; ignored if the session is transacted.
     * @return a newly created session
     * @throws JMSException if the JMS provider fails to create a session
     * specified the connection is not present or connection is closed.
     */
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
       // The generic session factory simply builds a queue session, so all sessions share the same
       // bookkeeping.
       return createQueueSession(transacted, acknowledgeMode) ;
    }

    /**
     * Sends the messages cached in the local CSP repository of this
     * connection to the server.
     * @throws IllegalOperationException
     * @throws InvalidArgumentException
     * @throws UnsuccessfulOperationException
     */
    public void sendPendingMessages() throws IllegalOperationException,
            InvalidArgumentException,
            UnsuccessfulOperationException,
            JMSException
    {
        //Return if there is no record in the CSP database.
        if(!cspDbFileExists())
            return ;
        // Runs on the caller's thread and returns quietly when CSP is off, no CSP ID is set, or no
        // database file exists on disk.
        if (TRACE.CSP > 0)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Sending_all_the_pending_messages_published_on_the_connection"));
        // Create the repository if it doesn't exist yet
        if (cspRepository == null)
        {
            if(cspConnectionId==null)
		        cspConnectionId = getGUID();
            createCspRepository();
        }

        if (cspRepository != null)
        {
            onTransferStart();
            cspRepository.sendPendingMessages();
            onTransferComplete();
        }
    }

    /**
     * Like sendPendingMessages, does nothing unless a pending-message database file exists;
     * otherwise it discards every stored message.
     */
    public synchronized void purgePendingMessages() throws Exception{
        if(!cspDbFileExists())
            return ;
        if (TRACE.CSP > 0)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Purging_all_the_pending_messages_published_on_the_connection"));
        if (cspRepository == null)
        {
            if(cspConnectionId==null)
		        cspConnectionId = getGUID();
            createCspRepository();
        }
        if (cspRepository != null)
                cspRepository.purgeAllMessages();
    }

    @Override
    public synchronized void startReconnectThread()
    {
        // The flag is set before the thread starts, so a concurrent second call (serialized by
        // this monitor) returns without starting another thread.
        if (reconnecting)
            return;

        Thread thread = new Thread(new ReconnectStub());
        thread.setName(this.THREAD_NAME);
        reconnecting = true;
        thread.start();
    }

    /**
     * Clearing the flag ends the reconnect loop's condition, and the notifyAll wakes it early from
     * its interval wait so it notices.
     */
    public synchronized void stopReconnectThread()
    {
        reconnecting = false;
        synchronized(syncObjectForRevalidateThread)
       {
          syncObjectForRevalidateThread.notifyAll();
       }
    }

    public synchronized void startSendPendingThread()
    {

        // The active flag ensures that at most one sender thread runs at a time.
        if (sendPendingThreadActive)
            return;
         Thread thread = new Thread(new SendPendingCSPQueue());
        thread.setName("Send CSP Pending Thread");
        sendPendingThreadActive = true;
        thread.start();
    }

    /**
     * Waits at most 100 ms for the sender thread to notify completion, then returns even if
     * sending is still in progress; the closed flag tells the sender to signal.
     */
    public synchronized void stopSendPendingThread()
    {
        sendPendingThreadActive = false;
        sendPendingThreadClosed = true;
        synchronized(syncObjectForRevalidateThread){
            try{
                syncObjectForRevalidateThread.wait(100);
            }
            catch(Exception ex){
            }
        }

    }

    /**
     * Creates unique message id
     */
    public synchronized String createLargeMessageID()
    {
        // Combines the connection token, the current millisecond clock and the counter. Example:
        // token 42, counter now 3 → "JMSX_42_<millis>_3".
        largeMessageCounter++;
        return "JMSX_" + token +"_"+System.currentTimeMillis()+ "_" + largeMessageCounter;
    }

    public synchronized void incrementActiveTransferCount()
    {
        activeTransferCount ++;
    }

    public synchronized void decrementActiveTransferCount(){
        activeTransferCount --;
    }
    public synchronized boolean hasTransfersInExecution()
    {
        // Also reports true while waitingForRequests is set, which is its initial value, even when
        // no transfer is counted.
        return (activeTransferCount != 0
        || waitingForRequests
        )
        ;
    }

   /**
    * Add's a new session into the sessionList maintained by the connection
    * @param qSession - the session
    * @throws pelvibex.jms.common.IllegalOperationException
    */
   protected void addSession(PelvibexQueueSession qSession) throws javax.jms.IllegalStateException, PelvibexException
   {
      // Unlike removeSession, adding is refused even under auto revalidation when the connection
      // is down.
      if(!isAlive)
       {
            throw new javax.jms.IllegalStateException(
                FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"CONNECTION_NOT_ALIVE","Failed_to_execute_addSession,connection_not_established_yet"));
       }

      if(started)
         qSession.startSession();//if connection is already started then start session as well sothat we make sure that all consumers starts at same time.
      // Appended after starting, so any later start/stop/revalidate loop includes the session.
      sessions.pushBack(qSession);
   }


    @Override
    protected void startJMXEngine(IJMXEngine jmxEngine, String jmsClientId, String connectionName, String connectionType) throws Exception{
        // Registers this connection with the JMX engine under the given client ID, name and type.
        jmxEngine.start(this,jmsClientId,connectionName,connectionType);
    }

    /**
    * Returns whether the connection is alive
    * @return true if the connection is alive
    */
    boolean isAlive()
    {
        return isAlive;
    }

    String getConnectionID()
    {
        return connectionId;
    }

    /**
     * Transacted sessions ignore the acknowledge mode. Mode 0 is treated like AUTO_ACKNOWLEDGE.
     * Example: transacted=false, ackMode=Session.CLIENT_ACKNOWLEDGE gives CLIENT_ACKNOWLEDGE_BIT.
     * Any unlisted mode throws InvalidArgumentException.
     */
    byte getType(boolean transacted, int acknowledgeMode)  throws PelvibexException
    {
		byte type = 0;
        if (transacted)
			type = (byte) (type | IPelvibexConstants.TRANSACTED_SESSION_BIT);  // transacted session
        else
        {
            switch(acknowledgeMode)
            {
            case 0:
            case Session.AUTO_ACKNOWLEDGE:
                type = (byte) (type | IPelvibexConstants.AUTO_ACKNOWLEDGE_BIT);
                break;
            case Session.CLIENT_ACKNOWLEDGE:
                type = (byte) (type | IPelvibexConstants.CLIENT_ACKNOWLEDGE_BIT);
                break;
		    case Session.DUPS_OK_ACKNOWLEDGE:
				type = (byte) (type | IPelvibexConstants.DUPS_OK_ACKNOWLEDGE_BIT);
                break;
            default:
                throw new InvalidArgumentException(PelvibexQueueConnection.class,"INVALID_ACKNOWLEDGMENT_MODE_SPECIFIED","Not_a_valid_type_for_ack_mode,failed_to_getType.");
            }
        }
        return type;
    }

	/**
	 * Lock held by ReconnectStub while flushing the CSP repository and clearing the reconnecting
	 * flag.
	 */
	Object getCSPSyncObject()
	{
	    return cspSyncObject;
	}

	/**
	 * Notified by ReconnectStub after a successful reconnect and by handleRevalidationFailure, so
	 * threads waiting on it wake in both cases.
	 */
	Object getReceiveSyncObject()
	{
	    return receiveSyncObject;
	}

    boolean isRevalidating()
    {
        // Reflects the reconnecting flag, which stays true from startReconnectThread until the
        // reconnect thread finishes or is stopped.
        return reconnecting;
    }

    boolean isSendingPendingMessages()
    {
        // False whenever no repository has been created yet.
        return  cspRepository != null && cspRepository.isSendingPendingMessages();
    }

    public synchronized boolean isSendPendingThreadClosed()
    {
        return sendPendingThreadClosed;
    }

    public boolean isSendPendingThreadActive() {
        return sendPendingThreadActive;
    }

    boolean isBacthingEnabled()
    {
        // Batching requires both the server's performance-tuning mode and the factory's batching
        // flag.
        return getServerProperties().isPerfTuningModeEnabled() && m_connectionFactoryMetaData.isBatchingEnabled();
    }
    /**
     * Starts the underlying connection and, for non-LPC factories, the receive worker.
     * @throws PelvibexException
     */
    synchronized void _start() throws PelvibexException
    {
        // Returns early once started, until revalidate() or close clears receiverStarted.
        if (receiverStarted)
            return;
        
        //Tells the underlying connection to get all the message
        if(connectionProxy!=null)
            connectionProxy.start();
        
        //The receive worker is only used for non-LPC connection factories
        if (!m_connectionFactoryMetaData.isForLPC())
        {
            // A worker is created once per proxy generation with the current revalidation count,
            // so its error reports can be matched to this proxy.
            if(receiveWorker == null)
                receiveWorker = new PelvibexQueueReceiveWorker(this, connectionProxy, m_nConnectionRevalidationCount);
            receiveWorker.start();
        }
        receiverStarted = true;
    }

    IQConnectionConsumer createConnConsumerProxy(String qName, String messageSelector) throws JMSException
    {
      // Assumes a live proxy; createConnectionConsumer checks for null before calling this.
      return  connectionProxy.createConnectionConsumer(qName, messageSelector);
    }

    void onConsumerClose(PelvibexQueueConnectionConsumer qec)
    {
        // The null check covers calls that arrive when the consumer table is absent.
        if(connectionConsumers != null)
            connectionConsumers.remove(qec);
    }

    /**
     * Removes a Session from the sessionList maintained by the Connection.
     * This is generally called by QueueSession close method.
     * @param qSession the Session
     * @throws IllegalOperationException
     */
    void removeSession(QueueSession qSession) throws javax.jms.IllegalStateException, PelvibexException
    {
        // Allowed during an auto-revalidation outage so sessions can close while the connection
        // waits to reconnect.
        if(!isAlive && !m_bAutoRevalidationEnabled)
            throw new javax.jms.IllegalStateException(
                FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"CONNECTION_NOT_ALIVE","Failed_to_execute_removeSession,connection_not_established_yet"));

        sessions.remove(qSession);
    }

    void printExceptionMessage(PelvibexException fEx)
    {
        // Each delivered exception advances the revalidation count. Components holding an older
        // count are then ignored by raiseOnException. Example: count 4, the pinger created at 4
        // reports a failure, the listener is called and the count becomes 5; a later report
        // carrying 4 is dropped.
        synchronized (syncObjectForRevalidateCount)
        {
            if(isAlive)
            {
                m_nConnectionRevalidationCount++;
                exceptionListenerAdapter.onException(fEx);
            }
        }
    }

    void raiseOnException(PelvibexException fEx, int countOnZeroPing)
    {
        synchronized (syncObjectForRevalidateCount)
        {
            // Delivers only if the caller's generation count still matches, so one failure is
            // reported once even when several components detect it.
            if (m_nConnectionRevalidationCount == countOnZeroPing)
                printExceptionMessage(fEx);
        }
    }

    /**
     * Synchronized so session creation does not overlap another synchronized call on this
     * connection, such as revalidation or close.
     */
    synchronized IQueueSession createSession(int ackMode) throws PelvibexException,javax.jms.IllegalStateException 
    {
        return connectionProxy.createQueueSession(ackMode);
    }

    /**
     * Stores a message that could not be sent. With no CSP ID yet, a fresh GUID names the
     * repository, and createCspRepository throws if CSP is disabled. Reconnection starts unless it
     * is already running or the sender thread is active.
     */
    void storeMessageInLocalRepository(PelvibexMessage msg, String qName) throws JMSException
    {
        if(TRACE.CSP > 3)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Storing_msg_in_local_cache_for_queue__", qName, clientIdValue));
        if (cspRepository == null)
    	{
	         if(cspConnectionId==null)
	         cspConnectionId = getGUID();
	         createCspRepository();
        }

        if (!reconnecting && (!sendPendingThreadActive))
            startReconnectThread();
        cspRepository.storeMessage(msg, qName);
    }

    /**
     * Same flow as storeMessageInLocalRepository, for a transacted session's message group passed
     * as a byte array.
     */
    void storeMessageGroupInLocalRepository(byte[] compressionData) throws PelvibexException
    {
        if(TRACE.CSP > 3)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Storing_message_group_for_transacted_session_in_local_cache_for_connection_with_clientID__", clientIdValue));
        // Create the repository if it doesn't exist yet
        if (cspRepository == null)
        {
	        if(cspConnectionId==null)
	            cspConnectionId = getGUID();
            createCspRepository();
        }

        if (!reconnecting && (!sendPendingThreadActive))
            startReconnectThread();
        cspRepository.storeMessageGroup(compressionData);
    }

    /**
     * Same flow again, for the contents of a batch queue.
     */
    void storeMessageGroupInLocalRepository(IPelvibexQueue queue) throws PelvibexException
    {
        if(TRACE.CSP > 3)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Storing_the_messages_of_the_batch_group_in_local_cache_for_connection_with_clientID__", clientIdValue));

		
        if (cspRepository == null){
            if(cspConnectionId==null)
                cspConnectionId = getGUID();
            createCspRepository();
        }

        if (!reconnecting && (!sendPendingThreadActive))
            startReconnectThread();
        cspRepository.storeMessages(queue);
    }


    /**
     * Asks every open session to flush its pending messages during close.
     */
    void sendPendingMessagesonClose() {
        PelvibexQueueSession fqs;
        for(Enumeration e = sessions.elements(); e.hasMoreElements();) {
          fqs = (PelvibexQueueSession)e.nextElement();
          fqs.sendPendingMessagesOnClose();
        }
    }

    private boolean shouldStartPinger()
    {
        // The pinger runs only if the server enables pings and the factory does not disable them.
        return getServerProperties().isPingEnabled() && !m_connectionFactoryMetaData.isPingDisabled();
    }

    private boolean requiresAutoRevalidation()
    {
        // True only when the server enables auto revalidation without durable connections.
        // ReconnectStub uses this to let a pending close stop its retry loop.
        if(getServerProperties().areDurableConnectionsAllowed())
            return false;
        else if(getServerProperties().isAutoRevalidationEnabled())
            return true;
        return false;
    }

    private Hashtable buildPingerProperties()
    {
        // The JNDI environment is copied first and the server properties second, both into a fresh
        // table for the pinger.
        Hashtable hTable = new Hashtable();
        Util.copyProperties(parentConnectionFactory.getInitialContextEnvironment(),hTable);
        Util.copyProperties(getServerProperties().getAllProperties(),hTable);
        return hTable;
    }

    private void configureNaglesBit() throws IOOperationFailureException, PelvibexException
    {
    	try {
            // Applies only to non-LPC proxies. An IOException while setting the flag is wrapped
            // with a specific error code.
            if (!m_connectionFactoryMetaData.isForLPC())
                ((PelvibexQueueConnectionProxy) connectionProxy).getKRPCObject()
                    .setNaglesAlgorithmBit(getServerProperties().useNaglesBit());
        }
        catch(IOException ex) {
            if(TRACE.Connection > 1)
                ex.printStackTrace();

            throw new IOOperationFailureException(PelvibexQueueConnection.class,
                    "SET_NAGLES_BIT_FAILURE_ERROR", "Unable_to_setNaglesAlgoBit_for_syncCallKRPC_object.IOException_occurred.",ex);
        }
    }

    /**
     * The client setting can only turn auto revalidation off. Examples: client "TRUE" with the
     * server on gives true; client "TRUE" with the server off gives false; client "false" gives
     * false; client unset uses the server's value.
     */
    private void resolveAutoRevalidation()
    {
        //Get the flag to be used for auto revalidation property, set from the client side
    	String autoRevalidationEnabled = m_connectionFactoryMetaData.isAutoRevalidationEnabled();
        if (autoRevalidationEnabled != null)
    	{
            if (autoRevalidationEnabled.equalsIgnoreCase("TRUE"))
            {
                //Set the auto revalidation flag to true
                m_bAutoRevalidationEnabled = true;

                //If the auto revalidation flag from the client is true then get it's value from the server. If it's true in server then use it otherwise use false.
                if (!getServerProperties().isAutoRevalidationEnabled())
                    m_bAutoRevalidationEnabled = false;
            }
            else
                m_bAutoRevalidationEnabled = false;
        }
    	else  //If property not specified on the client side then set it to whatever is the server's value;
            m_bAutoRevalidationEnabled = getServerProperties().isAutoRevalidationEnabled();
    }

    /**
     * Uses whichever is larger: the server ping timeout, counted only when pinging is enabled, and
     * the factory socket timeout. Example: ping 300000, socket "60000" gives 300000. A missing or
     * non-numeric socket timeout throws NumberFormatException from parseInt, and 240000 ms is used
     * instead.
     */
    private void configureSocketTimeout() throws PelvibexException
    {
        long pingTimeout = 0;
        long socketTimeout = 0;

        if(getServerProperties().isPingEnabled())
            pingTimeout=getServerProperties().getPingTimeoutInterval();

        try
        {
            socketTimeout=Integer.parseInt(parentConnectionFactory.getConnectionFactoryMetaData().getSocketTimeout());
        }
        catch(NumberFormatException e)
        {
            socketTimeout=240000L;
        }

        //Use the larger of the ping timeout and the socket timeout
        long waitTime = pingTimeout;
        if (socketTimeout > pingTimeout)
            waitTime = socketTimeout;

        // Cast to int before the proxy call, so values above Integer.MAX_VALUE do not fit.
        connectionProxy.resetSocketTimeout((int)waitTime);
    }

    private void checkJmxEngineAndLogHandler(){
        // Called by most public operations so the JMX engine and log handler are checked before
        // the connection is used.
        _checkJMXEngine();
        _checkLogHandler();
    }

    private synchronized void closeConnection() throws PelvibexException,javax.jms.IllegalStateException 
    {
        onClose();

        // A close during an auto-revalidation outage or reconnect is deferred. It is recorded and
        // the reconnect thread is stopped; ReconnectStub performs the real close if it is still
        // running.
        if( m_bAutoRevalidationEnabled && (!isAlive || reconnecting) && !closeRequested)
        {
            closeRequested = true;
            if(reconnecting)
                stopReconnectThread();
            return;
        }
        // A connection that is already down without a deferred close has nothing more to release.
        if(!isAlive)
            return;
        //The client should not get exception callbacks while closing
        exceptionListenerAdapter.removeExceptionListener();
        //close all open Sessions and Connection Consumers
        stop();

        try {
            if (connectionPinger != null)
                connectionPinger.stop();

        } catch (Exception e) {
            // Pinger shutdown errors are traced only when CSP is disabled; otherwise they are
            // ignored.
            if (!this.m_bCSPEnabled)
            if (TRACE.Connection > 1)
                e.printStackTrace();
        }
        // Background threads are stopped before sessions close, so they do not reconnect or resend
        // through sessions being torn down.
        closing=true;
          stopReconnectThread();
          stopSendPendingThread();

        PelvibexQueueSession fqs;
        for(Enumeration e = sessions.elements(); e.hasMoreElements();)
        {
            fqs = (PelvibexQueueSession)e.nextElement();
            fqs.close();
        }
        PelvibexQueueConnectionConsumer fqcc;
        for(Enumeration e = connectionConsumers.elements(); e.hasMoreElements();)
        {
            fqcc = (PelvibexQueueConnectionConsumer)e.nextElement();
            fqcc.close();
        }
        connectionConsumers.clear();
        sessions.clear();
        // Marked dead before the worker and proxy shut down, so later API calls are rejected.
        isAlive = false;

        if (receiveWorker != null)
        {
            receiveWorker.stopWorker();
            receiverStarted = false;
        }
        // Now close the connection on the server side

        if (connectionProxy != null)
            connectionProxy.close();

        // The repository is closed last, after sessions have flushed their pending messages.
        if (m_bCSPEnabled && cspRepository != null)
            cspRepository.close();
    }

    private synchronized void createCspRepository() throws IllegalOperationException,
	                                                       InvalidArgumentException,
														   PelvibexException
    {
        // Every store path relies on this throwing when CSP is off rather than returning without a
        // repository.
        if(!m_bCSPEnabled)
            throw new IllegalOperationException(PelvibexQueueConnection.class, "Durable_connections_not_enabled._Please_ensure_that_the_server_supports_Durable_connections_&_your_application_has_enabled_it");

        // Idempotent: a second call keeps the existing repository.
        if(cspRepository != null)
            return;

        // The CSP ID is used as a file name under the base directory, so names with '.' or '/' are
        // rejected. For example, "orders.v2" fails here.
        if(cspConnectionId == null || cspConnectionId.indexOf(".") != -1 || cspConnectionId.indexOf("/") != -1) {
            throw new InvalidArgumentException(PelvibexQueueConnection.class, "The_directory_name_used_for_Client_side_persistence_is_not_valid");
        } else {
            cspRepository = new PTPClientRepository(cspBaseDir, cspConnectionId, this,cspUpdateFrequency, getServerProperties().getDBTableNamePrefix());
        }
    }

    private boolean cspDbFileExists()
    {
        // No CSP, or no CSP ID yet, means there is no database file to look for.
        if(!m_bCSPEnabled)
            return false;

        if(cspConnectionId==null)
            return false;

        // Example: with FMQ_DB_PATH unset, base "./cspCache" and ID "client1", this checks
        // "./cspCache/client1.ptp"; with FMQ_DB_PATH set, that path is prefixed.
        String dbPath = System.getProperty("FMQ_DB_PATH");
        String dbname = null;
        if(dbPath!=null)
	        dbname = dbPath+File.separator+cspBaseDir+File.separator+cspConnectionId+"."+"ptp";
        else
	        dbname = cspBaseDir+File.separator+cspConnectionId+"."+"ptp";
        return (new File(dbname)).exists();

    }

    /**
     * Replaces the parent factory and its metadata with a fresh JNDI lookup by the factory's name.
     * This is used when the connection started without a server.
     */
    private void relookupConnectionFactory() throws PelvibexException
    {
        InitialContext initialContext = null;
        String  jndiName = null;
        String  string = null;
        try
        {
            Hashtable initialContextEnv = parentConnectionFactory.getInitialContextEnvironment();
            initialContext = new InitialContext(initialContextEnv);
            if(TRACE.CSP > 3)
            {
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Using_the_following_environment_for_revalidating_qcf"));
                for(Enumeration e = initialContextEnv.keys(); e.hasMoreElements();)
                {
                    string = (String)e.nextElement();
                    jndiName = (String)initialContextEnv.get(string);
                    System.out.println(" * " + string + " -> " + jndiName);
                }
            }

            jndiName = parentConnectionFactory.getConnectionFactoryMetaData().getName();
            parentConnectionFactory = (PelvibexQueueConnectionFactory)initialContext.lookup(jndiName);
            m_connectionFactoryMetaData = parentConnectionFactory.getConnectionFactoryMetaData();
            if(TRACE.CSP > 0)
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Revalidated_parent_connection_factory__", jndiName));
        }
        catch (NamingException namEx)
        {
            Throwable  th = namEx.getRootCause();
            // A kernel I/O root cause means the server is not reachable yet; throwing lets the
            // reconnect loop wait and retry.
            if(th instanceof PelvibexException && ( "KERNEL_IO_ERROR".equalsIgnoreCase(((PelvibexException)th).getErrorCode())))
                throw new PelvibexException(PelvibexQueueConnection.class,"Server_not_yet_up." , namEx);
            // Any other naming failure is treated as permanent: reconnection stops through
            // handleRevalidationFailure, and this method then returns normally.
            string = FMQI18Nutil.getL10NMsg( PelvibexQueueConnection.class,"QCF_being_looked_up_does_not_exist_on_the_server._Please_create_it_on_the_server_and_restart_your_application._QCF_Name__",jndiName);
            handleRevalidationFailure(string);
        }
        finally
        {
            // The context is closed on every path; a failure to close it is ignored.
            if (initialContext != null)
            {
                try { initialContext.close(); } catch (NamingException ignore) {}
            }
        }
    }
    /**
     * The parameter shadows the field. Passing true requires the server to allow durable
     * connections as well as the factory.
     */
    private void configureDurableConnections(boolean isAlive)
    {
        if (isAlive && (!getServerProperties().areDurableConnectionsAllowed()))
        {
            if (TRACE.CSP > 0)
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Durable_connections_not_enabled_at_the_server"));

            return;
        }

        if(!m_connectionFactoryMetaData.areDurableConnectionsAllowed())
        {
            if (TRACE.CSP > 0)
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Durable_connections_not_enabled_for_the_connection"));

            return;
        }

        cspBaseDir = m_connectionFactoryMetaData.getDurableConnectionBaseDir();
        // Defaults to a cspCache folder under the working directory when the factory names no base
        // directory.
        if(cspBaseDir == null)
            cspBaseDir = "."+File.separator+"cspCache";
        cspUpdateFrequency = m_connectionFactoryMetaData.getCSPUpdateFrequency();
        String str = m_connectionFactoryMetaData.isCSPStoredMessageSendDisabled();

        // Parsed with Boolean.valueOf, so any value other than a case-insensitive "true" leaves
        // stored-message sending enabled.
        if(str != null)
            cspStoredMessageSendDisabled = Boolean.valueOf(str).booleanValue();

        m_bCSPEnabled = true;
        if (TRACE.CSP > 0)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Durable_connections_enabled_for_the_connection"));

        // Durable connections depend on reconnecting, so enabling CSP also forces auto
        // revalidation on.
        m_bAutoRevalidationEnabled = true;
        if (TRACE.CSP > 0)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Auto-Revalidation_enabled_for_the_connection"));
    }

    private void handleRevalidationFailure(String message)
    {
        // Stops the reconnect thread and wakes every thread waiting on the receive lock so that
        // none keeps waiting for a reconnect that has been abandoned.
        onFailure();
        stopReconnectThread();
        synchronized (receiveSyncObject)
        {
            receiveSyncObject.notifyAll();
        }
        try{
            // With a listener set, the failure is reported through it, which happens only if
            // isAlive is still true; without one, the connection is closed and any JMSException
            // from close is ignored.
            if(exceptionListener!=null){
                PelvibexException excep = new PelvibexException(message);
                printExceptionMessage(excep);
            }
            else
                close();
        }
        catch (JMSException jEx){}
        if (TRACE.CSP > 0)
        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Closing_the_connection__", message));
    }

    /**
     * Background reconnect loop. It retries revalidate() up to maxReconnectAttempts times, then
     * sends and flushes CSP messages, performs any deferred close and clears the reconnecting
     * flag. A connection failure while sending pending messages repeats the whole cycle.
     */
    class ReconnectStub implements Runnable
    {
        public void run()
        {
            if(TRACE.Revalidation > 0){
                System.out.println("========================================================");
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class, "Connection_with_the_server_is_down._Since_Auto_Revalidation_are_enabled,_trying_to_revalidate_the_connection."));
                System.out.println("========================================================");
            }
            // Computed once per thread. It decides whether a pending close may end the retry loop.
            boolean autoRevalidate = requiresAutoRevalidation();
            boolean retry;
            do
            {
                retry = false;

                // The attempt budget is reset each time the outer loop repeats after a
                // pending-message failure.
                int reconnectCount = maxReconnectAttempts;

                if(reconnectCount == 0)
                {
                    handleRevalidationFailure(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class, "Unable_to_revalidate_as_MaxReconnect_Attempts_are_", new Integer(maxReconnectAttempts)));
                    return;
                }
                // Keeps trying while reconnecting is set and attempts remain. In
                // auto-revalidation-only mode a requested close also stops the attempts; in
                // durable mode a close waits for reconnection.
                while(reconnecting && reconnectCount!=0 && (!autoRevalidate || !closeRequested))
                {
                    reconnected=false;
                    try
                    {
                        //Look up the connection factory again when there is no connection
                        if(connectionProxy == null)
                            relookupConnectionFactory();

                        revalidate();
                        if (TRACE.Revalidation > 0)
                            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class, "Revalidated_the_connection_having_clientID__", clientIdValue));
                        break;
                    }
                    catch(Exception ex1)
                    {
                        try
                        {
                           synchronized (syncObjectForRevalidateThread)
                               {
                                    // Waits the configured interval before the next attempt;
                                    // stopReconnectThread's notifyAll wakes it early.
                                    syncObjectForRevalidateThread.wait(reconnectInterval);
                               }
                        }
                        catch(Exception e){}
                        // Example: maxReconnectAttempts 3 means the third failed attempt brings
                        // the count to 0 and failure is reported. For negative limits the count
                        // never reaches zero through this decrement.
                        reconnectCount--;
                        if(maxReconnectAttempts > 0 && reconnectCount == 0)
                        {
                            handleRevalidationFailure(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class, "Unable_to_revalidate_the_connetion_after_the_specified_", new Integer(maxReconnectAttempts)));
                            return;
                        }
                        if(TRACE.Revalidation > 0){
                            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class, "Revalidating_the_connection..."));
                        }
                    }
                }
                // The loop ended without a successful revalidate(), so there is nothing left to
                // do.
                if(!isAlive)
                {
                    return;
                }
                boolean serverDurableConnectionSetting = getServerProperties().areDurableConnectionsAllowed();
                boolean serverAutoRevalSetting = getServerProperties().isAutoRevalidationEnabled();
                // If the new server allows neither durable connections nor auto revalidation, the
                // failure is reported with the current count, so it is delivered, and the thread
                // ends.
                if( (! serverDurableConnectionSetting )&& (! serverAutoRevalSetting))
                {
                    PelvibexException fnEx = new PelvibexException(PelvibexQueueConnection.class, "Allow_Durable_connections_and_auto_revalidation_both_disabled_in_the_server.");
                    raiseOnException(fnEx, m_nConnectionRevalidationCount);
                    return;
                }
                reconnected = true;
                synchronized (receiveSyncObject)
                {
                    // Wakes receivers that were waiting for the connection to come back.
                    receiveSyncObject.notifyAll();
                }

                if(TRACE.Revalidation > 0){
                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Connection_with_the_server_revalidated."));
                }

                try
                {
                    // Stored messages are sent right after reconnecting. A connection failure sets
                    // retry and reconnecting, so the outer do-while starts another round of
                    // attempts.
                    if(m_bCSPEnabled && cspRepository != null)
                    {
                        onTransferStart();
                        cspRepository.sendPendingMessages();

                        onTransferComplete();
                        if (TRACE.CSP > 0)
                            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Pending_messages_sent_from_the_local_cache_to_the_server_for_the_connection__", clientIdValue));
                    }
                }
                catch(ConnectionFailedException e)
                {
                    if (TRACE.CSP > 0)
                        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Unable_to_send_pending_messages_because_connection_failed",e.getMessage()));
                    retry = true;
                    reconnecting = true;
                }
                catch(Exception e)
                {
                    if (TRACE.CSP > 0)
                        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Unable_to_send_pending_messages_because_", e.getMessage()));
                }

                try
                {
                    // On the CSP path the repository is flushed and reconnecting cleared under
                    // cspSyncObject. A close requested during the outage then runs here, with its
                    // flag cleared first so closeConnection does not defer it again.
                    if (m_bCSPEnabled && !retry)
                    {
                        synchronized (cspSyncObject)
                        {
                            if(cspRepository != null)
                                cspRepository.flush();
                            reconnecting = false;

                            if(closeRequested)
                            {
                                closeRequested = false;
                                close();
                            }
                        }
                    }

                    // Non-CSP path: the same flag clearing and deferred close, followed by a
                    // wakeup for threads waiting on syncObjectForRevalidateThread.
                    if (reconnecting && !retry)
                    {
                        reconnecting = false;

                        if(closeRequested)
                        {
                            closeRequested = false;
                            close();
                        }

                        synchronized(syncObjectForRevalidateThread)
                        {
                            syncObjectForRevalidateThread.notifyAll();
                        }
                    }
                }
                catch(ConnectionFailedException e)
                {
                    if (TRACE.CSP > 0)
                        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Unable_to_send_pending_messages_because_connection_failed",e.getMessage()));
                    retry = true;
                    reconnecting = true;
                }
                catch(Exception e)
                {
                    if (TRACE.CSP > 0)
                        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnection.class,"Unable_to_send_pending_messages_because_", e.getMessage()));
                }
            } while(retry);
        }
    }

    /**
     * Background sender started by setClientID. It pushes the CSP backlog to the server and starts
     * reconnection on a connection failure.
     */
    class SendPendingCSPQueue implements Runnable
    {
        public void run()
        {
            try
            {
                // Set again even though startSendPendingThread already set it, so the flag holds
                // for the whole transfer.
                sendPendingThreadActive = true;

                onTransferStart();
                cspRepository.sendPendingMessages();        // checks for any backlog and sends it off to Server

                onTransferComplete();
            }

            catch(ConnectionFailedException e)
            {
                if (TRACE.CSP > 5)
                e.printStackTrace();

                // Clearing the active flag lets the store methods and a later setClientID start
                // work again.
                sendPendingThreadActive = false;
                if (!reconnecting)
                    startReconnectThread();
                return;
            }

            catch(Exception e)
            {
                if (TRACE.CSP > 5)
                e.printStackTrace();
                sendPendingThreadActive = false;
                return;
            }

            // Wakes stopSendPendingThread if it is waiting for this transfer to finish.
            if (isSendPendingThreadClosed()) {
                 synchronized(syncObjectForRevalidateThread) {
                   syncObjectForRevalidateThread.notify();
                 }
            }
            // Resetting both flags lets a later startSendPendingThread launch a new sender.
            sendPendingThreadClosed = false;
            sendPendingThreadActive = false;
        }
    }

}
