package pelvibex.jms.gms.qgms.def5;

import pelvibex.jms.common.config.QueueConfig;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.util.LongMap;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class provides a synchronized shared buffer (map). The size of the buffer is controlled. That is
 * there is no explicit limit on the number of items that can be placed <code>on</code> the buffer as long
 * as the sum of sizes of all objects in the buffer is less than the specified max size of the buffer. The
 * 'put' method blocks when the buffer is almost full.
 *
 * Each item in the buffer is associated with a index. A buffer implementation can store object with
 * different indices.
 *
 */
public class ControlledQueueBuffer
{
	/**
	 * Contains data which will be maintained in memory.
	 */
	private LongMap buffers[];
	/**
	 * Queue configuration helper to access the configuration data.
	 */
	private QueueConfig queueConfig;

	private int inMemorySize;
	private int waitingThreads;

	/**
	 * Overwritten by every constructor; 9 is also the default the one-argument constructor passes.
	 */
	private int bufferCount = 9;
	/**
	 * Negative means put() never waits; 0 means wait until notified; a positive value is a timeout
	 * in milliseconds.
	 */
	private long blockingInterval = -1;

	private IPelvibexLogger logger;

	/**
	 * @param indexCount No of indices possible
	 * @param queueConfig <CODE>QueueConfig</CODE> configuration helper for the queue
	 */
	public ControlledQueueBuffer(int indexCount, QueueConfig queueConfig)
	{
		waitingThreads = 0;
		bufferCount = indexCount;
		// One more map than indexCount, so valid indices are 0..indexCount inclusive, e.g. 9 gives
		// 10 maps.
		buffers = new LongMap[bufferCount + 1];
		for (int i = 0; i <= bufferCount; i++)
		{
			buffers[i] = new LongMap();
		}
		this.queueConfig = queueConfig;
	}

	/**
	 * Calls constructor with default index count = 9
	 * @param queueConfig <CODE>QueueConfig</CODE> reference to the configuration helper
	 * for queue.
	 */
	public ControlledQueueBuffer(QueueConfig queueConfig)
	{
		this(9, queueConfig);
	}

	/**
	 * Removes the entry as well as returning it, and releases its memory.
	 */
	public synchronized Object get(int bufferIndex, long key)
	{
		return remove(bufferIndex, key);
	}

	/**
	 * @return long Maximun time in millis, the put will be blocked before returning false if no space is available in the buffer
	 */
	public long getBlockingInterval()
	{
		return blockingInterval;
	}

	/**
	 *
	 * @return Memory currently used by the objects in the buffer
	 */
	public long getInMemoryBufferSize()
	{
		return inMemorySize;
	}

	/**
	 *
	 * @param bi long Maximun time in millis, the put will be blocked before returning false if no space is available in the buffer
	 */
	public void setBlockingInterval(long bi)
	{
		blockingInterval = bi;
	}

	/**
	 * Sets the logger.
	 * @param logger IPelvibexLogger
	 */
	public void setLoggerQgms(IPelvibexLogger logger)
	{
		this.logger = logger;
	}

	/**
	 * Never blocks; returns false at once when the item does not fit.
	 */
	public synchronized boolean putWithoutWait(int bufferIndex, long message_id, Object obj, int memoryRequired)
	{
		if (hasRoomFor(memoryRequired))
		{
			buffers[bufferIndex].put(message_id, obj);
			addToMemory(memoryRequired);
			return true;
		}
		return false;
	}

