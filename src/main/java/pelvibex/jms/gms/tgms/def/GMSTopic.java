package pelvibex.jms.gms.tgms.def;

import com.pelvibex.fw.error.FrameWorkException;
import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.db.ICache;
import pelvibex.jms.db.ICacheTable;
import pelvibex.jms.gms.GMSObject;
import pelvibex.jms.gms.IGMSConstants;
import pelvibex.jms.gms.tgms.IGMSMessageBrowser;
import pelvibex.jms.gms.tgms.IGMSSubscriber;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/** 
* Class GMSTopic maintains the persistent messages for a topic in a 
* separate table.
*/
class GMSTopic extends GMSObject implements IGMSTopic, LifeCycleErrorCodes,
TGmsErrorCodes
{
    private IPelvibexLoggerFactory loggerFactory = null;
    GMSTopicManager  topicManager; //reference to the topic manager
    private ICache cache;

    private IObjectManager objectManager;

    /** Holds the name of Topic. It is also the base name of the table
     * which holds the messages of the topic
     */

    private String topicName;
    private IPelvibexLogger expirationLogger = null;

    /** Manages the subscribers of this topic */
    private GMSSubscriberManager subscriberManager;

    /** Reference to the Table */
    private ICacheTable table;

    /** Flag to identify whether the table has to be opened before performing any operation */
    private boolean tableOpen = false;

    /** Holds the last pushed index to the topic.
     * Used to deliver the number of undeleted messages.
     */
    private volatile long lastPushIndex = -1;

    /** Buffer which holds stored messages in memory, keyed by their index */
    private Hashtable inMemoryMessages;

    /** Holds whether a table exists or not */
    private boolean tableExists = true;

    private IPelvibexLogger logger;

    GMSTopic() throws PelvibexException {
        super();
        subscriberManager = new GMSSubscriberManager();
        inMemoryMessages = new Hashtable();
    }

    /**
     * Method identifies the Name of the Topic
     * @return name of topic
     */
    public String getName()
    {
        return topicName;
    }

    /**
     * Method gets the number of undeleted messages for the Topic
     * That is, it identifies the messages which are valid to some subscribers
     * of the Topic and thus is not removed from the Table yet.
     * @return no. of undeleted messages present in the topic
     */

    public long getNoOfUndeletedMessages() throws PelvibexException
    {
        long actualPurgeIndex = subscriberManager.getActualPurgeIndex();
        openTableIfNeeded();
        // An actual purge index of -1 makes the table count its own undeleted rows. Otherwise the
        // count is the difference of indexes, so last push 120 and purge 100 give 20. The table is
        // opened first so that lastPushIndex has been loaded from it.
        if (actualPurgeIndex == -1)
        {
            return table.getUndeletedRowCount();
        }
        else
        {
            return lastPushIndex - actualPurgeIndex; 
        }
    }

    /**
     * Method gets the number of durable subscribers to the Topic
     * @return no. of Subscribers to the Topic
     */
    public int getDurableSubscribersCount()
    {
        return subscriberManager.getDurableSubscribersCount();
    }

    /**
     * Method getLastPushIndex returns the lastPushIndex value
     * @return last push index value
     */
    public long getLastPushIndex()
    {
        // A negative index means the table has not been opened yet, and opening loads the index. A
        // failure to open is only logged, and the stored value is returned unchanged.
        if (lastPushIndex < 0)
        {
            try
            {
                openTableIfNeeded();
            }
            catch (PelvibexException ex)
            {
                logger.debug(GMSTopic.class,
                             "debug.GMSTopic.getLastPushIndex.toBeFilled0",
                             ex.getMessage(),
                             ex );
            }
        }

        return lastPushIndex;
    }

    /**
     * Method to get the actual subscribers to the  Topic
     * @return Enumeration reference of the SubscriberList
     * @throws PelvibexException if subscriberlist cannot be obtained
     */
    public Enumeration getSubscribers() throws PelvibexException {
        return subscriberManager.getSubscribers();
    }

    /**
     * Method to get the actual subscribers to the  Topic
     * @return Enumeration reference of the SubscriberList
     */
    public Enumeration getSubscriberList() {
        return subscriberManager.getSubscriberList();
    }

	/**
     * Method to get the actual subscriber corresponding to the passed subscriberId
     * @return IGMSSubscriber.
     */
    public IGMSSubscriber getSubscriber(String subscriberID) {
        return subscriberManager.getSubscriber(subscriberID);
    }




        /**
         * Method sets the Name for the Topic
         * The topic name is also the base name of the table for the particular
         * topic.
         * @param TopicName - name of topic
         */
        public void setTopicName(String TopicName) {
            this.topicName = TopicName;
        }

        public void setTopicManager(GMSTopicManager topicManager) {
            this.topicManager = topicManager;
        }

        /**
         * Set object manager
         * @param objectManager
         */
        public void setObjectManager(IObjectManager objectManager) {
            this.objectManager = objectManager;
            this.subscriberManager.setObjectManager(objectManager);
        }


    /**
     * Method sets the reference to the cache.
     * Cache is used to create, open and access the table of this topic.
     * @param cache cache reference
     */

    public void setCache(ICache cache) {
        this.cache = cache;
    }

	public void setLogger(IPelvibexLoggerFactory loggerFactory) throws PelvibexException {
        this.loggerFactory  = loggerFactory;
        this.expirationLogger = loggerFactory.getLogger("Pelvibex.FMQ.Services.Expiration");
        subscriberManager.setLogger(loggerFactory);
    }

    public void setForcefullyKillDurableSubscriber(boolean forcefullyKillDurableSubscriber)
    {
        subscriberManager.
                setForcefullyKillDurableSubscriber(forcefullyKillDurableSubscriber);
    }

    /**
     * Do simple validations during the startup
     *
     * @throws PelvibexException if any error
     */
    @Override
    public void _checkServiced() throws PelvibexException {
        if (topicManager == null)
        {
            throw new PelvibexException( GMSTopic.class,
                "NOT_SERVICED","GMSTopic.checkDependency.toBeFilled1");
        }
    }

    /**
     * Prepares the subscriber manager and registers this Topic
     * with the object manager
     * @throws PelvibexException
     */
    @Override
    public synchronized void createService() throws PelvibexException {
        // The table name is the topic name plus ".data"; it must match openTableIfNeeded.
        String tableName = topicName + ".data";

        if (!cache.isTableExisting(tableName))
        {
            tableExists = false;
        }

        subscriberManager.setCache(cache);
        subscriberManager.setLogger(loggerFactory);
        subscriberManager.setGMSTopic(this);

        subscriberManager.create();
        try
        {
            // Registered as a TOPIC_OBJECT; destroyService and delete remove with the same value.
            objectManager.put(this, IGMSConstants.TOPIC_OBJECT);
        }
        catch (FrameWorkException ex)
        {
            throw new PelvibexException(ex);
        }
        // The debug logging in getLastPushIndex and destroyService uses this logger.
        logger = loggerFactory.getLogger("Pelvibex.FMQ.Services.Gms");
    }

    /**
     * Destroy all resources created by this Topic
     */
    @Override
    public synchronized void destroyService() {
        try {
            // Clearing the cache first makes any later table access fail with TOPIC_CLOSED.
            cache = null;
            if (tableOpen)
            {
                try
                {
                    if(table != null) {
                        table.close();
                        table = null;
                    }
                }
                catch (PelvibexException fe)
                {
                    logger.debug(GMSTopic.class,
                                 "debug.GMSTopic.destroyService.toBeFilled0",
                                 fe.getMessage(),
                                 fe );
                }
            }

            expirationLogger = null;

            if (inMemoryMessages != null) {
                inMemoryMessages.clear();
                inMemoryMessages = null;
            }
            loggerFactory = null;
            subscriberManager = null;
            topicManager = null;
        } finally {
            // Deregistration runs even if the cleanup above throws.
            objectManager.remove(this, IGMSConstants.TOPIC_OBJECT);
        }
    }

    /** Method used to a Create new subscriber to this Topic
     *
     * @param clientId client Id
     * @param subscriptionId subscription Id
     * @param topicName topic name
     * @param messageSelector message selector
     * @param noLocal noLocal can be true or false
     * @return IGMSSubscriber reference of the IGMSSubscriber
     */
    public IGMSSubscriber createSubscriber(String clientId, String subscriptionId,
                                           String topicName, String messageSelector,
                                           boolean noLocal, boolean durable,
                                           boolean topologyConnection,
                                           int connectionType)
            throws PelvibexException
    {
        // Both identifiers are required, since they key the stored subscription record.
        if ((clientId == null) || (subscriptionId == null))
        {
            throw new PelvibexException(  GMSTopic.class,
                                          ERR_INVALID_ARGUMENTS,
                                        "error.GMSTopic.createSubscriber.toBeFilled0",
                                          new Object[] { getName() });
        }
        // remove subscriber entry if there exists a subscriber with different
        // config
        String curTopicName = topicManager.gmsSubscriberTableManager.
                                  getSubscriptionTopicName(clientId,
                subscriptionId);
		if (curTopicName != null)
        {
			String curMsgSelector = topicManager.gmsSubscriberTableManager.
                                            getMessageSelector(clientId, subscriptionId);
			try
			{
				// An existing subscription is removed when it is on another topic or its selector
				// differs, with nulls compared on both sides. The same topic with equal selectors,
				// or with both selectors null, is kept. A failed removal is reported as
				// SUBSCRIBER_ALREADY_EXISTS.
				if (!curTopicName.equals(this.topicName) ||
                     (
                                        ((messageSelector != null) &&
						 !messageSelector.equals(curMsgSelector)) ||
						((curMsgSelector != null) &&
						 !curMsgSelector.equals(messageSelector))
				     )
                   )
				{
					topicManager.removeSubscriberOnTopic(curTopicName,
						clientId, subscriptionId);
				}
			} catch (PelvibexException exp)
			{
				throw new PelvibexException(GMSTopic.class,
				                           ERR_SUBSCRIBER_ALREADY_EXISTS,
				                           "error.GMSTopic.createSubscriber.toBeFilled1",
				                           exp);
			}
        }
        IGMSSubscriber subscriber = subscriberManager.createSubscriber(
            clientId, subscriptionId, topicName, messageSelector, noLocal, durable, topologyConnection);

        // The stored record uses this topic's own name. The topicName argument is passed only to
        // the subscriber manager.
        GMSSubscriberInfoTable subInfo = new GMSSubscriberInfoTable(clientId,
            subscriptionId, this.topicName);
        subInfo.setMessageSelector(messageSelector);

        topicManager.gmsSubscriberTableManager.addSubscriber(subInfo);
        return subscriber;
    }

    public IGMSMessageBrowser createMessageBrowser(String clientId,
            String subscriptionId, String msgSelector) throws PelvibexException
    {
        String curMsgSelector = topicManager.gmsSubscriberTableManager.getMessageSelector(clientId, subscriptionId);
        GMSSubscriberInfo subInfo = subscriberManager.getSubscriberInfo(clientId, subscriptionId);
        long startIndex;
        // An active subscriber is browsed from its last delivered index, and an inactive one from
        // its purge index. Both the stored selector and the browser's selector go to the browser.
        if (subscriberManager.isSubscriberActive(clientId, subscriptionId))
        {
            startIndex = subInfo.getLastDeliveredIndex();
        }
        else
        {
            startIndex = subInfo.getPurgeIndex();
        }

        return new GMSMessageBrowser(this, startIndex, curMsgSelector, msgSelector);
	}



    public IGMSSubscriber createSubscriber(String clientId, String subscriptionId,
                                           String topicName, String messageSelector,
                                           boolean noLocal, boolean durable,
                                           boolean topologyConnection,
                                           long timeToLive, long loginTime,
                                           int connectionType)
            throws PelvibexException
    {
        if ((clientId == null) || (subscriptionId == null))
        {
            throw new PelvibexException( GMSTopic.class,
                                        ERR_INVALID_ARGUMENTS,
                                       "error.GMSTopic.createSubscriber.toBeFilled2",
                                        new Object[] { getName() });
        }

        // remove subscriber entry if there exists a subscriber with different
        // config
        String curTopicName = topicManager.gmsSubscriberTableManager.
                                  getSubscriptionTopicName(clientId,
                subscriptionId);
		if (curTopicName != null)
        {
			String curMsgSelector = topicManager.gmsSubscriberTableManager.
                                            getMessageSelector(clientId, subscriptionId);
			try
			{
				if (!curTopicName.equals(this.topicName) ||
                     (
                        (
						 (messageSelector != null) &&
						 !messageSelector.equals(curMsgSelector)
						) ||
						(
						 (curMsgSelector != null) &&
						 !curMsgSelector.equals(messageSelector)
						)
				     )
                   )
				{
					topicManager.removeSubscriberOnTopic(curTopicName,
						clientId, subscriptionId);
				}
			} catch (PelvibexException exp)
			{
				throw new PelvibexException(GMSTopic.class,
				                           ERR_SUBSCRIBER_ALREADY_EXISTS,
				                           "error.GMSTopic.createSubscriber.toBeFilled3",
				                           exp);
			}
        }
        // This overload passes loginTime before timeToLive, the reverse of its own parameter
        // order.
        IGMSSubscriber subscriber =  subscriberManager.createSubscriber(
            clientId, subscriptionId, topicName, messageSelector, noLocal, durable, topologyConnection,
            loginTime, timeToLive);

        GMSSubscriberInfoTable subInfo = new GMSSubscriberInfoTable(clientId,
            subscriptionId, this.topicName);
        subInfo.setMessageSelector(messageSelector);
        topicManager.gmsSubscriberTableManager.addSubscriber(subInfo);
        return subscriber;
    }

    /** This method writes a given message into the
     * table and returns the index it is written to.
     *
     * @param msg message to store
     * @param connHash connection hash
     * @return index value
     * @throws PelvibexException if any error occurs during write operation
     */
    public long storeMessage(ICommonMessage msg, int connHash)
            throws PelvibexException {

        openTableIfNeeded();
        byte[] data = msg.toByteArray();

        int noOfBytes = data.length;
        long index = -1;
        try {
            // The insert and the lastPushIndex update share the table lock, so lastPushIndex only
            // takes indexes the table has handed out, in insert order.
            synchronized(table)
            {
                index = table.insert(data, 0, noOfBytes);
                lastPushIndex = index;
            }
        } catch(PelvibexException ex) {
            // The cause's message text decides the error code. A full disk and too many open files
            // get their own codes; any other failure is rethrown unchanged.
            Throwable th = ex.getCause();
            if(th instanceof IOException &&
                    "No space left on device".equalsIgnoreCase(th.getMessage()))
                throw new PelvibexException(GMSTopic.class, ERR_DISK_FULL,
                        "error.GMSTopic.storeMessage.toBeFilled4", th);
            else if(th instanceof FileNotFoundException &&
                    "Too many open files".equalsIgnoreCase(th.getMessage()))
                throw new PelvibexException(GMSTopic.class, ERR_TOO_MANY_OPEN_FILES,
                        "error.GMSTopic.storeMessage.toBeFilled5", th);            
            throw ex;
        }
        msg.setGMSIndex(index);
        // A copy is kept in memory only while the budget shared by all topics allows it. It is
        // keyed by index so that reads and browses can skip the table, and purgeUpto releases it.
        if(topicManager.canAccomodateInMemory(noOfBytes)) {
            inMemoryMessages.put(new Long(index), data);
            topicManager.incrementInMemoryBufferSize(noOfBytes);
        }

        return msg.getGMSIndex();
    }


    /** Method deletes the table pertaining to the topic
     *
     * @throws PelvibexException
     */
    public synchronized void delete()
        throws PelvibexException
    {
        // The table is closed before it is deleted. The topic leaves the manager's map, and then
        // its subscribers and its registration are removed.
        if (tableOpen)
        {
            table.close();
            tableOpen = false;
        }
        if (topicManager != null)
            topicManager.closeTopic(topicName);
        if(inMemoryMessages != null) {
            inMemoryMessages.clear();
            inMemoryMessages = null;
        }

        if(table != null) {
            table.delete();
        }

        if(subscriberManager != null)
            subscriberManager.delete();
        subscriberManager = null;
        topicManager = null;

        objectManager.remove(this, IGMSConstants.TOPIC_OBJECT);
    }

    /**
     * Does the same as delete but keeps the object manager registration, and always returns true.
     */
    public synchronized boolean remove()
            throws PelvibexException
    {
        if (tableOpen)
        {
            table.close();
            tableOpen = false;
        }
        topicManager.closeTopic(topicName);

        inMemoryMessages.clear();
        inMemoryMessages = null;

        if(table != null) {
            table.delete();
        }
        this.subscriberManager.delete();

        return true;
    }

    public boolean hasPassiveDurableSubscriber() throws PelvibexException
    {
        return subscriberManager.hasPassiveDurableSubscriber();
    }

	public boolean hasLocalDurableSubscriber() throws PelvibexException
	{
		return subscriberManager.hasLocalDurableSubscriber();
	}


    public void removeAllPassiveSubscribers() throws PelvibexException
    {
        subscriberManager.removeAllPassiveSubscribers();
    }

    public void associateSubscriberWithTransaction(int producerId,
            String clientId, String subscriberName) throws PelvibexException
    {
    }

    @Override
    public synchronized void checkStarted() throws PelvibexException
    {
        if (!isStarted())
        {
            throw new PelvibexException(GMSTopic.class, "NOT_STARTED");
        }
    }

    public void destroyTopic() {
        destroyService();
    }

	long getNumberOfDeliverableMessages(String clientId, String subscriberId)
		throws PelvibexException
	{
		return subscriberManager.getNumberOfDeliverableMessages(clientId,
			subscriberId);
	}

    long getMessageIndexForBrowser() throws PelvibexException
    {
        openTableIfNeeded();
        long firstIndex;
        try
        {
          firstIndex = table.getFirstRowIndex();
        } catch(PelvibexException exp)
        {
          // A failure to read the first row index is reported as -1 instead of being thrown.
          firstIndex = -1;
        }
        return firstIndex;
    }

	void removeSubscriber(String clientId, String subscriberId)
		     throws PelvibexException
	{
		subscriberManager.removeSubscription(clientId, subscriberId);
    }

    ICommonMessage readMessage(long messageId) throws PelvibexException
    {
        openTableIfNeeded();
        ICommonMessage msg = null;
        
        // Scans forward from messageId up to lastPushIndex and returns the first unexpired
        // message. Expired messages are flagged and skipped. If every message to the end has
        // expired, the last one read is returned with its expired flag set. If messageId is beyond
        // lastPushIndex, null is returned.
        for(long index = messageId; index <= lastPushIndex; index++) {
            byte[] data = (byte[]) inMemoryMessages.get(new Long(index));

            if(data == null)
                data = table.read(index, 0, table.getDataLength(index));

            msg = PelvibexMessageFactory.generatePelvibexMessage(data);
            // A JMS message ID is rebuilt only when the message carries a nonzero counter.
            if(msg.getMessageCounter() != 0)
                msg._setJMSMessageID(buildMessageId(msg));
            msg.setGMSIndex(index);
            long expiration = msg.getJMSExpiration();
            long currentTime = System.currentTimeMillis();
            if ((expiration > 0) && (expiration <= currentTime))
            {
                expirationLogger.info(GMSTopic.class,
                                      "info.GMSTopic.readMessage.toBeFilled0",
                                      new Long(index));
                msg.setExpired(true);
                continue;
            }
            return msg;
        }
        return msg;
    }

    ICommonMessage browseMessage(long startIndex,
            MessageSelector sysSelector, MessageSelector appSelector) throws PelvibexException
    {
        openTableIfNeeded();

        // Expired messages are logged and passed over. The first unexpired message that matches
        // every non-null selector is returned, and null when none is left up to lastPushIndex.
        for(long index = startIndex; index <= lastPushIndex; index++)
        {
            byte[] data = (byte[]) inMemoryMessages.get(new Long(index));

            if(data == null)
                data = table.read(index, 0, table.getDataLength(index));

            ICommonMessage msg = PelvibexMessageFactory.generatePelvibexMessage(data);
            if(msg.getMessageCounter() != 0)
                msg._setJMSMessageID(buildMessageId(msg));
            //continue if message is expired
            long expiration = msg.getJMSExpiration();
            long currentTime = System.currentTimeMillis();
            if ((expiration > 0) && (expiration <= currentTime))
            {
                expirationLogger.info(GMSTopic.class,
                                      "info.GMSTopic.browseMessage.toBeFilled1",
                                      new Long(index));
            }
            else
            {
                msg.setGMSIndex(index);

                // check the selectors for the browser
                if (sysSelector == null && appSelector == null)
                {
                    return msg;
                }
                else if ((sysSelector == null || msg.selectorMatches( sysSelector))
                        && (appSelector == null || msg.selectorMatches( appSelector)))
                {
                    return msg;
                }
            }
        }

        return null;

    }

    void purgeSubscriptionMessages(String clientId, String subscriberId)
            throws PelvibexException
    {
        subscriberManager.purgeSubscriptionMessages(clientId, subscriberId);
    }

    void purgeUpto(long index) throws PelvibexException
    {
        openTableIfNeeded();
        // The first row index must be read before deleteUpto, since the delete moves it.
        long newIndex = table.getFirstRowIndex();
        table.deleteUpto(index);

        // Buffered copies are dropped from one below the old first row through the purge index,
        // and their bytes are returned to the manager's shared budget. For example, with first row
        // 10 and a purge up to 15, keys 9 through 15 are removed.
        for(long i = newIndex-1; i <= index; i++)
        {
            byte[] data = (byte[]) inMemoryMessages.remove(new Long(i));
            if(data != null)
                topicManager.decrementInMemoryBufferSize(data.length);
        }
    }

    void printDebugInfo() {

        // Writes to standard output, not to the logger.
        System.out.println("Topic Name -> " + topicName);
        System.out.println("Last Push Index -> " + lastPushIndex);
        System.out.println("In-memory Buffer size -> " + inMemoryMessages.size());
        System.out.println("In-memory messages :: ");
        Enumeration keys = inMemoryMessages.keys();
        while(keys.hasMoreElements()) {
            long key = ((Long) keys.nextElement()).longValue();
            System.out.println("Key -> " + key);
        }
    }

    private synchronized void openTableIfNeeded() throws PelvibexException {
        // A null cache means destroyService has run, so every table access after that fails with
        // TOPIC_CLOSED.
        if(cache == null)
            throw new PelvibexException(GMSTopic.class, "TOPIC_CLOSED");

        // The table is created lazily on first use when createService found none. Each open
        // reloads lastPushIndex from the table's last row.
        if(!tableOpen) {
            String tableName = topicName + ".data";
            if(!tableExists)
            {
                table = cache.createTable(tableName,
                                          256,
                                          256,
                                          false, false, true);
                tableExists = true;
            }
            table = cache.openTable(tableName, true);
            lastPushIndex = table.getLastRowIndex();
            tableOpen = true;
        }
    }

    /**
     * Builds "ID:" + token + "_f_" + connection ID + "_f_" + counter. For example, token T,
     * connection 7 and counter 42 give "ID:T_f_7_f_42".
     */
    private String buildMessageId(ICommonMessage message){
        StringBuffer messageId = new StringBuffer(64);
        String MESSAGE_ID_SEPERATOR = "_f_";
        messageId.append("ID:");
        messageId.append(message.getConnectionToken());
        messageId.append(MESSAGE_ID_SEPERATOR);
        messageId.append(message.getConnectionID());
        messageId.append(MESSAGE_ID_SEPERATOR);
        messageId.append(message.getMessageCounter());
        return messageId.toString();
    }
}
