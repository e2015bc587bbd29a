/*
 * Marks the creation or destruction of an XA queue connection factory, choosing the Created or
 * Destroyed text in toString from the inherited isOpen flag and naming the factory by
 * connectionFactoryName.
 */
package pelvibex.jms.events;

public class JMSXaQueueConnectionFactoryEvent extends JMSConnectionFactoryEvent
{
	private static final String EVENT_TYPE_PREFIX = "xa-ptp";

	public JMSXaQueueConnectionFactoryEvent(Object source)
	{
		super(EVENT_TYPE_PREFIX, source, System.currentTimeMillis());
	}

	public String getEventType()
	{
		return "Pelvibex.mq.cf.xa-ptp" ;
	}

	public String toString()
	{
		String result;
		if(!isOpen)
			result = "XA Queue Connection Factory Destroyed Event [Name=" + connectionFactoryName  + "]";
		else
			result = "XA Queue Connection Factory Created Event [Name=" + connectionFactoryName  + "]";
		return result;
	}
}
