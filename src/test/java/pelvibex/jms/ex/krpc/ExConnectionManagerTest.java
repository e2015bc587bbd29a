/*
 * Tests the client's JMS point-to-point features over TCP against one server started for the whole
 * class: JNDI lookup and listing, password checks, synchronous, timed and listener receives,
 * client acknowledgement and recover, transactions, selectors, expiry, persistence across a
 * restart, browsing, request/reply, temporary queues and connection consumers. startServer first
 * sets system properties to a temporary folder and a free port, then deploys the server;
 * stopServer shuts it down and puts the old properties back. Each test builds a new JNDI context
 * and connection through context, connect and queue, and most drain the queue first so that
 * messages left by an earlier failed test cannot be mistaken for their own. The persistence test
 * swaps s_server for a new instance, which is why stopServer reads the field rather than keeping
 * its own reference. ExHTTPConnectionTest reuses the static helpers setProperties,
 * restoreProperties, deploy, environment and listener.
 */
package pelvibex.jms.ex.krpc;

import com.pelvibex.container.ContainerServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pelvibex.jms.runtime.ptp.PelvibexQueueRequestor;

import java.io.File;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The client jobs over TCP (C1-C5, C9, C11): the client's own classes, JNDI through
 * rtl.PelvibexInitialContextFactory, against the server deployed by the host (behind the licence
 * check) with the default deployment, in a temporary folder and on a free port.
 */
public class ExConnectionManagerTest
{
    /**
     * JUnit creates the folder before startServer runs and deletes it after stopServer, so the
     * deployment's data lives only as long as the class.
     */
    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    /** System properties the deployment reads, set while the class runs. */
    static final String[] PROPERTIES = { "FMQ_DB_PATH", "PELVIBEX_PORT", "PING_ENABLED", "PING_TIMEOUT_INTERVAL" };

