/*
 * Tracks the durable subscriptions of one topic in three maps. The persisted subscriber records
 * are keyed by client id plus subscriber id, the active subscribers use the same key, and a second
 * map holds the active subscribers by a caller-supplied unique id. After the setters, create()
 * must run first: it checks the logger, topic and database manager, loads the records from the
 * database, removes temporary ones, reads the highest subscriber index and runs a first purge
 * pass. Creation, removal, purge and transaction calls then change both the in-memory records and
 * their database rows, and purge passes trim the topic's stored messages up to the smallest purge
 * index among all records once that index has advanced far enough. destroy() shuts down the active
 * subscribers and clears the maps.
 */
package pelvibex.jms.gms.tgms.rdbms;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.gms.tgms.IGMSSubscriber;
import pelvibex.jms.gms.tgms.IGMSTopic;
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
 * Keys in activeSubscribers and subscriberInfos are built as clientID + "JMSX_" + sid, so client
 * "c1" with sid "s1" gives "c1JMSX_s1"; subscribersByUniqueId is keyed by the subId passed to
 * createSubscriber instead.
 */
class GMSSubscriberManager
{
    private IPelvibexLoggerFactory logger = null;
    private IObjectManager objectManager = null;
    private IGMSTopic gmsTopic;
    private IDBManager dbManager;
    /**
     * -1 marks that no topic purge has run yet, which makes the first purgeMinimumIndex call with
     * a non-negative minimum purge unconditionally.
     */
    private long lastPurgeIndex = -1;
    /**
     * Both maps stay null until create() and are nulled again by destroy(), so create() must run
     * before any method that reads them.
     */
    private Hashtable activeSubscribers, subscriberInfos;
    /**
     * Set from the database in create() only when rows exist, otherwise it stays 0; it is
     * incremented before each new record is inserted, so the first new subscriber on an empty
     * topic gets index 1.
     */
    private int maxSubscriberIndex;
    /**
     * When true, createSubscriber closes an already active subscriber with the same key instead of
     * throwing TGMS_SUBSCRIBER_ALREADY_EXISTS.
     */
    private boolean forcefullyKillDurableSubscriber = true;
    /**
     * Makes repeated create() calls, and destroy() before create(), return without doing anything.
     */
    private boolean initialized = false;
    /**
     * Minimum amount the smallest purge index must grow past lastPurgeIndex before another topic
     * purge runs; with the last purge at 5000, the next needs a minimum above 6000.
     */
    private long blockSize = 1000;
    /**
     * Created in the constructor, unlike the other two maps, so getSubscriberList and
     * getSubscriber work before create().
     */
    private Hashtable subscribersByUniqueId;

    GMSSubscriberManager()
    {
        subscribersByUniqueId = new Hashtable();
    }

    /**
     * Enumerates the unique ids of the subscribers currently registered, not the client/sid keys.
     */
    public Enumeration getSubscriberList()
    {
        return subscribersByUniqueId.keys();
    }

    /**
     * Returns null when no subscriber is registered under the id.
     */
    public IGMSSubscriber getSubscriber(String uniqueSubId)
    {
        return(IGMSSubscriber)subscribersByUniqueId.get(uniqueSubId);
    }

    public void setBlockSize(long blockSize){}
    public void setGMSTopic(IGMSTopic gmsTopic)
    {
        this.gmsTopic = gmsTopic;
    }

    public void setDBManager(IDBManager dbManager)
    {
        this.dbManager = dbManager;
    }

    public void setLogger(IPelvibexLoggerFactory logger)
    {
        this.logger = logger;
    }

    public void setObjectManager(IObjectManager objectManager)
    {
        this.objectManager = objectManager;
    }

    public void setForcefullyKillDurableSubscriber(boolean forcefullyKillDurableSubscriber)
    {
        this.forcefullyKillDurableSubscriber = forcefullyKillDurableSubscriber;
    }

