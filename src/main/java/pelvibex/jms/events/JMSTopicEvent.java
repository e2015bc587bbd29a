/*
 * Signals a topic being created or destroyed, adding the topic name to the destination data kept
 * by JMSDestinationEvent and using its isOpen flag for the text. toMessage adds the name as the
 * JMSX_TopicName property after the inherited properties, and fromMessage requires it.
 */
package pelvibex.jms.events;

import pelvibex.jms.common.PelvibexException;

import javax.jms.JMSException;
import javax.jms.Message;

public class JMSTopicEvent extends JMSDestinationEvent
{
	private static final String EVENT_TYPE_PREFIX = "topic";

	private String topicName;

	public JMSTopicEvent(Object source)
	{
		super( EVENT_TYPE_PREFIX, source, System.currentTimeMillis());
	}

	public String getEventType()
	{
		return "Pelvibex.mq.destination.topic";
	}

	public String getTopicName()
	{
		return topicName;
	}

	public void setTopicName(String topicName)
	{
		this.topicName = topicName;
	}

	public void toMessage(Message message) throws JMSException
	{
		super.toMessage(message);
		// A null name writes no property, and fromMessage would then reject such a message.
		if(topicName != null)
			message.setStringProperty("JMSX_TopicName", topicName);
	}

	public void fromMessage(Message message) throws JMSException
	{
		super.fromMessage(message);
		// The topic name is mandatory here. A message without it raises PelvibexException after the
		// superclass has already filled its own fields.
		if(message.propertyExists("JMSX_TopicName"))
			topicName = message.getStringProperty("JMSX_TopicName");
		else
			throw new PelvibexException("INVALID MESSAGE");
	}

	public String toString()
	{
		String result;
		if(isOpen)
			result = "Topic Create Event [Name=" + topicName  + "]";
		else
			result = "Topic Destroy Event [Name=" + topicName  + "]";
		return result;
	}
}
