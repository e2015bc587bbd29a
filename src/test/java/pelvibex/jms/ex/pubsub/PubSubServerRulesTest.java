/*
 * Each test gets a fresh server on a new deployment. start() can run again in the middle of a test
 * to bring the server back up on the same deployment, which lets durable state written before a
 * shutdown be checked after it. publish tags every message with an int property n, and n reads it
 * back, so the tests can assert which messages arrived and in what order. The tests cover durable
 * subscriptions across a restart, transacted acknowledgement and unsubscribe, and XML path routing
 * over TCP with USE_PELVIBEX_CBR set. The last test covers error codes for client IDs, unknown
 * topics, bad selectors and deleted temporary topics.
 */
package pelvibex.jms.ex.pubsub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Enumeration;

import javax.jms.DeliveryMode;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.DeploymentVariant;

import pelvibex.jms.ex.krpc.ExConnectionManagerTest;
import pelvibex.jms.ex.ptp.InVMClientTest;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.pubsub.PelvibexTopic;
import pelvibex.jms.runtime.pubsub.PelvibexTopicSession;

/**
 * The server's rules for durable subscriptions (kept in the topic store across a restart, with
 * their selector and noLocal; acknowledged by index; removed by unsubscribe) and its answers to
 * the error paths, seen by an in-VM client.
 */
