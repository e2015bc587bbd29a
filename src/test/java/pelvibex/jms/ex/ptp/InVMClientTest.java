/*
 * Each test gets a fresh server of the default deployment in its own temporary folder, started
 * before the test and shut down and restored after it. lpcContext builds the in-VM JNDI context,
 * and the other in-VM tests also use it to look up factories and destinations. sendAndReceiveInVM
 * sends one persistent and one non-persistent text message to QUEUE1 and reads both back on the
 * same session.
 */
package pelvibex.jms.ex.ptp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import javax.jms.DeliveryMode;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.DeploymentVariant;

/**
 * C21, in-VM (LPC) clients: with TransportProtocol=LPC the JNDI context, the connection factory
 * and everything made from it are the server's own objects (util.LPCUtil), no socket between; a
 * message sent in-VM is received in-VM.
 */
public class InVMClientTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private DeploymentVariant m_deployment;
    private ContainerServer m_server;

    /**
     * This runs before every test, so each test sees a new server with its own stores under a new
     * temporary folder.
     */
    @Before
    public void startServer() throws Exception
    {
        m_deployment = new DeploymentVariant(null, m_tmp.getRoot());
        m_server = m_deployment.start();
    }

    @After
    public void stopServer()
    {
        // The server is shut down before the deployment variant's restore is called.
        m_server.shutdown();
        m_deployment.restore();
    }

    /**
     * The in-VM client's JNDI context (TransportProtocol=LPC).
     */
    public static Context lpcContext() throws Exception
    {
        // A raw Hashtable is used because InitialContext takes one. Unlike the TCP environment
        // there is no port or user here; TransportProtocol=LPC alone selects the in-VM path.
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "pelvibex.jms.rtl.PelvibexInitialContextFactory");
        env.put("TransportProtocol", "LPC");
        return new InitialContext(env);
    }

    @Test(timeout = 20000)
    public void sendAndReceiveInVM() throws Exception
    {
        Context ctx = lpcContext();
        QueueConnectionFactory factory = (QueueConnectionFactory) ctx.lookup("QCF");
        Queue queue = (Queue) ctx.lookup("QUEUE1");
        QueueConnection connection = factory.createQueueConnection();
        try
        {
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSender sender = session.createSender(queue);
            // JMS senders default to persistent delivery, so the first message is persistent.
            // setDeliveryMode affects only the sends that follow it.
            sender.send(session.createTextMessage("persistent"));
            sender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            sender.send(session.createTextMessage("non-persistent"));

            QueueReceiver receiver = session.createReceiver(queue);
            // Nothing is delivered to a receiver until the connection is started; the two messages
            // sent earlier wait in QUEUE1.
            connection.start();
            TextMessage first = (TextMessage) receiver.receive(5000);
            TextMessage second = (TextMessage) receiver.receive(5000);
            String texts = first.getText() + "," + second.getText();
            // Either arrival order passes, since only the two texts are checked.
            assertEquals(true, texts.equals("persistent,non-persistent") || texts.equals("non-persistent,persistent"));
            assertEquals("QUEUE1", ((Queue) first.getJMSDestination()).getQueueName());
            // A null here shows that exactly two messages were queued, with no copy of either.
            assertNull(receiver.receiveNoWait());
        }
        finally
        {
            // Closing in finally releases the connection even when an assertion fails.
            connection.close();
        }
    }
}
