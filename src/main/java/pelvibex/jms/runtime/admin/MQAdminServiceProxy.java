package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.PelvibexXAException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.InvalidClassNameException;
import pelvibex.jms.common.ResourceOverflownException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.AdminConnectionFactoryMetaData;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.md.UnifiedConnectionFactoryMetaData;
import pelvibex.jms.md.UnifiedXAConnectionFactoryMetaData;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.runtime.xa.PelvibexXid;
import pelvibex.jms.services.admin.IMQAdminService;
import pelvibex.jms.util.PelvibexQueueImpl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/*
 * MQAdminServiceProxy acts as proxy to the Admin service on the
 * server side. It uses ClientRequestWriter & PelvibexKRPCObject classes
 * to initialize & write information in the request stream, sends request to the
 * peer side & waits for the reply. After the reply is received, the appropriate
 * result/exception is given back to the caller of the methods of this class.
 */
class MQAdminServiceProxy implements IMQAdminService, RtlErrorCodes {
    /**
     * The single channel every call in this class goes through. It hands out request writers and
     * reply readers. Its monitor is the lock every synchronized block here takes, so one thread's
     * send and its matching wait cannot interleave with another thread's pair made through this
     * proxy. Being final, it stays fixed for the proxy's whole lifetime.
     */
    private final PelvibexKRPCObject krpcObject;

    /**
     * Stores the channel as given, with no null check. A null argument only shows up when a method
     * first calls getRequestWriter on it.
     */
    MQAdminServiceProxy(PelvibexKRPCObject kRpcObjectArg) {
        krpcObject = kRpcObjectArg;
    }

    /**
     * Sends topic metadata as its runtime class name followed by the object's own serialized form,
     * written for the writer's version, and reads nothing back. Normal return means waitForReply
     * produced a reader. Because getClass().getName() is sent, a subclass of TopicMetaData goes
     * out under its own name. That is the same name-then-fields shape elements() reads back
     * through instantiateClass.
     */
    public void createTopic(TopicMetaData tmdArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        // Both locals start as null so the finally block can tell whether a reply was obtained.
        // reader is only assigned after writer, so whenever reader is non-null writer is too, and
        // the finally block cannot hit a null writer.
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8004);

            // write WP data.
            writer.writeUTF(tmdArg.getClass().getName());
            // Handing writer.getVersion() to toStream lets the metadata pick the field layout for
            // the version this writer reports. The bytes that follow the class name therefore
            // depend on the connection, not only on the object.
            tmdArg.toStream(writer, writer.getVersion());

