/*
 * Creates JMS queue connections through an IQueueConnectionFactory proxy, picking LPC or remote
 * creation from the factory metadata. It also keeps a static list of open connections for a JVM
 * shutdown thread. Constructors set factoryMetaData and the proxy; for non-LPC metadata they then
 * register one shared ShutdownThread through ShutdownHandler. Each connection method gets a proxy
 * from createConnectionProxy or _createConnectionProxy, wraps it in a PelvibexQueueConnection and
 * applies any configured client ID, closing the connection if that fails. createQueueConnection
 * adds its connections to openConnections, where the shutdown thread flushes them and
 * handleConnectionClose removes them, cancelling the shared JMS timer once the list is empty.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.common.ResourceOverflownException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.rm.def.ResourceManager;
import pelvibex.jms.runtime.PelvibexConnectionFactory;
import pelvibex.jms.runtime.IPelvibexQueueConnection;
import pelvibex.jms.runtime.IPelvibexQueueConnectionFactory;
import pelvibex.jms.runtime.ShutdownHandler;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.ptp.IQueueConnection;
import pelvibex.jms.services.ptp.IQueueConnectionFactory;
import pelvibex.jms.util.Converter;
import pelvibex.jms.util.Util;
import pelvibex.jms.util.timer.JMSTimerHome;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.Reference;
import javax.naming.Referenceable;

/**
 * QueueConnectionFactory implementation
 */
public class PelvibexQueueConnectionFactory extends PelvibexConnectionFactory implements Externalizable, IPelvibexQueueConnectionFactory, QueueConnectionFactory, Referenceable
{ private static Vector openConnections = new Vector();//Vector of PelvibexQueueConnection object.
  /**
   * setConnectionFactoryMetaData, getInitialContextEnvironment, the revalidation methods and the
   * non-LPC branches cast this to PelvibexQueueConnectionFactoryProxy, so a proxy of another type
   * fails there with ClassCastException.
   */
  private IQueueConnectionFactory connectionFactoryProxy = null;

  /**
   * Builds new queue metadata and a proxy from it and props. LPC metadata registers no shutdown
   * hook, so connections from such a factory get no flush at JVM exit.
   */
  public PelvibexQueueConnectionFactory( Hashtable props)
  {
      factoryMetaData = new QueueConnectionFactoryMetaData();

      connectionFactoryProxy = new PelvibexQueueConnectionFactoryProxy( (QueueConnectionFactoryMetaData) factoryMetaData, props);

      if( !factoryMetaData.isForLPC( ))
		     handleShutDownHook( );
  }

  public PelvibexQueueConnectionFactory()
  {
    this( new Hashtable());
  }

  /**
   * @param prox QueueConnectionFactory Proxy
   * @param md QueueConnectionFactoryMetaData
   */
  public PelvibexQueueConnectionFactory( IQueueConnectionFactory prox, QueueConnectionFactoryMetaData md )
  {
    // The given proxy is kept as is; unlike the other constructors, no proxy is built from md.
    connectionFactoryProxy = prox;
    factoryMetaData = md;
    if( !factoryMetaData.isForLPC( ))
	     handleShutDownHook( );	
  }

  public PelvibexQueueConnectionFactory( QueueConnectionFactoryMetaData md )
  {
    this.factoryMetaData    = md;
    // The proxy is configured from the parameters stored in md itself, not from a separate table.
    Hashtable props         = factoryMetaData.getFactoryMetadataParams( );
    connectionFactoryProxy  = new PelvibexQueueConnectionFactoryProxy( md , props );

    if( !factoryMetaData.isForLPC( ))
	     handleShutDownHook( );	
  }

  @Override
  public ConnectionFactoryMetaData getConnectionFactoryMetaData()
  {
     return factoryMetaData;
  }

  /**
   * Package-visible flag that ShutdownThread sets to true as soon as it starts running.
   */
  static boolean shutdownHookInExecution = false;
  /**
   * Null until the first non-LPC factory registers the hook; the null check in handleShutDownHook
   * lets later factories reuse that one thread.
   */
  private static Thread shutdownThread = null;

