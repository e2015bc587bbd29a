package pelvibex.jms.runtime.pubsub.xa;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.IPelvibexXATopicConnection;
import pelvibex.jms.runtime.pubsub.PelvibexTopic;
import pelvibex.jms.runtime.pubsub.PelvibexTopicConnection;
import pelvibex.jms.runtime.pubsub.PelvibexTopicSession;
import pelvibex.jms.services.pubsub.xa.IXATopicSession;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAResource;

/**
 * <code>PelvibexXATopicConnection</code> The <CODE>PelvibexXATopicConnection</CODE> provides
 * the support for distributed transactions. It provides
 * <code>createXATopicSession()</code> method to create
 * an <code>PelvibexXATopicSession</code> object.
 * @see pelvibex.jms.runtime.pubsub.xa.PelvibexXATopicSession
 * @see pelvibex.jms.runtime.pubsub.xa.PelvibexXATopicConnectionFactory
 */

public class PelvibexXATopicConnection extends PelvibexTopicConnection
		implements XATopicConnection,
		IPelvibexXATopicConnection
{

	/**
	 * Instance of connection proxy to PelvibexXATopicConnection object at
	 * PelvibexServer. This object is used to offload some
	 * operations to server using methods provided in the proxy.
	 */
	PelvibexXATopicConnectionProxy m_xaTopicConnection = null;

	public PelvibexXATopicConnection(PelvibexXATopicConnectionFactory fcf,
									PelvibexXATopicConnectionProxy con,
									String userName,
									String password
									) throws PelvibexException
	{

		// The proxy goes to the superclass for the plain topic calls. It is also kept here, typed
		// as the XA proxy, for the XA session calls.
		super(fcf, con, userName, password);

		/* Reference to the proxy XATopicConnection object at server */
		m_xaTopicConnection = con;

	}

	public XATopicSession createXATopicSession() throws PelvibexException, javax.jms.IllegalStateException
	{
		// The flag is set before the proxy is asked for a session, so it stays set even if session
		// creation throws.
		if (!hasBeenUsed)
			hasBeenUsed = true;

		/* Get reference to proxy XATopicSession object */
		IXATopicSession ss = createXASessionFromProxy();

		/* Form PelvibexXATopicSession from proxy XATopicSession */
		PelvibexXATopicSession topicSession = new PelvibexXATopicSession(this, ss);

		// The connection registers and tracks the wrapped plain topic session, not the XA wrapper.
		addSession((PelvibexTopicSession) topicSession.getTopicSession());

		return topicSession;
	}

	/**
	 * JMS 1.1 unified entry point. It behaves exactly like createXATopicSession.
	 */
	public XASession createXASession() throws javax.jms.JMSException
	{
		return createXATopicSession();
	}


	/**
	 * This returns an ordinary topic session, not an XA one. Callers that need XA must use
	 * createXASession.
	 */
	@Override
	public Session createSession(boolean transacted, int acknowledgeMode) throws javax.jms.JMSException
	{
		return createTopicSession(transacted, acknowledgeMode);
	}

	/**
	 * <code>_createXASession</code> creates a PelvibexXATopicSession bound to the passed XAResource, using a
	 * session obtained from the connection proxy.
	 */
	public XATopicSession _createXASession(XAResource resource) throws JMSException
	{
		// Same steps as createXATopicSession, except that the new session is bound to the given
		// XAResource.
		if (!hasBeenUsed)
			hasBeenUsed = true;

		/* Get reference to proxy XATopicSession object */
		IXATopicSession ss = createXASessionFromProxy();

		/* Form PelvibexXATopicSession from proxy XATopicSession */
		// The corresponding resource must be passed into PelvibexXATopicSession
		PelvibexXATopicSession topicSession = new PelvibexXATopicSession(this, ss, resource);

		addSession((PelvibexTopicSession) topicSession.getTopicSession());

		return topicSession;
	}

	/**
	 * <code>createDurableConnectionConsumer</code> creates a durable ConnectionConsumer object for the
	 * specified destination, which must be a Topic.
	 * @param topic The topic to access.
	 * @param subscriptionName Durable subscription name.
	 * @param messageSelector Only messages with properties matching the message selector expression are delivered. A
	 *                        value of null or an empty string indicates that there is no message selector for the
	 *                        message consumer.
	 * @param sessionPool the server session pool to associate with this connection consumer.
	 * @param maxMessages The maximum number of messages that can be assigned to a single ServerSession at one time.
	 * @return the ConnectionConsumer object.
	 * @exception JMSException if an internal error occurs.
	 * @exception InvalidDestinationException if the destination is null or not a Topic.
	 */
	public ConnectionConsumer createDurableConnectionConsumer(Destination topic,
															  String subscriptionName,
															  String messageSelector,
															  ServerSessionPool sessionPool,
															  int maxMessages) throws InvalidDestinationException, JMSException
	{
		// Null is checked before the type, so the two cases give different messages. A non-null
		// Destination must also be a Topic to reach the typed overload.
		if (topic == null)
			throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexXATopicConnection.class, "Failed_to_execute_createDurableConnectionConsumer,_destination_is_passed_as_null"), "INVALID_ARGUMENTS_ERROR");

		if (!(topic instanceof Topic))
			throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexXATopicConnection.class, "Failed_to_execute_createDurableConnectionConsumer,_destination_is_invalid."), "INVALID_ARGUMENTS_ERROR");

		return createDurableConnectionConsumer((Topic)topic, subscriptionName, messageSelector, sessionPool, maxMessages);
	}

	/**
	 * <code>createDurableConnectionConsumer</code> creates a durable subscriber connection
	 * consumer object for the Topic.
	 * @param topic The Topic.
	 * @param subscriptionName Durable subscription name.
	 * @param messageSelector Only messages with properties matching the message selector expression are delivered. A
	 *                        value of null or an empty string indicates that there is no message selector for the
	 *                        message consumer.
	 * @param sessionPool the server session pool to associate with this connection consumer.
	 * @param maxMessages The maximum number of messages that can be assigned to a single ServerSession at one time.
	 * @return the ConnectionConsumer object.
	 * @exception JMSException if an internal error occurs.
	 * @exception InvalidDestinationException if the topic is not a PelvibexTopic or if the topic is not rdbms based.
	 */

	@Override
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
															  String subscriptionName,
															  String messageSelector,
															  ServerSessionPool sessionPool,
															  int maxMessages) throws InvalidDestinationException, JMSException
	{
		if (!(topic instanceof PelvibexTopic))
			throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexXATopicConnection.class, "Failed_to_execute_createDurableConnectionConsumer,_topic_is_not_an_instanceof_PelvibexTopic."), "INVALID_ARGUMENTS_ERROR");

		// Only topics whose metadata storage type is 1 may get a durable connection consumer here.
		// Every other storage type is rejected before the superclass is called.
		if (((PelvibexTopic)topic).getMetaData().getStorageType() != 1)
			throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexXATopicConnection.class, "Failed_to_execute_createDurableConnectionConsumer,_topic_is_not_rdbms_based."), "INVALID_ARGUMENTS_ERROR");

		return super.createDurableConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages);
	}

	/**
	 * <code>createXASessionFromProxy</code> calls connection proxy's method <tt>createXATopicSession</tt> to get a
	 * reference to PelvibexXATopicSession at server
	 */
	synchronized IXATopicSession createXASessionFromProxy() throws PelvibexException, javax.jms.IllegalStateException
	{
		// Sessions are created only while the connection is alive; otherwise IllegalStateException
		// with code CONNECTION_NOT_ALIVE is thrown. Because the method is synchronized, the check
		// and the proxy call are not interleaved with other synchronized methods of this
		// connection.
		if (isAlive)
		{
			return m_xaTopicConnection.createXATopicSession();
		}
		else
		{
			throw new javax.jms.IllegalStateException(
					"CONNECTION_NOT_ALIVE",
					FMQI18Nutil.getL10NMsg(PelvibexXATopicConnection.class, "Failed_to_execute_createSession,connection_not_established_yet"));
		}
	}
}
