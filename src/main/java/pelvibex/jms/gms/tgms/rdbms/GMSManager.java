package pelvibex.jms.gms.tgms.rdbms;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.cfgmgr.IConfigurationManager;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.Configurable;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.gms.tgms.IGMSManager;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.gms.tgms.ITGMSTransactionHelper;
import pelvibex.jms.gms.tgms.rdbms.config.GMSManagerConfig;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;
import pelvibex.jms.rdbms.IDBManager;
import pelvibex.jms.rdbms.ResultPacket;
import pelvibex.jms.rdbms.SQLQueryParameters;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The <code>GMSManager</code> is  repository of guaranteed messages. It allows
 * the publishers (<b><code>GMSTopicProducer </code></b>) to publish
 * guaranteed messages. Subscribers ( <b><code>GMSTopicSubscriber</code></b>
 * ) can subscribe and consume guaranteed messages via the
 * <b><code>GMSTopicSubscription</code></b>.
 * <p>
 * 
 */
public class GMSManager implements IGMSManager, Configurable,
        LifeCycleErrorCodes,ITGMSDependencyResolver
{
    private GMSTopicManager             topicManager;
    private boolean                     started          = false;
    private Hashtable                   subscriberTable;

    // true, if the persistent subscriber information is loaded in memory
    private boolean                     subscribersLoaded;

    // logger factory
    private IPelvibexLoggerFactory loggerFactory = null;

    /**
     * Set only by configure(); until then it is null.
     */
    GMSManagerConfig                     config;

    // Logger for debugging, profiling, etc
    private IPelvibexLogger                               logger           = null;

    // persistence manager
    private IDBManager                         dbManager        = null;

    // ObjectManager used in creating client object fields
    private IObjectManager                           objectManager    = null;

    /**
     * Constructs a <code>GMSManager</code> with its topic manager and an
     * empty subscriber table.
     * 
     */
    public GMSManager()
    {
        // topic manager for GMSManager
        topicManager = new GMSTopicManager();
        // start() sets this again before calling create on the topic manager.
        topicManager.setGMSManager(this);

        // table containing subscriber information
        subscriberTable = new Hashtable();

        // The table stays empty until the first call that needs subscriber data loads it.
        subscribersLoaded = false;
    }

    /**
     * Returns all the client ids in this guaranteed messaging system.. Returns
     * an empty enumeration if no client currently exists.
     * 
     * @exception PelvibexException If there was an internal error retrieving the client ids..
     * @return Enumeration of all guaranteed subscriber client ids in this
     *         guaranteed messaging system
     */
    public Enumeration getClientIDs() throws PelvibexException
    {
        checkStarted();

        // load subscriber information for the first time
        if(subscribersLoaded == false)
        {
            loadSubscriberInfo();
            subscribersLoaded = true;
        }

        // One client can own several subscriptions. Keying by client id collapses them, so each id
        // appears once.
        Hashtable clientIDs = new Hashtable();

        Enumeration _enum = subscriberTable.elements();
        while(_enum.hasMoreElements())
        {
            GMSSubscriberInfoTable subscriberInfo = (GMSSubscriberInfoTable) _enum.nextElement();
            clientIDs.put(subscriberInfo.getClientID(), subscriberInfo.getClientID());
        }

        return clientIDs.keys();
    }

    /**
     * Returns a list all the subscriber ids for a given client id in this
     * guaranteed messaging system. It returns an empty list if no subscribers
     * for specified client id exist.
     * 
     * @param clientID The client id whose subscriber ids need to be returned.
     * @exception PelvibexException If there was a internal error retrieving the
     *                subscribers for the client id.
     * 
     * @return Vector of type String that lists the subscriber ids for the
     *         client id specified.
     */
    public Vector getSubscriberIDs(String clientID) throws PelvibexException
    {
        checkStarted();
        if(clientID == null)
            throw new PelvibexException(GMSTopicManager.class,
                    "TGMS_INVALID_ARGUMENTS","GMSManager.getSubscriberIDs.toBeFilled4");
        if(started == false)
            throw new PelvibexException(GMSTopicManager.class,
                    "TGMS_MANAGER_NOT_STARTED");

        //load subscriber information for the first time
        if(subscribersLoaded == false)
        {
            loadSubscriberInfo();
            subscribersLoaded = true;
        }

        Vector subscriberIDList = new Vector();

        Enumeration _enum = subscriberTable.elements();
        while(_enum.hasMoreElements())
        {
            GMSSubscriberInfoTable subscriberInfo = (GMSSubscriberInfoTable) _enum.nextElement();
            // Matching here is exact, like the key lookups in getSubscriptionTopicName and
            // removeSubscriber.
            if(subscriberInfo.getClientID().equals(clientID) == true)
                subscriberIDList.addElement(subscriberInfo.getSubscriberID());
        }

        return subscriberIDList;
    }

    /**
     * Returns the topic name associated with a subscription. A subscription is
     * identified by the client id and subscriber id associated with it.
     * 
     * @param clientID identifies the subscription
     * @param subscriberID identifies the subscription together with the
     *        client id.
     * @throws PelvibexException
     */
    public String getSubscriptionTopicName(String clientID, String subscriberID)
                   throws PelvibexException
    {
        checkStarted();
        if(clientID == null || subscriberID == null)
            throw new PelvibexException(GMSTopicManager.class,
                    "TGMS_INVALID_ARGUMENTS","GMSManager.getSubscriptionTopicName.toBeFilled5");
        if(started == false)
            throw new PelvibexException(GMSTopicManager.class,
                    "TGMS_MANAGER_NOT_STARTED");

        //load subscriber information for the first time
        if(subscribersLoaded == false)
        {
            loadSubscriberInfo();
            subscribersLoaded = true;
        }

        // Example: client "c1" and subscriber "s1" give the key "c1JMSX_s1". addSubscriber builds
        // the same form.
        String subscriberKey = clientID + "JMSX_" + subscriberID;

        GMSSubscriberInfoTable subscriberInfo = (GMSSubscriberInfoTable) subscriberTable.get(subscriberKey);
        // An unknown subscription yields null. The callers below turn that into
        // TGMS_SUBSCRIPTION_DOES_NOT_EXIST.
        if(subscriberInfo == null)
            return null;

        return subscriberInfo.getTopicName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see pelvibex.jms.gms.tgms.IGMSManager#getNumberOfDeliverableMessages(java.lang.String,
     *      java.lang.String)
     */
    public long getNumberOfDeliverableMessages(String clientID,
            String subscriberID) throws PelvibexException
    {
        checkStarted();
        if(clientID == null || subscriberID == null)
            throw new PelvibexException(GMSTopicManager.class,
                    "TGMS_INVALID_ARGUMENTS",
                    "passed_to_getNumberOfUndeliveredMessages_call.");
        if(started == false)
            throw new PelvibexException(GMSTopicManager.class,
                    "TGMS_MANAGER_NOT_STARTED");

        //load subscriber information for the first time
        if(subscribersLoaded == false)
        {
            loadSubscriberInfo();
            subscribersLoaded = true;
        }

        String topicName = getSubscriptionTopicName(clientID, subscriberID);
        if(topicName == null)
            throw new PelvibexException(GMSTopicManager.class, "TGMS_SUBSCRIPTION_DOES_NOT_EXIST");

        return topicManager.getNumberOfDeliverableMessages(clientID, subscriberID, topicName);
    }

    /**
     * Returns a list of all guaranteed messaging topics on this messaging
     * system. Currently always returns <code>null</code>.
     * 
     * @exception PelvibexException
     */
    public Enumeration getTopics() throws PelvibexException
    {
        checkStarted();
        return null;
    }

    /**
     * Returns a ITGMSTransactionHelper to the caller.  The caller can then
     * use this helper to begin a transaction,  register GuaranteedProducers/ 
     * Subscribers with the helper,  publish to / consume from the
     * GuaranteedProducers/Subscribers and then commit or rollback the transaction.
     *
     * @return a ITGMSTransactionHelper that allows the caller to
     *         to perform a TGMS local transcation
     */
    public ITGMSTransactionHelper getTransactionHelper()
    {
        TGMSTransactionHelper transactionHelper =
            new TGMSTransactionHelper();

        try
        {
            // resolve must run before create, because create uses the dependencies taken from this
            // manager.
            transactionHelper.resolve( this );

            transactionHelper.create();
        }
        catch( PelvibexException ex )
        {
            // A failure to resolve or create is logged only at debug level. The helper is still
            // returned, so a caller can receive one whose create did not complete.
            logger.debug(
                    GMSManager.class, "debug.GMSManager.getTransactionHelper.toBeFilled0",
                    ex.getMessage(), ex);
        }

        return transactionHelper;

    }

    //implementation of ITGMSDependencyResolver methods
    public IPelvibexLoggerFactory getLogger()
    {
        return loggerFactory;
    }

    public IObjectManager getObjectManager()
    {
        return objectManager;
    }

    public IDBManager getDbManager()
    {
        return dbManager;
    }

    public GMSManager getTgmsManager()
    {
        return this;
    }

    public boolean isUsable()
    {
        // True only when a database manager has been set and reports itself enabled.
        return (dbManager!=null && dbManager.isEnabled());
    }

    /**
     * Set the <code>IPelvibexLoggerFactory</code> to the manager
     * 
     * @param logFactory the logger factory to be used
     * @throws PelvibexException 
     */
    public void setLogger(IPelvibexLoggerFactory logFactory) throws PelvibexException
    {
        this.loggerFactory = logFactory;
        // logFactory must not be null, since a logger is taken from it at once. The topic manager
        // gets the same factory.
        logger = loggerFactory.getLogger("Pelvibex.FMQ.Services.Xa");
        topicManager.setLogger(loggerFactory);
    }

    /**
     * Sets the persistence manager for saving/restoring data.
     * 
     * @param dbManager The persistence manager for saving/restoring
     *        data.
     */
    public void setDBManager(IDBManager dbManager)
    {
        this.dbManager = dbManager;
    }

    /**
     * Sets the object manager used for creating client managed fields
     * 
     * @param objectManager The object manager used for creating client managed
     *        fields.
     */
    public void setObjectManager(IObjectManager objectManager)
    {
        this.objectManager = objectManager;
        topicManager.setObjectManager(objectManager);
    }

    public void setConfigManager( IConfigurationManager configManager )
    {
        topicManager.setConfigManager(
            configManager );
    }

    /**
     * Configures the GMSManager by the <code>config</code> passed
     * 
     * @param config The <code>IConfig</code> from which
     *        <code>GMSManager</code> is configured
     * @throws PelvibexException
     */
    public void configure(IConfig config) throws PelvibexException
    {
        // setLogger and setDBManager must both be called before configure, or this throws
        // NOT_SERVICED.
        checkServiced();
        
        // A null config, or any IConfig that is not a GMSManagerConfig, is rejected before any
        // state changes.
        if(config == null || !(config instanceof GMSManagerConfig))
            throw new PelvibexException(GMSTopicManager.class,
                    "INVALID_CONFIG",
                    "GMSManager_configure_Invalid_Configuration", config);

        this.config = (GMSManagerConfig) config;

        topicManager.setmaxBufferSize(this.config.getMaxBufferSize());
    }

    /**
     * Allows to check for dependency injection before the beginning of lifecycle
     * @throws PelvibexException 
     *
     */
    public void checkServiced() throws PelvibexException
    {
        if(loggerFactory == null)
            throw new PelvibexException(GMSTopicManager.class, "NOT_SERVICED",
                    "GMSManager.checkDependency.toBeFilled0");

        if(dbManager == null)
            throw new PelvibexException(GMSTopicManager.class,
                    "NOT_SERVICED","GMSManager.checkDependency.toBeFilled2");
    }
    
    /**
     * Allow checks for bean lifecycle
     * @throws PelvibexException 
     *
     */
    public void checkStarted() throws PelvibexException
    {
        if (started==false)
            throw new PelvibexException(GMSTopicManager.class,"TGMS_MANAGER_NOT_STARTED");
    }

    /**
     * Starts the manager and allows it to service any requests from the clients.
     * @throws PelvibexException 
     */
    public void start() throws PelvibexException
    {
        // Repeated calls are ignored once started.
        if(started == true)
            return;

        topicManager.setGMSManager(this);

        topicManager.create();
        
        // Set only after create succeeds. If create throws, the manager stays stopped and start
        // can be called again.
        started = true;
    }

    /**
     * Destroys the <code>GMSManager</code>. This frees all the resources held by
     * the manager.
     */
    public void destroy()
    {
        // Does nothing on a manager that was never started.
        if(started == false)
            return;

        // The table and topic manager are both null after this returns.
        subscriberTable.clear();
        subscriberTable = null;

        topicManager.destroy();
        topicManager = null;

        loggerFactory = null;
        dbManager = null;
        topicManager = null;

        started = false;
    }

    public IGMSTopic createTopic(String topicName) throws PelvibexException
    {
        checkStarted();
        return topicManager.createTopic(topicName);
    }

    public String removeSubscriber(String clientID, String subscriberID)
                   throws PelvibexException
    {
        checkStarted();
        if(clientID == null || subscriberID == null)
            throw new PelvibexException(GMSTopicManager.class,
                  "TGMS_INVALID_ARGUMENTS","GMSManager.removeSubscriber.toBeFilled7");
        if(started == false)
            throw new PelvibexException(GMSTopicManager.class, "TGMS_MANAGER_NOT_STARTED");

        //load subscriber information for the first time
        if(subscribersLoaded == false)
        {
            loadSubscriberInfo();
            subscribersLoaded = true;
        }

        // Also confirms that the subscription exists before anything is removed.
        String topicName = getSubscriptionTopicName(clientID, subscriberID);
        if(topicName == null)
            throw new PelvibexException(GMSTopicManager.class, "TGMS_SUBSCRIPTION_DOES_NOT_EXIST");
        
        // The topic is updated before the table. If this throws, the table entry stays.
        topicManager.removeSubscriberOnTopic(topicName, clientID, subscriberID);

        String subscriberKey = clientID + "JMSX_" + subscriberID;
        subscriberTable.remove(subscriberKey);
        return topicName;
    }

    public void purgeSubscriptionMessages(String clientID, String subscriberID)
                   throws PelvibexException
    {
        checkStarted();

        if(clientID == null || subscriberID == null)
            throw new PelvibexException(GMSTopicManager.class,
                  "TGMS_INVALID_ARGUMENTS");
        if(started == false)
            throw new PelvibexException(GMSTopicManager.class,
                  "TGMS_MANAGER_NOT_STARTED");

        //load subscriber information for the first time
        if(subscribersLoaded == false)
        {
            loadSubscriberInfo();
            subscribersLoaded = true;
        }

        String topicName = getSubscriptionTopicName(clientID, subscriberID);
        if(topicName == null)
            throw new PelvibexException(GMSTopicManager.class, "TGMS_SUBSCRIPTION_DOES_NOT_EXIST");

        topicManager.purgeSubscriptionMessages(clientID, subscriberID, topicName);

    }
    public void deleteSelectedTopics(String startsWith) throws PelvibexException
    {
        // The query result stays open while matching topics are deleted through the topic manager.
        checkStarted(); // First check for service started!

        Connection dbConnection = null;
        ResultPacket result= null;
        int topicID;
        try
        {
            dbConnection=dbManager.getJDBCConnection();
            result =dbManager.executeReadQuery (51 ,
            null, dbConnection );

            ResultSet rs = result.m_resultSet;

            while(rs.next())
            {
                String topicName = rs.getString("TOPIC_NAME_TXT");
                // The prefix test ignores case: "ord" matches "Orders" and "ORDERS_EU". startsWith
                // must not be null.
                if(topicName.toLowerCase().startsWith(startsWith.toLowerCase()))
                {
                    topicID = rs.getInt("TOPIC_ID");
                    topicManager.deleteTopicFromDB(topicID);
                }
            }
        }
        catch(PelvibexException fe)
        {
            // Database and SQL failures are both reported as FAILED_TO_DELETE_TOPIC_FROM_DB. The
            // finally block still closes the result and connection.
            throw new PelvibexException(GMSTopicManager.class,
                    "FAILED_TO_DELETE_TOPIC_FROM_DB", fe);
        }
        catch(SQLException se)
        {
            throw new PelvibexException(GMSTopicManager.class,
                    "FAILED_TO_DELETE_TOPIC_FROM_DB", se);
        }
        finally
        {
            dbManager.close( result);
            dbManager.close(dbConnection);
        }

    }
    public Enumeration createTopicBrowser(String topicName) throws PelvibexException
    {
        checkStarted();
        return null;
    }
    /**
     * Returns null for an unknown subscription, as well as when the subscription has no selector.
     */
    String getMessageSelector(String clientID, String subscriberID)
        throws PelvibexException
    {
        if(clientID == null || subscriberID == null)
            throw new PelvibexException(GMSTopicManager.class,
                    "TGMS_INVALID_ARGUMENTS", "passed_to_getSubscriptionTopicName");
        if(started == false)
            throw new PelvibexException(GMSTopicManager.class,
                    "TGMS_MANAGER_NOT_STARTED");

        //load subscriber information for the first time
        if(subscribersLoaded == false)
        {
            loadSubscriberInfo();
            subscribersLoaded = true;
        }

        String subscriberKey = clientID + "JMSX_" + subscriberID;

        GMSSubscriberInfoTable subscriberInfo =
            (GMSSubscriberInfoTable)subscriberTable.get(subscriberKey);
        if(subscriberInfo == null)
            return null;

        return subscriberInfo.getMessageSelector();
    }

    /**
     * Returns the <code>IDBManager</code> managing the GMS.
     * 
     */
    IDBManager getDBManager()
    {
        return dbManager;
    }

    /**
     * Adds the subscriber information to the table in memory
     * 
     * @param subscriberInfo The subscriber information object to be added to
     *        the JVM memory table.
     */
    void addSubscriber(GMSSubscriberInfoTable subscriberInfo)
    {
        // Both lookups and removals must build their key in this same clientID + "JMSX_" +
        // subscriberID form.
        String subscriberKey = subscriberInfo.getClientID() + "JMSX_" +
            subscriberInfo.getSubscriberID();
        subscriberTable.put(subscriberKey, subscriberInfo);
    }

    /**
     * Removes the subscriber information from the table in memory.
     * 
     * @param subscriberKey The key objects which is to be removed from the JVM
     *        memory table.
     */
    void removeSubscriberFromTable(String subscriberKey)
    {
        subscriberTable.remove(subscriberKey);
    }

    /**
     * Associate the current transaction to the subscription.
     * 
     * @param transactionID transaction id to associate with the subscription
     * @param clientID The <code>GMSTopicSubscriber</code> who invokes the
     *        current operation
     * @param subscriberID The <code>GMSTopicSubscriber</code> id who invokes
     *        the current operation
     * @throws PelvibexException 
     */
    void associateSubscriberWithTransaction(int transactionID, String clientID,
            String subscriberID) throws PelvibexException
    {
        // Unlike the public lookups, this does not trigger the first load, so the subscriber must
        // already be in the table.
        String subscriberKey = clientID + "JMSX_" + subscriberID;

        GMSSubscriberInfoTable subscriberInfo = (GMSSubscriberInfoTable) subscriberTable.get(subscriberKey);
        if(subscriberInfo == null)
            throw new PelvibexException(GMSTopicManager.class,
                    "TGMS_INVALID_SUBSCRIBER_ID",
                    "GMSManager.associateSubscriberWithTransaction.toBeFilled9", subscriberKey);

        // Tags the subscriber so that commit or rollback of this transaction id picks it up.
        subscriberInfo.setTransactionId(transactionID);
    }

    /**
     * Updates the in memory subscriber information and persistent subscriber
     * information on commit.
     * 
     * @param transactionID transaction id used for committing updates
     * @param dbConnection connection on which the persistent update is executed
     * @throws PelvibexException 
     */
    void updateSubscriberInfoOnCommit(int transactionID, Connection dbConnection)
                   throws PelvibexException
    {

        Vector vec = new Vector();

        SQLQueryParameters param = new SQLQueryParameters();
        param.setValueAsInt(transactionID);
        vec.addElement(param);

        // The database update runs first, on the caller's connection. The in-memory state is
        // changed only if it does not throw.
        dbManager.executeXAQuery(69,
            vec, dbConnection);

        //load subscriber information for the first time
        if(subscribersLoaded == false)
        {
            loadSubscriberInfo();
            subscribersLoaded = true;
        }
        Enumeration keys = subscriberTable.keys();

        while(keys.hasMoreElements())
        {
            String subscriberKey = (String) keys.nextElement();
            GMSSubscriberInfoTable subscriberInfo = (GMSSubscriberInfoTable) subscriberTable.get(subscriberKey);
            // Zero marks a subscriber outside any transaction, so a transactionID of 0 selects
            // every idle subscriber.
            if(subscriberInfo.getTransactionId() != transactionID)
                continue;

            //get subscriber info from this table
            String topicName = subscriberInfo.getTopicName();

            //commit changes to topic
            GMSTopic topic = (GMSTopic) topicManager.createTopic(topicName);
            // Cast to GMSTopic because updateSubscriberInfoOnCommit is declared on the concrete
            // class.
            topic.updateSubscriberInfoOnCommit(subscriberKey);

            //set transaction id to zero - subscriber is outside the scope of a transaction
            subscriberInfo.setTransactionId(0);
        }
        logger.trace(GMSManager.class,
                     "trace.GMSManager.updateSubscriberInfoOnCommit.toBeFilled1",
                     new Integer(transactionID));
        return;
    }

    /**
     * Updates the in memory subscriber information and persistent subscriber
     * information on rollback.
     * 
     * @param transactionID transaction id used for rolling back updates
     * @param dbConnection connection on which the persistent update is executed
     */
    void updateSubscriberInfoOnRollback(int transactionID, Connection dbConnection)
                   throws PelvibexException
    {
        Vector vec = new Vector();

        SQLQueryParameters param = new SQLQueryParameters();
        param.setValueAsInt(transactionID);
        vec.addElement(param);

        // As on commit, the database runs first on the caller's connection. Only then are the
        // in-memory subscribers reset.
        dbManager.executeXAQuery(67,
            vec, dbConnection);

        // No first load happens on this path. Only subscribers already in the table are rolled
        // back.
        rollbackSubscribersOf(transactionID);

        logger.trace(GMSManager.class,
                     "trace.GMSManager.updateSubscriberInfoOnRollback.toBeFilled2", new Integer(transactionID));

        return;
    }

    /**
     * Returns the topic name of the topic whose id is <code>topicID</code>.
     * 
     * @param topicID The topic id whose topic name is to be returned.
     * @throws PelvibexException 
     */
    private String lookupTopicName(int topicID) throws PelvibexException
    {
        String topicName = null;

        Connection dbConnection = null;

        ResultPacket result = null;

        Vector vec = new Vector(1);
        SQLQueryParameters param = new SQLQueryParameters();
        param.setValueAsInt(topicID);

        vec.addElement(param);

        try
        {
            dbConnection = dbManager.getJDBCConnection();

            result= dbManager.executeReadQuery(58,
                vec, dbConnection);

            ResultSet rs = result.m_resultSet;
            if(rs.next())
                topicName = rs.getString("TOPIC_NAME_TXT");

            vec.removeAllElements();
        }
        catch(PelvibexException fe)
        {
            throw new PelvibexException( GMSTopicManager.class,
                "FAILED_TO_GET_TOPIC_NAME", fe);
        }
        catch(SQLException se)
        {
            throw new PelvibexException(GMSTopicManager.class,
                "FAILED_TO_GET_TOPIC_NAME", se);    
        }
        finally
        {
            dbManager.close(result);
            dbManager.close(dbConnection);
        }

        // Null when no topic row has this id.
        return topicName;
    }

    /**
     * Loads subscriber information from the persistent store into memory.
     * 
     * @exception PelvibexException When there is a error executing load
     *            operation.
     */
    private void loadSubscriberInfo() throws PelvibexException
    {
        Connection dbConnection = null;

        ResultPacket result = null;

        try
        {

            dbConnection = dbManager.getJDBCConnection();

            result= dbManager.executeReadQuery(57 , null, dbConnection);

            ResultSet rs = result.m_resultSet;

            while(rs.next())
            {
                int tmpTopicID = rs.getInt("TOPIC_ID");
                // Each row opens a second connection in lookupTopicName while this result is still
                // open. Loading therefore issues one extra query per subscriber.
                String tmpTopicName = lookupTopicName(tmpTopicID);
                String subscriberKey = rs.getString("CLIENT_SUBSCRIBER_ID_TXT");

                GMSSubscriberInfoTable subscriberInfo = new GMSSubscriberInfoTable(subscriberKey, tmpTopicName);
                subscriberInfo.setMessageSelector(rs.getString("MESSAGE_SELECTOR_TXT"));

                addSubscriber(subscriberInfo);
            }
        }
        catch(PelvibexException fe)
        {
            // Any failure aborts the load. subscribersLoaded stays false, so the next caller tries
            // again, although rows added before the failure remain in the table.
            throw new PelvibexException(GMSTopicManager.class,
                "TGMS_SUBSCRIBER_INFO_DUMP_FAILURE", fe);
        }
        catch(SQLException re)
        {
            throw new PelvibexException(GMSTopicManager.class,
                "TGMS_SUBSCRIBER_INFO_DUMP_FAILURE", re);
        }
        finally
        {
            dbManager.close(result);
            dbManager.close(dbConnection);
        }
    }

    /**
     * Rolls back all the subscribers information for which the transaction id
     * is the one specified
     * 
     * @param transactionID The transaction id for whose associated subscribers
     *        are rolled back.
     */
    private void rollbackSubscribersOf(int transactionID) throws PelvibexException
    {
        Enumeration keys = subscriberTable.keys();

        while(keys.hasMoreElements())
        {
            String subscriberKey = (String) keys.nextElement();
            GMSSubscriberInfoTable subscriberInfo = (GMSSubscriberInfoTable) subscriberTable.get(subscriberKey);
            // Subscribers tagged with another transaction, or with none, are left untouched.
            if(transactionID != subscriberInfo.getTransactionId())
                continue;

            //get subscriber info from this table
            String topicName = subscriberInfo.getTopicName();

            //roll back changes on topic
            GMSTopic topic = (GMSTopic) topicManager.createTopic(topicName);
            topic.updateSubscriberInfoOnRollback(subscriberKey);

            //set transaction id to zero - subscriber is outside the scope of a transaction
            subscriberInfo.setTransactionId(0);
        }
    }
}
