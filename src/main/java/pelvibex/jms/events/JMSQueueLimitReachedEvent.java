/*
 * Describes a queue whose message count has reached its notification threshold, carrying the count
 * and the threshold as two longs alongside the queue fields handled by JMSQueueEvent. A producer
 * sets both values and calls toMessage to copy them into JMS message properties. A consumer builds
 * an empty instance and calls fromMessage to restore them. Each override calls the superclass
 * first, so the inherited properties are written or read before these two.
 */
package pelvibex.jms.events;

import javax.jms.JMSException;
import javax.jms.Message;

public class JMSQueueLimitReachedEvent extends JMSQueueEvent
{
	private static final String EVENT_TYPE_PREFIX = "limitReached";
	
	private long queueLimitReachedNotificationThreshold;
	private long noOfMessagesInTheQueue;
	
	public JMSQueueLimitReachedEvent(Object source)
	{
		super(EVENT_TYPE_PREFIX, source);
	}
	
	public long getQueueLimitReachedNotificationThreshold()
	{
		return queueLimitReachedNotificationThreshold;
	}
	
	public void setQueueLimitReachedNotificationThreshold(long queueLimitReachedNotificationThreshold)
	{
		this.queueLimitReachedNotificationThreshold = queueLimitReachedNotificationThreshold;
	}
	
	public long getNoOfMessagesInTheQueue()
	{
		return noOfMessagesInTheQueue;
	}
	
	public void setNoOfMessagesInTheQueue(long noOfMessagesInTheQueue)
	{
		this.noOfMessagesInTheQueue = noOfMessagesInTheQueue;
	}
	
	public String getEventType()
	{
		return "Pelvibex.mq.destination.queue.limitReached";
	}
	
	public void toMessage(Message message) throws JMSException
	{
		super.toMessage(message);
		// Both longs are stored as decimal strings and written every time, so an event whose
		// setters were never called still sends 0 for each.
		message.setStringProperty("JMSX_NoOfMessages", new Long(noOfMessagesInTheQueue).toString());
                message.setStringProperty("JMSX_QueueLimitReachedNotificationThreshold", new Long(queueLimitReachedNotificationThreshold).toString());
	}
	
	public void fromMessage(Message message) throws JMSException
	{
		super.fromMessage(message);
		
		// A missing property leaves the field as it was, while a present but non-numeric value
		// makes Long.parseLong throw NumberFormatException.
		if(message.propertyExists("JMSX_NoOfMessages"))
			noOfMessagesInTheQueue = Long.parseLong(message.getStringProperty("JMSX_NoOfMessages"));
                        
                if(message.propertyExists("JMSX_QueueLimitReachedNotificationThreshold"))
			queueLimitReachedNotificationThreshold = Long.parseLong(message.getStringProperty("JMSX_QueueLimitReachedNotificationThreshold"));
	}
        
        public String toString()
        {
            return "Queue Limit reached event [queue name= "+this.getQueueName()+
                    "\n Queue Limit Reached Notification threshold="+this.getQueueLimitReachedNotificationThreshold()+
                        "\n Number of messages in the queue="+this.getNoOfMessagesInTheQueue()+"\n]";
        }
}
