// Stand-in for the JMX container host program that created, wired and drove the server
// components (not in this project). It does the host's part and no more: one MBean server, the
// ContainerServer bean, the boot bean, the components of a deployment file in order, and their
// shutdown in reverse order.
package com.pelvibex.container;

import pelvibex.jms.common.DefaultServerConfiguration;
import pelvibex.jms.component.lifecycle.DefaultComponent;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.jmx.RuntimeMBean;
import pelvibex.jms.jmx.util.JMXUtil;
import pelvibex.jms.log.IPelvibexLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The container. Construction creates the MBean server (through MBeanServerFactory, so
 * MBeanServerFactory.findMBeanServer(null) finds it), registers this bean as
 * Container.CoreComponents:Name=ContainerServer and reads the deployment file:
 * <pre>
 * &lt;deployment&gt;
 *   &lt;property name="FMQ_DB_PATH" value="${PELVIBEX_HOME}/data"/&gt;   default of an unset system property
 *   &lt;component name="ObjectName" class="a.Class" [config="a.ConfigClass"]&gt;
 *     (or setting="PTP_SERVICE_MANAGER": the class that DefaultServerConfiguration names for it)
 *     &lt;depends attribute="Cache" on="ObjectName of a component deployed before"/&gt;
 *     &lt;setting name="Path" value="${FMQ_DB_PATH}/qgms"/&gt;
 *   &lt;/component&gt;
 * &lt;/deployment&gt;
 * </pre>
 * "${name}" in a value is replaced by the system property. main deploys the boot bean
 * (FMQBootstrapMBean, fixed here) and then the file's components; deployServices deploys only the
 * latter, and restart undeploys and deploys them again. How a component is deployed depends on
 * its class:
 * <ul>
 * <li>ComponentMBean: log factory and configuration manager set, registered under its name, each
 *     depends setter set&lt;attribute&gt;(ObjectName) called, then createService and startService;
 *     its settings are what the configuration manager's loadDMI fills its config bean from.
 *     Shutdown: stopService, destroyService, unregistered.</li>
 * <li>DefaultComponent: setLogger(log factory) if it has one, configure(config class filled from
 *     the settings), create, start; bound under its name. Shutdown: stop, destroy, unbound.</li>
 * <li>RuntimeMBean: settings through its bean setters, registered. Shutdown: unregistered.</li>
 * <li>any other class: settings through its bean setters, bound, start() if it has one.
 *     Shutdown: stop() if it has one, unbound.</li>
 * </ul>
 */
public class ContainerServer implements ContainerServerMBean
{
    /** the deployment file main uses without an argument (a resource of the main code) */
    public static final String DEFAULT_DEPLOYMENT = "pelvibex-deployment.xml";

    public static final String CONTAINER_SERVER_NAME = "Container.CoreComponents:Name=ContainerServer";

    /** the boot bean: deployed by main before every component of the deployment file */
    public static final String BOOT_BEAN_NAME = "Pelvibex.FMQ:ServiceType=FMQBootstrap";
    private static final String BOOT_BEAN_CLASS = "pelvibex.jms.fmq.boot.FMQBootstrapMBean";

    private static final int COMPONENT_MBEAN = 0;
    private static final int DEFAULT_COMPONENT = 1;
    private static final int RUNTIME_MBEAN = 2;
    private static final int PLAIN_OBJECT = 3;

    private MBeanServer m_server;
    private LogFactory m_logFactory = new LogFactory();
    private ConfigurationManager m_configurationManager = new ConfigurationManager();
    private IPelvibexLogger m_logger = m_logFactory.getLogger("Pelvibex.Container");

    /** the components of the deployment file, in order */
    private Vector m_components = new Vector();
    /** the deployed components, in order of deployment */
    private Vector m_deployed = new Vector();
    private boolean m_shutDown = false;

