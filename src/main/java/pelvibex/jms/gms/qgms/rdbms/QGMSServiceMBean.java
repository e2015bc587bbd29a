/*
 * Exposes a QGMSManager as a managed service. Queue lookups, the transaction helper and monitoring
 * calls are passed straight to the manager. The lifecycle calls drive the manager's create, start,
 * stop and destroy. The MBean is also the manager's lifecycle listener, so each GMSQueue the
 * manager creates or deletes gets a QGMSQueueRuntimeMBean registered or unregistered under an
 * object name built from the queue name. createService must run before queue events arrive,
 * because it sets the NameResolver domain used to build those names and the logger used by
 * onDeletion.
 */
package pelvibex.jms.gms.qgms.rdbms;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.LifeCycleEventsListener;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IQGMSManager;
import pelvibex.jms.gms.qgms.IQGMSTransactionHelper;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.jmx.RuntimeMBean;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.rdbms.IDBManager;
import pelvibex.jms.util.NameResolver;

import java.util.Enumeration;

import javax.management.ObjectName;

/**
 * Service MBean that is used for GMS Service
 */
public class QGMSServiceMBean extends ComponentMBean
        implements IQGMSManager,LifeCycleEventsListener {

    public static String QGMS_DOMAIN = "com.pelvibex.qgms";
    public static String GMSQUEUE__DOMAIN = QGMS_DOMAIN + ".gmsQueue";
    /**
     * Built eagerly so the constructor can register this MBean as its listener; destroyService
     * sets it to null, after which every delegating method here stops working.
     */
    private QGMSManager qgmsManager = new QGMSManager();
    private IDBManager dbManager;
    /**
     * the logger
     */
    private IPelvibexLogger logger;


    public QGMSServiceMBean() {
        qgmsManager.setLifeCycleEventsListener(this);
    }

    public IGMSQueue getQueue(String queueName,boolean create) throws PelvibexException {
        return qgmsManager.getQueue(queueName, create);
    }

    public Enumeration getAllQueues() throws PelvibexException {
        return qgmsManager.getAllQueues();
    }

    public IQGMSTransactionHelper getTransactionHelper() {
        return qgmsManager.getTransactionHelper();
    }

    public Object getResource() {
        return qgmsManager;
    }


    /**
     * Valid only after setDBManager has supplied the database manager.
     */
    public boolean isUsable() {
        return dbManager.isEnabled();
    }


    public void setDBManager(ObjectName dbManager) {
        // The named object must be a RuntimeMBean whose resource is an IDBManager, otherwise the
        // casts throw; the same instance is kept here for isUsable and handed to the manager.
        IDBManager temp = (IDBManager) ((RuntimeMBean) getObject(dbManager)).getResource();
        this.dbManager = temp;
        qgmsManager.setDbManager(temp);
    }

    public void setObjectManager(ObjectName objectManager) {
        IObjectManager temp = (IObjectManager) ((RuntimeMBean) getObject(objectManager)).getResource();
        qgmsManager.setObjectManager(temp);
    }

    public void createService() throws PelvibexException {
        // Copies this MBean's own domain into a static NameResolver field, so queue object names
        // created later share it; this affects every NameResolver caller.
        NameResolver.PQGMS_DOMAIN=m_objectName.getDomain();
        qgmsManager.setLogger(m_logFactory);
        qgmsManager.setConfigManager(m_configurationManager);
        qgmsManager.create();
        // The only place logger is assigned; onDeletion depends on it.
        logger=m_logFactory.getLogger("Pelvibex.FMQ.Services.Qgms");
	}

    public void startService() throws PelvibexException {
       qgmsManager.start();
    }

    public void stopService() throws PelvibexException {
        qgmsManager.stop();
    }

    public void destroyService() throws PelvibexException {
        qgmsManager.destroy();
        qgmsManager=null;
        dbManager = null;
    }

    //-------------------- Monitoring Operations ------------------------------
    public void deleteSelectedQueues(String queueNames) throws PelvibexException{
        qgmsManager.deleteSelectedQueues(queueNames);
    }

    public void showStatusOfAllQueues()  throws PelvibexException{
        qgmsManager.showStatusOfAllQueues();
    }

    public void onCreation(Object obj){
        Object o;

        // Lifecycle notifications may carry other objects; only GMSQueue instances are exposed.
        if (obj == null) return;

        if (obj instanceof GMSQueue) {
            try {
                o=obj;
                IGMSQueue q = (IGMSQueue)o;
                exposeQueue(NameResolver.createPGMSQueueObjectName(q.getQueueName()), q);
            } catch (PelvibexException e) {
                // A failed registration is printed and not rethrown, so queue creation goes on
                // without a runtime MBean.
                e.printCompleteStackTrace();
            }
        }
    }

    public void onDeletion(Object obj){
        Object o;

        if (obj == null) return;

        if (obj instanceof GMSQueue) {
            o=obj;
            try {
                deRegisterQueue(NameResolver.createPGMSQueueObjectName(((IGMSQueue)o).getQueueName()));
            } catch (PelvibexException e) {
                // A failed unregistration is logged at debug level and swallowed.
                logger.debug(QGMSServiceMBean.class, "debug.QGMSServiceMBean.onCreation.toBeFilled1", ((IGMSQueue)o).getQueueName(),
                        e.getMessage(),e);
            }
        }
    }


    /** exposes single queue
     * @param ringName object name under which the queue is registered
     * @param dest queue to be exposed
     * @throws PelvibexException if fails to expose the queue
     * @return the queue held by the registered runtime MBean
     */
    public IGMSQueue exposeQueue(ObjectName ringName,IGMSQueue dest) throws PelvibexException {
        QGMSQueueRuntimeMBean mbean;
        // Repeat calls for a name already registered reuse the existing bean and ignore dest, so
        // the queue returned can be the earlier one rather than dest.
        if (!isRegistered(ringName)) {
            mbean = new QGMSQueueRuntimeMBean(dest);
            try {
                registerQueueBean(ringName, mbean);
            } catch (PelvibexException e) {
                throw e;
            }
        } else {
            mbean = getQueueBean(ringName);
        }

        return(IGMSQueue)mbean.getResource();
    }

     /** de-exposes single queue
     * @param queueObjName object name of the queue
        * @throws PelvibexException if fails to de-expose the queue
     */
    public void deRegisterQueue(ObjectName queueObjName) throws PelvibexException {
        try {
            // Unregistering a name that is not registered is a no-op.
            if (!isRegistered(queueObjName)) {
                return;
            } else {
                unregister(queueObjName);
            }
        } catch (PelvibexException e) {
            throw e;
        }
    }

    private QGMSQueueRuntimeMBean getQueueBean(ObjectName objName) throws PelvibexException {
        QGMSQueueRuntimeMBean mbean=(QGMSQueueRuntimeMBean)getObject(objName);

        return mbean;
    }

    private void registerQueueBean(ObjectName objName,QGMSQueueRuntimeMBean mbean) throws PelvibexException {
        registrationHandler(objName,mbean,false);
    }
}
