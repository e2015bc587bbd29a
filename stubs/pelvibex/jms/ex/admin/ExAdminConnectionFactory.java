// Stand-in for the admin connection factory of the MQ server ("the kernel", not in this project):
// the server-side object an in-VM client and the client listener create admin connections on.
package pelvibex.jms.ex.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.AdminConnectionFactoryMetaData;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.realm.RealmManagerImpl;
import pelvibex.jms.runtime.admin.PermissionImpl;
import pelvibex.jms.services.admin.IAdminConnection;
import pelvibex.jms.services.admin.IAdminConnectionFactory;

/**
 * Lets in the administrator (the realm's default ACL owner) and the users the ACL of this factory's
 * name grants CREATE_ADMIN_CONNECTION; anyone else, or a wrong password, is refused with
 * ACCESS_DENIED_ERROR.
 */
public class ExAdminConnectionFactory implements IAdminConnectionFactory
{
    private ExAdminServiceManager m_manager;
    private String m_name;

    ExAdminConnectionFactory(ExAdminServiceManager manager, String name)
    {
        m_manager = manager;
        m_name = name;
    }

    public IAdminConnection createConnection(String userName, String password) throws PelvibexException
    {
        RealmManagerImpl realm = m_manager.getRealmManager();
        boolean allowed = realm.authenticateUser(userName, password)
                && (realm.getDefaultAclOwner().getName().equalsIgnoreCase(userName)
                    || (m_name != null && realm.checkPermission(m_name, userName, PermissionImpl.ADMIN_CONNECTION_PERMISSION)));
        if (!allowed)
            throw new PelvibexException(ExAdminConnectionFactory.class, "ACCESS_DENIED_ERROR", "Access_denied_for_user_", userName);
        return new ExAdminConnection(m_manager, m_manager.nextToken());
    }

    /**
     * The metadata bound under the factory's name, or metadata with only the name.
     */
    public JMSMetaData getMetaData()
    {
        try
        {
            Object md = (m_name == null) ? null : m_manager.getNamingManager().lookup(m_name);
            if (md instanceof AdminConnectionFactoryMetaData)
                return (JMSMetaData) md;
        }
        catch (PelvibexException e)
        {
            // not bound: the plain metadata below
        }
        AdminConnectionFactoryMetaData md = new AdminConnectionFactoryMetaData();
        md.setName(m_name);
        return md;
    }
}
