/*
 * Tracks each message a consumer takes from a GMSQueue through three stages. readNext pops it and
 * records it in deliveredIndices, touch moves it into the ordered pendingIndices list, and commit
 * or rollback split off pending entries at a given index and apply them to the queue. _commit and
 * _rollback merge consecutive GMS indices into one range per queue call, flushing on a gap or a
 * final call. resolve must run before createService, which builds the maps and registers the
 * receiver with the object manager; destroyService unregisters it. close rolls back all pending
 * work and removes the receiver from the queue, while toStream and fromStream save and restore the
 * selectors, the id and the pending list.
 */
package pelvibex.jms.gms.qgms.rdbms;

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
import pelvibex.jms.util.LongMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class GMSQueueReceiver extends GMSObject
        implements IGMSQueueReceiver, IDependencyResolvable {
    /**
     * Set by resolve; supplies the object manager and the logger.
     */
    private IQGMSDependencyResolver dependencyResolver;
    private IPelvibexLogger logger;
    private GMSQueue queue;
    private Vector messageSelectors;
    /**
     * Last GMS index delivered per priority, passed to every pop and lowered by
     * resetMessageIdOnCommitOrRollback.
     */
    private IntMap readIndices;
    /**
     * Open run of consecutive indices waiting for one queue call; -1 at both ends means no run is
     * open.
     */
    private long commitStart, commitEnd;
    private long rollbackStart, rollbackEnd;
    /**
     * First index rolled back for each priority during the current rollback, handed to the queue
     * when the rollback finishes.
     */
    private IntMap rollbackPriorityIndices;
    /**
     * Touched messages awaiting commit or rollback, in touch order; this list is what toStream
     * saves.
     */
    private PelvibexSplitList pendingIndices;
    /**
     * Messages popped but not yet touched, keyed by GMS index; handleReceiverRecreation rolls
     * these back.
     */
    private LongMap deliveredIndices;
    private String receiverId;
    // Implementation of pelvibex.jms.gms.qgms.IGMSQueueReceiver

    public GMSQueueReceiver(IGMSQueue queue, String receiverId, MessageSelector selector)
            throws PelvibexException {
        this.queue = (GMSQueue) queue;
        this.receiverId = receiverId;

        this.messageSelectors = new Vector();

        if (selector != null)
            this.messageSelectors.add(selector);

    }

    public String getReceiverId() {
        return receiverId;
    }

    public Enumeration getMessageSelectors() {
        return messageSelectors.elements();
    }

    /**
     * Creates the domain object service
     *
     * @throws pelvibex.jms.common.PelvibexException if the receiver cannot be registered with the object manager.
     */

    @Override
    public void createService()
            throws PelvibexException {
        readIndices = new IntMap(QGMSIndex.PRIORITY_GROUPS);
        rollbackPriorityIndices = new IntMap(QGMSIndex.PRIORITY_GROUPS);
        // -1 marks that no commit or rollback run is open.
        commitEnd = commitStart = rollbackEnd = rollbackStart = -1;
        pendingIndices = new PelvibexSplitList();
        deliveredIndices = new LongMap();
        try {
            // A registration failure from the framework is rethrown as PelvibexException.
            dependencyResolver.getObjectManager().put(this, IGMSConstants.QUEUE_RECEIVER_OBJECT);
        } catch (FrameWorkException fe) {
            throw new PelvibexException(fe);
        }
    }

    /**
     * Destroys the domain object service, removing any data required by the
     * object service.
     */

    @Override
    public void destroyService() {
        try {
            if (readIndices != null)
                readIndices.clear();
            if (pendingIndices != null)
                pendingIndices.clear();
            if (deliveredIndices != null)
                deliveredIndices.clear();
            if (messageSelectors != null)
                messageSelectors.clear();

            readIndices = null;
            pendingIndices = null;
            deliveredIndices = null;
            messageSelectors = null;
        } finally {
            // Placed in finally so the receiver is unregistered even if clearing fails; this needs
            // dependencyResolver from resolve.
            dependencyResolver.getObjectManager().remove(this, IGMSConstants.QUEUE_RECEIVER_OBJECT);
        }
    }

    // Implementation of IGMSQueueReceiver interface

    /**
     * Returns the next message in the receiver
     *
     * @param readMode read mode passed on to the queue
     */

    public ICommonMessage readNext(int readMode) throws PelvibexException {
        logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.readNext.toBeFilled0");

        ICommonMessage msg = queue.pop(readIndices, messageSelectors, true, readMode);
        if (msg != null) {
            int priority = msg.getPriority();
            long gmsIndex = msg.getGMSIndex();
            readIndices.remove(priority);
            // Moves this priority's position to the delivered message, e.g. priority 4 at index 57
            // stores 4 to 57.
            readIndices.put(priority, new Long(msg.getGMSIndex()));

            QGMSIndex indEntry = new QGMSIndex(priority, gmsIndex);
            // The message counts as delivered until touch moves it to the pending list.
            deliveredIndices.put(gmsIndex, indEntry);
        }
        return msg;
    }

    public void commit(int priority, long gmsIndex, boolean isTopicSessionFlag)
            throws PelvibexException {
        QGMSIndex qgmsIndex = new QGMSIndex(priority, gmsIndex);
        // The entries that split separates at this index are the ones committed; a null result is
        // only logged, and nothing is committed.
        IPelvibexList indices = pendingIndices.split(qgmsIndex);
        if (indices == null) {
            logger.warn(GMSQueueReceiver.class, "trace.GMSQueueReceiver.commit.toBeFilled3", new Long(gmsIndex), new Integer(priority), queue.getQueueName());
            return;
        }
        for (Enumeration e = indices.elements(); e.hasMoreElements();) {
            QGMSIndex qgmsIndex1 = (QGMSIndex)e.nextElement();
            // Each index goes through _commit, which merges consecutive indices into a single
            // queue call.
            _commit(qgmsIndex1.getIndex(), false);
            logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.commit.toBeFilled2",
                    new Long(qgmsIndex1.getIndex()),
                    new Integer(qgmsIndex1.getPriority()));
        }

        // The final call flushes the last open run and resets both ends to -1.
        _commit(-1L, true);
    }
    
    /**
     * Worked example: indices 10, 11, 12, 15 open a run at 10 and extend it to 12. On 15 the run
     * 10 to 12 is committed and a new run opens at 15, which the final call commits as 15 to 15
     * before resetting both ends to -1.
     */
    public void _commit(long gmsIndex, boolean finalCommit)
    		throws PelvibexException {
    	if (!finalCommit) {
	        // If commitStart == -1, then it's the first invocation of this method
	        // on receiver's life cycle, or the first invocation after commit/rollback.
	        if (commitStart == -1) {
	            commitStart = commitEnd = gmsIndex;
	        return;            
	        }
	        else {
	            // Only the next consecutive index extends the run; any other index falls through
	            // and flushes it.
	            if (gmsIndex == commitEnd + 1) {
	                commitEnd++;
	                return;
	            }    
	        }       
    	} else if (gmsIndex != -1) {
            // A final call with a real index replaces the open run with that single index before
            // committing it.
            commitEnd = commitStart = gmsIndex;
		}
    	
        // With nothing open, a final call with -1 does no queue work.
        if (commitStart == -1 && commitEnd == -1) return;

        logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.commit.toBeFilled1", new Long(commitStart), new Long(commitEnd));

        queue.commit(commitStart, commitEnd);

       	if (!finalCommit) { // Work is committed from commitStart to commitEnd, a new range starts at gmsIndex.
	    	commitEnd = commitStart = gmsIndex;
        } else { // Committed all messages in the database, resetting the start and end.
        	commitStart = commitEnd = -1;
        }
        logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.commit.toBeFilled2", new Long(commitStart), new Long(commitEnd));
	}
    
    public boolean rollback(int priority, long gmsIndex, boolean isTopicSessionFlag)
            throws PelvibexException {
        QGMSIndex qgmsIndex = new QGMSIndex(priority, gmsIndex);
        IPelvibexList indices = pendingIndices.split(qgmsIndex);

        if (indices == null) {
            logger.warn(GMSQueueReceiver.class, "trace.GMSQueueReceiver.rollback.toBeFilled3", new Long(gmsIndex), new Integer(priority), queue.getQueueName());
            return false;
        }

        for (Enumeration e = indices.elements(); e.hasMoreElements();) {
            QGMSIndex pendingIndex = (QGMSIndex)e.nextElement();
            // Each pending index goes through _rollback, which also records the first index seen
            // per priority.
            _rollback(pendingIndex.getPriority(), pendingIndex.getIndex(), false);
            logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.rollback.toBeFilled2", new Long(pendingIndex.getIndex()), new Integer(pendingIndex.getPriority()));
        }
        // The final call flushes the last run and triggers the per-priority reset.
        _rollback(-1, -1, true);
        // True only when at least one pending entry was rolled back.
        return (indices.getLength() > 0);
    }

    public boolean _rollback(int priority, long gmsIndex, boolean finalRollback)
    		throws PelvibexException {

        // Only the first index seen per priority is kept; e.g. pending (5,20), (5,21), (3,30)
        // leave 5 to 20 and 3 to 30.
        if (priority != -1 && rollbackPriorityIndices.get(priority) == null) {
            rollbackPriorityIndices.put(priority, new Long(gmsIndex));
        }

        if (!finalRollback) {
            // If rollbackStart == -1, then it's the first invocation of this method
            // on receiver's life cycle, or the first invocation after commit/rollback.
            if (rollbackStart == -1) {
                rollbackEnd = rollbackStart = gmsIndex;
                return true;
            }
            else {
                // Continuing the example, 20 opens a run and 21 extends it. Then 30 flushes 20 to
                // 21 and opens a run at 30, which the final call rolls back as 30 to 30.
                if (gmsIndex == rollbackEnd + 1) {
                    rollbackEnd++;
                    return true;
                }
            }
        }
        else if (gmsIndex != -1) {
            rollbackEnd = rollbackStart = gmsIndex;
        }

        // Reached with no open run only on a final call, which then returns false.
        if (rollbackStart == -1 && rollbackEnd == -1) return false;

        logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.rollback.toBeFilled3", new Long(rollbackStart), new Long(rollbackEnd));

        queue.rollback(rollbackStart, rollbackEnd);
        // The reset runs once, on the closing -1/-1 call, using all priorities collected across
        // the rollback; gap flushes only roll back rows.
        if (priority == -1 && gmsIndex == -1) {
            queue.resetMessageIdOnCommitOrRollback(rollbackPriorityIndices);
            rollbackPriorityIndices.clear();
        }

        logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.rollback.toBeFilled4", new Long(rollbackStart), new Long(rollbackEnd));

        if (!finalRollback) {
            rollbackEnd = rollbackStart = gmsIndex;
        }
        else {
            rollbackEnd = rollbackStart = -1;
        }
        return true;
    }

    /**
     * Closes the receiver
     */

    public boolean close()
            throws PelvibexException {
        // Every pending entry is rolled back through _rollback before the final flush, leaving
        // pendingIndices empty.
        for (; pendingIndices.getLength() != 0;) {
            QGMSIndex qgmsIndex = (QGMSIndex)pendingIndices.popFront();
            _rollback( qgmsIndex.getPriority(), qgmsIndex.getIndex(), false);
        }
        //roll back the remaining range after all pending messages have been collected
        _rollback( -1, -1, true);

        // After removal the maps are nulled, so the receiver cannot read again.
        queue.removeReceiver(this);

        readIndices = null;
        rollbackPriorityIndices = null;
        return true;
    }

    
    public void deleteExpiredMessage(int priority, long gmsIndex)
    		throws PelvibexException {
    	// Forgetting the delivered entry keeps handleReceiverRecreation from rolling back a
    	// message that is being deleted.
    	deliveredIndices.remove(gmsIndex);
    	queue.deleteExpiredMessage(priority, gmsIndex);
    }
    
    
    public void associateWithGlobalTransaction(long gmsIndex, int xaResourceIdentifier)
            throws PelvibexException {
        // The XA resource identifier is passed to the queue as the transaction id.
        queue.associateMsgWithTrx(gmsIndex, xaResourceIdentifier);
    }

    /**
     * This would be called by the consumer, when the message delivered
     * to it is used by it. The message is then kept as pending until it is
     * committed or rolled back.
     */
    public void touch(int priority, long gmsIndex)
            throws PelvibexException {
        // A touched message is no longer rolled back on recreation; it waits in pendingIndices for
        // commit or rollback.
        deliveredIndices.remove(gmsIndex);
        QGMSIndex indEntry = new QGMSIndex(priority, gmsIndex);
        pendingIndices.pushBack(indEntry);
    }

    public void jumpTo(int priority, long gmsIndex) throws PelvibexException {
        // Positioning is not supported; every call throws.
        throw new PelvibexException(GMSQueueReceiver.class, "Method_not_Supported");
    }

    public void fromStream(DataInput dataInput, int version)
            throws PelvibexException, IOException {
        // The stream starts with a flag byte. If the flag is 1, a count follows, then for each
        // selector a UTF class name and the selector's own data. After that come the receiver id,
        // a count and that many QGMSIndex records.
        int ch = dataInput.readByte();

        if (ch == 1) {
            int count = dataInput.readInt();

            try {
                for (int i = 0; i < count; i++) {
                    String className = dataInput.readUTF();

                    // Each selector class is loaded by name and built with its no-argument
                    // constructor.
                    Class cls = Class.forName(className);

                    ISelector msgSelector = (ISelector) cls.newInstance();

                    msgSelector.fromStream(dataInput, version);
                    // Selectors are still read when the list is null, so the stream stays aligned
                    // for the fields after them.
                    if (messageSelectors != null) {
                        messageSelectors.add(msgSelector);
                    }
                }
            }
            catch (PelvibexException e) {
                logger.error(GMSQueueReceiver.class, "Exception_Reading", e.getMessage());
                logger.debug(e);
                throw e;
            } catch (IllegalAccessException e)
            {
                // Reflection failures are logged and turned into the same Exception_Reading error
                // as the two handlers below.
                logger.error(GMSQueueReceiver.class, "Exception_Reading", e.getMessage());
                logger.debug(e);
                throw new PelvibexException(GMSQueueReceiver.class, "Exception_Reading");
            } catch (InstantiationException e)
            {
                logger.error(GMSQueueReceiver.class, "Exception_Reading", e.getMessage());
                logger.debug(e);
                throw new PelvibexException(GMSQueueReceiver.class, "Exception_Reading");
            } catch (ClassNotFoundException e)
            {
                logger.error(GMSQueueReceiver.class, "Exception_Reading", e.getMessage());
                logger.debug(e);
                throw new PelvibexException(GMSQueueReceiver.class, "Exception_Reading");
            }
        }

        receiverId = dataInput.readUTF();
        int size = dataInput.readInt();

        for (int i = 0; i < size; i++) {
            QGMSIndex index = new QGMSIndex();
            index.fromStream(dataInput);
            // pendingIndices must already exist, so createService has to run before fromStream;
            // entries keep their saved order.
            pendingIndices.pushBack(index);
        }
    }

    public void toStream(DataOutput dataOutput, int version)
            throws PelvibexException, IOException {
        // An empty list writes flag 0 and no selector data; a non-empty list writes flag 1, the
        // count and each selector's data.
        if ((messageSelectors != null) && (messageSelectors.size() == 0)) {
            dataOutput.writeByte(0);
        }
        else if (messageSelectors != null) {
            dataOutput.writeByte(1);
            dataOutput.writeInt(messageSelectors.size());

            Enumeration enumeration = messageSelectors.elements();

            while (enumeration.hasMoreElements()) {
                ISelector selector = (ISelector) enumeration.nextElement();

                if (selector != null) {
                    selector.toStream(dataOutput, version);
                }
            }
        }

        dataOutput.writeUTF(receiverId);
        // Pending entries are written in list order, which fromStream restores by appending.
        dataOutput.writeInt(pendingIndices.getLength());
        Enumeration enumeration = pendingIndices.elements();
        while (enumeration.hasMoreElements()){
            QGMSIndex qgmsIndex = (QGMSIndex)enumeration.nextElement();
            qgmsIndex.toStream(dataOutput);
        }
    }

    // Implementation of IDependencyResolvable interface

    public void resolve(IDependencyResolver resolver)
            throws PelvibexException {
        if (!(resolver instanceof IQGMSDependencyResolver))
           throw new PelvibexException("GMSQueueReceiver.INVALID_RESOLVER");

        // The resolver supplies the object manager used in createService and destroyService, and
        // the QGMS logger.
        dependencyResolver = (IQGMSDependencyResolver) resolver;
        logger = dependencyResolver.getLoggerQGMS();
    }

    public void addMessageSelector(ISelector selector) {
        // Duplicates by equals are ignored, and nothing is added after destroyService nulls the
        // list.
        if ((messageSelectors != null) && !messageSelectors.contains(selector)) {
            messageSelectors.add(selector);
            logger.info(GMSQueueReceiver.class, "info.GMSQueueReceiver.addMessageSelector.toBeFilled0", selector.toString());
        }
    }

    public void removeMessageSelector(ISelector selector) {
        if ((messageSelectors != null) && messageSelectors.contains(selector)) {
            messageSelectors.remove(selector);
            logger.info(GMSQueueReceiver.class, "info.GMSQueueReceiver.removeMessageSelector.toBeFilled0", selector.toString());
        }
    }

    /**
     * For each priority from 0 to HIGH_PRIORITY that has a rolled-back index, a read position at
     * or past that index moves to just before it. For example, position 25 with rolled-back 20
     * becomes 19, while position 18 stays.
     */
    void resetMessageIdOnCommitOrRollback(IntMap indices) {
        for (int i = 0; i <= QGMSIndex.HIGH_PRIORITY; i++) {
            Long index = (Long) indices.get(i);
            if (index != null) {
                long messageID = index.longValue();
                Long indexCurrent = (Long) readIndices.get(i);
                if (indexCurrent != null && indexCurrent >= messageID) {
                    readIndices.remove(i);
                    readIndices.put(i, new Long(messageID - 1));
                }
            }
        }
    }

    boolean handleReceiverRecreation(long gmsIndex, int priority) throws PelvibexException {
    	//first rollback the delivered messages which were not acknowledged
        for (Enumeration e = deliveredIndices.elements(); e.hasMoreElements();){
            QGMSIndex qgmsIndex = (QGMSIndex)e.nextElement();
            queue.rollback(qgmsIndex.getIndex(), qgmsIndex.getIndex());
        }
        deliveredIndices.clear();

        return rollbackAfter(gmsIndex, priority);
    }

    private boolean rollbackAfter(long gmsIndex, int priority) throws PelvibexException {
        logger.trace(GMSQueueReceiver.class, "GMSQueueReceiver.rollbackAfter.toBeFilled1", new Long(gmsIndex),
                new Integer(priority));

        // With no pending messages there is nothing to roll back.
        if (pendingIndices.getLength() == 0) return true;

        QGMSIndex qgmsIndex;

        IPelvibexList list = null;

        if (gmsIndex != -1 && priority != -1) {
            qgmsIndex = new QGMSIndex(priority, gmsIndex);
            // The list that split returns is kept pending; everything still left in pendingIndices
            // afterwards is rolled back.
            list = pendingIndices.split(qgmsIndex);

            int length = (list == null) ? 0 : list.getLength();
            logger.trace(GMSQueueReceiver.class, "GMSQueueReceiver.rollbackAfter.toBeFilled2", new Integer(length));
            logger.trace(GMSQueueReceiver.class, "GMSQueueReceiver.rollbackAfter.toBeFilled3", new Integer(pendingIndices.getLength()));
        }

        // With -1 for the index or the priority no split happens, so every pending message is
        // rolled back.
        if (pendingIndices.getLength() != 0) {
            for (Enumeration e = pendingIndices.elements(); e.hasMoreElements();){
                qgmsIndex = (QGMSIndex)e.nextElement();
                queue.rollback(qgmsIndex.getIndex(), qgmsIndex.getIndex());
                logger.trace(GMSQueueReceiver.class, "GMSQueueReceiver.rollbackAfter.toBeFilled4",
                        new Long(qgmsIndex.getIndex()),
                        new Integer(qgmsIndex.getPriority()));
            }
            pendingIndices.clear();
        }

        if (list == null) return true;

        for (Enumeration e = list.elements(); e.hasMoreElements();) {
            // The kept entries become the new pending list, in their order.
            pendingIndices.pushBack(e.nextElement());
        }

        return true;
    }

}
