package pelvibex.jms.rtl;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.InvalidClassNameException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.IFMQSecurityManager;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.util.Converter;

import java.net.InetAddress;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Keeps proxy, server and security settings and builds a JNDI InitialContext from them on bind.
 * Lookup works only between a successful bind and dispose.
 */
public class PelvibexAppletInitialContext implements RtlErrorCodes {
  public static final int DEFAULT_PORT = 1856;

  public InetAddress m_localHost;
  public String m_strLocalHost;
  public boolean m_bInitialized = false;
  public IFMQSecurityManager m_serverSecurityManager;

  public InetAddress m_clientProxyAddress;
  public int m_clientProxyPort;

  public InetAddress m_serverProxyAddress;
  public int m_serverProxyPort;

  public InetAddress m_connectedServerAddress;
  public int m_connectedServerPort;

  private InitialContext initialContext =null;
  private boolean useHttp= false;

  /**
   * default constructor
   */
  public PelvibexAppletInitialContext(){

  }

  /**
  *constructor to initialise the security manager(if any) to the value specified at creation time
  */
  public PelvibexAppletInitialContext(IFMQSecurityManager securityManager){
    this.m_serverSecurityManager = securityManager;
  }

   /**
   * takes the security manager, client proxy address, client proxy port,
   * server proxy address and server proxy port, which are used when binding the context.
   * Throws if neither proxy address is given or a port is out of range.
   */
  public PelvibexAppletInitialContext
  (IFMQSecurityManager securityManager, InetAddress clientProxyAddress, int clientProxyPort, InetAddress serverProxyAddress, int serverProxyPort)
  throws PelvibexException{
    //the arguments are invalid if neither proxy address is given or either port is above 9999
    if(((clientProxyAddress == null)&&(serverProxyAddress == null))
       ||(clientProxyPort > 9999)||(serverProxyPort > 9999)){
         throw new InvalidArgumentException
      (PelvibexAppletInitialContext.class, "INVALID_ARGUMENTS_ERROR",
       "Failed_to_initialize_the_InitialContext_object,either_of_the_arguments_is_null");
    }

    this.m_serverSecurityManager = securityManager;
    this.m_clientProxyAddress = clientProxyAddress;
    this.m_clientProxyPort = clientProxyPort;
    this.m_serverProxyAddress  = serverProxyAddress;
    this.m_serverProxyPort  = serverProxyPort;
  }


    /**
   * takes the security manager, client proxy address and client proxy port,
   * which are used when binding the context.
   * Throws if the client proxy address is missing or the port is out of range.
   */
  public PelvibexAppletInitialContext
  (IFMQSecurityManager securityManager, InetAddress clientProxyAddress, int clientProxyPort)
  throws PelvibexException{
    /*
    *the arguments are invalid if the client proxy address is not given or the port is outside 0..9999
    */

    if(((clientProxyAddress == null))
       ||((clientProxyPort > 9999) ||(clientProxyPort <0))){
         throw new InvalidArgumentException
      (PelvibexAppletInitialContext.class, "INVALID_ARGUMENTS_ERROR",
       "Failed_to_initialize_the_InitialContext_object,either_of_the_arguments_is_null");
    }

    this.m_serverSecurityManager = securityManager;
    this.m_clientProxyAddress = clientProxyAddress;
    this.m_clientProxyPort = clientProxyPort;

  }




  /**
   * returns the local inetaddress for the client
   */
  public InetAddress getDefaultHost() {
	  // The local host is resolved lazily on first use; this returns null if resolution failed.
	  ensureInitialized();
        return(m_localHost);
  }

  /**
   * default port for a pelvibex server
   */
  public int getDefaultPort(){
    return DEFAULT_PORT;
  }

 /**
  * get the security manager for this intial context
  */
  public synchronized IFMQSecurityManager getSecurityManager() {
	  return m_serverSecurityManager;
  }

