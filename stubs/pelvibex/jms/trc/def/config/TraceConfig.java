// Stand-in for the settings of the MQ server's trace manager (the server is not in this project).
package pelvibex.jms.trc.def.config;

import pelvibex.jms.config.Config;

/**
 * Settings of TraceManagerImpl: Components, the traceable components (log categories of the
 * server), comma-separated; ConfigFile, the file the levels are saved in and read back from.
 */
public class TraceConfig extends Config
{
    private String m_components = "Pelvibex,Pelvibex.Container,Pelvibex.FMQ.Services.PtP,Pelvibex.FMQ.Services.Qgms,"
            + "Pelvibex.FMQ.Services.Gms,Pelvibex.FMQ.Services.NamingManager,Pelvibex.FMQ.Services.Cache,"
            + "Pelvibex.FMQ.Services.Xa,Pelvibex.FMQ.Services.ConnectionConsumer,Pelvibex.FMQ.ClientLog";
    private String m_configFile = "trace.properties";

    public String getComponents()
    {
        return m_components;
    }

    public void setComponents(String components)
    {
        m_components = components;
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
