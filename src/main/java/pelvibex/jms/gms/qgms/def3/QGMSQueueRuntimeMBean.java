/*
 * Presents one GMSQueue to JMX as an IGMSQueue by passing each call to the wrapped queue and
 * returning its result unchanged. QGMSServiceMBean builds one of these for each exposed queue,
 * registers it under the queue's object name and hands it back to callers.
 * getTotalNumberOfGMSQueueFiles and getResource answer by themselves; every other method passes
 * its arguments straight through.
 */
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

public class QGMSQueueRuntimeMBean extends RuntimeMBean implements IGMSQueue
{
    /**
     * Set once in the constructor; every delegating method reads it, so a null queue only shows up
     * on the first call.
     */
    private final GMSQueue queue;

    public QGMSQueueRuntimeMBean(GMSQueue queue)
    {
        this.queue = queue;
    }

    public long getTotalNumberOfGMSQueueFiles() throws PelvibexException
    {
        // Always zero; the wrapped queue is not asked.
        return 0l;
    }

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

    public Enumeration getReceiverList()
    {
        return queue.getReceiverList();
    }

    public IGMSQueueReceiver getReceiver(String name)
    {
        return queue.getReceiver(name);
    }

    @Override
    public Object getResource()
    {
        // Returns the wrapper rather than the queue, so exposeQueue hands callers this bean, and
        // their calls still reach the same GMSQueue.
        return this;
    }

    public long getNDI(int messageCount)
    {
        // messageCount goes through unchanged, and so does the queue's answer.
        return queue.getNDI(messageCount);
    }

    public long getLPI(int messageCount)
    {
        return queue.getLPI(messageCount);
    }

    /**
     * returns the undelivered message count of the queue
     *
     * @param getNmsgs
     */
    public long getUndeliveredMsgCount(int getNmsgs)
    {
        return queue.getUndeliveredMsgCount(getNmsgs);
    }

    /**
     * destroys the queue
     */
    public void destroyQueue()
    {
        // Destruction happens in the wrapped queue; this bean stays registered until
        // QGMSServiceMBean unregisters it.
        queue.destroyQueue();
    }

    public IGMSQueueReceiver createReceiver(String uniqueID, String name) throws PelvibexException
    {
        return queue.createReceiver(uniqueID, name);
    }

    public IGMSQueueReceiver createReceiver(String uniqueID, String name, long ldi, int batchSize) throws PelvibexException
    {
        return queue.createReceiver(uniqueID, name, ldi, batchSize);
    }

    public IGMSQueueBrowser createBrowser(String name) throws PelvibexException
    {
        return queue.createBrowser(name);
    }

    public IGMSQueueReader createReader(String name) throws PelvibexException
    {
        return queue.createReader(name);
    }

    /**
     * Performs a push of the message onto the queue
     *
     * @param msg     the message to be pushed into queue
     * @param nSenDes passed on to the queue
     * @return boolean result of the queue's push
     */
    public boolean push(ICommonMessage msg, int nSenDes) throws PelvibexException
    {
        return queue.push(msg, nSenDes);
    }

    public void purgeMessages() throws PelvibexException
    {
        queue.purgeMessages();
    }

    public void close() throws PelvibexException
    {
        queue.close();
    }

    public int deleteMessagesFromQueue(long l, long u, int constant) throws PelvibexException
    {
        // Both bounds and the constant go to the queue unchanged, and the count it returns is
        // passed back.
        return queue.deleteMessagesFromQueue(l, u, constant);
    }

    public void toStream(DataOutput str, int version) throws PelvibexException, IOException
    {
        // Serialization is done entirely by the queue, using the version given by the caller.
        queue.toStream(str, version);
    }

    public void fromStream(DataInput str, int version) throws PelvibexException, IOException
    {
        queue.fromStream(str, version);
    }

    public long InMemoryBufferSize()
    {
        return queue.InMemoryBufferSize();
    }

    public void showStatus(boolean shouldShowQueueName) throws PelvibexException
    {
        queue.showStatus(shouldShowQueueName);
    }

    public void addExipryMessageListener(IExpiryMessageListener l)
    {
        // Listeners are attached to the wrapped queue itself, so they stay in effect however the
        // queue is later reached.
        queue.addExipryMessageListener(l);
    }

    public void removeExipryMessageListener(IExpiryMessageListener l)
    {
        queue.removeExipryMessageListener(l);
    }

}
