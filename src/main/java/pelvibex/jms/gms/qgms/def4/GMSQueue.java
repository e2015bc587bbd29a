/*
 * Holds one named queue as a set of per-priority sub-queues, one GMSPriorityQueue for each
 * priority from 0 up to QGMSIndex.HIGH_PRIORITY, and routes each push, pop, commit, rollback,
 * delete and purge to the sub-queue matching the message or index priority. A hasDeliverable flag
 * per priority lets pop skip priorities while it scans from highest to lowest and returns the
 * first message found. Receivers, readers and browsers created here keep their own per-priority
 * cursors and call back into pop, commit and rollback. The expected order is construct, resolve,
 * _configure, then createService; push and the buffer checks read the config, and resolve supplies
 * the logger.
 */
package pelvibex.jms.gms.qgms.def4;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.config.QueueConfig;
import pelvibex.jms.component.dependency.IDependencyResolvable;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.gms.GMSObject;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IGMSQueueBrowser;
import pelvibex.jms.gms.qgms.IGMSQueueReader;
import pelvibex.jms.gms.qgms.IGMSQueueReceiver;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IExpiryMessageListener;
import pelvibex.jms.util.IntMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;

class GMSQueue extends GMSObject implements IGMSQueue,IDependencyResolvable, LifeCycleErrorCodes, QGMSErrorCodes
{
    private QueueConfig config;
    private IQGMSDependencyResolver resolver;
    private IPelvibexLogger logger;
    private QGMSOpenQueueManager queueManager;
    /**
     * Keyed by priority; filled in the constructor for every priority from 0 to HIGH_PRIORITY
     * inclusive, and emptied by destroyService or destroyQueue, after which the null checks on
     * lookup report QUEUE_CLOSED.
     */
    private IntMap priorityQueues;
    private String queueName;

    /**
     * Running total adjusted through incrementBufferSize and decrementBufferSize and compared with
     * the configured in-memory buffer size by canAccomodateInMemory.
     */
    private volatile int inMemoryBufferUsed;
    /**
     * Per-priority hint read by pop and getNumberOfUndeliveredMessages to skip priorities; set on
     * push and rollback, cleared on purge and when a counting pop finds the sub-queue without
     * deliverable messages.
     */
    private boolean[] hasDeliverable;
    /**
     * Monitor that push waits on between failed attempts.
     */
    private final Object waitLock = new Object();
    /**
     * Receivers by name, so createReceiver can hand back an existing one instead of building a
     * second.
     */
    private Hashtable receivers;
    private Vector expiryListeners = null;

    public GMSQueue(String qName, QGMSOpenQueueManager qm) throws PelvibexException
    {
        queueName = qName;
        queueManager = qm;
        priorityQueues = new IntMap();
        hasDeliverable = new boolean[QGMSIndex.PRIORITY_GROUPS];
        for(int i=0; i<=QGMSIndex.HIGH_PRIORITY; i++)
        {
            // Each sub-queue receives this queue as its owner, and the loop bound is inclusive, so
            // HIGH_PRIORITY itself gets a sub-queue.
            GMSPriorityQueue q = new GMSPriorityQueue(i,this);
            priorityQueues.put(i,q);
        }
        receivers = new Hashtable();
        expiryListeners = new Vector();
    }

    public long getTotalNumberOfGMSQueueFiles() throws PelvibexException {
        return 0;
    }

    /**
     * Sums only priorities flagged deliverable; a priority whose flag is false contributes zero
     * without its sub-queue being asked.
     */
    public long getNumberOfUndeliveredMessages() throws PelvibexException
    {
        checkStarted();
        long ret = 0;
        for(int i=QGMSIndex.HIGH_PRIORITY; i>=0; i--)
        {
            if(hasDeliverable[i])
            {
                GMSPriorityQueue p = (GMSPriorityQueue)priorityQueues.get(i);
                if(p==null)
                {
                    throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.pop.toBeFilled6", queueName, null);
                }
                ret += p.getNumberOfUndeliveredMessages();
            }
        }
        return ret;
    }

