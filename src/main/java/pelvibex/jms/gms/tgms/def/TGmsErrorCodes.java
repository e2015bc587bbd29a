/*
 * Supplies the string error codes that classes in this package pass to PelvibexException,
 * alongside the common codes it inherits.
 */
package pelvibex.jms.gms.tgms.def;

import pelvibex.jms.common.CommonErrorCodes;

/**
 * Interface that contains the error codes used by this package.
 */
public interface TGmsErrorCodes extends CommonErrorCodes
{

    public static final String ERR_TGMS_MANAGER_NOT_STARTED  = "TGMS_MANAGER_NOT_STARTED";

	public static final String ERR_MESSAGE_DELETED = "MESSAGE_DELETED";
							
	
	public static final String ERR_INVALIDROWINDEX		= "INVALIDROWINDEX";

	public static final String ERR_SUBSCRIBER_CLOSED	= "SUBSCRIBER_CLOSED";

	public static final String ERR_UNABLE_TO_LOAD_CLASS	= "UNABLE_TO_LOAD_CLASS";

	/**
	 * GMSTopic raises this when createSubscriber gets a null client id or subscription id.
	 */
	public static final String ERR_INVALID_ARGUMENTS	= "INVALID_ARGUMENTS";

    public static final String ERR_SUBSCRIPTION_DOES_NOT_EXIST  = "SUBSCRIPTION_DOES_NOT_EXIST";

    public static final String ERR_INVALID_SUBSCRIBER_ID  = "INVALID_SUBSCRIBER_ID";

    public static final String ERR_PURGE_REQUEST_FOR_ACTIVE_SUBSCRIPTION = "PURGE_REQUEST_FOR_ACTIVE_SUBSCRIPTION";

    public static final String ERR_SUBSCRIBER_INFO_READ_FAILURE = "SUBSCRIBER_INFO_READ_FAILURE";

    public static final String ERR_SUBSCRIBER_INFO_DUMP_FAILURE = "SUBSCRIBER_INFO_DUMP_FAILURE";

    public static final String ERR_REMOVE_SUBSCRIPTION_FAILURE = "REMOVE_SUBSCRIPTION_FAILURE";

    /**
     * GMSTopic wraps the failure to remove an existing subscription that has the same ids but a
     * different topic or selector in this code.
     */
    public static final String ERR_SUBSCRIBER_ALREADY_EXISTS = "SUBSCRIBER_ALREADY_EXISTS";

    public static final String ERR_UNABLE_TO_STARTUP_GMS = "UNABLE_TO_STARTUP_GMS";

    public static final String ERR_INVALID_SELECTOR = "INVALID_SELECTOR";

    public static final String ERR_UNABLE_TO_CREATE_OBJECTNAME = "UNABLE_TO_CREATE_OBJECTNAME";

    /**
     * This has the same string as ERR_SUBSCRIBER_INFO_DUMP_FAILURE, and the next constant matches
     * ERR_SUBSCRIBER_INFO_READ_FAILURE, so a handler cannot tell either pair apart by the code
     * alone.
     */
    public static final String ERR_TGMS_SUBSCRIBER_INFO_DUMP_FAILURE = "SUBSCRIBER_INFO_DUMP_FAILURE";

    public static final String ERR_TGMS_SUBSCRIBER_INFO_READ_FAILURE =  "SUBSCRIBER_INFO_READ_FAILURE";

    /**
     * GMSTopic.storeMessage maps an IOException whose message is "No space left on device" to this
     * code, and a FileNotFoundException saying "Too many open files" to the next one.
     */
    public static final String ERR_DISK_FULL = "DISK_FULL";

    public static final String ERR_TOO_MANY_OPEN_FILES = "TOO_MANY_OPEN_FILES";
}
