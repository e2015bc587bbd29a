package pelvibex.jms.util;

/**
 * Creates new objects for a PelvibexObjectFactory pool.
 */
public interface IPelvibexAllocator
{
    /**
     * @return a newly created object
     */
    public Object getObject();
}
