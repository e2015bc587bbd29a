/*
 * Keeps one priority sub-queue for each priority from 0 to HIGH_PRIORITY, stored in an IntMap
 * keyed by priority, and sends push, pop, commit, rollback and delete calls to the sub-queue that
 * matches the message's or index's priority. A parallel deliverable flag array lets pop and the
 * undelivered count skip priorities that hold nothing to deliver. Message operations lock the
 * in-memory buffer built by createService, so resolve (resolver and loggers) and _configure
 * (config) must run first. Receivers are tracked by name, and their count turns the buffer's
 * blocking interval on for the first receiver and to -1 after the last. close removes every
 * sub-queue, and calls that check the closed flag then throw QUEUE_CLOSED.
 */
package pelvibex.jms.gms.qgms.def5;

import com.pelvibex.fw.error.FrameWorkException;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.config.QueueConfig;
import pelvibex.jms.component.dependency.IDependencyResolvable;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.gms.GMSObject;
import pelvibex.jms.gms.IGMSConstants;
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

public class GMSQueue extends GMSObject implements IGMSQueue, IDependencyResolvable, LifeCycleErrorCodes, QGMSErrorCodes
{
	/**
	 * Set by _configure; createService sizes the in-memory buffer from it, and its blocking
	 * interval is applied when the first receiver is created.
	 */
	protected QueueConfig          m_config;
	/**
	 * Built in createService; its monitor serialises push, pop, commit, rollback, purge and range
	 * deletes across all priority sub-queues.
	 */
	ControlledQueueBuffer          m_inMemoryBuffer;
	private IQGMSDependencyResolver resolver;
	private IPelvibexLogger         logger;
	private IPelvibexLogger         popLogger;
	private IPelvibexLogger         browseLogger;
	private QGMSOpenQueueManager   queueManager;
	private String                 queueName;
	private IntMap                 priorityQueues;
	/**
	 * deliverable[p] is set by push and rollback, seeded from each sub-queue in createService,
	 * cleared by a consuming pop that empties the sub-queue, and cleared for all priorities by
	 * purgeMessages and close.
	 */
	private boolean[]              deliverable;
	private boolean                closed           = false;
	/**
	 * Live receiver count: going from 0 to 1 applies the configured blocking interval, and
	 * returning to 0 sets it to -1.
	 */
	private int                    receiverCount    = 0;
	/**
	 * Maps receiver name to GMSQueueReceiver; createReceiver hands back the existing entry for a
	 * repeated name.
	 */
	private Hashtable              receivers;
	private Vector<IExpiryMessageListener> expiryListeners = null;

	/**
	 * Builds HIGH_PRIORITY+1 sub-queues named "QGMS.<queue>.<priority>", e.g. queue "orders" at
	 * priority 4 gives "QGMS.orders.4"; every deliverable flag starts false.
	 */
	public GMSQueue(String queueName, QGMSOpenQueueManager queueManager) throws PelvibexException
	{
		this.queueName = queueName;
		this.queueManager = queueManager;
		priorityQueues = new IntMap();
		deliverable = new boolean[QGMSIndex.PRIORITY_GROUPS];
		for(int i=0; i<=QGMSIndex.HIGH_PRIORITY; i++)
		{
			String name = "QGMS."+this.queueName+"."+i;
			GMSPriorityQueue pq = new GMSPriorityQueue(i,this,name);
			priorityQueues.put(i, pq);
		}
		receivers = new Hashtable();
		expiryListeners = new Vector<IExpiryMessageListener>();
	}

	/**
	 * Passes both replication indexes to every sub-queue, highest priority first; once close has
	 * removed the sub-queues this throws QUEUE_CLOSED.
	 */
	public void GMSQConfigure(int parentMessageReplicationFirstIndex, int parentMessageReplicationSecondIndex)
	throws PelvibexException{
		for(int i=QGMSIndex.HIGH_PRIORITY; i>=0; i--)
		{
			GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(i);

			if(pq==null)
			{
				throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.getNumberOfUndeletedMessages.toBeFilled10", queueName);
			}
			pq.GMSPQConfigure(parentMessageReplicationFirstIndex, parentMessageReplicationSecondIndex);
		}
	}

	/**
	 * Sums only priorities whose deliverable flag is set, so a priority flagged false adds zero
	 * whatever its sub-queue holds.
	 */
	public long getNumberOfUndeliveredMessages()
	throws PelvibexException
	{
		if(closed)
			throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");

		long i=0;
		for(int p=QGMSIndex.HIGH_PRIORITY;p>=0;p--)
		{
			if(deliverable[p])
			{
				GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(p);
				if(pq==null)
				{
					throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.getNumberOfUndeletedMessages.toBeFilled10", queueName);
				}
				i+=pq.getNumberOfUndeliveredMessages();
			}
		}
		return i;
	}

