package pelvibex.jms.gms.qgms.def3;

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
 * Implementation of QGMS Management interface
 *
 */
public class GMSQueueMBean extends RuntimeMBean implements IGMSQueue {
    /**
     * The queue every method here forwards to. getResource hands it out directly.
     */
    private GMSQueue gmsQueue = null;

    /**
     * The queue is stored without a check, so a null queue makes every forwarding method throw
     * NullPointerException.
     */
    public GMSQueueMBean(GMSQueue gmsQueue) throws PelvibexException {
        this.gmsQueue = gmsQueue;
    }

    /**
     * <i> This statistics methods furnish statistical data for whatever need to analyse the system </i>
     *
     * @return always 0
     */
    public long getTotalNumberOfGMSQueueFiles() throws PelvibexException
    {
        return 0;
    }

    /**
     * Return the number of messages that had not been fetched.
     *
     * @return number of undelivered messages
     */
    public long getNumberOfUndeliveredMessages() throws PelvibexException {
        return gmsQueue.getNumberOfUndeliveredMessages();
    }

    /**
     * Returns the number of messages that had not been deleted
     *
     * @return number of undeleted messages
     */
    public long getNumberOfUndeletedMessages() throws PelvibexException {
        return gmsQueue.getNumberOfUndeletedMessages();
    }

    /**
     * Return name of the queue
     *
     * @return name of the queue
     */
    public String getQueueName() {
        return gmsQueue.getQueueName();
    }

    /**
     * To get list of the avaliable receivers
     */
    public Enumeration getReceiverList() {
        return gmsQueue.getReceiverList();
    }

    /**
     * Return the receiver with the specified Id
     */
    public IGMSQueueReceiver getReceiver(String receiverId) {
        return gmsQueue.getReceiver(receiverId);
    }

    /**
     * @return The resource managed by this MBean
     */
    @Override
    public Object getResource() {
        // Returns the wrapped GMSQueue itself rather than this MBean, so callers can reach
        // GMSQueue members that IGMSQueue does not declare.
        return gmsQueue;
    }

    /**
     * Return next gms index to be inserted
     */
    public long getNDI(int parition) {
        // NDI, LPI and the undelivered count are kept per partition. The partition number is
        // passed through with no range check here.
        return gmsQueue.getNDI(parition);
    }

    /**
     * Return Last Processed GMS Index of the queue
     */
    public long getLPI(int parition) {
        return gmsQueue.getLPI(parition);
    }

    /**
     * Return undeliveredMsgCount of the queue
     */
    public long getUndeliveredMsgCount(int parition) {
        return gmsQueue.getUndeliveredMsgCount(parition);
    }

    /**
     * Destroys the queue
     */
    public void destroyQueue() {
        gmsQueue.destroyQueue();
    }

    /**
     * Creates an reveiver for the queue with the given message selector
     */
    public IGMSQueueReceiver createReceiver(String receiverId, String selector) throws PelvibexException {
        // Receivers made by this overload use the queue's own starting point. The four-argument
        // overload starts from the given GMS index and partition.
        return gmsQueue.createReceiver(receiverId, selector);
    }

    /**
     * Creates an reveiver for the queue with the given message selector
     */
    public IGMSQueueReceiver createReceiver(String receiverId, String selector, long gmsIndex, int partition) throws PelvibexException {
        return gmsQueue.createReceiver(receiverId, selector, gmsIndex, partition);
    }

    /**
     * Creates an browser for the queue with the given message selector
     */
    public IGMSQueueBrowser createBrowser(String selector) throws PelvibexException {
        return gmsQueue.createBrowser(selector);
    }

    /**
     * Creates an reader for the queue with the given message selector
     */
    public IGMSQueueReader createReader(String selector) throws PelvibexException {
        return gmsQueue.createReader(selector);
    }

    /**
     * Writes the message to the queue
     */
    public boolean push(ICommonMessage msg, int type) throws PelvibexException {
        // the queue is updated with this message
        return gmsQueue.push(msg, type);
    }


    /**
     * Purge all the messages in the queue.
     */
    public void purgeMessages() throws PelvibexException {
        gmsQueue.purgeMessages();
    }

    /**
     * closes the queue
     */
    public void close() throws PelvibexException {
        gmsQueue.close();
    }


    /**
     * Deletes all the messages from the queue between the gmsindexes specified
     */
    public int deleteMessagesFromQueue(long startIndex, long endIndex, int part) throws PelvibexException {
        // The start index, end index and partition go to the queue unchanged. The returned count
        // is the queue's own count of deleted messages.
        return gmsQueue.deleteMessagesFromQueue(startIndex, endIndex, part);
    }


    /**
     * method to dump the state of the gms to the stream
     *
     * @param version version for serialization data changes.
     */
    public void toStream(DataOutput os, int version) throws PelvibexException, IOException {
        // This MBean has no state of its own to write. The same version value must be given to
        // fromStream to read the data back.
        gmsQueue.toStream(os, version);
    }

    /**
     * method to populate the state of the gms from the stream
     *
     * @param version version for serialization data changes.
     */
    public void fromStream(DataInput is, int version) throws PelvibexException, IOException {
        gmsQueue.fromStream(is, version);
    }

    /**
     * getter function to find out the size of the in memory buffer
     */
    public long InMemoryBufferSize() {
        return gmsQueue.InMemoryBufferSize();
    }

    /**
     * This is a debug method. To print internal state.
     */
    public void showStatus(boolean showStats) throws PelvibexException {
        gmsQueue.showStatus(showStats);
    }

    /**
     * adds a ttl listener
     */
    public void addExipryMessageListener(IExpiryMessageListener msgListener) {
        // The listener is registered on the queue, not on this MBean, and
        // removeExipryMessageListener removes it from there.
        gmsQueue.addExipryMessageListener(msgListener);
    }

    /**
     * removes a ttl listener
     */
    public void removeExipryMessageListener(IExpiryMessageListener msgListener) {
        gmsQueue.removeExipryMessageListener(msgListener);
    }
}
