package pelvibex.jms.gms.qgms.def5;

/**
 * Fields of an interface are public static final. These are compile-time constants, so classes
 * that read them must be recompiled after a change.
 */
interface QGMSConstants
{
    /**
     The prefix for all the table names that will be created by QGMS to store messages
     */
    public static final String TABLE_NAME_PREFIX = "QGMS.";

    /**
     The number of rows of free space to be allocated while creating tables. This is the
     space that is used for in-place replacement
     */
    public static final int TABLE_SCRATCH_SIZE = 16;

    /**
     Whether in-place replacement of messages is allowed
     */
    public static final boolean IN_PLACE_REPLACEMENT_ALLOWED = true;

    /**
     Perform disk sync after each update operation (at updates only)
     */
    public static final boolean SYNC_AFTER_EACH_UPDATE = false;

    /**
     Allow for deletion of specific rows
     */
    public static final boolean SUPPORT_BY_PART_DELETION = true;

    /**
     The lock mode to be used
     */
    public static final boolean EXCLUSIVE = true;
}
