package pelvibex.jms.nm.rdbms;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.common.ResourceExhaustedException;
import pelvibex.jms.component.lifecycle.LifeCycleConstants;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.component.lifecycle.Lifecycle;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;
import pelvibex.jms.md.AdminConnectionFactoryMetaData;
import pelvibex.jms.md.JMSMetaData;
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
import pelvibex.jms.nm.rdbms.config.NamingManagerConfig;
import pelvibex.jms.nm.util.NamingManagerUtil;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.util.ConnectionHelper;
import pelvibex.jms.util.timer.ITimerCallback;
import pelvibex.jms.util.timer.ITimerService;
import pelvibex.jms.util.timer.JMSTimer;
import pelvibex.jms.util.timer.TimerToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 *
 * <CODE>NamingManager</CODE> class provides an implementation for
 * INamingManager interface.
 * <p>
 * <i> <B>NamingManager</B></i> is responsible for storing the
 * JMS objects which are administered by the JMS administrator, keeping
 * them in a database and, for local bindings, in memory.
 *
 */
public class NamingManagerImpl
        implements INamingManager, ITimerCallback, Lifecycle, LifeCycleConstants, LifeCycleErrorCodes, NmErrorCodes {

    /**
     * SQL state which indicates that the database connection is lost.
     */
    private static String connectionLostMessage = null;

    /**
     * SQL statements loaded from the statement file.
     */
    private Properties sqlProperties;

    private String createTableKey = "CREATE_NAMED_OBJECTS_TABLE";

    private String loadAllKey = "LOAD_ALL_NAMED_OBJECTS";

    private String addObjectKey = "ADD_NAMED_OBJECT";

    private String removeObjectKey = "REMOVE_NAMED_OBJECT";

    private String lookupObjectKey = "LOOKUP_NAMED_OBJECT";

    private String connectivityQueryKey = "DATABASE_CONNECTIVITY_QUERY";

    private String driverClassName = null;

    private String url = null;

    private String username = null;

    private String password = null;

    private TimerToken timerToken = null;

    private JMSTimer timer = null;

    private final Object lock = new Object();

    /**
     * Objects bound locally, keyed by upper case name.
     */
    private Hashtable objects;

    /**
     * logger factory.
     */
    private IPelvibexLoggerFactory loggerFactory = null;

    private IPelvibexLogger serviceLogger = null;

    /**
     * class logger.
     */
    private IPelvibexLogger namingLogger = null;

    /**
     * configuration
     */
    private NamingManagerConfig config = null;

    private Connection connection;

    private int connectionTimeout;

    private long reconnectInterval;

    private boolean enableReconnect;

    private boolean timerRegistered = false;

    /**
     * current state of the PelvibexService:
     * -1 unknown, 6 created, 3 started, 0 stopped, 5 destroyed
     */
    private int state = -1;

    private ITimerService timerService = null;

    /**
     * Default constructor.
     */
    public NamingManagerImpl() {
        objects = new Hashtable();
    }

    /**
     * Specifies whether the naming manager is started.
     */
    public synchronized boolean isStarted() {
        return (state == 3);
    }

    @Override
    public String getSystemQueueName(String queue) {
        // System names are the same as the given names for every object type.
        return queue;
    }

    @Override
    public String getSystemTopicName(String topic) {
        return topic;
    }

    @Override
    public String getSystemQueueCFName(String qCF) {
        return qCF;
    }

    @Override
    public String getSystemTopicCFName(String topic) {
        return topic;
    }

    @Override
    public String getSystemAdminCFName(String adminCFQueue) {
        return adminCFQueue;
    }

    @Override
    public String getSystemUnifiedCFName(String unifiedCFName) {
        return unifiedCFName;
    }

    @Override
    public ReplicationHelper getReplicationHelper() {
        // This implementation always throws here, so callers cannot get a replication helper from
        // it.
        throw new UnsupportedOperationException("This Naming Manager does not support replication");
    }

    public void setLogger(IPelvibexLoggerFactory loggerFactory) throws PelvibexException {
        this.loggerFactory = loggerFactory;
        this.namingLogger = this.loggerFactory.getLogger("Pelvibex.FMQ.Services.NamingManager");
        this.serviceLogger = this.loggerFactory.getLogger("Pelvibex.FMQ.Services.FmqNamingManagerServices");
    }

    public void setTimerService(ITimerService timerService) {
        this.timerService = timerService;
    }

    @Override
    public void configure(IConfig conf) throws PelvibexException {
        checkServiced();
        // Any config that is not a NamingManagerConfig is rejected along with null.
        if (conf == null || !(conf instanceof NamingManagerConfig)) {
            throw new PelvibexException(NamingManagerImpl.class, "INVALID_CONFIG");
        }
        this.config = (NamingManagerConfig) conf;
    }

    /**
     * Throws if no logger factory has been set.
     */
    @Override
    public void checkServiced() throws PelvibexException {
        if (loggerFactory == null) {
            throw new PelvibexException(NamingManagerImpl.class, "NOT_SERVICED");
        }
    }

    /**
     * <CODE>create()</CODE>
     * Creates the Naming Manager database.
     */
    @Override
    public synchronized void create() throws PelvibexException {
        // create() does nothing when the manager is already created. It is allowed only from the
        // unknown or destroyed state.
        if (state == 6) {
            return;
        }
        if (state != -1 && state != 5) {
            throw new PelvibexException(NamingManagerImpl.class, "NOT_CREATABLE");
        }

        // The later steps log through the loggers set by setLogger, so these must be present
        // first.
        checkServiced();
        //read the configuration values from config
        readConfigValues();

        //load sql properties
        loadSQLProperties();

        //create database connection
        this.connection = createDBConnection();

        //initialize database
        if (config.getInitializeDB()) {
            // This needs both the connection and the loaded statements, so it must stay after
            // them.
            initializeDatabase();
        }
        // The state changes only after every step has succeeded, so a failed create() leaves the
        // manager creatable.
        state = 6;
    }

    /**
     * <CODE>start()</CODE>
     */
    @Override
    public synchronized void start() throws PelvibexException {
        if (state == 3) {
            return;
        }
        // Start is allowed from the created or stopped state. The stopped case is what lets
        // _onTimer resume after a reconnect.
        if (state != 6 && state != 0) {
            throw new PelvibexException(NamingManagerImpl.class, "NOT_STARTABLE");
        }
        state = 3;
    }

    /**
     * <CODE>stop()</CODE>
     */
    @Override
    public synchronized void stop() throws PelvibexException {
        if (state == 0) {
            return;
        }
        // Stop is allowed only from the started state.
        if (state != 3) {
            throw new PelvibexException(NamingManagerImpl.class, "NOT_STOPPABLE");
        }
        state = 0;
    }

    /**
     * <CODE>destroy()</CODE>
     */
    @Override
    public void destroy() {
        if (state == 5) {
            return;
        }
        // The state is set to destroyed before the connection is closed, so checkStarted rejects
        // new calls from this point on.
        state = 5;
        closeDBConnection();
        //unregister from timer
        unRegisterWithTimer();
    }

    /**
     * @throws PelvibexException if the naming manager is not started.
     */
    @Override
    public synchronized void checkStarted() throws PelvibexException {
        if (state != 3) {
            throw new PelvibexException(NamingManagerImpl.class, "NOT_STARTED");
        }
    }

    /**
     * Binds an object to the name specified. If the name is already bound
     * to an object, then a <code>PelvibexException</code> is thrown. Else
     * the object is bound.
     *
     * @param name      Name to which the object needs to be bound.
     * @param object    Object which needs to be bound to the corresponding
     *                  JNDI name,
     * @param replicate <b>true</b>, if the binding is stored in the database,
     *                  else it is kept locally.
     *
     * @return true if the binding is successful.
     */
    @Override
    public boolean bind(String name, Object object, boolean replicate) throws PelvibexException {
        // A name bound in either store is rejected, whichever store the new binding would go to.
        boolean isBound = isBound(name);
        if (!isBound) {
            // replicate true stores the binding in the database; false keeps it only in this
            // instance's memory.
            if (replicate)
                return bind(name, object);
            else
                return bindLocal(name, object);
        } else {
            throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR", "NamingManagerImpl.bind.toBeFilled3");
        }

    }

    /**
     * @param name name to check
     *
     * @return true if the name is bound in the database or locally.
     */
    public boolean isBound(String name) throws PelvibexException {
        // The database is consulted first and local bindings second, both with the name in upper
        // case. Either match counts as bound.
        Object metaData = lookupObjectFromDatabase(name.toUpperCase());
        if (metaData == null)
            metaData = objects.get(name.toUpperCase());
        return (metaData != null);
    }

    @Override
    public boolean rebind(String name, Object object, boolean replicate) throws PelvibexException {
        boolean isBound = isBound(name);
        if (isBound) {
            // The existing binding is removed first, so the isBound check inside bind passes.
            destroy(name);
        }
        return bind(name, object, replicate);
    }

    /**
     * Binds an object to the name specified by storing it in the database.
     * If storing fails, then a <code>PelvibexException</code> is thrown.
     *
     * @param name   Name to which the object needs to be bound.
     * @param object Object which needs to be bound to the corresponding
     *               JNDI name.
     *
     * @return true if the binding is successful.
     */
    @Override
    public boolean bind(String name, Object object)
            throws PelvibexException {
        checkStarted();
        if (name == null || object == null) {
            throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR",
                    "NamingManagerImpl.bind.toBeFilled0", name, object);
        }
        try {
            addObjectToDatabase(name, object);
        } catch (PelvibexException exep) {
            serviceLogger.error(NamingManagerImpl.class, "Objectalreadyexists", exep.getMessage());
            serviceLogger.debug(exep);
            // Every failure to store, including a lost connection, reaches the caller as
            // ADMINISTERED_OBJECT_ALREADY_EXIST. The underlying cause is only logged.
            throw new PelvibexException(NamingManagerImpl.class, "ADMINISTERED_OBJECT_ALREADY_EXIST", "ObjectAlready Exist");
        }
        return true;
    }

    /**
     * Destroys an object which is bound to the corresponding JNDI name.
     *
     * @param name Name of the object which is to be destroyed.
     *
     * @return true if the object is destroyed; a <code>PelvibexException</code>
     * is thrown if it could not be removed from the database.
     */
    @Override
    public boolean destroy(String name) throws PelvibexException {
        checkStarted();
        if (name == null) {
            throw new PelvibexException(NamingManagerImpl.class, "ADMINISTERED_OBJECT_NULL",
                    "NamingManagerImpl.destroy.toBeFilled7");
        }
        // A local binding is removed in place of any database row. The database row is deleted
        // only when nothing was removed locally.
        Object obj = objects.remove(name.toUpperCase());
        if (obj == null) {
            try {
                removeObjectFromDatabase(name.toUpperCase());
            } catch (PelvibexException excep) {
                throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR", "Destroy.call.Non-exist", excep);
            }
        }
        return true;
    }

    /**
     * Provides a collection of all elements of the named objects.
     *
     * @return Enumeration of all the objects that are bound to the
     * JNDI naming service.
     */
    @Override
    public Enumeration elements() throws PelvibexException {
        checkStarted();
        Enumeration dbMetaData = loadAllFromDatabase();
        Enumeration rmiMetaData = objects.elements();

        return NamingManagerUtil.elements(dbMetaData, rmiMetaData);
    }

    /**
     * Provides a collection of all elements of the specified type, of named
     * objects.
     *
     * @param objectType Type of the objects that the clients are looking
     *                   for.
     *
     * @return Enumeration containing all the objects of a particular type
     * specified.
     */
    @Override
    public Enumeration elements(byte objectType) throws PelvibexException {
        checkStarted();
        Enumeration metaData = elements();
        return NamingManagerUtil.elements(metaData, objectType);
    }

    /**
     * Looks up a JMS object with a particular name, in the naming service.
     *
     * @param name ID of the JMS object to be looked up.
     */
    @Override
    public Object lookup(String name) throws PelvibexException {
        checkStarted();
        if (name == null) {
            throw new PelvibexException(NamingManagerImpl.class, "ADMINISTERED_OBJECT_NULL", "Null object");
        }
        // A database binding takes precedence over a local one with the same name. An unbound name
        // returns null rather than throwing.
        Object metaData = lookupObjectFromDatabase(name.toUpperCase());
        if (metaData == null) {
            metaData = objects.get(name.toUpperCase());
            if (metaData == null) {
                serviceLogger.info(NamingManagerImpl.class, "NamingManagerImpl.lookup.toBeFilled02", name);
                return null;
            } else {
                return metaData;
            }
        } else {
            return metaData;
        }
    }

    /**
     * <CODE>_onTimer()</CODE> is the callback method called when reconnect
     * timer gets times out.
     */
    @Override
    public long _onTimer() {
        namingLogger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl._onTimer.toBeFilled16");
        //check if database is available
        boolean isDBUp = isDatabaseUp();
        namingLogger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl._onTimer.toBeFilled17", Boolean.valueOf(isDBUp));
        if (isDBUp) {
            try {
                // _onTimer takes this lock first and then the instance monitor, because start() is
                // synchronized. Code that needs both must take them in the same order, or threads
                // can deadlock.
                synchronized (this.lock) {
                    //we have to reopen the connection
                    closeDBConnection();
                    this.connection = createDBConnection();
                    namingLogger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl._onTimer.toBeFilled18");
                    //be ready to serve
                    start();
                }
            } catch (PelvibexException exp) {
                namingLogger.error(NamingManagerImpl.class, "error.NamingManagerImpl._onTimer.toBeFilled19", exp.getMessage());
                namingLogger.debug(exp);
                //we couldn't do it - lets wait for some time and try again
                return this.reconnectInterval;
            }

            //all done - unregister from timer
            namingLogger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl._onTimer.toBeFilled20");
            // Clearing the flag and token lets the next reconnect() register a new timer, since
            // registerWithTimer returns early while timerRegistered is true. Returning -1 ends the
            // retries, while returning reconnectInterval schedules another attempt.
            timerRegistered = false;
            timerToken = null;
            return -1L;
        }

        //database is not available - wait for specified interval and try again
        return this.reconnectInterval;
    }

    /**
     * This method deserializes the byte array of meta information converting into an
     * appropriate MetaData instance based on the type.
     *
     * @param data byte array of serialized meta data
     *
     * @return Instance of meta data.
     */
    private JMSMetaData deserializeMetaData(byte[] data) {
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(bin);
            // The first byte is the type code written by addObjectToDatabase, and it must be read
            // before fromStream. Codes not listed here, such as 105 to 107, give null instead of
            // an exception.
            byte type = din.readByte();
            JMSMetaData metaData;
            switch (type) {
                case IPelvibexConstants.NAMED_TOPIC:
                    metaData = new TopicMetaData();
                    break;
                case IPelvibexConstants.NAMED_QUEUE:
                    metaData = new QueueMetaData();
                    break;
                case IPelvibexConstants.NAMED_TOPIC_CONNECTION_FACTORY:
                    metaData = new TopicConnectionFactoryMetaData();
                    break;
                case IPelvibexConstants.NAMED_QUEUE_CONNECTION_FACTORY:
                    metaData = new QueueConnectionFactoryMetaData();
                    break;
                case IPelvibexConstants.NAMED_ADMIN_CONNECTION_FACTORY:
                    metaData = new AdminConnectionFactoryMetaData();
                    break;
                case IPelvibexConstants.NAMED_COMMON_CONNECTION_FACTORY:
                    metaData = new UnifiedConnectionFactoryMetaData();
                    break;
                case IPelvibexConstants.NAMED_XA_QUEUE_CONNECTION_FACTORY:
                    metaData = new XAQueueConnectionFactoryMetaData();
                    break;
                case IPelvibexConstants.NAMED_XA_TOPIC_CONNECTION_FACTORY:
                    metaData = new XATopicConnectionFactoryMetaData();
                    break;
                case IPelvibexConstants.NAMED_XA_COMMON_CONNECTION_FACTORY:
                    metaData = new UnifiedXAConnectionFactoryMetaData();
                    break;
                default:
                    namingLogger.error(NamingManagerImpl.class, "error.NamingManagerImpl.getMetaData.toBeFilled1");
                    return null;
            }
            metaData.fromStream(din);
            return metaData;
        } catch (IOException ex) {
            namingLogger.error(NamingManagerImpl.class, "error.NamingManagerImpl.getMetaData.toBeFilled0", ex.getMessage());
            namingLogger.debug(ex);
            return null;
        }
    }

    /**
     * This method checks if the database is up and running by checking if it is
     * possible to successfully execute any query on the database within specified
     * <code>connectionTimeout</code>.
     *
     * @return true if database is up and running, else it returns <b>false</b>.
     */
    private boolean isDatabaseUp() {
        Connection con = null;
        PreparedStatement stmt = null;
        String sql = (String) sqlProperties.get(this.connectivityQueryKey);
        try {
            //get a connection within the connection timeout
            con = ConnectionHelper.openConnection(this.url, this.username, this.password, connectionTimeout);

            stmt = con.prepareStatement(sql);
            stmt.executeQuery();
            namingLogger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl.isDatabaseUp.toBeFilled9");
            return true;
        } catch (SQLException ex) {
            namingLogger.error(NamingManagerImpl.class, "error.NamingManagerImpl.isDatabaseUp.toBeFilled10", sql, ex.getMessage());
            namingLogger.debug(ex);
            return false;
        } catch (ResourceExhaustedException resExcep) {
            namingLogger.error(NamingManagerImpl.class, "error.NamingManagerImpl.isDatabaseUp.toBeFilled10", sql, resExcep.getMessage());
            namingLogger.debug(resExcep);
            return false;
        } finally {
            closeStatement(stmt);
            try {
                // Failures to close are logged at debug level only, so they cannot change the
                // probe result.
                ConnectionHelper.closeConnection(con, this.connectionTimeout);
            } catch (SQLException expS) {
                namingLogger.debug(expS);
            } catch (ResourceExhaustedException resExcep) {
                namingLogger.debug(resExcep);
            }
        }
    }

    /**
     * Binds an object locally, in memory only.
     *
     * @param name   name to bind to
     * @param object object to bind
     *
     * @return true if the object was bound.
     */
    private boolean bindLocal(String name, Object object) throws PelvibexException {
        serviceLogger.trace(NamingManagerImpl.class, "NamingManagerImpl.bind.toBeFilled02", name, object);

        if (name == null || object == null) {
            throw new PelvibexException(NamingManagerImpl.class, "INVALID_ARGUMENTS_ERROR");
        }
        // Local keys are stored in upper case to match the upper-case lookups in isBound and
        // lookup.
        String name_u = name.toUpperCase();
        if (objects.contains(name_u)) {
            throw new PelvibexException(NamingManagerImpl.class, "ADMINISTERED_OBJECT_ALREADY_EXIST");
        }

        //add name and the metadata object to the hashtable
        objects.put(name_u, object);
        //all done.
        return true;
    }

    /**
     * @return all named objects stored in the database.
     */
    private Enumeration loadAllFromDatabase() throws PelvibexException {
        Vector vector = new Vector();
        String query = sqlProperties.getProperty(loadAllKey);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = this.connection.prepareStatement(query);
            rs = stmt.executeQuery();
            JMSMetaData metaData;
            while (rs.next()) {
                // A row that cannot be deserialized is skipped, so one bad row does not make the
                // whole listing fail.
                if((metaData = deserializeMetaData(rs.getBytes(1)))!=null)
                    vector.addElement(metaData);
            }
        } catch (SQLException sqle) {
            //check database connection on error
            if (checkDBConnection(sqle)) {
                //reconnect only if enabled
                if (enableReconnect) {
                    // The manager is stopped and a reconnect is scheduled only for a lost
                    // connection with reconnect enabled. The exception is still thrown, so the
                    // current call fails either way.
                    reconnect();
                }
                throw new PelvibexException(NamingManagerImpl.class, "SQL_EXCEPTION",
                        "NamingManagerImpl._elements.toBeFilled6", sqle);
            }
            // Other SQL errors leave the state and the connection as they are.
            throw new PelvibexException(NamingManagerImpl.class, "SQL_EXCEPTION",
                    "NamingManagerImpl._elements.toBeFilled7", sqle);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
        }
        return vector.elements();
    }

    /**
     * Serializes the meta data and stores it in the database under the bound name in upper case.
     *
     * @param boundName the name the meta data is bound to
     * @param metaData the <code>JMSMetaData</code> to store
     */
    private void addObjectToDatabase(String boundName, Object metaData) throws PelvibexException {
        String query = sqlProperties.getProperty(addObjectKey);
        // The row key is the bound name in upper case, the key isBound, lookup and destroy use.
        String name = boundName.toUpperCase();

        PreparedStatement stmt = null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            // The type byte comes first so deserializeMetaData can pick the class before reading
            // the rest of the stream.
            dout.writeByte(((JMSMetaData) metaData).getType());
            ((JMSMetaData) metaData).toStream(dout , IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
            byte[] data = bout.toByteArray();

            stmt = this.connection.prepareStatement(query);

            // The ADD_NAMED_OBJECT statement must take the name as parameter 1 and the serialized
            // data as parameter 2.
            stmt.setString(1, name);
            stmt.setBytes(2, data);

            stmt.executeUpdate();
            bout.close();
            dout.close();
        } catch (SQLException sqle) {
            //check database connection on error
            if (checkDBConnection(sqle)) {
                //reconnect only if enabled
                if (enableReconnect) {
                    reconnect();
                }
                throw new PelvibexException(NamingManagerImpl.class, "SQL_EXCEPTION",
                        "NamingManagerImpl.addObjectToDatabase.toBeFilled10", metaData, sqle);
            }
            throw new PelvibexException(NamingManagerImpl.class, "SQL_EXCEPTION",
                    "NamingManagerImpl.addObjectToDatabase.toBeFilled11", metaData, sqle);
        } catch (IOException e) {
            throw new PelvibexException(NamingManagerImpl.class, "SQL_EXCEPTION",
                    "NamingManagerImpl.addObjectToDatabase.toBeFilled12", metaData, e);
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * @param name name of the object to remove from the database
     */
    private void removeObjectFromDatabase(String name) throws PelvibexException {
        String query = sqlProperties.getProperty(removeObjectKey);

        PreparedStatement stmt = null;
        try {
            stmt = this.connection.prepareStatement(query);
            stmt.setString(1, name.toUpperCase());
            stmt.executeUpdate();
        } catch (SQLException sqle) {
            //check database connection on error
            if (checkDBConnection(sqle)) {
                //reconnect only if enabled
                if (enableReconnect) {
                    reconnect();
                }
                throw new PelvibexException(NamingManagerImpl.class, "SQL_EXCEPTION",
                        "NamingManagerImpl.removeObjectFromDatabase.toBeFilled13", name, sqle);
            }
            throw new PelvibexException(NamingManagerImpl.class, "SQL_EXCEPTION",
                    "NamingManagerImpl.removeObjectFromDatabase.toBeFilled14", name, sqle);
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * @param name name of the object to look up
     *
     * @return the stored meta data, or null if none is stored.
     */
    private Object lookupObjectFromDatabase(String name) throws PelvibexException {
        String query = sqlProperties.getProperty(lookupObjectKey);
        byte[] data = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = this.connection.prepareStatement(query);
            // Keys are always upper case here, so lookups ignore case however the caller spelled
            // the name.
            stmt.setString(1, name.toUpperCase());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Only the first matching row is read. No row, or a null column, means not bound.
                data = rs.getBytes(1);
            }
            if (data == null) {
                return null;
            }
            return deserializeMetaData(data);
        } catch (SQLException sqle) {
            //check database connection on error
            if (checkDBConnection(sqle)) {
                //reconnect only if enabled
                if (enableReconnect) {
                    reconnect();
                }
                throw new PelvibexException(NamingManagerImpl.class, "SQL_EXCEPTION",
                        "NamingManagerImpl.lookupObjectFromDatabase.toBeFilled15", name, sqle);
            }
            throw new PelvibexException(NamingManagerImpl.class, "SQL_EXCEPTION",
                    "NamingManagerImpl.lookupObjectFromDatabase.toBeFilled16", name, sqle);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
        }
    }

    /**
     * This method checks if the specified statement, identified by <code>key</code>,
     * can be executed.
     *
     * @param key property name of statement whose execution is to be checked.
     *
     */
    private boolean canExecuteStatement(String key) {
        String sql = sqlProperties.getProperty(key);
        PreparedStatement stmt = null;
        try {
            //return true if no exception is thrown
            stmt = this.connection.prepareStatement(sql);
            // Any SQLException counts as "cannot execute"; the cause is discarded.
            stmt.executeQuery();
            return true;
        } catch (SQLException ex) {
            return false;
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * This method initializes the underlying database, that is, it creates all
     * necessary tables in the database.
     */
    private void initializeDatabase() throws PelvibexException {
        String query = sqlProperties.getProperty(createTableKey);
        PreparedStatement stmt = null;
        try {
            stmt = this.connection.prepareStatement(query);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            //table might already be created so lets check if we can
            //execute load_all statement
            if (!canExecuteStatement(this.loadAllKey)) {
                throw new PelvibexException(NamingManagerImpl.class, "SQL_EXCEPTION",
                        "ERROR_EXECUTING_INITIALIZE_DATABASE", ex);
            }
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * Loads the SQL statements from the configured statement file.
     */
    private void loadSQLProperties() throws PelvibexException {
        File file = null;
        FileInputStream fin = null;

        String fileName = config.getSQLStatementFile();
        try {
            //load properties
            file = new File(System.getProperty("FMQ_CONFIG_PATH") + File.separator + fileName);
            fin = new FileInputStream(file);
            sqlProperties = new Properties();
            sqlProperties.load(fin);
        } catch (IOException exp) {
            serviceLogger.error(NamingManagerImpl.class, "NamingManagerImpl.loadSQLProperties.toBeFilled17", fileName, exp.getMessage());
            serviceLogger.debug(exp);
            throw new PelvibexException(NamingManagerImpl.class, "FILE_ACCESS_ERROR",
                    "NamingManagerImpl.loadSQLProperties.toBeFilled17", fileName, exp);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    serviceLogger.debug(e);
                }
            }
        }
    }

    /**
     * This method reads all configuration required by the NamingManagerImpl from
     * the configuration NamingManagerConfig instance.
     */
    private void readConfigValues() throws PelvibexException {
        this.connectionTimeout = config.getDatabaseConnectionTimeout();
        this.reconnectInterval = config.getReconnectTimeInterval();
        this.enableReconnect = config.isEnableReconnect();
        this.driverClassName = config.getDatabaseDriver();
        this.url = config.getUrl();
        this.username = config.getUsername();
        this.password = config.getPassword();
        connectionLostMessage = config.getConnectionLostErrorMessage();
    }

    /**
     * This method creates a connection to the database specified by
     * <code>driverClassName</code> and <code>url</code>.
     * <p/>
     * <b>Note:</b> The configuration values are read in <code>readConfigValues</code>,
     * so this method must be invoked after it.
     *
     * @return The Connection created to the database.
     *
     * @throws PelvibexException if <code>driverClassName</code> or
     *                          <code>url</code> are null,
     *                          or if there is error in creating the connection.
     */
    private Connection createDBConnection() throws PelvibexException {
        //check if driver name is read

        if (this.driverClassName == null) {
            throw new PelvibexException(NamingManagerImpl.class, "NAMING_MANAGER_NOT_STARTED_ERROR",
                    "NamingManagerImpl.createDBConnection.toBeFilled18");
        }

        if (this.url == null) {
            throw new PelvibexException(NamingManagerImpl.class, "NAMING_MANAGER_NOT_STARTED_ERROR",
                    "NamingManagerImpl.createDBConnection.toBeFilled19");
        }

        //make sure driver is loaded
        Throwable excep = null;
        try {
            // Loading and instantiating the class lets a JDBC driver register itself with
            // DriverManager before the connection is opened.
            Class.forName(this.driverClassName).newInstance();
        } catch (IllegalAccessException | ClassNotFoundException | InstantiationException ex) {
            excep = ex;
        }

        if (excep != null) {
            serviceLogger.error(NamingManagerImpl.class, "NamingManagerImpl.createDBConnection.toBeFilled22", excep.getMessage());
            serviceLogger.debug(excep);
            throw new PelvibexException(NamingManagerImpl.class, "NAMING_MANAGER_NOT_STARTED_ERROR",
                    "NamingManagerImpl.createDBConnection.toBeFilled20", excep);
        }

        //make a connection to the database
        try {
            Connection result = ConnectionHelper.openConnection(this.url, this.username, this.password, this.connectionTimeout);
            // A null connection from the helper is treated as a failure to open the connection.
            if (result == null) {
                namingLogger.error(NamingManagerImpl.class, "Unable_To_Open_The_Connection_With_Database_Database_URL" + url);
                throw new PelvibexException(NamingManagerImpl.class, "NAMING_MANAGER_NOT_STARTED_ERROR",
                        "NamingManagerImpl.createDBConnection.toBeFilled21");
            }
            // With auto-commit on, each insert or delete is committed on its own, and nothing in
            // this class issues a commit.
            result.setAutoCommit(true);
            return result;
        } catch (SQLException sqlExcep) {
            serviceLogger.error(NamingManagerImpl.class, "SQL_Exception_occured", sqlExcep.getMessage());
            serviceLogger.debug(sqlExcep);

            throw new PelvibexException(NamingManagerImpl.class, "SQL_EXCEPTION", sqlExcep);
        }
    }

    /**
     * This method closes the database connection.
     */
    private void closeDBConnection() {
        try {
            //no connection opened
            if (connection == null) {
                return;
            }

            //close the connection to the database
            boolean closed = ConnectionHelper.closeConnection(this.connection, this.connectionTimeout);
            // A close that does not complete is only logged, so destroy never fails on it.
            if (!closed) {
                namingLogger.info(NamingManagerImpl.class, "error.NamingManagerImpl.closeDBConnection.toBeFilled4", new Integer(this.connectionTimeout));
            }
        } catch (SQLException sqle) {
            namingLogger.debug(NamingManagerImpl.class, "error.NamingManagerImpl.closeDBConnection.toBeFilled5", sqle);
        } catch (ResourceExhaustedException resExcep) {
            namingLogger.debug(NamingManagerImpl.class, "error.NamingManagerImpl.closeDBConnection.toBeFilled5", resExcep);
        }
    }

    /**
     * @param ps statement to close, may be null
     */
    private void closeStatement(PreparedStatement ps) {
        try {
            if (ps == null) {
                return;
            }
            ps.close();
        } catch (SQLException ex) {
            namingLogger.debug(ex);
        }
    }

    /**
     * @param rs result set to close, may be null
     */
    private void closeResultSet(ResultSet rs) {
        try {
            if (rs == null) {
                return;
            }
            rs.close();
        } catch (SQLException ex) {
            namingLogger.debug(ex);
        }
    }

    /**
     * This method checks if exception thrown by the underlying database is
     * due to database connection being lost.
     */
    private boolean isConnectionLostError(SQLException sqle) {
        String state = sqle.getSQLState();
        if (state == null) {
            // An exception without an SQL state counts as a lost connection only when no
            // connection-lost state is configured. With a configured state, a null state is never
            // treated as a loss.
            return connectionLostMessage == null;
        }
        // The configured state is compared ignoring case. It is read from a static field, so the
        // value set by the last instance to run readConfigValues applies to every instance.
        return state.equalsIgnoreCase(connectionLostMessage);
    }

    /**
     * This method tries to execute some simple query on the underlying database to
     * find out if the connection is still alive.
     *
     * @param con the <code>Connection</code> whose status is to be checked.
     * @return true if the connection is still alive.
     *         This method return false if the <CODE>con</CODE> is <b>null</b>
     *         or if is not possible to execute any query on the database
     *         using the connection.
     */
    private boolean isConnectionAlive(Connection con) {
        // A null connection is reported as not alive without running the probe query.
        if (con == null) {
            return false;
        }

        PreparedStatement stmt = null;
        String sql = (String) sqlProperties.get(this.connectivityQueryKey);

        try {
            stmt = con.prepareStatement(sql);
            stmt.executeQuery();
            return true;
        } catch (SQLException ex) {
            namingLogger.debug(ex);
            return false;
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * This method checks if the specified <code>SQLException</code> is due to
     * lost connectivity to the underlying database and if Naming manager should
     * attempt reconnecting to the database.
     * <p/>
     * It returns true if the connection is not alive or if the <code>sqle</code>
     * is due to lost connectivity with the underlying database.
     * <p/>
     * This method tries to execute some simple query on database and returns false
     * if the connection is alive.
     *
     * @param sqle SQLException to be checked for the connectivity.
     */
    private boolean checkDBConnection(SQLException sqle) {
        //first check if it is the error which suggests
        //that connection is already lost
        if (isConnectionLostError(sqle)) {
            namingLogger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl.checkDBConnection.toBeFilled9");
            return true;
        }

        //check the status of the connection under the lock
        synchronized (this.lock) {
            // This check holds the same lock that _onTimer holds while it replaces the connection,
            // so the probe never runs against a reference that is being swapped.
            if (isConnectionAlive(this.connection)) {
                namingLogger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl.checkDBConnection.toBeFilled7");
                return false;
            }
            namingLogger.error(NamingManagerImpl.class, "error.NamingManagerImpl.checkDBConnection.toBeFilled8");
            // A dead connection, like a lost-connection state, makes callers stop the manager and
            // schedule a reconnect when reconnect is enabled. A live connection means the error is
            // reported as an ordinary SQL failure.
            return true;
        }
    }

    /**
     * Stops the naming manager and schedules reconnect attempts.
     */
    private void reconnect() throws PelvibexException {
        namingLogger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl.reconnect.toBeFilled11");
        // stop() must come before registerWithTimer. Until _onTimer calls start(), checkStarted
        // rejects every public operation. stop() returns quietly when the manager is already
        // stopped, so repeated failures only re-enter registerWithTimer.
        stop();
        registerWithTimer();
    }

    /**
     * Registers with the timer so that reconnection is retried periodically.
     */
    private synchronized void registerWithTimer() {
        // Several failing operations can each call reconnect. This guard keeps the manager to a
        // single pending reconnect timer.
        if (this.timerRegistered) {
            namingLogger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl.registerWithTimer.toBeFilled12");
            return;
        }

        //re-aquire the timer
        this.timer = this.timerService.getTimer();
        //we need to register with timer so that we can reconnect
        try {
            // The first attempt runs after reconnectInterval. After that, the value returned by
            // _onTimer decides whether and when it runs again.
            timerToken = this.timer._registerTimer(this.reconnectInterval, this);
            this.timerRegistered = true;
            namingLogger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl.registerWithTimer.toBeFilled13", new Long(this.reconnectInterval));
        } catch (PelvibexException ex) {
            namingLogger.error(NamingManagerImpl.class, "error.NamingManagerImpl.registerWithTimer.toBeFilled14", new Long(this.reconnectInterval), ex.getMessage());
            namingLogger.debug(ex);
        }
    }

    /**
     * Cancels the reconnect timer registration, if any.
     */
    private synchronized void unRegisterWithTimer() {
        if (this.timer == null) {
            return;
        }

        if (this.timerToken != null) {
            this.timer._cancelTimer(this.timerToken);
            this.timerToken = null;
            this.timerRegistered = false;
        }

        if (this.timer.allTimersUnregistered()) { //to cancel only when all timers are un-registered
            this.timer.cancel();
        }
        // Dropping the reference makes the next registerWithTimer get a timer from timerService
        // again instead of reusing one that may have been cancelled.
        this.timer = null;
        namingLogger.trace(NamingManagerImpl.class, "trace.NamingManagerImpl.unRegisterWithTimer.toBeFilled15");
    }

}
