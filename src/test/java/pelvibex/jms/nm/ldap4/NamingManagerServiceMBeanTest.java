package pelvibex.jms.nm.ldap4;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.pelvibex.container.StoreTestHost;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.SearchScope;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.nm.INamingManager;

import static com.pelvibex.container.StoreTestHost.names;
import static org.junit.Assert.*;

/**
 * The LDAP naming manager, deployed by the host from the default deployment with the nm.ldap4
 * variant (variants/nm-ldap4.xml: nm.ldap4 with nm.cache in front of it), against an in-process
 * LDAP server on a free loopback port that outlives the host's restarts. The kernel stand-in binds
 * no default objects here (variants/no-admin-objects.xml): their names are not DNs.
 */
public class NamingManagerServiceMBeanTest
{
    private static final String NM = "Pelvibex.FMQ:ServiceType=NamingManager,Name=ldap4";
    private static final String CACHE = "Pelvibex.FMQ:ServiceType=NamingManager,Name=cache";
    private static final String BASE = "o=example,c=US";

    @Rule
    public StoreTestHost m_host = new StoreTestHost();

    private InMemoryDirectoryServer m_ldap;

    @Before
    public void deploy() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        // entries carry the Java object attributes of RFC 2713, which the default schema lacks
        config.setSchema(null);
        m_ldap = new InMemoryDirectoryServer(config);
        m_ldap.add("dn: " + BASE, "objectClass: top", "objectClass: organization", "o: example");
        m_ldap.startListening();

        // the kernel stand-in's default objects have plain names, which this manager refuses
        m_host.prepare(new String[] { "variants/nm-ldap4.xml", "variants/no-admin-objects.xml" });
        System.setProperty("FMQ_LDAP_URL", "ldap://127.0.0.1:" + m_ldap.getListenPort() + "/");
        System.setProperty("FMQ_LDAP_CREDENTIALS", "secret");
        m_host.start();
    }

    /** The host is shut down before the LDAP server it uses. */
    @After
    public void shutdown()
    {
        m_host.shutdown();
        System.clearProperty("FMQ_LDAP_URL");
        System.clearProperty("FMQ_LDAP_CREDENTIALS");
        m_ldap.shutDown(true);
    }

    private void restart() throws Exception
    {
        m_host.restart();
    }

    private INamingManager manager()
    {
        return (INamingManager) m_host.getResource(NM);
    }

    /**
     * J-N2: objects bound in the directory are found after a host restart, equal to what was
     * bound (through the bean, and through the cache in front of it), and listed by type.
     */
    @Test
    public void boundObjectIsFoundAfterRestartAndListedByType() throws Exception
    {
        String queueName = manager().getSystemQueueName("orders");
        assertEquals("cn=orders," + BASE, queueName);
        QueueMetaData queue = new QueueMetaData();
        queue.setName(queueName);
        queue.setDescription("order queue");
        String qcfName = manager().getSystemQueueCFName("ordersQCF");
        QueueConnectionFactoryMetaData qcf = new QueueConnectionFactoryMetaData();
        qcf.setName(qcfName);
        qcf.setConnectURL("tcp://127.0.0.1:2001");
        String topicName = manager().getSystemTopicName("prices");
        TopicMetaData topic = new TopicMetaData();
        topic.setName(topicName);
        manager().bind(queueName, queue, true);
        manager().bind(qcfName, qcf, true);
        manager().bind(topicName, topic, true);
        assertEquals(1, m_ldap.search(BASE, SearchScope.SUB, "(javaClassName=javax.jms.Queue)").getEntryCount());

        restart();
        NamingManagerServiceMBean service = (NamingManagerServiceMBean) m_host.getObject(NM);
        QueueMetaData found = (QueueMetaData) service.lookup(queueName);
        assertEquals(queue, found);
        assertEquals("order queue", found.getDescription());
        assertEquals(qcf, service.lookup(qcfName));
        INamingManager cache = (INamingManager) m_host.getResource(CACHE);
        assertEquals(topic, cache.lookup(topicName));

        // metadata names are upper case (setName); DNs ignore case
        Vector queues = names(manager().elements((byte) 101));
        assertEquals("[" + queueName.toUpperCase() + "]", queues.toString());
        assertEquals("[" + topicName.toUpperCase() + "]", names(manager().elements((byte) 100)).toString());
        assertEquals("[" + qcfName.toUpperCase() + "]", names(manager().elements((byte) 103)).toString());
    }

    /**
     * A name is bound once: a second bind of it fails; destroy removes the entry from the
     * directory; an object bound locally (not in LDAP) is found by its upper-case name, is
     * listed, and is gone after a restart.
     */
    @Test
    public void destroyAndLocalBindings() throws Exception
    {
        String name = manager().getSystemQueueName("q1");
        QueueMetaData queue = new QueueMetaData();
        queue.setName(name);
        manager().bind(name, queue, true);
        try
        {
            manager().bind(name, queue, true);
            fail("bound twice");
        }
        catch (PelvibexException expected)
        {
        }
        manager().destroy(name);
        assertEquals(0, m_ldap.search(BASE, SearchScope.SUB, "(javaClassName=javax.jms.Queue)").getEntryCount());
        assertNull(manager().lookup(name));

        String localName = manager().getSystemQueueName("local");
        QueueMetaData local = new QueueMetaData();
        local.setName(localName);
        manager().bind(localName, local, false);
        assertEquals(local, manager().lookup(localName.toUpperCase()));
        assertTrue(names(manager().elements((byte) 101)).contains(localName.toUpperCase()));

        restart();
        assertNull(manager().lookup(localName.toUpperCase()));
    }

    /**
     * A provider URL with no slash after the port is accepted; an object bound locally is found,
     * rebound and destroyed by the name as it was bound, in any case.
     */
    @Test
    public void urlWithoutSlashAndLocalBindingsByGivenName() throws Exception
    {
        System.setProperty("FMQ_LDAP_URL", "ldap://127.0.0.1:" + m_ldap.getListenPort());
        restart();
        String localName = manager().getSystemQueueName("local");
        QueueMetaData local = new QueueMetaData();
        local.setName(localName);
        local.setDescription("v1");
        manager().bind(localName, local, false);
        assertEquals("v1", ((QueueMetaData) manager().lookup(localName)).getDescription());
        QueueMetaData changed = new QueueMetaData();
        changed.setName(localName);
        changed.setDescription("v2");
        manager().rebind(localName, changed, false);
        assertEquals("v2", ((QueueMetaData) manager().lookup(localName)).getDescription());
        assertTrue(manager().destroy(localName));
        assertNull(manager().lookup(localName));
    }
}
