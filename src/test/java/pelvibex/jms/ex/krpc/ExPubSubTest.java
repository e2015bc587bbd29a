/*
 * Runs publish/subscribe end to end through the client library. Each test looks up factories and
 * topics in the inherited JNDI context, opens connections as the anonymous user, and checks what
 * subscribers, browsers, listeners and requestors get back. The private helpers connect, topic,
 * message, publish, texts and set shorten those steps. publish opens its own connection for every
 * message, so its messages never count as local for a noLocal subscriber of the test's connection.
 * Tests that switch client behaviour through system properties clear them in finally blocks, so an
 * assertion failure does not carry the setting into later tests.
 */
package pelvibex.jms.ex.krpc;

import org.junit.Test;

import pelvibex.jms.runtime.pubsub.PelvibexMessageBrowser;
import pelvibex.jms.runtime.pubsub.PelvibexTopicConnectionFactory;
import pelvibex.jms.runtime.pubsub.PelvibexTopicSession;
import pelvibex.jms.services.msg.def.PelvibexMessage;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicRequestor;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pelvibex.jms.ex.krpc.ExConnectionManagerTest.text;

/**
 * Publish/subscribe over TCP (C6, C7, C8): the client's own classes, JNDI through
 * rtl.PelvibexInitialContextFactory, against the server of the default deployment (behind the
 * licence check) in a temporary folder and on a free port.
 */
public class ExPubSubTest extends ExServerTestBase
{
    /**
     * Looks up the factory bound as TCF and logs in as anonymous. A non-null clientID is set
     * before anything else is done with the connection, because JMS accepts setClientID only then;
     * the durable tests depend on it. The connection comes back unstarted, so callers that receive
     * must call start themselves.
     */
    private static TopicConnection connect(String clientID) throws Exception
    {
        TopicConnectionFactory factory = (TopicConnectionFactory) s_context.lookup("TCF");
        TopicConnection connection = factory.createTopicConnection("anonymous", "anonymous");
        if (clientID != null)
            connection.setClientID(clientID);
        return connection;
    }

    private static Topic topic(String name) throws Exception
    {
        return (Topic) s_context.lookup(name);
    }

    private static TextMessage message(Session session, String text, String colour) throws JMSException
    {
        TextMessage message = session.createTextMessage(text);
        // The colour property is what the selector colour = 'blue' in the selector test matches
        // against.
        message.setStringProperty("colour", colour);
        return message;
    }

    /**
     * The texts of the next count messages.
     */
    private static Set texts(MessageConsumer consumer, int count) throws JMSException
    {
        // Gathers the texts into a set, so arrival order does not matter, but duplicates collapse.
        // For example, receiving blue twice gives the one-element set {blue}, which fails a
        // comparison with {blue, own}. Each receive waits at most five seconds.
        Set texts = new HashSet();
        for (int i = 0; i < count; i++)
            texts.add(text(consumer.receive(5000)));
        return texts;
    }

    private static Set set(String[] texts)
    {
        // Builds the expected set that assertions compare with the result of texts.
        Set set = new HashSet();
        for (int i = 0; i < texts.length; i++)
            set.add(texts[i]);
        return set;
    }

    private static void publish(String topic, String text, int deliveryMode) throws Exception
    {
        // The connection is never started, because publishing needs no start. The finally block
        // closes it even when the publish throws.
        TopicConnection connection = connect(null);
        try
        {
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // Priority 4 and time-to-live 0 are the JMS defaults; a time-to-live of 0 means the
            // message never expires.
            session.createPublisher(topic(topic)).publish(session.createTextMessage(text), deliveryMode, 4, 0);
        }
        finally
        {
            connection.close();
        }
    }

