package pelvibex.jms.runtime.common;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.DeploymentVariant;

import pelvibex.jms.ex.krpc.ExConnectionManagerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.InitialContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The exception listener of a unified connection whose sub-connections are created on first use.
 */
public class UnifiedConnectionExceptionTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private DeploymentVariant m_deployment;
    private ContainerServer m_server;

    @Before
    public void start() throws Exception
    {
        m_deployment = new DeploymentVariant(null, m_folder.getRoot());
        m_server = m_deployment.start();
    }

    @After
    public void stop()
    {
        if (m_server != null)
            m_server.shutdown();
        m_deployment.restore();
    }

    /**
     * Only the queue connection was opened, so the I/O error the server stop causes on it has no
     * partner from a topic connection and is reported alone.
     */
    @Test(timeout = 60000)
    public void loneQueueIOErrorReachesListener() throws Exception
    {
        Hashtable env = ExConnectionManagerTest.environment(Integer.getInteger("PELVIBEX_PORT").intValue(), "anonymous");
        env.put("LAZY_THREAD_CREATION", "true");
        ConnectionFactory factory = (ConnectionFactory) new InitialContext(env).lookup("CF");
        Connection connection = factory.createConnection("anonymous", "anonymous");
        final BlockingQueue heard = new LinkedBlockingQueue();
        connection.setExceptionListener(new ExceptionListener()
        {
            public void onException(JMSException e)
            {
                heard.add(e);
            }
        });
        connection.start();
        ((PelvibexConnection) connection).createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

        // the handler runs on the queue connection's receive thread, not on this one
        m_server.shutdown();
        m_server = null;
        JMSException e = (JMSException) heard.poll(20, TimeUnit.SECONDS);
        connection.close();
        assertNotNull("no exception reached the listener", e);
        assertEquals("KERNEL_IO_ERROR", e.getErrorCode());
    }
}
