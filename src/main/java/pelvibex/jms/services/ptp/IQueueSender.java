/*
 * Contract for sending one message by id or a point-to-point message group, each returning a long,
 * plus token access and close.
 */
package pelvibex.jms.services.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IPTPMessageGroup;

public interface IQueueSender
{
    public long send( String messageId, ICommonMessage message ) throws PelvibexException;

    public void close() throws PelvibexException;

    public int getTokenID();

    public long sendMessages( IPTPMessageGroup messageGroup ) throws PelvibexException;

}
