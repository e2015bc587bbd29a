package pelvibex.jms.gms.qgms.def3;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.cfgmgr.IConfigurationManager;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.DefaultComponent;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.component.lifecycle.LifeCycleEventsListener;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.db.ICache;
import pelvibex.jms.db.ICacheTable;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IQGMSManager;
import pelvibex.jms.gms.qgms.IQGMSTransactionHelper;
import pelvibex.jms.gms.qgms.def3.config.QGMSConfiguration;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;

import java.util.Enumeration;
import java.util.Vector;

/**
 * @exclude
 */

public class QGMSManager extends DefaultComponent implements IQGMSManager, IQGMSDependencyResolver, LifeCycleErrorCodes
{
    /**
     * Assigned only by _configure, after the cache check has passed.
     */
    private QGMSConfiguration    configuration;
    private ICache               cache;
    private IObjectManager       objectManager;
    private IConfigurationManager configManager;
    private IPelvibexLoggerFactory loggerFactory;

    /**
     * Created with the manager and dropped in destroyService; setLifeCycleEventsListener checks
     * for null because of that, while the other service methods do not.
     */
    private QGMSOpenQueueManager openQueueManager = new QGMSOpenQueueManager();

    /**
     * class constructor
     */
    public QGMSManager()
    {
    }

    /**
     * Opens a queue with a specified name
     *
     * @param queueName the name of queue to be opened
     * @param hint      not used
     * @return IGMSQueue the queue instance
     * @throws PelvibexException on an error in getting the Queue
     */

    public IGMSQueue getQueue(String queueName, boolean hint) throws PelvibexException
    {
        // The hint is ignored. A queue is opened on its first request by name and reused after
        // that.
        return openQueueManager.getQueue(queueName);
    }

    /**
     * method used to get names of all queues(db tables)
     *
     * @return Enumeration
     * @throws PelvibexException exits
     */

    public Enumeration getAllQueues() throws PelvibexException
    {
        Enumeration allTables = cache.tables();

        Vector qNames = new Vector();
        while ( allTables.hasMoreElements() )
        {
            String tableName = ((ICacheTable) allTables.nextElement()).getTableName();
            // Takes the text between "QGMS" and the last "." in the table name. For example,
            // "QGMSorders.idx" gives substring(4, 10) = "orders". A name with no "." makes
            // substring throw StringIndexOutOfBoundsException.
            tableName = tableName.substring(tableName.indexOf("QGMS") + "QGMS".length() + 1, tableName.lastIndexOf("."));
            // Several tables can map to one queue name. Only the first one seen is kept, so the
            // names come out in first-seen order.
            if ( !qNames.contains(tableName) )
                qNames.add(tableName);
        }
        return qNames.elements();
    }

    /**
     * no transaction helper is provided
     *
     * @return  ->  always null
     */

    public IQGMSTransactionHelper getTransactionHelper()
    {
        // Callers must be ready for null; no helper is ever built here.
        return null;
    }

    /**
     * returns the cache used by the QGMS
     *
     * @return ICache
     */

    public ICache getCache()
    {
        return cache;
    }

    public IConfigurationManager getConfigManager()
    {
        return configManager;
    }

    /**
     * returns the object manager associated with the QGMS
     *
     * @return IObjectManager
     */

    public IObjectManager getObjectManager()
    {
        return objectManager;
    }

    /**
     * returns the logger factory
     *
     * @return IPelvibexLoggerFactory
     */

    public IPelvibexLoggerFactory getLoggerFactory()
    {
        return loggerFactory;
    }

    /**
     * returns the QGMS logger
     *
     * @return IPelvibexLogger
     */

    public IPelvibexLogger getLoggerQGMS() throws PelvibexException
    {
        return loggerFactory.getLogger("Pelvibex.FMQ.Services.Qgms");
    }

    /**
     * returns the ConnectionConsumer logger
     *
     * @return IPelvibexLogger
     */


