/*
 * Starts a server from a deployment rooted in a temporary folder, with durable connections
 * switched on both as a system property and in the client's JNDI environment, then takes the
 * server away under a queue sender. What is sent meanwhile must be written to a client-side store
 * in a directory the test chooses, be listed by a CSP browser opened on that same directory, and
 * reach a receiver on a new connection once the server is started again. The setup saves the
 * property's previous value, and the teardown stops any server still running and restores the
 * property.
 */
package pelvibex.jms.runtime.ptp;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.DeploymentVariant;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pelvibex.jms.csp.CSPManager;
import pelvibex.jms.csp.ICSPBrowser;
import pelvibex.jms.ex.krpc.ExConnectionManagerTest;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pelvibex.jms.ex.krpc.ExConnectionManagerTest.text;

/**
 * C13: client-side persistence. With durable connections allowed by the client and the server,
 * messages sent while the server is down are kept in the client's CSP store (seen by the CSP
 * browser) and sent when the connection is back.
 */
public class QueueConnectionClientPersistenceTest
{
    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so each test starts with
     * an empty server directory and an empty store.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private DeploymentVariant m_deployment;
    private ContainerServer m_server;
    /**
     * Holds what System.setProperty returned in start(), which is null when the property was not
     * set before.
     */
    private String m_oldDurableConnections;

    @Before
    public void start() throws Exception
    {
        m_oldDurableConnections = System.setProperty("ALLOW_DURABLE_CONNECTIONS", "true");
        m_deployment = new DeploymentVariant(null, m_folder.getRoot());
        // Kept in a field because tests shut it down and start a new one; stop() closes whichever
        // instance is current.
        m_server = m_deployment.start();
    }

    @After
    public void stop()
    {
        // Null when a test stopped the server and failed before starting it again.
        if (m_server != null)
            m_server.shutdown();
        m_deployment.restore();
        restoreProperty("ALLOW_DURABLE_CONNECTIONS", m_oldDurableConnections);
    }

    /**
     * Gives the system property back the value it had (null: none).
     */
    static void restoreProperty(String name, String old)
    {
        if (old == null)
            System.clearProperty(name);
        else
            System.setProperty(name, old);
    }

    /**
     * Reads the port from the PELVIBEX_PORT system property, which must be set, or intValue()
     * fails on a null Integer.
     */
    private Hashtable environment(String cspDir)
    {
        Hashtable env = ExConnectionManagerTest.environment(Integer.getInteger("PELVIBEX_PORT").intValue(), "anonymous");
        env.put("AllowDurableConnections", "true");
        env.put("DurableConnectionsBaseDir", cspDir);
        env.put("DurableConnectionReconnectInterval", "200");
        return env;
    }

    /**
     * The elements (the text of a message).
     */
    private static Vector list(Enumeration elements) throws Exception
    {
        Vector list = new Vector();
        while (elements.hasMoreElements())
        {
            Object element = elements.nextElement();
            // Text messages become their text and other elements stay as they are, so
            // String.valueOf on the Vector gives a form like "[stored 1, stored 2]" that the
            // assertions compare.
            list.addElement(element instanceof TextMessage ? ((TextMessage) element).getText() : element);
        }
        return list;
    }

    /**
     * A connection made while the server runs (its client ID names the store) loses the server,
     * keeps two sends in the store, and sends them in order once the server is back.
     */
    @Test
    public void messagesSentWhileTheServerIsDownAreStoredAndSentOnReconnect() throws Exception
    {
        // The store lives inside the per-test folder, so the browser sees only what this test
        // sent.
        String cspDir = new File(m_folder.getRoot(), "csp").getAbsolutePath();
        Context context = new InitialContext(environment(cspDir));
        QueueConnectionFactory factory = (QueueConnectionFactory) context.lookup("QCF");
        Queue queue = (Queue) context.lookup("QUEUE1");
        QueueConnection connection = factory.createQueueConnection("anonymous", "anonymous");
        QueueConnection consumer = null;
        try
        {
            // Set before any session is created, as JMS requires; the assertions show the browser
            // lists it upper-cased, as OFFLINE.
            connection.setClientID("offline");
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSender sender = session.createSender(queue);

            // The sender was created while the server was running, so these sends go through an
            // existing connection that has lost its server.
            m_server.shutdown();
            // Nulling the field keeps stop() from shutting down the same server twice.
            m_server = null;
            sender.send(session.createTextMessage("stored 1"));
            sender.send(session.createTextMessage("stored 2"));

            // Opens the same directory given as DurableConnectionsBaseDir, so it reads what the
            // client connection wrote.
            ICSPBrowser browser = new CSPManager(cspDir).createCSPBrowser();
            assertEquals("[OFFLINE]", String.valueOf(list(browser.getAllConnections())));
            assertEquals("[QUEUE1]", String.valueOf(list(browser.getQueuesForConnection("OFFLINE"))));
            // Both messages are in the store, in the order they were sent.
            assertEquals("[stored 1, stored 2]", String.valueOf(list(browser.browseMessagesOnQueue("QUEUE1", "OFFLINE"))));

            m_server = m_deployment.start();
            consumer = factory.createQueueConnection("anonymous", "anonymous");
            QueueSession receiving = consumer.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver receiver = receiving.createReceiver(queue);
            // Until the connection is started, receive gets no messages.
            consumer.start();
            // The long first wait leaves time for the client to reconnect and forward its stored
            // messages.
            assertEquals("stored 1", text(receiver.receive(10000)));
            assertEquals("stored 2", text(receiver.receive(5000)));
            // A short empty wait shows that each stored message arrived only once.
            assertNull(receiver.receive(300));
        }
        finally
        {
            connection.close();
            // Null when the test failed before the consumer connection was made.
            if (consumer != null)
                consumer.close();
        }
    }

    /**
     * With the server down the factory still gives a connection (without a server part); what it
     * sends is stored until its reconnect thread reaches the server.
     */
    @Test
    public void connectionMadeWhileTheServerIsDownStoresUntilItComes() throws Exception
    {
        String cspDir = new File(m_folder.getRoot(), "csp").getAbsolutePath();
        Context context = new InitialContext(environment(cspDir));
        // Both lookups happen while the server is still running; only the connection is created
        // after it stops.
        QueueConnectionFactory factory = (QueueConnectionFactory) context.lookup("QCF");
        Queue queue = (Queue) context.lookup("QUEUE1");
        m_server.shutdown();
        m_server = null;

        QueueConnection connection = factory.createQueueConnection("anonymous", "anonymous");
        QueueConnection consumer = null;
        try
        {
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSender sender = session.createSender(queue);
            sender.send(session.createTextMessage("offline"));
            // A non-empty store directory shows the send was kept on disk; if the directory did
            // not exist, list() would return null.
            assertTrue(new File(cspDir).list().length > 0);

            m_server = m_deployment.start();
            consumer = factory.createQueueConnection("anonymous", "anonymous");
            QueueSession receiving = consumer.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver receiver = receiving.createReceiver(queue);
            consumer.start();
            assertEquals("offline", text(receiver.receive(10000)));
        }
        finally
        {
            connection.close();
            if (consumer != null)
                consumer.close();
        }
    }
}
