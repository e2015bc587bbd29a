/*
 * Manages one topic stored in a relational database. Each stored message gets the next push index,
 * its serialized bytes are written through the DB manager, and the bytes may also be cached in
 * memory while the topic manager's buffer allowance has room. Read and browse walk indexes upward
 * to lastPushIndex, taking bytes from the cache or else from the database, and skip expired
 * messages. Transactional stores use their own index counter and buffer, which are merged on
 * commit or dropped on rollback. Subscriber work is delegated to a GMSSubscriberManager and
 * mirrored in the topic manager's gmsManager.
 */
package pelvibex.jms.gms.tgms.rdbms;

import com.pelvibex.fw.error.FrameWorkException;
import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.gms.GMSObject;
import pelvibex.jms.gms.tgms.IGMSMessageBrowser;
import pelvibex.jms.gms.tgms.IGMSSubscriber;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;
import pelvibex.jms.rdbms.IDBManager;
import pelvibex.jms.rdbms.ResultPacket;
import pelvibex.jms.rdbms.SQLQueryParameters;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Dependencies arrive through the setters, _checkServiced requires three of them, and
 * createService registers the topic. Most public operations call checkCreated first and throw
 * NOT_CREATED until the topic is created.
 */
class GMSTopic extends GMSObject implements IGMSTopic, LifeCycleErrorCodes{

    private IPelvibexLoggerFactory loggerFactory = null;

    /**
     * Both stay null until setLogger runs, so transactional stores, rollback and any read or
     * browse that meets an expired message need setLogger to have been called first.
     */
    private IPelvibexLogger xaLogger = null,
                           expirationLogger = null;

    private IObjectManager objectManager = null;

    GMSTopicManager topicManager ;

    private IDBManager dbManager ;

    /*
     * Variable to maintain the in-memory buffer of
     * messages from this Topic
     **/
    private Hashtable inMemoryMessages ;

    /*
     * Variable to maintain the transaction-specific in-memory buffer of
     * messages from this Topic
     **/
    private Hashtable transactionalMessages;

    /*
     * Variable to maintain the transactional PushIndex to be allocated
     **/
    private long transactionalPushIndex = -1 ;

    private GMSSubscriberManager subscriberManager;

    private String topicName;

    private int topicId;

    /**
     * Highest index readers may see; -1 means nothing stored. It is advanced by the
     * non-transactional store and by commitInMemoryBuffer, and restored by load. Because read and
     * browse stop here, indexes handed out inside an open transaction stay invisible until commit.
     */
    private long lastPushIndex = -1;

    GMSTopic(int topicID) throws PelvibexException
    {
        this.topicId = topicID;
        // The cache maps a Long push index to serialized message bytes; transactionalMessages
        // stays null until a transactional store first needs it.
        inMemoryMessages =  new Hashtable();
        subscriberManager = new GMSSubscriberManager();
    }

    public String getName()
    {
        return topicName;
    }

    /**
     * Runs two reads on one connection: query 39 by topic name must return a row, then the first
     * column of query 59 by topic ID is the count, or 0 when it returns no row.
     */
    public long getNoOfUndeletedMessages() throws PelvibexException
    {
        checkCreated();
        Connection con=null;
        ResultPacket r1=null;ResultPacket r2=null;
        Vector dataList=new Vector(1);
        SQLQueryParameters value=new SQLQueryParameters();
        value.setValueAsString(topicName);
        dataList.addElement(value);
        try
        {
            con=dbManager.getJDBCConnection();
            r1= dbManager.executeReadQuery(
                                 39, dataList, con);
            // The TOPIC_DOES_NOT_EXIST thrown here is caught by the PelvibexException handler
            // below, so callers see it wrapped as FAILED_TO_GET_UNDELETED_MESSAGE_COUNT.
            if(!r1.m_resultSet.next())
            {
                throw new PelvibexException(GMSTopic.class,"TOPIC_DOES_NOT_EXIST");
            }
            dataList.removeAllElements();
           long count=0;
            SQLQueryParameters value1=new SQLQueryParameters();
            value1.setValueAsInt(topicId);
            dataList.addElement(value1);
            r2 = dbManager.executeReadQuery(
                                 59, dataList, con);
            ResultSet rs = r2.m_resultSet;
            if(rs.next())
                count=rs.getInt(1);
            dataList.removeAllElements();
            return count;
        }
        catch(PelvibexException he)
        {
            throw new PelvibexException(GMSTopic.class,
                                       "FAILED_TO_GET_UNDELETED_MESSAGE_COUNT",
                                       "GMSTopic.getNoOfUndeletedMessages.toBeFilled2",
                                       topicName,he);
        }
        catch(SQLException e)
        {
            throw new PelvibexException(GMSTopic.class,
                              "FAILED_TO_GET_UNDELETED_MESSAGE_COUNT",
                              "GMSTopic.getNoOfUndeletedMessages.toBeFilled2",
                              topicName,e);
        }
        finally
        {
                // Both result packets and the connection are handed back on every path, including
                // when the first query fails and r2 was never assigned.
                dbManager.close(r1);
                dbManager.close(r2);
                dbManager.close(con);
        }
    }