            // send request and get reply.
            synchronized (krpcObject) {
                // Holding the krpcObject lock across both sendRequest and waitForReply keeps this
                // thread's request and its reply paired, relative to every other block in this
                // class that locks the same object. Moving the wait outside the lock would let
                // another thread's send slip in between.
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                // Thread.interrupted() tests and clears the interrupt flag in one step. So when
                // this branch is taken, the flag is already reset as the
                // ThreadInterruptedException leaves. The current thread's name is passed along
                // with the message key.
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_createTopic_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            // An InterruptedIOException with no pending interrupt, such as one raised by a
            // timeout, is reported as a connection failure tagged KERNEL_IO_ERROR, keeping the
            // original exception as the cause.
            throw new ConnectionFailedException(MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_createTopic_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            // This handler has to stay after the InterruptedIOException one.
            // InterruptedIOException extends IOException, so swapping them would make the narrower
            // catch unreachable and the class would not compile.
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "Failed_to_execute_createTopic_call,I/O_error_occurred", e);
        } finally {
            // Recycling only happens once a reply reader exists. If writing, sending or waiting
            // failed, neither object is recycled here. No result is read in this method, so the
            // reply is recycled without any of its content being consumed.
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Same exchange as createTopic, for queue metadata and with its own request code. The class
     * name goes out, then the metadata's versioned serialized form, and nothing is read from the
     * reply.
     */
    public void createQueue(QueueMetaData qmdArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8005);

            // write WP data.
            writer.writeUTF(qmdArg.getClass().getName());
            // The class name written just before this lets the receiving side know which concrete
            // QueueMetaData type the following fields belong to. The two writes must stay in this
            // order.
            qmdArg.toStream(writer, writer.getVersion());

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                // The reply is awaited even though it carries no value. Returning only after
                // waitForReply means a caller does not continue before the exchange finishes.
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                // Same interrupt handling as in createTopic, with messages naming createQueue. The
                // interrupt flag is cleared by the test above before this exception is thrown.
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_createQueue_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_createQueue_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "Failed_to_execute_createQueue_call,I/O_error_occurred", e);
        } finally {
            // As elsewhere, recycling depends on a reply having arrived. A failure during toStream
            // or sendRequest leaves reader null, and both objects are skipped.
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Asks whether the server's memory threshold is exceeded and throws ResourceOverflownException
     * when the reply's single boolean is true. Below communication version 4359 no request is made
     * and the call returns normally, as if memory were available. Example: version 4358 returns at
     * once without taking a writer; version 4359 sends the request and reads the flag.
     */
    public void checkServerMemoryAvailibilty()
            throws ResourceOverflownException,
            ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        // The version check sits inside the try. An early return therefore still runs the finally
        // block, where reader is null and nothing is recycled. No writer has been taken at that
        // point, so nothing is left half-built.
        try {
            // Check the version of the protocol and if it is supporting
            // this feature go ahead
            if (krpcObject.getCommunicationVersion() < 4359)
                return;
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(7501);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }

            // The reply holds exactly one boolean. It is read while the reader is still live,
            // before the finally block recycles it.
            boolean overflow = reader.readBoolean();
            // The overflow exception is thrown inside the try. The finally block therefore still
            // recycles writer and reader, because a reply was obtained, before the exception
            // reaches the caller.
            if (overflow)
                throw new ResourceOverflownException("The server "
                        + "memory threshold has reached its maximum limit, Can't allocate "
                        + "more resources to the server. Either increase the server "
                        + "available memory or threshold percentage, "
                        + "or wait for other resources to be cleaned up/closed");
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_checkServerMemoryAvailibility_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            // The three failure messages here all name checkServerMemoryAvailibility. The mapping
            // is the same as elsewhere: interrupted with the flag set, interrupted without it, and
            // any other IOException.
            throw new ConnectionFailedException(MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_checkServerMemoryAvailibility_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "Failed_to_execute_checkServerMemoryAvailibility_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Deletes by topic name alone, sent as one UTF string; nothing is read from the reply. Unlike
     * creation, no metadata object or class name goes out, so the server is only told the name.
     */
    public void deleteTopic(String topicNameArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8030);

            // write WP data.
            writer.writeUTF(topicNameArg);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                // The reply is waited for even though nothing is read from it. A missing reply
                // therefore surfaces here as an exception instead of passing silently.
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_deleteTopic_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_deleteTopic_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "Failed_to_execute_deleteTopic_call,I/O_error_occurred", e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Deletes a queue by name with a single UTF argument and ignores the reply content. It is the
     * same shape as deleteTopic but uses its own request code.
     */
    public void deleteQueue(String queueNameArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8031);

            // write WP data.
            writer.writeUTF(queueNameArg);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                // The wait completes the exchange. Without a thrown exception, the caller learns
                // only that some reply arrived, not what it contained.
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_deleteQueue_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_deleteQueue_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "Failed_to_execute_deleteQueue_call,I/O_error_occurred", e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Removes a topic connection factory identified only by its name string, using the name-only
     * request shape shared by every delete method here.
     */
    public void deleteTopicConnectionFactory(String nameArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8034);

            // write WP data.
            writer.writeUTF(nameArg);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                // Interrupt mapping as in the other calls. The message key begins with an
                // upper-case DeleteTopicConnectionFactory, unlike the lower-case create methods.
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_DeleteTopicConnectionFactory_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_DeleteTopicConnectionFactory_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Failed_to_execute_DeleteTopicConnectionFactory_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Removes a queue connection factory by name with the same single-string request. Only the
     * request code differs from deleteTopicConnectionFactory.
     */
    public void deleteQueueConnectionFactory(String nameArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8035);

            // write WP data.
            writer.writeUTF(nameArg);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_DeleteQueueConnectionFactory_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_DeleteQueueConnectionFactory_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Failed_to_execute_DeleteQueueConnectionFactory_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Sends topic connection factory metadata as class name plus versioned serialized form, the
     * same layout as createTopic. Nothing is read from the reply.
     */
    public void createTopicConnectionFactory(TopicConnectionFactoryMetaData cmdArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8032);

            // write WP data.
            writer.writeUTF(cmdArg.getClass().getName());
            // Serialization writes straight into the request stream. An IOException raised here is
            // caught below and reported as IO_ERROR, and nothing is sent.
            cmdArg.toStream(writer, writer.getVersion());

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_createTopicConnectionFactory_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_createTopicConnectionFactory_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Failed_to_execute_createTopicConnectionFactory_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Sends a request with no arguments and returns the one int the reply carries. The read
     * happens inside the try because the finally block recycles the reader. Moving the read after
     * the try/finally would read from an already recycled reader.
     */
    public int getNoOfActiveClientConnections()
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8036);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }

            // Returning from inside the try still runs the finally block. The int is read first,
            // then the writer and reader are recycled, then the value reaches the caller.
            return reader.readInt();
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Unable_to_getNoOfActiveClientConnections_call",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "InterruptedIOException::Unable_to_getNoOfActiveClientConnections_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "IOException::Failed_to_getNoOfActiveClientConnections_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Same exchange as getNoOfActiveClientConnections except for the request code: no arguments,
     * and one int read back and returned.
     */
    public int getNoOfActiveBazaarClients() throws ConnectionFailedException,
            ThreadInterruptedException, PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8037);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }

            // The reply is read and returned before the finally block recycles the reader, the
            // same ordering as in getNoOfActiveClientConnections.
            return reader.readInt();
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Unable_to_getNoOfActiveClientConnections_call",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "InterruptedIOException::Unable_to_getNoOfActiveClientConnections_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "IOException::Failed_to_getNoOfActiveClientConnections_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Returns one two-element String array per entry: index 0 is read first and holds the client
     * ID, index 1 holds the subscription ID. The reply is a run of entries, each preceded by a
     * nonzero byte, ended by a zero byte. Example: 1, "c1", "s1", 1, "c2", "s2", 0 yields [c1, s1]
     * and [c2, s2]. A reply starting with 0 yields an empty enumeration.
     */
    public Enumeration getDurableSubscribersForTopic(String topicNameArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter requestWriter = null;
        ClientReplyReader replyReader = null;
        String clientIDSubscriptionIDPair[] = null;
        // The queue is created before the try so it is still in scope for the return after the
        // finally block. Only a fully read list ever reaches the caller.
        PelvibexQueueImpl queue = new PelvibexQueueImpl();

        try {
            // get the request writer
            requestWriter = krpcObject.getRequestWriter();

            // initialize the request header information
            requestWriter.initializeRequest(8038);

            // write the request parameters
            requestWriter.writeUTF(topicNameArg);

            // now send the request and get hold of reply stream
            synchronized (krpcObject) {
                requestWriter.sendRequest();
                replyReader = krpcObject.waitForReply();
            }

            // The first marker byte is read before the loop. A zero here means no entries, and the
            // loop body never runs.
            byte flag = replyReader.readByte();

            while (flag != 0) {
                // A fresh array is made per entry because the queue keeps the reference. Reusing
                // one array would leave every queued element pointing at the last pair read.
                clientIDSubscriptionIDPair = new String[2];
                clientIDSubscriptionIDPair[0] = replyReader.readUTF();
                clientIDSubscriptionIDPair[1] = replyReader.readUTF();
                queue.push(clientIDSubscriptionIDPair);

                // The next marker byte decides whether another pair follows. Any nonzero value,
                // not just 1, continues the loop.
                flag = replyReader.readByte();
            }
        } catch (InterruptedIOException e) {
            // Check if the thread is interrupted.
            if (Thread.interrupted()) {
                // This constructor call passes the thread name twice, with a message key different
                // from the ones this method's other failures use.
                throw new ThreadInterruptedException(
                        MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Unable_to_get_enumeration_of_TopicsWithSubscribers",
                        Thread.currentThread().getName(), Thread.currentThread()
                        .getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "InterruptedIOException::Unable_to_get_enumeration_of_TopicsWithSubscribers",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "IOException::Unable_to_get_enumeration_of_TopicsWithSubscribers", e);
        } finally {
            if (replyReader != null) {
                requestWriter.recycle();
                replyReader.recycle();
            }
        }
        // The enumeration is taken after the finally block has run. An exception thrown part-way
        // through the loop discards the partly filled queue instead of returning it.
        return queue.elements();
    }

    /**
     * Writes the client ID and then the name, in that order, and returns the long from the reply.
     * The overload taking only a queue name sends one string with a different request code, so the
     * two are told apart on the wire by code as well as argument count.
     */
    public long getNumberOfDeliverableMessages(final String clientID,
            final String nameArg) throws ConnectionFailedException,
            ThreadInterruptedException, PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8010);

            // write WP data.
            writer.writeUTF(clientID);
            // Argument order matters to the receiver: the client ID is always written before the
            // name.
            writer.writeUTF(nameArg);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }

            // The long is read and returned before the finally block recycles the reader.
            return reader.readLong();
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_get_no.of_undelivered_messages_for_durable_subscriber_of_given_type,thread_interrupted.",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_get_no.of_undelivered_messages_for_durable_subscriber_of_given_type,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "Failed_to_get_no.of_undelivered_messages_for_durable_subscriber_of_given_type,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Sends no arguments and returns the reply's single UTF string unchanged. It is returned from
     * inside the try, so recycling happens only after the string has been read.
     */
    public String getNamingManagerImpl() throws ConnectionFailedException,
            ThreadInterruptedException, PelvibexException {

        // initializing the client reply reader and the clientRequestWriter.

        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;

        String namingManagerImpl = null;
        try {

            writer = krpcObject.getRequestWriter();
            writer.initializeRequest(8051);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }

            // The reply string is kept in a local and returned directly. No null or empty check is
            // made, so whatever readUTF yields goes to the caller.
            namingManagerImpl = reader.readUTF();
            return namingManagerImpl;
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(
                        MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_getNamingManagerImpl_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_getNamingManagerImpl_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "Failed_to_execute_getNamingManagerImpl_call,I/O_error_occurred", e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Single-argument form: only the queue name is written, under a different request code from
     * the client-ID overload, and the reply's long is returned.
     */
    public long getNumberOfDeliverableMessages(final String queueNameArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8011);

            // write WP data.
            writer.writeUTF(queueNameArg);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
            // The long is read before recycling, following the same return-inside-try ordering as
            // the other getters.
            return reader.readLong();
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_get_no.of_undelivered_messages_for_Queue_,thread_interrupted.",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_get_no.of_undelivered_messages_for_Queue,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Failed_to_get_no.of_undelivered_messages_for_Queue_I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Writes the client ID and then the subscription ID, and returns the one UTF string in the
     * reply. The two strings must go in this order to match the two-string layout read back
     * elsewhere as client ID then subscription ID.
     */
    public String getSubscriptionTopicName(final String clientID,
            final String subscriptionID) throws ConnectionFailedException,
            ThreadInterruptedException, PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8013);

            // write WP data.
            writer.writeUTF(clientID);
            writer.writeUTF(subscriptionID);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
            // The result is read while the reply reader is live. The finally block then recycles
            // both objects before the string is handed back.
            return reader.readUTF();

        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(
                        MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_get_topic_name_on_which_the_specified_durable_subscriber_was_created,thread_interrupted.",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_get_topic_name_on_which_the_specified_durable_subscriber_was_created,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Failed_to_get_topic_name_on_which_the_specified_durable_subscriber_was_created,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Returns the client IDs the reply lists, using the marker-byte layout: each string is
     * preceded by a nonzero byte and a zero byte ends the list. Example: 1, "a", 1, "b", 0 yields
     * "a" then "b"; a lone 0 yields an empty enumeration.
     */
    public Enumeration getClientIDs() throws ConnectionFailedException,
            ThreadInterruptedException, PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8014);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
            // The queue is only created once a reply exists, so an exception before this point
            // never builds an empty result.
            PelvibexQueueImpl queue = new PelvibexQueueImpl();
            byte flag = reader.readByte();
            // The loop condition reads a fresh byte after each string. The marker and the string
            // alternate strictly, and a missing terminator would keep reading into the stream.
            while (flag != 0) {
                queue.push(reader.readUTF());
                flag = reader.readByte();
            }
            return queue.elements();
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_get_enumeration_of_clientIDs,thread_interrupted.",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_get_enumeration_of_clientIDs,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "IOException::Failed_to_get_enumeration_of_clientIDs", e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    // get PTP client ID
    public Enumeration getPTPClientIDs() throws ConnectionFailedException,
            ThreadInterruptedException, PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8041);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
            PelvibexQueueImpl queue = new PelvibexQueueImpl();
            // Unlike getClientIDs, this reply is count-prefixed: one int, then exactly that many
            // UTF strings with no per-entry marker. Example: count 3 reads three strings. A count
            // of 0 or any negative value skips the loop and returns an empty enumeration.
            int cnt = reader.readInt();
            while (cnt > 0) {
                queue.push(reader.readUTF());
                cnt--;
            }
            return queue.elements();
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_get_enumeration_of_PTPclientIDs,thread_interrupted.",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_get_enumeration_of_PTPclientIDs,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            // The IO_ERROR message here reuses the key from getClientIDs, while the two interrupt
            // cases above name PTP client IDs.
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "IOException::Failed_to_get_enumeration_of_clientIDs", e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    // get Pubsub client ID

    public Enumeration getPubSubClientIDs() throws ConnectionFailedException,
            ThreadInterruptedException, PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8042);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
            PelvibexQueueImpl queue = new PelvibexQueueImpl();
            // Same count-prefixed layout as getPTPClientIDs: an int, then that many UTF strings,
            // with counts at or below zero giving an empty result.
            int cnt = reader.readInt();
            while (cnt > 0) {
                queue.push(reader.readUTF());
                cnt--;
            }
            return queue.elements();
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_get_enumeration_of_PubsubclientIDs,thread_interrupted.",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_get_enumeration_of_PubsubclientIDs,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "IOException::Failed_to_get_enumeration_of_PubsubclientIDs", e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Sends one client ID and collects the UTF strings that follow, in the marker-byte layout:
     * nonzero byte then string, repeated, ending with a zero byte.
     */
    public Enumeration getSubscriberIDs(final String clientIDArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8015);

            // write WP data.
            writer.writeUTF(clientIDArg);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
            // A Vector is used here instead of PelvibexQueueImpl. Its elements() enumerates in
            // insertion order, which is the order the strings arrived in.
            Vector vector = new Vector();
            byte flag = reader.readByte();
            while (flag != 0) {
                vector.addElement(reader.readUTF());
                flag = reader.readByte();
            }
            return vector.elements();
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_get_enumeration_of_SubIDs,thread_interrupted.",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_get_enumeration_of_SubIDs,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "IOException::Failed_to_get_enumeration_of_SubIDs", e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Sends the queue name and returns the long carried in the reply. The exchange has the same
     * shape as getNumberOfDeliverableMessages(queueNameArg) but uses its own request code.
     */
    public long getNumberOfUndeletedMessages(String queueNameArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8018);

            // write WP data.
            writer.writeUTF(queueNameArg);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }

            return reader.readLong();
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_getNumberOfUndeletedMsgCount_call,_thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_getNumberOfUndeletedMsgCount_call,_Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Failed_to_execute_getNumberOfUndeletedMsgCount_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Sends one status byte and reads back a count-prefixed list of serialized xids. Each xid is
     * parsed into a PelvibexXid before it is queued.
     */
    public Enumeration getAllTransactions(byte statusArgs)
            throws ThreadInterruptedException, ConnectionFailedException,
            InvalidArgumentException, PelvibexException {

        ClientRequestWriter writer = null; // writer to the server

        ClientReplyReader reader = null; // reader of the server reply

        // Variable which contains number of xids.

        int numXids = 0;

        PelvibexQueueImpl queue = new PelvibexQueueImpl();

        try {
            writer = krpcObject.getRequestWriter();

            writer.initializeRequest(8054);

            // The status byte is written as given, with no range check. It is the only argument
            // after the request header.
            writer.writeByte(statusArgs);

            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }

            // numXids counts down as each entry is parsed. A count of 0 or below leaves the queue
            // empty and the method returns an empty enumeration.
            numXids = reader.readInt();

            while (numXids > 0) {

                // Each xid arrives as an int length followed by that many bytes. Sizing the array
                // from the length means readFully takes one xid's bytes and leaves the reader at
                // the next length. Example: length 20 gives a 20-byte array filled by one
                // readFully call.
                byte[] lbXidStream = new byte[reader.readInt()];

                reader.readFully(lbXidStream);

                PelvibexXid lXid = new PelvibexXid();

                ByteArrayInputStream lByteStream = new ByteArrayInputStream(
                        lbXidStream);

                // Decoding from a separate in-memory stream keeps the reply reader's position
                // independent of the decoder. However many bytes fromStream consumes, the reply
                // has already advanced by exactly the declared length.
                lXid.fromStream(new DataInputStream(lByteStream));

                queue.push(lXid);

                numXids--;
            }

        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                // This interrupt exception is built without the thread name, unlike the other
                // methods in this class.
                throw new ThreadInterruptedException(
                        MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_get_the_list_of_distributed_transactions,thread_interrupted.",
                        e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_get_the_list_of_distributed_transactions,Kernel_I/O_error_occurred",
                    e);

        } catch (IOException e) {

            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "IOException::Failed_to_get_the_list_of_distributed_transactions", e);

        } catch (PelvibexXAException lxae) {

            // A PelvibexXAException from this try block is reported as an invalid argument with
            // XAER_INVAL, not as a connection failure. No partial list is returned.
            throw new InvalidArgumentException(MQAdminServiceProxy.class, "XAER_INVAL",
                    "Invalid_Xid::Failed_to_get_the_list_of_distributed_transactions", lxae);
        } finally {

            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
        // The enumeration is taken after the finally block. Any failure part-way through the list,
        // including a bad xid, discards every xid parsed so far.
        return queue.elements();
    }

    /**
     * Sends the xid as an int length followed by its raw bytes, and returns the single status byte
     * from the reply. Example: a 12-byte xid goes out as the int 12 then those 12 bytes; an empty
     * array goes out as 0 with no bytes after it. xidArg must be non-null.
     */
    public byte getTransactionStatus(byte[] xidArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            writer = krpcObject.getRequestWriter();

            writer.initializeRequest(8055);
            // The length prefix lets the receiver know where the xid bytes end. It mirrors the
            // length-then-bytes shape getAllTransactions reads back.
            writer.writeInt(xidArg.length);
            writer.write(xidArg);

            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
            // The status byte is read and returned before the finally block recycles the reader.
            return reader.readByte();
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_get_the_status_of_transaction,thread_interrupted.",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_get_the_status_of_transaction,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "IOException::Failed_to_get_the_the_status_of_transaction",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Fetches a list of metadata objects selected by one type byte. Each entry is a nonzero marker
     * byte, the entry's class name, then fields the freshly created object reads for itself; a
     * zero byte ends the list. Each named class must load here, have a no-argument constructor
     * reachable through reflection, and be a JMSMetaData. Otherwise the loop stops with an
     * exception and nothing is returned.
     */
    public Enumeration elements(final byte aTypeArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            try {
                // Any exception from getRequestWriter, checked or not, is replaced by
                // IllegalOperationException with UNBOUND_CONTEXT_ERROR. The original exception is
                // not chained. Because reader is still null, the finally block does nothing in
                // that case.
                writer = krpcObject.getRequestWriter();
            } catch (Exception e) {
                throw new IllegalOperationException(RtlErrorCodes.class,
                        "UNBOUND_CONTEXT_ERROR",
                        "InitialContext_is_null::_Not_bound");
            }

            // initialize call.
            writer.initializeRequest(8001);

            // write WP.
            writer.writeByte(aTypeArg);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }

            // The first marker byte is read before the Vector is created. A reply that starts with
            // zero yields an empty enumeration.
            byte nextByte = reader.readByte();
            Vector vector = new Vector();
            while (nextByte != 0) {
                // The object is created from its class name before any of its fields are read. The
                // sender must therefore have written the name first and the fields after it, which
                // is the layout the create methods here use.
                JMSMetaData tmd = (JMSMetaData) instantiateClass(reader
                        .readUTF());
                // fromStream reads straight from the shared reply reader. It must consume exactly
                // this entry's fields, because the next readByte is taken as the following entry's
                // marker.
                tmd.fromStream(reader);
                vector.addElement(tmd);
                nextByte = reader.readByte();
            }
            // return enumeration.
            return vector.elements();
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Interrupted_Exception::Failed_to_get_elements",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_get_elements,Kernel_I/O_error_occurred", e);
        } catch (IOException e) {
            // This IO_ERROR exception names RtlErrorCodes.class as its source, while the other two
            // failures in this method name MQAdminServiceProxy.class.
            throw new ConnectionFailedException(RtlErrorCodes.class, "IO_ERROR",
                    "Failed_to_get_elements_I/O_error_occurred", e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Writes the client ID and then the name, and reads nothing from the reply. Each failure
     * exception carries both values, so the message identifies which subscription the call
     * targeted.
     */
    public void unsubscribe(final String clientIDArg, final String nameArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8009);

            // write WP data.
            writer.writeUTF(clientIDArg);
            writer.writeUTF(nameArg);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                // Both arguments and the thread name are passed to the exception, in that order,
                // after the message key.
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Can't_unsubscribe_durable_subscriber_for_clientID:_",
                        clientIDArg, nameArg, Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "InterruptedIOException::Can't_unsubscribe_durable_subscriber_for_clientID:_",
                    clientIDArg, nameArg, e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Can't_unsubscribe_durable_subscriber_for_clientID:_", clientIDArg,
                    nameArg, e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Writes the client ID and then the name, the same two-string request as unsubscribe but with
     * its own request code. The reply content is ignored.
     */
    public void purgeSubscriptionMessages(final String clientID,
            final String nameArg) throws ConnectionFailedException,
            ThreadInterruptedException, PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8008);

            // write WP data.
            writer.writeUTF(clientID);
            writer.writeUTF(nameArg);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                // Interrupt mapping as elsewhere, with client ID, name and thread name passed
                // along with the message key.
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Can't_purge_messages_for_clientID:_", clientID,
                        nameArg, Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "InterruptedIOException::Can't_purge_messages_for_clientID:_",
                    clientID, nameArg, e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "Can't_purge_messages_for_clientID:_", clientID, nameArg, e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Sends the request, marks the shared object as carrying a shutdown call, then waits, all
     * under the lock. Every Throwable from any step is discarded, including interrupted I/O and
     * errors. A normal return therefore says nothing about whether the server got the request or
     * answered it.
     */
    public void shutdownServer() throws PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8023);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                // The flag is set after sending but before waiting, while the lock is still held.
                // No other locked block in this class can use the object between the send and this
                // flag.
                krpcObject.setIsShutdownCall(true);
                reader = krpcObject.waitForReply();
            }
        } catch (Throwable e) {
            // Supress all the exceptions.
            // if server shutdown had happened, IO exceptions can be ignored
        } finally {
            // Recycling still depends on a reply having arrived. When the wait fails and the
            // failure is swallowed, the writer is not recycled.
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Same send, flag and wait sequence as shutdownServer, and the same discarding of every
     * failure. Only the request code differs.
     */
    public void restartServer() throws PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8026);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                // As in shutdownServer, the flag goes on after the send and before the wait,
                // inside the lock.
                krpcObject.setIsShutdownCall(true);
                reader = krpcObject.waitForReply();
            }
        } catch (Throwable e) {
            // Supress all the exceptions.
            // if server shutdown had happened, IO exceptions can be ignored.
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Same send, flag and wait sequence as shutdownServer, but failures are not swallowed.
     * Interrupted I/O and other I/O errors reach the caller as ThreadInterruptedException or
     * ConnectionFailedException.
     */
    public void shutDownActiveHAServer() throws ConnectionFailedException,
            ThreadInterruptedException, PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8024);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                // The shutdown flag is set between send and wait here too, so the HA variants and
                // shutdownServer prepare the shared object the same way.
                krpcObject.setIsShutdownCall(true);
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Unable_to_Shutdown_Active_HAServer_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "InterruptedIOException::Unable_to_Shutdown_Active_HAServer_",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "IOException::Unable_to_Shutdown_Active_HAServer_", e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Identical to shutDownActiveHAServer apart from the request code and message keys. Send, flag
     * and wait happen under the lock, and failures are rethrown.
     */
    public void shutDownPassiveHAServer() throws ConnectionFailedException,
            ThreadInterruptedException, PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8025);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                krpcObject.setIsShutdownCall(true);
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Unable_to_Shutdown_Passive_HAServer_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "InterruptedIOException::Unable_to_Shutdown_Passive_HAServer_",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "IOException::Unable_to_Shutdown_Passive_HAServer_", e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Delegates with purgeDeadMsgs false. The boolean is still written on the wire, so both
     * overloads send the same two-field request.
     */
    public void purgeQueueMessages(final String queueNameArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        purgeQueueMessages(queueNameArg, false);
    }

    /**
     * Writes the queue name followed by one boolean and reads nothing back. The boolean is always
     * present, whichever overload is used.
     */
    public void purgeQueueMessages(final String queueNameArg,
            final boolean purgeDeadMsgs) throws ConnectionFailedException,
            ThreadInterruptedException, PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8012);

            // write WP data.
            writer.writeUTF(queueNameArg);
            writer.writeBoolean(purgeDeadMsgs);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Unable_to_Purge_Messages_For_Queue_::_", queueNameArg,
                        Thread.currentThread().getName(), e);
            }
            // The queue name is passed to each failure exception, so the message shows which queue
            // the purge was for.
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "InterruptedIOException::Unable_to_Purge_Messages_For_Queue_::_",
                    queueNameArg, e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "IOException::Unable_to_Purge_Messages_For_Queue_::_",
                    queueNameArg, e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Sends admin connection factory metadata as its class name plus versioned serialized form,
     * the layout shared by every create method, and ignores the reply content.
     */
    public void createAdminConnectionFactory(AdminConnectionFactoryMetaData amdArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            writer = krpcObject.getRequestWriter();

            writer.initializeRequest(8016);

            // write WP data.
            writer.writeUTF(amdArg.getClass().getName());
            amdArg.toStream(writer, writer.getVersion());

            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Same interrupt test as elsewhere. Thread.interrupted() clears the flag while
            // deciding which exception to throw.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(
                        MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_createAdminConnectionFactory_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_createAdminConnectionFactory_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Failed_to_execute_createAdminConnectionFactory_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Removes an admin connection factory by name with a single UTF argument. It is the delete
     * counterpart of createAdminConnectionFactory.
     */
    public void deleteAdminConnectionFactory(String nameArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8017);

            // write WP data.
            writer.writeUTF(nameArg);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(
                        MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_DeleteAdminConnectionFactory_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_DeleteAdminConnectionFactory_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Failed_to_execute_DeleteAdminConnectionFactory_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Sends a request with no arguments and reads nothing from the reply. Whatever status the
     * server produces is not returned to the caller by this method.
     */
    public void showStatusOfAllQueues() throws ConnectionFailedException,
            ThreadInterruptedException, PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8019);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                // The method waits for the reply purely to learn that the exchange completed. No
                // field of the reply is consumed before recycling.
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(
                        MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_showStatusOfAllQueues_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_showStatusOfAllQueues_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "Failed_to_execute_showStatusOfAllQueues_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Sends XA queue connection factory metadata as class name plus versioned serialized form,
     * with its own request code, and ignores the reply content.
     */
    public void createXAQueueConnectionFactory(XAQueueConnectionFactoryMetaData xmdArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8047);

            // write WP data.
            writer.writeUTF(xmdArg.getClass().getName());
            xmdArg.toStream(writer, writer.getVersion());

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(
                        MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_createXAQueueConnectionFactory_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_createXAQueueConnectionFactory_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Failed_to_execute_createXAQueueConnectionFactory_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Sends unified XA connection factory metadata in the same class-name-then-fields layout, with
     * its own request code. Nothing is read back.
     */
    public void createXAConnectionFactory(UnifiedXAConnectionFactoryMetaData xmdArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8049);

            // write WP data.
            writer.writeUTF(xmdArg.getClass().getName());
            xmdArg.toStream(writer, writer.getVersion());

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_createXAConnectionFactory_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_createXAConnectionFactory_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Failed_to_execute_createXAConnectionFactory_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Removes an XA queue connection factory by name, using the name-only request shape of the
     * other delete methods.
     */
    public void deleteXAQueueConnectionFactory(String nameArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8048);

            // write WP data.
            writer.writeUTF(nameArg);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_DeleteXAQueueConnectionFactory_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_DeleteXAQueueConnectionFactory_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Failed_to_execute_DeleteXAQueueConnectionFactory_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Removes a unified XA connection factory by name with a single UTF argument and ignores the
     * reply content.
     */
    public void deleteXAConnectionFactory(String nameArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8050);

            // write WP data.
            writer.writeUTF(nameArg);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(
                        MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_DeleteXAConnectionFactory_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_DeleteXAConnectionFactory_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Failed_to_execute_DeleteXAConnectionFactory_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Sends XA topic connection factory metadata as class name plus versioned serialized form,
     * completing the create set alongside the XA queue and unified XA forms.
     */
    public void createXATopicConnectionFactory(XATopicConnectionFactoryMetaData xmdArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8052);

            // write WP data.
            writer.writeUTF(xmdArg.getClass().getName());
            xmdArg.toStream(writer, writer.getVersion());

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(
                        MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_createXATopicConnectionFactory_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_createXATopicConnectionFactory_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Failed_to_execute_createXATopicConnectionFactory_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Removes an XA topic connection factory by name. It is the delete counterpart of
     * createXATopicConnectionFactory.
     */
    public void deleteXATopicConnectionFactory(String nameArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8053);

            // write WP data.
            writer.writeUTF(nameArg);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(
                        MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_DeleteXATopicConnectionFactory_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_DeleteXATopicConnectionFactory_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Failed_to_execute_DeleteXATopicConnectionFactory_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Writes the queue name, the start and end sequence numbers as longs and the maximum count as
     * an int, in that order, and returns the int from the reply. Example: ("q", 10, 20, 5) goes
     * out as UTF "q", long 10, long 20, int 5. No range or sign checks happen here; the values are
     * sent exactly as passed.
     */
    public int deleteMessagesOnServer(final String queueName,
            final long startSequenceNumberToDelete,
            final long endSequenceNumberToDelete, final int maxMessageCountToDelete)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        int retval = 0;
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8056);

            // write WP data.
            writer.writeUTF(queueName);
            writer.writeLong(startSequenceNumberToDelete);
            writer.writeLong(endSequenceNumberToDelete);
            writer.writeInt(maxMessageCountToDelete);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
            // The count is read into retval inside the try, so it is taken before the finally
            // block recycles the reader.
            retval = reader.readInt();
            return retval;
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_deleteMessagesOnServer_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }

            // The kernel I/O message key here spells the call as deletedMessagesOnServer, while
            // the other two failure messages spell it deleteMessagesOnServer.
            throw new ConnectionFailedException(MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_deletedMessagesOnServer_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Failed_to_execute_deleteMessagesOnServer_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Sends a request with no arguments and ignores the reply content. Failures use short message
     * keys numbered 1 to 3 instead of the descriptive texts used elsewhere.
     */
    public void loadAdminObjects() throws ConnectionFailedException,
            ThreadInterruptedException, PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8057);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "LoadAdminObjects.err.1", Thread.currentThread()
                        .getName(), e);
            }
            throw new ConnectionFailedException(MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR", "LoadAdminObjects.err.2", e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "LoadAdminObjects.err.3", e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Writes the locator string first, then the same class-name-plus-serialized-form pair the
     * create methods use for metadata. On the wire the locator always comes before the class name.
     */
    public void createAdminObject(String locatorArg, JMSMetaData jmdArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8058);

            // write WP data.
            writer.writeUTF(locatorArg);
            // The runtime class name, not the declared JMSMetaData type, is sent. Any subclass
            // therefore goes out under its own name, followed by its own toStream output.
            writer.writeUTF(jmdArg.getClass().getName());
            jmdArg.toStream(writer, writer.getVersion());

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_createAdminObject_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_createAdminObject_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "Failed_to_execute_createAdminObject_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Sends unified connection factory metadata as class name plus versioned serialized form and
     * ignores the reply content. It pairs with deleteConnectionFactory.
     */
    public void createConnectionFactory(UnifiedConnectionFactoryMetaData ucfmdArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8045);

            // write WP data.
            writer.writeUTF(ucfmdArg.getClass().getName());
            ucfmdArg.toStream(writer, writer.getVersion());

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_createConnectionFactory_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_createConnectionFactory_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "Failed_to_execute_createConnectionFactory_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Removes a unified connection factory by name with a single UTF argument and no reply content
     * read.
     */
    public void deleteConnectionFactory(String nameArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8046);

            // write WP data.
            writer.writeUTF(nameArg);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_DeleteConnectionFactory_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_DeleteConnectionFactory_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "Failed_to_execute_DeleteConnectionFactory_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    public HashMap listCommonConnectionFactories() throws PelvibexException {
        return null;
    }

    public HashMap listAdminConnectionFactories() throws PelvibexException {
        return null;
    }

    public HashMap listAllConnectionFactories() throws PelvibexException {
        return null;
    }

    /**
     * Sends queue connection factory metadata as class name plus versioned serialized form. It is
     * the same shape as createTopicConnectionFactory, with its own request code.
     */
    public void createQueueConnectionFactory(QueueConnectionFactoryMetaData cmdArg)
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8033);

            // write WP data.
            writer.writeUTF(cmdArg.getClass().getName());
            cmdArg.toStream(writer, writer.getVersion());

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(
                        MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_createQueueConnectionFactory_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_createQueueConnectionFactory_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "IO_ERROR",
                    "Failed_to_execute_createQueueConnectionFactory_call,I/O_error_occurred",
                    e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Returns the strings the reply lists in the marker-byte layout: a nonzero byte before each
     * UTF string and a zero byte at the end. Example: 1, "u1", 0 yields one element; 0 alone
     * yields none.
     */
    public Enumeration currentUsers() throws ConnectionFailedException,
            ThreadInterruptedException, PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8040);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
            PelvibexQueueImpl queue = new PelvibexQueueImpl();
            byte flag = reader.readByte();
            while (flag != 0) {
                queue.push(reader.readUTF());
                flag = reader.readByte();
            }
            // The enumeration is returned from inside the try, so the whole list is read before
            // the finally block recycles the reader.
            return queue.elements();
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_currentUsers_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_currentUsers_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "IOException::Unable_to_get_currentUsers", e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Same marker-byte list layout as currentUsers and getClientIDs, under its own request code.
     * Each entry is one UTF string.
     */
    public Enumeration listActiveClientConnections()
            throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            // initialize request writer.
            writer = krpcObject.getRequestWriter();

            // initialize call.
            writer.initializeRequest(8059);

            // send request and get reply.
            synchronized (krpcObject) {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
            PelvibexQueueImpl queue = new PelvibexQueueImpl();
            byte flag = reader.readByte();
            while (flag != 0) {
                queue.push(reader.readUTF());
                flag = reader.readByte();
            }
            // The list is complete before returning. An exception mid-list discards the queue and
            // surfaces as one of the mapped exceptions below.
            return queue.elements();
        } catch (InterruptedIOException e) {
            // Check if thread interrupted.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(MQAdminServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_listActiveClientConnections_call,thread_got_interrupted::_",
                        Thread.currentThread().getName(), e);
            }
            throw new ConnectionFailedException(
                    MQAdminServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_listActiveClientConnections_call,Kernel_I/O_error_occurred",
                    e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminServiceProxy.class, "IO_ERROR",
                    "IOException::Unable_to_listActiveClientConnections", e);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Loads a class by name through Class.forName and creates an instance through its no-argument
     * constructor. Example: a name that resolves but has no such constructor fails with
     * InstantiationException and comes back as UnsuccessfulOperationException tagged
     * CLASS_NOT_INITIALIZED_EXCEPTION.
     */
    private Object instantiateClass(final String classNameArg)
            throws InvalidClassNameException, UnsuccessfulOperationException,
            PelvibexException {
        Object object = null;
        try {
            // get the class object.
            Class classObject = Class.forName(classNameArg);

            // now create an instace of this class.
            object = classObject.newInstance();
        } catch (ClassNotFoundException cnfe) {
            // A ClassNotFoundException is reported separately, as InvalidClassNameException
            // carrying the requested name. Any other Throwable from loading, linking or the
            // constructor falls through to the broader handler below.
            throw new InvalidClassNameException(MQAdminServiceProxy.class,
                    "CLASS_NOT_FOUND_EXCEPTION",
                    "Failed_in_new_instance_of:_", classNameArg, cnfe);
        } catch (Throwable t) {
            // There can be LinkageError, InstantiationException,
            // IllegalAccessException etc.
            throw new UnsuccessfulOperationException(MQAdminServiceProxy.class,
                    "CLASS_NOT_INITIALIZED_EXCEPTION",
                    "Class_not_initialized:_", classNameArg, t);
        }
        // The returned object is typed only as Object. Callers cast it, and elements() casts it to
        // JMSMetaData before reading its fields.
        return object;
    }
}
