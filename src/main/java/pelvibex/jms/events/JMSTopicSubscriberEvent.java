/*
 * Reports a subscriber opening or closing on a topic, carrying a topic name, a subscriber count, a
 * durable flag and an open flag through JMS message properties after the inherited ones. The
 * constructor starts the count at -1, meaning unknown, and open at false. noPassiveDS,
 * unsubscribed, clientID and subscriberID are set and read only on the object. toMessage and
 * fromMessage neither write nor read them, so they are lost when the event travels as a message.
 */
package pelvibex.jms.events;

import javax.jms.JMSException;
import javax.jms.Message;

public class JMSTopicSubscriberEvent extends JMSEvent
{
	private static final String EVENT_TYPE_PREFIX = "subscriber";

	private String topicName;
	private int noOfSubscribers;
    private int noPassiveDS;
	private boolean open;
	private boolean durable;
    private boolean unsubscribed;
	private String clientID;
    private String subscriberID;

	public JMSTopicSubscriberEvent(Object source)
	{
		super(EVENT_TYPE_PREFIX, source, System.currentTimeMillis());
		noOfSubscribers = -1;
		open = false;
	}

	public String getEventType()
	{
		return "Pelvibex.mq.subscriber";
	}

	public int getNoOfSubscribers()
	{
		return noOfSubscribers;
	}

	public String getTopicName()
	{
		return topicName;
	}

	public boolean isDurable()
	{
		return durable;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setNoSubscribers(int noOfSubscribers)
	{
		this.noOfSubscribers = noOfSubscribers;
	}

	public void setTopicName(String topicName)
	{
		this.topicName = topicName;
	}

	public void setDurable(boolean durable)
	{
		this.durable = durable;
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

		// -1 is the unknown marker and writes no property; 0 and any other count are written.
		if(noOfSubscribers != -1)
			message.setIntProperty("JMSX_TopicSubscribers", noOfSubscribers);
		
		// Written every time, like the open flag, so both appear as false on the message when they
		// were never set.
		message.setBooleanProperty("JMSX_IS_DS", durable);

		message.setBooleanProperty("JMSX_event_open", open);
	}

	public void fromMessage(Message message) throws JMSException
	{
		super.fromMessage(message);
		if(message.propertyExists("JMSX_TopicName"))
			topicName = message.getStringProperty("JMSX_TopicName");
		else
			topicName = null;

		// Both booleans come out false when their property is missing, whereas a missing count
		// leaves noOfSubscribers at its previous value.
		durable = message.propertyExists("JMSX_IS_DS") && 
					message.getBooleanProperty("JMSX_IS_DS");
		if(message.propertyExists("JMSX_TopicSubscribers"))
			noOfSubscribers = message.getIntProperty("JMSX_TopicSubscribers");
		open = message.propertyExists("JMSX_event_open") && message.getBooleanProperty("JMSX_event_open");
	}

	public String toString()
	{
		String result;
		// The count shows as -1 when it was never set or received.
		if(!open)
			result = "Topic Subscriber Close Event [topic="+topicName+", isDurable="+durable+", count="+noOfSubscribers+"]";
		else
			result = "Topic Subscriber Open Event [topic="+topicName+", isDurable="+durable+", count="+noOfSubscribers+"]";
		return result;
	}

    /**
     * @return the noPassiveDS
     */
    public int getNoPassiveDS()
    {
        return noPassiveDS;
    }

    /**
     * @param noPassiveDS the noPassiveDS to set
     */
    public void setNoPassiveDS(int noPassiveDS)
    {
        this.noPassiveDS = noPassiveDS;
    }

    public boolean isUnsubscribed()
    {
        return unsubscribed;
    }

    public void setUnsubscribed(boolean unsubscribed)
    {
        this.unsubscribed = unsubscribed;
    }

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

    /**
     * @return the subscriberID
     */
    public String getSubscriberID()
    {
        return subscriberID;
    }

    /**
     * @param subscriberID the subscriberID to set
     */
    public void setSubscriberID(String subscriberID)
    {
        this.subscriberID = subscriberID;
    }
    
}
