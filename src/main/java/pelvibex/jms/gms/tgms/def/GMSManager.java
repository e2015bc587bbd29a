package pelvibex.jms.gms.tgms.def;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.DefaultComponent;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.db.ICache;
import pelvibex.jms.db.ICacheTable;
import pelvibex.jms.gms.tgms.IGMSManager;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.gms.tgms.ITGMSTransactionHelper;
import pelvibex.jms.gms.tgms.def.config.GMSManagerConfiguration;
import pelvibex.jms.log.IPelvibexLoggerFactory;

import java.util.Enumeration;
import java.util.Vector;

/**
*   Manager of the GMS topics and their subscribers
*
**/

public class GMSManager extends DefaultComponent implements IGMSManager, LifeCycleErrorCodes, TGmsErrorCodes
{

	private IPelvibexLoggerFactory loggerFactory = null;
	private ICache cache = null;
	GMSTopicManager topicManager ;
	private GMSManagerConfiguration configuration;
	private GMSSubscriberInfoTableManager subscriberInfoTableManager = new GMSSubscriberInfoTableManager();

	public GMSManager()
	{
		// Created here, not in createService, so setCache, setObjectManager, setLogger and
		// _configure can forward to it before the lifecycle runs.
		topicManager = new GMSTopicManager();
		topicManager.setGMSManager(this);
	}

	/**
	 * get a list of clients that use TGMS
	 * @return Enumeration of clientIDs (Strings)
	 */
	public Enumeration getClientIDs() throws PelvibexException
	{
		checkStarted();
		return subscriberInfoTableManager.getClientIDs();
	}

	/**
	 * get a list of the subscribers of a particular topic
	 * @param topicName the name of the topic
	 * @return Vector of subIDs(Strings)
	 */
	public Vector getSubscriberIDs(String topicName)
		throws PelvibexException
	{
		// Null arguments are rejected before the started check, here and in the methods below.
		if(topicName == null)
			throw new PelvibexException(GMSManager.class, "INVALID_ARGUMENTS","error.GMSManager.getSubscriberIDs.toBeFilled1");
		checkStarted();
		return subscriberInfoTableManager.getSubscriberIDs(topicName);
	}

	/**
	 * get the name of the topic the subscription uses
	 * @param clientID ID of the client
	 * @param subID ID of the subscription
	 * @return name of the subscription-topic
	 */
	public String getSubscriptionTopicName(String clientID, String subID)
		throws PelvibexException
	{
		if((clientID == null) || (subID == null))
			throw new PelvibexException(GMSManager.class, "INVALID_ARGUMENTS","error.GMSManager.getSubscriptionTopicName.toBeFilled2");
		checkStarted();
		return subscriberInfoTableManager.getSubscriptionTopicName(clientID, subID);
	}

	/**
	 * get the message selector that filters the messages delivered to the given subscriber
	 * @param clientID ID of the client
	 * @param subID ID of the subscription
	 * @return selector for the subscriber
	 */
	public String getMessageSelector(String clientID, String subID)
		throws PelvibexException
	{
		if((clientID == null) || (subID == null))
			throw new PelvibexException(GMSManager.class, "INVALID_ARGUMENTS","error.GMSManager.getMessageSelector.toBeFilled3");
		checkStarted();
		return subscriberInfoTableManager.getMessageSelector(clientID, subID);
	}

	/**
	 * get the amount of messages waiting for the given subscriber
	 * @param clientID ID of the client
	 * @param subID ID of the subscription
	 * @return amount of waiting mesages
	 */
	public long getNumberOfDeliverableMessages(String clientID, String subID)
		throws PelvibexException
	{
		if((clientID == null) || (subID == null))
			throw new PelvibexException(GMSManager.class, "INVALID_ARGUMENTS","error.GMSManager.getNumberOfDeliverableMessages.toBeFilled4");
		checkStarted();
		String topicName = subscriberInfoTableManager.getSubscriptionTopicName(clientID, subID);
		// A missing topic name means the subscription does not exist; removeSubscriber and
		// purgeSubscriptionMessages apply the same check.
		if(topicName == null)
			throw new PelvibexException(GMSManager.class, "SUBSCRIPTION_DOES_NOT_EXIST");

		return topicManager.getNumberOfDeliverableMessages(clientID, subID, topicName);
	}

