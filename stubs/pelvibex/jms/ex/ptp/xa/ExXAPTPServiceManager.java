// Stand-in for the XA service manager of the MQ server ("the kernel", not in this project), named by
// DefaultServerConfiguration.XA_PTP_SERVICE_MANAGER: it hands out the XA connection factories (queue
// and topic; the unified client uses both) and is the server's XA resource manager, which keeps the
// transaction branches.
package pelvibex.jms.ex.ptp.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.ptp.ExPTPServiceManager;
import pelvibex.jms.ex.pubsub.ExPubSubServiceManager;
import pelvibex.jms.ex.pubsub.xa.ExXATopicConnectionFactory;
import pelvibex.jms.ex.xa.ExXABranch;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.services.ptp.xa.IXAQueueConnectionFactory;
import pelvibex.jms.services.pubsub.xa.IXATopicConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.management.ObjectName;
import javax.transaction.xa.XAResource;

/**
 * Deployed as Pelvibex.FMQ:ServiceType=XAPtPManager. Dependencies: PtPManager and PubSubManager,
 * whose connections the XA connections are.
 *
 * The branches are kept in memory, by Xid: a prepared branch is listed by recover until it
 * commits or rolls back, but does not outlive the server.
 */
public class ExXAPTPServiceManager extends ComponentMBean
{
    private ExPTPServiceManager m_ptpManager;
    private ExPubSubServiceManager m_pubSubManager;
    private ExXAQueueConnectionFactory m_queueFactory;
    private ExXATopicConnectionFactory m_topicFactory;

    /** Xid key -> ExXABranch */
    private final Hashtable m_branches = new Hashtable();
    private int m_lastBranch = 0;

    public ExXAPTPServiceManager()
    {
    }

    public Object getResource()
    {
        return this;
    }

    public void setPtPManager(ObjectName name)
    {
        m_ptpManager = (ExPTPServiceManager) getObject(name);
    }

    public void setPubSubManager(ObjectName name)
    {
        m_pubSubManager = (ExPubSubServiceManager) getObject(name);
    }

    public void createService() throws PelvibexException
    {
        m_queueFactory = new ExXAQueueConnectionFactory(this, m_ptpManager);
        m_topicFactory = new ExXATopicConnectionFactory(this, m_pubSubManager);
    }

    /**
     * Every name gets the one XA queue connection factory.
     */
    public IXAQueueConnectionFactory getXAQueueConnectionFactory(String factoryName)
    {
        return m_queueFactory;
    }

    /**
     * Every name gets the one XA topic connection factory.
     */
    public IXATopicConnectionFactory getXATopicConnectionFactory(String factoryName)
    {
        return m_topicFactory;
    }

    private static String key(byte[] xid)
    {
        return new String(xid, StandardCharsets.ISO_8859_1);
    }

    private ExXABranch getBranch(byte[] xid) throws PelvibexException
    {
        ExXABranch branch = (ExXABranch) m_branches.get(key(xid));
        if (branch == null)
            throw new PelvibexException(ExXAPTPServiceManager.class, "XAER_NOTA", "Unknown_transaction_branch");
        return branch;
    }

    /**
     * Prepare, commit and rollback need the branch ended by every resource that started it.
     */
    private static void checkIdle(ExXABranch branch) throws PelvibexException
    {
        if (branch.isActive())
            throw new PelvibexException(ExXAPTPServiceManager.class, "XAER_PROTO", "Transaction_branch_not_ended");
    }

    /**
     * A resource starts work in the branch of the Xid.
     *
     * @param flags TMNOFLAGS makes a new branch; TMJOIN and TMRESUME take one that exists and is
     *              not prepared
     */
    public synchronized ExXABranch start(byte[] xid, int flags) throws PelvibexException
    {
        ExXABranch branch = (ExXABranch) m_branches.get(key(xid));
        if (flags == XAResource.TMNOFLAGS)
        {
            if (branch != null)
                throw new PelvibexException(ExXAPTPServiceManager.class, "XAER_DUPID", "Transaction_branch_exists_already");
            branch = new ExXABranch(xid, ++m_lastBranch);
            m_branches.put(key(xid), branch);
        }
        else
        {
            branch = getBranch(xid);
            if (branch.isPrepared())
                throw new PelvibexException(ExXAPTPServiceManager.class, "XAER_PROTO", "Transaction_branch_is_prepared");
        }
        branch.associate();
        return branch;
    }

