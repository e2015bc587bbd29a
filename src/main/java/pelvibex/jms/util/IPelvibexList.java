package pelvibex.jms.util;

import pelvibex.jms.common.PelvibexException;

import java.util.Enumeration;

/**
 * Doubly-linked list. Plain objects are wrapped in a node; IPelvibexListNode objects are linked
 * directly and may belong to one list at a time.
 */
public interface IPelvibexList
{
    public boolean isEmpty();

    public int getLength();

    /**
     * @return the data of the nodes, head to tail
     */
    public Enumeration elements();

    /**
     * Removes the head node.
     * @return its data, or null if the list is empty
     */
    public Object popFront();

    /**
     * Appends the object, wrapped in a new node.
     */
    public void pushBack(Object o);

    /**
     * Appends the node.
     * @throws PelvibexException if the node already belongs to a list
     */
    public void pushBack(IPelvibexListNode node) throws PelvibexException;

    /**
     * Removes the first node whose data equals the object.
     * @return the removed data, or null if none matched
     */
    public Object remove(Object o);

    /**
     * Removes the node.
     * @return the data of the node, or null if the list is empty
     * @throws PelvibexException if the node does not belong to this list
     */
    public Object remove(IPelvibexListNode node) throws PelvibexException;

    public void clear();
}
