/*
 * Declares one boolean query, isMessage, for objects that implement it.
 */
package pelvibex.jms.services.msg;

public interface MsgQueueData
{
    public boolean isMessage();
}
