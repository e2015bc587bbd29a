package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.pubsub.ITopicDConnectionConsumer;
import pelvibex.jms.services.pubsub.ITopicDurableSubscriber;
import pelvibex.jms.services.xa.IXAResource;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.JMSException;

class PelvibexTopicSubscriberProxy implements ITopicDurableSubscriber, ITopicConsumer, RtlErrorCodes {

    /**
     * Taken from the session proxy, so every subscriber proxy of a session shares this channel and
     * uses it as the lock around each send-and-wait pair.
     */
    PelvibexKRPCObject m_syncCallsKRPC = null;
    int m_nSubscriberRevalidationCount = 0;

    private PelvibexTopicSessionProxy sessionProxy;
    private int tokenId;
    private PelvibexTopicSubscriber messageConsumer;
    /**
     * Read inside the KRPC lock by the commit and reset paths, and without it by deliverMessage.
     */
    private boolean closed = false;
    private String uniqueSubId = null;

    PelvibexTopicSubscriberProxy(PelvibexTopicSessionProxy sessionProxy, int tokenId, String uniqueSubId) {
        this.sessionProxy = sessionProxy;
        this.tokenId = tokenId;
        this.m_syncCallsKRPC = sessionProxy.m_syncCallsKRPC;
        this.uniqueSubId = uniqueSubId;
    }

    public String getUniqueSubId() {
        return uniqueSubId;
    }

    public boolean isClientAck() throws PelvibexException{
        return messageConsumer.isClientAcknowledged();
    }

    public ITopicDConnectionConsumer getOwningDConnectionConsumer() {
        return null;
    }
    public long getAvailableMessageCount() {
        return 0;

    }
    public void setMessageConsumer(PelvibexTopicSubscriber messageConsumer) {
        this.messageConsumer = messageConsumer;
    }
    public void setOwningDConnectionConsumer(ITopicDConnectionConsumer dConsumer) {
    }
    public void setXAResource(IXAResource xaResource) {
    }

