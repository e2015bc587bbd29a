/*
 * Defines the fixed set of named JMS permissions as shared Permission instances, and maps
 * permission names case-insensitively either to those instances or to int bit flags. getPermission
 * and getIntPermission accept the same seventeen names and throw UnsuccessfulOperationException
 * for anything else. Two PermissionImpl objects are equal when their trimmed names match ignoring
 * case, so a newly built instance equals the matching constant.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.RtlErrorCodes;

import java.security.acl.Permission;

public class PermissionImpl implements RtlErrorCodes, Permission
{
    // These are the final constants for all JMS permissions
    public static final Permission DS_PERMISSION = new PermissionImpl("CREATE_DURABLE_SUBSCRIBER");
    /**
     * Each constant is built from exactly the string getPermission tests for it, so lookup by name
     * returns these shared objects.
     */
    public static final Permission NDS_PERMISSION = new PermissionImpl("CREATE_SUBSCRIBER");
    public static final Permission PUB_PERMISSION = new PermissionImpl("CREATE_PUBLISHER");
    public static final Permission CONNECTION_PERMISSION = new PermissionImpl("CREATE_CONNECTION");
    public static final Permission QUEUE_BROWSER_PERMISSION = new PermissionImpl("CREATE_QUEUE_BROWSER");
    public static final Permission QUEUE_RECEIVER_PERMISSION = new PermissionImpl("CREATE_QUEUE_RECEIVER");
    public static final Permission QUEUE_SENDER_PERMISSION = new PermissionImpl("CREATE_QUEUE_SENDER");
    public static final Permission LOOKUP_PERMISSION = new PermissionImpl("LOOKUP");
    public static final Permission ADMIN_CONNECTION_PERMISSION = new PermissionImpl("CREATE_ADMIN_CONNECTION");
    public static final Permission ROUTER_OUT_PERMISSION = new PermissionImpl("ROUTER_OUT");
    public static final Permission ROUTER_IN_PERMISSION = new PermissionImpl("ROUTER_IN");
    public static final Permission UNSUBSCRIBE_PERMISSION = new PermissionImpl("UNSUBSCRIBE");
    public static final Permission MQ_ADMIN_SERVICES_PERMISSION = new PermissionImpl("MQ_ADMIN_SERVICES");
    public static final Permission TRACING_ADMIN_SERVICES_PERMISSION = new PermissionImpl("TRACING_ADMIN_SERVICES");
    public static final Permission NAMING_ADMIN_SERVICES_PERMISSION = new PermissionImpl("NAMING_ADMIN_SERVICES");
    public static final Permission REALM_ADMIN_SERVICES_PERMISSION = new PermissionImpl("REALM_ADMIN_SERVICES");
    public static final Permission DEFAULT_PERMISSION = new PermissionImpl("DEFAULT");

    //these are the corresponding int flags for the permissions
    private static final int DEFAULT_FLAG = 0;
    /**
     * Every non-default flag is a distinct power of two, so flags ORed together keep each
     * permission in its own bit; for example LOOKUP_FLAG | PUBLISHER_FLAG is 9. DEFAULT_FLAG is 0
     * and sets no bit.
     */
    private static final int LOOKUP_FLAG = 1;
    private static final int ADMIN_CONNECTION_FLAG = 2;
    private static final int CONNECTION_FLAG = 4;
    private static final int PUBLISHER_FLAG = 8;
    private static final int SUBSCRIBER_FLAG = 16;
    private static final int DURABLE_SUBSCRIBER_FLAG = 32;
    private static final int UNSUBSCRIBE_FLAG = 64;
    private static final int QUEUE_RECEIVER_FLAG = 128;
    private static final int QUEUE_BROWSER_FLAG = 256;
    private static final int QUEUE_SENDER_FLAG = 512;
    private static final int ROUTER_OUT_FLAG = 1024;
    private static final int ROUTER_IN_FLAG = 2048;
    private static final int MQ_ADMIN_SERVICES_FLAG = 4096;
    private static final int TRACING_ADMIN_SERVICES_FLAG = 8192;
    private static final int NAMING_ADMIN_SERVICES_FLAG = 16384;
    private static final int REALM_ADMIN_SERVICES_FLAG = 32768;

    /**
     * Stored trimmed by the constructor and compared ignoring case in equals; toString returns it
     * unchanged.
     */
    private String permissionName;

    PermissionImpl(String realPermission)
    {
        // Because of the trim, " LOOKUP " and "LOOKUP" build equal permissions; a null name fails
        // here with NullPointerException.
        this.permissionName = realPermission.trim();
    }

    /**
     * Returns the permission constant corresponding to a particular string.
     *
     * @param permStr the string representation of the permission
     */

    public static Permission getPermission(String permStr)
            throws UnsuccessfulOperationException, PelvibexException
    {
        // The chain compares permStr against each name with equalsIgnoreCase and returns the first
        // match, so "lookup" yields LOOKUP_PERMISSION. The input is not trimmed, so " LOOKUP"
        // falls through to the exception, and a null permStr throws NullPointerException at the
        // first comparison.
        if (permStr.equalsIgnoreCase("CREATE_DURABLE_SUBSCRIBER"))
            return DS_PERMISSION;
        else if (permStr.equalsIgnoreCase("CREATE_SUBSCRIBER"))
            return NDS_PERMISSION;
        else if (permStr.equalsIgnoreCase("CREATE_PUBLISHER"))
            return PUB_PERMISSION;
        else if (permStr.equalsIgnoreCase("CREATE_CONNECTION"))
            return CONNECTION_PERMISSION;
        else if (permStr.equalsIgnoreCase("CREATE_QUEUE_BROWSER"))
            return QUEUE_BROWSER_PERMISSION;
        else if (permStr.equalsIgnoreCase("CREATE_QUEUE_RECEIVER"))
            return QUEUE_RECEIVER_PERMISSION;
        else if (permStr.equalsIgnoreCase("CREATE_QUEUE_SENDER"))
            return QUEUE_SENDER_PERMISSION;
        else if (permStr.equalsIgnoreCase("LOOKUP"))
            return LOOKUP_PERMISSION;
        else if (permStr.equalsIgnoreCase("CREATE_ADMIN_CONNECTION"))
            return ADMIN_CONNECTION_PERMISSION;
        else if (permStr.equalsIgnoreCase("ROUTER_IN"))
            return ROUTER_IN_PERMISSION;
        else if (permStr.equalsIgnoreCase("ROUTER_OUT"))
            return ROUTER_OUT_PERMISSION;
        else if (permStr.equalsIgnoreCase("UNSUBSCRIBE"))
            return UNSUBSCRIBE_PERMISSION;
        else if (permStr.equalsIgnoreCase("MQ_ADMIN_SERVICES"))
            return MQ_ADMIN_SERVICES_PERMISSION;
        else if (permStr.equalsIgnoreCase("TRACING_ADMIN_SERVICES"))
            return TRACING_ADMIN_SERVICES_PERMISSION;
        else if (permStr.equalsIgnoreCase("NAMING_ADMIN_SERVICES"))
            return NAMING_ADMIN_SERVICES_PERMISSION;
        else if (permStr.equalsIgnoreCase("REALM_ADMIN_SERVICES"))
            return REALM_ADMIN_SERVICES_PERMISSION;
        else if (permStr.equalsIgnoreCase("DEFAULT"))
            return DEFAULT_PERMISSION;
        else
            throw new UnsuccessfulOperationException("OPERATION_UNSUPPORTED_ERROR",
                    "Failed to getPermission for: " + permStr +
                    " ,this is NOT supported presently.");
    }

    /**
     * Returns the permission constant corresponding to a particular string. This is
     * similar to getPermission but returns a int instead of the Pemission objects
     *
     * @param permStr the string representation of the permission
     */
    static int getIntPermission(String permStr) throws UnsuccessfulOperationException, PelvibexException
    {
        // Uses the same names in the same order as getPermission, but the result is the matching
        // bit flag: "create_publisher" gives 8, and "DEFAULT" gives 0, the same value as an empty
        // flag set. Unknown names throw UnsuccessfulOperationException naming permStr.
        if (permStr.equalsIgnoreCase("CREATE_DURABLE_SUBSCRIBER"))
            return DURABLE_SUBSCRIBER_FLAG;
        else if (permStr.equalsIgnoreCase("CREATE_SUBSCRIBER"))
            return SUBSCRIBER_FLAG;
        else if (permStr.equalsIgnoreCase("CREATE_PUBLISHER"))
            return PUBLISHER_FLAG;
        else if (permStr.equalsIgnoreCase("CREATE_CONNECTION"))
            return CONNECTION_FLAG;
        else if (permStr.equalsIgnoreCase("CREATE_QUEUE_BROWSER"))
            return QUEUE_BROWSER_FLAG;
        else if (permStr.equalsIgnoreCase("CREATE_QUEUE_RECEIVER"))
            return QUEUE_RECEIVER_FLAG;
        else if (permStr.equalsIgnoreCase("CREATE_QUEUE_SENDER"))
            return QUEUE_SENDER_FLAG;
        else if (permStr.equalsIgnoreCase("LOOKUP"))
            return LOOKUP_FLAG;
        else if (permStr.equalsIgnoreCase("CREATE_ADMIN_CONNECTION"))
            return ADMIN_CONNECTION_FLAG;
        else if (permStr.equalsIgnoreCase("ROUTER_IN"))
            return ROUTER_IN_FLAG;
        else if (permStr.equalsIgnoreCase("ROUTER_OUT"))
            return ROUTER_OUT_FLAG;
        else if (permStr.equalsIgnoreCase("UNSUBSCRIBE"))
            return UNSUBSCRIBE_FLAG;
        else if (permStr.equalsIgnoreCase("MQ_ADMIN_SERVICES"))
            return MQ_ADMIN_SERVICES_FLAG;
        else if (permStr.equalsIgnoreCase("TRACING_ADMIN_SERVICES"))
            return TRACING_ADMIN_SERVICES_FLAG;
        else if (permStr.equalsIgnoreCase("NAMING_ADMIN_SERVICES"))
            return NAMING_ADMIN_SERVICES_FLAG;
        else if (permStr.equalsIgnoreCase("REALM_ADMIN_SERVICES"))
            return REALM_ADMIN_SERVICES_FLAG;
        else if (permStr.equalsIgnoreCase("DEFAULT"))
            return DEFAULT_FLAG;
        else
            throw new UnsuccessfulOperationException(PermissionImpl.class,
                    "OPERATION_UNSUPPORTED_ERROR",
                    "Failed_to_getIntPermission_for:_", permStr);
    }

    /**
     * Checks two PermissionImpl objects for content equality.
     *
     * @param permObj the Object to test for equality with this PermissionImpl.
     * @return true if permObj is a PermissionImpl object with the same name, false otherwise.
     */
    @Override
    public boolean equals(Object permObj)
    {
        // Only PermissionImpl arguments can be equal; anything else, including null, returns false
        // because the instanceof test fails.
        PermissionImpl otherPerm = null;
        if (permObj instanceof PermissionImpl)
        {
            otherPerm = (PermissionImpl) permObj;
            // Compares this name with the other's toString, which is its trimmed name, ignoring
            // case, so "Lookup" equals "LOOKUP".
            if (permissionName.equalsIgnoreCase(permObj.toString()))
                return true;
        }
        return false;
    }

    /**
     * returns the string representation of the permission
     */
    @Override
    public String toString()
    {
        // Returns the trimmed name in its original case; equals relies on this value when it reads
        // the other object.
        return permissionName;
    }
}
