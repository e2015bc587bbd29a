/*
 * Keeps the open queues in a map keyed by queue name. The first request for a name builds a
 * GMSQueue, resolves it through the shared resolver, configures it from a new QueueConfig, then
 * creates and starts it. It then reports the queue to the lifecycle listener when that
 * configuration enables exposure. Start, stop, destroy and status output are applied to every
 * queue in the map, and queues call onQueueClose to leave it. resolve must be called before
 * create, and the map exists only between create and destroy.
 */
package pelvibex.jms.gms.qgms.def5;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.config.QueueConfig;
import pelvibex.jms.component.dependency.IDependencyResolvable;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.component.lifecycle.LifeCycleEventsListener;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.def5.config.QGMSConfiguration;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.util.NameResolver;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.management.ObjectName;

public class QGMSOpenQueueManager implements IDependencyResolvable
{
    private LifeCycleEventsListener lifeCycleListener;
    private IQGMSDependencyResolver dependencyResolver;

    private HashMap queues;

    private IPelvibexLogger logger;

    public QGMSOpenQueueManager()
    {
    }

    public IGMSQueue getQueue(String queueName) throws PelvibexException
    {
        IGMSQueue queue = (IGMSQueue) queues.get(queueName);

        if(queue != null)
            return queue;
        
        // The queue is already started when it enters the map.
        queue = createQueue(queueName);
        queues.put(queueName, queue);
         
        return queue;
    }

    public void setLifeCycleEventListener(LifeCycleEventsListener listener)
    {
        this.lifeCycleListener = listener;
    }

    public void create() throws PelvibexException
    {
        queues = new HashMap();
        
        // Needs the resolver stored by resolve; without it this throws NullPointerException.
        logger = dependencyResolver.getLoggerQGMS();
    }

    public void configure(QGMSConfiguration config)
    {
    }

    public void start() throws PelvibexException
    {
        Iterator it = queues.values().iterator();

        while(it.hasNext())
            ((GMSQueue)it.next()).start();
    }

    public void stop() throws PelvibexException
    {
        Iterator it = queues.values().iterator();

        while(it.hasNext())
            ((GMSQueue)it.next()).stop();
    }

    public void destroy()
    {
        if(queues == null)
            return;

        // Destroys from a copy of the values. If destroying a queue removes it from the map, as
        // onQueueClose does, iterating the live map would throw ConcurrentModificationException.
        Vector v = new Vector(queues.values());

        Enumeration e = v.elements();

        GMSQueue queue = null;

        while(e.hasMoreElements())
        {
            queue = (GMSQueue) e.nextElement();
            queue.destroy();
        }

        queues.clear();
        queues = null;
    }

    public void showStatusOfAllQueues() throws PelvibexException
    {
        Iterator it = queues.values().iterator();
        GMSQueue queue;

        while(it.hasNext())
        {
            queue = (GMSQueue) it.next();
            queue.showStatus(false);
        }
    }

    /* IDependencyResolvable implementation */
    public void resolve(IDependencyResolver resolver) throws PelvibexException
    {
        if(!(resolver instanceof IQGMSDependencyResolver))
            throw new PelvibexException("QGMSOpenQueueManager.INVALID_RESOLVER");
        
        this.dependencyResolver = (IQGMSDependencyResolver) resolver;
    }

    //================= other methods ==================
    void onQueueClose(String queueName)
    {
        if(queueName == null)
            return;

        QueueConfig config = null;

        try
        {
            ObjectName  name = NameResolver.createExQueueObjectName( queueName );
            config = new QueueConfig();

            // A failure to build the name or to deregister is only logged at debug level; the
            // queue is still removed from the map below.
            dependencyResolver.getConfigManager().deRegisterConfig(name);
        }
        catch (PelvibexException e)
        {
            logger.debug( QGMSOpenQueueManager.class, "debug.QGMSOpenQueueManager.onQueueClose.toBeFilled0", queueName, e.getMessage(), e );
        }

        IGMSQueue queue = (IGMSQueue)queues.remove(queueName);
        // config is non-null only if createExQueueObjectName succeeded; when that threw, no
        // deletion event is sent. A name missing from the map yields a null queue, which
        // QGMSServiceMBean.onDeletion ignores.
        if(config != null && lifeCycleListener != null)
        {
            // Exposure is on only when the setting, trimmed, reads "true" in any case: " TRUE "
            // gives true, "yes" gives false.
            if( Boolean.valueOf( config.getEnableGMSQueueExpose().trim().toLowerCase() ).booleanValue() )
                lifeCycleListener.onDeletion(queue);
        }
    }

    private GMSQueue createQueue(String queueName) throws PelvibexException
    {
        GMSQueue queue = new GMSQueue(queueName, this);

        // Dependencies are resolved first, then the queue is configured, created and started in
        // that order.
        queue.resolve(dependencyResolver);

        QueueConfig config = new QueueConfig();

        configureQueue(queue, config);

        queue.create();
        queue.start();
        
        if( lifeCycleListener != null )
        {
            if( Boolean.valueOf( config.getEnableGMSQueueExpose().trim().toLowerCase() ).booleanValue() )
                lifeCycleListener.onCreation(queue);
        }

        return queue;
    }

    private void configureQueue(GMSQueue queue, IConfig config) throws PelvibexException
    {
        if(queue == null)
            return;
        
        queue.configure(config);
    }
}
