package pelvibex.jms.util.queues.simple;

import java.util.LinkedList;

/**
 * Blocking FIFO handed from one producer thread to waiting consumers: pushWithNotify appends and
 * wakes a waiter, popWithWait waits for an element.
 */
public class SimpleQueue
{
    private LinkedList m_elements = new LinkedList();

    public SimpleQueue()
    {
    }

    public synchronized void pushWithNotify(Object o)
    {
        m_elements.addLast(o);
        notifyAll();
    }

    /**
     * Removes the first element, waiting for one if the queue is empty.
     * @param timeout maximum wait in milliseconds; 0 waits until an element arrives
     * @return the first element, or null on timeout or interrupt
     */
    public synchronized Object popWithWait(int timeout)
    {
        long deadline = (timeout > 0) ? System.currentTimeMillis() + timeout : 0;
        while (m_elements.isEmpty())
        {
            long wait = 0;
            if (timeout > 0)
            {
                wait = deadline - System.currentTimeMillis();
                if (wait <= 0)
                {
                    return null;
                }
            }
            try
            {
                wait(wait);
            }
            catch (InterruptedException e)
            {
                return null;
            }
        }
        return m_elements.removeFirst();
    }
}
