/*
 * Walks a topic's messages that match up to two selectors, one at a time, by asking
 * GMSTopic.browseMessage for a message at or after an index. hasMoreElements fetches ahead into
 * pendingMessage and nextElement hands that message out. After each fetch, nextIndex moves to one
 * past the returned message's GMS index.
 */
package pelvibex.jms.gms.tgms.def;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.gms.tgms.IGMSMessageBrowser;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.ICommonMessage;

import java.util.NoSuchElementException;

import javax.jms.JMSException;

/**
* Browse messages for selector provided in the iterator for given topic
*/
public class GMSMessageBrowser implements IGMSMessageBrowser,TGmsErrorCodes
{
	private ICommonMessage pendingMessage ;
	private long nextIndex = 0;
	private IGMSTopic topic;
	private MessageSelector selector, extraSelector;

	public GMSMessageBrowser(IGMSTopic topic, long startIndex, String selectorString, String extraselString)
	throws PelvibexException
	{
		this.topic = topic;
		// The lookup starts one past startIndex, so startIndex 10 makes the first request at index
		// 11.
		nextIndex = startIndex +1;
		try {
			// A null selector string leaves that selector null, and the null is passed on to
			// browseMessage.
			if (selectorString != null)
				selector = new MessageSelector(selectorString);
			if (extraselString != null)
				extraSelector = new MessageSelector(extraselString);
		}
		catch(JMSException e)
		{
			throw new PelvibexException(GMSMessageBrowser.class, "INVALID_SELECTOR",(Object) e.getMessage());
		}
	}

	public boolean hasMoreElements()
	{
		// A message fetched ahead stays pending until nextElement takes it, so repeated calls here
		// do not skip messages.
		if (pendingMessage != null)
			return true;
		try
		{
			if(nextIndex < 0)
				return false;
			pendingMessage	= ((GMSTopic)topic).browseMessage(nextIndex,selector, extraSelector);
			if (pendingMessage == null)
				return false;
			// Advancing from the found message's own index, e.g. 15 to 16, skips any gap of
			// non-matching indexes.
			nextIndex = pendingMessage.getGMSIndex();
			nextIndex++;
			return true;
		} catch(PelvibexException e)
		{
			// Any topic error is reported as the end of the enumeration.
			return false;
		}
	}

	public ICommonMessage nextElement() throws java.util.NoSuchElementException
	{
		if (pendingMessage != null)
		{
			ICommonMessage msg = pendingMessage;
			pendingMessage = null;
			return msg;
		}
		try
		{
			if(nextIndex < 0)
				throw new NoSuchElementException();

			// Reached only when hasMoreElements was not called first; it fetches and advances the
			// same way.
			ICommonMessage msg = ((GMSTopic)topic).browseMessage(nextIndex,selector,extraSelector);
			if (msg == null)
				throw new NoSuchElementException();
			nextIndex = msg.getGMSIndex();
			nextIndex++;
			return msg;
		}catch(PelvibexException e)
		{
			throw new NoSuchElementException();
		}
	}
}
