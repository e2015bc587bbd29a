/*
 * Checks that server events reach a client-side event consumer only while system events are
 * switched on, and that each event carries the expected fields. Each test opens a started watcher
 * topic connection and an admin connection from the shared context s_context. It builds a
 * PelvibexEventConsumer on a watcher session, with a bit mask of event kinds, and turns events on
 * through MQMonitoringService. It then acts on the server with admin calls or client connections
 * and reads the events in order with timed receives. The later tests stop system events in their
 * finally blocks, and describe flattens several event classes into one comparable string.
 */
package pelvibex.jms.ex.events;

import org.junit.Test;

import pelvibex.jms.events.EventConstants;
import pelvibex.jms.events.JMSConnectionFactoryEvent;
import pelvibex.jms.events.JMSEvent;
import pelvibex.jms.events.JMSQueueConnectionEvent;
import pelvibex.jms.events.JMSQueueEvent;
import pelvibex.jms.events.JMSQueueReceiverEvent;
import pelvibex.jms.events.JMSQueueSenderEvent;
import pelvibex.jms.events.JMSTopicPublisherEvent;
import pelvibex.jms.events.JMSTopicSubscriberEvent;
import pelvibex.jms.events.system.JMSPTPEvent;
import pelvibex.jms.events.system.SystemEventTypes;
import pelvibex.jms.ex.krpc.ExServerTestBase;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;
import pelvibex.jms.runtime.admin.MQAdminConnection;
import pelvibex.jms.runtime.admin.MQAdminConnectionFactory;
import pelvibex.jms.runtime.admin.MQAdminService;
import pelvibex.jms.runtime.admin.MQMonitoringService;
import pelvibex.jms.runtime.events.PelvibexEventConsumer;
import pelvibex.jms.services.admin.IMonitoringAdminService;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.management.ObjectName;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * C20 over TCP: a client watches the server's events with the client's event consumer
 * (runtime.events, a subscriber on Events_Topic) while an administrator switches monitoring on
 * and off (MQMonitoringService) and acts on the server; the server of the default deployment in a
 * temporary folder, on a free port.
 */
public class ServerEventsTest extends ExServerTestBase
{
    /**
     * The connection is started before it is returned, because JMS delivers nothing to a consumer
     * of an unstarted connection and every receive would time out.
     */
    private static TopicConnection watcher() throws Exception
    {
        TopicConnection connection = ((TopicConnectionFactory) s_context.lookup("TCF")).createTopicConnection("anonymous", "anonymous");
        connection.start();
        return connection;
    }

