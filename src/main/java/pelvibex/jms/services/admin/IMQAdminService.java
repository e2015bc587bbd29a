package pelvibex.jms.services.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.AdminConnectionFactoryMetaData;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.md.UnifiedConnectionFactoryMetaData;
import pelvibex.jms.md.UnifiedXAConnectionFactoryMetaData;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * Main Pelvibex service management interface. This interface has all the
 * methods defined to create/delete/update the various JMS components need
 * for a application.
 */
public interface IMQAdminService
{
	/**
	 * Returns an Enumeration of all keys stored in the Repository.
	 * @param objectType   one of 'TopicConnectionFactory, QueueConnectionFactory or MetaData'
	 * @return Enumeration means the method returns anything which supports nextElement()
	 * @throws PelvibexException
	 */
    Enumeration elements(byte objectType) throws PelvibexException;

	/**
	 * Unsubscribes clients from subscription.
	 *
	 * @param clientId
	 * @param subscriptionName
	 */
    void unsubscribe(String clientId,String subscriptionName) throws PelvibexException;

	/**
	 * Purges messages of a particular Subscriber.
	 *
	 * @param subscriptionName   the name of the subscription
	 */
    void purgeSubscriptionMessages(String clientId, String subscriptionName) throws PelvibexException;

	/**
	 * Creates a topic meta data object with the specified name.
	 * @param md
	 * @throws pelvibex.jms.common.PelvibexException in following conditions
	 * storeManager is closed .
	 * Topic with the same name is already in Meta data store.
	 * Topic could not be saved on the secondary storage.
	 */
    void createTopic(TopicMetaData md) throws PelvibexException;

	/**
	 * Creates a queue meta data object with the specified name.
	 * @param md
	 * @throws pelvibex.jms.common.PelvibexException It throws Exception in following conditions
	 * CreateTopic Throws Pelvibex Exception if store Manager is closed.
	 * Topic with the same name is already in Meta data store.
	 */
    void createQueue(QueueMetaData md) throws PelvibexException;

	/**
	 * Deletes the topic meta data with the specified topic name.
	 * @param   name  the logical JNDI name of the topic meta data.
	 * @throws pelvibex.jms.common.PelvibexException Throws PelvibexException in following conditions
	 * Topic with specified name is not present in storeManger
	 * storeManager is closed
	 */
    void deleteTopic (String name) throws PelvibexException;

	/**
	 * Deletes the queue meta data with the specified queue name.
	 * @param   name  the logical JNDI name of the topic meta data.
	 * @throws pelvibex.jms.common.PelvibexException Throws PelvibexException in following conditions
	 * Queue with specified name is not present in storeManger
	 * storeManager is closed
	 */
    void deleteQueue (String name) throws PelvibexException;

	/**
	 * Deletes the topic connection factory meta data with the given name.
	 * @param name logical JNDI name of the Topic connection factory.
	 * @throws pelvibex.jms.common.PelvibexException Exception occurs when deleteObject method of storeManager
	 * is called or when Key is not present in StoreManager.
	 */
    void deleteTopicConnectionFactory (String name) throws PelvibexException;

	/**
	 * Deletes the queue connection factory meta data with the given name.
	 * @param name logical JNDI name of the Queue connection factory.
	 * @throws pelvibex.jms.common.PelvibexException Exception occurs when deleteObject method of storeManager
	 * is called or when Key is not present in StoreManager.

	 */
    void deleteQueueConnectionFactory (String name) throws PelvibexException;

	/**
	 * Deletes the unified connection factory meta data with the given name.
	 * @param name logical JNDI name of the connection factory.
	 * @throws pelvibex.jms.common.PelvibexException Exception occurs when deleteObject method of storeManager
	 * is called or when Key is not present in StoreManager.
	 */
  void deleteConnectionFactory (String name) throws PelvibexException;

	/**
	 * Returns the number of client connections to the server.
	 * @return  total number of client connection.
	 * @throws PelvibexException
	 */
  int getNoOfActiveClientConnections() throws PelvibexException;
    
    /**
	 * Returns the number of BazaarUI client connections to the server.
	 * Basically it will return number of (maximum 1) clients have connected for the therad which is polling server for some Interval
	 * @return  total number of client connection from the BazaarClientConnection.
	 * @throws PelvibexException
	 */
   int getNoOfActiveBazaarClients() throws PelvibexException;
	/**
	 * Returns all the durable subscribers for a given topic.
	 * @param topicName  topic name for which the durable subscribers are to be found
	 * @throws PelvibexException subscription name if
	 * storeManager is closed or store manager throws PelvibexOLSException.
	 */
    Enumeration getDurableSubscribersForTopic(String topicName) throws PelvibexException;


