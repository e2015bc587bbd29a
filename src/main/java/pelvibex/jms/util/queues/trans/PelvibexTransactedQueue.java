package pelvibex.jms.util.queues.trans;

import pelvibex.jms.util.ICallState;
import pelvibex.jms.util.PelvibexRecoverable;

/**
 * Receive buffer of a consumer. Items are delivered first in, first out, and only while the queue
 * is started. In a transacted queue every message popped is kept as unacknowledged until commit;
 * rollback puts those messages back at the front, in their original order, for redelivery.
 * Items that are not messages are never kept. All state is guarded by this object's monitor.
 */
public class PelvibexTransactedQueue
{
    private boolean m_transacted;
    private boolean m_started = false;
    private boolean m_closed = false;

    private Entry m_head = null;
    private Entry m_tail = null;
    private int m_size = 0;

    private Entry m_unackedHead = null;
    private Entry m_unackedTail = null;
    private int m_unackedBufferSize = 0;

    /**
     * @param transacted true to keep popped messages until commit
     */
    public PelvibexTransactedQueue(boolean transacted)
    {
        m_transacted = transacted;
    }

    /**
     * @return number of items waiting for delivery
     */
    public synchronized int getSize()
    {
        return m_size;
    }

    /**
     * @return total buffer size of the messages delivered but not yet committed
     */
    public synchronized int getUnackedBufferSize()
    {
        return m_unackedBufferSize;
    }

    public synchronized void start()
    {
        m_started = true;
        notifyAll();
    }

    /**
     * Stops delivery: pop returns null and popWithWait waits until the queue is started again.
     */
    public synchronized void stop()
    {
        m_started = false;
    }

    public synchronized void pushWithNotify(PelvibexRecoverable item)
    {
        Entry entry = new Entry(item);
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
        notifyAll();
    }

    /**
     * @return the next item, or null if the queue is empty, stopped or closed
     */
    public synchronized PelvibexRecoverable pop()
    {
        if (m_closed || !m_started || (m_head == null))
        {
            return null;
        }
        Entry entry = m_head;
        m_head = entry.m_next;
        if (m_head == null)
        {
            m_tail = null;
        }
        entry.m_next = null;
        m_size--;

        PelvibexRecoverable item = entry.m_item;
        item.checkRecover();
        if (m_transacted && item.isMessage())
        {
            if (m_unackedTail == null)
            {
                m_unackedHead = m_unackedTail = entry;
            }
            else
            {
                m_unackedTail.m_next = entry;
                m_unackedTail = entry;
            }
            m_unackedBufferSize += item.getBufferSize();
        }
        return item;
    }

    /**
     * Pops the next item, waiting while the queue is empty or stopped.
     *
     * @param timeout maximum wait in milliseconds; 0 waits until an item can be delivered
     * @return the item, or null on timeout, interrupt or close
     */
    public synchronized Object popWithWait(long timeout)
    {
        long deadline = (timeout > 0) ? System.currentTimeMillis() + timeout : 0;
        while (true)
        {
            if (m_closed)
            {
                return null;
            }
            PelvibexRecoverable item = pop();
            if (item != null)
            {
                return item;
            }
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
    }

    /**
     * Same as popWithWait(long), for the given waiting caller.
     */
    public PelvibexRecoverable popWithWait(long timeout, ICallState caller)
    {
        return (PelvibexRecoverable) popWithWait(timeout);
    }

    /**
     * Forgets the messages delivered since the last commit.
     */
    public synchronized void commit()
    {
        m_unackedHead = m_unackedTail = null;
        m_unackedBufferSize = 0;
    }

    /**
     * Puts the messages delivered since the last commit back at the front of the queue, marked
     * for redelivery.
     */
    public synchronized void rollback()
    {
        if (m_unackedHead == null)
        {
            return;
        }
        int count = 0;
        for (Entry entry = m_unackedHead; entry != null; entry = entry.m_next)
        {
            entry.m_item.recover();
            count++;
        }
        m_unackedTail.m_next = m_head;
        if (m_tail == null)
        {
            m_tail = m_unackedTail;
        }
        m_head = m_unackedHead;
        m_size += count;
        m_unackedHead = m_unackedTail = null;
        m_unackedBufferSize = 0;
        notifyAll();
    }

    /**
     * Drops every item, delivered or not.
     */
    public synchronized void clear()
    {
        m_head = m_tail = null;
        m_size = 0;
        m_unackedHead = m_unackedTail = null;
        m_unackedBufferSize = 0;
    }

    /**
     * Commits and closes the queue; threads waiting in popWithWait return null.
     */
    public synchronized void commitAndClose()
    {
        commit();
        m_closed = true;
        notifyAll();
    }

    private static class Entry
    {
        PelvibexRecoverable m_item;
        Entry m_next;

        Entry(PelvibexRecoverable item)
        {
            m_item = item;
        }
    }
}
