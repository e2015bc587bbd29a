/*
 * Sends receiver operations for one token to the server over the session's shared KRPC object and
 * hands messages pushed back from the server to a local PelvibexQueueReceiver. Every remote call
 * follows one pattern: take a request writer, initialize it with an operation code, write the
 * token and any arguments, then send and wait for the reply while holding the KRPC object's lock.
 * An InterruptedIOException becomes a ThreadInterruptedException when the calling thread's
 * interrupt flag is set, and a ConnectionFailedException otherwise. Index packets are written by
 * their own toStream with the writer's version, and for receive and queueReceive that version also
 * decides which fields are sent.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.ptp.ILPCCallback;
import pelvibex.jms.services.ptp.IQueueIndex;
import pelvibex.jms.services.ptp.IQueueIndexPacket;
import pelvibex.jms.services.ptp.IQueueReceiver;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;

/**
     PelvibexQueueReceiverProxy basically is the client side representation of Pelvibex's KRPC queue receiver
     implementation. PelvibexQueueReceiverProxy is mainly responsible for calling methods on the
     server side KRPC queue receiver and reading the replies.
 */
public class PelvibexQueueReceiverProxy
        implements IQueueReceiver, IQueueConsumer, RtlErrorCodes {
    /**
     * Final and taken from the session at construction, so every request from this proxy goes over
     * the session's synchronous KRPC object; the methods that check it throw
     * ConnectionFailedException when it is null, before any request writer is taken.
     */
    private final PelvibexKRPCObject krpcObject;

    private PelvibexQueueSessionProxy    session;
    private PelvibexQueueReceiver       messageReceiver;
    int                         receiverCount = 0 ;
    String                      receiverId;
    /**
     * Written as the first int of every request so the server can find its receiver, and used by
     * close to remove this consumer from the session's connection.
     */
    private int                 token;

    /**
     * The session must be non-null because its m_syncCallsKRPC is read here; a null KRPC object is
     * stored as is and only surfaces when a method is called.
     */
    public PelvibexQueueReceiverProxy(PelvibexQueueSessionProxy session, int _token, String id) {
        this.session = session;
        this.token = _token;
        this.krpcObject = this.session.m_syncCallsKRPC ;
        this.receiverId = id;
    }

    public String getReceiverId() {
        return this.receiverId;
    }

    public int getToken() {
        return this.token;
    }

    /**
     * deliverMessage forwards only while this is set, and close sets it back to null.
     */
    public void setMessageReceiver(PelvibexQueueReceiver queueReceiver) {
        this.messageReceiver = queueReceiver;
    }

    /**
     * Sends operation 5409 with the token and the count; the reply's contents are not read, so the
     * call only waits until the server has answered.
     */
    public void setPrefetchCount(int prefetchCount)
            throws PelvibexException {
        if(krpcObject == null){
            throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"NULL_SOCKET_ENCOUNTERED","PelvibexQueueReceiverProxy.setPrefetchCount.toBeFilled0");
        }
        ClientRequestWriter clientRequestWriter = null;

        ClientReplyReader           clientReplyReader = null;
        try {
            // get the request writer
            clientRequestWriter = krpcObject.getRequestWriter();
            //initialize a request
            clientRequestWriter.initializeRequest(5409) ;
            //write the arguments
            clientRequestWriter.writeInt(token);
            clientRequestWriter.writeInt(prefetchCount);

            // Sending and waiting under one lock keeps another thread from sending its own request
            // on the same KRPC object between this request and its reply.
            synchronized (krpcObject) {
                //send the request
                clientRequestWriter.sendRequest();
                //wait for the reply
                clientReplyReader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException iioe) {
            if(TRACE.Receiver > 1)
                iioe.printStackTrace();
            // Thread.interrupted clears the flag while testing it, so an interrupted caller gets
            // ThreadInterruptedException and a timeout with no interrupt is reported as a
            // connection failure.
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueReceiverProxy.class,"USER_THREAD_INTERRUPT_ERROR","PelvibexQueueReceiverProxy.setPrefetchCount.toBeFilled1",iioe) ;
            else
                throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR" ,"PelvibexQueueReceiverProxy.setPrefetchCount.toBeFilled2", iioe);
        } catch (IOException ioe) {
            if(TRACE.Receiver > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR" ,"PelvibexQueueReceiverProxy.setPrefetchCount.toBeFilled3", ioe);
        } finally {
            //recycle the request writer and reply reader
            if (clientReplyReader != null) {
                clientRequestWriter.recycle();
                clientReplyReader.recycle();
            }
        }
    }

    /**
     * Same exchange as setPrefetchCount, but with operation 5410 and the size as the second int.
     */
    public void setPrefetchSize(int prefetchSize)
            throws PelvibexException {
        if(krpcObject == null){
            throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"NULL_SOCKET_ENCOUNTERED","PelvibexQueueReceiverProxy.setPrefetchSize.toBeFilled4");
        }
        ClientRequestWriter clientRequestWriter = null;

        ClientReplyReader           clientReplyReader = null;
        try {
            // get the request writer
            clientRequestWriter = krpcObject.getRequestWriter();
            //initialize a request
            clientRequestWriter.initializeRequest(5410) ;
            //write the arguments
            clientRequestWriter.writeInt(this.token);
            clientRequestWriter.writeInt(prefetchSize);

            synchronized (krpcObject) {
                //send the request
                clientRequestWriter.sendRequest();
                //wait for the reply
                clientReplyReader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException iioe) {
            if(TRACE.Receiver > 1)
                iioe.printStackTrace();
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueReceiverProxy.class,"USER_THREAD_INTERRUPT_ERROR","PelvibexQueueReceiverProxy.setPrefetchSize.toBeFilled5",iioe) ;
            else
                throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR" ,"PelvibexQueueReceiverProxy.setPrefetchSize.toBeFilled6", iioe);
        } catch (IOException ioe) {
            if(TRACE.Receiver > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR" ,"PelvibexQueueReceiverProxy.setPrefetchSize.toBeFilled7", ioe);
        } finally {
            //recycle the request writer and reply reader
            if (clientReplyReader != null) {
                clientRequestWriter.recycle();
                clientReplyReader.recycle();
            }
        }
    }

    public void setLPCCallback(ILPCCallback callback) {
    }

    /**
     * The message's consumer is set to the local receiver before it is handed on; with no receiver
     * attached, as after close, the message is dropped without an error.
     */
    public void deliverMessage(PelvibexMessage message) throws PelvibexException {
        if(this.messageReceiver != null){
            message.setConsumer(this.messageReceiver);
            this.messageReceiver.deliverMessage(message);
        }
    }

    /**
     * Sends operation 5402 as token, committed flag, then the index packet; the packet is not
     * checked for null, so a null one fails at toStream before anything is sent.
     */
    public void ack(boolean committed,
                                IQueueIndexPacket queueIndexPacket)
            throws PelvibexException {
        if(krpcObject == null){
            throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"NULL_SOCKET_ENCOUNTERED","PelvibexQueueReceiverProxy.ack.toBeFilled9");
        }
        ClientRequestWriter clientRequestWriter = null;

        ClientReplyReader           clientReplyReader = null;
        try {
            // get the request writer
            clientRequestWriter = krpcObject.getRequestWriter();
            //initialize a request
            clientRequestWriter.initializeRequest(5402) ;
            //write the arguments
            clientRequestWriter.writeInt(token);
            clientRequestWriter.writeBoolean(committed);
            // The packet is written with the writer's version, so its layout follows
            // PelvibexQueueIndexPacket's version rules.
            queueIndexPacket.toStream(clientRequestWriter,clientRequestWriter.getVersion());

            synchronized (krpcObject) {
                //send the request
                clientRequestWriter.sendRequest();
                //wait for the reply
                clientReplyReader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException iioe) {
            if(TRACE.Receiver > 1)
                iioe.printStackTrace();
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueReceiverProxy.class,"USER_THREAD_INTERRUPT_ERROR","PelvibexQueueReceiverProxy.ack.toBeFilled8",iioe) ;
            else
                throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR" ,"PelvibexQueueReceiverProxy.ack.toBeFilled9", iioe);
        } catch (IOException ioe) {
            if(TRACE.Receiver > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR" ,"PelvibexQueueReceiverProxy.ack.toBeFilled10", ioe);
        } finally {
            //recycle the request writer and reply reader
            if (clientReplyReader != null) {
                clientRequestWriter.recycle();
                clientReplyReader.recycle();
            }
        }
    }

    /**
     * Sends operation 5406: the token, a retry flag only for writer versions below 3566, then a
     * presence byte of 1 followed by the packet, or a byte of 0 with no packet.
     */
    public void queueReceive(IQueueIndexPacket indexPacket, boolean retry)
            throws PelvibexException {
        if(krpcObject == null){
            throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"NULL_SOCKET_ENCOUNTERED","PelvibexQueueReceiverProxy.queueReceive.toBeFilled11");
        }
        ClientRequestWriter clientRequestWriter = null;

        ClientReplyReader           clientReplyReader = null;
        try {
            // get the request writer
            clientRequestWriter = krpcObject.getRequestWriter();
            // Read once before the request is built to choose the layout. For example, with a
            // PelvibexQueueIndexPacket at version 3500 the bytes are token, retry, 1 and a single
            // index; at 3600 the retry flag is dropped; at 3700 the packet also carries its
            // trailing flag byte.
            int writerVer = clientRequestWriter.getVersion();
            //initialize a request
            clientRequestWriter.initializeRequest(5406) ;
            //write the arguments
            clientRequestWriter.writeInt(token);
            if(writerVer < 3566)
                clientRequestWriter.writeBoolean(retry);

            // The presence byte tells the server whether a packet follows, so a null packet still
            // produces a well-formed request.
            if(indexPacket != null) {
                clientRequestWriter.writeByte(1);
                indexPacket.toStream(clientRequestWriter, clientRequestWriter.getVersion());
            }
            else
                clientRequestWriter.writeByte(0);


            synchronized (krpcObject) {
                //send the request
                clientRequestWriter.sendRequest();
                //wait for the reply
                clientReplyReader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException iioe) {
            if(TRACE.Receiver > 1)
                iioe.printStackTrace();
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueReceiverProxy.class,"USER_THREAD_INTERRUPT_ERROR","PelvibexQueueReceiverProxy.queueReceive.toBeFilled12",iioe) ;
            else
                throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR" ,"PelvibexQueueReceiverProxy.queueReceive.toBeFilled13", iioe);
        } catch (IOException ioe) {
            if(TRACE.Receiver > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR" ,"PelvibexQueueReceiverProxy.queueReceive.toBeFilled14", ioe);
        } finally {
            //recycle the request writer and reply reader
            if (clientReplyReader != null) {
                clientRequestWriter.recycle();
                clientReplyReader.recycle();
            }
        }
    }

    /**
     * Sends operation 5405 and returns the boolean the server replies with; retry is written for
     * every version, unlike in queueReceive.
     */
    public boolean receive(boolean retry, IQueueIndexPacket indexPacket, boolean isCluster)
            throws PelvibexException {
        if(krpcObject == null){
            throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"NULL_SOCKET_ENCOUNTERED","PelvibexQueueReceiverProxy.receive.toBeFilled15");
        }
        ClientRequestWriter clientRequestWriter = null;

        ClientReplyReader           clientReplyReader = null;
        try {
            // get the request writer
            clientRequestWriter = krpcObject.getRequestWriter();
            // Below 3566 the isCluster flag is sent and indexPacket is ignored even when non-null;
            // from 3566 on isCluster is not sent and the presence byte and packet take its place.
            int writerVer = clientRequestWriter.getVersion();
            //initialize a request
            clientRequestWriter.initializeRequest(5405) ;
            //write the arguments
            clientRequestWriter.writeInt(token);

            clientRequestWriter.writeBoolean(retry);
            // older versions get the cluster flag instead of the index packet
            if(writerVer < 3566)
                clientRequestWriter.writeBoolean(isCluster);
            else if(indexPacket != null) {
                clientRequestWriter.writeByte(1);
                indexPacket.toStream(clientRequestWriter, clientRequestWriter.getVersion());
            }
            else
                clientRequestWriter.writeByte(0);


            synchronized (krpcObject) {
                //send the request
                clientRequestWriter.sendRequest();
                //wait for the reply
                clientReplyReader = krpcObject.waitForReply();
            }

            // Read after the lock is released, since the reply reader belongs to this call; the
            // value is taken before the finally block recycles the reader.
            return clientReplyReader.readBoolean();
        } catch (InterruptedIOException iioe) {
            if(TRACE.Receiver > 1)
                iioe.printStackTrace();
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueReceiverProxy.class,"USER_THREAD_INTERRUPT_ERROR","PelvibexQueueReceiverProxy.receive.toBeFilled16",iioe) ;
            else
                throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR" ,"PelvibexQueueReceiverProxy.receive.toBeFilled17", iioe);
        } catch (IOException ioe) {
            if(TRACE.Receiver > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR" ,"PelvibexQueueReceiverProxy.receive.toBeFilled18", ioe);
        } finally {
            //recycle the request writer and reply reader
            if (clientReplyReader != null) {
                clientRequestWriter.recycle();
                clientReplyReader.recycle();
            }
        }
    }

    public void receiveMessage(boolean retry, IQueueIndex persistentIndex) throws PelvibexException {
        //TODO: implement me
    }

    /**
     * Sends operation 5404 with the token only; unlike the prefetch and ack methods, there is no
     * check for a null KRPC object first.
     */
    public void start() throws PelvibexException {
        ClientRequestWriter clientRequestWriter = null;

        ClientReplyReader           clientReplyReader = null;
        try {
            // get the request writer
            clientRequestWriter = krpcObject.getRequestWriter();
            //initialize a request
            clientRequestWriter.initializeRequest(5404) ;
            //write the arguments
            clientRequestWriter.writeInt(token);

            synchronized (krpcObject) {
                //send the request
                clientRequestWriter.sendRequest();
                //wait for the reply
                clientReplyReader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException iioe) {
            if(TRACE.Receiver > 1)
                iioe.printStackTrace();
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueReceiverProxy.class,"USER_THREAD_INTERRUPT_ERROR","PelvibexQueueReceiverProxy.start.toBeFilled19",iioe) ;
            else
                throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR" ,"PelvibexQueueReceiverProxy.start.toBeFilled20", iioe);
        } catch (IOException ioe) {
            if(TRACE.Receiver > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR" ,"PelvibexQueueReceiverProxy.start.toBeFilled21", ioe);
        } finally {
            //recycle the request writer and reply reader
            if (clientReplyReader != null) {
                clientRequestWriter.recycle();
                clientReplyReader.recycle();
            }
        }
    }

    public boolean receiveNoWait() throws PelvibexException {
        //TODO: implement me
        return false;
    }

    /**
     * Sends operation 5403 with the token. A SocketException is ignored, treating a dropped socket
     * as already closed, while other I/O failures are reported as in the other methods.
     */
    public void close() throws PelvibexException {
        ClientRequestWriter clientRequestWriter = null ;
        ClientReplyReader   clientReplyReader = null ;

        try {
            // get the request writer
            clientRequestWriter = krpcObject.getRequestWriter();
            clientRequestWriter.initializeRequest(5403) ;
            clientRequestWriter.writeInt(token); // my token
            synchronized (krpcObject) {
                clientRequestWriter.sendRequest();
                clientReplyReader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException ioe) {
            if(TRACE.Receiver > 1)
                ioe.printStackTrace();
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueReceiverProxy.class,"USER_THREAD_INTERRUPT_ERROR","PelvibexQueueReceiverProxy.close.toBeFilled22",ioe) ;
            else
                throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR","PelvibexQueueReceiverProxy.close.toBeFilled23",ioe) ;
        } catch (SocketException sex) {
            //do nothing
        } catch (IOException ioe) {
            if(TRACE.Receiver > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR","PelvibexQueueReceiverProxy.close.toBeFilled24",ioe) ;
        } finally {
            // Done in finally so the connection stops routing messages to this token and local
            // delivery stops, whether or not the server request succeeded.
            session.m_connection.removeConsumer(token);
            this.messageReceiver = null;
            // Recycling still depends on a reply having been received, as in the other methods.
            if(clientReplyReader != null){
                clientRequestWriter.recycle();
                clientReplyReader.recycle();
            }

        }
    }

    /**
     * Delegates to the local receiver, so it relies on setMessageReceiver having been called and
     * on close not having run, since close clears that field.
     */
    public void revalidate() {
        this.messageReceiver.revalidate();
    }

    /**
     * Sends operation 5407 with the token and the packet; a null packet is rejected with
     * InvalidArgumentException before a request writer is taken, so nothing is sent.
     */
    public void associateWithGlobalTransaction(IQueueIndexPacket queueIndexPacket) throws PelvibexException {
        if(krpcObject == null){
            throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"NULL_SOCKET_ENCOUNTERED","PelvibexQueueReceiverProxy.associateWithGlobalTransaction.toBeFilled25");
        }
        if(queueIndexPacket == null){
            throw new InvalidArgumentException(PelvibexQueueReceiverProxy.class,"INVALID_ARGUMENTS_ERROR","PelvibexQueueReceiverProxy.associateWithGlobalTransaction.toBeFilled29");
        }
        ClientRequestWriter clientRequestWriter = null;

        ClientReplyReader           clientReplyReader = null;
        try {
            // get the request writer
            clientRequestWriter = krpcObject.getRequestWriter();
            //initialize a request
            clientRequestWriter.initializeRequest(5407) ;
            //write the arguments
            clientRequestWriter.writeInt(token);
            // Uses the writer's version, so the packet's layout follows the same version rules as
            // in ack.
            queueIndexPacket.toStream(clientRequestWriter, clientRequestWriter.getVersion());

            synchronized (krpcObject) {
                //send the request
                clientRequestWriter.sendRequest();
                //wait for the reply
                clientReplyReader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException iioe) {
            if(TRACE.Receiver > 1)
                iioe.printStackTrace();
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueReceiverProxy.class,"USER_THREAD_INTERRUPT_ERROR","PelvibexQueueReceiverProxy.associateWithGlobalTransaction.toBeFilled26",iioe) ;
            else
                throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR" ,"PelvibexQueueReceiverProxy.associateWithGlobalTransaction.toBeFilled27", iioe);
        } catch (IOException ioe) {
            if(TRACE.Receiver > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR" ,"PelvibexQueueReceiverProxy.associateWithGlobalTransaction.toBeFilled28", ioe);
        } finally {
            //recycle the request writer and reply reader
            if (clientReplyReader != null) {
                clientRequestWriter.recycle();
                clientReplyReader.recycle();
            }
        }
    }

    /**
     * Sends operation 5408 with the token and returns the boolean from the reply; like start and
     * close, it does not check for a null KRPC object first.
     */
    public boolean cancelReceiveJob() throws PelvibexException {
        ClientRequestWriter clientRequestWriter = null;

        ClientReplyReader           clientReplyReader = null;
        try {
            // get the request writer
            clientRequestWriter = krpcObject.getRequestWriter();
            //initialize a request
            clientRequestWriter.initializeRequest(5408) ;
            //write the arguments
            clientRequestWriter.writeInt(token);

            synchronized (krpcObject) {
                //send the request
                clientRequestWriter.sendRequest();
                //wait for the reply
                clientReplyReader = krpcObject.waitForReply();
            }

            // As in receive, the result is read before the reader is recycled in the finally
            // block.
            return clientReplyReader.readBoolean();
        } catch (InterruptedIOException iioe) {
            if(TRACE.Receiver > 1)
                iioe.printStackTrace();
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueReceiverProxy.class,"USER_THREAD_INTERRUPT_ERROR","PelvibexQueueReceiverProxy.cancelReceiveJob.toBeFilled30",iioe) ;
            else
                throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR" ,"PelvibexQueueReceiverProxy.cancelReceiveJob.toBeFilled31", iioe);
        } catch (IOException ioe) {
            if(TRACE.Receiver > 1)
                ioe.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueReceiverProxy.class,"KERNEL_IO_ERROR" ,"PelvibexQueueReceiverProxy.cancelReceiveJob.toBeFilled32", ioe);
        } finally {
            //recycle the request writer and reply reader
            if (clientReplyReader != null) {
                clientRequestWriter.recycle();
                clientReplyReader.recycle();
            }
        }
    }
}