	/**
	 * Unlike the undelivered count, this sums every priority regardless of its deliverable flag.
	 */
	public long getNumberOfUndeletedMessages()
	throws PelvibexException
	{
	    checkStarted();
		if(closed)
			throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");

		long i=0;
		for(int p=QGMSIndex.HIGH_PRIORITY;p>=0;p--)
		{
				GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(p);
				if(pq==null)
				{
					throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.getNumberOfUndeletedMessages.toBeFilled10", queueName, null);
				}
				i+=pq.getNumberOfUndeletedMessages();
		}
		return i;
	}

	/**
	 * returns the name of the queue
	 * @return queueName
	 */
	public String getQueueName()
	{
		return queueName;
	}

	/**
	 * returns the list of receivers on the queue
	 * @return Enumeration
	 */
	public Enumeration getReceiverList()
	{
		return receivers.keys();
	}

	/**
	 * returns the receiver for the specified receiverID
	 * @param receiverID string containing the Id
	 * @return IGMSQueueReceiver
	 */
	public IGMSQueueReceiver getReceiver(String receiverID)
	{
		return (IGMSQueueReceiver)receivers.get(receiverID);
	}
	
	/**
	 * gets the next deliverable index for the priority
	 * @param priority
	 * @return long 	
	 */
	public long getNDI(int priority){
		GMSPriorityQueue pq =null;
		pq = (GMSPriorityQueue) priorityQueues.get(priority);
		if(pq == null)
			return -1;
		return pq.getNDI();
	}
	
	/**
	 * Returns -1 when no sub-queue is registered for the priority.
	 */
	public long getLPI(int priority) {
		GMSPriorityQueue pq =null;
		pq = (GMSPriorityQueue) priorityQueues.get(priority);
		if(pq == null)
			return -1;
		return pq.getLPI();
		
	}
	/**
	 * Returns -1 when no sub-queue is registered for the priority.
	 */
	public long getUndeliveredMsgCount(int priority) {
		GMSPriorityQueue pq =null;
		pq = (GMSPriorityQueue) priorityQueues.get(priority);
		if(pq == null)
			return -1;
		return pq.getUndeliveredMsgCount();
	}

	/**
	 * Needs the sub-queues built by the constructor; each one receives the same QueueConfig.
	 */
	public void _configure(IConfig config)
	throws PelvibexException
	{
		if(!(config instanceof QueueConfig))
			throw new PelvibexException(GMSQueue.class, "INVALID_CONFIG");

		m_config = (QueueConfig)config;
		for(int i=0; i<=QGMSIndex.HIGH_PRIORITY; i++)
		{
			GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(i);
			pq.configure(m_config);
		}
	}

	public synchronized void createService() throws PelvibexException
	{
		// Reads m_config, so _configure must already have run.
		m_inMemoryBuffer = new ControlledQueueBuffer(m_config);
		if(logger!=null)
			m_inMemoryBuffer.setLoggerQgms(logger);

		for(int i=0; i<=QGMSIndex.HIGH_PRIORITY; i++)
		{
			GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(i);
			// Seeds each flag from what the sub-queue holds after create, so messages already
			// present are seen by pop without a new push.
			pq.create();deliverable[i] = pq.containsDeliverableMessages();
		}
		try
		{
			// Registers the queue in the resolver's object manager; destroyService and
			// destroyQueue remove it again.
			resolver.getObjectManager().put(this,IGMSConstants.QUEUE_OBJECT);
		}
		catch(FrameWorkException fwe)
		{
			throw new PelvibexException(fwe);
		}
	}

	/**
	 * Adds up each sub-queue's persistent file count, lowest priority first.
	 */
	public long getTotalNumberOfGMSQueueFiles()
	throws PelvibexException
	{
		checkStarted();
		if(closed)
			throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");

		long qfile = 0;
		for(int p=0 ; p<=QGMSIndex.HIGH_PRIORITY ; p++)
		{
			GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(p);
			if(pq==null)
				throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.getNumberOfUndeletedMessages.toBeFilled10", queueName, null);
			qfile += pq.getNumberOfPersistentFiles();
		}
		return qfile;

	}

