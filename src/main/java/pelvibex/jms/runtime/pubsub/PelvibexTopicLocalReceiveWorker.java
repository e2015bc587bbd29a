package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.pubsub.ITopicConnection;
import pelvibex.jms.util.queues.ControlledQueue;

/**
 * In-process (LPC) counterpart of PelvibexTopicReceiveWorker. There is no socket: the local
 * ITopicConnection hands out the queue into which the in-VM server puts the messages for this
 * connection (getMessageQueue). Each message names its subscriber by consumer id, which is the
 * hashCode of the server-side subscriber under which the session registered the client
 * subscriber in the connection's activeConsumers. Messages for an unknown id are dropped.
 */
public class PelvibexTopicLocalReceiveWorker extends Thread implements RtlErrorCodes
{
    public static String THREAD_NAME = "PelvibexMQ Topic Local Worker Thread";

    private PelvibexTopicConnection m_connection;
    private ITopicConnection m_localConnection;

    /**
     * Set once the worker has been asked to stop.
     */
    private volatile boolean m_stopped = false;

    public PelvibexTopicLocalReceiveWorker(PelvibexTopicConnection connection, ITopicConnection localConnection)
    {
        m_connection = connection;
        m_localConnection = localConnection;
        setName(THREAD_NAME);
    }

    /**
     * Waits for messages on the local queue and hands each to its subscriber until stopped or
     * until the queue is closed. A failure that was not caused by stopping is reported through
     * the connection's exception listener.
     */
    public void run()
    {
        try
        {
            ControlledQueue queue = m_localConnection.getMessageQueue();
            if (queue == null)
                return;

            while (!m_stopped && queue.waitForData(0))
            {
                Object element;
                while (!m_stopped && (element = queue.pop()) != null)
                {
                    PelvibexMessage message = (PelvibexMessage) element;
                    PelvibexTopicSubscriber subscriber = null;
                    if (m_connection.activeConsumers != null)
                        subscriber = (PelvibexTopicSubscriber) m_connection.activeConsumers.get(message.getConsumerID());
                    if (subscriber != null)
                        subscriber.deliverMessage(message);
                }
            }
        }
        catch (Exception e)
        {
            if (TRACE.Subscriber > 1)
                e.printStackTrace();
            if (!m_stopped)
            {
                PelvibexException pelvibexException = (e instanceof PelvibexException)
                        ? (PelvibexException) e
                        : new PelvibexException("KERNEL_IO_ERROR", e);
                m_connection.printExceptionMessage(pelvibexException);
            }
        }
    }

    /**
     * Sets the stop flag and wakes the worker if it is waiting for data.
     */
    public void stopWorker()
    {
        if (!m_stopped)
        {
            m_stopped = true;
            interrupt();
        }
    }
}
