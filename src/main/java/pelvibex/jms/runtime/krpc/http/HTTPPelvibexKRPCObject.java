/*
 * Adapts the KRPC client object to an HTTP transport. Each request gets a fresh HttpOutputStream
 * and HTTPClientRequestWriter, stored per thread so that the reply reader later built on that same
 * thread reads the HTTP response of that request. initialize must run before any request, because
 * it takes the HTTP connections from the connection helper; close stops them once. Every wait
 * method ends in waitForMessages, which builds a reply reader and blocks on its reply.
 */
package pelvibex.jms.runtime.krpc.http;

import HTTPClient.HTTPConnections;
import HTTPClient.HttpOutputStream;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexHTTPConnectionHelper;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.runtime.krpc.IKRPCExceptionListener;
import pelvibex.jms.util.PelvibexThreadLocal;

import java.io.IOException;

public class HTTPPelvibexKRPCObject extends PelvibexKRPCObject
{
    private PelvibexHTTPConnectionHelper connectionHelper = null;
    private HTTPConnections connections;
    private HttpOutputStream outputStream;
    /**
     * Holds the latest request writer made on each thread; getReplyReader reads it back, so a
     * reply can only be read on the thread that built the request.
     */
    PelvibexThreadLocal threadLocal = new PelvibexThreadLocal();
    private HTTPClientReplyReader replyReader;

    public HTTPPelvibexKRPCObject()
    {
        super();
    }

    public String getCurrentConnectURL()
    {
        if (isClosed())
            return null;
        return connectionHelper.getCurrentConnectURL();
    }

    public ClientRequestWriter getRequestWriter() throws IOException
    {
        try
        {
            // The field keeps only the newest stream, so getOutPutStream returns the stream of
            // whichever writer was made last, on any thread.
            outputStream = new HttpOutputStream();
            HTTPClientRequestWriter clr = new HTTPClientRequestWriter(this,
                    connections, outputStream);
            threadLocal.set(clr);
            return clr;

        } catch (Exception e)
        {
            throw new IOException(FMQI18Nutil.getL10NMsg(
                    HTTPPelvibexKRPCObject.class, "Invalid_socket_state", e));
        }
    }

    public ClientRequestWriter getRequestWriter(int initialSize)
            throws IOException
    {
        try
        {
            outputStream = new HttpOutputStream();
            HTTPClientRequestWriter clr = new HTTPClientRequestWriter(this,
                    connections, outputStream, initialSize);
            threadLocal.set(clr);
            return clr;
        } catch (Exception e)
        {
            throw new IOException(FMQI18Nutil.getL10NMsg(
                    HTTPPelvibexKRPCObject.class, "Invalid_socket_state", e));
        }
    }

    public ClientReplyReader getReplyReader() throws IOException
    {
        // the reply belongs to the request writer of the current thread
        try
        {
            // If this thread never asked for a writer, the null check below throws, and the catch
            // rewraps that as a kernel IO exception.
            HTTPClientRequestWriter req=(HTTPClientRequestWriter)threadLocal.get();
            if(req==null)
            {
                throw new IOException(FMQI18Nutil.getL10NMsg(
                        HTTPPelvibexKRPCObject.class,
                        "Kernel_IO_Exception_:_TLS_is_null"));
            }
             // Null stream and socket are passed because the reader takes its input stream from
             // the HTTP response inside waitForReply.
             replyReader = new HTTPClientReplyReader(this, req,
                    null, null, isReaderCacheDisabled);
            // Copied here for new readers; setKRPCExceptionListener also updates the last reader
            // made, so a listener set later still reaches it.
            replyReader.setKRPCExceptionListener(krpcExceptionListener);
            return replyReader;

        } catch (Exception e)
        {
            throw new IOException(FMQI18Nutil.getL10NMsg(
                    HTTPPelvibexKRPCObject.class, "_Kernel_IO_Exception_:_", e
                            .toString()));
        }
    }

    public int getSoTimeout() throws PelvibexException, IOException
    {
        return connections.getTimeout();
    }
    public HttpOutputStream getOutPutStream()
    {
        return outputStream;
    }
    public HTTPConnections getHTTPConnection()
    {
        return connections;
    }

    public void setSoTimeout(int timeOut) throws PelvibexException, IOException
    {
        // After close the connections are stopped, so a timeout change is skipped.
        if (shutdown)
            return;

        connections.setTimeout(timeOut);
    }

    public void setNaglesAlgorithmBit(boolean status) throws IOException
    {

    }

    @Override
    public void setKRPCExceptionListener(
            IKRPCExceptionListener krpcExceptionListener)
    {
        super.setKRPCExceptionListener(krpcExceptionListener);
        if(replyReader!=null)
        {
            replyReader.setKRPCExceptionListener(krpcExceptionListener);
        }
    }

    public void initialize() throws IOException,PelvibexException
    {
        // The helper must be a PelvibexHTTPConnectionHelper; this must run before any request,
        // since the connection is unset until then.
        connectionHelper = (PelvibexHTTPConnectionHelper) helper;
        // The cast throws ClassCastException if the helper is of another kind, and connections
        // stays unset.
        connections = connectionHelper.getHttpConnection();
    }

    public void checkReaderThread()
    {
    }

    public void recycle(ClientReplyReader replyReader)
    {}

    public void recycle(ClientRequestWriter rw)
    {

    }

    public void close() throws IOException
    {
        if (shutdown)
        {
            return;
        }
        // Set before stopping, so a second close returns at once even when stop throws here.
        shutdown = true;
        try
        {
            connections.stop();
        } catch (Exception e)
        {
            System.out
                    .println("Unexpected error occured while closing the HttpConnection :: "
                            + e.toString());
        }
    }

    public ClientReplyReader waitForMessages() throws PelvibexException,
            IOException
    {
        ClientReplyReader crr = getReplyReader();
        crr.waitForReply();
        return crr;
    }

    /**
     * pingTimeOut is not used; the read waits under the timeout set on the connections through
     * setSoTimeout, as do both waitForReply forms.
     */
    public ClientReplyReader waitForPing(int pingTimeOut)
            throws PelvibexException, IOException
    {
        return waitForMessages();
    }

    public ClientReplyReader waitForReply() throws PelvibexException,
            IOException
    {
        return waitForMessages();
    }

    public ClientReplyReader waitForReply(int timeOut) throws PelvibexException,
            IOException
    {
        return waitForMessages();
    }

}