    /**
     * Unlike the undelivered count, this asks every sub-queue regardless of its deliverable flag.
     */
    public long getNumberOfUndeletedMessages() throws PelvibexException
    {
        checkStarted();
        long ret = 0;
        for(int i=QGMSIndex.HIGH_PRIORITY; i>=0; i--)
        {
                GMSPriorityQueue p = (GMSPriorityQueue)priorityQueues.get(i);
                if(p==null)
                {
                    throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.pop.toBeFilled6", queueName, null);
                }
                ret += p.getNumberOfUndeletedMessages();
        }
        return ret;
    }

    public String getQueueName()
    {
        return queueName;
    }

    public Enumeration getReceiverList()
    {
        return receivers.keys();
    }

    public IGMSQueueReceiver getReceiver(String name)
    {
        return (IGMSQueueReceiver)receivers.get(name);
    }

    public long getNDI(int priority)
    {
        return -1;
    }

    public long getLPI(int priority)
    {
        return -1;
    }

    public long getUndeliveredMsgCount(int priority)
    {
        return -1;
    }

    @Override
    public void _configure(IConfig config) throws PelvibexException {
        // Any config that is not a QueueConfig is rejected and the previously stored config stays
        // in place.
        if(!(config instanceof QueueConfig))
            throw new PelvibexException(GMSQueue.class, "INVALID_CONFIG");
        this.config = (QueueConfig)config;
    }

    @Override
    public void createService() throws PelvibexException
    {
        for(int i=0; i<=QGMSIndex.HIGH_PRIORITY; i++)
        {
            GMSPriorityQueue p = (GMSPriorityQueue)priorityQueues.get(i);
            p.create();
            // Seeds the flag from what the sub-queue holds right after create, so pop can reach
            // messages already present at startup.
            hasDeliverable[i] = p.containsDeliverableMessages();
        }
    }

    @Override
    public void destroyService()
    {
        // Tears down highest priority first and removes each sub-queue from the map, then clears
        // receivers and expiry listeners and tells the queue manager this queue name is closed.
        for(int i=QGMSIndex.HIGH_PRIORITY; i>=0; i--)
        {
            GMSPriorityQueue p = (GMSPriorityQueue)priorityQueues.get(i);
            p.destroy();
            priorityQueues.remove(i);
        }
        if(receivers!=null)    receivers.clear();
        queueManager.onQueueClose(queueName);
        expiryListeners.clear();
        receivers = null;
        queueManager = null;
        config = null;
    }

    public IGMSQueueReceiver createReceiver(String name, String selectorExp,long flag, int mode) throws PelvibexException
    {
        // The flag and mode arguments are ignored; this behaves exactly like the two-argument
        // form.
        return createReceiver(name, selectorExp);
    }

    public IGMSQueueReceiver createReceiver(String name, String selectorExp) throws PelvibexException
    {
        checkStarted();
        // A reused name returns the existing receiver unchanged, even if selectorExp differs from
        // the one it was created with.
        if(receivers.get(name)!=null)
            return (IGMSQueueReceiver)receivers.get(name);
        MessageSelector ms = null;
        // A null expression means no selector, so the receiver sees every message.
        if(selectorExp!=null)
        {
            try
            {
                ms = new MessageSelector(selectorExp);
            }
            catch(JMSException jmse)
            {
                throw new PelvibexException(GMSQueue.class, "INVALID_MESSAGE_SELECTOR", "GMSQueue.createReceiver.toBeFilled0", selectorExp);
            }
        }
        GMSQueueReceiver receiver = new GMSQueueReceiver(this,name, ms);
        // The receiver is resolved with this queue's resolver before create, so resolve must
        // already have been called on the queue.
        receiver.resolve(resolver);
        receiver.create();
        // Registered only after create succeeds, so a failed create leaves no entry under that
        // name.
        receivers.put(name,receiver);
        return receiver;
    }

