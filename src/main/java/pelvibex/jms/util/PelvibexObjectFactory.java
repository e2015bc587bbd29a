package pelvibex.jms.util;

import pelvibex.jms.common.PelvibexException;

import java.util.Vector;

/**
 * Bounded pool of objects made by an allocator. It starts with minPoolSize objects; getObject()
 * hands out a pooled object or a new one, and recycleObject() takes objects back while fewer than
 * maxPoolSize are pooled. Objects that extend PelvibexRecyclerImpl are told their factory, so
 * their recycle() returns them here.
 */
public class PelvibexObjectFactory
{
    private final IPelvibexAllocator m_allocator;
    private final int m_maxPoolSize;
    private final Vector m_pool = new Vector();

    public PelvibexObjectFactory(IPelvibexAllocator allocator, int minPoolSize, int maxPoolSize)
    {
        m_allocator = allocator;
        m_maxPoolSize = maxPoolSize;
        for (int i = 0; i < minPoolSize && i < maxPoolSize; i++)
        {
            Object obj = allocator.getObject();
            if (obj != null)
                m_pool.addElement(obj);
        }
    }

    /**
     * A pooled object, or a new one from the allocator when the pool is empty.
     */
    public Object getObject() throws PelvibexException
    {
        Object obj = null;
        synchronized (m_pool)
        {
            int size = m_pool.size();
            if (size > 0)
            {
                obj = m_pool.elementAt(size - 1);
                m_pool.removeElementAt(size - 1);
            }
        }
        if (obj == null)
        {
            try
            {
                obj = m_allocator.getObject();
            }
            catch (RuntimeException e)
            {
                throw new PelvibexException("OBJECT_ALLOCATION_FAILED", "Allocator failed to create an object: " + e);
            }
            if (obj == null)
                throw new PelvibexException("OBJECT_ALLOCATION_FAILED", "Allocator returned no object");
        }
        if (obj instanceof PelvibexRecyclerImpl)
            ((PelvibexRecyclerImpl) obj).setObjectFactory(this);
        return obj;
    }

    /**
     * Takes an object back into the pool; it is dropped when the pool is full.
     */
    public void recycleObject(Object obj)
    {
        if (obj == null)
            return;
        synchronized (m_pool)
        {
            if (m_pool.size() < m_maxPoolSize)
                m_pool.addElement(obj);
        }
    }
}
