package pelvibex.jmx.connector.fmq.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import crysec.SSL.SSLParams;

import static org.junit.Assert.*;

/**
 * S6 (J-SM1): the JMX connector's security managers give SSL sockets that present the client keys
 * they read from the folder CERTS_DIR names, to a TLS server on a loopback port that requires a
 * client certificate. The files are made at run time with the names the managers hard-code and
 * the passwords the settings CERTS_KEYSTORE_PASSWORD (DefaultJSSEKeys) and CERTS_KEY_PASSWORD
 * (enc-dsa-client-key.der, beside dsa-client-cert.der and dsa-ca-cert.der) give. The managers read
 * CERTS_DIR when their class is loaded.
 */
public class SecurityManagerTest
{
    private static final String[] PROPERTIES = { "CERTS_DIR", "CERTS_KEYSTORE_PASSWORD", "CERTS_KEY_PASSWORD", "javax.net.ssl.trustStore",
            "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };

    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    private static Properties s_saved = new Properties();
    private static File s_certs;
    private static KeyStore s_jsseKeys;
    /** MD5 fingerprint of the test server's certificate (the Phaos manager's trusted root). */
    private static byte[] s_serverFingerprint;

    /**
     * The Phaos manager trusting the test server: its own root CA fingerprints are those of the
     * maker's demo CAs, which no generated certificate matches.
     */
    public static class TestRootPhaosSecurityManager extends PhaosSecurityManager
    {
        public Object getSecurityContext()
        {
            SSLParams params = (SSLParams) super.getSecurityContext();
            params.setRootCAFingerprints(new byte[][] { s_serverFingerprint });
            return params;
        }
    }

    @BeforeClass
    public static void makeKeys() throws Exception
    {
        s_certs = s_folder.newFolder("certs");
        File keys = new File(s_certs, "DefaultJSSEKeys");
        keytool(new String[] { "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS", "-keystore", keys.getPath(),
                "-storepass", "jsse-secret", "-keypass", "jsse-secret" });
        s_jsseKeys = load(keys, "jsse-secret");
        s_serverFingerprint = MessageDigest.getInstance("MD5").digest(s_jsseKeys.getCertificate("localhost").getEncoded());
        makePhaosClientFiles();

        for (int i = 0; i < PROPERTIES.length; i++)
        {
            if (System.getProperty(PROPERTIES[i]) != null)
                s_saved.setProperty(PROPERTIES[i], System.getProperty(PROPERTIES[i]));
        }
        System.setProperty("CERTS_DIR", s_certs.getPath());
        System.setProperty("CERTS_KEYSTORE_PASSWORD", "jsse-secret");
        System.setProperty("CERTS_KEY_PASSWORD", "key-secret");
        // the JSSE manager sets no trust managers: the JDK's trust store is used
        System.setProperty("javax.net.ssl.trustStore", keys.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "jsse-secret");
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    @AfterClass
    public static void restore()
    {
        for (int i = 0; i < PROPERTIES.length; i++)
        {
            if (s_saved.getProperty(PROPERTIES[i]) == null)
                System.clearProperty(PROPERTIES[i]);
            else
                System.setProperty(PROPERTIES[i], s_saved.getProperty(PROPERTIES[i]));
        }
    }

    private static void keytool(String[] args) throws Exception
    {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        assertEquals(new String(output), 0, process.waitFor());
    }

    private static KeyStore load(File file, String password) throws Exception
    {
        KeyStore store = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(file);
        try
        {
            store.load(in, password.toCharArray());
        }
        finally
        {
            in.close();
        }
        return store;
    }

    /** A DSA CA, a DSA client certificate it signed, and the client key encrypted with "key-secret". */
    private static void makePhaosClientFiles() throws Exception
    {
        String store = new File(s_folder.getRoot(), "client.jks").getPath();
        String request = new File(s_folder.getRoot(), "client.csr").getPath();
        String[] common = { "-keystore", store, "-storetype", "JKS", "-storepass", "clientpass" };
        keytool(join(new String[] { "-genkeypair", "-alias", "ca", "-keyalg", "DSA", "-keysize", "2048", "-dname",
                "CN=ca", "-ext", "bc:c", "-validity", "2", "-keypass", "clientpass" }, common));
        keytool(join(new String[] { "-genkeypair", "-alias", "client", "-keyalg", "DSA", "-keysize", "2048",
                "-dname", "CN=client", "-validity", "2", "-keypass", "clientpass" }, common));
        keytool(join(new String[] { "-certreq", "-alias", "client", "-file", request }, common));
        keytool(join(new String[] { "-gencert", "-alias", "ca", "-infile", request, "-validity", "2", "-outfile",
                new File(s_certs, "dsa-client-cert.der").getPath() }, common));
        keytool(join(new String[] { "-exportcert", "-alias", "ca", "-file", new File(s_certs, "dsa-ca-cert.der").getPath() },
                common));

        PrivateKey key = (PrivateKey) load(new File(store), "clientpass").getKey("client", "clientpass".toCharArray());
        String algorithm = "PBEWithSHA1AndDESede";
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec("key-secret".toCharArray())),
                new PBEParameterSpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 1000));
        byte[] encrypted = new EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(key.getEncoded())).getEncoded();
        Files.write(new File(s_certs, "enc-dsa-client-key.der").toPath(), encrypted);
    }

    private static String[] join(String[] first, String[] second)
    {
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /**
     * A TLS 1.2 server (key: DefaultJSSEKeys) on a free loopback port that requires a client
     * certificate trusted by the given store, accepts one connection, reads one byte and answers
     * it; the future gives the client certificate it saw.
     */
    private static class TestServer
    {
        final SSLServerSocket m_socket;
        final Future m_client;
        private final ExecutorService m_runner = Executors.newSingleThreadExecutor();

        TestServer(KeyStore trusted) throws Exception
        {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(s_jsseKeys, "jsse-secret".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            m_socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
            // DSA client keys sign in TLS 1.2 only
            m_socket.setEnabledProtocols(new String[] { "TLSv1.2" });
            m_socket.setNeedClientAuth(true);
            m_client = m_runner.submit(new Callable()
            {
                public Object call() throws Exception
                {
                    SSLSocket socket = (SSLSocket) m_socket.accept();
                    try
                    {
                        int b = socket.getInputStream().read();
                        socket.getOutputStream().write(b + 1);
                        socket.getOutputStream().flush();
                        return socket.getSession().getPeerCertificates()[0];
                    }
                    finally
                    {
                        socket.close();
                    }
                }
            });
        }

        int getPort()
        {
            return m_socket.getLocalPort();
        }

        /** Sends a byte over the client socket, checks the answer; the certificate the server saw. */
        X509Certificate talk(Socket client) throws Exception
        {
            try
            {
                client.getOutputStream().write(41);
                client.getOutputStream().flush();
                assertEquals(42, client.getInputStream().read());
                return (X509Certificate) m_client.get(10, TimeUnit.SECONDS);
            }
            finally
            {
                client.close();
                m_socket.close();
                m_runner.shutdownNow();
            }
        }
    }

    /** J-SM1: the JSSE manager's context presents the key of DefaultJSSEKeys. */
    @Test
    public void jsseManagerPresentsTheKeyOfDefaultJSSEKeys() throws Exception
    {
        TestServer server = new TestServer(s_jsseKeys);
        com.sun.net.ssl.SSLContext context = (com.sun.net.ssl.SSLContext) new JSSESecurityManager().getSecurityContext();
        Socket client = context.getSocketFactory().createSocket("127.0.0.1", server.getPort());
        assertEquals(s_jsseKeys.getCertificate("localhost"), server.talk(client));
    }

    /**
     * J-SM1: the Phaos manager's parameters present the client certificate of its files, with
     * the key decrypted by its password.
     */
    @Test
    public void phaosManagerPresentsTheClientCertificateOfItsFiles() throws Exception
    {
        KeyStore trusted = KeyStore.getInstance("JKS");
        trusted.load(null, null);
        InputStream in = new FileInputStream(new File(s_certs, "dsa-ca-cert.der"));
        Certificate ca;
        try
        {
            ca = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        finally
        {
            in.close();
        }
        trusted.setCertificateEntry("ca", ca);
        TestServer server = new TestServer(trusted);
        SSLParams params = (SSLParams) new TestRootPhaosSecurityManager().getSecurityContext();
        Socket client = new crysec.SSL.SSLSocket("127.0.0.1", server.getPort(), params);
        assertEquals("CN=client", server.talk(client).getSubjectX500Principal().getName());
    }
}
