/*
 * Keeps a doubly-linked chain of IPelvibexListNode objects from m_head to m_tail, with m_count as
 * its length. Every addition goes through link and every removal through unlink, which keep each
 * node's neighbours, its list pointer and the count consistent. pushBack(Object) wraps the data in
 * a new PelvibexListNode, while pushBack(node) links the caller's own node after checking it has
 * no list. Enumerations walk node links without holding the list's lock.
 */
package pelvibex.jms.util;

import pelvibex.jms.common.PelvibexException;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Doubly-linked list. Plain objects are wrapped in a PelvibexListNode; IPelvibexListNode objects
 * are linked directly and can belong to one list at a time. All methods lock the list.
 */
public class PelvibexListImpl implements IPelvibexList
{
    private IPelvibexListNode m_head = null;
    private IPelvibexListNode m_tail = null;
    /**
     * Only link, unlink and clear change m_count, and isEmpty tests the count rather than m_head.
     */
    private int m_count = 0;

    public PelvibexListImpl()
    {
    }

    public synchronized boolean isEmpty()
    {
        return m_count <= 0;
    }

    public synchronized int getLength()
    {
        return m_count;
    }

    /**
     * The enumeration follows the live links: removing the element just returned does not end it.
     */
    public synchronized Enumeration elements()
    {
        return new ListEnumeration(m_head);
    }

    public synchronized Object popFront()
    {
        if (m_head == null)
        {
            return null;
        }
        return unlink(m_head);
    }

    /**
     * @return the data of the tail node, or null if the list is empty
     */
    public synchronized Object peekLastElement()
    {
        if (m_tail == null)
        {
            return null;
        }
        return m_tail.getNodeData();
    }

    public synchronized void pushBack(Object o)
    {
        link(new PelvibexListNode(o));
    }

    public synchronized void pushBack(IPelvibexListNode node) throws PelvibexException
    {
        if (node.getList() != null)
        {
            throw new PelvibexException(PelvibexListImpl.class, "LIST_NODE_ALREADY_EXISTS", "List_node_already_belongs_to_a_list", node.toString());
        }
        link(node);
    }

    public synchronized Object remove(Object o)
    {
        IPelvibexListNode node = m_head;
        while (node != null)
        {
            Object data = node.getNodeData();
            // A null o matches the first node whose data is null; otherwise equals decides, and
            // the scan stops at the first match.
            if ((data == null) ? (o == null) : data.equals(o))
            {
                return unlink(node);
            }
            node = node.getNextNode();
        }
        return null;
    }

    public synchronized Object remove(IPelvibexListNode node) throws PelvibexException
    {
        // The ownership check runs before the count check, so a node of another list throws even
        // when this list is empty, while a null node returns null.
        if ((node != null) && (node.getList() != this))
        {
            throw new PelvibexException(PelvibexListImpl.class, "LIST_NODE_ALREADY_EXISTS", "List_node_does_not_belong_to_this_list", node.toString());
        }
        if ((node == null) || (m_count <= 0))
        {
            return null;
        }
        return unlink(node);
    }

    /**
     * Detaches every node from the list; the links between the dropped nodes are kept so that a
     * running enumeration can finish.
     */
    public synchronized void clear()
    {
        IPelvibexListNode node = m_head;
        while (node != null)
        {
            // Clearing each node's list pointer lets pushBack(node) accept it again later, since
            // it rejects nodes whose getList() is not null.
            node.setList(null);
            node = node.getNextNode();
        }
        m_head = m_tail = null;
        m_count = 0;
    }

    private void link(IPelvibexListNode node)
    {
        // Resetting the links first stops stale neighbours from an earlier list, kept by clear,
        // from being spliced in.
        node.setNextNode(null);
        node.setPrevNode(null);
        if (m_tail == null)
        {
            m_head = m_tail = node;
        }
        else
        {
            m_tail.setNextNode(node);
            node.setPrevNode(m_tail);
            m_tail = node;
        }
        node.setList(this);
        m_count++;
    }

    private Object unlink(IPelvibexListNode node)
    {
        // For A-B-C, unlinking B sets A.next to C and C.prev to A; unlinking the only node sets
        // both m_head and m_tail to null.
        IPelvibexListNode prev = node.getPrevNode();
        IPelvibexListNode next = node.getNextNode();
        if (prev == null)
        {
            m_head = next;
        }
        else
        {
            prev.setNextNode(next);
        }
        if (next == null)
        {
            m_tail = prev;
        }
        else
        {
            next.setPrevNode(prev);
        }
        m_count--;
        // An enumeration that has just returned this node has already moved to its successor, so
        // nulling the links here does not cut it short.
        node.setNextNode(null);
        node.setPrevNode(null);
        node.setList(null);
        return node.getNodeData();
    }

    /**
     * Holds only the current node and reads getNextNode without the list's lock, so it sees
     * changes made after it was created.
     */
    private static class ListEnumeration implements Enumeration
    {
        private IPelvibexListNode m_node;

        ListEnumeration(IPelvibexListNode head)
        {
            m_node = head;
        }

        public boolean hasMoreElements()
        {
            return m_node != null;
        }

        public Object nextElement()
        {
            if (m_node == null)
            {
                throw new NoSuchElementException();
            }
            Object data = m_node.getNodeData();
            m_node = m_node.getNextNode();
            return data;
        }
    }
}
