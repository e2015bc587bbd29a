/*
 * Tracks, for each transaction id, the topics that received messages and the first index stored in
 * each. Commit and rollback use this record to settle each topic's in-memory buffer, then ask the
 * GMS manager to update subscriber info. resolve must supply an ITGMSDependencyResolver before any
 * message or transaction call, and create must run before every public method except
 * getStartingGMSIndex, close and resolve.
 */
package pelvibex.jms.gms.tgms.rdbms;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.dependency.IDependencyResolvable;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.gms.tgms.ITGMSTransactionHelper;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.util.IntMap;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

public class TGMSTransactionHelper implements ITGMSTransactionHelper, IDependencyResolvable
{
    /**
     * Maps a transaction id to a Hashtable from topic name to the first index stored there in that
     * transaction.
     */
    private IntMap pendingMessageIds;
    private boolean started = false;

    private ITGMSDependencyResolver dependencyResolver;
    
    public TGMSTransactionHelper()
    {
        pendingMessageIds = new IntMap();
    }

    /**
     * Removes the entry as it returns it, so each transaction's map is handed out once. commit
     * leaves the entry in place for this call.
     */
    public Hashtable getStartingGMSIndex(int transactionId)
    {
        return (Hashtable)pendingMessageIds.remove(transactionId);
    }

    /**
     * Idempotent. It rebuilds the map because destroy sets it to null.
     */
    public void create() throws PelvibexException
    {
        if(started) return;
        if(pendingMessageIds == null)
            pendingMessageIds = new IntMap();
        started = true;
    }

    public void destroy()
    {
        if(!started) return;
        pendingMessageIds.clear();
        pendingMessageIds = null;
        started = false;
    }

    public void checkStarted() throws PelvibexException
    {
        if(!started)
            throw new PelvibexException(TGMSTransactionHelper.class, "TRANSACTION_HELPER_NOT_STARTED");
    }

    /**
     * The message is stored on the caller's connection, and the index is recorded only if it is
     * the first for that topic in this transaction. Example: if transaction 5 stores into one
     * topic at 12 and then 13, the map keeps 12.
     */
    public long addMessage(String topicName, ICommonMessage message, Connection con, int transactionId) throws PelvibexException
    {
        checkStarted();
        IGMSTopic topic = dependencyResolver.getTgmsManager().createTopic(topicName);
        long index = ((GMSTopic)topic).storeMessage(message, transactionId, con);
        recordMessageId(topicName, index, transactionId);
        return index;
    }

    /**
     * The in-memory buffers are settled before subscriber info is updated. A topic whose buffer
     * fails is logged and skipped, not thrown.
     */
    public void commit(int transactionId, Connection con) throws PelvibexException
    {
        checkStarted();
        commitInMemoryBuffers(transactionId);
        dependencyResolver.getTgmsManager().updateSubscriberInfoOnCommit(transactionId, con);
    }

    /**
     * Buffers must be rolled back before the entry is removed, because rollbackInMemoryBuffers
     * finds the topics through that entry.
     */
    public void rollback(int transactionId, Connection con) throws PelvibexException
    {
        checkStarted();
        rollbackInMemoryBuffers(transactionId);
        pendingMessageIds.remove(transactionId);
        dependencyResolver.getTgmsManager().updateSubscriberInfoOnRollback(transactionId, con);
    }

    /**
     * Skips checkStarted and touches no database state. It only rolls back buffers and drops the
     * record for each key of the given map, and those keys must be Integer objects.
     */
    public void close(IntMap transactionIds)
    {
        Enumeration ids = transactionIds.keys();
        while(ids.hasMoreElements())
        {
            int id = ((Integer)ids.nextElement()).intValue();
            rollbackInMemoryBuffers(id);
            pendingMessageIds.remove(id);
        }
    }