	/**
	 * collects the topic names from the data tables of the cache,
	 * skipping subscriber info tables and internal system topics
	 * @return Enumeration of topic names (Strings)
	 */
	public Enumeration getTopics() throws PelvibexException
	{

		// Unlike the other queries this does not call checkStarted; it needs setCache to have been
		// called.
		Vector vecNames = new Vector() ;
		Enumeration enumeration = cache.tables();
		while(enumeration.hasMoreElements())
		{
			String name =((ICacheTable)enumeration.nextElement()).getTableName();
			// Skips subscriber info tables and internal system topic tables. Names with neither
			// prefix are ignored below.
			if(!name.endsWith(".subscribersInfo") &&
			   !name.startsWith("JMSX_NPM_TIDREPEATER_QUERY_TOPIC.data") &&
			   !name.startsWith("JMSX_NPM_TIDSYSTEM_MESSAGESNOOPER_QUEUE.data") &&
			   !name.startsWith("JMSX_NPM_TIDJMSX_CONNECTION_INFO.data") &&
			   !name.startsWith("JMSX_NPM_TIDSYSTEM_MESSAGESNOOPER_TOPIC.data") &&
			   !name.startsWith("JMSX_NPM_TIDJMSX_CONNECTIONFACTORY_INFO.data") &&
			   !name.startsWith("JMSX_NPM_TIDJMSX_CONSUMER_INFO.data") &&
			   !name.startsWith("JMSX_NPM_TIDJMSX_NEIGHBOUR_INFO.data") &&
			   !name.startsWith("JMSX_NPM_TIDJMSX_PRODUCER_INFO.data") &&
			   !name.startsWith("JMSX_NPM_TIDJMSX_TOPIC_INFO.data") &&
			   !name.startsWith("JMSX_NPM_TIDREPEATER_QUERY_TOPIC.data") &&
			   !name.startsWith("JMSX_PM_TIDJMSX_CONNECTION_INFO.data") &&
			   !name.startsWith("JMSX_PM_TIDJMSX_CONNECTIONFACTORY_INFO.data") &&
			   !name.startsWith("JMSX_PM_TIDJMSX_CONSUMER_INFO.data") &&
			   !name.startsWith("JMSX_PM_TIDJMSX_NEIGHBOUR_INFO.data") &&
			   !name.startsWith("JMSX_PM_TIDJMSX_PRODUCER_INFO.data") &&
			   !name.startsWith("JMSX_PM_TIDJMSX_TOPIC_INFO.data") &&
			   !name.startsWith("JMSX_PM_TIDREPEATER_QUERY_TOPIC.data") &&
			   !name.startsWith("JMSX_PM_TIDSYSTEM_MESSAGESNOOPER_QUEUE.data") &&
			   !name.startsWith("JMSX_PM_TIDSYSTEM_MESSAGESNOOPER_TOPIC.data"))
			{
				if(name.indexOf("JMSX_PM_TID") != -1)
				{
					// Table names hold the topic between the prefix and ".data". 11 and 12 are the
					// lengths of "JMSX_PM_TID" and "JMSX_NPM_TID". Example:
					// "JMSX_PM_TIDORDERS.data" gives "ORDERS". A topic with both kinds of table is
					// listed once.
					if(!vecNames.contains(name.substring(name.indexOf("JMSX_PM_TID")+11, name.indexOf(".data") )))
						vecNames.add(name.substring(name.indexOf("JMSX_PM_TID")+11, name.indexOf(".data")));
				}
				else if(name.indexOf("JMSX_NPM_TID") != -1)
				{
					if(!vecNames.contains(name.substring(name.indexOf("JMSX_NPM_TID")+12, name.indexOf(".data") )))
						vecNames.add(name.substring(name.indexOf("JMSX_NPM_TID")+12, name.indexOf(".data")));
				}
			}
		}
		return vecNames.elements();
	}

	public ITGMSTransactionHelper getTransactionHelper()
	{
		return null;
	}

	/**
	 * tests if the whole GMSManager is OK
	 */
	public boolean isUsable()
	{
		return true;
	}

	public void setCache(ICache cache)
	{
		this.cache = cache;
		// Both sub-managers share this cache.
		subscriberInfoTableManager.setCache(this.cache);
		topicManager.setCache(this.cache);
	}

