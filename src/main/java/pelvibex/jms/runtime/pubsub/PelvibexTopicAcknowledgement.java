/*
 * Keeps acknowledgement state for a topic's consumers and writes it out: plain subscribers map to
 * a last-ack Long, hierarchical subscribers to a per-destination HashMap, and connection
 * consumers, keyed by an Integer token, to queues of acks, with hierarchical ones kept in a
 * separate table. Setters fill these tables, and toStream writes them as count-prefixed sections
 * in a fixed order: subscriber acks always, then hierarchical subscribers, connection consumers
 * and hierarchical connection consumers, each only when the version passed in exceeds the
 * threshold tested before it.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.pubsub.ITopicAcknowledgement;
import pelvibex.jms.services.pubsub.ITopicSubscriber;
import pelvibex.jms.util.IPelvibexQueue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
	 * Holds the acknowledgement state of subscribers and connection consumers
	 * of a topic and writes it to a stream.
	 */

public class PelvibexTopicAcknowledgement implements ITopicAcknowledgement
{
	/**
	 * Maps each subscriber to a Long holding its last ack. toStream and getIndices cast the keys
	 * to PelvibexTopicSubscriberProxy.
	 */
	private Hashtable subscriberAcks;

	/**
	 * Maps an Integer token to a connection consumer's IPelvibexQueue of Long acks.
	 */
	private Hashtable connConsumerQueues;

	/**
	 * Maps an Integer token to a queue whose elements are HashMaps from destination name to an
	 * IPelvibexQueue of Long acks.
	 */
	private Hashtable hierarchicalConnQueues;

	/**
	 * Maps each subscriber to a HashMap from destination name to a Long ack; toStream casts the
	 * keys to PelvibexTopicSubscriberProxy, so only such proxies can be written.
	 */
	private Hashtable hierarchicalConsumerInfo;

	public PelvibexTopicAcknowledgement()
	{
		subscriberAcks = new Hashtable();
		connConsumerQueues = new Hashtable();
		hierarchicalConnQueues = new Hashtable();
		hierarchicalConsumerInfo = new Hashtable();
	}

	@Override
	public long getConsumerInfo(ITopicSubscriber subs) throws PelvibexException
	{
		// An unknown subscriber yields -1 rather than null.
		Long ackTime = (Long)subscriberAcks.get(subs);
		if(ackTime == null)
			return -1;
		return (ackTime).longValue();
	}

	public Enumeration getValidConnectionConsumers()
	{
		if(connConsumerQueues == null)
			return null;
		return connConsumerQueues.keys();
	}

	@Override
	public IPelvibexQueue getDConnectionConsumerInfo(int token) throws PelvibexException
	{
		// The int token is boxed to match the Integer keys used by setDConnectionConsumerInfo; a
		// token never registered, or registered as hierarchical, returns null.
		return (IPelvibexQueue)connConsumerQueues.get(new Integer(token));
	}

	@Override
	public Hashtable getDConnectionConsumerInfo()
			throws PelvibexException
	{

        return new Hashtable();
	}

	public int getSubscriberAckCount()
	{
		return subscriberAcks.size();
	}

	public int getDConnectionConsumerAckCount()
	{
		return connConsumerQueues.size();
	}

	public int getDHierarchicalConsumerAckCount()
	{
		return hierarchicalConnQueues.size();
	}

	public Hashtable getConnConsumerTokenVsIndexList()

	{
		// Hands out the stored table itself, so changes made by the caller alter this object's
		// state.
		return connConsumerQueues;
	}

	@Override
	public Hashtable getConnConsumerVsIndexList()
			throws PelvibexException
	{


        return new Hashtable();
	}

	@Override
	public Hashtable getHierarchicalConnConsumerVsIndexList()
	{


        return new Hashtable();
	}

	public Hashtable getIndices()
	{

		// Re-keys the subscriber acks by token, e.g. a proxy with token 7 and last ack 1000
		// becomes the entry 7 -> 1000; two proxies sharing a token would leave only one entry.
		Hashtable indices = new Hashtable();
		Enumeration e = subscriberAcks.keys();
		while(e.hasMoreElements())
		{
			PelvibexTopicSubscriberProxy subs = (PelvibexTopicSubscriberProxy)e.nextElement();
			Long lastAck = (Long)subscriberAcks.get(subs);
			indices.put(new Integer(subs.getToken()), lastAck);
		}

		return indices;
	}

	@Override
	public HashMap getHierarchicalConsumerInfo(ITopicSubscriber subs)
	{
		return null;
	}



	public int getHierarchicalSubscriberAckCount()

	{
		return hierarchicalConsumerInfo.size();
	}

	@Override
	public void setConsumerInfo(ITopicSubscriber subs, long lastack) throws PelvibexException
	{
		// Replaces any earlier ack stored for the same subscriber.
		subscriberAcks.put(subs, new Long(lastack));
	}


