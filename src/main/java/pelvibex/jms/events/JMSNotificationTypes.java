/*
 * Holds notification names as string constants and maps an event flag back to its public type
 * name. The *_EVENTS strings are the same names that JMSEvent.getEventTypeAsInt turns into flags,
 * so getEventType(getEventTypeAsInt(name)) returns the name for each listed type, spelled as in
 * these constants whatever case the caller used.
 */
package pelvibex.jms.events;

/**
 * A list of notification types
 *
 */
public class JMSNotificationTypes
{
    /**
     * The create and delete names use the lower-case "pelvibex.jms" form. The *_EVENTS names below
     * use the "Pelvibex.mq" form that JMSEvent matches on.
     */
    public static final String CREATE_TOPIC_CONNECTION_FACTORY = "pelvibex.jms.pubsub.createTopicConnectionFactory";
    public static final String DELETE_TOPIC_CONNECTION_FACTORY = "pelvibex.jms.pubsub.deleteTopicConnectionFactory";
    public static final String CREATE_QUEUE_CONNECTION_FACTORY = "pelvibex.jms.ptp.createQueueConnectionFactory";
    public static final String DELETE_QUEUE_CONNECTION_FACTORY = "pelvibex.jms.ptp.deleteQueueConnectionFactory";

    public static final String CREATE_TOPIC_CONNECTION = "pelvibex.jms.pubsub.createTopicConnection";
    public static final String CLOSE_TOPIC_CONNECTION = "pelvibex.jms.pubsub.closeTopicConnection";

    public static final String CREATE_QUEUE_CONNECTION = "pelvibex.jms.ptp.createQueueConnection";
    public static final String CLOSE_QUEUE_CONNECTION = "pelvibex.jms.ptp.closeQueueConnection";

    /**
     * Has no flag: getEventType never returns it and JMSEvent.getEventTypeAsInt gives -1 for it,
     * although messageToEvent still builds an event for this name.
     */
    public static final String CONNECTION_ID_EVENT = "Pelvibex.mq.connection.id";

    /**
     * Create and delete names come in pairs for each kind of object, and the pubsub or ptp segment
     * separates topic operations from queue operations.
     */
    public static final String CREATE_TOPIC = "pelvibex.jms.pubsub.createTopic";
    public static final String DELETE_TOPIC = "pelvibex.jms.pubsub.deleteTopic";

    public static final String CREATE_QUEUE = "pelvibex.jms.ptp.createQueue";
    public static final String DELETE_QUEUE = "pelvibex.jms.ptp.deleteQueue";

    public static final String TOPIC_MESSAGE_PUBLISHED = "pelvibex.jms.pubsub.MessagePublished";
    public static final String QUEUE_MESSAGE_PUBLISHED = "pelvibex.jms.ptp.MessagePublished";

    public static final String DEAD_MESSAGE = "pelvibex.jms.ptp.DeadMessage";

    public static final String UNSUBSCRIBE_ON_TOPIC = "pelvibex.jms.pubsub.unsubscribeOnTopic";

    public static final String CREATE_LINK = "pelvibex.jms.ptp.CreateLink";
    public static final String DELETE_LINK = "pelvibex.jms.repeater.DeleteLink";

    /**
     * Each string from here down matches one name compared in JMSEvent, and each has a case in
     * getEventType below.
     */
    public static final String TOPIC_EVENTS = "Pelvibex.mq.destination.topic";
    public static final String TCF_EVENTS = "Pelvibex.mq.cf.topic";
    public static final String TOPIC_CONNECTION_EVENTS = "Pelvibex.mq.connection.topic";
    public static final String TOPIC_SUBSCRIBER_EVENTS = "Pelvibex.mq.subscriber";
    public static final String TOPIC_PUBLISHER_EVENTS = "Pelvibex.mq.publisher";

    public static final String QUEUE_EVENTS = "Pelvibex.mq.destination.queue";
    public static final String QCF_EVENTS = "Pelvibex.mq.cf.queue";
    public static final String QUEUE_CONNECTION_EVENTS = "Pelvibex.mq.connection.queue";
    public static final String QUEUE_RECEIVER_EVENTS = "Pelvibex.mq.receiver";
    public static final String QUEUE_SENDER_EVENTS = "Pelvibex.mq.sender";

    public static final String MEMORY_EVENTS = "Pelvibex.mq.memory";
    public static final String THREAD_EVENTS = "Pelvibex.mq.thread";
    public static final String PUBSUB_EVENTS = "Pelvibex.mq.pubsub";
    public static final String PTP_EVENTS = "Pelvibex.mq.ptp";
    /**
     * messageToEvent builds a JMSXaQueueConnectionFactoryEvent for this name.
     */
    public static final String XA_QCF_EVENTS = "Pelvibex.mq.cf.xa-ptp";

    public static String getEventType(int flag)
    {
        // Case labels must be distinct compile-time constants, so the EventConstants values cannot
        // repeat. A mask that holds more than one flag, such as 8 | 16 = 24 from the example in
        // JMSEvent, matches no case and falls to the default.
        switch(flag)
        {
            case EventConstants.TOPIC_EVENTS:
                return TOPIC_EVENTS;
            case EventConstants.TCF_EVENTS:
                return TCF_EVENTS;
            case EventConstants.TOPIC_CONNECTION_EVENTS:
                return TOPIC_CONNECTION_EVENTS;
            case EventConstants.TOPIC_SUBSCRIBER_EVENTS:
                return TOPIC_SUBSCRIBER_EVENTS;
            case EventConstants.TOPIC_PUBLISHER_EVENTS:
                return TOPIC_PUBLISHER_EVENTS;
            case EventConstants.QUEUE_EVENTS:
                return QUEUE_EVENTS;
            case EventConstants.QCF_EVENTS:
                return QCF_EVENTS;
            case EventConstants.QUEUE_CONNECTION_EVENTS:
                return QUEUE_CONNECTION_EVENTS;
            case EventConstants.QUEUE_RECEIVER_EVENTS:
                return QUEUE_RECEIVER_EVENTS;
            case EventConstants.QUEUE_SENDER_EVENTS:
                return QUEUE_SENDER_EVENTS;
            case EventConstants.MEMORY_EVENTS:
                return MEMORY_EVENTS;
            case EventConstants.THREAD_EVENTS:
                return THREAD_EVENTS;
            case EventConstants.PUBSUB_EVENTS:
                return PUBSUB_EVENTS;
            case EventConstants.PTP_EVENTS:
                return PTP_EVENTS;
            case EventConstants.XA_QCF_EVENTS:
                return XA_QCF_EVENTS;
            default:
                // An unknown flag gives this placeholder rather than null, so callers need no null
                // check but must compare against it to detect a miss.
                return "Unknown.Event";
        }
    }
}
