/*
 * Root of the JMS event types: it builds the internal type with the "mq" prefix and writes and
 * reads the properties every event shares, which are type, time, source and sequence number.
 * Subclasses such as JMSDestinationEvent extend toMessage and fromMessage and call the parent
 * first, so the shared properties are handled before their own. On the receiving side,
 * messageToEvent reads the type name, picks the matching subclass and lets that subclass's
 * fromMessage fill in the rest. getEventTypeAsInt turns a public type name into a single flag for
 * event masks.
 */
package pelvibex.jms.events;

import com.pelvibex.fw.events.PelvibexEvent;
import pelvibex.jms.events.system.JMSPTPEvent;
import pelvibex.jms.events.system.JMSPubSubEvent;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class JMSEvent extends PelvibexEvent implements EventErrorCodes, EventConstants, Serializable
{
    public static final String EVENT_TYPE_PREFIX = "mq";

    public JMSEvent(Object source, long timeStamp)
    {
        super(EVENT_TYPE_PREFIX, source, timeStamp);
    }

    public JMSEvent(Object source, long timeStamp, long sequenceNumber, String type)
    {
        super(EVENT_TYPE_PREFIX, source, timeStamp, sequenceNumber, type);
    }


    public JMSEvent(Object source, long timeStamp, long sequenceNumber)
    {
        super(EVENT_TYPE_PREFIX, source, timeStamp, sequenceNumber);
    }


    /**
     * Protected constructors join the prefix and a subtype with a dot, so "destination.queue"
     * becomes mq.destination.queue; the public constructors pass the bare prefix.
     */
    protected JMSEvent(String subType, Object source, long timeStamp)
    {
        super(EVENT_TYPE_PREFIX+"."+subType, source, timeStamp);
    }

    protected JMSEvent(String subType, Object source, long timeStamp, long sequenceNumber, String text)
    {
        super(EVENT_TYPE_PREFIX+"."+subType, source, timeStamp, sequenceNumber, text);
    }


    protected JMSEvent(String subType, Object source, long timeStamp, long sequenceNumber)
    {
        super(EVENT_TYPE_PREFIX+"."+subType, source, timeStamp, sequenceNumber);
    }



    /**
     * Helper method that converts event type in String to integer Event Mask
     */
    public static int getEventTypeAsInt(String eventType)
    {
        // Each known type maps to its own power of two, so values can be OR-ed into a mask. For
        // example, subscriber plus publisher gives 8 | 16 = 24. Matching ignores case. Unknown
        // types, including Pelvibex.mq.connection.id and Pelvibex.mq.Ha, give -1.
        // JMSNotificationTypes.getEventType is the reverse map and must use the same numbers.
        if (eventType.equalsIgnoreCase("Pelvibex.mq.connection.topic"))
        {
            return TOPIC_CONNECTION_EVENTS;
        }

        if (eventType.equalsIgnoreCase("Pelvibex.mq.subscriber"))
        {
            return TOPIC_SUBSCRIBER_EVENTS;
        }

        if (eventType.equalsIgnoreCase("Pelvibex.mq.publisher"))
        {
            return TOPIC_PUBLISHER_EVENTS;
        }

        if (eventType.equalsIgnoreCase("Pelvibex.mq.destination.topic"))
        {
            return TOPIC_EVENTS;
        }

        if (eventType.equalsIgnoreCase("Pelvibex.mq.cf.topic"))
        {
            return TCF_EVENTS;
        }

        if (eventType.equalsIgnoreCase("Pelvibex.mq.connection.queue"))
        {
            return QUEUE_CONNECTION_EVENTS;
        }

        if (eventType.equalsIgnoreCase("Pelvibex.mq.receiver"))
        {
            return QUEUE_RECEIVER_EVENTS;
        }

        if (eventType.equalsIgnoreCase("Pelvibex.mq.sender"))
        {
            return QUEUE_SENDER_EVENTS;
        }

        if (eventType.equalsIgnoreCase("Pelvibex.mq.destination.queue"))
        {
            return QUEUE_EVENTS;
        }

        if (eventType.equalsIgnoreCase("Pelvibex.mq.cf.queue"))
        {
            return QCF_EVENTS;
        }

        if (eventType.equalsIgnoreCase("Pelvibex.mq.cf.xa-ptp"))
        {
            return XA_QCF_EVENTS;
        }

        if (eventType.equalsIgnoreCase("Pelvibex.mq.memory"))
        {
            return MEMORY_EVENTS;
        }

        if (eventType.equalsIgnoreCase("Pelvibex.mq.thread"))
        {
            return THREAD_EVENTS;
        }

        if (eventType.equalsIgnoreCase("Pelvibex.mq.pubsub"))
        {
            return PUBSUB_EVENTS;
        }


        if (eventType.equalsIgnoreCase("Pelvibex.mq.ptp"))
        {
            return PTP_EVENTS;
        }

        // Returned for any name not listed above. -1 has every bit set, so OR-ing it into a mask
        // without a check would select every event kind.
        return -1;
    }


    public static JMSEvent messageToEvent(Message message) throws JMSException
    {
        // No null check follows, so the type property must be present for the comparisons below.
        String eventType = message.getStringProperty("JMSX_event_type");
        ObjectName source = null;
        String src = message.getStringProperty("JMSX_EVENT_SOURCE");
        try
        {
            // A malformed source string becomes a JMSException that quotes the text, so a bad
            // message fails here before any event is built.
            source = new ObjectName(src);
        } catch (MalformedObjectNameException me)
        {
            throw new JMSException("Exception occured while creating event from a message. Malformed ObjectName -->" + src);
        }

        JMSEvent event = null;
        // Matching here is exact and case-sensitive, unlike getEventTypeAsInt. Pelvibex.mq.memory,
        // Pelvibex.mq.thread and Pelvibex.mq.Ha have no branch and end in the JMSException below.
        if (eventType.equals("Pelvibex.mq.connection.topic"))        //Topic Connection Event
        {
            event = new JMSTopicConnectionEvent(source);
        } else if (eventType.equals("Pelvibex.mq.subscriber"))
        {
            event = new JMSTopicSubscriberEvent(source);
        } else if (eventType.equals("Pelvibex.mq.publisher"))
        {
            event = new JMSTopicPublisherEvent(source);
        } else if (eventType.equals("Pelvibex.mq.destination.topic"))        //Topic Event
        {
            event = new JMSTopicEvent(source);
        } else if (eventType.equals("Pelvibex.mq.cf.topic"))        //Topic CF Event
        {
            event = new JMSTopicConnectionFactoryEvent(source);
        } else if (eventType.equals("Pelvibex.mq.connection.queue"))
        {
            event = new JMSQueueConnectionEvent(source);
        } else if (eventType.equals("Pelvibex.mq.receiver"))
        {
            event = new JMSQueueReceiverEvent(source);
        } else if (eventType.equals("Pelvibex.mq.sender"))
        {
            event = new JMSQueueSenderEvent(source);
        } else if (eventType.equals("Pelvibex.mq.destination.queue"))
        {
            event = new JMSQueueEvent(source);
        } 
        else if (eventType.equals("Pelvibex.mq.cf.queue"))
        {
            event = new JMSQueueConnectionFactoryEvent(source);
        }
        else if (eventType.equals("Pelvibex.mq.cf.xa-ptp"))
        {
            event = new JMSXaQueueConnectionFactoryEvent(source);
        }
        else if(eventType.equals("Pelvibex.mq.connection.id"))
        {
            event = new JMSConnectionIdEvent(source);
        }
        else if (eventType.equals("Pelvibex.mq.ptp"))
        {
            event = new JMSPTPEvent(source);
        }
        else if (eventType.equals("Pelvibex.mq.pubsub"))
        {
            event = new JMSPubSubEvent(source);
        }
        else
        {
            throw new JMSException("Invalid Message Format : " + eventType);
        }

        // The subclass is built with only its source; fromMessage then overwrites time, source and
        // sequence number from the message and adds the subclass fields.
        event.fromMessage(message);
        return event;
    }

    /**
     * Public name for the base type; subclasses override it with a longer dotted name such as
     * Pelvibex.mq.destination.queue.
     */
    public String getEventType()
    {
        return "Pelvibex.mq";
    }

    public void toMessage(Message msg) throws JMSException
    {
        msg.setStringProperty("JMSX_event_type", getType());
        msg.setLongProperty("JMSX_EVENT_TIME", getTimeStamp());
        // The source is sent in its string form, and messageToEvent parses it back as an
        // ObjectName, so a source whose text is not a valid ObjectName cannot be read back there.
        msg.setStringProperty("JMSX_EVENT_SOURCE", getSource().toString());
        msg.setLongProperty("JMSX_EVENT_SEQNO", getSequenceNumber());
    }

    public void fromMessage(Message msg) throws JMSException
    {
        // Each shared property is applied only when present; a missing one leaves the value the
        // constructor set.
        if (msg.propertyExists("JMSX_EVENT_TIME"))
            setTimeStamp(msg.getLongProperty("JMSX_EVENT_TIME"));

        // Here a malformed source is passed over and the current source stays in place, while
        // messageToEvent rejects the same input earlier.
        try
        {
            if (msg.propertyExists("JMSX_EVENT_SOURCE"))
                setSource(new ObjectName(msg.getStringProperty("JMSX_EVENT_SOURCE")));
        } catch (MalformedObjectNameException me)
        {
        }

        if (msg.propertyExists("JMSX_EVENT_SEQNO"))
            setSequenceNumber(msg.getLongProperty("JMSX_EVENT_SEQNO"));
    }
}
