package pelvibex.jms.gms.qgms.def5;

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
 * Management wrapper around a single GMSQueue. Every call is passed straight to that queue, so its
 * behaviour, including the exceptions thrown, is the queue's own.
 */
public class GMSQueueMBean extends RuntimeMBean implements IGMSQueue
{
    /**
     * Set once by the constructor and never checked for null. A null queue makes every delegating
     * call fail.
     */
    private GMSQueue queue = null;

    public GMSQueueMBean(GMSQueue queue) throws PelvibexException
    {
        super();
        this.queue = queue;
    }

    /**
     * @return The number of undelivered messages in the queue.
     */
    public long getNumberOfUndeliveredMessages() throws PelvibexException
    {
        return queue.getNumberOfUndeliveredMessages();
    }

    public long getNumberOfUndeletedMessages() throws PelvibexException
    {
        return queue.getNumberOfUndeletedMessages();
    }

    public String getQueueName()
    {
        return queue.getQueueName();
    }

    /**
     Returns an enumeration of all the currently registered receivers
     */
    public Enumeration getReceiverList()
    {
        return queue.getReceiverList();
    }

    /**
     Returns the specific receiver
     */

    public IGMSQueueReceiver getReceiver(String receiverId)
    {
        return queue.getReceiver(receiverId);
    }

    /**
     * Exposes the wrapped GMSQueue itself rather than this MBean, so callers reach the queue
     * directly.
     */
    @Override
    public Object getResource()
    {
        return queue;
    }

    /**
     * getNDI
     *
     * @param priority int
     * @return long
     */
    public long getNDI(int priority)
    {
        return queue.getNDI(priority);
    }

    /**
     * getLPI
     *
     * @param priority int
     * @return long
     */
    public long getLPI(int priority)
    {
        return queue.getLPI(priority);
    }

    /**
     * getUndeliveredMsgCount
     *
     * @param priority int
     * @return long
     */
    public long getUndeliveredMsgCount(int priority)
    {
        return queue.getUndeliveredMsgCount(priority);
    }

    /**
     * getTotalNumberOfGMSQueueFiles
     *
     * @return long, always 0
     */
    public long getTotalNumberOfGMSQueueFiles() throws PelvibexException
    {
        // Constant result: this queue implementation reports no GMS queue files, and the wrapped
        // queue is not consulted.
        return 0;
    }

    /**
     * destroyQueue
     */
    public void destroyQueue()
    {
        // Destroys the wrapped queue. This MBean keeps its reference afterwards, so later calls
        // still go to the destroyed queue.
        queue.destroyQueue();
    }

    /**
     * createReceiver
     *
     * @param receiverId String
     * @param messageSelector String
     * @return pelvibex.jms.gms.qgms.IGMSQueueReceiver
     * @throws PelvibexException
     */
    public IGMSQueueReceiver createReceiver(String receiverId, String messageSelector ) throws
            PelvibexException
    {
        return queue.createReceiver(receiverId, messageSelector);
    }

    /**
     * createReceiver
     *
     * @param receiverId String
     * @param messageSelector String
     * @param rowCount long
     * @param priority int
     * @return pelvibex.jms.gms.qgms.IGMSQueueReceiver
     * @throws PelvibexException
     */
    public IGMSQueueReceiver createReceiver(String receiverId, String messageSelector,
                                            long rowCount, int priority) throws
            PelvibexException
    {
        // The row count and priority are forwarded unchanged to the queue's four-argument
        // createReceiver.
        return queue.createReceiver(receiverId, messageSelector, rowCount, priority);
    }



    public IGMSQueueBrowser createBrowser(String msgSelector) throws PelvibexException
    {
        return queue.createBrowser( msgSelector);
    }

    public IGMSQueueReader createReader(String msgSelector) throws PelvibexException
    {
        return queue.createReader( msgSelector);
    }

    /**
     * pushes a message onto the queue with the given priority
     * @param msg ICommonMessage
     * @param priority int
     * @return boolean
     * @throws PelvibexException
     */
    public boolean push(ICommonMessage msg, int priority) throws PelvibexException
    {
        return queue.push( msg, priority);
    }





    /**
     * purgeMessages
     *
     * @throws PelvibexException
     */
    public void purgeMessages() throws PelvibexException
    {
        queue.purgeMessages();
    }

    /**
     * close
     *
     * @throws PelvibexException
     */
    public void close() throws PelvibexException
    {
        queue.close();
    }

    /**
     * deleteMessagesFromQueue
     *
     * @param rowIndex long
     * @param toRowIndex long
     * @param priority int
     * @return int
     * @throws PelvibexException
     */
    public int deleteMessagesFromQueue(long rowIndex, long toRowIndex, int priority) throws
            PelvibexException
    {
        // Deletes the row range at one priority. The count returned is the queue's own.
        return queue.deleteMessagesFromQueue(rowIndex, toRowIndex, priority);
    }

    /**
     * toStream
     *
     * @param stream DataOutput
     * @param version int
     * @throws PelvibexException
     * @throws IOException
     */
    public void toStream(DataOutput stream, int version) throws PelvibexException,
            IOException
    {
        // The stream layout is defined entirely by GMSQueue. fromStream must be given the same
        // version that was used here.
        queue.toStream(stream, version);
    }

    /**
     * fromStream
     *
     * @param stream DataInput
     * @param version int
     * @throws PelvibexException
     * @throws IOException
     */
    public void fromStream(DataInput stream, int version) throws PelvibexException,
            IOException
    {
        queue.fromStream(stream, version);
    }

    /**
     * reports the in-memory buffer size of the queue
     * @return long
     */
    public long InMemoryBufferSize()
    {
        return queue.InMemoryBufferSize();
    }

    /**
     * showStatus
     *
     * @param verboseFlag boolean
     * @throws PelvibexException
     */
    public void showStatus(boolean verboseFlag) throws PelvibexException
    {
        queue.showStatus(verboseFlag);
    }

    /**
     * addExipryMessageListener
     *
     * @param listener IExpiryMessageListener
     */
    public void addExipryMessageListener(IExpiryMessageListener listener)
    {
        queue.addExipryMessageListener(listener);
    }

    /**
     * removeExipryMessageListener
     *
     * @param listener IExpiryMessageListener
     */
    public void removeExipryMessageListener(IExpiryMessageListener listener)
    {
        queue.removeExipryMessageListener(listener);
    }


}
