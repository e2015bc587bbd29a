/*
 * Looks up an fdi value for each queue and priority from the database for one transaction and
 * selector, and passes commit or rollback updates on to the QGMSManager. The logger factory,
 * manager and database manager are injected through setters. create only confirms that all three
 * are set.
 */
package pelvibex.jms.gms.qgms.rdbms;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.gms.qgms.IQGMSTransactionHelper;
import pelvibex.jms.log.IPelvibexLoggerFactory;
import pelvibex.jms.rdbms.IDBManager;
import pelvibex.jms.rdbms.ResultPacket;
import pelvibex.jms.rdbms.SQLQueryParameters;
import pelvibex.jms.util.IntMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class QGMSTransactionHelper implements IQGMSTransactionHelper, LifeCycleErrorCodes, QGMSErrorCodes {

    private IPelvibexLoggerFactory loggerFactory = null;
    private QGMSManager qgmsManager = null;
    private IDBManager dbManager = null;


    public QGMSTransactionHelper() {
        super();
    }

    //returns an IntMap from queue id to an IntMap of priority -> fdi; closes the given connection
    @Override
    public IntMap getFDIForAllQueues(int txnId, String selector, Connection con) throws PelvibexException {
        // Outer map goes from queue id to an inner IntMap, which goes from priority to a Long fdi.
        IntMap queueDurableSubscribers = new IntMap();

        Vector parameters = new Vector();

        SQLQueryParameters sqlQueryParameters = new SQLQueryParameters();
        // Parameter order matters: the transaction id is the first query parameter and the
        // selector the second.
        sqlQueryParameters.setValueAsInt(txnId);

        parameters.addElement(sqlQueryParameters);
        //now set selector
        sqlQueryParameters = new SQLQueryParameters();
        sqlQueryParameters.setValueAsString(selector);
        parameters.addElement(sqlQueryParameters);

        ResultPacket res = null;
        try {
        	// Runs read query 32 from the DB manager on the caller's connection.
        	res = dbManager.executeReadQuery(32, parameters, con);
            ResultSet resSet = res.m_resultSet;

            IntMap subscriberTable = null;
            int queueId;
            int priority;
            long fdi=0;
            int lastQueueId=-1;
            while(resSet.next()) {
                queueId = resSet.getInt("queue_id");
                // A new inner map starts whenever the queue id differs from the previous row, so
                // rows for one queue are expected together. For example, rows (5,p4),(5,p1),(7,p4)
                // give {5:{4,1},7:{4}}; a queue id that reappears later would replace its earlier
                // inner map.
                if (lastQueueId != queueId) {
                    subscriberTable = new IntMap();
                    queueDurableSubscribers.put(queueId, subscriberTable);
                }
                // fdi is taken from the first column by position; the other values are read by
                // column name.
                fdi = resSet.getLong(1);

                priority = resSet.getInt("priority");
                // This is null only if the first row's queue id is -1, in which case that row is
                // skipped.
                if (subscriberTable != null) {
                    subscriberTable.put(priority, new Long(fdi));
                }

                lastQueueId=queueId;
            }

        } catch(SQLException se) {
            // Any SQL failure while reading rows is reported as a PelvibexException.
            throw new PelvibexException(QGMSTransactionHelper.class, "FAILED_TO_EXECUTE_READ_QUERY", "QGMSTransactionHelper.getFDIForAllQueues.toBeFilled0");
        } finally {
        	// Runs on both success and failure, so the caller's connection is always closed and
        	// must not be reused.
        	dbManager.close(res);
        	dbManager.close(con);
        }

        return queueDurableSubscribers;


    }

    public Hashtable updateIdsOnCommitOrRollback(IntMap fdiArray) {
        return qgmsManager.onTransactionCommitOrRollback(fdiArray);
    }

    public void setLogger(IPelvibexLoggerFactory loggerFactory) {
        this.loggerFactory=loggerFactory;
    }

    public void setDBManager(IDBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void setQGMSManager(QGMSManager qgmsManager) {
        this.qgmsManager=qgmsManager;
    }

    /**
     * Dependencies are checked in a fixed order, and the first missing one decides which error is
     * thrown.
     */
    public void checkDependency() throws PelvibexException {
        if (loggerFactory == null) {
            throw new PelvibexException(QGMSTransactionHelper.class, "NOT_SERVICED", "QGMSTransactionHelper.checkDependency.toBeFilled0");
        }
        if (qgmsManager== null) {
        	throw new PelvibexException(QGMSTransactionHelper.class, "NOT_SERVICED", "QGMSTransactionHelper.checkDependency.toBeFilled1");
        }
        if (dbManager == null) {
            throw new PelvibexException(QGMSTransactionHelper.class, "NOT_SERVICED", "QGMSTransactionHelper.checkDependency.toBeFilled2");
        }
    }

    /**
     * Creation only validates the injected dependencies; it builds no state of its own.
     */
    public void create() throws PelvibexException {
        checkDependency();
    }

    public void destroy()  {
    }


}
