// Stand-in for the admin service manager of the MQ server ("the kernel", not in this project),
// named by DefaultServerConfiguration.ADMIN_SERVICE_MANAGER: it hands out the server's admin
// connection factory (to util.LPCUtil and to the client listener), whose connections give the admin
// services over the deployed parts: the queue and topic stores, the naming manager, the realm, the
// trace, log, snooper and dispatcher managers, the point-to-point and publish/subscribe
// managers' connections and the XA manager's transaction branches.
package pelvibex.jms.ex.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.ExConnectionInfo;
import pelvibex.jms.ex.admin.config.ExAdminServiceConfig;
import pelvibex.jms.ex.ptp.ExPTPServiceManager;
import pelvibex.jms.ex.ptp.xa.ExXAPTPServiceManager;
import pelvibex.jms.ex.pubsub.ExPubSubServiceManager;
import pelvibex.jms.gms.qgms.IQGMSManager;
import pelvibex.jms.gms.tgms.IGMSManager;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.jmx.RuntimeMBean;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.nm.INamingManager;
import pelvibex.jms.realm.RealmManagerImpl;
import pelvibex.jms.services.admin.IAdminConnectionFactory;
import pelvibex.jms.services.admin.IDispatcherAdminService;
import pelvibex.jms.services.admin.ILogAdminService;
import pelvibex.jms.services.admin.ISnooperAdminService;
import pelvibex.jms.services.admin.ITraceAdminService;

import java.util.Hashtable;

import javax.management.ObjectName;

/**
 * Deployed as Pelvibex.FMQ:ServiceType=AdminService (util.LPCUtil looks it up as "AdminService").
 * Dependencies (set before createService): PersistentQueueStore and NonPersistentQueueStore
 * (IQGMSManager beans), TopicStore (an IGMSManager bean), NamingManager (a bean whose resource is
 * an INamingManager), RealmManager, PtPManager, PubSubManager, XAPtPManager, TraceManager, LogManager,
 * SnooperManager and DispatcherManager (beans that are the admin services of their kind).
 */
public class ExAdminServiceManager extends ComponentMBean
{
    /** the host bean whose shutdown stops the server and whose restart restarts it */
    private static final String CONTAINER_SERVER = "Container.CoreComponents:Name=ContainerServer";

    private IQGMSManager m_persistentStore;
    private IQGMSManager m_nonPersistentStore;
    private IGMSManager m_topicStore;
    private INamingManager m_namingManager;
    private RealmManagerImpl m_realmManager;
    private ExPTPServiceManager m_ptpManager;
    private ExPubSubServiceManager m_pubSubManager;
    private ExXAPTPServiceManager m_xaPtpManager;
    private ITraceAdminService m_traceManager;
    private ILogAdminService m_logManager;
    private ISnooperAdminService m_snooperManager;
    private IDispatcherAdminService m_dispatcherManager;
    private ExAdminServiceConfig m_config;
    private IPelvibexLogger m_logger;

    private ExMQAdminService m_adminService;
    private ExNamingAdminService m_namingService;
    private ExMonitoringAdminService m_monitoringService;
    private int m_lastToken = 0;

    public ExAdminServiceManager()
    {
    }

    public Object getResource()
    {
        return this;
    }

    public void setPersistentQueueStore(ObjectName name)
    {
        m_persistentStore = (IQGMSManager) getObject(name);
    }

    public void setNonPersistentQueueStore(ObjectName name)
    {
        m_nonPersistentStore = (IQGMSManager) getObject(name);
    }

    public void setTopicStore(ObjectName name)
    {
        m_topicStore = (IGMSManager) getObject(name);
    }

    public void setNamingManager(ObjectName name)
    {
        m_namingManager = (INamingManager) ((RuntimeMBean) getObject(name)).getResource();
    }

    public void setRealmManager(ObjectName name)
    {
        m_realmManager = (RealmManagerImpl) getObject(name);
    }

    public void setPtPManager(ObjectName name)
    {
        m_ptpManager = (ExPTPServiceManager) getObject(name);
    }

    public void setPubSubManager(ObjectName name)
    {
        m_pubSubManager = (ExPubSubServiceManager) getObject(name);
    }

    public void setXAPtPManager(ObjectName name)
    {
        m_xaPtpManager = (ExXAPTPServiceManager) getObject(name);
    }