    // C3/C4/C6: with INCLUDE_MESSAGEID=true a browser and a receiver see the ID that the sender
    // saw, on a queue and on a topic, over TCP, HTTP and in-VM
    @Test
    public void messageIdsReachReceiversAndBrowsers() throws Exception
    {
        String[] transports = {"TCP", "HTTP", "LPC"};
        // Set once before the loop, so each of the three transports' connections is made with it
        // on; the outer finally clears it even if one transport fails.
        System.setProperty("INCLUDE_MESSAGEID", "true");
        try
        {
            for (int i = 0; i < transports.length; i++)
            {
                // A fresh environment for each transport, using the port held in the PELVIBEX_PORT
                // system property; only TransportProtocol differs between rounds.
                Hashtable env = ExConnectionManagerTest.environment(Integer.getInteger("PELVIBEX_PORT").intValue(), "anonymous");
                env.put("TransportProtocol", transports[i]);
                Context context = new InitialContext(env);
                QueueConnection queueConnection = ((QueueConnectionFactory) context.lookup("QCF")).createQueueConnection("anonymous", "anonymous");
                TopicConnection topicConnection = ((TopicConnectionFactory) context.lookup("TCF")).createTopicConnection("anonymous", "anonymous");
                try
                {
                    queueConnection.start();
                    topicConnection.start();
                    QueueSession queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                    Queue queue = (Queue) context.lookup("QUEUE3");
                    Message sent = queueSession.createTextMessage("queued");
                    // JMS send fills in JMSMessageID on the sent message object itself, which is
                    // why sent can be checked and compared afterwards.
                    queueSession.createSender(queue).send(sent);
                    assertNotNull(transports[i], sent.getJMSMessageID());
                    QueueBrowser browser = queueSession.createBrowser(queue);
                    // Assumes QUEUE3 holds no older messages, since only the browser's first
                    // element is compared. Browsing does not consume the message, so the receiver
                    // below still gets it.
                    assertEquals(transports[i], sent.getJMSMessageID(), ((Message) browser.getEnumeration().nextElement()).getJMSMessageID());
                    browser.close();
                    QueueReceiver receiver = queueSession.createReceiver(queue);
                    assertEquals(transports[i], sent.getJMSMessageID(), receiver.receive(5000).getJMSMessageID());

                    TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                    Topic topic = (Topic) context.lookup("TOPIC3");
                    // The subscriber is created before the publish, because a non-durable
                    // subscriber receives only messages published while it exists.
                    TopicSubscriber subscriber = topicSession.createSubscriber(topic);
                    sent = topicSession.createTextMessage("published");
                    topicSession.createPublisher(topic).publish(sent);
                    assertNotNull(transports[i], sent.getJMSMessageID());
                    assertEquals(transports[i], sent.getJMSMessageID(), subscriber.receive(5000).getJMSMessageID());
                }
                finally
                {
                    // Both connections are closed in every round, so each transport starts from
                    // new connections.
                    queueConnection.close();
                    topicConnection.close();
                }
            }
        }
        finally
        {
            System.clearProperty("INCLUDE_MESSAGEID");
        }
    }

    // C8/C11: with USE_SINGLE_SOCKET_FOR_SEND_RECEIVE=true a started connection's poll shares its
    // one socket, and its other calls still go through while its subscriber gets its messages
    @Test(timeout = 30000)
    public void singleSocketConnectionServesCallsWhileItPolls() throws Exception
    {
        // Set before connect(null) and cleared only in the finally, so the connection is created
        // and used with the setting on.
        System.setProperty("USE_SINGLE_SOCKET_FOR_SEND_RECEIVE", "true");
        TopicConnection connection = connect(null);
        try
        {
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber subscriber = session.createSubscriber(topic("TOPIC1"));
            // start begins delivery; the pause gives the poll time to be under way, so the publish
            // below has to go through the same socket while the poll is waiting.
            connection.start();
            Thread.sleep(500);
            session.createPublisher(topic("TOPIC1")).publish(session.createTextMessage("shared"));
            // If the poll held the socket and blocked the publish, this would hang; the 30 second
            // test timeout turns that into a failure.
            assertEquals("shared", text(subscriber.receive(5000)));
        }
        finally
        {
            System.clearProperty("USE_SINGLE_SOCKET_FOR_SEND_RECEIVE");
            connection.close();
        }
    }

