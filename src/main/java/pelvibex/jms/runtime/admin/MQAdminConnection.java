package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ResourceNotStartedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.FMQAdvisoryMessage;
import pelvibex.jms.runtime.PelvibexConnection;
import pelvibex.jms.runtime.PelvibexConnectionProperties;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.jmx.IJMXEngine;
import pelvibex.jms.runtime.ping.PelvibexPinger;
import pelvibex.jms.services.admin.IAdminConnection;
import pelvibex.jms.services.admin.IDispatcherAdminService;
import pelvibex.jms.services.admin.ILdapMQAdminConnection;
import pelvibex.jms.services.admin.ILogAdminService;
import pelvibex.jms.services.admin.IMQAdminService;
import pelvibex.jms.services.admin.IMonitoringAdminService;
import pelvibex.jms.services.admin.INamingAdminService;
import pelvibex.jms.services.admin.IRealmAdminService;
import pelvibex.jms.services.admin.ISnooperAdminService;
import pelvibex.jms.services.admin.ITraceAdminService;
import pelvibex.jms.util.Util;

import java.util.Hashtable;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * This is the MQ Admin Connection class. This class provides
 * methods to obtain the Services that are running on the engine.
 *
 */
public class MQAdminConnection extends PelvibexConnection implements ILdapMQAdminConnection, RtlErrorCodes
{
    private ExceptionListener exceptionListener;

    boolean m_bIsClosed = false;
    MQTraceService trcService = null;
    MQLogService logService = null;
    MQNamingService namingService = null;
    MQRealmService realmService = null;
    MQAdminService adminService = null;
    MQSnooperService snooperService=null;
    MQMonitoringService monitoringService=null;
    MQDispatcherService dispatcherService=null;

    private final Object reconnectLock = new Object();

    /**
     * The MQAdminConnectionProxy for this connection.
     */
    private MQAdminConnectionProxy proxy;

    /**
     * The connection factory that was used to create this connection.
     */
    private MQAdminConnectionFactory connectionFactory;

    private PelvibexPinger pinger;

