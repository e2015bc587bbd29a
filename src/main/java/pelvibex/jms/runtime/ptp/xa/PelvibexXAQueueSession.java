package pelvibex.jms.runtime.ptp.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.IPelvibexXAQueueSession;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.ptp.PelvibexQueueSession;
import pelvibex.jms.runtime.xa.PelvibexXAResource;
import pelvibex.jms.services.ptp.xa.IXAQueueSession;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.XAQueueSession;
import javax.transaction.xa.XAResource;

/**
 * XA queue session: the XA form of PelvibexQueueSession (always transacted, CLIENT_ACKNOWLEDGE)
 * with the XAResource of its server-side session. Transaction start, end, the validity check and
 * the connection consumer info are the queue session's own.
 * <p>
 * Inside a branch each received message is associated with the branch at the server as it
 * arrives, so the server settles consumed messages with the branch. When the branch is committed
 * or rolled back, the receivers therefore only release their local copies of the delivered
 * messages; after a rollback the server delivers those messages again.
 */
public class PelvibexXAQueueSession extends PelvibexQueueSession
        implements IPelvibexXAQueueSession, XAQueueSession, RtlErrorCodes
{
    private XAResource m_xaResource;

    /**
     * @param internal true for a session created for a unified XA session, false for one created
     *                 through the JMS API; passed on to the session proxy for its XA resource
     */
    public PelvibexXAQueueSession(PelvibexXAQueueConnection connection, IXAQueueSession sessionProxy, boolean internal)
            throws PelvibexException
    {
        super(connection, sessionProxy);
        m_xaResource = new PelvibexXAResource(this, sessionProxy.getXAResource(internal));
    }

    public XAResource getXAResource()
    {
        return m_xaResource;
    }

    public Session getSession() throws JMSException
    {
        return this;
    }

    public QueueSession getQueueSession()
    {
        return this;
    }

    public void commitXaTransaction() throws PelvibexException
    {
        releaseDeliveredMessages();
    }

    public void rollbackXaTransaction() throws PelvibexException
    {
        releaseDeliveredMessages();
    }

    private void releaseDeliveredMessages() throws PelvibexException
    {
        try
        {
            acknowledge();
        } catch (PelvibexException e)
        {
            throw e;
        } catch (JMSException e)
        {
            throw new UnsuccessfulOperationException(PelvibexXAQueueSession.class, "XAER_RMERR", "Failed_to_release_the_messages_of_the_XA_session", e);
        }
    }
}
