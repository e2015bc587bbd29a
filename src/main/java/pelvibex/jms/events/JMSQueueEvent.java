/*
 * Queue destination event that adds the queue name to the description and open flag of
 * JMSDestinationEvent. It is the class that messageToEvent builds for
 * Pelvibex.mq.destination.queue.
 */
package pelvibex.jms.events;

import javax.jms.JMSException;
import javax.jms.Message;

public class JMSQueueEvent extends JMSDestinationEvent
{
    public static final String EVENT_TYPE_PREFIX = "queue";

    private String queueName;

    public JMSQueueEvent(Object source)
    {
        // Plain "queue" subtype, giving the internal type mq.destination.queue.
        super(EVENT_TYPE_PREFIX, source, System.currentTimeMillis());
    }

    /**
     * Used for nested subtypes: "x" gives "mq.destination.queue.x", while getEventType still
     * reports Pelvibex.mq.destination.queue.
     */
    protected JMSQueueEvent(String subType, Object source)
    {
        super(EVENT_TYPE_PREFIX + "." + subType, source, System.currentTimeMillis());
    }

    public String getEventType()
    {
        return "Pelvibex.mq.destination.queue";
    }

    public String getQueueName()
    {
        return queueName;
    }

    public void setQueueName(String queueName)
    {
        this.queueName = queueName;
    }

    public void toMessage(Message msg) throws JMSException
    {
        super.toMessage(msg);
        // A null name is not written, and fromMessage turns the missing property back into null.
        if (queueName != null)
            msg.setStringProperty("JMSX_QueueName", queueName);
    }

    public void fromMessage(Message msg) throws JMSException
    {
        super.fromMessage(msg);
        if (msg.propertyExists("JMSX_QueueName"))
            queueName = msg.getStringProperty("JMSX_QueueName");
        else
            queueName = null;
    }

    public String toString()
    {
        // Open means created and closed means destroyed; the name prints as null when unset.
        if (!isOpen)
            return "Queue Destroyed Event [Name=" + queueName + "]";
        else
            return "Queue Created Event [Name=" + queueName + "]";
    }

}
