/*
 * Marks the creation or destruction of a topic connection factory, choosing the Created or
 * Destroyed text in toString from the inherited isOpen flag and naming the factory by
 * connectionFactoryName.
 */
package pelvibex.jms.events;

public class JMSTopicConnectionFactoryEvent extends JMSConnectionFactoryEvent
{
	private static final String EVENT_TYPE_PREFIX = "topic";

	public JMSTopicConnectionFactoryEvent(Object source)
	{
		super( EVENT_TYPE_PREFIX, source, System.currentTimeMillis());
	}

	public String getEventType()
	{
		return "Pelvibex.mq.cf.topic" ;
	}

	public String toString()
	{
		String result;
		if(!isOpen)
			result = "Topic Connection Factory Destroyed Event [Name=" + connectionFactoryName  + "]";
		else
			result = "Topic Connection Factory Created Event [Name=" + connectionFactoryName  + "]";
		return result;
	}
}