    /**
     * The order matters: dependencies are checked before the maps are built, and the maps must
     * exist before the records are loaded, because loading may call removeSubscription, which
     * reads both maps.
     */
    public void create() throws PelvibexException
    {
        if (initialized) return;

        //check for dependencies
        checkDependency();

        //create some sets
        activeSubscribers = new Hashtable();
        subscriberInfos = new Hashtable();

        Vector dataVec = new Vector();
        SQLQueryParameters sqlParam = new SQLQueryParameters();
        // The topic is cast to GMSTopic to get its numeric id, so a topic of another
        // implementation fails here with ClassCastException.
        sqlParam.setValueAsInt(((GMSTopic) gmsTopic).getGMSTopicID());
        dataVec.addElement(sqlParam);

        Connection sqlConnection = null;
        ResultPacket sqlResult = null;

        try
        {
            sqlConnection = dbManager.getJDBCConnection();
            //load subscriberInfos
            sqlResult = dbManager.executeReadQuery(41, dataVec, sqlConnection);
            ResultSet destDumpInfo = sqlResult.m_resultSet;

            // The records and the maximum index are loaded only when this first read query returns
            // at least one row; with no row the maps stay empty and maxSubscriberIndex stays 0.
            if (destDumpInfo.next())
            {
                // loadSubscriberInfos and loadMaxSubscriberIndex each open their own connection,
                // so a second connection is held while sqlConnection is still open.
                loadSubscriberInfos();
                loadMaxSubscriberIndex();
            }
            dataVec.removeAllElements();
        }
        catch (PelvibexException ex)
        {
            // Database and JDBC failures are both wrapped under the same key, and the exception
            // leaves create() before initialized is set, so a later call can retry.
            throw new PelvibexException(GMSSubscriberManager.class,"TGMS_SUBSCRIBER_INFO_DUMP_FAILURE", ex);
        }
        catch (SQLException ex)
        {
            throw new PelvibexException(GMSSubscriberManager.class,"TGMS_SUBSCRIBER_INFO_DUMP_FAILURE", ex);
        }
        finally
        {
            // The result is closed before its connection, on success and failure alike. The purge
            // pass that follows runs only after a successful load.
            dbManager.close(sqlResult);
            dbManager.close(sqlConnection);
        }

        //set lastPurgeIndex
        purgeMinimumIndex();

        //done
        initialized = true;

    }
    /**
     * On rollback only the transaction id is cleared; the purge index keeps its value, so messages
     * delivered inside the transaction are not released for purging. Unknown keys are ignored.
     */
    public void updateSubscriberInfoOnRollback(String subKey)
    {
        GMSSubscriberInfo info = (GMSSubscriberInfo) subscriberInfos.get(subKey);

        if (info == null)
            return;

        // 0 is the value the rest of the class treats as "no transaction".
        info.setTransactionId(0);
    }

    /**
     * On commit, the record's purge index moves forward to the last index delivered in the
     * transaction, then the transaction is cleared and a purge pass runs. With purge 10 and
     * in-transaction index 15 the purge index becomes 15; with in-transaction index 8 it stays 10.
     */
    public void updateSubscriberInfoOnCommit(String subKey) throws PelvibexException
    {
        GMSSubscriberInfo info = (GMSSubscriberInfo) subscriberInfos.get(subKey);
        if (info == null)
            return;

        // A record with no transaction has nothing to commit, so no purge pass runs either.
        if (info.getTransactionId() == 0)
            return;

        long purgeIndex = info.getPurgeIndex();
        long lastIndex = info.getLastDeliveredIndexInTransaction();
        if (lastIndex > purgeIndex)
        {
            //set purge index to LDIT
            info.setPurgeIndex(lastIndex);
        }

        info.setTransactionId(0);
        //call purge minimum index
        purgeMinimumIndex();
    }
    /**
     * Checks the logger, then the topic, then the database manager, and throws for the first one
     * that is null; objectManager is not checked here.
     */
    protected void checkDependency() throws PelvibexException
    {
        //make sure there is a logger
        if (logger == null)
        {
            String reason = "GMSSubscriberManager.checkDependency.toBeFilled0";
            throw new PelvibexException(GMSSubscriberManager.class,"DEPENDENCY_NOT_SATISFIED", reason);
        }
        //check for the gmsTopic
        if (gmsTopic == null)
        {
            String reason = "GMSSubscriberManager.checkDependency.toBeFilled1";
            throw new PelvibexException(GMSSubscriberManager.class,"DEPENDENCY_NOT_SATISFIED", reason);
        }

        //check for the dbManager
        if (dbManager == null)
        {
            String reason = "GMSSubscriberManager.checkDependency.toBeFilled2";
            throw new PelvibexException(GMSSubscriberManager.class,"DEPENDENCY_NOT_SATISFIED", reason);
        }
    }

    /**
     * Counts all persisted records, active and passive alike.
     */
    synchronized int getDurableSubscribersCount()
    {
        return subscriberInfos.size();
    }

    /**
     * Same key format as the maps; throws when no record exists instead of returning null.
     */
    GMSSubscriberInfo getSubscriberInfo(String clientID, String sid)
            throws PelvibexException
    {
        String subKey = clientID + "JMSX_" + sid;
        GMSSubscriberInfo info = (GMSSubscriberInfo)subscriberInfos.get(subKey);
        if (info == null)
            throw new PelvibexException(
                    GMSSubscriberManager.class,"GMSSubscriberManager.Durable_Subscriber_does_not_exist");
        return info;
    }

