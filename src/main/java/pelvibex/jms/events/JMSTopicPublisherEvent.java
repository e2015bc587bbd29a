/*
 * Reports a publisher opening or closing on a topic and copies the topic name, publisher count and
 * open flag to and from JMS message properties after the inherited ones. The constructor sets the
 * count to -1 as an unknown marker and open to false. clientID is held on the object only and
 * never appears in the message. The count setter is named setNoPublishers, while the field and
 * getter use noOfPublishers.
 */
package pelvibex.jms.events;

import javax.jms.JMSException;
import javax.jms.Message;

public class JMSTopicPublisherEvent extends JMSEvent
{
	private static final String EVENT_TYPE_PREFIX = "publisher";

	private String topicName;
	private int noOfPublishers;
	private boolean open;
	private String clientID;

	public JMSTopicPublisherEvent(Object source)
	{
		super(EVENT_TYPE_PREFIX, source, System.currentTimeMillis());
		noOfPublishers = -1;
		open = false;
	}

	public String getEventType()
	{
		return "Pelvibex.mq.publisher";
	}

	public int getNoOfPublishers()
	{
		return noOfPublishers;
	}

	public String getTopicName()
	{
		return topicName;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setNoPublishers(int noOfPublishers)
	{
		this.noOfPublishers = noOfPublishers;
	}

	public void setTopicName(String topicName)
	{
		this.topicName = topicName;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public void toMessage(Message message) throws JMSException
	{
		super.toMessage(message);
		if(topicName != null)
			message.setStringProperty("JMSX_TopicName", topicName);
		// Only -1 suppresses the count; 0 and any other value are written.
		if(noOfPublishers != -1)
			message.setIntProperty("JMSX_TopicPublishers", noOfPublishers);
		message.setBooleanProperty("JMSX_event_open", open);
	}

	public void fromMessage(Message message) throws JMSException
	{
		super.fromMessage(message);
		if(message.propertyExists("JMSX_TopicName"))
			topicName = message.getStringProperty("JMSX_TopicName");
		else
			topicName = null;
		// An absent count keeps the current value, while an absent topic name above resets
		// topicName to null.
		if(message.propertyExists("JMSX_TopicPublishers"))
			noOfPublishers = message.getIntProperty("JMSX_TopicPublishers");
		open = message.propertyExists("JMSX_event_open") && message.getBooleanProperty("JMSX_event_open");
	}

	public String toString()
	{
		String result;
		if(!open)
			result = "Topic Publisher Close Event [topic="+topicName+", count="+noOfPublishers+"]";
		else
			result = "Topic Publisher Open Event [topic="+topicName+", count="+noOfPublishers+"]";
		return result;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
}
