package pelvibex.jms.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Singly-linked first-in first-out list: the element store of PelvibexQueueImpl and of the queues
 * in pelvibex.jms.util.queues. Each element carries a data size and the list keeps their total.
 * Not synchronized: the owning queue guards it with its own monitor.
 */
public class LinkedFifo
{
    private Entry m_head = null;
    private Entry m_tail = null;
    private int m_size = 0;
    private int m_dataSize = 0;

    public LinkedFifo()
    {
    }

    public int size()
    {
        return m_size;
    }

    public boolean isEmpty()
    {
        return m_head == null;
    }

    /**
     * @return the total data size of the elements
     */
    public int getDataSize()
    {
        return m_dataSize;
    }

    public void add(Object data, int dataSize)
    {
        Entry entry = new Entry(data, dataSize);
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
        m_dataSize += dataSize;
    }

    /**
     * @return the first element, removed, or null if the list is empty
     */
    public Object removeFirst()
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
        m_dataSize -= entry.m_dataSize;
        return entry.m_data;
    }

    /**
     * Moves all elements of other, in their order, in front of the elements of this list; other is
     * left empty.
     */
    public void moveToFront(LinkedFifo other)
    {
        if (other.m_head == null)
        {
            return;
        }
        other.m_tail.m_next = m_head;
        if (m_tail == null)
        {
            m_tail = other.m_tail;
        }
        m_head = other.m_head;
        m_size += other.m_size;
        m_dataSize += other.m_dataSize;
        other.clear();
    }

    public void clear()
    {
        m_head = m_tail = null;
        m_size = 0;
        m_dataSize = 0;
    }

    /**
     * The enumeration starts at the current head and follows the links, so removing elements while
     * it runs does not end it.
     */
    public Enumeration elements()
    {
        return new FifoEnumeration(m_head);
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

    private static class FifoEnumeration implements Enumeration
    {
        private Entry m_entry;

        FifoEnumeration(Entry head)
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
