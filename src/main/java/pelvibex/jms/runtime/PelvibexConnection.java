package pelvibex.jms.runtime;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidStateException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.log2.def.DefaultFormatter;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.runtime.jmx.IJMXEngine;
import pelvibex.jms.runtime.log2.SystemStream;
import pelvibex.jms.services.IConnection;
import pelvibex.jms.util.Util;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;

/**
 * This class is the abstract class for all the IFMQConnection implementations. It implements
 * the common behaviour and acts as placeholder for common information.
 */
public abstract class PelvibexConnection implements IFMQConnection, IRequestorSessionFactory
{

    public static final String JMX_DOMAIN_NAME = "JMX_DOMAIN_NAME";

    public static final String JMX_DOMAIN_NAME_DEF = "Pelvibex.client";

    public static final String ENABLE_CLIENT_LOGGER = "ENABLE_CLIENT_LOGGER";

    public static final String ENABLE_CLIENT_LOGGER_DEF = "false";

    public static final String INCLUDE_SYSTEM_HANDLERS = "INCLUDE_SYSTEM_HANDLERS";

    public static final String INCLUDE_SYSTEM_HANDLERS_DEF = "false";

    public static final String OUT_HANDLER = "OUT_HANDLER";

    public static final String ERR_HANDLER = "ERR_HANDLER";

    public static final String ENABLE_JMX = "ENABLE_JMX";

    public static final String ENABLE_JMX_DEF = "false";

    public static final String JMX_CONNECT_QUEUE = "JMX_CONNECT_QUEUE";

    public static final String JMX_REQUEST_QUEUE = "JMX_REQUEST_QUEUE";

    public static final String JMX_NOTIFICATION_QUEUE = "JMX_NOTIFICATION_QUEUE";

    public static final String LOG_CATEGORIES = "LOG_CATEGORIES";

    public static final String LOG_CATEGORIES_DEF = "pelvibex";

    public static final String LOG_LEVEL_DEF = "INFO";

    /**
     * This indicates the no of times the connection has been successfully Validated.
     */
    public int m_nConnectionRevalidationCount = 0;

    /**
     * This holds a metaData object for this connection.
     * @see pelvibex.jms.md.ConnectionFactoryMetaData
     */
    protected ConnectionFactoryMetaData m_connectionFactoryMetaData;

    public static PelvibexDestinationFactory PUBSUB_FACTORY;

    public static PelvibexDestinationFactory XPUBSUB_FACTORY;

    public static PelvibexDestinationFactory PTP_FACTORY;

    /**
     * Not final, so any code can change this shared name.
     */
    public static String THREAD_NAME = "PelvibexMQ Reconnect thread";

    /**
     * Contains connection state
     * @see FMQConnectionState
     */
    protected int m_nConnectionState;

    /**
     * Determines whether CSP is enabled or disabled
     */
    protected boolean m_bCSPEnabled = false;

    /**
     * Determines whether Auto revalidatin is enabled or disabled
     */
    protected boolean m_bAutoRevalidationEnabled = false;

    /**
     * Read without a lock in _checkLogHandler as a fast path, then checked again under
     * logHandlerLock.
     */
    protected boolean m_bCheckLogHandlers = false;

    /**
     * Static, so one engine serves every connection in the JVM once any connection has started it.
     */
    protected static volatile IJMXEngine m_jmxEngine;

    /**
     * Advisory Message Listener which will be called in case of an error
     */
    private FMQAdvisoryMessageListener advisoryListener;

    /**
     * Used internally to synchronize access to the connection state
     */
    private Object stateLock = new Object();

    /**
     * Used internally to synchronize access to the advisory listener
     */
    private Object listenerLock = new Object();

    /**
     * The underlying connection reference
     */
    private IConnection connection = null;

    /**
     * Guards the one-time log handler check
     */
    private Object logHandlerLock = new Object();

    /**
     * Each packet is a key (its value: the packet, or the category's logger); close hands the
     * whole table to JdkLoggingHelper to take the handlers off again.
     */
    private Hashtable logHandlers = null;

    /**
     * MBeans to be registered if JMX Engine is not started
     */
    private static HashMap pendingMBeans = new HashMap();

    private static final Object jmxLock = new Object();