  /**
   * On shutdown, asks every connection still in openConnections to send its pending messages, then
   * empties the list. An exception from one connection does not stop the loop; the remaining
   * connections are still asked. The trace prints only when TRACE.Connection > 1.
   */
  public static class ShutdownThread extends Thread{
    @Override
    public void run(){
      shutdownHookInExecution = true;
      try{
	for(Enumeration e = PelvibexQueueConnectionFactory.openConnections.elements(); e.hasMoreElements();){
	  PelvibexQueueConnection fioConn = (PelvibexQueueConnection)e.nextElement();
	  try{
	    fioConn.sendPendingMessagesonClose();
	  }
	  catch(Exception ex){ if( TRACE.Connection > 1)	ex.printStackTrace(); }
		
	}
	// Emptying the list after the flush means a second run finds nothing left to send.
	PelvibexQueueConnectionFactory.openConnections.removeAllElements();
      }
      catch(Exception e){ if( TRACE.Connection > 1)	e.printStackTrace(); }
    }
  }

  /**
   * This method returns the reference needed for storing in JNDI.
   */
  public Reference getReference()
  {
      // Names this class and PelvibexPTPObjectFactory as the factory that rebuilds it on a JNDI
      // lookup.
      Reference ref = new Reference( "pelvibex.jms.runtime.ptp.PelvibexQueueConnectionFactory","pelvibex.jms.runtime.ptp.PelvibexPTPObjectFactory",null);
      fillUpReference(ref);
      return ref;
  }

  /**
   * Updates both this factory and its proxy so later connections see the same metadata.
   */
  public void setConnectionFactoryMetaData( QueueConnectionFactoryMetaData md )
  {
     factoryMetaData = md;
     ((PelvibexQueueConnectionFactoryProxy)connectionFactoryProxy).setMetaData( md );
  }

  public void handleShutDownHook()
  {
		// Turns the hook setting on. Only when isShutdownHookEnabled then reports it enabled and
		// no thread exists yet is the single ShutdownThread created and handed to ShutdownHandler.
		setShutdownHook(true);
		if(isShutdownHookEnabled() && shutdownThread == null){
	  	shutdownThread = new ShutdownThread();
	  	new ShutdownHandler().initialize(shutdownThread);
		}
	}

    public QueueConnection createQueueConnection() throws JMSException
    {
	// Null user and password make createConnectionProxy log in as anonymous.
	return createQueueConnection( null , null );
    }

    public QueueConnection createQueueConnection(String user, String pw) throws JMSException
    {
	IQueueConnection prox = null;

        try
	{
	  prox = createConnectionProxy( Converter.toPelvibexJMSString(user) , pw );
	}
        catch( PelvibexException fe )
	{
	  // An ACCESS_DENIED_ERROR code becomes a JMSSecurityException. Any other PelvibexException is
	  // rethrown unless the initial context environment allows durable connections.
	  if( Util.errorCodeMatches( "ACCESS_DENIED_ERROR" , fe ))
	      throw new JMSSecurityException( FMQI18Nutil.getL10NMsg( PelvibexQueueConnectionFactory.class , "Could_not_authenticat_user_" , user ), "ACCESS_DENIED_ERROR" );
	  else
      {
          String tmp = (String)getInitialContextEnvironment( ).get("AllowDurableConnections");
          // Example: an entry AllowDurableConnections=TRUE matches equalsIgnoreCase, so the error
          // is swallowed and the connection below is built with a null proxy.
          if(tmp != null && tmp.equalsIgnoreCase("true"))
              prox = null;
          else
              throw fe;
      }
	}
	// The original user string, not the converted one, is handed to the connection.
	PelvibexQueueConnection conn = new PelvibexQueueConnection( this, prox , user, pw );
        String ccID  = factoryMetaData.getConnectionClientID();
        try
        {
            // A client ID from the metadata is applied only if it is neither null nor empty. On
            // failure the connection is closed before the exception leaves, so the caller never
            // gets it.
            if( null != ccID && !"".equals( ccID ) )
                conn.setClientID( ccID );

        }
	catch( PelvibexException fe )
	{
      		if(TRACE.Connection > 1) fe.printStackTrace();
		closeQuietly( conn );
		throw  fe;
	}
	catch( JMSException je)
	{
      		if(TRACE.Connection > 1) je.printStackTrace();
		closeQuietly( conn );
	        // PelvibexException passes through unchanged; any other JMSException from setClientID
	        // is wrapped.
	        throw new UnsuccessfulOperationException( PelvibexQueueConnectionFactory.class,"Failed_to_create_Connection",je);
	}
       // Only connections made here join openConnections, and only while the hook is enabled, so
       // only they are flushed at shutdown.
       if(isShutdownHookEnabled())
		openConnections.addElement(conn);
	return conn;
    }


