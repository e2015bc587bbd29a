/*
 * Keeps a registry of named messaging objects (topics, queues and connection factory metadata) in
 * two hashtables keyed by upper-cased name. metaDataTable holds entries loaded from configuration
 * or bound persistently, and every change to it is followed by
 * configurationManager.saveConfigurations(); bindings holds in-memory entries that are never
 * saved. The expected call order is setLogger, configure, create (which starts the configuration
 * manager and loads the named objects), then start. bind(String,Object), destroy, elements and
 * lookup all throw until the state is started, while stop and destroy move the component back down
 * its lifecycle.
 */
package pelvibex.jms.nm.xml;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.LifeCycleConstants;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.component.lifecycle.Lifecycle;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;
import pelvibex.jms.md.AdminConnectionFactoryMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.md.UnifiedConnectionFactoryMetaData;
import pelvibex.jms.md.UnifiedXAConnectionFactoryMetaData;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;
import pelvibex.jms.nm.INamingManager;
import pelvibex.jms.nm.NmErrorCodes;
import pelvibex.jms.nm.ReplicationHelper;
import pelvibex.jms.nm.util.NamingManagerUtil;
import pelvibex.jms.nm.xml.config.AdminConnectionFactories;
import pelvibex.jms.nm.xml.config.AdminConnectionFactory;
import pelvibex.jms.nm.xml.config.ConnectionFactories;
import pelvibex.jms.nm.xml.config.ConnectionFactory;
import pelvibex.jms.nm.xml.config.NamedObjects;
import pelvibex.jms.nm.xml.config.NamingManagerConfig;
import pelvibex.jms.nm.xml.config.Queue;
import pelvibex.jms.nm.xml.config.QueueConnectionFactories;
import pelvibex.jms.nm.xml.config.QueueConnectionFactory;
import pelvibex.jms.nm.xml.config.Queues;
import pelvibex.jms.nm.xml.config.Topic;
import pelvibex.jms.nm.xml.config.TopicConnectionFactories;
import pelvibex.jms.nm.xml.config.TopicConnectionFactory;
import pelvibex.jms.nm.xml.config.Topics;
import pelvibex.jms.nm.xml.config.XAConnectionFactories;
import pelvibex.jms.nm.xml.config.XAConnectionFactory;
import pelvibex.jms.nm.xml.config.XAQueueConnectionFactories;
import pelvibex.jms.nm.xml.config.XAQueueConnectionFactory;
import pelvibex.jms.nm.xml.config.XATopicConnectionFactories;
import pelvibex.jms.nm.xml.config.XATopicConnectionFactory;
import pelvibex.jms.services.IPelvibexConstants;

import java.util.Enumeration;
import java.util.Hashtable;

public class NamingManagerImpl implements INamingManager,Lifecycle,LifeCycleConstants,LifeCycleErrorCodes,NmErrorCodes
{

    // singleton instance
    private static INamingManager instance;
    /**
     * Doubles as the "serviced" marker: checkServiced tests it for null, and destroy sets it back
     * to null, so after destroy configure fails until setLogger is called again.
     */
    private IPelvibexLoggerFactory loggerFactory = null;
    /**
     * Set only by setLogger; bind, destroy, lookup and bindInMemory log through it, so setLogger
     * has to come before any of them.
     */
    private IPelvibexLogger logger = null;
    /**
     * Set by configure and handed to configurationManager in create, so configure must run before
     * create.
     */
    private NamingManagerConfig config = null;
    /**
     * Persistent entries, filled by loadNamedObjects and bind(String,Object); bind and destroy
     * call saveConfigurations after each change and undo the change if that save throws.
     */
    private  Hashtable metaDataTable;
    /**
     * In-memory entries added through bindInMemory; no save is made when they are added or
     * removed.
     */
    private Hashtable bindings;

    /**
     * Receives this manager, the config and the logger factory, is started in create and stopped
     * in destroy; it supplies the named objects read by loadNamedObjects.
     */
    private NamingConfigurationManager configurationManager;
    // lifecycle state: -1 before creation, 6 created, 3 started, 0 stopped, 5 destroyed
    private int state = -1;

