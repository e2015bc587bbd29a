package pelvibex.jms.nm.rdbms.config;

import pelvibex.jms.config.Config;

/**
 * Instance of this class holds all the configuration parameters of naming manager like
   database driver, user name, password etc.
 */
public class NamingManagerConfig extends Config
{
    /**
     * These are the values a new instance starts with until a setter changes them: an in-process
     * HSQLDB url, driver and user, reconnect enabled, and DB initialization on.
     */
    private String sqlStatementFile     =      "";
    private String connectionLostErrorMessage   =       "DB_CONNECTION_LOST";
    /**
     * Default is 10000. The setter keeps any value, zero or negative included, so range rules
     * belong to the code that reads it.
     */
    private long reconnectTimeInterval = 10000L;
    private boolean enableReconnect = true;
    private String url = "jdbc:hsqldb:eventsdb";
    private  String username = "sa";
    private String password = "";
    private String databaseDriver = "org.hsqldb.jdbcDriver";
    /**
     * Also defaults to 10000, but it is an int while the reconnect interval is a long.
     */
    private int databaseConnectionTimeout = 10000;
    private boolean initializeDB = true;

    /**
     * Get the url of the DB
     * @return String Url of the DB
     * @see    #setUrl(String) setURL
     */
    public String getUrl()
    {
        return url;
    }
    /**
     * Get the password to connect to the DB
     * @return String Password of the DB
     * @see    #setPassword(String) setPassword
     */
    public String getPassword()
    {
        return password;
    }
    /**
     * Get the user name to connect to the DB.
     * @return String Username of the DB
     * @see    #setUsername(String) setusername
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * Get the Database driver that connects to the database
     * @return String the database driver that connects to the database
     * @see    #setDatabaseDriver(String) setDatabaseDriver
     */
    public String getDatabaseDriver()
    {
        return databaseDriver;
    }

    /**
     * Get the XML file containing all the SQL statements
     * @return String name of the XML file containing all the SQL statements
     * @see    #setSQLStatementFile(String) setSQLStatementFile
     */
    public String getSQLStatementFile()
    {
        return sqlStatementFile;
    }
    /**
     * Get the error message returned when the DB connection is lost
     * @return String Error message when the DB connection is lost
     * @see    #setConnectionLostErrorMessage(String) setConnectionLostErrorMessage
     */
    public String getConnectionLostErrorMessage()
    {
        return connectionLostErrorMessage;
    }

    /**
     * Get the time interval between two successive DB reconnect attemps
     * @return long  Time interval between two successive DB reconnect attemps
     * @see    #setReconnectTimeInterval(long) setReconnectTimeInterval
     */
    public long getReconnectTimeInterval()
    {
        return reconnectTimeInterval;
    }

    /**
     * Get a boolean value specifying whether to reconnect DB on connection loss
     * @return boolean if the reconnect to the database is to be enabled
     * @see    #setEnableReconnect(boolean) setEnableReconnect
     */
    public boolean getEnableReconnect()
    {
        // Reads the same field as isEnableReconnect, so the two getters always agree.
        return enableReconnect;
    }

    /**
     * Returns whether enable reconnect is set.
     * To be used mainly in property sheet.
     */
     public boolean isEnableReconnect()
    {
        // Bean-style accessor for the same flag; changing one getter without the other would split
        // the property sheet from the config.
        return enableReconnect;
    }    

    /**
     * Get Database connection timeout
     * @return int  Database connection timeout
     * @see    #setDatabaseConnectionTimeout(int) setDatabaseConnectionTimeout
     */
    public int getDatabaseConnectionTimeout()
    {
        return databaseConnectionTimeout;
    }

    /**
     * Get the initializeDB flag.
     * @return initializeDB flag, true if set, false otherwise.
     * @see #setInitializeDB(boolean) 
     */
    public boolean getInitializeDB(){
        // Only a get-form accessor exists for this flag.
        return initializeDB;
    }
    /**
     * Set the Url of the DB
     * @param url Url of the DB
     * @see   #getUrl
     */
    public void setUrl(String url)
    {
        // Like every setter here, the value is stored as given, null included; nothing in this
        // class validates it.
        this.url = url;
    }
    /**
     * Set the password of the DB
     * @param password Password of the DB
     * @see   #getPassword
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Set the user name to connect to the DB
     * @param username user name to connect to the DB
     * @see   #getUsername
     */
    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * Set the JDBC driver to connect to the database
     * @param databaseDriver JDBC driver to connect to the database
     * @see #getDatabaseDriver
     */
    public void setDatabaseDriver(String databaseDriver)
    {
        this.databaseDriver = databaseDriver;
    }

    /**
     * Set the file containg all the SQL statements
     * @param sqlStatementFile File containg all the SQL statements
     * @see  #getSQLStatementFile
     */
    public void setSQLStatementFile(String sqlStatementFile)
    {
        this.sqlStatementFile = sqlStatementFile;
    }

    /**
     * Set the error message returned when the DB connection is lost
     * @param connectionLostErrorMessage  Error message returned when the DB connection is lost
     * @see  #getConnectionLostErrorMessage
     */
    public void setConnectionLostErrorMessage(String connectionLostErrorMessage)
    {
        this.connectionLostErrorMessage = connectionLostErrorMessage;
    }

    /**
     * Set the time interval between two successive DB reconnect attemps
     *@param reconnectTimeInterval Time interval between two successive DB reconnect attemps
     *@see #getReconnectTimeInterval
     */
    public void setReconnectTimeInterval(long reconnectTimeInterval)
    {
        // No unit or range is enforced here; the stored value is passed on as set.
        this.reconnectTimeInterval = reconnectTimeInterval;
    }

    /**
     * Set the boolean value specifying whether to reconnect DB on connection loss
     * @param enableReconnect  If a reconnect is to be made
     * @see #getEnableReconnect
     */
    public void setEnableReconnect(boolean enableReconnect)
    {
        this.enableReconnect = enableReconnect;
    }

    /**
     * Set the database connection timeout
     * @param databaseConnectionTimeout  Database connection timeout
     * @see #getDatabaseConnectionTimeout
     */
    public void setDatabaseConnectionTimeout(int databaseConnectionTimeout)
    {
        this.databaseConnectionTimeout = databaseConnectionTimeout;
    }    

    /**
     * Set the flag to specify whether to perform DB schema initailization or not
     */
    public void setInitializeDB(boolean val){
        // Controls only the flag; whether initialization happens is up to the code that reads it.
        this.initializeDB = val;
    }
    
}
