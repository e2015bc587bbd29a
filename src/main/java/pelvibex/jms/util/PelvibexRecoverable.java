package pelvibex.jms.util;

/**
 * Item of a receiver's transacted queue: a message, or a marker that is not a message.
 * Items popped but not yet committed can be rolled back and delivered again.
 */
public interface PelvibexRecoverable
{
    /**
     * @return true if this item is a message
     */
    public boolean isMessage();

    /**
     * @return the memory footprint of this item in bytes
     */
    public int getBufferSize();

    /**
     * Marks the item as rolled back, to be redelivered.
     * @return true if the item can be redelivered
     */
    public boolean recover();

    /**
     * Called when the item is delivered again; applies a pending recover.
     * @return false if the item could not be prepared for redelivery
     */
    public boolean checkRecover();
}