    /**
     * Runs the numbered read query for this topic and takes the first column of the first row. The
     * result is 0 when no row comes back, and also when the value is SQL NULL, since JDBC getLong
     * returns 0 for NULL.
     */
    long getMaxPurgeIndexForSubscribers() throws PelvibexException
    {
        long maxPurgeIndex = 0;
        Connection sqlConnection = null;
        ResultPacket sqlResult = null;
        Vector dataVec = new Vector(1);
        SQLQueryParameters sqlParam = new SQLQueryParameters();

        sqlParam.setValueAsInt(((GMSTopic) gmsTopic).getGMSTopicID());
        dataVec.addElement(sqlParam);

        try
        {
            sqlConnection = dbManager.getJDBCConnection();
            sqlResult = dbManager.executeReadQuery(60, dataVec, sqlConnection);
            ResultSet maxPurgeIdInfo = sqlResult.m_resultSet;

            if (maxPurgeIdInfo.next())
                maxPurgeIndex  = maxPurgeIdInfo.getLong(1);

            dataVec.removeAllElements();

        }
        catch (PelvibexException ex)
        {
            // Both failure kinds are reported with the topic name.
            throw new PelvibexException(GMSSubscriberManager.class,"FAILED_TO_LOAD_MAX_PURGE_INDEX", "GMSSubscriberManager.getMaxPurgeIndexForSubscribers.toBeFilled4",
                gmsTopic.getName(), ex);
        }
        catch (SQLException ex)
        {
            throw new PelvibexException(GMSSubscriberManager.class,"FAILED_TO_LOAD_MAX_PURGE_INDEX","GMSSubscriberManager.getMaxPurgeIndexForSubscribers.toBeFilled4",
                gmsTopic.getName(), ex);
        }
        finally
        {
            dbManager.close(sqlResult);
            dbManager.close(sqlConnection);
        }

        return maxPurgeIndex;
    }

    /**
     * Get the subscribers
     *
     * @return <code>Enumeration</code> of <code>String[]</code> representing
     *         clientID and sid of available subscribers
     */
    Enumeration getSubscribers()
    {
        // Copies each record's client id and subscriber id into a new Vector, so the returned
        // enumeration does not walk the live map.
        Vector vec = new Vector();
        Enumeration enumeration = subscriberInfos.elements();
        while (enumeration.hasMoreElements())
        {
            String[] str = new String[2];
            GMSSubscriberInfo info =
                    (GMSSubscriberInfo) enumeration.nextElement();
            str[0] = info.getClientID();
            str[1] = info.getSubscriberID();
            vec.addElement(str);
        }
        return vec.elements();
    }

    /**
     * Get number of deliverable messages to the subscriber
     *
     * @param clientID ClientID of the client
     * @param sid      SubscriberID
     * @return number of messages to be delivered to the subscriber
     * @throws PelvibexException if subcriptions identified by the clientID and sid does not exist
     */
    synchronized long getNumberOfDeliverableMessages(String clientID, String sid)
            throws PelvibexException
    {
        String subKey = clientID + "JMSX_" + sid;
        GMSSubscriberInfo info = (GMSSubscriberInfo) subscriberInfos.get(subKey);
        if (info == null)
            throw new PelvibexException(GMSSubscriberManager.class,"TGMS_SUBSCRIPTION_DOES_NOT_EXIST",
                    "GMSSubscriberManager.getNumberOfDeliverableMessages.toBeFilled5",
                    clientID, sid);
        // The count depends on whether the subscription is active. An active subscriber counts
        // from its next index, while a passive one counts from the stored purge index.
        long deliverables = 0;

        //if subscriber is active
        if (activeSubscribers.get(subKey) != null)
        {
            GMSSubscriber subscriber = (GMSSubscriber) activeSubscribers.get(subKey);
            // Counts inclusively from the next index to the last pushed index: last push 100 and
            // next index 91 give 10, the messages 91 to 100.
            deliverables = gmsTopic.getLastPushIndex() - subscriber.getNextIndex() + 1;
        }
        else
        {
            // Counts the messages after the purge index: last push 100 and purge index 90 give 10.
            deliverables = gmsTopic.getLastPushIndex() - info.getPurgeIndex();
        }
        return deliverables;
    }

    
    /**
     * Not synchronized; it reads only the active map, with the same key format as the other
     * methods.
     */
    boolean isSubscriberActive(String clientID, String sid)
    {
        String s = clientID + "JMSX_" + sid;
        return activeSubscribers.containsKey(s) ? true : false;
    }