    /**
     * Follows createQueueConnection, with three differences: it uses _createConnectionProxy, it
     * links the original PelvibexException to the JMSSecurityException, and it never adds the
     * connection to openConnections.
     */
    public IPelvibexQueueConnection _createQueueConnection(String user, String pw) throws UnsuccessfulOperationException, JMSException
    {
        IQueueConnection prox = null;

        try
        {
            prox = _createConnectionProxy( Converter.toPelvibexJMSString(user) , pw );
        }
        catch( PelvibexException fe )
        {
        	if( Util.errorCodeMatches( "ACCESS_DENIED_ERROR" , fe ))
        	{
        	    JMSSecurityException e = new JMSSecurityException( FMQI18Nutil.getL10NMsg( PelvibexQueueConnectionFactory.class , "Could_not_authenticat_user_" , user ), "ACCESS_DENIED_ERROR" );
        	    e.setLinkedException(fe);
        	    throw e;
            }
            else
            {
                String tmp = (String)this.getInitialContextEnvironment().get("AllowDurableConnections");
                if(tmp != null && tmp.equalsIgnoreCase("true"))
                    prox = null;
                else
                    throw fe;
            }
        }
        PelvibexQueueConnection conn = new PelvibexQueueConnection(this, prox , user, pw );
        String ccID  = factoryMetaData.getConnectionClientID();
        try
        {
            if( null != ccID && !"".equals( ccID ) )
                conn.setClientID( ccID );

	    return conn;
	}
	catch( PelvibexException fe )
	{
      if(TRACE.Connection > 1) fe.printStackTrace();
	  closeQuietly( conn );
	  throw  fe;
	}
	catch( JMSException je)
	{
        
        if(TRACE.Connection > 1) je.printStackTrace();
        closeQuietly( conn );
        throw new UnsuccessfulOperationException( PelvibexQueueConnectionFactory.class,"Failed_to_create_Connection",je);
	}
    }

  /**
   * Same flow as the two-argument form, but passes unifiedConnectionID to the proxy. It also
   * stores the ID on the connection before any client ID is set.
   */
  public IPelvibexQueueConnection _createQueueConnection(String user, String pw, String unifiedConnectionID) throws JMSException
  {
     IQueueConnection prox = null;

     try
     {
        prox = _createConnectionProxy(Converter.toPelvibexJMSString(user), pw, unifiedConnectionID);
     }
     catch (PelvibexException fe)
     {
        if (Util.errorCodeMatches("ACCESS_DENIED_ERROR", fe))
        {
           JMSSecurityException e = new JMSSecurityException(FMQI18Nutil.getL10NMsg(PelvibexQueueConnectionFactory.class, "Could_not_authenticat_user_", user), "ACCESS_DENIED_ERROR");
           e.setLinkedException(fe);
           throw e;
        } else
        {
           String tmp = (String) this.getInitialContextEnvironment().get("AllowDurableConnections");
           if (tmp != null && tmp.equalsIgnoreCase("true"))
              prox = null;
           else
              throw fe;
        }
     }
     PelvibexQueueConnection conn = new PelvibexQueueConnection(this, prox, user, pw);
      conn.setUnifiedConnectionID(unifiedConnectionID);
     String ccID = factoryMetaData.getConnectionClientID();
     try
     {
        if (null != ccID && !"".equals(ccID))
           conn.setClientID(ccID);

        return conn;
     }
     catch (PelvibexException fe)
     {
        if (TRACE.Connection > 1) fe.printStackTrace();
        closeQuietly(conn);
        throw fe;
     }
     catch (JMSException je)
     {

        if (TRACE.Connection > 1) je.printStackTrace();
        closeQuietly(conn);
        throw new UnsuccessfulOperationException(PelvibexQueueConnectionFactory.class, "Failed_to_create_Connection", je);
     }
  }

