/*
 * Topic publisher contract for sending messages, with wait-interval and overflow-factor queries
 * and a maximum block time.
 */
package pelvibex.jms.services.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.ICommonMessage;

public interface ITopicPublisher
{
    // topic publisher state constants
    public final static byte OK = 0;
    public final static byte WAIT = 1;
    public final static byte CONTINUE = 2;

    public long send( String messageId, ICommonMessage message ) throws PelvibexException;

    public void close() throws PelvibexException;

    public int getTokenID();

    /**
     * The double parameter matches the type getPersistentOverflowFactor returns.
     */
    public long getWaitInterval( double overflowFactor ) throws PelvibexException;

    public double getPersistentOverflowFactor( String messageId ) throws PelvibexException;

    public Object getTopic( String creator ) throws PelvibexException;

    public long getMaxPublisherBlockTime();
}