    // C5: a temporary topic is neither deleted while a subscriber is open on it nor subscribed to
    // from another connection
    @Test
    public void temporaryTopicRefusesDeleteInUseAndOtherConnections() throws Exception
    {
        TopicConnection owner = connect(null);
        TopicConnection other = connect(null);
        try
        {
            TopicSession session = owner.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // A temporary topic belongs to the connection whose session created it, here owner.
            TemporaryTopic temporary = session.createTemporaryTopic();
            TopicSubscriber subscriber = session.createSubscriber(temporary);
            try
            {
                temporary.delete();
                fail("deleted while a subscriber is open");
            }
            catch (JMSException expected)
            {
                assertEquals("TEMPORARY_TOPIC_IN_USE", expected.getErrorCode());
            }
            try
            {
                // other is a second connection of the same factory; under JMS, only the creating
                // connection may consume from a temporary destination.
                other.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(temporary);
                fail("subscriber on another connection's temporary topic");
            }
            catch (JMSException expected)
            {
                assertEquals("TEMPORARY_TOPIC_OF_ANOTHER_CONNECTION", expected.getErrorCode());
            }
            // Once the subscriber is closed, the same delete must succeed; an exception here fails
            // the test.
            subscriber.close();
            temporary.delete();
        }
        finally
        {
            other.close();
            owner.close();
        }
    }

    // C6: every subscriber gets what is published, a selector filters, noLocal leaves out the
    // connection's own messages; persistent (2200) and non-persistent (buffered, 2117) publishes
    @Test
    public void publishedMessagesReachSubscribersThroughSelectorAndNoLocal() throws Exception
    {
        Topic topic = topic("TOPIC1");
        TopicConnection subscribing = connect(null);
        TopicConnection publishing = connect(null);
        try
        {
            TopicSession session = subscribing.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // all takes every message; blues takes only colour 'blue', which gives blue and own
            // but not red.
            TopicSubscriber all = session.createSubscriber(topic);
            TopicSubscriber blues = session.createSubscriber(topic, "colour = 'blue'", false);
            // others has noLocal true on the subscribing connection, so it must skip own, which is
            // published on that same connection below.
            TopicSubscriber others = session.createSubscriber(topic, null, true);
            // Started before anything is published, so all three subscribers exist and can receive
            // from the first message on.
            subscribing.start();

            TopicSession publishingSession = publishing.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicPublisher publisher = publishingSession.createPublisher(topic);
            TextMessage red = message(publishingSession, "red", "red");
            // red goes out with the producer's default delivery mode; blue is sent non-persistent,
            // which covers the buffered path.
            publisher.publish(red);
            publisher.publish(message(publishingSession, "blue", "blue"), DeliveryMode.NON_PERSISTENT, 4, 0);
            // Published through the subscribing connection's session, so it is local to others and
            // to no other subscriber.
            session.createPublisher(topic).publish(message(session, "own", "blue"));

            // red must come first because it was published first; blue and own come from different
            // connections, so they are checked only as a set.
            Message received = all.receive(5000);
            assertEquals("red", text(received));
            assertEquals("red", received.getStringProperty("colour"));
            // The ID the publisher saw on red must be the one the subscriber gets, and the
            // destination must equal the looked-up topic.
            assertEquals(red.getJMSMessageID(), received.getJMSMessageID());
            assertEquals(topic, received.getJMSDestination());
            assertEquals(set(new String[] {"blue", "own"}), texts(all, 2));
            assertEquals(set(new String[] {"blue", "own"}), texts(blues, 2));
            assertEquals(set(new String[] {"red", "blue"}), texts(others, 2));
            // The short wait would catch own arriving late at others despite noLocal.
            assertNull(others.receive(300));
            // all must have had exactly the three messages.
            assertNull(all.receiveNoWait());
        }
        finally
        {
            subscribing.close();
            publishing.close();
        }
    }