    public int getDurableSubscribersCount()
    {
        return subscriberManager.getDurableSubscribersCount();
    }

    public long getLastPushIndex()
    {
        return lastPushIndex;
    }

    public Enumeration getSubscribers() throws PelvibexException
    {
        checkCreated();
        return subscriberManager.getSubscribers();
    }

    public Enumeration getSubscriberList()
    {
        return subscriberManager.getSubscriberList();
    }

    public IGMSSubscriber getSubscriber(String subscrputionId)
    {
        return subscriberManager.getSubscriber(subscrputionId);
    }

    public void setForcefullyKillDurableSubscriber(boolean force)
    {
       subscriberManager.setForcefullyKillDurableSubscriber(force);
    }

    public void setName(String name)
    {
        this.topicName = name;
    }

    /**
     * Sets up the XA and expiration loggers and passes the same factory to the subscriber manager.
     */
    public void setLogger(IPelvibexLoggerFactory loggerFactory) throws PelvibexException
    {
        this.loggerFactory = loggerFactory;
        xaLogger = this.loggerFactory.getLogger("Pelvibex.FMQ.Services.Xa");
        expirationLogger = this.loggerFactory.getLogger("Pelvibex.FMQ.Services.Expiration");
        subscriberManager.setLogger(this.loggerFactory);
    }

    public void setObjectManager(IObjectManager objectManager)
    {
        this.objectManager = objectManager;
        subscriberManager.setObjectManager(objectManager);
    }

    /**
     * The purge block size is read at once from topicManager.gmsManager.config, so the topic
     * manager must already carry its gmsManager and config when this is called.
     */
    public void setTopicManager(GMSTopicManager tableManager)
    {
        this.topicManager = tableManager;
        subscriberManager.setBlockSize(topicManager.gmsManager.config.getBlockSizeForPurging());
    }

    public void setDBManager(IDBManager dbManager)
    {
        this.dbManager = dbManager;
        subscriberManager.setDBManager(dbManager);
    }

    @Override
    public void createService() throws PelvibexException
    {
        //set the gms table to gms subscriber table
        subscriberManager.setGMSTopic(this);
        // The subscriber manager gets its back-reference before create. Registration with the
        // object manager comes only after create succeeds; if registration fails, the
        // FrameWorkException is rewrapped and the subscriber manager remains created.
        subscriberManager.create();

        try
        {
            objectManager.put(this,4);
        }
        catch(FrameWorkException e)
        {
            throw new PelvibexException(e);
        }
    }

    @Override
    public void destroyService()
    {
       // Shared by close, destroyTopic and delete. The finally block unregisters the topic from
       // the object manager even when closeTopic or the subscriber manager's destroy throws.
       try
       {
           topicManager.closeTopic(topicName);

           // The null check lets a second destroy get past this step after the cache has already
           // been released.
           if(inMemoryMessages != null)
           {
               inMemoryMessages.clear();
               inMemoryMessages=null;
           }

           subscriberManager.destroy();
       }
       finally
       {
           objectManager.remove(this,4);
       }
    }

    @Override
    public void checkCreated() throws PelvibexException
    {
        if(!isCreated())
            throw new PelvibexException(GMSTopic.class,
                                                "NOT_CREATED",
                                  "Topic_Not_Created");
    }