public class PubSubServerRulesTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private DeploymentVariant m_deployment;
    private ContainerServer m_server;
    private TopicConnectionFactory m_factory;

    @Before
    public void startServer() throws Exception
    {
        m_deployment = new DeploymentVariant(null, m_tmp.getRoot());
        // start is kept apart from the deployment setup so a test can restart the server without
        // creating a new deployment.
        start();
    }

    private void start() throws Exception
    {
        m_server = m_deployment.start();
        // The factory is looked up again on each start because in-VM objects are the server's own.
        // An earlier factory would belong to the server that was shut down.
        m_factory = (TopicConnectionFactory) InVMClientTest.lpcContext().lookup("TCF");
    }

    @After
    public void stopServer()
    {
        m_server.shutdown();
        m_deployment.restore();
    }

    private static Topic topic(String name) throws Exception
    {
        return (Topic) InVMClientTest.lpcContext().lookup(name);
    }

    private static void publish(TopicSession session, Topic topic, int n, int deliveryMode) throws Exception
    {
        // The int property n is what the selector "n > 1" tests and what n() returns.
        Message message = session.createTextMessage("m" + n);
        message.setIntProperty("n", n);
        // A new publisher is made for each call. It uses priority 4 and a time-to-live of 0, so
        // the message never expires.
        session.createPublisher(topic).publish(message, deliveryMode, 4, 0);
    }

    private static int n(Message message) throws Exception
    {
        // A missing message maps to -1, so a timed-out receive fails the assertEquals with a
        // number instead of throwing.
        return (message == null) ? -1 : message.getIntProperty("n");
    }

    /**
     * A durable subscription made before a restart still takes the persistent messages published
     * after it, filtered by its selector and noLocal; an inactive subscription keeps the
     * non-persistent ones too. The subscription browser shows what is waiting.
     */
    @Test(timeout = 20000)
    public void durableSubscriptionResumesAcrossRestart() throws Exception
    {
        TopicConnection subscriberConnection = m_factory.createTopicConnection();
        // A durable subscription needs a client ID; errorPaths shows CLIENT_ID_NOT_SET when it is
        // missing.
        subscriberConnection.setClientID("C7");
        TopicSession session = subscriberConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // The subscription SUB takes only n > 1 with noLocal on. It is closed at once, so it stays
        // inactive through the restart.
        session.createDurableSubscriber(topic("TOPIC2"), "SUB", "n > 1", true).close();
        subscriberConnection.close();

        // The server is shut down and started again with no restore in between, so SUB must come
        // back from the server's topic store.
        m_server.shutdown();
        start();

        // The topic is looked up again from the restarted server.
        Topic topic = topic("TOPIC2");
        TopicConnection publishing = m_factory.createTopicConnection();
        TopicSession publishingSession = publishing.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // Trace: 1 fails n > 1 and is dropped. 2 and 4 are persistent and kept. 3 is
        // non-persistent but kept because SUB is inactive. The browser should therefore show 2, 3,
        // 4.
        publish(publishingSession, topic, 1, DeliveryMode.PERSISTENT);
        publish(publishingSession, topic, 2, DeliveryMode.PERSISTENT);
        publish(publishingSession, topic, 3, DeliveryMode.NON_PERSISTENT);
        publish(publishingSession, topic, 4, DeliveryMode.PERSISTENT);
        publishing.close();

        subscriberConnection = m_factory.createTopicConnection();
        try
        {
            subscriberConnection.setClientID("C7");
            session = subscriberConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // The subscription is named "sub" here although it was created as "SUB"; the browser
            // still finds its three messages.
            Enumeration waiting = ((PelvibexTopicSession) session).createMessageBrowser("TOPIC2", null, "sub").getEnumeration();
            assertEquals(2, n((Message) waiting.nextElement()));
            assertEquals(3, n((Message) waiting.nextElement()));
            assertEquals(4, n((Message) waiting.nextElement()));
            assertFalse(waiting.hasMoreElements());

            // Message 5 comes from the subscriber's own connection, so noLocal keeps it out; that
            // is why receiveNoWait is null after message 4.
            publish(session, topic, 5, DeliveryMode.PERSISTENT);
            subscriberConnection.start();
            // Reattaching with the same topic, name, selector and noLocal resumes SUB with what it
            // kept: 2, 3 and 4.
            TopicSubscriber subscriber = session.createDurableSubscriber(topic, "SUB", "n > 1", true);
            assertEquals(2, n(subscriber.receive(5000)));
            assertEquals(3, n(subscriber.receive(5000)));
            assertEquals(4, n(subscriber.receive(5000)));
            assertNull(subscriber.receiveNoWait());
        }
        finally
        {
            subscriberConnection.close();
        }
    }

    /**
     * A transaction's commit acknowledges what it consumed; what was delivered and not committed
     * comes again, marked redelivered, to the next subscriber of the subscription; after
     * unsubscribe nothing is kept for it.
     */
    @Test(timeout = 20000)
    public void uncommittedMessagesComeAgainUntilUnsubscribed() throws Exception
    {
        Topic topic = topic("TOPIC3");
        TopicConnection publishing = m_factory.createTopicConnection();
        TopicSession publishingSession = publishing.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicConnection connection = m_factory.createTopicConnection();
        try
        {
            connection.setClientID("C7B");
            // Transacted session: acknowledgement happens only on commit.
            TopicSession session = connection.createTopicSession(true, Session.SESSION_TRANSACTED);
            TopicSubscriber subscriber = session.createDurableSubscriber(topic, "SUB");
            connection.start();
            // Publishing goes through a separate, non-transacted connection, so each publish takes
            // effect at once and does not wait on this session's commit.
            publish(publishingSession, topic, 1, DeliveryMode.PERSISTENT);
            publish(publishingSession, topic, 2, DeliveryMode.PERSISTENT);
            assertEquals(1, n(subscriber.receive(5000)));
            // The commit acknowledges message 1 only; message 2 is received after it and stays
            // uncommitted.
            session.commit();
            assertEquals(2, n(subscriber.receive(5000)));
            // Closing the subscriber leaves message 2 delivered but not acknowledged, so the next
            // subscriber of SUB gets it again with the redelivered flag set.
            subscriber.close();

            subscriber = session.createDurableSubscriber(topic, "SUB");
            Message again = subscriber.receive(5000);
            assertEquals(2, n(again));
            assertTrue(again.getJMSRedelivered());
            // This commit acknowledges the redelivered message 2.
            session.commit();
            try
            {
                // An unsubscribe is refused while a subscriber of the subscription is open, here
                // named in lower case.
                session.unsubscribe("sub");
                fail("unsubscribe while a subscriber is open");
            }
            catch (JMSException e)
            {
            }
            subscriber.close();

            // With SUB removed, message 3 is published while no subscription exists, so the
            // re-created SUB starts empty.
            session.unsubscribe("sub");
            publish(publishingSession, topic, 3, DeliveryMode.PERSISTENT);
            subscriber = session.createDurableSubscriber(topic, "SUB");
            assertNull(subscriber.receiveNoWait());
            subscriber.close();
            // After this removal a second unsubscribe finds nothing and throws
            // InvalidDestinationException.
            session.unsubscribe("SUB");
            try
            {
                session.unsubscribe("SUB");
                fail("unsubscribe of a removed subscription");
            }
            catch (InvalidDestinationException e)
            {
            }
        }
        finally
        {
            connection.close();
            publishing.close();
        }
    }

    /**
     * S5: with USE_PELVIBEX_CBR on, a subscriber's XML path routes XML messages by their content;
     * a subscriber with a JMS selector is served as before.
     */
    @Test(timeout = 20000)
    public void xmlPathFilterRoutesByContentWhenCbrIsOn() throws Exception
    {
        // The default server is replaced by one started with USE_PELVIBEX_CBR set. The property is
        // cleared in finally, so later server starts in this JVM do not see it.
        m_server.shutdown();
        System.setProperty("USE_PELVIBEX_CBR", "true");
        try
        {
            start();
        }
        finally
        {
            System.clearProperty("USE_PELVIBEX_CBR");
        }
        // This test connects over TCP on the port from the PELVIBEX_PORT system property, not
        // in-VM, and its connection logs in as anonymous.
        Context context = new InitialContext(ExConnectionManagerTest.environment(Integer.getInteger("PELVIBEX_PORT").intValue(), "anonymous"));
        Topic topic = (Topic) context.lookup("TOPIC1");
        TopicConnection connection = ((TopicConnectionFactory) context.lookup("TCF")).createTopicConnection("anonymous", "anonymous");
        try
        {
            PelvibexTopicSession session = (PelvibexTopicSession) connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // This selector is an XML path tested against the message body. The next subscriber
            // uses an ordinary JMS selector on property n.
            TopicSubscriber acme = session.createSubscriber(topic, "/order/customer = 'acme'", false);
            TopicSubscriber selected = session.createSubscriber(topic, "n > 1", false);
            connection.start();
            TopicPublisher publisher = session.createPublisher(topic);
            // Trace: order 1 has customer "other" and n=1; order 2 has customer "acme" and n=2.
            // Each subscriber should get order 2 only.
            for (int n = 1; n <= 2; n++)
            {
                Message order = session.createXMLMessage();
                ((TextMessage) order).setText("<order><customer>" + (n == 2 ? "acme" : "other") + "</customer></order>");
                order.setIntProperty("n", n);
                publisher.publish(order);
            }
            assertEquals(2, n(acme.receive(5000)));
            assertEquals(2, n(selected.receive(5000)));
            // The 200 ms wait gives order 1 time to arrive; a null shows the XML path filtered it
            // out.
            assertNull(acme.receive(200));
            assertNull(selected.receiveNoWait());
        }
        finally
        {
            connection.close();
        }
    }

    @Test(timeout = 20000)
    public void errorPaths() throws Exception
    {
        TopicConnection connection = m_factory.createTopicConnection();
        TopicConnection second = m_factory.createTopicConnection();
        TopicConnection third = m_factory.createTopicConnection();
        try
        {
            // While second is open and holds "SAME", third may not take the same client ID.
            second.setClientID("SAME");
            try
            {
                third.setClientID("SAME");
                fail("client ID of another open connection");
            }
            catch (InvalidClientIDException e)
            {
            }

            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // The topic is built from metadata with only a name, so the server has no binding for
            // "NOSUCH".
            TopicMetaData md = new TopicMetaData();
            md.setName("NOSUCH");
            Topic unbound = new PelvibexTopic(md);
            try
            {
                session.createTopic("NOSUCH");
                fail("createTopic of an unknown topic");
            }
            catch (JMSException e)
            {
                assertEquals("ADMINISTERED_OBJECT_DOESNOT_EXISTS", e.getErrorCode());
            }
            try
            {
                session.createSubscriber(unbound);
                fail("subscriber on an unknown topic");
            }
            catch (InvalidDestinationException e)
            {
            }
            try
            {
                session.createPublisher(unbound);
                fail("publisher on an unknown topic");
            }
            catch (InvalidDestinationException e)
            {
            }
            try
            {
                session.createSubscriber(topic("TOPIC1"), "color =", false);
                fail("subscriber with a bad selector");
            }
            catch (InvalidSelectorException e)
            {
            }
            try
            {
                // connection has no client ID, so a durable subscriber is refused with
                // CLIENT_ID_NOT_SET.
                session.createDurableSubscriber(topic("TOPIC1"), "SUB");
                fail("durable subscriber without a client ID");
            }
            catch (JMSException e)
            {
                assertEquals("CLIENT_ID_NOT_SET", e.getErrorCode());
            }
            try
            {
                // second has a client ID, so this failure can only come from the selector, and the
                // exception carries INVALID_MESSAGE_SELECTOR.
                second.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createDurableSubscriber(topic("TOPIC1"), "SUB", "color =", false);
                fail("durable subscriber with a bad selector");
            }
            catch (InvalidSelectorException e)
            {
                assertEquals("INVALID_MESSAGE_SELECTOR", e.getErrorCode());
            }

            // The temporary topic is used by a subscriber that is then closed, and deleted only
            // after that. The same object must then be refused.
            TemporaryTopic temporary = session.createTemporaryTopic();
            session.createSubscriber(temporary).close();
            temporary.delete();
            try
            {
                session.createSubscriber(temporary);
                fail("subscriber on a deleted temporary topic");
            }
            catch (InvalidDestinationException e)
            {
            }
        }
        finally
        {
            // All three connections are closed even when a check fails.
            connection.close();
            second.close();
            third.close();
        }
    }
}
