// Stand-in for the settings of the MQ server's naming service manager (the server is not in this
// project).
package pelvibex.jms.ex.nm.config;

import pelvibex.jms.config.Config;

/**
 * Settings of ExNamingServiceManager: AdminObjectsFile names the settings file of the
 * administered objects bound on first start (a file path, or else a class path resource).
 */
public class ExNamingServiceConfig extends Config
{
    private String m_adminObjectsFile = "pelvibex-admin-objects.properties";

    public String getAdminObjectsFile()
    {
        return m_adminObjectsFile;
    }

    public void setAdminObjectsFile(String adminObjectsFile)
    {
        m_adminObjectsFile = adminObjectsFile;
    }
}
