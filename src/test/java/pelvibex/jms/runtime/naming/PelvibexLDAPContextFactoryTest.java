package pelvibex.jms.runtime.naming;

import java.net.InetAddress;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.XAConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.spi.InitialContextFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.DeploymentVariant;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.UnifiedConnectionFactoryMetaData;
import pelvibex.jms.md.UnifiedXAConnectionFactoryMetaData;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;
import pelvibex.jms.services.nm.LdapConnectionFactory;
import pelvibex.jms.services.nm.LdapQueue;
import pelvibex.jms.services.nm.LdapQueueConnectionFactory;
import pelvibex.jms.services.nm.LdapXAConnectionFactory;
import pelvibex.jms.services.nm.LdapXAQueueConnectionFactory;
import pelvibex.jms.services.nm.LdapXATopicConnectionFactory;

import static org.junit.Assert.*;

/**
 * C22: administered objects kept in an LDAP directory (an in-process directory server on a free
 * loopback port), used against the MQ server of the default deployment. The directory is filled
 * the way an administrator would, through a plain JNDI LDAP context: the metadata under
 * "dc=NAME" for PelvibexLDAPContextFactory, and the services.nm.Ldap* stored forms for any JNDI
 * LDAP client. The objects are serialized Java objects (RFC 2713), which the JDK's LDAP provider
 * reads back only with the system property com.sun.jndi.ldap.object.trustSerialData=true, read at
 * its first use in the JVM.
 */
public class PelvibexLDAPContextFactoryTest
{
    private static final String BASE = "o=pelvibex";
    private static final String MANAGER = "cn=Directory Manager";

    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    private static InMemoryDirectoryServer s_ldap;
    private static String s_ldapUrl;
    private static DeploymentVariant s_deployment;
    private static ContainerServer s_server;
    private static String s_serverUrl;

