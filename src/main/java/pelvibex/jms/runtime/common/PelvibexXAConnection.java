/*
 * XA connection whose createXASession builds an XA queue session, takes its XA resource, and
 * builds an XA topic session on that same resource. Both are wrapped in one PelvibexXASession,
 * which is then registered in the resource under the topic session's token. If the topic session
 * is not created, the queue session is closed and the error propagates.
 */
package pelvibex.jms.runtime.common;

import pelvibex.jms.runtime.IPelvibexXAQueueConnection;
import pelvibex.jms.runtime.IPelvibexXATopicConnection;
import pelvibex.jms.runtime.IPelvibexXATopicSession;
import pelvibex.jms.runtime.xa.PelvibexXAResource;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;

public class PelvibexXAConnection extends PelvibexConnection implements XAConnection
{
	private IPelvibexXAQueueConnection xaQueueConnection = null;
	private IPelvibexXATopicConnection xaTopicConnection = null;

	public PelvibexXAConnection(PelvibexXAConnectionFactory connectionFactory,
                               IPelvibexXAQueueConnection xaQueueConnection,
                               IPelvibexXATopicConnection xaTopicConnection)
		throws JMSException
	{
		super(connectionFactory, xaQueueConnection, xaTopicConnection);
		this.xaQueueConnection = xaQueueConnection;
		this.xaTopicConnection = xaTopicConnection;
	}

	public XASession createXASession()
		throws JMSException
    {
    	XAQueueSession xaQSession = xaQueueConnection._createXASession();
    	PelvibexXAResource xaRes   = (PelvibexXAResource)xaQSession.getXAResource();
    	XATopicSession xaTSession     = null;
    	try
    	{
    		// The topic session gets the queue session's resource, so one XA resource covers both
    		// halves.
    		xaTSession = xaTopicConnection._createXASession(xaRes);
    	}
    	finally
    	{
    		// A null topic session here means creation failed; the queue session is closed and any
    		// close error is ignored so the original exception is the one that surfaces.
    		if (xaTSession == null)
    		{
    			try
    			{
    				xaQSession.close();
    			}
    			catch (JMSException ignored)
    			{
    			}
    		}
    	}

		int token = ((IPelvibexXATopicSession)xaTSession).getToken();
		PelvibexXASession xaSession = new PelvibexXASession(xaQSession,xaTSession,xaRes);
		// Registering under the topic session's token ties this resource to the unified session
		// that wraps both halves.
		xaRes.setXaResourceInToken(token,xaSession);
        return xaSession;
    }
}
