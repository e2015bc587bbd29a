/*
 * Keeps a map of open GMSQueue instances keyed by name. A queue is created, configured and started
 * the first time it is asked for, and start, stop, status and destroy calls are passed on to every
 * queue in the map. resolve must run before create, because create takes the logger from the
 * resolver. create must run before getQueue, start, stop or showStatusOfAllQueues, because it
 * allocates the map. Creation and close events go to the listener only when one is set and the
 * queue config's expose flag reads true.
 */
package pelvibex.jms.gms.qgms.def3;

import pelvibex.jms.cfgmgr.IConfigurationManager;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.config.QueueConfig;
import pelvibex.jms.component.dependency.IDependencyResolvable;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.component.lifecycle.LifeCycleEventsListener;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.def3.config.QGMSConfiguration;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.util.NameResolver;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.management.ObjectName;

public class QGMSOpenQueueManager implements IDependencyResolvable
{
    private IQGMSDependencyResolver resolver;
    /**
     * Null until create and again after destroy, so the methods that read it fail with
     * NullPointerException outside that window.
     */
    private HashMap                 queues;

    private LifeCycleEventsListener listener;

    private IPelvibexLogger logger;

    public IGMSQueue getQueue(String queueName) throws PelvibexException
    {
        // A repeated request for the same name returns the cached instance, so each name maps to
        // one queue until onQueueClose or destroy removes it.
        IGMSQueue aQueue = (IGMSQueue) queues.get(queueName);
        if ( aQueue != null ) return aQueue;

        // createQueue also creates and starts the queue, so the caller always receives a running
        // queue.
        aQueue = createQueue(queueName);
        queues.put(queueName, aQueue);
        return aQueue;
    }

    public void setLifeCycleEventListener(LifeCycleEventsListener listener)
    {
        this.listener = listener;
    }

    public void create() throws PelvibexException
    {
        queues = new HashMap();
        this.logger = resolver.getLoggerQGMS();
    }

    public void configure(QGMSConfiguration config)
    {
    }

    public void start() throws PelvibexException
    {
        Collection q = queues.values();
        // The cast holds because every value in the map comes from createQueue.
        for (Iterator queueIter = q.iterator(); queueIter.hasNext(); )
            ((GMSQueue) queueIter.next()).start();
    }


    public void stop() throws PelvibexException
    {
        Collection q = queues.values();
        for (Iterator queueIter = q.iterator(); queueIter.hasNext(); )
        {
            GMSQueue aQueue = (GMSQueue) queueIter.next();
            aQueue.stop();
        }
    }

    public void destroy()
    {
        if ( queues == null ) return;
        // Iterating a copy keeps the loop independent of any change to the map while each queue is
        // being destroyed.
        Vector openQueues = new Vector(queues.values());
        Enumeration enumTable = openQueues.elements();
        while ( enumTable.hasMoreElements() )
        {
            GMSQueue aQueue = (GMSQueue) enumTable.nextElement();
            aQueue.destroy();
        }
        queues.clear();
        // Setting the map to null makes a second destroy return early through the guard above.
        queues = null;
    }

    public void showStatusOfAllQueues(boolean showQueueName) throws PelvibexException
    {
        Collection q = queues.values();
        for (Iterator queueIter = q.iterator(); queueIter.hasNext(); )
            ((GMSQueue) queueIter.next()).showStatus(showQueueName);
    }

    public void resolve(IDependencyResolver resolver) throws PelvibexException
    {
        // Only a resolver that also supplies the QGMS logger and configuration manager is
        // accepted, since create and onQueueClose call both.
        if ( !(resolver instanceof IQGMSDependencyResolver) )
            throw new PelvibexException("QGMSOpenQueueManager.INVALID_RESOLVER");
        this.resolver = (IQGMSDependencyResolver) resolver;
    }

    void onQueueClose(String queueName)
    {
        if ( queueName == null ) return;

        // If building the object name throws, config stays null, so the queue is still removed but
        // no deletion event is sent.
        QueueConfig config = null;
        try
        {
            ObjectName objName = NameResolver.createExQueueObjectName(queueName);
            config = new QueueConfig();
            IConfigurationManager configMgr = resolver.getConfigManager();
            configMgr.deRegisterConfig(objName);
        }
        catch (PelvibexException fe)
        {
            // A failed deregistration is only logged at debug; removal from the map below still
            // happens.
            logger.debug(QGMSOpenQueueManager.class, "debug.QGMSOpenQueueManager.onQueueClose.toBeFilled0", queueName, fe.getMessage(), fe);
        }

        // The result is null when the name was not open; QGMSServiceMBean.onDeletion returns at
        // once on null.
        IGMSQueue q = (IGMSQueue) queues.remove(queueName);
        // The flag text is trimmed and lower-cased, so " TRUE " counts as true and any other text
        // counts as false.
        if ( (config != null) && (listener != null) && Boolean.valueOf(config.getEnableGMSQueueExpose().trim().toLowerCase()).booleanValue() )
            listener.onDeletion(q);
    }

    private GMSQueue createQueue(String queueName) throws PelvibexException
    {
        QueueConfig config = null;
        // The queue gets this manager as its owner before its dependencies are resolved.
        GMSQueue aQueue = new GMSQueue(queueName, this);
        aQueue.resolve(resolver);
        config = new QueueConfig();
        // The order resolve, configure, create, start gives each step the dependencies and
        // settings set by the steps before it.
        configureQueue(aQueue, config);

        aQueue.create();
        aQueue.start();
        if ( (listener != null) && Boolean.valueOf(config.getEnableGMSQueueExpose().trim().toLowerCase()).booleanValue() )
            listener.onCreation(aQueue);
        return aQueue;
    }

    private void configureQueue(GMSQueue queue, IConfig config) throws PelvibexException
    {
        if ( queue == null ) return;
        queue.configure(config);
    }
}
