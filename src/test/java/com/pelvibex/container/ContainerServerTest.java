package com.pelvibex.container;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pelvibex.jms.component.lifecycle.DefaultComponent;
import pelvibex.jms.gms.qgms.IQGMSManager;
import pelvibex.jms.gms.tgms.IGMSManager;
import pelvibex.jms.jmx.RuntimeMBean;
import pelvibex.jms.nm.cache.NamingManagerServiceMBean;

import static org.junit.Assert.*;

/**
 * P1, the program's start: the start command deploys the boot bean, whose licence check is
 * refused and shuts the container down; behind the boot bean (deployServices) every default
 * component is registered and started.
 */
public class ContainerServerTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test(timeout = 20000)
    public void startCommandIsShutDownByTheRefusedLicence() throws Exception
    {
        DeploymentVariant deployment = new DeploymentVariant(null, m_tmp.getRoot());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            // returns once the container has been shut down
            ContainerServer.main(new String[] { deployment.getFile().getAbsolutePath() });
        }
        finally
        {
            System.setOut(out);
            deployment.restore();
        }
        assertTrue(printed.toString(), printed.toString().contains("The MQ server is not licensed and shuts down."));
        // the components after the boot bean were deployed: the caches made their folders
        assertTrue(new File(m_tmp.getRoot(), "data/qgms").isDirectory());
        ArrayList servers = MBeanServerFactory.findMBeanServer(null);
        for (int i = 0; i < servers.size(); i++)
            assertFalse(((MBeanServer) servers.get(i)).isRegistered(new ObjectName(ContainerServer.CONTAINER_SERVER_NAME)));
    }

    @Test
    public void deployServicesStartsEveryDefaultComponent() throws Exception
    {
        DeploymentVariant deployment = new DeploymentVariant(null, m_tmp.getRoot());
        ContainerServer server = deployment.start();
        try
        {
            MBeanServer mbs = server.getMBeanServer();
            // the MBean server util.LPCUtil looks up
            assertSame(mbs, MBeanServerFactory.findMBeanServer(null).get(0));
            assertTrue(mbs.isRegistered(new ObjectName(ContainerServer.CONTAINER_SERVER_NAME)));
            assertFalse(mbs.isRegistered(new ObjectName(ContainerServer.BOOT_BEAN_NAME)));

            assertTrue(mbs.isRegistered(new ObjectName("Pelvibex.FMQ:ServiceType=ObjectManager")));
            ((DefaultComponent) server.getObject("Pelvibex.FMQ:ServiceType=Cache,Name=QGMS")).checkStarted();
            ((DefaultComponent) server.getObject("Pelvibex.FMQ:ServiceType=Cache,Name=TGMS")).checkStarted();
            assertNotNull(server.getObject("Pelvibex.FMQ:ServiceType=TimerService"));
            assertTrue(mbs.isRegistered(new ObjectName("Pelvibex.FMQ:ServiceType=NamingManager,Name=xml")));
            // a lookup needs the cache and the XML naming manager behind it started
            assertNull(((NamingManagerServiceMBean) server.getObject("Pelvibex.FMQ:ServiceType=NamingManager,Name=cache")).lookup("none"));
            ((DefaultComponent) ((RuntimeMBean) server.getObject("Pelvibex.FMQ.PQGMS:ServiceType=QGMS")).getResource()).checkStarted();
            assertNotNull(((IQGMSManager) server.getObject("Pelvibex.FMQ.NPQGMS:ServiceType=QGMS")).getQueue("q", false));
            assertFalse(((IGMSManager) server.getObject("Pelvibex.FMQ:ServiceType=TGMS")).getClientIDs().hasMoreElements());
        }
        finally
        {
            server.shutdown();
            deployment.restore();
        }
    }
}