    synchronized IGMSSubscriber createSubscriber(String clientID,
                                                    String sid, String subId, String selector, boolean local, boolean durable,
                                                    boolean temporary, int txId) throws PelvibexException
    {
        IGMSSubscriber subscriber;

        String s = clientID + "JMSX_" + sid;
        // A repeated unique id returns the registered subscriber as is, without comparing
        // clientID, sid, selector or transaction.
        if (subscribersByUniqueId.containsKey(subId))
        {
            subscriber = (IGMSSubscriber) subscribersByUniqueId.get(subId);
            return subscriber;
        }

        //check if subscriber is active
        if (activeSubscribers.containsKey(s))
        {
            // With forced kill on, the old subscriber is closed here, and the put at the end of
            // this method replaces its entry under the same key.
            if (forcefullyKillDurableSubscriber == false)
            {
                throw new PelvibexException(GMSSubscriberManager.class,"TGMS_SUBSCRIBER_ALREADY_EXISTS",
                        "GMSSubscriberManager.createSubscriber.toBeFilled0", clientID, sid);
            }
            else
            {
                GMSSubscriber subThread = (GMSSubscriber) activeSubscribers.get(s);
                subThread.close();
            }
        }

        // A missing record means a new subscription: a row is inserted and a fresh record is
        // built. An existing record is reused and its transaction state is checked.
        GMSSubscriberInfo info = (GMSSubscriberInfo) subscriberInfos.get(s);
        // if no subscibersInfo found
        if (info == null)
        {
            //update maxSubsribersIndex
            ++maxSubscriberIndex;
            //insert new subscriber info record
            Vector dataVec = new Vector();

            // Values are bound in this order: new subscriber index, topic id, key, txId, selector,
            // the last push index three times, the temporary flag and the local flag. The order
            // must match the numbered insert statement.
            SQLQueryParameters sqlParam = new SQLQueryParameters();
            sqlParam.setValueAsInt(maxSubscriberIndex);
            dataVec.addElement(sqlParam);
            sqlParam = new SQLQueryParameters();
            sqlParam.setValueAsInt(((GMSTopic) gmsTopic).getGMSTopicID());
            dataVec.addElement(sqlParam);
            sqlParam = new SQLQueryParameters();
            sqlParam.setValueAsString(s);
            dataVec.addElement(sqlParam);
            sqlParam = new SQLQueryParameters();
            sqlParam.setValueAsInt(txId);
            dataVec.addElement(sqlParam);
            sqlParam = new SQLQueryParameters();
            sqlParam.setValueAsString(selector);
            dataVec.addElement(sqlParam);

            // A new subscription starts at the current last pushed index, so with last push 500 it
            // is stored at 500 and only messages pushed later count as deliverable.
            // maxSubscriberIndex has already been incremented, so a failed insert leaves that
            // number unused.
            long indx = gmsTopic.getLastPushIndex();
            sqlParam = new SQLQueryParameters();
            sqlParam.setValueAsLong(indx);
            dataVec.addElement(sqlParam);
            sqlParam = new SQLQueryParameters();
            sqlParam.setValueAsLong(indx);
            dataVec.addElement(sqlParam);
            sqlParam = new SQLQueryParameters();
            sqlParam.setValueAsLong(indx);
            dataVec.addElement(sqlParam);
            sqlParam = new SQLQueryParameters();

            // Flags are stored as "T" or "F"; loadSubscriberInfos reads them back
            // case-insensitively and removes the "T" temporary records on the next create().
            sqlParam.setValueAsString(temporary ? "T" : "F");
            dataVec.addElement(sqlParam);

            sqlParam= new SQLQueryParameters();
            sqlParam.setValueAsString(local ? "T" : "F");
            dataVec.addElement(sqlParam);
            try
            {

                // The row is inserted before the record enters the map, so a failed insert leaves
                // the maps unchanged.
                dbManager.executeUpdateQuery(43, dataVec);

                //add subscriber to subscriberInfos
                info = new GMSSubscriberInfo(maxSubscriberIndex, clientID,
                        sid, subId, selector, local, temporary, indx, txId);
                // The record is stored before the subscriber is created, so if createGMSSubscriber
                // throws, the record and its row remain and the subscription is left passive.
                subscriberInfos.put(s, info);
                //start the subscriber thread
                subscriber = createGMSSubscriber(durable, false, info);
            }
            catch (PelvibexException ex)
            {
                throw new PelvibexException(GMSSubscriberManager.class,"TGMS_UNABLE_TO_CREATE_SUBSCRIBER",ex);
            }

        }
        // if subscribersInfo found
        else
        {
            //update uniqueId
            info.setUniqueSubId(subId);
            //if transaction context is different
            if (txId != info.getTransactionId())
            {
                //if an existing transaction associated with subscriberInfo
                if (info.getTransactionId() > 0)
                    throw new PelvibexException(GMSSubscriberManager.class,"TGMS_UNABLE_TO_CREATE_SUBSCRIBER",
                            "GMSSubscriberManager.createSubscriber.toBeFilled1");
                // Reached when txId differs from the record's transaction and the record holds
                // none (0 or below). The new transaction is written to the database and the record
                // before the subscriber is created with drainMessages false.
                setSubscriberTransaction(info, txId);
                //create new subsriber
                subscriber = createGMSSubscriber(durable, false, info);
            }
            else
            //if associated with same transactionId or no transaction
            {
                //if subscriberInfo is associated with a transaction
                if (txId > 0)
                {
                    //drain backlog messages and create subscriber
                    subscriber = createGMSSubscriber(durable, true, info);
                }
                else
                {
                    //drain backlog messages and create subscriber
                    subscriber = createGMSSubscriber(durable, true, info);
                }
            }
        }

        //put subscriber into activeSubsribers
        activeSubscribers.put(s, subscriber);
        // The same subscriber object is registered under both the client/sid key and the unique
        // id; deActivateSubscriber removes it from both.
        subscribersByUniqueId.put(subId, subscriber);

        //done
        return subscriber;
    }

