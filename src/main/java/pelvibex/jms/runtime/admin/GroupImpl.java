package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.TRACE;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;

/**
 * Membership is held on the server. Every operation goes through the proxy, and failures come back
 * as false or null instead of exceptions.
 */
class GroupImpl extends PrincipalImpl implements Group
{
    private GroupProxy proxy = null;

    /*
    * Constructor of the object. A Group is a Principal in itself and hence
    * it takes in the principal name. The GroupProxy that is passed is used
    * for all subsequent operations on the group.These operations are often
    * server side operations. The proxy acts as an interface to the client.
    *
    * @param groupProxy		The group proxy to use for operations.
    * @param name			The principal name.
    */

    GroupImpl(GroupProxy groupProxy,String name)
    {
        super(name);
        proxy = groupProxy;
    }

    /**
	* Returns true if the passed principal is a member of the group.
	*
	* @param member	the principal whose membership is to be checked.
	*
	* @return		true if the principal is a member of this group,
	*			false otherwise.
	*/

    public boolean isMember(Principal member)
    {
		try
		{
            return proxy.isMember(getName(),member.getName());
		}
		catch(PelvibexException exception)
		{
			if(TRACE.Realm>0)
				exception.printCompleteStackTrace();
		}
		return false;
    }

	/**
	* Adds the specified member to the group.
	*
	* @param user	the principal to add to this group.
	*
	* @return		true if the member was successfully added,
	*			false otherwise.
	*/

    public boolean addMember(Principal user)
    {
        // A group cannot be added to itself, and the name check ignores case.
        if (equals(user))
            return false;

        // The member kind is sent with the request: 1 for a group, 0 for anything else.
        int type = 0;

        if (user instanceof GroupImpl)
            type = 1;

        try
		{
            return proxy.addMember(getName(), user.getName(), (byte) type);

		}
		catch(PelvibexException exception)
		{
			if(TRACE.Realm>0)
				exception.printCompleteStackTrace();
		}
		return false;
    }

   	/**
	* Removes the specified member from the group.
	*
	* @param user	the principal to remove from this group.
	*
	* @return		true if the principal was successfully removed,
	*			false otherwise.
	*/

    public boolean removeMember(Principal user)
    {
        try
        {
            return proxy.removeMember(getName(),user.getName());
        }
        catch(PelvibexException exception)
        {
            if(TRACE.Realm>1)
                exception.printStackTrace();
        }
        return false;
    }

   	/**
	* Returns an enumeration of the members in the group.
	*
	* @return		an enumeration of the group members.
	*/

    public Enumeration members()
    {
        try
		{
            return proxy.members(getName());

		}
		catch(PelvibexException exception)
		{
			if(TRACE.Realm>0)
				exception.printCompleteStackTrace();
		}
		// Null, not an empty enumeration, when the server call fails.
		return null;
    }

	/**
	 * Only another GroupImpl can be equal. A user principal with the same name is not equal to the
	 * group.
	 */
	public boolean equals(Object p)
	{
        if(p instanceof GroupImpl)
        {
            Principal pl = (Principal)p;
            return m_ObjName.equalsIgnoreCase(pl.getName());
        }else
            return false;
	}

    public String toString()
    {
		StringBuffer sb = new StringBuffer();
		Enumeration entries = null;

		Object obj;

        entries = members();

        sb.append(super.toString());
        if(entries != null && entries.hasMoreElements())
        {
    		sb.append("\n\tMembers : [ ");
            while(entries.hasMoreElements())
            {
                // Elements that are not PrincipalImpl are skipped silently, but the line break
                // added before each one stays in the output.
                try
                {
                    sb.append("\n\t ");
			        obj = entries.nextElement();
			        sb.append(((PrincipalImpl)obj).getName());
			        sb.append(", ");
                }
                catch(Exception exp){}
            }
    		sb.append("] ");
        }

		sb.append("] ");

		return sb.toString();
    }
}
