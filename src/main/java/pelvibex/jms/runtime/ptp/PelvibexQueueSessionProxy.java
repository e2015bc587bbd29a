/*
 * Turns each queue-session operation into one numbered request on the connection's shared KRPC
 * object, always writing the session token first and then operation fields, some of them gated on
 * the writer's protocol version. Sending and waiting for the reply happen together under a lock on
 * that KRPC object. The reply is decoded into queue metadata, the token for a new sender, receiver
 * or browser proxy, a commit result, or a temporary queue name. Only receivers are also registered
 * with the owning connection. Interrupted IO becomes ThreadInterruptedException if the calling
 * thread was interrupted, and ConnectionFailedException otherwise, as do other IOExceptions except
 * a SocketException during close.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.msg.IPTPMessageGroup;
import pelvibex.jms.services.ptp.IQueueAcknowledgement;
import pelvibex.jms.services.ptp.IQueueBrowser;
import pelvibex.jms.services.ptp.IQueueIndexPacket;
import pelvibex.jms.services.ptp.IQueueReceiver;
import pelvibex.jms.services.ptp.IQueueSender;
import pelvibex.jms.services.ptp.IQueueSession;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;

/**
 * Client-side proxy for a queue session. Each operation sends one synchronous request to the
 * kernel over the connection's KRPC object, tagged with the session token, and turns IO failures
 * into Pelvibex exceptions.
 */
public class PelvibexQueueSessionProxy implements IQueueSession, RtlErrorCodes
{

    /**
     * Shared request/reply channel taken from the connection once at construction; every method
     * locks on it around send and wait.
     */
    PelvibexKRPCObject m_syncCallsKRPC;
    /**
     * Owning connection; used here only to register new receivers under their consumer token.
     */
    PelvibexQueueConnectionProxy m_connection;
    int m_nSessionProxyRevalidationCount = 0;

    /**
     * The session token received from client kernel
     */
    private int sessionToken;

    /**
     * The connection's KRPC object is read once here; getQueue and createTemporaryQueue check it
     * for null or closed before use, while the other methods call it directly.
     */
    public PelvibexQueueSessionProxy(PelvibexQueueConnectionProxy connection, int token)
    {
        m_connection = connection;
        m_syncCallsKRPC = m_connection.getKRPCObject();
        sessionToken = token;
    }