    /**
     * the constructor
     */
    public NamingManagerImpl()
    {
        metaDataTable = new Hashtable();
        bindings = new Hashtable();
        configurationManager = new NamingConfigurationManager() ;
        // Each construction overwrites the static field, so getSingletonInstance returns the most
        // recently constructed instance, not necessarily this one.
        instance = this;
    }

    /**
     * This method and the other getSystem*Name methods hand back the given name unchanged, so
     * system names and user names are the same here.
     */
    public String getSystemQueueName(String name)
    {
        return name;
    }

    public String getSystemTopicName(String name)
    {
        return name;
    }

    public String getSystemQueueCFName(String name)
    {
        return name;
    }

    public String getSystemTopicCFName(String name)
    {
        return name;
    }

    public String getSystemAdminCFName(String name)
    {
        return name;
    }

    public String getSystemUnifiedCFName(String name)
    {
        return name;
    }

    /**
     * returns the singleton instance
     * @return the singleton instance
     * @see INamingManager#getSingletonInstance
     */
    public INamingManager getSingletonInstance()
    {
        return instance;
    }

    public ReplicationHelper getReplicationHelper()
    {
        // No replication helper exists in this implementation, so callers always receive null.
        return null;    
    }

    /**
     * To set the logger implementation for NM.
     * @param loggerFactory   The logger factory.
     * @exception PelvibexException     When the logger setting process encounters error.
     */
    public void setLogger(IPelvibexLoggerFactory loggerFactory)
            throws PelvibexException
    {
         this.loggerFactory = loggerFactory;
         // The logger is fetched under a fixed category built by concatenating two string
         // literals.
         logger = this.loggerFactory.getLogger("Pelvibex.FMQ.Services."+"FmqNamingManagerServices");
         // The configuration manager is given the same factory, so its logging goes through the
         // same source.
         configurationManager.setLogger(loggerFactory);

    }

    /**
     * To configure the naming manager.
     * @param config    The config object to install the naming manager with.
     * @exception PelvibexException When configuration fails.
     */
    public void configure(IConfig config)
            throws PelvibexException
    {
        // setLogger must have run first. Only the NamingManagerConfig of the xml.config package
        // passes the instanceof test; a null or any other config type, including the rdbms config
        // class of the same simple name, ends in INVALID_CONFIG.
        checkServiced();
        if(config != null  && config instanceof NamingManagerConfig)
            this.config = (NamingManagerConfig)config;
        else
            throw new PelvibexException(NamingManagerImpl.class,"INVALID_CONFIG");
    }

    /**
     * to create the registry.
     * @exception PelvibexException When registry creation fails.
     */
    public synchronized void create()
            throws PelvibexException
    {
        // A second create is a no-op; otherwise creation is allowed only from the initial state
        // (-1) or after destroy (5).
        if (state == 6)
            return;
        if(state!=-1 && state!= 5){
            throw new PelvibexException(NamingManagerImpl.class,"NOT_CREATABLE");
        }
        // The steps run in a fixed order: the configuration manager learns its owner, is
        // configured and started, and only then are named objects read from it. state becomes 6
        // last, so if any step throws, state is unchanged and create can be retried.
        configurationManager.setNamingManager(this);
        configurationManager.configure(config);
        configurationManager.start();
        loadNamedObjects();        
        state = 6;

    }

    /**
     * to start registry.
     * @exception PelvibexException When registry start fails
     */
    public synchronized void start()
            throws PelvibexException
    {
        // Repeated start is a no-op; start is accepted only from created (6) or stopped (0).
        if (state == 3)
            return;
        if(state!=6 && state!= 0){
            throw new PelvibexException(NamingManagerImpl.class,"NOT_STARTABLE");
        }
        state=3;
        
    }