    /**
     * Creates a subscriber and records it in the gmsManager. An existing subscription with the
     * same client ID and name is first removed from its old topic when that topic differs or the
     * selector changed.
     */
    public IGMSSubscriber createSubscriber(String JMSClientID,
                                    String subscriptionName,
                                    String applicationName,
                                    String messageSelector,
                                    boolean noLocal,
                                    boolean isDurable,
                                    boolean active,
                                    int priority
                                    ) throws PelvibexException
    {
        checkCreated();
        // A null client ID or subscription name skips the whole block and ends in
        // TGMS_INVALID_ARGUMENTS.
        if((JMSClientID != null) && (subscriptionName != null))
        {
            // Example: client "c1" and subscription "s" give "c1JMSX_s", the ID stored in the
            // subscriber info record.
            String gmsClientID=JMSClientID+"JMSX_"+subscriptionName;
            String subscriptionTopicName=topicManager.gmsManager.getSubscriptionTopicName(JMSClientID,subscriptionName);
            if(subscriptionTopicName !=null)
            {
                  String msgSelector = topicManager.gmsManager
                                .getMessageSelector(JMSClientID,subscriptionName);
                   try
                   {
                       // The two selector clauses together give a null-safe inequality. Old "a"
                       // with new null matches the second clause, new "b" with old "a" matches the
                       // first, and both null matches neither, so an unchanged subscription on
                       // this topic is left in place.
                       if(!subscriptionTopicName.equals(topicName) ||
                            ((messageSelector != null && !messageSelector.equals(msgSelector)) ||
                                  (msgSelector !=null && !msgSelector.equals(messageSelector))))
                       {
                        topicManager.removeSubscriberOnTopic(subscriptionTopicName,
                                    JMSClientID,
                                    subscriptionName);
                       }
                      }
                      catch(PelvibexException fe)
                      {
                          // Any failure while removing the old subscription is reported as
                          // TGMS_SUBSCRIBER_ALREADY_EXISTS, with the cause attached.
                          throw new PelvibexException(GMSTopic.class,
                                                     "TGMS_SUBSCRIBER_ALREADY_EXISTS",
                                                     "GMSTopic.createSubscriber.toBeFilled1",fe);
                      }
            }

            IGMSSubscriber subscriber=subscriberManager.createSubscriber(JMSClientID,
                                               subscriptionName,
                                               applicationName,
                                               messageSelector,
                                               noLocal,
                                               isDurable,
                                               active,
                                               priority);
            // The index is read back from the subscriber manager after creation, so the record
            // given to gmsManager carries the same subscriber index.
            int subscriberIndex
                    = subscriberManager.getSubscriberInfo(JMSClientID,subscriptionName).getSubscriberIndex();
            GMSSubscriberInfoTable sInfo = new GMSSubscriberInfoTable(
                                 gmsClientID,topicName,priority,subscriberIndex);
            sInfo.setMessageSelector(messageSelector);
            topicManager.gmsManager.addSubscriber(sInfo);
            return subscriber;
        }
        throw new PelvibexException(GMSTopic.class,
                                   "TGMS_INVALID_ARGUMENTS", "GMSTopic.createSubscriber.toBeFilled0",topicName);
    }


    public IGMSSubscriber createSubscriber(String JMSClientID,
                                             String subscriptionName,
                                             String applicationName,
                                             String messageSelector,
                                             boolean noLocal,
                                             boolean isDurable,
                                             boolean active,
                                             long scn,
                                             long startFrom,
                                             int priority) throws PelvibexException
    {
        checkCreated();
        return null;
    }

    /**
     * applicationName and messageSelector are passed to the lookups as client ID and subscription
     * name. The browser starts at the subscriber's last delivered index if it is active, otherwise
     * at its purge index.
     */
    public IGMSMessageBrowser createMessageBrowser(String applicationName,
                                    String messageSelector,
                                    String receiverSelector
                                    ) throws PelvibexException
    {
        checkCreated();

        String receiverMessageSelector = topicManager.gmsManager.getMessageSelector(applicationName,messageSelector);
        GMSSubscriberInfo subscriberInfo
                = subscriberManager.getSubscriberInfo(applicationName,messageSelector);
        long startIndex = 0;
        if(subscriberManager.isSubscriberActive(applicationName,messageSelector))
            startIndex = subscriberInfo.getLastDeliveredIndex();
        else
            startIndex = subscriberInfo.getPurgeIndex();
        return
            new GMSMessageBrowser(this,startIndex,
                                  receiverMessageSelector,receiverSelector);
    }

