package pelvibex.jms.util;

import java.util.Enumeration;

/**
 * Read side of a FIFO queue.
 */
public interface IPelvibexQueueReader
{
    /**
     * @return number of elements in the queue
     */
    public int getSize();

    /**
     * Removes the first element.
     * @return the first element, or null if the queue is empty
     */
    public Object pop();

    /**
     * @return the pending elements, first to last, without removing them
     */
    public Enumeration elements();
}
