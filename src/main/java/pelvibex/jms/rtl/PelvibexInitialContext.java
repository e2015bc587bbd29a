package pelvibex.jms.rtl;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.IFMQSecurityManager;

import java.net.InetAddress;

/**
 * Behaves exactly like PelvibexAppletInitialContext. The constructors only pass their arguments on,
 * so argument checks and their exceptions come from the superclass.
 */
public class PelvibexInitialContext extends PelvibexAppletInitialContext {

  /**
   * default constructor
   */
  public PelvibexInitialContext(){
  }



  /**
  *constructor to initialise the security manager(if any) to the value specified at creation time
  */
  public PelvibexInitialContext(IFMQSecurityManager securityManager){
	  super(securityManager);
  }
  
    /**
   * takes the security manager, client proxy address and client proxy port,
   * which are used when binding the context.
   * Throws if the arguments are invalid.
   */
  public PelvibexInitialContext
  (IFMQSecurityManager securityManager, InetAddress clientProxyAddress, int clientProxyPort)
  throws PelvibexException{
	  // The client proxy address must be non-null and the port within 0..9999, or
	  // InvalidArgumentException is thrown.
	  super(securityManager, clientProxyAddress, clientProxyPort);
  }
  


  /**
   * takes the security manager, client proxy address, client proxy port,
   * server proxy address and server proxy port, which are used when binding the context.
   * Throws if the arguments are invalid.
   */
  public PelvibexInitialContext
  (IFMQSecurityManager securityManager, InetAddress clientProxyAddress, int clientProxyPort, InetAddress serverProxyAddress, int serverProxyPort)
  throws PelvibexException{
	// At least one proxy address is required, and neither port may exceed 9999.
	super(securityManager, clientProxyAddress, clientProxyPort, serverProxyAddress, serverProxyPort);
  }
  
}
