package pelvibex.jms.rdbms.def.config;

import pelvibex.jms.config.Config;

/**
 * Configuration of DBManagerImpl: the JDBC driver class, the database URL and the account. The
 * URL has no default and must be set.
 */
public class DBManagerConfig extends Config
{
    private String m_databaseDriver = "org.hsqldb.jdbcDriver";
    private String m_url;
    private String m_username = "sa";
    private String m_password = "";

    public DBManagerConfig()
    {
    }

    public String getDatabaseDriver()
    {
        return m_databaseDriver;
    }

    public void setDatabaseDriver(String databaseDriver)
    {
        m_databaseDriver = databaseDriver;
    }

    public String getUrl()
    {
        return m_url;
    }

    public void setUrl(String url)
    {
        m_url = url;
    }

    public String getUsername()
    {
        return m_username;
    }

    public void setUsername(String username)
    {
        m_username = username;
    }

    public String getPassword()
    {
        return m_password;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }
}
