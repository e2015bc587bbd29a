package pelvibex.jms.rdbms.def;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.rdbms.def.config.DBManagerConfig;

/**
 * Service bean of the database manager. Its resource is the IDBManager that the database stores
 * get through their setDBManager(ObjectName) setters; its settings are those of DBManagerConfig.
 */
public class DBManagerServiceMBean extends ComponentMBean
{
    private DBManagerImpl m_manager = new DBManagerImpl();

    public DBManagerServiceMBean()
    {
    }

    public Object getResource()
    {
        return m_manager;
    }

    public boolean isUsable()
    {
        return m_manager.isEnabled();
    }

    public void createService() throws PelvibexException
    {
        m_manager.setLogger(m_logFactory);
        m_manager.configure(m_configurationManager.loadDMI(DBManagerConfig.class.getName(), m_objectName));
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

    public void destroyService() throws PelvibexException
    {
        m_manager.destroy();
    }
}
