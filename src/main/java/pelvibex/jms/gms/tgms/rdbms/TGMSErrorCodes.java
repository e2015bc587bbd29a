/*
 * Pairs each error key with a readable message. In every pair the ERR_ constant holds a key
 * string, and that string equals the name of the message constant that follows it. For example,
 * ERR_TGMS_UNABLE_TO_CREATE_TOPIC holds "TGMS_UNABLE_TO_CREATE_TOPIC", and the constant of that
 * name holds the message. Extending DBErrorCodes makes the database error constants reachable
 * through this type as well.
 */
package pelvibex.jms.gms.tgms.rdbms;

import pelvibex.jms.rdbms.DBErrorCodes;

public interface TGMSErrorCodes extends DBErrorCodes
{

    /**
     * Key and message for an operation attempted before the GMS manager is started.
     */
    public static final String ERR_TGMS_MANAGER_NOT_STARTED = "TGMS_MANAGER_NOT_STARTED";
    public static final String TGMS_MANAGER_NOT_STARTED = "GMSManager not started.";

    public static final String ERR_TGMS_MESSAGE_DELETED = "MESSAGE_DELETED";
    public static final String MESSAGE_DELETED = "Subscriber has already purged the message.";

    /**
     * The message states the rule: a row index must not exceed the topic's last push index.
     */
    public static final String ERR_TGMS_INVALID_ROW_INDEX = "INVALIDROWINDEX";
    public static final String INVALIDROWINDEX = "Invalid row index. Index passed is greater than the last push index of the topic.";

    public static final String ERR_TGMS_SUBSCRIBER_CLOSED = "SUBSCRIBER_CLOSED";
    public static final String SUBSCRIBER_CLOSED = "Subscriber already closed.";

    public static final String ERR_TGMS_UNABLE_TO_LOAD_CLASS = "UNABLE_TO_LOAD_CLASS";
    public static final String UNABLE_TO_LOAD_CLASS = "Unable to load appropriate instance of IGMSManager.";

    public static final String ERR_TGMS_INVALID_ARGUMENTS = "INVALID_ARGUMENTS";
    public static final String INVALID_ARGUMENTS = "Invalid arguments.";

    public static final String ERR_TGMS_SUBSCRIPTION_DOES_NOT_EXIST = "SUBSCRIPTION_DOES_NOT_EXIST";
    public static final String SUBSCRIPTION_DOES_NOT_EXIST = "Subscription does not exist.";

    public static final String ERR_TGMS_INVALID_SUBSCRIBER_ID = "INVALID_SUBSCRIBER_ID";
    public static final String INVALID_SUBSCRIBER_ID = "Invalid Subscriber Id.";

    /**
     * The message states that messages cannot be purged for an active subscriber; the pair for
     * removing an active subscriber follows further down.
     */
    public static final String ERR_TGMS_PURGE_REQUEST_FOR_ACTIVE_SUBSCRIPTION = "PURGE_REQUEST_FOR_ACTIVE_SUBSCRIPTION";
    public static final String PURGE_REQUEST_FOR_ACTIVE_SUBSCRIPTION = "Can not purge messages for an active subscriber.";

    /**
     * The read and dump pairs both describe an IOException while moving subscriber info in or out
     * of a cache.
     */
    public static final String ERR_TGMS_SUBSCRIBER_INFO_READ_FAILURE = "SUBSCRIBER_INFO_READ_FAILURE";
    public static final String SUBSCRIBER_INFO_READ_FAILURE = "An IOException occured while trying to read subscriber info from cache.";

    public static final String ERR_TGMS_SUBSCRIBER_INFO_DUMP_FAILURE = "SUBSCRIBER_INFO_DUMP_FAILURE";
    public static final String SUBSCRIBER_INFO_DUMP_FAILURE = "An IOException occured while trying to dump subscriber info into cache.";

    public static final String ERR_TGMS_REMOVE_SUBSCRIPTION_FAILURE = "REMOVE_SUBSCRIPTION_FAILURE";
    public static final String REMOVE_SUBSCRIPTION_FAILURE = "Cannot remove an active subscriber.";

    public static final String ERR_TGMS_SUBSCRIBER_ALREADY_EXISTS = "SUBSCRIBER_ALREADY_EXISTS";
    public static final String SUBSCRIBER_ALREADY_EXISTS = "Subscriber already exists.";

