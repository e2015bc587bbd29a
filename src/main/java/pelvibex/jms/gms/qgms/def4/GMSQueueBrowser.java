/*
 * Walks a queue's messages without consuming them, in Enumeration style. Each step calls
 * GMSQueue.pop with getCount false, so the queue's deliverable flags stay untouched, and records
 * the returned message's priority and index in a per-priority cursor map so the next pop resumes
 * after it. hasMoreElements fetches one message ahead and caches it, and nextElement hands that
 * cached message out before fetching any more. Queue errors surface as false or
 * NoSuchElementException.
 */
package pelvibex.jms.gms.qgms.def4;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IGMSQueueBrowser;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.util.IntMap;

import java.util.NoSuchElementException;
import java.util.Vector;

class GMSQueueBrowser implements IGMSQueueBrowser, LifeCycleErrorCodes
{
    private GMSQueue queue;
    private Vector selectors;
    /**
     * Cursor per priority: the last message returned at that priority, which pop uses as its
     * starting point.
     */
    private IntMap indexes;
    /**
     * Message fetched ahead by hasMoreElements and not yet handed out by nextElement.
     */
    private ICommonMessage peeked;

    /**
     * Constructor for GMSQueueBrowser.
     */
    public GMSQueueBrowser(IGMSQueue queue, MessageSelector sel)
    {
        this.queue = (GMSQueue) queue;
        indexes = new IntMap(QGMSIndex.PRIORITY_GROUPS);
        selectors = new Vector();
        if (sel != null)
            selectors.add(sel);
    }

    public void create() throws PelvibexException
    {
        checkDependency();
    }

    public void destroy()
    {
        queue = null;
        selectors.clear();
        selectors = null;
        indexes.clear();
        indexes = null;
    }

    public boolean hasMoreElements()
    {
        try
        {
            // Repeated calls without nextElement do not advance the browse, because the cached
            // message is reported again.
            if(peeked!=null)
                return true;

            peeked = queue.pop(indexes,selectors,false);
            if(peeked!=null)
            {
                int priority = peeked.getPriority();
                QGMSIndex qi = new QGMSIndex(priority, peeked.getGMSIndex());
                indexes.remove(priority);
                indexes.put(priority,qi);
            }
            return peeked!=null;
        }
        catch(PelvibexException fe)
        {
            // A queue error is treated as the end of browsing.
            return false;
        }
    }

    public Object nextElement() throws NoSuchElementException
    {
        try
        {
            if(peeked!=null)
            {
                ICommonMessage next = peeked;
                peeked = null;
                return next;
            }

            ICommonMessage msg = queue.pop(indexes,selectors,false);
            if(msg==null)
                throw new NoSuchElementException();
            int priority = msg.getPriority();
            QGMSIndex qi = new QGMSIndex(priority, msg.getGMSIndex());
            indexes.remove(priority);
            indexes.put(priority,qi);
            return msg;
        }
        catch(PelvibexException fe)
        {
            throw new NoSuchElementException();
        }
    }

    public void deleteExpiredMessage(int priority, long index) throws PelvibexException
    {
        // Passes msgRead as false because browsing does not consume the message.
        queue.deleteExpiredMessage(priority, index, false);
    }

    protected void checkDependency() throws PelvibexException
    {
        if (queue == null)
            throw new PelvibexException(GMSQueueBrowser.class, "NOT_SERVICED", "GMSQueueBrowser.checkDependency.toBeFilled0");
    }
}
