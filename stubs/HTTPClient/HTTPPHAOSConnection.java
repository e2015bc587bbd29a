/*
 * Stand-in for HTTPClient.HTTPPHAOSConnection of the modified HTTPClient library: https over the
 * Phaos SSL toolkit, here over the crysec stand-in (JSSE).
 */
package HTTPClient;

import crysec.SSL.SSLParams;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.net.ssl.SSLSocketFactory;

public class HTTPPHAOSConnection extends HTTPConnections
{
    private SSLParams m_params = null;

    public HTTPPHAOSConnection(String scheme, String host, int port) throws MalformedURLException
    {
        super(scheme, host, port);
    }

    public void setSSLParams(SSLParams params)
    {
        m_params = params;
    }

    protected SSLSocketFactory getSSLSocketFactory() throws IOException
    {
        return m_params == null ? null : m_params.getSocketFactory();
    }
}
