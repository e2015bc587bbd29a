/*
 * Checks that a client queue connection with ENABLE_CLIENT_LOGGER on forwards records of a
 * category listed in LOG_CATEGORIES to the server, where they come out on the logger
 * Pelvibex.FMQ.ClientLog. Before each test, start saves and sets both properties, attaches a
 * handler that queues every record to that logger, and starts the deployment. After each test,
 * stop detaches the handler, shuts the server down and restores the properties. The server's
 * logger is read directly from this JVM's LogManager.
 */
package pelvibex.jms.runtime.log2;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.DeploymentVariant;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * C19: with ENABLE_CLIENT_LOGGER on, a queue connection puts a handler on each category of
 * LOG_CATEGORIES that publishes the records to the server (5116, 16001), where they reach the
 * server's client log (logger Pelvibex.FMQ.ClientLog).
 */
public class RemoteLoggingTest
{
    private static final String CATEGORY = "pelvibex.test.c19";
    private static final String[] PROPERTIES = { "ENABLE_CLIENT_LOGGER", "LOG_CATEGORIES" };

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private DeploymentVariant m_deployment;
    private ContainerServer m_server;
    private Properties m_saved = new Properties();
    /** The server's client log, held so that the handler below stays on it. */
    private final Logger m_serverLogger = Logger.getLogger("Pelvibex.FMQ.ClientLog");
    /**
     * The queue is unbounded and thread-safe, so records published from other threads wait here
     * until the test polls for them.
     */
    private final BlockingQueue m_serverLog = new LinkedBlockingQueue();
    private final Handler m_serverHandler = new Handler()
    {
        public void publish(LogRecord record)
        {
            m_serverLog.add(record);
        }

        public void flush()
        {
        }

        public void close()
        {
        }
    };

    @Before
    public void start() throws Exception
    {
        for (int i = 0; i < PROPERTIES.length; i++)
        {
            if (System.getProperty(PROPERTIES[i]) != null)
                m_saved.setProperty(PROPERTIES[i], System.getProperty(PROPERTIES[i]));
        }
        System.setProperty("ENABLE_CLIENT_LOGGER", "true");
        System.setProperty("LOG_CATEGORIES", CATEGORY);
        // The handler is attached before the server starts, so no record forwarded at startup is
        // missed.
        m_serverLogger.addHandler(m_serverHandler);
        m_deployment = new DeploymentVariant(null, m_folder.getRoot());
        m_server = m_deployment.start();
    }

    @After
    public void stop()
    {
        // The handler is detached first, so records logged during shutdown are not queued.
        m_serverLogger.removeHandler(m_serverHandler);
        if (m_server != null)
            m_server.shutdown();
        m_deployment.restore();
        for (int i = 0; i < PROPERTIES.length; i++)
        {
            if (m_saved.getProperty(PROPERTIES[i]) == null)
                System.clearProperty(PROPERTIES[i]);
            else
                System.setProperty(PROPERTIES[i], m_saved.getProperty(PROPERTIES[i]));
        }
    }

    @Test
    public void clientLogRecordReachesTheServerLog() throws Exception
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "pelvibex.jms.rtl.PelvibexInitialContextFactory");
        env.put(Context.PROVIDER_URL, "http://localhost:" + System.getProperty("PELVIBEX_PORT"));
        env.put(Context.SECURITY_PRINCIPAL, "anonymous");
        env.put(Context.SECURITY_CREDENTIALS, "anonymous");
        QueueConnectionFactory factory = (QueueConnectionFactory) new InitialContext(env).lookup("QCF");
        QueueConnection connection = factory.createQueueConnection("anonymous", "anonymous");
        try
        {
            // the first use of the connection sets up the handlers
            connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // the application holds no reference to the category's logger until it logs
            System.gc();
            // This record is dropped, so the first record polled has to be the WARNING that
            // follows.
            Logger.getLogger(CATEGORY).fine("below the category's level (INFO)");
            // The server side is checked for the text with "D" in place of {0}, so the parameter
            // must be applied to the message by the time the record reaches the server log.
            Logger.getLogger(CATEGORY).log(Level.WARNING, "disk {0} is full", "D");

            // Waits up to five seconds for the forwarded record.
            LogRecord record = (LogRecord) m_serverLog.poll(5, TimeUnit.SECONDS);
            assertNotNull("nothing reached the server log", record);
            assertEquals(CATEGORY, record.getLoggerName());
            assertEquals(Level.WARNING, record.getLevel());
            assertTrue(record.getMessage(), record.getMessage().indexOf("disk D is full") >= 0);
        }
        finally
        {
            connection.close();
        }
        // closing the connection takes its handlers off the categories
        Logger.getLogger(CATEGORY).warning("after close");
        // A null after 300 ms means no record reached the server log once the connection was
        // closed.
        assertNull(m_serverLog.poll(300, TimeUnit.MILLISECONDS));
    }
}
