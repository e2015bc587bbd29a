/*
 * Contract for a topic connection consumer that is started, commits a single index, an index under
 * a unique subscription id, or a queue of indexes, and rolls back with or without an index queue.
 */
package pelvibex.jms.services.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.util.IPelvibexQueue;

public interface ITopicDConnectionConsumer
{

    public void startConnConsumer() throws PelvibexException;

    public void commitIndex( long index ) throws PelvibexException;
    public void commitHierarchically(String uniqueSubID, long index) throws PelvibexException;

    public void commitIndexList( IPelvibexQueue indexList, boolean direct ) throws PelvibexException;

    public void close() throws PelvibexException;

    public void rollback() throws PelvibexException;

    public void rollbackIndexList( IPelvibexQueue indexList, boolean b ) throws PelvibexException;
}
