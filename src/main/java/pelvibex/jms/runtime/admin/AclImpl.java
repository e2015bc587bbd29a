package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.TRACE;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps at most one positive and one negative entry per principal name, each in its own table
 * keyed by that name. Permission lookups do not read these entries; they go to the server through
 * the proxy.
 */
class AclImpl extends OwnerImpl implements Acl
{
    private String          name;
    private Hashtable		positiveEntries;
    private Hashtable		negativeEntries;
	private AclProxy		proxy;

    AclImpl(AclProxy aclProxy,String str, Principal owner) throws PelvibexException
    {
        super(owner);
        // The name is stored upper-cased, so "abc" reads back as "ABC". A null name throws
        // NullPointerException.
        name = str.toUpperCase();

        positiveEntries = new Hashtable();
		negativeEntries = new Hashtable();
		proxy = aclProxy;
    }
    
    /**
	* Returns the ACL's name.
	* 
	* @return		The ACL's name.
	*/
    public String getName()
    {
        return name;
    }
	
	/**
	 * Returns null, not an empty enumeration, if the server call fails, so callers must check for
	 * null.
	 */
	public Enumeration getPermissions(Principal u)
    {
        try
        {
            return proxy.getPermissions(getName(),u.getName());
        }
        catch(PelvibexException exception)
        {
           if(TRACE.Realm>0)
              exception.printCompleteStackTrace();
        }
        return null;
    }

    /**
     * Sets the ACL's name. This has effect only if the Principal
     * requesting the change is the owner of the ACL.
     * @param caller	The caller making this request.
     * @param str	The new name for this ACL.
     * @exception NotOwnerException	if the caller is not the owner of
     *					this ACL.
     */
    public void setName(Principal caller, String str) throws NotOwnerException
    {
        if ( (caller == null) || (str == null) )
            throw new NullPointerException();

        if (!super.isOwner(caller))
        {
            throw new NotOwnerException();
        }

        // The name is upper-cased here as well, so names set through either path compare the same
        // way.
        name = str.toUpperCase();
    }
    
    /**
    * Adds an ACL entry to this ACL. An entry associates a principal
    * (e.g., an individual or a group) with a set of permissions. Positive
    * and negative entries are kept separately, keyed by principal name.
    *
    * @param caller	The caller making this request.
    * @param entry	The ACL entry to be added to this ACL.
    * @return		true if the ACL entry was successfully added,
    *			false if the ACL entry is already part of this ACL.
    * @exception NotOwnerException	if the caller is not 
    *					the owner of this ACL.
    */
    public boolean addEntry(Principal caller, AclEntry entry)
		throws NotOwnerException
    {
        if ( (caller == null) || (entry == null) )
            throw new NullPointerException();

        if (!super.isOwner(caller))
        {
            throw new NotOwnerException();
        }

		// An entry whose principal already has an entry of the same sign is rejected, and the
		// stored entry is not replaced. An entry with no principal set fails with
		// NullPointerException.
		if(hasEntry(entry.getPrincipal().getName(), entry.isNegative()))
		{
			return false;
		}
		else
		{
			if(entry.isNegative())
                negativeEntries.put(entry.getPrincipal().getName(), entry);
			else
                positiveEntries.put(entry.getPrincipal().getName(), entry);

			return true;
		}
    }
        
    /**
    * Returns an enumeration for the entries in this ACL. Each element within
    * the enumeration is of type AclEntry.
    *
    * @return		An enumeration for the entries in this ACL.
    */
    public Enumeration entries()
    {
        // Builds a snapshot, so later adds and removes do not affect an enumeration already
        // returned. Positive entries come before negative ones; order within each group follows
        // the Hashtable and is not fixed.
        Vector totalEntries = new Vector();

		Enumeration pEnum = positiveEntries.elements();

		while(pEnum.hasMoreElements())
		{
			totalEntries.addElement(pEnum.nextElement());
		}

		Enumeration nEnum = negativeEntries.elements();

		while(nEnum.hasMoreElements())
		{
			totalEntries.addElement(nEnum.nextElement());
		}

		return totalEntries.elements();
    }

    /**
     * Checks whether or not the specified principal has the specified
     * permission in this ACL. The check is delegated to the server
     * through the ACL proxy.
     *
     * @param principal	The principal in question.
     * @param permission The permission in question.
     * @return	true if the principal is granted the permission
     *		specified, false otherwise.
     */
    public boolean checkPermission(Principal principal,
				   Permission permission)
    {
		if(principal==null || permission==null)
			throw(new NullPointerException());

		try
		{
			// The permission is sent by its string form. Any server failure returns false, so the
			// permission is denied.
			return proxy.checkPermission(getName(),principal.getName(),permission.toString());
		}
		catch(PelvibexException exception)
		{
			if(TRACE.Realm>0)
				exception.printCompleteStackTrace();
		}
		return false;
    }

	/**
     * Removes an ACL entry from this ACL.
     *
     * @param caller	The caller making this request.
     * @param entry	The ACL entry to be removed from this ACL.
     * @return	true if the entry was removed, false otherwise
     * @exception NotOwnerException	if the caller is not
     *					the owner of this ACL.
     */
    public boolean removeEntry(Principal caller, AclEntry entry)
		throws NotOwnerException
    {
        if ( (caller == null) || (entry == null) )
            throw new NullPointerException();

        if (!super.isOwner(caller))
        {
            throw new NotOwnerException();
        }

		AclEntry tempEntry = null;
        Object removedEntry = null;

        // Matching is by principal name and sign only. A different entry object for the same
        // principal and sign still removes the stored entry.
        if ( entry.isNegative() )
            {
            	tempEntry = (AclEntry) negativeEntries.get (entry.getPrincipal().getName());
            	if(tempEntry != null)
            		removedEntry = negativeEntries.remove(entry.getPrincipal().getName());            		
            }
		else
            {
            	tempEntry = (AclEntry) positiveEntries.get (entry.getPrincipal().getName());
            	if(tempEntry != null)
            		removedEntry = positiveEntries.remove(entry.getPrincipal().getName());
            }

		return (removedEntry !=null);
    }
	
	/**
     * Returns a string representation of the list of AclEntries contained
	 * in this Acl.

     * @return		A string representation of the list of AclEntries.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        AclEntry entry;

        Enumeration e = entries();
        System.out.println();
        sb.append("\n ----------- \n");
        sb.append(" ACE List : \n");

        for( ; e.hasMoreElements(); )
        {
            entry = (AclEntry)e.nextElement();
            sb.append(entry.toString().trim());
            sb.append("\n");
        }

        sb.append(" ----------- \n");

        return new String(sb);
    }

	/**
	 * A true type means the negative table is checked.
	 */
	private boolean hasEntry(String principal, boolean type)
	{
		AclEntry ce = null;

		if(type)
            ce = (AclEntry)negativeEntries.get(principal);
		else
            ce = (AclEntry)positiveEntries.get(principal);

		if(ce == null)
			return false;
		else
			return true;

	}

}
