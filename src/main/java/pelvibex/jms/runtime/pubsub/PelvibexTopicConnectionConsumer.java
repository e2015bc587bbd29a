/*
 * Connects a JMS ServerSessionPool to a topic session: the constructor creates a
 * PelvibexTopicConnectionMessageConsumer bound to this object and installs it as the session's
 * message listener, so the session's deliveries go to that listener. The subscriber is supplied
 * afterwards through setTopicSubscriber, and closing the consumer closes the session.
 */
package pelvibex.jms.runtime.pubsub;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSessionPool;

/**
 * This ConnectionConsumer uses the topic subscriber from a session
 * to get the messages.
 */
class PelvibexTopicConnectionConsumer implements ConnectionConsumer
{
	/*******************************************************************************************
	* Instance Data Members
	*******************************************************************************************/
	PelvibexTopicSession m_session;
	ServerSessionPool		m_sessionPool;
	int	                    m_nMaxMessages;
	PelvibexTopicSubscriber  m_subscriber;
    private MessageListener messageListener;


	PelvibexTopicConnectionConsumer(PelvibexTopicSession session, ServerSessionPool sessionPool,
	int maxMessages) throws JMSException
	{
		m_session = session;
		m_sessionPool = sessionPool;
		m_nMaxMessages = maxMessages;
		messageListener = new PelvibexTopicConnectionMessageConsumer(this);
		m_session.setMessageListener(this.messageListener);
	}

	/**
	 * Returns the server session pool used by this connection consumer.
	 */
	public ServerSessionPool getServerSessionPool() throws JMSException
	{
		return m_sessionPool;
	}

	public void close() throws JMSException
	{
		// Closing delegates entirely to the session; the pool and subscriber references are left
		// as they are.
		m_session.close();
	}

    MessageListener getMessageListener()
    {
        return this.messageListener;
    }

	void setTopicSubscriber(PelvibexTopicSubscriber subscriber)
	{
		this.m_subscriber = subscriber;
	}
}
