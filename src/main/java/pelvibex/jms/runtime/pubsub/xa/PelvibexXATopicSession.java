package pelvibex.jms.runtime.pubsub.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.IPelvibexXATopicSession;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.pubsub.PelvibexTopicSession;
import pelvibex.jms.runtime.xa.PelvibexXAResource;
import pelvibex.jms.services.pubsub.xa.IXATopicSession;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAResource;

/**
 * XA topic session: the XA form of PelvibexTopicSession (always transacted), bound to one
 * XAResource. Transaction start, end and the validity check are the topic session's own; commit
 * and rollback of a branch settle the subscribers locally.
 */
public class PelvibexXATopicSession extends PelvibexTopicSession
        implements IPelvibexXATopicSession, XATopicSession, RtlErrorCodes
{
    private IXATopicSession m_xaSessionProxy;
    private XAResource m_xaResource;

    /**
     * The session gets its own XA resource, the one of the server-side session.
     */
    public PelvibexXATopicSession(PelvibexXATopicConnection connection, IXATopicSession sessionProxy)
            throws PelvibexException
    {
        super(connection, sessionProxy);
        m_xaSessionProxy = sessionProxy;
        m_xaResource = new PelvibexXAResource(this, sessionProxy.getXAResource());
    }

    /**
     * The session is bound to the given resource, which it shares with another session (the
     * queue session of a unified XA session).
     */
    public PelvibexXATopicSession(PelvibexXATopicConnection connection, IXATopicSession sessionProxy, XAResource resource)
            throws PelvibexException
    {
        super(connection, sessionProxy);
        m_xaSessionProxy = sessionProxy;
        m_xaResource = resource;
    }

    public XAResource getXAResource()
    {
        return m_xaResource;
    }

    public Session getSession() throws JMSException
    {
        return this;
    }

    public TopicSession getTopicSession()
    {
        return this;
    }

    /**
     * The server's token of this session.
     */
    public int getToken()
    {
        return ((PelvibexXATopicConnectionProxy.XATopicSessionProxy) m_xaSessionProxy).getToken();
    }

    public void commitXaTransaction() throws PelvibexException
    {
        try
        {
            commitXaSubscribers();
        } catch (PelvibexException e)
        {
            throw e;
        } catch (JMSException e)
        {
            throw new UnsuccessfulOperationException(PelvibexXATopicSession.class, "XAER_RMERR", "Failed_to_commit_the_subscribers_of_the_XA_session", e);
        }
    }

    public void rollbackXaTransaction() throws PelvibexException
    {
        try
        {
            rollbackXaSubscribers();
        } catch (PelvibexException e)
        {
            throw e;
        } catch (JMSException e)
        {
            throw new UnsuccessfulOperationException(PelvibexXATopicSession.class, "XAER_RMERR", "Failed_to_rollback_the_subscribers_of_the_XA_session", e);
        }
    }
}
