package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.services.pubsub.IMessageBrowser;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.JMSException;

/**
 *  Enumeration for a messages in the browser
 */
public class PelvibexMessageEnumeration implements Enumeration, RtlErrorCodes
{
	private IMessageBrowser browser;
	private PelvibexTopicSession session;

	/**
	 *	 constructor for PelvibexMessageEnumeration
	 *	 @param browser
	 *            the browser from which messages are retrieved
	 *   @param session
	 *            the session owning the browser
	 */
	PelvibexMessageEnumeration(IMessageBrowser browser, PelvibexTopicSession session)
	{
		this.browser = browser;
		this.session = session;
	}

	/**
	 * Indicates if there are any more elements to retreive.
	 * @return boolean which indicates if there are any more elements to retreive
	 */
	public boolean hasMoreElements()
	{
    try {
      // Browser failures never propagate from here. After reporting, this returns false.
      return browser.hasMoreElements();
    } catch (PelvibexException je) {
      // The browser is assumed to be a PelvibexMessageBrowserProxy.
      int revalCount = ((PelvibexMessageBrowserProxy) browser).m_nBrowserProxyCount;
      String _excpnRet = je.getMessage();
      synchronized (session.ownerConnection) {
        // A failure is passed to the ExceptionListener only if the proxy was created under the
        // connection's current revalidation count. Failures from a proxy older than a revalidation
        // are dropped.
        if (session.ownerConnection.m_nConnectionRevalidationCount == revalCount) {            
			PelvibexException pe = new PelvibexException("CALLBACK_EXCEPTION_ERROR", _excpnRet, je);
      		/**To invoke ExceptionListener
       		* */
			((PelvibexMessageBrowserProxy) browser).m_session.m_connection.getExceptionListenerAdapter().onException(pe);

        }
      }
    }
		return false;
	}

	/**
	 * Retreives the next browsed message if there is any.
	 * @return An object if one exists or null otherwise.
	 */
	public Object nextElement()
	{
		Object o = null;
		try
		{
			o =  browser.nextElement();
			// A null from the browser means no message, which the Enumeration contract signals
			// with NoSuchElementException. A PelvibexException instead yields null after reporting.
			if (o==null) throw new NoSuchElementException();
		}
		catch (PelvibexException pe)
		{
			int revalCount = ((PelvibexMessageBrowserProxy)browser).m_nBrowserProxyCount;
			String _excpnRet = pe.getMessage();
			synchronized(session.ownerConnection){

				if(session.ownerConnection.m_nConnectionRevalidationCount == revalCount)
				{
					PelvibexException pe_ = new PelvibexException("CALLBACK_EXCEPTION_ERROR",_excpnRet, pe);
					/**To invoke ExceptionListener
					* */
					((PelvibexMessageBrowserProxy)browser).m_session.m_connection.getExceptionListenerAdapter().onException(pe_);

        }
			}

		}
		return o;
	}

	void revalidate(PelvibexMessageBrowser messageBrowser) throws JMSException
	{
		// The old proxy is replaced without being closed. The new one is stamped with the current
		// count so its failures get reported.
		browser = ((PelvibexTopicSessionProxy)session.session).createMessageBrowser(messageBrowser.getClientID(), messageBrowser.getSubscriberID(), messageBrowser.getSelector());
		((PelvibexMessageBrowserProxy)browser).m_nBrowserProxyCount = session.ownerConnection.m_nConnectionRevalidationCount;
	}
	void close() throws PelvibexException
	{
		browser.close();
	}
}