	/**
	 * Errors from close are logged rather than rethrown, and the finally block removes the queue
	 * from the object manager even when close fails.
	 */
	public synchronized void destroyService()
	{
		try
		{
			close();
		}
		catch(PelvibexException fe)
		{
			logger.error(fe.getMessage());
			logger.debug(fe);
		}
		finally
		{
			resolver.getObjectManager().remove(this,IGMSConstants.QUEUE_OBJECT);
		}
	}

	/**
	 * creates a receiver on the queue and restores its last index and priority
	 * @param receiverName
	 * @param selector
	 * @param lastIndex
	 * @param priority
	 * @return IGMSQueueReceiver
	 * @throws PelvibexException
	 */
	public IGMSQueueReceiver createReceiver(String receiverName, String selector, long lastIndex, int priority) throws PelvibexException
	{
		// If the name already exists, the existing receiver is returned and still gets the
		// restored index and priority.
		GMSQueueReceiver receiver = (GMSQueueReceiver) createReceiver(receiverName, selector);
		receiver.handleReceiverRecreation(lastIndex, priority);
		return receiver;
	}
	
	/**
	 * creates a receiver on the queue, or returns the existing one with the same name
	 * @param receiverName
	 * @param selector
	 * @return IGMSQueueReceiver
	 * @throws PelvibexException
	 */
	public synchronized IGMSQueueReceiver createReceiver(String receiverName, String selector)
	throws PelvibexException
	{
		// Synchronized so the receiver map and count change together.
		checkStarted();
		logger.info(GMSQueue.class, "trace.GMSQueue.createReceiver.toBeFilled0", queueName, selector);
		if(closed)
			throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
		// A repeated name returns the existing receiver, and the new selector argument is not
		// parsed or applied.
		if(receivers.get(receiverName)!=null){
			return (IGMSQueueReceiver)receivers.get(receiverName);
		}
		MessageSelector selector_o = null;

		if(selector != null)
		{
			try
			{
				selector_o = new MessageSelector(selector);
			}
			catch(JMSException jmse)
			{
				throw new PelvibexException(GMSQueue.class, "INVALID_MESSAGE_SELECTOR", "GMSQueue.createReceiver.toBeFilled0", selector);
			}
		}
		// Incremented before the receiver is built, so the first receiver switches the buffer's
		// blocking interval on.
		receiverCount++;
		if(receiverCount==1)
		{
			m_inMemoryBuffer.setBlockingInterval(m_config.getInMemoryBlockingInterval());
		}
		
		GMSQueueReceiver qReceiver = new GMSQueueReceiver(this, receiverName, selector_o);
		// If resolve or create throws, the finally block undoes the increment (resetting blocking
		// to -1 if the count is back to 0), and the exception propagates without registering the
		// receiver.
		boolean created = false;
		try
		{
			qReceiver.resolve(resolver);
			qReceiver.create();
			created = true;
		}
		finally
		{
			if(!created)
				decrementQueueReceiveCount();
		}
		
		receivers.put(receiverName, qReceiver);
		return (IGMSQueueReceiver) qReceiver;
	}

	/**
	 * creates a new GMSQueueReader.
	 * @param selectorString the selector to be used
	 * @return new IGMSQueueReader instance
	 * @throws PelvibexException if an error occurs while creating the reader.
	 */
	public IGMSQueueReader createReader(String selectorString) throws PelvibexException
	{
	    // Readers are resolved, created and started here, but are neither counted nor kept in the
	    // receiver map.
	    checkStarted();
		if(closed)
			throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");

		MessageSelector selector = null;

		if(selectorString != null)
		{
			try
			{
				selector = new MessageSelector(selectorString);
			}
			catch(JMSException jmse)
			{
				throw new PelvibexException(GMSQueue.class, "INVALID_MESSAGE_SELECTOR", "GMSQueue.createReader.toBeFilled1", selectorString);
			}
		}
		GMSQueueReader reader = new GMSQueueReader(selector, this);
		reader.resolve(resolver);
        reader.create();
        reader.start();
		return reader;
	}


	/**
	 * creates a browser on the queue
	 * @param selector
	 * @return IGMSQueueBrowser
	 * @throws PelvibexException
	 */

