// Stand-in for the settings of the MQ server's realm manager (the server is not in this project).
package pelvibex.jms.realm.config;

import pelvibex.jms.config.Config;

/**
 * Settings of RealmManagerImpl: UsersFile names the user list (a file path, or else a class path
 * resource), one "user=password" a line.
 */
public class RealmConfig extends Config
{
    private String m_usersFile = "pelvibex-users.properties";

    public String getUsersFile()
    {
        return m_usersFile;
    }

    public void setUsersFile(String usersFile)
    {
        m_usersFile = usersFile;
    }
}
