package pelvibex.jms.nm.cache;

import org.junit.Rule;
import org.junit.Test;

import com.pelvibex.container.StoreTestHost;

import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.nm.INamingManager;

import static org.junit.Assert.*;

/**
 * The caching naming manager in front of the XML naming manager, as the default deployment has
 * them, used through the cache's service bean; objects are changed behind its back through the
 * XML naming manager's bean.
 */
public class NamingManagerCacheTest
{
    private static final String CACHE = "Pelvibex.FMQ:ServiceType=NamingManager,Name=cache";
    private static final String XML = "Pelvibex.FMQ:ServiceType=NamingManager,Name=xml";

    @Rule
    public StoreTestHost m_host = new StoreTestHost();

    private void deploy(String variant) throws Exception
    {
        m_host.deploy(variant);
    }

    private INamingManager resource(String name)
    {
        return (INamingManager) m_host.getResource(name);
    }

    private static QueueMetaData queue(String name, String description)
    {
        QueueMetaData queue = new QueueMetaData();
        queue.setName(name);
        queue.setDescription(description);
        return queue;
    }

    private String lookupDescription(String name) throws Exception
    {
        return ((QueueMetaData) ((NamingManagerServiceMBean) m_host.getObject(CACHE)).lookup(name)).getDescription();
    }

    /**
     * J-N4: the first lookup reaches the naming manager behind the cache; a second lookup within
     * the TTL does not, so a change made behind the cache is not seen yet.
     */
    @Test
    public void secondLookupWithinTtlDoesNotReachTheManagerBehind() throws Exception
    {
        deploy(null);
        INamingManager behind = resource(XML);
        behind.bind("orders", queue("orders", "v1"), true);
        assertEquals("v1", lookupDescription("orders"));

        behind.rebind("ORDERS", queue("orders", "v2"), true);
        assertEquals("v2", ((QueueMetaData) behind.lookup("ORDERS")).getDescription());
        assertEquals("v1", lookupDescription("orders"));
    }

    /**
     * Once the TTL has passed, the next lookup reaches the manager behind the cache again.
     */
    @Test
    public void lookupAfterTtlReachesTheManagerBehind() throws Exception
    {
        deploy("variants/nm-cache-short-ttl.xml");
        INamingManager behind = resource(XML);
        behind.bind("orders", queue("orders", "v1"), true);
        assertEquals("v1", lookupDescription("orders"));
        behind.rebind("ORDERS", queue("orders", "v2"), true);
        Thread.sleep(300);
        assertEquals("v2", lookupDescription("orders"));
    }

    /**
     * bind and destroy through the cache write through to the manager behind it.
     */
    @Test
    public void bindAndDestroyWriteThrough() throws Exception
    {
        deploy(null);
        INamingManager cache = resource(CACHE);
        INamingManager behind = resource(XML);
        cache.bind("invoices", queue("invoices", "v1"));
        assertEquals("v1", ((QueueMetaData) behind.lookup("INVOICES")).getDescription());
        assertTrue(cache.destroy("invoices"));
        assertNull(behind.lookup("INVOICES"));
        assertNull(cache.lookup("invoices"));
    }
}
