/*
 * Reads messages from a GMSQueue for one consumer, filtered by an optional selector, and forwards
 * per-message delete, rollback and transaction association to the queue. resolve must run first to
 * set the logger, and createService creates the index maps that readNext passes to pop; close
 * clears and nulls them. Each forwarded call acts on a single message, passing its index as both
 * start and end of the queue's range. The pair priority -1 and index -1 is treated as no message
 * and ignored.
 */
package pelvibex.jms.gms.qgms.rdbms;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.dependency.IDependencyResolvable;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.gms.GMSObject;
import pelvibex.jms.gms.qgms.IGMSQueueReader;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.util.IntMap;

import java.util.Vector;

public class GMSQueueReader extends GMSObject
        implements IGMSQueueReader, IDependencyResolvable {
    private IPelvibexLogger logger;
    private Vector messageSelectors;
    /**
     * Per-priority positions handed to pop on each readNext; this class never adds to them, and
     * deleteExpiredMessage removes entries.
     */
    private IntMap readIndices;
    /**
     * First rolled-back index per priority; rollback fills it and clears it within the same call.
     */
    private IntMap rollbackIndices;
    private GMSQueue queue;

    public GMSQueueReader(MessageSelector selector, GMSQueue queue) {
        this.queue = queue;
        this.messageSelectors = new Vector();

        if (selector != null)
            messageSelectors.add(selector);
    }

    @Override
    public void createService() throws PelvibexException {
        // The maps exist only after createService; before it, or after close, readNext passes null
        // to pop.
        readIndices = new IntMap(QGMSIndex.PRIORITY_GROUPS);
        rollbackIndices = new IntMap(QGMSIndex.PRIORITY_GROUPS);
    }

    @Override
    public void destroyService() {
        try {
            close();
        } catch (PelvibexException e) {
            // Destroy cannot report errors, so a failing close is only logged at debug; the logger
            // must already be set by resolve.
            logger.debug(e);
        }
    }

    // Implementation of pelvibex.jms.gms.qgms.IGMSQueueReader

    /**
     * @return the next message
     */

    public ICommonMessage readNext() throws PelvibexException {
        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.readNext.toBeFilled0");
        return queue.pop(readIndices, messageSelectors, true, 0);
    }

    /**
     * Commits the message with the given index in the queue.
     *
     * @param priority     priority value
     * @param gmsMessageID index of the message
     */

    public void delete(int priority, long gmsMessageID)
            throws PelvibexException {
        if (priority == -1 && gmsMessageID == -1) return;

        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.delete.toBeFilled1", new Long(gmsMessageID));
        // Priority is unused; the single message is committed as the range from gmsMessageID to
        // gmsMessageID.
        queue.commit(gmsMessageID, gmsMessageID);
        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.delete.toBeFilled2", new Long(gmsMessageID));
    }

    public void deleteExpiredMessage(int priority, long gmsIndex) throws PelvibexException
    {
    	// Dropping the priority's entry means the next pop gets no stored position for that
    	// priority.
    	readIndices.remove(priority);
    	queue.deleteExpiredMessage(priority, gmsIndex);
    }
    /**
     * Rolls back the message with the given index in the queue.
     *
     * @param priority     priority value
     * @param gmsMessageID index of the message
     */

    public void rollback(int priority, long gmsMessageID)
            throws PelvibexException {
        if (priority == -1 && gmsMessageID == -1) return;


        // With a real priority the map holds priority to index, e.g. rollback(4, 120) yields 4 to
        // 120 for the reset call; with priority -1 the map stays empty and only the row is rolled
        // back.
        if (priority != -1 && rollbackIndices.get(priority) == null) {
            rollbackIndices.put(priority, new Long(gmsMessageID));
        }

        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.rollback.toBeFilled3", new Long(gmsMessageID));
        queue.rollback(gmsMessageID, gmsMessageID);
        queue.resetMessageIdOnCommitOrRollback(rollbackIndices);
        rollbackIndices.clear();
        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.rollback.toBeFilled4", new Long(gmsMessageID));
    }

    /**
     * @param priority     priority value
     * @param gmsMessageID index of the message
     * @param transactionID  transaction id
     */

    public void associateMsgWithTrx(int priority, long gmsMessageID, int transactionID)
            throws PelvibexException {
        if (priority == -1 && gmsMessageID == -1) return;

        // Priority is not passed on; only the index and transaction id reach the queue.
        queue.associateMsgWithTrx(gmsMessageID, transactionID);
    }

    /**
     * @return true iff the queue reader has closed successfully
     */

    public boolean close() throws PelvibexException {
        // The null checks let close run before createService, or a second time, without failing.
        if (readIndices != null)
            readIndices.clear();
        if (rollbackIndices != null)
            rollbackIndices.clear();

        if (messageSelectors != null)
            messageSelectors.clear();


        readIndices = null;
        rollbackIndices = null;
        messageSelectors = null;

        return true;
    }

    // Implementation of IDependencyResolvable interface

    public void resolve(IDependencyResolver resolver)
            throws PelvibexException {
        // Any other resolver type is rejected; this class takes the connection-consumer logger.
        if (!(resolver instanceof IQGMSDependencyResolver))
            throw new PelvibexException("GMSQueueReader.INVALID_RESOLVER");

        logger = ((IQGMSDependencyResolver) resolver).getLoggerConnConsumer();
    }
}
