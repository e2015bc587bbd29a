/*
 * Stand-in for com.sun.net.ssl.SSLContext, the JSSE 1.0 API removed from the JDK; hands every
 * call on to javax.net.ssl.SSLContext.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SSLContext
{
    private final javax.net.ssl.SSLContext m_context;

    private SSLContext(javax.net.ssl.SSLContext context)
    {
        m_context = context;
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException
    {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    /**
     * Takes javax.net.ssl manager arrays; the removed JSSE 1.0 init took com.sun.net.ssl
     * KeyManager and TrustManager arrays.
     */
    public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException
    {
        m_context.init(keyManagers, trustManagers, random);
    }

    public SSLSocketFactory getSocketFactory()
    {
        return m_context.getSocketFactory();
    }
}
