/*
 * Holds only String constants that name security permissions, grouped by operation type and by
 * admin service area. Each value is identical to its own field name, so a constant and its text
 * compare equal with equals. The public no-argument constructor does nothing and holds no state.
 */
package pelvibex.jms.runtime.admin;

public class PelvibexSecurityPermissions
{
	public static final String DEFAULT						= "DEFAULT";

	public static final String LOOKUP						= "LOOKUP";

	public static final String CREATE_ADMIN_CONNECTION		= "CREATE_ADMIN_CONNECTION";
	public static final String CREATE_CONNECTION			= "CREATE_CONNECTION";
	public static final String CREATE_PUBLISHER				= "CREATE_PUBLISHER";
	public static final String CREATE_SUBSCRIBER			= "CREATE_SUBSCRIBER";
	public static final String CREATE_DURABLE_SUBSCRIBER	= "CREATE_DURABLE_SUBSCRIBER";
	public static final String UNSUBSCRIBE					= "UNSUBSCRIBE";
	public static final String CREATE_QUEUE_RECEIVER		= "CREATE_QUEUE_RECEIVER";
	public static final String CREATE_QUEUE_BROWSER			= "CREATE_QUEUE_BROWSER";
	public static final String CREATE_QUEUE_SENDER			= "CREATE_QUEUE_SENDER";
	public static final String ROUTER_OUT					= "ROUTER_OUT";
	public static final String ROUTER_IN					= "ROUTER_IN";

	/**
	 * These four constants name admin service areas rather than single operations.
	 */
	public static final String MQ_ADMIN_SERVICES			= "MQ_ADMIN_SERVICES";
	public static final String TRACING_ADMIN_SERVICES		= "TRACING_ADMIN_SERVICES";
	public static final String NAMING_ADMIN_SERVICES		= "NAMING_ADMIN_SERVICES";
	public static final String REALM_ADMIN_SERVICES			= "REALM_ADMIN_SERVICES";

	public PelvibexSecurityPermissions()
	{
	}
    
}