    /**
     * To stop the registry.
     * @exception PelvibexException When registry stop fails
     */
    public synchronized void stop()
            throws PelvibexException
    {
        // Repeated stop is a no-op; any state other than started (3) is rejected.
        if (state == 0)
            return;
        if(state!=3){
            throw new PelvibexException(NamingManagerImpl.class,"NOT_STOPPABLE");
        }
        state=0;
       
    }

    /**
     * to destroy the registry.
     */
    public synchronized void destroy()
    {
        // Runs from any state except destroyed. Neither hashtable is cleared, so a later create
        // reloads configured objects over the old keys, while in-memory bindings survive.
        if (state == 5)
            return;
        configurationManager.stop();
        loggerFactory = null;
        state=5;

    }

    /**
     * To check whether registry is serviced/set with all the required params.
     * @exception PelvibexException When registry is not serviced.
     */
    public void checkServiced()
            throws PelvibexException
    {

        // Only the logger factory is checked here; config is checked separately by configure.
        if(loggerFactory == null)
        {
            throw new PelvibexException(NamingManagerImpl.class,"NOT_SERVICED");
        }
    }

    /**
     * to check whether the registry is started for getting the instance
     * @exception PelvibexException When registry is not started
     */
    public synchronized void checkStarted()
            throws PelvibexException
    {
        // Guard for bind(String,Object), destroy, elements and lookup; state 3 is reached only
        // through start.
        if(state!=3)
            throw new PelvibexException(NamingManagerImpl.class,"NOT_STARTED");
    }

    /**
     * Binds the object with the name, either persistently or in memory only.
     * @param name  Name to bind.
     * @param val   Object to be bound to the name.
     * @param persistent boolean setting whether or bind should be in memory or persistent
     * @return Returns true if the binding succeeded.
     * @exception PelvibexException  When the name is already bound or invalid.
     */
    public boolean bind(String name,Object val,boolean persistent)
            throws PelvibexException
    {
       // name must be non-null, because isBound upper-cases it. The duplicate test covers both
       // tables. Only a name that is exactly one space is refused; an empty string passes this
       // check.
       if (isBound(name) || name.equalsIgnoreCase(" "))
           throw new PelvibexException(NamingManagerImpl.class,"INVALID_ARGUMENTS_ERROR","NamingManagerImpl.bind.toBeFilled4");

       // A persistent bind goes through bind(String,Object), which requires the started state and
       // saves. The in-memory path has no state check, so it works in any state once setLogger has
       // run.
       if(persistent)
            return bind(name,val);
       else
            return bindInMemory(name,val);

    }

    /**
     * to check whether name is bound to some object.
     * @param name  Name to search for.
     * @return boolean result
     */
    public boolean isBound(String name)
    {
        // The name is upper-cased first, so "myQueue" and "MYQUEUE" find the same entry in either
        // table.
        Object val = metaDataTable.get(name.toUpperCase());
        if(val == null)
            val = bindings.get(name.toUpperCase());

        if(val == null)
            return false;
        else
            return true;
    }

    /**
     * @param name  Name of the object to find if it is already bound or not.
     * @param val   Object to be bingded to the name.
     * @param persistent flag indicating whether configurations should saved in persistent storage or not.
     * @see #bind(String,Object)
     */

    public boolean rebind(String name,Object val,boolean persistent)
            throws PelvibexException
    {
        // destroy requires the started state and saves when it removes a persistent entry. If that
        // save fails, the old entry is restored and the exception ends the rebind before the new
        // value is bound.
        if(isBound(name))
            this.destroy(name);
        return bind(name,val,persistent);
	
    }   

/**
     * Binds object with the name in the registry
     * @param name  Name of the object to find if it is already bound or not.
     * @param val   Object to be bingded to the name.
     * @see #rebind(String,Object,boolean)
     */

