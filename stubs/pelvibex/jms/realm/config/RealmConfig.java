// Stand-in for the settings of the MQ server's realm manager (the server is not in this project).
package pelvibex.jms.realm.config;

import pelvibex.jms.config.Config;

/**
 * Settings of RealmManagerImpl: UsersFile names the user list (a file path, or else a class path
 * resource), one "user=password" a line; Administrator is the user who owns ACLs by default and
 * may always open admin connections; Name is the realm's name; EnableAclBasedDestinationSecurity
 * (default false, as in DefaultServerConfiguration) makes the ACLs set on destinations decide who
 * may create senders, receivers, browsers, publishers and subscribers on them.
 */
public class RealmConfig extends Config
{
    private String m_usersFile = "pelvibex-users.properties";
    private String m_administrator = "admin";
    private String m_name = "PelvibexRealm";
    private boolean m_enableAclBasedDestinationSecurity = false;

    public String getUsersFile()
    {
        return m_usersFile;
    }

    public void setUsersFile(String usersFile)
    {
        m_usersFile = usersFile;
    }

    public String getAdministrator()
    {
        return m_administrator;
    }

    public void setAdministrator(String administrator)
    {
        m_administrator = administrator;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public boolean getEnableAclBasedDestinationSecurity()
    {
        return m_enableAclBasedDestinationSecurity;
    }

    public void setEnableAclBasedDestinationSecurity(boolean enableAclBasedDestinationSecurity)
    {
        m_enableAclBasedDestinationSecurity = enableAclBasedDestinationSecurity;
    }
}
