// Stand-in for the group principal of the MQ server's realm (the server is not in this project).
package pelvibex.jms.realm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.admin.PrincipalImpl;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A group of the realm. Its members are kept by the realm manager; this object only names the
 * group. A failed realm call answers false (or no members), as the client's GroupImpl does.
 */
public class RealmGroup extends PrincipalImpl implements Group
{
    private RealmManagerImpl m_realm;

    RealmGroup(RealmManagerImpl realm, String name)
    {
        super(name);
        m_realm = realm;
    }

    public boolean addMember(Principal user)
    {
        try
        {
            return m_realm.addMember(getName(), user);
        }
        catch (PelvibexException e)
        {
            return false;
        }
    }

    public boolean removeMember(Principal user)
    {
        return m_realm.removeMember(getName(), user.getName());
    }

    public boolean isMember(Principal member)
    {
        return m_realm.isMember(getName(), member.getName());
    }

    public Enumeration members()
    {
        return m_realm.members(getName()).elements();
    }
}
