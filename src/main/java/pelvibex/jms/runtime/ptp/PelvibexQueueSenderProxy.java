/*
 * Client-side stub for a queue sender that turns send, batch send and close into remote calls over
 * the session's shared KRPC channel. Each call takes a request writer and writes an operation code
 * and its arguments. It then sends the request and waits for the reply while holding the channel's
 * monitor, so each request is paired with its own reply among callers that lock the same channel.
 * An InterruptedIOException becomes ThreadInterruptedException if the calling thread was
 * interrupted and ConnectionFailedException otherwise. Any other IOException also becomes
 * ConnectionFailedException, and a JMSException becomes UnsuccessfulOperationException.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IPTPMessageGroup;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.ptp.IQueueSender;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.jms.JMSException;

class PelvibexQueueSenderProxy implements IQueueSender, RtlErrorCodes
{
    private PelvibexQueueSessionProxy session;
    /**
     * Identifies this sender to the remote side; send and close write it as their first argument,
     * while the batch send does not.
     */
    private int tokenID;
    /**
     * Taken from the session, so all senders of one session share one channel and serialize on its
     * monitor.
     */
    PelvibexKRPCObject m_syncCallsKRPC = null;
    private String destinationName;
   
    int m_nSenderCount						= 0;

    /**
     * Leaves destinationName null; equalsIgnoreCase(null) is false, so send then always writes the
     * full destination name.
     */
    PelvibexQueueSenderProxy(PelvibexQueueSessionProxy session, int tokenID)
    {
        this.session = session;
        this.tokenID = tokenID;
        m_syncCallsKRPC								= this.session.m_syncCallsKRPC;
    }
    
    PelvibexQueueSenderProxy(PelvibexQueueSessionProxy session, int tokenID,String destinationName)
    {
        this.session = session;
        this.tokenID = tokenID;
        m_syncCallsKRPC                             = this.session.m_syncCallsKRPC;
        this.destinationName                        = destinationName;
    }

    public int getTokenID()
    {
        return tokenID;
    }

    public long send(String destName, ICommonMessage message) throws UnsuccessfulOperationException, ThreadInterruptedException,
            ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter request = null;
        ClientReplyReader reply = null;

        try
        {
            request = m_syncCallsKRPC.getRequestWriter();

            // 5300 selects the single-message send; the batch send uses 5302 and close uses 5301.
            request.initializeRequest(5300);
            request.writeInt(tokenID);
            // When the target matches the sender's own destination, ignoring case, an empty name
            // is written instead of repeating it.
            if(destName.equalsIgnoreCase(destinationName)) 
            	request.writeUTF("");
            else
            	request.writeUTF(destName);
           
            // The message is encoded for the protocol version held by this writer, and the same
            // version later decides how the reply is read.
            message.toStream(request, request.getVersion());
                        
            // Only the send and the wait are locked, so no other thread locking the same channel
            // can send between this request and its reply.
            synchronized (m_syncCallsKRPC)
            {
                request.sendRequest();
                reply = m_syncCallsKRPC.waitForReply();
            }

            long retCode = reply.readLong();
            // A return code of -1 is returned at once, without reading any message ID fields.
            if (retCode == -1)
            	return retCode;
            
            //for backward compatibility
            if(request.getVersion()<3366 && reply.readBoolean()) // isMessageIdSet
            {
            	// Reached only for versions below 3366 whose reply flag is true; the short-circuit
            	// && means newer replies carry no flag to read. The counter is stored on the
            	// message and also turned into its JMS message ID.
            	int msgCounter = reply.readInt();
            	((PelvibexMessage) message).setMessageCounter(msgCounter);
            	((PelvibexMessage) message).setJMSMessageID(createMessageID(msgCounter));
            }
            return retCode;
            
        } catch (InterruptedIOException e)
        {
            if (TRACE.Sender > 1)
                e.printStackTrace();
            // InterruptedIOException is caught before IOException because it is a subclass.
            // Thread.interrupted() tells a user interrupt apart from other interrupted I/O and
            // also clears the thread's interrupt flag.
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueSenderProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                    "Thread_executing_send_method_of_ProducerProxy_interrupted,exception_occurred.", e);
            else
                throw new ConnectionFailedException(PelvibexQueueSenderProxy.class, "KERNEL_IO_ERROR",
                    "InterruptedIOException_occurred_while_executing_send_method_of_ProducerProxy.", e);
        } catch (IOException e)
        {
            if (TRACE.Sender > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueSenderProxy.class, "KERNEL_IO_ERROR",
                "IOException_occurred_while_executing_send_method_of_SenderProxy.", e);
        } catch (JMSException e)
        {
            if (TRACE.Sender > 1)
                e.printStackTrace();
            throw new UnsuccessfulOperationException(PelvibexQueueSenderProxy.class, "MESSAGE_PUBLISH_FAILURE_ERROR",
                "send_call_failed_in_ProducerProxy,JMSException_occurred.", e);
        } finally
        {
            // reply is non-null only when the wait returned, so after an earlier failure neither
            // object is recycled here.
            if (reply != null)
            {
                //recycle both objects together
                request.recycle();
                reply.recycle();
            }
        }
    }
    
    /**
     * Sends a whole message group in one call; unlike send, no token ID is written, and the reply
     * is read only for its return code.
     */
    public long sendMessages(IPTPMessageGroup msgGroup) throws UnsuccessfulOperationException, ThreadInterruptedException,
    		ConnectionFailedException, PelvibexException
    {

	    ClientRequestWriter request = null;
	    ClientReplyReader reply = null;
	
	    try
	    {
	        request = m_syncCallsKRPC.getRequestWriter();
	        request.initializeRequest(5302);
	        msgGroup.toStream(request, request.getVersion());
	        synchronized (m_syncCallsKRPC)
	        {
	            request.sendRequest();
	            reply = m_syncCallsKRPC.waitForReply();
	        }
	
	        return reply.readLong();
	        
	    } catch (InterruptedIOException e)
	    {
	        if (TRACE.Sender > 1)
	            e.printStackTrace();
	        if (Thread.interrupted())
	            throw new ThreadInterruptedException(PelvibexQueueSenderProxy.class, "USER_THREAD_INTERRUPT_ERROR",
	                "Thread_executing_send_method_of_ProducerProxy_interrupted,exception_occurred.", e);
	        else
	            throw new ConnectionFailedException(PelvibexQueueSenderProxy.class, "KERNEL_IO_ERROR",
	                "InterruptedIOException_occurred_while_executing_send_method_of_ProducerProxy.", e);
	    } catch (IOException e)
	    {
	        if (TRACE.Sender > 1)
	            e.printStackTrace();
	        throw new ConnectionFailedException(PelvibexQueueSenderProxy.class, "KERNEL_IO_ERROR",
	            "IOException_occurred_while_executing_send_method_of_ProducerProxy.", e);
	    } catch (JMSException e)
	    {
	        if (TRACE.Sender > 1)
	            e.printStackTrace();
	        throw new UnsuccessfulOperationException(PelvibexQueueSenderProxy.class, "MESSAGE_PUBLISH_FAILURE_ERROR",
	            "send_call_failed_in_ProducerProxy,JMSException_occurred.", e);
	    } finally
	    {
	        if (reply != null)
	        {
	            //recycle both objects together
	            request.recycle();
	            reply.recycle();
	        }
	    }
    }

    /**
     * Asks the remote side to close the sender identified by tokenID; nothing is read from the
     * reply, which is only recycled.
     */
    public void close() throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter request = null;
        ClientReplyReader reply = null;
        
        try
        {
            request = m_syncCallsKRPC.getRequestWriter();

            //Call the remote close method
            request.initializeRequest(5301);
            request.writeInt(tokenID);

            synchronized (m_syncCallsKRPC)
            {
                request.sendRequest();
                reply = m_syncCallsKRPC.waitForReply();
            }
        } catch (InterruptedIOException e)
        {
            if (TRACE.Sender > 1)
                e.printStackTrace();
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueSenderProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                    "Thread_executing_closeProducer_method_of_ProducerProxy_interrupted,exception_occurred.", e);
            else
                throw new ConnectionFailedException(PelvibexQueueSenderProxy.class, "KERNEL_IO_ERROR",
                    "InterruptedIOException_occurred_while_executing_closeProducer_method_of_ProducerProxy.", e);
        } catch (IOException e)
        {
            if (TRACE.Sender > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueSenderProxy.class, "KERNEL_IO_ERROR",
                "IOException_occurred_while_executing_closeProducer_method_of_ProducerProxy.", e);
        } finally
        {
            if (reply != null)
            {
                //recycle both objects together
            	request.recycle();
                reply.recycle();
            }
        }
    }
    
    //For backward compatibility
	private String createMessageID (int counter)
	{
		// Builds IDs of the form ID:<token>_f_<connection id>_f_<counter>; for example, token T1,
		// connection id 7 and counter 42 give ID:T1_f_7_f_42.
		String MsgId = "ID:";
		MsgId += session.m_connection.getConnectionToken() + "_f_";
		MsgId += session.m_connection.getConnectionID() + "_f_";
		MsgId += counter;
		return MsgId;
	}
}