	public IGMSQueueBrowser createBrowser(String selector)
	throws PelvibexException
    {
        // The browser is returned without being resolved, counted or registered; it reads through
        // pop with consume false.
        checkStarted();
        logger.info(GMSQueue.class, "trace.GMSQueue.createReceiver.toBeFilled0", queueName, selector);
		if(closed)
			throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
		MessageSelector selector_o = null;

		if(selector != null)
		{
			try
			{
				selector_o = new MessageSelector(selector);
			}
			catch(JMSException jmse)
			{
				throw new PelvibexException(GMSQueue.class, "INVALID_MESSAGE_SELECTOR", "GMSQueue.createBrowser.toBeFilled2", selector);
			}
		}
		return new GMSQueueBrowser(this, selector_o);

	}

	public boolean push(ICommonMessage message, int index)
	throws PelvibexException
	{
	    checkStarted();
		if(closed)
			throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
		// Chooses the sub-queue from the message's own priority and flags that priority
		// deliverable so pop will scan it.
		synchronized(m_inMemoryBuffer)
		{
			int priority = message.getPriority();
			GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(priority);
			if(pq==null)
				throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.push.toBeFilled3", queueName, null);
			pq.push(message);
			if(!deliverable[priority])
				deliverable[priority] = true;
		}
		return true;
	}
	
	/**
	 * priorityMap is the caller's cursor per priority and is updated in place; consume true
	 * removes messages, false only browses.
	 */
	public ICommonMessage pop(IntMap priorityMap, Vector selectors, boolean consume) throws PelvibexException 
	{
	    checkStarted();
		logger.trace(GMSQueue.class,"trace.GMSQueue.pop.toBeFilled4", getQueueName(), Thread.currentThread());
		if(closed)
			throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
			
		synchronized(m_inMemoryBuffer)
		{
			// Scans flagged priorities from highest to lowest and returns the first message found,
			// so higher priorities always drain first.
			for(int i=QGMSIndex.HIGH_PRIORITY; i>=0; i--)
			{
				if(deliverable[i])
				{
					logger.trace(GMSQueue.class,"trace.GMSQueue.pop.toBeFilled5", new Integer(i));
					GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(i);
					
					if(pq==null)
						throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.pop.toBeFilled6", queueName, null);
					
					// A priority with no cursor yet starts at index -1.
					QGMSIndex index = (QGMSIndex) priorityMap.get(i);
					if(index == null)
					{
						index = new QGMSIndex(i,-1);
						priorityMap.put(i, index);
					}

					logger.trace(GMSQueue.class,"trace.GMSQueue.pop.toBeFilled7", new Integer(i), index);
					
					if(consume)
						popLogger.trace(GMSQueue.class,"GMSQueue.GMSQ_POP_QUEUE_START", new Integer(i), queueName);
					
					else
						browseLogger.trace(GMSQueue.class,"GMSQueue.GMSQ_BROWSE_QUEUE_START", new Integer(i), queueName);
					
					MessageContainer container = pq.pop(index, selectors, consume);

					if(container!=null)
					{
						logger.trace(GMSQueue.class,"trace.GMSQueue.pop.toBeFilled8",container);
						// Only a consuming pop clears the flag; browsing leaves it as is.
						if(consume && !pq.containsDeliverableMessages())
							deliverable[i] = false;
						// The returned index replaces the cursor so the next call resumes after
						// it, even when the container holds no message; in that case the scan
						// continues to the next lower flagged priority.
						QGMSIndex nextIndex = container.index;
						if(nextIndex!=null)
						{
							priorityMap.remove(i);
							priorityMap.put(i, nextIndex);
						}
					
						if(container.msg != null)
						{
							logger.trace(GMSQueue.class,"trace.GMSQueue.pop.toBeFilled9",new Long(container.msg.getGMSIndex()), new Integer(container.msg.getPriority()), queueName);
							return container.msg;
						}
					}				
				}
			}
			// Returns null when no flagged priority yields a message.
			return null;
		}
	}

	public void  rollback(QGMSIndex index)
	throws PelvibexException
	{
	    checkStarted();
		if(closed)
			throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
		
		// Gives the message at the index back to its sub-queue and re-flags the priority so pop
		// can deliver it again.
		synchronized(m_inMemoryBuffer)
		{
			int priority = index.getPriority();
			GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(priority);
			if(pq==null)
				throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.rollback.toBeFilled10", queueName, null);
			pq.rollback(index.getIndex());
			if(!deliverable[priority])
				deliverable[priority] = true;
		}
	}

	public void commit(QGMSIndex index)
	throws PelvibexException
	{
	    checkStarted();
		if(closed)
			throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
		// Commit leaves the deliverable flag unchanged.
		synchronized(m_inMemoryBuffer)
		{
			int priority = index.getPriority();
			GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(priority);
			if(pq==null)
				throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.commit.toBeFilled10", queueName, null);
			pq.commit(index);
		}
	}