    /**
     * Works like rollback but on its own connection. If the update or commitAndClose throws, the
     * finally block rolls back and closes the connection and swallows any SQLException, so the
     * original exception propagates.
     */
    public void disassociateFromTransaction(int transactionId) throws PelvibexException
    {
        checkStarted();
        rollbackInMemoryBuffers(transactionId);
        pendingMessageIds.remove(transactionId);
        Connection con = dependencyResolver.getDbManager().getJDBCConnection();
        boolean done = false;
        try
        {
            dependencyResolver.getTgmsManager().updateSubscriberInfoOnRollback(transactionId, con);
            dependencyResolver.getDbManager().commitAndClose(con);
            done = true;
        }
        finally
        {
            if(!done)
            {
                try
                {
                    con.rollback();
                    con.close();
                }
                catch(SQLException ignored)
                {
                }
            }
        }
    }

    /**
     * Any other resolver type is rejected, because later calls need its typed getters.
     */
    public void resolve(IDependencyResolver resolver) throws PelvibexException
    {
        if(!(resolver instanceof ITGMSDependencyResolver))
            throw new PelvibexException("TGMSTransactionHelper.INVALID_RESOLVER");
        dependencyResolver = (ITGMSDependencyResolver)resolver;
    }

    /**
     * Yields nothing when the transaction stored no messages.
     */
    private Enumeration getTopicNames(int transactionId)
    {
        Hashtable htab = (Hashtable)pendingMessageIds.get(transactionId);
        if(htab == null)
            htab = new Hashtable();
        return htab.keys();
    }

    /**
     * Returns null if the logger cannot be obtained. Callers check for null and then drop their
     * log output.
     */
    private IPelvibexLogger getXaLogger()
    {
        try
        {
            return dependencyResolver.getLogger().getLogger("Pelvibex.FMQ.Services.Xa");
        }
        catch(PelvibexException e)
        {
            return null;
        }
    }

    /**
     * Only the first index per topic is kept. A repeat call for a topic already recorded in the
     * transaction changes nothing.
     */
    private void recordMessageId(String topicName, long index, int transactionId)
    {
        Hashtable htab = (Hashtable)pendingMessageIds.get(transactionId);
        if(htab == null)
            htab = new Hashtable();
        Long oldFrameworkId = (Long)htab.get(topicName);
        if(oldFrameworkId == null)
        {
            htab.put(topicName, new Long(index));
            pendingMessageIds.put(transactionId, htab);
        }
    }

    /**
     * A failure on one topic is logged and the loop moves on, so the other topics are still rolled
     * back.
     */
    private void rollbackInMemoryBuffers(int transactionId)
    {
        Enumeration topicNames = getTopicNames(transactionId);
        while(topicNames.hasMoreElements())
        {
            String topicName = (String)topicNames.nextElement();
            try
            {
                GMSTopic topic = (GMSTopic)dependencyResolver.getTgmsManager().createTopic(topicName);
                if(topic == null) continue;
                topic.rollbackInMemoryBuffer();
            }
            catch(PelvibexException e)
            {
                if(getXaLogger() != null)
                {
                	getXaLogger().error(TGMSTransactionHelper.class, "fatal.TGMSTransactionHelper.rollbackInMemoryTopicBuffer.toBeFilled0", new Integer(transactionId), e.getMessage());
                	getXaLogger().debug(e);
                }
            }
        }
    }

    /**
     * As with rollback, an error on one topic does not stop the others from being committed.
     */
    private void commitInMemoryBuffers(int transactionId)
    {
        Enumeration topicNames = getTopicNames(transactionId);
        while(topicNames.hasMoreElements())
        {
            String topicName = (String)topicNames.nextElement();
            try
            {
                GMSTopic topic = (GMSTopic)dependencyResolver.getTgmsManager().createTopic(topicName);
                if(topic == null) continue;
                topic.commitInMemoryBuffer();
            }
            catch(PelvibexException e)
            {
                if(getXaLogger() != null)
                {
                	getXaLogger().error(TGMSTransactionHelper.class, "fatal.TGMSTransactionHelper.commitInMemoryTopicBuffer.toBeFilled1", new Integer(transactionId), e.getMessage());
                	getXaLogger().debug(e);
                }
            }
        }
    }
}
