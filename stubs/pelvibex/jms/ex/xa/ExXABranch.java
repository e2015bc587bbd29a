// Part of the stand-in for the MQ server ("the kernel", not in this project): one transaction branch
// of its XA resource manager (ptp.xa.ExXAPTPServiceManager), named by its Xid.
package pelvibex.jms.ex.xa;

import pelvibex.jms.common.PelvibexException;

import java.util.Vector;

/**
 * The work done under one Xid, held until the branch commits or rolls back. The branch is active
 * while resources work in it (started, not yet ended), idle after that, and may be prepared; it is
 * marked rollback-only when a resource ends it with TMFAIL or its session goes away.
 */
public class ExXABranch
{
    private final byte[] m_xid;
    private final int m_number;
    /** resources that started it and have not ended it */
    private int m_associations = 0;
    private boolean m_prepared = false;
    private boolean m_rollbackOnly = false;
    /** IExXAWork in the order done */
    private final Vector m_work = new Vector();

    /**
     * @param xid    the Xid as the client sends it (runtime.xa.PelvibexXid.toStream)
     * @param number the manager's number of the branch
     */
    public ExXABranch(byte[] xid, int number)
    {
        m_xid = xid;
        m_number = number;
    }

    public byte[] getXid()
    {
        return m_xid;
    }

    public int getNumber()
    {
        return m_number;
    }

    public void add(IExXAWork work)
    {
        m_work.add(work);
    }

    public boolean hasWork()
    {
        return !m_work.isEmpty();
    }

    public synchronized void associate()
    {
        m_associations++;
    }

    public synchronized void dissociate()
    {
        m_associations--;
    }

    public synchronized boolean isActive()
    {
        return m_associations > 0;
    }

    public synchronized boolean isPrepared()
    {
        return m_prepared;
    }

    public synchronized void setPrepared()
    {
        m_prepared = true;
    }

    public synchronized boolean isRollbackOnly()
    {
        return m_rollbackOnly;
    }

    public synchronized void setRollbackOnly()
    {
        m_rollbackOnly = true;
    }

    /**
     * Commits or rolls back every piece of work in order. A failure does not stop the others; the
     * first one is thrown at the end.
     */
    public void complete(boolean commit) throws PelvibexException
    {
        PelvibexException failure = null;
        Object[] work = m_work.toArray();
        for (int i = 0; i < work.length; i++)
        {
            try
            {
                if (commit)
                    ((IExXAWork) work[i]).commit();
                else
                    ((IExXAWork) work[i]).rollback();
            }
            catch (PelvibexException e)
            {
                if (failure == null)
                    failure = e;
            }
        }
        if (failure != null)
            throw failure;
    }
}
