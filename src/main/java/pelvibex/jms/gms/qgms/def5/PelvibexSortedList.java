package pelvibex.jms.gms.qgms.def5;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.util.PelvibexListNode;
import pelvibex.jms.util.IPelvibexList;
import pelvibex.jms.util.IPelvibexListNode;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Doubly linked list of Long values. push() keeps them ascending, pushBack() appends without
 * ordering, and nothing here is synchronized.
 */
public class PelvibexSortedList implements IPelvibexList, QGMSErrorCodes
{
    private IPelvibexLogger logger;

    /**
     * head of the list
     */
    private IPelvibexListNode head;
    /**
     * tail of the list
     */
    private IPelvibexListNode tail;
    /**
     * size of the list
     */
    private int size;

    /**
     * Constructor
     */
    public PelvibexSortedList()
    {
        // On a new list head is null, so this only initialises head, tail and size.
        clear();
    }

    /**
     * return <code>true</code> if the list is empty
     * <code>false</code> otherwise
     *
     * @return boolean
     */
    public boolean isEmpty()
    {
        return ((size <= 0) ? true : false);
    }

    /**
     * Returns the length(size) of this list
     *
     * @return int
     */
    public int getLength()
    {
        return size;
    }

    /**
     * Set the Logger
     *
     * @param logger reference to the Pelvibex Logger
     * @throws pelvibex.jms.common.PelvibexException
     */
    public void setLogger(IPelvibexLogger logger) throws PelvibexException
    {
        this.logger = logger;
    }

    /**
     * Return enumeration for the elements of the list
     *
     * @return enumeration
     * @see PelvibexListEnumeration
     */
    public Enumeration elements()
    {
        return new PelvibexListEnumeration();
    }

    /**
     * Removes and  returns the head of the list
     * <p/>
     * Returns <b>null</b> when the list is empty
     *
     * @return object
     */
    public Object popFront()
    {
        try
        {
            // On an empty list head is null, and remove(null) returns null.
            return remove(head);
        }
        catch (PelvibexException e)
        {
            return null;
        }
    }

    /**
     * Push the object to the tail of the list
     *
     * @param obj object that is to be pushed to the list
     */
    public void pushBack(Object obj)
    {
        PelvibexListNode node = new PelvibexListNode(obj);
        try
        {
            pushBack(node);
        }
        catch (PelvibexException e)
        {
            logger.debug(PelvibexSortedList.class, "trace.PelvibexSortedList.pushBack.toBeFilled0", e.getMessage(), e);
        }
    }


    /**
     * This method deletes the specified object.
     *
     * @param obj Object to be deleted
     */
    public Object remove(Object obj)
    {
        // Matches with equals and removes only the first matching node.
        for (IPelvibexListNode node = head; node != null; node = node.getNextNode())
        {
            if (node.getNodeData().equals(obj))
            {
                try
                {
                    return remove(node);
                }
                catch (PelvibexException e)
                {
                    logger.debug(PelvibexSortedList.class, "trace.PelvibexSortedList.remove.toBeFilled0", e.getMessage(), e);
                }
            }
        }
        return null;
    }

    /**
     * Push the node to the tail of the list
     *
     * @param node node that is to be pushed to the list
     * @throws PelvibexException if the node already belongs to a list
     */
    public void pushBack(IPelvibexListNode node) throws PelvibexException
    {
        // A node can belong to one list at a time; the owner field is what marks membership.
        if (node.getList() != null)
        {
            throw new PelvibexException(PelvibexSortedList.class,
                    "LIST_NODE_ALREADY_EXISTS",
                    "PelvibexSortedList.pushBack.toBeFilled0", node.toString());
        }

        if (tail == null)
        {
            head = node;
            tail = node;
        }
        else
        {
            tail.setNextNode(node);
            node.setPrevNode(tail);
            tail = node;
        }
        node.setList(this);
        size++;
    }

    /**
     * Removes the specified node and returns the associated Object
     * Returns <b>null</b> when empty
     *
     * @param node node that is to be dequeued
     * @throws PelvibexException If the node belongs to another list
     * @return object
     */
    public Object remove(IPelvibexListNode node) throws PelvibexException
    {
        // A node owned by another list is rejected before the empty and null checks, so it throws
        // even when this list is empty.
        if (((node != null) && (node.getList() != this)))
            throw new PelvibexException(PelvibexSortedList.class,
                    "LIST_NODE_ALREADY_EXISTS",
                    "PelvibexSortedList.remove.toBeFilled1", node);

        if (isEmpty())
            return null;

        if (node == null)
            return null;

        // A node with no successor that is not the tail is not linked into this list, so nothing
        // is unlinked.
        if ((node.getNextNode() == null) && (node != tail))
        {
            return null;
        }

        IPelvibexListNode prevNode = node.getPrevNode();
        IPelvibexListNode nextNode = node.getNextNode();

        if (prevNode == null)
            head = nextNode;
        else
            prevNode.setNextNode(nextNode);

        if (nextNode == null)
            tail = prevNode;
        else
            nextNode.setPrevNode(prevNode);

        size--;
        // Clearing the links and owner lets the node be pushed again, since pushBack rejects nodes
        // that still have an owner.
        node.setNextNode(null);
        node.setPrevNode(null);
        node.setList(null);
        return node.getNodeData();
    }

