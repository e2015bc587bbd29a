/*
 * JMX front end for the queue service. It owns a QGMSManager, gives it the cache and object
 * manager named by ObjectName plus the inherited log factory and configuration manager, and
 * forwards the IQGMSManager calls to it. createService also loads the QGMSConfiguration for this
 * MBean's name and registers this bean as the lifecycle listener. After that, each GMSQueue
 * created or closed with exposure enabled gets a QGMSQueueRuntimeMBean registered or unregistered
 * under a name built by NameResolver.
 */
package pelvibex.jms.gms.qgms.def5;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.LifeCycleEventsListener;
import pelvibex.jms.db.ICache;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IQGMSManager;
import pelvibex.jms.gms.qgms.IQGMSTransactionHelper;
import pelvibex.jms.gms.qgms.def5.config.QGMSConfiguration;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.jmx.RuntimeMBean;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.util.NameResolver;

import java.util.Enumeration;

import javax.management.ObjectName;

public class QGMSServiceMBean extends ComponentMBean implements IQGMSManager, LifeCycleEventsListener
{
    /**
     * Both fields are static and not final. GMSQUEUE__DOMAIN is computed once at class
     * initialisation, so a later assignment to QGMS_DOMAIN does not change it.
     */
    public static String QGMS_DOMAIN = "com.pelvibex.qgms";
    public static String GMSQUEUE__DOMAIN = QGMS_DOMAIN + ".gmsQueue";

    private QGMSManager manager = new QGMSManager();
    private IPelvibexLogger logger;

    public QGMSServiceMBean()
    {
    }

    // IQGMSManager implementation
    public IGMSQueue getQueue( String queueName,  boolean create )
        throws PelvibexException
    {
        return manager.getQueue( queueName, create );
    }

    public Enumeration getAllQueues() throws PelvibexException
    {
        return manager.getAllQueues();
    }

    public IQGMSTransactionHelper getTransactionHelper()
    {
        return manager.getTransactionHelper();
    }

    public Object getResource()
    {
        return manager;
    }

    public boolean isUsable()
    {
        return true;
    }

    public void setCache(ObjectName cache)
    {
        // The named object must itself be the cache; anything else fails the cast with
        // ClassCastException.
        ICache ic =(ICache) getObject(cache);

        manager.setCache(ic);
    }

    public void setObjectManager(ObjectName baseObjMgr)
    {
        // Unlike the cache, this name refers to a RuntimeMBean whose resource is the object
        // manager.
        IObjectManager iom = (IObjectManager) ((RuntimeMBean)getObject(baseObjMgr)).getResource();
        
        manager.setObjectManager(iom);
    }

    public void createService() throws PelvibexException
    {
        // Writes a static field of NameResolver, so the domain taken from this MBean's name is
        // shared by every user of that class.
        NameResolver.PQGMS_DOMAIN  = m_objectName.getDomain();
        
        manager.setLogger(m_logFactory);
        manager.setConfigManager(m_configurationManager);

        // loadDMI is asked for the configuration by the QGMSConfiguration class name and this
        // MBean's name; QGMSManager._configure rejects a null result or one of another type.
        manager.configure(m_configurationManager.loadDMI(QGMSConfiguration.class.getName(), m_objectName));

        manager.create();
        // Set only after manager.create(), so only queues created after this point raise
        // onCreation.
        manager.setLifeCycleEventsListener(this);

        // The logger is assigned last, which is why onDeletion checks it for null before logging.
        logger = m_logFactory.getLogger("Pelvibex.FMQ.Services.Qgms");
    }

    public void startService() throws PelvibexException
    {
        manager.start();
    }

    public void stopService() throws PelvibexException
    {
        manager.stop();
    }

    public void destroyService() throws PelvibexException
    {
        manager.destroy();
    }

    public void deleteSelectedQueues( String queueNamesFirstPhrase ) throws PelvibexException
    {
        manager.deleteSelectedQueues(queueNamesFirstPhrase);
    }

    public void showStatusOfAllQueues() throws PelvibexException
    {
        manager.showStatusOfAllQueues();
    }

    /* LifeCycleEventsListener interface implementation */
    public void onCreation( Object queue )
    {
        if( queue == null )
            return;

        // Only GMSQueue instances get a runtime MBean. A failure to build the name or register is
        // printed and swallowed, so queue creation goes on.
        if( queue instanceof GMSQueue )
        {
            try
            {
                IGMSQueue q = (IGMSQueue) queue;
                ObjectName on = NameResolver.createPGMSQueueObjectName( q.getQueueName() );
                exposeQueue( on, q );
            }
            catch ( PelvibexException e )
            {
                e.printCompleteStackTrace();
            }
        }
    }

    public void onDeletion( Object queue )
    {
        if( queue == null )
            return;

        if(queue instanceof GMSQueue)
        {
            try
            {
                ObjectName objectName = NameResolver.createPGMSQueueObjectName( ((IGMSQueue)queue).getQueueName() );
                deRegisterQueue( objectName );
            }
            catch ( PelvibexException e )
            {
                if( logger != null )
                {
                    logger.debug( QGMSServiceMBean.class, "debug.QGMSServiceMBean.onCreation.toBeFilled1", ((IGMSQueue)queue).getQueueName(), e.getMessage(), e );
                }
            }
        }
    }

    public void deRegisterQueue(ObjectName queueName ) throws PelvibexException
    {
        // Unregistering a name that is not registered does nothing, so onDeletion may be called
        // for a queue that was never exposed.
        if( !isRegistered( queueName ) )
            return;

        unregister( queueName );
        return;
    }

    /**
     * Registers a runtime MBean for the queue if none is registered under the given name,
     * otherwise fetches the registered one, and returns its resource.
     */
    public IGMSQueue exposeQueue(ObjectName on , IGMSQueue queue) throws PelvibexException
    {
        QGMSQueueRuntimeMBean runtimeMBean;
        
        // If a bean is already registered under this name, it is reused as is and the queue
        // argument is not wrapped.
        if(!isRegistered(on))
        {
            //register new runtimeMBean for this queue.
            runtimeMBean = new QGMSQueueRuntimeMBean( (GMSQueue) queue );
            
            registerQueueRuntimeMBean(on, runtimeMBean);
        }
        else
        {
            //first get from MBeanServer
            runtimeMBean = getQueueRuntimeMBean( on );
        }
        //the runtime MBean is its own resource and implements IGMSQueue
        return (IGMSQueue)runtimeMBean.getResource();
    }

    private QGMSQueueRuntimeMBean  getQueueRuntimeMBean( ObjectName name )
                                     throws PelvibexException
    {
        return (QGMSQueueRuntimeMBean) getObject(name);
    }

    private void registerQueueRuntimeMBean(ObjectName name, QGMSQueueRuntimeMBean bean)
    throws PelvibexException
    {
        registrationHandler(name, bean, false);
    }
}