    synchronized void removeSubscription(String clientID, String sid)
            throws PelvibexException
    {
        // Only a passive subscription can be removed. Its purge index is first raised to the last
        // pushed index, so it no longer holds back the minimum, and the purge pass runs while the
        // record is still in the map.
        String subKey = clientID + "JMSX_" + sid;

        //ensure that this is not an active subscriber
        if (activeSubscribers.containsKey(subKey))
            throw new PelvibexException(GMSSubscriberManager.class,"TGMS_REMOVE_SUBSCRIPTION_FAILURE",
                    "GMSSubscriberManager.removeSubscription.toBeFilled2", clientID, sid);

        //ensure info
        GMSSubscriberInfo info = (GMSSubscriberInfo) subscriberInfos.get(subKey);
        // When called from loadSubscriberInfos during create(), the active map is still empty, so
        // only this check can fail.
        if (info == null)
            throw new PelvibexException(GMSSubscriberManager.class,"TGMS_SUBSCRIPTION_DOES_NOT_EXIST",
                    "GMSSubscriberManager.removeSubscription.toBeFilled3",
                    clientID, sid);

        //update this info to set purge indx to this topic's lastPush pointer
        info.setPurgeIndex(gmsTopic.getLastPushIndex());

        //now, try to remove message till here
        //remove messages from database
        purgeMinimumIndex();

        //for subscribers info
        Vector dataVec = new Vector(2);
        SQLQueryParameters queryParams = new SQLQueryParameters();
        queryParams.setValueAsInt(((GMSTopic)gmsTopic).getGMSTopicID());
        dataVec.addElement(queryParams);
        queryParams = new SQLQueryParameters();
        queryParams.setValueAsInt(info.getSubscriberIndex());
        dataVec.addElement(queryParams);

        try
        {
            // The row is deleted by topic id and subscriber index; the in-memory record is removed
            // only after the delete succeeds.
            dbManager.executeUpdateQuery(49, dataVec);
            dataVec.removeAllElements();
        }
        catch (PelvibexException ex)
        {
            //something went wrong, throw that back to the client
            throw new PelvibexException(GMSSubscriberManager.class,"TGMS_REMOVE_SUBSCRIPTION_FAILURE", ex);
        }

        //remove from subscriberInfos and from the list of subscriber infos
        subscriberInfos.remove(subKey);
        // The record is removed from the map first, then told to delete itself.
        info.delete();
    }

    /**
     * Each active subscriber is destroyed before the maps are cleared and nulled; initialized is
     * reset at the end, so a later create() is no longer skipped.
     */
    synchronized void destroy()
    {
        if (!initialized) return;

        for (Enumeration e = activeSubscribers.elements(); e.hasMoreElements();)
        {
            GMSSubscriber subscriber = (GMSSubscriber) e.nextElement();
            subscriber.destroy();
        }

        activeSubscribers.clear();
        activeSubscribers = null;
        subscribersByUniqueId.clear();
        subscribersByUniqueId = null;

        subscriberInfos.clear();
        subscriberInfos = null;

        initialized = false;
    }

    /**
     * Removes the subscriber from the active map by its key, then removes the same object from the
     * unique-id map by value. The record stays, so the subscription becomes passive, as the
     * comment below notes.
     */
    synchronized void deActivateSubscriber(GMSSubscriberInfo info)
    {
        String sKey = info.getClientID() + "JMSX_" + info.getSubscriberID();
        // The active map and the unique-id map change. The subscriber info stays, so the
        // subscription becomes passive.
        Object removed = activeSubscribers.remove(sKey);
        if (removed != null)
            subscribersByUniqueId.values().remove(removed);
    }

    /**
     * Trims topic messages up to the smallest purge index, but only in steps larger than
     * blockSize. With the last purge at 2000 and blockSize 1000, a minimum of 2500 does nothing,
     * while 3001 purges up to 3001 and records it.
     */
    void purgeMinimumIndex() throws PelvibexException
    {
        long minPurgeIndex = findMinimumPurgeIndex();

        // A negative minimum means there are no records, so nothing holds messages and no purge
        // runs.
        if (minPurgeIndex < 0) return;

        //only purge if indices go over blocksize
        if (minPurgeIndex > lastPurgeIndex + blockSize || lastPurgeIndex == -1)
        {
            ((GMSTopic) gmsTopic).purgeUpto(minPurgeIndex);
            lastPurgeIndex = minPurgeIndex;
        }
    }

