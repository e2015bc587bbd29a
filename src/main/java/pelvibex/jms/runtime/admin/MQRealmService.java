/*
 * Gives an admin connection access to realm security data (users, groups, passwords, ACLs and
 * permissions) by passing each request to an IRealmAdminService delegate. Every public method
 * first reads the connection's closed flag and throws ResourceClosedException before touching the
 * delegate. setACL, deleteUser, deleteGroup, createAcl and removeACL also post an advisory message
 * through the connection when ACL-based destination security is off. revalidate swaps in a freshly
 * created delegate from the connection, so later calls reach the new proxy.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.ResourceClosedException;
import pelvibex.jms.runtime.FMQAdvisoryMessage;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.services.admin.IRealmAdminService;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.Permission;
import java.util.Enumeration;

public class MQRealmService implements RtlErrorCodes
{
    /**
     * Delegate for every realm operation; it is not final because revalidate replaces it.
     */
    private IRealmAdminService adminService;
    /**
     * Shared connection that supplies the closed flag, the ACL security setting, the advisory sink
     * and the proxy used by revalidate.
     */
    private MQAdminConnection connection;
    /**
     * Appended to the advisory text in setACL, deleteUser, deleteGroup and createAcl; the embedded
     * newlines split the notice over several lines.
     */
    private String aclNoticeSuffix = ". The changes have been stored in the security database \nPlease restart the server after enabling ACL based destination \nsecurity for the changes to take effect";


    /**
     * Package-private, so instances come from code in this package; neither argument is checked
     * for null here.
     */
    MQRealmService(MQAdminConnection connection, IRealmAdminService service)
    {
        this.adminService = service;
        this.connection = connection;
    }

    public Principal getUser(String userName)
            throws ResourceClosedException, PelvibexException
    {
        // A closed connection fails fast here, so a stale delegate is never called.
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        return adminService.getUser(userName);
    }

    public Group getGroup(String groupName)
            throws ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        return adminService.getGroup(groupName);
    }

    public Enumeration getUserNames()
            throws ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        return adminService.getUserNames();

    }


    public Enumeration getGroupNames()
            throws ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        return adminService.getGroupNames();
    }

    public Principal getDefaultAclOwner()
            throws ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        return adminService.getDefaultAclOwner();

    }

    public Acl getAcl(String aclName)
            throws ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        return adminService.getAcl(aclName);

    }

    public Permission getPermission(String permName)
            throws ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        // The permission name is turned into an integer code by PermissionImpl.getIntPermission,
        // and the delegate is looked up by that code rather than by the name.
        return adminService.getPermission(PermissionImpl.getIntPermission(permName));
    }

    public Enumeration getAclNames()
            throws ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        return adminService.getAclNames();

    }

    public boolean setACL(String dName, Acl acl)
            throws ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        // The advisory only warns that the change needs a restart; setACL is still called
        // afterwards whatever the setting is. The notice is sent before the delegate runs, so it
        // goes out even if that call then throws.
        if(!connection.isACLBasedDestinationSecurityEnabled())
        {
            connection.advisoryMessageNotification( new FMQAdvisoryMessage (FMQAdvisoryMessage.REALM_SERVICE_ADVISORY_MSG_TYPE, "Setting ACL for " +dName + aclNoticeSuffix));
        }
        return adminService.setACL(dName, acl);

    }

    public Group createGroup(String groupName)
            throws InvalidArgumentException, ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException(MQRealmService.class, "CONNECTION_CLOSED");
        // Only the exact empty string is rejected: a name made of spaces gets through, and a null
        // name throws NullPointerException here.
        if(groupName.equalsIgnoreCase(""))
            throw new InvalidArgumentException(MQRealmService.class, "UNABLE_TO_CREATE_USER_OR_GROUP_WITH_EMPTY_NAME");
        return adminService.createGroup(groupName);


    }

    public Principal createUser(String userName, String password)
            throws InvalidArgumentException, ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        // Same rule as createGroup: only "" is rejected and a null userName fails with
        // NullPointerException.
        if(userName.equalsIgnoreCase(""))
            throw new InvalidArgumentException("UNABLE_TO_CREATE_USER_OR_GROUP_WITH_EMPTY_NAME");
        return adminService.createUser(userName, password);

    }

    public boolean deleteUser(String userName)
            throws ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        // The advisory text says an ACL is being deleted and names the user being removed.
        if(!connection.isACLBasedDestinationSecurityEnabled())
        {
            connection.advisoryMessageNotification(new FMQAdvisoryMessage(FMQAdvisoryMessage.REALM_SERVICE_ADVISORY_MSG_TYPE, "Deleting ACL for " + userName + aclNoticeSuffix));
        }
        return adminService.deleteUser(userName);

    }

    public boolean deleteGroup(String groupName)
            throws ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        if(!connection.isACLBasedDestinationSecurityEnabled())
        {
            // As in deleteUser, the notice names the group and is sent before the delegate deletes
            // it.
            connection.advisoryMessageNotification(new FMQAdvisoryMessage(FMQAdvisoryMessage.REALM_SERVICE_ADVISORY_MSG_TYPE, "Deleting ACL for " + groupName + aclNoticeSuffix));
        }
        return adminService.deleteGroup(groupName);

    }

    /**
     * Sets the password without checking the old one; changePasswd is the variant that checks it.
     */
    public boolean changePassword(String userName, String newPassword)
            throws ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        return adminService.changePassword(userName, newPassword);

    }

    public boolean changePasswd(String userName, String newPassword, String oldPassword)
            throws ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        // The old password is checked with authenticateUser, which reads the closed flag again. If
        // the check returns false, changePasswd returns false and the delegate's changePassword is
        // never called. For example, user "a" with a wrong old password gets false and keeps the
        // current password.
        if(authenticateUser(userName, oldPassword))
            return adminService.changePassword(userName, newPassword);
        else
            return false;
    }

    public boolean authenticateUser(String uName, String uPasswd)
            throws ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        return adminService.authenticateUser(uName, uPasswd);
    }

    public Acl createAcl(String aclName, Principal owner)
            throws ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        // As in setACL, the notice goes out first and the ACL is created regardless.
        if(!connection.isACLBasedDestinationSecurityEnabled())
        {
            connection.advisoryMessageNotification(new FMQAdvisoryMessage(FMQAdvisoryMessage.REALM_SERVICE_ADVISORY_MSG_TYPE, "Creating ACL for " +aclName + aclNoticeSuffix));
        }
        return adminService.createAcl(aclName, owner);

    }

    public AclEntry createAclEntry()
            throws ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        return adminService.createAclEntry();
    }

    public boolean removeACL(String dName)
            throws ResourceClosedException, PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
        if(!connection.isACLBasedDestinationSecurityEnabled())
        {
            // This notice has no restart suffix and says the ACL "has been removed" before the
            // delegate's removeACL has run.
            FMQAdvisoryMessage message =
                    new FMQAdvisoryMessage(FMQAdvisoryMessage.REALM_SERVICE_ADVISORY_MSG_TYPE, "Acl -->" + dName +" " + " has been removed from the server");
            connection.advisoryMessageNotification(message);
        }
        return adminService.removeACL(dName);
    }

    /**
     * revalidate does not read the closed flag. If recreateRealmServiceProxy throws, the
     * assignment never happens, so the old delegate stays in place.
     */
    void revalidate() throws PelvibexException
    {
        this.adminService = connection.recreateRealmServiceProxy();
    }
}