    /**
     * A non-transacted, auto-acknowledge session, so each event counts as consumed as soon as
     * receive returns it.
     */
    private static TopicSession session(TopicConnection connection) throws Exception
    {
        return connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /**
     * Logs in with the admin credentials; every caller closes the returned connection in its
     * finally block.
     */
    private static MQAdminConnection admin() throws Exception
    {
        return ((MQAdminConnectionFactory) s_context.lookup("ACF")).createMQAdminConnection("admin", "passwd");
    }

    @Test
    public void queueCreatedAndDeletedReachAQueueWatcherWhileMonitoringIsOn() throws Exception
    {
        TopicConnection connection = watcher();
        MQAdminConnection adminConnection = admin();
        try
        {
            // The mask holds only QUEUE_EVENTS, so connection or producer events caused by the
            // admin calls are not delivered to this consumer.
            PelvibexEventConsumer consumer = new PelvibexEventConsumer(session(connection), EventConstants.QUEUE_EVENTS);
            MQAdminService admin = adminConnection.getMQAdminService();
            MQMonitoringService monitoring = adminConnection.getMQMonitoringService();
            QueueMetaData md = new QueueMetaData();
            md.setName("EVQ1");
            // EVQ1 is created while system events are off, so the 500 ms receive must return null.
            admin.createQueue(md);
            assertNull("an event while monitoring is off", consumer.receive(500));

            monitoring.startSystemEvents();
            md.setName("EVQ2");
            admin.createQueue(md);
            // EVQ1 existed before monitoring started, yet its deletion is still reported, so the
            // event depends on when the action happens, not when the queue was made.
            admin.deleteQueue("EVQ1");
            // Events arrive in action order: first the creation of EVQ2, then the deletion of
            // EVQ1.
            JMSEvent created = consumer.receive(5000);
            assertTrue(String.valueOf(created), created instanceof JMSQueueEvent);
            assertEquals("EVQ2", ((JMSQueueEvent) created).getQueueName());
            // isOpen is true for a creation and false for a deletion.
            assertTrue(((JMSQueueEvent) created).isOpen());
            assertEquals(new ObjectName("Pelvibex.FMQ:ServiceType=AdminService"), created.getSource());
            JMSEvent deleted = consumer.receive(5000);
            assertTrue(String.valueOf(deleted), deleted instanceof JMSQueueEvent);
            assertEquals("EVQ1", ((JMSQueueEvent) deleted).getQueueName());
            assertFalse(((JMSQueueEvent) deleted).isOpen());
            // Sequence numbers grow from one event to the next, which confirms the order seen
            // above.
            assertTrue(deleted.getSequenceNumber() > created.getSequenceNumber());

            // Once events are stopped, deleting EVQ2 must publish nothing within 500 ms.
            monitoring.stopSystemEvents();
            admin.deleteQueue("EVQ2");
            assertNull("an event after monitoring stopped", consumer.receive(500));
        }
        finally
        {
            adminConnection.close();
            connection.close();
        }
    }

    @Test
    public void queueConnectionOpenedAndClosedReachAConnectionWatcher() throws Exception
    {
        TopicConnection connection = watcher();
        MQAdminConnection adminConnection = admin();
        MQMonitoringService monitoring = adminConnection.getMQMonitoringService();
        try
        {
            PelvibexEventConsumer consumer = new PelvibexEventConsumer(session(connection), EventConstants.QUEUE_CONNECTION_EVENTS);
            // Events are switched on before the client connects, so the connection's open event is
            // published.
            monitoring.startSystemEvents();
            QueueConnection client = ((QueueConnectionFactory) s_context.lookup("QCF")).createQueueConnection("anonymous", "anonymous");
            // The client ID is set after the connection opened, so only the close event is checked
            // for it.
            client.setClientID("EVCLIENT");
            client.close();
            JMSEvent opened = consumer.receive(5000);
            assertTrue(String.valueOf(opened), opened instanceof JMSQueueConnectionEvent);
            assertTrue(((JMSQueueConnectionEvent) opened).isOpen());
            assertEquals(new ObjectName("Pelvibex.FMQ:ServiceType=PtPManager"), opened.getSource());
            JMSEvent closed = consumer.receive(5000);
            assertTrue(String.valueOf(closed), closed instanceof JMSQueueConnectionEvent);
            assertFalse(((JMSQueueConnectionEvent) closed).isOpen());
            assertEquals("EVCLIENT", ((JMSQueueConnectionEvent) closed).getClientID());
        }
        finally
        {
            // Stopping events here keeps monitoring from staying on for later tests, even when an
            // assertion fails.
            monitoring.stopSystemEvents();
            adminConnection.close();
            connection.close();
        }
    }
    @Test
    public void ptpMonitorPublishesTheMessagesOfEachIntervalUntilRemoved() throws Exception
    {
        TopicConnection connection = watcher();
        MQAdminConnection adminConnection = admin();
        MQMonitoringService monitoring = adminConnection.getMQMonitoringService();
        // MQMonitoringService takes intervals from 10 s; the connection's monitoring service any
        IMonitoringAdminService monitors = adminConnection.recreateMonitoringServiceProxy();
        QueueConnection client = ((QueueConnectionFactory) s_context.lookup("QCF")).createQueueConnection("anonymous", "anonymous");
        try
        {
            PelvibexEventConsumer consumer = new PelvibexEventConsumer(session(connection), EventConstants.PTP_EVENTS);
            monitoring.startSystemEvents();
            // Registers a periodic PTP_EVENTS report with interval 300 through the connection's
            // monitoring proxy, since MQMonitoringService accepts nothing this short.
            monitors.addMonitor(SystemEventTypes.PTP_EVENTS, 300);
            QueueSession session = client.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue("QUEUE2");
            session.createSender(queue).send(session.createTextMessage("1"));
            session.createSender(queue).send(session.createTextMessage("2"));
            QueueReceiver receiver = session.createReceiver(queue);
            // The receiver gets nothing until the client connection is started, although the sends
            // above work without it.
            client.start();
            assertNotNull(receiver.receive(5000));
            assertNotNull(receiver.receive(5000));

            // Reads and writes are summed over reports because they may fall into one interval or
            // be split across several; for example, one report with write 2 and read 0 followed by
            // one with read 2 ends the loop after two events.
            int read = 0;
            int written = 0;
            while (read < 2 || written < 2)
            {
                JMSEvent event = consumer.receive(5000);
                // Every report must come within 5 s; events that are not JMSPTPEvent are skipped
                // without counting.
                assertNotNull("read " + read + ", written " + written, event);
                if (event instanceof JMSPTPEvent)
                {
                    read += ((JMSPTPEvent) event).getMessageRead();
                    written += ((JMSPTPEvent) event).getMessageWrite();
                    assertEquals(new ObjectName("Pelvibex.FMQ:ServiceType=PtPManager"), event.getSource());
                }
            }
            // The exact totals check that no message is counted in two intervals.
            assertEquals(2, read);
            assertEquals(2, written);

            monitors.removeMonitor(SystemEventTypes.PTP_EVENTS);
            // Polls for one second in 300 ms receives, where a timeout returns null and fails the
            // instanceof test, and allows one report that was already published when the monitor
            // was removed.
            int late = 0;
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;)
            {
                if (consumer.receive(300) instanceof JMSPTPEvent)
                    late++;
            }
            assertTrue("events after removeMonitor: " + late, late <= 1);
        }
        finally
        {
            monitoring.stopSystemEvents();
            client.close();
            adminConnection.close();
            connection.close();
        }
    }

