package pelvibex.jms.gms.qgms.rdbms;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IGMSQueueBrowser;
import pelvibex.jms.gms.qgms.IGMSQueueReader;
import pelvibex.jms.gms.qgms.IGMSQueueReceiver;
import pelvibex.jms.jmx.RuntimeMBean;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IExpiryMessageListener;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Runtime MBean wrapper that implements IGMSQueue by forwarding every call unchanged to the
 * wrapped queue. Return values and exceptions pass through as they are.
 */
public class QGMSQueueRuntimeMBean extends RuntimeMBean implements IGMSQueue
{
    /**
     * Set only by the constructor. Every method except getTotalNumberOfGMSQueueFiles dereferences
     * it.
     */
    private IGMSQueue queue=null;
    public QGMSQueueRuntimeMBean(IGMSQueue queue)
    {
        this.queue=queue;
    }
    /**
     * Returns total number of Queue files; always 0 for the RDBMS store.
     */
    public long getTotalNumberOfGMSQueueFiles() throws PelvibexException
    {
        // This value is fixed and does not depend on the wrapped queue.
        return 0;
    }
    /**
     * Returns the number of undelivered messages in the given persistent Queue.
     */
    public long getNumberOfUndeliveredMessages() throws PelvibexException
    {
                return queue.getNumberOfUndeliveredMessages();
    }
    /**
     * Returns the number of undeleted messages in the given persistent Queue.
     */
    public long getNumberOfUndeletedMessages() throws PelvibexException
    {
                return queue.getNumberOfUndeletedMessages();
    }
    /**
     * Returns the name of the Queue.
     *
     * @return name of the Queue.
     */
    public String getQueueName()
    {
                return queue.getQueueName();
    }
    /**
     * Returns all the receivers currently registered to the Queue.
     *
     * @return receiver list of the Queue.
     */
    public Enumeration getReceiverList()
    {
                return queue.getReceiverList( );
    }
    /**
     * Returns the receiver corresponding to the given receiverID.
     *
     * @param rcvrID receiver ID.
     * @return IGMSQueueReceiver corresponding to the given rcvrID.
     */
    public IGMSQueueReceiver getReceiver(String rcvrID)
    {
                return queue.getReceiver( rcvrID );
    }
    /**
     * Returns the underlying resource.
     */
    @Override
    public Object getResource()
    {
                // Returns the wrapped queue, not this wrapper, so callers reach the underlying
                // object.
                return queue;
    }
    /**
     * Returns the minimum message-id across all the receivers
     * for the given message priority.
     *
     * @param priority message priority.
     *
     * @return NDI corresponding to given priority.
     */
    public long getNDI(int priority)
    {
                return queue.getNDI( priority );
    }
    /**
     * Returns minimum message id in each message store for the given
     * message priority.
     *
     * @param priority message priority.
     *
     * @return LPI corresponding to given priority
     */
    public long getLPI(int priority)
    {
                return queue.getLPI( priority );
    }
    /**
     * Returns the undelivered message count within
     * message IDs set corresponding to the given priority.
     *
     * @param priority message priority.
     *
     * @return undelivered messages count corresponding to given priority.
     */
    public long getUndeliveredMsgCount(int priority)
    {
                return queue.getUndeliveredMsgCount( priority );
    }
    /**
     * Creates a receiver for the given queue or topic.
     *
     * @param rcvrID receiverID of the receiver to be created.
     * @param selector selector specified for this receiver.
     *
     * @return created IGMSQueueReceiver for this receiver.
     */
    public IGMSQueueReceiver createReceiver(String rcvrID, String selector) throws PelvibexException
    {
                return queue.createReceiver( rcvrID, selector );
    }
    /**
     * Creates a receiver for the given queue or topic.
     *
     * @param rcvrID receiverID of the receiver to be created.
     * @param selector selector specified for this receiver.
     * @param startID the starting id from which the receiver will start, its needed
     *        during reconnection
     *
     * @return created IGMSQueueReceiver for this receiver.
     */

