// Stand-in for an ACL entry of the MQ server's realm (the server is not in this project).
package pelvibex.jms.realm;

import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One principal (user or group) with the permissions it is granted, or denied when negative.
 */
public class RealmAclEntry implements AclEntry
{
    private Principal m_principal;
    private boolean m_negative = false;
    private Vector m_permissions = new Vector();

    public RealmAclEntry()
    {
    }

    /**
     * The principal is set once; later calls answer false.
     */
    public boolean setPrincipal(Principal user)
    {
        if (m_principal != null)
            return false;
        m_principal = user;
        return true;
    }

    public Principal getPrincipal()
    {
        return m_principal;
    }

    public void setNegativePermissions()
    {
        m_negative = true;
    }

    public boolean isNegative()
    {
        return m_negative;
    }

    public boolean addPermission(Permission permission)
    {
        if (m_permissions.contains(permission))
            return false;
        m_permissions.addElement(permission);
        return true;
    }

    public boolean removePermission(Permission permission)
    {
        return m_permissions.removeElement(permission);
    }

    public boolean checkPermission(Permission permission)
    {
        return m_permissions.contains(permission);
    }

    public Enumeration permissions()
    {
        return m_permissions.elements();
    }

    public String toString()
    {
        return (m_negative ? "-" : "+") + m_principal + " " + m_permissions;
    }

    public Object clone()
    {
        RealmAclEntry copy = new RealmAclEntry();
        copy.m_principal = m_principal;
        copy.m_negative = m_negative;
        copy.m_permissions = (Vector) m_permissions.clone();
        return copy;
    }
}