    /**
     * A resource ends its work in the branch; with TMFAIL the branch can only roll back.
     */
    public synchronized void end(ExXABranch branch, int flags)
    {
        branch.dissociate();
        if (flags == XAResource.TMFAIL)
            branch.setRollbackOnly();
    }

    /**
     * @return XA_OK when the branch is prepared, XA_RDONLY when it did nothing (it is then
     *         complete)
     * @throws PelvibexException XA_RBROLLBACK when the branch was marked rollback-only (it is
     *                           rolled back)
     */
    public int prepare(byte[] xid) throws PelvibexException
    {
        ExXABranch branch;
        synchronized (this)
        {
            branch = getBranch(xid);
            checkIdle(branch);
            if (branch.isPrepared())
                throw new PelvibexException(ExXAPTPServiceManager.class, "XAER_PROTO", "Transaction_branch_is_prepared");
            if (branch.hasWork() && !branch.isRollbackOnly())
            {
                branch.setPrepared();
                return XAResource.XA_OK;
            }
            m_branches.remove(key(xid));
        }
        if (!branch.isRollbackOnly())
            return XAResource.XA_RDONLY;
        branch.complete(false);
        throw new PelvibexException(ExXAPTPServiceManager.class, "XA_RBROLLBACK", "Transaction_branch_was_rolled_back");
    }

    /**
     * One-phase commit takes a branch that is not prepared, two-phase commit a prepared one.
     */
    public void commit(byte[] xid, boolean onePhase) throws PelvibexException
    {
        ExXABranch branch;
        synchronized (this)
        {
            branch = getBranch(xid);
            checkIdle(branch);
            if (branch.isPrepared() == onePhase)
                throw new PelvibexException(ExXAPTPServiceManager.class, "XAER_PROTO",
                        onePhase ? "Transaction_branch_is_prepared" : "Transaction_branch_not_prepared");
            m_branches.remove(key(xid));
        }
        if (branch.isRollbackOnly())
        {
            branch.complete(false);
            throw new PelvibexException(ExXAPTPServiceManager.class, "XA_RBROLLBACK", "Transaction_branch_was_rolled_back");
        }
        branch.complete(true);
    }

    public void rollback(byte[] xid) throws PelvibexException
    {
        ExXABranch branch;
        synchronized (this)
        {
            branch = getBranch(xid);
            checkIdle(branch);
            m_branches.remove(key(xid));
        }
        branch.complete(false);
    }

    /**
     * No branch is ever completed heuristically, so there is nothing to forget.
     */
    public synchronized void forget(byte[] xid) throws PelvibexException
    {
        getBranch(xid);
        throw new PelvibexException(ExXAPTPServiceManager.class, "XAER_PROTO", "Transaction_branch_not_completed_heuristically");
    }

    /**
     * @return the Xids of the prepared branches when the flags start a scan (the whole list comes
     *         at once), else none
     */
    public synchronized Vector recover(int flags)
    {
        Vector xids = new Vector();
        if ((flags & XAResource.TMSTARTRSCAN) == 0)
            return xids;
        for (Enumeration e = m_branches.elements(); e.hasMoreElements();)
        {
            ExXABranch branch = (ExXABranch) e.nextElement();
            if (branch.isPrepared())
                xids.add(branch.getXid());
        }
        return xids;
    }

    /**
     * @return the branches (ExXABranch) held, whatever their state
     */
    public synchronized Vector getBranches()
    {
        return new Vector(m_branches.values());
    }
}
