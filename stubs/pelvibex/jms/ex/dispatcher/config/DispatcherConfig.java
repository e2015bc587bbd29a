// Stand-in for the settings of the MQ server's dispatcher (the server is not in this project).
package pelvibex.jms.ex.dispatcher.config;

import pelvibex.jms.config.Config;

/**
 * Settings of DispatcherServerManager: ServerURL, the URL clients connect to this server with
 * (http://host:port); ConfigFile, the file the cluster is saved in and read back from.
 */
public class DispatcherConfig extends Config
{
    private String m_serverURL = "http://localhost:1856";
    private String m_configFile = "dispatcher.xml";

    public String getServerURL()
    {
        return m_serverURL;
    }

    public void setServerURL(String serverURL)
    {
        m_serverURL = serverURL;
    }

    public String getConfigFile()
    {
        return m_configFile;
    }

    public void setConfigFile(String configFile)
    {
        m_configFile = configFile;
    }
}
