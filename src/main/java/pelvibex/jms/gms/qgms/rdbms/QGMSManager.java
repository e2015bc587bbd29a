/*
 * Acts as the RDBMS-backed queue service component and hands most queue work to a
 * QGMSOpenQueueManager that it owns. The DB manager and logger factory setters must run before
 * createService, which checks both and then resolves the open-queue manager against this object as
 * its dependency source. start, stop and destroy pass down in the same order. The component also
 * runs database work of its own, listing queue names and deleting queue rows, over a JDBC
 * connection borrowed from the DB manager and closed on every path.
 */
package pelvibex.jms.gms.qgms.rdbms;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.cfgmgr.IConfigurationManager;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.DefaultComponent;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.component.lifecycle.LifeCycleEventsListener;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IQGMSManager;
import pelvibex.jms.gms.qgms.IQGMSTransactionHelper;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;
import pelvibex.jms.rdbms.IDBManager;
import pelvibex.jms.rdbms.ResultPacket;
import pelvibex.jms.rdbms.SQLQueryParameters;
import pelvibex.jms.util.IntMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class QGMSManager extends DefaultComponent implements IQGMSManager,IQGMSDependencyResolver,LifeCycleErrorCodes,QGMSErrorCodes
{
    /**
     * Supplies connections and runs the numbered read, update and XA queries used here and by the
     * open-queue manager.
     */
    private IDBManager dbManager;
    private IObjectManager objectManager;
    private IConfigurationManager configManager;
    private IPelvibexLoggerFactory loggerFactory;
    /**
     * This logger is null until createService runs, so every use checks for null first.
     */
    private IPelvibexLogger logger;
    /**
     * This is created in the constructor, so a listener can be attached before the lifecycle
     * starts; destroyService sets it to null.
     */
    private QGMSOpenQueueManager openQueueManager;

    public QGMSManager()
    {
        openQueueManager = new QGMSOpenQueueManager();
    }

    public IGMSQueue getQueue(String name, boolean isTemporary) throws PelvibexException
    {
        checkStarted();
        // Returns the cached queue object if it is already open; otherwise the open-queue manager
        // looks the queue up in, or adds it to, the database.
        return openQueueManager.getQueue(name,isTemporary);
    }
    
    public Enumeration getAllQueues(  ) throws PelvibexException
    {
        checkStarted();
        // The names are copied into this local Vector, so the returned enumeration stays valid
        // after the result set and connection are closed.
        Vector allQueues = new Vector();
        Vector pvec = new Vector();
        Connection con = null;
        ResultPacket packetSet = null;
        try
        {                                          
            con = dbManager.getJDBCConnection();

            SQLQueryParameters param = new SQLQueryParameters();
            // The read query takes one int parameter, and 0 is passed as its value.
            param.setValueAsInt(0);
            pvec.addElement(param);

            packetSet = dbManager.executeReadQuery(9,pvec,con);

            ResultSet m_resultSet = packetSet.m_resultSet;
            while(m_resultSet.next())
            {
                // Only the "queuename" column of each row is kept, in the order the rows come
                // back.
                allQueues.addElement(m_resultSet.getString("queuename"));
            }
        }
        catch(PelvibexException e)
        {
            throw new PelvibexException(QGMSManager.class,"UNABLE_TO_GET_QUEUES_ENUM",
                "QGMSManager.getAllQueues.toBeFilled9",e);
        }catch(SQLException e)
        {
            throw new PelvibexException(QGMSManager.class,"UNABLE_TO_GET_QUEUES_ENUM",
                "QGMSManager.getAllQueues.toBeFilled10",e);
        }
        finally
        {
            // The packet is closed before the connection it was read through, on success and on
            // failure alike.
            dbManager.close(packetSet);
            dbManager.close(con);
        }

        return allQueues.elements();
    }

    public IQGMSTransactionHelper getTransactionHelper()
    {
        // Each call builds and wires a new helper; helpers are not cached or shared.
        QGMSTransactionHelper helper = new QGMSTransactionHelper();
        helper.setDBManager(dbManager);
        helper.setLogger(loggerFactory);
        helper.setQGMSManager(this);

        try
        {
            helper.create();
        }
        catch(PelvibexException e)
        {
            // A failure in create is only logged at debug level, and the helper is returned
            // anyway. Before createService the logger is null and the failure goes unrecorded.
            if( logger != null )
                logger.debug(e);
        }

        return helper;
    }



    public IDBManager getDbManager()
    {
        return dbManager;
    }

    public IConfigurationManager getConfigManager()
    {
        return configManager;
    }

    public IObjectManager getObjectManager()
    {
        return objectManager;
    }

    public IPelvibexLoggerFactory getLoggerFactory()
    {
        return loggerFactory;
    }

    public IPelvibexLogger getLoggerQGMS() throws PelvibexException
    {
        return loggerFactory.getLogger("Pelvibex.FMQ.Services.Qgms");
    }

    public IPelvibexLogger getLoggerConnConsumer() throws PelvibexException
    {
        return loggerFactory.getLogger("Pelvibex.FMQ.Services.ConnectionConsumer");
    }

    public boolean isUsable()
    {
        // The service counts as usable only when a DB manager has been set and reports itself
        // enabled.
        return dbManager != null && dbManager.isEnabled();
    }

    public void setObjectManager(IObjectManager objectManager)
    {
        this.objectManager = objectManager;
    }


    public void createService() throws PelvibexException
    {
        // This fails fast if either required dependency is missing, before the open-queue manager
        // reads them through this resolver.
        _checkServiced();

        // resolve must come before create, because create asks this object for the QGMS logger.
        openQueueManager.resolve(this);
        openQueueManager.create();
        // This uses the same logger name as getLoggerQGMS.
        logger = loggerFactory.getLogger("Pelvibex.FMQ.Services.Qgms");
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
        // Nulling the reference means a listener set after destroy is ignored, because of the null
        // check in setLifeCycleEventsListener.
        openQueueManager = null;
    }

    /**
     * loggerFactory is checked first, so when both dependencies are missing the error names the
     * logger factory.
     */
    public void _checkServiced() throws PelvibexException
    {
        if( loggerFactory == null )
            throw new PelvibexException(QGMSManager.class,
                    "NOT_SERVICED","QGMSManager.checkDependency.toBeFilled1");

        if( dbManager == null )
            throw new PelvibexException(QGMSManager.class,
                    "NOT_SERVICED","QGMSManager.checkDependency.toBeFilled2");
    }

    /**
     * The method is synchronized, so two deletions never interleave on this manager. qName only
     * appears in the error message, because the rows to delete come from the read query, not from
     * the name.
     */
    public synchronized void deleteSelectedQueues(String qName)
            throws PelvibexException
    {
        checkStarted();
        Connection con = null;
        ResultPacket pin = null;
        boolean done = false;
        try
        {
            try
            {
                con = dbManager.getJDBCConnection( );

                pin = dbManager.executeReadQuery(13, null, con );

                ResultSet rs = pin.m_resultSet;
                while( rs.next( ) )
                {
                    // Each queue_id returned by the read query is passed as the single int
                    // parameter to XA query 22, on the same connection.
                    int id = rs.getInt("queue_id");

                    Vector pvec = new Vector(  );
                    SQLQueryParameters param = new SQLQueryParameters();
                    param.setValueAsInt(id);
                    pvec.addElement(param);

                    dbManager.executeXAQuery(22, pvec, con);
                }

                // This parameterless XA query runs once, after all the per-queue queries have
                // finished.
                dbManager.executeXAQuery(21, null, con);
                // done becomes true only if every query above succeeded, and the finally block
                // uses it to choose between commit and rollback.
                done = true;
            }
            catch( PelvibexException e )
            {
                throw new PelvibexException(QGMSManager.class,
                        "UNABLE_TO_DELETE_QUEUE", "QGMSManager.deleteSelectedQueues." +
                        "toBeFilled5", qName, e);
            }
            catch( SQLException e )
            {
                throw new PelvibexException(QGMSManager.class,
                        "UNABLE_TO_DELETE_QUEUE", "QGMSManager.deleteSelectedQueues." +
                        "toBeFilled6",e);
            }
        }
        finally
        {
            // The result is closed before the commit, and the connection is closed after it. This
            // block also runs after a failure above; then work already done on the connection is
            // rolled back and the exception from the try block is kept.
            try
            {
                try
                {
                    dbManager.close(pin);
                    if( done )
                        dbManager.commit(con);
                    else if( con != null )
                        con.rollback();
                }
                finally
                {
                    dbManager.close(con);
                }
            }
            catch(PelvibexException e )
            {
                // When the work succeeded but closing or committing failed, the caller has to
                // know, so a new exception is raised.
                if( done )
                    throw new PelvibexException(QGMSManager.class,
                            "UNABLE_TO_DELETE_QUEUE",
                            "QGMSManager.deleteSelectedQueues.toBeFilled7",e);
                // On the failure path the close or commit error is only logged, so the exception
                // from the try block is the one that propagates.
                if( logger != null )
                    logger.debug(e);
            }
            catch(SQLException e )
            {
                // A failed rollback is logged and does not replace the original error.
                if( logger != null )
                    logger.debug(e);
            }
        }
    }

    public void showStatusOfAllQueues( ) throws PelvibexException
    {
        checkStarted();
        openQueueManager.showStatusOfAllQueues();
    }


    IDBManager getDBManager( )
    {
        return dbManager;
    }

    void setDbManager( IDBManager dbManager )
    {
        this.dbManager = dbManager;
    }

    void setLogger( IPelvibexLoggerFactory loggerFactory )
        throws PelvibexException
    {
        this.loggerFactory = loggerFactory;
    }

    void setConfigManager(IConfigurationManager cfgMgr)
    {
        configManager = cfgMgr;
    }

    void setLifeCycleEventsListener(LifeCycleEventsListener listener)
    {
        // After destroyService the open-queue manager is gone, and the listener is then dropped
        // without effect.
        if(openQueueManager != null)
            openQueueManager.setLifeCycleEventListener(listener);
    }

    Hashtable onTransactionCommitOrRollback(IntMap toActivate)
    {
        return openQueueManager.onTransactionCommitOrRollback(toActivate);
    }
}
