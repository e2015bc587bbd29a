package pelvibex.jms.util.queues.trans;

import pelvibex.jms.util.IPelvibexQueue;
import pelvibex.jms.util.PelvibexQueueImpl;

/**
 * Holds the send jobs of a transacted producer until the transaction ends. commit hands the jobs
 * over as a queue; they are released by commitComplete, or dropped by rollback.
 */
public class PelvibexProducerTransactedQueue
{
    /** transaction buffer size configured for the connection */
    private int m_txBufferSize;

    private IPelvibexQueue m_jobs = new PelvibexQueueImpl();

    /**
     * @param txBufferSize the maximum transaction buffer size of the connection
     */
    public PelvibexProducerTransactedQueue(int txBufferSize)
    {
        m_txBufferSize = txBufferSize;
    }

    /**
     * Adds a send job to the current transaction.
     */
    public synchronized void addJob(Object job)
    {
        m_jobs.push(job);
    }

    /**
     * @return number of jobs held in the current transaction
     */
    public synchronized int getSize()
    {
        return m_jobs.getSize();
    }

    /**
     * @return the jobs of the current transaction, to be sent; they stay held until
     * commitComplete or rollback
     */
    public synchronized IPelvibexQueue commit()
    {
        return m_jobs;
    }

    /**
     * Ends the transaction after its jobs were sent.
     */
    public synchronized void commitComplete()
    {
        m_jobs = new PelvibexQueueImpl();
    }

    /**
     * Drops the jobs of the current transaction.
     */
    public synchronized void rollback()
    {
        m_jobs = new PelvibexQueueImpl();
    }
}