    public void close()
    {
        destroyService();
    }

    public void destroyTopic()
    {
        destroyService();
    }

    /**
     * Non-transactional store. The index is taken before the insert and kept only once the insert
     * succeeds, and the message is stamped with the index it was persisted under. The serialized
     * bytes are cached only if the topic manager reports room.
     */
    public synchronized long storeMessage(ICommonMessage message,int deliveryMode)throws PelvibexException
    {
        checkCreated();
        byte[] bMessage = message.toByteArray();
        int length = bMessage.length;
        // Example: with lastPushIndex 9 the row is inserted at 10. If the update throws,
        // lastPushIndex stays 9 and the next call tries 10 again.
        long pushIndex = lastPushIndex+1;

        Vector dataList = new Vector();

        SQLQueryParameters value = new SQLQueryParameters();
        value.setValueAsLong(pushIndex);
        dataList.addElement(value);
        value = new SQLQueryParameters();
        value.setValueAsInt(topicId);
        dataList.addElement(value);
        value = new SQLQueryParameters();
        value.setValueAsBytes(bMessage);
        dataList.addElement(value);

        dbManager.executeUpdateQuery(
                44,dataList);
        lastPushIndex = pushIndex;
        dataList.removeAllElements();

        // The message is stamped only after the insert, so a failed store leaves its index unset.
        message.setGMSIndex(lastPushIndex);
        // Bytes cached here count against the topic manager's buffer size until purgeUpto removes
        // them and decrements it.
        if(topicManager.canAccomodateInMemory(length))
        {
            inMemoryMessages.put(new Long(lastPushIndex),bMessage);
            topicManager.incrementInMemoryBufferSize(length);
        }
        return lastPushIndex;
    }

    public void delete() throws PelvibexException
    {
        close();
        topicManager.deleteTopicFromDB(topicId);
    }

    public boolean hasPassiveDurableSubscriber() throws PelvibexException
    {
        checkCreated();
        return subscriberManager.hasPassiveDurableSubscriber();
    }

    public boolean hasLocalDurableSubscriber() throws PelvibexException
    {
        checkCreated();
        return subscriberManager.hasLocalDurableSubscriber();
    }

    public void removeAllPassiveSubscribers() throws PelvibexException
    {
        checkCreated();
        subscriberManager.removeAllPassiveSubscribers();
    }

    /**
     * Inserts through the caller's XA connection without moving lastPushIndex. The indexes handed
     * out become visible to readers only when commitInMemoryBuffer runs, and are discarded by
     * rollbackInMemoryBuffer.
     */
    public long storeMessage(ICommonMessage message,int deliveryMode,Connection connection)throws PelvibexException
    {
        checkCreated();
        byte[] bMessage = message.toByteArray();
        int length = bMessage.length;

        // -1 marks no open transaction. Example: lastPushIndex 9 and three stores in one
        // transaction give 10, 11 and 12; commit then sets lastPushIndex to 12.
        if(transactionalPushIndex == -1)
        {
            transactionalPushIndex = lastPushIndex+1;
            xaLogger.info(GMSTopic.class,
                          "info.GMSTopic.storeMessage.toBeFilled0",
                          new Long(transactionalPushIndex));
        }
        else
          transactionalPushIndex++;

        Vector dataList = new Vector();

        SQLQueryParameters value = new SQLQueryParameters();
        value.setValueAsLong(transactionalPushIndex);
        dataList.addElement(value);
        value = new SQLQueryParameters();
        value.setValueAsInt(topicId);
        dataList.addElement(value);
        value = new SQLQueryParameters();
        value.setValueAsBytes(bMessage);
        dataList.addElement(value);

        dbManager.executeXAQuery(44,
                                 dataList,connection);
        dataList.removeAllElements();

        message.setGMSIndex(transactionalPushIndex);
        // Transactional bytes count against the shared buffer straight away. Rollback subtracts
        // them again; commit moves them into the main cache without recounting.
        if(topicManager.canAccomodateInMemory(length))
        {
            if(transactionalMessages == null)
                transactionalMessages = new Hashtable();

          transactionalMessages.put(new Long(transactionalPushIndex),bMessage);
          topicManager.incrementInMemoryBufferSize(length);
        }

        return transactionalPushIndex;
    }

