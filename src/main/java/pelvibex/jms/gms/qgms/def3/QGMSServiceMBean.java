/*
 * A JMX component that owns a QGMSManager, wires its dependencies from other registered beans and
 * passes queue operations and lifecycle calls on to it. setCache and setObjectManager look up
 * beans by ObjectName. createService then sets the domain, logger factory, configuration manager
 * and loaded configuration, creates the manager, and registers this bean as its lifecycle
 * listener. Through the listener callbacks, each queue the manager reports as created or deleted
 * is registered or unregistered as a QGMSQueueRuntimeMBean, under the name NameResolver builds
 * from the queue name.
 */
package pelvibex.jms.gms.qgms.def3;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.LifeCycleEventsListener;
import pelvibex.jms.db.ICache;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IQGMSManager;
import pelvibex.jms.gms.qgms.IQGMSTransactionHelper;
import pelvibex.jms.gms.qgms.def3.config.QGMSConfiguration;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.jmx.RuntimeMBean;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.util.NameResolver;

import java.util.Enumeration;

import javax.management.ObjectName;

public class QGMSServiceMBean extends ComponentMBean implements IQGMSManager, LifeCycleEventsListener
{
    /**
     * Created in the constructor and never replaced, so every delegating method can use it without
     * a null check.
     */
    private QGMSManager manager;
    private IPelvibexLogger logger;

    public QGMSServiceMBean()
    {
        manager = new QGMSManager();
    }

    /**
     * Opens a queue with a specified name
     *
     * @param queueName the name of queue to be opened
     * @param hint      passed on to the manager
     * @return IGMSQueue the queue instance
     * @throws PelvibexException on an error in getting the Queue
     */

    public IGMSQueue getQueue(String queueName, boolean hint) throws PelvibexException
    {
        return manager.getQueue(queueName, hint);
    }

    /**
     * method used to get names of all queues(db tables)
     *
     * @return Enumeration
     * @throws PelvibexException exits
     */

    public Enumeration getAllQueues() throws PelvibexException
    {
        return manager.getAllQueues();
    }

    /**
     * returns the QGMS transaction helper
     *
     * @return  ->  IQGMSTransactionHelper
     */

    public IQGMSTransactionHelper getTransactionHelper()
    {
        return manager.getTransactionHelper();
    }

    /**
     * Other beans asking for this bean's resource receive the QGMSManager, the same way
     * setObjectManager gets its object manager below.
     */
    public Object getResource()
    {
        return manager;
    }

    public boolean isUsable()
    {
        return true;
    }

    /**
     * sets the cache used by the QGMS
     *
     * @param cacheOn cache object name used by the QGMS
     */

    public void setCache(ObjectName cacheOn)
    {
        // The cache is found as a registered object by name and cast directly to ICache.
        ICache cache = (ICache) getObject(cacheOn);
        manager.setCache(cache);
    }

    /**
     * sets the object manager associated with the QGMS
     *
     * @param omOn object name of the bean holding the object manager
     */

    public void setObjectManager(ObjectName omOn)
    {
        // The object-manager bean is expected to be a RuntimeMBean, and its resource is the object
        // manager itself.
        RuntimeMBean omObj = (RuntimeMBean) getObject(omOn);
        IObjectManager om = (IObjectManager) omObj.getResource();
        manager.setObjectManager(om);
    }

    public void createService() throws PelvibexException
    {
        // Sets a static field, so the domain affects every queue object name NameResolver builds
        // afterwards in this process.
        NameResolver.PQGMS_DOMAIN = m_objectName.getDomain();
        manager.setLogger(m_logFactory);
        manager.setConfigManager(m_configurationManager);
        // The configuration is loaded for this bean's own object name, using the QGMSConfiguration
        // class name.
        manager.configure(m_configurationManager.loadDMI(QGMSConfiguration.class.getName(), m_objectName));
        manager.create();
        // The manager forwards the listener only while its open-queue manager is non-null, so
        // setting it after create reaches a live instance.
        manager.setLifeCycleEventsListener(this);
        // Until this line runs the logger is null, which is why onDeletion checks it before
        // logging.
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

    public void deleteSelectedQueues(String qNamesPrefix) throws PelvibexException
    {
        manager.deleteSelectedQueues(qNamesPrefix);
    }

    public void showStatusOfAllQueues() throws PelvibexException
    {
        manager.showStatusOfAllQueues();
    }

    public void onCreation(Object source)
    {
        if ( source == null ) return;
        // Only GMSQueue sources are exposed; null and other types are ignored.
        if ( source instanceof GMSQueue )
        {
            try
            {
                IGMSQueue queue = (IGMSQueue) source;
                ObjectName objName = NameResolver.createPGMSQueueObjectName(queue.getQueueName());
                exposeQueue(objName, queue);
            }
            catch (PelvibexException fe)
            {
                // The failure is printed and not rethrown, so the queue that raised the event is
                // still returned to its caller.
                fe.printCompleteStackTrace();
            }
        }
    }

    public void onDeletion(Object source)
    {
        if ( source == null ) return;
        if ( source instanceof GMSQueue )
        {
            try
            {
                ObjectName objName = NameResolver.createPGMSQueueObjectName(((IGMSQueue) source).getQueueName());
                deRegisterQueue(objName);
            }
            catch (PelvibexException fe)
            {
                // Failures are logged at debug only once the logger exists; otherwise they are
                // dropped.
                if ( logger != null ) logger.debug(QGMSServiceMBean.class, "debug.QGMSServiceMBean.onCreation.toBeFilled1", ((IGMSQueue) source).getQueueName(), fe.getMessage(), fe);
            }
        }
    }

    public void deRegisterQueue(ObjectName qOn) throws PelvibexException
    {
        // Makes deregistration a no-op for a name that is not registered, such as a second close
        // of the same queue.
        if ( !isRegistered(qOn) ) return;
        unregister(qOn);
    }

    public IGMSQueue exposeQueue(ObjectName qOn, IGMSQueue queue) throws PelvibexException
    {
        QGMSQueueRuntimeMBean mBean;
        // An existing bean is reused as it is, so the wrapper returned may wrap whichever queue
        // registered that name first, not the one passed in.
        if ( !isRegistered(qOn) )
        {
            mBean = new QGMSQueueRuntimeMBean((GMSQueue) queue);
            registerQueueBean(qOn, mBean);
        }
        else
            mBean = getQueueBean(qOn);
        // getResource on the runtime bean returns the bean itself, so callers get the wrapper, not
        // the raw GMSQueue.
        return (IGMSQueue) mBean.getResource();
    }

    private QGMSQueueRuntimeMBean getQueueBean(ObjectName qOn) throws PelvibexException
    {
        return (QGMSQueueRuntimeMBean) getObject(qOn);
    }

    private void registerQueueBean(ObjectName qOn, QGMSQueueRuntimeMBean mBean) throws PelvibexException
    {
        registrationHandler(qOn, mBean, false);
    }
}
