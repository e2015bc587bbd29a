/*
 * Tests the client's HTTP transport against the server of the default deployment, set up with
 * ExConnectionManagerTest's helpers. A relay in front of the server accepts connections on the
 * loopback address and forwards only those whose first byte is 'P', closing the rest; the client's
 * JNDI environment points at the relay's port with TransportProtocol set to HTTP. Each forwarded
 * socket gets two copy threads, one for each direction, and the relay counts the sockets it
 * passes. The send/receive test checks that count at the end, so traffic that skipped the relay or
 * did not open like an HTTP request would fail the test.
 */
package pelvibex.jms.ex.krpc;

import com.pelvibex.container.ContainerServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSSecurityException;
import javax.jms.Message;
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
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * C15: the client's HTTP transport (TransportProtocol=HTTP) against the server of the default
 * deployment, reached through a relay that passes HTTP only (a firewall), so a client that fell
 * back to raw TCP would fail.
 */
public class ExHTTPConnectionTest
{
    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    private static Properties s_saved;
    private static ContainerServer s_server;
    /**
     * Started in startServer after the server is deployed, and closed first in stopServer.
     */
    private static HttpOnlyRelay s_relay;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The server gets its own free port from setProperties; the relay binds another free port.
        s_saved = ExConnectionManagerTest.setProperties(s_folder.getRoot(), "false", "60000");
        s_server = ExConnectionManagerTest.deploy();
        // The relay forwards to the server's port and is already accepting when the constructor
        // returns.
        s_relay = new HttpOnlyRelay(Integer.getInteger("PELVIBEX_PORT").intValue());
    }

    @AfterClass
    public static void stopServer() throws IOException
    {
        // Closing the relay's listening socket makes accept throw, which ends its loop.
        if (s_relay != null)
            s_relay.close();
        if (s_server != null)
            s_server.shutdown();
        ExConnectionManagerTest.restoreProperties(s_saved);
    }

    private static Context context() throws Exception
    {
        Hashtable env = ExConnectionManagerTest.environment(s_relay.getPort(), "anonymous");
        // The other keys come from the shared TCP environment, pointed at the relay instead of the
        // server.
        env.put("TransportProtocol", "HTTP");
        return new InitialContext(env);
    }

    // C15: lookup, send, receive sync and by listener; the listener's message is sent while the
    // receive connection's poll waits (10 s polling interval), which must return it at once
    @Test
    public void sendsAndReceivesOverHttp() throws Exception
    {
        Context context = context();
        QueueConnectionFactory factory = (QueueConnectionFactory) context.lookup("QCF");
        Queue queue = (Queue) context.lookup("QUEUE1");
        QueueConnection producer = factory.createQueueConnection("anonymous", "anonymous");
        QueueConnection consumer = factory.createQueueConnection("anonymous", "anonymous");
        try
        {
            QueueSession sending = producer.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSession receiving = consumer.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            consumer.start();
            QueueSender sender = sending.createSender(queue);
            TextMessage sent = sending.createTextMessage("over http");
            sent.setStringProperty("colour", "red");
            sender.send(sent);

            QueueReceiver receiver = receiving.createReceiver(queue);
            Message received = receiver.receive(5000);
            assertEquals("over http", ((TextMessage) received).getText());
            assertEquals("red", received.getStringProperty("colour"));

            Vector heard = new Vector();
            CountDownLatch latch = new CountDownLatch(1);
            receiver.setMessageListener(ExConnectionManagerTest.listener(heard, latch));
            // The pause lets the listener's poll start waiting before the send; the 5 s latch wait
            // is shorter than the 10 s interval, so a delivery that waits for the interval to end
            // fails.
            Thread.sleep(500);
            sender.send(sending.createTextMessage("to the listener"));
            assertTrue("not delivered before the poll interval ended", latch.await(5, TimeUnit.SECONDS));
            assertEquals("to the listener", ((TextMessage) heard.elementAt(0)).getText());
        }
        finally
        {
            producer.close();
            consumer.close();
        }
        // Checked after both connections are closed; the count covers every socket the relay
        // forwarded in this test class so far.
        assertTrue(s_relay.getPassed() > 0);
    }

    // C15: "HTTP" named as the security protocol is plain http, as when none is named
    @Test
    public void connectsWithHttpNamedAsSecurityProtocol() throws Exception
    {
        Hashtable env = ExConnectionManagerTest.environment(s_relay.getPort(), "anonymous");
        env.put("TransportProtocol", "HTTP");
        // The test passes if the connection opens and closes without an exception.
        env.put(Context.SECURITY_PROTOCOL, "HTTP");
        QueueConnectionFactory factory = (QueueConnectionFactory) new InitialContext(env).lookup("QCF");
        factory.createQueueConnection("anonymous", "anonymous").close();
    }

    // error replies over HTTP carry the server's error code: a bad password is a security error
    @Test
    public void httpErrorReplyCarriesTheErrorCode() throws Exception
    {
        QueueConnectionFactory factory = (QueueConnectionFactory) context().lookup("QCF");
        try
        {
            // The security error must arrive over HTTP as a JMSSecurityException, not as some
            // other JMSException.
            factory.createQueueConnection("anonymous", "wrong").close();
            fail("connected with a bad password");
        }
        catch (JMSSecurityException expected)
        {
        }
    }

    /**
     * Passes to the server only the sockets that open with an HTTP request ("POST"), closing the
     * others.
     */
    static class HttpOnlyRelay extends Thread
    {
        /**
         * Bound to a free port on the loopback address, with a backlog of 50.
         */
        private final ServerSocket m_socket;
        private final int m_target;
        /**
         * volatile so the test thread sees the counts made on the relay threads.
         */
        private volatile int m_passed;

        HttpOnlyRelay(int target) throws IOException
        {
            m_socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            m_target = target;
            setDaemon(true);
            // Starting in the constructor means getPort can be given to clients as soon as the
            // relay exists.
            start();
        }

        int getPort()
        {
            return m_socket.getLocalPort();
        }

        int getPassed()
        {
            return m_passed;
        }

        void close() throws IOException
        {
            m_socket.close();
        }

        public void run()
        {
            try
            {
                // Runs until close makes accept throw; the catch below is the normal way out.
                while (true)
                {
                    final Socket client = m_socket.accept();
                    // Each client gets its own thread, so a long-lived connection does not block
                    // accepting the next one.
                    Thread relay = new Thread()
                    {
                        public void run()
                        {
                            relay(client);
                        }
                    };
                    relay.setDaemon(true);
                    relay.start();
                }
            }
            catch (IOException e)
            {
                // closed
            }
        }

        private void relay(Socket client)
        {
            try
            {
                // a TCP client opens with byte 7
                int first = client.getInputStream().read();
                // End of stream (-1) or any byte other than 'P' closes the client without
                // contacting the server.
                if (first != 'P')
                {
                    client.close();
                    return;
                }
                // The counter goes up only for sockets that pass the check.
                m_passed++;
                final Socket server = new Socket(InetAddress.getLoopbackAddress(), m_target);
                // The byte already read from the client must reach the server first, or the
                // request would arrive missing its first byte.
                server.getOutputStream().write(first);
                final Socket from = client;
                // This thread copies client to server while the current thread copies server to
                // client.
                Thread up = new Thread()
                {
                    public void run()
                    {
                        copy(from, server);
                    }
                };
                up.setDaemon(true);
                up.start();
                // Returns when the server ends its stream; closing both sockets then ends the
                // other copy thread's read.
                copy(server, client);
                server.close();
            }
            catch (IOException e)
            {
            }
            finally
            {
                try
                {
                    client.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        private static void copy(Socket from, Socket to)
        {
            // Copies until read returns -1, then half-closes the target's output so the far end
            // sees end of stream while the other direction goes on.
            byte[] buffer = new byte[8192];
            try
            {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
                to.shutdownOutput();
            }
            catch (IOException e)
            {
            }
        }
    }
}
