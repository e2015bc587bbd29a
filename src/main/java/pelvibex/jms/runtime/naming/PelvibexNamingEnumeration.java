package pelvibex.jms.runtime.naming;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Naming enumeration over the elements of a Vector, in their order (the NameClassPairs of a
 * context listing). Past the end, next and nextElement throw NoSuchElementException; after close,
 * nothing more is returned.
 */
public class PelvibexNamingEnumeration implements NamingEnumeration
{
    private Vector m_elements;
    private int m_index;

    public PelvibexNamingEnumeration(Vector elements)
    {
        m_elements = elements;
        m_index = 0;
    }

    public boolean hasMore() throws NamingException
    {
        return hasMoreElements();
    }

    public Object next() throws NamingException
    {
        return nextElement();
    }

    public boolean hasMoreElements()
    {
        return m_elements != null && m_index < m_elements.size();
    }

    public Object nextElement()
    {
        if (!hasMoreElements())
            throw new NoSuchElementException();
        return m_elements.elementAt(m_index++);
    }

    /**
     * Drops the elements, so the enumeration reports no more.
     */
    public void close() throws NamingException
    {
        m_elements = null;
    }
}