  /**
   * For LPC metadata the proxy receives the metadata and -1, and no memory check runs. Otherwise
   * checkServerMemoryAvailibilty runs first, and any exception it throws stops creation before a
   * connect is tried. A null user or a null password sends anonymous for both.
   */
  public IQueueConnection createConnectionProxy( String user , String pw ) throws ResourceOverflownException, ConnectionFailedException, ThreadInterruptedException, UnsuccessfulOperationException ,PelvibexException
    {
	if( factoryMetaData.isForLPC( ))
	{
		if( null == user || null == pw )
		    return connectionFactoryProxy.createConnection( "anonymous" , "anonymous" , factoryMetaData , -1 );
		else
		    return connectionFactoryProxy.createConnection( user , pw , factoryMetaData , -1 );
	}
	else
	{
	    // check whether enough memory is available on the server to accept a new connection
	    ((PelvibexQueueConnectionFactoryProxy)connectionFactoryProxy).checkServerMemoryAvailibilty();

	    if( null == user || null == pw )
		    return connectionFactoryProxy.createConnection( "anonymous" , "anonymous" );
	    else
		    return connectionFactoryProxy.createConnection( user , pw );
      }
  }


  /**This method creates a revalidated queue connection proxy for the given parameters
   *
   * @param username  logical username to authenticate
   * @param password  password to authenticate
   * @param connectionRevalidationCount an ID used to identify the connection revalidation
   * @return the queue connection proxy
   * @throws UnsuccessfulOperationException
   * @throws PelvibexException
   */
  public  IQueueConnection createRevalidatedConnectionProxy( String username, String password,int connectionRevalidationCount, String unifiedConnectionID )throws ConnectionFailedException, ThreadInterruptedException, UnsuccessfulOperationException, PelvibexException
    {

      // Either credential being null switches both to anonymous, as in createConnectionProxy. The
      // count and IDs pass through unchanged.
      if(username!= null && password!= null){
        return ((PelvibexQueueConnectionFactoryProxy)connectionFactoryProxy).createRevalidatedConnection( username, password,connectionRevalidationCount, unifiedConnectionID);
      }
      else{
        return ((PelvibexQueueConnectionFactoryProxy)connectionFactoryProxy).createRevalidatedConnection( "anonymous", "anonymous",connectionRevalidationCount, unifiedConnectionID);
      }

    }
  public  IQueueConnection createRevalidatedConnectionProxy( String username, String password,int connectionRevalidationCount, String unifiedConnectionID, String oldUcID )throws ConnectionFailedException, ThreadInterruptedException, UnsuccessfulOperationException ,PelvibexException
    {

      if(username!= null && password!= null){
        return ((PelvibexQueueConnectionFactoryProxy)connectionFactoryProxy).createRevalidatedConnection( username, password,connectionRevalidationCount, unifiedConnectionID, oldUcID);
      }
      else{
        return ((PelvibexQueueConnectionFactoryProxy)connectionFactoryProxy).createRevalidatedConnection( "anonymous", "anonymous",connectionRevalidationCount, unifiedConnectionID, oldUcID);
      }

    }

  /**
   * Differs from createConnectionProxy only in the non-LPC branch, which calls the proxy's
   * _createConnection instead of createConnection.
   */
  public IQueueConnection _createConnectionProxy( String user , String pw ) throws ConnectionFailedException, ThreadInterruptedException, UnsuccessfulOperationException ,PelvibexException
  {
      if( factoryMetaData.isForLPC( ))
      {
        if( null == user || null == pw )
              return connectionFactoryProxy.createConnection( "anonymous" , "anonymous" , factoryMetaData , -1 );
        else
              return connectionFactoryProxy.createConnection( user , pw , factoryMetaData , -1 );
      }
      else
      {
          // check whether enough memory is available on the server to accept a new connection
          ((PelvibexQueueConnectionFactoryProxy)connectionFactoryProxy).checkServerMemoryAvailibilty();

          if( null == user || null == pw )
              return ((PelvibexQueueConnectionFactoryProxy)connectionFactoryProxy)._createConnection( "anonymous" , "anonymous" );
          else
              return ((PelvibexQueueConnectionFactoryProxy)connectionFactoryProxy)._createConnection( user , pw );
      }
  }

