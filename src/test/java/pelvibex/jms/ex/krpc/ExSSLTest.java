/*
 * Sets up an SSL-enabled server and checks that the client's SSL paths carry messages. startServer
 * builds the key and certificate files with the running JDK's keytool and the JCE, saves and
 * overwrites the SSL system properties, and deploys the server; stopServer shuts it down and
 * restores or clears every property it touched. Each test builds a JNDI environment from a
 * security protocol, a security manager class and an optional HTTP transport, then sends and
 * receives one message through QCF and a queue. TestRootSecurityManager trusts only the server
 * certificate's MD5 fingerprint, which startServer stores before any test runs; the last test uses
 * the base manager unchanged and expects the lookup to fail.
 */
package pelvibex.jms.ex.krpc;

import com.pelvibex.container.ContainerServer;

import crysec.SSL.SSLParams;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pelvibex.jms.runtime.sm.MyServerSecurityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Hashtable;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * C16: the client's SSL handles against the listener with SSL on (default deployment,
 * SSL_ENABLED=true), over TCP and HTTP. The key stores and certificates are made at run time in
 * the folder CERTS_DIR names, with the names the client security managers of runtime.sm
 * hard-code and the passwords they default to: DefaultJSSEKeys ("passphrase"), the server's key
 * and certificate, also the JDK's trust store for the JSSE manager (which sets no trust
 * managers); dsa-client-cert.der, dsa-ca-cert.der and enc-dsa-client-key.der ("test") for the
 * Phaos-style manager.
 */
public class ExSSLTest
{
    /**
     * As a class rule, the folder exists before startServer runs and is deleted after stopServer.
     */
    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    /**
     * The system properties startServer sets itself; stopServer puts each one back to its earlier
     * value or clears it.
     */
    static final String[] PROPERTIES = { "SSL_ENABLED", "SSL_KEYSTORE", "SSL_KEYSTORE_PASSWORD", "CERTS_DIR",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };

    /** MD5 fingerprint of the server certificate. */
    static byte[] s_serverFingerprint;

    /**
     * Holds only the properties that had a value before setup; a missing entry means the property
     * gets cleared at teardown.
     */
    private static Properties s_saved = new Properties();
    /**
     * What setProperties returned, handed back to restoreProperties; it stays null if setup failed
     * before that call.
     */
    private static Properties s_savedServer;
    private static int s_port;
    private static ContainerServer s_server;

    /**
     * The Phaos-style manager of runtime.sm, trusting the test server's certificate: its own root
     * CA fingerprints are those of the maker's demo CAs, which no generated certificate matches.
     */
    public static class TestRootSecurityManager extends MyServerSecurityManager
    {
        /**
         * Takes the parent's SSL parameters and replaces their root CA fingerprints with the
         * single fingerprint of the generated server certificate. s_serverFingerprint must already
         * be set by startServer, or the array would hold null.
         */
        public Object getSecurityContext()
        {
            SSLParams params = (SSLParams) super.getSecurityContext();
            params.setRootCAFingerprints(new byte[][] { s_serverFingerprint });
            return params;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception
    {
        File certs = s_folder.newFolder("certs");
        File keys = new File(certs, "DefaultJSSEKeys");
        // Self-signed RSA key pair under alias server, valid for two days; the store and the key
        // share the password passphrase that the JSSE manager expects.
        keytool(new String[] { "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS", "-keystore", keys.getPath(),
                "-storepass", "passphrase", "-keypass", "passphrase" });
        makePhaosClientFiles(certs);
        KeyStore store = load(keys, "passphrase");
        // The fingerprint is the MD5 digest of the certificate's DER encoding, the value
        // TestRootSecurityManager then trusts.
        s_serverFingerprint = MessageDigest.getInstance("MD5").digest(store.getCertificate("server").getEncoded());

        // Saves earlier values before any of them are overwritten, so teardown can restore them.
        for (int i = 0; i < PROPERTIES.length; i++)
        {
            if (System.getProperty(PROPERTIES[i]) != null)
                s_saved.setProperty(PROPERTIES[i], System.getProperty(PROPERTIES[i]));
        }
        System.setProperty("SSL_ENABLED", "true");
        System.setProperty("SSL_KEYSTORE", keys.getPath());
        System.setProperty("SSL_KEYSTORE_PASSWORD", "passphrase");
        System.setProperty("CERTS_DIR", certs.getPath());
        // The same keystore serves as the JDK trust store, since it holds the server's self-signed
        // certificate.
        System.setProperty("javax.net.ssl.trustStore", keys.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "passphrase");
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        s_savedServer = ExConnectionManagerTest.setProperties(s_folder.getRoot(), "false", "60000");
        // Read only after setProperties has run, then used by every environment the tests build.
        s_port = Integer.getInteger("PELVIBEX_PORT").intValue();
        s_server = ExConnectionManagerTest.deploy();
    }

    @AfterClass
    public static void stopServer()
    {
        // Both null checks allow teardown after a setup that failed partway.
        if (s_server != null)
            s_server.shutdown();
        if (s_savedServer != null)
            ExConnectionManagerTest.restoreProperties(s_savedServer);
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
        // Runs the keytool of the JDK that runs the tests, with the given arguments appended.
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Standard error is merged into standard output and read to the end before waitFor, so the
        // process cannot block on a full pipe; the output becomes the assertion message if the
        // exit code is not 0.
        byte[] output = process.getInputStream().readAllBytes();
        assertEquals(new String(output), 0, process.waitFor());
    }

    private static String[] join(String[] first, String[] second)
    {
        // Concatenates the two arrays; used to append the shared keystore options to each keytool
        // command.
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    private static KeyStore load(File file, String password) throws Exception
    {
        // Opens the file as a JKS store with the given password; the stream is closed even if
        // loading fails.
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

    /**
     * A DSA CA certificate, a DSA client certificate it signed, and the client's key, PKCS#8
     * encrypted with the password "test".
     */
    private static void makePhaosClientFiles(File certs) throws Exception
    {
        // The working keystore and the signing request go in the folder root, not in certs, so
        // certs receives only the three files the client expects.
        String clientKeys = new File(s_folder.getRoot(), "client.jks").getPath();
        String request = new File(s_folder.getRoot(), "client.csr").getPath();
        String[] store = { "-keystore", clientKeys, "-storetype", "JKS", "-storepass", "clientpass" };
        // The CA key pair; the bc:c extension marks its certificate as a CA.
        keytool(join(new String[] { "-genkeypair", "-alias", "ca", "-keyalg", "DSA", "-keysize", "2048", "-dname", "CN=ca",
                "-ext", "bc:c", "-validity", "2", "-keypass", "clientpass" }, store));
        keytool(join(new String[] { "-genkeypair", "-alias", "client", "-keyalg", "DSA", "-keysize", "2048",
                "-dname", "CN=client", "-validity", "2", "-keypass", "clientpass" }, store));
        // The client's signing request is signed by ca with -gencert; this and the CA export below
        // write binary DER, the keytool default.
        keytool(join(new String[] { "-certreq", "-alias", "client", "-file", request }, store));
        keytool(join(new String[] { "-gencert", "-alias", "ca", "-infile", request, "-validity", "2",
                "-outfile", new File(certs, "dsa-client-cert.der").getPath() }, store));
        keytool(join(new String[] { "-exportcert", "-alias", "ca", "-file", new File(certs, "dsa-ca-cert.der").getPath() }, store));

        // The client's private key; getEncoded of a private key yields its PKCS#8 form, which is
        // what gets encrypted.
        PrivateKey key = (PrivateKey) load(new File(clientKeys), "clientpass").getKey("client", "clientpass".toCharArray());
        String algorithm = "PBEWithSHA1AndDESede";
        Cipher cipher = Cipher.getInstance(algorithm);
        // Password-based encryption with password test, a fixed eight-byte salt and 1000
        // iterations.
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec("test".toCharArray())),
                new PBEParameterSpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 1000));
        // EncryptedPrivateKeyInfo records the algorithm, salt and iteration count taken from the
        // cipher's parameters next to the ciphertext, so a reader can decrypt with the password
        // alone.
        byte[] encrypted = new EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(key.getEncoded())).getEncoded();
        Files.write(new File(certs, "enc-dsa-client-key.der").toPath(), encrypted);
    }