    public void updateSubscriberInfoOnRollback(String subscriberId)
    {
        subscriberManager.updateSubscriberInfoOnRollback(subscriberId);
    }

    public void updateSubscriberInfoOnCommit(String subscriberId) throws PelvibexException
    {
        checkCreated();
        subscriberManager.updateSubscriberInfoOnCommit(subscriberId);
    }

    public void associateSubscriberWithTransaction(int transactionID,
                                            String JMSClientID,
                                            String subscriptionName) throws PelvibexException
    {
        checkCreated();
        subscriberManager.associateSubscriberWithTransaction(transactionID,JMSClientID,
                                                    subscriptionName);
        topicManager.gmsManager.associateSubscriberWithTransaction(transactionID,JMSClientID,
                                                    subscriptionName);
    }

    /**
     * Requires the logger factory, topic manager and DB manager to be set; the object manager is
     * not checked here.
     */
    @Override
    protected void _checkServiced() throws PelvibexException
    {
        if(loggerFactory==null)
            throw new PelvibexException(
                        GMSTopic.class,
                        "DEPENDENCY_NOT_SATISFIED",
                        "GMSTopic.checkDependency.toBeFilled0");

        if(topicManager == null )
            throw new PelvibexException(
                        GMSTopic.class,
                        "DEPENDENCY_NOT_SATISFIED", 
                        "GMSTopic.checkDependency.toBeFilled1");

        if(dbManager == null)
            throw new PelvibexException(
                        GMSTopic.class,
                        "DEPENDENCY_NOT_SATISFIED", 
                        "GMSTopic.checkDependency.toBeFilled2");
    }

    // package private methods
    int getGMSTopicID()
    {
        return topicId;
    }

    long getNumberOfDeliverableMessages(String JMSClientID,String subscriberName)  throws PelvibexException
    {
        return subscriberManager.getNumberOfDeliverableMessages(JMSClientID,subscriberName);
    }

    /**
     * Returns the first column of the first row of read query 46 for this topic, or -1 when the
     * query returns no row. purgeUpto uses the same query to find where purging starts.
     */
    long getMessageIndexForBrowser() throws PelvibexException
    {
        long messageIndex = -1;

        Connection connection=null;

        ResultPacket resultPacket=null;
        ResultSet messageSet =null;
        Vector dataList =
                new Vector(3);

        SQLQueryParameters value1 = new SQLQueryParameters();
        value1.setValueAsInt(topicId);
        dataList.addElement(value1);

        try
        {
            connection = dbManager.getJDBCConnection();
            resultPacket = dbManager.executeReadQuery(
                             46,
                             dataList,connection);
            messageSet = resultPacket.m_resultSet;

            if(messageSet.next())
                messageIndex = messageSet.getInt(1);
            dataList.removeAllElements();
            return messageIndex;
        }
        catch(PelvibexException fe)
        {
            throw new PelvibexException(GMSTopic.class,
                             "FAILED_FIRST_INDEX",
                   "GMSTopic.purgeUpto.toBeFilled5",
                             topicName,fe);
        }
        catch(SQLException e)
        {
             throw new PelvibexException(GMSTopic.class,
                                        "FAILED_FIRST_INDEX",
                                        "GMSTopic.purgeUpto.toBeFilled5"
                                  ,topicName,e);
        }
        finally
        {
               dbManager.close(resultPacket);
               dbManager.close(connection);
        }
    }

    void removeSubscriber(String JMSClientID,String subscriberName)
                                         throws PelvibexException
    {
        subscriberManager.removeSubscription(JMSClientID,subscriberName);
    }