	/**
	 * Creates TopicConnectionFactory meta data object.
	 * @param md
	 * @throws pelvibex.jms.common.PelvibexException
	 * storeManager is closed or object with the same name is already in JSD.
	 */
    void createTopicConnectionFactory(TopicConnectionFactoryMetaData md) throws PelvibexException;

	/**
	 * Creates QueueConnectionFactory meta data object.
	 * @param md
	 * @throws pelvibex.jms.common.PelvibexException
	 * storeManager is closed or object with the same name is already in JSD.
	 */
    void createQueueConnectionFactory(QueueConnectionFactoryMetaData md) throws PelvibexException;

	/**
	 * Creates ConnectionFactory meta data object.
	 * @param md
	 * @throws pelvibex.jms.common.PelvibexException Exceptions occurs if storeManager is closed
	 * or object with the same name is already in JSD.
	 */
    void createConnectionFactory(UnifiedConnectionFactoryMetaData md) throws PelvibexException;

    /**
	 * Creates an XAQueueConnectionFactory.XAQueueConnectionFactory creation is allowed only
	 * after creating QueueConnectionFactory with the same name.
	 *
	 * @param md the meta data for the connection factory to be created.
	 */
    void createXAQueueConnectionFactory(XAQueueConnectionFactoryMetaData md) throws PelvibexException;

	/**
	 * Creates an XA XAConnectionFactory.
	 *
	 * @param md the meta data for the connection factory to be created.
	 */
    void createXAConnectionFactory(UnifiedXAConnectionFactoryMetaData md) throws PelvibexException;


	/**
	 * Lists all the user names in the server.
	 */
    Enumeration currentUsers() throws PelvibexException;

	/**
	 * Lists all the client connections to the server.
	 *
	 *
	 */
    Enumeration listActiveClientConnections() throws PelvibexException;

	/**
	 * Restarts the Pelvibex Server
	 * 
	 * @throws PelvibexException
	 */
	public void restartServer() throws PelvibexException;

	/**
	 * Shuts down the Pelvibex Server
	 * 
	 * @throws PelvibexException
	 */
	public void shutdownServer() throws PelvibexException;

	/**
	 * shuts down the primary server for the given deployment
	 * 
	 * @throws PelvibexException
	 */
    void shutDownActiveHAServer() throws PelvibexException;

	/**
	 * shuts down the secondary server for the given deployment
	 * 
	 * @throws PelvibexException
	 */
    void shutDownPassiveHAServer() throws PelvibexException;

	/**
	 * Purges all undelivered messages from the specified queue.
	 *
	 * @param queueName name of the queue to be purged
	 * @param isLocal is under transaction or not
	 * @throws pelvibex.jms.common.PelvibexException if unable to purge messages
	 */
    void purgeQueueMessages(String queueName, boolean isLocal) throws PelvibexException;

	/**
	 * Purges all undelivered messages from the specified queue.
	 *
	 * @param queueName mame of the queue to be purged
	 * @throws pelvibex.jms.common.PelvibexException if unable to purge messages
	 */
    void purgeQueueMessages(String queueName) throws PelvibexException;


	/**
	 * Returns the number of messages in the destination,includes messages delivared and undelivered.
	 * @param destinationName name of the destination
	 * @param subscriberId id of the subscriber
	 * @return long
	 * @throws PelvibexException
	 */
    long getNumberOfDeliverableMessages(String destinationName,String subscriberId) throws PelvibexException;

	/**
	 * Returns the number of messages in the destination,includes messages delivared and undelivered.
	 * @param destinationName name of the destination
	 * @return long
	 * @throws PelvibexException
	 */
    long getNumberOfDeliverableMessages(String destinationName) throws PelvibexException;


	/**
	 * returns all the client Id of the components.
	 * throws PelvibexException
	 */
    Enumeration getClientIDs() throws PelvibexException;

	/**
	 * returns all the subscribers for the particular topic name.
	 * @param topicName  name of the topic to get the subscribers for
	 * throws PelvibexException
	 */
    Enumeration getSubscriberIDs(String topicName) throws PelvibexException;


    /**
     * Point-to-point (queue) counterpart of getPubSubClientIDs below. Like the other listing
     * calls, it returns an untyped Enumeration and reports failure through PelvibexException.
     */
    Enumeration getPTPClientIDs() throws PelvibexException;
    /**
	 * returns all the PubSub ClientIDs of the components.
	 * throws PelvibexException
	 */
     Enumeration getPubSubClientIDs() throws PelvibexException;

    /**
     * returns the topicName
     * @param clientId
     * @param subName
     * @throws PelvibexException
     */
    String getSubscriptionTopicName(String clientId, String subName) throws PelvibexException;
    /**
     * Creates an Admin Connection Factory meta data reference with the specified name.
     *
     * @param md - Admin Connection Factory Meta data.
     *
     * @throws PelvibexException Throws Exception if
     * Storage Manager is not open
     * Key is not of type String
     * Write to PersistentStore fails.
     */
    void createAdminConnectionFactory(AdminConnectionFactoryMetaData md) throws PelvibexException;

