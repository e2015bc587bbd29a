package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Provides the proxy implementation of PelvibexAcl.
 */
class AclProxy implements RtlErrorCodes
{
	/**
	 * Shared by all calls, and also used as the lock that keeps each request and its reply
	 * together.
	 */
	PelvibexKRPCObject m_syncCallsKRPC;

    /**
     * Constructor of the object. It passes the reference of the kernel communication protocol
     * implementation object.
     */
	AclProxy(PelvibexKRPCObject syncCalls)
	{
		m_syncCallsKRPC = syncCalls;
	}

    /**
     * Returns the permissions the specified principal has in the specified Acl.
     *
     * @param aclName The name Acl
     * @param principalName		Name of the principal
     * @return              Enumeration containing permissions
     */
	public Enumeration getPermissions(String aclName,String principalName)
		throws IllegalOperationException, ThreadInterruptedException,
               ConnectionFailedException, PelvibexException
	{
		ClientRequestWriter dos = null;
		ClientReplyReader dis = null;

		try
		{
			try
            {
                // Any failure to get a writer is reported as IllegalOperationException, whatever
                // its cause.
                dos = m_syncCallsKRPC.getRequestWriter();
			} catch(Exception exception) {
				throw new IllegalOperationException(RtlErrorCodes.class,
                                                    "UNBOUND_CONTEXT_ERROR",
													"InitialContext_is_null::_Not_bound",
													exception);
			}

            // 8250 and 8251 tell the two calls apart. The fields written after each code must stay
            // in this order.
            dos.initializeRequest(8250);
			dos.writeUTF(aclName);
			dos.writeUTF(principalName);

			// Sending and waiting happen under one lock, so no other thread can send between this
			// send and its reply and take the wrong reply.
			synchronized(m_syncCallsKRPC) {
				dos.sendRequest();
				dis = m_syncCallsKRPC.waitForReply();
			}

            Vector permissions = new Vector();

            // each permission is preceded by a non-zero flag byte; a zero byte ends the list
            byte type = dis.readByte();
			// If the first byte is zero, the result is an empty enumeration.
			while(type != 0)
			{
				permissions.addElement (PermissionImpl.getPermission(dis.readUTF()));
                type = dis.readByte();
			}
            return permissions.elements();
		}
		catch(InterruptedIOException _exception)
		{
			// Thread.interrupted clears the interrupt flag. A real interrupt is reported as such;
			// any other interrupted I/O is treated as a connection failure.
			if(Thread.interrupted())
			{
                throw new ThreadInterruptedException(RtlErrorCodes.class,
                                                     "USER_THREAD_INTERRUPT_ERROR",
													 "User_Thread,doing_the_operation,interrupted_",
													 _exception);
			}
			else
			{
                throw new ConnectionFailedException(RtlErrorCodes.class,
                                                    "KERNEL_IO_ERROR",
													"Kernel_I/O_error_occurred_",
													_exception);
			}
		}
		catch(IOException _exception)
		{
            throw new ConnectionFailedException(RtlErrorCodes.class,
                                                "KERNEL_IO_ERROR",
												"Kernel_I/O_error_occurred_",
												_exception);
		}
		finally
		{
			// Writer and reader are recycled only when a reply was received.
			if(dis != null)
			{
				dos.recycle();
                dis.recycle();
			}
        }
	}

    /**
     * Checks whether a principal has a specified permission in the specified Acl.
     *
     * @param aclName The name of Acl
     * @param principalName Name of the principal to check
     * @param permission Name of the permission to check
     * @return True if the principal has the permission.
     */
	public boolean checkPermission(String aclName,String principalName, String permission)
		throws IllegalOperationException, ThreadInterruptedException,
               ConnectionFailedException, PelvibexException
	{
		ClientRequestWriter jrpcObjectWrite = null;
		ClientReplyReader jrpcInputStream = null;
        try
        {
			try
            {
                jrpcObjectWrite = m_syncCallsKRPC.getRequestWriter();
			}catch(Exception exception) {
				throw new IllegalOperationException (
					RtlErrorCodes.class,
					"UNBOUND_CONTEXT_ERROR",
					"InitialContext_is_null::_Not_bound",
					exception);
			}

            jrpcObjectWrite.initializeRequest(8251);
			jrpcObjectWrite.writeUTF(aclName);
			jrpcObjectWrite.writeUTF(principalName);
			// The permission name is sent as the int from PermissionImpl.getIntPermission, not as
			// text.
			jrpcObjectWrite.writeInt(PermissionImpl.getIntPermission(permission));

			synchronized(m_syncCallsKRPC) {
				jrpcObjectWrite.sendRequest();
				jrpcInputStream = m_syncCallsKRPC.waitForReply();
			}

            // The reply is a single boolean.
            return jrpcInputStream.readBoolean();
		}
		catch(InterruptedIOException exception)
		{
			if(Thread.interrupted())
                throw new ThreadInterruptedException(AclProxy.class,"USER_THREAD_INTERRUPT_ERROR","USER_THREAD_INTERRUPT_ERROR",exception);
			else
                throw new ConnectionFailedException(AclProxy.class,"KERNEL_IO_ERROR","KERNEL_IO_ERROR",exception);
		}
		catch(IOException exception)
		{
            throw new ConnectionFailedException(AclProxy.class,"KERNEL_IO_ERROR","KERNEL_IO_ERROR",exception);
		}
		finally
		{
			if(jrpcInputStream != null)
			{
				jrpcObjectWrite.recycle();
                jrpcInputStream.recycle();
			}
        }
	}

}
