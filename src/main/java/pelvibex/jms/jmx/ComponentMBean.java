package pelvibex.jms.jmx;

import pelvibex.jms.cfgmgr.IConfigurationManager;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.jmx.util.JMXUtil;
import pelvibex.jms.log.IPelvibexLoggerFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Base of every deployable server service. Knows its name, its MBean server, the logger factory
 * and the configuration manager, resolves sibling objects by ObjectName and registers child
 * runtime beans.
 *
 * Hosting: construct, set the logger factory and configuration manager, register the bean with
 * an MBean server (this sets m_mBeanServer and m_objectName), call the ObjectName-valued
 * dependency setters, then createService() and startService(); on shutdown stopService() and
 * destroyService().
 */
public abstract class ComponentMBean extends RuntimeMBean
{
    /** the name this bean is registered under */
    protected ObjectName m_objectName;

    protected IPelvibexLoggerFactory m_logFactory;

    protected IConfigurationManager m_configurationManager;

    /** the MBean server this bean is registered with */
    protected MBeanServer m_mBeanServer;

    public ComponentMBean()
    {
    }

    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception
    {
        m_mBeanServer = server;
        m_objectName = name;
        return super.preRegister(server, name);
    }

    /**
     * The name this bean is deployed under (the source of its server events).
     */
    public ObjectName getObjectName()
    {
        return m_objectName;
    }

    public void setLogFactory(IPelvibexLoggerFactory logFactory)
    {
        m_logFactory = logFactory;
    }

    public void setConfigurationManager(IConfigurationManager configurationManager)
    {
        m_configurationManager = configurationManager;
    }

    /* life cycle hooks, overridden by the services */

    public void createService() throws PelvibexException
    {
    }

    public void startService() throws PelvibexException
    {
    }

    public void stopService() throws PelvibexException
    {
    }

    public void destroyService() throws PelvibexException
    {
    }

    /* helpers for the services */

    /**
     * @return the Java object registered (or bound) under the name on this bean's server, or null
     */
    protected Object getObject(ObjectName name)
    {
        return JMXUtil.getObject(m_mBeanServer, name);
    }

    protected boolean isRegistered(ObjectName name)
    {
        return m_mBeanServer.isRegistered(name);
    }

    /**
     * Registers a runtime bean under the name on this bean's server.
     *
     * @param flag not used; every caller passes false
     */
    protected void registrationHandler(ObjectName name, RuntimeMBean bean, boolean flag) throws PelvibexException
    {
        try
        {
            m_mBeanServer.registerMBean(bean, name);
        }
        catch (Exception e)
        {
            throw new PelvibexException(ComponentMBean.class, "REGISTRATION_FAILED", name, e);
        }
    }

    protected void unregister(ObjectName name) throws PelvibexException
    {
        try
        {
            m_mBeanServer.unregisterMBean(name);
        }
        catch (Exception e)
        {
            throw new PelvibexException(ComponentMBean.class, "UNREGISTRATION_FAILED", name, e);
        }
    }
}
