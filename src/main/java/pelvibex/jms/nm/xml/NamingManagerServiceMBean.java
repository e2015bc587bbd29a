/*
 * Wraps one NamingManagerImpl, made in the constructor, as a lifecycle-managed component and
 * passes create, start, stop and destroy on to it. createService must run before startService. It
 * calls configure, which gives the manager the logger factory and the NamingManagerConfig loaded
 * for this MBean's object name, and only then calls create.
 */
package pelvibex.jms.nm.xml;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.nm.xml.config.NamingManagerConfig;

/**
 * The MBean for the <code>NamingManager</code>.
 *
 */

public  class NamingManagerServiceMBean extends ComponentMBean
{
    /**
     * The single manager instance; getResource hands this same object to callers.
     */
    NamingManagerImpl m_manager = null;

    public NamingManagerServiceMBean()
    {
        m_manager = new NamingManagerImpl();
    }

    public Object getResource()
    {
        return m_manager;
    }

    public void configure() throws PelvibexException
    {
        m_manager.setLogger(m_logFactory);
        // Setting the logger first means the manager can log while it applies its configuration.
        m_manager.configure(m_configurationManager.loadDMI(NamingManagerConfig.class.getName(), m_objectName));
    }

    /**
     * Create the <code>NamingManager</code>
     *
     * @throws PelvibexException
     */
    public void createService() throws PelvibexException
    {
        configure();
        m_manager.create();
    }

    /**
     * Start the <code>NamingManager</code>
     *
     * @throws PelvibexException
     */
    public void startService() throws PelvibexException
    {
        m_manager.start();
    }

    /**
     * Stop the <code>NamingManager</code>
     *
     * @throws PelvibexException
     */
    public void stopService() throws PelvibexException
    {
        m_manager.stop();
    }

    /**
     * Destroy the <code>NamingManager</code>
     */
    public void destroyService()
    {
        m_manager.destroy();
    }

    public Object lookup(String name) throws PelvibexException
    {
        // The name is upper-cased before the lookup to match the config setters, which store names
        // upper-cased. So "myQueue" finds an entry saved as "MYQUEUE".
        return m_manager.lookup(name.toUpperCase());
    }

}
