// Stand-in for the realm manager of the MQ server (not in this project), named by
// DefaultServerConfiguration.REALM_MANAGER: here only the server's user list, against which
// connecting clients are checked.
package pelvibex.jms.realm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.realm.config.RealmConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Deployed as Pelvibex.FMQ:ServiceType=RealmManager. Reads the user list ("user=password" lines,
 * setting UsersFile) when created. User names match ignoring case (the client upper-cases them);
 * passwords match exactly.
 */
public class RealmManagerImpl extends ComponentMBean
{
    /** upper-cased user name -> password */
    private Hashtable m_users = new Hashtable();

    public RealmManagerImpl()
    {
    }

    public Object getResource()
    {
        return this;
    }

    public void createService() throws PelvibexException
    {
        RealmConfig config = (RealmConfig) m_configurationManager.loadDMI(RealmConfig.class.getName(), m_objectName);
        String usersFile = config.getUsersFile();
        try
        {
            InputStream in = new File(usersFile).isFile() ? new FileInputStream(usersFile)
                    : RealmManagerImpl.class.getClassLoader().getResourceAsStream(usersFile);
            if (in == null)
                throw new IOException(usersFile);
            Properties users = new Properties();
            try
            {
                users.load(in);
            }
            finally
            {
                in.close();
            }
            for (Enumeration names = users.propertyNames(); names.hasMoreElements();)
            {
                String name = (String) names.nextElement();
                m_users.put(name.toUpperCase(), users.getProperty(name));
            }
        }
        catch (IOException e)
        {
            throw new PelvibexException(RealmManagerImpl.class, "USER_LIST_NOT_READ", "User_list_not_read_", usersFile, e);
        }
    }

    /**
     * @return true when the user is in the list with this password
     */
    public boolean authenticateUser(String userName, String password)
    {
        String expected = (userName == null) ? null : (String) m_users.get(userName.toUpperCase());
        return expected != null && expected.equals(password);
    }
}