    /**
     * Returns the first unexpired message at or after scn, up to lastPushIndex. If scn is above
     * lastPushIndex it returns null. If every message in range has expired, it returns the last
     * one decoded, marked expired.
     */
    ICommonMessage readMessage(long scn,int deliveryMode) throws PelvibexException
    {
        long currentSCN = scn;
        byte[] messageBytes=null;
        ICommonMessage message = null;
        while(currentSCN <= lastPushIndex)
        {
            // Cache first; only a cache miss opens a connection and reads the row by topic ID and
            // index through query 45.
            messageBytes=(byte[])inMemoryMessages.get(new Long(currentSCN));

            if(messageBytes == null)
            {
                Connection connection=null;
                ResultPacket resultPacket=null;
                 Vector dataList =
                        new Vector(2);

                SQLQueryParameters value = new SQLQueryParameters();
                value.setValueAsInt(topicId);
                dataList.addElement(value);
                value = new SQLQueryParameters();
                value.setValueAsLong(currentSCN);
                dataList.addElement(value);


                try
                {
                     try
                     {
                         connection = dbManager.getJDBCConnection();
                         resultPacket=dbManager.executeReadQuery(
                                  45,dataList,connection);
                     }
                     catch(PelvibexException ex)
                     {
                         throw new PelvibexException(GMSTopic.class,"FAILED_TO_READ_MESSAGE",ex);
                     }
                     ResultSet result= resultPacket.m_resultSet;
                     // A missing row for an index at or below lastPushIndex is an error rather
                     // than a gap to skip.
                     if(!result.next())
                       throw new PelvibexException(GMSTopic.class,
                                                  "GMSTopic.readMessage.toBeFilled0",
                                                  new Long(currentSCN));
                     messageBytes = result.getBytes("MESSAGE_BODY");
                     dataList.removeAllElements();
                }
                catch(SQLException e)
                {
                     throw new PelvibexException(GMSTopic.class,
                                                "FAILED_TO_READ_MESSAGE",e);
                }
                finally
                {
                         dbManager.close(resultPacket);
                         dbManager.close(connection);
                }
            }

            message =  PelvibexMessageFactory
                 .generatePelvibexMessage(messageBytes);

            // A message with a non-zero counter gets an ID rebuilt from its connection fields;
            // messages with counter 0 keep whatever ID the bytes carried.
            if(message.getMessageCounter() != 0)
                 message._setJMSMessageID(createJmsMessageId(message));
            message.setGMSIndex(currentSCN);

            long expiration = message.getJMSExpiration();
            long currentTime = System.currentTimeMillis();
            // An expiration of 0 or below means the message never expires. A past expiration is
            // logged, flagged, and the loop moves to the next index instead of breaking.
            if(expiration > 0 && expiration <= currentTime)
             {
                 expirationLogger.error(GMSTopic.class,
                                "error.GMSTopic.readMessage.toBeFilled1",new Long(currentSCN));
                 message.setExpired(true);
              }
              else
                break;
              currentSCN++;
         }
         return message;
    }