	public void purgeMessages()
	throws PelvibexException
	{
	    checkStarted();
		if(closed)
			throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
		// Empties every sub-queue and clears every flag under the buffer lock.
		synchronized(m_inMemoryBuffer)
		{
			for(int p=QGMSIndex.HIGH_PRIORITY;p>=0;p--)
			{
				GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(p);
				if(pq==null)
					throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.purgeMessages.toBeFilled10", queueName, null);
				pq.purgeMessages();
				deliverable[p] = false;
			}
		}
	}

	public void close() throws PelvibexException
	{
		// Repeated calls return at once; the flag is set only after all cleanup and the manager
		// notification.
		if(closed)
			return;

		// Removing each sub-queue makes later priority lookups return null, which is why other
		// methods report QUEUE_CLOSED on a missing sub-queue.
		for(int p=QGMSIndex.HIGH_PRIORITY;p>=0;p--)
		{
			GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(p);
			if(pq!=null)pq.close();
			priorityQueues.remove(p);
			deliverable[p] = false;
		}

		// Receivers and expiry listeners are dropped from the collections without being closed
		// here.
		receivers.clear();
		expiryListeners.clear();
		queueManager.onQueueClose(queueName); 
		closed = true;
	}
	
	/**
	 * Has no closed-flag check, but a missing sub-queue throws QUEUE_CLOSED; returns the
	 * sub-queue's result, which the browser uses to decide whether to refresh counts.
	 */
	public boolean deleteExpiredMessage(int priority, long messageIndex, boolean consume)
		throws PelvibexException 
	{
		GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(priority);
		if(pq==null)
			throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.deleteExpiredMessage.toBeFilled10", queueName, null);
		
		int returnValue = 0;
		synchronized(m_inMemoryBuffer)
		{
			QGMSIndex idx = new QGMSIndex(priority, messageIndex);
			return pq.deleteMessage(idx, consume);
		}		
	}

	public void showStatus(boolean detail)
	throws PelvibexException
	{
		System.out.println("\n\n===================================== "+queueName+" ==========================");
		// Prints a banner around the status of the priority-4 sub-queue.
		GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(4);
		if(pq!=null)pq.showStatus(detail);
		System.out.println("============================================================================== \n\n");
	}

	/**
	 * Deletes an inclusive range, e.g. 10 to 12 covers indexes 10, 11 and 12, from both the
	 * sub-queue and the in-memory buffer under the buffer lock; the sub-queue's count is returned
	 * and the buffer's count is only logged.
	 */
	public int deleteMessagesFromQueue(long start_incl, long end_incl, int priority)
	throws PelvibexException
	{

	    if(closed)
		throw new PelvibexException(GMSQueue.class,"QUEUE_CLOSED");
		

	synchronized(m_inMemoryBuffer)
	{	
	    GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(priority);
            int returnValue = 0;
            int delCount = 0;
            if(pq == null)
	    {
				throw new PelvibexException(GMSQueue.class,"QUEUE_CLOSED","GMSQueue.showStatus.toBeFilled10", queueName, null);
	    }
			returnValue = pq.deleteMessagesOnQueue(start_incl, end_incl);
			delCount = m_inMemoryBuffer.deleteMessgesInRange(priority, start_incl, end_incl);
			
			logger.trace(GMSQueue.class, "trace.GMSQueue.deleteMessageFromQueue.toBeFilled0",  new Integer(delCount));
		return returnValue;
	}

	}

	/**
	 * Disposes the queue completely.
	 */
	public synchronized void destroyQueue()
	{
		for(int p=QGMSIndex.HIGH_PRIORITY;p>=0;p--)
		{
			GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(p);
			if(pq!=null)
			{
				pq.destroy();
				priorityQueues.remove(p);
			}
		}
		if(priorityQueues!=null)
		{
			priorityQueues.clear();
			priorityQueues = null;
		}
		m_config = null;
		m_inMemoryBuffer = null;
		resolver.getObjectManager().remove(this,IGMSConstants.QUEUE_OBJECT);
		queueManager.onQueueClose(queueName);
	}

	/**
	 * Writes one slot per priority from 0 upward: -1 for a missing sub-queue, otherwise the
	 * priority followed by that sub-queue's own data; fromStream reads the same layout.
	 */
	public void toStream(DataOutput os, int mode)
	throws PelvibexException, IOException
	{
		for(int p=0; p<=QGMSIndex.HIGH_PRIORITY; p++)
		{
			GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(p);
			if(pq==null)
				os.writeInt(-1);
			else
			{
				os.writeInt(p);
				pq.toStream(os, mode);
			}
		}
	}

