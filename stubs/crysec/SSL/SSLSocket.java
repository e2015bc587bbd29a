/*
 * Stand-in for crysec.SSL.SSLSocket of the Phaos SSL toolkit (commercial, not available): a client
 * SSL socket. Here a java.net.Socket that hands every call on to a JSSE SSLSocket.
 */
package crysec.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

public class SSLSocket extends java.net.Socket
{
    private final javax.net.ssl.SSLSocket m_socket;

    /** Connects to host:port and completes the SSL handshake. */
    public SSLSocket(String host, int port, SSLParams params) throws IOException
    {
        this((javax.net.ssl.SSLSocket) params.getSocketFactory().createSocket(host, port), params);
    }

    /** Wraps a connected JSSE socket and completes its handshake. */
    protected SSLSocket(javax.net.ssl.SSLSocket socket, SSLParams params) throws IOException
    {
        m_socket = socket;
        m_socket.startHandshake();
        if (params.isDebug())
        {
            System.out.println("SSL: connected to " + m_socket.getInetAddress() + ":" + m_socket.getPort()
                    + " using " + m_socket.getSession().getProtocol() + " " + m_socket.getSession().getCipherSuite());
        }
    }

    public InputStream getInputStream() throws IOException
    {
        return m_socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return m_socket.getOutputStream();
    }

    public void close() throws IOException
    {
        m_socket.close();
    }

    public boolean isClosed()
    {
        return m_socket.isClosed();
    }

    public boolean isConnected()
    {
        return m_socket.isConnected();
    }

    public InetAddress getInetAddress()
    {
        return m_socket.getInetAddress();
    }

    public int getPort()
    {
        return m_socket.getPort();
    }

    public InetAddress getLocalAddress()
    {
        return m_socket.getLocalAddress();
    }

    public int getLocalPort()
    {
        return m_socket.getLocalPort();
    }

    public void setSoTimeout(int timeout) throws SocketException
    {
        m_socket.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException
    {
        return m_socket.getSoTimeout();
    }

    public void setTcpNoDelay(boolean on) throws SocketException
    {
        m_socket.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException
    {
        return m_socket.getTcpNoDelay();
    }

    public void setKeepAlive(boolean on) throws SocketException
    {
        m_socket.setKeepAlive(on);
    }

    public boolean getKeepAlive() throws SocketException
    {
        return m_socket.getKeepAlive();
    }

    public void setSendBufferSize(int size) throws SocketException
    {
        m_socket.setSendBufferSize(size);
    }

    public int getSendBufferSize() throws SocketException
    {
        return m_socket.getSendBufferSize();
    }

    public void setReceiveBufferSize(int size) throws SocketException
    {
        m_socket.setReceiveBufferSize(size);
    }

    public int getReceiveBufferSize() throws SocketException
    {
        return m_socket.getReceiveBufferSize();
    }

    public String toString()
    {
        return m_socket.toString();
    }
}
