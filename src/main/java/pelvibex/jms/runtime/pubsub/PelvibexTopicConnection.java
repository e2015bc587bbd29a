package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IOOperationFailureException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.ResourceClosedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.ConnectionMissedCallsInfo;
import pelvibex.jms.runtime.PelvibexConnection;
import pelvibex.jms.runtime.PelvibexConnectionFactory;
import pelvibex.jms.runtime.PelvibexConnectionProperties;
import pelvibex.jms.runtime.IPelvibexTopicConnection;
import pelvibex.jms.runtime.MissedCall;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.jmx.IJMXEngine;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.ping.PelvibexPinger;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.pubsub.ITopicConnection;
import pelvibex.jms.services.pubsub.ITopicDConnectionConsumer;
import pelvibex.jms.services.pubsub.ITopicSession;
import pelvibex.jms.util.Converter;
import pelvibex.jms.util.PelvibexListImpl;
import pelvibex.jms.util.IPelvibexList;
import pelvibex.jms.util.IPelvibexQueue;
import pelvibex.jms.util.IntMap;
import pelvibex.jms.util.Util;
import pelvibex.jms.util.queues.ControlledQueue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This acts as proxy of TopicConnection for the PelvibexClient. Every instance of the class will create it's
 * associated instance of the TopicConnection on the PelvibexServer
 */
public class PelvibexTopicConnection extends PelvibexConnection implements IPelvibexTopicConnection, TopicConnection, RtlErrorCodes
{
	/**
	 * This maintains the active consumers on the connection (LPC only) <br>
	 */
	public IntMap activeConsumers;
	/**
	 * This object (sObject) can be used for synchronizing r/w operations on
	 * <code>revalidateCount</code> because we don't want more than one thread
	 * to simultaneously read/modify the count. The readers should make sure
	 * that they ask for synch access while they are trying to access
	 * <code>revalidateCount</code>.
	 * 
	 */
	final Object syncObjectForRevalidateCount = new Object();

	/**
	 * This object (syncObjectForRevalidateThread) is used for proper
	 * functioning of reconnect thread, send pending messages thread and
	 * publishers' publishing threads.
	 */
	final Object syncObjectForRevalidateThread = new Object();

	/**
	 * Holds scheme-specific properties for the connection
	 * 
	 */
	PelvibexConnectionProperties connectionProps;
	SocketWriter socketWriter = null;

	/**
	 * A flag for enabling Lazy ThreadCreation
	 */
	boolean lazyThreadCreation = false;

	boolean sendPendingThreadActive = false;

	private boolean started = false;
	protected PelvibexTopicConnectionFactory parentConnectionFactory;
	private IPelvibexList sessions;
	protected boolean isAlive;

	/**
	 * The connectionProxy member is the handle to the server object
	 */
	protected ITopicConnection connectionProxy = null;
	/**
	 * The hasBeenUsed flag indicates whether the connection has been used or
	 * not If the connection has been used, then an attempt to call setClientID
	 * should be thrown as an error
	 * 
	 */
	protected boolean hasBeenUsed = false;
	private String clientId = null;

	private PelvibexTopicLocalReceiveWorker localReceiveWorker;

	// generate a unique GUID everytime this client is instantiated
	private static long guidCounter = Long.MIN_VALUE;
	/**
	 * The prefix holds the class-load time in milliseconds, so ids from separate runs differ by
	 * prefix.
	 */
	private static String guidPrefix = "_f_" + System.currentTimeMillis() + "__f__";

	private ConnectionMetaData metaData;

	private PelvibexTopicConnectionExceptionListenerAdapter exceptionListenerAdapter;
	private boolean closed = false;

	private PelvibexTopicReceiveWorker receiveWorker = null;
	private String connectionIdentifier;

	private PelvibexPinger pinger = null;

	private ExceptionListener exceptionListener;
	private String serverId = null;
	private String jmsxClientId = null;

	private String userName;

	private String password;

	public String getCurrentConnectURL()
	{
		return getConnectUrl();
	}

	@Override
	public String getConnectUrl()
	{
		String url = null;

		if (connectionProxy != null) url = ((PelvibexTopicConnectionProxy) connectionProxy).getPingConnection().getCurrentConnectURL();

		return url;
	}

	private PubSubClientRepository cspRepository = null;
	private String durableBaseDir = null;
	private String cspConnectionId = null;
	private boolean cspStoredMessageSendDisabled = false;
	private boolean reconnectThreadActive = false;
	private boolean sendPendingThreadClosed = false;
	private int maxReconnectAttempts = -1;
	private long reconnectInterval = 1000;
	private IPelvibexList connectionConsumers = null;
	private boolean proxyStarted = false;
	private final Object cspSyncObject = new Object();
	private String cspUpdateFrequency = null;

	private ControlledQueue deliveryQueue = null;
	private DeliveryThread deliveryThread = null;
	// Held while the delivery thread or the socket writer is started, so that sessions that
	// publish their first message at the same time start only one.
	private final Object deliveryStartLock = new Object();

	private ControlledBuffer serializedBuffer = null;

	private int connectionToken;
	private long connectionID;
	private boolean receiving;
	private ConnectionMissedCallsInfo missedCalls = new ConnectionMissedCallsInfo();
	private String unifiedConnectionId = null;

	public String getresumetimeoutinterval()
	{
		return connectionProps.getresumetimeoutinterval("ResumeTimeoutInterval");
	}

	private boolean restartOnRevalidate;

	/**
	 * Creates an instance of PelvibexTopicConnection.
	 * <p>
	 * 
	 * @param f_TopicConnectionFactory
	 *            PelvibexTopicConnectionFactory object corresponding to this
	 *            PelvibexTopicConnection
	 * @param connectionProxy
	 *            The connection proxy corresponding to this topic connection;
	 *            null in serverless mode
	 * @param userName
	 *            the user name used when the connection is revalidated
	 * @param password
	 *            the password used when the connection is revalidated
	 * 
	 * @throws IllegalOperationException
	 *             If no connection proxy is given and neither durable
	 *             connections nor auto revalidation are enabled
	 * @throws PelvibexException
	 *             when an internal error occurs
	 * 
	 */
	public PelvibexTopicConnection(PelvibexTopicConnectionFactory f_TopicConnectionFactory, ITopicConnection connectionProxy, String userName, String password) throws IllegalOperationException, PelvibexException
	{
		super(connectionProxy);

		this.parentConnectionFactory = f_TopicConnectionFactory;
		// this is used for knowing if this client is used to make any RPC
		// request to the server by
		// checking if this member is null or not
		this.connectionProxy = connectionProxy;

		m_connectionFactoryMetaData = parentConnectionFactory.getConnectionFactoryMetaData();

		this.userName = userName;
		this.password = password;

		connectionConsumers = new PelvibexListImpl();

		exceptionListenerAdapter = new PelvibexTopicConnectionExceptionListenerAdapter();
		exceptionListenerAdapter.setOwnerConnection(this);

		sessions = new PelvibexListImpl();
		isAlive = true;
		connectionIdentifier = "ID:" + getGUID();

		initAutoRevalidation();

		maxReconnectAttempts = m_connectionFactoryMetaData.getMaxDurableConnectionReconnectAttempts();
		reconnectInterval = m_connectionFactoryMetaData.getDurableConnectionReconnectInterval();

		// Without a proxy there is no server to ask. Durable connections follow the factory alone,
		// and the reconnect thread starts at once to establish the first connection.
		if (this.connectionProxy == null)
		{
			if (!m_connectionFactoryMetaData.areDurableConnectionsAllowed() && !m_bAutoRevalidationEnabled)
			{
				throw new IllegalOperationException(PelvibexTopicConnection.class, "If_you_are_working_in_a_serverless_environment_please_ensure_that_you_have_enabled_durable_connection_or_auto_revalidation");
			}

			initDurableConnections(false);

			startReconnectThread();

			return;
		}
		if (!parentConnectionFactory.getConnectionFactoryMetaData().isForLPC()) communicationVersion = ((PelvibexTopicConnectionProxy) this.connectionProxy).getKRPCObject().getCommunicationVersion();

		configureSocket();

		onConnect();

		metaData = this.connectionProxy.getConnectionMetaData();

		if (!parentConnectionFactory.getConnectionFactoryMetaData().isForLPC()) ((PelvibexTopicConnectionProxy) this.connectionProxy).setExceptionListenerAdapter(exceptionListenerAdapter);

		if (isPingerEnabled()) startConnectionPinger();

		if (!parentConnectionFactory.getConnectionFactoryMetaData().isForLPC()) updateSocketTimeout();

		if (!m_connectionFactoryMetaData.isForLPC()) ((PelvibexTopicConnectionProxy) this.connectionProxy).setOwningConnection(this);

		// In connected mode the server can veto durable connections even if the factory allows
		// them.
		initDurableConnections(true);

		if (m_connectionFactoryMetaData.isForLPC()) activeConsumers = new IntMap();

		lazyThreadCreation = getServerProperties().isLazyThreadCreationOn();
		connectionToken = this.connectionProxy.getConnectionToken();
		connectionID = this.connectionProxy.getConnectionID();
	}

	static synchronized String getGUID()
	{
		// The counter is static and the method is synchronized, so ids are unique within the class
		// until the counter wraps. It starts at Long.MIN_VALUE, so the first id ends in
		// -9223372036854775807. At Long.MAX_VALUE it wraps back to the minimum and then
		// increments.
		if (guidCounter >= Long.MAX_VALUE) guidCounter = Long.MIN_VALUE;

		guidCounter++;

		return guidPrefix + guidCounter;
	}

