package pelvibex.jms.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Hash map with long keys and object values, with Hashtable semantics: get and remove return null
 * for a missing key, put replaces.
 */
public class LongMap
{
    private Hashtable m_table = new Hashtable();

    public LongMap()
    {
    }

    /**
     * @return the previous value for the key, or null
     */
    public Object put(long key, Object value)
    {
        return m_table.put(Long.valueOf(key), value);
    }

    public Object get(long key)
    {
        return m_table.get(Long.valueOf(key));
    }

    public Object remove(long key)
    {
        return m_table.remove(Long.valueOf(key));
    }

    public int size()
    {
        return m_table.size();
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
}