	/** returns the proxy client inet-address configured for this context */	
	public InetAddress getClientProxyInetAddress(){
		return m_clientProxyAddress;
	}


	/** returns the proxy client port configured for this context */
	public int getClientProxyPort() {
		return m_clientProxyPort;
	}

	/** returns the proxy server inet-address configured for this context */
	public InetAddress getServerProxyAddress() {
		return m_serverProxyAddress ;
	}

	/** returns the proxy server port configured for this context */
	public int getServerProxyPort() {
		return m_serverProxyPort;
	}

	/** returns the server inet-eaddress configured for this context */
	public InetAddress getServerAddress() {
		return m_connectedServerAddress;
	}

	 /** returns the server port configured for this context */
	public int getServerPort() {
		return m_connectedServerPort;
	}

	/**
   * set the security manager for this intial context <b>Dynamically</b><br>
   * throws if a security manager has already been set <br>
   * the context has to be bound again for the security manager to come into effect <br>
   */
  public synchronized void setSecurityManager(IFMQSecurityManager securityManager)
  throws JMSException{
    // A security manager can be set only once. Passing null while none is set leaves it unset, so
    // a later call can still set one.
    if( m_serverSecurityManager != null ){
      throw new IllegalOperationException(PelvibexAppletInitialContext.class,"SECURITY_EXCEPTION_ERROR",
      "ServerSecurityManager_is_already_on,can't_set_it_again_with::_", securityManager.getClass().getName());
    }
    m_serverSecurityManager = securityManager;
  }

  /**
   * lookup for the specified object based on the name specified
   */
  public Object lookup(String lookupStr)
  throws IllegalOperationException, InvalidArgumentException, PelvibexException {
    // Lookup before any bind, or after dispose, throws instead of reaching JNDI.
    if(initialContext == null){
      throw new IllegalOperationException(PelvibexAppletInitialContext.class,"UNBOUND_CONTEXT_ERROR",
      "Lookup_call_failed_for_context:_",lookupStr);
    }
    Object lookupObject = null;
    try{
      lookupObject = initialContext.lookup(lookupStr);
    }
    catch(NamingException e){
      // A PelvibexException carried as the root cause is rethrown as is, so callers see the
      // provider's own error. Any other naming failure is wrapped as an invalid lookup.
      Throwable t = e.getRootCause();
      if(t != null && t instanceof PelvibexException){
        throw (PelvibexException) t;
      }
      else
      {
        throw new InvalidArgumentException(PelvibexAppletInitialContext.class,"INVALID_LOOKUP_ERROR",
        "Error_looking_up_",lookupStr,e);
      }
    }
    return lookupObject;
  }

   /**
   * tries to bind to the initial context based on the values passed in
   */
  public void bind(InetAddress fmqServerAddress, int fmqServerPort)
  throws JMSException {
	  ensureInitialized();
    // The address and port are stored before the context is built. If the build fails they keep
    // the new values while the previous context stays in place.
    this.m_connectedServerAddress = fmqServerAddress;
    this.m_connectedServerPort = fmqServerPort;
    createInitialContext();
  }

  /**
   * tries to bind to a PelvibexServer instance based on the default values of the host
   * and port (i.e. here localhost will be used)
   *
   */
  public void bind()
  throws JMSException {
    // If the local host cannot be resolved, null is passed on and the provider URL falls back to
    // "localhost".
    bind(resolveLocalHost(),getDefaultPort());
  }

  /**
   *disposes the bound context and resets the server address and port to the local host and default port
   */
  public void dispose()
  throws JMSException {
    // Proxy and security settings survive dispose, so a later bind reuses them.
    initialContext = null;
    m_connectedServerAddress = resolveLocalHost();
    m_connectedServerPort = getDefaultPort();
  }

