package pelvibex.jms.gms.qgms;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.ICommonMessage;

/**
 * Reads a queue for a connection consumer. Messages read are deleted, rolled back or tied to a
 * transaction by priority and index.
 */
public interface IGMSQueueReader
{
    /** The next message, or null when there is none. */
    public ICommonMessage readNext() throws PelvibexException;

    public void delete(int priority, long gmsIndex) throws PelvibexException;

    public void rollback(int priority, long gmsIndex) throws PelvibexException;

    public void associateMsgWithTrx(int priority, long gmsIndex, int txId) throws PelvibexException;

    public void deleteExpiredMessage(int priority, long gmsIndex) throws PelvibexException;

    public boolean close() throws PelvibexException;
}
