package pelvibex.jms.events;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Admin connection event. Adds the open or closed state, a queue connection count and a closure
 * reason to the connection event properties.
 */
public class JMSAdminConnectionEvent extends JMSConnectionEvent
{
    private static final String EVENT_TYPE_PREFIX = "admin";

	private String closureReason;
    protected boolean isOpen = false;

	/**
	 * -1 means no count, and toMessage writes the property only for values of zero or more.
	 */
	private int qConnectionCount = -1;
    
    /**
     * Creates an admin connection event
     * @param source in which the event has been generated
     */
    public JMSAdminConnectionEvent(Object source)
    {
        // The creation time is the moment of construction.
        super(EVENT_TYPE_PREFIX,source,System.currentTimeMillis());
    }
    
    public String getEventType()
    {
	    return "Pelvibex.mq.connection.admin";
    }
    
    /**
     * returns true if the connection was opened in this event, false if the
     * connection was closed.
     *
     * @return true if the connection was opened in this event, false if the
     * connection was closed.
     */
    public boolean isOpen()
    {
        return isOpen;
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

	public void setOpen(boolean isOpen)
	{
	   this.isOpen = isOpen;
	}

	public void setClosureReason(String closureReason)
	{
	   this.closureReason = closureReason;
	}

	/**
	 * translates the event onto a message object
	 *
	 * @param message the message to which the event should be translated
	 * @throws JMSException if some problem occurs while setting the message
	 * parameters
	 */
	public void toMessage(Message message) throws JMSException
	{
	   // Superclass properties are written first, then the admin ones.
	   super.toMessage(message);

	   if(qConnectionCount >= 0)
		   message.setIntProperty(EventConstants.JMSX_CONNECTION_COUNT, qConnectionCount);
	   message.setBooleanProperty(EventConstants.JMSX_EVENT_OPEN, isOpen);
	   if(closureReason != null)
		   message.setStringProperty(EventConstants.JMSX_CONNECTION_CLOSURE_REASON, closureReason);
	}

	/**
	 * constructs the event object from the message.
	 *
	 * @param message the message from which the information regarding the event
	 * should be taken
	 * @throws JMSException if some problem occurs while fetching details from
	 * the message supplied
	 */
	public void fromMessage(Message message) throws JMSException
	{
	   // A missing count resets to -1 and a missing open flag to false. A missing closure reason
	   // leaves closureReason unchanged.
	   super.fromMessage(message);

	   if(message.propertyExists(EventConstants.JMSX_CONNECTION_COUNT))
		   qConnectionCount = message.getIntProperty(EventConstants.JMSX_CONNECTION_COUNT);
	   else
		   qConnectionCount = -1;

	   if(message.propertyExists(EventConstants.JMSX_EVENT_OPEN))
		   isOpen = message.getBooleanProperty(EventConstants.JMSX_EVENT_OPEN);
	   else
		   isOpen = false;

	   if(message.propertyExists(EventConstants.JMSX_CONNECTION_CLOSURE_REASON))
		   closureReason = message.getStringProperty(EventConstants.JMSX_CONNECTION_CLOSURE_REASON);
	}
    
     /**
     * Returns a string representation of the object
     *
     */
    public String toString()
    {
        String str = null;

        // Only the close form includes the closure reason.
        if(isOpen)
	        str = "Admin Connection Open Event [User="+userName+", ConnectionFactory="+
                connectionFactoryName+", clientID="+clientID+"]";
        else
	        str = "Admin Connection Close Event [User="+userName+", ConnectionFactory="+
                connectionFactoryName+", clientID="+clientID+", Reason - "+closureReason+"]";
        return str;
    }
}