    public synchronized boolean bind(String name, Object val)
            throws PelvibexException
    {

         //here check lookup for name if its null put the object into metaDataTable
         // if not throw exception
        checkStarted();
        if(name==null || val == null)
        {
           throw new PelvibexException(NamingManagerImpl.class,"INVALID_ARGUMENTS_ERROR","NamingManagerImpl.bind.toBeFilled0",name,val);
        }
        // Keys are stored in upper case; for example, binding "orders" stores the value under
        // "ORDERS".
        name = name.toUpperCase();
        Object obj;

        // Only metaDataTable is checked here; the three-argument bind has already checked bindings
        // through isBound.
        if ((obj=metaDataTable.get(name))!=null)
        {
            throw new PelvibexException(NamingManagerImpl.class,"ADMINISTERED_OBJECT_ALREADY_EXIST","NamingManagerImpl.bind.toBeFilled2",name);
        }

        try
        {
            // The entry is added before the save and removed again in the catch block if
            // saveConfigurations throws, so the table never keeps an entry whose save failed.
            metaDataTable.put(name,val);
            configurationManager.saveConfigurations();
            return  true;

        }
        catch (PelvibexException e) {

            // Rollback of the put above. The original exception is logged and then wrapped as the
            // cause of an ADMINISTERED_OBJECT_CREATION_ERROR.
            Object obj1 = metaDataTable.remove(name);
            logger.error(NamingManagerImpl.class,"NamingManagerImpl.bind.toBeFilled5",name,e.getMessage());
            logger.debug(e);
            throw new PelvibexException(NamingManagerImpl.class,"ADMINISTERED_OBJECT_CREATION_ERROR","NamingManagerImpl.bind.toBeFilled3",name,e);
        }




    }

    

  

    /**
     * to destroy meta data object for name in case that name is bound in registry
     * @param name String name to look in the registry
     * @exception PelvibexException When registry is not started
     * @see #bind(String,Object)
     */
    public synchronized  boolean destroy(String name) throws PelvibexException
    {

         // here remove name from the in-memory bindings, else from the metaDataTable
         // and persist the change; restore the entry if saving fails

        checkStarted();

        if(name == null)
            throw new PelvibexException(NamingManagerImpl.class,"ADMINISTERED_OBJECT_NULL","NamingManagerImpl.destroy.toBeFilled4");

        name = name.toUpperCase();
        Object obj;
        // In-memory bindings are checked first and removed without a save. If a name is present in
        // both tables, one call removes only the in-memory entry.
        if((obj = bindings.remove(name))!= null)
                return true;

        obj = metaDataTable.remove(name);

        // A name found in neither table is reported as an error rather than returning false.
        if(obj==null)
            throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR","Destroy.call.Non-exist")     ;
        try{
            configurationManager.saveConfigurations();
        }catch(PelvibexException e){
             // The removed object is put back when the save fails, keeping the table in step with
             // what was last saved.
             metaDataTable.put(name,obj);
                logger.error(NamingManagerImpl.class,"NamingManagerImpl.destroy.toBeFilled9",name,e.getMessage());
                logger.debug(e);
                throw new PelvibexException(NamingManagerImpl.class,"ADMINISTERED_OBJECT_NULL","NamingManagerImpl.destroy.toBeFilled5"); 
            }

        return true;
    }





    public Enumeration elements()
            throws PelvibexException
    {


        //here get all objects from metaDataTable and bindings table and merge them and
        //return the merged elements
        checkStarted();
        // Both tables are copied into one snapshot, metaDataTable entries first. NamingManagerUtil
        // casts each value to JMSMetaData, so every bound value must be of that type for this to
        // succeed.
        return NamingManagerUtil.elements(metaDataTable.elements(),bindings.elements());

    }


    public  Enumeration elements(byte type)
            throws PelvibexException
    {
         // here get all elements by calling the above method and keep
         // only those whose type matches the given type.
        checkStarted();
        // The merged snapshot is filtered down to the entries whose getType() equals the given
        // byte.
        return NamingManagerUtil.elements(this.elements(),type);
    }