    // C6: a buffered non-persistent publish whose message cannot be written (its compression
    // manager class does not exist) throws, and the next message of the publisher arrives intact
    @Test(timeout = 30000)
    public void unwritableBufferedPublishThrowsAndSparesTheNextMessage() throws Exception
    {
        Topic topic = topic("TOPIC1");
        TopicConnection subscribing = connect(null);
        TopicConnection publishing = connect(null);
        try
        {
            TopicSession session = subscribing.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber subscriber = session.createSubscriber(topic);
            subscribing.start();

            TopicSession publishingSession = publishing.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicPublisher publisher = publishingSession.createPublisher(topic);
            // The compression manager names a class that does not exist, and compression is
            // enabled, so writing this message fails.
            TextMessage unwritable = publishingSession.createTextMessage("unwritable");
            ((PelvibexMessage) unwritable).setCompressionManager("no.such.CompressionManager");
            ((PelvibexMessage) unwritable).enableCompression();
            try
            {
                // Any JMSException passes; if the publish returns, the fail below ends the test.
                publisher.publish(unwritable, DeliveryMode.NON_PERSISTENT, 4, 0);
                fail("the publish of a message that cannot be written returned");
            }
            catch (JMSException expected)
            {
            }
            // Same publisher, same non-persistent mode, sent right after the failure.
            publisher.publish(message(publishingSession, "next", "red"), DeliveryMode.NON_PERSISTENT, 4, 0);

            // The subscriber must get next with its property intact and then nothing for 300 ms,
            // so no trace of the failed message may reach the topic.
            Message received = subscriber.receive(5000);
            assertEquals("next", text(received));
            assertEquals("red", received.getStringProperty("colour"));
            assertNull(subscriber.receive(300));
        }
        finally
        {
            subscribing.close();
            publishing.close();
        }
    }

    // C6: sessions that publish at the same time on one connection, with and without
    // SERIALIZE_WHILE_PUBLISHING (socket writer or delivery thread), have each message sent once
    @Test(timeout = 60000)
    public void concurrentBufferedPublishesArriveOnce() throws Exception
    {
        // Runs the whole scenario once with SERIALIZE_WHILE_PUBLISHING false and once with it
        // true, on a new connection each time.
        String[] serialize = {"false", "true"};
        for (int mode = 0; mode < serialize.length; mode++)
        {
            System.setProperty("SERIALIZE_WHILE_PUBLISHING", serialize[mode]);
            final TopicConnection connection = connect(null);
            try
            {
                Vector heard = new Vector();
                // 8 publishing threads times 2000 messages each gives 16000, the count the
                // assertion expects.
                CountDownLatch all = new CountDownLatch(16000);
                connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(topic("TOPIC1")).setMessageListener(ExConnectionManagerTest.listener(heard, all));
                connection.start();
                ExecutorService publishers = Executors.newFixedThreadPool(8);
                Vector published = new Vector();
                // Each thread counts down and then waits, so all 8 start publishing together once
                // every session and publisher exists; this makes the publishes overlap.
                final CountDownLatch ready = new CountDownLatch(8);
                for (int p = 0; p < 8; p++)
                    published.add(publishers.submit(new Callable()
                    {
                        public Object call() throws Exception
                        {
                            // Each thread makes its own session, since a JMS session is for one
                            // thread at a time; all 8 share the one connection under test.
                            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                            TopicPublisher publisher = session.createPublisher(topic("TOPIC1"));
                            ready.countDown();
                            ready.await();
                            // The texts m0 to m1999 repeat across threads, so the check counts
                            // messages instead of comparing their texts.
                            for (int i = 0; i < 2000; i++)
                                publisher.publish(session.createTextMessage("m" + i), DeliveryMode.NON_PERSISTENT, 4, 0);
                            return null;
                        }
                    }));
                // get waits for each thread and rethrows any publish failure as an
                // ExecutionException, which fails the test.
                for (int p = 0; p < 8; p++)
                    ((Future) published.elementAt(p)).get();
                publishers.shutdown();
                // The result of await is not checked; the size assertion decides. The extra pause
                // lets any duplicate copies arrive, so an excess shows as a size above 16000.
                all.await(10, TimeUnit.SECONDS);
                Thread.sleep(300);
                assertEquals(serialize[mode], 16000, heard.size());
            }
            finally
            {
                System.clearProperty("SERIALIZE_WHILE_PUBLISHING");
                connection.close();
            }
        }
    }

