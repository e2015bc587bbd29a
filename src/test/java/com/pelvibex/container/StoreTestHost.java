package com.pelvibex.container;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import pelvibex.jms.gms.qgms.IGMSQueueReceiver;
import pelvibex.jms.jmx.RuntimeMBean;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexTextMessage;

/**
 * Test support for the store tests (queue, topic and naming stores): a JUnit rule that writes a
 * DeploymentVariant into a temporary folder of its own, keeps the container started on it,
 * restarts it, and after the test shuts it down, restores the system properties and deletes the
 * folder; and the message helpers those tests share.
 */
public class StoreTestHost extends ExternalResource
{
    private final TemporaryFolder m_folder = new TemporaryFolder();
    private String[] m_variantResources;
    private DeploymentVariant m_deployment;
    private ContainerServer m_server;

    /** The test deploys the container itself (deploy, or prepare and start). */
    public StoreTestHost()
    {
    }

    /** The container is deployed with the variant resource before each test. */
    public StoreTestHost(String variantResource)
    {
        m_variantResources = new String[] { variantResource };
    }

    protected void before() throws Throwable
    {
        m_folder.create();
        if (m_variantResources == null)
            return;
        try
        {
            prepare(m_variantResources);
            start();
        }
        catch (Throwable t)
        {
            // the test and after() do not run: clean up here
            after();
            throw t;
        }
    }

    protected void after()
    {
        shutdown();
        m_folder.delete();
    }

    /**
     * Writes the default deployment changed by the variant resources, in order (none: unchanged),
     * into the folder; start() starts the container on it.
     */
    public void prepare(String[] variantResources) throws Exception
    {
        m_deployment = new DeploymentVariant(m_folder.getRoot(), variantResources);
    }

    /** prepare and start with one variant resource (null: the default deployment). */
    public ContainerServer deploy(String variantResource) throws Exception
    {
        prepare(variantResource == null ? new String[0] : new String[] { variantResource });
        return start();
    }

    public ContainerServer start() throws Exception
    {
        m_server = m_deployment.start();
        return m_server;
    }

    /** Shuts the container down and starts a new one on the same deployment and folders. */
    public ContainerServer restart() throws Exception
    {
        m_server.shutdown();
        m_server = null;
        return start();
    }

    /**
     * Shuts the container down (if started) and restores the system properties; the rule does
     * it after the test, a test that must do it earlier calls it itself.
     */
    public void shutdown()
    {
        if (m_server != null)
            m_server.shutdown();
        m_server = null;
        if (m_deployment != null)
            m_deployment.restore();
        m_deployment = null;
    }

    /** The registered object (service bean) of the running container. */
    public Object getObject(String objectName)
    {
        return m_server.getObject(objectName);
    }

    /** The resource behind the service bean of the running container. */
    public Object getResource(String objectName)
    {
        return ((RuntimeMBean) m_server.getObject(objectName)).getResource();
    }

    public static PelvibexTextMessage message(String text) throws Exception
    {
        PelvibexTextMessage msg = new PelvibexTextMessage(false);
        msg.setText(text);
        return msg;
    }

    public static PelvibexTextMessage message(String text, int priority) throws Exception
    {
        PelvibexTextMessage msg = message(text);
        msg.setPriority(priority);
        return msg;
    }

    /** The text of a text message; null for none. */
    public static String text(ICommonMessage msg) throws Exception
    {
        return (msg == null) ? null : ((PelvibexTextMessage) msg).getText();
    }

    /** Reads, touches and commits every deliverable message; returns their texts in order. */
    public static Vector consumeAll(IGMSQueueReceiver receiver) throws Exception
    {
        Vector texts = new Vector();
        ICommonMessage msg;
        while ((msg = receiver.readNext(0)) != null)
        {
            receiver.touch(msg.getPriority(), msg.getGMSIndex());
            receiver.commit(msg.getPriority(), msg.getGMSIndex(), false);
            texts.addElement(text(msg));
        }
        return texts;
    }

    public static Vector list(Enumeration e)
    {
        Vector v = new Vector();
        while (e.hasMoreElements())
            v.addElement(e.nextElement());
        return v;
    }

    /** The names of the metadata objects listed. */
    public static Vector names(Enumeration e)
    {
        Vector v = new Vector();
        while (e.hasMoreElements())
            v.addElement(((JMSMetaData) e.nextElement()).getName());
        return v;
    }
}
