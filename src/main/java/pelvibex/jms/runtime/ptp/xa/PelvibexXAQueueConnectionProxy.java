/*
 * Queue session creation runs over the base class's synchronous KRPC object, and each session
 * proxy built here keeps that same KRPC object along with its session token. createXAQueueSession
 * writes the request, then sends it and waits for the reply while holding the KRPC object's
 * monitor. It turns the returned token into an XAQueueSessionProxy, whose getXAResource wraps the
 * object and token in a PelvibexXAResourceProxy. I/O failures surface as
 * ConnectionFailedException, or as ThreadInterruptedException when the calling thread was
 * interrupted.
 */
package pelvibex.jms.runtime.ptp.xa;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.runtime.ptp.PelvibexQueueConnectionProxy;
import pelvibex.jms.runtime.ptp.PelvibexQueueSessionProxy;
import pelvibex.jms.runtime.xa.PelvibexXAResourceProxy;
import pelvibex.jms.services.ptp.IQueueConnectionFactory;
import pelvibex.jms.services.ptp.xa.IXAQueueConnection;
import pelvibex.jms.services.ptp.xa.IXAQueueSession;
import pelvibex.jms.services.xa.IXAResource;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Client-side proxy of an XA queue connection. Besides the plain queue connection calls it
 * creates XA queue sessions: request 5117 with the connection token, whose reply is the session
 * token. That token also names the session's XA resource in the 130xx requests.
 */
public class PelvibexXAQueueConnectionProxy extends PelvibexQueueConnectionProxy
        implements IXAQueueConnection, RtlErrorCodes
{
    public PelvibexXAQueueConnectionProxy(IQueueConnectionFactory connectionFactory,
                                         PelvibexKRPCObject syncCallsKRPC,
                                         int token,
                                         long conID,
                                         ConnectionFactoryMetaData metaData,
                                         String clientID)
            throws PelvibexException
    {
        // The base class stores the KRPC object and the token, which this class reads back as
        // m_syncCallsKRPC and m_token; the factory passes a null clientID.
        super(connectionFactory, syncCallsKRPC, token, conID, metaData, clientID);
    }

    public IXAQueueSession createXAQueueSession()
            throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
    {
        ClientRequestWriter krw = null;
        ClientReplyReader krr = null;
        try
        {
            // The writer is taken outside the lock; only sending and waiting need the monitor.
            krw = m_syncCallsKRPC.getRequestWriter();
            krw.initializeRequest(5117);
            krw.writeInt(m_token);
            // Holding the monitor across send and wait keeps any other thread that locks the same
            // object from sending between this request and its reply.
            synchronized (m_syncCallsKRPC)
            {
                krw.sendRequest();
                krr = m_syncCallsKRPC.waitForReply();
            }
            // The token is read after the lock is released, so other callers are not held up while
            // the reply is decoded.
            int sessionToken = krr.readInt();
            return new XAQueueSessionProxy(this, sessionToken);
        } catch (InterruptedIOException e)
        {
            if (TRACE.XAConnection > 1)
                e.printStackTrace();
            // Thread.interrupted() also clears the flag; only a truly interrupted thread gets
            // ThreadInterruptedException, and any other InterruptedIOException is reported as a
            // connection failure.
            if (Thread.interrupted())
            {
                throw new ThreadInterruptedException(PelvibexXAQueueConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_thread_executing_createXAQueueSession_method_of_PelvibexXAQueueConnectionProxy_", e);
            }
            throw new ConnectionFailedException(PelvibexXAQueueConnectionProxy.class, "KERNEL_IO_ERROR",
                    "InterruptedIOException_occurred_thread_executing_createXAQueueSession_method_of_PelvibexXAQueueConnectionProxy_", e);
        } catch (IOException e)
        {
            // This is reached only by IOExceptions other than InterruptedIOException, because that
            // subclass is caught first.
            if (TRACE.XAConnection > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(PelvibexXAQueueConnectionProxy.class, "KERNEL_IO_ERROR",
                    "IOException_occurred_thread_executing_createXAQueueSession_method_of_PelvibexXAQueueConnectionProxy_", e);
        } finally
        {
            // Both buffers are recycled only when a reply arrived; if sending failed, krr is null
            // and neither is recycled.
            if (krr != null)
            {
                krw.recycle();
                krr.recycle();
            }
        }
    }

    /**
     * Queue session proxy whose XA resource is the server-side resource of the same session: its
     * token is the session token.
     */
    static class XAQueueSessionProxy extends PelvibexQueueSessionProxy implements IXAQueueSession
    {
        /**
         * This is the connection's own KRPC object, shared with the connection and its other
         * sessions.
         */
        private PelvibexKRPCObject m_krpcObject;
        private int m_sessionToken;

        XAQueueSessionProxy(PelvibexXAQueueConnectionProxy connection, int sessionToken)
        {
            super(connection, sessionToken);
            m_krpcObject = connection.getKRPCObject();
            m_sessionToken = sessionToken;
        }

        /**
         * The flag only matters to in-VM implementations; the remote resource is the same either
         * way.
         */
        public IXAResource getXAResource(boolean isXAResource)
        {
            // Each call builds a new resource proxy on the same channel and token; the flag is not
            // used.
            return new PelvibexXAResourceProxy(m_krpcObject, m_sessionToken);
        }
    }
}
