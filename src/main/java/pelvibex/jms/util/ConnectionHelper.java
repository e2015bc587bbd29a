package pelvibex.jms.util;

import pelvibex.jms.common.ResourceExhaustedException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens and closes sockets and JDBC connections within a time limit. JDBC calls have no timeout
 * of their own, so they run on a helper thread that the caller waits for.
 */
public class ConnectionHelper
{
    private ConnectionHelper()
    {
    }

    /**
     * Connects a socket to host:port, waiting at most timeout ms (0 waits without limit).
     */
    public static Socket openSocket(String host, int port, int timeout) throws IOException
    {
        Socket socket = new Socket();
        try
        {
            socket.connect(new InetSocketAddress(host, port), timeout);
        }
        catch (IOException e)
        {
            try
            {
                socket.close();
            }
            catch (IOException ignore)
            {
            }
            throw e;
        }
        return socket;
    }

    /**
     * Closes the socket, ignoring failures. Without SO_LINGER a close does not block, so the
     * timeout needs no handling here.
     */
    public static void closeSocket(Socket socket, int timeout)
    {
        if (socket == null)
            return;
        try
        {
            socket.close();
        }
        catch (IOException ignore)
        {
        }
    }

    /**
     * Opens a JDBC connection with DriverManager, waiting at most timeout ms (0 or less waits
     * without limit). Throws ResourceExhaustedException if no connection came in time; a
     * connection that arrives later is closed.
     */
    public static Connection openConnection(String url, String user, String password, int timeout)
            throws SQLException, ResourceExhaustedException
    {
        final String dbUrl = url;
        final String dbUser = user;
        final String dbPassword = password;
        JdbcTask task = new JdbcTask()
        {
            Object call() throws SQLException
            {
                return DriverManager.getConnection(dbUrl, dbUser, dbPassword);
            }

            void discard(Object result)
            {
                try
                {
                    ((Connection) result).close();
                }
                catch (SQLException ignore)
                {
                }
            }
        };
        if (!task.runWithin(timeout))
            throw new ResourceExhaustedException("DB_CONNECTION_TIMEOUT",
                    "Could not open a database connection to " + url + " within " + timeout + " ms");
        return (Connection) task.getResult();
    }

    /**
     * Closes the JDBC connection, waiting at most timeout ms (0 or less waits without limit).
     * Returns true if it closed in time, false if the close was still running.
     */
    public static boolean closeConnection(Connection connection, int timeout)
            throws SQLException, ResourceExhaustedException
    {
        if (connection == null)
            return true;
        final Connection con = connection;
        JdbcTask task = new JdbcTask()
        {
            Object call() throws SQLException
            {
                con.close();
                return Boolean.TRUE;
            }

            void discard(Object result)
            {
            }
        };
        if (!task.runWithin(timeout))
            return false;
        task.getResult();
        return true;
    }

    /**
     * One JDBC call on a daemon thread, with its result or SQLException handed back.
     */
    private abstract static class JdbcTask implements Runnable
    {
        private Object m_result;
        private SQLException m_sqlException;
        private RuntimeException m_runtimeException;
        private boolean m_done;
        private boolean m_abandoned;

        abstract Object call() throws SQLException;

        /** Cleans up a result that came after the caller stopped waiting. */
        abstract void discard(Object result);

        public void run()
        {
            Object result = null;
            SQLException sqlException = null;
            RuntimeException runtimeException = null;
            try
            {
                result = call();
            }
            catch (SQLException e)
            {
                sqlException = e;
            }
            catch (RuntimeException e)
            {
                runtimeException = e;
            }
            boolean abandoned;
            synchronized (this)
            {
                m_result = result;
                m_sqlException = sqlException;
                m_runtimeException = runtimeException;
                m_done = true;
                abandoned = m_abandoned;
                notifyAll();
            }
            if (abandoned && result != null)
                discard(result);
        }

        /** Runs the call; true if it finished within timeout ms. */
        synchronized boolean runWithin(int timeout)
        {
            Thread thread = new Thread(this, "PelvibexMQ JDBC Helper");
            thread.setDaemon(true);
            thread.start();
            long deadline = System.currentTimeMillis() + timeout;
            try
            {
                while (!m_done)
                {
                    if (timeout <= 0)
                    {
                        wait();
                        continue;
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0)
                        break;
                    wait(left);
                }
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            if (!m_done)
                m_abandoned = true;
            return m_done;
        }

        synchronized Object getResult() throws SQLException
        {
            if (m_sqlException != null)
                throw m_sqlException;
            if (m_runtimeException != null)
                throw m_runtimeException;
            return m_result;
        }
    }
}