    /**
     * This constructor instantiates an object corresponding to an IFMQConnection
     * using the given IConnection
     * @param connection : the underlying IConnection to which this object corresponds to
     */
    public PelvibexConnection(IConnection connection)
    {
        // The state field starts at 0, which equals CONNECTION_ACTIVE, so a new connection reports
        // connected before any transition.
        this.connection = connection;

        logHandlers = new Hashtable();
    }

    /**
     * With the default domain and category "pelvibex" this gives "Pelvibex.client:Category=pelvibex".
     */
    public static String getLogObjectName(String domain, String category)
    {
        StringBuilder svc = new StringBuilder();
        svc.append(domain).append(":").append("Category=").append(category);
        return svc.toString();
    }

    /**
     * XPUBSUB_FACTORY is not set here, and a factory whose class cannot be loaded is left null.
     */
    public static void loadAllServices()
    {
        PUBSUB_FACTORY = loadFactory("pelvibex.jms.runtime.pubsub.PelvibexTopicFactory");
        PTP_FACTORY = loadFactory("pelvibex.jms.runtime.ptp.PelvibexQueueFactory");
    }

    /**
     * Any Throwable, linkage errors included, yields null, so callers must check the factory
     * fields for null.
     */
    private static PelvibexDestinationFactory loadFactory(String name)
    {
        try
        {
            return (PelvibexDestinationFactory) Class.forName(name).newInstance();
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * The metadata must be set before this is called. An unset value means false, and a
     * non-numeric value is printed and also treated as false.
     */
    public boolean isIgnoreMsgEnabled()
    {
        String value = m_connectionFactoryMetaData.getPublishBehaviourInAutoRevalidation();

        if (value == null)
            return false;

        try
        {
            if (Integer.parseInt(value) == RTLConstants.IGNORE)
                return true;
            else
                return false;
        }
        catch (NumberFormatException excep)
        {
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexConnection.class, "PelvibexConnection.isIgnoreMsgEnabled.toBeFilled1", value, new Integer(RTLConstants.THROWEXCEPTION)));
            return false;
        }
    }

