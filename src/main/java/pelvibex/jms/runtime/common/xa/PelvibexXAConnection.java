/*
 * An XA connection that pairs an XA queue connection with an XA topic connection, built by
 * PelvibexXAConnectionFactory. createXASession opens one session on each and joins them under a
 * single XA resource taken from the queue session.
 */
package pelvibex.jms.runtime.common.xa;

import pelvibex.jms.runtime.IPelvibexXAQueueConnection;
import pelvibex.jms.runtime.IPelvibexXATopicConnection;
import pelvibex.jms.runtime.IPelvibexXATopicSession;
import pelvibex.jms.runtime.common.PelvibexConnection;
import pelvibex.jms.runtime.xa.PelvibexXAResource;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;

public class PelvibexXAConnection extends PelvibexConnection implements XAConnection
{
  private PelvibexXAConnectionFactory connectionFactory = null;
  /**
   * Kept with their XA interface types so createXASession can call the XA-only create methods on
   * them.
   */
  private IPelvibexXAQueueConnection queueConnection2 = null;
  private IPelvibexXATopicConnection topicConnection2 = null;

  public PelvibexXAConnection(PelvibexXAConnectionFactory xaConnectionFactory,
                             IPelvibexXAQueueConnection queueConnection,
                             IPelvibexXATopicConnection topicConnection) throws JMSException
  {
    super(xaConnectionFactory, queueConnection, topicConnection);
    this.connectionFactory = xaConnectionFactory;
    this.queueConnection2 = queueConnection;
    this.topicConnection2 = topicConnection;
  }

  public PelvibexXAConnectionFactory getOwnerConnectionFactory()
  {
    return connectionFactory;
  }

  public XASession createXASession() throws JMSException
  {
    XAQueueSession q = queueConnection2._createXASession();
    // The cast requires the queue session's resource to be a PelvibexXAResource, because the topic
    // session is created against that same object.
    PelvibexXAResource fxar = (PelvibexXAResource) q.getXAResource();

    // the topic session shares the XA resource of the queue session
    XATopicSession t = null;
    // If creating the topic session throws, t stays null and the queue session is closed. Any
    // close error is dropped so the original exception is the one that propagates.
    try
    {
      t = topicConnection2._createXASession(fxar);
    }
    finally
    {
      if (t == null)
      {
        try
        {
          q.close();
        }
        catch (JMSException ignored)
        {
        }
      }
    }
    // The topic session's token is the key under which the shared resource records the combined
    // session.
    int myToken = ((IPelvibexXATopicSession)t).getToken();

    PelvibexXASession xas = new PelvibexXASession(q,t,fxar);
    // Registration happens only after the combined session exists, so the resource maps this token
    // to the wrapper rather than to either half.
    fxar.setXaResourceInToken(myToken, xas);

    return xas;
  }
}