    public IGMSQueueReceiver createReceiver(String rcvrID, String selector,
        long startID, int receiverIndex) throws PelvibexException
    {
                // receiverIndex is passed through as given, next to startID, which is used when a
                // receiver reconnects.
                return queue.createReceiver( rcvrID, selector, startID, receiverIndex);
    }

    /**
     * Returns the browser that the wrapped queue creates for this id.
     */
    public IGMSQueueBrowser createBrowser(String rcvrID) throws PelvibexException
    {
        return queue.createBrowser( rcvrID);
    }
    /**
     * Creates a reader for the GMS Queue.
     *
     * @param rdrID reader id.
     *
     * @return created IGMSQueueReader for this reader.
     */
    public IGMSQueueReader createReader(String rdrID) throws PelvibexException
    {
                return queue.createReader( rdrID );
    }
    /**
     * Emplaces a message in the Queue.
     *
     * @param msg message to be pushed to the Queue.
     * @param bName broadcast name.
     *
     * @return result of operation.
     */
    public boolean push(ICommonMessage msg, int bName) throws PelvibexException
    {
                return queue.push( msg, bName );
    }
    /**
     * Deletes all relevant messages from the Queue.
     */
    public void purgeMessages() throws PelvibexException
    {
                 queue.purgeMessages();
    }
    /**
     * Destroys this Queue.
     */
    public void destroyQueue() throws PelvibexException
    {
                 queue.destroyQueue();
    }
    /**
     * Closes this Queue.
     */
    public void close() throws PelvibexException
    {
                 queue.close();
    }
    /**
     * this method will delete the messages from the queue. It will delete messages
     * from given msgId range
     * @param startID message ID from where messages should be deleted
     * @param endID message ID till where messages should be deleted
     * @param messageAcknowledgementMode message acknowledgement mode
     */
    public int deleteMessagesFromQueue(long startID, long endID,
        int messageAcknowledgementMode) throws PelvibexException
    {
                // The returned count is whatever the wrapped queue reports. The acknowledgement
                // mode is passed through unchanged.
                return queue.deleteMessagesFromQueue( startID, endID, messageAcknowledgementMode);
    }
    /**
     * dumps the data to stream, efficiently.
     * @param os stream to which data should be dumped
     * @param version current version
     * @throws PelvibexException if unable to dump the data to the stream
     */

    public void toStream(DataOutput os, int version)
        throws PelvibexException, IOException
    {
                 // The version number goes to the wrapped queue unchanged. IOException is not
                 // wrapped into PelvibexException here.
                 queue.toStream( os, version );
    }
    /**
     * loads the state of the queue from its persistent state
     * @param is from where persistent state can be read
     * @param version current version
     * @throws PelvibexException if unable to load the data from persistent store
     */

    public void fromStream(DataInput is, int version)
        throws PelvibexException, IOException
    {
                 // Must use the same version number as the matching toStream call. The wrapped
                 // queue does the actual reading.
                 queue.fromStream( is, version );
    }
    /**
     * retuns the memory consumed by the in memory message buffers
     * @return memory consumed by the in memory message buffers
     */

    public long InMemoryBufferSize()
    {
                // The method name keeps its capital first letter because it has to match the
                // method declared on IGMSQueue.
                return queue.InMemoryBufferSize();
    }

    public void showStatus( boolean persistent) throws PelvibexException
    {
                 // QGMSOpenQueueManager always calls this with persistent set to false.
                 queue.showStatus(persistent);
    }

    public void addExipryMessageListener( IExpiryMessageListener listener)
    {
                 // The spelling of this name has to match IGMSQueue, which this class implements.
                 // Renaming it here alone would stop the class from implementing the interface.
                 queue.addExipryMessageListener( listener);
    }

    public void removeExipryMessageListener( IExpiryMessageListener listener)
    {
                 // Forwards the removal to the wrapped queue. The name has the same spelling
                 // constraint as the add method.
                 queue.removeExipryMessageListener( listener);
    }


}
