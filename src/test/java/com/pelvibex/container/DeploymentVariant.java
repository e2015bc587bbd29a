package com.pelvibex.container;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Test support: the default deployment (ContainerServer.DEFAULT_DEPLOYMENT) with the one change a
 * variant file makes, and a container started on it in a folder of its own. A variant file
 * (test resource) holds
 * <pre>
 * &lt;variant&gt;
 *   &lt;property name="..." value="..."/&gt;              added before the components (optional)
 *   &lt;replace first="ObjectName" last="ObjectName"&gt;   the run of default components first..last
 *     &lt;component .../&gt; ...                          is replaced by these
 *   &lt;/replace&gt;
 * &lt;/variant&gt;
 * </pre>
 * The data folder FMQ_DB_PATH and the configuration folder FMQ_CONFIG_PATH are set to folders of
 * the test's folder, and the client port PELVIBEX_PORT to a free port, while the test runs;
 * restore() puts the old values back.
 */
public class DeploymentVariant
{
    private static final String[] PROPERTIES = { "FMQ_DB_PATH", "FMQ_CONFIG_PATH", "PELVIBEX_PORT" };

    private File m_file;
    private Properties m_saved = new Properties();

    /**
     * Writes the default deployment changed by the variant resource (null: unchanged) into dir
     * and points the data and configuration folders at dir/data and dir/config.
     */
    public DeploymentVariant(String variantResource, File dir) throws Exception
    {
        this(dir, variantResource == null ? new String[0] : new String[] { variantResource });
    }

    /**
     * The same with the changes of several variant resources, applied in order.
     */
    public DeploymentVariant(File dir, String[] variantResources) throws Exception
    {
        Document deployment = parse(ContainerServer.DEFAULT_DEPLOYMENT);
        for (int i = 0; i < variantResources.length; i++)
            apply(deployment, parse(variantResources[i]));
        m_file = new File(dir, "deployment.xml");
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(deployment), new StreamResult(m_file));

        for (int i = 0; i < PROPERTIES.length; i++)
        {
            String old = System.getProperty(PROPERTIES[i]);
            if (old != null)
                m_saved.setProperty(PROPERTIES[i], old);
        }
        File config = new File(dir, "config");
        config.mkdirs();
        System.setProperty("FMQ_DB_PATH", new File(dir, "data").getAbsolutePath());
        System.setProperty("FMQ_CONFIG_PATH", config.getAbsolutePath());
        ServerSocket free = new ServerSocket(0);
        System.setProperty("PELVIBEX_PORT", String.valueOf(free.getLocalPort()));
        free.close();
    }

    public File getFile()
    {
        return m_file;
    }

    /**
     * A container on the deployment with every component deployed (no boot bean).
     */
    public ContainerServer start() throws Exception
    {
        ContainerServer server = new ContainerServer(m_file.getAbsolutePath());
        try
        {
            server.deployServices();
        }
        catch (Exception e)
        {
            server.shutdown();
            throw e;
        }
        return server;
    }

    public void restore()
    {
        for (int i = 0; i < PROPERTIES.length; i++)
        {
            String old = m_saved.getProperty(PROPERTIES[i]);
            if (old == null)
                System.clearProperty(PROPERTIES[i]);
            else
                System.setProperty(PROPERTIES[i], old);
        }
    }

    private static Document parse(String resource) throws Exception
    {
        InputStream in = DeploymentVariant.class.getClassLoader().getResourceAsStream(resource);
        if (in == null)
            throw new IllegalArgumentException("resource not found: " + resource);
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        finally
        {
            in.close();
        }
    }

    private static void apply(Document deployment, Document variant)
    {
        NodeList properties = variant.getDocumentElement().getElementsByTagName("property");
        Node firstComponent = deployment.getDocumentElement().getElementsByTagName("component").item(0);
        for (int i = 0; i < properties.getLength(); i++)
            deployment.getDocumentElement().insertBefore(deployment.importNode(properties.item(i), true), firstComponent);
        NodeList replaces = variant.getDocumentElement().getElementsByTagName("replace");
        for (int i = 0; i < replaces.getLength(); i++)
        {
            Element replace = (Element) replaces.item(i);
            Element first = component(deployment, replace.getAttribute("first"));
            Element last = component(deployment, replace.getAttribute("last"));
            Node parent = first.getParentNode();
            NodeList added = replace.getElementsByTagName("component");
            for (int j = 0; j < added.getLength(); j++)
                parent.insertBefore(deployment.importNode(added.item(j), true), first);
            Node n = first;
            while (true)
            {
                Node next = n.getNextSibling();
                parent.removeChild(n);
                if (n == last)
                    break;
                n = next;
            }
        }
    }

    private static Element component(Document deployment, String name)
    {
        NodeList components = deployment.getDocumentElement().getElementsByTagName("component");
        for (int i = 0; i < components.getLength(); i++)
        {
            Element e = (Element) components.item(i);
            if (e.getAttribute("name").equals(name))
                return e;
        }
        throw new IllegalArgumentException("no component " + name + " in the default deployment");
    }
}