    // senders, receivers, publishers and subscribers opened and closed, and connection factories
    // created and deleted, each with the fields its event class reads
    @Test
    public void producersConsumersAndFactoriesReachTheirWatchers() throws Exception
    {
        TopicConnection connection = watcher();
        MQAdminConnection adminConnection = admin();
        MQMonitoringService monitoring = adminConnection.getMQMonitoringService();
        QueueConnection queueClient = ((QueueConnectionFactory) s_context.lookup("QCF")).createQueueConnection("anonymous", "anonymous");
        TopicConnection topicClient = ((TopicConnectionFactory) s_context.lookup("TCF")).createTopicConnection("anonymous", "anonymous");
        try
        {
            // The mask ORs seven event kinds so that all the actions below arrive through one
            // consumer, in the order they happen.
            PelvibexEventConsumer consumer = new PelvibexEventConsumer(session(connection), EventConstants.QUEUE_SENDER_EVENTS
                    | EventConstants.QUEUE_RECEIVER_EVENTS | EventConstants.TOPIC_PUBLISHER_EVENTS
                    | EventConstants.TOPIC_SUBSCRIBER_EVENTS | EventConstants.QCF_EVENTS | EventConstants.TCF_EVENTS
                    | EventConstants.XA_QCF_EVENTS);
            monitoring.startSystemEvents();
            QueueSession queueSession = queueClient.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = queueSession.createQueue("QUEUE2");
            // Each producer or consumer is created and closed at once, giving an open event with
            // count 1 and a close event with count 0.
            queueSession.createSender(queue).close();
            queueSession.createReceiver(queue).close();
            TopicSession topicSession = session(topicClient);
            Topic topic = topicSession.createTopic("TOPIC2");
            topicSession.createPublisher(topic).close();
            // A plain createSubscriber is non-durable, so both subscriber events end in false.
            topicSession.createSubscriber(topic).close();
            MQAdminService admin = adminConnection.getMQAdminService();
            QueueConnectionFactoryMetaData queueFactory = new QueueConnectionFactoryMetaData();
            queueFactory.setName("EVQCF");
            // Creating and deleting each factory gives an event with isOpen true and then one with
            // false.
            admin.createQueueConnectionFactory(queueFactory);
            admin.deleteQueueConnectionFactory("EVQCF");
            TopicConnectionFactoryMetaData topicFactory = new TopicConnectionFactoryMetaData();
            topicFactory.setName("EVTCF");
            admin.createTopicConnectionFactory(topicFactory);
            admin.deleteTopicConnectionFactory("EVTCF");
            XAQueueConnectionFactoryMetaData xaFactory = new XAQueueConnectionFactoryMetaData();
            xaFactory.setName("EVXAQCF");
            admin.createXAQueueConnectionFactory(xaFactory);
            admin.deleteXAQueueConnectionFactory("EVXAQCF");

            // The entries follow the order of the actions above, with types as describe shortens
            // them.
            String[] expected = {"sender QUEUE2 1 true", "sender QUEUE2 0 false", "receiver QUEUE2 1 true",
                    "receiver QUEUE2 0 false", "publisher TOPIC2 1 true", "publisher TOPIC2 0 false",
                    "subscriber TOPIC2 1 true false", "subscriber TOPIC2 0 false false", "cf.queue EVQCF true",
                    "cf.queue EVQCF false", "cf.topic EVTCF true", "cf.topic EVTCF false", "cf.xa-ptp EVXAQCF true",
                    "cf.xa-ptp EVXAQCF false"};
            // A missing event reaches describe as null and fails there rather than in
            // assertEquals.
            for (int i = 0; i < expected.length; i++)
                assertEquals(expected[i], describe(consumer.receive(5000)));
        }
        finally
        {
            monitoring.stopSystemEvents();
            queueClient.close();
            topicClient.close();
            adminConnection.close();
            connection.close();
        }
    }