    /**
     * A negative value means unlimited attempts. ReconnectThread counts down from this value and
     * stops at zero, so -1 goes to -2, -3 and never reaches it. Zero makes no attempt and reports
     * failure at once. The constructor overwrites this from the factory metadata.
     */
    private int maxReconnectAttempts = -1;
    /**
     * Milliseconds to wait after each failed reconnect attempt; stopReconnectThread can cut a wait
     * short.
     */
    private long reconnectInterval = 1000;
    private boolean reconnecting = false;

/**
 * Order matters. The proxy and the factory metadata must be set before initAutoRevalidation and
 * shouldStartPinger read them. The proxy gets its owning connection only after the pinger has
 * started, and starting the pinger throws if it fails.
 */
MQAdminConnection(MQAdminConnectionFactory connectionFactory, IAdminConnection connectionProxy) throws PelvibexException
{
    super(connectionProxy);
    this.connectionFactory = connectionFactory;
    // The proxy passed in must be an MQAdminConnectionProxy, or this cast throws
    // ClassCastException.
    proxy = (MQAdminConnectionProxy) connectionProxy;

    m_connectionFactoryMetaData = this.connectionFactory.getMetaData();

    initAutoRevalidation();
    onConnect();
    maxReconnectAttempts = this.connectionFactory.getMetaData().getMaxAdminConnectionReconnectAttempts();
    reconnectInterval = this.connectionFactory.getMetaData().getAdminConnectionReconnectInterval();

    if (shouldStartPinger())
        startPinger();
    proxy.setOwningConnection(this);
}

public String getCurrentConnectURL() {
    return proxy.getPingConnection().getCurrentConnectURL();
}

/**
 * Returns the <code>MQTraceService</code> object which provides
 * access to the <code>Trace Service</code>.
 * @return MQTraceService <code>MQTraceService</code> object which provides
 * access to the <code>Trace Service</code>.
 * @exception PelvibexException if the service is not running,
 *  or if there are connection problems.
 */
public MQTraceService getMQTraceService()
    throws PelvibexException
{
    // Each service wrapper is built once and then cached until _close. revalidate refreshes the
    // cached wrappers in place instead of replacing them, so references callers already hold are
    // the ones that get refreshed.
    if (trcService == null)
    {
        ITraceAdminService traceProxy = proxy.getTracingManager();
        trcService = new MQTraceService(this, traceProxy);
        return trcService;
    }
    return trcService;
}

/**
 * Returns the <code>MQLogService</code> object which provides
 * access to the <code>Log Service</code>.
 * @return MQLogService <code>MQLogService</code> object which provides
 * access to the <code>Log Service</code>.
 * @exception PelvibexException if the service is not running or
 * if there are connection problems.
 */
public MQLogService getMQLogService()
    throws PelvibexException
{
    if (logService == null)
    {
        ILogAdminService logProxy = proxy.getLoggingManager();
        logService = new MQLogService(this, logProxy);
        return logService;
    }
    return logService;
}

/**
 * Returns the <code>MQNamingService</code> object which provides
 * access to the <code>Naming Service</code>.
 * @return MQNamingService <code>MQNamingService</code> object which provides
 * access to the <code>Naming Service</code>.
 * @exception PelvibexException if the service is not running or
 * if there are connection problems.
 */
public MQNamingService getMQNamingService()
    throws PelvibexException
{
    if (namingService == null)
    {
        INamingAdminService namingProxy = proxy.getNamingServiceManager();
        namingService = new MQNamingService(this,namingProxy);
        return namingService;
    }
    return namingService;
}

/**
 * Returns the <code>MQRealmService</code> object which provides
 * access to the <code>Realm Service</code>.
 * @return MQRealmService <code>MQRealmService</code> object which provides
 * access to the <code>Realm Service</code>.
 * @exception PelvibexException if the service is not running or
 * if there are connection problems.
 */
public MQRealmService getMQRealmService()
    throws PelvibexException
{
    if (realmService == null)
    {
        IRealmAdminService realmProxy = proxy.getRealmManager();
        realmService = new MQRealmService(this,realmProxy);
        return realmService;
    }
    return realmService;
}

/**
 * Returns the the <code>MQAdminService</code> that
 * can be used to perform admin activities on the server
 * @return <code>MQAdminService</code>
 * @exception <code>PelvibexException</code> in case of errors
 */
public MQAdminService
       getMQAdminService () throws PelvibexException {
    if(adminService == null)
    {
        IMQAdminService adminProxy = proxy.getMQAdminService();
        adminService = new MQAdminService(this, adminProxy);
        return adminService;
    }
    else
       return adminService;
}

/**
 * Returns the the <code>MQSnooperService</code>  that
 * can be used to perform snooping related queries
 * @return MQSnooperService
 * @exception <code>PelvibexException</code> in case of errors
 */
public MQSnooperService getMQSnooperService() throws PelvibexException
{
    if(snooperService == null)
    {
        ISnooperAdminService snooperProxy = proxy.getSnoopingManager();
        snooperService = new MQSnooperService(this, snooperProxy);
        return snooperService;
    }
    else
        return snooperService;
}

/**
 * Returns the the <code>MQMonitoringService</code>  that
 * can be used to perform monitoring queries
 * @return MQMonitoringService
 * @exception <code>PelvibexException</code> in case of errors
 */
public MQMonitoringService getMQMonitoringService() throws PelvibexException
{
    if(monitoringService == null)
    {
        IMonitoringAdminService monitoringProxy = proxy.getMonitoringServiceManager();
        monitoringService = new MQMonitoringService(this, monitoringProxy);
        return monitoringService;
    } 
     return monitoringService;
}

/**
 * Returns the the <code>MQDispatcherService</code>  that
 * can be used to perform dispatcher queries
 * @return MQDispatcherService
 * @exception <code>PelvibexException</code> in case of errors
 */
public MQDispatcherService getMQDispatcherService() throws PelvibexException {
    if (dispatcherService == null) {
        IDispatcherAdminService dispatcherProxy = proxy.getDispatcherManager();
        dispatcherService = new MQDispatcherService(this, dispatcherProxy);
        return dispatcherService;
    }
    return dispatcherService;
}


/**
 * Returns the connection properties of the JMS Server
 * @return Properties
 * @exception <code>PelvibexException</code> in case of errors
 */
public Hashtable getServerProperties() throws PelvibexException
{
    return proxy.getServerProperties();
}

/**
 * returns the connection factory that was used to create this connection
 */
public MQAdminConnectionFactory getParentConnectionFactory()
{
    return connectionFactory;
}

/**
 * Returns the current connection property
 * @see PelvibexConnectionProperties#isAutoRevalidationEnabled()
 * @see PelvibexConnectionProperties#isPingEnabled()
 */
public PelvibexConnectionProperties getConnectionProperties()
{
    // Falls back to default properties when there is no proxy.
    if(proxy != null)
    return proxy.m_connectionProps;
    return new PelvibexConnectionProperties();
}
public ExceptionListener getExceptionListener()
{
    return exceptionListener;
}

/**
 * Gets connect url
 */
@Override
public String getConnectUrl()
{
    return proxy != null ? proxy.getPingConnection().getCurrentConnectURL() : null;
}

/**
 * Sets the listener that is notified of exceptions on this connection.
 * @param exceptionListener <code>ExceptionListener</code>
 */
public void setExceptionListener(ExceptionListener exceptionListener)
{
    this.exceptionListener = exceptionListener;
}

