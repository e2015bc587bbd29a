// Stand-in for the settings of the MQ server's point-to-point service manager (the server is not
// in this project): what its connections report in their property table.
package pelvibex.jms.ex.ptp.config;

import pelvibex.jms.config.Config;

/**
 * Settings of ExPTPServiceManager: PingEnabled and PingTimeoutInterval become PING_ENABLED and
 * PING_TIMEOUT_INTERVAL of the connection properties; ServerName is the server id of the
 * connection metadata; AllowDurableConnections and EnableAutoRevalidation (default false, as in
 * DefaultServerConfiguration) are the server's consent to client-side persistence and automatic
 * reconnect, reported under the same names.
 */
public class ExPTPServiceConfig extends Config
{
    private boolean m_pingEnabled = false;
    private long m_pingTimeoutInterval = 60000;
    private String m_serverName = "PelvibexMQ";
    private boolean m_allowDurableConnections = false;
    private boolean m_enableAutoRevalidation = false;

    public boolean getPingEnabled()
    {
        return m_pingEnabled;
    }

    public void setPingEnabled(boolean pingEnabled)
    {
        m_pingEnabled = pingEnabled;
    }

    public long getPingTimeoutInterval()
    {
        return m_pingTimeoutInterval;
    }

    public void setPingTimeoutInterval(long pingTimeoutInterval)
    {
        m_pingTimeoutInterval = pingTimeoutInterval;
    }

    public String getServerName()
    {
        return m_serverName;
    }

    public void setServerName(String serverName)
    {
        m_serverName = serverName;
    }

    public boolean getAllowDurableConnections()
    {
        return m_allowDurableConnections;
    }

    public void setAllowDurableConnections(boolean allowDurableConnections)
    {
        m_allowDurableConnections = allowDurableConnections;
    }

    public boolean getEnableAutoRevalidation()
    {
        return m_enableAutoRevalidation;
    }

    public void setEnableAutoRevalidation(boolean enableAutoRevalidation)
    {
        m_enableAutoRevalidation = enableAutoRevalidation;
    }
}
