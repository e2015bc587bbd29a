/*
 * Shared string constants: a prefix that marks client subscriber ids inside destination names,
 * one-letter persistence status values, and keys naming message and subscriber fields.
 */
package pelvibex.jms.gms.tgms.rdbms;

public interface TGMSConstants
{

    // The constant which when found as a part of a destination name signifies
    // a client subscriber id.
    public static final String CLIENT_SUB_ID_SEPARATOR = "JMSX_";

    /**
     * Built from the separator, this evaluates to "JMSX_PM_CID", so it carries the same prefix
     * that marks client subscriber ids.
     */
    public static final String PERSISTENT_MESSAGE_CLIENT_ID = CLIENT_SUB_ID_SEPARATOR + "PM_CID";
    // Persistence Status values
    public static final String UNDELIVERED = "U";
    public static final String DELIVERED = "D";
    public static final String ROLLED_BACK = "R";

    // Message oriented keys
    public static final String MESSAGE_ID = "MESSAGE_ID";
    public static final String TOPIC_ID = "TOPIC_ID";
    public static final String TOPIC_NAME = "TOPIC_NAME_TXT";
    public static final String STATUS = "STATUS_TXT";
    public static final String MESSAGE_BODY = "MESSAGE_BODY";

    // Subscriber oriented keys
    public static final String DSUB_ID = "DSUB_ID";

    public static final String CLIENT_SUBSCRIBER_ID = "CLIENT_SUBSCRIBER_ID_TXT";

    public static final String MESSAGE_SELECTOR = "MESSAGE_SELECTOR_TXT";

    public static final String PURGE_ID = "PURGE_ID";

    public static final String LAST_DELIVERED_ID = "LAST_DELIVERED_ID";
    /**
     * The constant's name and its value differ: the value is "LAST_DELIVERED_ID_TRX".
     */
    public static final String LAST_DELIVERED_ID_In_TRX = "LAST_DELIVERED_ID_TRX";
    public static final String IS_LOCAL = "IS_LOCAL";
    public static final String IS_TEMPORARY = "IS_TEMPORARY";

    public static final String TRANSACTION_ID = "TRXID";

}