    /**
     * looks for meta data of the given name in the registry and returns the meta data object
     * @param name String name to look in the registry of the meta data
     * @return Object bound to the name, or null if none is bound
     * @exception PelvibexException When registry is not started
     */
    public synchronized Object lookup(String name)
            throws PelvibexException
    {  
         checkStarted();
         if(name==null){
            throw new PelvibexException(NamingManagerImpl.class,"ADMINISTERED_OBJECT_NULL","NamingManagerImpl.lookup.toBeFilled6");
         }
        // Callers may pass any case. The MBean's lookup upper-cases before calling, and this
        // second upper-casing leaves the result unchanged.
        name = name.toUpperCase();

        Object obj;
        // Persistent entries take precedence over in-memory ones with the same key.
        if((obj = metaDataTable.get(name))==null)
            if((obj = bindings.get(name)) == null){
                logger.info(NamingManagerImpl.class,"NamingManagerImpl.lookup.toBeFilled02",name);
                // A missing name is logged at info level and returned as null; no exception is
                // thrown.
                return null;
            }

        return obj;
    }

     /**
     *   Binds the object with the name in memory only without persisting the mapping
     */

    private  boolean bindInMemory(String name,Object obj) throws PelvibexException{
        // The trace runs before the null check, so logger must already be set even for invalid
        // arguments.
        logger.trace(NamingManagerImpl.class,"NamingManagerImpl.bind.toBeFilled02",name,obj);
        if(name==null || obj == null)
        {
           throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR");
        }
        name = name.toUpperCase();
        Object o=null ;
        // Only bindings is checked here, because the public bind has already ruled out names in
        // metaDataTable.
        if ((o=bindings.get(name))!=null)
        {
            throw new PelvibexException(NamingManagerImpl.class, "ADMINISTERED_OBJECT_ALREADY_EXIST");
        }
        bindings.put(name,obj);

        return true;
    }

