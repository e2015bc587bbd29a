package pelvibex.jms.gms.qgms;

import java.util.Enumeration;

import pelvibex.jms.common.PelvibexException;

/**
 * The queue store as seen by the server: opens queues by name and administers them.
 */
public interface IQGMSManager
{
    /** Returns the named queue, opening it on first use. */
    public IGMSQueue getQueue(String queueName, boolean create) throws PelvibexException;

    public Enumeration getAllQueues() throws PelvibexException;

    /** The transaction helper of the store, or null when it has none. */
    public IQGMSTransactionHelper getTransactionHelper();

    /** True when the store can be used. */
    public boolean isUsable();

    public void deleteSelectedQueues(String queueNamePrefix) throws PelvibexException;

    public void showStatusOfAllQueues() throws PelvibexException;
}
