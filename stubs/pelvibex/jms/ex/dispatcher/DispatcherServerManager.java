// Stand-in for the dispatcher of the MQ server ("the kernel", not in this project), named by
// DefaultServerConfiguration.DISPATCHER_MANAGER: the servers of the cluster that client
// connections may be dispatched to, their connection limits and the preferred server; it is the
// dispatcher admin service (IDispatcherAdminService).
package pelvibex.jms.ex.dispatcher;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.ExSettingsFile;
import pelvibex.jms.ex.dispatcher.config.DispatcherConfig;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.md.ServerMetaData;
import pelvibex.jms.services.admin.IDispatcherAdminService;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Deployed as Pelvibex.FMQ:ServiceType=DispatcherManager. The cluster starts as this server alone
 * (ServerURL) unless ConfigFile holds a saved one. A server is named by its SERVER_URL (or
 * ADMIN_URL), compared ignoring case. There is no link to the other servers: the only server
 * known to be active is this one, and the client listener asks dispatch() where a client goes.
 */
public class DispatcherServerManager extends ComponentMBean implements IDispatcherAdminService
{
    private DispatcherConfig m_config;
    /** ServerMetaData of the cluster's servers */
    private Vector m_servers = new Vector();
    private ServerMetaData m_preferred;

    public DispatcherServerManager()
    {
    }

    public Object getResource()
    {
        return this;
    }

    /**
     * Reads the saved cluster (an XML properties file: server.N.key = value, preferred = N).
     */
    public void createService() throws PelvibexException
    {
        m_config = (DispatcherConfig) m_configurationManager.loadDMI(DispatcherConfig.class.getName(), m_objectName);
        File file = new File(m_config.getConfigFile());
        if (!file.isFile())
        {
            ServerMetaData local = new ServerMetaData();
            local.getMetadataParams().put("SERVER_URL", m_config.getServerURL());
            m_servers.addElement(local);
            return;
        }
        Properties saved = ExSettingsFile.load(file, true, DispatcherServerManager.class, "DISPATCHER_CONFIGURATION_NOT_READ");
        for (int i = 0; saved.getProperty("server." + i + ".SERVER_URL") != null; i++)
        {
            ServerMetaData server = new ServerMetaData();
            String prefix = "server." + i + ".";
            for (Enumeration e = saved.propertyNames(); e.hasMoreElements();)
            {
                String key = (String) e.nextElement();
                if (key.startsWith(prefix))
                    server.getMetadataParams().put(key.substring(prefix.length()), saved.getProperty(key));
            }
            m_servers.addElement(server);
        }
        String preferred = saved.getProperty("preferred");
        if (preferred != null)
            m_preferred = (ServerMetaData) m_servers.elementAt(Integer.parseInt(preferred));
    }

    /**
     * Adds the server, or replaces the one with the same URL. The user, password and channel would
     * let the dispatcher reach the server; it never does.
     */
    public synchronized void addServerToCluster(ServerMetaData serverMetaData, String serverUsername, String serverPassword,
                                                String distributionChannelName) throws PelvibexException
    {
        String url = (String) serverMetaData.getMetadataParams().get("SERVER_URL");
        if (url == null)
            throw new PelvibexException(DispatcherServerManager.class, "INVALID_SERVER_URL", "No_server_URL_given");
        ServerMetaData old = find(url);
        if (old == null)
            m_servers.addElement(serverMetaData);
        else
        {
            m_servers.setElementAt(serverMetaData, indexOf(old));
            if (m_preferred == old)
                m_preferred = serverMetaData;
        }
    }

    public synchronized void removeServerFromCluster(URL serverName) throws PelvibexException
    {
        ServerMetaData server = get(serverName);
        m_servers.removeElementAt(indexOf(server));
        if (m_preferred == server)
            m_preferred = null;
    }

    public synchronized Enumeration getServersInCluster()
    {
        return ((Vector) m_servers.clone()).elements();
    }

    /**
     * This server (the only one known to be running).
     */
    public synchronized Enumeration getActiveServersInCluster()
    {
        Vector active = new Vector();
        ServerMetaData local = find(m_config.getServerURL());
        if (local != null)
            active.addElement(local);
        return active.elements();
    }

