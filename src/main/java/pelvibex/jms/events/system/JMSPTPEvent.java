/*
 * Point-to-point event that extends JMSEvent with the fixed type prefix "ptp" and carries a
 * message read count and write count. toMessage writes the base fields first and then both counts
 * as int properties, and fromMessage reads the base fields and then each count only if its
 * property is present.
 */
package pelvibex.jms.events.system;

import pelvibex.jms.events.JMSEvent;

import javax.jms.JMSException;
import javax.jms.Message;

public class JMSPTPEvent extends JMSEvent {
    private static final String EVENT_TYPE_PREFIX = "ptp";
    /**
     * Both counts start at zero and change only through the setters or fromMessage.
     */
    private int messageWriteCount, messageReadCount;

    /**
     * Timestamps the event with the current wall-clock time in milliseconds.
     */
    public JMSPTPEvent(Object source) {
        super(EVENT_TYPE_PREFIX, source, System.currentTimeMillis());
    }

    public JMSPTPEvent(Object source, long timestamp) {
        super(EVENT_TYPE_PREFIX, source, timestamp);
    }

    public JMSPTPEvent(
            Object source, long timestamp, long sequence) {
        super(EVENT_TYPE_PREFIX, source, timestamp, sequence);
    }

    public JMSPTPEvent(Object source, long timestamp, long sequence, String eventName) {
        super(EVENT_TYPE_PREFIX, source, timestamp, sequence, eventName);
    }

    public int getMessageRead() {
        return messageReadCount;
    }

    public int getMessageWrite() {
        return messageWriteCount;
    }

    public void setMessageReadCount(int messageReadCount) {
        this.messageReadCount = messageReadCount;
    }

    public void setMessageWriteCount(int messageWriteCount) {
        this.messageWriteCount = messageWriteCount;
    }

    @Override
    public void toMessage(Message msg) throws JMSException {
        super.toMessage(msg);

        // The counts are stored under the same keys that fromMessage reads, so a message written
        // here decodes back to the same two values.
        msg.setIntProperty(SystemEventTypes.MESSAGES_READ_RATE, messageReadCount);
        msg.setIntProperty(SystemEventTypes.MESSAGES_WRITE_RATE, messageWriteCount);
    }

    @Override
    public void fromMessage(Message msg) throws JMSException {
        super.fromMessage(msg);

        // The existence check means a missing property leaves the current count unchanged, which
        // is zero on a newly built event.
        if (msg.propertyExists(SystemEventTypes.MESSAGES_READ_RATE))
            messageReadCount = msg.getIntProperty(SystemEventTypes.MESSAGES_READ_RATE);
        if (msg.propertyExists(SystemEventTypes.MESSAGES_WRITE_RATE))
            messageWriteCount = msg.getIntProperty(SystemEventTypes.MESSAGES_WRITE_RATE);
    }
}
