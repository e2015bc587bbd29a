package pelvibex.jms.util;

/**
 * Unbounded FIFO queue. pushWithNotify and popWithWait form a blocking producer/consumer pair.
 */
public interface IPelvibexQueue extends IPelvibexQueueReader
{
    /**
     * Appends an element.
     */
    public void push(Object o);

    /**
     * Appends an element and wakes a thread waiting in popWithWait.
     */
    public void pushWithNotify(Object o);

    /**
     * Removes the first element, waiting for one if the queue is empty.
     * @param timeout maximum wait in milliseconds; 0 waits until an element arrives
     * @return the first element, or null on timeout or interrupt
     */
    public Object popWithWait(int timeout);
}