    /**
     * Deletes the Admin Connection Factory meta data reference from StoreManager with the specified name.
     *
     * @param keyname - JNDI Name of the AdminConnectionFactory object
     * @throws PelvibexException Throws Exception if StoreManager is not open or
     * if the Key is not present in the file or
     * Key is not of Type String
     */
    void deleteAdminConnectionFactory(String keyname) throws PelvibexException;


    /**
     * Returns number of undelivered messages to a particular queue.
     *
     * @param queueName   the name of the queue for which no of undeletd messages is requested.
     * @return the no of undeleted messages.
     */
    long getNumberOfUndeletedMessages(String queueName) throws PelvibexException;

	/**
	 * Returns nothing, so a caller that needs figures must ask per queue. Use
	 * getNumberOfDeliverableMessages or getNumberOfUndeletedMessages for that.
	 */
	void showStatusOfAllQueues() throws PelvibexException;

    /**
    * Deletes the XAQueueConnectionFactory meta data with the given name.
    * @Param name  logical JNDI name of the XAQueue connection factory.
    * @Throws PelvibexException
    */
    void deleteXAQueueConnectionFactory(String name) throws  PelvibexException;

    /**
     * Deletes the XAConnectionFactory meta data with the given name.
     * @Param name  logical JNDI name of the XA connection factory.
     * @Throws PelvibexException
     */
    void deleteXAConnectionFactory(String name) throws  PelvibexException;

    /**
     * Returns a String describing the naming manager, not the service itself. To bind or look up
     * objects, get an INamingAdminService from IAdminConnection.getNamingServiceManager.
     */
    String getNamingManagerImpl() throws PelvibexException;

	/**
	 * Topic counterpart of createXAQueueConnectionFactory, taking the matching metadata type. The
	 * factory is removed again by name through deleteXATopicConnectionFactory.
	 */
	void createXATopicConnectionFactory( XATopicConnectionFactoryMetaData md ) throws PelvibexException;

	/**
	 * Takes the logical JNDI name, as the other connection factory delete methods do.
	 */
	void deleteXATopicConnectionFactory( String name ) throws  PelvibexException;

  /**
   * The byte type selects which transactions to list, in the same byte-code style as elements(byte
   * objectType). Elements come back in an untyped Enumeration.
   */
  Enumeration getAllTransactions(byte type) throws PelvibexException;

  /**
   * The transaction is identified by its raw byte array ID, and the status comes back as a single
   * byte code. Callers compare the result against those codes.
   */
  byte getTransactionStatus(byte[] transactionID) throws PelvibexException;
    
   /**
  * This method deletes messages from the given destination based on the inter-arrival time of the messages.
  *
  * @param destName - name of the destinaltion on server to delete messages from
  * @param minAge - messages with age older than this parameter are deleted
  * @param maxAge - messages with age newer than this parameter are not deleted
  * @param maxMessages - maximum number of messages to delete
  * @return number of messages successfully deleted
  * @throws PelvibexException in case of any failure in operation
  */
  int deleteMessagesOnServer(String destName, long minAge, long maxAge, int maxMessages) throws PelvibexException;

	/**
	 * Takes no arguments and returns nothing. Failure surfaces only as PelvibexException. To add a
	 * single administered object from JMSMetaData, use createAdminObject below instead.
	 */
	void loadAdminObjects() throws PelvibexException;

	/**
	 * Creates an administered object from a supplied xml fragment
	 *
	 * @param name the name of the administered object to create
	 * @param jmsConfig The xml string of the administered object
	 *
	 * @throws PelvibexException in case of any error
	 */
	void createAdminObject(String name, JMSMetaData jmsConfig ) throws PelvibexException;

	/**
     * generates the list of all the  ConnectionFactories created  using MQAdminIntefce
     * JNDI names of admin connectionFactory are added to indicate the type
     * @Returns HashMap
     * @Throws PelvibexException
     */
    HashMap listAdminConnectionFactories() throws PelvibexException;

    /**
     * generates the list of all the  ConnectionFactories created  using MQDDIntefce
     * JNDI names of common connectionFactory are added to indicate the type
     * There could be factories  both XA and NonXA of PTP and PubSub
     * @Returns HashMap
     * @Throws PelvibexException
     */
    HashMap listCommonConnectionFactories() throws PelvibexException;

    /**
     * generates the list of all the  ConnectionFactories created  using both Admin interface and MDDinterface
     *
     * @Returns HashMap
     * @Throws PelvibexException
     */

    HashMap listAllConnectionFactories() throws PelvibexException ;
}
