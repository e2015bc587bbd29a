package pelvibex.jms.runtime.events;

import org.junit.Test;

import pelvibex.jms.events.EventConstants;
import pelvibex.jms.events.JMSEvent;
import pelvibex.jms.events.JMSQueueEvent;
import pelvibex.jms.events.JMSTopicEvent;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.def.PelvibexMessage;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.management.ObjectName;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * C20, the library part (no request code of its own): the server publishes each event as a
 * message (JMSEvent.toMessage) on the topic Events_Topic; an event consumer subscribes there with
 * a selector made from its event mask and turns the messages back into events. The topic session
 * is a test double: its subscriber offers the published messages that pass the subscriber's
 * selector, evaluated as the server evaluates it (selectors.MessageSelector).
 */
public class PelvibexEventConsumerTest
{
    /** What the consumer subscribed to: topic name, selector, noLocal. */
    private final Vector m_subscription = new Vector();
    /** The event messages published on the topic. */
    private final Vector m_published = new Vector();

    private TopicSession session()
    {
        return (TopicSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {TopicSession.class},
                new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception
                    {
                        if (method.getName().equals("createTopic"))
                        {
                            m_subscription.addElement(args[0]);
                            return topic((String) args[0]);
                        }
                        if (method.getName().equals("createSubscriber") && args.length == 3)
                        {
                            m_subscription.addElement(args[1]);
                            m_subscription.addElement(args[2]);
                            return subscriber((String) args[1]);
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private static Topic topic(final String name)
    {
        return (Topic) Proxy.newProxyInstance(PelvibexEventConsumerTest.class.getClassLoader(), new Class[] {Topic.class},
                new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        return name;
                    }
                });
    }

    /**
     * receive(timeout) gives the next published message its selector lets through, or null.
     */
    private TopicSubscriber subscriber(String selectorText) throws Exception
    {
        final MessageSelector selector = selectorText == null ? null : new MessageSelector(selectorText);
        return (TopicSubscriber) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {TopicSubscriber.class},
                new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception
                    {
                        if (!method.getName().equals("receive") || args == null || args.length != 1)
                            throw new UnsupportedOperationException(method.getName());
                        while (!m_published.isEmpty())
                        {
                            Message message = (Message) m_published.remove(0);
                            if (selector == null || selector.isMessageSelected(message))
                                return message;
                        }
                        return null;
                    }
                });
    }

    /**
     * The server's side: the event as a message on the events topic.
     */
    private void publish(JMSEvent event) throws Exception
    {
        PelvibexMessage message = new PelvibexMessage(false);
        event.toMessage(message);
        m_published.addElement(message);
    }

    @Test
    public void queueEventsReachAConsumerWatchingQueues() throws Exception
    {
        ObjectName source = new ObjectName("Pelvibex.FMQ:ServiceType=PtPManager");
        JMSTopicEvent topicEvent = new JMSTopicEvent(source);
        JMSQueueEvent queueEvent = new JMSQueueEvent(source);
        queueEvent.setQueueName("ORDERS");
        queueEvent.setOpen(true);
        queueEvent.setSequenceNumber(7);

        PelvibexEventConsumer consumer = new PelvibexEventConsumer(session(), EventConstants.QUEUE_EVENTS);
        assertEquals(EventConstants.EVENTS_TOPIC, m_subscription.elementAt(0));
        assertEquals(Boolean.TRUE, m_subscription.elementAt(2));

        publish(topicEvent);
        publish(queueEvent);
        JMSEvent received = consumer.receive(1000);
        assertTrue(String.valueOf(received), received instanceof JMSQueueEvent);
        assertEquals(queueEvent.getType(), received.getType());
        assertEquals(JMSEvent.getEventTypeAsInt(received.getType()), EventConstants.QUEUE_EVENTS);
        assertEquals(source, received.getSource());
        assertEquals(queueEvent.getTimeStamp(), received.getTimeStamp());
        assertEquals(7, received.getSequenceNumber());
        assertEquals("ORDERS", ((JMSQueueEvent) received).getQueueName());
        assertTrue(((JMSQueueEvent) received).isOpen());
        assertNull("a topic event passed the queue mask", consumer.receive(1000));
    }
}
