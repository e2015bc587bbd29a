package pelvibex.jms.services.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.ptp.IQueueAcknowledgement;
import pelvibex.jms.services.pubsub.ITopicAcknowledgement;

import java.util.Vector;

/**
 * This is the external interface of XAResource.
 * It represents an XA transactions coordinator
 */

public interface IXAResource
{

    //Flags for start()
    /**
     * A constant value for identifying a new transaction
     */
    public static final int NEW_TRANSACTION = 0;
    /**
     * A constant value for identifying an old transaction
     */
    public static final int OLD_TRANSACTION = 1;

    //Flags for end()
    /**
     * A constant value for identifying an inactive transaction
     */
    public static final int INACTIVE_TRANSACTION = 1;

    /**
     * Starts work on the transaction identified by the id.
     *
     * @param id
     * @param flagValue
     */
    public void start(byte[] id, int flagValue) throws PelvibexException;

    /**
     * Ends work on the transaction identified by the id.
     *
     * @param id
     * @param flagValue
     */
    public void end(byte[] id, int flagValue, boolean isRolledback,
                    IQueueAcknowledgement qAck, ITopicAcknowledgement tAck) throws PelvibexException;

    /**
     * Prepare
     *
     * @param ID
     */
    public int prepare(byte[] ID) throws PelvibexException;

    /*
     * Commit the global transaction identified by ID.
     *
     * @param ID
     * @param onePhase
     */
    public void commit(byte[] ID, boolean onePhase) throws PelvibexException;

    /*
     * Rollback the global transaction identified by ID.
     *
     * @param ID
     */
    public void rollback(byte[] ID) throws PelvibexException;

    /*
     * Forget about the global transaction identified by ID.
     *
     * @param ID
     */
    public void forget(byte[] ID) throws PelvibexException;

    /**
     * Gets the transaction timeout.
     */
    public int getTransactionTimeout() throws PelvibexException;

    /**
     * get the set of transaction branch identifiers that are scheduled for
     * restart.
     * @param flag
     */

    public Vector recover(int flag) throws PelvibexException;

    /**
     * Sets the transaction time out.
     */
    public boolean setTransactionTimeout(int seconds) throws PelvibexException;

    /**
     * Closes this XAResource.
     */
    public void close() throws PelvibexException;

    /**
     * @return the id of the current transaction
     */
    public int getCurrentTransactionId();

    /**
     * This method adds the passed message to the transaction for the given destination.
     *
     * @param message         the message
     * @param destinationName name of the destination
     * @param domain          domain of the destination
     */
    public void addMessage(ICommonMessage message, String destinationName, String domain) throws PelvibexException;

}
