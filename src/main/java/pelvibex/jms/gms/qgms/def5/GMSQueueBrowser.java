/*
 * Enumerates a queue's messages without consuming them, by calling pop with consume false and its
 * own cursor per priority, so each call moves past the last message returned. hasMoreElements
 * prefetches one message and nextElement hands that out before fetching again. Any
 * PelvibexException ends the enumeration.
 */
package pelvibex.jms.gms.qgms.def5;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.gms.GMSObject;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IGMSQueueBrowser;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.util.IntMap;

import java.util.NoSuchElementException;
import java.util.Vector;

class GMSQueueBrowser extends GMSObject implements IGMSQueueBrowser, LifeCycleErrorCodes
{
	private GMSQueue queue;
	private Vector selectors;
	/**
	 * Cursor per priority, filled and advanced by GMSQueue.pop.
	 */
	private IntMap indexMap;
	/**
	 * Message prefetched by hasMoreElements and held until nextElement returns it.
	 */
	private ICommonMessage nextMessage;

	public GMSQueueBrowser(IGMSQueue queue, MessageSelector selector)
	{
		this.queue = (GMSQueue) queue;
		indexMap = new IntMap(QGMSIndex.PRIORITY_GROUPS);
		selectors = new Vector();
		if(selector!=null)
			selectors.add(selector);
	}

	public void createService() throws PelvibexException
	{
		checkDependency();
	}

	public void destroyService()
	{
		queue = null;
		selectors.clear();
		selectors = null;
		indexMap = null;
	}

	/**
	 * Repeated calls do not skip messages, because a held prefetch is reported without another
	 * pop.
	 */
	public boolean hasMoreElements()
	{
		try
		{
			if(nextMessage!=null)
				return true;
			nextMessage = queue.pop(indexMap, selectors, false);
			if(nextMessage!=null)
				return true;
			else
				return false;
		}
		catch(PelvibexException fe)
		{
			return false;
		}
	}

	public Object nextElement() throws NoSuchElementException
	{
		try
		{
			if(nextMessage !=null)
			{
				ICommonMessage msg = nextMessage;
				nextMessage = null;
				return msg;
			}
			// With nothing prefetched, this fetches directly; no message or a queue error both
			// surface as NoSuchElementException.
			ICommonMessage msg = queue.pop(indexMap, selectors, false);
			if(msg == null)
				throw new NoSuchElementException();
			return msg;
		}
		catch(PelvibexException fe)
		{
			throw new NoSuchElementException();
		}
	}

	/**
	 * Refreshes the undelivered count only when the queue reports that a message was actually
	 * deleted.
	 */
	public void deleteExpiredMessage(int priority, long index) throws PelvibexException{
		if(queue.deleteExpiredMessage(priority, index, true)){
			queue.updateNumberOfUndeliveredMessages(priority);
		}
	}

	/**
	 * Checks for dependencies.
	 */
	protected void checkDependency() throws PelvibexException{
		// Fails once destroyService has cleared the queue reference.
		if(queue==null){
			throw new PelvibexException(GMSQueueBrowser.class, "NOT_SERVICED", "GMSQueueBrowser.checkDependency.toBeFilled0");
		}
	}
}
