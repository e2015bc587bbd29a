package pelvibex.jms.gms.tgms;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.util.IntMap;

import java.sql.Connection;
import java.util.Hashtable;

/**
 * Transactional side of topic storage. addMessage stores a message only if the topic has
 * subscribers and records the pair of client ID and subscriber ID against the transaction. commit
 * deletes messages consumed in the transaction. close deletes messages produced in it and only
 * disassociates consumed ones. getStartingGMSIndex keeps the lower of the two indices: a
 * subscriber starting at fdi 40 with the transaction's earliest message at 50 gives 40.
 */
public interface ITGMSTransactionHelper  {


	/**
	 * Checks if there is any subscriber associated with this topic
	 * If there are then add the message to DB and add the <clientid,subscriberid>
	 * pair to the transaction item associated with this message.
	 *
	 * @param topicName Topic Name
	 * @param msg Message to be added to this subscriber
	 * @param txnId transactionID with which this message is to be added
	 * @param con valid connection
	 * @exception PelvibexException on error
	 */
	public long addMessage(String topicName, ICommonMessage msg, Connection con, int txnId
	) throws PelvibexException;


	/**
	 * Commits transaction specified by the given txnId. Deletes the messages
	 * (if any) that have been consumed within this transaction.
	 *
	 * @param txnId transaction ID of the transaction to be committed
	 * @param con valid connection
	 * @exception PelvibexException on error
	 */
	public void commit(int txnId, Connection con)
	throws PelvibexException;


	/**
	 * Rollback the messages consumed within this transaction
	 *
	 * @param txnId transaction ID of the transaction to be rolled back
	 * @param con valid connection
	 * @exception PelvibexException on error
	 */
	public void rollback(int txnId, Connection con)
	throws PelvibexException;

	/**
	 * Closes a transaction. In this case,
	 * it deletes messages(if any) that have been produced within the transaction.
	 * And it only disassociates the messages from the transaction, for messages
	 * that have been consumed within this transaction.
	 *
	 * @param startIndexOfSubscribers map containing the starting fdi of the subscribers
	 */
	public void close(IntMap startIndexOfSubscribers);


	/* disassociate the specified transaction.
	*
    * @param txnId the transaction which is to be disassociated
    */
   public void disassociateFromTransaction(int txnId) throws PelvibexException;

   /**
    * Compares the starting fdi of every subscriber with earliest fdi of every messages
    * which is added in this transaction. If the starting fdi of subscriber is less than
    * the earliest fdi of message then sets the latter to former.
    *
    * @param txnId transaction ID
    * @return indexList indexList set for this transaction.
    */
    public Hashtable getStartingGMSIndex(int txnId);
}
