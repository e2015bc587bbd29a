package pelvibex.jms.util;

import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.junit.Test;

/**
 * An in-VM lookup of a service that is not deployed (no bean with its ServiceType in the JVM's
 * MBean server) gives null, so the object factories fall back to a remote proxy.
 */
public class LPCUtilTest
{
    @Test
    public void serviceNotDeployedGivesNull() throws Exception
    {
        MBeanServer server = MBeanServerFactory.createMBeanServer();
        try
        {
            assertNull(LPCUtil.getQueueConnectionFactory("QCF", new Hashtable()));
            assertNull(LPCUtil.getAdminConnectionFactory("ACF", new Hashtable()));
        }
        finally
        {
            MBeanServerFactory.releaseMBeanServer(server);
        }
    }
}
