package pelvibex.jms.runtime.pubsub.xa;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.runtime.krpc.IKRPCExceptionListener;
import pelvibex.jms.runtime.pubsub.PelvibexTopicConnectionFactoryProxy;
import pelvibex.jms.services.pubsub.xa.IXATopicConnection;
import pelvibex.jms.services.pubsub.xa.IXATopicConnectionFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;

/**
 * A <code>PelvibexXATopicConnectionFactoryProxy</code> object offloads the operations on <code>PelvibexXATopicConnection
 * Factory</code> at server. <CODE>PelvibexXATopicConnectionFactoryProxy</CODE> provides the methods for creating
 * XATopicConnections, i.e.is used to create <code>PelvibexXATopicConnection</code> objects.
 */
public class PelvibexXATopicConnectionFactoryProxy extends PelvibexTopicConnectionFactoryProxy
        implements IXATopicConnectionFactory,
                RtlErrorCodes
{
    /**
     * Metadata used for every connect. createXATopicConnection may overwrite its connect URL with
     * the least-loaded host, which changes the object passed to the constructor.
     */
    ConnectionFactoryMetaData m_metaData = null;

    /**
     * Creates the connection factory proxy using the passed metadata
     * @param mdata       The metadata of the connection factory
     * @param environment The environment passed to the super-class
     */
    public PelvibexXATopicConnectionFactoryProxy(TopicConnectionFactoryMetaData mdata, Hashtable environment)
    {
        super(mdata, environment);

        m_metaData = mdata;
    }

    /**
     * Only connects made after this call use the new metadata.
     */
    public void setMetaData(XATopicConnectionFactoryMetaData mData)
    {
        m_metaData = mData;
    }

    /*
    * This method creates a connection to the least loaded server.
    *
    * @param userName name of the user
    * @param password password corresponding to the user
    * @throws ConnectionFailedException Thrown if an IOException occurs while creating the connection.
    * @throws PelvibexException for RTL errors
    */
    public IXATopicConnection createXATopicConnection(String userName, String password) throws ConnectionFailedException, PelvibexException
    {
        // Look up the least loaded server and connect to it; up to five attempts are made
        // if connecting to the looked-up server fails.

        int MAX_TRY_COUNT = 5;
        PelvibexKRPCObject krpcObject = null;

        try
        {
            ConnectionFactoryMetaData originalMetaData = m_metaData;
            String originalURL = originalMetaData.getConnectURL();
            Exception lastError = null;

            int i = 0;
            String host = null;

            // Each pass asks the server at the current URL for its least-loaded peer. A null
            // answer ends the loop and keeps the first KRPC object. Otherwise that object is
            // closed and a new one is opened to the named host: success ends the loop, while
            // failure is traced and uses up one of the five attempts.
            while (i < MAX_TRY_COUNT)
            {
                m_metaData = originalMetaData;
                // A factory without a connect URL of its own goes back to the environment's URL.
                if (originalURL != null)
                    m_metaData.setConnectURL(originalURL);
                else
                    m_metaData.getFactoryMetadataParams().remove("ConnectURL");
                krpcObject = createKRPC(m_metaData);
                host = lookupLeastLoaded(krpcObject);
                if (host != null)
                {
                    m_metaData.setConnectURL(host);
                    if (krpcObject != null)

                        krpcObject.close();
                    krpcObject = null;
                    try
                    {
                        krpcObject = createKRPC(m_metaData);
                        break;
                    } catch (Exception e)
                    {
                        lastError = e;
                        if (TRACE.Connection > 1)
                            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXATopicConnectionFactoryProxy.class, "Least_loaded_server_", m_metaData.getConnectURL()));
                    }
                } else
                    break;
                i++;
            }
            // Exceptions from the first createKRPC or from the lookup are not retried. An
            // IOException becomes ConnectionFailedException with KERNEL_IO_ERROR.
            if (krpcObject == null)
                throw new UnsuccessfulOperationException(PelvibexXATopicConnectionFactoryProxy.class,
                        "CONNECTION_CREATION_FAILURE_ERROR",
                        "Exception_occurred_while_connecting_to_least_loaded_server_in_createXATopicConnection_method_of_ConnectionFactoryProxy_",
                        lastError);
            IXATopicConnection connection = openConnection(krpcObject, userName, password, m_metaData);
            krpcObject = null;
            return connection;

        } catch (IOException ioe)
        {
            if (TRACE.Connection > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexXATopicConnectionFactoryProxy.class,
                    "KERNEL_IO_ERROR",
                    "IOException_occurred_while_executing_createXATopicConnection_method_of_ConnectionFactoryProxy.",
                    ioe);
        } finally
        {
            closeLink(krpcObject);
        }
    }

    /**
     * This proxy does not support the metadata-and-timeout variant that LPC factories call.
     */
    public IXATopicConnection createXATopicConnection(String userName, String password, ConnectionFactoryMetaData mData, int timeout)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates an XATopicConnection to the PelvibexServer.
     * @param userName user specified for getting this connection
     * @param password password specified for getting this connection
     * @throws ThreadInterruptedException     Thrown when the thread is interrupted.
     * @throws ConnectionFailedException      Thrown on an interrupted I/O operation.
     * @throws UnsuccessfulOperationException Thrown if the connection cannot be created.
     * @throws PelvibexException               for RTL errors
     */
    protected IXATopicConnection _createXAConnection(String userName, String password) throws ThreadInterruptedException, ConnectionFailedException, UnsuccessfulOperationException, PelvibexException
    {
        int sessionId = 0;
        long connId = 0;

        /* Variables used for communicating with the server */
        PelvibexKRPCObject krpcObject = null;
        boolean connected = false;
        ClientRequestWriter rw = null;
        ClientReplyReader rr = null;

        /* Create KRPC object */
        try
        {
            krpcObject = createKRPC(m_metaData);
            rw = krpcObject.getRequestWriter();
            // The request carries the factory name or metadata, then the user name and the
            // password, in the order the server reads them. The reply holds an int session id
            // followed by a long connection id.
            rw.initializeRequest(15001);

            // Older servers only expect the factory name instead of the full metadata
            if (rw.getVersion() <= 3566)
                rw.writeUTF(m_metaData.getName());
            else
                m_metaData.toStream(rw, rw.getVersion());

            rw.writeUTF(userName);
            rw.writeUTF(password);

            // Sending and waiting happen under the KRPC object's lock, so another request on the
            // same object cannot take this reply.
            synchronized (krpcObject)
            {
                rw.sendRequest();
                /* Read reply */
                rr = krpcObject.waitForReply();
            }

            sessionId = rr.readInt();
            connId = rr.readLong();
            connected = true;
        } catch (InterruptedIOException iioe)
        {
            if (TRACE.Connection > 1)
                iioe.printStackTrace();
            // Thread.interrupted also clears the interrupt flag. A real interrupt is reported as
            // ThreadInterruptedException; any other InterruptedIOException becomes
            // ConnectionFailedException.
            if (Thread.interrupted())
            {
                throw new ThreadInterruptedException(PelvibexXATopicConnectionFactoryProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_in_thread_executing_createXAConnection_method_of_ConnectionFactoryProxy_",
                        iioe);
            } else
            {
                throw new ConnectionFailedException(PelvibexXATopicConnectionFactoryProxy.class,
                        "KERNEL_IO_ERROR",
                        "InterruptedIOException_occurred_in_thread_executing_createXAConnection_method_of_ConnectionFactoryProxy_",
                        iioe);
            }
        } catch (Exception jex)
        {
            // Any other Exception, including a PelvibexException thrown above, is wrapped as
            // UnsuccessfulOperationException. The Throwable branch catches Errors and drops the
            // cause.
            if (TRACE.Connection > 1)
                jex.printStackTrace();

            throw new UnsuccessfulOperationException(PelvibexXATopicConnectionFactoryProxy.class,
                    "CONNECTION_CREATION_FAILURE_ERROR",
                    "JMSException_occurred_in_thread_executing_createXAConnection_method_of_ConnectionFactoryProxy_",
                    jex);
        } catch (Throwable th)
        {
            if (TRACE.Connection > 0)
                th.printStackTrace();

            throw new UnsuccessfulOperationException(PelvibexXATopicConnectionFactoryProxy.class,
                    "CONNECTION_CREATION_FAILURE_ERROR",
                    "Throwable_occurred_in_thread_executing_createXAConnection_method_of_ConnectionFactoryProxy_");
        } finally
        {
            // Writer and reader are recycled only once a reply has been read. After an earlier
            // failure, neither is recycled.
            if (rr != null)
            {
                rw.recycle();
                rr.recycle();
            }
            if (!connected)
                closeLink(krpcObject);
        }

        PelvibexXATopicConnectionProxy xaTopicConProxy = new
                PelvibexXATopicConnectionProxy(this, krpcObject, sessionId, connId, m_metaData);
        // The listener is set once the connection proxy exists, so failures on this KRPC link are
        // reported to it.
        krpcObject.setKRPCExceptionListener((IKRPCExceptionListener) xaTopicConProxy);
        return (IXATopicConnection) xaTopicConProxy;
    }

    /**
     * Same request as _createXAConnection, but over a KRPC object the caller has already opened,
     * using the passed metadata instead of m_metaData.
     */
    private IXATopicConnection openConnection(PelvibexKRPCObject krpcObject, String userName, String password, ConnectionFactoryMetaData mData) throws ThreadInterruptedException, ConnectionFailedException, UnsuccessfulOperationException, PelvibexException
    {
        int sessionId = 0;
        long connId = 0;

        /* Variables used for communicating with the server */
        ClientRequestWriter rw = null;
        ClientReplyReader rr = null;

        try
        {

            rw = krpcObject.getRequestWriter();
            rw.initializeRequest(15001);

            // Older servers only expect the factory name instead of the full metadata
            if (rw.getVersion() <= 3566)
                rw.writeUTF(mData.getName());
            else
                mData.toStream(rw, rw.getVersion());

            rw.writeUTF(userName);
            rw.writeUTF(password);

            synchronized (krpcObject)
            {
                rw.sendRequest();
                /* Read reply */
                rr = krpcObject.waitForReply();
            }

            sessionId = rr.readInt();
            connId = rr.readLong();
        } catch (InterruptedIOException iioe)
        {
            if (TRACE.Connection > 1)
                iioe.printStackTrace();
            if (Thread.interrupted())
            {
                throw new ThreadInterruptedException(PelvibexXATopicConnectionFactoryProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_in_thread_executing_initConnection_method_of_ConnectionFactoryProxy_",
                        iioe);
            } else
            {
                throw new ConnectionFailedException(PelvibexXATopicConnectionFactoryProxy.class,
                        "KERNEL_IO_ERROR",
                        "InterruptedIOException_occurred_while_executing_initConnection_method_of_ConnectionFactoryProxy_",
                        iioe);
            }
        } catch (Exception jex)
        {
            if (TRACE.Connection > 1)
                jex.printStackTrace();

            throw new UnsuccessfulOperationException(PelvibexXATopicConnectionFactoryProxy.class,
                    "CONNECTION_CREATION_FAILURE_ERROR",
                    "JMSException_occurred_while_executing_initConnection_method_of_ConnectionFactoryProxy_",
                    jex);
        } catch (Throwable th)
        {
            if (TRACE.Connection > 0)
                th.printStackTrace();

            throw new UnsuccessfulOperationException(PelvibexXATopicConnectionFactoryProxy.class,
                    "CONNECTION_CREATION_FAILURE_ERROR",
                    "Throwable_occurred_while_executing_initConnection_method_of_ConnectionFactoryProxy_");
        } finally
        {
            if (rr != null)
            {
                rw.recycle();
                rr.recycle();
            }
        }

        PelvibexXATopicConnectionProxy xaTopicConProxy = new
                PelvibexXATopicConnectionProxy(this, krpcObject, sessionId, connId, mData);
        krpcObject.setKRPCExceptionListener((IKRPCExceptionListener) xaTopicConProxy);
        return (IXATopicConnection) xaTopicConProxy;
    }
}