    public IPelvibexLogger getLoggerConnConsumer() throws PelvibexException
    {
        return loggerFactory.getLogger("Pelvibex.FMQ.Services.ConnectionConsumer");
    }

    /**
     * returns true if the QGMS is usable; always true
     *
     * @return boolean
     */

    public boolean isUsable()
    {
        return true;
    }

    /**
     * sets the object manager associated with the QGMS
     *
     * @param om object manager associated with the QGMS
     */

    public void setObjectManager(IObjectManager om)
    {
        objectManager = om;
    }

    /**
     * configures the associated queues with the queue manager
     *
     * @param config the QGMS configuration
     */
    public void _configure(IConfig config) throws PelvibexException
    {
        // setCache must already have been called, or this throws NOT_SERVICED before the config is
        // even looked at.
        _checkServiced();
        if ( (config == null) || !(config instanceof QGMSConfiguration) )
            throw new PelvibexException(QGMSManager.class, "INVALID_CONFIG", "QGMSManager.INVALID_CONFIGURATION", config);

        configuration = (QGMSConfiguration) config;

        // resolve must come before create, because create reads the QGMS logger back through this
        // manager.
        openQueueManager.resolve(this);
        openQueueManager.configure(configuration);
    }

    public void createService() throws PelvibexException
    {
        openQueueManager.create();
    }

    public void startService() throws PelvibexException
    {
        openQueueManager.start();
    }

    public void stopService() throws PelvibexException
    {
        openQueueManager.stop();
    }

    public void destroyService()
    {
        openQueueManager.destroy();
        // After this, getQueue, start, stop and showStatus would throw NullPointerException.
        openQueueManager = null;
    }

    /**
     * throws an exception if the QGMS is not serviced
     *
     * @throws PelvibexException
     */

    public void _checkServiced() throws PelvibexException
    {
        // The cache is the only dependency checked. The object manager, config manager and logger
        // factory may still be unset.
        if ( cache == null )
            throw new PelvibexException(QGMSManager.class, "NOT_SERVICED", "Dependencies_Not_Resolved");
    }

    /**
     * deletes all the queues wih the given prefix of queuename
     *
     * @param qNamesPrefix query string
     * @throws PelvibexException
     */

    public void deleteSelectedQueues(String qNamesPrefix) throws PelvibexException
    {
        final String TABLE_NAME_PREFIX = "QGMS.";
        String TABLE_PREFIX = TABLE_NAME_PREFIX + qNamesPrefix;
        // Matching ignores case. For example, prefix "Orders" matches "QGMS.ORDERS_1". An empty
        // prefix matches every table whose name starts with "QGMS.".
        TABLE_PREFIX = TABLE_PREFIX.toLowerCase();

        Enumeration tables = cache.tables();
        while ( tables.hasMoreElements() )
        {
            ICacheTable t = (ICacheTable) tables.nextElement();
            if ( t.getTableName().toLowerCase().startsWith(TABLE_PREFIX) )
                t.delete();
        }

    }

    /**
     * method to get status(undelivered and undeleted msgs) of all open queues
     *
     * @throws PelvibexException exits
     */

    public void showStatusOfAllQueues() throws PelvibexException
    {
        // Passes false, so each queue reports its status without its name.
        openQueueManager.showStatusOfAllQueues(false);
    }

    void setCache(ICache cache)
    {
        this.cache = cache;
    }

    /**
     * Must be set before create, since the open queue manager asks for its logger there.
     */
    void setLogger(IPelvibexLoggerFactory loggerFactory) throws PelvibexException
    {
        this.loggerFactory = loggerFactory;
    }

    void setConfigManager(IConfigurationManager configManager)
    {
        this.configManager = configManager;
    }

    /**
     * Ignored once destroyService has run.
     */
    void setLifeCycleEventsListener(LifeCycleEventsListener lifeCycleEventsListener)
    {
        if ( openQueueManager != null )
            openQueueManager.setLifeCycleEventListener(lifeCycleEventsListener);
    }
}
