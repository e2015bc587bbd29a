/*
 * Wraps one naming manager as a managed component and exposes it as the resource. createService
 * runs configure before create, so the logger and loaded settings reach the manager before it is
 * created; start, stop and destroy are passed straight through.
 */
package pelvibex.jms.nm.ldap4;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.nm.ldap4.config.NamingManagerConfig;
import pelvibex.jms.util.timer.ITimerService;

import javax.management.ObjectName;

public class NamingManagerServiceMBean extends ComponentMBean
{
    private NamingManagerImpl namingManager =  null;
    private IConfig config = null;

    public NamingManagerServiceMBean()
    {
        namingManager = new NamingManagerImpl();
    }

    public Object getResource()
    {
        return namingManager;
    }

    /**
     * The name is resolved through getObject and cast to ITimerService; an object of any other
     * type fails here with ClassCastException.
     */
    public void setTimerService(ObjectName timerService)
    {
        namingManager.setTimerService((ITimerService)this.getObject(timerService));
    }

    public void configure() throws PelvibexException
    {
        namingManager.setLogger(m_logFactory);
        // Settings are loaded using the config class name together with this component's object
        // name.
        config = m_configurationManager.loadDMI(NamingManagerConfig.class.getName(), m_objectName);
        namingManager.configure(config);
    }

    public void createService() throws PelvibexException
    {
        configure();
        namingManager.create();
    }

    public void startService() throws PelvibexException
    {
        namingManager.start();
    }

    public void stopService() throws PelvibexException
    {
        namingManager.stop();
    }

    public void destroyService()
    {
        namingManager.destroy();
    }

    /**
     * Names are upper-cased first, so "queue.a" and "QUEUE.A" find the same entry; a null name
     * throws NullPointerException.
     */
    public Object lookup(String lookupname) throws PelvibexException
    {
        return namingManager.lookup(lookupname.toUpperCase());
    }
}
