/*
 * Records a receiver opening or closing on a queue, with a queue name, a receiver count and an
 * open flag, and moves these to and from JMS message properties after the inherited ones. The
 * constructor sets noReceivers to -1 to mean unknown and open to false. clientID lives only on the
 * object: neither toMessage nor fromMessage writes or reads it.
 */
package pelvibex.jms.events;

import javax.jms.JMSException;
import javax.jms.Message;

public class JMSQueueReceiverEvent extends JMSEvent
{
	private static final String EVENT_TYPE_PREFIX = "receiver";
	
	private String queueName;
	private int noReceivers;
	private boolean open;
	private String clientID;
	
	public JMSQueueReceiverEvent(Object source)
	{
		super(EVENT_TYPE_PREFIX, source, System.currentTimeMillis());
		noReceivers = -1;
		open = false;
	}
	
	public String getEventType()
	{
		return "Pelvibex.mq.receiver";
	}
	
	public String getQueueName()
	{
		return queueName;
	}
	
	public int getNoReceivers()
	{
		return noReceivers;
	}
	
	public boolean isOpen()
	{
		return open;
	}
	
	public void setQueueName(String queueName)
	{
		this.queueName = queueName;
	}

	public void setNoReceivers(int noReceivers)
	{
		this.noReceivers = noReceivers;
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
		// -1 is the unknown marker, so no count property is written for it; any other value,
		// including 0, is sent.
		if(noReceivers != -1)
			message.setIntProperty("JMSX_QueueReceivers", noReceivers);
		message.setBooleanProperty("JMSX_event_open", open);
	}

	public void fromMessage(Message message) throws JMSException
	{
		super.fromMessage(message);
		if(message.propertyExists("JMSX_QueueName"))
			queueName = message.getStringProperty("JMSX_QueueName");
		else
			queueName = null;
		// Unlike queueName, an absent count is not reset, so the field keeps its earlier value,
		// which is -1 on a fresh instance.
		if(message.propertyExists("JMSX_QueueReceivers"))
			noReceivers = message.getIntProperty("JMSX_QueueReceivers");
		// open becomes false when the property is absent.
		open = message.propertyExists("JMSX_event_open") && message.getBooleanProperty("JMSX_event_open");
	}

	public String toString()
	{
		String result;
		if(!open)
			result = "Queue Receiver Close Event [queue="+queueName+", receiverCount="+noReceivers+"]";
		else
			result = "Queue Receiver Open Event [queue="+queueName+", receiverCount="+noReceivers+"]";
		return result;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

}
