package pelvibex.jms.events;

public class JMSQueueConnectionFactoryEvent extends JMSConnectionFactoryEvent
{
    private static final String EVENT_TYPE_PREFIX = "queue";

    /**
     * "queue" yields the internal type "mq.cf.queue". getEventType reports the same name the
     * parent would build, Pelvibex.mq.cf.queue.
     */
    public JMSQueueConnectionFactoryEvent(Object source)
    {
        super(EVENT_TYPE_PREFIX, source, System.currentTimeMillis());
    }

    public String getEventType()
    {
        return "Pelvibex.mq.cf.queue";
    }
    
    public String toString()
    {
        // isOpen false means the factory was deleted.
        if (!isOpen)
            return "Queue Connection Factory Destroyed Event [Name=" + connectionFactoryName + "]";
        else
            return "Queue Connection Factory Created Event [Name=" + connectionFactoryName + "]";
    }
}