    /**
     * Returns the smallest purge index across all records, or -1 when there are none. The first
     * record seeds the minimum, so purge indices 40, 25 and 60 give 25.
     */
    long findMinimumPurgeIndex()
    {
        long min = -1;
        boolean isSet = false;
        long num = -1;
        for (Enumeration e = subscriberInfos.elements(); e.hasMoreElements();)
        {
            GMSSubscriberInfo info = (GMSSubscriberInfo) e.nextElement();
            num = info.getPurgeIndex();
            if (!isSet)
            {
                isSet = true;
                min = num;
            }
            min = (min < num) ? min : num;
        }
        return min;
    }

    /**
     * Discards a passive subscription's backlog. Both its purge index and last delivered index
     * jump to the last pushed index, the row is updated, and then a purge pass runs.
     */
    synchronized void purgeSubscriptionMessages(String clientID, String sid)
            throws PelvibexException
    {
        //find subscriberInfo
        String subKey = clientID + "JMSX_" + sid;
        // Active subscriptions are refused because their delivery position lives in the running
        // subscriber.
        if (activeSubscribers.containsKey(subKey))
        {
            throw new PelvibexException(
                    GMSSubscriberManager.class,"TGMS_PURGE_REQUEST_FOR_ACTIVE_SUBSCRIPTION",
                    "GMSSubscriberManager.purgeSubscriptionMessages.toBeFilled6",
                    clientID, sid);
        }

        GMSSubscriberInfo info = (GMSSubscriberInfo) subscriberInfos.get(subKey);
        if (info == null)
            throw new PelvibexException(GMSSubscriberManager.class,"SUBSCRIPTION_DOES_NOT_EXIST",
                    "GMSSubscriberManager.purgeSubscriptionMessages.toBeFilled7",
                    clientID, sid);

        //update this info to set purge indx to this topic's lastIndex pointer
        long lastIndex = gmsTopic.getLastPushIndex();
        info.setPurgeIndex(lastIndex);
        info.setLastDeliveredIndex(lastIndex);

        //update database for the subscriber info
        updateSubscriberInfo(info);

        //now, remove messages
        purgeMinimumIndex();
    }

    /**
     * Writes the record's purge index, last delivered index and in-transaction last delivered
     * index to its row. The values are bound in that order, followed by topic id and subscriber
     * index, and the order must match the numbered update statement.
     */
    void updateSubscriberInfo(GMSSubscriberInfo info) throws PelvibexException
    {
        int subscriberIndex = info.getSubscriberIndex();
        long lastDeliveredIndex = info.getLastDeliveredIndex();
        long lastDeliveredIndexTrx = info.getLastDeliveredIndexInTransaction();
        long purgeIndex = info.getPurgeIndex();

        Vector dataVec = new Vector(4);
        SQLQueryParameters queryParam = new SQLQueryParameters();
        queryParam.setValueAsLong(purgeIndex);
        dataVec.addElement(queryParam);
        queryParam = new SQLQueryParameters();
        queryParam.setValueAsLong(lastDeliveredIndex);
        dataVec.addElement(queryParam);        
        queryParam = new SQLQueryParameters();
        queryParam.setValueAsLong(lastDeliveredIndexTrx);
        dataVec.addElement(queryParam);
        queryParam = new SQLQueryParameters();
        queryParam.setValueAsInt(((GMSTopic)gmsTopic).getGMSTopicID());
        dataVec.addElement(queryParam);        
        queryParam = new SQLQueryParameters();
        queryParam.setValueAsInt(subscriberIndex);
        dataVec.addElement(queryParam);        

        try
        {
            dbManager.executeUpdateQuery(50, dataVec);
            dataVec.removeAllElements();
        }
        catch (PelvibexException ex)
        {
            throw new PelvibexException(GMSSubscriberManager.class,"FAILED_TO_UPDATE_LDI_FOR_SUBSCRIBER",
                    "GMSSubscriberManager.updateSubscriberInfo.toBeFilled8",
                    info.getClientID(), info.getSubscriberID(), ex);
        }

    }

    /**
     * Removes every record whose key is not in the active map: the map entry, the record, its row
     * by topic id and index, and finally its entry in the topic's manager table by key. Unlike
     * removeSubscription, it does not move purge indices or run a purge pass.
     */
    synchronized void removeAllPassiveSubscribers() throws PelvibexException
    {
        Enumeration e = subscriberInfos.elements();
        while(e.hasMoreElements())
        {
            GMSSubscriberInfo info = (GMSSubscriberInfo)e.nextElement();
            String subKey = info.getClientID() + "JMSX_" + info.getSubscriberID();
            // Active subscriptions are skipped, so only passive ones are removed.
            if(activeSubscribers.containsKey(subKey)) continue;

            subscriberInfos.remove(subKey);
            info.delete();
            int indx = info.getSubscriberIndex();


            //remove from the database

            Vector dataVec = new Vector(2);
            SQLQueryParameters queryParams = new SQLQueryParameters();
            queryParams.setValueAsInt(((GMSTopic)gmsTopic).getGMSTopicID());
            dataVec.addElement(queryParams);
            queryParams = new SQLQueryParameters();
            queryParams.setValueAsInt(indx);
            dataVec.addElement(queryParams);
            try
            {
                dbManager.executeUpdateQuery(49, dataVec);
                dataVec.removeAllElements();
            }
            catch (PelvibexException ex)
            {
                //something went wrong, throw that back to the client
                throw new PelvibexException(GMSSubscriberManager.class,"TGMS_REMOVE_SUBSCRIPTION_FAILURE", ex);
            }
            ((GMSTopic)gmsTopic).topicManager.gmsManager.removeSubscriberFromTable(subKey);
        }
    }
    
