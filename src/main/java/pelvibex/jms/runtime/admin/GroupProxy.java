/*
 * Sends group-membership requests to the server through one shared KRPC object and decodes the
 * replies as a boolean or as a list of groups and principals. Each public method follows the same
 * steps: it borrows a request writer and a reply reader, writes an operation code and its
 * arguments, sends the request and waits for the reply while holding the KRPC object's monitor,
 * and then reads the result. I/O failures become ThreadInterruptedException if the calling thread
 * was interrupted, and ConnectionFailedException otherwise. The finally block recycles the writer
 * and reader.
 */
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

class GroupProxy implements RtlErrorCodes
{
	/**
	 * All four methods lock on this object from sendRequest through waitForReply, so no other
	 * caller's request can be sent between a send and its reply.
	 */
	PelvibexKRPCObject m_syncCallsKRPC;

	GroupProxy(PelvibexKRPCObject syncCallsKRPC)
	{
		m_syncCallsKRPC      = syncCallsKRPC;
	}

	public boolean isMember(String groupName,String principalName) throws  IllegalOperationException, ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
		ClientRequestWriter requestWriter = null;
		ClientReplyReader   replyReader   = null;

		try
		{
		  try
		  {
			  // Any failure while borrowing the writer or reader is rethrown as
			  // IllegalOperationException, leaving replyReader null so the finally block recycles
			  // nothing.
			  requestWriter = m_syncCallsKRPC.getRequestWriter();
    	      replyReader   = m_syncCallsKRPC.getReplyReader();
		  }
          catch(Exception ex)
          {
            throw new IllegalOperationException(GroupProxy.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound", ex);
          }

		  // Arguments are written after initializeRequest and before sendRequest, in a fixed
		  // order: the group name, then the principal name.
		  requestWriter.initializeRequest(8254);
		  requestWriter.writeUTF(groupName);
		  requestWriter.writeUTF(principalName);
		  synchronized(m_syncCallsKRPC)
		  {
			  requestWriter.sendRequest();
			  // The reference is replaced with the reader returned by waitForReply, and that is
			  // the object the finally block recycles.
			  replyReader = m_syncCallsKRPC.waitForReply();
		  }
		  // The reply is read after the monitor is released, so other callers may already be
		  // sending while this result is decoded.
		  return replyReader.readBoolean();
		}
		catch(InterruptedIOException e)
		{
		  // Thread.interrupted() clears the interrupt flag as it tests it, so callers catching
		  // ThreadInterruptedException will find the flag already cleared.
		  if (Thread.interrupted())
            throw new ThreadInterruptedException(GroupProxy.class, "USER_THREAD_INTERRUPT_ERROR", "User_Thread,doing_the_operation,interrupted_", e);
		  else
            throw new ConnectionFailedException(GroupProxy.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", e);
		}
		catch(IOException e)
		{
			throw new ConnectionFailedException(GroupProxy.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", e);
		}
		finally
		{
			// replyReader is only non-null when both borrows succeeded, since the writer is
			// obtained first, so a non-null reader means both objects can be recycled.
			if (replyReader != null)
			{
			  requestWriter.recycle();
			  replyReader.recycle();
			}
		}

	}

	/**
	 * The principal type byte is written between the group name and the principal name, which
	 * differs from the parameter order.
	 */
	public boolean addMember(String groupName,String principal,byte principalType) throws  IllegalOperationException, ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
		ClientRequestWriter requestWriter = null;
		ClientReplyReader   replyReader   = null;

		try
		{
		  try
		  {
			  requestWriter = m_syncCallsKRPC.getRequestWriter();
			  replyReader   = m_syncCallsKRPC.getReplyReader();
          }
          catch(Exception ex)
          {
            throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound", ex);
          }

		  // Uses the same request layout pattern as isMember, with the extra type byte sent before
		  // the principal string.
		  requestWriter.initializeRequest(8252);
		  requestWriter.writeUTF(groupName);
		  requestWriter.writeByte(principalType);
		  requestWriter.writeUTF(principal);
		  synchronized(m_syncCallsKRPC)
		  {
			  requestWriter.sendRequest();
			  replyReader = m_syncCallsKRPC.waitForReply();
		  }
		  return replyReader.readBoolean();
		}
		catch(InterruptedIOException e)
		{
		  if (Thread.interrupted())
            throw new ThreadInterruptedException(RtlErrorCodes.class, "USER_THREAD_INTERRUPT_ERROR", "User_Thread,doing_the_operation,interrupted_", e);
		  else
            throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", e);
		}
		catch(IOException e)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", e);
		}
		finally
		{
			if (replyReader != null)
			{
			  requestWriter.recycle();
			  replyReader.recycle();
			}
		}
    }

