/*
 * Each test runs against a fresh default-deployment server in a temporary folder and uses the
 * in-VM JNDI context from InVMClientTest. publishAndSubscribeInVM checks how publishes fan out to
 * subscribers, how a selector filters, and how noLocal behaves on two connections. It also
 * confirms that the in-VM receive worker thread is running. unifiedDomainInVM checks that one
 * unified connection carries both queue and topic traffic. localWorkerRuns and text are helpers
 * used by the assertions.
 */
package pelvibex.jms.ex.pubsub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.DeploymentVariant;

import pelvibex.jms.ex.ptp.InVMClientTest;
import pelvibex.jms.runtime.pubsub.PelvibexTopicLocalReceiveWorker;

/**
 * C6 and C8 for an in-VM (LPC) client: with TransportProtocol=LPC the topic connection factory
 * is the server's own (util.LPCUtil finds the PubSubManager), and deliveries reach the client
 * through its connection's message queue and PelvibexTopicLocalReceiveWorker, no socket between.
 */
public class InVMPubSubTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private DeploymentVariant m_deployment;
    private ContainerServer m_server;

    @Before
    public void startServer() throws Exception
    {
        m_deployment = new DeploymentVariant(null, m_tmp.getRoot());
        m_server = m_deployment.start();
    }

    @After
    public void stopServer()
    {
        m_server.shutdown();
        m_deployment.restore();
    }

    /**
     * Finds the worker by its thread name among the live threads of the JVM.
     */
    private static boolean localWorkerRuns()
    {
        // Ten extra slots are added because Thread.enumerate drops threads that do not fit, and
        // the count can grow between the two calls.
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++)
            if (PelvibexTopicLocalReceiveWorker.THREAD_NAME.equals(threads[i].getName()))
                return true;
        return false;
    }

    private static String text(Message message) throws Exception
    {
        // A timed-out receive gives null, so it fails the assertEquals with null instead of
        // throwing NullPointerException.
        return (message == null) ? null : ((TextMessage) message).getText();
    }

    /**
     * Every subscriber started before the publish gets each message once; a selector filters;
     * noLocal keeps out the own connection's messages only.
     */
    @Test(timeout = 20000)
    public void publishAndSubscribeInVM() throws Exception
    {
        Context ctx = InVMClientTest.lpcContext();
        TopicConnectionFactory factory = (TopicConnectionFactory) ctx.lookup("TCF");
        Topic topic = (Topic) ctx.lookup("TOPIC1");
        TopicConnection publishing = factory.createTopicConnection();
        TopicConnection other = factory.createTopicConnection();
        try
        {
            TopicSession session = publishing.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber all = session.createSubscriber(topic);
            // Matches only messages whose color property is the string red.
            TopicSubscriber red = session.createSubscriber(topic, "color = 'red'", false);
            // noLocal on the publishing connection itself, so this subscriber should get nothing
            // that this test publishes.
            TopicSubscriber ownNoLocal = session.createSubscriber(topic, null, true);
            // noLocal on a second connection: messages from the publishing connection are not
            // local to it, so it gets both.
            TopicSubscriber otherNoLocal = other.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(topic, null, true);
            // Both connections are started before anything is published, so every subscriber is
            // ready when the messages go out.
            publishing.start();
            other.start();
            // Once the connections are started, the in-VM delivery path must have its worker
            // thread running.
            assertTrue("in-VM receive worker", localWorkerRuns());

            TopicPublisher publisher = session.createPublisher(topic);
            TextMessage blue = session.createTextMessage("blue");
            blue.setStringProperty("color", "blue");
            publisher.publish(blue);
            TextMessage redMessage = session.createTextMessage("red");
            redMessage.setStringProperty("color", "red");
            // Non-persistent, priority 4, and a time-to-live of 0, which in JMS means the message
            // never expires.
            publisher.publish(redMessage, DeliveryMode.NON_PERSISTENT, 4, 0);

            // all gets both messages in publish order, blue then red.
            assertEquals("blue", text(all.receive(5000)));
            assertEquals("red", text(all.receive(5000)));
            assertEquals("red", text(red.receive(5000)));
            assertEquals("blue", text(otherNoLocal.receive(5000)));
            assertEquals("red", text(otherNoLocal.receive(5000)));
            // These checks show that each subscriber got its messages only once and that
            // ownNoLocal got none.
            assertNull(all.receiveNoWait());
            assertNull(red.receiveNoWait());
            assertNull(ownNoLocal.receiveNoWait());
        }
        finally
        {
            // Both connections are closed even if an assertion fails.
            publishing.close();
            other.close();
        }
    }

    /**
     * One JMS 1.1 connection of the unified factory sends to a queue and publishes to a topic,
     * and its consumers get both.
     */
    @Test(timeout = 20000)
    public void unifiedDomainInVM() throws Exception
    {
        Context ctx = InVMClientTest.lpcContext();
        // CF is the unified JMS 1.1 factory, so a single connection serves both queues and topics.
        ConnectionFactory factory = (ConnectionFactory) ctx.lookup("CF");
        Queue queue = (Queue) ctx.lookup("QUEUE1");
        Topic topic = (Topic) ctx.lookup("TOPIC1");
        Connection connection = factory.createConnection();
        try
        {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // Both consumers exist before anything is sent. A non-durable topic consumer gets only
            // the messages published while it exists.
            MessageConsumer topicConsumer = session.createConsumer(topic);
            MessageConsumer queueConsumer = session.createConsumer(queue);
            connection.start();
            // A producer with a null destination names the destination on each send, so the same
            // producer can write to the topic and to the queue.
            MessageProducer producer = session.createProducer(null);
            producer.send(topic, session.createTextMessage("to topic"));
            producer.send(queue, session.createTextMessage("to queue"));
            assertEquals("to topic", text(topicConsumer.receive(5000)));
            assertEquals("to queue", text(queueConsumer.receive(5000)));
        }
        finally
        {
            connection.close();
        }
    }
}
