// Stand-in for an object manager of the maker's framework (com.pelvibex.fw.om, not available):
// a plain in-memory IObjectManager for a host to hand to the components.
package com.pelvibex.fw.om;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the objects in memory, one list per type id. An object put twice is kept once.
 */
public class ObjectManager implements IObjectManager
{
    // Integer type id -> Vector of objects
    private Hashtable m_objects = new Hashtable();

    public ObjectManager()
    {
    }

    public synchronized void put(Object obj, int typeId)
    {
        Integer key = Integer.valueOf(typeId);
        Vector list = (Vector) m_objects.get(key);
        if (list == null)
        {
            list = new Vector();
            m_objects.put(key, list);
        }
        if (!list.contains(obj))
            list.addElement(obj);
    }

    public synchronized void remove(Object obj, int typeId)
    {
        Vector list = (Vector) m_objects.get(Integer.valueOf(typeId));
        if (list != null)
            list.removeElement(obj);
    }
}
