/*
 * Before each test a fresh server is started, an in-VM queue connection is opened through
 * InVMClientTest.lpcContext, and one non-transacted, auto-acknowledge session is created on it.
 * The tests use that shared session to provoke each error path and check the exception type or its
 * error code. unboundQueue makes destinations the server never bound. closedByTheServer stops the
 * point-to-point service through the server's object registry and then inspects the connection's
 * listener and the session's state.
 */
package pelvibex.jms.ex.ptp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.naming.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.DeploymentVariant;

import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.runtime.ptp.PelvibexQueue;

/**
 * The server's answers to the error paths an in-VM client checks: an unknown queue (never bound,
 * or a deleted temporary queue), a bad selector, and the objects of a connection the server has
 * closed.
 */
public class ServerErrorPathsTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private DeploymentVariant m_deployment;
    private ContainerServer m_server;
    private QueueConnection m_connection;
    private QueueSession m_session;

    @Before
    public void connect() throws Exception
    {
        m_deployment = new DeploymentVariant(null, m_tmp.getRoot());
        m_server = m_deployment.start();
        Context ctx = InVMClientTest.lpcContext();
        m_connection = ((QueueConnectionFactory) ctx.lookup("QCF")).createQueueConnection();
        m_session = m_connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @After
    public void stopServer()
    {
        m_server.shutdown();
        m_deployment.restore();
    }

    /**
     * The queue is built directly from QueueMetaData carrying only a name, not looked up through
     * JNDI. With the name "NOSUCH" the server has no such destination to match it against.
     */
    private static Queue unboundQueue(String name)
    {
        QueueMetaData md = new QueueMetaData();
        md.setName(name);
        return new PelvibexQueue(md);
    }

    @Test(timeout = 20000)
    public void unknownQueue() throws Exception
    {
        try
        {
            // Lookup by name: an unknown name is reported through the JMSException's error code,
            // which is what the catch checks.
            m_session.createQueue("NOSUCH");
            fail("createQueue of an unknown queue");
        }
        catch (JMSException e)
        {
            assertEquals("ADMINISTERED_OBJECT_DOESNOT_EXISTS", e.getErrorCode());
        }
        try
        {
            m_session.createReceiver(unboundQueue("NOSUCH"));
            fail("receiver on an unknown queue");
        }
        catch (InvalidDestinationException e)
        {
        }
        try
        {
            m_session.createSender(unboundQueue("NOSUCH"));
            fail("sender on an unknown queue");
        }
        catch (InvalidDestinationException e)
        {
        }
        // A sender with a null destination names its destination on each send, so the unknown
        // queue is only checked at send time.
        QueueSender anySender = m_session.createSender(null);
        try
        {
            anySender.send(unboundQueue("NOSUCH"), m_session.createTextMessage("x"));
            fail("send to an unknown queue");
        }
        catch (InvalidDestinationException e)
        {
        }
        // The temporary queue is first used by a receiver that is then closed, and only then
        // deleted. The same object must be refused afterwards.
        TemporaryQueue temporary = m_session.createTemporaryQueue();
        m_session.createReceiver(temporary).close();
        temporary.delete();
        try
        {
            m_session.createReceiver(temporary);
            fail("receiver on a deleted temporary queue");
        }
        catch (InvalidDestinationException e)
        {
        }
    }

    @Test(timeout = 20000)
    public void badSelector() throws Exception
    {
        // QUEUE1 exists, so the failures below can only come from the selector. "color =" lacks
        // its right-hand operand.
        Queue queue = m_session.createQueue("QUEUE1");
        try
        {
            m_session.createReceiver(queue, "color =");
            fail("receiver with a bad selector");
        }
        catch (InvalidSelectorException e)
        {
        }
        try
        {
            // Browsers are held to the same selector check as receivers.
            m_session.createBrowser(queue, "color =");
            fail("browser with a bad selector");
        }
        catch (InvalidSelectorException e)
        {
        }
    }

    @Test(timeout = 20000)
    public void closedByTheServer() throws Exception
    {
        // A one-element array lets the anonymous listener, which can only capture final locals,
        // hand the exception back to the test.
        final JMSException[] heard = new JMSException[1];
        m_connection.setExceptionListener(new ExceptionListener()
        {
            public void onException(JMSException e)
            {
                heard[0] = e;
            }
        });
        // The queue is created before the service stops, so createSender later fails on the closed
        // session and not on the lookup.
        Queue queue = m_session.createQueue("QUEUE1");
        ((ExPTPServiceManager) m_server.getObject("Pelvibex.FMQ:ServiceType=PtPManager")).stopService();
        // This is asserted with no wait, so the listener must already have been called by the time
        // stopService returned.
        assertNotNull(heard[0]);
        assertEquals("SERVER_SHUTDOWN", heard[0].getErrorCode());
        try
        {
            m_session.createSender(queue);
            fail("sender on a session the server closed");
        }
        catch (JMSException e)
        {
            // The server's close reaches the session too, which then answers with SESSION_CLOSED.
            assertEquals("SESSION_CLOSED", e.getErrorCode());
        }
    }
}
