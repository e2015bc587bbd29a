package pelvibex.jms.util;

/**
 * Node of a doubly-linked IPelvibexList. An object may be its own node (intrusive list); a node
 * belongs to at most one list at a time.
 */
public interface IPelvibexListNode
{
    public IPelvibexListNode getNextNode();

    public IPelvibexListNode getPrevNode();

    public void setNextNode(IPelvibexListNode node);

    public void setPrevNode(IPelvibexListNode node);

    /**
     * @return the data held by this node (the node itself for intrusive nodes)
     */
    public Object getNodeData();

    /**
     * @return the list this node belongs to, or null
     */
    public IPelvibexList getList();

    public void setList(IPelvibexList list);
}