    /**
     * @param deployment the deployment file: a file path, or else the name of a resource of the
     *                   class path (e.g. DEFAULT_DEPLOYMENT)
     * @throws IllegalArgumentException if the file cannot be found or read
     */
    public ContainerServer(String deployment)
    {
        readDeployment(deployment);
        m_server = MBeanServerFactory.createMBeanServer();
        try
        {
            m_server.registerMBean(this, new ObjectName(CONTAINER_SERVER_NAME));
        }
        catch (Exception e)
        {
            MBeanServerFactory.releaseMBeanServer(m_server);
            throw new IllegalStateException("cannot register " + CONTAINER_SERVER_NAME, e);
        }
    }

    /**
     * The start command: deploys the boot bean, then the components of the deployment file
     * (argument 0, default DEFAULT_DEPLOYMENT), and returns when the container has been shut
     * down. If a deployment fails, the container is shut down and the error thrown.
     */
    public static void main(String[] args) throws Exception
    {
        ContainerServer server = new ContainerServer(args.length > 0 ? args[0] : DEFAULT_DEPLOYMENT);
        try
        {
            // A shutdown (from the boot bean's licence check) waits until both are deployed.
            synchronized (server)
            {
                server.deploy(new Component(new ObjectName(BOOT_BEAN_NAME), BOOT_BEAN_CLASS));
                server.deployServices();
                server.m_logger.info(ContainerServer.class, "STARTED", Integer.valueOf(server.m_deployed.size()));
            }
        }
        catch (Exception e)
        {
            server.shutdown();
            throw e;
        }
        server.waitForShutdown();
        server.m_logger.info(ContainerServer.class, "SHUT_DOWN");
    }

    /**
     * Deploys the components of the deployment file in order: everything that comes after the
     * boot bean.
     *
     * @throws Exception the failure of the first component that could not be deployed; the
     *                   components deployed before it stay deployed until shutdown
     */
    public synchronized void deployServices() throws Exception
    {
        for (int i = 0; i < m_components.size(); i++)
            deploy((Component) m_components.elementAt(i));
    }

    /**
     * Stops and destroys the deployed components in reverse order, unregisters them and this
     * bean, and releases the MBean server. Failures are logged; a second call does nothing.
     */
    public synchronized void shutdown()
    {
        if (m_shutDown)
            return;
        m_shutDown = true;
        undeployComponents(false);
        try
        {
            m_server.unregisterMBean(new ObjectName(CONTAINER_SERVER_NAME));
        }
        catch (Exception e)
        {
            m_logger.error(ContainerServer.class, "UNREGISTRATION_FAILED", CONTAINER_SERVER_NAME, e);
        }
        MBeanServerFactory.releaseMBeanServer(m_server);
        notifyAll();
    }

    /**
     * Restarts the components of the deployment file: undeploys them in reverse order as shutdown
     * does (failures are logged), then deploys them again in order, as new objects. The boot bean
     * stays deployed as it is.
     *
     * @throws Exception the failure of the first component that could not be deployed again
     */
    public synchronized void restart() throws Exception
    {
        if (m_shutDown)
            throw new IllegalStateException("the container is shut down");
        undeployComponents(true);
        deployServices();
        m_logger.info(ContainerServer.class, "RESTARTED", Integer.valueOf(m_deployed.size()));
    }

    /**
     * Undeploys the deployed components in reverse order (the boot bean too unless it stays);
     * failures are logged.
     */
    private void undeployComponents(boolean bootBeanStays)
    {
        for (int i = m_deployed.size() - 1; i >= 0; i--)
        {
            Component c = (Component) m_deployed.elementAt(i);
            if (bootBeanStays && !m_components.contains(c))
                continue;
            try
            {
                undeploy(c);
            }
            catch (Throwable t)
            {
                m_logger.error(ContainerServer.class, "UNDEPLOY_FAILED", c.m_name, unwrap(t));
            }
            m_deployed.removeElementAt(i);
        }
    }

