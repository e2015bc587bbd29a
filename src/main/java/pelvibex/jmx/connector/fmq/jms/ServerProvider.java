/*
 * Builds JMX connector servers that run over JMS queues. The returned server takes its
 * JMSServerConnection from the environment when it is constructed. start opens that connection on
 * the queue names and server id read from the environment, and stop closes it. A flag under the
 * server's lock makes repeated start or stop calls do nothing.
 */
package pelvibex.jmx.connector.fmq.jms;

import pelvibex.jmx.connector.impl.jms.server.JMSServerConnection;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;

/**
 * Makes JMX connector servers whose transport is JMS queues. The environment holds the
 * JMSServerConnection under "jmx.remote.message.connection.server", the queue names under
 * "JMX_CONNECT_QUEUE_CONST", "JMX_REQUEST_QUEUE_CONST" and "JMX_NOTIFICATION_QUEUE_CONST", and
 * optionally the server id under "JMX_CONNECTOR_SERVER_ID".
 */
public class ServerProvider
{
    public ServerProvider()
    {
    }

    public JMXConnectorServer newJMXConnectorServer(Map environment, MBeanServer mbeanServer)
    {
        return new JMSConnectorServer(environment, mbeanServer);
    }

    private static class JMSConnectorServer extends JMXConnectorServer
    {
        private final Map m_environment;
        private final JMSServerConnection m_connection;
        private boolean m_active = false;

        JMSConnectorServer(Map environment, MBeanServer mbeanServer)
        {
            super(mbeanServer);
            m_environment = environment;
            m_connection = (JMSServerConnection) environment.get("jmx.remote.message.connection.server");
        }

        public synchronized void start() throws IOException
        {
            // m_active is set only after open returns, so a start that threw can be called again.
            if (m_active)
                return;
            try
            {
                m_connection.open(getMBeanServer(), (String) m_environment.get("JMX_CONNECT_QUEUE_CONST"),
                        (String) m_environment.get("JMX_REQUEST_QUEUE_CONST"),
                        (String) m_environment.get("JMX_NOTIFICATION_QUEUE_CONST"),
                        (String) m_environment.get("JMX_CONNECTOR_SERVER_ID"));
            }
            catch (JMSException e)
            {
                // start may throw only IOException, so the JMSException is wrapped and kept as the
                // cause.
                throw new IOException("Unable to start the JMS connector server: " + e.getMessage(), e);
            }
            m_active = true;
        }

        public synchronized void stop() throws IOException
        {
            if (!m_active)
                return;
            // The flag is cleared before closing, so after a close that throws, the server still
            // reports inactive and a second stop returns at once.
            m_active = false;
            try
            {
                m_connection.close();
            }
            catch (JMSException e)
            {
                throw new IOException("Unable to stop the JMS connector server: " + e.getMessage(), e);
            }
        }

        public synchronized boolean isActive()
        {
            return m_active;
        }

        /** service:jmx:jms:///connectQueue */
        public JMXServiceURL getAddress()
        {
            try
            {
                // The path is "/" followed by the connect queue name; if the URL cannot be formed,
                // null is returned instead of an exception.
                return new JMXServiceURL("jms", null, 0, "/" + m_environment.get("JMX_CONNECT_QUEUE_CONST"));
            }
            catch (MalformedURLException e)
            {
                return null;
            }
        }

        /** The string entries of the environment. */
        public Map getAttributes()
        {
            Map attributes = new HashMap();
            for (Iterator it = m_environment.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry) it.next();
                // Values that are not strings, such as the JMSServerConnection object itself, are
                // left out of the returned map.
                if (entry.getValue() instanceof String)
                    attributes.put(entry.getKey(), entry.getValue());
            }
            return attributes;
        }
    }
}
