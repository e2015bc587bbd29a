/*
 * Records a sender opening or closing on a queue, carrying a queue name, a sender count and an
 * open flag that toMessage and fromMessage copy to and from JMS message properties. A count of -1,
 * set by the constructor, means the count is unknown and is left out of the message. clientID is
 * kept on the object only and is never written or read by the message methods.
 */
package pelvibex.jms.events;

import javax.jms.JMSException;
import javax.jms.Message;

public class JMSQueueSenderEvent extends JMSEvent
{
	private static final String EVENT_TYPE_PREFIX = "sender";
	
	private String queueName;
	private int noSenders;
	private boolean open;
	private String clientID;
	
	public JMSQueueSenderEvent(Object source)
	{
		super(EVENT_TYPE_PREFIX, source, System.currentTimeMillis());
		noSenders = -1;
		open = false;
	}
	
	public String getEventType()
	{
		return "Pelvibex.mq.sender";
	}
	
	public int getNoSenders()
	{
		return noSenders;
	}
	
	public String getQueueName()
	{
		return queueName;
	}
	
	public boolean isOpen()
	{
		return open;
	}
	
	public void setNoSenders(int noSenders)
	{
		this.noSenders = noSenders;
	}
	
	public void setQueueName(String queueName)
	{
		this.queueName = queueName;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public void toMessage(Message message) throws JMSException
	{
		super.toMessage(message);
		if(queueName != null)
			message.setStringProperty("JMSX_QueueName", queueName);
		// Only the -1 marker is skipped; a count of 0 is still written.
		if(noSenders != -1)
			message.setIntProperty("JMSX_QueueSenders", noSenders);
		message.setBooleanProperty("JMSX_event_open", open);
	}

	public void fromMessage(Message message) throws JMSException
	{
		super.fromMessage(message);
		if(message.propertyExists("JMSX_QueueName"))
			queueName = message.getStringProperty("JMSX_QueueName");
		else
			queueName = null;
		// An absent count leaves noSenders unchanged, while an absent queue name above clears
		// queueName to null.
		if(message.propertyExists("JMSX_QueueSenders"))
			noSenders = message.getIntProperty("JMSX_QueueSenders");
		open = message.propertyExists("JMSX_event_open") && message.getBooleanProperty("JMSX_event_open");
	}

	public String toString()
	{
		String result;
		if(!open)
			result = "Queue Sender Close Event [queue="+queueName+"\nsender count="+noSenders+"]";
		else
			result = "Queue Sender Open Event [queue="+queueName+"\nsender count="+noSenders+"]";
		return result;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
}
