/*
 * Stand-in for crysec.SSL.SSLTunneledSocket of the Phaos SSL toolkit (commercial, not available):
 * an SSL socket through an HTTP proxy, opened with CONNECT and then secured with JSSE.
 */
package crysec.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SSLTunneledSocket extends SSLSocket
{
    public SSLTunneledSocket(String host, int port, String proxyHost, int proxyPort, SSLParams params) throws IOException
    {
        super((javax.net.ssl.SSLSocket) params.getSocketFactory().createSocket(openTunnel(host, port, proxyHost, proxyPort), host, port, true), params);
    }

    /** A socket to the proxy on which CONNECT host:port has been answered with status 2xx. */
    private static Socket openTunnel(String host, int port, String proxyHost, int proxyPort) throws IOException
    {
        Socket socket = new Socket(proxyHost, proxyPort);
        try
        {
            OutputStream out = socket.getOutputStream();
            String request = "CONNECT " + host + ":" + port + " HTTP/1.0\r\nHost: " + host + ":" + port + "\r\n\r\n";
            out.write(request.getBytes("ISO-8859-1"));
            out.flush();
            InputStream in = socket.getInputStream();
            String status = readLine(in);
            // Skips the headers up to the empty line.
            while (readLine(in).length() > 0)
            {
            }
            String[] parts = status.split(" ");
            if (parts.length < 2 || !parts[1].startsWith("2"))
                throw new IOException("Proxy " + proxyHost + ":" + proxyPort + " refused the tunnel: " + status);
            return socket;
        }
        catch (IOException e)
        {
            socket.close();
            throw e;
        }
    }

    /** One header line without CR LF; byte by byte so nothing after the headers is consumed. */
    private static String readLine(InputStream in) throws IOException
    {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != '\n')
        {
            if (c < 0)
                throw new IOException("Proxy closed the connection");
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }
}