    /**
     * Removes all objects in this list
     */
    public void clear()
    {
        // Each node's owner and its next and previous links are reset.
        IPelvibexListNode node = head;
        while (node != null)
        {
            IPelvibexListNode nextNode = node.getNextNode();
            node.setList(null);
            node.setNextNode(null);
            node.setPrevNode(null);
            node = nextNode;
        }

        head = null;
        tail = null;
        size = 0;
    }

    /**
     * Returns the lowest value in this list that is greater than param1 and
     * not greater than param2, or -1 if there is none
     *
     * @param param1 lowerbound
     * @param param2 upperbound
     * @return  long
     */
    public long lowestValueBetween(long param1, long param2)
    {
        // -1 is the not-found result, so a stored value of -1 cannot be told apart from "none".
        if (tail == null)  //list is empty
            return -1L;//message does not exist

        if (param2 < ((Long) head.getNodeData()).longValue())
            return -1L; //USER message does not exist

        long o;
        for (IPelvibexListNode node = head; node != null; node = node.getNextNode())
        {
            o = ((Long) node.getNodeData()).longValue();
            // Since values ascend, the first value above param2 ends the search. The range is
            // (param1, param2]: for 3,5,8, (3,8] gives 5 and (8,10] gives -1.
            if (o > param2)         //next element out of range
                return -1L; //return message does not exist

            if ((o <= param2) && (o > param1))  //1st valid value
                return o;
        }
        return -1L; //entire list is checked and all values are not in range
    }


    /**
     * Inserts the specified object to a sorted location
     *
     * @param param <code>Long</code> Boxed object containing long value.
     */
    public void push(Long param)
    {
        try
        {
            IPelvibexListNode node = new PelvibexListNode(param);

            /* 	if BUFFER IS EMPTY - push this element
            if this element is greater than the tail - push. expectation will be that most pushes will be apprx in the order.
            always insert at tail.
            */
            if ((tail == null) || (((Long) tail.getNodeData()).longValue() <= param.longValue()))
            {
                pushBack(node);
                node.setList(this);
            }
            else	//need to determine the node
            {
                // Only a value strictly below the head goes in front; a value equal to the head is
                // inserted after the equal entries by the loop below.
                if (((Long) head.getNodeData()).longValue() > param.longValue())
                {
                    //put in the beginning
                    node.setNextNode(head);
                    head.setPrevNode(node);
                    head = node;
                    size++;
                    node.setList(this);
                    return;
                }

                IPelvibexListNode tmp;
                // tmp2 trails tmp, and the new node goes between them. On the first pass both are
                // head, which is not greater than param here, so tmp2 always advances before any
                // insert.
                IPelvibexListNode tmp2 = head;
                for (tmp = head; tmp != null; tmp = tmp.getNextNode())
                {
                    if (((Long) tmp.getNodeData()).longValue() > param.longValue())
                    {
                        //insert before tmp
                        IPelvibexListNode fioNodePrev = tmp2.getNextNode();
						node.setNextNode(fioNodePrev);
                        tmp2.setNextNode(node);
                        node.setPrevNode(tmp2);
                        fioNodePrev.setPrevNode(node);
                        node.setList(this);
                        size++;
                        return;
                    }
                    tmp2 = tmp;
                }
                // Not reached in practice: the tail is greater than param here, so the loop always
                // finds a node to insert before.
                return;        //not reached, the tail value is greater than param

            }
        }
        catch (PelvibexException e2)
        {
            logger.error(PelvibexSortedList.class, "error.PelvibexSortedList.push.toBeFilled0", e2.getMessage());
            logger.debug(e2);
        }
    }


    /**
     * Returns <code>true</code> is the supplied argument is present in this list
     */
    public boolean containsValue(long param)
    {
        for (IPelvibexListNode node = head; node != null; node = node.getNextNode())
        {
            if (((Long) node.getNodeData()).longValue() == param)
                return true;
        }
        return false;
    }

    /**
     * This inner class is used by <code>PelvibexSortedList</code> to implement the
     * enumeration of its element. The enumeration moves through the list
     * from the head to tail through the nodes in the list.
     */
    class PelvibexListEnumeration implements Enumeration
    {
        private IPelvibexListNode current;
        /**
         * Snapshot of the size when the enumeration was made; traversal follows the live links, so
         * later changes show up in iteration but not in getLength.
         */
        private int size;

        /**
         * Constructor of the enumerator class
         * Used by the List to enumerate over the tuples
         * within it
         */
        PelvibexListEnumeration()
        {
            this.current = head;
            this.size = PelvibexSortedList.this.size;
        }

        /**
         * Returns the length(size) of this PelvibexSortedList
         *
         * @return  int
         */
        public int getLength()
        {
            return size;
        }

        /**
         * Checks if any more objects exist in the list
         */
        public boolean hasMoreElements()
        {
            return (current != null);
        }

        /**
         * Returns the next obj in the list if there are more
         */
        public Object nextElement() throws NoSuchElementException
        {
            if (current == null)
                throw new NoSuchElementException("no more nodes in this list"); //NON-NLS

            Object val = current.getNodeData();
            current = current.getNextNode();
            return val;
        }
    }
}
