// Stand-in for an access control list of the MQ server's realm (the server is not in this
// project).
package pelvibex.jms.realm;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.LastOwnerException;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A named list of entries, changed only by its owners. A principal's permissions are those its
 * groups grant and do not deny, plus those its own positive entry grants, minus those its own
 * negative entry denies.
 */
public class RealmAcl implements Acl
{
    private String m_name;
    private Vector m_owners = new Vector();
    private Vector m_entries = new Vector();

    RealmAcl(String name, Principal owner)
    {
        m_name = name.toUpperCase();
        m_owners.addElement(owner);
    }

    public boolean addOwner(Principal caller, Principal owner) throws NotOwnerException
    {
        checkOwner(caller);
        if (m_owners.contains(owner))
            return false;
        m_owners.addElement(owner);
        return true;
    }

    public boolean deleteOwner(Principal caller, Principal owner) throws NotOwnerException, LastOwnerException
    {
        checkOwner(caller);
        if (m_owners.size() < 2)
            throw new LastOwnerException();
        return m_owners.removeElement(owner);
    }

    public boolean isOwner(Principal owner)
    {
        return m_owners.contains(owner);
    }

    public void setName(Principal caller, String name) throws NotOwnerException
    {
        checkOwner(caller);
        // This stub stores the name in upper case, so getName returns it that way, unlike the Acl
        // interface, whose getName returns the name as setName set it.
        m_name = name.toUpperCase();
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * @return false when the principal has an entry of the same sign already
     */
    public boolean addEntry(Principal caller, AclEntry entry) throws NotOwnerException
    {
        checkOwner(caller);
        if (findEntry(entry.getPrincipal(), entry.isNegative()) != null)
            return false;
        m_entries.addElement(entry);
        return true;
    }

    public boolean removeEntry(Principal caller, AclEntry entry) throws NotOwnerException
    {
        checkOwner(caller);
        return m_entries.removeElement(findEntry(entry.getPrincipal(), entry.isNegative()));
    }

    public Enumeration getPermissions(Principal user)
    {
        Vector groupGranted = new Vector();
        Vector groupDenied = new Vector();
        Vector granted = new Vector();
        Vector denied = new Vector();
        for (Enumeration e = m_entries.elements(); e.hasMoreElements();)
        {
            AclEntry entry = (AclEntry) e.nextElement();
            Principal principal = entry.getPrincipal();
            Vector target;
            if (principal instanceof Group)
            {
                if (!((Group) principal).isMember(user))
                    continue;
                target = entry.isNegative() ? groupDenied : groupGranted;
            }
            else if (principal.getName().equalsIgnoreCase(user.getName()))
                target = entry.isNegative() ? denied : granted;
            else
                continue;
            for (Enumeration p = entry.permissions(); p.hasMoreElements();)
                target.addElement(p.nextElement());
        }
        Vector permissions = new Vector();
        for (Enumeration e = groupGranted.elements(); e.hasMoreElements();)
        {
            Object permission = e.nextElement();
            if (!groupDenied.contains(permission) && !permissions.contains(permission))
                permissions.addElement(permission);
        }
        for (Enumeration e = granted.elements(); e.hasMoreElements();)
        {
            Object permission = e.nextElement();
            if (!permissions.contains(permission))
                permissions.addElement(permission);
        }
        permissions.removeAll(denied);
        return permissions.elements();
    }

    public Enumeration entries()
    {
        return ((Vector) m_entries.clone()).elements();
    }

    public boolean checkPermission(Principal principal, Permission permission)
    {
        for (Enumeration e = getPermissions(principal); e.hasMoreElements();)
        {
            if (e.nextElement().equals(permission))
                return true;
        }
        return false;
    }

    public String toString()
    {
        return m_name + " " + m_entries;
    }

    private void checkOwner(Principal caller) throws NotOwnerException
    {
        if (!isOwner(caller))
            throw new NotOwnerException();
    }

    private AclEntry findEntry(Principal principal, boolean negative)
    {
        for (Enumeration e = m_entries.elements(); e.hasMoreElements();)
        {
            AclEntry entry = (AclEntry) e.nextElement();
            if (entry.isNegative() == negative && entry.getPrincipal().getName().equalsIgnoreCase(principal.getName()))
                return entry;
        }
        return null;
    }
}
