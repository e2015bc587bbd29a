/*
 * Queue connection event, published as Pelvibex.mq.connection.queue. It adds an open flag, a
 * connection count and a closure reason to the properties handled by JMSConnectionEvent.
 */
package pelvibex.jms.events;

import javax.jms.JMSException;
import javax.jms.Message;

public class JMSQueueConnectionEvent extends JMSConnectionEvent
{
    private static final String EVENT_TYPE_PREFIX = "queue";

    private boolean open = false;
    /**
     * -1 means no count: toMessage writes only values of 0 or more, and fromMessage restores -1
     * when the property is missing, so a negative count never travels in a message.
     */
    private int qConnectionCount = -1;
    private String closureReason;

    public JMSQueueConnectionEvent(Object source)
    {
        super(EVENT_TYPE_PREFIX, source, System.currentTimeMillis());
    }

    public String getEventType()
    {
        return "Pelvibex.mq.connection.queue";
    }

    public boolean isOpen()
    {
        return open;
    }

    public int getQConnectionCount()
    {
        return qConnectionCount;
    }

    public String getClosureReason()
    {
        return closureReason;
    }

    public void setQConnectionCount(int qConnectionCount)
    {
        this.qConnectionCount = qConnectionCount;
    }

    public void setOpen(boolean open)
    {
        this.open = open;
    }

    public void setClosureReason(String closureReason)
    {
        this.closureReason = closureReason;
    }

    public void toMessage(Message msg) throws JMSException
    {
        super.toMessage(msg);
        if (qConnectionCount >= 0)
            msg.setIntProperty("JMSX_Connection_Count", qConnectionCount);
        // Always written; a missing flag reads back as false, which toString reports as a close.
        msg.setBooleanProperty("JMSX_event_open", open);
        if (closureReason != null)
            msg.setStringProperty("JMSX_Connection_Closure_Reason", closureReason);
    }

    public void fromMessage(Message msg) throws JMSException
    {
        super.fromMessage(msg);

        if (msg.propertyExists("JMSX_Connection_Count"))
            qConnectionCount = msg.getIntProperty("JMSX_Connection_Count");
        else
            qConnectionCount = -1;
        
        open = msg.propertyExists("JMSX_event_open") && msg.getBooleanProperty("JMSX_event_open");

        // Unlike the count, a missing reason is not reset, so the field keeps its current value,
        // which is null on a fresh instance from messageToEvent.
        if (msg.propertyExists("JMSX_Connection_Closure_Reason"))
            closureReason = msg.getStringProperty("JMSX_Connection_Closure_Reason");
    }

    public String toString()
    {
        // The closing form adds the reason, which prints as null when none was set; the opening
        // form leaves it out.
        if (open)
            return "Queue Connection Open Event [User=" + userName + ", ConnectionFactory=" + connectionFactoryName
                    + ", clientID=" + clientID + "]";
        else
            return "Queue Connection Close Event [User=" + userName + ", ConnectionFactory=" + connectionFactoryName
                    + ", clientID=" + clientID + ", Reason - " + closureReason + "]";
    }
}
