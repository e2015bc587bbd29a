/*
 * Forwards each XA operation on one kernel-side resource as a numbered request through the shared
 * KRPC object, using the token to identify that resource. Every remote method follows the same
 * steps: get a request writer, initialize it with the operation's code, write the token and then
 * the operation's own fields, send and wait for the reply inside a block synchronized on
 * krpcObject, read any reply value, and recycle the writer and reader. prepare, rollback and
 * one-phase commit wait for their reply with the XA socket timeout and then restore the previous
 * timeout. I/O failures become ThreadInterruptedException or ConnectionFailedException, depending
 * on whether the calling thread was interrupted. The transaction-timeout and transaction-id
 * getters answer -1 locally, and close and addMessage do nothing.
 */
package pelvibex.jms.runtime.xa;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.ptp.IQueueAcknowledgement;
import pelvibex.jms.services.pubsub.ITopicAcknowledgement;
import pelvibex.jms.services.xa.IXAResource;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

/**
 * Proxy to the XA resource on the kernel side.
 */
public class PelvibexXAResourceProxy implements IXAResource,RtlErrorCodes
{
    /**
     * Channel that every request in this class goes through. Each method locks on it while sending
     * and waiting, so other code synchronizing on the same object cannot run between a send and
     * its reply.
     */
    private PelvibexKRPCObject krpcObject;
    /**
     * Written as the first int after the request code in every request, naming this resource to
     * the kernel.
     */
    private int token;

    public PelvibexXAResourceProxy(PelvibexKRPCObject obj, int ID)
    {
        krpcObject=obj;
        token=ID;
    }

    /**
     * Answered locally with -1; no request is sent to the kernel.
     */
    public int getTransactionTimeout() throws PelvibexException
    {
       return -1;

    }

    /**
     * Answered locally with -1; no request is sent to the kernel.
     */
    public int getCurrentTransactionId()
    {
      return -1;

    }