	public void setObjectManager(IObjectManager objectManager)
	{
		topicManager.setObjectManager(objectManager);
	}

	public void setLogger(IPelvibexLoggerFactory loggerFactory) throws PelvibexException
	{
		this.loggerFactory = loggerFactory;
		topicManager.setLogger(this.loggerFactory);
	}

	/**
	* This is call back implemented from the Component life cycle present in {@link DefaultComponent}
	* clients should not call this API
	*/
	public void _configure(IConfig configuration) throws PelvibexException {
		// Any other configuration type is rejected before anything is stored.
		if (configuration instanceof GMSManagerConfiguration == false) {
			throw new PelvibexException(GMSManager.class, "INVALID_CONFIG");
		}
		this.configuration = (GMSManagerConfiguration) configuration;
		topicManager.configure(this.configuration);

	}

	public synchronized void createService() throws PelvibexException
	{
		subscriberInfoTableManager.create();
		// The subscriber table manager is created and handed over before the topic manager is
		// created. Start and stop keep the same order.
		topicManager.setSubscriberTableManager(subscriberInfoTableManager);
		topicManager.create();
	}

	public synchronized void startService() throws PelvibexException
	{
		subscriberInfoTableManager.start();
		topicManager.start();
	}

	public synchronized void stopService() throws PelvibexException
	{
		subscriberInfoTableManager.stop();
		topicManager.stop() ;
	}

	public synchronized void destroyService()
	{

		subscriberInfoTableManager.destroy();
		topicManager.destroy();
		// Fields are cleared, so methods that use the topic manager or cache fail after destroy.
		topicManager = null;
		cache = null;
		configuration = null;
	}

	public IGMSTopic createTopic(String topicName) throws PelvibexException
	{
		checkStarted();
		return topicManager.createTopic(topicName);
	}

	/**
	* used to remove Subscriber for specfied clientIDs and passed subscriptionID
	*/
	public String removeSubscriber(String clientID, String subID)
		throws PelvibexException
	{
		if((clientID == null) || (subID == null))
			throw new PelvibexException(GMSManager.class, "INVALID_ARGUMENTS","error.GMSManager.removeSubscriber.toBeFilled0");
		checkStarted();
		String topicName = subscriberInfoTableManager.getSubscriptionTopicName(clientID, subID);
		if(topicName == null)
			throw new PelvibexException(GMSManager.class, "SUBSCRIPTION_DOES_NOT_EXIST");

		topicManager.removeSubscriberOnTopic(topicName, clientID, subID);
		// Returns the topic the removed subscription was on.
		return topicName;
	}

	/**
	* clear all messages on a perticular topic for a selected subscription
	* @param clientID id of the client
	* @param subID id of the subscription
	*/
	public void purgeSubscriptionMessages(String clientID, String subID) throws
		PelvibexException
	{
		if((clientID == null) || (subID == null))
			throw new PelvibexException(GMSManager.class, "INVALID_ARGUMENTS");

		checkStarted();
		String topicName = subscriberInfoTableManager.getSubscriptionTopicName(clientID, subID);
		if(topicName == null)
			throw new PelvibexException(GMSManager.class, "SUBSCRIPTION_DOES_NOT_EXIST");

		topicManager.purgeSubscriptionMessages(clientID, subID, topicName) ;
	}

	public void deleteSelectedTopics(String str) throws  PelvibexException
	{
		Enumeration enumeration = cache.tables();
		while(enumeration.hasMoreElements())
		{
			ICacheTable table = (ICacheTable)enumeration.nextElement();
			// Case-insensitive prefix match over every cache table, subscriber info tables
			// included. An empty string matches them all. There is no started check here.
			if(table.getTableName().toLowerCase().startsWith(str.toLowerCase()))
			{
				table.delete();
			}
		}

	}

	public Enumeration createTopicBrowser(String s)  throws PelvibexException
	{
		// No started check; the browser works on the cache directly.
		return new TopicBrowser(s,cache);
	}

	public void checkServiced()
		throws pelvibex.jms.common.PelvibexException
	{
		// Serviced means both the cache and the logger factory have been set.
		if((cache == null) || (loggerFactory==null))
		{
			throw new PelvibexException(GMSManager.class, "NOT_SERVICED");
		}
	}
}
