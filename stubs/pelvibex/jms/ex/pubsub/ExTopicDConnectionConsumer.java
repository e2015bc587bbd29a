// Stand-in for a durable connection consumer of the MQ server ("the kernel", not in this project):
// the server-side object behind a client's durable connection consumer (server session pool).
package pelvibex.jms.ex.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.pubsub.ITopicDConnectionConsumer;
import pelvibex.jms.util.IPelvibexQueue;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads a durable subscription of its connection's client ID for a server session pool. The
 * client acknowledges by store index (lists of indexes from the server sessions' commits, or one
 * index); a rollback hands over again everything not acknowledged.
 */
public class ExTopicDConnectionConsumer extends ExDurableConsumer implements ITopicDConnectionConsumer
{
    ExTopicDConnectionConsumer(ExTopicConnection connection, String topicName, String messageSelector,
                               String subscriptionName) throws PelvibexException
    {
        super(connection, topicName, messageSelector, false, connection.getRequiredClientID(), subscriptionName);
    }

    synchronized void checkOpen() throws PelvibexException
    {
        if (m_closed)
            throw new PelvibexException(ExTopicDConnectionConsumer.class, "CONSUMER_CLOSED", "Connection_consumer_is_closed");
    }

    public void startConnConsumer() throws PelvibexException
    {
        checkOpen();
        startDelivery();
    }

    public void commitIndex(long index) throws PelvibexException
    {
        acknowledgeUpTo(index);
    }

    /**
     * There are no hierarchical (wildcard) topics here: the key is not needed.
     */
    public void commitHierarchically(String uniqueSubID, long index) throws PelvibexException
    {
        acknowledgeUpTo(index);
    }

    /**
     * Acknowledges up to the highest index of the list (Long indexes, or, for a filterable list,
     * maps of destination to a queue of Long indexes). The list is emptied.
     */
    public void commitIndexList(IPelvibexQueue indexList, boolean direct) throws PelvibexException
    {
        long highest = highestIndex(indexList);
        if (highest >= 0)
            acknowledgeUpTo(highest);
    }

    private static long highestIndex(IPelvibexQueue indexList)
    {
        long highest = -1;
        while (indexList != null && indexList.getSize() > 0)
        {
            Object entry = indexList.pop();
            if (entry instanceof Long)
                highest = Math.max(highest, ((Long) entry).longValue());
            else if (entry instanceof HashMap)
                for (Iterator it = ((HashMap) entry).values().iterator(); it.hasNext();)
                    highest = Math.max(highest, highestIndex((IPelvibexQueue) it.next()));
        }
        return highest;
    }

    public void rollback() throws PelvibexException
    {
        redeliver();
    }

    /**
     * Everything not acknowledged is handed over again, the listed messages among it.
     */
    public void rollbackIndexList(IPelvibexQueue indexList, boolean b) throws PelvibexException
    {
        redeliver();
    }

    /**
     * A second close does nothing.
     */
    public void close() throws PelvibexException
    {
        if (closeSubscription())
            getConnection().removeConnectionConsumer(this);
    }
}
