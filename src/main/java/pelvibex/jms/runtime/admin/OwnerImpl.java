/*
 * Keeps the owners of an access-control list as a Vector of principals, matched with
 * Principal.equals through Vector.contains. Only a current owner may add, remove or list owners,
 * and deleteOwner refuses to remove anything when fewer than two owners are present.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.runtime.RtlErrorCodes;

import java.security.Principal;
import java.security.acl.LastOwnerException;
import java.security.acl.NotOwnerException;
import java.security.acl.Owner;
import java.util.Enumeration;
import java.util.Vector;

class OwnerImpl implements Owner, RtlErrorCodes
{
    private Vector ownerList;

    /**
     * Starts with no owners, so isOwner is false for everyone and addOwner, deleteOwner and owners
     * all throw NotOwnerException.
     */
    OwnerImpl()
    {
        ownerList = new Vector();
    }

    OwnerImpl(Principal owner) throws IllegalOperationException, PelvibexException
    {
        if (owner == null)
            throw new IllegalOperationException("NO_PRINCIPAL_SPECIFIED",
                    "Can't_create_Acl_without_specifying_valid_owner");

        ownerList = new Vector();
        ownerList.addElement(owner);
    }

    public boolean isOwner(Principal owner)
    {
        return ownerList.contains(owner);
    }

    public boolean addOwner(Principal caller, Principal owner) throws NotOwnerException
    {
        if (!isOwner(caller))
            throw new NotOwnerException();

        if (ownerList.contains(owner))
            return false;

        ownerList.addElement(owner);
        return true;
    }

    public boolean deleteOwner(Principal caller, Principal owner)
            throws NotOwnerException, LastOwnerException
    {
        if (!isOwner(caller))
            throw new NotOwnerException();

        // The size check runs before removal, so with one owner even deleting a non-owner throws
        // LastOwnerException, while with two owners deleting an absent principal returns false.
        if (ownerList.size() < 2)
            throw new LastOwnerException();

        return ownerList.removeElement(owner);
    }

    public Enumeration owners(Principal caller) throws NotOwnerException
    {
        if (!isOwner(caller))
            throw new NotOwnerException();

        return ownerList.elements();
    }
}