    /**
     * Removes the "Pelvibex.mq." prefix from the event type, so a type "Pelvibex.mq.sender"
     * becomes "sender". A type shorter than the prefix, or a null event, throws instead.
     */
    private static String describe(JMSEvent event)
    {
        String type = String.valueOf(event.getType()).substring("Pelvibex.mq.".length());
        if (event instanceof JMSQueueSenderEvent)
            return type + " " + ((JMSQueueSenderEvent) event).getQueueName() + " " + ((JMSQueueSenderEvent) event).getNoSenders() + " " + ((JMSQueueSenderEvent) event).isOpen();
        if (event instanceof JMSQueueReceiverEvent)
            return type + " " + ((JMSQueueReceiverEvent) event).getQueueName() + " " + ((JMSQueueReceiverEvent) event).getNoReceivers() + " " + ((JMSQueueReceiverEvent) event).isOpen();
        if (event instanceof JMSTopicPublisherEvent)
            return type + " " + ((JMSTopicPublisherEvent) event).getTopicName() + " " + ((JMSTopicPublisherEvent) event).getNoOfPublishers() + " " + ((JMSTopicPublisherEvent) event).isOpen();
        // Subscriber events also carry the durable flag, so their strings have one more field.
        if (event instanceof JMSTopicSubscriberEvent)
            return type + " " + ((JMSTopicSubscriberEvent) event).getTopicName() + " " + ((JMSTopicSubscriberEvent) event).getNoOfSubscribers() + " " + ((JMSTopicSubscriberEvent) event).isOpen() + " " + ((JMSTopicSubscriberEvent) event).isDurable();
        if (event instanceof JMSConnectionFactoryEvent)
            return type + " " + ((JMSConnectionFactoryEvent) event).getConnectionFactoryName() + " " + ((JMSConnectionFactoryEvent) event).isOpen();
        // Other event classes fall back to toString, so an unexpected event shows up in the
        // assertion message.
        return String.valueOf(event);
    }
}
