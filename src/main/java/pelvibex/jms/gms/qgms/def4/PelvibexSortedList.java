package pelvibex.jms.gms.qgms.def4;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;
import pelvibex.jms.util.PelvibexListNode;
import pelvibex.jms.util.IPelvibexList;
import pelvibex.jms.util.IPelvibexListNode;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This is a sorted list in ascending order of the elements
 * This list doesn't handle with number of PelvibexListNodes,
 * but it assume that it only holds the object in the data field
 * of the PelvibexListNode
 */

public class PelvibexSortedList implements IPelvibexList, QGMSErrorCodes
{
    // head of the list
    private IPelvibexListNode head = null;
    // tail of the list
    private IPelvibexListNode tail = null;
    // number of elements in the list
    private int count;
    // the logger
    private IPelvibexLogger logger;

    /**
     * creates an empty list
     */
    public PelvibexSortedList()
    {
        head = tail = null;
        count = 0;
    }

    /**
     * returns true is list is empty
     * @return true if list is empty.
     */
    public synchronized boolean isEmpty()
    {
        // A count of zero or less reads as empty.
        return ((count > 0) ? false : true);
    }

    /**
     * gives the current length of the list
     * @return Current length of the List
     */
    public synchronized int getLength()
    {
        return count;
    }

    /**
     * Sets the logger to be used
     * @param agent
     */
    public void setLogger(IPelvibexLoggerFactory agent) throws PelvibexException
    {
        // Until this runs the logger is null, and pushBack(Object) and remove(Object) use it on
        // their error paths, so it must be set before those can fail.
        logger = agent.getLogger("Pelvibex.FMQ.Services.Qgms");
    }

    /**
     * Creates enumeration of numbers from this list.
     * Make sure that you have locked the list before
     * you create the enumration and unlocked it only
     * when you have complete enumerated over it
     * @return The enumeration to iterate over the list
     */
    public synchronized Enumeration elements()
    {
        // Only creation is synchronized. The enumeration then follows live node links, so changes
        // made while it runs are seen or skipped.
        return new PelvibexListEnumeration();
    }

    /**
     * removes the first node from the list
     * @return the first node from the list
     */
    public Object popFront()
    {
        try
        {
            // On an empty list head is null, and remove(null) returns null. A failed removal also
            // yields null rather than an exception.
            return remove(head);
        }
        catch (PelvibexException exc)
        {
            return null;
        }
    }

    /**
     * adds the node to the back of the list
     * @param o The data object to be added at the end of the list
     */
    public void pushBack(Object o)
    {
        // Appends without comparing values; only push(Long) keeps the list in ascending order.
        PelvibexListNode node = new PelvibexListNode(o);
        try
        {
            pushBack(node);
        }
        catch (PelvibexException e)
        {
            // On failure the value is logged and not added; nothing is thrown to the caller.
            logger.trace(PelvibexSortedList.class,"trace.PelvibexSortedList.pushBack.toBeFilled0",e.getMessage());
            logger.debug(e);
        }

    }

    /**
     * Removes from the list the first occurrence of the given object
     * @param o The data Object to be removed
     * @return The removed data Object
     */
    public synchronized Object remove(Object o)
    {
        // Matching uses equals on the node data, so Long values match by numeric value. Returns
        // null if no node matches.
        IPelvibexListNode currNode = head;

        // iterate through the list till there are no more nodes
        while (currNode != null)
        {
            // check if the current node contains the data to be deleted
            if (currNode.getNodeData().equals(o))
            {
                try
                {
                    // if the data is found, remove the node from the list
                    // and return the data
                    return remove(currNode);
                }
                catch (PelvibexException e)
                {
                    // When removal fails, the error is logged and the scan carries on with later
                    // nodes.
                    logger.error(e.getMessage());
                    logger.debug(e);
                }
            }
            // proceed to next node
            currNode = currNode.getNextNode();
        }
        return null;
    }