    // C6: a listener gets the messages of a transacted publisher only after its commit (3008)
    @Test
    public void transactedPublishesArriveAtTheListenerOnCommit() throws Exception
    {
        Topic topic = topic("TOPIC1");
        TopicConnection connection = connect(null);
        try
        {
            Vector heard = new Vector();
            // Expects two messages, one and two, from the listener.
            CountDownLatch latch = new CountDownLatch(2);
            TopicSession listening = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            listening.createSubscriber(topic).setMessageListener(ExConnectionManagerTest.listener(heard, latch));
            connection.start();
            // In a transacted session JMS ignores the acknowledge mode; publishes are held until
            // commit.
            TopicSession transacted = connection.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
            TopicPublisher publisher = transacted.createPublisher(topic);
            publisher.publish(transacted.createTextMessage("one"));
            publisher.publish(transacted.createTextMessage("two"), DeliveryMode.NON_PERSISTENT, 4, 0);
            // After 300 ms without a commit, the listener must have heard nothing, whether the
            // message was persistent or non-persistent.
            Thread.sleep(300);
            assertTrue(heard.isEmpty());
            transacted.commit();
            // After the commit, both must arrive within five seconds, in publishing order.
            assertTrue(latch.await(5, TimeUnit.SECONDS));
            assertEquals("one", text((Message) heard.elementAt(0)));
            assertEquals("two", text((Message) heard.elementAt(1)));
        }
        finally
        {
            connection.close();
        }
    }

    // C1: a connection made through the factory's single-attempt path (no least-loaded lookup)
    // publishes and receives as one from createTopicConnection does
    @Test
    public void singleAttemptConnectionCarriesMessages() throws Exception
    {
        PelvibexTopicConnectionFactory factory = (PelvibexTopicConnectionFactory) s_context.lookup("TCF");
        // Goes around createTopicConnection by calling the factory's _createTopicConnection
        // directly; the result is used exactly like a normal connection.
        TopicConnection connection = (TopicConnection) factory._createTopicConnection("anonymous", "anonymous");
        try
        {
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber subscriber = session.createSubscriber(topic("TOPIC1"));
            connection.start();
            session.createPublisher(topic("TOPIC1")).publish(session.createTextMessage("single"));
            assertEquals("single", text(subscriber.receive(5000)));
        }
        finally
        {
            connection.close();
        }
    }

    // C6: a transacted subscriber's rollback gives back what it received, and marks only that as
    // redelivered
    @Test
    public void rollbackRedeliversOnlyTheReceivedMessages() throws Exception
    {
        TopicConnection connection = connect(null);
        try
        {
            // The acknowledge mode is ignored for a transacted session; receipt becomes final only
            // at commit.
            TopicSession transacted = connection.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber subscriber = transacted.createSubscriber(topic("TOPIC1"));
            connection.start();
            // Published from separate connections before any receive.
            publish("TOPIC1", "one", DeliveryMode.NON_PERSISTENT);
            publish("TOPIC1", "two", DeliveryMode.NON_PERSISTENT);
            assertEquals("one", text(subscriber.receive(5000)));
            // The pause lets two reach the client as well, so the rollback must tell apart one,
            // which was received, from two, which was delivered but never received.
            Thread.sleep(300);
            transacted.rollback();
            Message again = subscriber.receive(5000);
            assertEquals("one", text(again));
            // one comes again with the redelivered flag set; two, first received only after the
            // rollback, must not carry the flag.
            assertTrue(again.getJMSRedelivered());
            Message second = subscriber.receive(5000);
            assertEquals("two", text(second));
            assertTrue("not received before the rollback", !second.getJMSRedelivered());
            // Commits both receipts, so the subscriber leaves no pending messages.
            transacted.commit();
        }
        finally
        {
            connection.close();
        }
    }

