package pelvibex.jms.util.queues.simple;

import pelvibex.jms.util.IPelvibexQueue;
import pelvibex.jms.util.PelvibexQueueImpl;

/**
 * Blocking FIFO handed from one producer thread to waiting consumers: pushWithNotify appends and
 * wakes a waiter, popWithWait waits for an element. The elements and the waiting are those of a
 * PelvibexQueueImpl, which guards itself.
 */
public class SimpleQueue
{
    private IPelvibexQueue m_elements = new PelvibexQueueImpl();

    public SimpleQueue()
    {
    }

    public void pushWithNotify(Object o)
    {
        m_elements.pushWithNotify(o);
    }

    /**
     * Removes the first element, waiting for one if the queue is empty.
     * @param timeout maximum wait in milliseconds; 0 waits until an element arrives
     * @return the first element, or null on timeout or interrupt
     */
    public Object popWithWait(int timeout)
    {
        return m_elements.popWithWait(timeout);
    }
}
