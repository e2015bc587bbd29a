/*
 * Wraps a GMSQueue so it can be registered as a JMX runtime MBean while still usable as an
 * IGMSQueue. Apart from getTotalNumberOfGMSQueueFiles and getResource, each method passes its
 * arguments unchanged to the wrapped queue and returns its result or exception. The wrapper
 * therefore holds no state beyond the queue reference. QGMSServiceMBean creates one per exposed
 * queue and hands it back through getResource.
 */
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

public class QGMSQueueRuntimeMBean extends RuntimeMBean implements IGMSQueue
{
    /**
     * Set only in the constructor; a null queue makes every forwarding call throw
     * NullPointerException.
     */
    private GMSQueue queue = null;

    public QGMSQueueRuntimeMBean(GMSQueue queue)
    {
        this.queue = queue;
    }

    public long getTotalNumberOfGMSQueueFiles() throws PelvibexException
    {
        return 0;
    }

    public Enumeration getReceiverList()
    {
        return queue.getReceiverList();
    }

    public IGMSQueueReceiver getReceiver( String msgSelector )
    {
        return queue.getReceiver(msgSelector);
    }

    public String getQueueName()
    {
        return queue.getQueueName();
    }

    public long getNumberOfUndeliveredMessages() throws PelvibexException
    {
        return queue.getNumberOfUndeliveredMessages();
    }

    public long getNumberOfUndeletedMessages() throws PelvibexException
    {
        return queue.getNumberOfUndeletedMessages();
    }

    /**
     * Returning this rather than the queue means callers that fetch the resource through the MBean
     * get the wrapper, so their calls still pass through it. exposeQueue relies on this when it
     * casts the resource to IGMSQueue.
     */
    @Override
    public Object getResource()
    {
        return this;
    }

    public long getNDI( int i)
    {
        return queue.getNDI(i);
    }

    public long getLPI( int i)
    {
        return queue.getLPI(i);
    }

    public long getUndeliveredMsgCount( int i)
    {
        return queue.getUndeliveredMsgCount(i);
    }

    public void destroyQueue()
    {
        queue.destroyQueue();
    }

    public IGMSQueueReceiver createReceiver( String queueName, String selector )
        throws PelvibexException
    {
        return queue.createReceiver(queueName, selector);
    }

    public IGMSQueueReceiver createReceiver( String queueName, String selector, long processIndex, int receiverType )
        throws PelvibexException
    {
        return queue.createReceiver(queueName, selector, processIndex, receiverType);
    }

    public IGMSQueueBrowser createBrowser( String msgSelector ) throws PelvibexException
    {
        return queue.createBrowser(msgSelector);
    }

    public IGMSQueueReader createReader( String msgSelector ) throws PelvibexException
    {
        return queue.createReader(msgSelector);
    }

    public boolean push( ICommonMessage message, int queueIndex )
        throws PelvibexException
    {
        return queue.push(message,queueIndex);
    }

    public void purgeMessages() throws PelvibexException
    {
        queue.purgeMessages();
    }

    public void close() throws PelvibexException
    {
        queue.close();
    }

    public int deleteMessagesFromQueue(long firstMsgID, long lastMsgID, int maxCount)
    throws PelvibexException
    {
        return queue.deleteMessagesFromQueue(firstMsgID, lastMsgID, maxCount);
    }

    public long InMemoryBufferSize()
    {
        return queue.InMemoryBufferSize();
    }

    public void showStatus( boolean printStack )
        throws PelvibexException
    {
        queue.showStatus(printStack);
    }

    public void addExipryMessageListener( IExpiryMessageListener listener)
    {
        queue.addExipryMessageListener(listener);
    }

    public void removeExipryMessageListener( IExpiryMessageListener listener)
    {
        queue.removeExipryMessageListener(listener);
    }

    /**
     * Reading queue state is left entirely to the queue; an IOException from the stream passes
     * through unchanged.
     */
    public void fromStream( DataInput dataInput, int version ) throws PelvibexException, IOException
    {
        queue.fromStream(dataInput, version);
    }

    /**
     * Writing is likewise done by the queue, in whatever format its version argument selects.
     */
    public void toStream( DataOutput dataOutput, int version ) throws PelvibexException, IOException
    {
        queue.toStream(dataOutput, version);
    }
}
