package pelvibex.jms.gms.qgms;

import java.sql.Connection;
import java.util.Hashtable;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.util.IntMap;

/**
 * Transactional side of a queue store.
 */
public interface IQGMSTransactionHelper
{
    /**
     * Returns, for the messages of transaction txnId that match the selector, queue id mapped to
     * an IntMap of priority to first deliverable index. Closes the connection.
     */
    public IntMap getFDIForAllQueues(int txnId, String selector, Connection con)
            throws PelvibexException;

    /** Lowers the next deliverable indices of the open queues to the given ones. */
    public Hashtable updateIdsOnCommitOrRollback(IntMap fdiArray);
}
