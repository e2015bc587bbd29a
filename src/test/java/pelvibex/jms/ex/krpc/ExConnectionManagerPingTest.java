/*
 * Runs one server per class with pinging on and a 1000 ms ping timeout, in a temporary folder,
 * using helpers from ExConnectionManagerTest to set system properties and deploy. Those properties
 * are restored after shutdown. The test leaves a connection idle for longer than its socket
 * timeout, then round-trips a message and expects no exception listener call.
 */
package pelvibex.jms.ex.krpc;

import com.pelvibex.container.ContainerServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pelvibex.jms.runtime.IPelvibexQueueConnection;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * C11 over TCP: a server with pinging on (PING_TIMEOUT_INTERVAL 1 s, so the client pings every
 * half second) answers the client's pings (10001) while the connection is in use.
 */
public class ExConnectionManagerPingTest
{
    /**
     * JUnit creates the folder before the BeforeClass method runs and deletes it after the
     * AfterClass method.
     */
    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    /**
     * The system properties as they were before setProperties, put back in stopServer.
     */
    private static Properties s_saved;
    private static ContainerServer s_server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        s_saved = ExConnectionManagerTest.setProperties(s_folder.getRoot(), "true", "1000");
        s_server = ExConnectionManagerTest.deploy();
    }

    @AfterClass
    public static void stopServer()
    {
        // s_server stays null if deploy threw, so shutdown is skipped but properties are still
        // restored.
        if (s_server != null)
            s_server.shutdown();
        ExConnectionManagerTest.restoreProperties(s_saved);
    }

    @Test
    public void pingsAreAnsweredWhileTheConnectionWorks() throws Exception
    {
        // Integer.getInteger returns null when PELVIBEX_PORT is unset, and intValue then throws.
        Hashtable env = ExConnectionManagerTest.environment(Integer.getInteger("PELVIBEX_PORT").intValue(), "anonymous");
        // an unanswered ping fails after this read timeout instead of the default 240 s
        env.put("SocketTimeout", "2000");
        QueueConnectionFactory factory = (QueueConnectionFactory) new InitialContext(env).lookup("QCF");
        QueueConnection connection = factory.createQueueConnection();
        // Vector is synchronized, because the listener may be called on a connection thread.
        final Vector failures = new Vector();
        connection.setExceptionListener(new ExceptionListener()
        {
            public void onException(JMSException e)
            {
                failures.addElement(e);
            }
        });
        try
        {
            // Checks that the server reported pinging as enabled to this client.
            assertTrue(((IPelvibexQueueConnection) connection).getServerProperties().isPingEnabled());
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            TemporaryQueue queue = session.createTemporaryQueue();
            connection.start();

            // 2.5 s is longer than the 2 s read timeout, so if no ping were answered, a read would
            // time out and the listener would record it.
            Thread.sleep(2500);

            session.createSender(queue).send(session.createTextMessage("still here"));
            assertEquals("still here", ((TextMessage) session.createReceiver(queue).receive(5000)).getText());
            // An empty Vector prints as "[]", and any recorded exceptions appear in the failure
            // message.
            assertEquals("[]", failures.toString());
        }
        finally
        {
            connection.close();
        }
    }
}
