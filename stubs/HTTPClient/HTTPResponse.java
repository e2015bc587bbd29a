/*
 * Stand-in for HTTPClient.HTTPResponse: the response to a Post, read from the HttpURLConnection
 * when first asked for.
 */
package HTTPClient;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;

public class HTTPResponse
{
    private final HTTPConnections m_owner;
    private final String m_file;
    private final HttpOutputStream m_request;
    private HttpURLConnection m_connection;
    private InputStream m_input = null;

    HTTPResponse(HTTPConnections owner, String file, HttpOutputStream request, HttpURLConnection connection)
    {
        m_owner = owner;
        m_file = file;
        m_request = request;
        m_connection = connection;
    }

    /**
     * The response body; blocks until the response arrives. Every call returns the same stream.
     * A status other than 2xx gives an IOException.
     */
    public synchronized InputStream getInputStream() throws IOException
    {
        if (m_input == null)
        {
            InputStream in;
            try
            {
                in = m_connection.getInputStream();
            }
            catch (HttpRetryException e)
            {
                // The server or proxy asked for credentials, which a streamed body cannot answer:
                // the body is sent again, buffered, so that the JDK can authenticate and retry.
                m_owner.requestDone(m_connection);
                m_connection = m_owner.openConnection(m_file);
                OutputStream out = m_connection.getOutputStream();
                out.write(m_request.getBody());
                out.close();
                in = m_connection.getInputStream();
            }
            final HttpURLConnection connection = m_connection;
            m_input = new FilterInputStream(in)
            {
                public void close() throws IOException
                {
                    m_owner.requestDone(connection);
                    super.close();
                }
            };
        }
        return m_input;
    }
}
