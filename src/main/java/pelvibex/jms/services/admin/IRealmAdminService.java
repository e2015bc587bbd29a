package pelvibex.jms.services.admin;

import pelvibex.jms.common.PelvibexException;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.Permission;
import java.util.Enumeration;

/**
 * The Realm Manager is the top managment object for all the Security and Authentication
 * procedures for the Realm. <br>
 * A RealmManager is to be obtained by authenticating with Username/Password pair of
 * default adminstrator.
 */
public interface IRealmAdminService
{
	/** Creates a new group with the specified name. A Group is a set of principals and
	 * optionally a set of other groups.
	 *
	 * @param groupName the name of the new group.
	 * @return the new group.
	 */
   public Group createGroup(String groupName) throws PelvibexException;


	/**
	 * Creates a new user with the specified name and password.
	 *
	 * @param userName - Unique name of the new user
	 * @param password - Password of the user.
	 * @return The new <u>Principal</u> if successfully created or an exception.
	 */
   public Principal createUser(String userName, String password) throws PelvibexException;


	/** Returns the user with the specified name.
	 *
	 * @param userName - Name of the user to be retrieved.
	 * @return <u>Principal</u>of the user specified
	 * @Throws an exception if ther is no such user with related name
	 */
	public Principal getUser(String userName) throws PelvibexException;

	/** Returns the group with the specified name. An Group is a set of principals and
	 * optionally a set of other groups.
	 *
	 * @param groupName - name of the group
	 * @return Group - get group repesented by groupname.
	 */
	public Group getGroup(String groupName) throws PelvibexException;

	/**
	 * Deletes the specified user and removes all the
	 * Role information aossiated with the user.. After deleting
	 * ...the user, if the same user is found through getUser() this throws
	 * exception.
	 *
	 * @param userName Name of the user to be deleted.
	 * @return true if the user is successfully deleted.
	 */
	public boolean deleteUser(String userName) throws PelvibexException;

	/**
	 * Returns an enumNames of users in the system.
	 * @return means the method returns anything which supports nextElement()
	 * 	Throws exception in oder cases.
	 */
	public Enumeration getUserNames() throws PelvibexException;

	/**
	 * Returns an enumNames of groups in the system.
	 * @return means the method returns anything which supports nextElement()
	 */
	public Enumeration getGroupNames() throws PelvibexException;

	/**
	 * Deletes the specified group.
	 *
	 * @param groupName Name of the group to be deleted.
	 * @return true if the group is successfully deleted.
	 */
	public boolean deleteGroup(String groupName) throws PelvibexException;

	/**
	 * A Method to change the password of the  specified user.
	 *
	 * @return true if the password change is successfull.
	 * @param userName - Name of the user
	 * @param newPasssword - New Password of the user.
	 */
	public boolean changePassword(String userName,	String newPasssword) throws PelvibexException;

	/**Authenticate user/password .
	 * @throws PelvibexException
	 */
	public boolean authenticateUser(String userName,String password) throws PelvibexException;

	/** Returns the default owner that would be provided for Acl without
	 *	an owner
	 *
	 */
	public Principal getDefaultAclOwner() throws PelvibexException;


	/** Creates an ACL lists without the ACL entries.
	 *
	 * @param aclName  ACL List name
	 * @param principal  default owner of the ACL (Typically administrator).
	 * @return Acl
	 */
   public Acl createAcl(String aclName, Principal principal) throws PelvibexException;

	/**
	 * Creates an <code>AclEntry</code> objectt
	 */
	public AclEntry createAclEntry() throws PelvibexException;


	/** gets the Access Control list from the RealmManager
	 *
	 * * @param aclName  ACL List name
	 */
	public Acl getAcl(String aclName) throws PelvibexException;

	/** sets NEW Access Control list to the RealmManager .
	 * This is useful when setting the modified Acl.
	 *
	 * * @param aclName  ACL List name
	 */
	public boolean setACL(String aclName, Acl acl)throws PelvibexException;

	/** removes ACL list and returns true if success.
	 *
	 * * @param aclName  ACL List name
	 */
	public boolean removeACL(String aclName) throws PelvibexException;


	/**
	 * Turns an int operation code into a java.security.acl Permission. The typical flow is as
	 * follows. Create or fetch an Acl with createAcl or getAcl. Get an AclEntry from
	 * createAclEntry. Set its principal and add the Permission from this method to it. Add the
	 * entry to the Acl. Then hand the Acl back with setACL, which is the call this interface
	 * offers for storing a modified Acl under its name. The accepted operType values are fixed by
	 * whatever produces them, so pass only those codes.
	 */
	public Permission getPermission(int operType)throws PelvibexException;

	/** Returns the enumeration of all the Acl names.
	 */
	public Enumeration getAclNames() throws PelvibexException;
}