    /**
     * An unset or non-numeric value counts as blocking, so with nothing configured this and
     * isThrowExceptionEnabled both return true.
     */
    public boolean isPublishBlockingEnabled()
    {
        String value = m_connectionFactoryMetaData.getPublishBehaviourInAutoRevalidation();

        if (value == null)
            return true;

        try
        {
            if (Integer.parseInt(value) == RTLConstants.BLOCK)
                return true;
            else
                return false;
        }
        catch (NumberFormatException excep)
        {
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexConnection.class, "Invalid_value_specified_for_property_'PUBLISH_BEHAVIOUR_IN_AUTO_REVALIDATION'_", value, new Integer(RTLConstants.BLOCK)));
            return true;
        }

    }

    /**
     * An unset or non-numeric value counts as throw-exception, matching isPublishBlockingEnabled's
     * default of true.
     */
    public boolean isThrowExceptionEnabled()
    {
        String value = m_connectionFactoryMetaData.getPublishBehaviourInAutoRevalidation();

        if (value == null)
            return true;

        try
        {
            if (Integer.parseInt(value) == RTLConstants.THROWEXCEPTION)
                return true;
            else
                return false;
        }
        catch (NumberFormatException excep)
        {
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexConnection.class, "Invalid_value_specified_for_property_'PUBLISH_BEHAVIOUR_IN_AUTO_REVALIDATION'_", value, new Integer(RTLConstants.THROWEXCEPTION)));
            return true;
        }

    }

    /**
     * This method returns the metadata of this connectionfactory
     * @return ConnectionFactoryMetaData : the meta data for this ConnectionFactory
     */
    public ConnectionFactoryMetaData getConnectionFactoryMetaData()
    {
        return m_connectionFactoryMetaData;
    }

    /**
     * This method returns a boolean indicating whether AutoRevalidation is enabled or not
     * @return boolean : the status of this connection (auto revalidation enabled or not?)
     */
    public boolean isAutoRevalidationEnabled()
    {
        return m_bAutoRevalidationEnabled;
    }

    /**
     * This method returns a boolean indicating whether CSP is enabled or not
     * @return boolean : the status of this connection (csp enabled or not?)
     */
    public boolean isCSPEnabled()
    {
        return m_bCSPEnabled;
    }

    /**
     * This method returns a boolean indicating the connection status
     * @return boolean: true => connection is active, false => connection broken / not established
     */
    public boolean isConnected()
    {
        return (m_nConnectionState == FMQConnectionState.CONNECTION_ACTIVE);
    }

    /**
     * This method returns the connection state
     * @return int: the connection state
     * @see FMQConnectionState
     */
    public int getConnectionState()
    {
        return m_nConnectionState;

    }

    /**
     * returns the Connect URL of the Connection.
     * @return String
     */
    public abstract String getConnectUrl();

    /**
     * This method returns the Backup URLs of the Connection
     * @return String[]
     */
    public String[] getBackupUrls()
    {
        // Null metadata gives null. With no backups this returns a single-element array holding
        // the primary URL, which may be null. Otherwise it returns only the backups: for [a, b] it
        // gives {a, b}, without the primary. Each element must be a String or the cast fails.
        String[] connectURL = null;
        if (m_connectionFactoryMetaData == null)
            return connectURL;

        Vector backupURLVector = m_connectionFactoryMetaData.getBackupConnectURLs();
        if (backupURLVector == null || backupURLVector.size() == 0)
            return new String[] {m_connectionFactoryMetaData.getConnectURL()};
        else
        {
            connectURL = new String[backupURLVector.size()];
            int i = 0;
            String temp;
            for (Enumeration URLs = backupURLVector.elements(); URLs.hasMoreElements();)
            {
                temp = (String) URLs.nextElement();
                connectURL[i++] = temp;
            }
            return connectURL;
        }
    }

    /**
     * This method tells whether this connection has ACL BASED destination security enabled
     * NOTE: This is only for internal usage
     * @return boolean : true iff acl based destinaion security enabled
     */
    public boolean isACLBasedDestinationSecurityEnabled() throws InvalidStateException, PelvibexException
    {
        // The non-LPC path casts the connection to PelvibexConnectionProxy. If there is no
        // connection or no properties, InvalidStateException is thrown, with a flag saying whether
        // a connection existed.
        if (connection != null && !m_connectionFactoryMetaData.isForLPC() && ((PelvibexConnectionProxy) connection).m_connectionProps != null)
        {
            return ((PelvibexConnectionProxy) connection).m_connectionProps.isACLBasedDestinationSecurityEnabled();
        }
        else if (connection != null && m_connectionFactoryMetaData.isForLPC())
        {
            final Hashtable props = connection.getConnectionProperties();
            if (props != null)
            {
                PelvibexConnectionProperties connectionProperties = new PelvibexConnectionProperties(props);
                return connectionProperties.isACLBasedDestinationSecurityEnabled();
            }
        }
        throw new InvalidStateException(PelvibexConnection.class, "PelvibexConnection.isACLBasedDestinationSecurityEnabled.toBeFilled0", new Boolean(connection != null));
    }

    public IJMXEngine getJMXEngine()
    {
        return m_jmxEngine;
    }

    /**
     * Sets an advisory message listener for this connection.
     * All advisory messages can be received by implementing this interface
     * and setting it as a listener
     * @see FMQAdvisoryMessageListener
     * @param listener : The listener to start listening to all advisory messages related to the connection
     */
    public void setAdvisoryMessageListener(FMQAdvisoryMessageListener listener)
    {
        // Passing null removes the listener. Taking listenerLock makes this wait for any
        // notification still being delivered.
        synchronized (listenerLock)
        {
            this.advisoryListener = listener;
        }
    }

    /**
     * This method starts the reconnect threads
     */
    public abstract void startReconnectThread();

    /**
     * This method is invoked when an exception occurs on the connection
     */
    public abstract void onException(PelvibexException e);

    /**
     * This method is invoked when the connection is successfully disconnected
     */
    public void onDisconnect()
    {
        // Only ACTIVE moves to DISCONNECTED; calls from REVALIDATING, FAILED or CLOSED are
        // ignored.
        synchronized (stateLock)
        {
            //already in appropriate state. shouldnt have been invoked
            if (m_nConnectionState == FMQConnectionState.CONNECTION_DISCONNECTED)
                return;

            //incorrect state transition.
            if (m_nConnectionState != FMQConnectionState.CONNECTION_ACTIVE)
                return;

            //if control reaches here, indicates a valid state transition. proceed.
            m_nConnectionState = FMQConnectionState.CONNECTION_DISCONNECTED;
            // onStateChange runs under stateLock and then takes listenerLock, so the order is
            // always stateLock then listenerLock; taking them the other way round can deadlock.
            onStateChange();
        }
    }

    /**
     * This method is invoked when the connection is successfully validated
     * (with a backup url or with the current url)
     */
    public void onConnect()
    {
        // Any state other than ACTIVE, CLOSED and FAILED included, moves to ACTIVE and notifies.
        synchronized (stateLock)
        {
            //already in appropriate state. shouldnt have been invoked
            if (m_nConnectionState == FMQConnectionState.CONNECTION_ACTIVE)
                return;

            //if control reaches here, indicates a valid state transition. proceed.
            m_nConnectionState = FMQConnectionState.CONNECTION_ACTIVE;
            onStateChange();
        }
    }

    /**
     * This method is invoked when a connection revalidation procedure is started
     * internally. (this happens when disconnected from server)
     */
    public void onRevalidate()
    {
        synchronized (stateLock)
        {
            //already in appropriate state. shouldnt have been invoked
            if (m_nConnectionState == FMQConnectionState.CONNECTION_REVALIDATING)
                return;

            //if control reaches here, indicates a valid state transition. proceed.
            m_nConnectionState = FMQConnectionState.CONNECTION_REVALIDATING;
            // onRevalidate, onFailure and onClose accept a transition from every other state,
            // unlike onDisconnect.
            onStateChange();
        }
    }

    /**
     * This method is invoked when the csp mechanism detects a failure
     * in applying incoming/outgoing sync data.
     * @param e the failure exception
     */
    public void onTransferFailure(Exception e)
    {
        // The event is built either way but delivered only when auto revalidation is enabled; the
        // other notifiers follow the same pattern.
        FMQAdvisoryMessage message = FMQAdvisoryMessageFactory.createCSPErrorEvent(e);

        if (isAutoRevalidationEnabled())
            advisoryMessageNotification(message);
    }

    /**
     * This method is invoked when an exception occurs in any of the sessions or
     * consumers belonging to this connection.
     * @param e the exception
     */
    public void onClientAppException(Exception e)
    {
        FMQAdvisoryMessage message = FMQAdvisoryMessageFactory.createClientAppErrorEvent(e);

        if (isAutoRevalidationEnabled())
            advisoryMessageNotification(message);
    }

    /**
     * To close a connection. connection need not be established at the time of invocation
     * @throws JMSException
     */
    public void close() throws JMSException
    {
	// Handlers from createLogHandler and createCategoryLogger are detached before the subclass
	// closes the transport.
	if(logHandlers != null && logHandlers.size() > 0)
	    JdkLoggingHelper.removeLogHandler(logHandlers);
			
	_close();
    }


	/**
	* To close a connection. connection need not be established at the time of invocation
	*
	* @throws javax.jms.JMSException
	*/
	public abstract void _close() throws javax.jms.JMSException;


    public Handler createLogHandler() throws PelvibexException
    {
        Handler handler = JdkLoggingHelper.createLogHandler(connection);

        LogHandlerPacket lhPacket = new LogHandlerPacket();
        lhPacket.handler = handler;
        // A null category marks a handler not bound to a category logger; the caller attaches it
        // where it wants.
        lhPacket.category = null;

        logHandlers.put(lhPacket, lhPacket);

        return handler;

    }

    public IRequestorSession createRequestorSession(String peerConfig) throws UnsuccessfulOperationException
    {
        try
        {
            // peerConfig is a class name that needs a public no-arg constructor and must implement
            // IRequestorSession; the connection must be a PelvibexConnectionProxy. Any failure, a
            // bad cast included, becomes UnsuccessfulOperationException.
            IRequestorSession session = (IRequestorSession) Class.forName(peerConfig).newInstance();
            session.setKRPC(((PelvibexConnectionProxy) connection).getKRPCObject());

            return session;
        }
        catch (Exception e)
        {
            throw new UnsuccessfulOperationException(e);
        }

    }

    /**
     * This method checks whether there is a listener set for advisory messages
     * @return boolean : whether there is a listener set for advisory messages (callback exists)
     */
    public boolean hasAdvisoryListener()
    {
        // Read without listenerLock, so the answer can be stale by the time it is used.
        return (advisoryListener != null);
    }

    /**
     * This method is used to notify a message to the advisory listener.
     * @param message the advisory message
     */
    public void advisoryMessageNotification(final FMQAdvisoryMessage message)
    {
        synchronized (listenerLock)
        {
            // A null message is dropped silently, like a missing listener.
            if (advisoryListener == null || message == null)
                return;
            advisoryListener.onAdvisoryMessage(message);
        }

    }

    /**
     * This method is used to revalidate the connection to a new underlying IConnection
     */
    public void revalidate(IConnection tempConnection)
    {
        // This only swaps the reference; it changes no state and sends no advisory.
        this.connection = tempConnection;
    }

    protected void onStateChange()
    {
        //create a state changed message
        FMQAdvisoryMessage message = FMQAdvisoryMessageFactory.createConnectionStateMessage(m_nConnectionState);

        //if closed, no need to invoke listener
        if (m_nConnectionState == FMQConnectionState.CONNECTION_CLOSED)
            return;

        if (isAutoRevalidationEnabled())
            advisoryMessageNotification(message);

    }

    /**
     * This method is invoked when the connection fails
     */
    protected void onFailure()
    {
        synchronized (stateLock)
        {
            //already in appropriate state. shouldnt have been invoked
            if (m_nConnectionState == FMQConnectionState.CONNECTION_FAILED)
                return;

            //if control reaches here, indicates a valid state transition. proceed.
            m_nConnectionState = FMQConnectionState.CONNECTION_FAILED;
            onStateChange();
        }
    }

    protected void onClose()
    {

        synchronized (stateLock)
        {
            //already in appropriate state. shouldnt have been invoked
            if (m_nConnectionState == FMQConnectionState.CONNECTION_CLOSED)
                return;

            //if control reaches here, indicates a valid state transition. proceed.
            m_nConnectionState = FMQConnectionState.CONNECTION_CLOSED;
            onStateChange();
        }

    }

    /**
     * This method is invoked when a message is started to be transferred via the CSP rmechanism
     * @see PelvibexCSPInfoEvent
     */
    protected void onTransferStart()
    {
        FMQAdvisoryMessage message = FMQAdvisoryMessageFactory.createCSPInfoEvent(PelvibexCSPInfoEvent.CSP_TRANSFERRING);

        if (isAutoRevalidationEnabled())
            advisoryMessageNotification(message);
    }

    /**
     * This method is invoked when a message is completely transferred via the CSP rmechanism
     * @see PelvibexCSPInfoEvent
     */
    protected void onTransferComplete()
    {
        FMQAdvisoryMessage message = FMQAdvisoryMessageFactory.createCSPInfoEvent(PelvibexCSPInfoEvent.CSP_TRANSFERRED);

        if (isAutoRevalidationEnabled())
            advisoryMessageNotification(message);
    }

    protected void _checkLogHandler()
    {
        // The check runs at most once per connection. The flag is set before any work, so a later
        // failure or early return is never retried.
        if (m_bCheckLogHandlers)
            return;

        synchronized (logHandlerLock)
        {
            if (m_bCheckLogHandlers)
                return;
            m_bCheckLogHandlers = true;
        }

        // Boolean.getBoolean reads a system property and is true only for "true", ignoring case.
        boolean enableClientLogger = Boolean.getBoolean(ENABLE_CLIENT_LOGGER);

        if (TRACE.ClientLogger > 0)
            System.out.println("Logging enabled " + enableClientLogger);

        if (!enableClientLogger)
            return;

        //Check JDK Version
        if (!Util.compareJavaVersion("1.4"))
        {
            System.out.println("Disabling Client Logger as Java version is " + System.getProperty("java.version"));
	    return;
        }

        boolean includeSystemHandlers = Boolean.getBoolean(INCLUDE_SYSTEM_HANDLERS);

        if (TRACE.ClientLogger > 0)
            System.out.println("Include system handlers " + includeSystemHandlers);

	//ConfigureLogHandlers
        configureLogHandlers(includeSystemHandlers);

        if (!includeSystemHandlers)
            return;

        //Redirect System.out and System.err
        redirectSystemStreams();
    }

    protected void _checkJMXEngine()
    {
        if (!Boolean.getBoolean(ENABLE_JMX))
            return;

        if (m_jmxEngine != null)
            return;

        synchronized (jmxLock)
        {
            if (m_jmxEngine != null)
                return;

            try
            {
                // Loading happens under jmxLock after the fast null check; a load failure leaves
                // the engine null and returns, so a later call tries again.
                m_jmxEngine = (IJMXEngine) Class.forName("pelvibex.jms.runtime.jmx.def.JMXEngine").newInstance();
            }
            catch (Exception e)
            {
                m_jmxEngine = null;
                //JMX engine not available, silently skip
                return;
            }

            String kConnectQueue = System.getProperty(JMX_CONNECT_QUEUE);
            String kRequestQueue = System.getProperty(JMX_REQUEST_QUEUE);
            String kNotificationQueue = System.getProperty(JMX_NOTIFICATION_QUEUE);

            try
            {
                startJMXEngine(m_jmxEngine, kConnectQueue, kRequestQueue, kNotificationQueue);
            }
            catch (Exception e)
            {
                // A failed start resets the shared engine so later calls try again, then raises an
                // unchecked exception.
                m_jmxEngine = null;
                throw new RuntimeException("Error while starting the JMX Engine", e);
            }

            // The engine is already set here, so registerHandlerMBean goes to the engine and never
            // adds to pendingMBeans while it is being iterated.
            if (pendingMBeans != null && !pendingMBeans.isEmpty())
            {
                Iterator iter = pendingMBeans.keySet().iterator();
                while (iter.hasNext())
                {
                    try
                    {
                        String objectName = (String) iter.next();
                        registerHandlerMBean(pendingMBeans.get(objectName), objectName);
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException("Error while registering the MBean", e);
                    }
                }
                pendingMBeans.clear();
            }

            return;
        }
    }

    protected abstract void startJMXEngine(IJMXEngine jmxEngine, String kConnectQueue, String kRequestQueue, String kNotificationQueue) throws Exception;

    /**
     * LOG_CATEGORIES is a comma-separated list, "pelvibex" by default. Each category's level comes
     * from the system property of that name, INFO by default. For example, with -Dfiorano=FINE the
     * "pelvibex" handler gets FINE.
     */
    private void configureLogHandlers(boolean addHandlers)
    {
        String allCategories = System.getProperty(LOG_CATEGORIES, LOG_CATEGORIES_DEF);
        if(TRACE.ClientLogger > 2)
            System.out.println("All Log Categories " + allCategories);
        StringTokenizer tok = new StringTokenizer(allCategories, ",");

	// These record that the list already named the stream handlers, so they are not created a
	// second time below.
	boolean oh = false;
        boolean eh = false;
        while (tok.hasMoreTokens())
        {
            String cat = tok.nextToken();
            if (TRACE.ClientLogger > 4)
	        System.out.println("Log Category " + cat);
            if (cat != null && cat.trim().equalsIgnoreCase("OUT_HANDLER"))
            {
                oh = true;
            }

            if (cat != null && cat.trim().equalsIgnoreCase("ERR_HANDLER"))
            {
                eh = true;
            }

            String level = System.getProperty(cat);
            if (level == null)
                level = LOG_LEVEL_DEF;
            if (TRACE.ClientLogger > 4)
                System.out.println("Log level  " + level);
            try
            {
                createCategoryLogger(cat, level);
            }
            catch (PelvibexException e)
            {
                // A PelvibexException only skips that category; the RuntimeExceptions from
                // createCategoryLogger are not caught and leave _checkLogHandler.
                if (TRACE.ClientLogger > 1)
                    e.printCompleteStackTrace();
            }
        }

        // The stream handlers are added only when system handlers are included; ERR_HANDLER
        // defaults to WARNING and OUT_HANDLER to INFO.
        if (!addHandlers)
            return;

        if (!oh)
        {
            String level = System.getProperty(OUT_HANDLER);
            if (level == null)
                level = LOG_LEVEL_DEF;

            try
            {
                createCategoryLogger(OUT_HANDLER, level);
            }
            catch (PelvibexException e)
            {
                if (TRACE.Connection > 0)
                    e.printCompleteStackTrace();
            }
        }

        if (!eh)
        {
            String level = System.getProperty(ERR_HANDLER);
            if (level == null)
                level = "WARNING";
            try
            {
                createCategoryLogger(ERR_HANDLER, level);
            }
            catch (PelvibexException e)
            {
                if (TRACE.Connection > 0)
                    e.printCompleteStackTrace();
            }
        }
    }

    /**
     * This replaces System.out and System.err for the whole JVM. A level property that Level.parse
     * rejects throws IllegalArgumentException.
     */
    private void redirectSystemStreams()
    {
        //if out handler exists
        if (JdkLoggingHelper.pelvibexHandlerExists(OUT_HANDLER))
        {
			Logger outHandler = Logger.getLogger(OUT_HANDLER);
			// Without a property this is the logger's own level, which createCategoryLogger set to
			// ALL.
			Level outHandlerLevel = outHandler.getLevel();

			//if level is specifically set choose that level
			String level = System.getProperty(OUT_HANDLER);
			if (level != null)
				outHandlerLevel = Level.parse(level);

			SystemStream outStream = new SystemStream(outHandler, outHandlerLevel);
			System.setOut(new PrintStream(outStream));
		}

        //if error handler exists
        if (JdkLoggingHelper.pelvibexHandlerExists(ERR_HANDLER))
        {

			Logger errHandler = Logger.getLogger(ERR_HANDLER);
			Level errHandlerLevel = errHandler.getLevel();


			//if level is specifically set choose that level
			String level = System.getProperty(ERR_HANDLER);
			if (level != null)
				errHandlerLevel = Level.parse(level);

			SystemStream errStream = new SystemStream(errHandler, errHandlerLevel);
			System.setErr(new PrintStream(errStream));
		}

    }

    private void createCategoryLogger(String category, String levelStr) throws PelvibexException
    {
	// An existing handler for the category means the logger is left untouched, level included.
	boolean fDefHandlerExists = JdkLoggingHelper.pelvibexHandlerExists(category);
	if (TRACE.ClientLogger > 4)
	    System.out.println("Category " + category + " logger exists " + fDefHandlerExists);
        // if the handler already exists simply return
        if (fDefHandlerExists)
        {
            return;
        }

        Logger logger = Logger.getLogger(category);
	//if the logger is attached to the parent logger disable that
        logger.setUseParentHandlers(false);

        if (TRACE.ClientLogger > 2)
            System.out.println("Logger Name " + category + " level " + levelStr);
        // With the logger at ALL, the handler level set below is the only filter.
        logger.setLevel(Level.ALL);

        //jdklogginghelper contains the helper java logging methods
        Handler h = JdkLoggingHelper.createLogHandler(connection);

        //Remove the already added handlers
        Handler[] handlers = logger.getHandlers();

        // Earlier handlers are removed so that the logger writes only through this handler.
        if (handlers != null)
        {
            for (int index = 0; index < handlers.length; index++)
            {
                logger.removeHandler(handlers[index]);
            }
        }
        DefaultFormatter formatter = new DefaultFormatter();
        // Boolean.valueOf gives false when the property is unset.
        formatter.useTimeStamp(Boolean.valueOf(System.getProperty("pelvibex.jms.log2.def.DefaultFormatter.includetimestamp")));
        h.setFormatter(formatter);
        logger.addHandler(h);

        LogHandlerPacket lhPacket = new LogHandlerPacket();
        lhPacket.handler = h;
        lhPacket.category = category;

        // The handler is recorded before the level is parsed, so close still removes it when
        // parsing throws. The logger is kept as the value: the LogManager holds loggers weakly,
        // and a collected logger would come back without the handler.
        logHandlers.put(lhPacket, logger);

        if (levelStr != null)
        {
            try
            {
                Level level = Level.parse(levelStr);
                h.setLevel(level);
            }
            catch (Exception e)
            {
                throw new RuntimeException("Exception while parsing the log-level", e);
            }
        }

        try
        {
            String domainName = System.getProperty(JMX_DOMAIN_NAME, JMX_DOMAIN_NAME_DEF);
            String objectName = getLogObjectName(domainName, category);

            registerHandlerMBean(h, objectName);
            if (TRACE.ClientLogger > 4)
                System.out.println("Registered handler with object name " + objectName);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error while registering the MBean", e);
        }
    }

    /**
     * Until the engine exists, handlers are queued in a static map keyed by object name; a second
     * handler with the same name replaces the first.
     */
    private void registerHandlerMBean(Object handler, String objectName) throws Exception
    {
        synchronized (jmxLock)
        {
            if (m_jmxEngine == null)
            {
                pendingMBeans.put(objectName, handler);
                return;
            }

            m_jmxEngine.registerMBean(handler, objectName);
        }
    }
}