    public MBeanServer getMBeanServer()
    {
        return m_server;
    }

    /**
     * @return the Java object registered or bound under the name, or null
     */
    public Object getObject(String objectName)
    {
        try
        {
            return JMXUtil.getObject(m_server, new ObjectName(objectName));
        }
        catch (MalformedObjectNameException e)
        {
            throw new IllegalArgumentException(objectName, e);
        }
    }

    private synchronized void waitForShutdown() throws InterruptedException
    {
        while (!m_shutDown)
            wait();
    }

    private void deploy(Component c) throws Exception
    {
        if (m_shutDown)
            throw new IllegalStateException("the container is shut down");
        try
        {
            Object obj = Class.forName(c.m_className).getDeclaredConstructor().newInstance();
            m_configurationManager.setSettings(c.m_name, c.m_settings);
            if (obj instanceof ComponentMBean)
            {
                ComponentMBean bean = (ComponentMBean) obj;
                bean.setLogFactory(m_logFactory);
                bean.setConfigurationManager(m_configurationManager);
                c.m_kind = COMPONENT_MBEAN;
                c.m_object = obj;
                m_server.registerMBean(bean, c.m_name);
                m_deployed.addElement(c);
                for (int i = 0; i < c.m_depends.size(); i++)
                {
                    String[] dep = (String[]) c.m_depends.elementAt(i);
                    obj.getClass().getMethod("set" + dep[0], new Class[] { ObjectName.class })
                            .invoke(obj, new Object[] { new ObjectName(dep[1]) });
                }
                bean.createService();
                bean.startService();
            }
            else if (obj instanceof DefaultComponent)
            {
                DefaultComponent component = (DefaultComponent) obj;
                Method setLogger = findMethod(obj, "setLogger");
                if (setLogger != null)
                    setLogger.invoke(obj, new Object[] { m_logFactory });
                component.configure(m_configurationManager.loadDMI(c.m_configClassName, c.m_name));
                c.m_kind = DEFAULT_COMPONENT;
                c.m_object = obj;
                JMXUtil.bindObject(m_server, c.m_name, obj);
                m_deployed.addElement(c);
                component.create();
                component.start();
            }
            else
            {
                ConfigurationManager.applySettings(obj, c.m_settings);
                c.m_object = obj;
                if (obj instanceof RuntimeMBean)
                {
                    c.m_kind = RUNTIME_MBEAN;
                    m_server.registerMBean(obj, c.m_name);
                    m_deployed.addElement(c);
                }
                else
                {
                    c.m_kind = PLAIN_OBJECT;
                    JMXUtil.bindObject(m_server, c.m_name, obj);
                    m_deployed.addElement(c);
                    Method start = findMethod(obj, "start");
                    if (start != null)
                        start.invoke(obj, new Object[0]);
                }
            }
            m_logger.info(ContainerServer.class, "DEPLOYED", c.m_name);
        }
        catch (Throwable t)
        {
            Throwable cause = unwrap(t);
            throw new Exception("cannot deploy " + c.m_name + " (" + c.m_className + "): " + cause, cause);
        }
    }

    private void undeploy(Component c) throws Exception
    {
        Object obj = c.m_object;
        switch (c.m_kind)
        {
            case COMPONENT_MBEAN:
                try
                {
                    ((ComponentMBean) obj).stopService();
                    ((ComponentMBean) obj).destroyService();
                }
                finally
                {
                    m_server.unregisterMBean(c.m_name);
                }
                break;
            case DEFAULT_COMPONENT:
                try
                {
                    ((DefaultComponent) obj).stop();
                    ((DefaultComponent) obj).destroy();
                }
                finally
                {
                    JMXUtil.unbindObject(m_server, c.m_name);
                }
                break;
            case RUNTIME_MBEAN:
                m_server.unregisterMBean(c.m_name);
                break;
            default:
                try
                {
                    Method stop = findMethod(obj, "stop");
                    if (stop != null)
                        stop.invoke(obj, new Object[0]);
                }
                finally
                {
                    JMXUtil.unbindObject(m_server, c.m_name);
                }
        }
        m_logger.info(ContainerServer.class, "UNDEPLOYED", c.m_name);
    }

