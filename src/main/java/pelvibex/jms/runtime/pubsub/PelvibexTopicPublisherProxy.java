/*
 * Sends publisher operations to the server over the session's synchronous-call channel, with each
 * request tagged by the publisher's token. `send` writes a publish request, code 2200, whose wire
 * layout depends on the negotiated communication version. It then reads a delay from the reply and
 * repeats the request, without the body, while the server answers -2. `close` sends code 2201 with
 * only the token. Several other interface methods return fixed values and never contact the
 * server.
 */
package pelvibex.jms.runtime.pubsub;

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
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.pubsub.ITopicPublisher;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.jms.JMSException;

/**
 * Client-side proxy that forwards publisher calls to the server.
 */

class PelvibexTopicPublisherProxy implements ITopicPublisher, RtlErrorCodes
{

    /**
     * This is the session proxy's call object, so it is shared with other users of that session;
     * locking on it pairs each request with its own reply.
     */
    PelvibexKRPCObject m_syncCallsKRPC = null;
    private PelvibexTopicSessionProxy sessionProxy;
    /**
     * The server-side identifier of this publisher, written as the first field of every request.
     */
    private int tokenId;
    /**
     * Holds only the ID prefix built by `createMessageId`, without the sequence number.
     */
    private String lastMessageId;

    PelvibexTopicPublisherProxy(PelvibexTopicSessionProxy sessionProxy, int tokenID)
    {
        this.sessionProxy = sessionProxy;
        this.tokenId = tokenID;
        m_syncCallsKRPC = sessionProxy.m_syncCallsKRPC;
    }

    /**
     * `dbName` is ignored; this constructor does the same as the two-argument one.
     */
    PelvibexTopicPublisherProxy(PelvibexTopicSessionProxy sessionProxy, int tokenID, String dbName)
    {
        this.sessionProxy = sessionProxy;
        this.tokenId = tokenID;
        m_syncCallsKRPC = sessionProxy.m_syncCallsKRPC;
    }

    public int getTokenID()
    {
        return tokenId;
    }

