/*
 * Wraps one browse of a topic subscription, identified by client id, subscriber id and selector,
 * and registers itself with the owning session when built. The first getEnumeration call reuses
 * the browser passed to the constructor, and later calls ask the session proxy for a new one.
 * Every enumeration handed out is kept, so that close can shut them all and revalidate can rebuild
 * each one after the connection is restored.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.services.pubsub.IMessageBrowser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;

public class PelvibexMessageBrowser implements RtlErrorCodes
{
	
		private PelvibexTopicSession session;
	  private IMessageBrowser browser;
	  /**
	   * Holds every enumeration returned by getEnumeration, in the order they were made; close and
	   * revalidate walk this list.
	   */
	  private List enumerations;
	  private String clientId;
	  private String subscriberId;
	  private String selector;
	  private boolean open;

	/**
	 * The constructor for PelvibexMessageBrowser
	 *
	 * @exception	PelvibexException
	 */

	 PelvibexMessageBrowser(String clientId, String subscriberId, String selector,
												 PelvibexTopicSession session, IMessageBrowser browser) throws PelvibexException
														 {

		this.clientId = clientId;
		this.subscriberId = subscriberId;
		this.selector = selector;
		this.session = session;
		this.browser = browser;
		this.enumerations = new ArrayList();

		// The session keeps this browser until close calls removeBrowser.
		this.session.addBrowser(this);
		open = true;
  }

	 /**
		* Get an enumeration to iterate through the browsed messages.
		* @return Enumeration An enumeration over the browsed messages
		*/
	 public Enumeration getEnumeration() throws PelvibexException, javax.jms.IllegalStateException
	 {
		 if (!open)
			 throw new javax.jms.IllegalStateException(
					 FMQI18Nutil.getL10NMsg(
							 PelvibexMessageBrowser.class,
							 "Failed_to_execute_getEnumeration,browser_is_closed"),
					 "INVALID_STATE_ERROR");

		 Enumeration enumeration = null;

		 if (browser != null)
		 {
			 enumeration = new PelvibexMessageEnumeration(browser, session);
			 // Clearing the field makes the constructor's browser single use: its enumeration now
			 // owns and closes it, and the next call takes the else branch.
			 browser = null;
		 }
		 else
		 {
			 // The cast assumes session.session is a PelvibexTopicSessionProxy; any other type
			 // fails with ClassCastException.
			 PelvibexTopicSessionProxy sessionProxy = (PelvibexTopicSessionProxy)session.session;
			 PelvibexMessageBrowserProxy browserProxy = (PelvibexMessageBrowserProxy)
					 sessionProxy.createMessageBrowser(clientId, subscriberId, selector);
			 enumeration = new PelvibexMessageEnumeration(browserProxy, session);
		 }
		 enumerations.add(enumeration);

		 return enumeration;
	 }



  /**
   * Close the browser object, releasing all resources associated with it.
   * @exception PelvibexException Thrown if the JMS system encounters an internal error
   */
  public void close() throws PelvibexException
  {
		// Only an initial browser that no enumeration has taken is closed here; the others are
		// closed through their enumerations below.
		if (browser != null)
			browser.close();

		//cleanup the enumerations associated with the browser
		Iterator iterator = enumerations.iterator();
		while (iterator.hasNext())
		{
			PelvibexMessageEnumeration enumeration = (PelvibexMessageEnumeration)iterator.next();
			enumeration.close();
		}
		// Reached only if every close above succeeded; if one throws, the browser stays open and
		// registered with the session.
		open = false;
		session.removeBrowser(this);
  }


	String getClientID()
	{
		return clientId;
	}
	String getSelector()
	{
		return selector;
	}
	String getSubscriberID()
	{
		return subscriberId;
	}

  /**
   * Gives each proxy the connection's current revalidation count, which the enumerations compare
   * before reporting a failure to the exception listener.
   */
  void revalidate() throws JMSException
  {
		if (browser != null)
		{
			browser = ((PelvibexTopicSessionProxy) session.session).createMessageBrowser(clientId,subscriberId,selector);
			((PelvibexMessageBrowserProxy)browser).m_nBrowserProxyCount=session.ownerConnection.m_nConnectionRevalidationCount;
		}
		Iterator iterator = enumerations.iterator();
		while (iterator.hasNext())
		{
			PelvibexMessageEnumeration enumeration = (PelvibexMessageEnumeration)iterator.next();
			enumeration.revalidate(this);
		}
		open = true;
	}
}
