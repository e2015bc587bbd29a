/*
 * Names of JMS message properties and type strings used to carry event notifications, plus int bit
 * flags, one per event category. Event classes write their fields into messages under these
 * property names in toMessage and read them back in fromMessage; the type strings and the bit
 * flags come in parallel groups for the same categories.
 */
package pelvibex.jms.events;

/**
 * Interface EventConstants
 */
public interface EventConstants
{
    //topic for event notifications
    String EVENTS_TOPIC = "Events_Topic";

    //message property names for all events
    String JMSX_EVENT_TYPE = "JMSX_event_type";
    /**
     * JMSAdminConnectionEvent stores JMSX_EVENT_OPEN as a boolean property and reads false when it
     * is absent.
     */
    String JMSX_EVENT_OPEN = "JMSX_event_open";
    String JMSX_EVENT_TIME = "JMSX_EVENT_TIME";
    String JMSX_EVENT_SOURCE = "JMSX_EVENT_SOURCE";
    /**
     * Property lookups match the exact string, so changing any value here stops events written
     * under the old name from being read back.
     */
    String JMSX_EVENT_SEQNO = "JMSX_EVENT_SEQNO";

    //message properties for destination events
    String JMSX_TOPIC_ID = "JMSX_TopicID";
    String JMSX_TOPIC_NAME = "JMSX_TopicName";
    String JMSX_QUEUE_NAME = "JMSX_QueueName";
    String JMSX_QUEUE_SENDERS = "JMSX_QueueSenders";
    String JMSX_QUEUE_RECEIVERS = "JMSX_QueueReceivers";
    String JMSX_TOPIC_PUBLISHERS = "JMSX_TopicPublishers";
    String JMSX_TOPIC_SUBSCRIBERS = "JMSX_TopicSubscribers";
    String JMSX_MESSAGE_PUBLISHED = "JMSX_MessagePublished";
    String JMSX_DESTINATION_NAME = "JMSX_DestinationName";
    String JMSX_DESTINATION_TYPE = "JMSX_DestinationType";
    String JMSX_QUEUE_LIMIT_REACHED_NOTIFICATION_THRESHOLD = "JMSX_QueueLimitReachedNotificationThreshold";
    String JMSX_QUEUE_NUMBER_OF_MESSAGES = "JMSX_NoOfMessages";
    

    //message properties for connection events
    String JMSX_USER_NAME = "JMSX_UserName";
    /**
     * JMSAdminConnectionEvent writes this int property only when its count is zero or more, and
     * reads -1 when the property is absent.
     */
    String JMSX_CONNECTION_COUNT = "JMSX_Connection_Count";
    /**
     * JMSConnectionEvent writes the user name, client ID and connection factory name keys only for
     * non-null fields and resets each field to null when its key is missing.
     */
    String JMSX_CLIENT_ID = "JMSX_ClientID";
    String JMSX_CF_NAME = "JMSX_CFName";
    /**
     * Written only when a closure reason is set; fromMessage leaves the field unchanged when the
     * key is missing.
     */
    String JMSX_CONNECTION_CLOSURE_REASON = "JMSX_Connection_Closure_Reason";
	String JMSX_QUEUE_CONNECTION ="JMSX_Is_Queue_Connection";

    //message properties for connectionfactory events
    String JMSX_TCF_NAME = "JMSX_TCFName";
    String JMSX_QCF_NAME = "JMSX_QCFName";
    String JMSX_CONNECT_URL = "JMSX_CONNECT_URL";
    String JMSX_SECONDARY_URL = "JMSX_SECONDARY_URL";
    String JMSX_XA_QCF_NAME = "JMSX_XA_QCFName";

    String JMSX_IS_DURABLE = "JMSX_IS_DS";

    //message properties for generic events
    String JMSX_DESCRIPTION = "JMSX_DESCRIPTION";

    //message properties for MegaEvent
    String AVAILABLE_MEMORY = "AVAILABLE_MEMORY";
    String CONSUMED_MEMORY = "CONSUMED_MEMORY";
    String FREE_MEMORY = "FREE_MEMORY";
    String CRUNCH_TIME = "CRUNCH_TIME";
    String THREAD_COUNT = "THREAD_COUNT";
    String IDLE_THREAD_COUNT = "IDLE_THREAD_COUNT";
    String MESSAGES_READ_RATE = "MESSAGES_READ_RATE";
    String MESSAGES_WRITE_RATE = "MESSAGES_WRITE_RATE";

