/*
 * Keeps one GMSTopic per topic name, backed by database rows, and builds each topic the first time
 * any caller asks for it. createTopic looks a topic's id up by name. If the name is new, it takes
 * the next id from a counter that create() seeds from the database and inserts a row for it.
 * Topics share two counters with this manager: topicIdCounter, guarded by topicIdLock, and
 * inMemoryBufferSize, guarded by bufferSizeLock and checked against maxBufferSize. The logger, GMS
 * manager and max buffer size setters must run before create(). create() must run before any new
 * topic is inserted, so that new ids start above the stored ones.
 */
package pelvibex.jms.gms.tgms.rdbms;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.cfgmgr.IConfigurationManager;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.log.IPelvibexLoggerFactory;
import pelvibex.jms.rdbms.ResultPacket;
import pelvibex.jms.rdbms.SQLQueryParameters;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class GMSTopicManager
{
    /**
     * Maps topic name to its GMSTopic. createTopic is synchronized, so two callers asking for the
     * same new name cannot both build and insert it.
     */
    private Hashtable topics;
    private IConfigurationManager configManager = null;
    protected GMSManager gmsManager;
    private IPelvibexLoggerFactory loggerFactory = null;
    private IObjectManager objectManager = null;
    /**
     * -1 means unset; checkDependency rejects it, so setmaxBufferSize must be called before
     * create.
     */
    private int maxBufferSize = -1;
    /**
     * Running total of bytes topics hold in memory. It is volatile so canAccomodateInMemory can
     * read it without taking bufferSizeLock.
     */
    private volatile int inMemoryBufferSize = 0;
    /**
     * Last topic id handed out. create seeds it from the database, and createTopic increments it
     * before each insert. If the stored value is 7, the next new topic gets 8.
     */
    private int topicIdCounter;
    private final Object topicIdLock = new Object();
    private final Object bufferSizeLock = new Object();
    private boolean started = false;

    public GMSTopicManager()
    {
        topics = new Hashtable();
    }

    public void setObjectManager(IObjectManager om)
    {
        objectManager = om;
    }

    public void setConfigManager(IConfigurationManager conf)
    {
        configManager = conf;
    }

    /**
     * Does nothing once started. Both exception types are wrapped as
     * UNABLE_TO_START_TOPIC_MANAGER, and the finally block closes the packet and connection either
     * way. started is set only after success, so a failed create can be called again.
     */
    public void create() throws PelvibexException
    {
        if(started) return;
        checkDependency();
        Connection conn = null;
        ResultPacket rpacket = null;
        try
        {
            conn = gmsManager.getDBManager().getJDBCConnection();
            // query 52 reads the last topic id in use
            rpacket = gmsManager.getDBManager().executeReadQuery(52, null, conn);
            ResultSet rs = rpacket.m_resultSet;
            // With no row the counter stays 0, so the first new topic gets id 1.
            if(rs.next())
            {
                topicIdCounter = rs.getInt(1);
            }
        }
        catch(PelvibexException e)
        {
            throw new PelvibexException(GMSTopicManager.class, "UNABLE_TO_START_TOPIC_MANAGER", e);
        }
        catch(SQLException e)
        {
            throw new PelvibexException(GMSTopicManager.class, "UNABLE_TO_START_TOPIC_MANAGER", e);
        }
        finally
        {
            gmsManager.getDBManager().close(rpacket);
            gmsManager.getDBManager().close(conn);
        }
        started = true;
    }

    /**
     * Only the logger factory, GMS manager and buffer size are checked. The object manager and
     * config manager may still be null when they are passed on to topics.
     */
    protected void checkDependency() throws PelvibexException
    {
        if(loggerFactory==null)
        {
            throw new PelvibexException(GMSTopicManager.class, "DEPENDENCY_NOT_SATISFIED", "GMSTopicManager.checkDependency.toBeFilled0");
        }
        if(gmsManager==null ||maxBufferSize==-1)
        {
            throw new PelvibexException(GMSTopicManager.class, "DEPENDENCY_NOT_SATISFIED", "GMSTopicManager.checkDependency.toBeFilled2");
        }
    }

    /**
     * Uses the cached topic, or loads or creates it through createTopic, before asking it for the
     * subscription's count.
     */
    long getNumberOfDeliverableMessages(String clientSubscriberId, String dcontainerIDName, String topicName) throws PelvibexException
    {
        GMSTopic topic = (GMSTopic)topics.get(topicName);
        if(topic == null)
            topic = (GMSTopic)createTopic(topicName);

        if(topic != null)
            return topic.getNumberOfDeliverableMessages(clientSubscriberId, dcontainerIDName);
        else
            throw new PelvibexException(GMSTopicManager.class, "TGMS_SUBSCRIPTION_DOES_NOT_EXIST",
                "GMSTopicManager.getNumberOfDeliverableMessages.toBeFilled1",
                clientSubscriberId, dcontainerIDName);
    }

    /**
     * This also resets the in-memory total to zero, discarding any amount topics have added so
     * far.
     */
    void setmaxBufferSize(int size)
    {
        maxBufferSize = size;
        inMemoryBufferSize = 0;
    }

    void setLogger(IPelvibexLoggerFactory ilf)
    {
        loggerFactory = ilf;
    }

    void setGMSManager(GMSManager xam)
    {
        gmsManager = xam;
    }

    /**
     * Returns a cached topic without touching the database. Otherwise it looks up the id by name,
     * or allocates and inserts a new one, then wires and loads the topic. Example: with the
     * counter at 7 and an unknown name, the counter becomes 8, the row (8, name) is inserted, and
     * GMSTopic(8) is built.
     */
    synchronized IGMSTopic createTopic(String topicName) throws PelvibexException
    {
        GMSTopic topic = (GMSTopic)topics.get(topicName);

        Vector params = new Vector();

        if(topic == null)
        {
            Connection conn = null;
            ResultPacket rpacket = null;

            SQLQueryParameters param = new SQLQueryParameters();
            param.setValueAsString(topicName);
            params.addElement(param);

            try
            {
                conn = gmsManager.getDBManager().getJDBCConnection();
                // query 39 looks up the topic id by name
                rpacket = gmsManager.getDBManager().executeReadQuery(39, params, conn);

                ResultSet rs = rpacket.m_resultSet;

                // The list is cleared so it can carry the insert's parameters, which must be the
                // id first and then the name.
                params.removeAllElements();
                if(rs.next())
                {
                    int topicId = rs.getInt(1);
                    topic = new GMSTopic(topicId);
                }
                else
                {
                    // The increment and the insert run together under topicIdLock, so the id
                    // written to the row is the one given to the topic.
                    synchronized(topicIdLock)
                    {
                        topicIdCounter++;
                        SQLQueryParameters param1 = new SQLQueryParameters();
                        param1.setValueAsInt(topicIdCounter);
                        params.addElement(param1);
                        SQLQueryParameters param2 = new SQLQueryParameters();
                        param2.setValueAsString(topicName);
                        params.addElement(param2);
                        // query 40 inserts the new topic id and name
                        gmsManager.getDBManager().executeUpdateQuery(40, params);
                        params.removeAllElements();
                        topic = new GMSTopic(topicIdCounter);
                    }
                }

                configureTopic(topic, topicName);
            }
            catch(PelvibexException e)
            {
                throw new PelvibexException(GMSTopicManager.class, "TGMS_UNABLE_TO_CREATE_TOPIC", "GMSTopicManager.createTopic.toBeFilled0", topicName, e);
            }
            catch(SQLException e)
            {
                throw new PelvibexException(GMSTopicManager.class, "TGMS_UNABLE_TO_CREATE_TOPIC", "GMSTopicManager.createTopic.toBeFilled0", topicName, e);
            }
            finally
            {
                gmsManager.getDBManager().close(rpacket);
                gmsManager.getDBManager().close(conn);
            }
            // These calls sit outside the try, so their exceptions propagate unwrapped. The topic
            // is cached only after both succeed, so a failed load leaves nothing in the cache.
            topic.create();
            topic.load();
            topics.put(topicName, topic);
        }
        return topic;
    }

    /**
     * Only drops the cache entry: the topic is neither destroyed nor removed from the database.
     * The next access reloads it through createTopic.
     */
    void closeTopic(String topicName)
    {
        topics.remove(topicName);
    }

    void removeSubscriberOnTopic(String topicName, String clientSubscriberId, String dsubId) throws PelvibexException
    {

        GMSTopic topic = (GMSTopic)topics.get(topicName);
        if(topic == null)
            topic = (GMSTopic)createTopic(topicName);

        if(topic != null)
        {

            topic.removeSubscriber(clientSubscriberId, dsubId);
        }
    }

    void purgeSubscriptionMessages(String clientSubscriberId, String dcontainerId, String topicName) throws PelvibexException
    {

        GMSTopic topic = (GMSTopic)topics.get(topicName);
        if(topic == null)
            topic = (GMSTopic)createTopic(topicName);

        if(topic != null)
            topic.purgeSubscriptionMessages(clientSubscriberId, dcontainerId);

    }

    /**
     * Runs three queries with the same single topic-id parameter on one connection and commits
     * once, so the deletions land together. The cached topic, if any, is left in place.
     */
    void deleteTopicFromDB(int topicId) throws PelvibexException
    {
        Connection conn = null;
        Vector parameters = new Vector(1);
        SQLQueryParameters queryParam = new SQLQueryParameters();
        queryParam.setValueAsInt(topicId);
        parameters.addElement(queryParam);
        try
        {
            conn = gmsManager.getDBManager().getJDBCConnection();
            gmsManager.getDBManager().executeXAQuery(54, parameters, conn);
            gmsManager.getDBManager().executeXAQuery(55, parameters, conn);
            gmsManager.getDBManager().executeXAQuery(56, parameters, conn);
            conn.commit();
            parameters.removeAllElements();

        }
        catch(PelvibexException e)
        {
            throw new PelvibexException(GMSTopicManager.class, "FAILED_TO_DELETE_TOPIC_FROM_DB", e);
        }
        catch(SQLException e)
        {
            throw new PelvibexException(GMSTopicManager.class, "FAILED_TO_DELETE_TOPIC_FROM_DB", e);
        }
        finally
        {
            gmsManager.getDBManager().close(conn);
        }
    }

    /**
     * Gives the topic the DB manager, a back-reference to this manager, the logger, the object
     * manager and its name.
     */
    private void configureTopic(GMSTopic topic, String topicName) throws PelvibexException
    {
        topic.setDBManager(gmsManager.getDBManager());
        topic.setTopicManager(this);
        topic.setLogger(loggerFactory);
        topic.setObjectManager(objectManager);
        topic.setName(topicName);
    }

    public IConfigurationManager getConfigManager()
    {
        return configManager;
    }

    /**
     * Reads without locking and uses a strict comparison. With max 1000 and 900 held, size 100
     * gives 1000<1000, false, and size 99 gives true. While the max is -1 it is false for any
     * non-negative total.
     */
    boolean canAccomodateInMemory(int size)
    {
        return inMemoryBufferSize+size<maxBufferSize;
    }

    /**
     * += on a volatile field is not atomic, so increments and decrements share bufferSizeLock.
     */
    void incrementInMemoryBufferSize(int amount)
    {
        synchronized(bufferSizeLock)
        {
            inMemoryBufferSize+=amount;
        }
    }

    void decrementInMemoryBufferSize(int amount)
    {
        synchronized(bufferSizeLock)
        {
            inMemoryBufferSize-=amount;
        }
    }

    /**
     * Does nothing unless started. Each cached topic is destroyed before the map and the
     * dependencies are cleared.
     */
    void destroy()
    {
        if(!started) return;
        Enumeration enm = topics.elements();
        while(enm.hasMoreElements())
        {
            GMSTopic topic = (GMSTopic)enm.nextElement();
            topic.destroyTopic();
        }
        topics.clear();
        topics = null;
        loggerFactory = null;
        gmsManager = null;
        started = false;
    }
}
