package pelvibex.jms.services.xa;

import pelvibex.jms.common.PelvibexException;

public interface IXaConsumer
{
    /**
     * Starts an XA transaction with the given id.
     *
     * @param id The transaction id
     */
    public void startXaTransaction(int id)throws PelvibexException;

    /**
     * Ends the current XA transaction; unlike start, it takes no id.
     */
    public void endXaTransaction()throws PelvibexException;
}
