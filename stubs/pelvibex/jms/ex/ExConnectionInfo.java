// Stands in for what the MQ server's connections (the server, "the kernel", is not in this project)
// tell their clients about the server: the connection metadata and the connection property table
// of queue, topic and admin connections.
package pelvibex.jms.ex;

import pelvibex.jms.common.DefaultServerConfiguration;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.MQConnectionMetaData;

import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * The server's description of itself as its connections give it.
 */
public class ExConnectionInfo
{
    private static boolean m_initialized = false;

    private ExConnectionInfo()
    {
    }

    /**
     * The product, its version, the server's id and the factory metadata the connection was made
     * with (null for none).
     */
    public static MQConnectionMetaData metaData(String serverName, ConnectionFactoryMetaData factoryMetaData)
    {
        MQConnectionMetaData metaData = new MQConnectionMetaData();
        metaData.setProviderName(IPelvibexBuildConstants.PRODUCT_NAME);
        metaData.setVersionNumber(Float.parseFloat(IPelvibexBuildConstants.MQ_MAJOR_VERSION));
        metaData.setJMSX_ServerID(serverName);
        metaData.setConnectionFactoryMetaData(factoryMetaData);
        return metaData;
    }

    /**
     * The property table every connection has: the server configuration in effect (each key of
     * DefaultServerConfiguration that has a default, overridden by the system property of that
     * name, from which the deployment takes the server's settings; passwords left out),
     * MAJOR_VERSION and SERVER_ID.
     */
    public static Hashtable properties(String serverName)
    {
        Hashtable props = new Hashtable();
        Field[] fields = DefaultServerConfiguration.class.getFields();
        synchronized (ExConnectionInfo.class)
        {
            if (!m_initialized)
                DefaultServerConfiguration.intialize();
            m_initialized = true;
            for (int i = 0; i < fields.length; i++)
            {
                try
                {
                    String key = (String) fields[i].get(null);
                    String value = DefaultServerConfiguration.getDefaultValue(key);
                    // database passwords stay on the server
                    if (value != null && key.toUpperCase().indexOf("PASSWORD") < 0)
                        props.put(key, System.getProperty(key, value));
                }
                catch (Exception e)
                {
                    // not a key: a type code
                }
            }
        }
        props.put("MAJOR_VERSION", String.valueOf(Float.parseFloat(IPelvibexBuildConstants.MQ_MAJOR_VERSION)));
        props.put("SERVER_ID", serverName);
        return props;
    }

    /**
     * Adds PING_ENABLED and PING_TIMEOUT_INTERVAL when pinging is on. They are never given to
     * in-VM connections: the client's pinger only works over a PingerProxy.
     */
    public static void putPingProperties(Hashtable props, boolean pingEnabled, long pingTimeoutInterval, boolean forLPC)
    {
        if (pingEnabled && !forLPC)
        {
            props.put("PING_ENABLED", "true");
            props.put("PING_TIMEOUT_INTERVAL", String.valueOf(pingTimeoutInterval));
        }
    }
}