    /**
     * Works like readMessage, but also skips messages that fail either selector, where a null
     * selector matches everything. The loop stops only at an unexpired message matching both. If
     * none qualifies, the last decoded message is returned as it stands.
     */
    ICommonMessage browseMessage(long scn,MessageSelector messageSelector,
                          MessageSelector receiverSelector)throws PelvibexException
    {
        long currentSCN = scn;
        byte[] messageBytes=null;
        ICommonMessage message = null;
        while(currentSCN <= lastPushIndex)
        {
            messageBytes=(byte[])inMemoryMessages.get(new Long(currentSCN));
            if(messageBytes == null)
            {
                Connection connection=null;
                ResultPacket resultPacket=null;
                Vector dataList =
                        new Vector(2);

                SQLQueryParameters value = new SQLQueryParameters();
                value.setValueAsInt(topicId);
                dataList.addElement(value);
                value = new SQLQueryParameters();
                value.setValueAsLong(currentSCN);
                dataList.addElement(value);
                try
                {
                     try
                     {
                         connection = dbManager.getJDBCConnection();
                         resultPacket=dbManager.executeReadQuery(
                                  45,dataList,connection);
                     }
                     catch(PelvibexException ex)
                     {
                         throw new PelvibexException(GMSTopic.class,"FAILED_TO_READ_MESSAGE",ex);

                     }
                     ResultSet result= resultPacket.m_resultSet;
                     if(!result.next())
                       throw new PelvibexException(GMSTopic.class,
                                                  "GMSTopic.browseMessage.toBeFilled2" ,new Long(currentSCN));
                     messageBytes = result.getBytes("MESSAGE_BODY");
                     dataList.removeAllElements();
                }
                catch(SQLException e)
                {
                     throw new PelvibexException(GMSTopic.class,
                                                "FAILED_TO_READ_MESSAGE",e);
                }
                finally
                {
                         dbManager.close(resultPacket);
                         dbManager.close(connection);
                }
             }
            message =  PelvibexMessageFactory
                 .generatePelvibexMessage(messageBytes);



            if(message.getMessageCounter() != 0)
                 message._setJMSMessageID(createJmsMessageId(message));
            message.setGMSIndex(currentSCN);

            long expiration = message.getJMSExpiration();
            long currentTime = System.currentTimeMillis();
            // Expired messages are flagged and passed over without any selector being evaluated.
            if(expiration > 0 && expiration <= currentTime)
             {
                 expirationLogger.error(GMSTopic.class,
                                      "error.GMSTopic.browseMessage.toBeFilled3",new Long(currentSCN));
                 message.setExpired(true);
              }
              else if((messageSelector == null) ||
                      message.selectorMatches(messageSelector))
              {
                   if((receiverSelector == null) ||
                          message.selectorMatches(receiverSelector))
                        break;
              }
              // Reached both for expired messages and for messages a selector rejected.
              currentSCN++;
         }


        return message;
    }

    /**
     * Restores lastPushIndex from query 48. If that yields NULL (nothing stored), it falls back to
     * the highest purge index among subscribers (-1 when there are none).
     */
    void load()throws PelvibexException
    {
        Vector dataList =
                   new Vector(1);
        SQLQueryParameters value = new SQLQueryParameters();
        value.setValueAsInt(topicId);
        dataList.addElement(value);

        Connection con=null;
        ResultPacket resultPacket=null;
        try
        {
            con=dbManager.getJDBCConnection();
            resultPacket = dbManager.executeReadQuery(
                                      48, dataList,con);
            ResultSet scnSet =  resultPacket.m_resultSet;
            if(scnSet.next())
            {
                // The index is read with getInt, so its value passes through an int before being
                // stored in the long field.
                lastPushIndex = scnSet.getInt(1);
            }
            // NULL: nothing stored (index 0 is a real index)
            if(scnSet.wasNull())
            {
                lastPushIndex = subscriberManager.getMaxPurgeIndexForSubscribers();
            }

              dataList.removeAllElements();
        }
        catch(PelvibexException e)
        {
                 throw new PelvibexException(GMSTopic.class,
                                                 "UNABLE_TO_LOAD_LAST_PUSH_INDEX",
                                                  e );
        }
        catch (SQLException se)
        {
                 throw new PelvibexException(GMSTopic.class,
                                                 "UNABLE_TO_LOAD_LAST_PUSH_INDEX",
                                                  se );
        }
        finally
        {
                           dbManager.close(resultPacket);
                    dbManager.close(con);
        }
    }

    void purgeSubscriptionMessages(String JMSClientID,String subscriptionName) throws PelvibexException
    {
        subscriberManager.purgeSubscriptionMessages(JMSClientID,subscriptionName);
    }