    /**
     * Sends request 4001 with the token and message ID. The request is written outside the lock,
     * and only sending and waiting for the reply happen inside it.
     */
    public void commit(long msgid) throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter erw = null;
        ClientReplyReader err = null;
        try
        {
            erw = this.m_syncCallsKRPC.getRequestWriter();
            erw.initializeRequest(4001);
            erw.writeInt(this.tokenId);
            erw.writeLong(msgid);
            // Holding the shared lock across sendRequest and waitForReply means another thread
            // cannot send on this channel between them, so the reply read here answers this
            // request.
            synchronized (m_syncCallsKRPC) {
                if(closed)
                    return;
                erw.sendRequest();
                err = this.m_syncCallsKRPC.waitForReply();
                return;
            }
        }
        catch(InterruptedIOException ioe)
        {
            if(TRACE.Subscriber > 1)
                ioe.printStackTrace();
            // Thread.interrupted() both tests and clears the interrupt flag, so a user interrupt
            // is reported as ThreadInterruptedException. Any other interrupted I/O is reported as
            // a connection failure.
            if(Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexTopicSubscriberProxy.class, "USER_THREAD_INTERRUPT_ERROR", "PelvibexTopicSubscriberProxy.commit.toBeFilled0", ioe);
            else
                throw new ConnectionFailedException(PelvibexTopicSubscriberProxy.class,"KERNEL_IO_ERROR","PelvibexTopicSubscriberProxy.commit.toBeFilled1", ioe);
        }
        catch(IOException ioe)
        {
            if(TRACE.Subscriber > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexTopicSubscriberProxy.class,"KERNEL_IO_ERROR","PelvibexTopicSubscriberProxy.commit.toBeFilled2", ioe);
        }
        finally
        {
            // Writer and reader are recycled only when a reply was received; an early return on
            // closed or an I/O failure leaves err null and skips both.
            if(err != null)
            {
                erw.recycle();
                err.recycle();
            }
        }
    }
    /**
     * Sends request 4006: the token, the entry count, then one UTF key and one long value per
     * entry, in the HashMap's iteration order.
     */
    public void commitHierarchically(HashMap recoveryInfo) throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter erw = null;
        ClientReplyReader err = null;
        try
        {
            // csn is declared outside the loop, so a null value repeats the previous entry's
            // number, or 0 for the first. For example, with {a=5, b=null} iterated in that order,
            // the pairs written are (a,5) and (b,5).
            long csn=0;
            Long temp = null;
            erw = this.m_syncCallsKRPC.getRequestWriter();
            erw.initializeRequest(4006);
            erw.writeInt(this.tokenId);

            // The count written equals the number of pairs that follow, because every key writes a
            // pair even when its value is null.
            erw.writeInt(recoveryInfo.size());
            Iterator it = recoveryInfo.keySet().iterator();
            while (it.hasNext()) {
                String connInfo = (String) it.next();
                temp = (Long)recoveryInfo.get(connInfo);
                if (temp != null)
                    csn = temp.longValue();
                erw.writeUTF(connInfo);
                erw.writeLong(csn);
            }
            
            synchronized (m_syncCallsKRPC) {
                if(closed)
                    return;
                erw.sendRequest();
                err = this.m_syncCallsKRPC.waitForReply();
                return;
            }
        }
        catch(InterruptedIOException ioe)
        {
            if(TRACE.Subscriber > 1)
                ioe.printStackTrace();
            if(Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexTopicSubscriberProxy.class, "USER_THREAD_INTERRUPT_ERROR", "PelvibexTopicSubscriberProxy.commitHierarchically.toBeFilled2", ioe);
            else
                throw new ConnectionFailedException(PelvibexTopicSubscriberProxy.class,"KERNEL_IO_ERROR","PelvibexTopicSubscriberProxy.commitHierarchically.toBeFilled3", ioe);
        }
        catch(IOException ioe)
        {
            if(TRACE.Subscriber > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexTopicSubscriberProxy.class,"KERNEL_IO_ERROR","PelvibexTopicSubscriberProxy.commitHierarchically.toBeFilled4", ioe);
        }
        finally
        {
            if(err != null)
            {
                erw.recycle();
                err.recycle();
            }
        }
    }

    /**
     * Sends request 4005. It does not check closed, so it can reopen a closed proxy; closed is
     * cleared only after the reply arrives.
     */
    public void start() throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter erw = null;
        ClientReplyReader err = null;
        try
        {
            erw = this.m_syncCallsKRPC.getRequestWriter();
            erw.initializeRequest(4005);
            erw.writeInt(this.tokenId);
            synchronized (m_syncCallsKRPC) {
                erw.sendRequest();
                err = this.m_syncCallsKRPC.waitForReply();
                closed = false;
                return;
            }
        }
        catch(InterruptedIOException ioe)
        {
            if(TRACE.Subscriber > 1)
                ioe.printStackTrace();
            if(Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexTopicSubscriberProxy.class, "USER_THREAD_INTERRUPT_ERROR", "PelvibexTopicSubscriberProxy.start.toBeFilled5", ioe);
            else
                throw new ConnectionFailedException(PelvibexTopicSubscriberProxy.class,"KERNEL_IO_ERROR","PelvibexTopicSubscriberProxy.start.toBeFilled6", ioe);
        }
        catch(IOException ioe)
        {
            if(TRACE.Subscriber > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexTopicSubscriberProxy.class,"KERNEL_IO_ERROR","PelvibexTopicSubscriberProxy.start.toBeFilled7", ioe);
        }
        finally
        {
            if(err != null)
            {
                erw.recycle();
                err.recycle();
            }
        }
    }

    /**
     * Sends request 4004 even when the proxy is already closed; closed becomes true only after a
     * reply.
     */
    public void close() throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter erw = null;
        ClientReplyReader err = null;
        try
        {
            erw = this.m_syncCallsKRPC.getRequestWriter();
            erw.initializeRequest(4004);
            erw.writeInt(this.tokenId);
            synchronized (m_syncCallsKRPC) {
                erw.sendRequest();
                err = this.m_syncCallsKRPC.waitForReply();
                closed = true;
                return;
            }
        }
        catch(InterruptedIOException ioe)
        {
            if(TRACE.Subscriber > 1)
                ioe.printStackTrace();
            if(Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexTopicSubscriberProxy.class, "USER_THREAD_INTERRUPT_ERROR", "PelvibexTopicSubscriberProxy.close.toBeFilled8", ioe);
            else
                throw new ConnectionFailedException(PelvibexTopicSubscriberProxy.class,"KERNEL_IO_ERROR","PelvibexTopicSubscriberProxy.close.toBeFilled9", ioe);
        }
        catch(IOException ioe)
        {
            if(TRACE.Subscriber > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexTopicSubscriberProxy.class,"KERNEL_IO_ERROR","PelvibexTopicSubscriberProxy.close.toBeFilled10", ioe);
        }
        finally
        {
            // Runs on success, on early exit and on failure alike, so the token always leaves the
            // connection's consumer table and the consumer is detached.
            sessionProxy.m_connection.removeConsumer(this.tokenId);
            this.messageConsumer = null;
            if(err != null)
            {
                erw.recycle();
                err.recycle();
            }
        }
    }

    /**
     * Marks the proxy closed and deregisters it without sending anything to the server.
     */
    public void closeLocally()
    {
        closed = true;
        sessionProxy.m_connection.removeConsumer(this.tokenId);
        this.messageConsumer = null;
    }

    /**
     * Sends request 4003 unless the proxy is closed. It never sets closed itself, but the finally
     * block still deregisters the token and detaches the consumer.
     */
    public void resetAndClose() throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter erw = null;
        ClientReplyReader err = null;
        try
        {
            erw = this.m_syncCallsKRPC.getRequestWriter();
            erw.initializeRequest(4003);
            erw.writeInt(this.tokenId);
            synchronized (m_syncCallsKRPC)
            {
                if(closed)
                    return;
                erw.sendRequest();
                err = this.m_syncCallsKRPC.waitForReply();
                return;
            }
        }
        catch(InterruptedIOException ioe)
        {
            if(TRACE.Subscriber > 1)
                ioe.printStackTrace();
            if(Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexTopicSubscriberProxy.class, "USER_THREAD_INTERRUPT_ERROR", "PelvibexTopicSubscriberProxy.resetAndClose.toBeFilled11", ioe);
            else
                throw new ConnectionFailedException(PelvibexTopicSubscriberProxy.class,"KERNEL_IO_ERROR","PelvibexTopicSubscriberProxy.resetAndClose.toBeFilled12", ioe);
        }
        catch(IOException ioe)
        {
            if(TRACE.Subscriber > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexTopicSubscriberProxy.class,"KERNEL_IO_ERROR","PelvibexTopicSubscriberProxy.resetAndClose.toBeFilled13", ioe);
        }
        finally
        {
            sessionProxy.m_connection.removeConsumer(this.tokenId);
            this.messageConsumer = null;
            if(err != null)
            {
                erw.recycle();
                err.recycle();
            }
        }
    }

    /**
     * The message must be a PelvibexMessage. It is silently dropped once the proxy is closed or has
     * no consumer attached.
     */
    public void deliverMessage(ICommonMessage msg) throws PelvibexException
    {
        // The cast comes before the closed check, so a message that is not a PelvibexMessage
        // throws ClassCastException even on a closed proxy.
        PelvibexMessage message = (PelvibexMessage)msg;

        // The field is read once into a local, so a concurrent close that nulls it between the
        // check and the calls below cannot cause a NullPointerException.
        PelvibexTopicSubscriber consumer = this.messageConsumer;
        if(closed || consumer == null)
            return;

        // The message is tied to its consumer before it is handed over.
        message.setConsumer(consumer);
        consumer.deliverMessage(message);
    }

    public void acknowledge() throws JMSException {
        this.messageConsumer.acknowledge();
    }

    public void revalidate()
    {
        this.messageConsumer.revalidate();
    }

    /**
     * The token that identifies this subscriber in every request and in the connection's consumer
     * table.
     */
    int getToken()
    {
        return tokenId;
    }
}