    private static Hashtable environment(String protocol, String securityManager, boolean http)
    {
        // Starts from the shared environment for the server's port and the anonymous user;
        // TransportProtocol is set only for HTTP and left unset otherwise.
        Hashtable env = ExConnectionManagerTest.environment(s_port, "anonymous");
        env.put(Context.SECURITY_PROTOCOL, protocol);
        env.put("SecurityManager", securityManager);
        if (http)
            env.put("TransportProtocol", "HTTP");
        return env;
    }

    /**
     * JNDI lookup, then one message sent and received on the queue, all with the environment.
     */
    private static void sendAndReceive(Hashtable env, String queueName) throws Exception
    {
        // A new InitialContext for each call, so each test's protocol and security manager apply
        // from the first lookup on.
        Context context = new InitialContext(env);
        QueueConnectionFactory factory = (QueueConnectionFactory) context.lookup("QCF");
        Queue queue = (Queue) context.lookup(queueName);
        QueueConnection connection = factory.createQueueConnection("anonymous", "anonymous");
        try
        {
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // Started before the receive, so the sent message can be delivered.
            connection.start();
            session.createSender(queue).send(session.createTextMessage("secret"));
            assertEquals("secret", ((TextMessage) session.createReceiver(queue).receive(5000)).getText());
        }
        finally
        {
            connection.close();
        }
    }

    // C16: JSSE handle (SUN_SSL) with runtime.sm.JSSESecurityManager
    @Test
    public void jsseOverTcp() throws Exception
    {
        sendAndReceive(environment("SUN_SSL", "pelvibex.jms.runtime.sm.JSSESecurityManager", false), "QUEUE1");
    }

    @Test
    public void jsseOverHttp() throws Exception
    {
        sendAndReceive(environment("SUN_SSL", "pelvibex.jms.runtime.sm.JSSESecurityManager", true), "QUEUE2");
    }

    // C16: Phaos-style handle (PHAOS_SSL) over the crysec stand-in
    @Test
    public void phaosOverTcp() throws Exception
    {
        sendAndReceive(environment("PHAOS_SSL", TestRootSecurityManager.class.getName(), false), "QUEUE3");
    }

    @Test
    public void phaosOverHttp() throws Exception
    {
        sendAndReceive(environment("PHAOS_SSL", TestRootSecurityManager.class.getName(), true), "QUEUE1");
    }

    // the Phaos-style manager refuses a server whose certificate does not lead to its roots
    @Test
    public void serverOutsideTheTrustedRootsIsRefused() throws Exception
    {
        try
        {
            // Contacting the server happens during the lookup, so the refused handshake must
            // surface here as a NamingException; the base manager keeps its own root fingerprints,
            // which do not match the generated certificate.
            new InitialContext(environment("PHAOS_SSL", MyServerSecurityManager.class.getName(), false)).lookup("QCF");
            fail("looked up over SSL from an untrusted server");
        }
        catch (NamingException expected)
        {
        }
    }
}