    // C7: a durable subscription keeps what is published while its subscriber is away, across a
    // reconnect; it can be browsed; once unsubscribed it is gone
    @Test
    public void durableSubscriptionKeepsMessagesAcrossReconnect() throws Exception
    {
        Topic topic = topic("TOPIC2");
        // The client ID and the name sub identify the durable subscription, so the reconnect below
        // must use the same ID to find it.
        TopicConnection connection = connect("pwire-durable");
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicSubscriber subscriber = session.createDurableSubscriber(topic, "sub");
        connection.start();
        publish("TOPIC2", "first", DeliveryMode.PERSISTENT);
        assertEquals("first", text(subscriber.receive(5000)));
        // Closing the subscriber keeps the subscription, so second and third are stored for it
        // while no one reads.
        subscriber.close();
        publish("TOPIC2", "second", DeliveryMode.PERSISTENT);
        publish("TOPIC2", "third", DeliveryMode.PERSISTENT);
        // The connection is closed as well, so the stored messages must survive a fresh connection
        // with the same client ID.
        connection.close();

        connection = connect("pwire-durable");
        try
        {
            session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // Browses the subscription sub of TOPIC2 without consuming, so the subscriber created
            // below still gets both messages.
            PelvibexMessageBrowser browser = ((PelvibexTopicSession) session).createMessageBrowser("TOPIC2", null, "sub");
            Vector browsed = new Vector();
            for (Enumeration e = browser.getEnumeration(); e.hasMoreElements();)
                browsed.addElement(text((Message) e.nextElement()));
            browser.close();
            // Exactly the two messages published while away, in publishing order; first was
            // consumed before and must not appear.
            assertEquals(2, browsed.size());
            assertEquals("second", browsed.elementAt(0));
            assertEquals("third", browsed.elementAt(1));

            connection.start();
            subscriber = session.createDurableSubscriber(topic, "sub");
            assertEquals("second", text(subscriber.receive(5000)));
            assertEquals("third", text(subscriber.receive(5000)));
            subscriber.close();
            // JMS requires the subscriber to be closed before unsubscribe; afterwards no
            // subscription exists, so unheard is kept for no one.
            session.unsubscribe("sub");
            publish("TOPIC2", "unheard", DeliveryMode.PERSISTENT);
            // Re-creating sub makes a new, empty subscription; unheard must not appear.
            subscriber = session.createDurableSubscriber(topic, "sub");
            assertNull(subscriber.receive(500));
            subscriber.close();
            session.unsubscribe("sub");
            try
            {
                // The subscription was already removed by the unsubscribe above, so this second
                // one must throw InvalidDestinationException.
                session.unsubscribe("sub");
                fail("unsubscribed twice");
            }
            catch (InvalidDestinationException expected)
            {
            }
        }
        finally
        {
            connection.close();
        }
    }

    // C7: persistent messages of a durable subscription survive a server restart; a
    // CLIENT_ACKNOWLEDGE message not acknowledged comes again, redelivered
    @Test
    public void durableSubscriptionSurvivesServerRestart() throws Exception
    {
        Topic topic = topic("TOPIC3");
        TopicConnection connection = connect("pwire-restart");
        // CLIENT_ACKNOWLEDGE, so a received message stays unacknowledged until acknowledge is
        // called.
        TopicSession session = connection.createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);
        // Created and closed only to register the subscription, so kept is stored for it while no
        // subscriber is active.
        session.createDurableSubscriber(topic, "kept").close();
        connection.close();
        publish("TOPIC3", "kept", DeliveryMode.PERSISTENT);

