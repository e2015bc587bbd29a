/*
 * Stand-in for com.sun.net.ssl.KeyManagerFactory, the JSSE 1.0 API removed from the JDK; hands
 * every call on to javax.net.ssl.KeyManagerFactory.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;

public class KeyManagerFactory
{
    private final javax.net.ssl.KeyManagerFactory m_factory;

    private KeyManagerFactory(javax.net.ssl.KeyManagerFactory factory)
    {
        m_factory = factory;
    }

    public static KeyManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException
    {
        return new KeyManagerFactory(javax.net.ssl.KeyManagerFactory.getInstance(algorithm));
    }

    public void init(KeyStore store, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        m_factory.init(store, password);
    }

    /**
     * Returns javax.net.ssl key managers, whereas the removed JSSE 1.0 class returned a
     * com.sun.net.ssl.KeyManager array.
     */
    public KeyManager[] getKeyManagers()
    {
        return m_factory.getKeyManagers();
    }
}
