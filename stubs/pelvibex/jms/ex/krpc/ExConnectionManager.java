// Stands in for the MQ server's ("kernel's") TCP client listener, which this project does not hold:
// it accepts the clients' sockets and answers their KRPC requests through the server's own objects.
package pelvibex.jms.ex.krpc;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.nm.IInitialContext;
import pelvibex.jms.services.ptp.IQueueConnectionFactory;
import pelvibex.jms.util.LPCUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * TCP listener deployed by the host. Each accepted socket gets an ExSocketChannel thread that does
 * the handshake and serves the requests read from it. The server objects are found the way the
 * in-VM client finds them (LPCUtil): the PTP manager and the naming manager registered in the
 * JVM's MBean server.
 */
public class ExConnectionManager
{
    private int m_port = IPelvibexConstants.DEFAULT_PORT;
    private ServerSocket m_serverSocket;
    private Thread m_acceptThread;
    private volatile boolean m_running;
    /** HTTP clients are served on the port too (ExHTTPConnection); default true. */
    private boolean m_httpEnabled = true;
    /** TLS on the port, with the key of m_sslKeyStore (ExSSLServerSockets); default false. */
    private boolean m_sslEnabled;
    private String m_sslKeyStore;
    private String m_sslKeyStorePassword;

    /** Open sockets, closed on stop. */
    private final Vector m_channels = new Vector();
    /** Connection token -> ExClientConnection. */
    private final Hashtable m_connections = new Hashtable();

    private int m_lastToken;
    private long m_lastConnectionId = System.currentTimeMillis();

    public void setPort(int port)
    {
        m_port = port;
    }

    public void setHttpEnabled(boolean enabled)
    {
        m_httpEnabled = enabled;
    }

    boolean isHttpEnabled()
    {
        return m_httpEnabled;
    }

    public void setSSLEnabled(boolean enabled)
    {
        m_sslEnabled = enabled;
    }

    public void setSSLKeyStore(String path)
    {
        m_sslKeyStore = path;
    }

    public void setSSLKeyStorePassword(String password)
    {
        m_sslKeyStorePassword = password;
    }

    /**
     * Opens the server socket and starts accepting clients.
     */
    public synchronized void start() throws IOException
    {
        if (m_running)
            return;
        m_serverSocket = m_sslEnabled ? ExSSLServerSockets.createServerSocket(m_sslKeyStore, m_sslKeyStorePassword)
                : new ServerSocket();
        // a restarted server takes its port back at once
        m_serverSocket.setReuseAddress(true);
        m_serverSocket.bind(new InetSocketAddress(m_port));
        m_running = true;
        m_acceptThread = new Thread("PelvibexMQ Connection Listener " + m_port)
        {
            public void run()
            {
                acceptClients();
            }
        };
        m_acceptThread.setDaemon(true);
        m_acceptThread.start();
    }

    /**
     * Stops accepting, closes every client socket and the server connections behind them.
     */
    public synchronized void stop()
    {
        if (!m_running)
            return;
        m_running = false;
        try
        {
            m_serverSocket.close();
        }
        catch (IOException e)
        {
        }
        Vector channels = (Vector) m_channels.clone();
        for (Enumeration e = channels.elements(); e.hasMoreElements();)
            ((ExSocketChannel) e.nextElement()).close();
        Vector connections = new Vector(m_connections.values());
        for (Enumeration e = connections.elements(); e.hasMoreElements();)
        {
            try
            {
                ((ExClientConnection) e.nextElement()).close();
            }
            catch (PelvibexException ex)
            {
            }
        }
    }

    private void acceptClients()
    {
        while (m_running)
        {
            try
            {
                Socket socket = m_serverSocket.accept();
                ExSocketChannel channel = new ExSocketChannel(this, socket);
                m_channels.addElement(channel);
                channel.start();
            }
            catch (IOException e)
            {
                // closed by stop, or a failed accept: go on while running
            }
        }
    }

    void channelClosed(ExSocketChannel channel)
    {
        m_channels.removeElement(channel);
    }

    synchronized int nextToken()
    {
        return ++m_lastToken;
    }

    synchronized long nextConnectionId()
    {
        return ++m_lastConnectionId;
    }

    void addConnection(ExClientConnection connection)
    {
        m_connections.put(new Integer(connection.getToken()), connection);
    }

    void removeConnection(ExClientConnection connection)
    {
        m_connections.remove(new Integer(connection.getToken()));
    }

    /**
     * The open connections, as a copy.
     */
    ExClientConnection[] getConnections()
    {
        return (ExClientConnection[]) m_connections.values().toArray(new ExClientConnection[0]);
    }

    ExClientConnection getConnection(int token) throws PelvibexException
    {
        ExClientConnection connection = (ExClientConnection) m_connections.get(new Integer(token));
        if (connection == null)
            throw new UnsuccessfulOperationException(ExConnectionManager.class, "INVALID_CONNECTION_TOKEN",
                    "No_connection_for_token_:_", new Integer(token));
        return connection;
    }

    /**
     * The queue connection factory of the PTP service manager ("PtPManager").
     */
    IQueueConnectionFactory getQueueConnectionFactory(String factoryName) throws PelvibexException
    {
        IQueueConnectionFactory factory = LPCUtil.getQueueConnectionFactory(factoryName, new Hashtable());
        if (factory == null)
            throw new UnsuccessfulOperationException(ExConnectionManager.class, "PTP_SERVICE_NOT_DEPLOYED",
                    "No_queue_connection_factory_for_:_", factoryName);
        return factory;
    }

    /**
     * The naming context of the naming service manager ("ExNamingManager") for remote clients:
     * getInitialContext(false), as the no-argument one marks factories for in-VM use.
     */
    IInitialContext getInitialContext() throws PelvibexException
    {
        try
        {
            Object namingManager = LPCUtil.lookupFromComponentRegistry("ExNamingManager");
            Method method = namingManager.getClass().getMethod("getInitialContext", new Class[] {Boolean.TYPE});
            return (IInitialContext) method.invoke(namingManager, new Object[] {Boolean.FALSE});
        }
        catch (PelvibexException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new PelvibexException("EX_NAMING_MANAGER_NOT_DEPLOYED", e);
        }
    }
}