	@Override
	public void setDConnectionConsumerInfo(int token, IPelvibexQueue queue, boolean isHierarchical)
			throws PelvibexException
	{
		// A null queue is ignored, leaving any queue already stored for the token in place.
		if(queue == null)
			return;
		// Non-hierarchical and hierarchical queues go to separate tables, which toStream writes in
		// separate sections.
		if(!isHierarchical)
			this.connConsumerQueues.put(new Integer(token), queue);
		else
			this.hierarchicalConnQueues.put(new Integer(token), queue);
	}

	@Override
	public void setHierarchicalConsumerInfo(ITopicSubscriber subs, HashMap queuesForSubscriber)
	{
		hierarchicalConsumerInfo.put(subs, queuesForSubscriber);
	}

	@Override
	public void toStream(DataOutput out, int version) throws IOException, PelvibexException
	{
		Long ltemp = null;
		long l = -1;

		// After the entry count, each subscriber is written as its int token then its long ack;
		// e.g. one subscriber with token 7 and ack 1000 gives writeInt(1), writeInt(7),
		// writeLong(1000), 16 bytes in all.
		out.writeInt(subscriberAcks.size());
		Enumeration e = subscriberAcks.keys();

		while(e.hasMoreElements())
		{
			PelvibexTopicSubscriberProxy subs = (PelvibexTopicSubscriberProxy)e.nextElement();
			ltemp = (Long)subscriberAcks.get(subs);
			out.writeInt(subs.getToken());
			out.writeLong(ltemp.longValue());
		}

		// This section and the hierarchical connection consumer section are written only for a
		// version above 3670, so the stream layout depends on the version as well as the content.
		if(version > 3670)
		{
			out.writeInt(hierarchicalConsumerInfo.size());
			e = hierarchicalConsumerInfo.keys();
			while(e.hasMoreElements())
			{
				PelvibexTopicSubscriberProxy subs = (PelvibexTopicSubscriberProxy)e.nextElement();

				HashMap queuesForConsumer = (HashMap)hierarchicalConsumerInfo.get(subs);
				Iterator it = queuesForConsumer.keySet().iterator();

				// Token and destination count come before the destination name and ack pairs.
				out.writeInt(subs.getToken());
				out.writeInt(queuesForConsumer.size());
				while(it.hasNext())
				{
					String destination = (String)it.next();

					ltemp = (Long)queuesForConsumer.get(destination);
					if(ltemp != null)
						l = ltemp.longValue();
					out.writeUTF(destination);
					out.writeLong(l);
				}
			}
		}

		// Connection consumer queues are written for any version above 2239, including versions
		// 2240 to 3670, which get neither hierarchical section.
		if(version > 2239) // for connectionconsumers.
		{
			out.writeInt(this.connConsumerQueues.size());
			e = this.connConsumerQueues.keys();
			while(e.hasMoreElements())
			{
				int token = ((Integer)e.nextElement()).intValue();
				out.writeInt(token);

				IPelvibexQueue queue = (IPelvibexQueue)this.connConsumerQueues.get(new Integer(token));
				// The size is taken before popping and written first, so the number of longs that
				// follow equals the count written.
				int ackQueueSize = queue.getSize();

				out.writeInt(ackQueueSize);

				if(TRACE.ConnectionConsumer > 0)
					System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicAcknowledgement.class, "Writing_", new Integer(ackQueueSize), new Integer(
							token)));

				// pop is called exactly ackQueueSize times, and each element is cast to Long.
				for(int i = 0; i < ackQueueSize; i++)
				{
					long ack = ((Long)queue.pop()).longValue();
					out.writeLong(ack);

					if(TRACE.ConnectionConsumer > 0)
						System.out.println("* " + ack);
				}
			}
		}

		if(version > 3670) // for hierarchical connectionconsumers.
		{
			out.writeInt(this.hierarchicalConnQueues.size());
			e = this.hierarchicalConnQueues.keys();
			while(e.hasMoreElements())
			{
				int token = ((Integer)e.nextElement()).intValue();
				out.writeInt(token);

				IPelvibexQueue queue = (IPelvibexQueue)this.hierarchicalConnQueues.get(new Integer(token));
				int ackQueueSize = queue.getSize();

				out.writeInt(ackQueueSize);

				// Each element of a hierarchical queue is a HashMap from destination name to a
				// queue of Long acks, written as the map size, then for each destination its name,
				// ack count and acks.
				for(int i = 0; i < ackQueueSize; i++)
				{
					HashMap queuesForConsumer = (HashMap)queue.pop();
					Iterator it = queuesForConsumer.keySet().iterator();
					out.writeInt(queuesForConsumer.size());
					while(it.hasNext())
					{
						String destination = (String)it.next();
						out.writeUTF(destination);
						IPelvibexQueue value = (IPelvibexQueue)queuesForConsumer.get(destination);
						int size = value.getSize();
						out.writeInt(size);
						for(int j = 0; j < size; j++)
						{
							ltemp = (Long)value.pop();
							// A null element is written as -1.
							out.writeLong(ltemp != null ? ltemp.longValue() : -1);
						}
					}
				}
			}
		}
	}


	@Override
	public void fromStream(DataInput in, int version) throws IOException
	{

	}
}
