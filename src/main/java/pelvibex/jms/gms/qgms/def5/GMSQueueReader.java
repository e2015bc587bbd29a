/*
 * Reads messages from a GMSQueue for a single reader. The reader keeps its own per-priority read
 * positions in an IntMap with one slot per priority group, plus an optional selector list, and
 * hands both to GMSQueue.pop. Deletes and rollbacks of single messages go straight to the queue as
 * QGMSIndex values, with no local pending list. resolve must run before readNext, delete or
 * rollback, because they write through the logger it supplies. createService must run before
 * readNext so the index map exists.
 */
package pelvibex.jms.gms.qgms.def5;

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

public class GMSQueueReader extends GMSObject implements IGMSQueueReader, IDependencyResolvable
{
    private IPelvibexLogger logger;

    private IntMap indexMap;
    private GMSQueue queue = null;
    private Vector messageSelectors;

    public GMSQueueReader(MessageSelector msgSelector, GMSQueue queue)
    {
        this.queue = queue;
        this.messageSelectors = new Vector();

        // A null selector is not stored, so pop then gets an empty selector list rather than a
        // list holding null.
        if (msgSelector != null)
            this.messageSelectors.add(msgSelector);
    }

    @Override
    public void createService() throws PelvibexException
    {
        indexMap = new IntMap(QGMSIndex.PRIORITY_GROUPS);
    }

    @Override
    public void destroyService()
    {
        if (indexMap != null)
            indexMap.clear();

        if (messageSelectors != null)
            messageSelectors.clear();

        indexMap = null;
        messageSelectors = null;
    }

    public ICommonMessage readNext() throws PelvibexException
    {
        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.readNext.toBeFilled0");
        // The same indexMap is passed on every call, so the read positions it holds carry over
        // between reads.
        return queue.pop(indexMap, messageSelectors, true);
    }

    public void delete(int priority, long rowIndex) throws PelvibexException
    {
        // -1/-1 is the "nothing to delete" pair, the same values QGMSIndex's no-argument
        // constructor sets, so no commit reaches the queue.
        if (priority == -1 && rowIndex == -1)
            return;

        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.delete.toBeFilled1", (new Long(rowIndex)), (new Integer(priority)));

        QGMSIndex index = new QGMSIndex(priority, rowIndex);
        queue.commit(index);

        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.delete.toBeFilled2", (new Long(index.getIndex())), (new Integer(index.getPriority())));
    }

    public void deleteExpiredMessage(int priority, long rowIndex) throws PelvibexException
    {
        // The stored read position for this priority is dropped before the queue deletes the
        // expired row.
        indexMap.remove(priority);
        queue.deleteExpiredMessage(priority, rowIndex, true);
    }

    public void associateMsgWithTrx(int priority, long rowIndex, int grpID) throws PelvibexException
    {
    }

    public void rollback(int priority, long rowIndex) throws PelvibexException
    {
        // As in delete, a -1/-1 pair returns without touching the queue.
        if (priority == -1 && rowIndex == -1)
            return;

        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.rollback.toBeFilled3", (new Long(rowIndex)), (new Integer(priority)));

        QGMSIndex index = new QGMSIndex(priority, rowIndex);
        queue.rollback(index);

        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.rollback.toBeFilled4", (new Long(index.getIndex())), (new Integer(index.getPriority())));
    }

    /**
     * Always returns true. Unlike destroyService, it drops the references without clearing the
     * collections.
     */
    public boolean close() throws PelvibexException
    {
        indexMap = null;
        messageSelectors = null;
        return true;
    }

    public void resolve(IDependencyResolver resolver) throws PelvibexException
    {
        // Only this resolver type can supply the connection-consumer logger; any other resolver is
        // refused.
        if (!(resolver instanceof IQGMSDependencyResolver))
            throw new PelvibexException("GMSQueueReader.INVALID_RESOLVER");

        logger = ((IQGMSDependencyResolver) resolver).getLoggerConnConsumer();
    }
}