    public static final String ERR_TGMS_UNABLE_TO_STARTUP_GMS = "UNABLE_TO_STARTUP_GMS";
    public static final String UNABLE_TO_STARTUP_GMS = "Unable to startup GMS";

    public static final String ERR_INVALID_SELECTOR = "INVALID_SELECTOR";
    public static final String INVALID_SELECTOR = "Invalid selector used to create browser.";

    /**
     * GMSTopicManager.createTopic throws with this key when the id lookup or the insert fails.
     * Failures from the topic's own create or load are not wrapped with it.
     */
    public static final String ERR_TGMS_UNABLE_TO_CREATE_TOPIC = "TGMS_UNABLE_TO_CREATE_TOPIC";
    public static final String TGMS_UNABLE_TO_CREATE_TOPIC = "Error in creating topic in the GMS layer.";

    public static final String ERR_TGMS_UNABLE_TO_CREATE_SUBSCRIBER = "TGMS_UNABLE_TO_CREATE_SUBSCRIBER";
    public static final String TGMS_UNABLE_TO_CREATE_SUBSCRIBER = "Error in creating subscriber in the GMS layer.";

    public static final String ERR_UNABLE_TO_LOAD_LAST_PUSH_INDEX = "UNABLE_TO_LOAD_LAST_PUSH_INDEX";
    public static final String UNABLE_TO_LOAD_LAST_PUSH_INDEX = "Failed to get last push index of the topic.";

    /**
     * GMSTopicManager.create throws with this key when it cannot read the last topic id.
     */
    public static final String ERR_UNABLE_TO_START_TOPIC_MANAGER = "UNABLE_TO_START_TOPIC_MANAGER";
    public static final String UNABLE_TO_START_TOPIC_MANAGER = "Failed to start the topic manager. Exception occured while updating info from DB";

    /**
     * GMSTopicManager.deleteTopicFromDB throws with this key when any of its deletions or the
     * commit fails.
     */
    public static final String ERR_FAILED_TO_DELETE_TOPIC_FROM_DB = "FAILED_TO_DELETE_TOPIC_FROM_DB";
    public static final String FAILED_TO_DELETE_TOPIC_FROM_DB = "Failed to delete the specified topic from the database.";

    public static final String ERR_FAILED_TO_GET_TOPIC_NAME = "FAILED_TO_GET_TOPIC_NAME";
    public static final String FAILED_TO_GET_TOPIC_NAME = "Failed to get topic name from database for specified topic id.";

    public static final String ERR_FAILED_TO_READ_MESSAGE = "FAILED_TO_READ_MESSAGE";
    public static final String FAILED_TO_READ_MESSAGE = "Failed to read message from the specified index.";

    public static final String ERR_FAILED_TO_PURGE_MESSAGES = "FAILED_TO_PURGE_MESSAGES";
    public static final String FAILED_TO_PURGE_MESSAGES = "Failed to purge messages to the specified index for this topic.";

    /**
     * Per its message, LDI stands for the subscriber's last delivered index.
     */
    public static final String ERR_FAILED_TO_UPDATE_LDI_FOR_SUBSCRIBER = "FAILED_TO_UPDATE_LDI_FOR_SUBSCRIBER";
    public static final String FAILED_TO_UPDATE_LDI_FOR_SUBSCRIBER = "Failed to update the last delivered index for the specified subscriber.";

    public static final String ERR_FAILED_TO_LOAD_MAX_PURGE_INDEX = "FAILED_TO_LOAD_MAX_PURGE_INDEX";
    public static final String FAILED_TO_LOAD_MAX_PURGE_INDEX = "Failed to load the max purge index amongst all subscribers on this topic.";

    public static final String ERR_TOPIC_DOES_NOT_EXIST = "TOPIC_DOES_NOT_EXIST";
    public static final String TOPIC_DOES_NOT_EXIST = "The specified topic dies not exist in the database.";

    public static final String ERR_FAILED_TO_GET_UNDELETED_MESSAGE_COUNT = "FAILED_TO_GET_UNDELETED_MESSAGE_COUNT";
    public static final String FAILED_TO_GET_UNDELETED_MESSAGE_COUNT = "Failed to get Undeleted Message count for GMSTopic.";
}