    /**
     * Holds only the properties that were already set before the class ran; it stays null until
     * startServer reaches setProperties.
     */
    private static Properties s_saved;
    /**
     * Read back from the system property so the client dials the same port the deployment was told
     * to use.
     */
    private static int s_port;
    private static ContainerServer s_server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The properties must be in place before deploy, because the deployment reads them;
        // pinging is turned off and the timeout is 60000.
        s_saved = setProperties(s_folder.getRoot(), "false", "60000");
        // Cannot be null here, since setProperties has just set PELVIBEX_PORT.
        s_port = Integer.getInteger("PELVIBEX_PORT").intValue();
        s_server = deploy();
    }

    @AfterClass
    public static void stopServer()
    {
        // Null when startServer failed before deploy returned; the field may hold a server other
        // than the first one if the restart test replaced it.
        if (s_server != null)
            s_server.shutdown();
        restoreProperties(s_saved);
    }

    /**
     * Data in the folder, a free client port, pinging as given; returns the old values.
     */
    static Properties setProperties(File folder, String pingEnabled, String pingTimeout) throws Exception
    {
        Properties saved = new Properties();
        for (int i = 0; i < PROPERTIES.length; i++)
        {
            // Unset properties are left out, so restoreProperties later clears them instead of
            // setting them to some value.
            if (System.getProperty(PROPERTIES[i]) != null)
                saved.setProperty(PROPERTIES[i], System.getProperty(PROPERTIES[i]));
        }
        // Port 0 makes the operating system pick a free port; the probe socket is closed right
        // after so the server can bind that port itself.
        ServerSocket probe = new ServerSocket(0);
        System.setProperty("PELVIBEX_PORT", String.valueOf(probe.getLocalPort()));
        probe.close();
        System.setProperty("FMQ_DB_PATH", folder.getPath());
        System.setProperty("PING_ENABLED", pingEnabled);
        System.setProperty("PING_TIMEOUT_INTERVAL", pingTimeout);
        return saved;
    }

    static void restoreProperties(Properties saved)
    {
        for (int i = 0; i < PROPERTIES.length; i++)
        {
            // No saved value means the property was absent before the class ran, so it is removed
            // rather than set.
            if (saved.getProperty(PROPERTIES[i]) == null)
                System.clearProperty(PROPERTIES[i]);
            else
                System.setProperty(PROPERTIES[i], saved.getProperty(PROPERTIES[i]));
        }
    }

    /**
     * The server as the program starts it after the licence check: every component of the
     * default deployment.
     */
    static ContainerServer deploy() throws Exception
    {
        ContainerServer server = new ContainerServer(ContainerServer.DEFAULT_DEPLOYMENT);
        server.deployServices();
        return server;
    }

    /**
     * The client's JNDI environment for the server on the port, as user anonymous.
     */
    public static Hashtable environment(int port, String password)
    {
        // A raw Hashtable, because InitialContext takes a Hashtable as its environment; the user
        // is always anonymous and only the password varies.
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "pelvibex.jms.rtl.PelvibexInitialContextFactory");
        // The URL uses the http scheme in both test classes; the HTTP test chooses the transport
        // with the separate "TransportProtocol" key.
        env.put(Context.PROVIDER_URL, "http://localhost:" + port);
        env.put(Context.SECURITY_PRINCIPAL, "anonymous");
        env.put(Context.SECURITY_CREDENTIALS, password);
        return env;
    }

    /**
     * Builds a new InitialContext on every call, so a lookup after the server restart reaches the
     * new server on the same port.
     */
    private static Context context(String password) throws NamingException
    {
        return new InitialContext(environment(s_port, password));
    }

    private static QueueConnection connect() throws Exception
    {
        // The JNDI credentials and the connection credentials are given separately; both are
        // anonymous/anonymous here.
        QueueConnectionFactory factory = (QueueConnectionFactory) context("anonymous").lookup("QCF");
        return factory.createQueueConnection("anonymous", "anonymous");
    }

    private static Queue queue(String name) throws NamingException
    {
        return (Queue) context("anonymous").lookup(name);
    }

    /**
     * Takes what an earlier failed test may have left on the queue (the browser asks at once;
     * receiveNoWait always waits a second for a push).
     */
    private static void drain(QueueSession session, Queue queue) throws JMSException
    {
        // Browsing first lets an empty queue return at once, with no receive timeout to wait out.
        QueueBrowser browser = session.createBrowser(queue);
        boolean empty = !browser.getEnumeration().hasMoreElements();
        browser.close();
        if (empty)
            return;
        QueueReceiver receiver = session.createReceiver(queue);
        // Keeps taking messages until 500 ms pass with nothing delivered, so a non-empty queue
        // costs at least that long. AUTO_ACKNOWLEDGE removes each message it takes.
        while (receiver.receive(500) != null)
            ;
        receiver.close();
    }

    /**
     * Starts the connection and returns a new session of it, with the queue drained.
     */
    private static QueueSession startDrained(QueueConnection connection, Queue queue) throws JMSException
    {
        // Receives deliver nothing until the connection is started, so start must come before
        // drain.
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        connection.start();
        drain(session, queue);
        return session;
    }

    private static void send(QueueSession session, Queue queue, String text) throws JMSException
    {
        QueueSender sender = session.createSender(queue);
        sender.send(session.createTextMessage(text));
        sender.close();
    }

    /**
     * The assertion makes a timed-out receive fail with "no message" instead of a
     * NullPointerException; a message that is not a TextMessage throws ClassCastException.
     */
    public static String text(Message message) throws JMSException
    {
        assertNotNull("no message", message);
        return ((TextMessage) message).getText();
    }

    /**
     * A listener that keeps each message it hears and counts the latch down.
     */
    static MessageListener listener(final Vector heard, final CountDownLatch latch)
    {
        // Vector is synchronized, because onMessage runs on a provider thread while the test
        // thread reads the messages after the latch releases. The latch count should equal the
        // number of messages the test expects.
        return new MessageListener()
        {
            public void onMessage(Message message)
            {
                heard.addElement(message);
                latch.countDown();
            }
        };
    }

    /**
     * A server session pool of the one session, which the runner runs (one thread runs the
     * session, as an application server does).
     */
    static ServerSessionPool pool(final Session session, final ExecutorService runner)
    {
        // The pool hands out this same ServerSession every time; start submits the Session, which
        // is a Runnable in JMS, to the runner, so a single-thread runner runs the deliveries one
        // after another.
        final ServerSession serverSession = new ServerSession()
        {
            public Session getSession()
            {
                return session;
            }

            public void start()
            {
                runner.execute(session);
            }
        };
        return new ServerSessionPool()
        {
            public ServerSession getServerSession()
            {
                return serverSession;
            }
        };
    }

    // C1
    @Test
    public void jndiLooksUpAndListsAdministeredObjects() throws Exception
    {
        Context context = context("anonymous");
        assertTrue(context.lookup("QCF") instanceof QueueConnectionFactory);
        // The JNDI name is given in lower case while the queue's own name is QUEUE1; other tests
        // look up "QUEUE1", so both spellings resolve.
        assertEquals("QUEUE1", ((Queue) context.lookup("queue1")).getQueueName());

        Hashtable classes = new Hashtable();
        for (NamingEnumeration e = context.list(""); e.hasMore();)
        {
            NameClassPair pair = (NameClassPair) e.next();
            // Names are upper-cased so the checks below do not depend on the case in which list
            // returns them.
            classes.put(pair.getName().toUpperCase(), pair.getClassName());
        }
        assertEquals("pelvibex.jms.runtime.ptp.PelvibexQueueConnectionFactory", classes.get("QCF"));
        assertEquals("pelvibex.jms.runtime.ptp.PelvibexQueue", classes.get("QUEUE1"));

        try
        {
            context.lookup("NO_SUCH_OBJECT");
            // fail throws AssertionError, which the NamingException catch does not swallow, so a
            // lookup that succeeds fails the test.
            fail("unknown name looked up");
        }
        catch (NamingException expected)
        {
        }
    }

    // C2
    @Test
    public void connectingChecksTheUsersPassword() throws Exception
    {
        QueueConnection connection = connect();
        // Asking for metadata shows the connection is live before it is closed.
        assertNotNull(connection.getMetaData().getJMSProviderName());
        connection.close();

        QueueConnectionFactory factory = (QueueConnectionFactory) context("anonymous").lookup("QCF");
        try
        {
            // close is reached only if the bad password was accepted; the expected path throws
            // JMSSecurityException first.
            factory.createQueueConnection("anonymous", "wrong").close();
            fail("connected with a bad password");
        }
        catch (JMSSecurityException expected)
        {
        }
    }

    // C3: sync, timed and by listener, across two connections
    @Test
    public void sendsAndReceivesSyncTimedAndByListener() throws Exception
    {
        Queue queue = queue("QUEUE1");
        QueueConnection producer = connect();
        QueueConnection consumer = connect();
        try
        {
            QueueSession sending = producer.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSession receiving = consumer.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // Only the consumer is started; a connection can send without being started.
            consumer.start();
            drain(receiving, queue);

            QueueSender sender = sending.createSender(queue);
            TextMessage sent = sending.createTextMessage("hello");
            sent.setStringProperty("colour", "red");
            sender.send(sent);

            QueueReceiver receiver = receiving.createReceiver(queue);
            Message received = receiver.receive(5000);
            assertEquals("hello", text(received));
            assertEquals("red", received.getStringProperty("colour"));
            // Matching message IDs show that the received message is the one just sent, not one
            // left over.
            assertEquals(sent.getJMSMessageID(), received.getJMSMessageID());

            long start = System.currentTimeMillis();
            // With the queue empty, receive(300) should block for its full timeout; the bound of
            // 250 ms leaves room for clock granularity. For example, a null returned after 3 ms
            // would fail here.
            assertNull(receiver.receive(300));
            assertTrue(System.currentTimeMillis() - start >= 250);

            Vector heard = new Vector();
            CountDownLatch latch = new CountDownLatch(1);
            // The receiver that just did synchronous receives now switches to asynchronous
            // delivery.
            receiver.setMessageListener(listener(heard, latch));
            sender.send(sending.createTextMessage("to the listener"));
            assertTrue(latch.await(5, TimeUnit.SECONDS));
            assertEquals("to the listener", text((Message) heard.elementAt(0)));
        }
        finally
        {
            producer.close();
            consumer.close();
        }
    }

    // C3: CLIENT_ACKNOWLEDGE recover redelivers what was not acknowledged
    @Test
    public void recoverRedeliversUnacknowledgedMessages() throws Exception
    {
        Queue queue = queue("QUEUE2");
        QueueConnection connection = connect();
        try
        {
            connection.start();
            // The drain uses a separate AUTO_ACKNOWLEDGE session; messages taken on the
            // CLIENT_ACKNOWLEDGE session and never acknowledged would be redelivered by the
            // recover below.
            drain(connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE), queue);
            QueueSession session = connection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
            QueueReceiver receiver = session.createReceiver(queue);
            send(session, queue, "ack me");

            // The first delivery is not marked redelivered; after recover the same unacknowledged
            // message comes back with the flag set.
            Message first = receiver.receive(5000);
            assertEquals("ack me", text(first));
            assertFalse(first.getJMSRedelivered());
            session.recover();
            Message again = receiver.receive(5000);
            assertEquals("ack me", text(again));
            assertTrue(again.getJMSRedelivered());
            // Acknowledging the redelivered copy removes it, so a fresh receiver on the same
            // session gets nothing within 500 ms.
            again.acknowledge();
            receiver.close();

            QueueReceiver after = session.createReceiver(queue);
            assertNull(after.receive(500));
        }
        finally
        {
            connection.close();
        }
    }

    // C3: transacted sends are seen after commit; a rollback redelivers
    @Test
    public void transactedCommitPublishesAndRollbackRedelivers() throws Exception
    {
        Queue queue = queue("QUEUE3");
        QueueConnection producer = connect();
        QueueConnection consumer = connect();
        try
        {
            QueueSession sending = producer.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
            QueueSession receiving = consumer.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
            consumer.start();
            // The drain uses a non-transacted session; receives on the transacted one would come
            // back at the next rollback.
            drain(consumer.createQueueSession(false, Session.AUTO_ACKNOWLEDGE), queue);
            QueueReceiver receiver = receiving.createReceiver(queue);

            sending.createSender(queue).send(sending.createTextMessage("in a transaction"));
            // The send is not committed yet, so the consumer sees nothing within 300 ms.
            assertNull(receiver.receive(300));
            sending.commit();

            assertEquals("in a transaction", text(receiver.receive(5000)));
            // Rolling back the receiving transaction returns the message, which is then delivered
            // again with JMSRedelivered set.
            receiving.rollback();
            Message again = receiver.receive(5000);
            assertEquals("in a transaction", text(again));
            assertTrue(again.getJMSRedelivered());
            receiving.commit();
            // Once the receive is committed, the queue holds nothing.
            assertNull(receiver.receive(300));
        }
        finally
        {
            producer.close();
            consumer.close();
        }
    }

    // C3: a selector filters
    @Test
    public void selectorFiltersMessages() throws Exception
    {
        Queue queue = queue("QUEUE1");
        QueueConnection connection = connect();
        try
        {
            QueueSession session = startDrained(connection, queue);
            QueueSender sender = session.createSender(queue);
            TextMessage red = session.createTextMessage("red one");
            red.setStringProperty("colour", "red");
            TextMessage blue = session.createTextMessage("blue one");
            blue.setStringProperty("colour", "blue");
            // Red is sent before blue, so the selector must skip the message at the head of the
            // queue.
            sender.send(red);
            sender.send(blue);

            // Only blue matches; red stays on the queue, and after this receiver closes a receiver
            // without a selector on the same session gets it.
            QueueReceiver blues = session.createReceiver(queue, "colour = 'blue'");
            assertEquals("blue one", text(blues.receive(5000)));
            assertNull(blues.receive(300));
            blues.close();
            assertEquals("red one", text(session.createReceiver(queue).receive(5000)));
        }
        finally
        {
            connection.close();
        }
    }

    // C3: the server stamps a queue message with the time, and one whose time-to-live has run out
    // is not delivered
    @Test
    public void queueMessagesAreStampedAndExpire() throws Exception
    {
        Queue queue = queue("QUEUE3");
        QueueConnection connection = connect();
        try
        {
            QueueSession session = startDrained(connection, queue);
            QueueSender sender = session.createSender(queue);
            // Both messages have a 500 ms time-to-live at priority 4, one persistent and one not;
            // the 1000 ms sleep below lets both expire.
            sender.send(session.createTextMessage("expires"), DeliveryMode.PERSISTENT, 4, 500);
            sender.send(session.createTextMessage("expires"), DeliveryMode.NON_PERSISTENT, 4, 500);
            sender.close(); // sends the batched non-persistent message
            Thread.sleep(1000);
            // A new sender is needed because the first one is closed; a time-to-live of 0 means
            // "stays" never expires.
            sender = session.createSender(queue);
            sender.send(session.createTextMessage("stays"), DeliveryMode.NON_PERSISTENT, 4, 0);
            sender.close();
            // Getting "stays" as the first message shows neither expired message was delivered,
            // even though both were sent earlier.
            Message received = session.createReceiver(queue).receive(5000);
            assertEquals("stays", text(received));
            assertTrue(received.getJMSTimestamp() > 0);
        }
        finally
        {
            connection.close();
        }
    }

    // C3: a message that already carries an expiration leaves the sender's own time-to-live (none)
    // for the messages sent after it
    @Test
    public void expirationOfOneMessageLeavesTheSendersTimeToLive() throws Exception
    {
        Queue queue = queue("QUEUE3");
        QueueConnection connection = connect();
        try
        {
            QueueSession session = startDrained(connection, queue);
            QueueSender sender = session.createSender(queue);
            TextMessage expiring = session.createTextMessage("expires");
            // The expiration is set to 500 ms from now; after the 1000 ms sleep it has passed, so
            // only "stays" should be delivered, which requires the default send not to give
            // "stays" that expiration.
            expiring.setJMSExpiration(System.currentTimeMillis() + 500);
            sender.send(expiring);
            sender.send(session.createTextMessage("stays"));
            sender.close();
            Thread.sleep(1000);
            assertEquals("stays", text(session.createReceiver(queue).receive(5000)));
        }
        finally
        {
            connection.close();
        }
    }

    // C3: persistent messages survive a server restart
    @Test
    public void persistentMessageSurvivesRestart() throws Exception
    {
        Queue queue = queue("QUEUE2");
        // The connection is closed before the restart, so it is opened outside any try block.
        QueueConnection connection = connect();
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        connection.start();
        drain(session, queue);
        QueueSender sender = session.createSender(queue);
        sender.send(session.createTextMessage("kept"), DeliveryMode.PERSISTENT, 4, 0);
        connection.close();

        // The new server goes into s_server so stopServer shuts it down; FMQ_DB_PATH is still set,
        // so the new server uses the same data folder.
        s_server.shutdown();
        s_server = deploy();

        connection = connect();
        try
        {
            // There is no drain here, since draining would remove the message the test checks for.
            session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            connection.start();
            assertEquals("kept", text(session.createReceiver(queue).receive(5000)));
        }
        finally
        {
            connection.close();
        }
    }

    // C4
    @Test
    public void browsingShowsMessagesWithoutTakingThem() throws Exception
    {
        Queue queue = queue("QUEUE3");
        QueueConnection connection = connect();
        try
        {
            QueueSession session = startDrained(connection, queue);
            send(session, queue, "first");
            send(session, queue, "second");

            QueueBrowser browser = session.createBrowser(queue);
            Vector seen = new Vector();
            for (Enumeration e = browser.getEnumeration(); e.hasMoreElements();)
            {
                Message browsed = (Message) e.nextElement();
                // never delivered, so not redelivered
                assertFalse(browsed.getJMSRedelivered());
                seen.addElement(text(browsed));
            }
            browser.close();
            // The browser must list the messages in the order they were sent.
            assertEquals(2, seen.size());
            assertEquals("first", seen.elementAt(0));
            assertEquals("second", seen.elementAt(1));

            // The browsed messages are still there, and a receiver takes them in the same order.
            QueueReceiver receiver = session.createReceiver(queue);
            assertEquals("first", text(receiver.receive(5000)));
            assertEquals("second", text(receiver.receive(5000)));
        }
        finally
        {
            connection.close();
        }
    }

    // C4: closing a browser leaves a receiver of its connection receiving
    @Test
    public void receiverOutlastsAClosedBrowser() throws Exception
    {
        Queue queue = queue("QUEUE3");
        QueueConnection connection = connect();
        try
        {
            QueueSession session = startDrained(connection, queue);
            // The receiver exists and has done one empty receive before the browser opens, so it
            // is open across the browser's whole life.
            QueueReceiver receiver = session.createReceiver(queue);
            assertNull(receiver.receive(300));
            send(session, queue, "browsed");
            QueueBrowser browser = session.createBrowser(queue);
            for (Enumeration e = browser.getEnumeration(); e.hasMoreElements();)
                e.nextElement();
            browser.close();
            // The receiver still gets the message after the browser on the same session closes.
            assertEquals("browsed", text(receiver.receive(5000)));
        }
        finally
        {
            connection.close();
        }
    }

    // C5: request/reply through PelvibexQueueRequestor and its temporary queue
    @Test
    public void requestorGetsTheReplyOnItsTemporaryQueue() throws Exception
    {
        Queue queue = queue("QUEUE1");
        QueueConnection server = connect();
        QueueConnection client = connect();
        try
        {
            final QueueSession serving = server.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            drain(serving, queue);
            // A sender with a null destination can send to each request's own JMSReplyTo.
            final QueueSender replier = serving.createSender(null);
            serving.createReceiver(queue).setMessageListener(new MessageListener()
            {
                public void onMessage(Message request)
                {
                    try
                    {
                        TextMessage reply = serving.createTextMessage("re: " + ((TextMessage) request).getText());
                        // Copying the correlation ID onto the reply is what lets the requestor
                        // match the reply to its request.
                        reply.setJMSCorrelationID(request.getJMSCorrelationID());
                        replier.send(request.getJMSReplyTo(), reply);
                    }
                    catch (JMSException e)
                    {
                        // A failure in the listener is only printed, so the client then waits out
                        // its 5 s timeout and text fails with "no message".
                        e.printStackTrace();
                    }
                }
            });
            // The server connection is started only after the listener is set.
            server.start();

            QueueSession session = client.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            client.start();
            PelvibexQueueRequestor requestor = new PelvibexQueueRequestor(session, queue);
            // The request waits at most 5000 ms for the reply on the requestor's temporary queue.
            assertEquals("re: ping", text(requestor.request(session.createTextMessage("ping"), 5000)));
            requestor.close();
        }
        finally
        {
            client.close();
            server.close();
        }
    }

    // C5: a temporary queue is neither deleted while a receiver is open on it nor consumed by
    // another connection
    @Test
    public void temporaryQueueRefusesDeleteInUseAndOtherConnections() throws Exception
    {
        QueueConnection owner = connect();
        QueueConnection other = connect();
        try
        {
            QueueSession session = owner.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // The temporary queue belongs to the owner connection, which is why the other
            // connection is refused.
            TemporaryQueue temporary = session.createTemporaryQueue();
            QueueReceiver receiver = session.createReceiver(temporary);
            try
            {
                temporary.delete();
                fail("deleted while a receiver is open");
            }
            catch (JMSException expected)
            {
                // The check is on the error code string, not on the exception class.
                assertEquals("TEMPORARY_QUEUE_IN_USE", expected.getErrorCode());
            }
            try
            {
                other.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(temporary);
                fail("receiver on another connection's temporary queue");
            }
            catch (JMSException expected)
            {
                assertEquals("TEMPORARY_QUEUE_OF_ANOTHER_CONNECTION", expected.getErrorCode());
            }
            receiver.close();
            // Once its only receiver is closed, the temporary queue can be deleted.
            temporary.delete();
        }
        finally
        {
            other.close();
            owner.close();
        }
    }

    // C9: a queue connection consumer hands the messages to a server session pool
    @Test
    public void connectionConsumerFeedsServerSessionPool() throws Exception
    {
        Queue queue = queue("QUEUE2");
        QueueConnection connection = connect();
        try
        {
            // The cleaner session drains and sends; the pooled session is kept for the connection
            // consumer, because it has a session-level listener.
            QueueSession cleaner = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            connection.start();
            drain(cleaner, queue);

            QueueSession pooled = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Vector heard = new Vector();
            // The count is two, one for each message sent below.
            CountDownLatch latch = new CountDownLatch(2);
            ExecutorService runner = Executors.newSingleThreadExecutor();
            pooled.setMessageListener(listener(heard, latch));
            // No selector and at most 1 message for each server session start; the assertions
            // below expect "one" before "two".
            connection.createConnectionConsumer(queue, null, pool(pooled, runner), 1);

            send(cleaner, queue, "one");
            send(cleaner, queue, "two");
            assertTrue(latch.await(5, TimeUnit.SECONDS));
            assertEquals("one", text((Message) heard.elementAt(0)));
            assertEquals("two", text((Message) heard.elementAt(1)));
            // The runner thread is not a daemon, so it is shut down once both messages have
            // arrived.
            runner.shutdown();
        }
        finally
        {
            connection.close();
        }
    }
}
