/*
 * Represents one java.security.acl entry that binds a single principal to a list of permissions
 * and marks the entry as either granting or denying. The principal can be set only once.
 * Permissions are kept in insertion order without duplicates. toString and clone both read the
 * same three fields, so a new field must be added to both.
 */
package pelvibex.jms.runtime.admin;

import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

class AclEntryImpl implements AclEntry
{
    private java.security.Principal principal;
    private Vector permissionList = new Vector();
    /**
     * False means the entry grants its permissions. Only setNegativePermissions changes it, and
     * nothing here sets it back to false.
     */
    private boolean negative = false;

    AclEntryImpl()
    {
        principal = null;
    }

    public Principal getPrincipal()
    {
        return principal;
    }

    public boolean isNegative() 
    {
        return negative;
    }

    public boolean setPrincipal(Principal p) 
    {
		if (p == null)
            throw new NullPointerException();
		// The first principal wins: a later call returns false and leaves it unchanged, while a
		// null argument throws before this check.
		if (this.principal != null)
            return false;
		
        this.principal = p;
		return true;
    }

    public void setNegativePermissions() 
    {
        this.negative = true;
	}

    public boolean addPermission(Permission perm) 
    {
        // Duplicates are found with Vector.contains, which compares by equals, so an equal
        // permission is rejected and the call returns false.
        if (permissionList.contains(perm))
            return false;
        else
            permissionList.addElement(perm);
        return true;
    }
    
    public boolean removePermission(Permission perm) 
    {
        boolean val;

        val = permissionList.removeElement(perm);
        return val;
    }

    public boolean checkPermission(Permission perm) 
    {
        return permissionList.contains(perm);
    }
    
    public Enumeration permissions() 
    {
        return permissionList.elements();
    }


	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(negative ? "[-ve" : "[+ve");
        // A Group principal is labelled "Group:", any other principal "User:", for example "[+ve]
        // User:" followed by the principal and its permissions.
        sb.append(principal instanceof Group ? "]Entry  Group:" : "] User:");
        sb.append(principal);
		sb.append("  Permissions:");

		String temp = "";
		Permission np;

        for(Enumeration e = permissions();e.hasMoreElements();)
		{
			np = (Permission)e.nextElement();
			sb.append(temp);
			sb.append(np);
			// The separator is empty before the first permission and ", " after it, so the list
			// has no leading or trailing comma.
			temp = ", ";
		}

        return new String(sb);
	}

    public Object clone()
    {
        AclEntryImpl ape = new AclEntryImpl();

        ape.principal = principal;

        // Vector.clone copies the list but not its elements, so adding or removing permissions on
        // the copy leaves this entry's list unchanged.
        ape.permissionList = (Vector)permissionList.clone();

        ape.negative = negative;

        return ape;
    }

}