    @BeforeClass
    public static void start() throws Exception
    {
        System.setProperty("com.sun.jndi.ldap.object.trustSerialData", "true");
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials(MANAGER, "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // Java objects (RFC 2713 attributes) are not in the default schema
        config.setSchema(null);
        s_ldap = new InMemoryDirectoryServer(config);
        s_ldap.add("dn: " + BASE, "objectClass: top", "objectClass: organization", "o: pelvibex");
        s_ldap.startListening();
        s_ldapUrl = "ldap://127.0.0.1:" + s_ldap.getListenPort() + "/" + BASE;

        s_deployment = new DeploymentVariant(null, s_folder.getRoot());
        s_server = s_deployment.start();
        s_serverUrl = "http://localhost:" + System.getProperty("PELVIBEX_PORT");
    }

    @AfterClass
    public static void stop()
    {
        if (s_server != null)
            s_server.shutdown();
        if (s_deployment != null)
            s_deployment.restore();
        if (s_ldap != null)
            s_ldap.shutDown(true);
    }

    /** An LDAP context factory that refuses every context. */
    public static class RefusingFactory implements InitialContextFactory
    {
        public Context getInitialContext(Hashtable env) throws NamingException
        {
            throw new NamingException("refused");
        }
    }

    private static Hashtable clientEnvironment()
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, PelvibexLDAPContextFactory.class.getName());
        env.put(Context.PROVIDER_URL, s_ldapUrl);
        return env;
    }

    /** A plain JNDI LDAP context on the base entry, as the directory's manager. */
    private static DirContext directory() throws NamingException
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, s_ldapUrl);
        env.put(Context.SECURITY_PRINCIPAL, MANAGER);
        env.put(Context.SECURITY_CREDENTIALS, "secret");
        return new InitialDirContext(env);
    }

    private static QueueConnectionFactoryMetaData factoryMetaData() throws Exception
    {
        return (QueueConnectionFactoryMetaData) toServer(new QueueConnectionFactoryMetaData());
    }

    private static ConnectionFactoryMetaData toServer(ConnectionFactoryMetaData md) throws Exception
    {
        md.setConnectURL(s_serverUrl);
        return md;
    }

    private static void sendAndReceive(QueueConnectionFactory factory, Queue queue, String text) throws Exception
    {
        QueueConnection connection = factory.createQueueConnection("anonymous", "anonymous");
        try
        {
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            connection.start();
            session.createSender(queue).send(session.createTextMessage(text));
            TextMessage received = (TextMessage) session.createReceiver(queue).receive(5000);
            assertNotNull("no message", received);
            assertEquals(text, received.getText());
        }
        finally
        {
            connection.close();
        }
    }

    /**
     * C22 through PelvibexLDAPContextFactory: the factory and queue metadata read from
     * "dc=NAME" become a working connection factory and queue; a name not in the directory is
     * a NamingException.
     */
    @Test
    public void looksUpFactoryAndQueueInTheDirectory() throws Exception
    {
        DirContext directory = directory();
        directory.bind("dc=LDAPQCF", factoryMetaData());
        QueueMetaData queue = new QueueMetaData();
        queue.setName("QUEUE1");
        directory.bind("dc=QUEUE1", queue);
        directory.close();

        Context context = new InitialContext(clientEnvironment());
        QueueConnectionFactory factory = (QueueConnectionFactory) context.lookup("LDAPQCF");
        Queue found = (Queue) context.lookup("QUEUE1");
        assertEquals("QUEUE1", found.getQueueName());
        sendAndReceive(factory, found, "from the directory");

        try
        {
            context.lookup("NO_SUCH_OBJECT");
            fail("looked up a name the directory does not hold");
        }
        catch (NamingException expected)
        {
        }
    }

    /**
     * The LDAP context factory named by LDAP_INITIAL_CONTEXT_FACTORY is used for that context
     * only; a later context without the key uses the default one.
     */
    @Test
    public void ldapContextFactoryOfOneContextStaysWithIt() throws Exception
    {
        Hashtable env = clientEnvironment();
        env.put("LDAP_INITIAL_CONTEXT_FACTORY", RefusingFactory.class.getName());
        try
        {
            new InitialContext(env);
            fail("the named LDAP context factory was not used");
        }
        catch (NamingException expected)
        {
        }
        new InitialContext(clientEnvironment()).close();
    }

    /**
     * The services.nm.Ldap* stored forms: bound and looked up by a plain JNDI LDAP client, the
     * queue keeps its name and the factory connects to the server its metadata names.
     */
    @Test
    public void storedFormsWorkForAPlainLdapClient() throws Exception
    {
        QueueMetaData queue = new QueueMetaData();
        queue.setName("QUEUE2");
        DirContext directory = directory();
        directory.bind("cn=StoredQCF", new LdapQueueConnectionFactory(factoryMetaData()));
        directory.bind("cn=StoredQueue", new LdapQueue(queue));
        directory.close();

        directory = directory();
        QueueConnectionFactory factory = (QueueConnectionFactory) directory.lookup("cn=StoredQCF");
        Queue found = (Queue) directory.lookup("cn=StoredQueue");
        directory.close();
        assertTrue(found instanceof LdapQueue);
        assertEquals("QUEUE2", found.getQueueName());
        factory.createQueueConnection().close();
        sendAndReceive(factory, found, "stored form");
    }

    /**
     * The unified and XA stored forms, looked up by a plain JNDI LDAP client, each create a
     * connection to the server their metadata names.
     */
    @Test
    public void unifiedAndXAStoredFormsConnect() throws Exception
    {
        DirContext directory = directory();
        directory.bind("cn=StoredCF", new LdapConnectionFactory((UnifiedConnectionFactoryMetaData) toServer(new UnifiedConnectionFactoryMetaData())));
        directory.bind("cn=StoredXACF", new LdapXAConnectionFactory((UnifiedXAConnectionFactoryMetaData) toServer(new UnifiedXAConnectionFactoryMetaData())));
        directory.bind("cn=StoredXAQCF", new LdapXAQueueConnectionFactory((XAQueueConnectionFactoryMetaData) toServer(new XAQueueConnectionFactoryMetaData())));
        directory.bind("cn=StoredXATCF", new LdapXATopicConnectionFactory((XATopicConnectionFactoryMetaData) toServer(new XATopicConnectionFactoryMetaData())));
        XAConnectionFactory xaQueueFactory = (XAConnectionFactory) directory.lookup("cn=StoredXAQCF");
        Connection[] connections = {
                ((ConnectionFactory) directory.lookup("cn=StoredCF")).createConnection("anonymous", "anonymous"),
                ((XAConnectionFactory) directory.lookup("cn=StoredXACF")).createXAConnection("anonymous", "anonymous"),
                xaQueueFactory.createXAConnection("anonymous", "anonymous"),
                xaQueueFactory.createXAConnection(),
                ((XAConnectionFactory) directory.lookup("cn=StoredXATCF")).createXAConnection("anonymous", "anonymous") };
        directory.close();
        for (int i = 0; i < connections.length; i++)
        {
            connections[i].createSession(false, Session.AUTO_ACKNOWLEDGE).close();
            connections[i].close();
        }
    }
}
