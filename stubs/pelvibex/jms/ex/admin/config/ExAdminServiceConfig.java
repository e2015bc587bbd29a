// Stand-in for the settings of the MQ server's admin service manager (the server is not in this
// project).
package pelvibex.jms.ex.admin.config;

import pelvibex.jms.config.Config;

/**
 * Settings of ExAdminServiceManager: ServerName, the server's id in admin connection metadata and
 * properties; AdminObjectsFile, the administered objects that loadAdminObjects binds (NAME=metadata
 * class, as the naming service manager reads them).
 */
public class ExAdminServiceConfig extends Config
{
    private String m_serverName = "PelvibexMQ";
    private String m_adminObjectsFile = "pelvibex-admin-objects.properties";

    public String getServerName()
    {
        return m_serverName;
    }

    public void setServerName(String serverName)
    {
        m_serverName = serverName;
    }

    public String getAdminObjectsFile()
    {
        return m_adminObjectsFile;
    }

    public void setAdminObjectsFile(String adminObjectsFile)
    {
        m_adminObjectsFile = adminObjectsFile;
    }
}
