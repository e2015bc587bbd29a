package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.def.PelvibexMessage;

/**
 * IQueueConsumer is the callback interface to be implemented
 * by any synchronous receiver, that expects messages to be
 * delivered.
 * <br>
 * The messages delivered are erroneous in the sense, that
 * they need to be revalidated.
 * <br>
 */
public interface IQueueConsumer
{
    /**
     * called on the consumer with a message that
     * was found to be erroneous for this consumer
     *
     * @param message the message that was found to be wrong
     * @throws PelvibexException
     */
    public void deliverMessage(PelvibexMessage message) throws PelvibexException;

    /**
     * called on the consumer to revalidate it after
     * erroneous messages have been delivered.
     */
    public void revalidate();
}
