package pelvibex.jms.gms.tgms;

import pelvibex.jms.common.PelvibexException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This is the topic-side manager. A subscriber is identified by the pair of client ID and
 * subscriber ID.
 */
public interface IGMSManager {

	/**
	 * This method is called to remove a subscriber
	 *
	 * @param clientID  Client ID of the subscriber
	 * @param subscriberID  Subscriber ID of the subscriber
	 * @return subscriberName name of the generic subscriber associated with this subscriber
	 * @exception PelvibexException if system fails to remove the subscriber
	 */
	public String removeSubscriber(String clientID,String subscriberID)
		throws PelvibexException;

	/**
	 * This method is called to create a new Topic
	 *
	 * @param topicName Topic Name
	 * @return GMSTopic topic created
	 * @exception PelvibexException if system fails to create the topic
	 */
	public IGMSTopic createTopic(String topicName) throws PelvibexException;

	public Enumeration getClientIDs() throws PelvibexException;

	public Vector getSubscriberIDs(String clientID) throws PelvibexException;

	/**
	 * Takes the same client ID and subscriber ID pair as removeSubscriber.
	 */
	public String getSubscriptionTopicName(String clientID, String subscriberID) throws PelvibexException;

    public long getNumberOfDeliverableMessages(String clientID, String subscriberID) throws PelvibexException;

    public void purgeSubscriptionMessages(String clientID, String subscriberID) throws PelvibexException;

	/**
	 * Takes a single String of topic names, like the queue service's deleteSelectedQueues.
	 */
	public void deleteSelectedTopics(String topicName) throws PelvibexException;

	public Enumeration createTopicBrowser(String topicName) throws PelvibexException;

	public Enumeration getTopics() throws PelvibexException;

	public ITGMSTransactionHelper getTransactionHelper();

	/**
	 * Reports whether the manager can currently be used.
	 */
	public boolean isUsable();
}
