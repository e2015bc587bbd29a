/*
 * Wraps the caching naming manager as a managed component whose service lifecycle calls map onto
 * the manager's create, start, stop and destroy. setNamingManagerSupport must supply the fallback
 * manager before createService, since configure throws unless both the logger and the fallback are
 * present.
 */
package pelvibex.jms.nm.cache;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.jmx.RuntimeMBean;
import pelvibex.jms.nm.INamingManager;
import pelvibex.jms.nm.cache.config.NamingManagerConfig;

import javax.management.ObjectName;

public class NamingManagerServiceMBean extends ComponentMBean {

    NamingManagerCacheImpl m_manager = null;
    IConfig m_config = null;

    public NamingManagerServiceMBean(){
        m_manager = new NamingManagerCacheImpl();
    }

    public Object getResource(){
        return m_manager;
    }

    public void setNamingManagerSupport(ObjectName namingManagerSupport){
      RuntimeMBean rsrcMBean = (RuntimeMBean) getObject(namingManagerSupport);
       m_manager.setFallbackNamingManager((INamingManager)rsrcMBean.getResource());
    }

    public void configure() throws PelvibexException
    {
        m_manager.setLogger(m_logFactory);

        m_config=m_configurationManager.loadDMI(NamingManagerConfig.class.getName(),this.m_objectName);
        m_manager.configure(m_config);
    }

    public void createService() throws PelvibexException
    {
        // Configuration runs first so that create can read the time to live from the loaded
        // config.
        configure();
        m_manager.create();
    }

    public void startService() throws PelvibexException
    {
        m_manager.start();
    }

    public void stopService() throws PelvibexException
    {
        m_manager.stop();
    }
    public void destroyService(){
        m_manager.destroy();
        m_manager = null;
    }

    public Object lookup(String propName) throws PelvibexException {
        // The name is upper-cased here and again by the manager, so lookups ignore case.
        return m_manager.lookup(propName.toUpperCase());
    }
}
