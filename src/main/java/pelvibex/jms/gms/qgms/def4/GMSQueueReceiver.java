/*
 * Tracks one receiver's reads from a GMSQueue: readNext pops messages that match the selectors,
 * touch records each delivered position as pending, and commit, rollback or close settle those
 * pending positions back on the queue. resolve must run before createService, because registration
 * and logging both go through the resolver. createService must run before readNext or touch, which
 * use the structures it creates. indexByPriority holds the last popped position for each priority
 * and is handed to the queue on every pop, while pendingIndexes holds the positions awaiting
 * settlement in the order they were touched.
 */
package pelvibex.jms.gms.qgms.def4;

import com.pelvibex.fw.error.FrameWorkException;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.dependency.IDependencyResolvable;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.gms.GMSObject;
import pelvibex.jms.gms.IGMSConstants;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IGMSQueueReceiver;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.selectors.ISelector;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.util.PelvibexSplitList;
import pelvibex.jms.util.IPelvibexList;
import pelvibex.jms.util.IntMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class GMSQueueReceiver extends GMSObject implements IGMSQueueReceiver, IDependencyResolvable {
    /**
     * Set by resolve; supplies the object manager used for registration and the QGMS logger.
     */
    private IQGMSDependencyResolver resolver;
    private IPelvibexLogger logger;
    private GMSQueue queue;
    /**
     * Latest popped position per priority, sized for QGMSIndex.PRIORITY_GROUPS (10) groups and
     * passed to queue.pop on each read.
     */
    private IntMap indexByPriority;
    /**
     * Positions appended by touch and consumed by commit, rollback and close.
     */
    private PelvibexSplitList pendingIndexes;
    /**
     * Selectors passed to queue.pop; an empty vector means no selector was given.
     */
    private Vector messageSelectors;
    private String receiverId;

    public GMSQueueReceiver(IGMSQueue queue, String receiverId, MessageSelector selector) {
        this.queue = (GMSQueue) queue;
        this.receiverId = receiverId;
        messageSelectors = new Vector();
        // A null selector adds nothing, so the vector stays empty.
        if (selector != null)
            messageSelectors.add(selector);
    }

    public String getReceiverId() {
        return receiverId;
    }

    public Enumeration getMessageSelectors() {
        return messageSelectors.elements();
    }

    @Override
    public void createService() throws PelvibexException {
        indexByPriority = new IntMap(QGMSIndex.PRIORITY_GROUPS);
        pendingIndexes = new PelvibexSplitList();
        try {
            // Registration failures from the framework are rethrown wrapped in PelvibexException.
            resolver.getObjectManager().put(this, IGMSConstants.QUEUE_RECEIVER_OBJECT);
        } catch (FrameWorkException e) {
            throw new PelvibexException(e);
        }
    }

    @Override
    public void destroyService() {
        try {
            if (indexByPriority != null)
                indexByPriority.clear();
            if (pendingIndexes != null)
                pendingIndexes.clear();
            if (messageSelectors != null) {
                messageSelectors.clear();
            }
            // Fields are nulled after clearing; addMessageSelector and removeMessageSelector check
            // messageSelectors for null, so afterwards they do nothing.
            indexByPriority = null;
            pendingIndexes = null;
            messageSelectors = null;
        } finally {
            // Runs in finally, so the receiver is unregistered even if clearing throws.
            resolver.getObjectManager().remove(this, IGMSConstants.QUEUE_RECEIVER_OBJECT);
        }
    }

    public ICommonMessage readNext(int priority) throws PelvibexException {
        ICommonMessage msg = queue.pop(indexByPriority, messageSelectors, true);
        if (msg != null) {
            int msgPriority = msg.getPriority();
            QGMSIndex index = new QGMSIndex(msgPriority, msg.getGMSIndex());
            // Removing and then putting replaces the entry for that priority; for example, popping
            // a priority-4 message at GMS index 12 leaves key 4 mapped to (4, 12).
            indexByPriority.remove(msgPriority);
            indexByPriority.put(msgPriority, index);
        }
        return msg;
    }

    public void commit(int priority, long index, boolean nonTx) throws PelvibexException {
        // (-1, -1) is the value of a default QGMSIndex and is treated as nothing to commit.
        if (priority == -1 && index == -1)
            return;

        QGMSIndex tempIndex = new QGMSIndex(priority, index);
        // pendingIndexes.split looks up the touched position, and each entry it returns is
        // committed on the queue.
        IPelvibexList l = pendingIndexes.split(tempIndex);

        // No match: a warning is logged with the index, priority and queue name, and nothing is
        // committed.
        if (l == null) {
            logger.warn(GMSQueueReceiver.class, "trace.GMSQueueReceiver.commit.toBeFilled3", new Long(index),
                new Integer(priority), queue.getQueueName());
            return;
        }

        Enumeration e = l.elements();

        while (e.hasMoreElements()) {
            QGMSIndex tIndex = (QGMSIndex) e.nextElement();

            queue.commit(tIndex);
        }
    }

    public boolean rollback(int priority, long index, boolean nonTx) throws PelvibexException {
        // As in commit, (-1, -1) means nothing to undo and counts as success.
        if (priority == -1 && index == -1)
            return true;

        QGMSIndex tempIndex = new QGMSIndex(priority, index);
        IPelvibexList l = pendingIndexes.split(tempIndex);

        if (l == null) {
            logger.warn(GMSQueueReceiver.class, "trace.GMSQueueReceiver.rollback.toBeFilled1", new Long(index),
                new Integer(priority), queue.getQueueName());
            // Returning false tells the caller the position was not found pending, whereas commit
            // returns silently in the same case.
            return false;
        }

        Enumeration e = l.elements();

        while (e.hasMoreElements()) {
            QGMSIndex tIndex = (QGMSIndex) e.nextElement();

            queue.rollback(tIndex);
        }
        return true;
    }

    public boolean close() throws PelvibexException {
        boolean atLeastOneRolledBack = false;
        try {
            // Drains every pending position in touch order, rolling each one back on the queue,
            // before telling the queue that this receiver closed.
            while (pendingIndexes.getLength() != 0) {
                QGMSIndex index = (QGMSIndex) pendingIndexes.popFront();
                queue.rollback(index);
                logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.rollback.toBeFilled3", new Long(index.getIndex()),
                    new Integer(index.getPriority()));
                atLeastOneRolledBack = true;
            }
            queue.onReceiverClose(receiverId);
        } finally {
            // Unregisters even if a rollback or onReceiverClose throws; in that case the return
            // statement is never reached.
            resolver.getObjectManager().remove(this, IGMSConstants.QUEUE_RECEIVER_OBJECT);
        }
        return atLeastOneRolledBack;
    }

    public void deleteExpiredMessage(int priority, long rowIndex) throws PelvibexException {
        // Passes true as the third argument, as readNext does for pop.
        queue.deleteExpiredMessage(priority, rowIndex, true);
    }

    public void associateWithGlobalTransaction(long txId, int resourceId) throws PelvibexException {
    }

    public void touch(int priority, long rowIndex) throws PelvibexException {
        QGMSIndex index = new QGMSIndex(priority, rowIndex);

        // The order of touch calls sets the order in which close rolls positions back.
        pendingIndexes.pushBack(index);
    }

    // Nothing is read; the receiver keeps no serialized state.
    public void fromStream(DataInput in, int version) throws PelvibexException, IOException {

    }

    // Nothing is written; the receiver keeps no serialized state.
    public void toStream(DataOutput out, int version) throws PelvibexException, IOException {

    }

    public void resolve(IDependencyResolver resolver) throws PelvibexException {
        // Only a QGMS resolver supplies the logger this receiver needs, so any other resolver is
        // rejected.
        if (!(resolver instanceof IQGMSDependencyResolver))
            throw new PelvibexException("GMSQueueReceiver.INVALID_RESOLVER");

        this.resolver = (IQGMSDependencyResolver) resolver;
        logger = this.resolver.getLoggerQGMS();
    }

    public void jumpTo(int priority, long rowIndex) throws PelvibexException {
        // Always throws; this receiver cannot be repositioned.
        throw new PelvibexException(GMSQueueReceiver.class, "Method NOt Supported");
    }

    public void addMessageSelector(ISelector selector) {
        // A selector that is already present is not added again, so duplicates are ignored.
        if (messageSelectors != null && !messageSelectors.contains(selector)) {
            messageSelectors.add(selector);

            logger.info(GMSQueueReceiver.class, "info.GMSQueueReceiver.addMessageSelector.toBeFilled0", selector.toString());
        }
    }

    public void removeMessageSelector(ISelector selector) {
        if (messageSelectors != null && messageSelectors.contains(selector)) {
            messageSelectors.remove(selector);

            logger.info(GMSQueueReceiver.class, "info.GMSQueueReceiver.removeMessageSelector.toBeFilled0",
                selector.toString());
        }
    }
}
