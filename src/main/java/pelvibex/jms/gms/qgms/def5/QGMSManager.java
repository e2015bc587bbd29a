/*
 * Runs the queue service over one cache. Dependencies are injected through setters, and the
 * manager then serves as the IQGMSDependencyResolver for its QGMSOpenQueueManager, which builds
 * and holds the open queues. Lifecycle calls go to that open-queue manager, while listing and bulk
 * deletion work directly on the cache's tables, whose names carry the queue name after a "QGMS."
 * prefix. The cache must be set before _configure, and _configure must run before createService,
 * because the open-queue manager takes its logger from this resolver when it is created.
 */
package pelvibex.jms.gms.qgms.def5;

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
import pelvibex.jms.gms.qgms.def5.config.QGMSConfiguration;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;

import java.util.Enumeration;
import java.util.Vector;

public class QGMSManager extends DefaultComponent implements IQGMSManager, IQGMSDependencyResolver, LifeCycleErrorCodes
{
    private ICache                  cache;
    private IObjectManager          objectManager;
    private IPelvibexLoggerFactory   loggerFactory;
    private IConfigurationManager   configManager;
    /**
     * Replaced by null in destroyService; after that every delegating method throws
     * NullPointerException, except setLifeCycleEventsListener, which checks for null.
     */
    private QGMSOpenQueueManager    openQueueManager = new QGMSOpenQueueManager();

    // IQGMSManager implementation
    public IGMSQueue getQueue( String queueName, boolean create) throws PelvibexException
    {
        // The open-queue manager returns the queue already open under this name, or creates,
        // configures and starts one on the first request.
        return openQueueManager.getQueue(queueName);
    }

    public Enumeration getAllQueues() throws PelvibexException
    {
        Enumeration queues = cache.tables();

        Vector v = new Vector();

        while(queues.hasMoreElements())
        {
            ICacheTable table = (ICacheTable) queues.nextElement();

            // the queue name lies between "QGMS." and the last '.' of the table name
            String tableName = table.getTableName();
            // For a table named "QGMS.orders.1", the start is 0 + 4 + 1 = 5 and the end is the
            // last '.' at 11, giving "orders". A name with no '.' after the prefix makes substring
            // throw StringIndexOutOfBoundsException.
            String queueName = tableName.substring(tableName.indexOf("QGMS") + "QGMS".length() + 1, tableName.lastIndexOf("."));

            // Several tables can belong to one queue, so each name is added only once.
            if( !v.contains(queueName) )
                v.add(queueName);
        }
        return v.elements();
    }

    public IQGMSTransactionHelper getTransactionHelper()
    {
        return null;
    }

    // IQGMSDependencyResolver implementation
    public ICache                 getCache()            { return cache;            }
    public IConfigurationManager  getConfigManager()    { return configManager;    }
    public IObjectManager         getObjectManager()    { return objectManager;    }
    public IPelvibexLoggerFactory  getLoggerFactory()    { return loggerFactory;    }

    public IPelvibexLogger         getLoggerQGMS()            throws PelvibexException
    {
        return loggerFactory.getLogger( "Pelvibex.FMQ.Services.Qgms" );
    }

    public IPelvibexLogger         getLoggerConnConsumer()    throws PelvibexException
    {
        return loggerFactory.getLogger( "Pelvibex.FMQ.Services.ConnectionConsumer" );
    }

    public boolean isUsable()
    {
        return true;
    }

    public void setObjectManager(IObjectManager om)
    {
        objectManager = om;
    }

    public void _configure(IConfig qgmsConfig) throws PelvibexException
    {
        // Rejects the call when setCache has not been called.
        _checkServiced();

        if ( qgmsConfig == null || !(qgmsConfig instanceof QGMSConfiguration) )
            throw new PelvibexException(QGMSManager.class, "INVALID_CONFIG", "QGMSManager.INVALID_CONFIGURATION", qgmsConfig);


        QGMSConfiguration qgmsConfiguration = (QGMSConfiguration) qgmsConfig;

        // resolve stores this manager as the resolver from which the open-queue manager later
        // takes its logger and configuration manager, so it must come before createService.
        openQueueManager.resolve(this);
        openQueueManager.configure(qgmsConfiguration);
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
        openQueueManager = null;
    }

    //others methods
    public void _checkServiced() throws PelvibexException
    {
        if (cache == null)
            throw new PelvibexException(QGMSManager.class, "NOT_SERVICED", "Dependencies_Not_Resolved");
    }

    public void deleteSelectedQueues( String queueNamesFirstPhrase ) throws PelvibexException
    {
        // Matching is case-insensitive. "Ord" becomes "qgms.ord", which matches "QGMS.Orders.1"
        // and also "QGMS.Ordinal.2".
        queueNamesFirstPhrase = ("QGMS."+queueNamesFirstPhrase).toLowerCase();

        //Currently, we are doing a naive delete - we are simply scanning through the cache tables.
        //If there are a large number of queues in the store, traversing through all cache tables
        //can be inefficient.
        Enumeration e = cache.tables();

        while(e.hasMoreElements())
        {
            ICacheTable table = (ICacheTable) e.nextElement();

            String tableName = table.getTableName().toLowerCase();

            if (tableName.startsWith(queueNamesFirstPhrase))
                table.delete();
        }
    }

    public void showStatusOfAllQueues() throws PelvibexException
    {
        openQueueManager.showStatusOfAllQueues();
    }

    void setCache(ICache cache)                  { this.cache         = cache;         }
    void setLogger(IPelvibexLoggerFactory logger) throws PelvibexException { this.loggerFactory   = logger;         }

    void setConfigManager(IConfigurationManager configManager)          { this.configManager = configManager; }
    void setLifeCycleEventsListener(LifeCycleEventsListener listener)   
    {
        // The listener is consulted when a queue is created, so queues opened before this call
        // raise no creation event.
        if(openQueueManager != null)
            openQueueManager.setLifeCycleEventListener(listener);
    }
}
