/*
 * Stand-in for HTTPClient.HTTPConnections, the connection base class of the modified build of the
 * HTTPClient library the product was written against (the published HTTPClient 0.3-3 lacks it).
 * Each Post is carried out by a java.net.HttpURLConnection.
 */
package HTTPClient;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public abstract class HTTPConnections
{
    private static int s_defaultTimeout = 0;
    private static String s_proxyHost = null;
    private static int s_proxyPort = 0;
    private static String s_socksHost = null;
    private static int s_socksPort = 0;
    /** Kept for the caller; java.net has no counterpart, so it changes nothing. */
    private static String s_proxyType = "";
    /** Kept for the caller; HttpURLConnection runs no socket thread, so it changes nothing. */
    private static int s_socketThreadHeartBeat = 0;

    /** Hands the credentials registered in AuthorizationInfo to HttpURLConnection. */
    private static final Authenticator s_authenticator = new Authenticator()
    {
        protected PasswordAuthentication getPasswordAuthentication()
        {
            return AuthorizationInfo.findAuthorization(getRequestingHost(), getRequestingPort(),
                    getRequestingScheme(), getRequestingPrompt());
        }
    };

    /** The library checked no host names, and the client always connects by IP address. */
    private static final HostnameVerifier ANY_HOST = new HostnameVerifier()
    {
        public boolean verify(String host, SSLSession session)
        {
            return true;
        }
    };

    private final URL m_base;
    private int m_timeout;
    /** Requests not yet finished, so that stop() can break them off; weak so unread replies do not pile up. */
    private final Map m_requests = Collections.synchronizedMap(new WeakHashMap());

    protected HTTPConnections(String scheme, String host, int port) throws MalformedURLException
    {
        m_base = new URL(scheme, host, port, "/");
        m_timeout = s_defaultTimeout;
    }

    /** Timeout in ms for new connections (0 = none). */
    public static void setDefaultTimeout(int timeout)
    {
        s_defaultTimeout = timeout;
    }

    /** HTTP proxy for all connections; a null host switches it off. */
    public static void setProxyServer(String host, int port)
    {
        s_proxyHost = host;
        s_proxyPort = port;
    }

    /** SOCKS proxy for all connections; a null host switches it off. */
    public static void setSocksServer(String host, int port)
    {
        s_socksHost = host;
        s_socksPort = port;
    }

    public static void setProxyType(String type)
    {
        s_proxyType = type;
    }

    public static void setSocketThreadHeartBeat(int heartBeat)
    {
        s_socketThreadHeartBeat = heartBeat;
    }

    public int getTimeout()
    {
        return m_timeout;
    }

    /** Connect and read timeout in ms for the following requests (0 = none). */
    public void setTimeout(int timeout)
    {
        m_timeout = timeout;
    }

    /**
     * Starts a POST of the body written to <code>data</code>. The response is returned at once;
     * the request goes out when <code>data</code> is closed, and the response is read when its
     * input stream is asked for.
     */
    public HTTPResponse Post(String file, HttpOutputStream data) throws IOException, ModuleException
    {
        HttpURLConnection con = openConnection(file);
        data.setConnection(con);
        return new HTTPResponse(this, file, data, con);
    }

    /** A POST connection to file with this connection's proxy, timeout, credentials and SSL setup. */
    HttpURLConnection openConnection(String file) throws IOException
    {
        URL url = new URL(m_base, file);
        Proxy proxy = getProxy();
        HttpURLConnection con = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setUseCaches(false);
        con.setConnectTimeout(m_timeout);
        con.setReadTimeout(m_timeout);
        con.setRequestProperty("Content-Type", "application/octet-stream");
        con.setAuthenticator(s_authenticator);
        if (con instanceof HttpsURLConnection)
        {
            HttpsURLConnection scon = (HttpsURLConnection) con;
            SSLSocketFactory factory = getSSLSocketFactory();
            if (factory != null)
                scon.setSSLSocketFactory(factory);
            scon.setHostnameVerifier(ANY_HOST);
        }
        m_requests.put(con, null);
        return con;
    }

    /** Breaks off every request still in progress. */
    public void stop()
    {
        ArrayList open;
        synchronized (m_requests)
        {
            open = new ArrayList(m_requests.keySet());
            m_requests.clear();
        }
        for (Iterator it = open.iterator(); it.hasNext();)
            ((HttpURLConnection) it.next()).disconnect();
    }

    /** Called when a response has been read and its stream closed. */
    void requestDone(HttpURLConnection con)
    {
        m_requests.remove(con);
    }

    /** SSL socket factory for https, or null for the JDK default. */
    protected abstract SSLSocketFactory getSSLSocketFactory() throws IOException;

    /** The HTTP proxy if set (it takes precedence), else the SOCKS proxy, else null. */
    private static Proxy getProxy()
    {
        if (s_proxyHost != null)
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(s_proxyHost, s_proxyPort > 0 ? s_proxyPort : 80));
        if (s_socksHost != null)
            return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(s_socksHost, s_socksPort > 0 ? s_socksPort : 1080));
        return null;
    }
}