    public void setTraceManager(ObjectName name)
    {
        m_traceManager = (ITraceAdminService) getObject(name);
    }

    public void setLogManager(ObjectName name)
    {
        m_logManager = (ILogAdminService) getObject(name);
    }

    public void setSnooperManager(ObjectName name)
    {
        m_snooperManager = (ISnooperAdminService) getObject(name);
    }

    public void setDispatcherManager(ObjectName name)
    {
        m_dispatcherManager = (IDispatcherAdminService) getObject(name);
    }

    public void createService() throws PelvibexException
    {
        m_config = (ExAdminServiceConfig) m_configurationManager.loadDMI(ExAdminServiceConfig.class.getName(), m_objectName);
        m_logger = m_logFactory.getLogger("Pelvibex.FMQ.Services.Admin");
        m_adminService = new ExMQAdminService(this);
        m_namingService = new ExNamingAdminService(m_namingManager);
        m_monitoringService = new ExMonitoringAdminService();
    }

    public void stopService() throws PelvibexException
    {
        m_monitoringService.stopMonitors();
    }

    /**
     * Called by util.LPCUtil and by the client listener.
     *
     * @param factoryName the name of the admin connection factory the client was made from
     */
    public IAdminConnectionFactory getAdminConnectionFactory(String factoryName)
    {
        return new ExAdminConnectionFactory(this, factoryName);
    }

    synchronized int nextToken()
    {
        return ++m_lastToken;
    }

    /**
     * The property table of an admin connection.
     */
    Hashtable getConnectionProperties()
    {
        return ExConnectionInfo.properties(getServerName());
    }

    /**
     * Stops the server: the host shuts every component down.
     */
    void shutdownServer()
    {
        invokeContainer("shutdown", "SERVER_SHUTDOWN");
    }

    /**
     * Restarts the server: the host restarts every component after the boot bean.
     */
    void restartServer()
    {
        invokeContainer("restart", "SERVER_RESTART");
    }

    /**
     * Invokes the host's operation from a thread of its own, so that the request that asked for it
     * can be answered first; logged as key_REQUESTED, a failure as key_FAILED.
     */
    private void invokeContainer(final String operation, final String key)
    {
        m_logger.info(ExAdminServiceManager.class, key + "_REQUESTED");
        final javax.management.MBeanServer server = m_mBeanServer;
        new Thread("PelvibexMQ Admin " + operation)
        {
            public void run()
            {
                try
                {
                    server.invoke(new ObjectName(CONTAINER_SERVER), operation, new Object[0], new String[0]);
                }
                catch (Exception e)
                {
                    m_logger.error(ExAdminServiceManager.class, key + "_FAILED", e);
                }
            }
        }.start();
    }

    String getServerName()
    {
        return m_config.getServerName();
    }

    String getAdminObjectsFile()
    {
        return m_config.getAdminObjectsFile();
    }

    IQGMSManager getPersistentStore()
    {
        return m_persistentStore;
    }

    IQGMSManager getNonPersistentStore()
    {
        return m_nonPersistentStore;
    }

    IGMSManager getTopicStore()
    {
        return m_topicStore;
    }

    INamingManager getNamingManager()
    {
        return m_namingManager;
    }

    RealmManagerImpl getRealmManager()
    {
        return m_realmManager;
    }

    ExPTPServiceManager getPtPManager()
    {
        return m_ptpManager;
    }

    ExPubSubServiceManager getPubSubManager()
    {
        return m_pubSubManager;
    }

    ExXAPTPServiceManager getXAPtPManager()
    {
        return m_xaPtpManager;
    }

    ITraceAdminService getTraceManager()
    {
        return m_traceManager;
    }

    ILogAdminService getLogManager()
    {
        return m_logManager;
    }

    ISnooperAdminService getSnooperManager()
    {
        return m_snooperManager;
    }

    IDispatcherAdminService getDispatcherManager()
    {
        return m_dispatcherManager;
    }

    ExMQAdminService getAdminService()
    {
        return m_adminService;
    }

    ExNamingAdminService getNamingService()
    {
        return m_namingService;
    }

    ExMonitoringAdminService getMonitoringService()
    {
        return m_monitoringService;
    }
}