    /**
     * Looks up a destination's metadata; the concrete metadata type is chosen by the kernel's
     * reply, not by this client.
     */
    public QueueMetaData getQueue(String destName)
            throws
            InvalidArgumentException,
            ConnectionFailedException,
            ThreadInterruptedException,
            PelvibexException
    {
        // Fails before any request is built, passing the requested name so the error reports which
        // destination was asked for.
        if (m_syncCallsKRPC == null || m_syncCallsKRPC.isClosed())
            throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "NULL_SOCKET_ENCOUNTERED", "Failed_to_lookup_Destination_", destName);
        ClientRequestWriter crw = null;
        ClientReplyReader crr = null;
        QueueMetaData info = null;
        try
        {
            crw = m_syncCallsKRPC.getRequestWriter();
            // lookup queue request
            crw.initializeRequest(5207);
            crw.writeInt(sessionToken);
            // The name is sent upper-cased, so 'orders' and 'Orders' produce the same request; a
            // null name throws NullPointerException here.
            crw.writeUTF(destName.toUpperCase());
            // Sending and waiting under one lock keeps this reply paired with this request when
            // several threads share the KRPC object.
            synchronized (m_syncCallsKRPC)
            {
                crw.sendRequest();
                crr = m_syncCallsKRPC.waitForReply();
            }
            // The reply starts with the fully qualified name of the concrete QueueMetaData class,
            // and the rest of the reply is that object's serialized state.
            String className = crr.readUTF();

            try
            {
                // The class is instantiated through its no-argument constructor; an unknown class,
                // a missing or inaccessible constructor, or a class that is not a QueueMetaData
                // all land in the catch below and become INVALID_ADMINISTERED_OBJECT.
                info = (QueueMetaData) Class.forName(className).newInstance();
            } catch (Throwable e)
            {
                if (TRACE.Session > 0) e.printStackTrace();
                throw new InvalidArgumentException(PelvibexQueueSessionProxy.class, "INVALID_ADMINISTERED_OBJECT", "Can't_get_a_new_instance_of_metaData_class,wrong_metaData_Object_", className);
            }

            // Must run before the finally block recycles the reader, because it consumes the
            // remaining reply fields.
            info.fromStream(crr);
        } catch (InterruptedIOException ioe)
        {
            if (TRACE.Session > 1) ioe.printStackTrace();
            // Thread.interrupted() also clears the interrupt flag, so a user interrupt is reported
            // once as ThreadInterruptedException; without a pending interrupt the same exception
            // is treated as a connection failure.
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueSessionProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Thread_executing_lookupDestination_method_of_SessionProxy_interrupted,exception_occurred.", ioe);
            else
                throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_while_executing_lookupDestination_method_of_SessionProxy.", ioe);
        } catch (IOException ioe)
        {
            if (TRACE.Session > 1) ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "KERNEL_IO_ERROR", "IOException_occurred_while_executing_lookupDestination_method_of_SessionProxy.", ioe);
        } finally
        {
            // Writer and reader are recycled only once a reply has arrived; if sending or waiting
            // throws first, crr is still null and neither is recycled here.
            if (crr != null)
            {
                crw.recycle();
                crr.recycle();
            }
        }

        if (info == null)
            throw new InvalidArgumentException(PelvibexQueueSessionProxy.class, "INVALID_LOOKUP_ERROR", "Can't_lookup_metaData_as_queue,it_is_null.");

        return info;
    }

    /**
     * Creates a sender on the kernel and wraps the returned sender token in a proxy that also
     * holds this session.
     */
    public IQueueSender createQueueSender(String destName)
            throws ConnectionFailedException,
            ThreadInterruptedException,
            PelvibexException
    {
        ClientRequestWriter crw = null;
        ClientReplyReader crr = null;
        try
        {
            crw = m_syncCallsKRPC.getRequestWriter();
            // create queue sender request
            crw.initializeRequest(5204);
            crw.writeInt(sessionToken);

            // A null destination goes over the wire as an empty string, but the proxy built below
            // still receives the original null.
            if (destName == null)
                crw.writeUTF("");
            else
                crw.writeUTF(destName);
            synchronized (m_syncCallsKRPC)
            {
                crw.sendRequest();
                crr = m_syncCallsKRPC.waitForReply();
            }
            // The reply carries only the new sender's token.
            int token = crr.readInt();
            if (TRACE.Connection > 2)
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueSessionProxy.class, "Created_QueueSender_on_Session._Token__", new Integer(sessionToken)));

            return new PelvibexQueueSenderProxy(this, token, destName);
        } catch (InterruptedIOException ioe)
        {
            if (TRACE.Session > 1) ioe.printStackTrace();
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueSessionProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Thread_executing_createSender_method_of_SessionProxy_interrupted,exception_occurred.", ioe);
            else
                throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_while_executing_createSender_method_of_SessionProxy.", ioe);
        } catch (IOException ioe)
        {
            if (TRACE.Session > 1) ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "KERNEL_IO_ERROR", "IOException_occurred_while_executing_createSender_method_of_SessionProxy.", ioe);
        } finally
        {
            if (crr != null)
            {
                crw.recycle();
                crr.recycle();
            }
        }
    }


    /**
     * Plain receiver with no display ID and no index packet, so on protocol versions 3667 and
     * later both are sent as zero markers.
     */
    public IQueueReceiver createQueueReceiver(String destName, String messageSelector)
            throws ConnectionFailedException,
            ThreadInterruptedException,
            PelvibexException
    {
        return createQueueReceiver(destName, messageSelector, null, null);
    }


    /**
     * Creates a browser on the kernel; unlike a receiver, the browser proxy is not registered with
     * the connection.
     */
    public IQueueBrowser createQueueBrowser(String destName, String messageSelector)
            throws ConnectionFailedException,
            ThreadInterruptedException,
            PelvibexException
    {
        ClientRequestWriter crw = null;
        ClientReplyReader crr = null;
        try
        {
            crw = m_syncCallsKRPC.getRequestWriter();
            // create queue browser request
            crw.initializeRequest(5206);
            crw.writeInt(sessionToken);
            crw.writeUTF(destName);

            // The selector travels as a byte-length prefix followed by its bytes in the platform
            // default charset; null and an empty selector both send length 0, and for example 'p >
            // 1' sends 5 and then five bytes.
            if (messageSelector == null)
                crw.writeInt(0);
            else
            {
                byte[] dummySelectorArr = messageSelector.getBytes();
                crw.writeInt(dummySelectorArr.length);
                crw.write(dummySelectorArr);
            }

            synchronized (m_syncCallsKRPC)
            {
                crw.sendRequest();
                crr = m_syncCallsKRPC.waitForReply();
            }
            int token = crr.readInt();

            // Attach the token to the browser proxy for its subsequent requests
            PelvibexQueueBrowserProxy browser = new PelvibexQueueBrowserProxy(this, token);

            if (TRACE.Connection > 2)
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueSessionProxy.class, "Created_QueueBrowser_on_Session._Token__", new Integer(sessionToken)));

            return browser;
        } catch (InterruptedIOException ioe)
        {
            if (TRACE.Session > 1) ioe.printStackTrace();
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueSessionProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Thread_executing_createReceiver_method_of_SessionProxy_interrupted,exception_occurred.", ioe);
            else
                throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_while_executing_createReceiver_method_of_SessionProxy.", ioe);
        } catch (IOException ioe)
        {
            if (TRACE.Session > 1) ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "KERNEL_IO_ERROR", "IOException_occurred_while_executing_createReceiver_method_of_SessionProxy.", ioe);
        } finally
        {
            if (crr != null)
            {
                crw.recycle();
                crr.recycle();
            }
        }

    }

    /**
     * Commits with the plain message-group encoding, which the three-argument overload selects
     * when revalidationID is -1.
     */
    public long commit(IPTPMessageGroup messGroup, IQueueAcknowledgement ack)
            throws ConnectionFailedException,
            ThreadInterruptedException,
            PelvibexException
    {
        return commit(messGroup, ack, -1);
    }


    /**
     * Sends the message group followed by the acknowledgement in one request and returns the
     * single long in the reply.
     */
    public long commit(IPTPMessageGroup messGroup, IQueueAcknowledgement ack, int revalidationID)
            throws ConnectionFailedException,
            ThreadInterruptedException,
            PelvibexException
    {
        ClientRequestWriter crw = null;
        ClientReplyReader crr = null;
        try
        {
            crw = m_syncCallsKRPC.getRequestWriter();
            // commit session request
            crw.initializeRequest(5201);
            crw.writeInt(sessionToken);
            // Any other revalidationID requires messGroup to be a PTPMessageGroup. The ack must
            // always be a PelvibexQueueAcknowledgement, otherwise a ClassCastException is thrown
            // before anything is sent.
            if (revalidationID == -1)
                messGroup.toStream(crw, crw.getVersion());
            else
                ((PTPMessageGroup) messGroup).toAutoRevalidationStream(crw, crw.getVersion(), revalidationID);
            ((PelvibexQueueAcknowledgement) ack).toStream(crw, crw.getVersion());

            synchronized (m_syncCallsKRPC)
            {
                crw.sendRequest();
                crr = m_syncCallsKRPC.waitForReply();
            }
            // The reply holds one long, which is returned as is.
            return crr.readLong();
        } catch (InterruptedIOException ioe)
        {
            if (TRACE.Session > 1) ioe.printStackTrace();
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueSessionProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Thread_executing_commit_method_of_SessionProxy_interrupted,exception_occurred.", ioe);
            else
                throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_while_executing_commit_method_of_SessionProxy.", ioe);
        } catch (IOException ioe)
        {
            if (TRACE.Session > 1) ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "KERNEL_IO_ERROR", "IOException_occurred_while_executing_commit_method_of_SessionProxy.", ioe);
        } finally
        {
            if (crr != null)
            {
                crw.recycle();
                crr.recycle();
            }
        }
    }

    /**
     * Sends only the acknowledgement; the reply is awaited so the call returns only after the
     * kernel answers, but none of its fields are read.
     */
    public void rollback(IQueueAcknowledgement ack)
            throws ConnectionFailedException,
            ThreadInterruptedException,
            PelvibexException
    {
        ClientRequestWriter crw = null;
        ClientReplyReader crr = null;
        try
        {
            crw = m_syncCallsKRPC.getRequestWriter();
            // rollback session request
            crw.initializeRequest(5202);
            crw.writeInt(sessionToken);
            ((PelvibexQueueAcknowledgement) ack).toStream(crw, crw.getVersion());

            synchronized (m_syncCallsKRPC)
            {
                crw.sendRequest();
                crr = m_syncCallsKRPC.waitForReply();
            }
        } catch (InterruptedIOException ioe)
        {
            if (TRACE.Session > 1) ioe.printStackTrace();
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueSessionProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Thread_executing_rollback_method_of_SessionProxy_interrupted,exception_occurred.", ioe);
            else
                throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_while_executing_rollback_method_of_SessionProxy.", ioe);
        } catch (IOException ioe)
        {
            if (TRACE.Session > 1) ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "KERNEL_IO_ERROR", "IOException_occurred_while_executing_rollback_method_of_SessionProxy.", ioe);
        } finally
        {
            if (crr != null)
            {
                crw.recycle();
                crr.recycle();
            }
        }
    }


    /**
     * Closing on a dead socket still returns normally: a SocketException is swallowed, and its
     * catch must precede the IOException catch because SocketException is an IOException. Other IO
     * failures still raise.
     */
    public void close() throws
            ConnectionFailedException,
            ThreadInterruptedException,
            PelvibexException
    {
        // Do a synchronous KRPC request for closeSession
        ClientRequestWriter crw = null;
        ClientReplyReader crr = null;
        try
        {
            crw = m_syncCallsKRPC.getRequestWriter();
            // Only the token is sent; the reply is awaited but nothing is read from it.
            crw.initializeRequest(5203);
            crw.writeInt(sessionToken);
            synchronized (m_syncCallsKRPC)
            {
                crw.sendRequest();
                crr = m_syncCallsKRPC.waitForReply();
            }
        } catch (InterruptedIOException ioe)
        {
            if (TRACE.Session > 1) ioe.printStackTrace();
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueSessionProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Thread_executing_closeSession_method_of_SessionProxy_interrupted,exception_occurred.", ioe);
            else
                throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_while_executing_closeSession_method_of_SessionProxy.", ioe);
        } catch (SocketException e)
        {
            //absorb this
        } catch (IOException ioe)
        {
            if (TRACE.Session > 1) ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "KERNEL_IO_ERROR", "IOException_occurred_while_executing_closeSession_method_of_SessionProxy.", ioe);
        } finally
        {
            if (crr != null)
            {
                crw.recycle();
                crr.recycle();
            }
        }

    }

    /**
     * Asks the kernel for a temporary queue and returns the name string it replies with; the
     * identifier is sent only when the writer's version is above 3566.
     */
    public String createTemporaryQueue(String queueIdentifier)
            throws ConnectionFailedException,
            ThreadInterruptedException,
            PelvibexException
    {
        if (m_syncCallsKRPC == null || m_syncCallsKRPC.isClosed())
            throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "NULL_SOCKET_ENCOUNTERED", "Failed_to_create_TemporaryDestination_either_the_socket_is_null_or_is_closed.");
        ClientRequestWriter crw = null;
        ClientReplyReader crr = null;
        try
        {
            crw = m_syncCallsKRPC.getRequestWriter();
            // create temporary destination request
            crw.initializeRequest(5208);
            crw.writeInt(sessionToken);
            // newer protocol versions carry an optional queue identifier
            if (crw.getVersion() > 3566) {
                // A null, empty or whitespace-only identifier such as '  ' sends just false;
                // otherwise true is followed by the identifier as given, untrimmed.
                if(queueIdentifier==null || queueIdentifier.trim().equalsIgnoreCase("")) {
                    crw.writeBoolean(false);
                } else {
                    crw.writeBoolean(true);
                    crw.writeUTF(queueIdentifier);
                }
            }
            synchronized (m_syncCallsKRPC)
            {
                crw.sendRequest();
                crr = m_syncCallsKRPC.waitForReply();
            }
            return crr.readUTF();
        } catch (InterruptedIOException ioe)
        {
            if (TRACE.Session > 1) ioe.printStackTrace();
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueSessionProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Thread_executing_createTemporaryDestination_method_of_SessionProxy_interrupted,exception_occurred.", ioe);
            else
                throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_while_executing_createTemporaryDestination_method_of_SessionProxy.", ioe);
        } catch (IOException ioe)
        {
            if (TRACE.Session > 1) ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "KERNEL_IO_ERROR", "IOException_occurred_while_executing_createTemporaryDestination_method_of_SessionProxy.", ioe);
        } finally
        {
            if (crr != null)
            {
                crw.recycle();
                crr.recycle();
            }
        }
    }

    //	--------------------------------- non-API methods ---------------------------------
    int getToken()
    {
        // Package-private access to the session token.
        return sessionToken;
    }

    /**
     * Full receiver creation; the request layout depends on the writer's protocol version, which
     * is read once before the request is initialized.
     */
    public IQueueReceiver createQueueReceiver(String destName, String messageSelector, String displayID, IQueueIndexPacket indexPacket)
            throws ConnectionFailedException,
            ThreadInterruptedException,
            PelvibexException
    {
        ClientRequestWriter crw = null;
        ClientReplyReader crr = null;
        try
        {
            crw = m_syncCallsKRPC.getRequestWriter();
            int version = crw.getVersion();
            // create queue receiver request
            crw.initializeRequest(5205);
            crw.writeInt(sessionToken);
            crw.writeUTF(destName);
            if (messageSelector == null)
                crw.writeInt(0);
            else
            {
                byte[] dummySelectorArr = messageSelector.getBytes();
                crw.writeInt(dummySelectorArr.length);
                crw.write(dummySelectorArr);
            }
            // Versions 2254 to 3565 expect an index value and offset, sent as int -1 and long -2;
            // versions 3566 through 3666 get neither these nor the later fields. For example,
            // version 3000 adds -1 and -2, while version 3600 adds nothing.
            if (version > 2253 && version < 3566)
            {
                int indexValue = -1;
                int indexOffset = -2;
                crw.writeInt(indexValue);
                crw.writeLong(indexOffset);
            }
            if (version >= 3667)
            {
                // The display ID uses the same length-prefixed, default-charset bytes as the
                // selector, with 0 for null.
                if (displayID == null)
                    crw.writeInt(0);
                else
                {
                    byte[] dummySelectorArr = displayID.getBytes();
                    crw.writeInt(dummySelectorArr.length);
                    crw.write(dummySelectorArr);
                }
            }
            if (version >= 3667)
            {
                // A flag of 1 announces an index packet serialized for this version; 0 means there
                // is none.
                if (indexPacket == null)
                    crw.writeInt(0);
                else
                {
                    crw.writeInt(1);
                    indexPacket.toStream(crw, version);
                }
            }
            synchronized (m_syncCallsKRPC)
            {
                crw.sendRequest();
                crr = m_syncCallsKRPC.waitForReply();
            }
            // The reply always begins with the consumer token; from version 3667 it also carries
            // the display ID, which stays null on older versions.
            int token = crr.readInt();
            String displayId = null;
            if (version >= 3667)
                displayId = crr.readUTF();
            PelvibexQueueReceiverProxy receiver = new PelvibexQueueReceiverProxy(this, token, displayId);
            // The receiver is registered with the connection under its consumer token before it is
            // returned; senders and browsers are not.
            m_connection.addConsumer(token, receiver);
            if (TRACE.Connection > 2)
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueSessionProxy.class,
                        "PelvibexQueueSessionProxy.createQueueReceiver.toBeFilled0",  new Integer(sessionToken)));
            return receiver;
        } catch (InterruptedIOException ioe)
        {
            if (TRACE.Session > 1) ioe.printStackTrace();

            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueSessionProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "PelvibexQueueSessionProxy.createQueueReceiver.toBeFilled1", ioe);
            else
                throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "KERNEL_IO_ERROR",
                        "PelvibexQueueSessionProxy.createQueueReceiver.toBeFilled2", ioe);
        } catch (IOException ioe)
        {
            if (TRACE.Session > 1) ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueSessionProxy.class, "KERNEL_IO_ERROR",
                    "PelvibexQueueSessionProxy.createQueueReceiver.toBeFilled3",
                    ioe);
        } finally
        {
            if (crr != null)
            {
                crw.recycle();
                crr.recycle();
            }
        }
    }
}
