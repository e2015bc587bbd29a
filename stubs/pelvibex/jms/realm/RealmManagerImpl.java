// Stand-in for the realm manager of the MQ server (not in this project), named by
// DefaultServerConfiguration.REALM_MANAGER: the server's users, against which connecting clients
// are checked, and the groups and access control lists the realm admin service manages.
package pelvibex.jms.realm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.realm.config.RealmConfig;
import pelvibex.jms.runtime.admin.PermissionImpl;
import pelvibex.jms.services.admin.IRealmAdminService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Deployed as Pelvibex.FMQ:ServiceType=RealmManager. Reads the user list ("user=password" lines,
 * setting UsersFile) when created. User and group names match ignoring case (the client
 * upper-cases them) and are kept upper-cased; passwords match exactly. It is also the realm admin
 * service (IRealmAdminService): users, groups and their members, and access control lists, each
 * set for a target (a destination or other administered object name). Changes are kept in memory.
 */
public class RealmManagerImpl extends ComponentMBean implements IRealmAdminService
{
    /** upper-cased user name -> password */
    private Hashtable m_users = new Hashtable();
    /** upper-cased group name -> Vector of member principals (RealmPrincipal, RealmGroup) */
    private Hashtable m_groups = new Hashtable();
    /** upper-cased target name -> Acl */
    private Hashtable m_acls = new Hashtable();
    private RealmConfig m_config;

    /** the permission names by the ids the clients send (PermissionImpl's flags) */
    private static final String[] PERMISSIONS = { "LOOKUP", "CREATE_ADMIN_CONNECTION", "CREATE_CONNECTION",
            "CREATE_PUBLISHER", "CREATE_SUBSCRIBER", "CREATE_DURABLE_SUBSCRIBER", "UNSUBSCRIBE",
            "CREATE_QUEUE_RECEIVER", "CREATE_QUEUE_BROWSER", "CREATE_QUEUE_SENDER", "ROUTER_OUT", "ROUTER_IN",
            "MQ_ADMIN_SERVICES", "TRACING_ADMIN_SERVICES", "NAMING_ADMIN_SERVICES", "REALM_ADMIN_SERVICES" };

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
        m_config = config;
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

    // ---------------------------------------------------------------- users

    public Principal createUser(String userName, String password) throws PelvibexException
    {
        String name = userName.trim().toUpperCase();
        synchronized (this)
        {
            checkNewPrincipal(name);
            m_users.put(name, password == null ? "" : password);
        }
        return new RealmPrincipal(name);
    }

    public Principal getUser(String userName) throws PelvibexException
    {
        String name = userName.trim().toUpperCase();
        if (!m_users.containsKey(name))
            throw new PelvibexException(RealmManagerImpl.class, "USER_DOES_NOT_EXIST", "User_does_not_exist_", userName);
        return new RealmPrincipal(name);
    }

    /**
     * Also takes the user out of every group.
     */
    public synchronized boolean deleteUser(String userName)
    {
        String name = userName.trim().toUpperCase();
        if (m_users.remove(name) == null)
            return false;
        removeFromGroups(name);
        return true;
    }

    public Enumeration getUserNames()
    {
        return m_users.keys();
    }

    public synchronized boolean changePassword(String userName, String newPassword)
    {
        String name = userName.trim().toUpperCase();
        if (!m_users.containsKey(name))
            return false;
        m_users.put(name, newPassword == null ? "" : newPassword);
        return true;
    }

    // ---------------------------------------------------------------- groups

    public Group createGroup(String groupName) throws PelvibexException
    {
        String name = groupName.trim().toUpperCase();
        synchronized (this)
        {
            checkNewPrincipal(name);
            m_groups.put(name, new Vector());
        }
        return new RealmGroup(this, name);
    }

    public Group getGroup(String groupName) throws PelvibexException
    {
        String name = groupName.trim().toUpperCase();
        if (!m_groups.containsKey(name))
            throw new PelvibexException(RealmManagerImpl.class, "GROUP_DOES_NOT_EXIST", "Group_does_not_exist_", groupName);
        return new RealmGroup(this, name);
    }

    /**
     * Also takes the group out of every other group.
     */
    public synchronized boolean deleteGroup(String groupName)
    {
        String name = groupName.trim().toUpperCase();
        if (m_groups.remove(name) == null)
            return false;
        removeFromGroups(name);
        return true;
    }

    public Enumeration getGroupNames()
    {
        return m_groups.keys();
    }

    /**
     * @param member an existing user or group (a Group is taken as a group)
     * @return false when it is a member already, or is the group itself
     */
    synchronized boolean addMember(String groupName, Principal member) throws PelvibexException
    {
        Vector members = existingMembers(groupName);
        String name = member.getName().trim().toUpperCase();
        Principal principal;
        if (member instanceof Group)
            principal = getGroup(name);
        else
            principal = getUser(name);
        if (name.equals(groupName.toUpperCase()) || members.contains(principal))
            return false;
        members.addElement(principal);
        return true;
    }

    synchronized boolean removeMember(String groupName, String memberName)
    {
        Vector members = (Vector) m_groups.get(groupName.toUpperCase());
        return members != null && members.removeElement(new RealmPrincipal(memberName));
    }

