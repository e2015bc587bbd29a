/*
 * Forwards dispatcher cluster administration calls over a shared kernel RPC connection, one
 * request per method. Each method takes a writer from the connection, sets a numeric request code,
 * writes any arguments, then sends the request and waits for the reply while holding a lock on the
 * connection. Query methods rebuild server metadata from the reply: they read a class name, create
 * that class reflectively and let the new object read its own fields. Update methods only wait for
 * the reply. I/O failures are turned into ConnectionFailedException, or into
 * ThreadInterruptedException when the calling thread was interrupted, and the writer and reader
 * are recycled once a reply has arrived.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidClassNameException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.ServerMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.admin.IDispatcherAdminService;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
	 * Proxy for dispatcher administration service.
	 */
class MQDispatcherServiceProxy implements IDispatcherAdminService, RtlErrorCodes
{

	/**
		* The kernel connection through which requests are sent.
		*/
	private final PelvibexKRPCObject krpcObject;

	/**
		* All constructor.
		*
		* @param krpcObject The kernel connection through which requests are
	 * sent.
 */
	MQDispatcherServiceProxy(PelvibexKRPCObject krpcObject)
	{
		this.krpcObject = krpcObject;
	}

	/**
		* Implemented as mentioned in interface
		See Also:
		{@link IDispatcherAdminService#getServersInCluster()
		IDispatcherAdminService.getServersInCluster()}
 */
	public Enumeration getServersInCluster() throws ConnectionFailedException,
			ThreadInterruptedException,PelvibexException
	{
		// Declared outside the try so the finally block can see which of them were obtained. A
		// null reader means no reply was received.
		ClientRequestWriter writer=null;
		ClientReplyReader reader=null;
		try
		{
			// The request is built before the lock is taken, so only the send and the wait run
			// under the connection's monitor.
			writer=krpcObject.getRequestWriter();
			// Request code 8092 selects this operation. The server must recognise the same code,
			// so changing it breaks the exchange.
			writer.initializeRequest(8092);
			// The send and the wait for its reply are paired inside one synchronized block. Any
			// other thread that also synchronizes on this connection cannot run its own send or
			// wait in between.
			synchronized(krpcObject)
			{
				writer.sendRequest();
				reader=krpcObject.waitForReply();
			}
			Vector servers=new Vector();
			// Each entry starts with a marker byte, and zero ends the list. For example, a reply
			// of 1, entry, 1, entry, 0 gives two servers. A reply whose first byte is 0 gives an
			// empty enumeration.
			while(reader.readByte()!=0)
			{
				// The class name comes first so that the right ServerMetaData subclass exists
				// before its fields are read. Failures from instantiateClass are
				// PelvibexExceptions, not IOExceptions, so they pass through the catch blocks
				// below unchanged.
				ServerMetaData metaData = (ServerMetaData)instantiateClass(reader.readUTF());
				metaData.fromStream(reader);
				servers.addElement(metaData);
			}
			// The Vector is local, so the enumeration it returns is not shared with other calls.
			return servers.elements();
		}
		catch(InterruptedIOException ex)
		{
			// InterruptedIOException must be caught before IOException because it is a subclass.
			// Thread.interrupted() also clears the interrupt flag, so the interrupt is reported
			// through the exception rather than left set on the thread.
			if(Thread.interrupted())
				throw new ThreadInterruptedException(MQDispatcherServiceProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Unable_to_get_the_list_of_Servers_;_Thread_interrupted::_",
						Thread.currentThread().getName(),ex);
			else
				throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
					"KERNEL_IO_ERROR","InterruptedIOException::"+
					"Unable_to_get_the_list_of_Servers_",ex);
		}
		catch(IOException ex)
		{
			// Any other stream failure, including one while decoding the server list, is reported
			// as a connection failure.
			throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
					"IO_ERROR","IOException::"+
					"Unable_to_get_the_list_of_Servers_",ex);
		}
		finally
		{
			// The reader is non-null only after waitForReply returned. If the send or the wait
			// throws, neither object is recycled here. Recycling happens after the return value is
			// computed, which is why the list is fully read before this point.
			if(reader!=null)
			{
				writer.recycle();
				reader.recycle();
			}
		}
	}

	/**
		* Implemented as mentioned in interface
		See Also:
		{@link IDispatcherAdminService#getActiveServersInCluster()
		IDispatcherAdminService.getActiveServersInCluster()}
 */
	public Enumeration getActiveServersInCluster() throws ConnectionFailedException,
			ThreadInterruptedException,PelvibexException
	{
		ClientRequestWriter writer=null;
		ClientReplyReader reader=null;
		try
		{
			writer=krpcObject.getRequestWriter();
			// Same exchange as getServersInCluster, including the zero-terminated list format, but
			// it sends request code 8093.
			writer.initializeRequest(8093);
			synchronized(krpcObject)
			{
				writer.sendRequest();
				reader=krpcObject.waitForReply();
			}
			Vector servers=new Vector();
			while(reader.readByte()!=0)
			{
				ServerMetaData metaData = (ServerMetaData)instantiateClass(reader.readUTF());
				metaData.fromStream(reader);
				servers.addElement(metaData);
			}
			return servers.elements();
		}
		catch(InterruptedIOException ex)
		{
			// Same handling as the other methods: the interrupt flag is tested and cleared before
			// the failure is classified.
			if(Thread.interrupted())
				throw new ThreadInterruptedException(MQDispatcherServiceProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Unable_to_get_the_list_of_ActiveServers_;_Thread_interrupted::_",
						Thread.currentThread().getName(),ex);
			else
				throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
					"KERNEL_IO_ERROR","InterruptedIOException::"+
					"Unable_to_get_the_list_of_ActiveServers_",ex);
		}
		catch(IOException ex)
		{
			throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
					"IO_ERROR","IOException::"+
					"Unable_to_get_the_list_of_ActiveServers_",ex);
		}
		finally
		{
			if(reader!=null)
			{
				writer.recycle();
				reader.recycle();
			}
		}
	}

	/**
		* Implemented as mentioned in interface
		See Also:
		{@link IDispatcherAdminService#getPreferredServer()
		IDispatcherAdminService.getPreferredServer()}
 */
	public ServerMetaData getPreferredServer() throws ConnectionFailedException,
			ThreadInterruptedException,PelvibexException
	{
		ClientRequestWriter writer=null;
		ClientReplyReader reader=null;
		try
		{
			writer=krpcObject.getRequestWriter();
			// Request code 8096. The reply holds exactly one entry, with no marker byte in front
			// of it.
			writer.initializeRequest(8096);
			synchronized(krpcObject)
			{
				writer.sendRequest();
				reader=krpcObject.waitForReply();
			}
			// The reply must begin with a class name; there is no zero-byte path for an absent
			// server. Parse failures surface as IOException or as exceptions from
			// instantiateClass.
			ServerMetaData metaData = (ServerMetaData)instantiateClass(reader.readUTF());
			metaData.fromStream(reader);
			return metaData;
		}
		catch(InterruptedIOException ex)
		{
			if(Thread.interrupted())
				throw new ThreadInterruptedException(MQDispatcherServiceProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Unable_to_get_the_Preferred_Server_;_Thread_interrupted::_",
						Thread.currentThread().getName(),ex);
			else
				throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
						"KERNEL_IO_ERROR","InterruptedIOException::"+
						"Unable_to_get_the_Preferred_Server_",ex);
		}
		catch(IOException ex)
		{
			throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
					"IO_ERROR","IOException::"+
					"Unable_to_get_the_Preferred_Server_",ex);
		}
		finally
		{
			if(reader!=null)
			{
				writer.recycle();
				reader.recycle();
			}
		}
	}

	/**
		* Implemented as mentioned in interface
		See Also:
		{@link IDispatcherAdminService#setPreferredServer(pelvibex.jms.md.ServerMetaData, String, String, String)
		IDispatcherAdminService.setPreferredServer(pelvibex.jms.md.ServerMetaData, String, String, String)}
 */
	public void setPreferredServer(ServerMetaData metaData, String userName,
									String password, String adminServicesProtocol)
								throws ConnectionFailedException,
									ThreadInterruptedException, PelvibexException
	{
		ClientRequestWriter writer=null;
		ClientReplyReader reader=null;
		try
		{
			writer=krpcObject.getRequestWriter();
			// Request code 8095. Arguments are written in a fixed order: user name, password,
			// protocol, class name, then the object. The receiver must read them in that same
			// order.
			writer.initializeRequest(8095);
			writer.writeUTF(userName);
			writer.writeUTF(password);
			writer.writeUTF(adminServicesProtocol);
			// first write class name and later object
			writer.writeUTF(metaData.getClass().getName());
			// The object is written with the writer's own version, so the format it produces
			// matches what that connection negotiated.
			metaData.toStream(writer,writer.getVersion());
			// The reply is awaited but its contents are not read; a returned reply is taken as
			// completion.
			synchronized(krpcObject)
			{
				writer.sendRequest();
				reader=krpcObject.waitForReply();
			}
		}
		catch(InterruptedIOException ex)
		{
			if(Thread.interrupted())
				throw new ThreadInterruptedException(MQDispatcherServiceProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Unable_to_set_Preferred_EMS_Server_to_Dispatcher_Cluster,_Thread_interrupted::_",
						Thread.currentThread().getName(),ex);
			else
				throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
						"KERNEL_IO_ERROR","InterruptedIOException::"+
						"Unable_to_set_Preferred_EMS_Server_to_Dispatcher_Cluster_",ex);
		}
		catch(IOException ex)
		{
			throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
					"IO_ERROR","IOException::"+
					"Unable_to_set_Preferred_EMS_Server_to_Dispatcher_Cluster_",ex);
		}
		finally
		{
			if(reader!=null)
			{
				writer.recycle();
				reader.recycle();
			}
		}
	}

	/**
		* Implemented as mentioned in interface
		See Also:
		{@link IDispatcherAdminService#setAsPreferredServer(URL)
		IDispatcherAdminService.setAsPreferredServer(URL)}
 */
	public void setAsPreferredServer(URL adminURL)
								throws ConnectionFailedException,
									ThreadInterruptedException, PelvibexException
	{
		ClientRequestWriter writer=null;
		ClientReplyReader reader=null;
		try
		{
			writer=krpcObject.getRequestWriter();
			writer.initializeRequest(8097);
			// The URL is sent in its external form, converted to upper case.
			writer.writeUTF(adminURL.toExternalForm().toUpperCase());
			synchronized(krpcObject)
			{
				writer.sendRequest();
				reader=krpcObject.waitForReply();
			}
		}
		catch(InterruptedIOException ex)
		{
			if(Thread.interrupted())
				throw new ThreadInterruptedException(MQDispatcherServiceProxy.class,
								"USER_THREAD_INTERRUPT_ERROR",
							"Unable_to_set_as_Preferred_EMS_Server_to_Dispatcher_Cluster,_"+
							"Thread_interrupted::_",
							Thread.currentThread().getName(),ex);
			else
				throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
						"KERNEL_IO_ERROR","InterruptedIOException::"+
						"Unable_to_set_as_Preferred_EMS_Server_to_Dispatcher_Cluster_",ex);
		}
		catch(IOException ex)
		{
			throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
					"IO_ERROR","IOException::"+
					"Unable_to_set_as_Preferred_EMS_Server_to_Dispatcher_Cluster_",ex);
		}
		finally
		{
			if(reader!=null)
			{
				writer.recycle();
				reader.recycle();
			}
		}
	}

	/**
		* Implemented as mentioned in interface
		See Also:
		{@link IDispatcherAdminService#setMaximumClientConnections(URL , int)
		IDispatcherAdminService.setMaximumClientConnections(URL, int)}
 */
	public void setMaximumClientConnections(URL adminURL, int connections) throws ConnectionFailedException,
																			ThreadInterruptedException, PelvibexException

	{
		ClientRequestWriter writer=null;
		ClientReplyReader reader=null;
		try
		{
			writer=krpcObject.getRequestWriter();
			writer.initializeRequest(8098);
			writer.writeUTF(adminURL.toExternalForm().toUpperCase());
			// The connection count follows the URL, as a raw int with no range check on this side.
			writer.writeInt(connections);
			synchronized(krpcObject)
			{
				writer.sendRequest();
				reader=krpcObject.waitForReply();
			}
		}
		catch(InterruptedIOException ex)
		{
			// The handling here matches the other methods. Only the operation named in the
			// messages differs.
			if(Thread.interrupted())
				throw new ThreadInterruptedException(MQDispatcherServiceProxy.class,
							"USER_THREAD_INTERRUPT_ERROR",
								"Unable_to_set_MaximumClientConnections_for_this_server,_"+
								"Thread_interrupted::_",
								Thread.currentThread().getName(),ex);
			else
				throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
						"KERNEL_IO_ERROR","InterruptedIOException::"+
						"Unable_to_set_MaximumClientConnections_for_this_server_",ex);
		}
		catch(IOException ex)
		{
			throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
					"IO_ERROR","IOException::"+
					"Unable_to_set_MaximumClientConnections_for_this_server_",ex);
		}
		finally
		{
			if(reader!=null)
			{
				writer.recycle();
				reader.recycle();
			}
		}
	}

	/**
		* Implemented as mentioned in interface
		See Also:
		{@link IDispatcherAdminService#addServerToCluster(pelvibex.jms.md.ServerMetaData , String, String, String)
		IDispatcherAdminService.addServerToCluster(pelvibex.jms.md.ServerMetaData, String, String, String)}
 */
	public void addServerToCluster(ServerMetaData metaData, String userName,
											String password, String adminServicesProtocol)
								throws ConnectionFailedException,
									ThreadInterruptedException, PelvibexException
	{
		ClientRequestWriter writer=null;
		ClientReplyReader reader=null;
		try
		{
			writer=krpcObject.getRequestWriter();
			// Request code 8090. The payload layout is the same as in setPreferredServer.
			writer.initializeRequest(8090);
			writer.writeUTF(userName);
			writer.writeUTF(password);
			writer.writeUTF(adminServicesProtocol);
			// first write class name and later object
			writer.writeUTF(metaData.getClass().getName());
			// The class name is written just before the object, so the reader can create the
			// matching subclass before it reads the fields.
			metaData.toStream(writer,writer.getVersion());
			synchronized(krpcObject)
			{
				writer.sendRequest();
				reader=krpcObject.waitForReply();
			}
		}
		catch(InterruptedIOException ex)
		{
			if(Thread.interrupted())
				throw new ThreadInterruptedException(MQDispatcherServiceProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Unable_to_Add_EMS_Server_to_Dispatcher_Cluster,_Thread_interrupted::_",
						Thread.currentThread().getName(),ex);
			else
				throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
						"KERNEL_IO_ERROR","InterruptedIOException::"+
						"Unable_to_Add_EMS_Server_to_Dispatcher_Cluster_",ex);
		}
		catch(IOException ex)
		{
			throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
					"IO_ERROR","IOException::"+
					"Unable_to_Add_EMS_Server_to_Dispatcher_Cluster_",ex);
		}
		finally
		{
			if(reader!=null)
			{
				writer.recycle();
				reader.recycle();
			}
		}
	}

	/**
		* Implemented as mentioned in interface
		See Also:
		{@link IDispatcherAdminService#removeServerFromCluster(URL )
		IDispatcherAdminService.removeServerFromCluster(URL)}
 */
	public void removeServerFromCluster(URL adminURL)
								throws ConnectionFailedException,
									ThreadInterruptedException, PelvibexException
	{
		ClientRequestWriter writer=null;
		ClientReplyReader reader=null;
		try
		{
			writer=krpcObject.getRequestWriter();
			writer.initializeRequest(8091);
			// The URL is sent in its external form, with no change of case.
			writer.writeUTF(adminURL.toExternalForm());
			synchronized(krpcObject)
			{
				writer.sendRequest();
				reader=krpcObject.waitForReply();
			}
		}
		catch(InterruptedIOException ex)
		{
			if(Thread.interrupted())
				throw new ThreadInterruptedException(MQDispatcherServiceProxy.class,
							"USER_THREAD_INTERRUPT_ERROR",
							"Unable_to_remove_EMS_Server_from_Dispatcher_Cluster,_"+
							"Thread_interrupted::_",
							Thread.currentThread().getName(),ex);
			else
				throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
						"KERNEL_IO_ERROR","InterruptedIOException::"+
						"Unable_to_remove_EMS_Server_from_Dispatcher_Cluster_",ex);
		}
		catch(IOException ex)
		{
			// Unlike most methods here, a plain IOException in this method uses the
			// KERNEL_IO_ERROR code.
			throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
					"KERNEL_IO_ERROR","IOException::"+
					"Unable_to_remove_EMS_Server_from_Dispatcher_Cluster",ex);
		}
		finally
		{
			if(reader!=null)
			{
				writer.recycle();
				reader.recycle();
			}
		}
	}

	/**
		* Implemented as mentioned in interface
		See Also:
		{@link IDispatcherAdminService#saveDispatcherConfigurations()
		IDispatcherAdminService.saveDispatcherConfigurations()}
 */
	public void saveDispatcherConfigurations()
								throws ConnectionFailedException,
									ThreadInterruptedException, PelvibexException
	{
		ClientRequestWriter writer=null;
		ClientReplyReader reader=null;
		try
		{
			writer=krpcObject.getRequestWriter();
			// Request code 8094 carries no arguments. As with the other updates, only the arrival
			// of a reply is checked.
			writer.initializeRequest(8094);
			synchronized(krpcObject)
			{
				writer.sendRequest();
				reader=krpcObject.waitForReply();
			}
		}
		catch(InterruptedIOException ex)
		{
			if(Thread.interrupted())
				throw new ThreadInterruptedException(MQDispatcherServiceProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Unable_to_Save_Dispatcher_Configurations,_Thread_interrupted::_",
						Thread.currentThread().getName(),ex);
			else
				throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
						"KERNEL_IO_ERROR","InterruptedIOException::"+
						"Unable_to_Save_Dispatcher_Configurations",ex);
		}
		catch(IOException ex)
		{
			// This method also tags a plain IOException with KERNEL_IO_ERROR.
			throw new ConnectionFailedException(MQDispatcherServiceProxy.class,
					"KERNEL_IO_ERROR","IOException::"+
					"Unable_to_Save_Dispatcher_Configurations",ex);
		}
		finally
		{
			if(reader!=null)
			{
				writer.recycle();
				reader.recycle();
			}
		}
	}
	
	/**
	 * Creates an instance of 'className' and returns the instance
	 * @exception InvalidClassNameException - if 'className' is not
	 *					found
	 */
	private Object instantiateClass(String className)
		throws InvalidClassNameException,UnsuccessfulOperationException,PelvibexException
	{
		// Creates an instance of the named class through its no-argument constructor, using
		// Class.forName to load it. The caller must cast the result.
		Object result;
		Class theClass;

		try
		{
			// Class.forName loads the class through the loader of this class and runs the class's
			// static initialisation if it has not already run.
			theClass = Class.forName(className);
			// newInstance needs an accessible no-argument constructor. Any exception thrown by
			// that constructor reaches the Throwable catch below.
			result = theClass.newInstance();
		}
		catch (ClassNotFoundException ex)
		{
			// An unknown class name is reported separately from the other failures, with the name
			// attached.
			throw new InvalidClassNameException(MQDispatcherServiceProxy.class,
				"CLASS_NOT_FOUND_EXCEPTION","Failed_in_new_instance_of:_",
											className,ex);
		}
		
		catch (Throwable ex)
		{
			// Every other problem is caught here and reported as a failed initialisation, with the
			// class name attached. This includes abstract classes, inaccessible constructors,
			// exceptions thrown by constructors and errors during class initialisation.
			throw new UnsuccessfulOperationException(MQDispatcherServiceProxy.class,
				"CLASS_NOT_INITIALIZED_EXCEPTION","Class_not_initialized:_",
											className,ex);
		}

		return result;
	}


}
