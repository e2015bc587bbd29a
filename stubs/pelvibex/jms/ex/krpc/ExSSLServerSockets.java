// Stands in for the MQ server's ("kernel's") SSL listener setup, which this project does not hold:
// the server end of the clients' SSL handles (runtime.sslprovider.jsse, runtime.sslprovider.phaos).
package pelvibex.jms.ex.krpc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * TLS server sockets whose certificate and key come from a JKS key store (the key protected by the
 * store password, as in the client security managers' DefaultJSSEKeys).
 */
class ExSSLServerSockets
{
    /**
     * An unbound TLS server socket; the handshake runs on the first read of each accepted socket.
     */
    static ServerSocket createServerSocket(String keyStore, String password) throws IOException
    {
        char[] secret = (password == null) ? null : password.toCharArray();
        try
        {
            KeyStore store = KeyStore.getInstance("JKS");
            InputStream in = new FileInputStream(keyStore);
            try
            {
                store.load(in, secret);
            }
            finally
            {
                in.close();
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, secret);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context.getServerSocketFactory().createServerSocket();
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Cannot set up SSL with the key store " + keyStore + ": " + e, e);
        }
    }
}
