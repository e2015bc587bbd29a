/*
 * Destination event for HA notices, with internal type mq.destination.Ha and a free-text details
 * field. toMessage is inherited, so details are not written to messages, and toString appends them
 * after "HA Event :: ".
 */
package pelvibex.jms.events;

public class JMSHAEvent extends JMSDestinationEvent
{

    public final static String EVENT_TYPE_PREFIX = "Ha";

    private String details;

    public JMSHAEvent(Object source)
    {
        super(EVENT_TYPE_PREFIX, source, System.currentTimeMillis());
    }

    public String getdetails()
    {
        return details;
    }

     public String getEventType()
     {
         return "Pelvibex.mq.Ha";
     }




    public void setdetails(String details)
    {
        this.details = details;
    }

    public String toString()
	{
		return "HA Event" + " :: "+ details;
	}

}
