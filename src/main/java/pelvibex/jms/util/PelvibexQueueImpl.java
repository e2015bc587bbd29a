package pelvibex.jms.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Unbounded, thread-safe FIFO queue. pop returns null when the queue is empty; popWithWait blocks
 * until pushWithNotify (or push) adds an element.
 */
public class PelvibexQueueImpl implements IPelvibexQueue
{
    private Entry m_head = null;
    private Entry m_tail = null;
    private int m_size = 0;

    public PelvibexQueueImpl()
    {
    }

    public synchronized int getSize()
    {
        return m_size;
    }

    public synchronized void push(Object o)
    {
        Entry entry = new Entry(o);
        if (m_tail == null)
        {
            m_head = m_tail = entry;
        }
        else
        {
            m_tail.m_next = entry;
            m_tail = entry;
        }
        m_size++;
    }

    public synchronized void pushWithNotify(Object o)
    {
        push(o);
        notifyAll();
    }

    public synchronized Object pop()
    {
        if (m_head == null)
        {
            return null;
        }
        Entry entry = m_head;
        m_head = entry.m_next;
        if (m_head == null)
        {
            m_tail = null;
        }
        m_size--;
        return entry.m_data;
    }

    public synchronized Object popWithWait(int timeout)
    {
        long deadline = (timeout > 0) ? System.currentTimeMillis() + timeout : 0;
        while (m_head == null)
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
        return pop();
    }

    /**
     * The enumeration starts at the current head and follows the links, so popping elements while
     * it runs does not end it.
     */
    public synchronized Enumeration elements()
    {
        return new QueueEnumeration(m_head);
    }

    public synchronized void clear()
    {
        m_head = m_tail = null;
        m_size = 0;
    }

    private static class Entry
    {
        Object m_data;
        Entry m_next;

        Entry(Object data)
        {
            m_data = data;
        }
    }

    private static class QueueEnumeration implements Enumeration
    {
        private Entry m_entry;

        QueueEnumeration(Entry head)
        {
            m_entry = head;
        }

        public boolean hasMoreElements()
        {
            return m_entry != null;
        }

        public Object nextElement()
        {
            if (m_entry == null)
            {
                throw new NoSuchElementException();
            }
            Object data = m_entry.m_data;
            m_entry = m_entry.m_next;
            return data;
        }
    }
}
