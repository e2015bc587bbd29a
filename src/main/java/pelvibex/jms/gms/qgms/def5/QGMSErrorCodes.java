package pelvibex.jms.gms.qgms.def5;

import pelvibex.jms.common.CommonErrorCodes;

/**
 * Each value is its constant name without the ERR_ prefix. QGMSIndex passes two of these codes to
 * PelvibexException when stream input or output fails.
 */
public interface QGMSErrorCodes extends CommonErrorCodes
{
    String ERR_INVALID_MESSAGE_SELECTOR = "INVALID_MESSAGE_SELECTOR";
    String ERR_LIST_NODE_ALREADY_EXISTS = "LIST_NODE_ALREADY_EXISTS";
    String ERR_UNABLE_TO_LOAD_CLASS = "UNABLE_TO_LOAD_CLASS";
    String ERR_UNABLE_TO_DUMP_INDEX = "UNABLE_TO_DUMP_INDEX";
    String ERR_UNABLE_TO_LOAD_QUEUE_INDEX = "UNABLE_TO_LOAD_QUEUE_INDEX";
    String ERR_UNABLE_TO_STARTUP_QGMS = "UNABLE_TO_STARTUP_QGMS";
    String ERR_INVALID_SELECTOR = "INVALID_SELECTOR";
    String ERR_UNABLE_TO_POP_MESSAGE = "UNABLE_TO_POP_MESSAGE";
    String ERR_INVALID_PRIORITY_QUEUE = "INVALID_PRIORITY_QUEUE";
    String ERR_INVALID_PURGE_INDEX = "INVALID_PURGE_INDEX";
    String ERR_INVALID_ROLLBACK_INDEX = "INVALID_ROLLBACK_INDEX";
    String ERR_QUEUE_CLOSED = "QUEUE_CLOSED";
    String ERR_NULL_MESSAGE_ENCOUNTERED = "NULL_MESSAGE_ENCOUNTERED";
    String ERR_DISK_FULL = "DISK_FULL";
    String ERR_TOO_MANY_OPEN_FILES = "TOO_MANY_OPEN_FILES";

}