	/**
	 * This is an overridden method from TopicConnection.
	 * 
	 * @return the ConnectionMetaData object.
	 * @throws IllegalStateException
	 *             if this connection is closed.
	 */
	public ConnectionMetaData getMetaData() throws javax.jms.IllegalStateException, PelvibexException
	{
		// While auto revalidation is down, the cached metadata is returned instead of throwing.
		if (m_bAutoRevalidationEnabled && !isAlive) return metaData;// WE DO NOT
		// WANT TO
		// THROW AN
		// EXCEPTION
		// ON A
		// REVALIDATOR
		// CONN.
		else if (isAlive && !closed) return metaData;
		else
		{
			throw new javax.jms.IllegalStateException("CONNECTION_NOT_ALIVE", FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Failed_to_get_connectionMetaData_object,connection_not_active"));
		}
	}

	/**
	 * This is an overridden method from TopicConnection.
	 * 
	 * @return the clientId for this connection.
	 * @throws IllegalStateException
	 * 
	 */
	public synchronized String getClientID() throws JMSException
	{
		if (!m_bAutoRevalidationEnabled && !isAlive) throw new javax.jms.IllegalStateException("Failed_to_execute_getClientID, Connection_not_established_yet", "CONNECTION_NOT_ALIVE");

		return clientId;
	}

	public String getJMSX_ClientID() throws javax.jms.IllegalStateException, PelvibexException
	{
		if (!isAlive || closed) throw new javax.jms.IllegalStateException("CONNECTION_NOT_ALIVE", FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Failed_to_execute_getJMSX_ClientID,connection_not_established_yet"));
		return jmsxClientId;
	}

	/**
	 * This is an overridden method from TopicConnection.
	 * 
	 * @return the serverId associated with this connection.
	 * @throws IllegalStateException
	 *             if the connection is closed.
	 */
	public synchronized String getJMSX_ServerID() throws javax.jms.IllegalStateException, PelvibexException
	{
		if (!isAlive || closed) throw new javax.jms.IllegalStateException("CONNECTION_NOT_ALIVE", FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Failed_to_execute_getJMSX_ServerID,connection_not_established_yet"));

		return serverId;
	}

	public String getServerName() throws IllegalOperationException, PelvibexException
	{
		if (connectionProxy == null) throw new IllegalOperationException(PelvibexTopicConnection.class, "getServerName__api_is_unavailable_in_serverless_mode");

		return connectionProxy.getServerName();
	}

	/**
	 * This is an overridden method from TopicConnection.
	 * 
	 * @return the exception listener provided by the client
	 * @throws IllegalStateException
	 *             if this connection is closed.
	 */
	public synchronized ExceptionListener getExceptionListener() throws javax.jms.IllegalStateException, PelvibexException
	{
		if (m_bAutoRevalidationEnabled && !isAlive) return exceptionListener;// WE
		// DO
		// NOT
		// WANT
		// TO
		// THROW
		// AN
		// EXCEPTION
		// ON
		// A
		// REVALIDATOR
		// CONN.
		else if (isAlive && !closed)
		{
			if (!hasBeenUsed)
			{
				hasBeenUsed = true;
			}
			checkLogHandler();
			return exceptionListener;
		}
		else
		{
			throw new javax.jms.IllegalStateException("CONNECTION_NOT_ALIVE", FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Failed_to_execute_getExceptionListener,connection_not_established_yet"));
		}
	}

	/**
	 * This is an internal non-jms specification method. If the conn is started
	 * then this returns true otherwise false
	 * 
	 * @return <b>status</b> of the topic connection If the conn is started then
	 *         this returns true otherwise false
	 */
	public boolean getStatus()
	{
		return started;
	}

	/**
	 * This is an overridden method from IPelvibexTopicConnection.
	 * 
	 * @return returns unique subscriber ID generated
	 */
	public String getUniqueSubscriberID()
	{
		return getGUID();
	}

	/**
	 * returns true if the connection is sending its pending messages
	 */
	public boolean isSendingPendingMessages()
	{
		if (cspRepository != null)
		{
			return cspRepository.isSendingPendingMessages();
		}

		return false;
	}

	/**
	 * Returns whether reconnect thread is active in connection
	 */
	public boolean isReconnectThreadActive()
	{
		return reconnectThreadActive;
	}

	public synchronized boolean isSendPendingThreadClosed()
	{
		return sendPendingThreadClosed;
	}

	/**
	 * Returns whether send_pending thread is active in connection
	 */
	public boolean isSendPendingThreadActive()
	{
		return sendPendingThreadActive;
	}

	/**
	 * This is an overridden method from IPelvibexTopicConnection.
	 * 
	 * @return enumeration of topics created by the clients associated with this
	 *         client. The returned enumeration's nextElement() method will
	 *         return Topic objects
	 * @throws ResourceClosedException
	 *             if this connection is closed.
	 * @throws PelvibexException
	 *             if any other error occurs.
	 */
	public Enumeration getAllUserDefinedTopics() throws PelvibexException
	{
		if (!isAlive) throw new ResourceClosedException(PelvibexTopicConnection.class, "CONNECTION_CLOSED");

		return connectionProxy.getAllUserDefinedTopics();
	}

	public PelvibexConnectionProperties getServerProperties()
	{
		// Properties come from three places. A remote proxy holds them directly. An LPC proxy's
		// properties are copied, and a failure there keeps the previous value. In serverless mode
		// a default set is created once.
		if (connectionProxy != null && !m_connectionFactoryMetaData.isForLPC()) connectionProps = ((PelvibexTopicConnectionProxy) connectionProxy).m_connectionProps;
		else if ((connectionProxy != null)) try
		{
			connectionProps = new PelvibexConnectionProperties(connectionProxy.getConnectionProperties());
		}
		catch (PelvibexException ignore)
		{
		}
		else if (connectionProps == null) connectionProps = new PelvibexConnectionProperties();

		return connectionProps;
	}

	public String getUnifiedConnectionID()
	{
		return unifiedConnectionId;
	}

	public void setUnifiedConnectionID(String i)
	{
		this.unifiedConnectionId = i;
	}

	/**
	 * This is an overridden method from TopicConnection.
	 * 
	 * @param s
	 *            the clientId for this connection.
	 * @throws InvalidClientIDException
	 *             if the clientId is null or an empty string or is already in
	 *             use.
	 * @throws IllegalStateException
	 *             if the connection is closed or has already been used.
	 */
	public synchronized void setClientID(String s) throws InvalidClientIDException, javax.jms.IllegalStateException, ResourceClosedException, PelvibexException
	{
		// The client id must be set before any other use of the connection. Getters, setters,
		// start, stop and session creation all set hasBeenUsed.
		if (hasBeenUsed) throw new javax.jms.IllegalStateException("CLIENT_ID_SET_FAILURE", FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "_ClientID__", s));

		if (m_bAutoRevalidationEnabled && !isAlive)
		{
			// While auto revalidation is down, the call is recorded and replayed after
			// revalidation. A null id gives no argument type to record it with, so it is
			// rejected at once.
			if (s == null) throw new InvalidClientIDException("INVALID_ARGUMENTS_ERROR");
			missedCalls.addMissedCall(new MissedCall("setClientID", new Object[] { s }, new Class[] { s.getClass() }));
			return;
		}
		else if (isAlive && !closed)
		{
			if (s == null || s.length() == 0) throw new InvalidClientIDException("INVALID_ARGUMENTS_ERROR");

			String sCorrectedClientId = Converter.toPelvibexJMSString(s);
			// The first client id also names the client store-and-forward repository. If a cache
			// file for that name already exists on disk, its pending messages are sent in the
			// background. If that fails, reconnecting starts.
			if (m_bCSPEnabled && cspConnectionId == null)
			{
				cspConnectionId = sCorrectedClientId;
				if (cspRepository == null)
				{
					if (hasCspCacheFile())
					{
						createCspRepository();
						if (cspRepository != null && !cspStoredMessageSendDisabled) try
						{
							if (!sendPendingThreadActive && cspRepository.isPendingMessageAvailableinCSP()) startSendPendingThread();
						}
						catch (Exception e)
						{
							onTransferFailure(e);

							if (!reconnectThreadActive) startReconnectThread();
						}
					}
				}
			}
			try
			{
				if (connectionProxy != null) connectionProxy.setClientID(sCorrectedClientId);
			}
			catch (PelvibexException jmse)
			{
				// A duplicate client id is reported as InvalidClientIDException. clientId and
				// hasBeenUsed stay unchanged, so another id can still be tried.
				if ("CLIENT_ID_ALREADY_EXISTS".equalsIgnoreCase(jmse.getErrorCode())) throw new InvalidClientIDException(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "An_active_connection_with_the_same_clientID_already_exists."));

				throw jmse;
			}
			clientId = sCorrectedClientId;
			hasBeenUsed = true;
			checkLogHandler();
		}
		else
			throw new javax.jms.IllegalStateException("CONNECTION_NOT_ALIVE", FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Failed_to_execute_setClientID,connection_not_established_yet_", s));
	}

	/**
	 * This is an overridden method from TopicConnection.
	 * 
	 * @param jmsx_clientID
	 *            the JMSX clientId for this connection.
	 * @throws InvalidClientIDException
	 *             if the clientId is null or an empty string.
	 * @throws IllegalStateException
	 *             if the connection is closed.
	 */
	public synchronized void setJMSX_ClientID(String jmsx_clientID) throws javax.jms.IllegalStateException, InvalidClientIDException, PelvibexException
	{
		if (!isAlive || closed) throw new javax.jms.IllegalStateException("CONNECTION_NOT_ALIVE", FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Failed_to_execute_setJMSX_ClientID,connection_not_established_yet_", jmsx_clientID));

		if (jmsx_clientID == null || jmsx_clientID.length() == 0) throw new InvalidClientIDException("INVALID_ARGUMENTS_ERROR");

		hasBeenUsed = true;
		checkLogHandler();

		if (connectionProxy != null) connectionProxy.setJMSX_ClientID(jmsx_clientID);
		jmsxClientId = jmsx_clientID;// in backwards compatibility mode
		// connectionProxy may be null
	}

	/**
	 * This is an overridden method from TopicConnection.
	 * 
	 * @param serverId
	 *            the serverId to be associated with this connection.
	 * @throws InvalidClientIDException
	 *             if the serverId is null or an empty string.
	 * @throws IllegalStateException
	 *             if the connection is closed.
	 */
	public synchronized void setJMSX_ServerID(String serverId) throws InvalidClientIDException, javax.jms.IllegalStateException, PelvibexException
	{
		if (!isAlive || closed) throw new javax.jms.IllegalStateException("CONNECTION_NOT_ALIVE", FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Failed_to_execute_setJMSX_ServerID,connection_not_established_yet_", serverId));

		if (serverId == null || serverId.length() == 0) throw new InvalidClientIDException("INVALID_ARGUMENTS_ERROR");

		if (!hasBeenUsed)
		{
			hasBeenUsed = true;
		}
		checkLogHandler();

		if (connectionProxy != null) connectionProxy.setJMSX_ServerID(serverId);
		this.serverId = serverId;
	}

	/**
	 * This is an overridden method from TopicConnection.
	 * 
	 * @param exceptionListener
	 *            the exceptionListener for this connection.
	 * @throws IllegalStateException
	 *             if the connection is closed.
	 */
	public synchronized void setExceptionListener(ExceptionListener exceptionListener) throws javax.jms.IllegalStateException, PelvibexException
	{
		if (!m_bAutoRevalidationEnabled) if (!isAlive || closed) throw new javax.jms.IllegalStateException("CONNECTION_NOT_ALIVE", FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Failed_to_execute_setExceptionListener,connection_not_established_yet"));

		if (!hasBeenUsed)
		{
			hasBeenUsed = true;
		}
		checkLogHandler();

		if (exceptionListener == null) exceptionListenerAdapter.removeExceptionListener();
		else exceptionListenerAdapter.setExceptionListener(exceptionListener);

		this.exceptionListener = exceptionListener;
	}

	/**
	 * This associates the provided sCspConnID with the connection for the case
	 * of Client Store-and-Forward
	 * 
	 * @param sCspConnID
	 *            the connection ID used for the client repository
	 * @throws PelvibexException
	 *             if some error occurs while creating Client Repository
	 */

	public void setCSPConnectionID(String sCspConnID) throws PelvibexException
	{
		String sCorrectedCspConnID = Converter.toPelvibexJMSString(sCspConnID);
		if (m_bCSPEnabled && cspConnectionId == null)
		{
			cspConnectionId = sCorrectedCspConnID;
			if (cspRepository == null)
			{
				if (hasCspCacheFile())
				{
					createCspRepository();
					if (cspRepository != null && !cspStoredMessageSendDisabled) try
					{
						if (!sendPendingThreadActive && cspRepository.isPendingMessageAvailableinCSP()) startSendPendingThread();
					}
					catch (Exception e)
					{
						onTransferFailure(e);
						if (!reconnectThreadActive) startReconnectThread();
					}
				}
			}
		}
	}

	/**
	 * Tries to revalidate this connection with the Server.
	 * 
	 * @throws UnsuccessfulOperationException
	 *             If the operation is not successful
	 * @throws JMSException
	 */
	public void revalidate() throws UnsuccessfulOperationException, JMSException
	{
		// Teardown happens in order. The connection is marked dead and stopped, the listener is
		// removed, in-memory queues are cleared, and then the pinger, the receive worker and the
		// old proxy are stopped. The new proxy is created only after that.
		onRevalidate();

		isAlive = false;

		// remember whether the connection has to be restarted after revalidation
		if (started)
		{
			restartOnRevalidate = started;
		}
		started = false;
		exceptionListenerAdapter.removeExceptionListener();

		Enumeration sessionEnum = sessions.elements();
		while (sessionEnum.hasMoreElements())
		{
			((PelvibexTopicSession) sessionEnum.nextElement()).clearInMemoryQueues();
		}
		if (TRACE.Revalidation > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Cleared_all_the_in-memory_data"));
		try
		{
			if (pinger != null)
			{
				pinger.stop();
			}
		}
		catch (Exception ignore)
		{
			if (TRACE.Revalidation > 0) ignore.printStackTrace();
		}
		pinger = null;

		if (receiveWorker != null)
		{
			receiveWorker.stopWorker();
			receiveWorker = null;
		}
		if (TRACE.Revalidation > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Receiver_thread_stopped"));

		if (this.connectionProxy != null)
		{
			connectionProxy.destroy();
			proxyStarted = false;
			if (TRACE.Revalidation > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Sockets_destroyed"));
		}
		receiving = false;
		// The server id is read from the old properties before connectionProps is replaced by the
		// new proxy's properties.
		String serverId = connectionProps.getServerId();
		PelvibexTopicConnectionProxy connectionProxy = null;
		if (unifiedConnectionId != null)
		{
			connectionProxy = (PelvibexTopicConnectionProxy) parentConnectionFactory.createRevalidatedConnectionProxy(Converter.toPelvibexJMSString(userName), password, this.connectionToken, connectionID, serverId, unifiedConnectionId);
		}
		else
		{
			connectionProxy = (PelvibexTopicConnectionProxy) parentConnectionFactory.createRevalidatedConnectionProxy(Converter.toPelvibexJMSString(userName), password, this.connectionToken, connectionID, serverId);
		}
		if (connectionProxy != null) if (TRACE.Revalidation > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "New_connection_created_successfully"));
		this.connectionProxy = connectionProxy;
		super.revalidate(this.connectionProxy);
		connectionToken = ((PelvibexTopicConnectionProxy) this.connectionProxy).getToken();
		connectionProps = ((PelvibexTopicConnectionProxy) this.connectionProxy).m_connectionProps;
		communicationVersion = ((PelvibexTopicConnectionProxy) this.connectionProxy).getKRPCObject().getCommunicationVersion();
		if (!m_connectionFactoryMetaData.isForLPC())
		{
			((PelvibexTopicConnectionProxy) this.connectionProxy).setOwningConnection(this);
			((PelvibexTopicConnectionProxy) this.connectionProxy).m_nConnectionProxyCount = m_nConnectionRevalidationCount;
		}

		try
		{
			configureSocket();

			// set the clientId for the client on the Sever
			if (clientId != null) this.connectionProxy.setClientID(clientId);

			this.metaData = connectionProxy.getConnectionMetaData();

			connectionID = (this.connectionProxy).getConnectionID();

			// refresh connection specific parameters.
			isAlive = true;

			if (isPingerEnabled()) startConnectionPinger();

			updateSocketTimeout();

			if (exceptionListener != null)
			{
				exceptionListenerAdapter.setExceptionListener(exceptionListener);

				if (!m_connectionFactoryMetaData.isForLPC()) ((PelvibexTopicConnectionProxy) this.connectionProxy).setExceptionListenerAdapter(exceptionListenerAdapter);
			}

			// Jobs serialized for the old proxy are discarded when no socket writer is left to
			// send them.
			if (serializedBuffer != null && socketWriter == null) serializedBuffer.clear();

			// always revalidates PelvibexTopicSession before the
			// PelvibexTopicDConnectionConsumers
			Enumeration enumeration = sessions.elements();

			while (enumeration.hasMoreElements())
			{
				((PelvibexTopicSession) enumeration.nextElement()).revalidate();
			}

			if (TRACE.Revalidation > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Successfully_revalidated_all_the_sessions_on_the_connection."));

			// Also revalidate the PelvibexTopicDConnectionConsumer
			enumeration = connectionConsumers.elements();

			while (enumeration.hasMoreElements())
			{
				((PelvibexTopicDConnectionConsumer) enumeration.nextElement()).revalidate();
			}
			if (TRACE.Revalidation > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Successfully_revalidated_all_the_connection_consumers_on_the_connection."));

			if (restartOnRevalidate && !closed)
			{
				// start the connection if it was running before
				// revalidating
				this.start();
			}
			restartOnRevalidate = false;
			if (m_bCSPEnabled && (!getServerProperties().areDurableConnectionsAllowed()))
			{
				m_bCSPEnabled = false;
				if (TRACE.CSP > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Server_has_disabled_CSP"));
			}
			initAutoRevalidation();

			onConnect();

			// replay the calls made while the connection was down
			final Enumeration e = missedCalls.getMissedCalls();
			// Calls recorded while the connection was down are replayed by reflection, so only
			// public methods of this class can be recorded. A null parameter-type array finds the
			// no-argument overload. Each call is removed whether it succeeds or fails, so it is
			// replayed at most once.
			while (e.hasMoreElements())
			{
				final MissedCall call = (MissedCall) e.nextElement();
				try
				{
					final Class[] types = call.types;
					final Method m = (getClass().getMethod(call.name, types));
					final Object[] args = call.args;
					m.invoke(this, args);
					missedCalls.removeMissedCall(call);
				}
				catch (Throwable ignore)
				{
					missedCalls.removeMissedCall(call);
				}
			}

		}
		catch (PelvibexException ex)
		{
			if (TRACE.Revalidation > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Connection_Could_not_be_revalidated_with_Server" + ex.getMessage()));
			// The new proxy is closed before the failure is turned into
			// UnsuccessfulOperationException. The Reconnect thread catches that exception and
			// tries again.
			this.connectionProxy.close();

			throw new UnsuccessfulOperationException(PelvibexTopicConnection.class, "Unable_to_revalidate._Possibly_server_hasn't_yet_cleaned_up_the_connection_it_might_be_waiting_for_ping_timeout._Please_try_again.......", ex);
		}
	}

	/**
	 * This is an overridden method from TopicConnection.
	 * 
	 * @param transacted
	 *            indicates whether the session is transacted.
	 * @param acknowledgeMode
	 *            indicates whether the consumer or the client will acknowledge
	 *            any messages it receives; ignored if the session is
	 *            transacted. Legal values are Session.AUTO_ACKNOWLEDGE,
	 *            Session.CLIENT_ACKNOWLEDGE and Session.DUPS_OK_ACKNOWLEDGE.
	 * @return a PelvibexTopicSession for this connection.
	 * @throws InvalidArgumentException
	 *             if acknowledgeMode is invalid.
	 * @throws IllegalStateException
	 *             if the connection is closed.
	 */
	public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws javax.jms.IllegalStateException, PelvibexException
	{
		hasBeenUsed = true;
		checkLogHandler();
		byte type = getType(transacted, acknowledgeMode);

		ITopicSession topicSession = null;

		if (this.connectionProxy != null && isAlive)
		{
			// While auto revalidation is down, the session is created without a server-side
			// handle. It is revalidated along with the connection.
			topicSession = createSession(type);
		}
		else if (!m_bAutoRevalidationEnabled && !isAlive)
		{
			throw new javax.jms.IllegalStateException("CONNECTION_NOT_ALIVE", FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Failed_to_execute_createSession,connection_not_established_yet_", new Integer(type)));
		}

		// addSession starts the session at once if the connection is already started.
		PelvibexTopicSession session = new PelvibexTopicSession(this, topicSession, transacted, acknowledgeMode);

		addSession(session);
		return session;
	}

	/**
	 * This is an overridden method from TopicConnection.
	 * 
	 * @param topic
	 *            the Topic to which messages are delivered
	 * @param messageSelector
	 *            only messages with properties matching the message selector
	 *            expression are delivered
	 * @param sessionPool
	 *            the server session pool to associate with this connection
	 *            consumer;
	 * @param max
	 *            the maximum number of messages that can be assigned
	 * @return a ConnectionConsumer for this connection
	 */
	public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int max) throws JMSException
	{
		// Each connection consumer gets its own non-transacted, AUTO_ACKNOWLEDGE session, with
		// noLocal false on its subscriber.
		PelvibexTopicSession zSession = (PelvibexTopicSession) createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
		PelvibexTopicConnectionConsumer consumer = new PelvibexTopicConnectionConsumer(zSession, sessionPool, max);
		PelvibexTopicSubscriber subscriber = (PelvibexTopicSubscriber) zSession.createSubscriber(topic, messageSelector, false);
		consumer.setTopicSubscriber(subscriber);
		return consumer;
	}

	/**
	 * This is an overridden method from TopicConnection.
	 * 
	 * @param topic
	 *            the Topic to which messages are delivered by the consumer;
	 * @param subscriptionName
	 *            a unique ID to identify a durable subscription
	 * @param messageSelector
	 *            only messages with properties matching this message selector
	 *            expression are delivered by the consumer
	 * @param sPool
	 *            the server session pool to associate with this durable
	 *            connection consumer;
	 * @param max
	 *            the maximum number of messages that can be assigned
	 * @return a DurableConnectionConsumer for this connection
	 * @throws InvalidArgumentException
	 *             if the topic is null, max is negative or the subscription
	 *             name is null or empty
	 * @throws ConnectionFailedException
	 *             if the connection is not established
	 */
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sPool, int max) throws InvalidArgumentException, ConnectionFailedException, JMSException
	{
		// The order of checks decides which error is reported first: topic, max, connection, then
		// subscription name.
		if (topic == null) throw new InvalidArgumentException(PelvibexTopicConnection.class, "INVALID_DESTINATION_HANDLE", "_Topic_can't_be_null");
		if (max < 0) throw new InvalidArgumentException(PelvibexTopicConnection.class, "INVALID_ARGUMENTS_ERROR", "_Max_Messages_passed_is_invalid__", new Integer(max));
		if (connectionProxy == null) throw new ConnectionFailedException(PelvibexTopicConnection.class, "Connection_not_established_yet");

		if (subscriptionName == null || subscriptionName.equals("")) throw new InvalidArgumentException(PelvibexTopicConnection.class, "INVALID_SUBSCRIPTION_NAME", "Subscription_name_cannot_be_null_or_empty.");

		ITopicDConnectionConsumer dConInstance = createDurableConnectionConsumerProxy(topic.getTopicName(), messageSelector, subscriptionName);

		PelvibexTopicDConnectionConsumer dConnectionConsumer = new PelvibexTopicDConnectionConsumer( this, topic, messageSelector, dConInstance, sPool, max, (PelvibexTopicConnectionProxy) this.connectionProxy, subscriptionName);
		if (TRACE.ConnectionConsumer > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Created_PelvibexTopicDConnectionConsumer"));
		connectionConsumers.pushBack(dConnectionConsumer);

		((PelvibexTopicDConnectionConsumerProxy) dConInstance).setMessageConsumer(dConnectionConsumer);

		// On a started connection, receiving begins at once. Otherwise start() sends the receive
		// request.
		if (started)
		{
			dConnectionConsumer.sendReceiveRequest();
		}

		return dConnectionConsumer;
	}

	/**
	 * This is an overridden method from TopicConnection.
	 * 
	 * @throws IllegalStateException
	 *             if the connection is closed.
	 */
	public synchronized void start() throws javax.jms.IllegalStateException, PelvibexException
	{
		if (m_bAutoRevalidationEnabled && !isAlive)
		{
			missedCalls.addMissedCall(new MissedCall("start", null, null));
			return;
		}
		else if (isAlive && !closed)
		{
			hasBeenUsed = true;
			checkLogHandler();

			// In serverless mode start only flips the flag.
			if (connectionProxy == null)
			{
				started = true;
				return;
			}

			if (!started)
			{
				if (receiveWorker == null)
				{
					// do not repeatedly call this method.....
					if (!proxyStarted && !m_connectionFactoryMetaData.getLazyRSCreation())
					{
						connectionProxy.start();
						proxyStarted = true;
					}
					if (!m_connectionFactoryMetaData.getLazyRSCreation()) _start();
				}
				else if (!m_connectionFactoryMetaData.isForLPC()) ((PelvibexTopicConnectionProxy) this.connectionProxy).restart();
				started = true;

				Enumeration enumeration = sessions.elements();
				while (enumeration.hasMoreElements())
				{
					((PelvibexTopicSession) enumeration.nextElement()).startSession();
				}
				enumeration = connectionConsumers.elements();
				while (enumeration.hasMoreElements())
				{
					((PelvibexTopicDConnectionConsumer) enumeration.nextElement()).sendReceiveRequest();
				}
			}
		}
		else
			throw new javax.jms.IllegalStateException("CONNECTION_NOT_ALIVE", FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Failed_to_execute_start,connection_not_established_yet"));

	}

	/**
	 * This is an overridden method from TopicConnection.
	 * 
	 * @throws IllegalStateException
	 *             if the connection is closed.
	 */
	public synchronized void stop() throws javax.jms.IllegalStateException, PelvibexException
	{
		if (m_bAutoRevalidationEnabled && !isAlive)
		{
			missedCalls.addMissedCall(new MissedCall("stop", null, null));
			return;
		}
		else if (isAlive && !closed)
		{
			hasBeenUsed = true;
			checkLogHandler();

			if (connectionProxy == null)
			{
				started = false;
				return;
			}
			if (started)
			{
				try
				{
					// A failure stopping the proxy is ignored so that the sessions are still
					// stopped.
					connectionProxy.stop();
				}
				catch (Exception ignore)
				{
					if (TRACE.Connection > 1) ignore.printStackTrace();
				}
				Enumeration enumeration = sessions.elements();
				while (enumeration.hasMoreElements())
				{
					((PelvibexTopicSession) enumeration.nextElement()).stopSession();
				}
				started = false;
			}
		}
		else
			throw new javax.jms.IllegalStateException("CONNECTION_NOT_ALIVE", FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Failed_to_execute_stop,connection_not_established_yet"));
	}

	/**
	 * This is an overridden method from TopicConnection.
	 * 
	 * @throws JMSException
	 *             if an internal error occurs when closing this connection.
	 */
	@Override
	public synchronized void _close() throws JMSException
	{
		try
		{
			onClose();

			// While auto revalidation is reconnecting, close only marks the connection closed and
			// stops the reconnect thread. The full close path below is skipped because sessions
			// and sockets belong to a connection that is not up. The Reconnect loop reads closed
			// to decide whether to keep trying.
			if (m_bAutoRevalidationEnabled && (!isAlive || reconnectThreadActive) && !closed)
			{
				closed = true;

				if (reconnectThreadActive)
				{
					stopReconnectThread();
				}
				return;
			}
			else if (!isAlive) return;

			// The listener is removed first, so that failures caused by closing are not reported
			// to the client.
			exceptionListenerAdapter.removeExceptionListener();
			try
			{
				// Put the connection state in stopped mode.Session threads will not
				// deliver any message after this.
				stop();
			}
			catch (Exception ignore)
			{
				if (TRACE.Connection > 1) ignore.printStackTrace();
			}

			try
			{
				if (pinger != null) pinger.stop();
			}
			catch (Exception ignore)
			{
				if (TRACE.Connection > 1) ignore.printStackTrace();
			}

			// Stop the Connection Consumers
			Enumeration enumeration2 = connectionConsumers.elements();

			try
			{
				while (enumeration2.hasMoreElements())
				{
					((PelvibexTopicDConnectionConsumer) enumeration2.nextElement()).close();
				}
			}
			catch (Exception ignore)
			{
				if (TRACE.Connection > 1) ignore.printStackTrace();
			}
			connectionConsumers.clear();
			// Closing the socket writer sends the jobs that are still serialized before the
			// sessions and the proxy close.
			if (socketWriter != null) socketWriter.close();

			// Remove all the sessions from the vector.
			Enumeration enumeration = sessions.elements();

			while (enumeration.hasMoreElements())
			{
				try
				{
					((PelvibexTopicSession) enumeration.nextElement()).close();
				}
				catch (Exception ignore)
				{
					if (TRACE.Connection > 1) ignore.printStackTrace();
				}
			}
			sessions.clear();

			isAlive = false;

			stopReconnectThread();
			stopSendPendingThread();

			if (receiveWorker != null)
			{
				receiving = false;
				receiveWorker.stopWorker();
			}

			if (localReceiveWorker != null)
			{
				localReceiveWorker.stopWorker();
				receiving = false;
			}

			// true makes the delivery thread send what is left in its queue before that queue is
			// closed.
			if (deliveryThread != null) deliveryThread.close(true);

			try
			{
				// Finally close the Server-Side session handler
				if (connectionProxy != null) connectionProxy.close();

			}
			catch (Exception ignore)
			{
				if (TRACE.Connection > 1) ignore.printStackTrace();
			}
			if (m_bCSPEnabled && cspRepository != null) cspRepository.close();

			// Connection I/O is closed at once unless the server uses connection-level buffering
			// and the protocol version is at least 3566.
			boolean bCloseConIOImmediately = (!getServerProperties().useConnectionLevelBuffering()) || this.communicationVersion < 3566;

			if (PelvibexConnectionFactory.isShutdownHookEnabled()) parentConnectionFactory.handleConnectionClose(this, bCloseConIOImmediately);
		}
		finally
		{
			// activeConsumers exists only for LPC connections, and it is cleared even if closing
			// failed.
			if (m_connectionFactoryMetaData.isForLPC()) activeConsumers.clear();
		}
	}

	/**
	 * This destroys the connection on the server.
	 * 
	 * @throws UnsuccessfulOperationException
	 *             If the destroy is not successful
	 */

	public synchronized void destroy() throws UnsuccessfulOperationException, PelvibexException
	{
		// The connectionProxy can be null in serverless mode
		if (this.connectionProxy != null)
		{
			try
			{
				this.connectionProxy.destroy();
			}
			catch (Exception e)
			{
				if (TRACE.Connection > 1) e.printStackTrace();

				throw new UnsuccessfulOperationException(PelvibexTopicConnection.class, "CONNECTION_DESTROY_FAILURE_ERROR", "Failed_to_destroy_the_connection_with_PelvibexJMS_Server", e);
			}
			finally
			{
				// The connection is marked dead and stopped even if destroying the server side
				// fails.
				isAlive = false;
				started = false;
			}
		}
		else
		{
			isAlive = false;
			started = false;
		}
	}

	/**
	 * This starts the ConnectionPinger.
	 * 
	 * @throws UnsuccessfulOperationException
	 *             If this operation fails
	 */
	public synchronized void startConnectionPinger() throws UnsuccessfulOperationException, PelvibexException
	{
		// Calling this again does nothing while a pinger exists. revalidate clears the pinger so
		// that a new one is built for the new proxy.
		if (pinger != null) return;

		try
		{
			pinger = new PelvibexPinger(this.connectionProxy.getPinger(), this, buildConnectionProperties(), m_nConnectionRevalidationCount);
			pinger.start();
		}
		catch (Exception e)
		{
			if (TRACE.Connection > 1) e.printStackTrace();

			throw new UnsuccessfulOperationException(PelvibexTopicConnection.class, "PINGER_NOT_STARTED", "startConnectionPinger_call_failed,Exception_occurred.", e);
		}
		catch (Throwable t)
		{
			if (TRACE.Connection > 0) t.printStackTrace();

			throw new UnsuccessfulOperationException(PelvibexTopicConnection.class, "PINGER_NOT_STARTED", "startConnectionPinger_call_failed,Throwable_occurred.", t);
		}
	}

	@Override
	public void onException(PelvibexException exception)
	{
		printExceptionMessage(exception);
	}

	public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int max) throws JMSException
	{
		return createConnectionConsumer((Topic) destination, messageSelector, sessionPool, max);
	}

	public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
	{
		return createTopicSession(transacted, acknowledgeMode);
	}

	/**
	 * Used to store the message in Client Repository
	 */
	public void storeMessageInLocalRepository(PelvibexMessage msg, String TransactionID) throws javax.jms.IllegalStateException, PelvibexException
	{
		// If no connection id was given, the repository is created on demand under a generated
		// GUID name. A reconnect thread is started unless one, or a send-pending thread, is
		// already running, so the stored message is later sent.
		if (!m_bCSPEnabled) throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "CSP_NOT_STARTED", "Durable_connections_not_enabled"));
		if (cspRepository == null)
		{
			if (cspConnectionId == null) cspConnectionId = getGUID();
			createCspRepository();
		}
		if (!reconnectThreadActive && !sendPendingThreadActive) startReconnectThread();
		cspRepository.storeMessage(msg, TransactionID);
	}

	public void storeMessageGroupInLocalRepository(byte[] tBytes) throws javax.jms.IllegalStateException, PelvibexException
	{
		if (!m_bCSPEnabled) throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "CSP_NOT_STARTED", "Durable_connections_not_enabled"));
		if (cspRepository == null)
		{
			if (cspConnectionId == null) cspConnectionId = getGUID();
			createCspRepository();
		}
		if (!reconnectThreadActive && !sendPendingThreadActive) startReconnectThread();
		cspRepository.storeMessageGroup(tBytes);
	}

	/**
	 * Used to purge the messages published on this connection in Client
	 * Repository.
	 */
	public synchronized void purgePendingMessages() throws Exception
	{
		// Without a cache file on disk there is nothing to purge or send, and no repository is
		// created.
		if (!hasCspCacheFile()) return;
		if (TRACE.CSP > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Purging_all_the_pending_messages_published_on_the_connection"));
		if (cspRepository == null)
		{
			if (cspConnectionId == null) cspConnectionId = getGUID();
			createCspRepository();
		}
		if (cspRepository != null) cspRepository.purgeAllMessages();
	}

	public synchronized void sendPendingMessages() throws Exception
	{
		if (!hasCspCacheFile()) return;
		if (TRACE.CSP > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Sending_all_the_pending_messages_published_on_the_connection"));
		if (cspRepository == null)
		{
			if (cspConnectionId == null) cspConnectionId = getGUID();
			createCspRepository();
		}
		if (cspRepository != null)
		{
			onTransferStart();
			cspRepository.sendPendingMessages();
			onTransferComplete();
		}
	}

	@Override
	public synchronized void startReconnectThread()
	{
		// The flag is set before the thread starts and inside the synchronized method, so a second
		// call made meanwhile returns here.
		if (reconnectThreadActive) return;
		if (TRACE.Revalidation > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Starting_reconnect_thread_for_the_connection__", clientId));
		Thread reconnectThread = new Thread(new Reconnect());
		reconnectThread.setName(THREAD_NAME);
		reconnectThreadActive = true;
		reconnectThread.start();
	}

	public synchronized void stopReconnectThread()
	{
		reconnectThreadActive = false;

		synchronized (syncObjectForRevalidateThread)
		{
			syncObjectForRevalidateThread.notifyAll();
		}
	}

	public synchronized void startSendPendingThread()
	{
		if (sendPendingThreadActive) return;
		Thread sendPendingThread = new Thread(new SendPendingCSP());
		sendPendingThread.setName("Send CSP Pending Thread");
		sendPendingThreadActive = true;
		sendPendingThread.start();
	}

	public synchronized void stopSendPendingThread()
	{
		sendPendingThreadActive = false;
		sendPendingThreadClosed = true;
		synchronized (syncObjectForRevalidateThread)
		{
			try
			{
				// The wait is at most 100 ms for SendPendingCSP to signal that it saw the close
				// request. The method returns either way.
				syncObjectForRevalidateThread.wait(100);
			}
			catch (InterruptedException ignore)
			{
				if (TRACE.Connection > 1) ignore.printStackTrace();
			}
		}
	}

	public void ping(int timeout) throws IllegalOperationException, PelvibexException
	{
		if (this.connectionProxy == null) throw new IllegalOperationException(PelvibexTopicConnection.class, "ping__api_is_unavailable_in_serverless_mode");

		PelvibexTopicConnectionProxy proxy = (PelvibexTopicConnectionProxy) connectionProxy;

		proxy.getServerName(timeout);
	}

	public void ping() throws IllegalOperationException, PelvibexException
	{
		if (this.connectionProxy == null) throw new IllegalOperationException(PelvibexTopicConnection.class, "ping__api_is_unavailable_in_serverless_mode");
		connectionProxy.getServerName();
	}

	protected void addSession(PelvibexTopicSession session) throws javax.jms.IllegalStateException, PelvibexException
	{
		if (started) session.startSession();
		sessions.pushBack(session);
	}

	@Override
	protected void startJMXEngine(IJMXEngine jmxEngine, String sConnectionFactoryName, String sTopicName, String subscriptionName) throws Exception
	{
		throw new UnsupportedOperationException("Could not start the engine API not supported. ");
	}

	boolean isAlive()
	{
		return isAlive;
	}

	String getConnectionID()
	{
		return connectionIdentifier;
	}

	/**
	 * Gets the type attribute for creation of a session.
	 * 
	 * @param transacted
	 *            denotes whether the session is transacted.
	 * @param acknowledgeMode
	 *            denotes the mode of acknowledgement.
	 * @return a byte corresponding to the sessionType.
	 * @throws InvalidArgumentException
	 *             if acknowledgeMode is invalid.
	 */
	byte getType(boolean transacted, int acknowledgeMode) throws PelvibexException
	{
		// The session type is a bit flag: transacted = 1, AUTO_ACKNOWLEDGE = 2, CLIENT_ACKNOWLEDGE
		// = 4, DUPS_OK_ACKNOWLEDGE = 8. A transacted session gets 1 whatever the acknowledge mode
		// is, so an unknown mode is only rejected when transacted is false. For example, (false,
		// AUTO_ACKNOWLEDGE) gives 2.
		byte type = 0;
		if (transacted)
		{
			type |= IPelvibexConstants.TRANSACTED_SESSION_BIT;
		}
		else
		{
			switch (acknowledgeMode)
			{
			case Session.AUTO_ACKNOWLEDGE:
				type |= IPelvibexConstants.AUTO_ACKNOWLEDGE_BIT;
				break;
			case Session.CLIENT_ACKNOWLEDGE:
				type |= IPelvibexConstants.CLIENT_ACKNOWLEDGE_BIT;
				break;
			case Session.DUPS_OK_ACKNOWLEDGE:
				type |= IPelvibexConstants.DUPS_OK_ACKNOWLEDGE_BIT;
				break;
			default:
				throw new InvalidArgumentException(PelvibexTopicConnection.class, "INVALID_ACKNOWLEDGMENT_MODE_SPECIFIED");
			}
		}
		return type;
	}

	Object getCSPSyncObject()
	{
		return cspSyncObject;
	}

	synchronized void _start() throws PelvibexException
	{
		// receiving keeps a second receive worker from starting. revalidate clears the flag when
		// it stops the old worker.
		if (receiving) return;
		// start the receiver thread as well...
		if (!proxyStarted && connectionProxy != null)
		{
			connectionProxy.start();
			proxyStarted = true;
		}
		if (m_connectionFactoryMetaData.isForLPC())
		{
			if (localReceiveWorker == null) localReceiveWorker = new PelvibexTopicLocalReceiveWorker(this, this.connectionProxy);
			localReceiveWorker.start();
		}
		else
		{
			if (receiveWorker == null) receiveWorker =  new PelvibexTopicReceiveWorker(this, (PelvibexTopicConnectionProxy) connectionProxy, m_nConnectionRevalidationCount);

			receiveWorker.start();
		}
		receiving = true;
	}

	/**
	 * Creates a <b>durable</b> connection consumer on the server through RPC.
	 *
	 * @param topicName
	 *            topic for which the reciever wants to revieve msgs
	 * @param messageSelector
	 *            Used for selective message delivery
	 * @param subscriptionName
	 *            the suscription name for the durable subscriber
	 * @throws JMSException
	 *             if the subscriber could not be created
	 */
	ITopicDConnectionConsumer createDurableConnectionConsumerProxy(String topicName, String messageSelector, String subscriptionName) throws JMSException
	{
		return ((PelvibexTopicConnectionProxy) connectionProxy).createDurableConnectionConsumer(subscriptionName, messageSelector, topicName);
	}

	/**
	 * On Remove of PelvibexTopicDConnectionConsumer from PelvibexTopicConnection,
	 * this method is invoked to remove the respective entry in connection.
	 *
	 * @param cc
	 *            PelvibexTopicDConnectionConsumer to be removed from this.
	 */
	void onConsumerClose(PelvibexTopicDConnectionConsumer cc)
	{
		if (connectionConsumers != null) connectionConsumers.remove(cc);
	}

	void removeSession(TopicSession topicSession) throws javax.jms.IllegalStateException, PelvibexException
	{
		if (!isAlive && !m_bAutoRevalidationEnabled) throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "CONNECTION_NOT_ALIVE", "Failed_to_execute_removeSession,connection_not_established_yet"));

		sessions.remove(topicSession);
	}

	void printExceptionMessage(String errorCode)
	{
		synchronized (syncObjectForRevalidateCount)
		{
			if (isAlive)
			{
				m_nConnectionRevalidationCount++;
				exceptionListenerAdapter.printExceptionMessage(errorCode);
			}
		}

	}

	/**
	 * The exception is raised only if no other failure has been reported since count was read.
	 */
	void raiseOnException(PelvibexException exception, int count)
	{
		synchronized (syncObjectForRevalidateCount)
		{
			if (m_nConnectionRevalidationCount == count)
			{
				printExceptionMessage(exception);
			}
		}
	}

	/**
	 * Increasing the revalidation count here makes every later failure report tagged with the old
	 * count a no-op in raiseOnException and handleConnectionFailure. Nothing is reported while the
	 * connection is not alive.
	 */
	void printExceptionMessage(PelvibexException ex)
	{
		synchronized (syncObjectForRevalidateCount)
		{
			if (isAlive)
			{
				m_nConnectionRevalidationCount++;
				exceptionListenerAdapter.onException(ex);
			}
		}
	}

	/**
	 * This is used to creates the session on the server.
	 * 
	 * @param sessionType
	 *            The session type associated with this connection
	 * @return ITopicSession
	 */
	synchronized ITopicSession createSession(int sessionType) throws PelvibexException, javax.jms.IllegalStateException
	{
		return connectionProxy.createTopicSession(sessionType);
	}

	void storeMessageGroupInLocalRepository(IPelvibexQueue msgGroup) throws PelvibexException
	{
		if (TRACE.CSP > 3) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Storing_the_messages_of_the_batch_group_in_local_cache_for_connection__", clientId));
		if (cspRepository == null)
		{
			if (cspConnectionId == null) cspConnectionId = getGUID();
			createCspRepository();
		}
		if (!reconnectThreadActive && !sendPendingThreadActive) startReconnectThread();
		cspRepository.storeMessages(msgGroup);
	}

	void sendPendingMessagesonClose()
	{
		closeDeliveryQueue(true);
		Enumeration sessions = this.sessions.elements();
		// send pending messages on publishers
		while (sessions.hasMoreElements())
		{
			((PelvibexTopicSession) sessions.nextElement()).sendPendingMessagesOnClose();
		}
	}

	boolean addToDeliveryQueue(TopicSendJob sendJob) throws PelvibexException
	{
		// Each job waits for buffer space at most as long as the message's time to live. false
		// means it could not be queued in time. In serialize mode a time to live of 0 or less
		// waits without limit.
		if (((PelvibexTopicConnectionProxy) connectionProxy).SERIALIZE_WHILE_PUBLISHING)
		{
			startSocketWriter();
			return serializedBuffer.push(sendJob, sendJob.m_message.getBufferSize(), sendJob.m_message.getTimeToLive());
		}
		else
		{
			startDeliveryThread();
			// The delivery thread closes the queue it swaps out, so a push refused by a queue that
			// is no longer the current one is made again into the current queue.
			ControlledQueue queue = deliveryQueue;
			if (queue.push(sendJob, sendJob.m_message.getBufferSize(), sendJob.m_message.getTimeToLive())) return true;
			if (queue != deliveryQueue) return addToDeliveryQueue(sendJob);
			return false;
		}
	}

	boolean closeDeliveryQueue(boolean flag)
	{
		if (((PelvibexTopicConnectionProxy) connectionProxy).SERIALIZE_WHILE_PUBLISHING)
		{
			if (serializedBuffer != null) serializedBuffer.close();
			return true;
		}
		else
		{
			if (deliveryThread != null) return deliveryThread.close(flag);
			else return true;
		}
	}

	void flushMessageBuffer() throws PelvibexException
	{
		if (socketWriter != null) socketWriter.close();
	}

	private boolean isPingerEnabled()
	{
		return getServerProperties().isPingEnabled() && !m_connectionFactoryMetaData.isPingDisabled();
	}

	private Hashtable buildConnectionProperties()
	{
		// The pinger gets the initial context environment together with the
		// server properties of the connection.
		Hashtable prop = new Hashtable();
		Util.copyProperties(parentConnectionFactory.getInitialContextEnvironment(), prop);
		Util.copyProperties(getServerProperties().getAllProperties(), prop);
		return prop;
	}

	private boolean shouldAutoRevalidate()
	{
		if (getServerProperties().areDurableConnectionsAllowed())
		{
			return false;
		}
		return getServerProperties().isAutoRevalidationEnabled();
	}

	private void applyNaglesBit() throws IOOperationFailureException, PelvibexException
	{
		try
		{
			if (!m_connectionFactoryMetaData.isForLPC()) ((PelvibexTopicConnectionProxy) connectionProxy).getKRPCObject().setNaglesAlgorithmBit(getServerProperties().useNaglesBit());
		}
		catch (Exception e)
		{
			if (TRACE.Connection > 0) e.printStackTrace();

			throw new IOOperationFailureException(PelvibexTopicConnection.class, "SET_NAGLES_BIT_FAILURE_ERROR", "Unable_to_setNaglesAlgoBit_for_syncCallKRPC.");
		}
	}

	private void updateSocketTimeout() throws PelvibexException
	{
		long actPingTimeoutInterval = 0;
		if (getServerProperties().isPingEnabled())
		{
			actPingTimeoutInterval = getServerProperties().getPingTimeoutInterval();
		}
		long soTimeout;
		try
		{
			soTimeout = Integer.parseInt(parentConnectionFactory.getConnectionFactoryMetaData().getSocketTimeout());
		}
		catch (NumberFormatException e)
		{
			soTimeout = 240000;// 4 mins
		}

		// The socket timeout is the larger of the ping timeout and the factory's socket timeout.
		// Example: ping 300000 ms and socket timeout "60000" give 300000. A socket timeout that is
		// not numeric counts as 240000 ms. With pinging off, the ping side counts as 0.
		long timeout = actPingTimeoutInterval > soTimeout ? actPingTimeoutInterval : soTimeout;
		((PelvibexTopicConnectionProxy) connectionProxy).resetSocketTimeout((int) timeout);
	}

	private void initAutoRevalidation()
	{
		// initialise auto revalidation
		String autoRevalidation = m_connectionFactoryMetaData.isAutoRevalidationEnabled();
		// The factory can only narrow the server's setting. "TRUE" still needs the server to allow
		// auto revalidation, any other value turns it off, and null follows the server.
		if (autoRevalidation != null)
		{
			if (autoRevalidation.equalsIgnoreCase("TRUE"))
			{
				m_bAutoRevalidationEnabled = true;
				if (!getServerProperties().isAutoRevalidationEnabled()) m_bAutoRevalidationEnabled = false;
			}
			else
			{
				m_bAutoRevalidationEnabled = false;
			}
		}
		else
		{
			m_bAutoRevalidationEnabled = getServerProperties().isAutoRevalidationEnabled();
		}
	}

	private void configureSocket() throws PelvibexException
	{
		applyNaglesBit();// apply the setsocketoption parameter nagles bit via
		// kernel layer
	}

	private void relookupConnectionFactory() throws ConnectionFailedException, PelvibexException
	{
		String tcfName = m_connectionFactoryMetaData.getName();
		try
		{
			Hashtable environment = parentConnectionFactory.getInitialContextEnvironment();
			InitialContext ctx = new InitialContext(environment);

			if (TRACE.Revalidation > 3)
			{
				System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Using_the_following_environment_for_revalidating_tcf"));
				for (Enumeration en = environment.keys(); en.hasMoreElements();)
				{
					String key = (String) en.nextElement();
					// never print the credentials
					String value = Context.SECURITY_CREDENTIALS.equals(key) ? "****" : (String) environment.get(key);
					System.out.println(" * " + key + " -> " + value);
				}
			}
			parentConnectionFactory = (PelvibexTopicConnectionFactory) ctx.lookup(tcfName);
			m_connectionFactoryMetaData = parentConnectionFactory.getConnectionFactoryMetaData();
			if (TRACE.Revalidation > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Revalidated_parent_connection_factory__", tcfName));

		}
		catch (NamingException ne)
		{
			Throwable linkedE = ne.getRootCause();

			// A root cause of KERNEL_IO_ERROR means the server is not reachable yet, and
			// ConnectionFailedException lets Reconnect retry. Any other naming failure means the
			// factory is missing, and the connection is shut down for good.
			if (!(linkedE instanceof PelvibexException) || !"KERNEL_IO_ERROR".equalsIgnoreCase(((PelvibexException) linkedE).getErrorCode()))
			{
				String failureMessage = FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "TCF_being_looked_up_does_not_exist_on_the_server._Please_create_it_on_the_server_and_restart_your_application._TCF_Name_::_", tcfName);
				closeOnFailure(failureMessage);
				throw new PelvibexException(failureMessage);
			}
			else throw new ConnectionFailedException(PelvibexTopicConnection.class, "Server_not_yet_up.", ne);
		}
	}

	private void closeOnFailure(String failureMessage)
	{
		onFailure();

		stopReconnectThread();
		try
		{
			// With a listener set, the failure is reported to it and the connection stays open for
			// the client to close. Otherwise it is closed here.
			if (exceptionListener != null) printExceptionMessage(new PelvibexException(failureMessage));
			else close();
		}
		catch (JMSException ignore)
		{
		}
		if (TRACE.Revalidation > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Closing_the_connection__", failureMessage));
	}

	private void initDurableConnections(boolean ctrlClientParamIgnoreable)
	{
		// when requested, the server's setting can disable durable connections
		if (ctrlClientParamIgnoreable && (!getServerProperties().areDurableConnectionsAllowed()))
		{
			if (TRACE.CSP > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Durable_connections_not_enabled_at_the_server"));
			return;
		}
		if (!m_connectionFactoryMetaData.areDurableConnectionsAllowed())
		{
			if (TRACE.CSP > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Durable_connections_not_enabled_for_the_connection"));
			return;
		}
		durableBaseDir = m_connectionFactoryMetaData.getDurableConnectionBaseDir();
		if (durableBaseDir == null) durableBaseDir = "." + File.separator + "cspCache";
		cspUpdateFrequency = m_connectionFactoryMetaData.getCSPUpdateFrequency();
		String cspStoredMessageSendDisabled = m_connectionFactoryMetaData.isCSPStoredMessageSendDisabled();
		// Only a case-insensitive "true" turns on the setting. Any other non-null text turns it
		// off, and null leaves it as it was.
		if (cspStoredMessageSendDisabled != null) this.cspStoredMessageSendDisabled = Boolean.valueOf(cspStoredMessageSendDisabled).booleanValue();
		m_bCSPEnabled = true;
		if (TRACE.CSP > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Durable_connections_enabled_for_the_connection"));
		// Enabling client store-and-forward always turns auto revalidation on as well, since
		// stored messages are sent on reconnect.
		m_bAutoRevalidationEnabled = true;
		if (TRACE.CSP > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Auto-Revalidation_enabled_for_the_connection"));
	}

	private boolean hasCspCacheFile()
	{
		if (!m_bCSPEnabled) return false;
		if (cspConnectionId == null) return false;
		String dbRootPath = System.getProperty("FMQ_DB_PATH");
		String cacheFile;
		if (dbRootPath != null)
		{
			// Example: with FMQ_DB_PATH=/db, the default base dir and id abc, the file checked is
			// /db/./cspCache/abc.pubsub. If the id is null or durable connections are off, no file
			// is checked and the result is false.
			cacheFile = dbRootPath + File.separator + durableBaseDir + File.separator + cspConnectionId + "." + "pubsub";
		}
		else
		{
			cacheFile = durableBaseDir + File.separator + cspConnectionId + "." + "pubsub";
		}
		return new File(cacheFile).exists();
	}

	private synchronized void createCspRepository() throws InvalidArgumentException, PelvibexException
	{
		if (!m_bCSPEnabled) throw new IllegalOperationException(PelvibexTopicConnection.class, "Durable_connections_not_enabled._Please_ensure_that_the_");
		// Once created, the repository is kept. Its name is fixed by the first connection id.
		if (cspRepository != null) return;
		// The id becomes a file name, <id>.pubsub, under durableBaseDir. A '.' or '/' in it would
		// change that path, so such ids are rejected.
		if (cspConnectionId == null || cspConnectionId.indexOf(".") != -1 || cspConnectionId.indexOf("/") != -1) throw new InvalidArgumentException(PelvibexTopicConnection.class, "Invalid_Repository_Name");

		cspRepository = new PubSubClientRepository(durableBaseDir, cspConnectionId, this, cspUpdateFrequency, getServerProperties().getDBTableNamePrefix());
	}

	private void startSocketWriter() throws ConnectionFailedException, PelvibexException
	{
		synchronized (deliveryStartLock)
		{
			if (socketWriter != null) return;
			if (!((PelvibexTopicConnectionProxy) connectionProxy).isAlive()) throw new ConnectionFailedException(PelvibexTopicConnection.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_");
			// Jobs left from a previous writer belong to an older connection and are dropped before a
			// new buffer is made.
			if (serializedBuffer != null) serializedBuffer.clear();

			serializedBuffer = new ControlledBuffer();

			serializedBuffer.setUpperBuffSizeThreshold(connectionProps.getConnectionBufferSize());
			socketWriter = new SocketWriter(m_nConnectionRevalidationCount);
			socketWriter.start();
		}
	}

	private void startDeliveryThread()
	{
		synchronized (deliveryStartLock)
		{
			if (deliveryQueue != null) return;

			deliveryQueue = new ControlledQueue();
			deliveryQueue.setUpperBuffSizeThreshold(((PelvibexTopicConnectionProxy) connectionProxy).CONNECTION_BUFFER_SIZE);
			deliveryThread = new DeliveryThread(m_nConnectionRevalidationCount);
			deliveryThread.start();
		}
	}

	/**
	 * The proxy is marked closed first. The generation check and the choice between reconnecting
	 * and reporting happen under syncObjectForRevalidateCount, the same lock that
	 * printExceptionMessage uses to advance the count. A failure is therefore handled at most once
	 * per generation.
	 */
	private void handleConnectionFailure(PelvibexTopicConnectionProxy cProxy, Exception e, int conThreadID)
	{
		cProxy.setClosed();
		synchronized (syncObjectForRevalidateCount)
		{
			if (m_nConnectionRevalidationCount == conThreadID)
			{
				if (isAutoRevalidationEnabled() && isAlive())
				{
					startReconnectThread();
				}
				else
				{
					printExceptionMessage(new PelvibexException(PelvibexTopicConnection.class, "KERNEL_IO_ERROR", e));
				}
			}
		}
	}

	/**
	 * internally getting called whenever method invoked for connection or its
	 * child
	 */
	private void checkLogHandler()
	{
		_checkLogHandler();
	}

	void killDurableSubscriber(String clientId, String subId)
	{
		// A connection without a client id never matches, because equalsIgnoreCase(null) is false.
		if (!clientId.equalsIgnoreCase(this.clientId)) return;

		Enumeration e = sessions.elements();
		while (e.hasMoreElements())
		{
			try
			{
				PelvibexTopicSession session = (PelvibexTopicSession) e.nextElement();
				session.closeDurableSubscriber(subId);
			}
			catch (Exception ignore)
			{
				if (TRACE.Subscriber > 1) ignore.printStackTrace();
			}
		}
	}

	boolean isBacthingEnabled()
	{
		return getServerProperties().isPerfTuningModeEnabled() && m_connectionFactoryMetaData.isBatchingEnabled();
	}

	private int communicationVersion;

	/**
	 * Inner class SendPendingCSP
	 * 
	 */
	class SendPendingCSP implements Runnable 
	{
		public void run()
		{
			try
			{
				sendPendingThreadActive = true;
				onTransferStart();
				cspRepository.sendPendingMessages();
				onTransferComplete();
			}
			catch (ConnectionFailedException ce)
			{
				if (TRACE.CSP > 5) ce.printStackTrace();
				sendPendingThreadActive = false;

				if (!reconnectThreadActive) startReconnectThread();
				return;
			}
			catch (Exception ex)
			{
				if (TRACE.CSP > 5) ex.printStackTrace();
				sendPendingThreadActive = false;
				return;
			}
			// The notify goes to stopSendPendingThread, which may be waiting up to 100 ms. Both
			// flags are then reset, so a later send can start again.
			if (isSendPendingThreadClosed())
			{
				synchronized (syncObjectForRevalidateThread)
				{
					syncObjectForRevalidateThread.notify();
				}
			}
			sendPendingThreadClosed = false;
			sendPendingThreadActive = false;
		}
	}

	/**
	 * Inner Class Reconnect.
	 * 
	 */
	class Reconnect implements Runnable
	{
		public void run()
		{
			if (TRACE.Revalidation > 0)
			{
				System.out.println("========================================================");
				System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Connection_with_the_server_is_down._Since_Auto_Revalidation_"));
				System.out.println("========================================================");
			}
			// If durable connections are allowed, rv is false. The loop condition then ignores
			// closed and keeps trying, because stored messages still have to reach the server.
			boolean rv = shouldAutoRevalidate();

			int attempts;
			do
			{
				attempts = 0;
				int reconnectAttempts = maxReconnectAttempts;
				// A maximum of 0 allows no attempt, and the connection is closed at once. A
				// negative maximum only moves further from zero with each decrement, so the count
				// never ends the loop by itself.
				if (reconnectAttempts == 0)
				{
					closeOnFailure(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Unable_to_revalidate_as_MaxReconnect_Attempts_are_", new Integer(maxReconnectAttempts)));
					return;
				}
				while ((reconnectThreadActive) && reconnectAttempts != 0 && (!rv || (!closed)))
				{
					try
					{
						if (connectionProxy == null)
						{
							relookupConnectionFactory();
						}
						revalidate();
						if (TRACE.Revalidation > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Revalidated_the_connection..."));
						break;
					}

					catch (Exception eVal)
					{
						try
						{
							synchronized (syncObjectForRevalidateThread)
							{
								// Waiting on syncObjectForRevalidateThread, rather than sleeping,
								// lets stopReconnectThread cut the pause short through notifyAll.
								syncObjectForRevalidateThread.wait(reconnectInterval);
							}
						}
						catch (InterruptedException ignore)
						{
						}
						reconnectAttempts--;

						// With a maximum of 3, three failed revalidations, each followed by a
						// pause of reconnectInterval ms, lead to closeOnFailure.
						if (maxReconnectAttempts > 0 && reconnectAttempts == 0)
						{
							closeOnFailure(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Unable_to_revalidate_the_connection_after_the_specified_", new Integer(maxReconnectAttempts)));
						}
						if (TRACE.Revalidation > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Revalidating_the_connection...", eVal.getMessage()));
						if (TRACE.Revalidation > 1) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Exception_message_is__", eVal.getMessage()));
						if (TRACE.CSP > 5) eVal.printStackTrace();
					}
				}

				// isAlive is still false if the loop ended without a successful revalidation,
				// either because it was stopped or because it ran out of attempts.
				if (!isAlive)
				{
					break;
				}

				if (TRACE.Revalidation > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Connection_with_the_server_revalidated."));
				boolean durableEnabled = getServerProperties().areDurableConnectionsAllowed();
				boolean autorevalidationEnabled = getServerProperties().isAutoRevalidationEnabled();

				if ((!durableEnabled) && (!autorevalidationEnabled))
				{
					PelvibexException ex = new PelvibexException(PelvibexTopicConnection.class, "Allow_Durable_connections_and_auto_revalidation_both_disabled_");
					raiseOnException(ex, m_nConnectionRevalidationCount);

					return;
				}

				if (m_bCSPEnabled)
				{
					try
					{
						if (cspRepository != null)
						{
							onTransferStart();
							cspRepository.sendPendingMessages();
							onTransferComplete();
							if (TRACE.CSP > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Pending_messages_in_the_local_cache_sent_to_the_server"));
						}
					}
					catch (ConnectionFailedException sxe)
					{
						// The connection failed again while stored messages were being sent.
						// attempts = 1 repeats the whole reconnect cycle, and the reconnect flag
						// stays set.
						attempts = 1;
						reconnectThreadActive = true;
						if (TRACE.CSP > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Exception_occured_while_sending_the_pending_messages"));
						if (TRACE.CSP > 1) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Error_Message_is_", sxe.getMessage()));
						if (TRACE.CSP > 4) sxe.printStackTrace();
					}
					catch (Exception sx)
					{
						if (TRACE.CSP > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Exception_occured_while_sending_the_pending_messages"));
						if (TRACE.CSP > 1) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Error_Message_is_", sx.getMessage()));
						if (TRACE.CSP > 4) sx.printStackTrace();
					}
				}
				try
				{
					// sending pending messages,stopping reconnect thread
					if (m_bCSPEnabled && attempts == 0)
					{
						// The repository is flushed and the reconnect flag is cleared under the
						// lock that getCSPSyncObject exposes, so both take effect as one step for
						// whoever holds that lock.
						synchronized (cspSyncObject)
						{
							if (cspRepository != null) cspRepository.flush();
							reconnectThreadActive = false;
							if (closed)
							{
								// A close requested during reconnection was postponed. closed is
								// cleared so that close() takes the full path now that the
								// connection is up.
								closed = false;
								close();
							}
						}
					}
					if ((reconnectThreadActive) && (attempts == 0))
					{
						reconnectThreadActive = false;
						if (closed)
						{
							closed = false;
							close();
						}

						// Publishers waiting on syncObjectForRevalidateThread for the connection
						// to return are released only after reconnection has finished.
						if (isPublishBlockingEnabled())
							synchronized (syncObjectForRevalidateThread)
							{
								syncObjectForRevalidateThread.notifyAll();
							}
					}
				}

				catch (ConnectionFailedException sce)
				{
					if (TRACE.CSP > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Unable_to_send_pending_messages_because_connection_failed", sce.getMessage()));
					attempts = 1;
					reconnectThreadActive = true;
				}

				catch (Exception s)
				{
					if (TRACE.CSP > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "Unable_to_send_pending_messages_because_", s.getMessage()));
				}
			}
			while ((attempts != 0));

			if (isAlive && TRACE.Revalidation > 0) System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicConnection.class, "ReConnect_with_the_server_successful."));
		}

	}

	class DeliveryThread extends Thread
	{

		int m_conThreadID = 0;

		DeliveryThread(int c)
		{
			m_conThreadID = c;
		}

		@Override
		public void run()
		{
			// The full queue is swapped for an empty one and closed before sending. Publishers push
			// into the new queue while this thread drains the old one in message groups; a publisher
			// that still held the old queue has its push refused and pushes into the new one. The
			// inner loop repeats until the old queue reports size 0, or until a send fails.
			while (isAlive && deliveryQueue.waitForData(0))
			{
				ControlledQueue activeQueue = deliveryQueue;
				ControlledQueue tempQueue = new ControlledQueue();
				tempQueue.setUpperBuffSizeThreshold(((PelvibexTopicConnectionProxy) connectionProxy).CONNECTION_BUFFER_SIZE);
				deliveryQueue = tempQueue;
				activeQueue.close();
				while (activeQueue.getSize() > 0)
				{
					MessageGroup msgGroup = new MessageGroup(activeQueue);
					PelvibexTopicConnectionProxy cProxy = (PelvibexTopicConnectionProxy) connectionProxy;
					try
					{
						cProxy.sendMessages(msgGroup);
						// Sending writes the group without taking its jobs off the queue; the sent
						// jobs are dropped here, so the next round does not send them again.
						while (activeQueue.pop() != null)
							;
					}
					catch (PelvibexException fx)
					{
						// m_conThreadID is the revalidation count at the time this thread was
						// created. handleConnectionFailure only acts while that count is
						// unchanged, so a failure seen by a thread of an older connection
						// generation is ignored.
						handleConnectionFailure(cProxy, fx, m_conThreadID);
						break;
					}
				}
			}

		}

		boolean close(boolean flushMsgs)
		{
			try
			{
				if (flushMsgs) sendAllMessages();
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
			finally
			{
				deliveryQueue.close();
			}
		}

		void sendAllMessages() throws PelvibexException, IOException
		{
			if (deliveryQueue.getSize() <= 0) return;
			MessageGroup msgGroup = new MessageGroup(deliveryQueue);
			connectionProxy.sendMessages(msgGroup);
		}
	}

	public class ControlledBuffer
	{
		private int upperBuffSizeThreshold = Integer.MAX_VALUE;
		private int bufferSize;
		private int size = 0;

		private final Object dataLock = new Object();
		private final Object spaceLock = new Object();
		private int dataWaiters = 0, spaceWaiters = 0;
		private boolean closed = false;
		private SocketBuffer socketBuffer = null;

		public ControlledBuffer()
		{
			socketBuffer = new SocketBuffer();
		}

		public int getUpperBuffSizeThreshold()
		{
			return upperBuffSizeThreshold;
		}

		public int getSize()
		{
			return size;
		}

		public int getBufferSize()
		{
			return bufferSize;
		}

		public void setUpperBuffSizeThreshold(int sizeThreshold)
		{
			upperBuffSizeThreshold = sizeThreshold;
		}

		/**
		 * The non-blocking push is tried first so that the common case takes no lock on spaceLock.
		 * A timeout of 0 or less means an unbounded wait: wait(0) blocks until notified, and the
		 * countdown below is skipped. A positive timeout is reduced by the time each wait took.
		 * For example, with 500 ms and a first wait of 200 ms, 300 ms remain; false is returned
		 * once nothing is left.
		 */
		public boolean push(Object obj, int bufferSize, long timeout) throws PelvibexException
		{
			if (!isFull())
			{
				if (push(obj, bufferSize)) return true;
			}
			long start = -1;
			if (timeout > 0) start = System.currentTimeMillis();
			while (true)
			{
				synchronized (spaceLock)
				{
					if (isFull())
					{
						try
						{
							spaceWaiters++;
							spaceLock.wait(timeout);
						}
						catch (InterruptedException e)
						{
						}
						finally
						{
							spaceWaiters--;
						}
					}
				}
				// A wake-up gives no room by itself, because another producer may have filled the
				// space again. The push is retried, and the loop waits again if it is still full.
				if (push(obj, bufferSize)) return true;
				if (timeout > 0)
				{
					long newStart = System.currentTimeMillis();
					timeout -= (newStart - start);
					start = newStart;
					if (timeout <= 0) return false;
				}
			}
		}

		public synchronized boolean push(Object obj, int size) throws PelvibexException
		{
			if (isFull()) return false;
			enqueue(obj, size);
			return true;
		}

		public synchronized boolean forcedPush(Object obj, int size) throws PelvibexException
		{
			// A forced push ignores the size threshold. It still fails on a closed buffer.
			return enqueue(obj, size);
		}

		public boolean waitForData()
		{
			if (closed) return false;
			if (size > 0) return true;
			// A single wake-up does not prove data arrived, since close also notifies. closed and
			// size are checked again after each wait.
			while (true)
			{
				synchronized (dataLock)
				{
					if (size <= 0)
					{
						try
						{
							dataWaiters++;
							dataLock.wait(0);
						}
						catch (InterruptedException e)
						{
						}
						finally
						{
							dataWaiters--;
						}
					}
				}
				if (closed) return false;
				if (size > 0) return true;
			}
		}

		public Object pop(long timeout) throws Exception
		{
			Object obj = pop();
			if (obj != null) return obj;
			long start = -1;
			if (timeout > 0) start = System.currentTimeMillis();
			// A timeout of 0 waits until data arrives or the buffer closes. null means closed or
			// timed out, and writeMessages ends on it.
			while (!closed)
			{
				synchronized (dataLock)
				{
					if (size <= 0)
					{
						try
						{
							dataWaiters++;
							dataLock.wait(timeout);
						}
						catch (InterruptedException e)
						{
						}
						finally
						{
							dataWaiters--;
						}
					}
				}
				obj = pop();
				if (obj != null) return obj;
				if (timeout > 0)
				{
					long newStart = System.currentTimeMillis();
					timeout -= (newStart - start);
					start = newStart;
					if (timeout <= 0) return null;
				}
			}
			return null;
		}

		public synchronized Object pop()
		{
			return dequeue();
		}

		public synchronized void clear()
		{
			// dequeue returns null once the buffer is closed, so clearing a closed buffer keeps
			// its contents.
			while (dequeue() != null)
				;
		}

		public synchronized void close()
		{
			closed = true;
			synchronized (spaceLock)
			{
				if (spaceWaiters > 0)
				{
					if (spaceWaiters == 1) spaceLock.notify();
					else spaceLock.notifyAll();
				}
			}
			synchronized (dataLock)
			{
				if (dataWaiters > 0)
				{
					if (dataWaiters == 1) dataLock.notify();
					else dataLock.notifyAll();
				}
			}
		}

		void unClose()
		{
			closed = false;
		}

		private boolean isFull()
		{
			// bufferSize sums the byte sizes given to enqueue, while size counts jobs. The default
			// threshold of Integer.MAX_VALUE means the buffer is never full until
			// setUpperBuffSizeThreshold is called.
			return (bufferSize >= upperBuffSizeThreshold);
		}

		/**
		 * Writes the job into the current socket buffer
		 */
		private boolean enqueue(Object obj, int dataSize) throws PelvibexException
		{
			// A closed buffer rejects jobs. A job that fails to be written throws and is not
			// counted. Each written job counts one toward size and dataSize toward bufferSize, and
			// it wakes a single reader.
			if (closed) return false;
			socketBuffer.writeToBuffer((TopicSendJob) obj);
			size++;
			bufferSize += dataSize;
			synchronized (dataLock)
			{
				if (dataWaiters > 0)
				{
					dataLock.notify();
				}
			}
			return true;
		}

		/**
		 * Hands out the filled socket buffer and starts a new one
		 */
		private Object dequeue()
		{
			// The whole SocketBuffer is handed out as a single object, and a fresh one replaces
			// it. Every job enqueued since the last dequeue therefore goes to the server in one
			// send. Both counters are reset to zero, which frees all the space at once, so every
			// waiting producer is woken.
			if (closed) return null;
			if (size == 0) return null;
			Object obj = socketBuffer;
			socketBuffer = new SocketBuffer();
			size = 0;
			bufferSize = 0;
			synchronized (spaceLock)
			{
				if (spaceWaiters > 0)
				{
					if (spaceWaiters == 1) spaceLock.notify();
					else spaceLock.notifyAll();
				}
			}
			return obj;
		}
	}

	class SocketBuffer
	{

		boolean m_bWriting = false;
		private ClientRequestWriter writer = null;

		SocketBuffer()
		{
			writer = ((PelvibexTopicConnectionProxy) connectionProxy).prepareSendMessage(((PelvibexTopicConnectionProxy) connectionProxy).CONNECTION_BUFFER_SIZE);
		}

		int getBufferSize()
		{
			return writer.getSize();
		}

		synchronized void writeToBuffer(TopicSendJob job) throws PelvibexException
		{
			m_bWriting = true;
			if (writer == null) return;
			int recordStart = writer.getSize();
			try
			{
				// Record layout: publisher token (int), whether to publish on the publisher's own
				// topic (boolean), the topic name in UTF only when that flag is false, and then
				// the message.
				PelvibexTopicPublisherProxy fTopicPublisher = (PelvibexTopicPublisherProxy) job.m_msgProducer.getTopicPublisher();
				writer.writeInt(fTopicPublisher.getTokenID());

				boolean pushToOwningTopic = job.isPublishingOnOwningTopic();

				writer.writeBoolean(pushToOwningTopic);
				if (!pushToOwningTopic) writer.writeUTF(job.m_destination.getTopicName());

				job.m_message.toStream(writer, writer.getVersion());
			}
			catch (Exception e)
			{
				// The partial record is cut off, so the rest of the batch still parses.
				writer.truncate(recordStart);
				if (e instanceof PelvibexException) throw (PelvibexException) e;
				throw new PelvibexException(PelvibexTopicConnection.class, "OBJECT_WRITE_FAILURE_ERROR", e);
			}
			finally
			{
				m_bWriting = false;
				notify();
			}
		}

		synchronized void waitForCompletion()
		{
			if (m_bWriting)
			{
				try
				{
					wait();
				}
				catch (InterruptedException ignore)
				{
				}
			}
		}
	}

	class SocketWriter extends Thread
	{
		int m_conThreadID = 0;
		boolean m_bClosed = false;

		SocketWriter(int c)
		{
			m_conThreadID = c;
		}

		@Override
		public void run()
		{
			try
			{
				writeMessages();
			}
			finally
			{
				// Clearing the field when the thread ends lets startSocketWriter create a new
				// writer for a later publish.
				socketWriter = null;
			}
		}

		/**
		 * Shutdown runs in a fixed order. Closing the buffer wakes the writer thread out of pop(0)
		 * and makes it leave its loop. join() then waits for that thread to end. unClose() is
		 * needed because dequeue returns null while the buffer is closed, so the jobs still
		 * buffered could not be popped. They are sent once, and the buffer is closed again.
		 * m_bClosed is set in finally, so a second call returns false even if the first one
		 * failed.
		 */
		boolean close()
		{
			if (m_bClosed) return false;
			try
			{
				serializedBuffer.close();
				// wait for writeMessages thread to complete
				join();
				// reopen the buffer to send what is left in it
				serializedBuffer.unClose();
				sendAllMessages();
				// close the buffer after sending the remaining msgs
				serializedBuffer.close();
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
			finally
			{
				m_bClosed = true;
			}
		}

		void sendAllMessages() throws ConnectionFailedException, PelvibexException
		{
			SocketBuffer buffer = null;
			try
			{
				buffer = (SocketBuffer) serializedBuffer.pop();
			}
			catch (Exception ignore)
			{
				// no data
				return;
			}
			if (buffer == null || buffer.writer == null) return;
			try
			{
				((PelvibexTopicConnectionProxy) connectionProxy).sendMessages(buffer.writer);
			}
			catch (IOException e)
			{
				throw new ConnectionFailedException(PelvibexTopicConnection.class, "KERNEL_IO_ERROR", e);
			}
			buffer.writer.recycle();
		}

		private void writeMessages()
		{
			while (!m_bClosed)
			{
				SocketBuffer buffer = null;
				try
				{
					buffer = (SocketBuffer) serializedBuffer.pop(0);
				}
				catch (Exception e)
				{
					break;
				}
				if (buffer == null || buffer.writer == null) break;
				PelvibexTopicConnectionProxy cProxy = (PelvibexTopicConnectionProxy) connectionProxy;
				try
				{
					cProxy.sendMessages(buffer.writer);
				}
				catch (PelvibexException fx)
				{
					// The field is cleared before the failure is handled, so a publish after
					// reconnecting starts a fresh writer.
					socketWriter = null;
					handleConnectionFailure(cProxy, fx, m_conThreadID);
					break;
				}
				catch (IOException ioe)
				{
					socketWriter = null;
					handleConnectionFailure(cProxy, ioe, m_conThreadID);
					break;
				}
				buffer.writer.recycle();
			}

		}
	}
}