	/**
	 * These return proxies from whichever proxy is current, so after revalidate swaps it they come
	 * from the new connection.
	 */
	public ITraceAdminService recreateTraceServiceProxy() throws PelvibexException
	{
		return proxy.getTracingManager();
	}

   public ILogAdminService recreateLogServiceProxy() throws PelvibexException
   {
	   return proxy.getLoggingManager();
   }

   public INamingAdminService recreateNameServiceProxy() throws PelvibexException
	{
		return proxy.getNamingServiceManager();
	}

	public IRealmAdminService recreateRealmServiceProxy() throws PelvibexException
	{
		return proxy.getRealmManager();
	}

	public IMQAdminService recreateAdminServiceProxy() throws PelvibexException
	{
		return proxy.getMQAdminService();
	}

	public ISnooperAdminService recreateSnooperServiceProxy() throws PelvibexException
	{
		return proxy.getSnoopingManager();
	}
    public IMonitoringAdminService recreateMonitoringServiceProxy() throws PelvibexException{
        return proxy.getMonitoringServiceManager();
    }

	public IDispatcherAdminService recreateDispatcherServiceProxy() throws PelvibexException{
		return proxy.getDispatcherManager();
	}

    /**
     * Closes the connection to the remote admin server
     */
    @Override
    public void close() throws UnsuccessfulOperationException, PelvibexException
    {
        try
        {
            super.close();
        }
        catch (JMSException e)
        {
            // A JMSException from the superclass close is rethrown as
            // UnsuccessfulOperationException.
            throw new UnsuccessfulOperationException("Error_while_closing_admin_connection", e);
        }
    }

/*
* Closes the connection to the remote admin server.
*/
@Override
public synchronized void _close() throws PelvibexException
{
    // Cached wrappers are dropped, so a later getter builds a new one instead of returning the old
    // one.
    trcService = null;
	logService = null;
	namingService = null;
	realmService = null;
	adminService = null;
    snooperService=null;
    monitoringService=null;
    dispatcherService = null;

    try
    {
        proxy.close();
    }
    finally
    {
        // Also when the close request failed: clears the reconnect flag and wakes the retry wait,
        // so the loop ends at its next check.
        stopReconnectThread();


        if (pinger != null)
        {
            pinger.stop();
            pinger = null;
        }
        m_bIsClosed = true;
    }
}

/**
 * Replaces the underlying connection with a new one from the factory, using the factory's stored
 * credentials, and revalidates every cached service.
 */
public void revalidate() throws PelvibexException
{
    onRevalidate();
    //stop the old pinger
    try
    {
        // A failure to stop the old pinger is only traced. The field is cleared either way, so
        // startPinger below creates a new pinger.
        if (pinger !=null)
            pinger.stop();
    }
    catch(Exception e)
    {
        if (TRACE.Revalidation > 0) e.printStackTrace();
    }

    pinger = null;

    // If this throws, the old pinger is already stopped and the old proxy stays in place.
    // ReconnectThread counts that as one failed attempt.
    MQAdminConnectionProxy newProxy = (MQAdminConnectionProxy) connectionFactory.reCreateConnection();
    synchronized (this) {
        if (m_bIsClosed) {
            newProxy.close();
            return;
        }
        proxy = newProxy;
    }

    proxy.setOwningConnection(this);

    if(trcService != null)
        trcService.revalidate();
    if(logService != null)
        logService.revalidate();
    if(namingService != null)
        namingService.revalidate();
    if(realmService != null)
        realmService.revalidate();
    if(adminService != null)
        adminService.revalidate();
    if(snooperService != null)
        snooperService.revalidate();
    if(monitoringService != null)
        monitoringService.revalidate();
    if(dispatcherService != null)
        dispatcherService.revalidate();
    // Auto-revalidation and pinging are decided again from the new proxy's connection properties.
    synchronized (this) {
        if (m_bIsClosed)
            return;
        initAutoRevalidation();
        onConnect();

        if (shouldStartPinger()) {
            startPinger();
        }
    }
}

/**
 * Retries revalidate until it succeeds, the attempt budget runs out, or stopReconnectThread clears
 * reconnecting. Example: with 3 attempts and an interval of 1000, three failures take at least
 * three seconds before onFailure.
 */
class ReconnectThread implements Runnable
{
    public void run()
    {
        int attemptCount = maxReconnectAttempts;
        while (reconnecting && attemptCount != 0) {
            try
            {
                revalidate();
                break;
            }
            catch (Exception e) {
              attemptCount--;
                try {
                    synchronized (reconnectLock) {
                        // Waiting on reconnectLock instead of sleeping lets stopReconnectThread
                        // wake this thread at once.
                        reconnectLock.wait(reconnectInterval);
                    }
                } catch (Exception e2) {
                    RuntimeException rtException = new RuntimeException("UnExpected exception occured");
                    rtException.initCause(e2);
                    throw rtException;
                }
            }
        }
        // Only an exhausted budget reports failure; success or a stop request does not.
        if (attemptCount==0)
            onFailure();
        reconnecting=false;
    }
}

@Override
public synchronized void startReconnectThread()
{
    // At most one reconnect thread runs. The flag is set before start, so a second call returns
    // here.
    if (reconnecting)
        return;
    Thread reconnectThread = new Thread(new ReconnectThread());
    reconnecting = true;
    reconnectThread.start();
}

public synchronized void stopReconnectThread()
{
    reconnecting= false;
    synchronized (reconnectLock) {
        reconnectLock.notify();
    }
}