    private  void loadNamedObjects() throws PelvibexException
    {
        // If the configuration manager has no named objects, nothing is loaded and the registry
        // starts empty.
        NamedObjects namedObjects = configurationManager.getNamedObjects();

		if(namedObjects == null)
		{
			namedObjects = new NamedObjects();
			return;
		}

        /**
         * Topics Configuration
         */
        Topics topics = namedObjects.getTopics();

        /**
         * Queues Configuration
         */
        Queues queues = namedObjects.getQueues();

        /**
         * QueueConnectionFactory Configuration
         */
        QueueConnectionFactories queueConnFactories = namedObjects.getQueueConnectionFactories();

        /**
         * XAQueueConnectionFactory Configuration
         */
        XAQueueConnectionFactories xaqueueConnFactories = namedObjects.getXAQueueConnectionFactories();

        /**
         * TopicConnectionFactory Configuration
         */
        TopicConnectionFactories topicConnFactories = namedObjects.getTopicConnectionFactories();

        /**
         * XATopicConnectionFactory Configuration
         */
        XATopicConnectionFactories xatopicConnFactories = namedObjects.getXATopicConnectionFactories();

        /**
         * AdminConnectionFactory Configuration
         */
        AdminConnectionFactories adminConnFactories =  namedObjects.getAdminConnectionFactories();

         /**
         * UnifiedConnectionFactory Configuration
         */
        ConnectionFactories connFactories = namedObjects.getConnectionFactories();

         /**
         * XAConnectionFactory Configuration
         */
        XAConnectionFactories xaConnFactories = namedObjects.getXAConnectionFactories();

        // Each group is loaded in turn: topics, queues, queue, XA queue, topic, XA topic, admin,
        // unified and XA unified factories. put replaces any earlier entry with the same key, so
        // the later entry wins.
        if(topics != null)
        {
            Enumeration topicEnum = topics.getTopics();

            while(topicEnum.hasMoreElements())
            {
                Topic topic = (Topic)topicEnum.nextElement();
                TopicMetaData topicMD = new TopicMetaData();

                topicMD.setDescription(topic.getDescription());

				if(topic.getName() == null)
				{
					throw new PelvibexException("XML_PARSE_ERROR", " Topic name cannot be null.");
				}
                // Topic names are upper-cased so that lookup, isBound and destroy, which
                // upper-case their argument, can find them.
                topicMD.setName(topic.getName().toUpperCase());

				if(topic.getStorageURL() != null)
				{
					topicMD.setStorageURL(topic.getStorageURL());
				}

                topicMD.setTemporary(topic.isTemporary());

                topicMD.setConfigParams(topic.getParams());

			    String descType = topic.getStorageType();
				if(descType != null)
                {
                    // Matching ignores case, so "rdbms_based_database" maps to RDBMS. Both
                    // FILE_BASED_DATABASE and DEFAULT_DATABASE_TYPE map to FILE_BASED_DATABASE,
                    // and any other text leaves the storage type unset.
                    if(descType.equalsIgnoreCase("RDBMS_BASED_DATABASE"))
                    {
                        topicMD.setStorageType(IPelvibexConstants.RDBMS_BASED_DATABASE);
                    }
                    else if(descType.equalsIgnoreCase("FILE_BASED_DATABASE"))
                    {
                        topicMD.setStorageType(IPelvibexConstants.FILE_BASED_DATABASE);
                    }
                    else if(descType.equalsIgnoreCase("DEFAULT_DATABASE_TYPE"))
                    {
                        topicMD.setStorageType(IPelvibexConstants.FILE_BASED_DATABASE);
                    }
                }

				if(topic.isCompressionEnabled())
				{
					int compLevel = topic.getCompressionLevel();
					// A level of -1 means no explicit level was configured, so compression is
					// switched on with the no-argument form; for example, level 5 passes 5
					// together with the configured strategy.
					if(compLevel != -1)
					{
						topicMD.enableCompression(compLevel,topic.getCompressionStrategy());
					}
					else
					{
						topicMD.enableCompression();
					}
				}

				if(topic.isEncryptionEnabled())
				{
					String algo = topic.getEncryptionAlgo();
					// With no algorithm, the no-argument setEncryption is used and the configured
					// key is not passed; otherwise the algorithm and key are passed together.
					if(algo == null)
					{
						topicMD.setEncryption();
					}
					else
					{
						topicMD.setEncryption(algo, topic.getEncryptionKey());
					}
				}

                // The key is the upper-cased name set above.
                metaDataTable.put(topicMD.getName(), topicMD);
            }
        }

        if(queues != null)
        {
            Enumeration queueEnum = queues.getQueues();
            while(queueEnum.hasMoreElements())
            {
                Queue queue = (Queue)queueEnum.nextElement();
                QueueMetaData queueMD = new QueueMetaData();

                queueMD.setDescription(queue.getDescription());

				// A null name aborts the whole load. Entries already put stay in the table, and
				// create leaves state unchanged.
				if(queue.getName() == null)
				{
					throw new PelvibexException("XML_PARSE_ERROR", " Queue name cannot be null.");
				}
                queueMD.setName(queue.getName().toUpperCase());

                if(queue.getStorageURL() != null)
				{
					queueMD.setStorageURL(queue.getStorageURL());
				}

				// Queues copy the temporary flag, storage type, compression and encryption the
				// same way topics do, but no config params are set on queue metadata.
				queueMD.setTemporary(queue.isTemporary());

				String descType = queue.getStorageType();
				if(descType != null)
				{
					if(descType.equalsIgnoreCase("RDBMS_BASED_DATABASE"))
						queueMD.setStorageType(IPelvibexConstants.RDBMS_BASED_DATABASE);
					else if(descType.equalsIgnoreCase("FILE_BASED_DATABASE"))
						queueMD.setStorageType(IPelvibexConstants.FILE_BASED_DATABASE);
					else if(descType.equalsIgnoreCase("DEFAULT_DATABASE_TYPE"))
                        queueMD.setStorageType(IPelvibexConstants.FILE_BASED_DATABASE);
				}

				if(queue.isCompressionEnabled())
				{
					int compLevel = queue.getCompressionLevel();
					if(compLevel != -1)
					{
						queueMD.enableCompression(compLevel,queue.getCompressionStrategy());
					}
					else
					{
						queueMD.enableCompression();
					}
				}

				if(queue.isEncryptionEnabled())
				{
					String algo = queue.getEncryptionAlgo();
					if(algo == null)
					{
						queueMD.setEncryption();
					}
					else
					{
						queueMD.setEncryption(algo, queue.getEncryptionKey());
					}
				}

				metaDataTable.put(queueMD.getName(), queueMD);
			}
        }

        // Factory loops copy only the description, name and factory parameters; unlike topics and
        // queues, factory names keep their case as written.
        if(queueConnFactories != null)
        {
            Enumeration queueConnFactEnum = queueConnFactories.getQueueConnectionFactories();
            while(queueConnFactEnum.hasMoreElements())
            {
                QueueConnectionFactory queueConnFact = (QueueConnectionFactory)queueConnFactEnum.nextElement();
                QueueConnectionFactoryMetaData qConnFactMD = new QueueConnectionFactoryMetaData();

                qConnFactMD.setDescription(queueConnFact.getDescription());

				if(queueConnFact.getName() == null)
				{
					throw new PelvibexException("XML_PARSE_ERROR", " Name of QueueConnectionFactory cannot be null.");
				}
                qConnFactMD.setName(queueConnFact.getName());

                qConnFactMD.setFactoryMetadataParams(queueConnFact.getFactoryMetadataParams());
                metaDataTable.put(qConnFactMD.getName(), qConnFactMD);
            }
        }

        // XA queue factories become XAQueueConnectionFactoryMetaData and are stored under their
        // name as written.
        if(xaqueueConnFactories != null)
        {
            Enumeration xaQueueConnFactEnum = xaqueueConnFactories.getXAQueueConnectionFactories();
            while(xaQueueConnFactEnum.hasMoreElements())
            {
                XAQueueConnectionFactory xaQueueConnFact = (XAQueueConnectionFactory)xaQueueConnFactEnum.nextElement();
                XAQueueConnectionFactoryMetaData xaQConnFactMD = new XAQueueConnectionFactoryMetaData();

                xaQConnFactMD.setDescription(xaQueueConnFact.getDescription());

				if(xaQueueConnFact.getName() == null)
				{
					throw new PelvibexException("XML_PARSE_ERROR", " Name of XA QueueConnectionFactory cannot be null.");
				}
                xaQConnFactMD.setName(xaQueueConnFact.getName());

                xaQConnFactMD.setFactoryMetadataParams(xaQueueConnFact.getFactoryMetadataParams());
                metaDataTable.put(xaQConnFactMD.getName(),xaQConnFactMD);
            }
        }

        // Topic factories follow the same pattern and produce TopicConnectionFactoryMetaData.
        if(topicConnFactories != null)
        {
            Enumeration topicConnFactEnum = topicConnFactories.getTopicConnectionFactories();
            while(topicConnFactEnum.hasMoreElements())
            {
                TopicConnectionFactory topicConnFact = (TopicConnectionFactory)topicConnFactEnum.nextElement();
                TopicConnectionFactoryMetaData tConnFactMD = new TopicConnectionFactoryMetaData();

                tConnFactMD.setDescription(topicConnFact.getDescription());

				if(topicConnFact.getName() == null)
				{
					throw new PelvibexException("XML_PARSE_ERROR", " Name of TopicConnectionFactory cannot be null.");
				}
                tConnFactMD.setName(topicConnFact.getName());

                tConnFactMD.setFactoryMetadataParams(topicConnFact.getFactoryMetadataParams());
                metaDataTable.put(tConnFactMD.getName(),tConnFactMD);
            }
        }

        // XA topic factories produce XATopicConnectionFactoryMetaData.
        if(xatopicConnFactories != null)
        {
            Enumeration xaTopicConnFactEnum = xatopicConnFactories.getXATopicConnectionFactories();
            while(xaTopicConnFactEnum.hasMoreElements())
            {
                XATopicConnectionFactory xaTopicConnFact = (XATopicConnectionFactory)xaTopicConnFactEnum.nextElement();
                XATopicConnectionFactoryMetaData xaTConnFactMD = new XATopicConnectionFactoryMetaData();

                xaTConnFactMD.setDescription(xaTopicConnFact.getDescription());

				if(xaTopicConnFact.getName() == null)
				{
					throw new PelvibexException("XML_PARSE_ERROR", " Name of XA TopicConnectionFactory cannot be null.");
				}
                xaTConnFactMD.setName(xaTopicConnFact.getName());

                xaTConnFactMD.setFactoryMetadataParams(xaTopicConnFact.getFactoryMetadataParams());
                metaDataTable.put(xaTConnFactMD.getName(),xaTConnFactMD);
            }
        }

        // Admin factories produce AdminConnectionFactoryMetaData.
        if(adminConnFactories != null)
        {
            Enumeration admConnFactEnum = adminConnFactories.getAdminConnectionFactories();
            while(admConnFactEnum.hasMoreElements())
            {
                AdminConnectionFactory adminConnFact = (AdminConnectionFactory)admConnFactEnum.nextElement();
                AdminConnectionFactoryMetaData admConnFactMD = new AdminConnectionFactoryMetaData();

                admConnFactMD.setDescription(adminConnFact.getDescription());

				if(adminConnFact.getName() == null)
				{
					throw new PelvibexException("XML_PARSE_ERROR", " Name of AdminConnectionFactory cannot be null.");
				}
                admConnFactMD.setName(adminConnFact.getName());

                admConnFactMD.setFactoryMetadataParams(adminConnFact.getFactoryMetadataParams());

                metaDataTable.put(admConnFactMD.getName(),admConnFactMD);
            }
        }

        // Entries of the config type ConnectionFactory become UnifiedConnectionFactoryMetaData.
        if(connFactories != null)
        {
            Enumeration unifConnFactEnum = connFactories.getConnectionFactories();
            while(unifConnFactEnum.hasMoreElements())
            {
                ConnectionFactory connFact = (ConnectionFactory)unifConnFactEnum.nextElement();                
                UnifiedConnectionFactoryMetaData uConnFactMD            = new UnifiedConnectionFactoryMetaData();

                uConnFactMD.setDescription(connFact.getDescription());

				if(connFact.getName() == null)
				{
					throw new PelvibexException("XML_PARSE_ERROR", " Name of UnifiedConnectionFactory cannot be null.");
				}
                uConnFactMD.setName(connFact.getName());

                uConnFactMD.setFactoryMetadataParams(connFact.getFactoryMetadataParams());
                metaDataTable.put(uConnFactMD.getName(),uConnFactMD);
            }
        }

        // Entries of the config type XAConnectionFactory become
        // UnifiedXAConnectionFactoryMetaData. As the last group loaded, they replace any earlier
        // entry stored under the same key.
        if(xaConnFactories != null)
        {
            Enumeration xaUnifConnFactEnum = xaConnFactories.getXAConnectionFactories();
            while(xaUnifConnFactEnum.hasMoreElements())
            {
                XAConnectionFactory xaConnFact = (XAConnectionFactory)xaUnifConnFactEnum.nextElement();                
                UnifiedXAConnectionFactoryMetaData uXAConnFactMD            = new UnifiedXAConnectionFactoryMetaData();

                uXAConnFactMD.setDescription(xaConnFact.getDescription());

				if(xaConnFact.getName() == null)
				{
					throw new PelvibexException("XML_PARSE_ERROR", " Name of XA UnifiedConnectionFactory cannot be null.");
				}
                uXAConnFactMD.setName(xaConnFact.getName());

                uXAConnFactMD.setFactoryMetadataParams(xaConnFact.getFactoryMetadataParams());
                metaDataTable.put(uXAConnFactMD.getName(),uXAConnFactMD);
            }
        }
    }
}
