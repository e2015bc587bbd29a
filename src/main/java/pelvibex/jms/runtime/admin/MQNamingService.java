/*
 * Client-facing naming API over an INamingAdminService. Each public call first fails with
 * ResourceClosedException once the owning MQAdminConnection is marked closed, and otherwise
 * delegates to the service. lookup adds a conversion step: returned JMSMetaData is turned into
 * runtime objects through creator factories that are loaded reflectively on first use. revalidate
 * swaps in a fresh service proxy obtained from the connection, and every call after that goes to
 * the new proxy.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.ResourceClosedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.runtime.PelvibexObjectCreatorFactory;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.admin.INamingAdminService;

/**
 * Corresponds to the javax.naming.InitialContext.
 */
public class MQNamingService implements RtlErrorCodes
{
	/**
	 * Not final, because revalidate replaces it; calls made after that reach the recreated proxy.
	 */
	private INamingAdminService adminService;
	private MQAdminConnection adminConnection;
	/**
	 * Holds PelvibexObjectCreatorFactory instances in registration order. lookup asks them in this
	 * order, and the first non-null result wins.
	 */
	private java.util.Vector objectFactories;

	/**
	 * Constructs a Naming implementation
	 */
	MQNamingService(MQAdminConnection parent,
					INamingAdminService adminService)
	{
		this.adminService = adminService;
		this.adminConnection = parent;
		objectFactories = new java.util.Vector();
	}

	/**
	 * Binds the specified name to the named
	 * object.
	 */
	public boolean bind(String name, Object object)
		throws ResourceClosedException, PelvibexException
	{
		// The closed flag is read from the connection field on every call, so a connection closed
		// after this object was built is still caught.
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		return adminService.bind(name, object);
	}

	/**
	 * Binds the specified name to the named
	 * object.
	 */
	public boolean bind(String name, Object o, boolean ttl)
		throws ResourceClosedException, PelvibexException
	{
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		return adminService.bind(name, o, ttl);
	}

	/**
	 * Rebinds the specified name to the named
	 * object.
	 */
	public boolean rebind(String name, Object object, boolean ttl)
		throws ResourceClosedException, PelvibexException
	{
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		return adminService.rebind(name, object, ttl);
	}

	/**
	 * Unbinds the named object.
	 */
	public boolean destroy(String name)
		throws ResourceClosedException, PelvibexException
	{
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		return adminService.destroy(name);
	}

	/**
	 * Enumerates the objects bound
	 * in this namespace.
	 */
	public java.util.Enumeration elements()
		throws ResourceClosedException, PelvibexException
	{
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		return adminService.elements();
	}

	/**
	 * Retrieves the named object.
	 */
	public Object lookup(String name) throws InvalidArgumentException, UnsuccessfulOperationException, ResourceClosedException, PelvibexException
	{
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		try
		{
			if (TRACE.Naming > 1)
				System.out.println(FMQI18Nutil.getL10NMsg(MQNamingService.class, "Looking_up_this_object_name::_",name));

			// Factories load lazily. Because registerFactory swallows load failures, the vector
			// stays empty if none load, and the next lookup tries again.
			if (objectFactories.isEmpty())
				registerDefaultFactories();
			// Anything that is not JMSMetaData, including null, is returned unchanged by the else
			// branch.
			Object o = adminService.lookup(name);
			if (o instanceof JMSMetaData)
			{
				if (TRACE.Naming > 1)
					System.out.println(FMQI18Nutil.getL10NMsg(MQNamingService.class, "Looked_up_this_metadata::_",o));

				// For example, a NAMED_TOPIC looked up as "a.b.*" has that name stored on its
				// metadata, while "a*" (no dot) or "a.b" (no wildcard) does not.
				if (shouldSetName(name, (JMSMetaData)o))
					((JMSMetaData)o).setName(name);

				Object result = null;
				// Each factory receives the metadata and the parent connection factory's
				// environment. A null result moves on to the next factory.
				for (int i = 0; i < objectFactories.size(); i++)
				{
					result = ((PelvibexObjectCreatorFactory)objectFactories.
							  elementAt(i)).createObject(
									  (JMSMetaData)o,
									  adminConnection.getParentConnectionFactory().
									  getICEnvironment());
					if (result != null)
						return result;
				}
			}
			else
				return o;
		}
		catch(Exception e)
		{
			// Any failure inside the try is traced and rethrown as UnsuccessfulOperationException
			// carrying the original exception's text, whether it came from the service, a factory
			// or fetching the environment.
			if(TRACE.Naming > 1)
				e.printStackTrace();
			throw new UnsuccessfulOperationException(FMQI18Nutil.getL10NMsg(MQNamingService.class, "Lookup_failed_::_",e.toString()));
		}
		// Reached only for metadata that no factory turned into an object, including when no
		// factory loaded at all. It is thrown outside the try, so it is not rewrapped.
		throw new InvalidArgumentException(MQNamingService.class,"Lookup_failed_::_" + "No_Such_Element");
	}

	void revalidate() throws PelvibexException
	{
		adminService =
			adminConnection.recreateNameServiceProxy();
	}

	/**
	 * Returns true only when the metadata is a named topic and the name contains both a '*' or '#'
	 * wildcard and at least one '.'.
	 */
	private boolean shouldSetName(String name, JMSMetaData data)
	{
		boolean isTopic = (data.getType() == IPelvibexConstants.NAMED_TOPIC);
		boolean hasWildcard =  !(name.indexOf("*") == -1 && name.indexOf('#') == -1);
		boolean validName = (name.indexOf(".") != -1);

		return (isTopic && hasWildcard && validName);
	}

	private void registerDefaultFactories()
	{
		registerFactory("pelvibex.jms.runtime.pubsub.PelvibexPubSubObjectFactory");
		registerFactory("pelvibex.jms.runtime.ptp.PelvibexPTPObjectFactory");
		registerFactory("pelvibex.jms.runtime.admin.PelvibexAdminObjectFactory");
	}

	/**
	 * Loads the class by name and creates it through its no-arg constructor. Any Throwable, such
	 * as a missing class or a failed cast, is swallowed after optional tracing, so one missing
	 * factory leaves the others registered.
	 */
	private void registerFactory(String className)
	{
		try
		{
			Class factoryClass = Class.forName(className);
			PelvibexObjectCreatorFactory factory = (PelvibexObjectCreatorFactory)factoryClass.
												  newInstance();
			objectFactories.addElement(factory);
		}
		catch (Throwable e)
		{
			if (TRACE.Naming > 1)
				e.printStackTrace();
		}
	}
}
