/*
 * Stand-in for HTTPClient.HttpOutputStream: the body of a POST. It is collected in memory and
 * sent, with its length, when the stream is closed.
 */
package HTTPClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class HttpOutputStream extends OutputStream
{
    private final ByteArrayOutputStream m_body = new ByteArrayOutputStream();
    private HttpURLConnection m_connection = null;
    private boolean m_closed = false;

    public HttpOutputStream()
    {
    }

    /** Set by HTTPConnections.Post. */
    void setConnection(HttpURLConnection connection)
    {
        m_connection = connection;
    }

    /** The body written so far. */
    synchronized byte[] getBody()
    {
        return m_body.toByteArray();
    }

    public synchronized void write(int b) throws IOException
    {
        if (m_closed)
            throw new IOException("Stream closed");
        m_body.write(b);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        if (m_closed)
            throw new IOException("Stream closed");
        m_body.write(b, off, len);
    }

    /** Sends the request. */
    public synchronized void close() throws IOException
    {
        if (m_closed)
            return;
        m_closed = true;
        if (m_connection == null)
            throw new IOException("Stream not associated with a request");
        m_connection.setFixedLengthStreamingMode(m_body.size());
        OutputStream out = m_connection.getOutputStream();
        m_body.writeTo(out);
        out.close();
    }
}
