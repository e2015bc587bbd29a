/*
 * Implements the generic JMS MessageProducer on top of a queue sender and a topic publisher,
 * either of which may be absent until first needed. Settings are kept locally and forwarded to
 * whichever delegates exist, and a delegate created later is seeded with the stored values. Each
 * send chooses queue or topic by the destination's type, or by useQueue when no destination is
 * given. A message with the JMSX_LM_PATH property first goes through createLmsProcessor, which
 * needs LMS enabled on the server, is then sent, and the processor is waited on afterwards.
 */
package pelvibex.jms.runtime.common;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.lm.ILMRecoverable;
import pelvibex.jms.lm.ILMSession;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.common.lm.LMSendProcessor;
import pelvibex.jms.runtime.ptp.PelvibexQueueConnection;
import pelvibex.jms.runtime.ptp.PelvibexQueueSender;
import pelvibex.jms.runtime.ptp.PelvibexQueueSession;
import pelvibex.jms.runtime.pubsub.PelvibexTopicPublisher;
import pelvibex.jms.services.msg.ICommonMessage;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class PelvibexMessageProducer implements MessageProducer, RtlErrorCodes {
  /**
   * Must be a PelvibexSession whenever a delegate is created or an LM send runs, since those paths
   * cast it.
   */
  private Session session;
  private QueueSender queueSender;
  private TopicPublisher topicPublisher;
  /**
   * Chooses the delegate for the sends that take no destination, and is checked first in
   * getDestination.
   */
  private boolean useQueue;
  // session used by the LM send processor
  private QueueSession lmQueueSession;
  /**
   * These defaults match the JMS ones and are the values copied into delegates created later.
   */
  private int deliveryMode = DeliveryMode.PERSISTENT;
  private boolean disableMessageId, disableMessageTimestamp;
  private int priority = Message.DEFAULT_PRIORITY;
  private long timeToLive = Message.DEFAULT_TIME_TO_LIVE;
  /**
   * Only send(Destination, Message) refuses to run when this is set; the other sends and _send
   * ignore it.
   */
  private Destination fixedDestination;

  /**
   * Either delegate may be null. The destination is kept only for the check in send(Destination,
   * Message) and is never used to create a delegate.
   */
  public PelvibexMessageProducer(Session session, QueueSender queueSender,
                                TopicPublisher topicPublisher,
                                boolean useQueue, Destination destination) {
    this.session = session;
    this.useQueue = useQueue;
    this.queueSender = queueSender;
    this.topicPublisher = topicPublisher;
    this.fixedDestination = destination;
  }

  public int getDeliveryMode() throws JMSException {
    return deliveryMode;
  }

  /**
   * Reports the delegate's destination, not fixedDestination. With useQueue false or no queue
   * sender it falls through to the topic publisher, and it returns null when neither exists yet.
   */
  public Destination getDestination() throws JMSException {
    if (useQueue && queueSender != null) {
      return queueSender.getQueue();
    }
    else if (topicPublisher != null) {
      return topicPublisher.getTopic();
    }
    else {
      return null;
    }
  }

  public boolean getDisableMessageID() throws JMSException {
    return disableMessageId;
  }

  public boolean getDisableMessageTimestamp() throws JMSException {
    return disableMessageTimestamp;
  }

  public int getPriority() throws JMSException {
    return priority;
  }

  public long getTimeToLive() throws JMSException {
    return timeToLive;
  }

  /**
   * This setter and the four after it follow the same pattern. The value is stored first, so
   * delegates created later still receive it, and it is then forwarded to every delegate that
   * already exists.
   */
  public void setDeliveryMode(int deliveryMode) throws JMSException {
    this.deliveryMode = deliveryMode;
    if (queueSender != null) {
      queueSender.setDeliveryMode(deliveryMode);
    }
    if (topicPublisher != null) {
      topicPublisher.setDeliveryMode(deliveryMode);
    }
  }

  public void setDisableMessageID(boolean value) throws JMSException {
    this.disableMessageId = value;
    if (queueSender != null) {
      queueSender.setDisableMessageID(value);
    }
    if (topicPublisher != null) {
      topicPublisher.setDisableMessageID(value);
    }
  }

  public void setDisableMessageTimestamp(boolean value) throws JMSException {
    this.disableMessageTimestamp = value;
    if (queueSender != null) {
      queueSender.setDisableMessageTimestamp(value);
    }
    if (topicPublisher != null) {
      topicPublisher.setDisableMessageTimestamp(value);
    }
  }

  public void setPriority(int priority) throws JMSException {
    this.priority = priority;
    if (queueSender != null) {
      queueSender.setPriority(priority);
    }
    if (topicPublisher != null) {
      topicPublisher.setPriority(priority);
    }
  }

  public void setTimeToLive(long timeToLive) throws JMSException {
    this.timeToLive = timeToLive;
    if (queueSender != null) {
      queueSender.setTimeToLive(timeToLive);
    }
    if (topicPublisher != null) {
      topicPublisher.setTimeToLive(timeToLive);
    }
  }

  /**
   * Closes only the existing delegates. The delegate fields and lmQueueSession are left as they
   * are, so ensureQueueSender and ensureTopicPublisher will not create new delegates after this.
   */
  public void close() throws JMSException {
    if (queueSender != null) {
      queueSender.close();
    }
    if (topicPublisher != null) {
      topicPublisher.close();
    }
  }

  /**
   * Sends an ICommonMessage through the internal _send/_publish calls, which requires the
   * delegates to be a PelvibexQueueSender or a PelvibexTopicPublisher. This path skips both the LM
   * processing and the fixedDestination check.
   */
  public void _send(Destination destination, ICommonMessage message,
                    long expiration) throws
      InvalidDestinationException, JMSException {
    if (destination == null) {
      throw new InvalidDestinationException(
          FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class,
          "Failed_to_execute_send,_destination_is_passed_as_null"),
                                            "INVALID_ARGUMENTS_ERROR");
    }

    if (destination instanceof Queue) {
      // Unlike the public sends, the destination is handed to the session if a sender has to be
      // created here.
      ensureQueueSender(destination);
      ( (PelvibexQueueSender) queueSender)._send( (Queue) destination, message,
                                                expiration);
    }
    else if (destination instanceof Topic) {
      ensureTopicPublisher(destination);
      // For topics the expiration is set on the message as its time to live before publishing; the
      // queue path passes it to _send as an argument instead.
      message.setTimeToLive(expiration);
      ( (PelvibexTopicPublisher) (topicPublisher))._publish( (Topic)destination, message);
    }
    else {
      throw new InvalidDestinationException(
          FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class,
                    "Failed_to_execute_send,_destination_is_invalid."),
          "INVALID_ARGUMENTS_ERROR");
    }
  }

  public void send(Destination destination, Message message) throws
      InvalidDestinationException, JMSException {

    // Rejects every call on a producer created with a fixed destination, even when the same
    // destination is passed. The exception thrown is the unchecked UnsupportedOperationException,
    // not a JMSException.
    if (fixedDestination != null) {
      throw new UnsupportedOperationException(
          FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class,
          "Failed_to_execute_send,_as_destination_is_specified_at_creation_time"));
    }
    if (destination == null) {
      throw new InvalidDestinationException(
              FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class,
         "Failed_to_execute_send,_destination_is_passed_as_null"),
                                            "INVALID_ARGUMENTS_ERROR");
    }
    if (destination instanceof Queue) {
      // The session is asked for a sender with a null destination, and the destination is supplied
      // on each send instead.
      ensureQueueSender(null);
      // messages with an LM path go through the LM send processor
      if (message.propertyExists("JMSX_LM_PATH")) {
        boolean isTopic = false;
        // The processor is created, and its processLM run, before the message is sent;
        // waitForRequests(false) runs only after the send returns, so a send that throws skips the
        // wait.
        LMSendProcessor lmsProcessor = createLmsProcessor(message, isTopic);
        queueSender.send( (Queue) destination, message);
        lmsProcessor.waitForRequests(false);
      }
      else {
        queueSender.send( (Queue) destination, message);
      }
    }
    else if (destination instanceof Topic) {
      ensureTopicPublisher(null);
      if (message.propertyExists("JMSX_LM_PATH")) {
        boolean isTopic = true;
        LMSendProcessor lmsProcessor = createLmsProcessor(message, isTopic);
        topicPublisher.publish( (Topic) destination, message);
        lmsProcessor.waitForRequests(false);
      }
      else {
        topicPublisher.publish( (Topic) destination, message);
      }
    }
    else {
      throw new InvalidDestinationException(
          FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class,
                    "Failed_to_execute_send,_destination_is_invalid."),
          "INVALID_ARGUMENTS_ERROR");
    }
  }

  /**
   * Routes exactly like send(Destination, Message) but passes per-call delivery settings and has
   * no fixedDestination check.
   */
  public void send(Destination destination, Message message,
                   int deliveryMode, int priority, long timeToLive) throws
      InvalidDestinationException, JMSException {

    if (destination == null) {
      throw new InvalidDestinationException(
          FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class,
          "Failed_to_execute_send,_destination_is_passed_as_null"),
                                            "INVALID_ARGUMENTS_ERROR");
    }
    if (destination instanceof Queue) {
      ensureQueueSender(null);
      if (message.propertyExists("JMSX_LM_PATH")) {
        boolean isTopic = false;
        LMSendProcessor lmsProcessor = createLmsProcessor(message, isTopic);
        queueSender.send( (Queue) destination, message, deliveryMode, priority,
                         timeToLive);
        lmsProcessor.waitForRequests(false);
      }
      else {
        queueSender.send( (Queue) destination, message, deliveryMode, priority,
                         timeToLive);
      }
    }
    else if (destination instanceof Topic) {
      ensureTopicPublisher(null);
      if (message.propertyExists("JMSX_LM_PATH")) {
        boolean isTopic = true;
        LMSendProcessor lmsProcessor = createLmsProcessor(message, isTopic);
        topicPublisher.publish( (Topic) destination, message, deliveryMode,
                               priority, timeToLive);
        lmsProcessor.waitForRequests(false);
      }
      else {
        topicPublisher.publish( (Topic) destination, message, deliveryMode,
                               priority, timeToLive);
      }
    }
    else {
      throw new InvalidDestinationException(
          FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class,
                    "Failed_to_execute_send,_destination_is_invalid."),
          "INVALID_ARGUMENTS_ERROR");
    }
  }

  /**
   * Uses the delegate's own destination, and useQueue alone decides which delegate is used.
   */
  public void send(Message message) throws JMSException {
    if (useQueue) {
      ensureQueueSender(null);
      if (TRACE.LMS > 1) {
        System.out.println("Using the queue");
      }
      if (message.propertyExists("JMSX_LM_PATH")) {
        boolean isTopic = false;
        LMSendProcessor lmsProcessor = createLmsProcessor(message, isTopic);
        queueSender.send(message);
        lmsProcessor.waitForRequests(false);
      }
      else {
        queueSender.send(message);
      }
    }
    else {
      ensureTopicPublisher(null);
      if (TRACE.LMS > 1) {
        System.out.println("Creating the Topic");
      }
      if (message.propertyExists("JMSX_LM_PATH")) {
        if (TRACE.LMS > 1) {
          System.out.println("Processing the Initial Message");
        }
        boolean isTopic = true;
        LMSendProcessor lmsProcessor = createLmsProcessor(message, isTopic);
        if (TRACE.LMS > 1) {
          System.out.println("Publishing on the Topic");
        }
        topicPublisher.publish(message);
        lmsProcessor.waitForRequests(false);
      }
      else {
        topicPublisher.publish(message);
      }
    }
  }

  /**
   * Same as send(Message), with per-call delivery mode, priority and time to live passed through
   * to the delegate.
   */
  public void send(Message message, int deliveryMode, int priority,
                   long timeToLive) throws JMSException {
    if (useQueue) {
      ensureQueueSender(null);
      if (message.propertyExists("JMSX_LM_PATH")) {
        boolean isTopic = false;
        LMSendProcessor lmsProcessor = createLmsProcessor(message, isTopic);
        queueSender.send(message, deliveryMode, priority, timeToLive);
        lmsProcessor.waitForRequests(false);
      }
      else {
        queueSender.send(message, deliveryMode, priority, timeToLive);
      }
    }
    else {
      ensureTopicPublisher(null);
      if (message.propertyExists("JMSX_LM_PATH")) {
        boolean isTopic = true;
        LMSendProcessor lmsProcessor = createLmsProcessor(message, isTopic);
        topicPublisher.publish(message, deliveryMode, priority,
                               timeToLive);
        lmsProcessor.waitForRequests(false);
      }
      else {
        topicPublisher.publish(message, deliveryMode, priority,
                               timeToLive);
      }
    }
  }

  /**
   * Does nothing once a sender exists. Otherwise it creates one through the session, which must be
   * a PelvibexSession, and copies in the current settings.
   */
  private void ensureQueueSender(Destination destination) throws JMSException {
    if (queueSender != null) {
      return;
    }
    queueSender = ((PelvibexSession)session).createQueueSender(destination);
    queueSender.setTimeToLive(timeToLive);
    queueSender.setDeliveryMode(deliveryMode);
    queueSender.setDisableMessageID(disableMessageId);
    queueSender.setDisableMessageTimestamp(disableMessageTimestamp);
    queueSender.setPriority(priority);
  }

  /**
   * Topic twin of ensureQueueSender: the session must be a PelvibexSession, and the stored
   * settings are copied into the new publisher.
   */
  private void ensureTopicPublisher(Destination destination) throws JMSException {
    if (topicPublisher != null) {
      return;
    }
    topicPublisher = ((PelvibexSession)session).createTopicPublisher(destination);
    topicPublisher.setTimeToLive(timeToLive);
    topicPublisher.setDeliveryMode(deliveryMode);
    topicPublisher.setDisableMessageID(disableMessageId);
    topicPublisher.setDisableMessageTimestamp(disableMessageTimestamp);
    topicPublisher.setPriority(priority);
  }

  /**
   * Needs the session to expose a queue session whose owner connection is a
   * PelvibexQueueConnection with LMS enabled on the server, or it throws
   * IllegalOperationException. The message must implement ILMRecoverable, otherwise the cast
   * fails.
   */
  private LMSendProcessor createLmsProcessor(Message message, boolean isTopic) throws
      IllegalOperationException, JMSException {

    PelvibexQueueSession fssession = (PelvibexQueueSession)((PelvibexSession)session).getQueueSession();
    if(fssession ==null)
    	throw new IllegalOperationException("QUEUE_SESSION_NULL");

    PelvibexQueueConnection queueConnection =
        (PelvibexQueueConnection) fssession.getOwnerConnection();
    boolean lms_enabled = queueConnection.isLmsEnabledOnServer();
    if (TRACE.LMS > 4) {
      System.out.println(FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class,"LMS_is_enabled_on_the_server_/?_",new Boolean(lms_enabled)));
    }
    if (!lms_enabled) {
      throw new IllegalOperationException(PelvibexMessageProducer.class,
										  "Failed_to_send_the_message,_LMS_is_not_enabled_on_the_server");
    }
    // The LM queue session is created once, non-transacted with auto acknowledge, on the owner
    // connection rather than on this producer's session. Every later LM send from this producer
    // reuses it.
    lmQueueSession = lmQueueSession ==
        null ? queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE) : lmQueueSession;
    ( (ILMRecoverable) message).setLMSession( (ILMSession) lmQueueSession);
    // The third argument is always false here, while isTopic records whether the caller will
    // publish to a topic.
    LMSendProcessor lmsProcessor = new LMSendProcessor(lmQueueSession,
        (ILMRecoverable) message, false, isTopic);
    // processLM runs before the caller sends the message, and the processor is returned so the
    // caller can wait on it afterwards.
    lmsProcessor.processLM();
    return lmsProcessor;
  }

}
