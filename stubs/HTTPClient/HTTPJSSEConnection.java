/*
 * Stand-in for HTTPClient.HTTPJSSEConnection of the modified HTTPClient library: https whose SSL
 * sockets come from a JSSE socket factory.
 */
package HTTPClient;

import java.net.MalformedURLException;

import javax.net.ssl.SSLSocketFactory;

public class HTTPJSSEConnection extends HTTPConnections
{
    private SSLSocketFactory m_factory = null;

    public HTTPJSSEConnection(String scheme, String host, int port) throws MalformedURLException
    {
        super(scheme, host, port);
    }

    public void setSSLSocketFactory(SSLSocketFactory factory)
    {
        m_factory = factory;
    }

    protected SSLSocketFactory getSSLSocketFactory()
    {
        return m_factory;
    }
}
