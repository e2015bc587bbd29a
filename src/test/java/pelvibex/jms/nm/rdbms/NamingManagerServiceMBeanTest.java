package pelvibex.jms.nm.rdbms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.pelvibex.container.StoreTestHost;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.nm.INamingManager;

import static com.pelvibex.container.StoreTestHost.names;
import static org.junit.Assert.*;

/**
 * The database naming manager, deployed by the host from the default deployment with the
 * nm.rdbms variant (variants/nm-rdbms.xml: nm.rdbms with nm.cache in front of it), its statement
 * file copied from the main resources into FMQ_CONFIG_PATH.
 */
public class NamingManagerServiceMBeanTest
{
    private static final String NM = "Pelvibex.FMQ:ServiceType=NamingManager,Name=rdbms";
    private static final String CACHE = "Pelvibex.FMQ:ServiceType=NamingManager,Name=cache";
    private static final String STATEMENTS = "pelvibex-nm-rdbms-sql.properties";

    @Rule
    public StoreTestHost m_host = new StoreTestHost();

    @Before
    public void deploy() throws Exception
    {
        m_host.prepare(new String[] { "variants/nm-rdbms.xml" });
        InputStream in = getClass().getClassLoader().getResourceAsStream(STATEMENTS);
        OutputStream out = new FileOutputStream(new File(System.getProperty("FMQ_CONFIG_PATH"), STATEMENTS));
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        out.close();
        in.close();
        m_host.start();
    }

    private void restart() throws Exception
    {
        m_host.restart();
    }

    private INamingManager manager()
    {
        return (INamingManager) m_host.getResource(NM);
    }

    private NamingManagerServiceMBean service()
    {
        return (NamingManagerServiceMBean) m_host.getObject(NM);
    }

    /**
     * J-N3: objects bound in the database are found after a host restart, equal to what was
     * bound (through the bean, and through the cache in front of it), and listed by type.
     */
    @Test
    public void boundObjectIsFoundAfterRestartAndListedByType() throws Exception
    {
        QueueMetaData queue = new QueueMetaData();
        queue.setName("orders");
        queue.setDescription("order queue");
        QueueConnectionFactoryMetaData qcf = new QueueConnectionFactoryMetaData();
        qcf.setName("ordersQCF");
        qcf.setConnectURL("tcp://127.0.0.1:2001");
        TopicMetaData topic = new TopicMetaData();
        topic.setName("prices");
        manager().bind("orders", queue, true);
        manager().bind("ordersQCF", qcf, true);
        manager().bind("prices", topic, true);

        restart();
        QueueMetaData found = (QueueMetaData) service().lookup("orders");
        assertEquals(queue, found);
        assertEquals("order queue", found.getDescription());
        assertEquals(qcf, service().lookup("ORDERSqcf"));
        INamingManager cache = (INamingManager) m_host.getResource(CACHE);
        assertEquals(topic, cache.lookup("prices"));

        Vector queues = names(manager().elements((byte) 101));
        assertTrue(queues.toString(), queues.contains("ORDERS"));
        assertFalse(queues.toString(), queues.contains("PRICES") || queues.contains("ORDERSQCF"));
        assertTrue(names(manager().elements((byte) 100)).contains("PRICES"));
        assertTrue(names(manager().elements((byte) 103)).contains("ORDERSQCF"));
    }

    /**
     * A name is bound once: a second bind of it fails; destroy deletes the row, so after a
     * restart the name is unbound; an object bound locally (not in the database) is gone after
     * the restart.
     */
    @Test
    public void destroyAndLocalBindings() throws Exception
    {
        QueueMetaData queue = new QueueMetaData();
        queue.setName("q1");
        manager().bind("q1", queue, true);
        try
        {
            manager().bind("q1", queue, true);
            fail("bound twice");
        }
        catch (PelvibexException expected)
        {
        }
        QueueMetaData local = new QueueMetaData();
        local.setName("local");
        manager().bind("local", local, false);
        assertEquals(local, manager().lookup("LOCAL"));
        manager().destroy("q1");
        assertNull(manager().lookup("Q1"));

        restart();
        assertNull(manager().lookup("Q1"));
        assertNull(manager().lookup("LOCAL"));
    }

    /**
     * An object bound in the database under a name other than its own is stored under the bound
     * name: it is found by that name and the name cannot be bound a second time.
     */
    @Test
    public void objectIsStoredUnderTheBoundName() throws Exception
    {
        QueueMetaData queue = new QueueMetaData();
        queue.setName("orders");
        manager().bind("ordersAlias", queue, true);
        assertEquals(queue, manager().lookup("ordersAlias"));
        assertNull(manager().lookup("orders"));
        try
        {
            manager().bind("ordersAlias", queue, true);
            fail("bound twice");
        }
        catch (PelvibexException expected)
        {
        }
    }
}
