package pelvibex.jms.runtime.ptp;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.DeploymentVariant;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pelvibex.jms.ex.krpc.ExConnectionManagerTest;
import pelvibex.jms.runtime.FMQAdvisoryMessage;
import pelvibex.jms.runtime.FMQAdvisoryMessageListener;
import pelvibex.jms.runtime.FMQConnectionState;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pelvibex.jms.ex.krpc.ExConnectionManagerTest.text;

/**
 * C12: automatic reconnect (EnableAutoRevalidation, allowed by the server) and failover to a
 * backup URL (BackupConnectURLs). The same connection, session, sender and listener keep working
 * after the server they were made on has gone.
 */
public class QueueConnectionRevalidationTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private DeploymentVariant m_deployment;
    private ContainerServer m_server;
    private String m_oldAutoRevalidation;

    @Before
    public void start() throws Exception
    {
        m_oldAutoRevalidation = System.setProperty("ENABLE_AUTO_REVALIDATION", "true");
        m_deployment = new DeploymentVariant(null, m_folder.getRoot());
        m_server = m_deployment.start();
    }

    @After
    public void stop()
    {
        if (m_server != null)
            m_server.shutdown();
        m_deployment.restore();
        QueueConnectionClientPersistenceTest.restoreProperty("ENABLE_AUTO_REVALIDATION", m_oldAutoRevalidation);
    }

    private static Hashtable environment(int port)
    {
        Hashtable env = ExConnectionManagerTest.environment(port, "anonymous");
        env.put("EnableAutoRevalidation", "true");
        env.put("DurableConnectionReconnectInterval", "200");
        // sends wait for the reconnect instead of failing (RTLConstants.BLOCK)
        env.put("PublishBehaviourInAutoRevalidation", "2");
        return env;
    }

    private static int port()
    {
        return Integer.getInteger("PELVIBEX_PORT").intValue();
    }

    /**
     * Sends and receives through the connection, stops the server and starts one again on the
     * port given; the connection must report revalidating, carry messages both ways again, report
     * active and be connected to that port.
     */
    private void survive(Hashtable env, int restartPort) throws Exception
    {
        Context context = new InitialContext(env);
        QueueConnectionFactory factory = (QueueConnectionFactory) context.lookup("QCF");
        Queue queue = (Queue) context.lookup("QUEUE1");
        PelvibexQueueConnection connection = (PelvibexQueueConnection) factory.createQueueConnection("anonymous", "anonymous");
        try
        {
            final BlockingQueue states = new LinkedBlockingQueue();
            connection.setAdvisoryMessageListener(new FMQAdvisoryMessageListener()
            {
                public void onAdvisoryMessage(FMQAdvisoryMessage message)
                {
                    if (message instanceof FMQConnectionState)
                        states.add(new Integer(((FMQConnectionState) message).getState()));
                }
            });
            // acknowledged by the test, so nothing is left unacknowledged when the server stops
            QueueSession session = connection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
            QueueSender sender = session.createSender(queue);
            QueueReceiver receiver = session.createReceiver(queue);
            final BlockingQueue received = new LinkedBlockingQueue();
            receiver.setMessageListener(new MessageListener()
            {
                public void onMessage(Message message)
                {
                    received.add(message);
                }
            });
            connection.start();
            sender.send(session.createTextMessage("before"));
            Message before = (Message) received.poll(5, TimeUnit.SECONDS);
            assertEquals("before", text(before));
            before.acknowledge();

            m_server.shutdown();
            m_server = null;
            await(states, FMQConnectionState.CONNECTION_REVALIDATING);
            System.setProperty("PELVIBEX_PORT", String.valueOf(restartPort));
            m_server = m_deployment.start();
            // blocks while the connection is still revalidating
            sender.send(session.createTextMessage("after"));
            assertEquals("after", text((Message) received.poll(5, TimeUnit.SECONDS)));
            await(states, FMQConnectionState.CONNECTION_ACTIVE);
            assertTrue(connection.getCurrentConnectURL(), connection.getCurrentConnectURL().endsWith(":" + restartPort));
        }
        finally
        {
            connection.close();
        }
    }

    /**
     * Waits (up to 10 s) for the connection to report the state; the states passed on the way
     * (e.g. disconnected) are skipped.
     */
    private static void await(BlockingQueue states, int state) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        Object seen;
        do
        {
            seen = states.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertNotNull("no connection state " + state, seen);
        }
        while (((Integer) seen).intValue() != state);
    }

    @Test
    public void connectionSurvivesServerRestart() throws Exception
    {
        survive(environment(port()), port());
    }

    @Test
    public void connectionMovesToBackupServer() throws Exception
    {
        ServerSocket free = new ServerSocket(0);
        int backup = free.getLocalPort();
        free.close();
        Hashtable env = environment(port());
        env.put("BackupConnectURLs", "http://localhost:" + backup);
        survive(env, backup);
    }
}