    /**
     * Adds a node to the back of the list
     * @param node
     * @throws PelvibexException if the node already belongs to an list
     */
    public synchronized void pushBack(IPelvibexListNode node) throws PelvibexException
    {
        // A node may be in at most one list at a time; its owner is cleared only by remove or
        // clear.
        if (node.getList() != null)
        {
            throw new PelvibexException(PelvibexSortedList.class, "LIST_NODE_ALREADY_EXISTS", "PelvibexSortedList.pushBack.toBeFilled0",node.toString());
        }

        // add the new node to the end
        if (tail == null)
        {
            head = tail = node;
        }
        else
        {
            tail.setNextNode(node);
            node.setPrevNode(tail);
            tail = node;
        }

        node.setList(this);
        count++;
    }

    /**
     * Removes from this list the given node and returns the data contained in that
     * node
     * @param node The node to be removed from the list
     * @return The data in the node that has been removed
     * @throws PelvibexException If the list gave to be removed from doesn't contain
     * the given node
     */
    public synchronized Object remove(IPelvibexListNode node) throws PelvibexException
    {
        // validate to see if the node belongs to this list
        if ( (node != null) && (node.getList() != this))
        {
            // Nodes owned by another list, or detached nodes whose owner is null, are rejected
            // here, before the empty check.
            throw new PelvibexException(PelvibexSortedList.class, "LIST_NODE_ALREADY_EXISTS", "PelvibexSortedList.remove.toBeFilled1",node);
        }
        if (isEmpty() || (node == null))
        {
            return null;
        }
        if ( (node.getNextNode() == null) && (node != tail))
        {
            // node doesn't belong to this list as it is not attached to the next
            // node and is also not equal to tail
            return null;
        }
        // Unlink the node. When the node sits at either end, head or tail moves to its neighbour.
        IPelvibexListNode prevNode = node.getPrevNode();
        IPelvibexListNode nextNode = node.getNextNode();
        if (prevNode == null) {
            head = nextNode;
        } else {
            prevNode.setNextNode(nextNode);
        }

        if (nextNode == null) {
            tail = prevNode;
        } else {
            nextNode.setPrevNode(prevNode);
        }
        count--;
        // Resetting links and owner lets the node pass the ownership check in pushBack again.
        node.setNextNode(null);
        node.setPrevNode(null);
        node.setList(null);
        return node.getNodeData();
    }

    /**
     * destroys the list by clearing all the nodes from it
     */
    public synchronized void clear()
    {
        // Each node's owner and its next and previous links are reset.
        IPelvibexListNode currNode = head;
        while (currNode != null)
        {
            IPelvibexListNode nextNode = currNode.getNextNode();
            currNode.setList(null);
            currNode.setNextNode(null);
            currNode.setPrevNode(null);
            currNode = nextNode;
        }
        head = tail = null;
        count = 0;
    }

    /**
     * returns the lowest value greater than 'from' but not greater than 'to'
     * @param from
     * @param to
     * @return The lowest value, or -1 if there is none.
     */
    public synchronized long lowestValueBetween(long from,long to)
    {
        // The lower bound is exclusive and the upper bound inclusive. For example, with the list
        // 2,5,9: (2,9) gives 5, (5,8) gives -1, and (-1,3) gives 2.
        if (tail == null)
            return -1;

        // The head holds the smallest value, so if it is above 'to' nothing can qualify.
        if (to < (Long) head.getNodeData())
            return -1;

        IPelvibexListNode currNode = head;
        while (currNode != null) {
            long value = (Long) currNode.getNodeData();
            // The list is ascending, so once a value passes 'to' no later node can qualify.
            if (value > to)
                return -1;

            if (value <= to && value > from)
                return value;

            currNode = currNode.getNextNode();
        }

        return -1;
    }

