package pelvibex.jms.runtime.ptp.xa;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.runtime.ptp.PelvibexQueueConnectionFactoryProxy;
import pelvibex.jms.services.ptp.xa.IXAQueueConnection;
import pelvibex.jms.services.ptp.xa.IXAQueueConnectionFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;

/**
 * Creates XA queue connections at the server; the queue twin of
 * pubsub.xa.PelvibexXATopicConnectionFactoryProxy. Connecting sends request 15002 with the factory
 * metadata (only its name up to version 3566), the user name and the password; the reply holds an
 * int connection token and a long connection id. The metadata is the inherited one, so
 * setMetaData affects later connects.
 */
public class PelvibexXAQueueConnectionFactoryProxy extends PelvibexQueueConnectionFactoryProxy
        implements IXAQueueConnectionFactory,
                RtlErrorCodes
{
    public PelvibexXAQueueConnectionFactoryProxy(QueueConnectionFactoryMetaData mdata, Hashtable environment)
    {
        super(mdata, environment);
    }

    /**
     * Connects to the least-loaded server. As in the topic twin, each of at most five passes asks
     * the server at the configured URL for its least-loaded peer and reconnects there; a null
     * answer keeps the first KRPC object.
     */
    public IXAQueueConnection createXAQueueConnection(String userName, String password) throws ConnectionFailedException, PelvibexException
    {
        int MAX_TRY_COUNT = 5;
        PelvibexKRPCObject krpcObject = null;
        String originalURL = metaData.getConnectURL();

        try
        {
            ConnectionFactoryMetaData originalMetaData = metaData;

            int i = 0;
            String host = null;

            while (i < MAX_TRY_COUNT)
            {
                metaData = originalMetaData;
                if (originalURL != null)
                    metaData.setConnectURL(originalURL);
                krpcObject = createKRPC(metaData);
                host = lookupLeastLoaded(krpcObject);
                if (host != null)
                {
                    metaData.setConnectURL(host);
                    if (krpcObject != null)
                        krpcObject.close();
                    try
                    {
                        krpcObject = createKRPC(metaData);
                        break;
                    } catch (Exception e)
                    {
                        if (TRACE.Connection > 1)
                            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAQueueConnectionFactoryProxy.class, "Least_loaded_server_", metaData.getConnectURL()));
                    }
                } else
                    break;
                i++;
            }
            return openConnection(krpcObject, userName, password, metaData);

        } catch (IOException ioe)
        {
            if (TRACE.Connection > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexXAQueueConnectionFactoryProxy.class,
                    "KERNEL_IO_ERROR",
                    "IOException_occurred_while_executing_createXAQueueConnection_method_of_ConnectionFactoryProxy.",
                    ioe);
        }
    }

    /**
     * This proxy does not support the metadata-and-timeout variant that LPC factories call.
     */
    public IXAQueueConnection createXAQueueConnection(String userName, String password, ConnectionFactoryMetaData mData, int timeout)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates an XA queue connection on the configured URL, without the least-loaded lookup.
     */
    IXAQueueConnection _createXAConnection(String userName, String password) throws ThreadInterruptedException, ConnectionFailedException, UnsuccessfulOperationException, PelvibexException
    {
        PelvibexKRPCObject krpcObject = null;
        try
        {
            krpcObject = createKRPC(metaData);
        } catch (IOException ioe)
        {
            if (TRACE.Connection > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexXAQueueConnectionFactoryProxy.class,
                    "KERNEL_IO_ERROR",
                    "IOException_occurred_while_executing_createXAConnection_method_of_ConnectionFactoryProxy.",
                    ioe);
        }
        return openConnection(krpcObject, userName, password, metaData);
    }

    /**
     * Sends request 15002 over the given KRPC object and wraps the reply in a connection proxy,
     * which becomes the KRPC object's exception listener.
     */
    private IXAQueueConnection openConnection(PelvibexKRPCObject krpcObject, String userName, String password, ConnectionFactoryMetaData mData) throws ThreadInterruptedException, ConnectionFailedException, UnsuccessfulOperationException, PelvibexException
    {
        int connectionToken = 0;
        long connId = 0;

        ClientRequestWriter rw = null;
        ClientReplyReader rr = null;
        boolean connected = false;

        try
        {
            rw = krpcObject.getRequestWriter();
            rw.initializeRequest(15002);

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
                rr = krpcObject.waitForReply();
            }

            connectionToken = rr.readInt();
            connId = rr.readLong();
            connected = true;
        } catch (InterruptedIOException iioe)
        {
            if (TRACE.Connection > 1)
                iioe.printStackTrace();
            if (Thread.interrupted())
            {
                throw new ThreadInterruptedException(PelvibexXAQueueConnectionFactoryProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_in_thread_executing_createXAConnection_method_of_ConnectionFactoryProxy_",
                        iioe);
            } else
            {
                throw new ConnectionFailedException(PelvibexXAQueueConnectionFactoryProxy.class,
                        "KERNEL_IO_ERROR",
                        "InterruptedIOException_occurred_in_thread_executing_createXAConnection_method_of_ConnectionFactoryProxy_",
                        iioe);
            }
        } catch (Exception jex)
        {
            if (TRACE.Connection > 1)
                jex.printStackTrace();

            throw new UnsuccessfulOperationException(PelvibexXAQueueConnectionFactoryProxy.class,
                    "CONNECTION_CREATION_FAILURE_ERROR",
                    "JMSException_occurred_in_thread_executing_createXAConnection_method_of_ConnectionFactoryProxy_",
                    jex);
        } finally
        {
            if (rr != null)
            {
                rw.recycle();
                rr.recycle();
            }
            if (!connected)
                closeQuietly(krpcObject);
        }

        // The client ID is not part of the reply; the proxy asks the server for it when needed.
        PelvibexXAQueueConnectionProxy xaQueueConProxy = new
                PelvibexXAQueueConnectionProxy(this, krpcObject, connectionToken, connId, mData, null);
        krpcObject.setKRPCExceptionListener(xaQueueConProxy);
        return xaQueueConProxy;
    }
}
