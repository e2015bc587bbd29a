package pelvibex.jms.gms.qgms.def3;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.config.QueueConfig;
import pelvibex.jms.component.dependency.IDependencyResolvable;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.db.ICache;
import pelvibex.jms.db.ICacheTable;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.selectors.ISelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;
import pelvibex.jms.services.ISerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A single priority level of a GMS queue, backed by a cache table.
 */
class GMSPriorityQueue implements ISerializable, IDependencyResolvable,
		QGMSErrorCodes
{
	/**
	 * Status byte kept both in the table row's user-defined status and in element 0 of the
	 * in-memory buffer entry; a row starts UNDELIVERED and is set to DELIVERED when a pop takes
	 * it.
	 */
	static final byte UNDELIVERED = 0;
	static final byte DELIVERED = 1;

	private IPelvibexLogger logger;

	private GMSQueue queue; // pointer to container

	private ICache cache;

	private String tableName;

	private int initialRowCount = 256;

	private int rowIncrement = 256;



	private QueueConfig queueConfig;

	// buffer of rolled back message indexes
	private RolledBackMessageBuffer rolledBackBuffer = new RolledBackMessageBuffer();

	// the priority level served by this queue
	private int priority;

	// the cacheTable for this level; null until the table is opened or created
	private ICacheTable cacheTable;

	// true if this table is open, false otherwise.
	private boolean tableOpen;

	// true if table name mentioned exists, false otherwise.
	private boolean tableExists;

	// holds the index of the last message in this queue
	private volatile long lastRowIndex;

	// holds the index of the next message which can be delivered as a part of a
	// pop operation
	private volatile long nextDeliverableIndex;

	// holds the boundary of messages delived before
	private long deliveredBoundary;

	// holds the indexes of messages delivered before the boundary
	private Hashtable deliveredIndexes;

	/**
	 * Indexes that a rolled-back read must not hand out again; rollback and commit remove their
	 * entry, and readMessage returns null for an index found here when modify is true.
	 */
	private Hashtable inFlightIndexes;

	// true once the queue has been closed
	private boolean closed = false;


	/**
	 * When true, a read error on one index is logged and that index is skipped, unless the table
	 * was closed meanwhile, in which case the error is always rethrown.
	 */
	private boolean continueOnError = true;

	// stores the number of undelivered messages
	private volatile long undeliveredCount;


	/** Constructs the queue for one priority level. */
	public GMSPriorityQueue(int priority, GMSQueue container, String tableName)
			throws PelvibexException
	{
		this.priority = priority;
		queue = container;
		this.tableName = tableName;
		
		deliveredIndexes = new Hashtable();
		inFlightIndexes = new Hashtable();
		tableOpen = false;
	}

	
	/** This is used to set the default settings of the queue. */
	public void GMSPQConfigure(int rowIncrement, int initialRowCount)
			throws PelvibexException
	{

		this.rowIncrement = rowIncrement;
		this.initialRowCount = initialRowCount;
	}

	/**
	 * create() reads the exclusive flag from this config when the table exists, so configure must
	 * run before create.
	 */
	public void configure(QueueConfig queueConfig)
	{
		this.queueConfig = queueConfig;
	}

	/**
	 * Initializes the queue, reading its indexes from the existing table if
	 * there is one.
	 * 
	 * @exception PelvibexException
	 *                if error occurs while reading the existing table.
	 */
	public void create() throws PelvibexException
	{
		rolledBackBuffer.create();
		
		if (!cache.isTableExisting(tableName))
		{
			tableExists = false;
			lastRowIndex = -1;
			// With no table, lastRowIndex is -1 and nextDeliverableIndex 0, so
			// containsDeliverableMessages is false and no index counts as delivered before a
			// restart until the first push.
			deliveredBoundary = lastRowIndex;
			nextDeliverableIndex = 0;
			undeliveredCount = 0;
		} else
		{
			// else table exists. Retrieve attributes.
			tableExists = true;
			// The table is opened only to read its indexes and is closed again with tableOpen left
			// false, so the next operation reopens it lazily.
			cacheTable = cache.openTable(tableName,Boolean.valueOf(queueConfig.getExclusive().trim()));
			lastRowIndex = cacheTable.getLastRowIndex();
			// Every existing row lies inside the boundary, so rows already DELIVERED before this
			// start are offered again as redeliveries instead of being skipped.
			deliveredBoundary = lastRowIndex;
			nextDeliverableIndex = cacheTable.getFirstRowIndex();
			// Counts every row not yet deleted, so delivered but uncommitted rows are included.
			undeliveredCount = cacheTable.getUndeletedRowCount();
			cacheTable.close();
			logger.trace(GMSPriorityQueue.class,
					"trace.GMSPriorityQueue.create.toBeFilled0", tableName,
					new Long(lastRowIndex), new Long(nextDeliverableIndex));
		}
	}

	/**
	 * Destroys the queue: closes it and deletes its table if it exists.
	 * Errors are logged, not thrown.
	 */
	public void destroy()
	{
			try
			{
				rolledBackBuffer.destroy();
				close();
				
			if (tableExists)
			   cacheTable.delete();
			} catch (PelvibexException e)
			{
				logger.warn(GMSPriorityQueue.class,"Error_while_deleting", e.getMessage());
				logger.debug(e);
			}

		this.cacheTable = null;
		
		tableOpen = false;
	}

	
	public boolean deleteExpiredMessage(QGMSIndex expiredMsgIndex,
			boolean needsModification) throws PelvibexException
	{
		long indexZeroBased =  expiredMsgIndex.getIndex();
		if (cacheTable.isRowDeleted(indexZeroBased))
			return false;
		cacheTable.deleteRange(indexZeroBased, indexZeroBased);
		queue.inMemoryBuffer.remove(priority, expiredMsgIndex.getIndex());
		rolledBackBuffer.remove(indexZeroBased);
		// The pointer only moves when the deleted row is the next deliverable one; passing false
		// leaves it for the caller to move.
		if ((nextDeliverableIndex == indexZeroBased) && (needsModification))
			modifyNextDeliverableIndex();
		logger.trace(GMSPriorityQueue.class,
				"trace.GMSPriorityQueue.deleteExpiredMessage.toBeFilled23",
				new Long(indexZeroBased));

		return true;
	}

	public void showStatus() throws PelvibexException
	{
		System.out.println("Showing status for priority " + priority);
		// Index -1 makes the search start at nextDeliverableIndex; isRemoved false marks nothing
		// delivered and the result is discarded.
		pop(new QGMSIndex(priority, - 1), null, false);
	}

	public int deleteMessagesOnQueue(long startIndex, long endIndex)
			throws PelvibexException
	{
		if (!tableOpen)
		{
			if (closed)
				throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");
			this.cacheTable = cache.openTable(tableName,true);
			tableOpen = true;
		}
		int deleted = (int) cacheTable.deleteRange(startIndex, endIndex);
		logger.trace(GMSPriorityQueue.class,
				"trace.GMSPriorityQueue.deleteMessageOnQueue.toBeFilled0",
				new Integer(deleted));
		return deleted;
	}

	/**
	 * Field order is boundary, delivered indexes, rolled-back indexes, in-flight indexes, each
	 * list preceded by its int size; fromStream reads in the same order.
	 */
	public void toStream(DataOutput os, int i) throws PelvibexException
	{
		try
		{
			// output deliveredBoundary
			os.writeLong(deliveredBoundary);
			// output deliverdIndexes size
			os.writeInt(deliveredIndexes.size());
			Long lg;
			Enumeration e = deliveredIndexes.keys();
			while (e.hasMoreElements())
			{
				lg = (Long) e.nextElement();
				os.writeLong(lg.longValue());
			}

			// output rolledBackBuffer size
			os.writeInt(rolledBackBuffer.getSize());
			Long rbvalue;
			Enumeration f = rolledBackBuffer.elements();
			while (f.hasMoreElements())
			{
				rbvalue = (Long) f.nextElement();
				os.writeLong(rbvalue.longValue());
			}

			// output inFlightIndexes size
			os.writeInt(inFlightIndexes.size());
			Long g;
			Enumeration h = inFlightIndexes.keys();
			while (h.hasMoreElements())
			{
				g = (Long) h.nextElement();
				os.writeLong(g.longValue());
			}
		} catch (IOException ioe)
		{
			throw new PelvibexException(
					"Exception_occured_while_writing_data_on_in-memory_writer",
					ioe);
		}
	}

	/**
	 * Entries read here are added to the existing tables and buffer; nothing is cleared first.
	 */
	public void fromStream(DataInput is, int i) throws PelvibexException
	{
		try
		{
			// input deliveredBoundary
			deliveredBoundary = is.readLong();

			// input deliveredMsgIndex size
			int a = is.readInt();
			Long l;
			for (int j = 0; j < a; j++)
			{
				long al = is.readLong();
				l = new Long(al);
				deliveredIndexes.put(l, Boolean.TRUE);
			}

			// input rolledbackbuffer
			int b = is.readInt();
			for (int k = 0; k < b; k++)
			{
				long bl = is.readLong();
				rolledBackBuffer.push(bl);
			}

			// input inflightIndexes
			int c = is.readInt();
			Long n;
			for (int m1 = 0; m1 < c; m1++)
			{
				long cl = is.readLong();
				n = new Long(cl);
				inFlightIndexes.put(n, Boolean.TRUE);
			}
		} catch (IOException ioe)
		{
			throw new PelvibexException(
					"Exception_occured_while_reading_in-memory_structures_from_stream",
					ioe);
		}
	}

	public void resolve(IDependencyResolver d) throws PelvibexException
	{
		// This sets the logger and cache that create and every table operation use, so it must run
		// before create.
		if (!(d instanceof IQGMSDependencyResolver))
			throw new PelvibexException("GMSPriorityQueue.INVALID_RESOLVER");

		IQGMSDependencyResolver idr = (IQGMSDependencyResolver) d;
		this.logger = idr.getLoggerQGMS();
		
		cache = idr.getCache();
		rolledBackBuffer.setLogger(idr.getLoggerFactory());
	}


	/*** PRIORITY QUEUE METHODS ***/

	/**
	 * Returns the number of undelivered messages on this queue, including
	 * rolled back ones.
	 * <p>
	 * No locks are acquired in the process.
	 * 
	 * 
	 * @return number of undelivered messages, never below 0.
	 */
	long getNumberOfUndeliveredMessages() throws PelvibexException
	{

		// The undelivered count is decremented without a floor and can fall below zero, so the sum
		// is clamped at 0.
		long n = undeliveredCount + rolledBackBuffer.getSize();
		if (n < 0)
			n = 0;
		return n;
	}

	long getNumberOfUndeletedMessages() throws PelvibexException
	{

		if (!tableExists)
			return 0;

		if (!tableOpen)
		{
			if (closed)
				throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");
			this.cacheTable = cache.openTable(tableName,true);
			tableOpen = true;
		}
		return this.cacheTable.getUndeletedRowCount();
	}

	/**
	 * Add a new message to this queue. This streams the message object and
	 * creates a byte array. This is the byte array that is actually pushed into
	 * the cache.
	 * 
	 * 
	 * @param message
	 *            message to pushed into queue.
	 * @throws PelvibexException
	 *             if any error occurs while creating queue
	 */
	void push(ICommonMessage message) throws PelvibexException
	{

		if (!tableOpen)
		{
			if (closed)
				throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");
			
			// The table is created only on the first push; initialRowCount and rowIncrement take
			// effect only here.
			if (!tableExists)
			{
				cacheTable = cache.createTable(tableName, initialRowCount,
						rowIncrement, true, false, true);
				cacheTable.open(Boolean.valueOf(queueConfig.getExclusive()
						.trim()));
				tableExists = true;
			} else
				cacheTable = cache.openTable(tableName,Boolean.valueOf(queueConfig.getExclusive().trim()));
			tableOpen = true;
		}

		byte[] dataArray = message.toByteArray();

		int size = message.getActualSize();

		long index;
		try
		{
			index = cacheTable.insert(dataArray, 0, dataArray.length);

		} catch (PelvibexException e)
		{
			// Only these two exact OS error texts, compared ignoring case, are turned into
			// specific error codes; any other failure is rethrown as is.
			Exception e1 = e.getLinkedException();
			if ((e1 instanceof IOException)
					&& "No space left on device".equalsIgnoreCase(e1
							.getMessage()))
			{
				throw new PelvibexException(GMSPriorityQueue.class,"DISK_FULL","GMSPriorityQueue.push.toBEFilled0",e1);
			} else if ((e1 instanceof FileNotFoundException)
					&& "Too many open files".equalsIgnoreCase(e1.getMessage()))
			{
				throw new PelvibexException(GMSPriorityQueue.class,"TOO_MANY_OPEN_FILES","GMSPriorityQueue.push.toBEFilled1",e1);
			} else
				throw e;

		}

		// added to buffer
		Vector dataAndStatus = new Vector(3);
		dataAndStatus.addElement(new Byte(UNDELIVERED));
		dataAndStatus.addElement(dataArray);
		dataAndStatus.addElement(new Integer(size));
		// If the buffer does not take the entry, the local references are dropped; the message
		// stays in the table and loadMessage reads it from there.
		if (!(queue.inMemoryBuffer.put(priority, index, dataAndStatus, size)))
		{
			dataAndStatus.clear();
			dataAndStatus = null;
			dataArray = null;
		}

		// Counted only after the insert succeeded.
		undeliveredCount++;

		this.lastRowIndex = cacheTable.getLastRowIndex();
		logger.trace(GMSPriorityQueue.class,
				"trace.GMSPriorityQueue.push.toBeFilled1", new Long(lastRowIndex),
				new Integer(priority), queue.getQueueName());
	}

	/**
	 * Finds the next deliverable message after the given index. Rolled back
	 * messages are looked at first. When isRemoved is true the message is
	 * marked as delivered. The container holds no message if none is found.
	 * 
	 * 
	 * @param indexOfLast
	 *            index of the last message sent
	 * @param selectors
	 *            selectors the message must match, may be null
	 * @param isRemoved
	 *            true if the message is taken off the queue
	 * @return container with the found message and its index.
	 * @exception PelvibexException
	 *                if error occurs while getting message from cache.
	 */
	MessageContainer pop(QGMSIndex indexOfLast, Vector selectors, boolean isRemoved)
			throws PelvibexException
	{

		MessageContainer msgContainer = new MessageContainer();

		if (!tableOpen)
		{
			if (closed)
				throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");
			if (!tableExists)
				return msgContainer; // message not found; the queue was never
									 // created.
			cacheTable = cache.openTable(tableName,Boolean.valueOf(queueConfig.getExclusive().trim()));
			tableOpen = true;
		}

		long indexOfLastSent = indexOfLast.getIndex();
		long firstSearchIndex = indexOfLastSent + 1;

		// Start search from the later of the next deliverable index and the
		// index after the last one sent

		if (firstSearchIndex > nextDeliverableIndex)
			firstSearchIndex = indexOfLastSent + 1;
		else
			firstSearchIndex = nextDeliverableIndex;

		logger.trace(GMSPriorityQueue.class,
				"trace.GMSPriorityQueue.pop.toBeFilled2",
				new Long(firstSearchIndex));

		// Look for the message in the rolled Back Buffer
		long rollBkBufIndex = -1;

		// Rolled-back indexes below the search start are served before newer rows; -1 means none
		// is left in that range.
		while (rollBkBufIndex < firstSearchIndex)
		{
			rollBkBufIndex = rolledBackBuffer.lowestValueBetween(
					rollBkBufIndex, firstSearchIndex);
			if (rollBkBufIndex == -1)
				break;
			else
			{
				// A browse (isRemoved false) skips rolled-back indexes it has already passed, so
				// the same message is not shown twice.
				if (isRemoved || rollBkBufIndex > indexOfLastSent)
				{
					logger.trace(GMSPriorityQueue.class,
							"trace.GMSPriorityQueue.pop.toBeFilled3",
							new Long(rollBkBufIndex));
					ICommonMessage cm = null;
					try
					{
						cm = readMessage(rollBkBufIndex, selectors, false,
								false, true);
					} catch (PelvibexException e2)
					{
						if (!tableOpen)
							throw e2;
						logger.debug(GMSPriorityQueue.class,
								"error.GMSPriorityQueue.pop.toBeFilled4",
								new Long(rollBkBufIndex), e2);
						if (continueOnError)
							continue;
						throw e2;
					}
					// A null result (deleted, expired, not selected or in flight) leaves the index
					// in the buffer and the search moves on.
					if (cm != null)
					{
						if (isRemoved)
							rolledBackBuffer.remove(rollBkBufIndex);
						cm.setJMSRedelivered(true);
						logger.trace(GMSPriorityQueue.class,
								"trace.GMSPriorityQueue.pop.toBeFilled5",
								new Long(rollBkBufIndex));
						msgContainer.msg = cm;
						msgContainer.index = new QGMSIndex(priority,
								rollBkBufIndex);
						return msgContainer;
					}
				}
			}
		}
		logger.trace(GMSPriorityQueue.class,
				"trace.GMSPriorityQueue.pop.toBeFilled6");

		if (firstSearchIndex > lastRowIndex)
		{
			msgContainer.index = new QGMSIndex(priority, lastRowIndex);
			msgContainer.msg = null;
			return msgContainer;
		}

		logger.trace(GMSPriorityQueue.class,
				"trace.GMSPriorityQueue.pop.toBeFilled7", new Long(
						firstSearchIndex), new Long(lastRowIndex));

		for (long i = firstSearchIndex; i <= lastRowIndex; i++)
		{
			// A rolled-back index inside the search range is tried first as a redelivery; if not
			// returned, the same index is then read the normal way below.
			if (rolledBackBuffer.containsValue(i))
			{
				ICommonMessage cm = null;
				try
				{
					cm = readMessage(i, selectors, false, false, true);
				} catch (PelvibexException e2)
				{
					if (!tableOpen)
						throw e2;
					logger.debug(GMSPriorityQueue.class,
							"error.GMSPriorityQueue.pop.toBeFilled8",
							new Long(i), e2);
					if (!continueOnError)
						throw e2;
				}

				if (cm != null)
				{
					cm.setJMSRedelivered(true);
					if (isRemoved)
						rolledBackBuffer.remove(i);
					msgContainer.msg = cm;
					msgContainer.index = new QGMSIndex(priority, i);
					return msgContainer;
				}
			}

			logger.trace(GMSPriorityQueue.class,
					"trace.GMSPriorityQueue.pop.toBeFilled9", new Long(i));
			ICommonMessage cm = null;
			try
			{
				// putInBuffer true hides rows already DELIVERED; setRedeliver equal to isRemoved
				// marks the row DELIVERED only when it is taken.
				cm = readMessage(i, selectors, true, isRemoved, false);
			} catch (PelvibexException e2)
			{
				if (!tableOpen)
					throw e2;
				logger.debug(GMSPriorityQueue.class,
						"error.GMSPriorityQueue.pop.toBeFilled10",
						new Long(i), e2);
				if (!continueOnError)
					throw e2;
			}

			if (cm != null)
			{
				// update nextDeliverableIndex
				if (i == nextDeliverableIndex)
				{
					if (isRemoved)
					{
						modifyNextDeliverableIndex();
						logger.trace(GMSPriorityQueue.class,
								"trace.GMSPriorityQueue.pop.toBeFilled11",
								new Long(nextDeliverableIndex));
					}
				}

				// within the delivered boundary: record it as delivered
				if (i <= deliveredBoundary)
				{
					if (isRemoved)
					{
						deliveredIndexes.put(new Long(i), Boolean.TRUE);
						// drop it from the rolled back buffer if present
						rolledBackBuffer.remove(i);
					}
				}
				logger.trace(GMSPriorityQueue.class,
						"trace.GMSPriorityQueue.pop.toBeFilled12",
						new Long(i));
				msgContainer.index = new QGMSIndex(priority, i);
				msgContainer.msg = cm;
				return msgContainer;
			}
			logger.trace(GMSPriorityQueue.class,
					"trace.GMSPriorityQueue.pop.toBeFilled13", new Long(i));
		}

		// return null since we did not find message
		msgContainer.index = new QGMSIndex(priority, lastRowIndex);
		msgContainer.msg = null;
		return msgContainer;
	}

	/**
	 * Marks a message as aborted so that it is choosen from with next pop()
	 * call.
	 * 
	 * 
	 * @param index
	 *            index of message object to roll back
	 * @throws PelvibexException
	 *             if any error occurs while getting message from cache.
	 */
	void rollback(long index) throws PelvibexException
	{

		if (!tableOpen)
		{
			if (closed)
				throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");

			cacheTable = cache.openTable(tableName,true);
			tableOpen = true;
		}
		// A row already deleted by commit or expiry is not rolled back.
		if (!cacheTable.isRowDeleted(index))
		{
			inFlightIndexes.remove(new Long(index));
			// added to rolledBackBuffer
			rolledBackBuffer.push(index);

			if (index < deliveredBoundary)
				deliveredIndexes.remove(new Long(index));
		} else
		{
			return;
		}
		logger.trace(GMSPriorityQueue.class,
				"trace.GMSPriorityQueue.rollback.toBeFilled19", new Long(
						index));
	}


	/**
	 * Removes the message with specified index and drops it from the in-flight
	 * indexes.
	 * 
	 * 
	 * @param indexQ
	 *            commit the message at index.
	 * @throws PelvibexException
	 *             if any error occurs while committing message from queue.
	 */
	void commit(QGMSIndex indexQ) throws PelvibexException
	{

		if (!tableOpen)
		{
			if (closed)
				throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");

			cacheTable = cache.openTable(tableName,true);
			tableOpen = true;
		}
		
		if(indexQ.getPriority()!=priority)
			throw new PelvibexException(GMSPriorityQueue.class,"INVALID_PRIORITY_QUEUE");

		long index = indexQ.getIndex();
		// Once the first remaining row is past the boundary, no recorded delivered index can still
		// be met, so the set is emptied.
		cacheTable.deleteRange(index, index);
		if (index < deliveredBoundary)
			deliveredIndexes.remove(new Long(index));
		if (cacheTable.getFirstRowIndex() > deliveredBoundary)
			deliveredIndexes.clear();
		inFlightIndexes.remove(new Long(index));
		logger.trace(GMSPriorityQueue.class,
				"trace.GMSPriorityQueue.commit.toBeFilled20", indexQ);
	}

	/**
	 * Purges the current queue, and removes all the elements from the queue.
	 * 
	 * 
	 */
	void purgeMessages() throws PelvibexException
	{
		if (!tableOpen)
		{
			if (closed)
				throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");
			if (!tableExists)
				return;
			cacheTable = cache.openTable(tableName,true);
			tableOpen = true;
		}

		// Buffer and rolled-back indexes are cleared even if the table delete below fails; the
		// counters then stay unchanged.
		queue.inMemoryBuffer.clear(priority);

		// clear the rolledbackbuffer
		rolledBackBuffer.clear();

		try
		{
			cacheTable.deleteUpto(lastRowIndex);
			undeliveredCount=0;
			nextDeliverableIndex = lastRowIndex + 1;
			logger.trace(GMSPriorityQueue.class,
					"trace.GMSPriorityQueue.purgeMessages.toBeFilled21",
					new Long(lastRowIndex), new Long(nextDeliverableIndex));
		} catch (PelvibexException e1)
		{
			// the error is logged, not rethrown
			logger.error(e1.getMessage());
			logger.debug(e1);
		}
	}

	/**
	 * Returns true if there are non-deleted messages available for delivery.
	 * 
	 */
	boolean containsDeliverableMessages()
	{
		// check whether any messages may be found beyond next deliverable index
		// or in the rolled back buffer
		return nextDeliverableIndex <= lastRowIndex
				|| rolledBackBuffer.getSize() > 0;
	}

	/**
	 * Closes the queue: closes its table if open, marks the queue closed and
	 * clears its in-memory buffer.
	 */
	void close() throws PelvibexException
	{
		if (tableExists && tableOpen)
		{
			cacheTable.close();
			tableOpen = false;
		}

		// Closing is final; every lazy open after this throws QUEUE_CLOSED.
		closed = true;
		queue.inMemoryBuffer.clear(priority);
	}

	/**
	 * Scans forward from nextDeliverableIndex + 1 and stops at the first row that may be
	 * delivered; if none is found the pointer becomes lastRowIndex + 1.
	 */
	void modifyNextDeliverableIndex() throws PelvibexException
	{
		long temp = nextDeliverableIndex + 1;
		long firstIndex = cacheTable.getFirstRowIndex();

		while (temp <= lastRowIndex)
		{
			// Indexes below the table's first row are already gone, so the scan jumps to it.
			if (temp < firstIndex)
			{
				temp = firstIndex;
				if (temp > lastRowIndex)
					break; // added
			}
			byte status;

			try
			{
				if (Boolean.valueOf(queueConfig.getJumpDeletedFiles().trim().toLowerCase()))
				{
					long tempFin = cacheTable.getUndeletedIndexAfter(temp);
					if (tempFin == -1 || tempFin > lastRowIndex)
						break;
					temp = tempFin;
					status = cacheTable.getUserDefinedStatus(temp);
				} else
				{
					try
					{
						// Without jumping, a status that cannot be read is treated as a gap and
						// skipped.
						status = cacheTable.getUserDefinedStatus(temp);
					} catch (PelvibexException e)
					{
						temp++;
						continue;
					}
				}

				// A DELIVERED row inside the boundary is skipped only if taken in this run;
				// otherwise it came before the restart and is offered again.
				if (status == DELIVERED && (temp <= deliveredBoundary))
				{
					// for contains key we need to use a Long object
					if (deliveredIndexes.get(new Long(temp)) != null)
					{
						temp++;
						continue;
					} else
					{
						nextDeliverableIndex = temp;
						return;
					}

				}
				// A DELIVERED row past the boundary was taken in this run and is skipped.
				if ((status == DELIVERED) && (temp > deliveredBoundary))
				{
					temp++;
					continue;
				}
				nextDeliverableIndex = temp;
				return;
			} catch (PelvibexException e2)
			{
				if (!tableOpen)
					throw e2;
				logger.debug(GMSPriorityQueue.class,
						"error.GMSPriorityQueue.modifyNextDeliverableIndex.toBeFilled22",
						new Long(temp), e2);
				if (continueOnError)
					temp++;
				else
					throw e2;
			}
		}

		nextDeliverableIndex = lastRowIndex + 1;
	}

	/**
	 * No floor here; getNumberOfUndeliveredMessages clamps the result.
	 */
	void updateNumberOfUndeliveredMessages()
	{
		// decrements the count
		undeliveredCount--;
	}


	private ICommonMessage loadMessage(long index) throws PelvibexException
	{
		Vector vec = null;
		boolean b = false;
		vec = (Vector) queue.inMemoryBuffer.get(priority, index);
		if (vec != null)
		{
			byte b_ = ((Byte) vec.elementAt(0)).byteValue();

			// A buffered entry already DELIVERED is hidden unless it was rolled back.
			if (b_ == DELIVERED)
			{
				if (!rolledBackBuffer.containsValue(index))
					return null;
			}
		} else
		{
			vec = cacheTable.readDataAndStatus(index);
			b = true;
		}

		ICommonMessage msg = null;
		if (vec != null)
		{
			msg = PelvibexMessageFactory.generatePelvibexMessage((byte[]) vec
					.elementAt(1));

			// A counter of 0 keeps the stored ID; otherwise it is rebuilt, e.g. token T,
			// connection 5, counter 12 give "ID:T_f_5_f_12".
			if(msg.getMessageCounter() != 0)
				msg._setJMSMessageID(createJmsMessageId(msg));

			msg.setPriority(priority);
			msg.setGMSIndex(index);
			// Only a message read from the table gets its stored status copied in.
			if (b)
			{
				msg._setMessageStatus((Byte) vec.elementAt(0));
			}
		}
		return msg;
	}

	private ICommonMessage readMessage(long index, Vector selectors,
			boolean putInBuffer, boolean setRedeliver, boolean modify)
			throws PelvibexException
	{
		if (cacheTable.isRowDeleted(index))
		{
			// A deleted index found through the rolled-back path is dropped from the buffer so it
			// is not tried again.
			if (modify)
			{
				rolledBackBuffer.remove(index);
			}
			return null;
		}
		QGMSIndex qgmsIndex = new QGMSIndex(priority, index);
		logger.trace(GMSPriorityQueue.class,
				"trace.GMSPriorityQueue.readMessage.toBeFilled14", qgmsIndex);

		ICommonMessage msg = loadMessage(index);

		if (msg == null)
		{
			return null;
		}
		else if(msg.hasExpired())
		{
			// An expired message is deleted, which may move the next deliverable index, and handed
			// to the expiry listeners.
			deleteExpiredMessage(new QGMSIndex(msg.getPriority(),msg.getGMSIndex()), true);
			queue.invokeServerExpiryMessageListeners(msg);// Sent to the queue for handling
			return null;

		}

		logger.trace(GMSPriorityQueue.class,
				"trace.GMSPriorityQueue.readMessage.toBeFilled15");

		// the message must match every selector
		boolean result = true;
		ISelector selector = null;
		Enumeration enumer = null;
		// A null or empty selector list selects every message; otherwise all selectors must match.
		if (selectors != null && selectors.size() > 0)
		{
			enumer = selectors.elements();
			PelvibexMessage fmsg = ((PelvibexMessage)msg.getJMSMessage());
			while (enumer.hasMoreElements())
			{
				selector = (ISelector) enumer.nextElement();
				result = selector.isMessageSelected(fmsg);
				logger
						.trace(
								GMSPriorityQueue.class,
								"trace.GMSPriorityQueue.readMessage.selector.toBeFilled0",
								selector.toString(), Boolean.valueOf(result));
				if (!result)
				{
					break;
				}
			}
		}

		if (result)
		{
			if (setRedeliver)
			{
				// The redelivered flag is set only for rows inside the boundary that were already
				// DELIVERED.
				if ((index <= deliveredBoundary)
						&& (msg._getMessageStatus() == DELIVERED))
				{
					msg.setJMSRedelivered(true);
					logger.trace(GMSPriorityQueue.class,
							"trace.GMSPriorityQueue.readMessage.toBeFilled16");
				}
			}
			if (modify)
			{
				if (inFlightIndexes.get(new Long(index)) == null)
				{
					if (setRedeliver)
						inFlightIndexes.put(new Long(index), Boolean.TRUE);
				} else
				{
					logger
							.trace(GMSPriorityQueue.class,
									"trace.GMSPriorityQueue.readMessage.toBeFilled17");
					return null;
				}
			}

			if (putInBuffer)
			{
				if (msg._getMessageStatus() == DELIVERED)
				{
					if (index > deliveredBoundary)
						return null;
					else if (deliveredIndexes.get(new Long(index)) != null)
						return null;
				}
			}

			// Taking a message persists DELIVERED in the table, mirrors it in the buffer entry and
			// lowers the undelivered count.
			if (setRedeliver)
			{
				undeliveredCount--;
				cacheTable.setUserDefinedStatus(DELIVERED, index);
				Vector vec = (Vector) queue.inMemoryBuffer.get(priority, index);
				if (vec != null)
					vec.set(0, new Byte(DELIVERED));
				logger.trace(GMSPriorityQueue.class,
						"trace.GMSPriorityQueue.readMessage.toBeFilled18");
			}
			return msg;
		}

		return null;
	}

	private String createJmsMessageId(ICommonMessage msg)
	{
		return "ID:" + msg.getConnectionToken() + "_f_"
				+ msg.getConnectionID() + "_f_" + msg.getMessageCounter();
	}

	long getNumberOfPersistentFiles() throws PelvibexException
	{
		// Returns 0 when the table was never created.
		if (!ensureTableOpen())
			return 0;
		ensureTableOpen();
		return cacheTable.getNumberOfCeEntryInDBTable();
	}

	/**
	 * Opens the table if it exists and is not open yet.
	 * 
	 * @return true if the table is open, false if it does not exist
	 * @throws PelvibexException if the queue is closed
	 */
	private boolean ensureTableOpen() throws PelvibexException
	{
		if (!tableOpen)
		{
			if (closed)
				throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");
			if (!tableExists)
				return false;
			cacheTable = cache.openTable(tableName,true);
			tableOpen = true;
		}

		return true;
	}

}