     /**
      * Checks all records, active and passive, and returns on the first local one.
      */
     synchronized boolean hasLocalDurableSubscriber()
     {
         Enumeration e = subscriberInfos.elements();
         while(e.hasMoreElements())
         {
             GMSSubscriberInfo info = (GMSSubscriberInfo)e.nextElement();
             if(info.isLocalSubscriber())
                 return true;
         }
         return false;
     }

    /**
     * Counts a passive subscription as a record without an active entry; with 5 records and 3
     * active subscribers the result is true.
     */
    synchronized boolean hasPassiveDurableSubscriber()
    {
        return (subscriberInfos.size() - activeSubscribers.size()) > 0;
    }


    /**
     * The subscriber must be active. validateTransactionUpdate then checks the record before the
     * new transaction is written to the database and the record.
     */
    synchronized void associateSubscriberWithTransaction(int txId,
                                                            String clientID, String sid) throws PelvibexException
    {
        String subKey = clientID + "JMSX_" + sid;
        if (activeSubscribers.containsKey(subKey) == false)
            throw new PelvibexException(
                    GMSSubscriberManager.class,"TGMS_INVALID_SUBSCRIBER_ID",
                    "GMSSubscriberManager.associateSubscriberWithTransaction.toBeFilled12",
                    sid, new Integer(txId));
        GMSSubscriberInfo info = (GMSSubscriberInfo) subscriberInfos.get(subKey);
                // Accepts the same transaction or a record without one: with record transaction 7,
                // txId 7 passes and txId 9 throws.
                validateTransactionUpdate(subKey, txId);
        setSubscriberTransaction(info, txId);
    }


    /**
     * The subscriber gets its logger, object manager, this manager and the topic before
     * configure(info) and create() are called, so those calls can use them.
     */
    private GMSSubscriber createGMSSubscriber(boolean durable, boolean drainMessages,
                                                                    GMSSubscriberInfo info) throws PelvibexException
    {
        GMSSubscriber subscriber = new GMSSubscriber(durable, drainMessages);
        subscriber.setLogger(logger);
        subscriber.setObjectManager(objectManager);
        subscriber.setSubscriberManager(this);
        subscriber.setTopic(gmsTopic);
        subscriber.configure(info);
        subscriber.create();
        return subscriber;
    }

    private void loadSubscriberInfos() throws PelvibexException
    {
        Connection sqlConnection = null;
        ResultPacket sqlResult = null;
        Vector dataVec = new Vector(1);
        SQLQueryParameters sqlParam = new SQLQueryParameters();

        sqlParam.setValueAsInt(((GMSTopic) gmsTopic).getGMSTopicID());
        dataVec.addElement(sqlParam);

        try
        {
            sqlConnection = dbManager.getJDBCConnection();
            sqlResult = dbManager.executeReadQuery(42, dataVec, sqlConnection);
            ResultSet subDumpInfo = sqlResult.m_resultSet;

            // Each row becomes one record keyed by client id plus subscriber id, so rows that give
            // the same key replace each other.
            while (subDumpInfo.next())
            {
                int subscriberIndex = subDumpInfo.getInt("DSUB_ID");
                String clientID = subDumpInfo.getString("CLIENT_SUBSCRIBER_ID_TXT");
                String selector = subDumpInfo.getString("MESSAGE_SELECTOR_TXT");
                long purgeID = subDumpInfo.getLong("PURGE_ID");
                long lastDeliveredId = subDumpInfo.getLong("LAST_DELIVERED_ID");
                long lastDeliveredIdTrx = subDumpInfo.getLong("LAST_DELIVERED_ID_TRX");
                // Flags count as true only for "T" in either case; a NULL column makes the
                // equalsIgnoreCase call throw NullPointerException.
                boolean isLocal = subDumpInfo.getString("IS_LOCAL").equalsIgnoreCase("T");
                boolean isTemporary = subDumpInfo.getString("IS_TEMPORARY").equalsIgnoreCase("T");
                int trxId = subDumpInfo.getInt("TRXID");

                // The map key is rebuilt from the record's own client and subscriber ids rather
                // than from the raw column text.
                GMSSubscriberInfo info =
                        new GMSSubscriberInfo(subscriberIndex, clientID,
                                selector, purgeID, lastDeliveredId, isLocal, isTemporary, trxId, lastDeliveredIdTrx);
                subscriberInfos.put(info.getClientID() + "JMSX_" + info.getSubscriberID(), info);
            }
        }
        catch (PelvibexException ex)
        {
            throw new PelvibexException(GMSSubscriberManager.class,"TGMS_SUBSCRIBER_INFO_DUMP_FAILURE", ex);
        }
        catch (SQLException ex)
        {
            throw new PelvibexException(GMSSubscriberManager.class,"TGMS_SUBSCRIBER_INFO_DUMP_FAILURE", ex);
        }
        finally
        {
            dbManager.close(sqlResult);
            dbManager.close(sqlConnection);
        }

        //skim through temporary subscriber info and remove them
        for (Enumeration e = subscriberInfos.elements(); e.hasMoreElements();)
        {
            // Temporary records go through removeSubscription, which deletes their rows and runs a
            // purge pass. The first such pass always purges, because lastPurgeIndex is still -1.
            GMSSubscriberInfo info = (GMSSubscriberInfo) e.nextElement();
            if (info.isTemporarySubscriber())
                removeSubscription(info.getClientID(), info.getSubscriberID());
        }
    }

