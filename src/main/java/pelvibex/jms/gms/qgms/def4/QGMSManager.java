/*
 * Top-level QGMS component that supplies the logger factory, configuration manager and object
 * manager to its open-queue manager, and through it to queues and receivers. Each lifecycle step
 * is forwarded to that open-queue manager. setLogger must run before _configure, which refuses to
 * proceed while the logger factory is missing. _configure then resolves the open-queue manager
 * against this object and configures it, after which createService, startService, stopService and
 * destroyService each delegate in turn, and destroyService drops the open-queue manager.
 */
package pelvibex.jms.gms.qgms.def4;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.cfgmgr.IConfigurationManager;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.DefaultComponent;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.component.lifecycle.LifeCycleEventsListener;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IQGMSManager;
import pelvibex.jms.gms.qgms.IQGMSTransactionHelper;
import pelvibex.jms.gms.qgms.def4.config.QGMSConfiguration;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;

import java.util.Enumeration;

public class QGMSManager extends DefaultComponent implements IQGMSManager, IQGMSDependencyResolver, LifeCycleErrorCodes {
    private IObjectManager objectManager;
    private IConfigurationManager configManager;
    private IPelvibexLoggerFactory loggerFactory;
    /**
     * Created together with the manager, so a listener can be attached before configuration.
     */
    private QGMSOpenQueueManager openQueueManager = new QGMSOpenQueueManager();


    public IGMSQueue getQueue(String queueName, boolean persistent) throws PelvibexException {
        return openQueueManager.getQueue(queueName);
    }

    public Enumeration getAllQueues() throws PelvibexException {

        return null;
    }

    public IQGMSTransactionHelper getTransactionHelper() {

        return null;
    }

    public IConfigurationManager getConfigManager() {
        return configManager;
    }

    public IObjectManager getObjectManager() {
        return objectManager;
    }

     public IPelvibexLoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    public IPelvibexLogger getLoggerQGMS() throws PelvibexException {
        // The logger comes from the factory under a fixed name; with no factory set, both logger
        // getters throw NullPointerException.
        return loggerFactory.getLogger("Pelvibex.FMQ.Services.Qgms");
    }

    public IPelvibexLogger getLoggerConnConsumer() throws PelvibexException {
        return loggerFactory.getLogger("Pelvibex.FMQ.Services.ConnectionConsumer");
    }

    public boolean isUsable() {
        return true;
    }

    public void setObjectManager(IObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    public void _configure(IConfig config) throws PelvibexException {
        _checkServiced();

        // Only a QGMSConfiguration is accepted; null or any other type raises INVALID_CONFIG
        // carrying the config.
        if (config == null || !(config instanceof QGMSConfiguration))
            throw new PelvibexException(QGMSManager.class, "INVALID_CONFIG", "QGMSManager._configure.out.1", config);

        // resolve must come before configure and create so that the open-queue manager holds this
        // resolver.
        openQueueManager.resolve(this);
        openQueueManager.configure((QGMSConfiguration) config);
    }

    public void createService() throws PelvibexException {
        openQueueManager.create();
    }

    public void startService() throws PelvibexException {
        openQueueManager.start();
    }

    public void stopService() throws PelvibexException {
        openQueueManager.stop();
    }

    public void destroyService() {
        openQueueManager.destroy();
        // Nulled after destroy, which is why setLifeCycleEventsListener checks for null.
        openQueueManager = null;
    }

    public void _checkServiced() throws PelvibexException {
        // Serviced means setLogger has supplied a logger factory.
        if (loggerFactory == null)
            throw new PelvibexException(QGMSManager.class, "NOT_SERVICED", "Dependencies_Not_Resolved");
    }

    public void deleteSelectedQueues(String selectedQueues) throws PelvibexException {
    }

    public void showStatusOfAllQueues() throws PelvibexException {
        openQueueManager.showStatusOfAllQueues();
    }

    void setLogger(IPelvibexLoggerFactory loggerFactory) throws PelvibexException {
        this.loggerFactory = loggerFactory;
    }

    void setConfigManager(IConfigurationManager configManager) {
        this.configManager = configManager;
    }

    void setLifeCycleEventsListener(LifeCycleEventsListener listener) {
       if(openQueueManager != null){
            openQueueManager.setLifeCycleEventListener(listener);
       }
    }

}
