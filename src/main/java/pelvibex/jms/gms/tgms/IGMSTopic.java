package pelvibex.jms.gms.tgms;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.ICommonMessage;

import java.util.Enumeration;

/**
 * A topic stores each published message under an index returned by storeMessage. The last push
 * index is the newest such index. Subscribers read from these indices, either from nextIndex or
 * within an explicit start and end range.
 */
public interface IGMSTopic {

	public void destroyTopic();

	/**
	 * This overload has no index range; the one below adds startIndex and endIndex. In both,
	 * isPubSub is an int, not a boolean.
	 */
	public IGMSSubscriber createSubscriber(String subscriberID,String clientId,String selector,String noLocalSelector,
	boolean noLocal,boolean isDurable,boolean isPersistent,int isPubSub) throws PelvibexException;

	/**
	 * A browser takes a selector, but unlike a subscriber it has no noLocal settings.
	 */
	public IGMSMessageBrowser createMessageBrowser(String subscriberID,String clientId,String selector) throws PelvibexException;


	/**
	 * This method returns a subscriber object that can be used to read
	 * messages published to the brigde topic from a particular start index
	 * to an end index.
	 * @param subscriberID Subscriber ID of the new subscriber
	 * @param clientId Client ID of the new subscriber
	 * @param startIndex Start Index
	 * @param endIndex End Index
	 * @return newly created subscription
	 * @throws PelvibexException if system fails to create the subscription
	 */
	public IGMSSubscriber createSubscriber(String subscriberID,String clientId,String selector,String noLocalSelector,
	boolean noLocal,boolean isDurable,boolean isPersistent,long startIndex, long endIndex,int isPubSub) throws PelvibexException;

	/**
	 * Stores a message published to this topic and returns the index
	 * associated with the message
	 *
	 * @param msg   the message that has been published to this topic
	 * @param txnId the transaction with which the message is stored
	 * @return  the storeIndex assigned to the message during storage to database
	 * @throws PelvibexException if system fails to store to the topic
	 */
	public long storeMessage(ICommonMessage msg, int txnId) throws PelvibexException;

    /**
     * This method is called to delete the topic
     * @throws PelvibexException if failed to delete
     */
    public void delete() throws PelvibexException;

    /**
     * Returns the name of this topic
     * @return the name of this topic
     */
	public String getName();

	/**
	 * Returns the total number of undeleted messages for this topic
	 * @return the no of undeleted messages for this topic
	 * @throws PelvibexException if system fails to count
	 */

	public long getNoOfUndeletedMessages() throws PelvibexException;

    /**
     * Method to get the number of durable subscribers attached to this topic
     * @return the number of durable subscribers attached to this topic
     */
    public int getDurableSubscribersCount();

	/**
	 * Method to get the last push index for this topic
	 * @return the lastPushIndex for this topic
	 */
    public long getLastPushIndex();

    /**
     * Checks if there is a passive durable subscriber in this topic or not
     * @return true if there is a passive durable subscriber in the topic
     * @throws PelvibexException if system fails to access
     */
    public boolean hasPassiveDurableSubscriber() throws PelvibexException;

    /**
     * This method checks if there are any local durable subscribers
     * @return true if there are local durable subscribers
     * @throws PelvibexException if system fails to access the DB
     */
    public boolean hasLocalDurableSubscriber() throws PelvibexException;

    /**
     * Removes all passive subscribers of this topic
     * @throws PelvibexException if system fails to remove the subscribers
     */
    public void removeAllPassiveSubscribers() throws PelvibexException;

    /**
     * Returns an Enumeration of all the subscribers of this topic
     * @return returns all the subscribers of this topic
     */
    public Enumeration getSubscribers() throws PelvibexException;

	/**
	 * Associates the specified subscriberId with the specified transaction.
	 *
	 * @param txnId the txnId with which this subscriber is to be associated
	 * @param clientId the clientId of the subscriber
	 * @param subscriberId the subscriberId of the subscriber
	 * @throws PelvibexException if the specified subscriberId does not exist
	 */
	public void associateSubscriberWithTransaction(int txnId
                                                   , String clientId
                                                   , String subscriberId
                                                   )
			throws PelvibexException;

    /**
     * This method is used for monitoring
     */
    public Enumeration getSubscriberList();

    /**
     * Looks up a subscriber by a single key, whereas the other subscriber methods take the client
     * ID and subscriber ID separately.
     */
    public IGMSSubscriber getSubscriber(String subscriberKey);

    /**
     * Only sets a flag on the topic; its effect depends on the implementation.
     */
    public void setForcefullyKillDurableSubscriber(boolean forcefullyKillDurableSubscriber);

}