    /**
     * Each call returns a new reader with its own cursor; readers are not tracked in receivers.
     */
    public IGMSQueueReader createReader(String selectorExp) throws PelvibexException
    {
        checkStarted();
        MessageSelector ms = null;
        if(selectorExp!=null)
        {
            try
            {
                ms = new MessageSelector(selectorExp);
            }
            catch(JMSException jmse)
            {
                throw new PelvibexException(GMSQueue.class, "INVALID_MESSAGE_SELECTOR", "GMSQueue.createReader.toBeFilled1", selectorExp);
            }
        }
        GMSQueueReader reader = new GMSQueueReader(ms,this);
        reader.resolve(resolver);
        reader.create();
        return reader;
    }

    public IGMSQueueBrowser createBrowser(String selectorExp) throws PelvibexException
    {
        checkStarted();
        MessageSelector ms = null;
        if (selectorExp != null)
        {
            try
            {
                ms = new MessageSelector(selectorExp);
            }
            catch (JMSException jmse)
            {
                throw new PelvibexException(GMSQueue.class, "INVALID_MESSAGE_SELECTOR","GMSQueue.createBrowser.toBeFilled2", selectorExp);
            }
        }
        // Unlike receivers and readers, a browser is created without being resolved and is not
        // registered here.
        GMSQueueBrowser browser = new GMSQueueBrowser(this, ms);
        browser.create();
        return browser;
    }

    public boolean push(ICommonMessage msg, int trxId) throws PelvibexException
    {
        checkStarted();
        int priority = msg.getPriority();

        // The message's own priority selects the sub-queue; a priority with no sub-queue raises
        // QUEUE_CLOSED.
        GMSPriorityQueue pqueue = (GMSPriorityQueue)priorityQueues.get(priority);
        if(pqueue==null)
        {
            throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.push.toBeFilled3", queueName, null);
        }

        // Tries up to getMaxPushAttempts times, waiting between refusals; returns false once
        // attempts run out, and at once if the configured count is zero.
        for(int i=0; i<config.getMaxPushAttempts(); i++)
        {
            if(pqueue.push(msg))
            {
                // Marks the priority so pop scans it on the next call.
                if(!hasDeliverable[priority])
                {
                    hasDeliverable[priority] = true;
                }
                return true;
            }
            else
            {
                try
                {
                    synchronized (waitLock)
                    {
                        // never wait past the message's expiration time
                        long wait = config.getWaitBetweenAttempts();
                        if (msg.getJMSExpiration() > 0)
                        {
                            // Example: a configured wait of 500 ms with expiry 200 ms away waits
                            // 200 ms; if the message has already expired, t is zero or negative,
                            // no wait happens and the next attempt follows immediately.
                            long t = msg.getJMSExpiration() - System.currentTimeMillis();
                            long waittime = (t > wait) ? wait : t;
                            if (waittime > 0)
                                waitLock.wait(waittime);
                        }
                        else
                            waitLock.wait(config.getWaitBetweenAttempts());
                    }
                }
                catch(InterruptedException ie)
                {
                    // An interrupt is only logged; the loop carries on with the next attempt.
                    logger.debug(GMSQueue.class, "debug.GMSQueue.push.toBeFilled0", queueName, ie);
                }
            }
        }
        return false;
    }

    /**
     * indices is the caller's cursor map keyed by priority; getCount is true for consuming reads,
     * letting deliverable flags be cleared, and false for browsing, leaving them untouched.
     */
    public ICommonMessage pop(IntMap indices, Vector selectors, boolean getCount) throws PelvibexException
    {
        checkStarted();
        // Highest priority first, so a matching message at priority 5 is returned before one at
        // priority 2 even if the latter was pushed earlier.
        for(int i=QGMSIndex.HIGH_PRIORITY; i>=0; i--)
        {
            if(hasDeliverable[i])
            {
                GMSPriorityQueue pqueue = (GMSPriorityQueue)priorityQueues.get(i);
                if(pqueue==null)
                {
                    throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.pop.toBeFilled6", queueName, null);
                }
                QGMSIndex index = (QGMSIndex)indices.get(i);
                // A priority with no cursor yet starts at position -1, and the new index is stored
                // back so the caller's map keeps it.
                if(index==null)
                {
                    index = new QGMSIndex(i, -1);
                    indices.put(i, index);
                }
                ICommonMessage msg = pqueue.pop(index,selectors,getCount);
                // Only counting pops clear the flag, so browsing never hides a priority from later
                // consumers.
                if(getCount)
                {
                    if(!pqueue.containsDeliverableMessages())
                        hasDeliverable[i] = false;
                }

                // A null from this priority falls through to the next lower one; null overall
                // means no matching message anywhere.
                if(msg!=null)
                {
                    return msg;
                }
            }
        }
        return null;
    }

