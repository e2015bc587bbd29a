package pelvibex.jms.util;

import java.util.Enumeration;

/**
 * Unbounded, thread-safe FIFO queue. pop returns null when the queue is empty; popWithWait blocks
 * until pushWithNotify (or push) adds an element.
 */
public class PelvibexQueueImpl implements IPelvibexQueue
{
    private LinkedFifo m_elements = new LinkedFifo();

    public PelvibexQueueImpl()
    {
    }

    public synchronized int getSize()
    {
        return m_elements.size();
    }

    public synchronized void push(Object o)
    {
        m_elements.add(o, 0);
    }

    public synchronized void pushWithNotify(Object o)
    {
        push(o);
        notifyAll();
    }

    public synchronized Object pop()
    {
        return m_elements.removeFirst();
    }

    public synchronized Object popWithWait(int timeout)
    {
        long deadline = (timeout > 0) ? System.currentTimeMillis() + timeout : 0;
        while (m_elements.isEmpty())
        {
            if (!Util.waitUntil(this, timeout, deadline))
            {
                return null;
            }
        }
        return pop();
    }

    /**
     * The enumeration starts at the current head and follows the links, so popping elements while
     * it runs does not end it.
     */
    public synchronized Enumeration elements()
    {
        return m_elements.elements();
    }

    public synchronized void clear()
    {
        m_elements.clear();
    }
}
