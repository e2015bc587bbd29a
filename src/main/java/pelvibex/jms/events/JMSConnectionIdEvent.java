/*
 * Event carrying the identity of a connection, published as Pelvibex.mq.connection.id. It adds one
 * flag to the properties handled by JMSConnectionEvent: true for a queue connection, false for a
 * topic connection.
 */
package pelvibex.jms.events;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Event that carries the identity of a queue or topic connection
 *
 */
public class JMSConnectionIdEvent extends JMSConnectionEvent
{
    public static final String EVENT_TYPE_PREFIX = "id";

    private boolean ptp = false;

    public JMSConnectionIdEvent(Object source)
    {
        super(EVENT_TYPE_PREFIX, source, System.currentTimeMillis());
    }

    public String getEventType()
    {
        return "Pelvibex.mq.connection.id";
    }

    public boolean isPTP()
    {
        return ptp;
    }

    public void setPTP(boolean ptp)
    {
        this.ptp = ptp;
    }

    public void toMessage(Message msg) throws JMSException
    {
        super.toMessage(msg);
        msg.setBooleanProperty("JMSX_Is_Queue_Connection", ptp);
    }

    public void fromMessage(Message msg) throws JMSException
    {
        super.fromMessage(msg);
        // A message without the flag is read as a topic connection, because ptp falls back to
        // false.
        if (msg.propertyExists("JMSX_Is_Queue_Connection"))
            ptp = msg.getBooleanProperty("JMSX_Is_Queue_Connection");
        else
            ptp = false;
    }

    public String toString()
    {
        // userName, connectionFactoryName and clientID are inherited fields; only the leading word
        // depends on ptp.
        if(ptp)
            return "Queue ConnectionId Event [User=" + userName + ", ConnectionFactory=" + connectionFactoryName
                   + ", clientID=" + clientID + "]";
        else
           return "Topic ConnectionId Event [User=" + userName + ", ConnectionFactory=" + connectionFactoryName
                  + ", clientID=" + clientID + "]";
    }
}
