package pelvibex.jms.gms.qgms;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IExpiryMessageListener;

/**
 * A stored queue. Messages are pushed with a priority (0..9) and read through receivers, readers
 * and browsers, highest priority first and in index order within a priority. Per priority the
 * queue keeps a next deliverable index (NDI) and a last push index (LPI).
 */
public interface IGMSQueue
{
    public String getQueueName();

    /** Enumeration of the open receivers of this queue. */
    public Enumeration getReceiverList();

    /** The open receiver with the given id, or null. */
    public IGMSQueueReceiver getReceiver(String rcvrID);

    public long getNumberOfUndeliveredMessages() throws PelvibexException;

    public long getNumberOfUndeletedMessages() throws PelvibexException;

    /** Next deliverable index of the priority. */
    public long getNDI(int priority);

    /** Last push index of the priority. */
    public long getLPI(int priority);

    public long getUndeliveredMsgCount(int priority);

    public long getTotalNumberOfGMSQueueFiles() throws PelvibexException;

    /** Returns the receiver with this id, creating it when it is not open yet. */
    public IGMSQueueReceiver createReceiver(String rcvrID, String selector) throws PelvibexException;

    /** As createReceiver(String, String), starting after startID at the given priority. */
    public IGMSQueueReceiver createReceiver(String rcvrID, String selector, long startID,
            int receiverIndex) throws PelvibexException;

    public IGMSQueueBrowser createBrowser(String id) throws PelvibexException;

    public IGMSQueueReader createReader(String id) throws PelvibexException;

    /** Stores the message; false when it could not be stored. */
    public boolean push(ICommonMessage message, int priority) throws PelvibexException;

    /** Removes every message of the queue. */
    public void purgeMessages() throws PelvibexException;

    /** Closes the queue and drops its stored messages. */
    public void destroyQueue() throws PelvibexException;

    public void close() throws PelvibexException;

    /** Deletes the messages from start to end (inclusive) of the priority; returns the count. */
    public int deleteMessagesFromQueue(long start, long end, int priority) throws PelvibexException;

    public void toStream(DataOutput output, int version) throws PelvibexException, IOException;

    public void fromStream(DataInput input, int version) throws PelvibexException, IOException;

    /** Size of the queue's in-memory buffer. */
    public long InMemoryBufferSize();

    /** Prints the state of the queue; detail adds per-priority figures. */
    public void showStatus(boolean detail) throws PelvibexException;

    public void addExipryMessageListener(IExpiryMessageListener listener);

    public void removeExipryMessageListener(IExpiryMessageListener listener);
}
