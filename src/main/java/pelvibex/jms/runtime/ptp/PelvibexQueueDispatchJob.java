/*
 * Runs a queue receiver's callback once per job, reusing jobs through a static object pool.
 * getObject takes a job from jobPool, or builds a new one if the pool throws. setMessageReceiver
 * attaches the receiver, and execute or cancel recycle the job. resetFactoryObject clears the
 * receiver so a reused job starts with none.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.jm.PelvibexJob;
import pelvibex.jms.util.PelvibexObjectFactory;
import pelvibex.jms.util.PelvibexRecyclerImpl;
import pelvibex.jms.util.IPelvibexAllocator;
import pelvibex.jms.util.IMeasureableResource;

public class PelvibexQueueDispatchJob extends PelvibexRecyclerImpl implements PelvibexJob, IMeasureableResource
{
    /**
     * The pool keeps between 1 and 100 jobs.
     */
    private static final int minPoolSize = 1, maxPoolSize = 100;
    private static PelvibexObjectFactory jobPool = new PelvibexObjectFactory(getAllocator(), minPoolSize, maxPoolSize);

    public static IPelvibexAllocator getAllocator()
    {
	return new IPelvibexAllocator()
	{
	    public Object getObject()
	    {
		return new PelvibexQueueDispatchJob();
	    }
	};
    }

    static PelvibexQueueDispatchJob getObject()
    {
	try
	{
	    return (PelvibexQueueDispatchJob)jobPool.getObject();
	}
	catch (PelvibexException fx)
	{
	    // A pool failure does not stop dispatch; a new job is handed out instead.
	    return new PelvibexQueueDispatchJob();
	}
    }

    private PelvibexQueueReceiver receiver;

    public int getSize()
    {
	return 0;
    }                                   

    public int getBufferSize()
    {
	return 0;
    }

    public void execute()
    {
	if (receiver != null)
	{
	    receiver.invokeCallback();
	}

	// recycle is called whether or not a receiver was set, and cancel recycles without running the
	// callback.
	recycle();
    }

    public void cancel()
    {
	recycle();
    }

    public void resetFactoryObject()
    {     
	receiver = null;
    }

    void setMessageReceiver(PelvibexQueueReceiver receiver)
    {
	this.receiver = receiver;
    }
}