    //message property values
    //for topic/queue/publisher/receiver event notification messages
    String TOPIC_EVENTS_TYPE = "PELVIBEX.JMS.DESTINATION.TOPIC.EVENTS";
    /**
     * Each type string here pairs with the int flag of the matching name further down, e.g.
     * QCF_EVENTS_TYPE with QCF_EVENTS.
     */
    String TCF_EVENTS_TYPE = "PELVIBEX.JMS.CF.TOPIC.EVENTS";
    String TOPIC_CONNECTION_EVENTS_TYPE = "PELVIBEX.JMS.CONNECTION.TOPIC.EVENTS";
    String TOPIC_SUBSCRIBER_EVENTS_TYPE = "PELVIBEX.JMS.SUBSCRIBER.EVENTS";
    String TOPIC_PUBLISHER_EVENTS_TYPE = "PELVIBEX.JMS.PUBLISHER.EVENTS";
    String QUEUE_EVENTS_TYPE = "PELVIBEX.JMS.DESTINATION.QUEUE.EVENTS";
    String QUEUE_LIMIT_REACHED_EVENTS_TYPE = "PELVIBEX.JMS.DESTINATION.QUEUE.LIMIT_REACHED.EVENTS";
    String QCF_EVENTS_TYPE = "PELVIBEX.JMS.CF.QUEUE.EVENTS";
    String QUEUE_CONNECTION_EVENTS_TYPE = "PELVIBEX.JMS.CONNECTION.QUEUE.EVENTS";
    String QUEUE_RECEIVER_EVENTS_TYPE = "PELVIBEX.JMS.RECEIVER.EVENTS";
    String QUEUE_SENDER_EVENTS_TYPE = "PELVIBEX.JMS.SENDER.EVENTS";
    String CONNECTION_INIT_EVENTS_TYPE = "PELVIBEX.JMS.CONNECTION.INIT.EVENTS";

    //for memory/thread event notification messages
    String MEMORY_EVENTS_TYPE = "PELVIBEX.JMS.MEMORY.EVENTS";
    String THREAD_EVENTS_TYPE = "PELVIBEX.JMS.THREAD.EVENTS";

	String PUBSUB_EVENTS_TYPE = "PELVIBEX.JMS.PUBSUB.EVENTS";
	String PTP_EVENTS_TYPE = "PELVIBEX.JMS.PTP.EVENTS";
	String XA_QCF_EVENTS_TYPE = "PELVIBEX.JMS.XA_QCF.EVENTS";

    /**
     * These two type values have no dotted prefix, unlike the other type strings in this
     * interface.
     */
    String MESSAGE_PUBLISH_EVENTS_TYPE = "MESSAGE_PUBLISH_EVENTS";
    String DEAD_MESSAGE_EVENTS_TYPE = "DEAD_MESSAGE_EVENTS";
    /**
     * Each flag is a distinct power of two, from 1<<0 up to 1<<17, so a set of categories fits in
     * one int: QUEUE_EVENTS | QCF_EVENTS is 32 + 64 = 96, and mask & QCF_EVENTS is nonzero exactly
     * when that bit is set.
     */
    int TOPIC_EVENTS = 1;
    int  TCF_EVENTS = 1 <<1;
    int TOPIC_CONNECTION_EVENTS = 1 <<2;
    int TOPIC_SUBSCRIBER_EVENTS = 1 <<3;
    int TOPIC_PUBLISHER_EVENTS = 1 << 4;
    int QUEUE_EVENTS = 1<<5;
    int QCF_EVENTS = 1<<6;
    int QUEUE_CONNECTION_EVENTS = 1<<7;
    int QUEUE_RECEIVER_EVENTS = 1<<8;
    int QUEUE_SENDER_EVENTS = 1 << 9;
    int  MEMORY_EVENTS= 1 << 10;
    int  THREAD_EVENTS = 1 << 11;
    int PUBSUB_EVENTS = 1 << 12;
    int PTP_EVENTS = 1 << 13;
    int XA_QCF_EVENTS = 1 << 14;

    int MESSAGE_PUBLISH_EVENTS = 1 << 15;
    int DEAD_MESSAGE_EVENTS = 1 << 16;
    /**
     * Bits 18 to 30 are still unused; a new category needs its own unused bit so that masks keep
     * telling categories apart, and bit 31 would make the int negative.
     */
    int QUEUE_LIMIT_REACHED_EVENTS = 1 << 17;
}
