package pelvibex.jms.util.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Socket to host:port through one or two tunnelling proxies that speak HTTP CONNECT. With two,
 * the client-side proxy is dialled and asked for a tunnel to the server-side proxy, which is then
 * asked for a tunnel to host:port. Once the constructor returns, the socket's streams carry the
 * tunnelled connection.
 */
public class TunneledSocket extends Socket
{
    /**
     * Connects to host:port through the proxy at proxyHost:proxyPort.
     */
    public TunneledSocket(String host, int port, String proxyHost, int proxyPort) throws IOException
    {
        super(proxyHost, proxyPort);
        try
        {
            openTunnel(host, port);
        }
        catch (IOException e)
        {
            close();
            throw e;
        }
    }

    /**
     * Connects to host:port through the client-side proxy and then the server-side proxy.
     */
    public TunneledSocket(String host, int port, String clientProxyHost, int clientProxyPort,
                          String serverProxyHost, int serverProxyPort) throws IOException
    {
        super(clientProxyHost, clientProxyPort);
        try
        {
            openTunnel(serverProxyHost, serverProxyPort);
            openTunnel(host, port);
        }
        catch (IOException e)
        {
            close();
            throw e;
        }
    }

    /**
     * Sends CONNECT host:port on the current connection and reads the reply up to its blank line,
     * one byte at a time so no tunnelled data is consumed. Any status but 2xx fails.
     */
    private void openTunnel(String host, int port) throws IOException
    {
        OutputStream out = getOutputStream();
        String request = "CONNECT " + host + ":" + port + " HTTP/1.0\r\n"
                + "Host: " + host + ":" + port + "\r\n\r\n";
        out.write(request.getBytes("ISO-8859-1"));
        out.flush();

        InputStream in = getInputStream();
        String statusLine = readLine(in);
        String[] parts = statusLine.split(" ");
        if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].startsWith("2"))
            throw new IOException("Tunnel to " + host + ":" + port + " refused by proxy: " + statusLine);
        String line;
        do
        {
            line = readLine(in);
        }
        while (line.length() > 0);
    }

    private static String readLine(InputStream in) throws IOException
    {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != -1)
        {
            if (c == '\n')
                break;
            if (c != '\r')
                line.append((char) c);
        }
        if (c == -1)
            throw new IOException("Proxy closed the connection during tunnel setup");
        return line.toString();
    }
}
