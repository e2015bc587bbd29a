/*
 * Holds one data object with its next, prev and owning-list references, which PelvibexListImpl
 * sets through link and unlink; the node does no checks of its own.
 */
package pelvibex.jms.util;

/**
 * List node that wraps one data object. It starts unlinked.
 */
public class PelvibexListNode implements IPelvibexListNode
{
    private Object m_data;
    private IPelvibexListNode m_next;
    private IPelvibexListNode m_prev;
    /**
     * Null while unlinked; pushBack(node) and remove(node) use it to check ownership.
     */
    private IPelvibexList m_list;

    public PelvibexListNode(Object data)
    {
        m_data = data;
    }

    public IPelvibexListNode getNextNode()
    {
        return m_next;
    }

    public IPelvibexListNode getPrevNode()
    {
        return m_prev;
    }

    public void setNextNode(IPelvibexListNode node)
    {
        m_next = node;
    }

    public void setPrevNode(IPelvibexListNode node)
    {
        m_prev = node;
    }

    public Object getNodeData()
    {
        return m_data;
    }

    public IPelvibexList getList()
    {
        return m_list;
    }

    public void setList(IPelvibexList list)
    {
        m_list = list;
    }
}
