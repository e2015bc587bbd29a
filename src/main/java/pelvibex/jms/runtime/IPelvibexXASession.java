package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;

public interface IPelvibexXASession {

    public void commitXaTransaction() throws PelvibexException;

    /**
     * @throws pelvibex.jms.common.PelvibexException if there is any problem
     */
    public void rollbackXaTransaction() throws PelvibexException;


    /**
     * Declares no checked exception, unlike commit and rollback. Problems before a start are
     * reported as a boolean by validityCheckForStartingTransaction.
     */
    public void startXaTransaction();

    /**
     * @return boolean that specifies whether the validity check was ok
     */
    public boolean validityCheckForStartingTransaction();


    /**
     * @return true if rollback on end of a transaction needs to be called
     */
    public boolean endXaTransaction();

}
