/*
 * Keeps every opened queue in a table keyed by queue name, and opens queues lazily the first time
 * they are requested. To open a queue, it looks up the queue's id in the database or, when no row
 * exists, inserts a row with the next id from a counter. The counter is loaded from the database
 * in start. The required order is resolve, then create, then start: create needs the resolver for
 * the logger, and it also builds the table that every other method reads. stop, destroy, status
 * display and transaction callbacks walk all queues in the table.
 */
package pelvibex.jms.gms.qgms.rdbms;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.config.QueueConfig;
import pelvibex.jms.component.dependency.IDependencyResolvable;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.component.lifecycle.LifeCycleEventsListener;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.rdbms.ResultPacket;
import pelvibex.jms.rdbms.SQLQueryParameters;
import pelvibex.jms.util.IntMap;
import pelvibex.jms.util.NameResolver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.management.ObjectName;

/**
 *  Manages all opened queues
 */

public class QGMSOpenQueueManager implements IDependencyResolvable,
                                            QGMSErrorCodes
{
    /**
     * This supplies the DB manager, config manager and logger, and is set only by resolve.
     */
    private IQGMSDependencyResolver dependencyResolver;
    /**
     * The table maps each queue name to its open GMSQueue. It is null before create and after
     * destroy.
     */
    private Hashtable queues;
    private IPelvibexLogger logger;
    private LifeCycleEventsListener lifeCycleEventListener;
    /**
     * This holds the highest queue id known so far. A new queue takes the value plus one, and the
     * counter keeps that value afterwards.
     */
    private int lastQueueId;

    public IGMSQueue getQueue(String queueName, boolean isTemporary)
            throws PelvibexException
    {
        IGMSQueue queue = (IGMSQueue)queues.get(queueName);
        if (queue != null)  //queue is already open
            return queue;
        GMSQueue gmsQueue = openQueue(queueName, isTemporary);
        // openQueue has already stored the queue under this name, so this put stores the same
        // object again.
        queues.put(queueName, gmsQueue);
        return gmsQueue;
    }

    public void setLifeCycleEventListener(LifeCycleEventsListener listener)
    {
        lifeCycleEventListener = listener;
    }

    public void create( ) throws PelvibexException
    {
        queues = new Hashtable();
        // dependencyResolver is used here, so resolve must already have run.
        logger = dependencyResolver.getLoggerQGMS();
    }

    public void start( ) throws PelvibexException
    {
        // The counter is loaded before any queue is started, so ids handed out after startup
        // continue from the stored value.
        loadQueueIdCounter();
        Enumeration enumQueues = queues.elements();
        // Queues still in the table, for example after an earlier stop, are started again here.
        while (enumQueues.hasMoreElements())
            ((GMSQueue)enumQueues.nextElement()).start();
    }

    public void stop( ) throws PelvibexException
    {
        Enumeration enumQueues = queues.elements();
        while (enumQueues.hasMoreElements())
            ((GMSQueue)enumQueues.nextElement()).stop();
    }

    public void destroy( )
    {
        // If create never ran, or destroy already ran, there is nothing to release and the call
        // returns.
        if (queues == null)
            return;
        Enumeration enumQueues = queues.elements();
        while (enumQueues.hasMoreElements())
            ((GMSQueue)enumQueues.nextElement()).destroy();
        queues.clear();
        queues = null;
    }

    public void showStatusOfAllQueues( ) throws PelvibexException
    {
        Enumeration enumQueues = queues.elements();
        while (enumQueues.hasMoreElements())
            ((GMSQueue)enumQueues.nextElement()).showStatus(false);
    }

    /**
     * toActivate is keyed by queue id, and each value is an IntMap of message ids. The result uses
     * each affected queue's name as both key and value, so it works as a set. For example, if
     * toActivate has ids 3 and 7 but only queue 3 (named "A") is open, queue 3 is reset and
     * {"A"="A"} is returned.
     */
    public Hashtable onTransactionCommitOrRollback(IntMap toActivate)
    {
        Hashtable queueNames = new Hashtable();
        Enumeration qs = queues.elements();
        while (qs.hasMoreElements())
        {
            GMSQueue queue = (GMSQueue)qs.nextElement();
            IntMap msgIds = (IntMap)toActivate.get(queue.queueId);
            // Open queues without an entry are skipped, and so are ids in toActivate for queues
            // that are not open.
            if (msgIds != null)
            {
                queue.resetMessageIdOnCommitOrRollback(msgIds);
                queueNames.put(queue.getQueueName(), queue.getQueueName());
            }
        }
        return queueNames;
    }

    public void resolve(IDependencyResolver dependencyResolver)
                                                    throws PelvibexException
    {
        // Any other resolver type is rejected, because the manager needs the QGMS-specific
        // getters.
        if(!(dependencyResolver instanceof IQGMSDependencyResolver))
            throw new PelvibexException("QGMSOpenQueueManager.INVALID_RESOLVER");
        this.dependencyResolver    = (IQGMSDependencyResolver)dependencyResolver;
    }

    /**
     * This package-private hook unregisters a queue by name and removes it from the table. A null
     * name is ignored.
     */
    void onQueueClose(String queueName)
    {
        if (queueName == null)
            return;

        QueueConfig fcfg = null;
        try
        {
            ObjectName oName = NameResolver.createExQueueObjectName(queueName);
            fcfg = new QueueConfig();
            dependencyResolver.getConfigManager().deRegisterConfig(oName);
        }
        catch (PelvibexException e)
        {
            // A failure to unregister the configuration is only logged, and the queue is still
            // removed from the table below.
            logger.debug(QGMSOpenQueueManager.class, "debug.QGMSOpenQueueManager" +
                                ".onQueueClose.toBeFilled0",queueName, e.getMessage(),e);
        }

        // The removed queue is handed to the listener's onDeletion only when a listener is set and
        // the configuration's expose setting, once trimmed, reads as true.
        IGMSQueue g = (IGMSQueue)queues.remove(queueName);


        //let the container remove the runtime mbean of this queue
        if (lifeCycleEventListener != null && Boolean.valueOf(fcfg.getEnableGMSQueueExpose().trim().toLowerCase()))
            lifeCycleEventListener.onDeletion(g);
    }

    private GMSQueue openQueue( String queueName, boolean isTemporary)
            throws PelvibexException
    {
        SQLQueryParameters paramQueueName = new SQLQueryParameters(  );
        Vector pvec = new Vector(  );

        // The queue name is the only parameter of read query 4, which looks up an existing queue
        // row.
        paramQueueName.setValueAsString(queueName);
        pvec.addElement(paramQueueName);

        Connection con = null;
        ResultPacket pin = null;
        try
        {
            con = dependencyResolver.getDbManager().getJDBCConnection();

            pin = dependencyResolver.getDbManager().executeReadQuery(
                4, pvec, con );

            // The parameter list is cleared and reused for the insert below.
            pvec.removeAllElements( );
            int queue_id;
            ResultSet rs = pin.m_resultSet;
            if( rs.next( ) )
            {
                // An existing queue keeps the id stored in the first column of its row.
                queue_id = rs.getInt(1);
            }
            else
            {
                // The counter is raised before the insert. For example, with a stored maximum of
                // 5, the new queue gets id 6.
                lastQueueId++;

                SQLQueryParameters paramID = new SQLQueryParameters(  );
                paramID.setValueAsInt(lastQueueId);
                pvec.addElement(paramID);

                paramQueueName = new SQLQueryParameters(  );
                paramQueueName.setValueAsString(queueName);
                pvec.addElement(paramQueueName);

                // The insert parameters are, in order, the id, the name and the temporary marker.
                SQLQueryParameters temporary = new SQLQueryParameters(  );
                // Only queues requested as temporary get the "T" marker.
                if (isTemporary)
                    temporary.setValueAsString("T");
                else
                    temporary.setValueAsString("");
                pvec.addElement(temporary);

                // The update query is given no connection, so the insert runs apart from the
                // connection used for the read above.
                dependencyResolver.getDbManager().executeUpdateQuery(
                    1, pvec );

                pvec.removeAllElements(  );
                queue_id = lastQueueId;
            }

            GMSQueue queue = new GMSQueue( queue_id, queueName, this);
            // The queue reaches its dependencies through the same resolver as this manager, so it
            // is resolved before configure, create and start.
            queue.resolve(dependencyResolver);

            QueueConfig qcfg = null;
            NameResolver.createExQueueObjectName(queue.getQueueName());
            qcfg = new QueueConfig();

            configureQueue(queue, qcfg);

            queue.create( );
            queue.start( );

            // The queue is handed to the listener's onCreation only when a listener is set and the
            // configuration's expose setting, once trimmed, reads as true.
            if (lifeCycleEventListener != null && Boolean.valueOf(qcfg.getEnableGMSQueueExpose().trim().toLowerCase()))
                lifeCycleEventListener.onCreation(queue);

            // The queue is registered only after it has been created and started, so a failure in
            // those steps leaves nothing in the table.
            queues.put(queueName, queue);

            return queue;
        }
        catch( PelvibexException e )
        {
            throw new PelvibexException(QGMSOpenQueueManager.class,
                    "UNABLE_TO_CREATE_QUEUE",
                    "QGMSManager.getQueue.toBeFilled2",queueName, e);
        }
        catch( SQLException e )
        {
            throw new PelvibexException(QGMSOpenQueueManager.class,"UNABLE_TO_CREATE_QUEUE",
                    "QGMSManager.getQueue.toBeFilled3",queueName, e);
        }
        finally
        {
            // The result packet and the connection are closed whether or not the open succeeded.
            dependencyResolver.getDbManager().close(pin);
            dependencyResolver.getDbManager().close(con);
        }
    }

    private void configureQueue(GMSQueue q, IConfig config)
                                                throws PelvibexException
    {
        // A null queue is ignored and no configuration is applied.
        if(q == null)return;
        // Configure the queue itself
        q.configure(config);
    }

    //load lastQueueId for this store
    private void loadQueueIdCounter( ) throws PelvibexException
    {
        ResultPacket pin = null;
        Connection con = null;
        try
        {
            con = dependencyResolver.getDbManager( ).getJDBCConnection( );

            pin = dependencyResolver.getDbManager( ).executeReadQuery(
                8, null, con );

            ResultSet rs = pin.m_resultSet;
            // Only the first column of the first row is read. With no row, lastQueueId keeps its
            // current value, which is 0 on a new instance.
            if( rs.next( ) )
            {
                lastQueueId = rs.getInt( 1 );
            }
        }
        catch( PelvibexException e )
        {
            throw new PelvibexException(QGMSOpenQueueManager.class,
                    "UNABLE_TO_STARTUP_QGMS", "QGMSManager.create.toBeFilled0", e);
        }
        catch( SQLException e )
        {
            throw new PelvibexException(QGMSOpenQueueManager.class,
                    "UNABLE_TO_STARTUP_QGMS", "QGMSManager.create.toBeFilled0", e);
        }
        finally
        {
            dependencyResolver.getDbManager( ).close( pin );
            dependencyResolver.getDbManager( ).close( con );
        }
    }
}
