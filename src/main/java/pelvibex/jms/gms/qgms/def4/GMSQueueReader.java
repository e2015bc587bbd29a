/*
 * Consumes messages from a GMSQueue for one consumer. readNext pops with getCount true, so a
 * priority whose sub-queue has no deliverable message left has its flag cleared, and moves a
 * per-priority cursor to the message returned. The caller then settles each message by priority
 * and index: delete commits it, and rollback returns it to the queue. resolve must supply the
 * logger, and create must build the cursor map before readNext is called.
 */
package pelvibex.jms.gms.qgms.def4;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.dependency.IDependencyResolvable;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.gms.qgms.IGMSQueueReader;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.util.IntMap;

import java.util.Vector;

public class GMSQueueReader implements IGMSQueueReader, IDependencyResolvable
{
    private IPelvibexLogger logger;
    private Vector selectors;
    private IntMap indexes;
    private GMSQueue queue;

    public GMSQueueReader(MessageSelector selector, GMSQueue queue)
    {
        this.queue = queue;
        selectors = new Vector();
        if (selector != null)
            selectors.add(selector);
    }

    public void create() throws PelvibexException
    {
        // The cursor map is built here rather than in the constructor, and readNext relies on it.
        indexes = new IntMap(QGMSIndex.PRIORITY_GROUPS);
    }

    public void destroy()
    {
        if(indexes!=null)    indexes.clear();
        if(selectors!=null)    selectors.clear();
        indexes = null;
        selectors = null;
    }

    public ICommonMessage readNext() throws PelvibexException
    {
        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.readNext.toBeFilled0");
        ICommonMessage msg = queue.pop(indexes,selectors,true);
        if(msg!=null)
        {
            int priority = msg.getPriority();
            QGMSIndex qi = new QGMSIndex(priority, msg.getGMSIndex());
            indexes.remove(priority);
            // Replacing the cursor makes the next pop at this priority resume after the message
            // just returned.
            indexes.put(priority,qi);
        }
        return msg;
    }

    public void delete(int priority, long msgIndex) throws PelvibexException
    {
        // A priority and index of -1 each means there is no message, so there is nothing to
        // commit.
        if(priority==-1 && msgIndex==-1)
        {
            return;
        }

        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.delete.toBeFilled1", new Long(msgIndex), new Integer(priority));
        QGMSIndex index = new QGMSIndex(priority, msgIndex);
        queue.commit(index);
        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.delete.toBeFilled2", new Long(index.getIndex()),new Integer(index.getPriority()));
    }

    public void deleteExpiredMessage(int priority, long msgIndex) throws PelvibexException
    {
        // Dropping this priority's cursor makes the next pop there start again from a fresh index
        // at position -1.
        indexes.remove(priority);
        queue.deleteExpiredMessage(priority, msgIndex, true);
    }

    public void rollback(int priority, long msgIndex) throws PelvibexException
    {
        if(priority==-1 && msgIndex==-1)
        {
            return;
        }

        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.rollback.toBeFilled3", new Long(msgIndex), new Integer(priority));
        QGMSIndex index = new QGMSIndex(priority, msgIndex);
        queue.rollback(index);
        logger.trace(GMSQueueReader.class, "trace.GMSQueueReader.rollback.toBeFilled4", new Long(index.getIndex()), new Integer(index.getPriority()));
    }

    public boolean close() throws PelvibexException
    {
        // Releases the cursor map and selectors without touching the queue, so readNext must not
        // be called afterwards.
        indexes = null;
        selectors = null;
        return true;
    }

    public void associateMsgWithTrx(int priority, long msgIndex, int trxID) throws PelvibexException
    {
    }

    public void resolve(IDependencyResolver resolver) throws PelvibexException
    {
        // Any other resolver type is rejected and the logger stays unset.
        if(resolver instanceof IQGMSDependencyResolver)
        {
            logger = ((IQGMSDependencyResolver)resolver).getLoggerConnConsumer();
        }
        else
        {
            throw new PelvibexException("GMSQueueReader.INVALID_RESOLVER");
        }
    }
}