    /**
     * @return true when the principal is a member of the group or of a group that is a member
     */
    synchronized boolean isMember(String groupName, String principalName)
    {
        return isMember(groupName.toUpperCase(), new RealmPrincipal(principalName), new Vector());
    }

    private boolean isMember(String groupName, Principal principal, Vector visited)
    {
        Vector members = (Vector) m_groups.get(groupName);
        if (members == null || visited.contains(groupName))
            return false;
        visited.addElement(groupName);
        if (members.contains(principal))
            return true;
        for (Enumeration e = members.elements(); e.hasMoreElements();)
        {
            Object member = e.nextElement();
            if (member instanceof Group && isMember(((Group) member).getName(), principal, visited))
                return true;
        }
        return false;
    }

    synchronized Vector members(String groupName)
    {
        Vector members = (Vector) m_groups.get(groupName.toUpperCase());
        return members == null ? new Vector() : (Vector) members.clone();
    }

    private Vector existingMembers(String groupName) throws PelvibexException
    {
        Vector members = (Vector) m_groups.get(groupName.toUpperCase());
        if (members == null)
            throw new PelvibexException(RealmManagerImpl.class, "GROUP_DOES_NOT_EXIST", "Group_does_not_exist_", groupName);
        return members;
    }

    private void removeFromGroups(String name)
    {
        Principal principal = new RealmPrincipal(name);
        for (Enumeration e = m_groups.elements(); e.hasMoreElements();)
            ((Vector) e.nextElement()).removeElement(principal);
    }

    private void checkNewPrincipal(String name) throws PelvibexException
    {
        if (m_users.containsKey(name) || m_groups.containsKey(name))
            throw new PelvibexException(RealmManagerImpl.class, "PRINCIPAL_ALREADY_EXISTS", "Principal_already_exists_", name);
    }

    // ---------------------------------------------------------------- access control lists

    /**
     * The administrator (setting Administrator).
     */
    public Principal getDefaultAclOwner()
    {
        return new RealmPrincipal(m_config.getAdministrator().toUpperCase());
    }

    public String getName()
    {
        return m_config.getName();
    }

    public Acl createAcl(String aclName, Principal owner)
    {
        return new RealmAcl(aclName, owner);
    }

    public AclEntry createAclEntry()
    {
        return new RealmAclEntry();
    }

    /**
     * @param aclName the target the list is set for, or the list's own name
     */
    public Acl getAcl(String aclName) throws PelvibexException
    {
        Acl acl = findAcl(aclName);
        if (acl == null)
            throw new PelvibexException(RealmManagerImpl.class, "ACL_DOES_NOT_EXIST", "Acl_does_not_exist_", aclName);
        return acl;
    }

    /**
     * Sets the list for the target, replacing the one it had.
     */
    public boolean setACL(String targetName, Acl acl)
    {
        m_acls.put(targetName.toUpperCase(), acl);
        return true;
    }

    public synchronized boolean removeACL(String aclName)
    {
        Acl acl = findAcl(aclName);
        if (acl == null)
            return false;
        m_acls.values().remove(acl);
        return true;
    }

    /**
     * @return the targets that have a list
     */
    public Enumeration getAclNames()
    {
        return m_acls.keys();
    }

    /**
     * @param operType a permission id as the clients send it (one bit; 0 is DEFAULT)
     */
    public Permission getPermission(int operType) throws PelvibexException
    {
        String name = null;
        if (operType == 0)
            name = "DEFAULT";
        for (int i = 0; i < PERMISSIONS.length && name == null; i++)
        {
            if (operType == (1 << i))
                name = PERMISSIONS[i];
        }
        if (name == null)
            throw new PelvibexException(RealmManagerImpl.class, "INVALID_PERMISSION", "Invalid_permission_id_", new Integer(operType));
        return PermissionImpl.getPermission(name);
    }

    /**
     * Checks the list set for the target: false when the target has none.
     */
    public boolean checkPermission(String targetName, String userName, Permission permission)
    {
        Acl acl = (Acl) m_acls.get(targetName.toUpperCase());
        return acl != null && acl.checkPermission(new RealmPrincipal(userName), permission);
    }

    /**
     * While ACL-based destination security is on (setting EnableAclBasedDestinationSecurity),
     * refuses the user a permission that the list set for the destination does not grant, with
     * ACCESS_DENIED_ERROR. A destination without a list is open to every user.
     *
     * @param destinationName the destination, or null for none (nothing is checked)
     */
    public void checkDestinationPermission(String destinationName, String userName, Permission permission) throws PelvibexException
    {
        if (m_config.getEnableAclBasedDestinationSecurity() && destinationName != null
                && m_acls.containsKey(destinationName.toUpperCase()) && !checkPermission(destinationName, userName, permission))
            throw new PelvibexException(RealmManagerImpl.class, "ACCESS_DENIED_ERROR", "Access_denied_for_user_", userName);
    }

    private synchronized Acl findAcl(String aclName)
    {
        Acl acl = (Acl) m_acls.get(aclName.toUpperCase());
        for (Enumeration e = m_acls.elements(); acl == null && e.hasMoreElements();)
        {
            Acl other = (Acl) e.nextElement();
            if (other.getName().equalsIgnoreCase(aclName))
                acl = other;
        }
        return acl;
    }
}
