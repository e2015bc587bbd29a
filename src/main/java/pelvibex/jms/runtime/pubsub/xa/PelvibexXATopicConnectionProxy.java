/*
 * Creates XA topic sessions over the connection's synchronous KRPC channel and wraps each returned
 * session token in a nested session proxy, which can hand out XA resource proxies bound to that
 * same token. createXATopicSession builds the request, then sends it and waits for the reply while
 * holding the KRPC object's monitor. I/O failures are turned into ThreadInterruptedException or
 * ConnectionFailedException. In both cases the IOException is kept as the cause.
 */
package pelvibex.jms.runtime.pubsub.xa;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.runtime.pubsub.PelvibexTopicConnectionProxy;
import pelvibex.jms.runtime.pubsub.PelvibexTopicSessionProxy;
import pelvibex.jms.runtime.xa.PelvibexXAResourceProxy;
import pelvibex.jms.services.pubsub.xa.IXATopicConnection;
import pelvibex.jms.services.pubsub.xa.IXATopicSession;
import pelvibex.jms.services.xa.IXAResource;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Client-side proxy of an XA topic connection, created by PelvibexXATopicConnectionFactoryProxy.
 * Besides the plain topic connection calls it creates XA topic sessions: request 2119 with the
 * connection token, whose reply is the session token. That token also names the session's XA
 * resource in the 130xx requests.
 */
public class PelvibexXATopicConnectionProxy extends PelvibexTopicConnectionProxy
        implements IXATopicConnection, RtlErrorCodes
{
    PelvibexXATopicConnectionProxy(PelvibexXATopicConnectionFactoryProxy factory,
                                   PelvibexKRPCObject syncCallsKRPC,
                                   int token,
                                   long conID,
                                   ConnectionFactoryMetaData metaData)
            throws PelvibexException
    {
        super(factory, syncCallsKRPC, token, conID, metaData);
    }

    public IXATopicSession createXATopicSession()
            throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try
        {
            writer = m_syncCallsKRPC.getRequestWriter();
            writer.initializeRequest(2119);
            writer.writeInt(m_token);

            // The request is assembled before the lock is taken. Holding the KRPC object's monitor
            // across send and wait keeps the reply read here paired with this request, since calls
            // that lock the same object cannot interleave.
            synchronized (m_syncCallsKRPC)
            {
                writer.sendRequest();
                reader = m_syncCallsKRPC.waitForReply();
            }
            // The reply carries one int, the new session's token, which both the session proxy and
            // its XA resource proxies use.
            int sessionToken = reader.readInt();
            return new XATopicSessionProxy(this, sessionToken);
        } catch (InterruptedIOException ex)
        {
            if (TRACE.XAConnection > 1)
                ex.printStackTrace();
            // Thread.interrupted() clears the interrupt flag as it tests it. An
            // InterruptedIOException without a pending interrupt is reported as a kernel I/O
            // failure instead.
            if (Thread.interrupted())
            {
                throw new ThreadInterruptedException(PelvibexXATopicConnectionProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_createXATopicSession_call,thread_got_interrupted", ex);
            }
            throw new ConnectionFailedException(PelvibexXATopicConnectionProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_createXATopicSession_call,Kernel_I/O_error_occurred", ex);
        } catch (IOException ex)
        {
            if (TRACE.XAConnection > 1)
                ex.printStackTrace();
            throw new ConnectionFailedException(PelvibexXATopicConnectionProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_createXATopicSession_call,Kernel_I/O_error_occurred", ex);
        } finally
        {
            // Writer and reader are recycled together, and only once a reply was read. Reader
            // stays null if sendRequest or waitForReply threw.
            if (reader != null)
            {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Topic session proxy whose XA resource is the server-side resource of the same session: its
     * token is the session token.
     */
    static class XATopicSessionProxy extends PelvibexTopicSessionProxy implements IXATopicSession
    {
        /**
         * The connection's KRPC object, captured at construction, is passed to every XA resource
         * proxy this session creates.
         */
        private PelvibexKRPCObject m_krpcObject;
        private int m_sessionToken;

        XATopicSessionProxy(PelvibexXATopicConnectionProxy connection, int sessionToken)
        {
            super(connection, sessionToken);
            m_krpcObject = connection.getKRPCObject();
            m_sessionToken = sessionToken;
        }

        /**
         * Each call builds a new resource proxy. Two calls give distinct objects naming the same
         * server-side resource by token.
         */
        public IXAResource getXAResource()
        {
            return new PelvibexXAResourceProxy(m_krpcObject, m_sessionToken);
        }

        /**
         * Package-private accessor; PelvibexXATopicSession.getToken casts its session proxy to
         * this class to reach it.
         */
        int getToken()
        {
            return m_sessionToken;
        }
    }
}
