/*
 * Starts the default deployment's server and one client queue connection with JMX, client logging
 * and an HTML adaptor switched on by system properties, then drives that connection's JMX engine
 * from outside as a JMS client would. start saves and sets the properties before creating the
 * server and the managed connection; stop closes the engine and connection, then shuts the server
 * down and puts each property back. ConnectorClient sends CONNECT on QUEUE2 for a connection id,
 * then REQUEST messages on QUEUE3, and matches each reply by correlation id. The tests share
 * s_factory, s_context and the one engine that s_managed started.
 */
package pelvibex.jms.runtime.jmx.def;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerNotification;
import javax.management.NotificationFilter;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.DeploymentVariant;

import pelvibex.jms.runtime.PelvibexConnection;
import pelvibex.jms.runtime.jmx.IJMXEngine;

import static org.junit.Assert.*;

/**
 * A9 / J28: the JMX engine a client queue connection starts when -DENABLE_JMX=true, against the
 * MQ server of the default deployment. Its queues (JMX_CONNECT_QUEUE, JMX_REQUEST_QUEUE,
 * JMX_NOTIFICATION_QUEUE) are administered queues of that server; with -DENABLE_CLIENT_LOGGER=true
 * the connection registers its log handler in the engine as Pelvibex.client:Category=CATEGORY.
 * The engine is one per JVM, tied to the connection that started it, which stays open while the
 * class runs. The JMX requests are JMS messages written as the connector's javadoc
 * (JMSServerConnection) describes.
 */
public class JMXEngineTest
{
    private static final String CATEGORY = "jmxenginetest";

    /**
     * Every system property the class sets: start saves the ones already present, and stop
     * restores each of them or clears it.
     */
    private static final String[] PROPERTIES = { "ENABLE_JMX", "ENABLE_CLIENT_LOGGER", "LOG_CATEGORIES",
            "JMX_CONNECT_QUEUE", "JMX_REQUEST_QUEUE", "JMX_NOTIFICATION_QUEUE", "HtmlAdaptor", "HtmlAdaptorPort" };

    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    private static Properties s_saved = new Properties();
    private static DeploymentVariant s_deployment;
    private static ContainerServer s_server;
    private static QueueConnectionFactory s_factory;
    private static Context s_context;
    private static int s_htmlPort;
    /** The connection that starts the engine (and serves its connector). */
    private static QueueConnection s_managed;

    @BeforeClass
    public static void start() throws Exception
    {
        // Saving has to come before the setProperty calls below; otherwise stop would "restore"
        // the test's own values.
        for (int i = 0; i < PROPERTIES.length; i++)
        {
            if (System.getProperty(PROPERTIES[i]) != null)
                s_saved.setProperty(PROPERTIES[i], System.getProperty(PROPERTIES[i]));
        }
        // Binding port 0 lets the system pick a free port. Closing the socket frees that port so
        // the HTML adaptor can be told to use it through HtmlAdaptorPort.
        ServerSocket free = new ServerSocket(0);
        s_htmlPort = free.getLocalPort();
        free.close();
        System.setProperty("ENABLE_JMX", "true");
        System.setProperty("ENABLE_CLIENT_LOGGER", "true");
        System.setProperty("LOG_CATEGORIES", CATEGORY);
        System.setProperty("JMX_CONNECT_QUEUE", "QUEUE2");
        System.setProperty("JMX_REQUEST_QUEUE", "QUEUE3");
        // Requests and notifications share QUEUE3. That is why
        // failuresAndNotificationsReachTheClient reads notifications through a selector on
        // JMX_MESSAGE_TYPE.
        System.setProperty("JMX_NOTIFICATION_QUEUE", "QUEUE3");
        System.setProperty("HtmlAdaptor", "true");
        System.setProperty("HtmlAdaptorPort", String.valueOf(s_htmlPort));

        s_deployment = new DeploymentVariant(null, s_folder.getRoot());
        s_server = s_deployment.start();
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "pelvibex.jms.rtl.PelvibexInitialContextFactory");
        // PELVIBEX_PORT is read only after the deployment has started, so the provider URL can
        // only be built at this point.
        env.put(Context.PROVIDER_URL, "http://localhost:" + System.getProperty("PELVIBEX_PORT"));
        env.put(Context.SECURITY_PRINCIPAL, "anonymous");
        env.put(Context.SECURITY_CREDENTIALS, "anonymous");
        s_context = new InitialContext(env);
        s_factory = (QueueConnectionFactory) s_context.lookup("QCF");