    public void rollback(QGMSIndex index) throws PelvibexException
    {
        checkStarted();
        int priority = index.getPriority();

        GMSPriorityQueue pqueue = (GMSPriorityQueue)priorityQueues.get(priority);
        if(pqueue==null)
        {
            throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.rollback.toBeFilled10", queueName, null);
        }

        // The rolled-back message becomes available again, so the priority is flagged deliverable
        // for pop to revisit.
        pqueue.rollback(index.getIndex());
        if(!hasDeliverable[priority])
        {
            hasDeliverable[priority] = true;
        }
    }

    public void commit(QGMSIndex index) throws PelvibexException
    {
        checkStarted();
        int priority = index.getPriority();

        GMSPriorityQueue pqueue = (GMSPriorityQueue)priorityQueues.get(priority);
        if(pqueue==null)
        {
            throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.pop.toBeFilled6", queueName, null);
        }

        // Commit leaves the deliverable flag as it is.
        pqueue.commit(index);
    }

    public void purgeMessages() throws PelvibexException
    {
        checkStarted();
        for(int i=QGMSIndex.HIGH_PRIORITY; i>=0; i--)
        {
            GMSPriorityQueue pqueue = (GMSPriorityQueue)priorityQueues.get(i);
            if(pqueue==null)
            {
                throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.purge.toBeFilled12", queueName, null);
            }
            pqueue.purgeMessages();
            // Every flag is cleared because each sub-queue has just been purged.
            hasDeliverable[i] = false;
        }
    }

    public void close() throws PelvibexException
    {
        destroyService();
    }

    public void deleteExpiredMessage(int priority, long index, boolean msgRead) throws PelvibexException
    {
        checkStarted();
        GMSPriorityQueue pqueue = (GMSPriorityQueue)priorityQueues.get(priority);
        if(pqueue==null)
        {
            throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.pop.toBeFilled6", queueName, null);
        }

        // Wraps the priority and position into an index for the sub-queue; msgRead is passed
        // through unchanged.
        QGMSIndex qgmsindex = new QGMSIndex(priority, index);
        pqueue.deleteExpiredMessage(qgmsindex, msgRead);
    }

    public void showStatus(boolean verbose) throws PelvibexException
    {
        checkStarted();
        for(int i=QGMSIndex.HIGH_PRIORITY; i>=0; i--)
        {
            GMSPriorityQueue pqueue = (GMSPriorityQueue)priorityQueues.get(i);
            if(pqueue==null)
            {
                throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.pop.toBeFilled6", queueName, null);
            }
            pqueue.showStatus();
        }
    }

    public int deleteMessagesFromQueue( long start, long end, int priority) throws PelvibexException
    {
        checkStarted() ;
        GMSPriorityQueue pqueue = (GMSPriorityQueue)priorityQueues.get(priority);
        if(pqueue==null)
            throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.showStatus.toBeFilled10", queueName, null);

        // Deletes the start to end range within one priority only; the count returned comes from
        // the sub-queue.
        return pqueue.deleteMessagesFromQueue(start, end);
    }

    public void toStream(DataOutput stream, int protocolVersion) throws PelvibexException, IOException
    {
    }

    public void fromStream(DataInput stream, int protocolVersion) throws PelvibexException, IOException
    {
    }