    public synchronized void saveDispatcherConfigurations() throws PelvibexException
    {
        Properties saved = new Properties();
        for (int i = 0; i < m_servers.size(); i++)
        {
            ServerMetaData server = (ServerMetaData) m_servers.elementAt(i);
            Hashtable params = server.getMetadataParams();
            for (Enumeration e = params.keys(); e.hasMoreElements();)
            {
                String key = (String) e.nextElement();
                saved.setProperty("server." + i + "." + key, (String) params.get(key));
            }
            if (server == m_preferred)
                saved.setProperty("preferred", String.valueOf(i));
        }
        ExSettingsFile.save(saved, new File(m_config.getConfigFile()), true, "Servers of the cluster",
                DispatcherServerManager.class, "DISPATCHER_CONFIGURATION_NOT_SAVED");
    }

    /**
     * Adds (or replaces) the server and makes it the preferred one.
     */
    public synchronized void setPreferredServer(ServerMetaData serverMetaData, String serverUsername, String serverPassword,
                                                String distChannelName) throws PelvibexException
    {
        addServerToCluster(serverMetaData, serverUsername, serverPassword, distChannelName);
        m_preferred = serverMetaData;
    }

    /**
     * The preferred server; this server when none has been chosen.
     */
    public synchronized ServerMetaData getPreferredServer() throws PelvibexException
    {
        if (m_preferred != null)
            return m_preferred;
        ServerMetaData local = find(m_config.getServerURL());
        if (local == null)
            throw new PelvibexException(DispatcherServerManager.class, "SERVER_NOT_IN_CLUSTER", "Server_not_in_cluster_", m_config.getServerURL());
        return local;
    }

    public synchronized void setAsPreferredServer(URL serverUrl) throws PelvibexException
    {
        m_preferred = get(serverUrl);
    }

    public synchronized void setMaximumClientConnections(URL serverUrl, int numOfConnections) throws PelvibexException
    {
        get(serverUrl).setMaxNoOfClientConnections(numOfConnections);
    }

    /**
     * Answers a client connecting to this server (request 5004/2004): the server it is to use
     * instead, or null for this one. That is the preferred server when the client looks it up;
     * else the first other server of the cluster when this one has reached its maximum client
     * connections (none: no maximum) and the client allows dispatch.
     *
     * @param connections the client connections open on this server
     */
    public synchronized ServerMetaData dispatch(boolean lookupPreferredServer, boolean autoDispatchConnections, int connections)
    {
        ServerMetaData local = find(m_config.getServerURL());
        if (lookupPreferredServer && m_preferred != null && m_preferred != local)
            return m_preferred;
        if (!autoDispatchConnections || local == null || local.getMaxNoOfClientConnections() < 0
                || connections < local.getMaxNoOfClientConnections())
            return null;
        for (Enumeration e = m_servers.elements(); e.hasMoreElements();)
        {
            ServerMetaData server = (ServerMetaData) e.nextElement();
            if (server != local)
                return server;
        }
        return null;
    }

    /**
     * The cluster's backup list for a client sent to the server: the URLs of the other servers,
     * separated by ";".
     */
    public synchronized String getBackupURLs(ServerMetaData server)
    {
        StringBuffer urls = new StringBuffer();
        for (Enumeration e = m_servers.elements(); e.hasMoreElements();)
        {
            ServerMetaData other = (ServerMetaData) e.nextElement();
            if (other == server)
                continue;
            if (urls.length() > 0)
                urls.append(';');
            urls.append(other.getMetadataParams().get("SERVER_URL"));
        }
        return urls.toString();
    }

    private ServerMetaData get(URL url) throws PelvibexException
    {
        ServerMetaData server = find(url.toExternalForm());
        if (server == null)
            throw new PelvibexException(DispatcherServerManager.class, "SERVER_NOT_IN_CLUSTER", "Server_not_in_cluster_", url);
        return server;
    }

    /**
     * The position of the server itself: ServerMetaData.equals compares settings, not URLs.
     */
    private int indexOf(ServerMetaData server)
    {
        int i = 0;
        while (m_servers.elementAt(i) != server)
            i++;
        return i;
    }

    private ServerMetaData find(String url)
    {
        for (Enumeration e = m_servers.elements(); e.hasMoreElements();)
        {
            ServerMetaData server = (ServerMetaData) e.nextElement();
            Hashtable params = server.getMetadataParams();
            if (url.equalsIgnoreCase((String) params.get("SERVER_URL")) || url.equalsIgnoreCase((String) params.get("ADMIN_URL")))
                return server;
        }
        return null;
    }
}