    //find and load maxSubscriberIndex
    private void loadMaxSubscriberIndex() throws PelvibexException
    {
        // Reads the first column of the first row of the numbered query for this topic; with no
        // row, maxSubscriberIndex keeps its previous value.
        Connection sqlConnection = null;
        ResultPacket sqlResult = null;
        Vector dataVec = new Vector(1);
        SQLQueryParameters sqlParam = new SQLQueryParameters();

        sqlParam.setValueAsInt(((GMSTopic) gmsTopic).getGMSTopicID());
        dataVec.addElement(sqlParam);

        try
        {
            sqlConnection = dbManager.getJDBCConnection();
            sqlResult = dbManager.executeReadQuery(53, dataVec, sqlConnection);
            ResultSet maxSubIndexInfo = sqlResult.m_resultSet;

            if (maxSubIndexInfo.next())
                maxSubscriberIndex = maxSubIndexInfo.getInt(1);

            dataVec.removeAllElements();

        }
        catch (PelvibexException ex)
        {
            // Failures are reported under GMSTopic with the topic name.
            throw new PelvibexException(GMSTopic.class,"Failed_to_load_Max_Subscriber_Index_for_this_topic",
                    gmsTopic.getName(), ex);
        }
        catch (SQLException ex)
        {
            throw new PelvibexException(GMSTopic.class,"Failed_to_load_Max_Subscriber_Index_for_this_topic" ,
                    gmsTopic.getName(), ex);
        }
        finally
        {
            dbManager.close(sqlResult);
            dbManager.close(sqlConnection);
        }
    }

    /**
     * Throws when the record is missing, or when it already holds a positive transaction other
     * than txId.
     */
    private void validateTransactionUpdate(String subKey, int txId) throws PelvibexException
    {
        GMSSubscriberInfo info = (GMSSubscriberInfo) subscriberInfos.get(subKey);
        if (info == null)
            throw new PelvibexException(GMSSubscriberManager.class,"TGMS_INVALID_SUBSCRIBER_ID",
                    "GMSSubscriberManager.validityCheckForTransactionUpdation.toBeFilled10",
                    subKey, new Integer(txId));

        if (info.getTransactionId() != txId && info.getTransactionId() > 0)
            throw new PelvibexException(GMSSubscriberManager.class,"TGMS_INVALID_SUBSCRIBER_ID",
                    "GMSSubscriberManager.validityCheckForTransactionUpdation.toBeFilled11",
                    subKey, new Integer(txId), new Integer(info.getTransactionId()));
    }

    /**
     * The database row is updated first, binding txId, subscriber index and topic id in that
     * order; the record takes the new transaction only after the update succeeds, so a failure
     * leaves it unchanged.
     */
    private void setSubscriberTransaction(GMSSubscriberInfo info, int txId)
            throws PelvibexException
    {
        //update synchronous in the data base

        Vector dataVec = new Vector();
        SQLQueryParameters sqlParam = new SQLQueryParameters();
        sqlParam.setValueAsInt(txId);
        dataVec.addElement(sqlParam);
        sqlParam = new SQLQueryParameters();
        sqlParam.setValueAsInt(info.getSubscriberIndex());
        dataVec.addElement(sqlParam);
        sqlParam = new SQLQueryParameters();
        sqlParam.setValueAsInt(((GMSTopic)gmsTopic).getGMSTopicID());
        dataVec.addElement(sqlParam);
        dbManager.executeUpdateQuery(68, dataVec);
        info.setTransactionId(txId);
    }
}
