/*
 * Error codes for the queue store's failures, inherited alongside the common codes. Most failures
 * have two constants: an ERR_ key whose value is the upper-case code, and a same-named constant
 * without the prefix that holds English text, e.g. ERR_QUEUE_CLOSED and QUEUE_CLOSED. Interface
 * fields are implicitly public static final, so implementing classes use them unqualified.
 */
package pelvibex.jms.gms.qgms.rdbms;

import pelvibex.jms.common.CommonErrorCodes;

public interface QGMSErrorCodes extends CommonErrorCodes {
    /**
     * Only this code has no matching text constant.
     */
    static final String ERR_INVALID_MESSAGE_SELECTOR = "INVALID_MESSAGE_SELECTOR";
    /**
     * Failures at startup and in creating or listing queues.
     */
    static final String ERR_UNABLE_TO_STARTUP_QGMS = "UNABLE_TO_STARTUP_QGMS";
    static final String UNABLE_TO_STARTUP_QGMS = "Unable to startup QGMS.";
    static final String ERR_UNABLE_TO_CREATE_QUEUE = "UNABLE_TO_CREATE_QUEUE";
    static final String UNABLE_TO_CREATE_QUEUE = "Failed to create queue.";
    static final String ERR_UNABLE_TO_GET_QUEUES_ENUM = "UNABLE_TO_GET_QUEUES_ENUM";
    static final String UNABLE_TO_GET_QUEUES_ENUM = "Failed to get enumeration of the queues.";
    /**
     * Failures loading the last push index and the indices at startup.
     */
    static final String ERR_UNABLE_TO_LOAD_LAST_PUSH_INDEX = "UNABLE_TO_LOAD_LAST_PUSH_INDEX";
    static final String UNABLE_TO_LOAD_LAST_PUSH_INDEX = "Failed to get last push index of the queue.";
    static final String ERR_UNABLE_TO_LOAD_INDICES_AT_STARTUP = "UNABLE_TO_LOAD_INDICES_AT_STARTUP";
    static final String UNABLE_TO_LOAD_INDICES_AT_STARTUP = "Failed to load indices at server startup.";
    static final String ERR_QUEUE_CLOSED = "QUEUE_CLOSED";
    static final String QUEUE_CLOSED = "Trying to access a closed queue.";
    /**
     * Read query and message-count failures; both count texts name an SQL exception as the cause.
     */
    static final String ERR_FAILED_TO_EXECUTE_READ_QUERY = "FAILED_TO_EXECUTE_READ_QUERY";
    static final String FAILED_TO_EXECUTE_READ_QUERY = "Failed to execute read query.";
    static final String ERR_FAILED_TO_GET_UNDELIVERED_MESSAGES = "FAILED_TO_GET_UNDELIVERED_MESSAGES";
    static final String FAILED_TO_GET_UNDELIVERED_MESSAGES = "SQL exception occured while getting number of undelivered messages.";
    static final String ERR_FAILED_TO_GET_UNDELETED_MESSAGES = "FAILED_TO_GET_UNDELETED_MESSAGES";
    static final String FAILED_TO_GET_UNDELETED_MESSAGES = "SQL exception occured while getting number of undeleted messages.";
    /**
     * Failure to store the queue's next deliverable index.
     */
    static final String ERR_FAILED_TO_UPDATE_NDI = "FAILED_TO_UPDATE_NDI";
    static final String FAILED_TO_UPDATE_NDI = "SQL exception occured while updating next deliverable index of the queue.";
    static final String ERR_NULL_MESSAGE_ENCOUNTERED = "NULL_MESSAGE_ENCOUNTERED";
    static final String NULL_MESSAGE_ENCOUNTERED = "Null message found, can't proceed further.";
    static final String ERR_UNABLE_TO_DELETE_QUEUE = "UNABLE_TO_DELETE_QUEUE";
    static final String UNABLE_TO_DELETE_QUEUE = "Failed to delete queue.";
    /**
     * The text covers both a manager not yet started and one already shut down.
     */
    static final String ERR_QGMS_MANAGER_NOT_STARTED = "QGMS_MANAGER_NOT_STARTED";
    static final String QGMS_MANAGER_NOT_STARTED = "The QGMS Manager has not started yet or has been shutdown.";
    static final String ERR_FAILED_TO_DELETE_EXPIRED_MESSAGES = "FAILED_TO_DELETE_EXPIRED_MESSAGES";
    static final String FAILED_TO_DELETE_EXPIRED_MESSAGES  = "Failed to delete the expired messages.";
}
