package pelvibex.jms.gms.qgms.def3;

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

/**
 * GMS Queue Reader: <br>
 * reads messages from the queue, optionally filtered by message selectors
 */
public class GMSQueueReader extends GMSObject implements IGMSQueueReader, IDependencyResolvable {

    /**
     * Set only by resolve(). resolve must therefore run before readNext, delete or rollback,
     * because each of them traces through this logger.
     */
    private IPelvibexLogger logger;

    private Vector selectors;
    /**
     * Created in createService with QGMSIndex.PRIORITY_GROUPS (10) slots, so createService must
     * run before readNext.
     */
    private IntMap indexMap;        // list of last read indexes
    private GMSQueue gmsQueue = null;

    /**
     * constructor for the object
     */
    public GMSQueueReader(MessageSelector selector,
                          GMSQueue gmsQueue) {
        // assign values
        this.gmsQueue = gmsQueue;
        selectors = new Vector();
        // A null selector is not stored, which leaves the list empty.
        if (selector != null)
        {
            selectors.add(selector);
        }
    }

    /**
     * create the service
     *
     * @exception PelvibexException
     */
    @Override
    public void createService() throws PelvibexException {
        // create the object
        indexMap = new IntMap(QGMSIndex.PRIORITY_GROUPS);

    }

    /**
     * Destroy the service
     */
    @Override
    public void destroyService() {
        if (indexMap != null) {
            indexMap.clear();
        }
        if (selectors != null)
            selectors.clear();
        // nullify the objects
        indexMap = null;
        selectors = null;
    }

    /**
     * @return object implementing the Message interface
     */
    public ICommonMessage readNext() throws PelvibexException {
        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.readNext.toBeFilled0");
        // The same indexMap is passed on every call, so pop sees the read positions left by the
        // previous call.
        return gmsQueue.pop(indexMap, selectors, true);
    }

    /**
     * Commit the message specified by the index. Commiting the message completely deletes the message.
     */
    public void delete(int priority, long gmsIndex) throws PelvibexException {
        // The pair -1/-1 means no message. It is the value of a QGMSIndex built with no arguments,
        // and the method returns without touching the queue.
        if(priority == -1 && gmsIndex == -1)
            return;
        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.delete.toBeFilled1", new Long(gmsIndex), new Integer(priority));
        QGMSIndex index = new QGMSIndex(priority, gmsIndex);

        gmsQueue.commit(index);

        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.delete.toBeFilled2", new Long(index.getIndex()), new Integer(index.getPriority()));
    }

    /**
     * Delete the expired message specified by gmsindex and priority index
     */
    public void deleteExpiredMessage(int priorityIndex, long index) throws PelvibexException {
        // Removes the saved read position for the whole priority, not only for this message,
        // before the queue deletes it.
        indexMap.remove(priorityIndex);
        gmsQueue.deleteExpiredMessage(priorityIndex, index, true);
    }

    /**
     * Rollback the message to the specified index.
     */
    public void rollback(int priority, long gmsIndex) throws PelvibexException {
        if(priority == -1 && gmsIndex == -1)
            return;
        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.rollback.toBeFilled3", new Long(gmsIndex), new Integer(priority));

        QGMSIndex index = new QGMSIndex(priority, gmsIndex);
        gmsQueue.rollback(index);

        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.rollback.toBeFilled4", new Long(index.getIndex()), new Integer(index.getPriority()));
    }


    /**
     * close - destroys the object
     */
    public boolean close() throws PelvibexException {
        // Unlike destroyService, this only drops the references and does not clear their contents.
        indexMap = null;
        selectors = null;
        return true;
    }

    /**
     * associate the message with the specified transaction.
     * Not supported
     */
    public void associateMsgWithTrx(int priority, long gmsIndex, int txId) throws PelvibexException {
    }


    /**
     * Any resolver that is not an IQGMSDependencyResolver is rejected. The reader takes the
     * connection-consumer logger, while the receiver takes the QGMS logger.
     */
    public void resolve(IDependencyResolver resolver) throws PelvibexException {
        if( ! (resolver instanceof IQGMSDependencyResolver) )
            throw new PelvibexException("GMSQueueReader.INVALID_RESOLVER");

        IQGMSDependencyResolver r = (IQGMSDependencyResolver)resolver;
        logger=r.getLoggerConnConsumer();
    }


}
