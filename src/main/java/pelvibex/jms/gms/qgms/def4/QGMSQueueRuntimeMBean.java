/*
 * Exposes a GMS queue as a runtime MBean by wrapping an IGMSQueue and forwarding the queue
 * operations to it unchanged. Counts, receivers, browsers, readers, pushes, purges, closing,
 * deletion and streaming all act on the wrapped queue, so the bean holds no queue state of its
 * own. getTotalNumberOfGMSQueueFiles does not use the queue and answers 0.
 */
package pelvibex.jms.gms.qgms.def4;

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
     * The wrapped queue; if it is null, each forwarding call throws NullPointerException.
     */
    IGMSQueue queue= null;
    public QGMSQueueRuntimeMBean(IGMSQueue queue)
    {
        this.queue=queue;
    }

    public long getTotalNumberOfGMSQueueFiles() throws PelvibexException {
        return 0;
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

    public IGMSQueueReceiver getReceiver(String receiverId)
    {
        return queue.getReceiver(receiverId);
    }

    @Override
    public Object getResource() {
        // Returns the wrapper itself, not the wrapped queue, as the managed resource.
        return this;
    }
    public long getNDI(int priority)
    {
        return queue.getNDI(priority);
    }

    public long getLPI(int priority)
    {
        return queue.getLPI(priority);
    }

    public long getUndeliveredMsgCount(int priority)
    {
        return queue.getUndeliveredMsgCount(priority);
    }

    public IGMSQueueReceiver createReceiver(String receiverId, String selector)
        throws PelvibexException
    {
        return queue.createReceiver(receiverId,selector);
    }

    public IGMSQueueReceiver createReceiver(String receiverId, String selector, long ndi, int priority)
        throws PelvibexException
    {
        // This overload also passes ndi and priority through to the wrapped queue's
        // createReceiver.
        return queue.createReceiver(receiverId, selector, ndi, priority);
    }

    public IGMSQueueBrowser createBrowser(String selector) throws PelvibexException
    {
        return queue.createBrowser(selector);
    }

    public IGMSQueueReader createReader(String selector) throws PelvibexException
    {
        return queue.createReader(selector);
    }

    public boolean push(ICommonMessage msg, int priority) throws PelvibexException
    {
        return queue.push(msg, priority);
    }

    public void purgeMessages() throws PelvibexException
    {
        queue.purgeMessages();
    }

    public void destroyQueue() throws PelvibexException
    {
        queue.destroyQueue();
    }

    public void close() throws PelvibexException
    {
        queue.close();
    }

    public int deleteMessagesFromQueue(long fromIndex, long toIndex, int priority) throws PelvibexException
    {
        // The index range and priority go to the wrapped queue unchanged, and its count of deleted
        // messages is returned.
        return queue.deleteMessagesFromQueue(fromIndex, toIndex, priority);
    }

    public void toStream(DataOutput dout, int version) throws PelvibexException, IOException
    {
        // Writes the wrapped queue's state, passing the same version on.
        queue.toStream(dout, version);
    }

    public void fromStream(DataInput din, int version) throws PelvibexException, IOException
    {
        // Reads into the wrapped queue's state, passing the same version on.
        queue.fromStream(din, version);
    }

    public long InMemoryBufferSize(){
        return queue.InMemoryBufferSize();
    }

    public void showStatus(boolean all) throws PelvibexException{
        queue.showStatus(all);
    }

    public void addExipryMessageListener(IExpiryMessageListener listener)
    {
        queue.addExipryMessageListener(listener);

    }
    public void removeExipryMessageListener(IExpiryMessageListener listener)
    {
        queue.removeExipryMessageListener(listener);
    }

}
