/*
 * Stand-in for HTTPClient.HTTPConnection of the modified HTTPClient library (there a subclass of
 * HTTPConnections): plain http, or https with the JDK's default SSL setup.
 */
package HTTPClient;

import java.net.MalformedURLException;

import javax.net.ssl.SSLSocketFactory;

public class HTTPConnection extends HTTPConnections
{
    public HTTPConnection(String scheme, String host, int port) throws MalformedURLException
    {
        super(scheme, host, port);
    }

    protected SSLSocketFactory getSSLSocketFactory()
    {
        return null;
    }
}
