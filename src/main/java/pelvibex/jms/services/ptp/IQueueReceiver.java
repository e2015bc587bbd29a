/*
 * Contract for a queue receiver: started, then receiving into a supplied index packet, blocking or
 * not, and acknowledging, committing or joining a global transaction with such packets. It also
 * carries prefetch limits, a token, a receiver id and a callback for raw message delivery.
 */
package pelvibex.jms.services.ptp;

import pelvibex.jms.common.PelvibexException;

public interface IQueueReceiver
{
    public void ack( boolean commitOption, IQueueIndexPacket indexPacket ) throws PelvibexException;

    public void close() throws PelvibexException;

    public void associateWithGlobalTransaction( IQueueIndexPacket indexPacket ) throws PelvibexException;

    public void start() throws PelvibexException;

    public boolean receive( boolean hasBlocking, IQueueIndexPacket indexPacket, boolean isLocal ) throws PelvibexException;

    public void queueReceive( IQueueIndexPacket indexPacket, boolean local ) throws PelvibexException;

    public int getToken();

    public void setPrefetchCount(int prefetchCount) throws PelvibexException;

    public void setPrefetchSize(int prefetchSize) throws PelvibexException;

    public boolean cancelReceiveJob() throws PelvibexException;

    public void setLPCCallback(ILPCCallback callback);

    public String getReceiverId();
}
