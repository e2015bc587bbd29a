/*
 * Stores JMS administered objects (topics, queues and connection factories) in an LDAP directory
 * through a JNDI DirContext, plus an in-memory Hashtable for entries bound without LDAP. The
 * lifecycle order is setLogger, then configure (checkServiced requires the logger factory), then
 * create, which reads the config and opens the primary context, then start. bind, rebind,
 * destroy(String), lookup and elements run only in the started state, and each falls back to the
 * local table when LDAP has no entry. When a poll interval is configured, create makes sure a
 * marker topic exists and registers _onTimer, which probes that marker on each tick and then
 * reconnects to the primary or fails over to the backup server.
 */
package pelvibex.jms.nm.ldap4;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.LifeCycleConstants;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.component.lifecycle.Lifecycle;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;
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
import pelvibex.jms.nm.NmErrorCodes;
import pelvibex.jms.nm.ReplicationHelper;
import pelvibex.jms.nm.ldap4.config.NamingManagerConfig;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.nm.LdapAdminConnectionFactory;
import pelvibex.jms.services.nm.LdapConnectionFactory;
import pelvibex.jms.services.nm.LdapQueue;
import pelvibex.jms.services.nm.LdapQueueConnectionFactory;
import pelvibex.jms.services.nm.LdapTopic;
import pelvibex.jms.services.nm.LdapTopicConnectionFactory;
import pelvibex.jms.services.nm.LdapXAConnectionFactory;
import pelvibex.jms.services.nm.LdapXAQueueConnectionFactory;
import pelvibex.jms.services.nm.LdapXATopicConnectionFactory;
import pelvibex.jms.util.timer.ITimerCallback;
import pelvibex.jms.util.timer.ITimerService;
import pelvibex.jms.util.timer.JMSTimer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class
	NamingManagerImpl
		implements INamingManager, ITimerCallback, Lifecycle, LifeCycleConstants, LifeCycleErrorCodes, NmErrorCodes
{
	
	/**
	 * Supplies the JMSTimer used by registerPollTimer; it must be set before create() whenever the
	 * configured poll interval is positive, because registerPollTimer dereferences it directly.
	 */
	ITimerService m_timerService = null; 

	private IPelvibexLoggerFactory loggerFactory = null;
	private IPelvibexLogger logger = null;
	/**
	 * Set by configure(); create() and every getSystem*Name method read it, so configure must come
	 * first.
	 */
	private NamingManagerConfig config = null;

	/**
	 * Read from config in create(); a positive value turns on the marker entry and timer
	 * registration, and _onTimer hands it back to the timer on every tick.
	 */
	private long pollInterval;
	private String ldapProviderUrl = null;
	private String backupLdapProviderUrl = null;
	/**
	 * Local store for objects bound with useLdap false; keys are the upper-cased names and values
	 * are the objects as passed in, and isBound, lookup, destroy(String) and elements all consult
	 * it.
	 */
	private Hashtable localObjects;
	/**
	 * Derived from the provider URL in create() and used only in trace output.
	 */
	private String ldapHost;
	private String baseDn = null;
	private String backupBaseDn = null;
	private JMSTimer timer;
	/**
	 * JNDI environment for the server that context is meant to point at; _onTimer opens fresh
	 * primary connections from it, and swapBackupEnvironment exchanges it with backupEnv on
	 * failover.
	 */
	private Hashtable primaryEnv;
	/**
	 * Built in create() only when hasBackup is true, so it stays null otherwise.
	 */
	private Hashtable backupEnv;
	/**
	 * True only when the backup URL is non-null and non-empty; it gates building backupEnv and the
	 * failover branch in _onTimer.
	 */
	private boolean hasBackup = false;
	/**
	 * Counts consecutive failed marker probes in _onTimer; it is reset on a successful probe, a
	 * successful primary reconnect, or the start of a failover attempt.
	 */
	private int failureCount = 0;
	private int maxReconnectAttempts = 0;
	private String credentials;
	private String backupCredentials;
	private String principal;
	private String backupPrincipal;
	/**
	 * Directory context used by every LDAP call; _onTimer replaces it on reconnect or failover,
	 * and createFailoverObject swaps it briefly while binding the marker.
	 */
	private DirContext context = null;
	// lifecycle state: -1 not created, 6 created, 3 started, 0 stopped, 5 destroyed
	private int state = -1;
	    
	/**
	 * Builds only the local table; the logger, timer service and config are injected afterwards,
	 * before create().
	 */
	public NamingManagerImpl()
	{
		localObjects = new Hashtable();
	}
	
	/**
	 * Started is state 3; synchronized so the read agrees with the lifecycle methods that write
	 * state.
	 */
	public synchronized boolean isStarted()
	{
		return (state == 3);
	}

	/**
	 * Builds a DN from the configured queue base, e.g. name "Q1" with base "ou=queues,o=x" gives
	 * "cn=Q1,ou=queues,o=x"; the name is not upper-cased here.
	 */
	public String getSystemQueueName(String name)
	{
		return "cn=" + name + "," + config.getQueueBaseDN();		
	}

	public String getSystemTopicName(String name)
	{
		return "cn=" + name +"," + config.getTopicsBaseDn();
	}

	public String getSystemQueueCFName(String name)
	{
		return "cn=" + name +"," + config.getQueueCFBaseDn();		
	}

	public String getSystemTopicCFName(String name)
	{
		return "cn=" + name +"," + config.getTopicCFBaseDn();		
	}

	public String getSystemAdminCFName(String name)
	{
		return "cn=" + name +"," + config.getAdminCFBaseDn();		
	}

	public String getSystemUnifiedCFName(String name)
	{
		return "cn=" + name +"," + config.getUnifiedCFBaseDn();		
	}

	/**
	 * Replication is not offered by this implementation, so every call throws.
	 */
	public ReplicationHelper getReplicationHelper()
	{
		throw new UnsupportedOperationException("This Naming Manager does not support replication");
	}
	
	/**
     * Checks if an Administered Object is already bound in the Administered Object Store.
     *
     * @param  objName  Name of an Administered Object to be checked.
     *
     * @throws PelvibexException if any error occurs while searching the specified <code>objName</code>
     *         in the Administered Object Store.
     *
     * @return <code>true</code> if the specified Administered Object is already bound in the Administered
     *         Object Store. <code>false</code> otherwise.
     */
	public boolean isBound(String objName) throws PelvibexException
	{
		// The name is upper-cased for both the LDAP lookup and the local table. A
		// NameNotFoundException counts as absent and falls through to the local check, while any
		// other naming error is wrapped and thrown. isBound itself does not check the lifecycle
		// state.
		String lookupKey = objName.toUpperCase();
		Object obj = null;
		try
		{
			obj = context.lookup(lookupKey);
		}
		catch(NameNotFoundException ne)
		{
			logger.debug(ne);
		}
		catch(NamingException ne)
		{
			logger.debug(ne);
			throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR", "NamingManagerImpl.lookup.toBeFilled13", lookupKey, ne);
		}
		// An LDAP hit settles the answer; only when LDAP returned nothing does the local table
		// decide.
		if(obj == null)
			obj = localObjects.get(lookupKey);
		if(obj == null)
			return false;
		else
			return true;
    }
    

	/**
	 * Storing the factory marks the component as serviced, which is what checkServiced tests
	 * before configure accepts a config.
	 */
	public void setLogger(IPelvibexLoggerFactory loggerFactory)  throws PelvibexException
	{
		this.loggerFactory = loggerFactory;
		this.logger = loggerFactory.getLogger("Pelvibex.FMQ.Services.FmqNamingManagerServices");
	}
    
	public void setTimerService(ITimerService timerService)
	{
		m_timerService = timerService;
	}

	/**
	 * Requires setLogger to have run; a null config or any IConfig other than NamingManagerConfig
	 * is rejected before it is stored.
	 */
	public void configure(IConfig config) throws PelvibexException
	{
		checkServiced();
		if(config == null || !(config instanceof NamingManagerConfig))
		{
			throw new PelvibexException(NamingManagerImpl.class, "INVALID_CONFIG");
		}

		this.config = (NamingManagerConfig)config;
	}

	public void checkServiced() throws PelvibexException
	{
		// Only the logger factory is tested; the timer service is not part of this check.
		if(loggerFactory == null)
			throw new PelvibexException(NamingManagerImpl.class, "NOT_SERVICED");
	}

	public synchronized void create() throws PelvibexException
	{
		// Repeated create() calls are ignored once created; creation is allowed only from
		// never-created (-1) or destroyed (5), so a started or stopped component throws.
		if (state == 6)
			return;

		if (state != -1 && state != 5)
			throw new PelvibexException(NamingManagerImpl.class, "NOT_CREATABLE");

		ldapProviderUrl = config.getLdapProviderUrl();
		backupLdapProviderUrl = config.getBackupLdapProviderUrl();
		
		if(backupLdapProviderUrl != null && !backupLdapProviderUrl.equals(""))
			hasBackup = true;

		maxReconnectAttempts = config.getLdapPrimaryServerReconnectAttempts();
		
		ldapHost = ldapProviderUrl.substring(
			ldapProviderUrl.indexOf("//") + 2, ldapProviderUrl.lastIndexOf(":"));
		int portEnd = ldapProviderUrl.lastIndexOf("/");
		if(portEnd < ldapProviderUrl.lastIndexOf(":"))
			portEnd = ldapProviderUrl.length();
		String ldapPort = ldapProviderUrl.substring(
			ldapProviderUrl.lastIndexOf(":") + 1, portEnd);
		baseDn = config.getLdapBasedn();
		principal = config.getPrincipal();
		credentials = config.getCredentials();
		String fctory = config.getLdapInitialCtxFactory();
		try
		{
			// The environment is kept so _onTimer can open fresh connections later. If the context
			// cannot be opened, create throws with state still unchanged, so it can be called
			// again.
			primaryEnv = new Hashtable();
			primaryEnv.put(Context.INITIAL_CONTEXT_FACTORY,fctory);
			primaryEnv.put(Context.PROVIDER_URL, ldapProviderUrl);
			primaryEnv.put(Context.SECURITY_PRINCIPAL, principal);
			primaryEnv.put(Context.SECURITY_CREDENTIALS, credentials);

			context= new InitialDirContext(primaryEnv);
		}
		catch(NamingException e)
		{
			logger.debug(e);
			throw new PelvibexException(NamingManagerImpl.class, "ADMINISTERED_OBJECT_CREATION_ERROR", "NamingManagerImpl.start.toBeFilled1", e.getMessage());
		}

		// The backup environment is only prepared here; no backup connection is opened until
		// _onTimer fails over.
		if(hasBackup)
		{
			int backupPortEnd = backupLdapProviderUrl.lastIndexOf("/");
			if(backupPortEnd < backupLdapProviderUrl.lastIndexOf(":"))
				backupPortEnd = backupLdapProviderUrl.length();
			String ldapBackupPort = backupLdapProviderUrl.substring(
				backupLdapProviderUrl.lastIndexOf(":") + 1, backupPortEnd);
			backupBaseDn = config.getBackupLdapBasedn();
			backupPrincipal = config.getBackupPrincipal();
			backupCredentials = config.getBackupCredentials();
			String backupfctory = config.getBackupLdapInitialCtxFactory();

			backupEnv = new Hashtable();
			backupEnv.put(Context.INITIAL_CONTEXT_FACTORY,backupfctory);
			backupEnv.put(Context.PROVIDER_URL, backupLdapProviderUrl);
			backupEnv.put(Context.SECURITY_PRINCIPAL, backupPrincipal);
			backupEnv.put(Context.SECURITY_CREDENTIALS, backupCredentials);
		}

		// The state is set before the failover object is created. If that step throws, the state
		// is reset so that a later create() call retries it.
		state = 6;

		// A zero or negative interval skips the marker entry and polling entirely.
		pollInterval = config.getLdapPollInterval();
		if(pollInterval>0)
		{
			Object result = null;
			// try if already the failover topic has been created
			try
			{
				// Any naming error, including not found, leaves result null and leads to creating
				// the marker entry.
				result = context.lookup("cn=LDAPFailoverObject," + baseDn);
			}
			catch(NamingException e1)
			{
				logger.debug(e1);
			}
			if(result == null)
			{
				try
				{
					// A failed marker bind resets state to -1 below, so a later create() call
					// starts over instead of returning early on state 6.
					createFailoverObject(context, baseDn);
				}
				catch(PelvibexException fe)
				{
					logger.debug(fe);
					state = -1;
					throw new PelvibexException(NamingManagerImpl.class, "ADMINISTERED_OBJECT_CREATION_ERROR", "NamingManagerImpl.start.toBeFilled2", fe.getMessage());
				}
			}
			// registerPollTimer logs and swallows PelvibexException, so create can succeed without
			// a timer being registered.
			registerPollTimer(pollInterval);
		}

		logger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl.start.toBeFilled0");
		logger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl.start.toBeFilled1", ldapProviderUrl);
		logger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl.start.toBeFilled2", ldapHost);
		logger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl.start.toBeFilled3", ldapPort);
		logger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl.start.toBeFilled4", baseDn);		
	}

	public synchronized void start() throws PelvibexException
	{
		// Start is allowed from created (6) or stopped (0) and only changes state; checkStarted is
		// what makes this matter to the other methods.
		if (state == 3)
			return;

		if (state != 6 && state != 0)
			throw new PelvibexException(NamingManagerImpl.class, "NOT_STARTABLE");

		state = 3;
	}

	public synchronized void stop() throws PelvibexException
	{
		// Stop is allowed only from started; it leaves the context and timer registration as they
		// are and only makes checkStarted refuse operations.
		if (state == 0)
			return;

		if (state != 3)
			throw new PelvibexException(NamingManagerImpl.class, "NOT_STOPPABLE");

		state = 0;
	}

	public synchronized void destroy()
	{
		// Any state may be destroyed. The state is set first so a repeat call returns at once, and
		// the marker entry under the current baseDn is removed. A failed unbind is only logged.
		if (state == 5)
			return;

		state = 5;

		try
		{
			context.unbind("cn=LDAPFailoverObject," + baseDn);
		}
		catch(NamingException e)
		{
			logger.error(NamingManagerImpl.class, "error.NamingManagerImpl.stop.toBeFilled5", e.getMessage());
			logger.debug(e);
		}
	}

	public synchronized void checkStarted() throws PelvibexException
	{
		// Guard for every operation that touches bindings; it passes only in state 3.
		if(state != 3)
			throw new PelvibexException(NamingManagerImpl.class, "NOT_STARTED");
	}
	
    /**	
   	* Binds the object if <code>objName</code> is not bound yet: in LDAP when <code>useLdap</code>
   	* is true, otherwise in the local store.
   	* @see #bind(String objName, Object obj)
   	* @throws	<CODE>PelvibexException</CODE>
   	*		- if an administered object with the specified JNDI name already exists.
  	 */	
	public boolean bind(String objName, Object obj, boolean useLdap) throws PelvibexException
	{
		// The duplicate check covers both LDAP and the local table, whichever store the object is
		// then placed in, so a name already in either store blocks a bind to the other.
		if(!isBound(objName))
		{
			if (useLdap)
				return bind(objName, obj);
			return putLocal(objName, obj);
		}
		else
		{
            throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR", "NamingManagerImpl.bind.toBeFilled7");
         }
	}

	/**
	Registers an Administered Object with the Naming Manager. This method binds the
	JMS administered object with a specified JNDI name.
	<p>
	If a JMS administered object is already bound with
	the specifed JNDI name, the method throws an exception.
	<p>

	@return <code>true</code>
	@param	objName
			A JNDI name identifying the administered object which is to be bound
	@param	obj
			JMS Administered Object which is to be bound.

	@throws	<CODE>PelvibexException</CODE>
		- if an administered object with the specified JNDI name already exists.

	@throws	<CODE>PelvibexException</CODE>
		- if any exception occurs during registering the object.

	@throws	<CODE>PelvibexException</CODE>
		- if an illegal JMS administered object is passed as a parameter.

	@see #rebind(String objName, Object obj, boolean useLdap)
	*/
	public synchronized boolean bind(String objName, Object obj) throws PelvibexException
	{
		// Requires started. Topics and queues are bound under the name their LdapTopic/LdapQueue
		// wrapper reports, while connection factories are bound under the upper-cased objName.
		checkStarted();

		String name = objName;
		if(name == null || obj == null)
			throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR", "NamingManagerImpl.bind.toBeFilled3", objName, obj);
		// Anything that is not a JMSMetaData fails here with a ClassCastException rather than a
		// PelvibexException.
		JMSMetaData jObj = (JMSMetaData)obj;
		// Example: "cn=MyCF,ou=cf" becomes "CN=MYCF,OU=CF", the same key isBound and putLocal use.
		String lookupKey = name.toUpperCase();
		logger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl.bind.toBeFilled6", lookupKey, jObj);
		
		if( null == lookupKey)
		{
			throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR", "NamingManagerImpl.bind.toBeFilled4", lookupKey);
		}

		if(jObj instanceof TopicMetaData)
			bindTopic(new LdapTopic((TopicMetaData)jObj));
		else if(jObj instanceof QueueMetaData)
			bindQueue(new LdapQueue((QueueMetaData)jObj));
		else if(jObj instanceof ConnectionFactoryMetaData)
			bindConnectionFactory(lookupKey,jObj);
		else
			throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR", "NamingManagerImpl.bind.toBeFilled6");

		return true;
	}

	/**
	Registers an Administered Object with the Naming Manager. This method behaves identically to
	<CODE>bind(String objName, Object obj).</CODE> except that, if a JMS administered object is already bound
	with the specifed JNDI name, the method replaces the existing object with the new one. In other words, the binding
	with objName to the new object is rebound.
	@return <code>true</code>
	@param	objName
			A JNDI name identifying the administered object which is to be bound
	@param	obj
			JMS admninstered object which is to be bound
	@throws	<CODE>PelvibexException</CODE>
			if any exception occurs during registering the object.
	@see	#bind(String objName, Object obj)
	*/
	public boolean rebind(String objName, Object obj, boolean useLdap)	throws PelvibexException
	{
		// An existing binding is removed through destroy(String), which requires the started state
		// and removes a local entry first if one matches. The new object then goes through the
		// same duplicate check as a plain bind.
		if(isBound(objName))
		{
			destroy(objName);
		}
			return bind(objName, obj, useLdap);
	}

	/**
	Unregisters an administered object from the Naming Manager.
	Returns <code>true</code> if the object is deleted successfully.
	<p>
	This method does not destroy the actual destination on behalf of
	queue or a topic.
	<p>

	@return <code>true</code> if an object is deleted successfully.
	@param	objName
			A JNDI name identifying the administered object which is to be deleted.

	@throws	<CODE>PelvibexException</CODE>
		- if any exception occurs during unbinding the object.
	*/
	public synchronized boolean destroy(String objName) throws PelvibexException
	{
		// A local entry takes priority, so a name present both locally and in LDAP needs two calls
		// to remove both.
		checkStarted();

		if(objName == null)
			throw new PelvibexException(NamingManagerImpl.class, "ADMINISTERED_OBJECT_NULL", "NamingManagerImpl.destroy.toBeFilled7");

		// Local entries are removed first, and a name found locally is never unbound from LDAP.
		// Keys are upper-case, so objName is upper-cased for a local entry to match.
		if(localObjects.remove(objName.toUpperCase()) != null)
			return true;
		try
		{
			// The LDAP unbind uses objName exactly as passed, not upper-cased.
			context.unbind(objName);
			logger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl.destroy.toBeFilled7", objName);
		}
		catch(NamingException e)
		{
			logger.error(NamingManagerImpl.class, "NamingManagerImpl.destroy.toBeFilled9", objName, e.getMessage());
			logger.debug(e);
			throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR", "NamingManagerImpl.destroy.toBeFilled9", objName, e.getMessage());
		}

		return true;
	}

	/**
	Retrieves an administered object from the Naming Manager.
	Returns null if no such administered object can be found.

	@return object that is found
	@param	objName
			A JNDI name identifying the administered object which is to be looked up.

	@throws	<CODE>PelvibexException</CODE>
		- if any exception occurs during looking up for the object.
	*/
	public synchronized Object lookup(String objName) throws PelvibexException
	{
		// LDAP is tried first with objName as given. If it returns null or throws
		// NameNotFoundException, the local table is read with the upper-cased name; any other
		// naming error is wrapped. LDAP hits are unwrapped to their metadata, while local hits are
		// returned as stored.
		checkStarted();

		JMSMetaData jObj = null;
		if(objName == null)
			throw new PelvibexException(NamingManagerImpl.class, "ADMINISTERED_OBJECT_NULL", "NamingManagerImpl.lookup.toBeFilled10");
		try
		{
			Object obj = context.lookup(objName);
			if(obj == null)
			{
				// putLocal stores keys upper-cased, so objName is upper-cased here too.
				obj = localObjects.get(objName.toUpperCase());
				if( obj == null)
				{
                   	logger.info(NamingManagerImpl.class,"NamingManagerImpl.lookup.toBeFilled02",
	                                                objName);
                	return null;
				}
				return obj;
			}

			// XATopicConnectionFactory and XAQueueConnectionFactory extend both
			// XAConnectionFactory and the plain topic or queue factory interface in the JMS API,
			// so the XA tests must come before the plain ones and before the XAConnectionFactory
			// test. Otherwise an XA factory would be cast to the wrong wrapper class.
			if(obj instanceof Topic)
				jObj = ((LdapTopic)obj).getMetaData();
			else if(obj instanceof Queue)
				jObj = ((LdapQueue)obj).getMetaData();
			else if(obj instanceof XATopicConnectionFactory)
				jObj = ((LdapXATopicConnectionFactory)obj).getMetaData();
			else if(obj instanceof TopicConnectionFactory)
				jObj = ((LdapTopicConnectionFactory)obj).getMetaData();
			else if(obj instanceof XAQueueConnectionFactory)
				jObj = ((LdapXAQueueConnectionFactory)obj).getMetaData();
			else if(obj instanceof QueueConnectionFactory)
				jObj = ((LdapQueueConnectionFactory)obj).getMetaData();
			else if(obj instanceof LdapAdminConnectionFactory)
				jObj = ((LdapAdminConnectionFactory)obj).getMetaData();
			else if(obj instanceof XAConnectionFactory)
				jObj = ((LdapXAConnectionFactory)obj).getMetaData();
			else if(obj instanceof LdapConnectionFactory)
                		jObj = ((LdapConnectionFactory)obj).getMetaData();
			else
				throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR", "NamingManagerImpl.lookup.toBeFilled12", objName);

			logger.trace(NamingManagerImpl.class,"trace.NamingManagerImpl.lookup.toBeFilled8",jObj);
			return jObj;
		}
		catch(NameNotFoundException e)
		{
			logger.debug(e);
			// A missing LDAP name gives the local entry, or null when there is none, rather than
			// an exception.
			return localObjects.get(objName.toUpperCase());
		}
		catch(NamingException e)
		{
			logger.debug(e);
			throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR", "NamingManagerImpl.lookup.toBeFilled13", objName, e);
		}
	}

	/**
	Returns an enumeration of the Administered Objects bound in LDAP and in the local store.
	*/
	public synchronized Enumeration elements() throws PelvibexException
	{
		// Searches the whole subtree under the current baseDn, which after failover is the backup
		// base. Each hit's "name" attribute is resolved again through lookup to get its metadata,
		// then every local value is appended, so LDAP results come first.
		checkStarted();
		Vector results = new Vector();
		try
		{
			// Each of the nine javaClassName values matches one that bindTopic, bindQueue or
			// bindConnectionFactory writes. The marker entry is bound as javax.jms.Topic, so it is
			// returned too.
			String filter = "(|(javaClassName=javax.jms.Topic)(javaClassName=javax.jms.Queue)(javaClassName=javax.jms.TopicConnectionFactory)(javaClassName=javax.jms.XATopicConnectionFactory)(javaClassName=javax.jms.QueueConnectionFactory)(javaClassName=javax.jms.XAQueueConnectionFactory)(javaClassName=LdapAdminConnectionFactory)(javaClassName=javax.jms.ConnectionFactory)(javaClassName=javax.jms.XAConnectionFactory))";
			SearchControls ctrl = new SearchControls();
			ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration en = context.search(baseDn, filter, null, ctrl);
			JMSMetaData jObj;
			while(en.hasMore())
			{
				SearchResult res = (SearchResult)en.next();
				Attributes atts = res.getAttributes();
				Attribute at0 = atts.get("name");
				String objName = (String)at0.get();
				// The nested lookup re-enters this object's monitor, which Java allows; it also
				// reapplies the LDAP-then-local fallback for each name.
				jObj = (JMSMetaData)lookup( objName );
				if(jObj != null)
					results.addElement(jObj);
			}

			Enumeration localElements = localObjects.elements();
			while( localElements.hasMoreElements() )
			{
				jObj = (JMSMetaData)localElements.nextElement();
            
				if(jObj!=null)
					results.addElement(jObj);
			}            

			return results.elements();
		}
		catch(NamingException e)
		{
			logger.error(NamingManagerImpl.class, "NamingManagerImpl.elements.toBeFilled15", e.getMessage());
			logger.debug(e);
			throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR", "NamingManagerImpl.elements.toBeFilled15", e.getMessage());
		}
	}
	
	/**
	 * Same two-pass walk as elements(), restricted to one type. The byte selects the LDAP filter,
	 * and local entries are kept when their getType() equals the same byte.
	 */
	public synchronized Enumeration elements(byte type)	throws PelvibexException
	{

        
		checkStarted(); 
		Vector results =new Vector();
		try
		{
			String filter = null;
			// Each case maps to the javaClassName written for that kind of object in the bind
			// helpers; a type with no case leaves filter null.
			switch(type)
			{
			case IPelvibexConstants.NAMED_TOPIC :
			filter = "javaClassName=javax.jms.Topic";
			break;
			case IPelvibexConstants.NAMED_QUEUE :
			filter = "javaClassName=javax.jms.Queue";
			break;
			case IPelvibexConstants.NAMED_TOPIC_CONNECTION_FACTORY :
			filter = "javaClassName=javax.jms.TopicConnectionFactory";
			break;
			case IPelvibexConstants.NAMED_QUEUE_CONNECTION_FACTORY :
			filter = "javaClassName=javax.jms.QueueConnectionFactory";
			break;
			case IPelvibexConstants.NAMED_ADMIN_CONNECTION_FACTORY :
			filter = "javaClassName=LdapAdminConnectionFactory";
			break;
			case IPelvibexConstants.NAMED_COMMON_CONNECTION_FACTORY :
		    filter = "javaClassName=javax.jms.ConnectionFactory";
		    break;
		    case IPelvibexConstants.NAMED_XA_QUEUE_CONNECTION_FACTORY :
		    filter = "javaClassName=javax.jms.XAQueueConnectionFactory";
		    break;
		    case IPelvibexConstants.NAMED_XA_TOPIC_CONNECTION_FACTORY :
		    filter = "javaClassName=javax.jms.XATopicConnectionFactory";
		    break;
		    case IPelvibexConstants.NAMED_XA_COMMON_CONNECTION_FACTORY :
		    filter = "javaClassName=javax.jms.XAConnectionFactory";
		    break;
			}

			SearchControls ctrl = new SearchControls();
			ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration en = context.search(baseDn, filter, null, ctrl);
			JMSMetaData jObj;
			String objName;
			while(en.hasMore())
			{
				SearchResult res = (SearchResult)en.next();
				Attributes atts = res.getAttributes();
				Attribute at0 = atts.get("name");
				objName = (String)at0.get();
				jObj = (JMSMetaData)lookup( objName );
				if(jObj != null)
					results.addElement(jObj);
			} 
        
			JMSMetaData checkJObj;
   
			Enumeration localElements = localObjects.elements();
            
			while( localElements.hasMoreElements() )
			{
				checkJObj = (JMSMetaData)localElements.nextElement(); 
				// The local values are cast to JMSMetaData, so every object stored through
				// putLocal is expected to be one.
				if( checkJObj.getType() == type )
				results.addElement(checkJObj);
			}

			return results.elements();
		}
		catch(NamingException e)
		{
			logger.error(NamingManagerImpl.class, "NamingManagerImpl.elements.toBeFilled17", e.getMessage());
			logger.debug(e);
			throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR", "NamingManagerImpl.elements.toBeFilled17", e.getMessage());
		}
	}

	/**
	This is a trigger for handling timer
	*/
	public synchronized long _onTimer()
	{
		// Synchronized so the context swap cannot interleave with bind, lookup or elements. A
		// successful marker probe resets the failure count. After a failure, a new primary
		// connection is tried until the count exceeds maxReconnectAttempts; past that, and only if
		// a backup exists, the code switches servers.
		try
		{
			context.lookup("cn=LDAPFailoverObject," + baseDn );
			failureCount = 0;
			logger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl._onTimer.toBeFilled9");
		}
		catch(NamingException ne)
		{
			failureCount++;
			// Example with maxReconnectAttempts 2: failed ticks one and two each try a new primary
			// connection; on the third failure the count is 3 > 2, so the backup is tried. The
			// count is zeroed first, so a failed switch starts counting again.
			if(hasBackup && failureCount > maxReconnectAttempts)
			{
				failureCount = 0;
				try
				{
					logger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl._onTimer.toBeFilled12");

					// The backup must hold a marker entry for later probes to succeed, so one is
					// created there when the lookup finds none.
					DirContext conn = new InitialDirContext(backupEnv);
					Object result = null;
					try
					{
						result = conn.lookup("cn=LDAPFailoverObject," + backupBaseDn);
					}
					catch(NamingException e)
					{
						logger.debug(e);
					}
					if(result == null)
					{
						try
						{
							createFailoverObject(conn, backupBaseDn);
						}
						catch(PelvibexException fe)
						{
							// The new connection is closed before rethrowing, so a failed switch
							// leaves the old context in place.
							closeContext(conn);
							throw fe;
						}
					}

					context = conn;
					// Swapping the environments and base DNs makes later probes, searches,
					// reconnects and destroy() target the backup, and a later failover goes back
					// to the former primary.
					swapBackupEnvironment();
					logger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl._onTimer.toBeFilled13");
				}
				catch(NamingException e)
				{
					logger.debug(NamingManagerImpl.class, "trace.NamingManagerImpl._onTimer.toBeFilled14", e);

				}
				catch(PelvibexException fe)
				{
					logger.debug(NamingManagerImpl.class, "trace.NamingManagerImpl._onTimer.toBeFilled15", fe);

				}
			}
			else // use Primary server
			{
				try
				{
					// The new primary connection is adopted only after the marker lookup succeeds
					// on it. On failure it is closed, and failureCount keeps its incremented value
					// toward the failover threshold.
					DirContext conn = new InitialDirContext(primaryEnv);
					try
					{
						conn.lookup("cn=LDAPFailoverObject," + baseDn);
					}
					catch(NamingException le)
					{
						closeContext(conn);
						throw le;
					}
					closeContext(context);
					context = conn;
					failureCount = 0;
					logger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl._onTimer.toBeFilled10");

				}
				catch(NamingException e)
				{
					logger.debug(NamingManagerImpl.class, "trace.NamingManagerImpl._onTimer.toBeFilled11", e);
				}
			}
		}
		// The timer receives the configured interval on every path, whether the probe succeeded or
		// not.
		return pollInterval;
	}

	/***************************************** Internal utilities ***********************************************/
	
	private boolean putLocal( String name, Object obj )  throws PelvibexException
	{
		// Rejects null arguments and an existing upper-cased key, so a second putLocal for "q1"
		// after "Q1" fails even when the caller skipped isBound.
		logger.trace(NamingManagerImpl.class, "NamingManagerImpl.bind.toBeFilled02", name, obj);
		if(name == null || obj == null)
		{
			throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR" );
		}
		

		String lookupKey = name.toUpperCase();
		Object jObj = null;
		if( (jObj = localObjects.get( lookupKey )) != null )
		{
			throw new PelvibexException(NamingManagerImpl.class, "ADMINISTERED_OBJECT_ALREADY_EXIST" );
		}

		localObjects.put( lookupKey, obj );
		return true;
	}

	/**
	 * Close errors are only logged, so callers can release a context while already handling
	 * another failure.
	 */
	private void closeContext(DirContext ctx)
	{
		try
		{
			ctx.close();
		}
		catch(NamingException e)
		{
			logger.debug(e);
		}
	}

	/**
	 * bindTopic always writes through the context field, so the target connection is installed
	 * there for the bind and restored in finally even when it throws. Both callers hold this
	 * object's lock, so no other method sees the swapped value.
	 */
	private void createFailoverObject(DirContext conn, String basedn) throws PelvibexException
	{
		TopicMetaData tmd = new TopicMetaData();
		tmd.setName("cn=LDAPFailoverObject," + basedn);
		tmd.setDescription("MQ server LDAPFailover Topic");
		LdapTopic topic = new LdapTopic(tmd);			

		DirContext oldContext = context;
		context = conn;
		try
		{
			bindTopic(topic);
		}
		finally
		{
			context = oldContext;			
		}
	}

	/**
	 * The cn attribute is the text between the first '=' and the first ','. For example,
	 * "cn=LDAPFailoverObject,o=base" gives "LDAPFailoverObject". A name with no ',' makes
	 * substring throw StringIndexOutOfBoundsException, which is not caught here. The javaClassName
	 * value is what the elements filters search for.
	 */
	private void bindTopic(javax.jms.Topic topic) throws PelvibexException
	{
		try
		{
			BasicAttribute at0,at1,at2,at3;
			BasicAttributes attributes = new BasicAttributes(true);
			at0 = new BasicAttribute("objectclass");
			at0.add("top");
			at0.add("extensibleObject");
			attributes.put(at0);
			at1 = new BasicAttribute("cn");
			String name = topic.getTopicName();
			at1.add(name.substring(name.indexOf("=")+1,name.indexOf(",")));
			attributes.put(at1);
			at2 = new BasicAttribute("name");
			at2.add(topic.getTopicName());
			attributes.put(at2);
			at3 = new BasicAttribute("javaClassName");
			at3.add("javax.jms.Topic");
			attributes.put(at3);

			context.bind(topic.getTopicName(),topic, attributes);

			logger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl._bindTopic.toBeFilled16", topic);

		}
		catch(NamingException ne)
		{
			// Every NamingException from the bind, not only a name clash, is reported as
			// ADMINISTERED_OBJECT_ALREADY_EXIST.
			logger.error(NamingManagerImpl.class, "Object_already_exists", topic, ne.getMessage());
			logger.debug(ne);
			throw new PelvibexException(NamingManagerImpl.class, "ADMINISTERED_OBJECT_ALREADY_EXIST", "ObjectAlready Exist");
		}catch(JMSException je)
		{
			logger.error(NamingManagerImpl.class, "Object_could_not_be_created", topic, je.getMessage());
			logger.debug(je);
			throw new PelvibexException(NamingManagerImpl.class, "ADMINISTERED_OBJECT_CREATION_ERROR",je.getMessage(), je);
		}

	}
	/**
	 * Same attribute layout as bindTopic, with javaClassName javax.jms.Queue and the name taken
	 * from the queue wrapper.
	 */
	private void bindQueue(javax.jms.Queue queue) throws PelvibexException
	{
		try
		{
			BasicAttribute at0,at1,at2,at3;
			BasicAttributes attributes = new BasicAttributes(true);
			at0 = new BasicAttribute("objectclass");
			at0.add("top");
			at0.add("extensibleObject");
			attributes.put(at0);
			at1 = new BasicAttribute("cn");
			String name = queue.getQueueName();
			at1.add(name.substring(name.indexOf("=")+1,name.indexOf(",")));
			attributes.put(at1);
			at2 = new BasicAttribute("name");
			at2.add(queue.getQueueName());
			attributes.put(at2);
			at3 = new BasicAttribute("javaClassName");
			at3.add("javax.jms.Queue");
			attributes.put(at3);

			context.bind(queue.getQueueName(),queue, attributes);

			logger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl._bindQueue.toBeFilled17", queue);


		}catch(NamingException ne)
		{
			logger.error(NamingManagerImpl.class, "Object_already_exists", queue, ne.getMessage());
			logger.debug(ne);
			throw new PelvibexException(NamingManagerImpl.class, "ADMINISTERED_OBJECT_ALREADY_EXIST", ne);
		}catch(JMSException je)
		{
			logger.error(NamingManagerImpl.class, "Object_could_not_be_created", queue, je.getMessage());
			logger.debug(je);
			throw new PelvibexException(NamingManagerImpl.class, "ADMINISTERED_OBJECT_CREATION_ERROR", je);
		}

	}
	/**
	 * The name is the upper-cased key from bind, so "CN=MYCF,OU=CF" gives cn "MYCF". Each branch
	 * wraps the metadata in the Ldap factory class that lookup later unwraps, and records the
	 * javaClassName that elements filters on.
	 */
	private void bindConnectionFactory(String name, JMSMetaData obj)
		throws PelvibexException
	{
		try
		{
			BasicAttribute at0,at1,at2,at3;
			BasicAttributes attributes = new BasicAttributes(true);
			at0 = new BasicAttribute("objectclass");
			at0.add("top");
			at0.add("extensibleObject");
			attributes.put(at0);
			at1 = new BasicAttribute("cn");
			at1.add(name.substring(name.indexOf("=")+1,name.indexOf(",")));
			attributes.put(at1);
			at2 = new BasicAttribute("name");
			at2.add(name);
			attributes.put(at2);

			if(obj instanceof XATopicConnectionFactoryMetaData)
			{
				LdapXATopicConnectionFactory fact = 
					new LdapXATopicConnectionFactory((XATopicConnectionFactoryMetaData)obj);
				at3 = new BasicAttribute("javaClassName");
				at3.add("javax.jms.XATopicConnectionFactory");
				attributes.put(at3);

				context.bind(name,fact, attributes);
			}
			else if(obj instanceof TopicConnectionFactoryMetaData)
			{
				LdapTopicConnectionFactory fact = 
					new LdapTopicConnectionFactory((TopicConnectionFactoryMetaData)obj);
				at3 = new BasicAttribute("javaClassName");
				at3.add("javax.jms.TopicConnectionFactory");
				attributes.put(at3);

				context.bind(name,fact, attributes);
			}
			else if(obj instanceof XAQueueConnectionFactoryMetaData)
			{
				LdapXAQueueConnectionFactory fact = 
					new LdapXAQueueConnectionFactory((XAQueueConnectionFactoryMetaData)obj);
				at3 = new BasicAttribute("javaClassName");
				at3.add("javax.jms.XAQueueConnectionFactory");
				attributes.put(at3);

				context.bind(name,fact, attributes);
			}
			else if(obj instanceof QueueConnectionFactoryMetaData)
			{
				LdapQueueConnectionFactory fact = 
					new LdapQueueConnectionFactory((QueueConnectionFactoryMetaData)obj);
				at3 = new BasicAttribute("javaClassName");
				at3.add("javax.jms.QueueConnectionFactory");
				attributes.put(at3);

				context.bind(name,fact, attributes);
			}
			else if(obj instanceof AdminConnectionFactoryMetaData)
			{
				LdapAdminConnectionFactory fact = 
					new LdapAdminConnectionFactory((AdminConnectionFactoryMetaData)obj);
				at3 = new BasicAttribute("javaClassName");
				at3.add("LdapAdminConnectionFactory");
				attributes.put(at3);

				context.bind(name,fact, attributes);
			}
			else if(obj instanceof UnifiedXAConnectionFactoryMetaData)
			{
				LdapXAConnectionFactory fact =
					new LdapXAConnectionFactory((UnifiedXAConnectionFactoryMetaData)obj);
				at3 = new BasicAttribute("javaClassName");
				at3.add("javax.jms.XAConnectionFactory");
				attributes.put(at3);

				context.bind(name,fact, attributes);
			}
			else if(obj instanceof UnifiedConnectionFactoryMetaData)
			{
                		LdapConnectionFactory fact = 
					new LdapConnectionFactory((UnifiedConnectionFactoryMetaData)obj);
				at3 = new BasicAttribute("javaClassName");
				at3.add("javax.jms.ConnectionFactory");
				attributes.put(at3);

				context.bind(name,fact, attributes);
			}
			else
			{
                		// This PelvibexException is not a NamingException, so it passes the catch
                		// below unchanged.
                		throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR", "NamingManagerImpl._bindXCF.toBeFilled20");
			}

        		logger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl._bindXCF.toBeFilled18", obj);


		}
		catch(NamingException ne)
		{
			logger.error(NamingManagerImpl.class, "Object_already_exists", name, ne.getMessage());
			logger.debug(ne);
			throw new PelvibexException(NamingManagerImpl.class, "ADMINISTERED_OBJECT_ALREADY_EXIST");
		}
	}
	/**
	 * Keeps the obtained timer in a field and registers this object as the callback, so _onTimer
	 * runs at the given interval.
	 */
	private void registerPollTimer(long interval)
	{
		try
		{
			timer = m_timerService.getTimer();
			timer._registerTimer(interval, this);
		}
 		catch(PelvibexException fe)
		{
			logger.error(NamingManagerImpl.class, "Exception_occured", fe.getMessage());
			logger.debug(fe);
		}
	}

	private void swapBackupEnvironment()
	{
		// Exchanges environments and base DNs together, so primaryEnv and baseDn describe the
		// server that context now points at.
		Hashtable temp	= this.backupEnv;
		this.backupEnv	= this.primaryEnv;
		this.primaryEnv = temp;

		String tempBn		= this.backupBaseDn;
		this.backupBaseDn	= this.baseDn;
		this.baseDn			= tempBn;
	}
}
