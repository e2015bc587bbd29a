package pelvibex.jms.nm.rdbms;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.nm.rdbms.config.NamingManagerConfig;
import pelvibex.jms.util.timer.ITimerService;

import javax.management.ObjectName;

/**
 * The mbean which represents the naming manager. The naming manager service mbean uses
 * the corresponding impl usually.
 * @see NamingManagerImpl
 */

public class NamingManagerServiceMBean extends ComponentMBean
{
    /**
     * Assigned only in the constructor, so getResource and every lifecycle call act on the same
     * instance.
     */
    private NamingManagerImpl namingManager = null;

    /**
     * Constructor
     */
    public NamingManagerServiceMBean()
    {
        this.namingManager = new NamingManagerImpl();
    }

    /**
     * To return the resource on which the operations are to be performed.
     * @return Impl object of naming manager
     */
    public Object getResource()
    {
        return this.namingManager;
    }


    /**
     * To set the "Timer Service" parameter.
     * @param objectName ObjectName of the timer service mbean.
     */
    public void setTimerService(ObjectName objectName)
    {
        // The object registered under objectName must implement ITimerService, or the cast throws
        // ClassCastException.
        this.namingManager.setTimerService((ITimerService)getObject(objectName));
    }


    /**
     * Configures the naming manager using the configuration info.
     * @throws PelvibexException When an error occurs during configuration.
     */
    public void configure() throws PelvibexException
    {
        this.namingManager.setLogger(m_logFactory);

        // The configuration is loaded by this mbean's object name each time configure runs.
        this.namingManager.configure(m_configurationManager.loadDMI(NamingManagerConfig.class.getName(),m_objectName));
    }

    /**
     * creates naming manager with the help of the naming manager impl.
     * @throws PelvibexException When creating naming manager fails.
     */
    public void createService() throws PelvibexException
    {
        // Configure runs before every create, so a create after destroy applies the currently
        // stored settings again.
        this.configure();
        this.namingManager.create();
    }

    /**
     * To start the naming manager.
     * @throws PelvibexException When the naming manager fails to start.
     */
    public void startService() throws PelvibexException
    {
        this.namingManager.start();
    }

    /**
     * To stop the naming manager.
     * @throws PelvibexException When the naming manager fails to stop.
     */
    public void stopService() throws PelvibexException
    {
        this.namingManager.stop();
    }

    /**
     * To destroy the naming manager.
     */
    public void destroyService()
    {
        this.namingManager.destroy();
    }

    /**
     * returns a resource specified by name
     * @param name   name of the resource to be looked up
     * @throws  PelvibexException  In case of errors during the lookup
     */
    public Object lookup(String name)
            throws PelvibexException
    {
        // The name is uppercased here before the lookup, so mbean callers get case-insensitive
        // names whatever the impl does with case.
        return this.namingManager.lookup(name.toUpperCase());
    }

}