       /**
        * Sends request 13009 with the token and the timeout, and returns the boolean the kernel
        * replies with. The timeout is passed through as given, with no range check here, and the
        * reply is awaited with whatever socket timeout is currently set on krpcObject.
        */
       public boolean setTransactionTimeout(int timeout)throws ConnectionFailedException,ThreadInterruptedException,PelvibexException
     {
    ClientRequestWriter _request_writer=null;
    ClientReplyReader _reply_reader=null;

    try
        {
           _request_writer = krpcObject.getRequestWriter();

           _request_writer.initializeRequest(13009);

           _request_writer.writeInt(token);

           _request_writer.writeInt(timeout);

        // send the request
       synchronized(krpcObject)
          {
        // Sending and waiting share one synchronized block, so no other thread locking krpcObject
        // can send or wait between this request and its reply.
        _request_writer.sendRequest();

        _reply_reader=krpcObject.waitForReply();
          }
    if(TRACE.XAConnection > 2)
    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResourceProxy.class, "Set_Transaction_timeout_for_XAResource_to_:_", new Long(timeout)));
    // The reply is read after the lock is released. A failure here is an IOException and is
    // handled like a send failure; the finally block still recycles both objects, because the
    // reader was already obtained.
    return _reply_reader.readBoolean();
    }
    catch(InterruptedIOException e)
       {
       // This catch must come before the IOException catch, since InterruptedIOException is a
       // subclass and would otherwise be unreachable.
       if(TRACE.Session > 1)
                  e.printStackTrace();
        // Thread.interrupted() tests and clears the interrupt flag. A real interrupt is therefore
        // reported as ThreadInterruptedException with the flag left cleared, while interrupted I/O
        // without the flag, such as a socket timeout, falls through to ConnectionFailedException.
        if(Thread.interrupted())
             throw new ThreadInterruptedException(PelvibexXAResourceProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Failed_to_set_the_transaction_timeout,thread_got_interrupted",e);
        throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_set_the_transaction_timeout,Kernel_I/O_error_occurred", e);
      }
    catch(IOException e)
      {
       if(TRACE.Session > 1)
               e.printStackTrace();
        throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_set_the_transaction_timeout,Kernel_I/O_error_occurred", e);
       }
     finally
       {
       // Recycling happens only once a reply was received. When _reply_reader is non-null the
       // writer is non-null as well, because the writer is obtained first. If the call fails
       // before waitForReply returns, neither object is recycled here.
       if(_reply_reader!=null)
       {
        _request_writer.recycle();
        _reply_reader.recycle();
        }
      }

    }
  /**
   * Sends request 13008 with the token and xaSupport and waits for the kernel's reply. Nothing is
   * read from the reply, so its only effect on the caller is success or an exception.
   */
  public void setXaResourceInToken(int xaSupport)throws ConnectionFailedException,ThreadInterruptedException,PelvibexException
    {
      ClientRequestWriter _request_writer=null;
      ClientReplyReader _reply_reader=null;

      try
      {
        // first get a request writer
        _request_writer = krpcObject.getRequestWriter();

        // initialize a standard request
        _request_writer.initializeRequest(13008);
        // Field order is the token first and then the operation's argument, the same layout every
        // request in this class starts with.
        _request_writer.writeInt(token);
        _request_writer.writeInt(xaSupport);

        synchronized(krpcObject)
                {
                // send the request
                _request_writer.sendRequest();

                // now get a reply reader
                _reply_reader=krpcObject.waitForReply();
          }
          if(TRACE.XAConnection > 2)
          System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResourceProxy.class, "Started_UnifiedXAResource_on_XASession._"));
        }
        catch(InterruptedIOException e)
        {
          if(TRACE.Session > 1)
             e.printStackTrace();
        if(Thread.interrupted())
             throw new ThreadInterruptedException(PelvibexXAResourceProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Failed_to_execute_unifedsupport_of_XAResourceProxy_call,thread_got_interrupted",e);
        throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_execute_unifiedsupport_of_XAResourceProxy_call,Kernel_I/O_error_occurred", e);
        }
        catch(IOException e)
        {
        if(TRACE.Session > 1)
               e.printStackTrace();
        throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_execute_unified_support_of_XAResourceProxy_call,Kernel_I/O_error_occurred", e);
        }
        finally
        {
        if(_reply_reader!=null)
            {
            _request_writer.recycle();
            _reply_reader.recycle();
            }
        }
    }

    /**
     * Start work on behalf of a transaction branch specified in xid.
     *
     * @param xid  A global transaction identifier to be associated
     * @param flags    Start flags passed to the kernel
     */
    public void start(byte[] xid, int flags) throws ConnectionFailedException,ThreadInterruptedException,PelvibexException
    {
        ClientRequestWriter _request_writer=null;
        ClientReplyReader _reply_reader=null;
        // The length is taken before the try block, so a null xid throws NullPointerException
        // before any request writer is obtained and before anything is sent.
        int len=xid.length;

        try
        {
            // first get a request writer
            _request_writer = krpcObject.getRequestWriter();

            // initialize a standard request
            _request_writer.initializeRequest(13001);
            // Request 13001 carries the token, the flags, the xid length and then the raw xid
            // bytes. For a 16-byte xid that is three ints followed by 16 bytes.
            _request_writer.writeInt(token);
            _request_writer.writeInt(flags);

            // The length goes in front of the raw bytes, so the receiving side knows how many of
            // the following bytes belong to the xid.
            _request_writer.writeInt(len);
            _request_writer.write(xid);

            synchronized(krpcObject)
            {
                // send the request
                _request_writer.sendRequest();

                // now get a reply reader
                _reply_reader=krpcObject.waitForReply();
            }

            // Nothing is read from the reply; only a thrown exception tells the caller that start
            // failed.
            if(TRACE.XAConnection  > 2)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResourceProxy.class, "Started_XAResource_on_XASession._"));
        }
        catch(InterruptedIOException e)
        {
            if(TRACE.Session > 1)
                e.printStackTrace();

            if(Thread.interrupted())
              throw new ThreadInterruptedException(PelvibexXAResourceProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Failed_to_execute_start_of_XAResourceProxy_call,thread_got_interrupted",e);
            throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_execute_start_of_XAResourceProxy_call,Kernel_I/O_error_occurred", e);
        }
        catch(IOException e)
        {
            if(TRACE.Session > 1)
                e.printStackTrace();

            throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_execute_start_of_XAResourceProxy_call,Kernel_I/O_error_occurred", e);
        }
        finally
        {
            if(_reply_reader!=null)
            {
                _request_writer.recycle();
                _reply_reader.recycle();
            }
        }
    }

    /**
     * End the work performed on behalf of a transaction branch, sending along any pending
     * queue and topic acknowledgements.
     *
     * @param xid        A global transaction identifier that is the same as what was used previously in the start method.
     * @param flags      End flags passed to the kernel
     */
    public void end(byte[] xid, int flags, boolean info, IQueueAcknowledgement queueAck, ITopicAcknowledgement topicAck) throws ConnectionFailedException,ThreadInterruptedException,PelvibexException
    {
        ClientRequestWriter _request_writer=null;
        ClientReplyReader _reply_reader=null;

        // As in start, a null xid fails here, before any request writer is taken.
        int len=xid.length;
        try
        {
            // first get a request writer
            _request_writer = krpcObject.getRequestWriter();

            // initialize a standard request
            _request_writer.initializeRequest(13002);
            // Request 13002 carries the token, the flags, the info boolean, the xid length and
            // bytes, and then one section each for queue and topic acknowledgements, in that
            // order.
            _request_writer.writeInt(token);
            _request_writer.writeInt(flags);

            _request_writer.writeBoolean(info);

            _request_writer.writeInt(len);
            _request_writer.write(xid);

//For P2P Acknowledgment purpose
            if(queueAck != null)
            {
            	// A present acknowledgement is written as a true marker followed by its own
            	// encoding for the writer's protocol version. A null one is a single false marker,
            	// so the kernel always reads a boolean first before deciding whether an
            	// acknowledgement body follows.
            	_request_writer.writeBoolean(true);
            	queueAck.toStream(_request_writer,_request_writer.getVersion());
			}
			else
			{
				_request_writer.writeBoolean(false);
			}

//For Pub Sub acknowlegements
			if(topicAck != null)
			{
				// Topic acknowledgements use the same marker scheme and always come after the
				// queue section, so with both null the request ends with false, false.
				_request_writer.writeBoolean(true);
				topicAck.toStream(_request_writer,_request_writer.getVersion());
			}
			else
			{
				_request_writer.writeBoolean(false);
			}

// send the request
            synchronized(krpcObject)
            {
                // Unlike prepare and rollback, end waits with the socket timeout currently set on
                // krpcObject.
                _request_writer.sendRequest();

                _reply_reader=krpcObject.waitForReply();
            }

            if(TRACE.XAConnection  > 2)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResourceProxy.class, "Ended_XAResource_on_XASession._with_token_:_", new Integer(token)));
        }
        catch(InterruptedIOException e)
        {
            if(TRACE.Session > 1)
                e.printStackTrace();
            if(Thread.interrupted())
              throw new ThreadInterruptedException(PelvibexXAResourceProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Failed_to_execute_end_of_XAResourceProxy_call,thread_got_interrupted",e);
            throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_execute_end_of_XAResourceProxy_call,Kernel_I/O_error_occurred", e);
        }
        catch(IOException e)
        {
            if(TRACE.Session > 1)
                e.printStackTrace();

            throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_execute_end_of_XAResourceProxy_call,Kernel_I/O_error_occurred", e);
        }
        finally
        {
            if(_reply_reader!=null)
            {
                _request_writer.recycle();
                _reply_reader.recycle();
            }
        }
    }

    /**
     * Ask the resource manager to prepare for a transaction commit of the transaction specified in xid.
     *
     * @param xid A global transaction identifier
     * @return the value returned by the kernel for the prepare
     */
    public int prepare(byte[] xid) throws ConnectionFailedException,ThreadInterruptedException,PelvibexException
    {
    ClientRequestWriter _request_writer=null;
    ClientReplyReader _reply_reader=null;

        int len=xid.length;
        try
        {
            // first get a request writer
            _request_writer = krpcObject.getRequestWriter();

            // initialize a standard request
            _request_writer.initializeRequest(13003);
            // Request 13003 carries only the token, the xid length and the xid bytes; no flags are
            // sent for prepare.
            _request_writer.writeInt(token);

            _request_writer.writeInt(len);
            _request_writer.write(xid);

        int ret;

        // send the request, waiting with the XA socket timeout
       synchronized(krpcObject)
          {
        _request_writer.sendRequest();
        // The XA socket timeout applies only to this wait. The current value is saved, replaced,
        // and put back once the wait ends, all under the lock, so other calls synchronizing on
        // krpcObject do not run with the XA value.
        int timeout =  krpcObject.getSoTimeout();
        krpcObject.setSoTimeout(krpcObject.getXASocketTimeOut());
        try
        {
        _reply_reader=krpcObject.waitForReply();
        }
        finally
        {
        // The timeout is restored in finally, so a wait that times out or fails still leaves the
        // original value in place before the exception reaches the catch blocks below.
        krpcObject.setSoTimeout(timeout);
        }
          }
        // The kernel's int is returned to the caller unchanged; this method does not interpret it.
        ret =_reply_reader.readInt();
            if(TRACE.XAConnection  > 2)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResourceProxy.class, "Prepare_XAResource_on_XASession._with_token_:_", new Integer(token)));
        return ret;
        }
        catch(InterruptedIOException e)
        {
            if(TRACE.Session > 1)
                e.printStackTrace();

            if(Thread.interrupted())
              throw new ThreadInterruptedException(PelvibexXAResourceProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Failed_to_execute_Prepare_of_XAResourceProxy_call,thread_got_interrupted",e);
            throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_execute_Prepare_of_XAResourceProxy_call,Kernel_I/O_error_occurred", e);
        }
        catch(IOException e)
        {
            if(TRACE.Session > 1)
                e.printStackTrace();

            throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_execute_prepare_of_XAResourceProxy_call,Kernel_I/O_error_occurred", e);
        }
        finally
        {
            if(_reply_reader!=null)
            {
                _request_writer.recycle();
                _reply_reader.recycle();
            }
        }
    }

    /**
     * Inform the resource manager to commit the work done on behalf of a transaction branch.
     *
     * @param xid           A global transaction identifier
     * @param onePhaseOnly  If true, a one-phase commit is requested and the reply is awaited with the XA socket timeout.
     */
    public void commit(byte[] xid, boolean onePhaseOnly) throws ConnectionFailedException,ThreadInterruptedException,PelvibexException
    {
        ClientRequestWriter _request_writer=null;
        ClientReplyReader _reply_reader=null;

        int len=xid.length;
        try
        {
            // first get a request writer
            _request_writer = krpcObject.getRequestWriter();

            // initialize a standard request
            _request_writer.initializeRequest(13004);
            _request_writer.writeInt(token);
            // Request 13004 carries the token, the onePhaseOnly boolean, the xid length and the
            // xid bytes.
            _request_writer.writeBoolean(onePhaseOnly);

            _request_writer.writeInt(len);
            _request_writer.write(xid);

            synchronized(krpcObject)
            {
                // send the request
                _request_writer.sendRequest();

                // now get a reply reader
                if(onePhaseOnly)
                {
                    // Only a one-phase commit swaps in the XA socket timeout, saving the current
                    // value first so that finally can restore it.
                    int timeout =  krpcObject.getSoTimeout();
                    krpcObject.setSoTimeout(krpcObject.getXASocketTimeOut());
                    try
                    {
                        _reply_reader=krpcObject.waitForReply();
                    }
                    finally
                    {
                        // Restored even when waitForReply throws, so later calls on krpcObject see
                        // the previous timeout.
                        krpcObject.setSoTimeout(timeout);
                    }
                }
                else
                {
                    // A two-phase commit waits with the socket timeout already set on krpcObject.
                    _reply_reader=krpcObject.waitForReply();
                }
            }
            if(TRACE.XAConnection > 2)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResourceProxy.class, "Committed_XAResource_on_XASession._with_token_:_", new Integer(token)));
        }
        catch(InterruptedIOException e)
        {
            if(TRACE.Session > 1)
                e.printStackTrace();

            if(Thread.interrupted())
              throw new ThreadInterruptedException(PelvibexXAResourceProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Failed_to_execute_commit_of_XAResourceProxy_call,thread_got_interrupted",e);
            throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_execute_commit_of_XAResourceProxy_call,Kernel_I/O_error_occurred", e);
        }
        catch(IOException e)
        {
            if(TRACE.Session > 1)
                e.printStackTrace();

            throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_execute_commit_of_XAResourceProxy_call,Kernel_I/O_error_occurred", e);
        }
        finally
        {
            if(_reply_reader!=null)
            {
                _request_writer.recycle();
                _reply_reader.recycle();
            }
        }
    }

    /**
     * Forget about a heuristically completed transaction branch.
     *
     * @param xid    A global transaction identifier
     */
    public void forget(byte[] xid) throws ConnectionFailedException,ThreadInterruptedException,PelvibexException
    {
        ClientRequestWriter _request_writer=null;
        ClientReplyReader _reply_reader=null;

        int len=xid.length;

        try
        {
            // first get a request writer
            _request_writer = krpcObject.getRequestWriter();

            // initialize a standard request
            _request_writer.initializeRequest(13007);
            // Request 13007 carries the token, the xid length and the xid bytes; the reply is
            // awaited but nothing is read from it.
            _request_writer.writeInt(token);

            _request_writer.writeInt(len);
            _request_writer.write(xid);

            // send the request
            synchronized(krpcObject)
            {
                _request_writer.sendRequest();

                _reply_reader=krpcObject.waitForReply();
            }
            if(TRACE.XAConnection > 2)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResourceProxy.class, "Forget_XAResource_on_XASession._with_token_:_", new Integer(token)));
        }
        catch(InterruptedIOException e)
        {
            if(TRACE.Session > 1)
                e.printStackTrace();

            if(Thread.interrupted())
               throw new ThreadInterruptedException(PelvibexXAResourceProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Failed_to_execute_forget_of_XAResourceProxy_call,thread_got_interrupted",e);
            throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_execute_forget_of_XAResourceProxy_call,Kernel_I/O_error_occurred", e);
        }
        catch(IOException e)
        {
            if(TRACE.Session > 1)
                e.printStackTrace();

            throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_execute_forget_of_XAResourceProxy_call,Kernel_I/O_error_occurred", e);
        }
        finally
        {
            if(_reply_reader!=null)
            {
                _request_writer.recycle();
                _reply_reader.recycle();
            }
        }
    }

    /**
     * Obtain a list of prepared transaction branches from the kernel.
     *
     * @param flags Recovery scan flags passed to the kernel
     * @return the xids, each as a byte array
     */
    public Vector recover(int flags) throws ConnectionFailedException,ThreadInterruptedException,PelvibexException
    {
        ClientRequestWriter _request_writer=null;
        ClientReplyReader _reply_reader=null;

        try
        {
            // first get a request writer
            _request_writer = krpcObject.getRequestWriter();

            // initialize a standard request
            _request_writer.initializeRequest(13006);
            // Request 13006 carries only the token and the scan flags; no xid is sent.
            _request_writer.writeInt(token);
            _request_writer.writeInt(flags);

            // send the request
            synchronized(krpcObject)
            {
                _request_writer.sendRequest();

                _reply_reader=krpcObject.waitForReply();
            }

            // read the reply
            int count=_reply_reader.readInt();
            // The reply is a count followed by that many length-prefixed xids. For example, a
            // count of 2 with lengths 4 and 6 yields a Vector holding a 4-byte array and a 6-byte
            // array, in reply order. A count of 0 gives an empty Vector, and a negative count
            // makes the Vector constructor throw IllegalArgumentException.
            Vector xidList=new Vector(count);

            for(int i=0; i<count; i++)
            {
                // Each xid's length is read just before its bytes, and a new array is allocated
                // for every entry, so each element of the Vector is its own array.
                byte xid[]=new byte[_reply_reader.readInt()];

                _reply_reader.read(xid);
                xidList.addElement(xid);
            }
            if(TRACE.XAConnection  > 2)
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResourceProxy.class, "Recovered_XAResource_on_XASession._with_token_:_", new Integer(token)));
            // Returned as a raw Vector of byte arrays; building Xid objects from them is left to
            // the caller.
            return xidList;
        }
        catch(InterruptedIOException e)
        {
            if(TRACE.Session > 1)
                e.printStackTrace();

            if(Thread.interrupted())
               throw new ThreadInterruptedException(PelvibexXAResourceProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Failed_to_execute_Prepare_of_XAResourceProxy_call,thread_got_interrupted",e);
            throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_execute_Prepare_of_XAResourceProxy_call,Kernel_I/O_error_occurred", e);
        }
        catch(IOException e)
        {
            if(TRACE.Session > 1)
                e.printStackTrace();

            throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_execute_prepare_of_XAResourceProxy_call,Kernel_I/O_error_occurred", e);
        }
        finally
        {
            if(_reply_reader!=null)
            {
                _request_writer.recycle();
                _reply_reader.recycle();
            }
        }
    }

    /**
     * Inform the resource manager to roll back work done on behalf of a transaction branch
     *
     * @param xid          A global transaction identifier
     */
    public void rollback(byte[] xid) throws ConnectionFailedException,ThreadInterruptedException,PelvibexException
    {
        ClientRequestWriter _request_writer=null;
        ClientReplyReader _reply_reader=null;

        int len=xid.length;
        try
        {
            // first get a request writer
            _request_writer = krpcObject.getRequestWriter();

            // initialize a standard request
            _request_writer.initializeRequest(13005);
            // Request 13005 carries the token, the xid length and the xid bytes; the reply is
            // awaited but not read.
            _request_writer.writeInt(token);

            _request_writer.writeInt(len);
            _request_writer.write(xid);

            synchronized(krpcObject)
            {
                // send the request
                _request_writer.sendRequest();

                // now get a reply reader
                int timeout = krpcObject.getSoTimeout();
                // Rollback always waits with the XA socket timeout, and the previous value is set
                // back after the wait.
                krpcObject.setSoTimeout(krpcObject.getXASocketTimeOut());
                try
                {
                    _reply_reader=krpcObject.waitForReply();
                }
                finally
                {
                    // Restored in finally, so a timed-out rollback still puts back the timeout
                    // that other calls on krpcObject expect.
                    krpcObject.setSoTimeout(timeout);
                }
            }
            if(TRACE.XAConnection > 2)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResourceProxy.class, "Rollback_XAResource_on_XASession._with_token_:_", new Integer(token)));
        }
        catch(InterruptedIOException e)
        {
            if(TRACE.Session > 1)
                e.printStackTrace();

            if(Thread.interrupted())
               throw new ThreadInterruptedException(PelvibexXAResourceProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Failed_to_execute_commit_of_XAResourceProxy_call,thread_got_interrupted",e);
            throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_execute_commit_of_XAResourceProxy_call,Kernel_I/O_error_occurred", e);
        }
        catch(IOException e)
        {
            if(TRACE.Session > 1)
                e.printStackTrace();

            throw new ConnectionFailedException(PelvibexXAResourceProxy.class, "KERNEL_IO_ERROR", "Failed_to_execute_commit_of_XAResourceProxy_call,Kernel_I/O_error_occurred", e);
        }
        finally
        {
            if(_reply_reader!=null)
            {
                _request_writer.recycle();
                _reply_reader.recycle();
            }
        }
    }

    /**
     * Does nothing; no request is sent to the kernel.
     */
    public void close() throws PelvibexException
    {

    }

    /**
     * Does nothing with the message or the names passed in; no request is sent.
     */
    public void addMessage(ICommonMessage message,String servicename,String appenderId)throws PelvibexException
    {

    }
}
