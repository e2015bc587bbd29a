/*
 * Keeps one GMSTopic per topic name, creating each on its first lookup, and keeps a running total
 * of message bytes held in memory by all topics together. The setters, configure and
 * setSubscriberTableManager must run before create, which fails with NOT_SERVICED if the
 * subscriber table manager is missing and then builds an empty topic map. GMSTopic calls back into
 * this class: closeTopic when it is deleted or removed, canAccomodateInMemory and
 * incrementInMemoryBufferSize when it stores a message, and decrementInMemoryBufferSize when it
 * purges. stop destroys every topic, and destroy drops the map and the configuration.
 */
package pelvibex.jms.gms.tgms.def;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.db.ICache;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.gms.tgms.def.config.GMSManagerConfiguration;
import pelvibex.jms.log.IPelvibexLoggerFactory;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * GMSTopic Manager manages GMSTopic objects for each topic as required. The
 * configuration parameters determine the in-memory buffer limit of the topics.
 *
 */

class GMSTopicManager implements TGmsErrorCodes
{
    private GMSManager manager;

    /** Reference to the LoggerFactory. */
    private IPelvibexLoggerFactory loggerFactory  = null;

    /**
     * Package-visible because GMSTopic reads it directly when it creates subscribers and browsers;
     * checkDependency requires it to be set before create.
     */
    GMSSubscriberInfoTableManager  gmsSubscriberTableManager = null;

    private ICache cache = null;

    private IObjectManager objectManager;

    private GMSManagerConfiguration configuration;

    private Hashtable topics;

    /**
     * Total byte length of the message arrays cached in all topics' in-memory buffers; it is
     * changed only under this manager's lock, and volatile lets canAccomodateInMemory read it
     * without that lock.
     */
    private volatile int inMemoryBufferSize = 0;

    public int getInMemoryBufferSize() {
        return inMemoryBufferSize;
    }
    public void setCache(ICache cache) {
        this.cache  = cache;
    }

    public void setGMSManager(GMSManager manager) {
        this.manager = manager;
    }

	public void setLogger(IPelvibexLoggerFactory loggerFactory)
			throws PelvibexException {
		this.loggerFactory = loggerFactory;
	}

    public void configure(GMSManagerConfiguration configuration)
    {
        this.configuration = configuration;
    }

    public void create() throws PelvibexException {
        checkDependency();
        topics = new Hashtable();
        // create starts the byte count from zero, since every earlier topic and buffer has been
        // dropped.
        inMemoryBufferSize = 0;
    }


    public void start() {
    }

    public void stop() {
        Enumeration topicsList = topics.elements();
        while(topicsList.hasMoreElements())
        {
           ((IGMSTopic)topicsList.nextElement()).destroyTopic();
        }
        // The map is cleared only after the loop, so the enumeration is never run over a map that
        // is being emptied.
        topics.clear();
    }

    public void destroy() {
        topics = null;
        configuration = null;
    }

    protected void checkDependency() throws PelvibexException {
        if(gmsSubscriberTableManager == null)
        {
            throw new PelvibexException( GMSTopicManager.class,
                "NOT_SERVICED","GMSTopicManager.checkDependency.toBeFilled3");
        }
    }

    /**
     * A topic that has not been loaded since startup is created here first, so counts can be asked
     * for any topic named in the subscriber table.
     */
    long getNumberOfDeliverableMessages(String clientId, String subscriptionId,
        String topicName) throws PelvibexException
    {
        IGMSTopic topic =  (IGMSTopic)topics.get(topicName);
        if (topic == null)
        {
            topic = createTopic(topicName);
        }

        if (topic != null)
        {
           return ((GMSTopic)topic).
               getNumberOfDeliverableMessages(clientId, subscriptionId);
        }
        else
        {
            throw new PelvibexException(GMSTopicManager.class,
            ERR_SUBSCRIPTION_DOES_NOT_EXIST,
                    "error.GMSTopicManager.getNumberOfDeliverableMessages.toBeFilled0",
                                       new Object[] { clientId, subscriptionId });
        }
    }

    void setSubscriberTableManager(GMSSubscriberInfoTableManager stm)
    {
        gmsSubscriberTableManager = stm;
    }

    void setObjectManager(IObjectManager om)
    {
        objectManager = om;
    }

    /**
     * Returns the existing topic when one is mapped; otherwise it wires a new topic to this
     * manager's cache, logger factory and object manager before calling create().
     */
    IGMSTopic createTopic(String topicName) throws PelvibexException
    {
        GMSTopic topic = (GMSTopic)topics.get(topicName);
        if (topic == null)
        {
            topic = new GMSTopic();
            topic.setTopicName(topicName);
            topic.setTopicManager(this);
            topic.setCache(cache);
            topic.setLogger(loggerFactory);
            topic.setObjectManager(objectManager);
            topic.create();
            // The topic goes into the map only after create() returns, so if it throws, no entry
            // is left behind and the next lookup tries again.
            topics.put(topicName, topic);
        }
        return topic;
    }

    void closeTopic(String topicName)
    {
        // Only the map entry is dropped; a later lookup for the same name builds a new GMSTopic
        // over the same table name.
        topics.remove(topicName);
    }

    void removeSubscriberOnTopic(String topicName, String clientId,
                                               String subscriptionId)
                               throws PelvibexException
    {
        IGMSTopic topic = (IGMSTopic)topics.get(topicName);
        if (topic == null)
        {
            topic = createTopic(topicName);
        }
        if (topic != null)
        {
           ((GMSTopic)topic).removeSubscriber(clientId, subscriptionId);
        }
    }

    void purgeSubscriptionMessages(String clientId, String subscriptionId,
         String topicName) throws PelvibexException
    {

        IGMSTopic topic = (IGMSTopic)topics.get(topicName);
        if (topic == null)
        {
            topic = createTopic(topicName);
        }
        if (topic != null)
        {
           ((GMSTopic)topic).
               purgeSubscriptionMessages(clientId, subscriptionId);
        }
    }

    /**
     * The test is strictly less than. With a maximum of 1000 and 900 bytes in use, a 99-byte
     * message fits (999 < 1000), but a 100-byte message does not, so that message is read back
     * from the table later.
     */
    boolean canAccomodateInMemory(int noOfBytes) {
        return inMemoryBufferSize + noOfBytes < configuration.getMaxBufferSize();
    }

    synchronized void incrementInMemoryBufferSize(int noOfBytes) {
        inMemoryBufferSize += noOfBytes;
    }

    synchronized void decrementInMemoryBufferSize(int noOfBytes) {
        inMemoryBufferSize -= noOfBytes;
    }

    public GMSManager getManager() {
        return manager;
    }
}
