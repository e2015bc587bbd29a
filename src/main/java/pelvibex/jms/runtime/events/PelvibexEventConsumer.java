/*
 * Subscribes to the topic named Events_Topic on a given TopicSession and turns its messages into
 * JMSEvent objects. Events can be pulled with the receive variants, or pushed to a
 * JMSEventListener through an inner MessageListener. One constructor chooses between a durable and
 * a plain subscriber. The other filters by an event-type bit mask turned into a message selector.
 * Every receive variant and close checks the subscriber first.
 */
package pelvibex.jms.runtime.events;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.events.EventConstants;
import pelvibex.jms.events.EventErrorCodes;
import pelvibex.jms.events.JMSEvent;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class PelvibexEventConsumer implements EventErrorCodes
{
  /**
   * Created once, on the first setEventListener call, and then kept.
   */
  MessageListener msgListener = null;
  /**
   * Read by EventMessageListener at each delivery, so replacing it redirects later events.
   */
  JMSEventListener eventListener = null;
  private TopicSubscriber subscriber = null;

  /**
   * noLocal only chooses the subscriber kind: true creates a durable subscriber under
   * subscriptionName, false a nondurable one that ignores subscriptionName.
   */
  public PelvibexEventConsumer(TopicSession session, boolean noLocal, String subscriptionName)
      throws UnsuccessfulOperationException, PelvibexException
  {
    Topic eventTopic;
    try
    {
      // The topic is obtained by name from the session; if that fails, it is reported as a lookup
      // failure.
      eventTopic = session.createTopic("Events_Topic");
    }
    catch (JMSException ex)
    {
      throw new UnsuccessfulOperationException(PelvibexEventConsumer.class, "CREATE_EVENT_CONSUMER", "Unable_to_lookup_Events_Topic", ex);
    }

    try
    {
      if(noLocal)
        subscriber = session.createDurableSubscriber(eventTopic, subscriptionName);
      else
        subscriber = session.createSubscriber(eventTopic);
    }
    catch (Exception ex)
    {
      subscriber = null;
      throw new UnsuccessfulOperationException(PelvibexEventConsumer.class, "CREATE_EVENT_CONSUMER", "Unable_to_create_subscriber_on_events_topic", ex);
    }
  }

 /*
  * eventTypes is a bit mask of the event types to watch; a message selector
  * matching those types is built from it.
  */
  public PelvibexEventConsumer(TopicSession session, int eventTypes) throws UnsuccessfulOperationException, PelvibexException
  {
    Topic eventTopic;
    try
    {
      eventTopic = session.createTopic("Events_Topic");
    }
    catch (JMSException ex)
    {
      throw new UnsuccessfulOperationException(PelvibexEventConsumer.class, "CREATE_EVENT_CONSUMER", "Unable_to_lookup_Events_Topic", ex);
    }


    String selectorString = null;

    try
    {
      // Example: eventTypes 0x21 gives a selector matching 'Pelvibex.mq.destination.topic' OR
      // 'Pelvibex.mq.destination.queue'. With no known bit set the selector is null.
      selectorString = buildSelector(eventTypes);
    }
    catch (Exception ex)
    {
      throw new UnsuccessfulOperationException(PelvibexEventConsumer.class, "CREATE_EVENT_CONSUMER", "Invalid_watch_list_of_events_specified", ex);
    }

    try
    {
      // The true argument sets noLocal, so messages published on this subscriber's own connection
      // are not delivered. A null selector applies no filter.
      subscriber = session.createSubscriber(eventTopic, selectorString, true);
    }
    catch (Exception ex)
    {
      subscriber = null;
      throw new UnsuccessfulOperationException(PelvibexEventConsumer.class, "CREATE_EVENT_CONSUMER", "Unable_to_create_subscriber_on_events_topic", ex);
    }

  }

  /**
   * Only the first call installs the message listener on the subscriber; later calls just swap the
   * target that delivery forwards to.
   */
  public void setEventListener(JMSEventListener listener) throws UnsuccessfulOperationException, JMSException
  {
    eventListener = listener;
    if(msgListener == null)
    {
      msgListener = new EventMessageListener();
      try
      {
        subscriber.setMessageListener(msgListener);
      }
      catch (JMSException ex)
      {
        throw new UnsuccessfulOperationException(PelvibexEventConsumer.class, "SET_EVENT_LISTENER", "Error_in_setting_the_EventListener_for_the_EventConsumer", ex);
      }
    }
  }

  public JMSEvent receive() throws UnsuccessfulOperationException, JMSException
  {
    // Refuses to receive when no subscriber is held.
    if(subscriber == null)
      throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexEventConsumer.class, "invalid_state_of_event_consumer"),"EVENT_CONSUMER_RECEIVE");

    Message tMsg;
    try
    {
      // Blocks until a message arrives; a null result, such as when the subscriber is closed, is
      // returned as null.
      tMsg = subscriber.receive();
      if(tMsg == null)
      {
        return null;
      }
      // A JMSException from decoding is wrapped the same way as one from receiving.
      return JMSEvent.messageToEvent(tMsg);
    }
    catch (JMSException ex)
    {
     throw new UnsuccessfulOperationException(PelvibexEventConsumer.class, "EVENT_CONSUMER_RECEIVE", "Error_in_receiving_the_event_from_the_JMS_Server", ex);
    }
  }
  public JMSEvent receive(long timeOut) throws UnsuccessfulOperationException, JMSException
  {
    if(subscriber == null)
      throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexEventConsumer.class, "invalid_state_of_event_consumer"),"EVENT_CONSUMER_RECEIVE");
    Message tMsg;
    try
    {
      // The timeout is in milliseconds, and 0 waits with no limit. Null comes back when it expires
      // with no message.
      tMsg = subscriber.receive(timeOut);
      if(tMsg == null)
      {
        return null;
      }
      return JMSEvent.messageToEvent(tMsg);
    }
    catch (JMSException ex)
    {
      throw new UnsuccessfulOperationException(PelvibexEventConsumer.class, "EVENT_CONSUMER_RECEIVE", "Error_in_receiving_the_event_from_the_JMS_Server", ex);
    }

  }
  /**
   * Closing does not clear the subscriber field, so later calls still reach the closed subscriber.
   */
  public void close() throws JMSException
  {
    if(subscriber == null)
      throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexEventConsumer.class, "invalid_state_of_event_consumer"),"EVENT_CONSUMER_RECEIVE");
    else
      subscriber.close();
  }

  public JMSEvent receiveNoWait() throws UnsuccessfulOperationException, JMSException
  {
    if(subscriber == null)
      throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexEventConsumer.class, "invalid_state_of_event_consumer"),"EVENT_CONSUMER_RECEIVE");

    Message tMsg;
    try
    {
      // Returns null at once when no message is waiting.
      tMsg = subscriber.receiveNoWait();
      if(tMsg == null)
      {
        return null;
      }
      return JMSEvent.messageToEvent(tMsg);
    }
    catch (JMSException ex)
    {
      throw new UnsuccessfulOperationException(PelvibexEventConsumer.class, "EVENT_CONSUMER_RECEIVE", "Error_in_receiving_the_event_from_the_JMS_Server", ex);
    }
  }

  /**
   * Joins one LIKE clause per set bit with OR. Only bits 0x1 to 0x4000 are checked, and higher
   * bits are ignored. Each pattern is the event type of its bit (JMSNotificationTypes).
   */
  private String buildSelector(int eventTypes)
  {
    // Each matching bit appends a clause ending in " OR ", and the last one is trimmed below. The
    // test (eventTypes & C) == C matches only when every bit of C is set.
    String selector = "";
    if( (eventTypes & EventConstants.TOPIC_EVENTS) == EventConstants.TOPIC_EVENTS)
      selector += "JMSX_event_type like 'Pelvibex.mq.destination.topic' OR ";
    if( (eventTypes & EventConstants.TCF_EVENTS) == EventConstants.TCF_EVENTS)
      selector += "JMSX_event_type like 'Pelvibex.mq.cf.topic' OR ";
    if( (eventTypes & EventConstants.TOPIC_CONNECTION_EVENTS) == EventConstants.TOPIC_CONNECTION_EVENTS)
      selector += "JMSX_event_type like 'Pelvibex.mq.connection.topic' OR ";
    if( (eventTypes & EventConstants.TOPIC_SUBSCRIBER_EVENTS) == EventConstants.TOPIC_SUBSCRIBER_EVENTS)
      selector += "JMSX_event_type like 'Pelvibex.mq.subscriber' OR ";
    if( (eventTypes & EventConstants.TOPIC_PUBLISHER_EVENTS) == EventConstants.TOPIC_PUBLISHER_EVENTS)
      selector += "JMSX_event_type like 'Pelvibex.mq.publisher' OR ";
    if( (eventTypes & EventConstants.QUEUE_EVENTS) == EventConstants.QUEUE_EVENTS)
      selector += "JMSX_event_type like 'Pelvibex.mq.destination.queue' OR ";
    if( (eventTypes & EventConstants.QCF_EVENTS) == EventConstants.QCF_EVENTS)
      selector += "JMSX_event_type like 'Pelvibex.mq.cf.queue' OR ";
    if( (eventTypes & EventConstants.QUEUE_CONNECTION_EVENTS) == EventConstants.QUEUE_CONNECTION_EVENTS)
      selector += "JMSX_event_type like 'Pelvibex.mq.connection.queue' OR ";
    if( (eventTypes & EventConstants.QUEUE_RECEIVER_EVENTS) == EventConstants.QUEUE_RECEIVER_EVENTS)
      selector += "JMSX_event_type like 'Pelvibex.mq.receiver' OR ";
    if( (eventTypes & EventConstants.QUEUE_SENDER_EVENTS) == EventConstants.QUEUE_SENDER_EVENTS)
      selector += "JMSX_event_type like 'Pelvibex.mq.sender' OR ";
    if( (eventTypes & EventConstants.MEMORY_EVENTS) == EventConstants.MEMORY_EVENTS)
      selector += "JMSX_event_type like 'Pelvibex.mq.memory' OR ";
    if( (eventTypes & EventConstants.THREAD_EVENTS) == EventConstants.THREAD_EVENTS)
      selector += "JMSX_event_type like 'Pelvibex.mq.thread' OR ";
    if( (eventTypes & EventConstants.PTP_EVENTS) == EventConstants.PTP_EVENTS)
      selector += "JMSX_event_type like 'Pelvibex.mq.ptp' OR ";
    if( (eventTypes & EventConstants.PUBSUB_EVENTS) == EventConstants.PUBSUB_EVENTS)
      selector += "JMSX_event_type like 'Pelvibex.mq.pubsub' OR ";
    if( (eventTypes & EventConstants.XA_QCF_EVENTS) == EventConstants.XA_QCF_EVENTS)
      selector += "JMSX_event_type like 'Pelvibex.mq.cf.xa-ptp' OR ";

    // The quoted patterns have no uppercase OR, so the last OR is the trailing one. One clause for
    // sender gives "JMSX_event_type like 'Pelvibex.mq.sender' " with its trailing space. An empty
    // string gives -1 and so null.
    int index = selector.lastIndexOf("OR");
    if(index != -1)
      return selector.substring(0,index);
    else
      return null;
  }

  /**
   * Not static, so it reads the enclosing consumer's current eventListener on every message.
   */
  class EventMessageListener implements MessageListener
  {
    public void onMessage(Message message)
    {
        JMSEvent theEvent;
        try
        {
          theEvent = JMSEvent.messageToEvent(message);
          // eventListener is read here, at delivery time, not when this listener was installed.
          eventListener.onEvent(theEvent);
        }
        catch (JMSException ex)
        {
          // A JMSException from decoding or from the listener is printed and swallowed, so
          // onMessage returns normally to the provider.
          ex.printStackTrace();
        }
    }
  }

}
