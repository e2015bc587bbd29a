/*
 * Exposes the realm's user, group, ACL and permission administration to the client by turning each
 * call into one remote request over a shared PelvibexKRPCObject. Nearly every remote method
 * follows the same path: it obtains a request writer, writes an operation code and its arguments,
 * sends under a lock on the shared object, waits for the reply, decodes the result into
 * PrincipalImpl, GroupImpl, AclImpl or plain values, and finally recycles the writer and reader.
 * Group and ACL objects it builds receive their own GroupProxy or AclProxy over the same
 * krpcObject. createAcl and createAclEntry only build local objects and send nothing.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.admin.IRealmAdminService;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Package-private, so callers reach it only through code in this package, and they see it through
 * the IRealmAdminService interface.
 */
class MQRealmServiceProxy implements IRealmAdminService, RtlErrorCodes
{
	/**
	 * Single connection shared by every call and by every GroupProxy and AclProxy this class
	 * creates, which is why each request/reply pair locks on this same object.
	 */
	private final PelvibexKRPCObject krpcObject;

	MQRealmServiceProxy(PelvibexKRPCObject krpcObject)
	{
		this.krpcObject = krpcObject;
	}
   
   
    /**
     * Sends the user name and wraps the name the server returns in a PrincipalImpl, so the
     * returned principal carries the server's name rather than the argument.
     */
    public java.security.Principal getUser(java.lang.String userName)
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req=null;
		ClientReplyReader rep=null;
		try
		{		
			try
			{
				req = krpcObject.getRequestWriter();
			}
			catch( Exception rbe )
			{
				// Any failure to get a writer, of whatever exception type, becomes an
				// IllegalOperationException with the unbound-context code, while I/O failures
				// later in the call become ConnectionFailedException.
				throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
			}
			req.initializeRequest(8223);
			req.writeUTF( userName );
			
			// Sending and waiting happen inside one lock on the shared object, so another thread
			// locking the same object cannot send between this send and this wait and take this
			// call's reply.
			synchronized(krpcObject)
			{
				req.sendRequest();
				rep = krpcObject.waitForReply();
			}
			   
			return new PrincipalImpl( rep.readUTF() );
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		finally
		{
			// The writer and reader are handed back only once a reply has arrived; if the call
			// fails before waitForReply returns, rep is still null and neither is recycled here.
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
	}
	
	public java.security.acl.Group getGroup(java.lang.String groupName)
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req=null;
		ClientReplyReader rep=null;
		try
		{		
			try
			{
				req = krpcObject.getRequestWriter();
			}
			catch( Exception rbe )
			{
				throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
			}
			req.initializeRequest(8224);
			req.writeUTF( groupName);
			
			synchronized(krpcObject)
			{
				req.sendRequest();
				rep = krpcObject.waitForReply();
			}
			   
			// Builds the group from the name in the reply, attaching a fresh GroupProxy on the
			// same connection.
			return new GroupImpl( new GroupProxy(krpcObject), rep.readUTF() );
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		finally
		{
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
	}
	
	/*	This returns the names of all the users registered in the realm
		@return An enumeration of user Names 
		@see pelvibex.jms.runtime.admin.MQRealmServiceProxy#getGroupNames()
	*/
	public java.util.Enumeration getUserNames()
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req = null;
		ClientReplyReader rep = null;
		try
		{		
		try
		{
			req = krpcObject.getRequestWriter();
		}
		catch( Exception rbe )
		{
			throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
		}
		req.initializeRequest(8226);
			
		synchronized(krpcObject)
		{
			req.sendRequest();
			rep = krpcObject.waitForReply();
		}
		
		// The reply is a list of names, each preceded by a non-zero marker byte and ended by a
		// zero byte; for example, markers and names 1 "alice" 1 "bob" 0 give an enumeration of
		// alice, bob, and a reply that starts with 0 gives an empty enumeration.
		Vector result = new Vector();
		while( rep.readByte()!=0 )
		{
			result.addElement( rep.readUTF() );
		}
			   
		return result.elements();
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		finally
		{
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
	}
   
	/*	This returns the names of all the groups registered in the realm
		@return An enumeration of group Names 
		@see pelvibex.jms.runtime.admin.MQRealmServiceProxy#getUserNames()
	*/
	public java.util.Enumeration getGroupNames()
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req
			= null;
		ClientReplyReader rep = null;
		try
		{		
		try
		{
			req = krpcObject.getRequestWriter();
		}
		catch( Exception rbe )
		{
			throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
		}
			req.initializeRequest(8227);
			
			synchronized(krpcObject)
			{
				req.sendRequest();
				rep = krpcObject.waitForReply();
			}
		
			// Reads the same zero-terminated list of names as getUserNames.
			Vector result = new Vector();
			while( rep.readByte()!=0 )
			{
				result.addElement( rep.readUTF() );
			}
			   
			return result.elements();
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		finally
		{
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
	}
	
	/**
	* Returns the user which owns the acl if no owner is explicitly specified
	*/
	public Principal getDefaultAclOwner()
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req
	    = null;
		ClientReplyReader rep = null;
		try
		{		
		try
		{
			req = krpcObject.getRequestWriter();
		}
			catch( Exception rbe )
			{
				throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
			}
			req.initializeRequest(8231);
			
			synchronized(krpcObject)
			{
				req.sendRequest();
				rep = krpcObject.waitForReply();
			}
		
			// Gives the principal that getAcl passes as the caller when it adds owners and entries
			// to a freshly read ACL.
			return new PrincipalImpl( rep.readUTF() );
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		finally
		{
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
	}

	/**
	 * Reads a whole ACL from one reply: its name, then a zero-terminated list of entries, each
	 * holding a principal that is either a group or a user, a negative flag and a zero-terminated
	 * list of permission names.
	 */
	public java.security.acl.Acl getAcl(java.lang.String aclName)
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req
			= null;
		ClientReplyReader rep = null;
		try
		{		
			try
			{
				req = krpcObject.getRequestWriter();
			}
			catch( Exception rbe )
			{
				throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
			}
			req.initializeRequest(8234);
			req.writeUTF( aclName );
			
			synchronized(krpcObject)
			{
				req.sendRequest();
				rep = krpcObject.waitForReply();
			}
		
			// This makes a second round trip on the same connection while the first reply is still
			// unread, taking the lock again, and its result is the caller for every addOwner and
			// addEntry below.
			Principal defOwner = getDefaultAclOwner();
			Acl acl = new AclImpl(new AclProxy(krpcObject), rep.readUTF(), defOwner);
			// Each non-zero byte announces another entry; a zero byte ends the ACL.
			while( rep.readByte() != 0 )
			{
				AclEntryImpl ent = new AclEntryImpl();
		
				int tmp3 = rep.readByte();
				// A type byte of 1 marks a group, and any other value is read as a plain user.
				boolean isGroup = tmp3==1;
				
				PrincipalImpl owner = null;
				if( isGroup )
				{
					owner = new GroupImpl( new GroupProxy(krpcObject), rep.readUTF() );
				}
				else
				{
					owner = new PrincipalImpl( rep.readUTF() );
				}
				
				// Every entry principal is also made an owner of the ACL, with the default owner
				// as the caller; if the ACL rejects that caller, the NotOwnerException is caught
				// below.
				acl.addOwner(defOwner, owner);

				ent.setPrincipal( owner );
				
				// A true flag turns the whole entry into one that denies its permissions.
				if( rep.readBoolean() )
				{
					ent.setNegativePermissions();
				}
				
				// Permissions arrive as trimmed names and are turned into Permission objects by
				// PermissionImpl.getPermission, with a zero byte ending the list.
				while( rep.readByte() != 0 )
				{
					String str = rep.readUTF().trim();
					Permission perm = PermissionImpl.getPermission( str );
					ent.addPermission( perm );
				}
				
				acl.addEntry( defOwner, ent );
			}
			   
			return acl;
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		catch(NotOwnerException noe)
		{
			// Reports a default owner that the ACL would not accept as an owner.
			throw new IllegalOperationException("NOT_OWNER_ERROR", "Specified_Principal_is_not_the_acl_owner", noe);
		}
		finally
		{
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
   }

	/*	This creates a permission corresponding to the permission id passed.
        @param permId the permission id
		@return A java.security.acl.Permission object
	*/
	public java.security.acl.Permission getPermission(int permId)
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req
			= null;
		ClientReplyReader rep = null;
		try
		{		
			try
			{
				req = krpcObject.getRequestWriter();
			}
			catch( Exception rbe )
			{
				throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
			}
			req.initializeRequest(8237);
			// The permission id goes over as an int and the server answers with the permission's
			// name, which PermissionImpl maps back to a Permission.
			req.writeInt( permId );
			
			synchronized(krpcObject)
			{
				req.sendRequest();
				rep = krpcObject.waitForReply();
			}
		
			String str = rep.readUTF();            		
			return PermissionImpl.getPermission( str );
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		finally
		{
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
	}

	/*	This returns the names of all the acls registered in the realm
		@return An enumeration of acl Names 
		@see pelvibex.jms.runtime.admin.MQRealmServiceProxy#getUserNames()
	*/
	public java.util.Enumeration getAclNames()
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req
		= null;
		ClientReplyReader rep = null;
		try
		{		
			try
			{
				req = krpcObject.getRequestWriter();
			}
			catch( Exception rbe )
			{
				throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
			}
			req.initializeRequest(8238);
			
			synchronized(krpcObject)
			{
				req.sendRequest();
				rep = krpcObject.waitForReply();
			}
		
			Vector result = new Vector();
			// Same zero-terminated name list as getUserNames, here holding ACL names.
			while( rep.readByte()!=0 )
			{
				result.addElement( rep.readUTF() );
			}
			   
			return result.elements();
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		finally
		{
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
	}

	/*	
		@return A string which represents the name of the realm
		@see pelvibex.jms.services.admin.IRealmAdminService#getName()
	*/
	public java.lang.String getName()
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req
	= null;
		ClientReplyReader rep = null;
		try
		{		
			try
			{
				req = krpcObject.getRequestWriter();
			}
			catch( Exception rbe )
			{
				throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
			}
			req.initializeRequest(8239);
			
			synchronized(krpcObject)
			{
				req.sendRequest();
				rep = krpcObject.waitForReply();
			}
		
			// The realm name is fetched from the server on every call; nothing is cached.
			return rep.readUTF();
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		finally
		{
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
	}

	/**
	 * Writes the whole ACL into one request in a layout that mirrors what getAcl reads, except
	 * that permissions are sent as ints, and returns the server's boolean answer.
	 */
	public boolean setACL(java.lang.String targetName, java.security.acl.Acl acl)
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req
		= null;
	ClientReplyReader rep = null;
		try
		{		
			try
			{
				req = krpcObject.getRequestWriter();
			}
			catch( Exception rbe )
			{
				throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
			}
			req.initializeRequest(8235);			
			req.writeUTF( targetName );
			req.writeUTF( acl.getName() );
			
			// For example, one entry for group g with two positive permissions is written as 1, 1,
			// "g", false, 1, int, 1, int, 0, followed by the closing 0 for the ACL.
			Enumeration ents = acl.entries();

			while( ents.hasMoreElements() )
			{
				req.writeByte( 1 ); // this is used by the listening servant
									// to differentiate between a EOF and
									// another acl entry coming in.
		
				AclEntry ent = (AclEntry)ents.nextElement();  
				try
				{
					// The cast decides the type byte: a Group principal is sent with 1, and any
					// other principal falls into the catch block and is sent with 0.
					Group ownerGrp = (Group)ent.getPrincipal();
					req.writeByte( 1 );
					req.writeUTF( ownerGrp.getName() );
				}
				catch( ClassCastException cce )
				{
					Principal ownerPrec = ent.getPrincipal();
					req.writeByte( 0 );
					req.writeUTF( ownerPrec.getName() );
				}
		
				// The negative flag is sent for each entry so that getAcl can restore it with
				// setNegativePermissions.
				req.writeBoolean( ent.isNegative() );
                
				Enumeration perms = ent.permissions();
				while( perms.hasMoreElements() )
				{
					req.writeByte( 1 ); // this is used by the listening servant
										// to differentiate between a EOF and
										// another perm coming in.
					int intPerm = PermissionImpl.getIntPermission( ((Permission)perms.nextElement()).toString().trim() );
					// Each permission is sent as the int that PermissionImpl.getIntPermission maps
					// its trimmed toString() to.
					req.writeInt( intPerm );
				}
				req.writeByte( 0 ); // this is used by the listening servant
								// to differentiate between a EOF and
								// more permissions coming in.
			}
			// Closes the entry list, so an ACL with no entries is sent as just its two names
			// followed by a single 0.
			req.writeByte( 0 ); // this is used by the listening servant
								// to differentiate between a EOF and
								// another acl entry coming in.
				
			synchronized(krpcObject)
			{
				req.sendRequest();
				rep = krpcObject.waitForReply();
			}
		
			// The result is only the server's boolean; the ACL object is not changed.
			return rep.readBoolean();
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		finally
		{
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
	}

	/*	
		@param groupName the group to be created
		@return A group object corresponding to the group id passed
		@see pelvibex.jms.services.admin.IRealmAdminService#createGroup(java.lang.String)
	*/
	public java.security.acl.Group createGroup(java.lang.String groupName)
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req
			= null;
		ClientReplyReader rep = null;
		try
		{		
			try
			{
				req = krpcObject.getRequestWriter();
			}
			catch( Exception rbe )
			{
				throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
			}
			
			req.initializeRequest(8221);
			req.writeUTF( groupName);
			
			synchronized(krpcObject)
			{
				req.sendRequest();
				rep = krpcObject.waitForReply();
			}
		
			// The reply is waited for but not read, and the group is built from the name that was
			// passed in.
			return new GroupImpl( new GroupProxy(krpcObject), groupName );
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		finally
		{
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
	}

	/*	
		@param userName user id
		@param password password
		@return A Principal object
		@see pelvibex.jms.services.admin.IRealmAdminService#createUser(java.lang.String, java.lang.String)
	*/
	public java.security.Principal createUser(java.lang.String userName, java.lang.String password)
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req
		= null;
		ClientReplyReader rep = null;
		try
		{		
			try
			{
				req = krpcObject.getRequestWriter();
			}
			catch( Exception rbe )
			{
				throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
			}
			
			req.initializeRequest(8222);
			req.writeUTF( userName );
			// A null password is replaced by an empty string, so the server always receives two
			// strings.
			if( password==null )
			{
				password = "";
			}
			req.writeUTF( password );
			
			synchronized(krpcObject)
			{
				req.sendRequest();
				rep = krpcObject.waitForReply();
			}
		
			return new PrincipalImpl( rep.readUTF() );
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		finally
		{
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
	}
   
	/*	Deletes the specified user from the system
		@param userName id of the user whom you want to delete
		@return true if the deletion was successful
		@see pelvibex.jms.services.admin.IRealmAdminService#deleteUser(java.lang.String)
	*/
	public boolean deleteUser(java.lang.String userName)
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req
			= null;
		ClientReplyReader rep = null;
		try
		{		
		try
		{
			req = krpcObject.getRequestWriter();
		}
		catch( Exception rbe )
		{
			throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
		}
		req.initializeRequest(8225);
			req.writeUTF( userName );
			
			synchronized(krpcObject)
			{
				req.sendRequest();
				rep = krpcObject.waitForReply();
			}
		
			// Returns the server's boolean answer as is; a user the server does not delete gives
			// false rather than an exception.
			return rep.readBoolean();
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		finally
		{
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
	}

	/*	Deletes a group
		@param groupName the id of the group to be deleted
		@return true if successful
		@see pelvibex.jms.services.admin.IRealmAdminService#deleteGroup(java.lang.String)
	*/
	public boolean deleteGroup(java.lang.String groupName)
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req
			= null;
		ClientReplyReader rep = null;
		try
		{		
		try
		{
			req = krpcObject.getRequestWriter();
		}
		catch( Exception rbe )
		{
			throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
		}
		req.initializeRequest(8228);
			req.writeUTF( groupName );
			
			synchronized(krpcObject)
			{
				req.sendRequest();
				rep = krpcObject.waitForReply();
			}
		
			// Like deleteUser, the boolean comes straight from the server.
			return rep.readBoolean();
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		finally
		{
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
	}

	/*	Changes the password of a particular user
		@param userName the id of the user whose password is to be changed
		@param password the new password
		@return true if successful
		@see pelvibex.jms.services.admin.IRealmAdminService#changePassword(java.lang.String, java.lang.String)
	*/
	public boolean changePassword(java.lang.String userName, java.lang.String password)
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req
		= null;
		ClientReplyReader rep = null;
		try
		{		
		try
		{
			req = krpcObject.getRequestWriter();
		}
		catch( Exception rbe )
		{
			throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
		}
		req.initializeRequest(8229);
			req.writeUTF( userName );
			
			// An int flag comes before the password: 0 with no string when it is null, otherwise 1
			// followed by the password.
			if( password==null )
			{
				req.writeInt(0);
			}
			else
			{
				req.writeInt(1);
				req.writeUTF( password );
			}
		
			synchronized(krpcObject)
			{
				req.sendRequest();
				rep = krpcObject.waitForReply();
			}
		
			return rep.readBoolean();
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		finally
		{
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
	}

	/*	Authenticates the user passed in
		@param userName id of the user
		@param password
		@return true if the user was authenticated
		@see pelvibex.jms.services.admin.IRealmAdminService#authenticateUser(java.lang.String, java.lang.String)
	*/
	public boolean authenticateUser(java.lang.String userName, java.lang.String password)
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req
		    = null;
		ClientReplyReader rep = null;
		try
		{		
			try
			{
				req = krpcObject.getRequestWriter();
			}
			catch( Exception rbe )
			{
				throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
			}
			req.initializeRequest(8230);
			req.writeUTF( userName );
			
			// Both null and the empty string are sent as flag 0 with no password, so the server
			// cannot tell them apart.
			if( password==null || password.equalsIgnoreCase("") )
			{
				req.writeInt(0);
			}
			else
			{
				req.writeInt(1);
				req.writeUTF( password );
			}
		
			synchronized(krpcObject)
			{
				req.sendRequest();
				rep = krpcObject.waitForReply();
			}
		
			return rep.readBoolean();
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		finally
		{
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
	}

	/*	Creates a new acl which can used to set permissions for targets
		@param aclName the id of the acl
		@param owner the owner of the acl
		@return an Acl object which has the specified name owned by the
				Principal which is passed in
		@see pelvibex.jms.services.admin.IRealmAdminService#createAcl(java.lang.String, java.security.Principal)
	*/
	public java.security.acl.Acl createAcl(java.lang.String aclName, java.security.Principal owner)
		throws PelvibexException
	{
		// Builds the ACL locally with an AclProxy on the shared connection; the server learns of
		// it only when it is passed to setACL.
		return new AclImpl(new AclProxy(krpcObject), aclName, owner);
	}
   
	/*	Creates a new AclEntry which can later be added to an Acl
		@return an empty Acl Entry
		@see pelvibex.jms.services.admin.IRealmAdminService#createAclEntry()
	*/
	public java.security.acl.AclEntry createAclEntry()
		throws PelvibexException
	{
		// Builds a local, empty entry and makes no round trip.
		return new AclEntryImpl();
	}

	public boolean removeACL(java.lang.String aclName)
		throws ConnectionFailedException, IllegalOperationException, PelvibexException
	{
		ClientRequestWriter req
			= null;
		ClientReplyReader rep = null;
		try
		{		
			try
			{
				req = krpcObject.getRequestWriter();
			}
			catch( Exception rbe )
			{
				throw new IllegalOperationException(RtlErrorCodes.class, "UNBOUND_CONTEXT_ERROR", "InitialContext_is_null::_Not_bound",rbe);
			}
		
			req.initializeRequest(8236);
			req.writeUTF( aclName );
			
			synchronized(krpcObject)
			{
				req.sendRequest();
				rep = krpcObject.waitForReply();
			}
		
			// Returns the server's boolean for the named ACL.
			return rep.readBoolean();
		}
		catch(IOException ioe)
		{
			throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", ioe);
		}
		finally
		{
			if(rep != null)
			{
				req.recycle();
				rep.recycle();
			}
		}		
	}
}
