/*
 * Shared constants: single-letter status codes for undelivered, delivered and rolled-back
 * messages, and field names for message id, queue id, message, priority and status, plus a
 * queue-name key and a count flag.
 */
package pelvibex.jms.gms.qgms.rdbms;

public interface QGMSConstants
{
    static final String UNDELIVERED = "U";
    static final String DELIVERED = "D";
    static final String ROLLED_BACK = "R";

    static final String MESSAGE_ID = "message_id";
    static final String QUEUE_ID = "queue_id";
    static final String MESSAGE = "message";
    static final String PRIORITY = "priority";
    static final String STATUS = "status";

    static final String QUEUE_NAME = "queuename";
    static final int MESSAGE_COUNT = 0x01;
}
