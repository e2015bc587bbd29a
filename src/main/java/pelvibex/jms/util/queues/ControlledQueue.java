package pelvibex.jms.util.queues;

import pelvibex.jms.util.IPelvibexQueueReader;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * FIFO bounded by the total byte size of its elements. push waits while the queue holds at least
 * the threshold of bytes; an element is accepted whenever the queue is below the threshold, even
 * if it takes the queue past it. waitForData blocks the reading thread until an element arrives or
 * the queue is closed. All state is guarded by this object's monitor.
 */
public class ControlledQueue implements IPelvibexQueueReader
{
    private int m_upperBuffSizeThreshold = Integer.MAX_VALUE;
    private int m_bufferSize = 0;
    private int m_size = 0;
    private boolean m_closed = false;
    private Entry m_head = null;
    private Entry m_tail = null;

    public ControlledQueue()
    {
    }

    /**
     * @param sizeThreshold total byte size at which the queue counts as full
     */
    public synchronized void setUpperBuffSizeThreshold(int sizeThreshold)
    {
        m_upperBuffSizeThreshold = sizeThreshold;
        notifyAll();
    }

    public synchronized int getSize()
    {
        return m_size;
    }

    /**
     * Appends an element, waiting for room while the queue is full.
     *
     * @param obj the element
     * @param dataSize its size in bytes
     * @param timeout maximum wait in milliseconds; 0 or less waits until there is room
     * @return false if the queue is closed or there was no room within the timeout
     */
    public synchronized boolean push(Object obj, int dataSize, long timeout)
    {
        long deadline = (timeout > 0) ? System.currentTimeMillis() + timeout : 0;
        while (!m_closed && (m_bufferSize >= m_upperBuffSizeThreshold))
        {
            long wait = 0;
            if (timeout > 0)
            {
                wait = deadline - System.currentTimeMillis();
                if (wait <= 0)
                {
                    return false;
                }
            }
            try
            {
                wait(wait);
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }
        if (m_closed)
        {
            return false;
        }
        Entry entry = new Entry(obj, dataSize);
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
        m_bufferSize += dataSize;
        notifyAll();
        return true;
    }

    /**
     * Removes the first element and wakes producers waiting for room.
     * @return the first element, or null if the queue is empty
     */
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
        m_bufferSize -= entry.m_dataSize;
        notifyAll();
        return entry.m_data;
    }

    /**
     * Waits until the queue holds an element.
     *
     * @param timeout maximum wait in milliseconds; 0 waits until data arrives or the queue closes
     * @return true if the queue holds data, false if it is closed or the timeout passed
     */
    public synchronized boolean waitForData(int timeout)
    {
        long deadline = (timeout > 0) ? System.currentTimeMillis() + timeout : 0;
        while (!m_closed && (m_size <= 0))
        {
            long wait = 0;
            if (timeout > 0)
            {
                wait = deadline - System.currentTimeMillis();
                if (wait <= 0)
                {
                    return false;
                }
            }
            try
            {
                wait(wait);
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }
        return !m_closed;
    }

    /**
     * Closes the queue: no more elements are accepted and every waiting thread is released.
     * Elements already queued can still be popped.
     */
    public synchronized void close()
    {
        m_closed = true;
        notifyAll();
    }

    /**
     * The enumeration starts at the current head and follows the links, so popping elements while
     * it runs does not end it.
     */
    public synchronized Enumeration elements()
    {
        return new QueueEnumeration(m_head);
    }

    private static class Entry
    {
        Object m_data;
        int m_dataSize;
        Entry m_next;

        Entry(Object data, int dataSize)
        {
            m_data = data;
            m_dataSize = dataSize;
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
