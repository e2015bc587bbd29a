/*
 * Reports a topic connection opening or closing, adding an open flag, a connection count and a
 * closure reason to the connection data inherited from JMSConnectionEvent. toMessage and
 * fromMessage call the superclass first and then write or read three extra JMS properties, so the
 * inherited properties always travel with them. toString reads userName, connectionFactoryName and
 * clientID from the superclass and adds the reason only to the close text.
 */
package pelvibex.jms.events;

import javax.jms.JMSException;
import javax.jms.Message;

public class JMSTopicConnectionEvent extends JMSConnectionEvent
{
	public static final String EVENT_TYPE_PREFIX = "topic";

	protected boolean m_bIsOpen = false;
	/**
	 * Defaults to 0, not -1, so a new event whose count was never set still sends a count of 0.
	 */
	private int topicConnectionCount;
	private String closureReason;

	public JMSTopicConnectionEvent( Object source )
	{
		super( EVENT_TYPE_PREFIX, source, System.currentTimeMillis() );
	}

	public String getEventType()
	{
		return "Pelvibex.mq.connection.topic";
	}

	public boolean isOpen()
	{
		return m_bIsOpen;
	}

	public int getTopicConnectionCount()
	{
		return topicConnectionCount;
	}

	public String getClosureReason()
	{
		return closureReason;
	}

	public void setTopicConnectionCount( int topicConnectionCount )
	{
		this.topicConnectionCount = topicConnectionCount;
	}

	public void setOpen( boolean m_bIsOpen )
	{
		this.m_bIsOpen = m_bIsOpen;
	}

	public void setClosureReason( String closureReason )
	{
		this.closureReason = closureReason;
	}

	public void toMessage( Message message ) throws JMSException
	{
		super.toMessage( message );
		// Negative counts are left out, including the -1 that fromMessage assigns when the
		// property is missing, so reading a message and writing it again keeps an absent count
		// absent.
		if( topicConnectionCount >= 0 )
		{
			message.setIntProperty( "JMSX_Connection_Count", topicConnectionCount );
		}
		message.setBooleanProperty( "JMSX_event_open", m_bIsOpen );
		if( closureReason != null )
		{
			message.setStringProperty( "JMSX_Connection_Closure_Reason", closureReason );
		}
	}

	public void fromMessage( Message message ) throws JMSException
	{
		super.fromMessage( message );
		if( message.propertyExists( "JMSX_Connection_Count" ) )
		{
			topicConnectionCount = message.getIntProperty( "JMSX_Connection_Count" );
		}
		else
		{
			topicConnectionCount = -1;
		}
		if( message.propertyExists( "JMSX_event_open" ) )
		{
			m_bIsOpen = message.getBooleanProperty( "JMSX_event_open" );
		}
		else
		{
			m_bIsOpen = false;
		}

		// Without the property, closureReason keeps whatever value it had, which is null on a
		// fresh instance.
		if( message.propertyExists( "JMSX_Connection_Closure_Reason" ) )
		{
			closureReason = message.getStringProperty( "JMSX_Connection_Closure_Reason" );
		}
	}

	public String toString()
	{
		String result;
		Object obj = null;
		if( m_bIsOpen )
		{
			result = "Topic Connection Open Event " + "[User=" + userName +
					", ConnectionFactory=" + connectionFactoryName + ", clientID=" + clientID + "]";
		}
		else
		{
			result = "Topic Connection Close Event " + "[User=" + userName +
					", ConnectionFactory=" + connectionFactoryName + ", clientID=" + clientID + ", Reason - " + closureReason + "]";
		}
		return result;
	}

}