	/**
	 * Reads HIGH_PRIORITY+1 slot markers; -1 skips a slot, and any other value feeds that
	 * priority's sub-queue, building a new one if none is registered.
	 */
	public void fromStream(DataInput is, int mode) throws PelvibexException, IOException
	{
		for(int i=0; i<=QGMSIndex.HIGH_PRIORITY; i++)
		{
			int p = is.readInt();
			if(p!=-1)
			{
				GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(p);
				if(pq==null)
				{
					String name = "QGMS."+queueName+"."+p;
					pq = new GMSPriorityQueue(p,this,name);
				}

				pq.fromStream(is, mode);
			}
		}
	}
	/**
	 * Must run before createService and createReceiver, which use the resolver and logger it sets;
	 * each sub-queue also gets the resolver.
	 */
	public void resolve(IDependencyResolver resolver) throws PelvibexException
	{
		if(!(resolver instanceof IQGMSDependencyResolver))
			throw new PelvibexException("Invalid resolver");
		this.resolver = (IQGMSDependencyResolver)resolver;
		logger = this.resolver.getLoggerQGMS();
		popLogger = this.resolver.getLoggerFactory().getLogger("Pelvibex.FMQ.Services.Queues.Pop");
		browseLogger = this.resolver.getLoggerFactory().getLogger("Pelvibex.FMQ.Services.Queues.Browse");
		for(int i =0; i<=QGMSIndex.HIGH_PRIORITY; i++)
			((GMSPriorityQueue)priorityQueues.get(i)).resolve(resolver);
	}
	
	public long InMemoryBufferSize()
	{
		return m_inMemoryBuffer.getInMemoryBufferSize();
	}

	public void setGMSQInMemoryBlockingInterval(long value){
		m_inMemoryBuffer.setBlockingInterval(value);
	}

	/**
	 * Adds an expiry message listener to the queue.
	 */
	public synchronized void addExipryMessageListener(IExpiryMessageListener listener) {
		if(!expiryListeners.contains(listener)){
			expiryListeners.add(listener);
			logger.trace(GMSQueue.class, "trace.GMSQueue.addExpiryMessageListener.toBeFilled0", listener, queueName);
		}
	}

	/**
	 * Removes an expiry message listener from the queue.
	 */
	public synchronized void removeExipryMessageListener(IExpiryMessageListener listener) {
		if(expiryListeners.contains(listener)){
			expiryListeners.remove(listener);
			logger.trace(GMSQueue.class, "trace.GMSQueue.removeExpiryMessageListener.toBeFilled0", listener, queueName);	
		}
	}
	
	/**
	 * called to invoke all the server
	 * message expiry listeners.
	 */
	void invokeServerExpiryMessageListeners(ICommonMessage message){
		// Calls listeners in the order they were added; a PelvibexException from one is logged and
		// the rest are still called.
		Enumeration listeners = expiryListeners.elements();
		while(listeners.hasMoreElements()){
			IExpiryMessageListener msgListener = (IExpiryMessageListener) listeners.nextElement();
			try{
				msgListener.onExpiry(message);
				logger.trace(GMSQueue.class, "trace.GMSQueue.invokeServerMessageExpiryListener.toBeFilled1", queueName, message, msgListener);
			}
			catch(PelvibexException fe){
				logger.error(GMSQueue.class, "error.GMSQueue.invokeServerMessageListeners.toBeFilled0", msgListener, queueName, fe.getMessage());
				logger.debug(fe);
			}				
		}
	}

	/**
	 * Updates the number of undelivered messages for the specified priority
	 * @param priority
	 * @throws PelvibexException If the operation fails
	 */
	void updateNumberOfUndeliveredMessages(int priority) throws PelvibexException{
		GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(priority);
		if(pq==null)
			throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.updateNumberOfUndeliveredMessages.toBeFilled10", queueName, null);
		pq.updateNumberOfUndeliveredMessages();
	}

	/**
	 * Called on receiver close
	 */
	synchronized void decrementQueueReceiveCount() {
		receiverCount--;
		if(receiverCount==0){
			m_inMemoryBuffer.setBlockingInterval(-1);
		}
	}	

	/**
	 * Called when a receiver closes; removes it by id and lowers the receiver count.
	 */
	void onReceiverClose(String id){
		receivers.remove(id);
		decrementQueueReceiveCount();
	}
}