    /**
     * Removes the sub-queues like destroyService but also clears and drops the priority map and
     * leaves receivers and expiry listeners in place.
     */
    public void destroyQueue() throws PelvibexException {
        for(int i=QGMSIndex.HIGH_PRIORITY; i>=0; i--)
        {
            GMSPriorityQueue p = (GMSPriorityQueue)priorityQueues.get(i);
            p.destroy();
            priorityQueues.remove(i);
        }
        priorityQueues.clear();
        priorityQueues = null;
        config = null;
        queueManager.onQueueClose(queueName);
    }

    /**
     *  called so that objects can get references to resolved resources of the
     *  service negotiated using the specified dependency resolver. The resolver
     *  is also passed on to every priority queue.
     *
     * @param resolverArg the dependency resolver used to resolve resources for the
     *                 service
     * @throws PelvibexException if the specified resolver is not an IQGMSDependencyResolver.
     */
    public void resolve(IDependencyResolver resolverArg) throws PelvibexException {
        if(resolverArg instanceof IQGMSDependencyResolver)
        {
            resolver = (IQGMSDependencyResolver) resolverArg;
            // The logger is taken here, and push's interrupt path and the listener methods use it,
            // so resolve has to come before them.
            logger = resolver.getLoggerQGMS();
            for(int i=0; i<=QGMSIndex.HIGH_PRIORITY; i++)
            {
                GMSPriorityQueue q = (GMSPriorityQueue)priorityQueues.get(i);
                q.resolve(resolverArg);
            }
        }
        else
            throw new PelvibexException("GMSQueue.INVALID_RESOLVER") ;
    }

    public long InMemoryBufferSize()
    {
        return inMemoryBufferUsed;
    }

    public synchronized void addExipryMessageListener(IExpiryMessageListener listener)
    {
        // Adding a listener that is already present does nothing, so each listener is called once
        // per expiry.
        if (!expiryListeners.contains(listener))
        {
            expiryListeners.add(listener);
            logger.trace(GMSQueue.class, "trace.GMSQueue.addExpiryMessageListener.toBeFilled0",  listener, queueName);
        }
    }

    public synchronized void removeExipryMessageListener(IExpiryMessageListener listener)
    {
        if (expiryListeners.contains(listener))
        {
            expiryListeners.remove(listener);
            logger.trace(GMSQueue.class, "trace.GMSQueue.removeExpiryMessageListener.toBeFilled0",  listener, queueName);
        }
    }

    /**
     * A listener that throws PelvibexException is logged, and the remaining listeners are still
     * called.
     */
    void invokeServerExpiryMessageListeners(ICommonMessage message)
    {
        Enumeration elements = expiryListeners.elements();
        while (elements.hasMoreElements())
        {
            IExpiryMessageListener res = (IExpiryMessageListener) elements.nextElement();
            try
            {
                res.onExpiry(message);
                // The trace is logged only after onExpiry returns normally.
                logger.trace(GMSQueue.class, "trace.GMSQueue.invokeServerMessageExpiryListener.toBeFilled1", queueName, message, res);
            }
            catch (PelvibexException le)
            {
                logger.error(GMSQueue.class, "error.GMSQueue.invokeServerMessageListeners.toBeFilled0", res, queueName, le.getMessage());
                logger.debug(le);
            }
        }
    }
    synchronized void incrementBufferSize(int size)
    {
        inMemoryBufferUsed += size;
    }

    synchronized void decrementBufferSize(int size)
    {
        inMemoryBufferUsed -= size;
    }

    boolean canAccomodateInMemory(int size)
    {
        // Strict less-than: with 900 used, size 100 and a limit of 1000, 1000 < 1000 is false and
        // the message does not fit.
        return (inMemoryBufferUsed + size < config.getInMemoryBufferSize());
    }

    void resetInMemoryBuffer()
    {
        // Sets the total to zero without consulting the sub-queues.
        inMemoryBufferUsed = 0;
    }

    boolean canAccomodateIfEmpty(int size)
    {
        // Compares the size with the whole limit and ignores current usage; a size equal to the
        // limit is rejected.
        return (size < config.getInMemoryBufferSize());
    }


    void onReceiverClose(String name)
    {
        // Drops the named entry so a later createReceiver with that name builds a fresh receiver.
        receivers.remove(name);
    }
}
