/*
 * Serializable acknowledgement record for queues, keeping an index packet per queue receiver and
 * an index queue per connection consumer id. Two enumeration methods expose the receivers and
 * connection consumers it tracks.
 */
package pelvibex.jms.services.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.util.IPelvibexQueue;
import pelvibex.jms.services.ISerializable;

import java.util.Enumeration;

public interface IQueueAcknowledgement extends ISerializable
{
    public Enumeration getValidConsumers();

    public void setConsumerInfo( IQueueReceiver queueReceiver, IQueueIndexPacket ackInfo ) throws PelvibexException;

    public IQueueIndexPacket getConsumerInfo( IQueueReceiver queueReceiver ) throws PelvibexException;

    public Enumeration getValidConnectionConsumers();

    public void setConnectionConsumerInfo( int connectionConsumerId, IPelvibexQueue indexList ) throws PelvibexException;

    public IPelvibexQueue getConnectionConsumerInfo( int connectionConsumerId ) throws PelvibexException;
}
