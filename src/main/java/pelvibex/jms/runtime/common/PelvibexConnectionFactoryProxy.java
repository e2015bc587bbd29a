/*
 * Builds a connection-factory proxy from metadata plus a parameter table, then asks a server over
 * a KRPC request for the URL of the least-loaded server. The constructor merges the metadata's
 * factory params into the caller's table and reads three flags from it. lookupLeastLoadedUrl then
 * opens a fresh KRPC object through createKRPC, writes request 5004 with two of those flags, waits
 * for the reply and reads back one string. Failures are turned into the package's own exception
 * types according to their cause.
 */
package pelvibex.jms.runtime.common;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IOOperationFailureException;
import pelvibex.jms.common.InvalidClassNameException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.UnifiedConnectionFactoryMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.runtime.krpc.PelvibexKRPCProviderHome;
import pelvibex.jms.services.common.IConnectionFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class PelvibexConnectionFactoryProxy implements IConnectionFactory,
		RtlErrorCodes {
	private ConnectionFactoryMetaData metaData;
	private boolean lookupPreferredServer = false;
	private boolean autoDispatchConnections = false;
	private Hashtable factoryParams = null;
	private PelvibexKRPCProviderHome krpcProviderHome = null;
	
	public PelvibexConnectionFactoryProxy(UnifiedConnectionFactoryMetaData metaData,Hashtable params)
	{
		// Only "true" or "false", ignoring case, changes the metadata's lazy flag; null or any
		// other value leaves it unchanged. This key is read before the copy below, so it reflects
		// only the caller's own entry.
		String lms_enabled = ((String)params.get("LAZY_RS_CREATION"));
		if(lms_enabled!=null && lms_enabled.equalsIgnoreCase("true"))
			metaData.setLazyRSCreation(true);
		else if(lms_enabled!=null && lms_enabled.equalsIgnoreCase("false"))
			metaData.setLazyRSCreation(false);
		this.metaData=metaData;
		// Puts every metadata factory param into the caller's params table, overwriting equal
		// keys. The two flags read below therefore take the metadata value when both tables define
		// them, and the changed caller table is what gets kept as factoryParams.
		copyEntries(params,metaData.getFactoryMetadataParams());
	  // new Boolean(String) is true only for "true" ignoring case, so a missing or any other value
	  // gives false.
	  lookupPreferredServer=new Boolean((String)params.get("LookupPreferredServer")).booleanValue();
	  String trs=(String)params.get("AutoDispatchConnections");
	  // Unlike LookupPreferredServer, this flag defaults to true: only a value that trims to
	  // "false", ignoring case, turns it off. For example " FALSE " gives false, while "no" or a
	  // missing key gives true.
	  boolean flag=true;
	  if(trs!=null)
		trs=trs.trim();
	  if(trs!=null&&trs.equalsIgnoreCase("false"))
		flag=false;
	  autoDispatchConnections=flag;
	  factoryParams=params;
	}

	/**
	 * Returns the server's string untrimmed, or null when it is blank after trimming; each call
	 * opens and closes its own KRPC object.
	 */
	public String lookupLeastLoadedUrl()
		throws ThreadInterruptedException, ConnectionFailedException, IOOperationFailureException, PelvibexException {
	  PelvibexKRPCObject krpc = null;
	  ClientRequestWriter writer = null;
	  ClientReplyReader replyReader = null;
	  try {
		krpc = createKRPC(metaData);
		writer = krpc.getRequestWriter();
		// The request body is the preferred-server flag followed by the auto-dispatch flag.
		writer.initializeRequest(5004);
		writer.writeBoolean(lookupPreferredServer);
		writer.writeBoolean(autoDispatchConnections);

		// Holding the KRPC object's monitor keeps the send and the wait for its reply together
		// against other code that synchronizes on the same object.
		synchronized (krpc) {
		  writer.sendRequest();
		  replyReader = krpc.waitForReply();
		}
		String url = replyReader.readUTF();

		// Nulling krpc after this close keeps the finally block from closing it a second time.
		krpc.close();
		krpc = null;

		if (url.trim().length() == 0) {
		  return null;
		}
		return url;
	  }
	  catch (InterruptedIOException ex) {
		// This handler has to come before the IOException one because InterruptedIOException is a
		// subclass of IOException. Thread.interrupted() also clears the thread's interrupt flag.
		if (TRACE.Connection > 1)
		  ex.printStackTrace();
		if (Thread.interrupted())
		  throw new ThreadInterruptedException(PelvibexConnectionFactoryProxy.
											  class,
											  "USER_THREAD_INTERRUPT_ERROR",
											  "Thread_executing_lookupLeastLoaded_method_of_ConnectionFactoryProxy_interrupted,exception_occurred.",
											  ex);
		else {
		  throw new ConnectionFailedException(
			  PelvibexConnectionFactoryProxy.class, "KERNEL_IO_ERROR",
			  "InterruptedIOException_occurred_while_executing_lookupLeastLoaded_method_of_ConnectionFactoryProxy.",
			  ex);
		}
	  }

	  catch (IOException ex) {
		throw new IOOperationFailureException(
			PelvibexConnectionFactoryProxy.class,
			"IOException_occurred_while_executing_lookupLeastLoaded_method_of_ConnectionFactoryProxy.",
			ex);
	  }
	  catch (Exception ex) {
		if(TRACE.Connection > 1)
		  ex.printStackTrace();
		// Three server codes are rewrapped, other PelvibexExceptions pass through, and any other
		// Exception, such as a failed cast in createKRPC, becomes
		// CONNECTION_CREATION_FAILURE_ERROR.
		if(ex instanceof PelvibexException){
		  String code=((PelvibexException)ex).getErrorCode();
		  // These server error codes are rewrapped as LEAST_LOADED_SERVER_CALCULATION_ERROR. Any
		  // other PelvibexException is rethrown unchanged.
		  if("ERROR_CONNECTING_PREFERRED_SERVER".equalsIgnoreCase(code) ||
			 "ERROR_RETREIVING_LEAST_LOADED_SERVER".equalsIgnoreCase(code)||
			 "NO_SERVER_AVAILABLE_TO_CONNECT".equalsIgnoreCase(code)){
				 throw new UnsuccessfulOperationException(
						 PelvibexConnectionFactoryProxy.class,
						 "LEAST_LOADED_SERVER_CALCULATION_ERROR",
						 "JMSException_occurred_while_executing_lookupLeastLoaded_method_of_ConnectionFactoryProxy.",
						 ex);
		  }
		  throw ((PelvibexException)ex);
		}
		else 
			throw new UnsuccessfulOperationException(PelvibexConnectionFactoryProxy.
							   class,"CONNECTION_CREATION_FAILURE_ERROR",ex);
	  }
	  catch (Throwable ex) {
		// Only Errors and other non-Exception throwables reach this point, and they are traced at
		// a lower level than the other branches.
		if (TRACE.Connection > 0)
		  ex.printStackTrace();
		throw new UnsuccessfulOperationException(
			PelvibexConnectionFactoryProxy.class,
			"LEAST_LOADED_SERVER_CALCULATION_ERROR",
			"Throwable_occurred_while_executing_lookupLeastLoaded_method_of_ConnectionFactoryProxy.",
						 ex);
	  }
	  finally {
		// Writer and reader are recycled only when a reply arrived; a failure before waitForReply
		// returned leaves replyReader null and recycles neither.
		if (replyReader != null) {
		  writer.recycle();
		  replyReader.recycle();
		}
		// krpc is still set here only when an exception left it open. A failure while closing is
		// swallowed so it cannot replace the exception already being thrown.
		if (krpc != null) {
		  try {
			krpc.close();
		  }
		  catch (Exception closeEx) {
			if (TRACE.Connection > 1)
			  closeEx.printStackTrace();
		  }
		}
	  }
	}
	
  /**
   * Each call builds a new provider home, replacing the stored one, and asks it for a provider
   * from the metadata and the constructor's factory params. A provider of another type fails the
   * cast, which lookupLeastLoadedUrl reports as CONNECTION_CREATION_FAILURE_ERROR.
   */
  PelvibexKRPCObject createKRPC(ConnectionFactoryMetaData metaData) throws PelvibexException,IOException {
	Object k = null;
	
	krpcProviderHome = new PelvibexKRPCProviderHome();
	k = krpcProviderHome.createPelvibexKRPCProvider(metaData,factoryParams,false);
	return (PelvibexKRPCObject)k;
  }


/**
 * Creates a new instance of the named class.
 * @param type fully qualified name of the class to instantiate.
 */
 private Object createInstance(String type) throws
	 InvalidClassNameException, UnsuccessfulOperationException,PelvibexException {
   // newInstance needs an accessible no-argument constructor. A missing class becomes
   // InvalidClassNameException; any other failure, including one thrown by a constructor or a
   // static initialiser, becomes UnsuccessfulOperationException.
   try {
	 return ((Class.forName(type)).newInstance());
   }
   catch (ClassNotFoundException cnfex) {
	 if (TRACE.Connection > 1)
	   cnfex.printStackTrace();
	 throw new InvalidClassNameException(PelvibexConnectionFactoryProxy.class,
										 "CLASS_NOT_FOUND_EXCEPTION",
										 "Failed_in_new_instance_of:_", type,
										 cnfex);
   }
   catch (Throwable th) {
	 if (TRACE.Connection > 0)
	   th.printStackTrace();
	 throw new UnsuccessfulOperationException(PelvibexConnectionFactoryProxy.class,
						 "CLASS_NOT_INITIALIZED_EXCEPTION",
						 "Class_not_initialized:_", type, th);
   }
 }
 /**
  * Keys and values must be Strings or the casts throw ClassCastException. Because src is a
  * Hashtable it holds no nulls, so put never receives one.
  */
 private void copyEntries(Hashtable dest, Hashtable src){

  Enumeration e = src.keys();
  while (e.hasMoreElements()) {
	String k = (String) e.nextElement();
	String v = (String) src.get(k);
	dest.put(k, v);
  }
}
}
