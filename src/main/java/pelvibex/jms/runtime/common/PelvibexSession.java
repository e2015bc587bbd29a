/*
 * Presents a queue session and a topic session as one JMS Session, sending each call to the
 * delegate that matches the destination or message type. Delegates are either passed in or, when
 * only a connection is given, created on first use by ensureQueueSession and ensureTopicSession,
 * which use this session's transacted and acknowledge settings, register this object as owner and
 * copy any stored listener. Commit, rollback, recover and close go to every delegate that exists.
 * Every subscriber created here also gets lmQueueSession, a separate non-transacted
 * auto-acknowledge queue session that is opened once from the queue session's owner connection and
 * closed first in close(). Connection-consumer jobs and direct deliveries are routed by the
 * message's own JMSDestination and never create a session.
 */
package pelvibex.jms.runtime.common;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.jm.PelvibexJob;
import pelvibex.jms.runtime.IConsumer;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.ptp.PelvibexQueueSession;
import pelvibex.jms.runtime.pubsub.PelvibexTopicSession;
import pelvibex.jms.runtime.pubsub.ISubscriber;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.msg.def.PelvibexXMLMessage;
import pelvibex.jms.util.IPelvibexQueue;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class PelvibexSession extends pelvibex.jms.runtime.PelvibexSession implements Session,RtlErrorCodes
{
	/**
	 * Point-to-point delegate; under the connection-only constructor it stays null until a method
	 * calls ensureQueueSession.
	 */
	private QueueSession  queueSession;
	private TopicSession  topicSession;
	/**
	 * Auto-acknowledge queue session shared by all subscribers this session creates; the first
	 * consumer or durable subscriber creates it, and later ones reuse it.
	 */
	private QueueSession lmQueueSession = null;
	private boolean       transacted;
	/**
	 * Both constructors overwrite this default, so it only matters before construction finishes.
	 */
	private int           acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
	private PelvibexConnection connection;
	private MessageListener messageListener;


	/**
	 * Creates no delegates here; the connection is kept so that ensureQueueSession and
	 * ensureTopicSession can open them later.
	 */
	public PelvibexSession(PelvibexConnection connection, boolean transacted, int acknowledgeMode)
	{
		this.connection = connection;
		this.transacted = transacted;
		this.acknowledgeMode = acknowledgeMode;
	}


	/**
	 * Either delegate may be null; the other then serves every call it can, and a missing one is
	 * never created because no connection is stored.
	 */
	public PelvibexSession(QueueSession queueSession, TopicSession topicSession, boolean transacted, int acknowledgeMode)
	{
		this.queueSession = queueSession;
		// The owner link lets a delegate refer back to this unified session. Only Pelvibex
		// implementations accept it.
		if(this.queueSession != null && this.queueSession instanceof PelvibexQueueSession)
			((PelvibexQueueSession)queueSession).setOwnerSession(this);

		this.topicSession = topicSession;
		if(this.topicSession != null && this.topicSession instanceof PelvibexTopicSession)
			((PelvibexTopicSession)topicSession).setOwnerSession(this);

		this.transacted = transacted;
		this.acknowledgeMode = acknowledgeMode;
	}

	public MessageListener getMessageListener()
								throws JMSException
	{
		return messageListener;
	}

	public boolean getTransacted()
							 throws JMSException
	{
		return transacted;
	}

	/**
	 * A transacted session reports SESSION_TRANSACTED whatever mode was stored; for example
	 * transacted=true with CLIENT_ACKNOWLEDGE returns SESSION_TRANSACTED.
	 */
	public int getAcknowledgeMode()
							  throws JMSException
	{
		if (transacted)
			return SESSION_TRANSACTED;

		return acknowledgeMode;
	}

	/**
	 * Subscribers go to the topic session and all other consumers to the queue session. Returns
	 * null for a null consumer, or when the matching session is missing or not a Pelvibex one.
	 */
	public IPelvibexQueue getUnackedListForConsumer(IConsumer consumer) throws PelvibexException
	{
		if(consumer == null)
			return null;

		boolean isSubscriber = (consumer instanceof ISubscriber);

		if(isSubscriber)
		{
			// The lookup is handed to the delegate session itself, so the unacked list always
			// comes from the session that owns the consumer's kind.
			if(isPelvibexTopicSession(topicSession))
				return ((PelvibexSession)topicSession).getUnackedListForConsumer(consumer);

		}
		else
		{
			if(isPelvibexQueueSession(queueSession))
				return ((PelvibexSession)queueSession).getUnackedListForConsumer(consumer);

		}

		return null;
	}

	/**
	 * Stored before the delegates are updated so that a delegate created later by
	 * ensureQueueSession or ensureTopicSession gets the same listener.
	 */
	public void setMessageListener(MessageListener messageListener)
		throws JMSException
	{
		this.messageListener = messageListener;

		if (queueSession != null)
		{
			queueSession.setMessageListener(messageListener);
		}
		if (topicSession != null)
		{
			topicSession.setMessageListener(messageListener);
		}
	}

	public synchronized QueueBrowser createBrowser(Queue queue)
		throws JMSException
	{
		// Browsing needs the queue delegate, so a lazy session opens it here if it is missing.
		ensureQueueSession();

		return queueSession.createBrowser(queue);
	}


	public synchronized QueueBrowser createBrowser(Queue queue, String messageSelector)
		throws JMSException
	{
		ensureQueueSession();

		return queueSession.createBrowser(queue, messageSelector);
	}

	public synchronized MessageConsumer createConsumer(Destination destination)
		throws InvalidDestinationException,
			   JMSException
	{
        // Null is rejected before anything is created, so a bad call leaves no stray sessions
        // behind.
        if(destination == null)
			throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class,"Failed_to_execute_createConsumer,destination_is_passed_as_null"), "INVALID_ARGUMENTS_ERROR");

		// The LM session is made before the destination type is checked, so even a queue consumer
		// forces its creation; a queue delegate is needed only to reach its owner connection.
		if(lmQueueSession==null)
		{
			ensureQueueSession();
			this.lmQueueSession = ((PelvibexQueueSession)queueSession).getOwnerConnection().createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
		}

		if (destination instanceof Queue)
		{
			ensureQueueSession();

			// Queue consumers are plain receivers and are not given the LM session.
			return queueSession.createReceiver((Queue) destination);
		}
		else if (destination instanceof Topic)
		{
			ensureTopicSession();

			// Topic consumers here are non-durable; the subscriber is handed the shared LM session
			// right after creation.
			TopicSubscriber tSub = topicSession.createSubscriber((Topic) destination);
			((pelvibex.jms.runtime.pubsub.PelvibexTopicNonDurableSubscriber)tSub).setLMSession(this.lmQueueSession);
			return tSub;
		}

		// Reached only for destinations that are neither Queue nor Topic.
		throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class,"Failed_to_execute_createConsumer,destination_is_invalid."), "INVALID_ARGUMENTS_ERROR");

	}

	/**
	 * Behaves like the one-argument form; for topics the selector is passed on with noLocal fixed
	 * at false.
	 */
	public synchronized MessageConsumer createConsumer(Destination destination, String messageSelector)
		throws InvalidDestinationException,
			   JMSException
	{
		if(destination == null)
			throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class,"Failed_to_execute_createConsumer,destination_is_passed_as_null"), "INVALID_ARGUMENTS_ERROR");

		if(lmQueueSession==null)
		{
			ensureQueueSession();
			this.lmQueueSession = ((PelvibexQueueSession)queueSession).getOwnerConnection().createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
		}

		if (destination instanceof Queue)
		{
			ensureQueueSession();

			return queueSession.createReceiver((Queue) destination, messageSelector);
		}
		else if (destination instanceof Topic)
		{
			ensureTopicSession();

			TopicSubscriber tSub = topicSession.createSubscriber((Topic) destination, messageSelector, false);
			((pelvibex.jms.runtime.pubsub.PelvibexTopicNonDurableSubscriber)tSub).setLMSession(this.lmQueueSession);
			return tSub;
		}

		throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class,"Failed_to_execute_createConsumer,destination_is_invalid."), "INVALID_ARGUMENTS_ERROR");
	}

	/**
	 * noLocal is passed only to topic subscribers; the queue branch uses the selector alone.
	 */
	public synchronized MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
		throws InvalidDestinationException,
			   JMSException
	{
		if(destination == null)
			throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class,"Failed_to_execute_createConsumer,destination_is_passed_as_null"), "INVALID_ARGUMENTS_ERROR");
		else if(lmQueueSession==null)
		{
			ensureQueueSession();
			this.lmQueueSession = ((PelvibexQueueSession)queueSession).getOwnerConnection().createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
		}

		if (destination instanceof Queue)
		{
			ensureQueueSession();

			return queueSession.createReceiver((Queue) destination, messageSelector);
		}
		else if (destination instanceof Topic)
		{
			ensureTopicSession();

			TopicSubscriber tSub = topicSession.createSubscriber((Topic) destination, messageSelector, noLocal);
			((pelvibex.jms.runtime.pubsub.PelvibexTopicNonDurableSubscriber)tSub).setLMSession(this.lmQueueSession);
			return tSub;
		}

		throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class,"Failed_to_execute_createConsumer,destination_is_invalid."), "INVALID_ARGUMENTS_ERROR");
	}

	/**
	 * The boolean passed to each producer is true for queue and null destinations and false for
	 * topics; the other handle stays null.
	 */
	public synchronized MessageProducer createProducer(Destination destination)
		throws InvalidDestinationException,
			   JMSException
	{
		QueueSender   qSender = null;
		TopicPublisher tPub = null;

		if (destination == null)
		{
			// A null destination gives a producer with neither a sender nor a publisher, and no
			// delegate session is opened.
			return new PelvibexMessageProducer(this, qSender, tPub, true, destination);
		}
		else if ((destination instanceof Queue) || (destination instanceof Topic))
		{
			if (destination instanceof Queue)
			{
				ensureQueueSession();

				qSender = queueSession.createSender((Queue) destination);
			            return new PelvibexMessageProducer(this, qSender, tPub, true, destination);

			}
			else
			{
				ensureTopicSession();

				tPub = topicSession.createPublisher((Topic) destination);
			            return new PelvibexMessageProducer(this, qSender, tPub, false, destination);

			}
		}
		else
		{
			// Any destination that is neither Queue nor Topic is rejected without opening a
			// session.
			throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class,"Failed_to_exeucte_send,_destination_passed_is_not_a_valid_destination"), "INVALID_ARGUMENTS_ERROR");
		}
	}

	public synchronized TopicSubscriber createDurableSubscriber(Topic topic, String name)
		throws JMSException
	{
	  // A durable subscriber still needs a queue delegate, because the LM session is opened
	  // through the queue session's owner connection.
	  if(this.lmQueueSession==null)
      {
         ensureQueueSession();
		   this.lmQueueSession = ((PelvibexQueueSession)queueSession).getOwnerConnection().createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
      }

		ensureTopicSession();

		// The result is cast to the durable subscriber class so that it can receive the LM
		// session.
		TopicSubscriber ts = topicSession.createDurableSubscriber(topic, name);
		((pelvibex.jms.runtime.pubsub.PelvibexTopicDurableSubscriber)ts).setLMSession(this.lmQueueSession);
		return ts;
	}


	public synchronized TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
		throws JMSException
	{
      if(this.lmQueueSession==null)
      {
         ensureQueueSession();
		   this.lmQueueSession = ((PelvibexQueueSession)queueSession).getOwnerConnection().createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
      }

		ensureTopicSession();

		TopicSubscriber ts = topicSession.createDurableSubscriber(topic, name, messageSelector, noLocal);
		((pelvibex.jms.runtime.pubsub.PelvibexTopicDurableSubscriber)ts).setLMSession(this.lmQueueSession);
		return ts;
	}

	/**
	 * An existing topic delegate wins; otherwise the queue delegate is used and opened if needed,
	 * so message factories never open a topic session (a fresh lazy session opens a queue session
	 * here).
	 */
	public BytesMessage createBytesMessage()
									 throws JMSException
	{
		if(topicSession != null)
			return topicSession.createBytesMessage();

		ensureQueueSession();
		return queueSession.createBytesMessage();
	}

	public PelvibexXMLMessage createXMLMessage()
									 throws JMSException
	{
		// XML messages come only from the topic delegate, which is opened here if it is missing.
		ensureTopicSession();
		return((PelvibexTopicSession)topicSession).createXMLMessage();
	}

	public MapMessage createMapMessage()
								throws JMSException
	{
		if(topicSession != null)
			return topicSession.createMapMessage();

		ensureQueueSession();
		return queueSession.createMapMessage();
	}

	public Message createMessage()
						   throws JMSException
	{
		if(topicSession != null)
			return topicSession.createMessage();

		ensureQueueSession();
		return queueSession.createMessage();
	}

	public ObjectMessage createObjectMessage()
									  throws JMSException
	{
		if(topicSession != null)
			return topicSession.createObjectMessage();

		ensureQueueSession();
		return queueSession.createObjectMessage();
	}

	public ObjectMessage createObjectMessage(Serializable object)
									  throws JMSException
	{
		if(topicSession != null)
			return topicSession.createObjectMessage(object);

		ensureQueueSession();
		return queueSession.createObjectMessage(object);
	}

	public StreamMessage createStreamMessage()
									  throws JMSException
	{
		if(topicSession != null)
			return topicSession.createStreamMessage();

		ensureQueueSession();
		return queueSession.createStreamMessage();
	}

	public TextMessage createTextMessage()
								  throws JMSException
	{
		if(topicSession != null)
			return topicSession.createTextMessage();

		ensureQueueSession();
		return queueSession.createTextMessage();
	}

	public TextMessage createTextMessage(String text)
								  throws JMSException
	{
		if(topicSession != null)
			return topicSession.createTextMessage(text);

		ensureQueueSession();
		return queueSession.createTextMessage(text);
	}

	/**
	 * Queue delegate first, then topic; if the queue commit throws, the topic delegate is not
	 * committed.
	 */
	public synchronized void commit()
					  throws JMSException
	{
		if (queueSession != null)
			queueSession.commit();

		if (topicSession != null)
			topicSession.commit();
	}

	/**
	 * Same order as commit; an exception from the queue rollback skips the topic rollback.
	 */
	public synchronized void rollback()
						throws JMSException
	{
		if (queueSession != null)
			queueSession.rollback();

		if (topicSession != null)
			topicSession.rollback();
	}

	public synchronized void recover()
					   throws JMSException
	{
		if (queueSession != null)
			queueSession.recover();

		if (topicSession != null)
			topicSession.recover();
	}

	/**
	 * The LM session closes first, then queue, then topic; an exception from an earlier close
	 * skips the later ones.
	 */
	public synchronized void close()
					 throws JMSException
	{
		if(this.lmQueueSession!=null)
			this.lmQueueSession.close();

		if (queueSession != null)
			queueSession.close();

		if (topicSession != null)
			topicSession.close();
	}

	public synchronized void unsubscribe(String name)
					   throws JMSException
	{
		// With no topic delegate the call does nothing, and none is created.
		if (topicSession != null)  // only this case is valid
			topicSession.unsubscribe(name);
	}
	public synchronized Topic createTopic(String topicName)
						   throws JMSException
	{
		// Creating a Topic object opens the topic delegate on a lazy session.
		ensureTopicSession();

		return topicSession.createTopic(topicName);
	}
	public synchronized Queue createQueue(String queueName)
						   throws JMSException
	{
		ensureQueueSession();

		return queueSession.createQueue(queueName);
	}

	/**
	 * Temporary queues belong to the queue delegate, which is opened on demand.
	 */
	public synchronized TemporaryQueue createTemporaryQueue()
								throws JMSException
	{
		ensureQueueSession();

		return queueSession.createTemporaryQueue();
	}

	public synchronized TemporaryTopic createTemporaryTopic()
							 throws JMSException
	{
		ensureTopicSession();

		return topicSession.createTemporaryTopic();
	}


	/**
	 * Acknowledges on every Pelvibex session that exists, queue before topic.
	 */
	public void ack() throws JMSException
	{
		// Only delegates of the Pelvibex classes expose acknowledge(); other delegates are
		// skipped.
		if(queueSession != null && (queueSession instanceof pelvibex.jms.runtime.ptp.PelvibexQueueSession))
			((pelvibex.jms.runtime.ptp.PelvibexQueueSession)queueSession).acknowledge();

		if(topicSession != null && topicSession instanceof pelvibex.jms.runtime.pubsub.PelvibexTopicSession)
			((pelvibex.jms.runtime.pubsub.PelvibexTopicSession)topicSession).acknowledge();
	}

	/**
	 * Runs the topic delegate before the queue delegate, the reverse of ack(); delegates of other
	 * classes are not run.
	 */
	public void run()
	{
		if(isPelvibexTopicSession(topicSession))
			topicSession.run();

		if(isPelvibexQueueSession(queueSession))
			queueSession.run();
	}

	/**
	 * A null message is ignored. A Topic destination goes to the topic session. Any other
	 * destination, including null, goes to the queue session. No session is created here, so a job
	 * with no matching Pelvibex session is dropped.
	 */
	public void addConnectionConsumerJob(IConsumer consumer,
                                         Message message,
                                         PelvibexJob job,boolean local)
		throws JMSException
	{
		if(message == null)
			return;

		// Routing uses the destination stored in the message, not the consumer, so a message with
		// a null destination goes to the queue branch.
		boolean isTopic = (message.getJMSDestination() instanceof Topic);

		if(isTopic)
		{
			if(isPelvibexTopicSession(topicSession))
				((PelvibexTopicSession) topicSession).addConnectionConsumerJob(consumer, message, job,local);
		}
		else
		{
			if(isPelvibexQueueSession(queueSession))
				((pelvibex.jms.runtime.ptp.PelvibexQueueSession)queueSession).addConnectionConsumerJob(consumer, message, job, local);
		}

	}

	/**
	 * Null messages are ignored; the rest are routed by destination type as in
	 * addConnectionConsumerJob, and are dropped when the matching delegate is not a Pelvibex one.
	 */
	public void deliverMessage(PelvibexMessage msg)
		throws JMSException
	{
		if(msg == null)
			return;

		boolean isTopic = (msg.getJMSDestination() instanceof Topic);

		if(isTopic)
		{
			if(isPelvibexTopicSession(topicSession))
				((pelvibex.jms.runtime.pubsub.PelvibexTopicSession) topicSession).deliverMessage(msg);
		}
		else
		{
			if(isPelvibexQueueSession(queueSession))
				((pelvibex.jms.runtime.ptp.PelvibexQueueSession) queueSession).deliverMessage(msg);
		}
	}

	/**
	 * Subclasses get the queue delegate opened on demand, never null once this returns normally.
	 */
	protected QueueSession getQueueSession() throws JMSException
	{
		ensureQueueSession();
		return queueSession;
	}

	protected QueueSender createQueueSender(Destination destination) throws JMSException
	{
		ensureQueueSession();
		// The destination is cast without a check, so a non-Queue argument ends in a
		// ClassCastException.
		return queueSession.createSender((Queue)destination);
	}

	protected TopicPublisher createTopicPublisher(Destination destination) throws JMSException
	{
		ensureTopicSession();
		// Same as createQueueSender: a non-Topic argument ends in a ClassCastException.
		return topicSession.createPublisher((Topic)destination);
	}

	/**
	 * False for null and for any TopicSession that is not the Pelvibex pub/sub class.
	 */
	private boolean isPelvibexTopicSession(TopicSession session)
	{
		if(session == null)
			return false;

		if(session instanceof pelvibex.jms.runtime.pubsub.PelvibexTopicSession)
			return true;

		return false;
	}

	private boolean isPelvibexQueueSession(QueueSession session)
	{
		if(session == null)
			return false;

		if(session instanceof pelvibex.jms.runtime.ptp.PelvibexQueueSession)
			return true;

		return false;
	}

	/**
	 * Opens the queue delegate from the stored connection with this session's transacted and
	 * acknowledge settings, then registers this object as owner and passes on a listener set
	 * earlier.
	 */
	private void ensureQueueSession()
		throws JMSException
	{
		if(queueSession == null)
		{
			queueSession = connection.createQueueSession(transacted, acknowledgeMode);
			((pelvibex.jms.runtime.ptp.PelvibexQueueSession)queueSession).setOwnerSession(this);

			if(messageListener != null)
				queueSession.setMessageListener(messageListener);
		}
	}

	/**
	 * Same steps as ensureQueueSession, applied to the topic delegate.
	 */
	private void ensureTopicSession()
		throws JMSException
	{
		if(topicSession == null)
		{
			topicSession = connection.createTopicSession(transacted, acknowledgeMode);
			((pelvibex.jms.runtime.pubsub.PelvibexTopicSession)topicSession).setOwnerSession(this);

			if(messageListener != null)
				topicSession.setMessageListener(messageListener);
		}
	}

	/**
	 * Public hooks that let a caller open the delegate a connection consumer needs before it
	 * delivers jobs, since addConnectionConsumerJob does not create sessions.
	 */
	public void checkTopicSessionForConnectionConsumer() throws JMSException
	{
		ensureTopicSession();
	}

	public void checkQueueSessionForConnectionConsumer() throws JMSException
	{
		ensureQueueSession();
	}

}