	public boolean removeMember(String groupName,String principalName) throws  IllegalOperationException, ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
		ClientRequestWriter requestWriter = null;
		ClientReplyReader   replyReader   = null;

		try
		{
		  try
		  {
		    requestWriter = m_syncCallsKRPC.getRequestWriter();
            replyReader   = m_syncCallsKRPC.getReplyReader();
          }
          catch(Exception ex)
          {
            throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound", ex);
          }

		  // Has the same two-string layout as isMember but a different operation code.
		  requestWriter.initializeRequest(8253);
		  requestWriter.writeUTF(groupName);
		  requestWriter.writeUTF(principalName);
		  synchronized(m_syncCallsKRPC)
		  {
			  requestWriter.sendRequest();
			  replyReader = m_syncCallsKRPC.waitForReply();
		  }
		  return replyReader.readBoolean();
		}
		catch(InterruptedIOException e)
		{
		  if (Thread.interrupted())
            throw new ThreadInterruptedException(RtlErrorCodes.class, "USER_THREAD_INTERRUPT_ERROR", "User_Thread,doing_the_operation,interrupted_", e);
		  else
            throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", e);
		}
		catch(IOException e)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", e);
		}
		finally
		{
			if (replyReader != null)
			{
			  requestWriter.recycle();
			  replyReader.recycle();
			}
		}
    }

	/**
	 * Decodes a variable-length list, so the whole reply must be read here before the finally
	 * block recycles the reader.
	 */
	public Enumeration members(String groupName) throws IllegalOperationException, ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
		ClientRequestWriter requestWriter = null;
		ClientReplyReader   replyReader   = null;

		try
		{
		  try
		  {
		    requestWriter = m_syncCallsKRPC.getRequestWriter();
		    replyReader   = m_syncCallsKRPC.getReplyReader();
          }
          catch(Exception ex)
          {
            throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound", ex);
          }

		  requestWriter.initializeRequest(8255);
		  requestWriter.writeUTF(groupName);
		  synchronized(m_syncCallsKRPC)
		  {
			  requestWriter.sendRequest();
			  replyReader = m_syncCallsKRPC.waitForReply();
		  }

		  Vector	v = new Vector();
		  byte b;
		  // each entry: a continuation marker, a type byte (1 = group) and the name
		  while( (b = replyReader.readByte()) != (byte)0 )
		  {
		      // b is reused for the type byte, and any value other than 1 produces a
		      // PrincipalImpl. For example, the bytes 1,1,"sales",1,2,"alice",0 yield a GroupImpl
		      // for sales, then a PrincipalImpl for alice, and the final 0 stops the loop.
		      b = replyReader.readByte();
		      if(b == (byte)1)
		      {
		        // Each GroupImpl is constructed with this proxy alongside the name read from the
		        // reply.
		        v.addElement(new GroupImpl(this, replyReader.readUTF()));
              }
              else
              {
			    v.addElement(new PrincipalImpl(replyReader.readUTF()));
              }
		  }
		  // The Enumeration walks a Vector that was built entirely inside this call, so it stays
		  // valid after the reader is recycled.
		  return v.elements();
		}
		catch(InterruptedIOException e)
		{
		  if (Thread.interrupted())
            throw new ThreadInterruptedException(RtlErrorCodes.class, "USER_THREAD_INTERRUPT_ERROR", "User_Thread,doing_the_operation,interrupted_", e);
		  else
            throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", e);
		}
		catch(IOException e)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", e);
		}
		finally
		{
			if (replyReader != null)
			{
			  requestWriter.recycle();
			  replyReader.recycle();
			}
		}
	}
}
