package pelvibex.jms.gms.qgms.def4;

import pelvibex.jms.common.CommonErrorCodes;

/**
 * Constants prefixed ERR_ are error codes passed to PelvibexException. An unprefixed constant of
 * the same name holds that error's message text. For example, QGMSIndex raises
 * ERR_UNABLE_TO_DUMP_INDEX when a write fails.
 */
public interface QGMSErrorCodes extends CommonErrorCodes {
    String ERR_INVALID_MESSAGE_SELECTOR = "INVALID_MESSAGE_SELECTOR";

    String ERR_LIST_NODE_ALREADY_EXISTS = "LIST_NODE_ALREADY_EXISTS";
    String ERR_INSUFFICIENT_MEMORY_BUFFER = "INSUFFICIENT_MEMORY_BUFFER";
    String INSUFFICIENT_MEMORY_BUFFER = "The size of in-memory buffer is inadequate to accomodate the message!!";

    String ERR_INVALID_COMMIT_INDEX = "INVALID_COMMIT_INDEX";
    String INVALID_COMMIT_INDEX = "Invalid commit index specified.";

    String ERR_UNABLE_TO_LOAD_CLASS = "UNABLE_TO_LOAD_CLASS";
    String ERR_UNABLE_TO_DUMP_INDEX = "UNABLE_TO_DUMP_INDEX";
    String ERR_UNABLE_TO_LOAD_QUEUE_INDEX = "UNABLE_TO_LOAD_QUEUE_INDEX";

    String ERR_UNABLE_TO_STARTUP_QGMS = "UNABLE_TO_STARTUP_QGMS";
    String ERR_UNABLE_TO_POP_MESSAGE = "UNABLE_TO_POP_MESSAGE";
    String ERR_INVALID_PRIORITY_QUEUE = "INVALID_PRIORITY_QUEUE";

    String ERR_INVALID_PURGE_INDEX = "INVALID_PURGE_INDEX";
    String ERR_INVALID_ROLLBACK_INDEX = "INVALID_ROLLBACK_INDEX";
    String ERR_QUEUE_CLOSED = "QUEUE_CLOSED";
    String ERR_NULL_MESSAGE_ENCOUNTERED = "NULL_MESSAGE_ENCOUNTERED";
}
