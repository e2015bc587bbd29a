// Stand-in for the XA resource of the MQ server ("the kernel", not in this project): the
// server-side object behind a client's runtime.xa.PelvibexXAResourceProxy, one per XA session.
package pelvibex.jms.ex.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.ptp.xa.ExXAPTPServiceManager;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.ptp.IQueueAcknowledgement;
import pelvibex.jms.services.pubsub.ITopicAcknowledgement;
import pelvibex.jms.services.xa.IXAResource;

import java.util.Arrays;
import java.util.Vector;

import javax.transaction.xa.XAResource;

/**
 * The XA resource of one XA session, and of the topic session bound to it in a unified XA session.
 * Between start and end its sessions work in the branch of the Xid; end adds the acknowledgements
 * the client sends along. Prepare, commit, rollback, forget and recover concern the branches of
 * the whole server (the manager's), whichever resource is asked. Xids are the bytes of
 * runtime.xa.PelvibexXid. Errors carry the XAException names as codes (XAER_NOTA, XAER_PROTO,
 * XAER_DUPID, XA_RBROLLBACK).
 */
public class ExXAResource implements IXAResource
{
    private final ExXAPTPServiceManager m_manager;
    /** IExXASession: the session of the resource, then any bound to it */
    private final Vector m_sessions = new Vector();
    /** the branch the sessions work in, or null */
    private ExXABranch m_branch;

    public ExXAResource(ExXAPTPServiceManager manager, IExXASession session)
    {
        m_manager = manager;
        m_sessions.add(session);
    }

    /**
     * Binds another session (the topic session of a unified XA session, request 13008): it works
     * in the branches started on this resource.
     */
    public synchronized void addSession(IExXASession session)
    {
        m_sessions.add(session);
    }

    private void setBranch(ExXABranch branch)
    {
        for (int i = 0; i < m_sessions.size(); i++)
            ((IExXASession) m_sessions.get(i)).setBranch(branch);
    }

    /**
     * @param flagValue TMNOFLAGS for a new branch, TMJOIN or TMRESUME for one that exists
     */
    public synchronized void start(byte[] id, int flagValue) throws PelvibexException
    {
        if (m_branch != null)
            throw new PelvibexException(ExXAResource.class, "XAER_PROTO", "Resource_works_in_a_branch_already");
        m_branch = m_manager.start(id, flagValue);
        setBranch(m_branch);
    }

    /**
     * Ends the work of the sessions in the branch and adds to it the acknowledgements the client
     * sends (the entries of its connection consumers).
     *
     * @param flagValue TMSUCCESS, TMSUSPEND or TMFAIL (the branch can then only roll back)
     * @param readOnly  the client's view that nothing was done; the branch's own work decides
     */
    public synchronized void end(byte[] id, int flagValue, boolean readOnly, IQueueAcknowledgement qAck,
                                 ITopicAcknowledgement tAck) throws PelvibexException
    {
        if (m_branch == null || !Arrays.equals(m_branch.getXid(), id))
            throw new PelvibexException(ExXAResource.class, "XAER_PROTO", "Branch_not_started_on_this_resource");
        for (int i = 0; i < m_sessions.size(); i++)
        {
            IExXAWork work = ((IExXASession) m_sessions.get(i)).createAcknowledgementWork(qAck, tAck);
            if (work != null)
                m_branch.add(work);
        }
        setBranch(null);
        m_manager.end(m_branch, flagValue);
        m_branch = null;
    }

    /**
     * @return XA_OK, or XA_RDONLY for a branch without work (it is then complete)
     */
    public int prepare(byte[] ID) throws PelvibexException
    {
        return m_manager.prepare(ID);
    }

    public void commit(byte[] ID, boolean onePhase) throws PelvibexException
    {
        m_manager.commit(ID, onePhase);
    }

    public void rollback(byte[] ID) throws PelvibexException
    {
        m_manager.rollback(ID);
    }

    public void forget(byte[] ID) throws PelvibexException
    {
        m_manager.forget(ID);
    }

    /**
     * @return the Xids of the prepared branches (on TMSTARTRSCAN; the whole list comes at once)
     */
    public Vector recover(int flag) throws PelvibexException
    {
        return m_manager.recover(flag);
    }

    /**
     * Branches do not time out.
     */
    public int getTransactionTimeout()
    {
        return 0;
    }

    /**
     * @return false: branches do not time out, so the timeout is not taken
     */
    public boolean setTransactionTimeout(int seconds)
    {
        return false;
    }

    /**
     * The session goes away: a branch it still works in can only roll back.
     */
    public synchronized void close() throws PelvibexException
    {
        if (m_branch == null)
            return;
        setBranch(null);
        m_manager.end(m_branch, XAResource.TMFAIL);
        m_branch = null;
    }

    /**
     * @return the number of the branch the resource works in, or -1
     */
    public synchronized int getCurrentTransactionId()
    {
        return (m_branch == null) ? -1 : m_branch.getNumber();
    }

    /**
     * Adds the message to the branch the resource works in; it is sent to the destination when
     * the branch commits, by the resource's session of the domain.
     *
     * @param domain IExXASession.PTP or PUBSUB
     */
    public synchronized void addMessage(ICommonMessage message, String destinationName, String domain) throws PelvibexException
    {
        if (m_branch == null)
            throw new PelvibexException(ExXAResource.class, "XAER_PROTO", "Resource_works_in_no_branch");
        for (int i = 0; i < m_sessions.size(); i++)
        {
            IExXASession session = (IExXASession) m_sessions.get(i);
            if (session.getDomain().equals(domain))
            {
                m_branch.add(session.createSendWork(destinationName, message));
                return;
            }
        }
        throw new PelvibexException(ExXAResource.class, "XAER_INVAL", "No_session_of_domain_", domain);
    }
}