    /**
     * Finds the start index from query 46, deletes rows from that index to purgeScn through update
     * query 47, then drops the matching entries from the cache and releases their buffer size.
     */
    void purgeUpto(long purgeScn)throws PelvibexException
    {
        long scnToStartFrom = 0;
        Connection con =null;
        ResultPacket resultPacket=null;ResultSet result=null;
        Vector dataList =
                   new Vector(3);
        SQLQueryParameters value = new SQLQueryParameters();
        value.setValueAsInt(topicId);
        dataList.addElement(value);

        try
        {
            con=dbManager.getJDBCConnection();
            resultPacket=dbManager.executeReadQuery(
                             46,dataList,con);
            result=resultPacket.m_resultSet;
            // With no row the start stays 0, so the delete and the cache sweep both begin at index
            // 0.
            if(result.next())
                scnToStartFrom=result.getInt(1);
            dataList.removeAllElements();
        }
        catch(PelvibexException fe)
        {
         throw new PelvibexException(GMSTopic.class,
                         "GMSTopic.purgeUpto.toBeFilled4",
                         topicName,fe);
        }
        catch(SQLException e)
        {
  throw new PelvibexException(GMSTopic.class,"GMSTopic.purgeUpto.toBeFilled4",topicName,e);
        }
        finally
        {
          dbManager.close(resultPacket);
          dbManager.close(con);
        }

      value = new SQLQueryParameters();
      value.setValueAsInt(topicId);
      dataList.addElement(value);
      value = new SQLQueryParameters();
      value.setValueAsLong(scnToStartFrom);
      dataList.addElement(value);
      value = new SQLQueryParameters();
      value.setValueAsLong(purgeScn);
      dataList.addElement(value);
      try
      {
        // The cache is touched only after the delete succeeds; on failure the cached bytes and
        // buffer count stay as they were.
        dbManager.executeUpdateQuery(47,
                                      dataList);
        dataList.removeAllElements();
        // The sweep starts one below the deleted range. Example: start 5 and purgeScn 8 delete
        // rows 5 to 8 and then remove cache keys 4 to 8.
        scnToStartFrom = scnToStartFrom-1;
      }
      catch(PelvibexException fe1)
      {
              throw new PelvibexException(GMSTopic.class,
                                                   "FAILED_TO_PURGE_MESSAGES",
                                   "GMSTopic.purgeUpto.toBeFilled5",
                                   topicName,fe1);
      }

      while(scnToStartFrom <= purgeScn)
      {
            // Only indexes that were actually cached give back bytes, so the buffer size is
            // decremented only for them.
            byte[] bMessage = (byte[])inMemoryMessages.remove(new Long(scnToStartFrom));
            if(bMessage != null)
            {
                int length = bMessage.length;
                topicManager.decrementInMemoryBufferSize(length);
            }
            scnToStartFrom++;
      }
    }

    /**
     * Gives back the buffer size counted by the transactional stores and clears the transactional
     * state. lastPushIndex is left untouched, so the rolled-back indexes can be handed out again.
     */
    void rollbackInMemoryBuffer()
    {
        if(transactionalMessages != null)
        {
            Enumeration enums = transactionalMessages.elements();
            while(enums.hasMoreElements())
                topicManager.decrementInMemoryBufferSize(((byte[])enums.nextElement()).length);
        }
        transactionalPushIndex = -1;
        transactionalMessages = null;

        xaLogger.info(GMSTopic.class,
                  "info.GMSTopic.rollbackInMemoryBuffer.toBeFilled1",
                  getName());
    }

    /**
     * Publishes the transaction's last index as lastPushIndex before the buffer check, so a
     * transaction whose messages were never cached still becomes visible to readers.
     */
    void commitInMemoryBuffer() throws PelvibexException
    {
        lastPushIndex = transactionalPushIndex;
        transactionalPushIndex = -1;

        if(transactionalMessages == null)
           return;

        Object key = null;
        byte[] bMessage = null;
        Enumeration enums = transactionalMessages.keys();
        while(enums.hasMoreElements())
        {
            key = enums.nextElement();
            // Each entry is moved with its Long key unchanged, so purgeUpto and readMessage find
            // it under the same index it was stored with.
            bMessage = (byte[]) transactionalMessages.remove(key);
            inMemoryMessages.put(key,bMessage);
        }
        transactionalMessages = null;
    }

    /**
     * Generate JMSID for the message
     */
     private String createJmsMessageId(ICommonMessage message)
     {
      // Example: token "T", connection ID 3 and counter 7 give "ID:T_f_3_f_7".
      StringBuffer buff = new StringBuffer();
      buff.append("ID:")
        .append(message.getConnectionToken())
        .append("_f_")
        .append(message.getConnectionID())
        .append("_f_")
        .append(message.getMessageCounter());
       return buff.toString();

     }
}
