/*
 * Base for destination events: it puts "destination." in front of a subtype, so "queue" becomes
 * mq.destination.queue inside JMSEvent, and it adds a description and an open flag to the message
 * properties. Subclasses override getEventType with their own public name and call super in
 * toMessage and fromMessage before handling their own fields.
 */
package pelvibex.jms.events;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Super Class for all JMS Destination Related Events
 *
 */
public class JMSDestinationEvent extends JMSEvent implements EventErrorCodes
{
    public static final String EVENT_TYPE_PREFIX = "destination";
    private String description;

    protected boolean isOpen = false;

    protected JMSDestinationEvent(String subType, Object source, long timeStamp)
    {
        super("destination." + subType, source, timeStamp);
    }

    public String getEventType()
    {
        return "Pelvibex.mq.destination";
    }

    public String getDescription()
    {
        return description;
    }


    public boolean isOpen()
    {
        return isOpen;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setOpen(boolean isOpen)
    {
        this.isOpen = isOpen;
    }

    public void toMessage(Message msg) throws JMSException
    {
        super.toMessage(msg);
        if (description != null)
            msg.setStringProperty("JMSX_DESCRIPTION",description);
        msg.setBooleanProperty("JMSX_event_open", isOpen);
    }

    public void fromMessage(Message msg) throws JMSException
    {
        super.fromMessage(msg);
        // A missing description resets the field to null and a missing open flag reads as false,
        // so no value from an earlier message stays behind.
        if (msg.propertyExists("JMSX_DESCRIPTION"))
            description = msg.getStringProperty("JMSX_DESCRIPTION");
        else
            description = null;


        isOpen = msg.propertyExists("JMSX_event_open") && msg.getBooleanProperty("JMSX_event_open");
    }

    public String toString()
	{
        String s;
		// Only the flag decides the text; the description is not included.
		if(isOpen)
			s = "Destination Create Event ";
		else
			s = "Destination Destroy Event";
		return s;
	}

}