	public synchronized boolean put(int bufferIndex, long message_id, Object obj, int memoryRequired)
	{
  		// The check is strict: with a limit of 1000 and 900 in use, a request of 100 is refused
  		// because 1000 is not less than 1000.
  		if (hasRoomFor(memoryRequired))
		{
			buffers[bufferIndex].put(message_id, obj);
			addToMemory(memoryRequired);
			return true;
		}

		// maximum time allowed
		long maxTime = blockingInterval;

		// a negative blocking interval means no waiting: if no space is available the method simply returns false
		if (maxTime < 0)
		{
			return false;
		}

		// time gone so far
		long timeElapsedSpent = -1;

		// The start time is only needed for a finite timeout.
		if (maxTime > 0)
		{
			// maxTime == 0 indicates infinite wait
			timeElapsedSpent = System.currentTimeMillis();
		}
		while (!hasRoomFor(memoryRequired))
		{
			try
			{
				waitingThreads++;
				// wait(0) blocks until notified. An interrupt is logged, the interrupt flag is
				// restored and the put returns false.
				wait(maxTime);
			}
			catch (InterruptedException ie)
			{
				if (logger != null)
				{
					logger.debug(ControlledQueueBuffer.class, "debug.ControlledQueueBuffer.put.toBeFilled0",ie);
				}
				Thread.currentThread().interrupt();
				return false;
			}
			finally
			{
				waitingThreads--;
			}
			if (hasRoomFor(memoryRequired))
			{
				break;
			}
			if (maxTime > 0)
			{
				// Deducts the time just spent waiting; e.g. 500 ms left and a 200 ms wait leaves
				// 300 ms, and reaching 0 or below returns false.
				maxTime = maxTime - (System.currentTimeMillis() - timeElapsedSpent);
				timeElapsedSpent = System.currentTimeMillis();
				if (maxTime <= 0)
				{
					return false;
				}
			}
		}
		buffers[bufferIndex].put(message_id, obj);
		addToMemory(memoryRequired);
		return true;
	}

	public synchronized Object remove(int bufferIndex, long msgId)
	{
		Object message_object = buffers[bufferIndex].remove(msgId);
		if (message_object != null)
		{
			// Every stored object must be a Vector whose element 2 is an Integer holding its size.
			// That value, not the memoryRequired given to put, is what gets released, so the two
			// must match.
			releaseFromMemory(((Integer)((Vector)message_object).elementAt(2)).intValue());
			// With one waiter notify() is enough; with more, all are woken because each may need a
			// different amount of room.
			if (waitingThreads > 0)
			{
				if (waitingThreads == 1)
				{
					notify();
				}
				else
				{
					notifyAll();
				}
			}
		}
		return message_object;
	}

	/**
	 * Clears all the elements in the buffer with the given index.
	 */
	public synchronized void clear(int index)
	{
		Enumeration elements = buffers[index].elements();

		while (elements.hasMoreElements())
		{
			Vector messageObj = (Vector)elements.nextElement();

			releaseFromMemory(((Integer)messageObj.elementAt(2)).intValue());
			// Wakes one waiter per released entry, whether or not any thread is waiting.
			notify();
		}

		buffers[index].clear();
	}

	/**
	 * Clears the buffer in entirety.
	 */
	public void clearAll()
	{
		// Not synchronized as a whole; each index is cleared under its own lock, so puts may slip
		// in between indices.
		for (int i = 0; i <= bufferCount; i++)
		{
			clear(i);
		}
	}

	/**
	 * Delete messages in the buffer in a range of msg ids
	 */
	public synchronized int deleteMessgesInRange(int bufferIndex, long fromMessageId, long toMessageId)
	{
		int rv = 0;
		long li;
		int totalMemUsed = 0;

		if(fromMessageId == toMessageId)
		{
			return remove(bufferIndex, fromMessageId) != null ? 1 : 0;
		}

		// The range is inclusive and probed id by id, so cost grows with the width of the range,
		// not with the number of entries.
		for(li = fromMessageId; li <= toMessageId; li++)
		{
			Object message_object = buffers[bufferIndex].remove(li);
			if (message_object != null)
			{
				totalMemUsed += ((Integer)((Vector)message_object).elementAt(2)).intValue();
				rv++;
			}
		}

		// Memory is released once for the whole range before waiters are woken.
		releaseFromMemory(totalMemUsed);

		if (waitingThreads > 0)
		{
			if (waitingThreads == 1)
			{
				notify();
			}
			else
			{
				notifyAll();
			}
		}

		return rv;
	}

	private boolean hasRoomFor(int reqdMemory)
	{
		// The limit is read from the queue configuration on every check, so a changed value
		// applies to the next put.
		return inMemorySize + reqdMemory < queueConfig.getPersistentInMemoryBufferSize();
	}

	private void addToMemory(int reqdMemory)
	{
		inMemorySize = inMemorySize + reqdMemory;
	}

	private void releaseFromMemory(int reqdMemory)
	{
		inMemorySize = inMemorySize - reqdMemory;
	}
}
