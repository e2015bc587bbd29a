// Part of the stand-in for the MQ server ("the kernel", not in this project): one piece of the work
// of a transaction branch (services.xa.IXAResource), held until the branch completes.
package pelvibex.jms.ex.xa;

import pelvibex.jms.common.PelvibexException;

/**
 * Work done in a transaction branch: a message sent, or messages consumed. Nothing of it takes
 * effect before the branch completes.
 */
public interface IExXAWork
{
    /**
     * The branch commits: the work takes effect (the message is stored or published, the
     * consumed messages are acknowledged).
     */
    void commit() throws PelvibexException;

    /**
     * The branch rolls back: a sent message is dropped, consumed messages are given back.
     */
    void rollback() throws PelvibexException;
}
