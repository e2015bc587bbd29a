package pelvibex.jms.util;

/**
 * An item that reports how much buffer memory it takes while it is queued.
 */
public interface IMeasureableResource
{
    /**
     * @return the memory footprint of this item in bytes
     */
    public int getBufferSize();
}
