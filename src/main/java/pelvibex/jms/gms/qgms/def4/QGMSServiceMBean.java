/*
 * Exposes a queue manager as a managed component. Queue lookup, listing, deletion and status
 * calls, and the create/start/stop/destroy lifecycle, are all passed on to one private
 * QGMSManager. createService must run first: it gives that manager its logger, configuration
 * manager and loaded QGMSConfiguration data before creating it. It then registers this service as
 * the manager's lifecycle listener, so each created or deleted queue gets its
 * QGMSQueueRuntimeMBean registered or unregistered under a name built from the queue name.
 */
package pelvibex.jms.gms.qgms.def4;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.LifeCycleEventsListener;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IQGMSManager;
import pelvibex.jms.gms.qgms.IQGMSTransactionHelper;
import pelvibex.jms.gms.qgms.def4.config.QGMSConfiguration;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.jmx.RuntimeMBean;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.util.NameResolver;

import java.util.Enumeration;

import javax.management.ObjectName;

public class QGMSServiceMBean extends ComponentMBean implements IQGMSManager,LifeCycleEventsListener
{
    /**
     * Created with the service and never replaced, so every queue operation and lifecycle step
     * goes through this one instance.
     */
    private QGMSManager queueManager=new QGMSManager();
    /**
     * Assigned only as the last step of createService; onDeletion tests it for null before
     * logging.
     */
    private IPelvibexLogger logger;

    public IGMSQueue getQueue(String queueName, boolean create) throws PelvibexException
    {
        return queueManager.getQueue(queueName, create);
    }

    public Enumeration getAllQueues() throws PelvibexException
    {
        return queueManager.getAllQueues();
    }

    public IQGMSTransactionHelper getTransactionHelper()
    {
       return queueManager.getTransactionHelper();
    }

    /**
     * Returning this lets callers that resolve the bean through getResource use the service itself
     * as the queue manager.
     */
    public Object getResource()
    {
        return this;
    }

    public boolean isUsable()
    {
        return true;
    }

    /**
     * @param objMgrBean
     */
    public void setObjectManager(ObjectName objMgrBean)
    {
        // The named bean is looked up, cast to RuntimeMBean, and its resource cast to
        // IObjectManager; a bean of another type fails here with ClassCastException.
        IObjectManager objMgr=(IObjectManager) ((RuntimeMBean)getObject(objMgrBean)).getResource();
        queueManager.setObjectManager(objMgr);
    }

    public void createService() throws PelvibexException
    {
       // Copies this bean's JMX domain into a static field on NameResolver before the manager is
       // configured or created.
       NameResolver.NPQGMS_DOMAIN=m_objectName.getDomain();
       queueManager.setLogger(m_logFactory);
       queueManager.setConfigManager(m_configurationManager);
       // Configuration is loaded by the QGMSConfiguration class name together with this bean's
       // object name, and is applied before create.
       queueManager.configure(m_configurationManager.loadDMI(QGMSConfiguration.class.getName(),m_objectName));
       queueManager.create();
       // Attaching the listener routes later queue creation and deletion events to onCreation and
       // onDeletion.
       queueManager.setLifeCycleEventsListener(this);
       logger=m_logFactory.getLogger("Pelvibex.FMQ.Services.Qgms"); //NON-NLS
    }

    public void startService() throws PelvibexException
    {
       queueManager.start();
    }

    public void stopService() throws PelvibexException
    {
       queueManager.stop();
    }

    public void destroyService() throws PelvibexException
    {
        queueManager.destroy();
    }

    /**
     * @param selectedQueues
     * @throws pelvibex.jms.common.PelvibexException
     *
     */
    public void deleteSelectedQueues(String selectedQueues) throws PelvibexException
    {
        queueManager.deleteSelectedQueues(selectedQueues);
    }

    public void showStatusOfAllQueues()  throws PelvibexException{
            queueManager.showStatusOfAllQueues();
    }

    //------------------------------------------------
    // handling eviction & restoration of beans
    //-----------------------------------------------


    /**
     * Invoked when a queue has been created.
     * Exposes the new queue as a bean.
     * @param queueObj
     */
    public void onCreation(Object queueObj){
        // Null and non-GMSQueue objects are ignored; a registration failure is logged, not
        // rethrown, so the caller that raised the event never sees it.
        if(queueObj == null)
            return;
        if(queueObj instanceof GMSQueue){
            try{
                IGMSQueue gmsQueue = (IGMSQueue)queueObj;
                exposeQueue(NameResolver.createNPGMSQueueObjectName (gmsQueue.getQueueName()),gmsQueue);
            }
            catch(PelvibexException ex){

                logger.error(QGMSServiceMBean.class,"ExceptionMbean", ((IGMSQueue)queueObj).getQueueName(),ex.getMessage());
                logger.debug(ex);
            }
        }
    }

    /**
     * To de-register the bean given the queueObject
     * @param queueObj
     */
    public void onDeletion(Object queueObj){
        if(queueObj == null)
            return;
        if(queueObj instanceof GMSQueue){
            try{
               // The object name is rebuilt from the queue name the same way onCreation builds it,
               // so the same bean is removed.
               deRegisterQueue(NameResolver.createNPGMSQueueObjectName(((IGMSQueue)queueObj).getQueueName()));

            }
            catch(PelvibexException ex){
                if(logger!=null)
                logger.debug(QGMSServiceMBean.class,"debug.QGMSServiceMBean.onCreation.toBeFilled1",((IGMSQueue)queueObj).getQueueName(),ex);
            }
        }
    }


    /**
     * Given a queue - registers the specified queue with the supplied object name.
     * @param iQueue
     * @param queue
     */
    public IGMSQueue exposeQueue(ObjectName iQueue,IGMSQueue queue)
        throws PelvibexException
    {
        // Registration happens once per name: if onCreation runs twice for the same queue, the
        // second call returns the bean already registered instead of wrapping the queue again.
        if(isRegistered(iQueue))
            return getExistingQueue(iQueue);

        QGMSQueueRuntimeMBean qgmsQueueBean = new QGMSQueueRuntimeMBean(queue);
        registerQueueBean(iQueue,qgmsQueueBean);
        return qgmsQueueBean;
    }

    /**
     * De-registers the queue mbean with the given object name, if it is registered.
     *
     * @param queueName
     * @throws PelvibexException
     */
    public void deRegisterQueue(ObjectName queueName)
            throws PelvibexException
    {
        // Unregistering a name that is not registered does nothing and throws nothing.
        if(!isRegistered(queueName))
            return ;
        unregister(queueName);
    }

    /**
     * Returns an existing queue bean.
     * @param npQueueName
     * @return <CODE>IGMSQueue</CODE>
     * @throws PelvibexException
     */
    private IGMSQueue getExistingQueue(ObjectName npQueueName)
        throws PelvibexException
    {
        // The registered object is cast to IGMSQueue, which holds for the QGMSQueueRuntimeMBean
        // instances that exposeQueue registers.
        return (IGMSQueue)getObject(npQueueName);
    }

    /**
     * Register the queue with the given Name.
     * @param nameFQ
     * @param gmsQueue
     * @throws PelvibexException
     */
    private void registerQueueBean(ObjectName nameFQ, RuntimeMBean gmsQueue)
        throws PelvibexException
    {
        registrationHandler(nameFQ,gmsQueue,false);
    }
}
