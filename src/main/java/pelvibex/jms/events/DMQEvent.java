package pelvibex.jms.events;

/**
 * This class extends JMSEvent and describes dmq event
 */
public class DMQEvent extends JMSEvent {

    private String messageDetails;
	private String actualDestinationName;
    
    /**
     * Prefix passed to JMSEvent for every DMQ event.
     */
    public static final String EVENT_TYPE_PREFIX = "dmq";
     /**
     * Constructor for generating an anonymous event
     * @param source in which the event has been generated
     */
    public DMQEvent(Object source,long sessionUID)
    {
         super(EVENT_TYPE_PREFIX,source,sessionUID);
    }

  /**
     * Constructor for generating an anonymous event
     *
     * @param source in which the event has been generated
     * @param createTime indicates the time of event generation
     */
    public DMQEvent(Object source, long createTime, long sequenceNumber) {
        super(EVENT_TYPE_PREFIX,source, createTime, sequenceNumber);
    }

    /**
     * returns details of the expired message in a string format
     *
     * @return details of the expired message
     */
    public String getMessageDetails() {
        return messageDetails;
    }

    /**
     * Fixed type string, independent of EVENT_TYPE_PREFIX.
     */
    public String getEventType() {
        return "Pelvibex.mq.dmq";
    }
	
	public String getActualDestinationName(String value)
	{
		return actualDestinationName;
	}
	
 	public void setMessageDetails(String messageDetails)
	{ 
		this.messageDetails = messageDetails;
	}
	
	public void setActualDestinationName(String name){
		this.actualDestinationName = name;
	}

     /**
      * Returns the String representation of the object
      * @return string
      */
     public String toString()
     {
         // Either field prints as "null" when it has not been set.
         return "Message expiry notification For Message ::\n{"+messageDetails+"}\n Message was sent on "+actualDestinationName;
     }
}
