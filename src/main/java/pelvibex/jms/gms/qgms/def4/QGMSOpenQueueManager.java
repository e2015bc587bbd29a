/*
 * Keeps the open GMSQueue objects by name, creating each one on first request and driving start,
 * stop, destroy and status display across all of them. A new queue is resolved, configured,
 * created and started, in that order. If a lifecycle listener is set and the queue's expose
 * setting reads true, the listener hears of the creation, and of the removal when onQueueClose
 * runs. resolve must precede create, because create fetches the logger from the resolver, and
 * onQueueClose uses both.
 */
package pelvibex.jms.gms.qgms.def4;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.config.QueueConfig;
import pelvibex.jms.component.dependency.IDependencyResolvable;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.component.lifecycle.LifeCycleEventsListener;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.def4.config.QGMSConfiguration;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.util.NameResolver;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.management.ObjectName;

public class QGMSOpenQueueManager implements IDependencyResolvable {
    private IQGMSDependencyResolver resolver;
    /**
     * Maps queue name to GMSQueue; create replaces it and destroy sets it to null.
     */
    private HashMap queues = new HashMap();
    private IPelvibexLogger logger;
    private LifeCycleEventsListener lifeCycleListener;

    public IGMSQueue getQueue(String queueName) throws PelvibexException {
        IGMSQueue queue = (IGMSQueue) queues.get(queueName);
        if (queue != null)
            return queue;
        else {
            // On a miss, the queue is built and started before it is cached, so a failed creation
            // leaves nothing in the map.
            queue = createQueue(queueName);
            queues.put(queueName, queue);
            return queue;
        }
    }

    public void setLifeCycleEventListener(LifeCycleEventsListener l) {
        this.lifeCycleListener = l;
    }

    public void create() throws PelvibexException {
        // create starts from an empty map, dropping anything cached before it.
        queues = new HashMap();
        logger = resolver.getLoggerQGMS();
    }

    public void configure(QGMSConfiguration config) {
    }

    public void start() throws PelvibexException {
        for (GMSQueue queue : (Collection<GMSQueue>) queues.values()) {
            queue.start();
        }
    }

    public void stop() throws PelvibexException {
        for (GMSQueue queue : (Collection<GMSQueue>) queues.values()) {
            queue.stop();
        }
    }

    public void destroy() {
        if (queues == null)
            return;

        // Iterates over a copy of the values, so the map can change while queues are destroyed
        // without disturbing the loop.
        Enumeration e = new Vector(queues.values()).elements();
        while (e.hasMoreElements()) {
            ((GMSQueue) e.nextElement()).destroy();
        }
        queues.clear();
        queues = null;
    }

    public void showStatusOfAllQueues() throws PelvibexException {
        for (GMSQueue queue : (Collection<GMSQueue>) queues.values()) {
            queue.showStatus(false);
        }
    }

    public void resolve(IDependencyResolver resolver) throws PelvibexException {
        if (!(resolver instanceof IQGMSDependencyResolver))
            throw new PelvibexException("QGMSOpenQueueManager.INVALID_RESOLVER");

        this.resolver = (IQGMSDependencyResolver) resolver;
    }

    void onQueueClose(String queueName) {
        // A null name is ignored.
        if (queueName == null)
            return;
        QueueConfig queueConfig = null;
        try {
            ObjectName on = NameResolver.createExQueueObjectName(queueName);
            queueConfig = new QueueConfig();
            // A deregistration failure is only logged at debug level; the queue is still removed
            // from the cache below.
            resolver.getConfigManager().deRegisterConfig(on);
        } catch (PelvibexException ex) {
            logger.debug(QGMSOpenQueueManager.class,"debug.QGMSOpenQueueManager.onQueueClose.toBeFilled0", queueName, ex.getMessage(), ex);
        }
        IGMSQueue queue = (IGMSQueue)queues.remove(queueName);
        // The expose flag is trimmed and lowercased, so " TRUE " counts as true; any other text
        // sends no deletion event.
        if (lifeCycleListener != null && queueConfig != null && Boolean.valueOf(queueConfig.getEnableGMSQueueExpose().trim().toLowerCase())) {
            lifeCycleListener.onDeletion(queue);
        }
    }

    private GMSQueue createQueue(String queueName) throws PelvibexException {
        GMSQueue queue = new GMSQueue(queueName, this);
        // resolve precedes configure and create, so the queue has its dependencies before it is
        // set up.
        queue.resolve(resolver);

        QueueConfig queueConfig = new QueueConfig();

        configureQueue(queue, queueConfig);
        queue.create();

        queue.start();
        // The listener is told only after start succeeds.
        if (lifeCycleListener != null && Boolean.valueOf(queueConfig.getEnableGMSQueueExpose().trim().toLowerCase())) {
            lifeCycleListener.onCreation(queue);
        }
        return queue;
    }

    private void configureQueue(GMSQueue queue, IConfig queueConfig) throws PelvibexException {
        if (queue == null)
            return;
        queue.configure(queueConfig);
    }
}