        s_managed = s_factory.createQueueConnection("anonymous", "anonymous");
        // The session is created and dropped; it is the connection's first use. Closing the
        // connection later closes it as well.
        s_managed.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        s_managed.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // The finally block shuts down the server, restores the deployment and resets the
        // properties even if stopping the engine or closing the connection throws.
        try
        {
            if (s_managed != null)
            {
                // getJMXEngine returns the interface. The cast to JMXEngine is needed to reach its
                // connectorServer field, which this test can read because it is in the same
                // package.
                JMXEngine engine = (JMXEngine) ((PelvibexConnection) s_managed).getJMXEngine();
                if (engine != null)
                {
                    // The adaptor is registered in the engine's MBean server as
                    // HtmlAdaptor:name=default. Its stop operation takes no arguments, hence the
                    // two nulls.
                    engine.connectorServer.getMBeanServer().invoke(new ObjectName("HtmlAdaptor:name=default"), "stop", null, null);
                    engine.destroy();
                }
                s_managed.close();
            }
        }
        finally
        {
            if (s_server != null)
                s_server.shutdown();
            if (s_deployment != null)
                s_deployment.restore();
            // A property that had no value before start is cleared, not set to an empty string.
            for (int i = 0; i < PROPERTIES.length; i++)
            {
                if (s_saved.getProperty(PROPERTIES[i]) == null)
                    System.clearProperty(PROPERTIES[i]);
                else
                    System.setProperty(PROPERTIES[i], s_saved.getProperty(PROPERTIES[i]));
            }
        }
    }

    /** A client of the connector: its own connection and a temporary queue for the replies. */
    private static class ConnectorClient
    {
        final QueueConnection m_connection;
        final QueueSession m_session;
        final TemporaryQueue m_replies;
        final QueueReceiver m_replyReceiver;
        final String m_connectionId;

        /**
         * The connection is started before any receive, since a stopped JMS connection delivers no
         * messages. The CONNECT message has no body, only its type property. The reply body is the
         * id that every later REQUEST carries.
         */
        ConnectorClient() throws Exception
        {
            m_connection = s_factory.createQueueConnection("anonymous", "anonymous");
            m_session = m_connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            m_connection.start();
            m_replies = m_session.createTemporaryQueue();
            m_replyReceiver = m_session.createReceiver(m_replies);
            Message connect = m_session.createMessage();
            connect.setStringProperty("JMX_MESSAGE_TYPE", "CONNECT");
            // ask fails the assertion if the reply is an exception, so a refused connect makes the
            // constructor throw.
            m_connectionId = (String) ask(connect, (Queue) s_context.lookup("QUEUE2"));
        }

        /** Sends the message with the reply queue; the answer to it. */
        ObjectMessage call(Message message, Queue queue) throws Exception
        {
            // The connector sends its answer to JMSReplyTo, so every reply arrives on this
            // client's own temporary queue.
            message.setJMSReplyTo(m_replies);
            QueueSender sender = m_session.createSender(queue);
            sender.send(message);
            sender.close();
            // Waits up to five seconds. A null here fails the next assertion rather than a later
            // cast.
            ObjectMessage reply = (ObjectMessage) m_replyReceiver.receive(5000);
            assertNotNull("the connector did not answer", reply);
            assertEquals("REPLY", reply.getStringProperty("JMX_MESSAGE_TYPE"));
            // The JMS provider assigns the message id during send, so it is read after sending.
            // The reply must carry that id as its correlation id.
            assertEquals(message.getJMSMessageID(), reply.getJMSCorrelationID());
            return reply;
        }

        /** The body of the answer, which must not be an exception. */
        Object ask(Message message, Queue queue) throws Exception
        {
            ObjectMessage reply = call(message, queue);
            // A true JMX_EXCEPTION marks a reply whose body is the thrown exception; its text
            // becomes the failure message.
            assertFalse(String.valueOf(reply.getObject()), reply.getBooleanProperty("JMX_EXCEPTION"));
            return reply.getObject();
        }

        /** A REQUEST message calling the method of MBeanServerConnection. */
        Message request(String method, Class[] types, Object[] args) throws Exception
        {
            // The body is the array {method name, parameter types, arguments}. The types pick the
            // MBeanServerConnection overload, and each argument must be serializable to fit in an
            // ObjectMessage.
            ObjectMessage request = m_session.createObjectMessage(new Object[] { method, types, args });
            request.setStringProperty("JMX_MESSAGE_TYPE", "REQUEST");
            request.setStringProperty("JMX_CONNECTION_ID", m_connectionId);
            return request;
        }

        /** MBeanServerConnection.getAttribute over the request queue. */
        Object getAttribute(String name, String attribute) throws Exception
        {
            return ask(request("getAttribute", new Class[] { ObjectName.class, String.class },
                    new Object[] { new ObjectName(name), attribute }), (Queue) s_context.lookup("QUEUE3"));
        }

        void close() throws Exception
        {
            m_connection.close();
        }
    }

    private static String get(URL url) throws Exception
    {
        // Retries for up to five seconds, and only on ConnectException. Any other I/O failure, or
        // a status other than 200, fails immediately.
        long end = System.currentTimeMillis() + 5000;
        while (true)
        {
            try
            {
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                assertEquals(200, http.getResponseCode());
                InputStream in = http.getInputStream();
                try
                {
                    // ISO-8859-1 maps each byte to one char, so any page decodes without error.
                    // The test searches only for ASCII text in it.
                    return new String(in.readAllBytes(), "ISO-8859-1");
                }
                finally
                {
                    in.close();
                }
            }
            catch (java.net.ConnectException e)
            {
                // the adaptor starts listening in a thread of its own
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * J28: the connection's log handler bean, registered in the engine, answers a getAttribute
     * sent as a JMS message on the request queue; the HTML adaptor lists it.
     */
    @Test
    public void connectorAndHtmlAdaptorReachTheRegisteredBean() throws Exception
    {
        ConnectorClient client = new ConnectorClient();
        try
        {
            assertNotNull(client.m_connectionId);
            // No system property is named after CATEGORY, so INFO is expected here. The next test
            // sets such a property to get FINE.
            assertEquals(Level.INFO, client.getAttribute("Pelvibex.client:Category=" + CATEGORY, "Level"));
        }
        finally
        {
            // The client is closed before the HTTP fetch; the page check does not depend on it.
            client.close();
        }
        String page = get(new URL("http://127.0.0.1:" + s_htmlPort + "/"));
        // The adaptor's page lists the registered bean names, so the category appears in it.
        assertTrue(page, page.contains("Category=" + CATEGORY));
    }

    /**
     * A connection opened after another with the same log category was closed registers its
     * handler again, in place of the closed one's.
     */
    @Test
    public void laterConnectionReplacesTheHandlerBeanOfAClosedOne() throws Exception
    {
        // A separate category keeps this test's bean apart from the one that s_managed registered
        // for CATEGORY.
        String category = CATEGORY + "2";
        String name = "Pelvibex.client:Category=" + category;
        System.setProperty("LOG_CATEGORIES", category);
        try
        {
            QueueConnection first = s_factory.createQueueConnection("anonymous", "anonymous");
            first.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // The first connection is closed before the level property is set. A FINE reading
            // therefore shows that the bean now belongs to the second connection and no longer to
            // the first.
            first.close();
            // The system property named after the category sets that category's handler level,
            // read when the second connection sets up its handler.
            System.setProperty(category, "FINE");
            QueueConnection second = s_factory.createQueueConnection("anonymous", "anonymous");
            try
            {
                second.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                ConnectorClient client = new ConnectorClient();
                try
                {
                    assertEquals(Level.FINE, client.getAttribute(name, "Level"));
                }
                finally
                {
                    client.close();
                }
            }
            finally
            {
                second.close();
            }
        }
        finally
        {
            // CATEGORY is what start set, and the managed connection still uses it, so it is
            // restored here rather than the saved value.
            System.setProperty("LOG_CATEGORIES", CATEGORY);
            System.clearProperty(category);
        }
    }

    /**
     * A request that fails is answered with its exception; a listener added over the request
     * queue gets the notifications of the bean on the notification queue, tagged with its ids,
     * until it is removed.
     */
    @Test
    public void failuresAndNotificationsReachTheClient() throws Exception
    {
        // The managed connection's engine is used to register and unregister beans directly in the
        // same MBean server that the connector serves.
        IJMXEngine engine = ((PelvibexConnection) s_managed).getJMXEngine();
        Queue requests = (Queue) s_context.lookup("QUEUE3");
        ConnectorClient client = new ConnectorClient();
        try
        {
            // call is used instead of ask because an exception reply is expected here; ask would
            // fail on it.
            ObjectMessage failed = client.call(client.request("getAttribute", new Class[] { ObjectName.class, String.class },
                    new Object[] { new ObjectName("JMXEngineTest:name=none"), "Level" }), requests);
            assertTrue(failed.getBooleanProperty("JMX_EXCEPTION"));
            assertTrue(String.valueOf(failed.getObject()), failed.getObject() instanceof InstanceNotFoundException);

            ObjectName delegate = new ObjectName("JMImplementation:type=MBeanServerDelegate");
            // The reply body is the listener's id. A null filter lets every notification of the
            // delegate through.
            Integer listener = (Integer) client.ask(client.request("addNotificationListener",
                    new Class[] { ObjectName.class, NotificationFilter.class }, new Object[] { delegate, null }), requests);
            // The receiver is created before registration, so the registration notification can be
            // received on it. Its selector keeps it from taking REQUEST messages off the shared
            // queue.
            QueueReceiver notifications = client.m_session.createReceiver(requests, "JMX_MESSAGE_TYPE = 'NOTIFICATION'");
            // Registering under this name triggers the delegate's REGISTRATION_NOTIFICATION that
            // is checked below.
            engine.registerMBean(new Object(), "JMXEngineTest:name=notifying");
            ObjectMessage notification = (ObjectMessage) notifications.receive(5000);
            assertNotNull("no notification", notification);
            assertEquals(client.m_connectionId, notification.getStringProperty("JMX_CONNECTION_ID"));
            assertEquals(listener.intValue(), notification.getIntProperty("JMX_LISTENER_ID"));
            MBeanServerNotification registered = (MBeanServerNotification) notification.getObject();
            assertEquals(MBeanServerNotification.REGISTRATION_NOTIFICATION, registered.getType());
            assertEquals(new ObjectName("JMXEngineTest:name=notifying"), registered.getMBeanName());

            // A successful removal is answered with a null body.
            assertNull(client.ask(client.request("removeNotificationListener", new Class[] { Integer.class },
                    new Object[] { listener }), requests));
            engine.unRegisterMBean("JMXEngineTest:name=notifying");
            // Unregistering would produce a notification. Nothing arriving within 500 ms shows
            // that the listener was removed.
            assertNull(notifications.receive(500));
        }
        finally
        {
            client.close();
        }
    }
}