    /**
     * Adds a Long to the list in an appropriate place.
     * Assuming that the data stored in the PelvibexListNode
     * is an Object of type Long, we add it in the appropriate
     * place such that the list is ordered. Two elements with the
     * same value can exist
     * @param value The value to be inserted
     */
    public synchronized void push(Long value)
    {
        // Equal values keep insertion order. A value equal to the tail goes to the back, and a
        // middle insert goes before the first strictly greater node. For example, pushing 3 into
        // 1,3,3,7 gives 1,3,3,3,7.
        try{
            // first create the PelvibexListNode for the given data
            IPelvibexListNode node = new PelvibexListNode(value);

            //check weather to insert at the right end of at the front
            //of the
            if ((tail == null) || ((Long)tail.getNodeData() <= value))
            {
                // when you have to insert at the right end
                pushBack(node);
                node.setList(this);
                return;
            }
            else if ((Long)head.getNodeData() > value)
            {
                // if you have to insert as the head
                node.setNextNode(head);
                head.setPrevNode(node);

                head = node;
                // pushBack is bypassed on this path, so the count is kept by hand.
                count++;

                node.setList(this);
                return;
            }
            else
            {
                // if you have to insert somewhere in the list
                IPelvibexListNode currNode = head;
                // Here head <= value < tail. The first pass therefore never inserts, prevNode
                // trails currNode after it, and a strictly greater node is always found before the
                // end.
                IPelvibexListNode prevNode = currNode;

                // iterate through the list to find the proper place to
                // add the node
                while (currNode != null)
                {
                    // assume currNode is of the type Long
                    if ((Long) currNode.getNodeData() > value)
                    {
                        // store the next node
                        IPelvibexListNode nextNode = prevNode.getNextNode();

                        // node2 points to the next node
                        node.setNextNode(nextNode);

                        // node1 connects node and node2
                        prevNode.setNextNode(node);
                        // prevNode's old next node is currNode, so nextNode is never null here.
                        node.setPrevNode(prevNode);

                        // node3 is updated to connect with node2
                        nextNode.setPrevNode(node);

                        node.setList(this);
                        count++;
                        return;
                    }

                    // else go to the next node and check for it
                    prevNode = currNode;
                    currNode = currNode.getNextNode();
                }
            }
        }
        catch(PelvibexException exc)
        {
            // this exception should never occur
            logger.error(exc);
        }

    }

    /**
     * returns true if value is present in the list
     * @param value
     * @return true if value is present in the list
     */
    public synchronized boolean containsValue(long value)
    {
        IPelvibexListNode currNode = head;
        while (currNode != null)
        {
            // The Long is unboxed and compared numerically.
            if (((Long) currNode.getNodeData()) == value)
                return true;

            currNode = currNode.getNextNode();
        }
        return false;
    }



    /**
     * Returns an enumeration of elements in the list
     */
    private class PelvibexListEnumeration implements Enumeration
    {
        // the node to be returned the next
        private IPelvibexListNode node;
        private int total;

        /**
         * creates the enumeration
         */
        PelvibexListEnumeration()
        {
            node = head;
            // Total is fixed at creation and does not follow later pushes or removals.
            total = count;
        }

        /**
         * returns the total length of the list
         * @return total length of the list
         */
        public int getLength()
        {
            return total;
        }

        /**
         * returns true if there are more elements in the list
         * @return true if there are more elements in the list
         */
        public boolean hasMoreElements()
        {
            // there are more elements when the next node to be returned
            // is not null
            if (node == null)
                return false;
            else
                return true;
        }

        /**
         * returns the data object of the next node to be returned
         * @return the next data object to be returned
         * @throws NoSuchElementException there are no more elements
         */
        public Object nextElement() throws NoSuchElementException
        {
            // if there are no more elements, throw the exception
            if (node == null)
                throw new NoSuchElementException("no more nodes in this list");

            // get the data object of the present node and then
            // set node to point to the next object
            Object obj = node.getNodeData();
            // The enumeration advances before returning, so removing the node just returned does
            // not cut off the rest of the walk.
            node = node.getNextNode();
            return obj;
        }
    }
}
