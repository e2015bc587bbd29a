/*
 * Serializable acknowledgement record for topics, mapping each subscriber to a long index,
 * connection consumer ids to index queues, and subscribers to maps of unique subscription ids to
 * raw subscriber indexes. Hashtable getters expose the connection consumer tables whole.
 */
package pelvibex.jms.services.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.util.IPelvibexQueue;
import pelvibex.jms.services.ISerializable;

import java.util.HashMap;
import java.util.Hashtable;

public interface ITopicAcknowledgement extends ISerializable
{
    public void setConsumerInfo( ITopicSubscriber subscriber, long index )
            throws PelvibexException;

    public long getConsumerInfo( ITopicSubscriber subscriber )
            throws PelvibexException;

    public Hashtable getConnConsumerVsIndexList() throws PelvibexException;

    Hashtable getHierarchicalConnConsumerVsIndexList() throws PelvibexException;

    public void setDConnectionConsumerInfo( int connectionConsumerID, IPelvibexQueue queue, boolean ifDirectDelivry ) throws PelvibexException;

    public IPelvibexQueue getDConnectionConsumerInfo( int token ) throws PelvibexException;

    /**
     * No-argument overload returning a whole table rather than one consumer's queue.
     */
    public Hashtable getDConnectionConsumerInfo() throws PelvibexException;

    public void setHierarchicalConsumerInfo( ITopicSubscriber subscriber, HashMap uniqueSubIDVsRawSubscriberIndexMap );
    public HashMap getHierarchicalConsumerInfo(ITopicSubscriber subscriber);
}