  /**
   *
   * creates connection proxy
   *
   */

  public IQueueConnection _createConnectionProxy( String user , String pw, String unifiedConnectionID ) throws ConnectionFailedException, ThreadInterruptedException, UnsuccessfulOperationException ,PelvibexException
  {
      // In LPC mode the ID follows the -1 argument; otherwise it goes to _createConnection after
      // the memory check.
      if( factoryMetaData.isForLPC( ))
      {
        if( null == user || null == pw )
              return connectionFactoryProxy.createConnection( "anonymous" , "anonymous" , factoryMetaData,-1, unifiedConnectionID );
        else
              return connectionFactoryProxy.createConnection( user , pw , factoryMetaData , -1, unifiedConnectionID);
      }
      else
      {
          // check whether enough memory is available on the server to accept a new connection
          ((PelvibexQueueConnectionFactoryProxy)connectionFactoryProxy).checkServerMemoryAvailibilty();

          if( null == user || null == pw )
              return ((PelvibexQueueConnectionFactoryProxy)connectionFactoryProxy)._createConnection( "anonymous" , "anonymous", unifiedConnectionID  );
          else
              return ((PelvibexQueueConnectionFactoryProxy)connectionFactoryProxy)._createConnection( user , pw, unifiedConnectionID );
      }
  }

  /**
   * The generic JMS entry points delegate to the queue methods, so their connections also join
   * openConnections.
   */
  public Connection createConnection() throws JMSException
  {
      return createQueueConnection();
  }

  public Connection createConnection( String user , String pw ) throws JMSException
  {
      return createQueueConnection( user , pw );
  }

    public void writeExternal(ObjectOutput out) throws IOException
    {
       // Only the metadata is written, tagged with the build's minor version number.
       factoryMetaData.toStream( out , IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT );
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
       // Externalizable deserialization runs the public no-argument constructor first, so
       // factoryMetaData already exists here and is filled in place.
       factoryMetaData.fromStream( in );
    }

    /**
     * Assumes the proxy is a PelvibexQueueConnectionFactoryProxy.
     */
    Hashtable getInitialContextEnvironment( )
    {
        return ((PelvibexQueueConnectionFactoryProxy)connectionFactoryProxy).getInitialContextEnvironment();
    }

    void handleConnectionClose(PelvibexQueueConnection connection){
      // Null is ignored. Otherwise the connection is removed by equals, and the timer is cancelled
      // whenever the list ends up empty. Example: with two tracked connections, the first close
      // leaves size 1 and the timer runs on; the second leaves 0 and cancels it.
      if(connection == null)
	return;

      this.openConnections.remove(connection);
      if(openConnections.size() <=0){
	JMSTimerHome.getJMSTimer().cancel();
      }
    }

static { // Initialize the resource related to this package
	// Runs once at class initialization, before any constructor or static method of this class. It
	// loads each listed package's Resources bundle, then starts PelvibexException with the runtime
	// error code class.
	ResourceManager rm = ResourceManager.getResourceManager();
	rm.loadResourceFromPackage("pelvibex.jms.rtl", "Resources");
        rm.loadResourceFromPackage("pelvibex.jms.runtime", "Resources");
        rm.loadResourceFromPackage("pelvibex.jms.xml", "Resources");
        rm.loadResourceFromPackage("pelvibex.jms.db", "Resources");
	rm.loadResourceFromPackage("pelvibex.jms.services", "Resources");
        rm.loadResourceFromPackage("pelvibex.jms.common", "Resources");
        rm.loadResourceFromPackage("pelvibex.jms.util","Resources");
	rm.loadResourceFromPackage("pelvibex.jms.trc","Resources");
    rm.loadResourceFromPackage("pelvibex.jms.log","Resources");
	rm.loadResourceFromPackage("pelvibex.jms.tm","Resources");
	rm.loadResourceFromPackage("pelvibex.jms.lm","Resources");
    PelvibexException.startup(
			"pelvibex.jms.runtime.RtlErrorCodes");}

}