    @Override
    public void onException(PelvibexException e)
    {
        if (exceptionListener != null)
            exceptionListener.onException(e);
    }

    @Override
    public void advisoryMessageNotification(FMQAdvisoryMessage message) {
        super.advisoryMessageNotification(message);
    }

    public synchronized void stopPinger() throws PelvibexException {
        if (pinger != null) {
            pinger.stop();
            pinger = null;
        }
    }

    @Override
    protected void startJMXEngine(IJMXEngine engine, String host, String port, String connectURL) throws UnsupportedOperationException {
        // Admin connections always refuse to start a JMX engine.
        throw new UnsupportedOperationException("Could not start the engine API not supported. ");
    }

    private Hashtable getCombinedProperties() throws PelvibexException {
        Hashtable props = new Hashtable();
        // 1. IC props
        Util.copyProperties( connectionFactory.getICEnvironment(), props );
        // 2. server props

        Util.copyProperties(getServerProperties(), props);
        return props;
    }

    private boolean shouldStartPinger() {
        return getConnectionProperties().isPingEnabled() && !m_connectionFactoryMetaData.isPingDisabled();
    }
    /**
     * The factory setting can only turn auto-revalidation off. "TRUE" in any case enables it only
     * if the connection properties also do, any other non-null value disables it, and null leaves
     * the choice to the connection properties.
     */
    private void initAutoRevalidation()
    {
        String autoRevalSetting = m_connectionFactoryMetaData.isAutoRevalidationEnabled();
        if(autoRevalSetting != null)
        {
            if (autoRevalSetting.equalsIgnoreCase("TRUE"))
            {
                m_bAutoRevalidationEnabled = true;
                if(!getConnectionProperties().isAutoRevalidationEnabled())
                    m_bAutoRevalidationEnabled = false;
            }
            else
                m_bAutoRevalidationEnabled = false;
        }
        else
        {
            m_bAutoRevalidationEnabled = getConnectionProperties().isAutoRevalidationEnabled();
        }
    }

    /**
     * Does nothing if a pinger already exists. Any Exception or Error while creating or starting
     * it becomes ResourceNotStartedException, which the constructor and revalidate pass on.
     */
    private synchronized void startPinger() throws ResourceNotStartedException, PelvibexException {
        if (pinger != null)
            return;
        try {
            pinger = new PelvibexPinger(proxy.getPinger(), this, getCombinedProperties(), m_nConnectionRevalidationCount);
            pinger.start();
        }
        catch (Exception e) {
            if(TRACE.Connection > 1) e.printStackTrace();
            throw new ResourceNotStartedException(MQAdminConnection.class, "PINGER_NOT_STARTED", "startConnectionPinger_call_failed,Exception_occurred.", e);
        }
        catch (Throwable t)
        {
            if(TRACE.Connection > 0) t.printStackTrace();
            throw new ResourceNotStartedException(MQAdminConnection.class,"PINGER_NOT_STARTED", "startConnectionPinger_call_failed,Throwable_occurred.", t);
        }
    }
}