        // The shared server field is replaced with the restarted instance, so later tests and
        // teardown use the running one.
        s_server.shutdown();
        s_server = s_variant.start();

        connection = connect("pwire-restart");
        try
        {
            session = connection.createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);
            connection.start();
            TopicSubscriber subscriber = session.createDurableSubscriber(topic, "kept");
            // kept is received but never acknowledged before its subscriber closes.
            Message kept = subscriber.receive(5000);
            assertEquals("kept", text(kept));
            assertNull(subscriber.receive(300));
            subscriber.close();

            // The unacknowledged message must come again with the redelivered flag set;
            // acknowledging it then removes it for good, which the empty receive after the next
            // re-subscribe checks.
            subscriber = session.createDurableSubscriber(topic, "kept");
            Message again = subscriber.receive(5000);
            assertEquals("kept", text(again));
            assertTrue(again.getJMSRedelivered());
            again.acknowledge();
            subscriber.close();
            subscriber = session.createDurableSubscriber(topic, "kept");
            assertNull(subscriber.receive(300));
            subscriber.close();
            // Removes the subscription so it does not keep collecting later TOPIC3 messages.
            session.unsubscribe("kept");
        }
        finally
        {
            connection.close();
        }
    }

    // C7: a durable connection consumer (2114, 45xx) hands the subscription's messages to a
    // server session pool
    @Test
    public void durableConnectionConsumerFeedsServerSessionPool() throws Exception
    {
        Topic topic = topic("TOPIC2");
        TopicConnection connection = connect("pwire-pool");
        try
        {
            // The listener is set on the session itself; that session is then given to
            // ExConnectionManagerTest.pool, together with the single-thread executor.
            TopicSession pooled = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Vector heard = new Vector();
            CountDownLatch latch = new CountDownLatch(2);
            ExecutorService runner = Executors.newSingleThreadExecutor();
            pooled.setMessageListener(ExConnectionManagerTest.listener(heard, latch));
            // Durable subscription pooled with no selector; the last argument lets the consumer
            // pass at most one message at a time.
            connection.createDurableConnectionConsumer(topic, "pooled", null, ExConnectionManagerTest.pool(pooled, runner), 1);
            connection.start();
            publish("TOPIC2", "one", DeliveryMode.PERSISTENT);
            publish("TOPIC2", "two", DeliveryMode.PERSISTENT);
            // Both messages must reach the session's listener within five seconds, in publishing
            // order.
            assertTrue(latch.await(5, TimeUnit.SECONDS));
            assertEquals("one", text((Message) heard.elementAt(0)));
            assertEquals("two", text((Message) heard.elementAt(1)));
            runner.shutdown();
        }
        finally
        {
            connection.close();
        }
    }

    // C7: one consumer reads a subscription at a time: a second durable subscriber of it on the
    // same connection is refused, and the first one keeps its messages
    @Test
    public void secondDurableSubscriberOnTheSameConnectionIsRefused() throws Exception
    {
        Topic topic = topic("TOPIC3");
        TopicConnection connection = connect("pwire-twice");
        try
        {
            // Started first, so the subscriber created next receives as soon as the publish
            // happens.
            connection.start();
            TopicSession first = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber subscriber = first.createDurableSubscriber(topic, "twice");
            TopicSession second = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            try
            {
                // Same subscription name on the same connection while the first subscriber is
                // still open must fail with SUBSCRIBER_ALREADY_EXISTS.
                second.createDurableSubscriber(topic, "twice");
                fail("a second active subscriber of the subscription");
            }
            catch (JMSException expected)
            {
                assertEquals("SUBSCRIBER_ALREADY_EXISTS", expected.getErrorCode());
            }
            // Published from the second session on the same connection; the durable subscriber has
            // noLocal false, so it still gets this message.
            second.createPublisher(topic).publish(second.createTextMessage("kept"));
            assertEquals("kept", text(subscriber.receive(5000)));
            subscriber.close();
            // Unsubscribing works from any session of the connection once the subscriber is
            // closed.
            second.unsubscribe("twice");
        }
        finally
        {
            connection.close();
        }
    }

    // C7: a TopicRequestor gets the reply published to its temporary topic
    @Test(timeout = 20000)
    public void topicRequestorGetsTheReplyOnItsTemporaryTopic() throws Exception
    {
        Topic topic = topic("TOPIC1");
        TopicConnection server = connect(null);
        TopicConnection client = connect(null);
        try
        {
            final TopicSession serving = server.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // An unidentified publisher; each publish names its destination, here the reply-to
            // topic of the request.
            final TopicPublisher replier = serving.createPublisher(null);
            serving.createSubscriber(topic).setMessageListener(new MessageListener()
            {
                public void onMessage(Message request)
                {
                    try
                    {
                        // TopicRequestor sets JMSReplyTo to its own temporary topic. A failure
                        // here is only printed, and the request then blocks until the 20 second
                        // test timeout.
                        replier.publish((Topic) request.getJMSReplyTo(), serving.createTextMessage("re: " + ((TextMessage) request).getText()));
                    }
                    catch (JMSException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            // The serving connection must be started before the request, or the listener would
            // never see it.
            server.start();
            TopicSession session = client.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            client.start();
            // request publishes ping and blocks until the reply arrives on the temporary topic.
            assertEquals("re: ping", text(new TopicRequestor(session, topic).request(session.createTextMessage("ping"))));
        }
        finally
        {
            client.close();
            server.close();
        }
    }

    // errors of the server reach the client as the JMS exceptions it makes of their codes
    @Test
    public void serverErrorsReachTheClient() throws Exception
    {
        // A client ID is set, which the unsubscribe call below requires under JMS.
        TopicConnection connection = connect("pwire-errors");
        try
        {
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            try
            {
                // The doubled = makes the selector malformed, which must surface as
                // InvalidSelectorException.
                session.createSubscriber(topic("TOPIC1"), "colour = = 'x'", false);
                fail("bad selector accepted");
            }
            catch (InvalidSelectorException expected)
            {
            }
            try
            {
                session.unsubscribe("never-subscribed");
                fail("unknown subscription removed");
            }
            catch (InvalidDestinationException expected)
            {
            }
            try
            {
                // Any JMSException passes for an unknown topic name.
                session.createTopic("NO_SUCH_TOPIC");
                fail("unknown topic found");
            }
            catch (JMSException expected)
            {
            }
        }
        finally
        {
            connection.close();
        }
    }

    // C8: one JMS 1.1 connection of the unified factory sends and receives on a queue and a topic
    @Test
    public void unifiedConnectionServesQueueAndTopic() throws Exception
    {
        ConnectionFactory factory = (ConnectionFactory) s_context.lookup("CF");
        Queue queue = (Queue) s_context.lookup("QUEUE1");
        Topic topic = topic("TOPIC3");
        Connection connection = factory.createConnection("anonymous", "anonymous");
        try
        {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // Both consumers exist before anything is sent, so the topic message has a subscriber
            // to go to.
            MessageConsumer fromQueue = session.createConsumer(queue);
            MessageConsumer fromTopic = session.createConsumer(topic);
            connection.start();
            // An unidentified producer, so one producer can send to the queue and to the topic.
            MessageProducer producer = session.createProducer(null);
            producer.send(queue, session.createTextMessage("to the queue"));
            producer.send(topic, session.createTextMessage("to the topic"));
            assertEquals("to the queue", text(fromQueue.receive(5000)));
            assertEquals("to the topic", text(fromTopic.receive(5000)));
            // The topic consumer must have only the one message sent to the topic.
            assertNull(fromTopic.receiveNoWait());
        }
        finally
        {
            connection.close();
        }
    }
}
