package pelvibex.jms.gms.qgms.def3;

/**
 * These values are compile-time constants, so Java inlines them into the classes that use them.
 * Changing one means rebuilding those classes.
 */
interface QGMSConstants
{
    /**
     * Prefix to the table name
     */
    String TABLE_NAME_PREFIX = "QGMS.";

    /**
     * Number of rows inserted at one time on a table.
     */
    int TABLE_SCRATCH_SIZE = 16;

    /**
     * Set if the replaced row is allowed to be in the same scratch.
     */
    boolean IN_PLACE_REPLACEMENT_ALLOWED = true;

    /**
     * Sync the table changes to disk after each update.
     */
    boolean SYNC_AFTER_EACH_UPDATE = false;


    /**
     * Set this to true if part deletion is supported.
     */
    boolean SUPPORT_BY_PART_DELETION = true;

    /**
     * Set this to true to acquire exclusive file lock on the QGMS database.
     */
    boolean EXCLUSIVE = true;
}
