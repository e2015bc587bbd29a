package pelvibex.jms.runtime.krpc.tcp;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.runtime.krpc.PelvibexTCPConnectionHelper;
import pelvibex.jms.runtime.krpc.IKRPCExceptionListener;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.util.ConnectionHelper;
import pelvibex.jms.util.PelvibexQueueImpl;
import pelvibex.jms.util.queues.simple.SimpleQueue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Enumeration;

/**
 * Owns the connection socket and small pools of request writers and reply readers. In
 * single-socket mode a background thread reads every packet and routes it to the reply, message or
 * ping queue. Otherwise each caller reads its reply directly.
 */
public class TCPPelvibexKRPCObject extends PelvibexKRPCObject implements RtlErrorCodes
{
    // Max number of request writers and reply readers in the queue.
    private static final int maxPoolSize = 20;
    /**
     * Each pool holds one instance after initialize and grows on demand up to maxPoolSize.
     */
    private static final int initialPoolSize = 1;

    // The socket associated with the connection.
    private Socket socket;

    /**
     * TCP connection helper providing the socket of this connection
     */
    private  PelvibexTCPConnectionHelper connectionHelper = null;

    // Caches request writers for reuse.
    private PelvibexQueueImpl requestWriterPool = new PelvibexQueueImpl();
    // Caches reply readers for reuse.
    private PelvibexQueueImpl replyReaderPool = new PelvibexQueueImpl();

    /**
     * Each entry is either a ClientReplyReader or the Throwable the reader thread hit. awaitReader
     * tells them apart.
     */
    private SimpleQueue replyQueue=null;
    private SimpleQueue messageQueue=null;
    private SimpleQueue pingQueue=null;

    private ClientReplyReaderThread replyReaderThread=null;

