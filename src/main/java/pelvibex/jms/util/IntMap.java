package pelvibex.jms.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Hash map with int keys and object values, with Hashtable semantics: get and remove return null
 * for a missing key, put replaces. keys() enumerates the keys as Integer objects.
 */
public class IntMap
{
    private Hashtable m_table;

    public IntMap()
    {
        m_table = new Hashtable();
    }

    /**
     * @param capacity initial capacity
     */
    public IntMap(int capacity)
    {
        m_table = new Hashtable(capacity);
    }

    /**
     * @return the previous value for the key, or null
     */
    public Object put(int key, Object value)
    {
        return m_table.put(Integer.valueOf(key), value);
    }

    public Object get(int key)
    {
        return m_table.get(Integer.valueOf(key));
    }

    public Object remove(int key)
    {
        return m_table.remove(Integer.valueOf(key));
    }

    public int size()
    {
        return m_table.size();
    }

    public boolean isEmpty()
    {
        return m_table.isEmpty();
    }

    public void clear()
    {
        m_table.clear();
    }

    /**
     * @return the values
     */
    public Enumeration elements()
    {
        return m_table.elements();
    }

    /**
     * @return the keys, as Integer objects
     */
    public Enumeration keys()
    {
        return m_table.keys();
    }
}
