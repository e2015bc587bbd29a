package pelvibex.jms.nm.cache;

import org.junit.Rule;
import org.junit.Test;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.StoreTestHost;

import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.UnifiedXAConnectionFactoryMetaData;
import pelvibex.jms.nm.INamingManager;

import static org.junit.Assert.*;

/**
 * S3: the naming manager as the host deploys it by default, the cache in front of the XML naming
 * manager.
 */
public class NamingManagerServiceMBeanTest
{
    private static final String NAMING = "Pelvibex.FMQ:ServiceType=NamingManager,Name=cache";

    @Rule
    public StoreTestHost m_host = new StoreTestHost();

    @Test
    public void boundObjectIsFoundAfterRestart() throws Exception
    {
        ContainerServer server = m_host.deploy(null);
        QueueMetaData queue = new QueueMetaData();
        queue.setName("orders");
        // file based (0): the XML file keeps 0 and 1, and writes the default (2) as 0
        queue.setStorageType((byte) 0);
        INamingManager naming = (INamingManager) ((NamingManagerServiceMBean) server.getObject(NAMING)).getResource();
        assertTrue(naming.bind("orders", queue, true));

        server = m_host.restart();
        assertEquals(queue, ((NamingManagerServiceMBean) server.getObject(NAMING)).lookup("orders"));
    }

    /**
     * Descriptions and factory settings with XML markup characters are saved so that the file
     * reads back after a restart.
     */
    @Test
    public void markupInTextSurvivesRestart() throws Exception
    {
        ContainerServer server = m_host.deploy(null);
        QueueMetaData queue = new QueueMetaData();
        queue.setName("returns");
        queue.setStorageType((byte) 0);
        queue.setDescription("orders & returns <EU>");
        UnifiedXAConnectionFactoryMetaData xacf = new UnifiedXAConnectionFactoryMetaData();
        xacf.setName("returnsXACF");
        xacf.setDescription("XA & <returns>");
        INamingManager naming = (INamingManager) ((NamingManagerServiceMBean) server.getObject(NAMING)).getResource();
        assertTrue(naming.bind("returns", queue, true));
        assertTrue(naming.bind("returnsXACF", xacf, true));

        server = m_host.restart();
        NamingManagerServiceMBean bean = (NamingManagerServiceMBean) server.getObject(NAMING);
        assertEquals("orders & returns <EU>", ((QueueMetaData) bean.lookup("returns")).getDescription());
        assertEquals("XA & <returns>", ((UnifiedXAConnectionFactoryMetaData) bean.lookup("returnsXACF")).getDescription());
    }
}