    /**
     * @return the public method of the name with no parameters, or (for setLogger) with one
     */
    private static Method findMethod(Object obj, String name)
    {
        Method[] methods = obj.getClass().getMethods();
        int count = name.equals("setLogger") ? 1 : 0;
        for (int i = 0; i < methods.length; i++)
        {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == count)
                return methods[i];
        }
        return null;
    }

    private static Throwable unwrap(Throwable t)
    {
        while (t instanceof InvocationTargetException && t.getCause() != null)
            t = t.getCause();
        return t;
    }

    private void readDeployment(String deployment)
    {
        try
        {
            InputStream in;
            if (new File(deployment).isFile())
                in = new FileInputStream(deployment);
            else
                in = ContainerServer.class.getClassLoader().getResourceAsStream(deployment);
            if (in == null)
                throw new IllegalArgumentException("deployment file not found: " + deployment);
            Document doc;
            try
            {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
            finally
            {
                in.close();
            }
            Element root = doc.getDocumentElement();
            NodeList properties = root.getElementsByTagName("property");
            for (int i = 0; i < properties.getLength(); i++)
            {
                Element p = (Element) properties.item(i);
                if (System.getProperty(p.getAttribute("name")) == null)
                    System.setProperty(p.getAttribute("name"), substitute(p.getAttribute("value")));
            }
            NodeList components = root.getElementsByTagName("component");
            for (int i = 0; i < components.getLength(); i++)
            {
                Element e = (Element) components.item(i);
                // a service named by a server setting (e.g. PTP_SERVICE_MANAGER) is loaded from it
                String className = e.getAttribute("class");
                if (e.hasAttribute("setting"))
                {
                    DefaultServerConfiguration.intialize();
                    className = DefaultServerConfiguration.getDefaultValue(e.getAttribute("setting"));
                }
                Component c = new Component(new ObjectName(e.getAttribute("name")), className);
                if (e.hasAttribute("config"))
                    c.m_configClassName = e.getAttribute("config");
                NodeList depends = e.getElementsByTagName("depends");
                for (int j = 0; j < depends.getLength(); j++)
                {
                    Element d = (Element) depends.item(j);
                    c.m_depends.addElement(new String[] { d.getAttribute("attribute"), substitute(d.getAttribute("on")) });
                }
                NodeList settings = e.getElementsByTagName("setting");
                for (int j = 0; j < settings.getLength(); j++)
                {
                    Element s = (Element) settings.item(j);
                    c.m_settings.setProperty(s.getAttribute("name"), substitute(s.getAttribute("value")));
                }
                m_components.addElement(c);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("cannot read deployment file " + deployment + ": " + e, e);
        }
    }

    /**
     * Replaces each "${name}" by the system property (an unset property by "").
     */
    private static String substitute(String value)
    {
        StringBuffer b = new StringBuffer();
        int from = 0;
        int start;
        while ((start = value.indexOf("${", from)) >= 0)
        {
            int end = value.indexOf('}', start);
            if (end < 0)
                break;
            b.append(value.substring(from, start));
            b.append(System.getProperty(value.substring(start + 2, end), ""));
            from = end + 1;
        }
        b.append(value.substring(from));
        return b.toString();
    }

    /** one component of the deployment */
    private static class Component
    {
        ObjectName m_name;
        String m_className;
        String m_configClassName;
        /** String[] { attribute, ObjectName } */
        Vector m_depends = new Vector();
        Properties m_settings = new Properties();
        int m_kind;
        Object m_object;

        Component(ObjectName name, String className)
        {
            m_name = name;
            m_className = className;
        }
    }
}
