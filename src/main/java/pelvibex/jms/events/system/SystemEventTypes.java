/*
 * Shared constants for system events: byte codes for the event groups and the string keys under
 * which event values are stored.
 */
package pelvibex.jms.events.system;

public class SystemEventTypes
{
    public static final byte MEMORY_EVENTS = 10;
    public static final byte THREAD_EVENTS = 11;
    public static final byte PUBSUB_EVENTS = 12;
    public static final byte PTP_EVENTS = 13;

    public static final String AVAILABLE_MEMORY = "AVAILABLE_MEMORY";
    public static final String CONSUMED_MEMORY = "CONSUMED_MEMORY";
    public static final String FREE_MEMORY = "FREE_MEMORY";
    public static final String CRUNCH_TIME = "CRUNCH_TIME";
    public static final String THREAD_COUNT = "THREAD_COUNT";
    /**
     * JMSPTPEvent and JMSPubSubEvent use these two keys for their read and write counts.
     */
    public static final String MESSAGES_READ_RATE = "MESSAGES_READ_RATE";
    public static final String MESSAGES_WRITE_RATE = "MESSAGES_WRITE_RATE";
}