    /**
     * Infers and returns the most appropriate RequestWriter for the given connection.
     */
    public ClientRequestWriter getRequestWriter() throws IOException
    {
        try
        {
            // An empty pool yields null, so a new writer is built on the socket's output stream.
            ClientRequestWriter rq = (ClientRequestWriter) requestWriterPool.pop();
            if (rq == null)
                rq=new TCPClientRequestWriter(this, socket.getOutputStream());
            return rq;
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
        catch (Exception e)
        {
            throw new IOException(FMQI18Nutil.getL10NMsg(TCPPelvibexKRPCObject.class,"Invalid_socket_state"));
        }
    }

    /**
     * Infers and returns the most appropriate RequestWriter for the given connection.
     */
    public ClientRequestWriter getRequestWriter(int requestType) throws IOException
    {
        try
        {
            // requestType applies only to a newly built writer. A pooled writer is returned as it
            // is.
            ClientRequestWriter rq = (ClientRequestWriter) requestWriterPool.pop();
            if (rq == null)
                rq=new TCPClientRequestWriter(this, socket.getOutputStream(),requestType);
            return rq;
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
        catch (Exception e)
        {
            throw new IOException(FMQI18Nutil.getL10NMsg(TCPPelvibexKRPCObject.class,"Invalid_socket_state"));
        }
    }

    /**
     * Returns the reply Reader.
     */
    public ClientReplyReader getReplyReader() throws IOException
    {
        try
        {
            ClientReplyReader resp = (ClientReplyReader) replyReaderPool.pop();
            if (resp == null)
            {
                // Pooled readers get the listener through setKRPCExceptionListener, so new ones
                // must be given it here.
                resp = new TCPClientReplyReader(this, socket.getInputStream(), socket,isReaderCacheDisabled);
                resp.setKRPCExceptionListener(krpcExceptionListener);
            }
            return resp;
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
        catch (Exception e)
        {
            throw new IOException(FMQI18Nutil.getL10NMsg(TCPPelvibexKRPCObject.class,"_Invalid_socket_state",e));
        }
    }

    /**
     * The soTimeout value set for this connection
     */
    public int getSoTimeout() throws PelvibexException, IOException
    {
        return socket.getSoTimeout();
    }

    /**
     * Socket URL to which this connection is associated to
     */
    public String getCurrentConnectURL()
    {
        String url=null;
        // Returns null once the connection is closed.
        if(!isClosed())
            url=connectionHelper.getCurrentConnectURL();
        return url;
    }

    /*
     * set the socket timeout for this connection
     */
    public void setSoTimeout(int soTimeout) throws PelvibexException, IOException
    {
        // ignored once the connection is closed
        if(shutdown == true || useSingleSocketForSendReceive)
            return;
        
        // Skipped after shutdown and in single-socket mode, where the reader thread does every
        // read.
        socket.setSoTimeout(soTimeout);
    }

    /**
     * Enables or disables Nagle's algorithm bit
     */
    public void setNaglesAlgorithmBit(boolean enabled) throws IOException
    {
        try {
            // TCP_NODELAY is the inverse of Nagle's algorithm, so the flag is negated.
            socket.setTcpNoDelay(!enabled);
        }
        catch (Throwable e) {
            throw new IOException(FMQI18Nutil.getL10NMsg(TCPPelvibexKRPCObject.class,"Invalid_socket_state"));
        }
    }

    /**
     * Sets the kernel rpc exception listener for the initialised readers.
     */
    public void setKRPCExceptionListener(IKRPCExceptionListener krpcExceptionListener)
    {
        super.setKRPCExceptionListener(krpcExceptionListener);
        if(replyReaderPool == null)
            return;

        // Only readers currently in the pool are updated. Readers that are checked out keep the
        // listener they already have.
        Enumeration enumeration = replyReaderPool.elements();
        while(enumeration.hasMoreElements())
        {
            ((ClientReplyReader)enumeration.nextElement()).setKRPCExceptionListener(krpcExceptionListener);
        }
    }

    /**
     * Initializes this object
     */
    public void initialize()  throws IOException, PelvibexException
    {
        /**
         * for each connection one connection helper is associated
         */

        connectionHelper =(PelvibexTCPConnectionHelper) helper;
        // The socket must be set before the pools are filled, because every writer and reader is
        // built on its streams. The queues must exist before checkReaderThread, because the thread
        // pushes into them.
        socket = connectionHelper.getSocket();

        replyQueue=new SimpleQueue();
        messageQueue=new SimpleQueue();
        pingQueue=new SimpleQueue();

        /**
         * Initializes read/write buffers
         */
        initRequestWriters();
        initReplyReaders();
        checkReaderThread();
    }

    /**
     * Recycles the Reply Reader
     */
    public void recycle(ClientReplyReader resp)
    {
        if (resp == null)
            return;

        // After shutdown a returned reader is closed rather than pooled. Once the pool holds 20
        // readers, further ones are not kept.
        if (shutdown)
        {
            resp.close();
            return;
        }

        if (maxPoolSize > replyReaderPool.getSize())
            replyReaderPool.push(resp);
    }

    /**
     * Closes all resources associated with this object
     */
    public void close() throws IOException
    {
        if (!shutdown)
        {
            try
            {
                if (socket != null)
                {
                    ConnectionHelper.closeSocket(socket,getSoTimeout());

                }

                closeReplyReaders();
                requestWriterPool.clear();
            }
            catch (IOException ioe)
            {
                throw ioe;
            }
            catch (Exception e)
            {
                throw new IOException(e.toString());
            }
            // shutdown is set only after every step succeeds. If a step fails, the flag stays
            // false and close can run again.
            shutdown = true;
        }
    }

    /**
     * Recycles the Request Writer
     */
    public void recycle(ClientRequestWriter asw)
    {
        if (asw == null)
            return;

         // Unlike readers, writers are pooled even after shutdown, up to the same cap of 20.
         if (maxPoolSize > requestWriterPool.getSize())
            requestWriterPool.push(asw);
    }

     /**
     * Checks and spawns a separate reader thread if needed
     */
     public void checkReaderThread()
     {
         if(useSingleSocketForSendReceive)
         {
             // The thread is started at most once. A thread that has finished is not restarted.
             if(replyReaderThread == null)
             {
                 replyReaderThread=new ClientReplyReaderThread();
                 replyReaderThread.start();
             }
         }
     }
     /**
      * Waits in the passive listening mode and returns the received packet when it arrives.
      */
     public ClientReplyReader waitForMessages() throws PelvibexException, IOException
     {
         return awaitReader(messageQueue, 0);
     }

    /**
     * Waits in the passive listening mode and returns the received packet when it arrives.
     */
    public ClientReplyReader waitForPing(int timeOut) throws PelvibexException, IOException
    {
        return awaitReader(pingQueue, timeOut);
    }

    /**
     * Waits in the passive listening mode and returns the received packet when it arrives.
     */
    public ClientReplyReader waitForReply() throws PelvibexException, IOException
    {
        return awaitReader(replyQueue,0);
    }

    /**
     * Waits in the passive listening mode and returns the received packet when it arrives.
     */
    public ClientReplyReader waitForReply(int timeout) throws PelvibexException, IOException
    {
        return awaitReader(replyQueue, timeout);
    }


    void addReply(Object obj)
    {
        replyQueue.pushWithNotify(obj);
    }

    void addPingReply(Object obj)
    {
        pingQueue.pushWithNotify(obj);
    }

    void addMessage(Object obj)
    {
        messageQueue.pushWithNotify(obj);
    }

    private void initRequestWriters() throws IOException
    {
        for (int i = 0; i < initialPoolSize; i++)
        {
            try
            {
                TCPClientRequestWriter rq =
                    new TCPClientRequestWriter(this, socket.getOutputStream());
                requestWriterPool.push(rq);
            }
            catch (IOException ioe)
            {
                throw ioe;
            }
            catch (Exception e)
            {
                throw new IOException(FMQI18Nutil.getL10NMsg(TCPPelvibexKRPCObject.class,"Invalid_socket_state"));
            }
        }
    }

    private void initReplyReaders() throws IOException
    {
        for (int i = 0; i < initialPoolSize; i++)
        {
            try
            {
                ClientReplyReader resp =
                    new TCPClientReplyReader(this, socket.getInputStream(), socket,isReaderCacheDisabled);
                resp.setKRPCExceptionListener(krpcExceptionListener);
                replyReaderPool.push(resp);
            }
            catch (IOException ioe)
            {
                throw ioe;
            }
            catch (Exception e)
            {
                throw new IOException(FMQI18Nutil.getL10NMsg(TCPPelvibexKRPCObject.class,"Invalid_socket_state"));
            }
        }
    }

    private ClientReplyReader awaitReader(SimpleQueue dataQueue, int timeOut) throws ConnectionFailedException, IOException, PelvibexException
    {
        ClientReplyReader replyReader = null;
        // If the reader thread has ended, callers fall back to reading the socket themselves.
        if(useSingleSocketForSendReceive && replyReaderThread != null && !replyReaderThread.isClosed)
        {
            /**
             * block for given time out or till we get data from the queue
             * if get data then cast to respReader if cast fails its an
             * exception in that case
             */
             Object obj = dataQueue.popWithWait(timeOut);
             // A null from the queue is reported as a connection failure.
             if(obj == null)
                 throw new ConnectionFailedException(TCPPelvibexKRPCObject.class, "KERNEL_IO_ERROR", "No_Data_found_in_dataQueue,operation_interrupted.");
             try
             {
                 // A PelvibexException or IOException posted by the thread is rethrown as it is.
                 // Any other object is wrapped in an IOException.
                 replyReader = (ClientReplyReader) obj;
             }
             catch(ClassCastException ex)
             {
                  if(obj instanceof PelvibexException)
                     throw (PelvibexException)obj;
                  else if(obj instanceof IOException)
                      throw (IOException)obj;
                  else
                      throw new IOException(FMQI18Nutil.getL10NMsg(TCPPelvibexKRPCObject.class,"Kernel_I/O_error_",obj));
             }
        }
        else
        {
            replyReader = getReplyReader();
            replyReader.waitForReply();
        }
        return replyReader;
    }

    /**
     * Closes all reply readers
     */
    private void closeReplyReaders()
    {
        ClientReplyReader resp = (ClientReplyReader) replyReaderPool.pop();
        while (resp != null)
        {
            resp.close();
            resp = (ClientReplyReader) replyReaderPool.pop();
        }
    }
    /**
     * Loops reading packets until an IOException or other Throwable ends it. It then sets
     * isClosed, so awaitReader switches to direct reads.
     */
    class ClientReplyReaderThread extends Thread
    {
        volatile boolean isClosed=false;
        public void run()
        {
            ClientReplyReader replyReader=null;
            while(true)
            {
                try
                {
                    replyReader=getReplyReader();
                    try
                    {
                        // dispatch by packet type: 2 = message, 4 = ping, 1 = reply
                        replyReader.waitForReply();
                        // Packets of any other type are read and then dropped.
                        if (replyReader.getType() == IPelvibexConstants.REPLY_MESSAGE)
                        {
                            addMessage(replyReader);
                        }
                        else if (replyReader.getType() == IPelvibexConstants.PING_REPLY_CODE)
                        {
                            addPingReply(replyReader);
                        }
                        else if (replyReader.getType() == IPelvibexConstants.REPLY_TO_CALL)
                        {
                            addReply(replyReader);
                        }
                    }
                    catch(InterruptedIOException e)
                    {
                    }
                    catch(PelvibexException fe)
                    {
                        // Error replies go to the queue for their type. For pings the reader
                        // itself is posted, not the exception, and unknown types go to the reply
                        // queue.
                        if(replyReader.getType() == IPelvibexConstants.REPLY_MESSAGE)
                        {
                            addMessage(fe);
                        }
                        else if(replyReader.getType() == IPelvibexConstants.PING_REPLY_CODE)
                        {
                            addPingReply(replyReader);
                        }
                        else
                        {
                            addReply(fe);
                        }
                    }
                }
                catch(IOException ex)
                {
                    // Fatal errors are posted to the reply and message queues so that waiters
                    // there wake with the cause. The ping queue gets nothing.
                    addReply(ex);
                    addMessage(ex);
                    break;
                }
                catch(Throwable th)
                {
                    addReply(th);
                    addMessage(th);
                    break;
                }
            }
            isClosed=true;
        }
    }
}
