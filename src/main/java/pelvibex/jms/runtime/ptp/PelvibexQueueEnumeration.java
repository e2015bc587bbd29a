/*
 * Wraps an IQueueBrowser as a java.util.Enumeration for a queue session, reporting browser
 * PelvibexExceptions instead of throwing them. Outside LPC mode an error reaches the connection's
 * exception listener only if the browser proxy's revalidation count equals the connection's
 * current one. Errors from browsers created before a revalidation are therefore dropped; in LPC
 * mode errors are only traced. revalidate swaps in a new browser from the session and stamps it
 * with the current count. In LPC mode nextElement also prepares each message with the queue from
 * setQueue.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.ptp.IQueueBrowser;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

public class PelvibexQueueEnumeration implements Enumeration, RtlErrorCodes
{

  private IQueueBrowser	 browser;
  private PelvibexQueueSession session;
  private Queue queue;

  PelvibexQueueEnumeration( IQueueBrowser browser ,PelvibexQueueSession session)
  {
    this.browser = browser;
    this.session=session;
  }

  public boolean hasMoreElements()
  {
    // Stays false on any browser error, so a failure ends the caller's enumeration.
    boolean moreElements = false;
    try
    {
      // if browser is null , just return false to avoid the NullPointer Exception
      if( null == browser )
        return false;
      moreElements = browser.hasMoreElements( );
    }
    catch( PelvibexException e )
    {

    // The casts below assume a PelvibexQueueBrowserProxy, which holds only outside LPC mode.
    if (! session.m_ownerConnection.getConnectionFactoryMetaData().isForLPC())
    {

        int session_browser_session_Revalidation_Count=((PelvibexQueueBrowserProxy)browser).browserProxyCount;
        String exceptionMessage=e.getMessage();

        // Holding the owner connection's lock keeps the count check and the listener call
        // together. Example: connection count 3 and browser count 2 means the error is dropped; 3
        // and 3 means it is reported.
        synchronized(session.m_ownerConnection)
        {
            //for old sessions discard the exceptions.
            if(session.m_ownerConnection.m_nConnectionRevalidationCount ==  session_browser_session_Revalidation_Count )
            {

                PelvibexException exception = new PelvibexException( "CALLBACK_EXCEPTION_ERROR" ,
                    exceptionMessage, e);
                ((PelvibexQueueBrowserProxy)browser).session.m_connection.getExceptionListenerAdapter().onException( exception );
            }
        }

    }

    else if( TRACE.Browser > 0 )
      e.printStackTrace( );
    }

    return moreElements;
  }

  public Object nextElement()
  {
    Object retObj = null;
    try
    {
        retObj= browser.nextElement( );

         // In LPC mode each message gets the server's large-UTF setting, getQueue as its
         // JMSDestination (null unless setQueue was called) and read-only status.
         if (session.m_ownerConnection.getConnectionFactoryMetaData().isForLPC())
        {
            try
            {
                ((PelvibexMessage)retObj).setLargeUTFSupported(session.m_ownerConnection.getServerProperties().isLargeUTFSupported());
                ((PelvibexMessage)retObj).setJMSDestination(getQueue( ));
                ((PelvibexMessage)retObj).setReadOnly( );
            }
            catch( Exception ex)
            {
                // retObj is cleared before throwing, so if the exception is handled below the
                // method returns null, not a half-prepared message.
                retObj = null;
                throw new UnsuccessfulOperationException( PelvibexQueueBrowserProxy.class,"MESSAGE_PROPERTY_SET_ERROR" , "Failed_to_set_JMSDestination_for_message_while_sending_it,Exception_occurred" , ex);
            }
        }

    }
    catch( PelvibexException e )
    {

    if (! session.m_ownerConnection.getConnectionFactoryMetaData().isForLPC())
    {

        int session_browser_session_Revalidation_Count=((PelvibexQueueBrowserProxy)browser).browserProxyCount;
        String exceptionMessage=e.getMessage();

        synchronized(session.m_ownerConnection)
        {
            //for old sessions discard the exceptions.
            if(session.m_ownerConnection.m_nConnectionRevalidationCount ==  session_browser_session_Revalidation_Count )
            {

                PelvibexException exception = new PelvibexException( "CALLBACK_EXCEPTION_ERROR" ,
                    exceptionMessage, e);
                ((PelvibexQueueBrowserProxy)browser).session.m_connection.getExceptionListenerAdapter().onException( exception );
            }
        }

    }

    else if( TRACE.Browser > 0 )
      e.printStackTrace( );
    }
    return retObj;
  }


  /**
   * Builds a new browser from the session proxy using the old browser's queue name and selector.
   * It then stamps the browser with the connection's current revalidation count, so its errors are
   * reported again, and links it back to queueBrowser.
   */
  void revalidate(QueueBrowser queueBrowser) throws JMSException
  {
      this.browser = session.m_sessionProxy.createQueueBrowser(queueBrowser.getQueue().getQueueName(), queueBrowser.getMessageSelector());
      ((PelvibexQueueBrowserProxy)browser).browserProxyCount=session.m_ownerConnection.m_nConnectionRevalidationCount;
      this.browser.setQueueBrowser(queueBrowser);     
  }

  void close( ) throws PelvibexException
  {
      browser.close( );
  }

  /**
   * Null until setQueue is called; only the LPC path of nextElement reads it.
   */
  public Queue getQueue(){
        return queue;
    }

    public void setQueue(Queue queue) {
        this.queue = queue;
    }

}
