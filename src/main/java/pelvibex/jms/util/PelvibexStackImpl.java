package pelvibex.jms.util;

import java.util.Vector;

/**
 * LIFO stack; peek and pop return null when the stack is empty.
 */
public class PelvibexStackImpl
{
    private Vector m_elements = new Vector();

    public PelvibexStackImpl()
    {
    }

    public synchronized void push(Object o)
    {
        m_elements.addElement(o);
    }

    /**
     * @return the top element without removing it, or null
     */
    public synchronized Object peek()
    {
        if (m_elements.isEmpty())
        {
            return null;
        }
        return m_elements.lastElement();
    }

    /**
     * @return the removed top element, or null
     */
    public synchronized Object pop()
    {
        if (m_elements.isEmpty())
        {
            return null;
        }
        Object o = m_elements.lastElement();
        m_elements.removeElementAt(m_elements.size() - 1);
        return o;
    }

    public synchronized void clear()
    {
        m_elements.removeAllElements();
    }
}
