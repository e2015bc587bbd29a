package pelvibex.jms.util;

/**
 * Base of pooled objects. recycle() clears the object through resetFactoryObject() and hands it
 * back to the PelvibexObjectFactory it came from; an object not from a pool is only cleared.
 */
public class PelvibexRecyclerImpl
{
    /** the pool this object came from, set by the factory; null if not pooled */
    private PelvibexObjectFactory m_objectFactory = null;

    public PelvibexRecyclerImpl()
    {
    }

    /**
     * Called by the factory that hands this object out.
     */
    public void setObjectFactory(PelvibexObjectFactory factory)
    {
        m_objectFactory = factory;
    }

    /**
     * Clears the object's state before it goes back to the pool; subclasses override it.
     */
    public void resetFactoryObject()
    {
    }

    /**
     * Clears the object and returns it to its pool. It must not be used afterwards.
     */
    public void recycle()
    {
        resetFactoryObject();
        if (m_objectFactory != null)
        {
            m_objectFactory.recycleObject(this);
        }
    }
}
