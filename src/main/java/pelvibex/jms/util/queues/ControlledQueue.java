package pelvibex.jms.util.queues;

import pelvibex.jms.util.IPelvibexQueueReader;
import pelvibex.jms.util.LinkedFifo;
import pelvibex.jms.util.Util;

import java.util.Enumeration;

/**
 * FIFO bounded by the total byte size of its elements. push waits while the queue holds at least
 * the threshold of bytes; an element is accepted whenever the queue is below the threshold, even
 * if it takes the queue past it. waitForData blocks the reading thread until an element arrives or
 * the queue is closed. All state is guarded by this object's monitor.
 */
public class ControlledQueue implements IPelvibexQueueReader
{
    private int m_upperBuffSizeThreshold = Integer.MAX_VALUE;
    private boolean m_closed = false;
    /** the elements, each with its byte size; their total is the buffer size */
    private LinkedFifo m_elements = new LinkedFifo();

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
        return m_elements.size();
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
        while (!m_closed && (m_elements.getDataSize() >= m_upperBuffSizeThreshold))
        {
            if (!Util.waitUntil(this, timeout, deadline))
            {
                return false;
            }
        }
        if (m_closed)
        {
            return false;
        }
        m_elements.add(obj, dataSize);
        notifyAll();
        return true;
    }

    /**
     * Removes the first element and wakes producers waiting for room.
     * @return the first element, or null if the queue is empty
     */
    public synchronized Object pop()
    {
        if (m_elements.isEmpty())
        {
            return null;
        }
        Object data = m_elements.removeFirst();
        notifyAll();
        return data;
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
        while (!m_closed && (m_elements.size() <= 0))
        {
            if (!Util.waitUntil(this, timeout, deadline))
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
        return m_elements.elements();
    }
}
