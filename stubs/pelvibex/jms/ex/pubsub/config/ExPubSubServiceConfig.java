// Stand-in for the settings of the MQ server's publish/subscribe service manager (the server is
// not in this project): what its connections report in their property table.
package pelvibex.jms.ex.pubsub.config;

import pelvibex.jms.config.Config;

/**
 * Settings of ExPubSubServiceManager: PingEnabled and PingTimeoutInterval become PING_ENABLED and
 * PING_TIMEOUT_INTERVAL of the connection properties; ServerName is the server id of the
 * connection metadata; UsePelvibexCbr (DefaultServerConfiguration.USE_PELVIBEX_CBR, default false)
 * turns content-based routing on.
 */
public class ExPubSubServiceConfig extends Config
{
    private boolean m_pingEnabled = false;
    private long m_pingTimeoutInterval = 60000;
    private String m_serverName = "PelvibexMQ";
    private boolean m_usePelvibexCbr = false;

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

    public boolean getUsePelvibexCbr()
    {
        return m_usePelvibexCbr;
    }

    public void setUsePelvibexCbr(boolean usePelvibexCbr)
    {
        m_usePelvibexCbr = usePelvibexCbr;
    }
}