  /*****************Private Methods*****************/
  private InetAddress resolveLocalHost(){
    try {
      return InetAddress.getLocalHost();
    }
    catch (Throwable e) {
      // A resolution failure is reported on stdout and null is returned rather than thrown.
      System.out.println(FMQI18Nutil.getL10NMsg(PelvibexAppletInitialContext.class, "Unable_to_obtain_localhost_::_", e));
      return null;
    }
  }

  private void ensureInitialized()
  {
	  // This is not synchronized, so two threads may both run initLocalHost; that only repeats the
	  // same assignments.
	  if(!m_bInitialized)
	  {
		  initLocalHost();
		  m_bInitialized = true;
	  }
  }

  private void initLocalHost() {
    int localIP = 0;

    try {
      m_localHost = InetAddress.getLocalHost();
	    // The dotted address is overwritten two lines below. The final tag is "_h_" followed by
	    // the address bytes from offset 0 read as an int by Converter.bytesToInt.
	    m_strLocalHost = m_localHost.getHostAddress();

	    localIP = Converter.bytesToInt(m_localHost.getAddress(), 0);
	    m_strLocalHost = "_h_" + localIP;
    }
    catch (Throwable e) {
      // On any failure the host is null and the tag is the bare "_h_" prefix.
      System.out.println(FMQI18Nutil.getL10NMsg(PelvibexAppletInitialContext.class, "Using_default_values_for_local_host"));
      m_localHost = null;
      m_strLocalHost = "_h_";
    }
  }

  private void createInitialContext()
  throws UnsuccessfulOperationException{
    InitialContext context =null;
    try{
      String providerURL = (m_connectedServerAddress==null)?"localhost":m_connectedServerAddress.getHostName();
      Hashtable env = new Hashtable();
      env.put(Context.SECURITY_PRINCIPAL,"anonymous");
      env.put(Context.SECURITY_CREDENTIALS,"anonymous");
      env.put(Context.PROVIDER_URL,"http://"+providerURL+":"+m_connectedServerPort);

      env.put(Context.INITIAL_CONTEXT_FACTORY,
                          "pelvibex.jms.runtime.naming.PelvibexInitialContextFactory");

      if(useHttp)
      {
        env.put("TransportProtocol","HTTP");
      }

      //now put the securityManager in the env
      if(m_serverSecurityManager != null){
        //resolve the security manager name and set the security protocol to be PHAOS
        try{
          // Only the class name of the security manager goes into the environment, not the
          // instance. The security protocol is set whenever a manager is present.
          env.put(Context.SECURITY_PROTOCOL,"PHAOS_SSL");
          env.put("SecurityManager",m_serverSecurityManager.getClass().getName());
        }
        catch(Exception e){
          throw new InvalidClassNameException(PelvibexAppletInitialContext.class,"NAME_OF_THE_CLASS_PASSED_IS_INVALID",
          "Unable_to_resolve_name_of_ServerSecurityManager_implementation,_Exception_occurred.",e);
        }
      }//finished loading security manager property

      //now put the proxy client url in the env, if any
      if(m_clientProxyAddress != null){
        // Proxy URLs are added only when an address was given; each takes the port passed to the
        // constructor.
        env.put("ClientProxyURL","http://"+m_clientProxyAddress.getHostName()+":"+m_clientProxyPort);
      }

      //now put the proxy server url in the env, if any
      if(m_serverProxyAddress != null){
        env.put("ServerProxyURL","http://"+m_serverProxyAddress.getHostName()+":"+m_serverProxyPort);
      }

      //everything done so try to initialize the initialContext object
      context = new InitialContext(env);
    }
    catch(Exception e){
      // Any failure while building, including the security manager one above, is reported as a
      // bind failure.
      throw new UnsuccessfulOperationException(PelvibexAppletInitialContext.class,"BIND_FAILURE_ERROR",
      "Failed_to_make_a_new_initialContext_object,_Exception_occurred.",e);
    }

    // The field is replaced only after InitialContext was created without an exception.
    this.initialContext = context;
    context = null;
  }

  /*****************end of private Methods*****************/
}
