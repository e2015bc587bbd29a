/*
 * Covers shutting the server down and restarting it from an admin connection, along with closing
 * an admin connection after its server has gone. Each test starts its own server in a fresh
 * temporary folder through DeploymentVariant, and an @After method shuts down whatever is still
 * running and restores the variant. The tests poll with deadlines because the server stops and
 * starts asynchronously after the admin request returns. The restart test checks that a message
 * sent before the restart can still be received afterwards.
 */
package pelvibex.jms.ex.admin;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.DeploymentVariant;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.runtime.PelvibexConnectionProxy;
import pelvibex.jms.runtime.admin.MQAdminConnection;
import pelvibex.jms.runtime.admin.MQAdminService;

import java.lang.reflect.Field;
import java.net.Socket;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.MBeanServerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A2, server lifecycle: an administrator shuts the server down, or restarts it.
 */
public class ExAdminShutdownTest
{
    /**
     * A fresh folder for each test, so each server starts with empty data.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Set by every test before it starts its server; stopServer uses a null here to tell that
     * nothing was started.
     */
    private DeploymentVariant m_variant;
    /**
     * Set back to null by a test that has already stopped the server, so stopServer does not shut
     * it down a second time.
     */
    private ContainerServer m_server;

    @After
    public void stopServer()
    {
        // Shutdown is skipped when the test stopped the server itself.
        if (m_server != null)
            m_server.shutdown();
        if (m_variant != null)
            m_variant.restore();
    }

    @Test
    public void adminShutsTheServerDown() throws Exception
    {
        m_variant = new DeploymentVariant(null, m_folder.getRoot());
        int port = Integer.getInteger("PELVIBEX_PORT").intValue();
        m_server = m_variant.start();

        MQAdminConnection connection = ExAdminTest.connect(port, "admin", "passwd");
        MQAdminService admin = connection.getMQAdminService();
        try
        {
            // No passive HA server runs beside this server, so the request fails with
            // NO_PASSIVE_SERVER rather than doing anything.
            admin.shutDownPassiveHAServer();
            fail("shut down a passive server that is not there");
        }
        catch (PelvibexException e)
        {
            assertEquals("NO_PASSIVE_SERVER", e.getErrorCode());
        }
        admin.shutdownServer();

        // The shutdown finishes after shutdownServer returns, so the test polls every 50 ms for at
        // most 5000 ms until the host's MBean server is no longer registered with
        // MBeanServerFactory.
        long end = System.currentTimeMillis() + 5000;
        while (MBeanServerFactory.findMBeanServer(null).contains(m_server.getMBeanServer()) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        // Checked again after the loop because the loop also ends when the deadline passes.
        assertFalse("the host is still up", MBeanServerFactory.findMBeanServer(null).contains(m_server.getMBeanServer()));
        try
        {
            // A plain TCP connect to the listener port must now fail with an IOException; any
            // successful connection fails the test.
            new Socket("localhost", port).close();
            fail("the listener still accepts clients");
        }
        catch (java.io.IOException expected)
        {
        }
    }

    /**
     * The server is gone when the admin connection is closed: the close request fails, and the
     * connection and its link are closed all the same.
     */
    @Test
    public void closeWithoutServerReleasesTheLink() throws Exception
    {
        m_variant = new DeploymentVariant(null, m_folder.getRoot());
        int port = Integer.getInteger("PELVIBEX_PORT").intValue();
        m_server = m_variant.start();
        MQAdminConnection connection = ExAdminTest.connect(port, "admin", "passwd");
        // The server is stopped directly, not through the admin connection, so the connection's
        // link is still open when close is called.
        m_server.shutdown();
        // Cleared so that stopServer does not shut the server down again.
        m_server = null;
        try
        {
            // The close request needs the server, so it fails with a PelvibexException.
            connection.close();
            fail("closed without a server");
        }
        catch (PelvibexException expected)
        {
        }
        // The connection and its link are checked through the private fields proxy and
        // m_bIsClosed, which are reached by reflection; the assertion texts are only what is
        // reported on failure.
        Field proxy = MQAdminConnection.class.getDeclaredField("proxy");
        proxy.setAccessible(true);
        assertTrue("the link stays open", ((PelvibexConnectionProxy) proxy.get(connection)).getPingConnection().isClosed());
        Field closed = MQAdminConnection.class.getDeclaredField("m_bIsClosed");
        closed.setAccessible(true);
        assertTrue("the connection stays open", closed.getBoolean(connection));
    }

    @Test
    public void adminRestartsTheServer() throws Exception
    {
        m_variant = new DeploymentVariant(null, m_folder.getRoot());
        int port = Integer.getInteger("PELVIBEX_PORT").intValue();
        m_server = m_variant.start();

        MQAdminConnection connection = ExAdminTest.connect(port, "admin", "passwd");
        QueueMetaData md = new QueueMetaData();
        md.setName("RESTARTQ");
        connection.getMQAdminService().createQueue(md);
        Queue queue = (Queue) ExAdminTest.context(port).lookup("RESTARTQ");
        QueueConnection before = ((QueueConnectionFactory) ExAdminTest.context(port).lookup("QCF")).createQueueConnection("anonymous", "anonymous");
        QueueSession session = before.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        // send with no delivery mode given uses the JMS default, PERSISTENT, which is what lets
        // the message outlast the restart.
        session.createSender(queue).send(session.createTextMessage("kept"));
        connection.getMQAdminService().restartServer();

        // the components stop: the connected client loses its connection
        boolean lost = false;
        long end = System.currentTimeMillis() + 5000;
        while (!lost && System.currentTimeMillis() < end)
        {
            try
            {
                before.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                Thread.sleep(50);
            }
            catch (JMSException e)
            {
                lost = true;
            }
        }
        assertTrue("the server was not restarted", lost);

        // they start again: a new client gets the persistent message
        QueueConnection after = null;
        // The components may take a while to start again, so lookup and connect are retried every
        // 100 ms for up to 10000 ms; after that the last failure is rethrown.
        end = System.currentTimeMillis() + 10000;
        while (after == null)
        {
            try
            {
                after = ((QueueConnectionFactory) ExAdminTest.context(port).lookup("QCF")).createQueueConnection("anonymous", "anonymous");
            }
            catch (Exception e)
            {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(100);
            }
        }
        try
        {
            // A JMS connection delivers nothing to receivers until start is called.
            after.start();
            session = after.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // Waits up to 5000 ms for the message sent before the restart.
            TextMessage message = (TextMessage) session.createReceiver((Queue) ExAdminTest.context(port).lookup("RESTARTQ")).receive(5000);
            assertEquals("kept", message.getText());
        }
        finally
        {
            // Closed in finally so a failed assertion does not leave a client connection open when
            // stopServer shuts the server down.
            after.close();
        }
    }
}