    /**
     * Sends a message to the server. If the server replies with -2 the
     * request is repeated without the message body.
     *
     * @param destination   the destination to publish to, or null
     * @param streamMessage the message
     * @return the value read from the server's reply
     * @throws ThreadInterruptedException if the calling thread is interrupted
     * @throws ConnectionFailedException  if communication with the server fails
     * @throws PelvibexException           if the server reports a failure
     */
    public long send(String destination, ICommonMessage streamMessage) throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
        // Set after the server answers -2. On newer protocol versions it makes the next pass send
        // a flag in place of the message body.
        boolean bPercentageFail = false;
        long nDelay = -1;
        ClientRequestWriter request = null;
        ClientReplyReader reply = null;
        do
        {
            try
            {
                request = m_syncCallsKRPC.getRequestWriter();
                request.initializeRequest(2200);
                request.writeInt(tokenId);

                // Above version 3466, a boolean marks a null destination (true) and the name
                // follows only when one is given; older versions send null as an empty string.
                if (m_syncCallsKRPC.getCommunicationVersion() > 3466)
                {
                    if (destination != null)
                    {
                        request.writeBoolean(false);
                        request.writeUTF(destination);
                    } else
                        request.writeBoolean(true);
                } else
                {
                    if (destination == null)
                        destination = "";
                    request.writeUTF(destination);
                }
                // Above version 4500, a boolean says whether the body is left out, so a retry
                // after -2 sends no body; older versions write the full message on every pass.
                if (m_syncCallsKRPC.getCommunicationVersion() > 4500)
                {
                    request.writeBoolean(bPercentageFail);
                    if (!bPercentageFail)
                    {
                        streamMessage.toStream(request, request.getVersion());
                    }
                } else
                    streamMessage.toStream(request, request.getVersion());
                // Sending and waiting happen under one lock so another thread on the same channel
                // cannot send in between and take this reply.
                synchronized (m_syncCallsKRPC)
                {
                    request.sendRequest();
                    reply = m_syncCallsKRPC.waitForReply();
                }

                // A negative reply is a delay in the unit `Thread.sleep` uses. For example, -500
                // sleeps 500 and ends the loop, while -2 sleeps 2 and sends the request again.
                nDelay = reply.readLong();
                bPercentageFail = (nDelay == -2L);
                if (nDelay < 0)
                {
                    try
                    {
                        // An interrupt during this sleep is printed and the interrupt flag is
                        // restored. The loop and the return value are unaffected.
                        Thread.sleep(-nDelay);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
                // The boolean is read only for request versions below 3366, because of the
                // short-circuit. When it is true, the server's counter is stored on the message
                // and used to build its JMS message ID.
                if ((request.getVersion() < 3366) && reply.readBoolean())
                {
                    int messageCount = reply.readInt();
                    ((PelvibexMessage) streamMessage).setMessageCounter(messageCount);
                    ((PelvibexMessage) streamMessage).setJMSMessageID(createMessageId(messageCount));
                }
            } catch (InterruptedIOException e)
            {
                if (TRACE.Publisher > 1)
                    e.printStackTrace();
                // `Thread.interrupted` also clears the flag. An interrupted caller gets
                // `ThreadInterruptedException`, and any other I/O timeout counts as a connection
                // failure.
                if (Thread.interrupted())
                {
                    ThreadInterruptedException threadInterruptedException = new ThreadInterruptedException(PelvibexTopicPublisherProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Thread_executing_send_method_of_ProducerProxy_interrupted,exception_occurred.", e);
                    throw threadInterruptedException;
                }
                ConnectionFailedException connectionFailedException = new ConnectionFailedException(PelvibexTopicPublisherProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_while_executing_send_method_of_ProducerProxy.", e);
                throw connectionFailedException;
            } catch (IOException e)
            {
                if (TRACE.Publisher > 1)
                    e.printStackTrace();
                ConnectionFailedException connectionFailedException = new ConnectionFailedException(PelvibexTopicPublisherProxy.class, "KERNEL_IO_ERROR", "IOException_occurred_while_executing_send_method_of_ProducerProxy.", e);
                throw connectionFailedException;
            } catch (JMSException e)
            {
                if (TRACE.Publisher > 1)
                    e.printStackTrace();
                // A `JMSException`, for example from serializing the message, is reported as a
                // publish failure.
                UnsuccessfulOperationException unsuccessfulOperationException = new UnsuccessfulOperationException(PelvibexTopicPublisherProxy.class, "MESSAGE_PUBLISH_FAILURE_ERROR", "send_call_failed_in_ProducerProxy,JMSException_occurred.", e);
                throw unsuccessfulOperationException;
            } finally
            {
                // Writer and reader are recycled only once a reply arrived. Nulling `reply` stops
                // a later pass that fails before its reply from recycling them a second time.
                if (reply != null)
                {
                    request.recycle();
                    reply.recycle();
                    reply = null;
                }
            }
        } while (bPercentageFail);
        // Never -2, because that value keeps the loop running. A caller gets either the server's
        // non-negative value or the last delay it slept for.
        return nDelay;
    }

    /**
     * Returns a fixed 0 without asking the server.
     */
    public long getWaitInterval(double windowLimitPercentage) throws PelvibexException
    {
        return 0;
    }

    public double getPersistentOverflowFactor(String destination)
    {
        return 0;
    }

    public Object getTopic(String destination)
    {
        return null;
    }

    public long getMaxPublisherBlockTime()
    {
        // A fixed constant that is not read from the server.
        return 120000;
    }

    /**
     * Sends the close producer call to the server.
     *
     * @throws ThreadInterruptedException if the calling thread is interrupted
     * @throws ConnectionFailedException  if communication with the server fails
     * @throws PelvibexException           if the server reports a failure
     */
    public void close() throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
        // The reply is awaited but its contents are not read; it is only recycled.
        ClientRequestWriter request = null;
        ClientReplyReader reply = null;
        try
        {
            request = m_syncCallsKRPC.getRequestWriter();
            request.initializeRequest(2201);
            request.writeInt(tokenId);
            synchronized (m_syncCallsKRPC)
            {
                request.sendRequest();
                reply = m_syncCallsKRPC.waitForReply();
            }
        }  catch (java.io.InterruptedIOException e)
        {
            if (TRACE.Publisher > 1)
                e.printStackTrace();
            // Same rule as in `send`: an interrupted thread gives `ThreadInterruptedException`,
            // and any other timeout gives `ConnectionFailedException`.
            if (Thread.interrupted())
            {
                ThreadInterruptedException threadInterruptedException = new ThreadInterruptedException(PelvibexTopicPublisherProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Thread_executing_closeProducer_method_of_ProducerProxy_interrupted,exception_occurred.", e);
                throw threadInterruptedException;
            }
            ConnectionFailedException connectionFailedException = new ConnectionFailedException(PelvibexTopicPublisherProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_while_executing_closeProducer_method_of_ProducerProxy.", e);
            throw connectionFailedException;
        } catch (java.io.IOException e)
        {
            if (TRACE.Publisher > 1)
                e.printStackTrace();
            ConnectionFailedException connectionFailedException = new ConnectionFailedException(PelvibexTopicPublisherProxy.class, "KERNEL_IO_ERROR", "IOException_occurred_while_executing_closeProducer_method_of_ProducerProxy.", e);
            throw connectionFailedException;
        } finally
        {
            if (reply != null)
            {
                request.recycle();
                reply.recycle();
            }
        }
    }

    /**
     * creates the message id for the message based on the next message
     * sequence no. in the server
     *
     * @param nextSequenceNo the sequence no. from which to create the message
     *                       id
     * @return String containing the message id
     */

    private String createMessageId(int nextSequenceNo)
    {
        // Format: ID:<connection token>_f_<connection id>_f_<sequence no>
        lastMessageId = "ID:" + sessionProxy.m_connection.getConnectionToken() + "_f_" + sessionProxy.m_connection.getConnectionID() + "_f_";
        // For example, connection token T, connection ID 7 and sequence 42 give "ID:T_f_7_f_42".
        return lastMessageId + nextSequenceNo;
    }
}
