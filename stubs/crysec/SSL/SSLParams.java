/*
 * Stand-in for crysec.SSL.SSLParams of the Phaos SSL toolkit (commercial, not available): the SSL
 * settings of a client. Here they build a JSSE SSLContext.
 */
package crysec.SSL;

import crysec.X509;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLParams
{
    private boolean m_debug = false;
    private SSLCertificate m_clientCert = null;
    private short[] m_clientCipherSuites = null;
    private byte[][] m_rootCAFingerprints = null;
    private SSLSocketFactory m_factory = null;

    public SSLParams()
    {
    }

    /** When set, each SSL socket reports its handshake on System.out. */
    public void setDebug(boolean debug)
    {
        m_debug = debug;
    }

    public synchronized void setClientCert(SSLCertificate clientCert)
    {
        m_clientCert = clientCert;
        m_factory = null;
    }

    /**
     * Kept only: the toolkit numbers cipher suites (e.g. 0x0011), JSSE names them and offers no
     * mapping, so the JDK's enabled suites are used.
     */
    public void setClientCipherSuites(short[] suites)
    {
        m_clientCipherSuites = suites;
    }

    /** MD5 fingerprints of the trusted root CAs; null trusts the JDK's default CAs. */
    public synchronized void setRootCAFingerprints(byte[][] fingerprints)
    {
        m_rootCAFingerprints = fingerprints;
        m_factory = null;
    }

    boolean isDebug()
    {
        return m_debug;
    }

    /**
     * Stand-in helper (not a toolkit member): the JSSE socket factory for these settings, used by
     * SSLSocket, SSLTunneledSocket and HTTPClient.HTTPPHAOSConnection.
     */
    public synchronized SSLSocketFactory getSocketFactory() throws IOException
    {
        if (m_factory == null)
        {
            try
            {
                KeyManager[] keyManagers = null;
                if (m_clientCert != null && m_clientCert.privateKey != null)
                {
                    X509Certificate[] chain = new X509Certificate[m_clientCert.certificateList.size()];
                    for (int i = 0; i < chain.length; i++)
                        chain[i] = ((X509) m_clientCert.certificateList.elementAt(i)).getCertificate();
                    char[] password = "crysec".toCharArray();
                    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                    store.load(null, null);
                    store.setKeyEntry("client", m_clientCert.privateKey, password, chain);
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(store, password);
                    keyManagers = kmf.getKeyManagers();
                }
                TrustManager[] trustManagers = null;
                if (m_rootCAFingerprints != null)
                    trustManagers = new TrustManager[] {new FingerprintTrustManager(m_rootCAFingerprints)};
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers, trustManagers, null);
                m_factory = context.getSocketFactory();
            }
            catch (GeneralSecurityException e)
            {
                throw new IOException("Unable to set up SSL: " + e, e);
            }
        }
        return m_factory;
    }

    /**
     * Trusts a server chain when, following it from the server certificate, a certificate whose
     * fingerprint is a trusted root is reached through valid signatures.
     */
    private static class FingerprintTrustManager implements X509TrustManager
    {
        private final byte[][] m_fingerprints;

        FingerprintTrustManager(byte[][] fingerprints)
        {
            m_fingerprints = fingerprints;
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            try
            {
                for (int i = 0; i < chain.length; i++)
                {
                    chain[i].checkValidity();
                    byte[] fingerprint = X509.fingerprint(chain[i]);
                    for (int j = 0; j < m_fingerprints.length; j++)
                    {
                        if (Arrays.equals(fingerprint, m_fingerprints[j]))
                            return;
                    }
                    if (i + 1 < chain.length)
                        chain[i].verify(chain[i + 1].getPublicKey());
                }
            }
            catch (CertificateException e)
            {
                throw e;
            }
            catch (GeneralSecurityException e)
            {
                throw new CertificateException(e);
            }
            throw new CertificateException("Server certificate chain does not lead to a trusted root CA");
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            throw new CertificateException("Client certificates are not accepted");
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }
}
