package pelvibex.jms.util.queues.trans;

import pelvibex.jms.util.ICallState;
import pelvibex.jms.util.LinkedFifo;
import pelvibex.jms.util.PelvibexRecoverable;
import pelvibex.jms.util.Util;

import java.util.Enumeration;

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

    private LinkedFifo m_items = new LinkedFifo();

    /** the messages delivered since the last commit, each with its buffer size */
    private LinkedFifo m_unacked = new LinkedFifo();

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
        return m_items.size();
    }

    /**
     * @return total buffer size of the messages delivered but not yet committed
     */
    public synchronized int getUnackedBufferSize()
    {
        return m_unacked.getDataSize();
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
        m_items.add(item, 0);
        notifyAll();
    }

    /**
     * @return the next item, or null if the queue is empty, stopped or closed
     */
    public synchronized PelvibexRecoverable pop()
    {
        if (m_closed || !m_started || m_items.isEmpty())
        {
            return null;
        }
        PelvibexRecoverable item = (PelvibexRecoverable) m_items.removeFirst();
        item.checkRecover();
        if (m_transacted && item.isMessage())
        {
            m_unacked.add(item, item.getBufferSize());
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
            if (!Util.waitUntil(this, timeout, deadline))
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
        m_unacked.clear();
    }

    /**
     * Puts the messages delivered since the last commit back at the front of the queue, marked
     * for redelivery.
     */
    public synchronized void rollback()
    {
        if (m_unacked.isEmpty())
        {
            return;
        }
        for (Enumeration e = m_unacked.elements(); e.hasMoreElements();)
        {
            ((PelvibexRecoverable) e.nextElement()).recover();
        }
        m_items.moveToFront(m_unacked);
        notifyAll();
    }

    /**
     * Drops every item, delivered or not.
     */
    public synchronized void clear()
    {
        m_items.clear();
        m_unacked.clear();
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
}
