package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.OperationTimedOutException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.pubsub.ITopicAcknowledgement;
import pelvibex.jms.util.PelvibexListImpl;
import pelvibex.jms.util.IPelvibexList;

import java.util.Enumeration;
import java.util.HashMap;

import javax.jms.JMSException;

/**
 * Class to deliver the jobs queued on a topic session to its subscribers and to
 * manage the durable and non-durable subscribers of the session
 *
 */

class PelvibexTopicConsumerFactory implements Runnable, RtlErrorCodes {
    // name of the session delivery thread
    static public String THREAD_NAME = "PelvibexMQ Pubsub Session Thread";

    // session delivery thread
    Thread m_sessionThread;

    // this is the session owning this object.
    private PelvibexTopicSession session;

    //list of all message consumers on the topic session
	private IPelvibexList nonDurableSubscribers;
	private IPelvibexList durableSubscribers;

    //current _PelvibexJob being executed
	private _PelvibexJob currentJob = null;

    /**
     * Constructor
     * @param session PelvibexTopicSession for which this object is created
     */
	PelvibexTopicConsumerFactory(PelvibexTopicSession session) {
		this.session = session;

        //create list of all message consumers of the session
		nonDurableSubscribers = new PelvibexListImpl();
		durableSubscribers = new PelvibexListImpl();
	}

    /**
     * This method implement the session delivery thread. It calls <code>deliverJobs</code>
     * and waits till <code>deliverJobs</code> returns.
     */
	public void run() {
		// store this thread  as sessions delivery thread
		m_sessionThread = Thread.currentThread();
		// The delivery thread only marks itself while it runs; clearing the field in finally lets
		// startDeliveryThread create a new thread once this one ends, even if delivery throws.
		try {
		    // With true this drains through processJobs, which pops without blocking, so the
		    // thread ends as soon as the queue is empty.
		    deliverJobs(true);
		} finally {
		    m_sessionThread = null;
		}
	}

    /**
     * returns the number of message consumers owned by the session
     * @return total number of message consumers owned by the session
     */
	int getConsumerCount() {
		// A null list counts as zero consumers.
		int i=0;
		if (nonDurableSubscribers != null)
			i+=nonDurableSubscribers.getLength();
		if (durableSubscribers != null)
			i+=durableSubscribers.getLength();

		return i;
	}

    /**
     * called when the server has restarted. Subscribers are asked to revalidate themselves
     * @throws pelvibex.jms.common.PelvibexException if we encounter problems on server side while doing revalidation
     */
	void revalidate() throws PelvibexException {
        //revalidate non-durable subscribers
                Enumeration enumeration = nonDurableSubscribers.elements();
                // Non-durable subscribers are revalidated before durable ones; the first exception
                // stops the rest from being revalidated.
                while (enumeration.hasMoreElements()) {
                    PelvibexTopicNonDurableSubscriber sub
                            = (PelvibexTopicNonDurableSubscriber) enumeration.nextElement();
                    sub.revalidateOnServerRestart();
                }

        //revalidate durable subscribers
		enumeration = durableSubscribers.elements();
		while (enumeration.hasMoreElements()) {
			PelvibexTopicDurableSubscriber sub =
			(PelvibexTopicDurableSubscriber) enumeration.nextElement();
			sub.revalidateOnServerRestart();
		}
	}

    /**
     * closes the session job queue and all consumers owned by the session. <code>close</code> is
     * called on each of the respective subscribers.
     * @throws javax.jms.JMSException
     */
	void close() throws JMSException {
		// The job queue is closed first so both delivery loops, which test isClosed, stop taking
		// new jobs before the subscribers are closed.
		session.jobQueue.close();

		Enumeration enumeration = nonDurableSubscribers.elements();
		while(enumeration.hasMoreElements())
		{
			PelvibexTopicNonDurableSubscriber sub
				= (PelvibexTopicNonDurableSubscriber) enumeration.nextElement();
			sub.close();
		}

		enumeration = durableSubscribers.elements();
		while (enumeration.hasMoreElements())
		{
			PelvibexTopicDurableSubscriber sub =
				(PelvibexTopicDurableSubscriber) enumeration.nextElement();
			sub.close();
		}
	}

    /**
     * commits messages in owned durable subscriber
     * @return acknowledgement holding the committed consumer info of all durable message consumers in this session
     * @throws javax.jms.JMSException
     */
	ITopicAcknowledgement commit() throws JMSException {
        //commit the last swept index of all durable subscribers
		Enumeration enumeration = durableSubscribers.elements();
		PelvibexTopicAcknowledgement ftAck = new PelvibexTopicAcknowledgement();
		// -1 is the value a subscriber returns from commit when it has nothing to commit; such
		// subscribers are left out of the acknowledgement.
		long i = -1;
		while (enumeration.hasMoreElements())
		{
			PelvibexTopicDurableSubscriber sub = (PelvibexTopicDurableSubscriber)enumeration.nextElement();
			if(sub.isSubscriberHandleHierarchical())
			{
				HashMap map = sub.hierarchicalCommit();
				// A null or empty map adds nothing for a hierarchical subscriber.
				if(null != map && map.size() > 0)
				{
					ftAck.setHierarchicalConsumerInfo(sub.getConsumerProxy(),map);
				}
			}
			else
			{
				i = sub.commit();
				if (i != -1)
				{
					ftAck.setConsumerInfo(sub.getConsumerProxy(), i);
				}
			}
        }
		// The job queue is committed only after every durable subscriber has been asked for its
		// committed index.
		session.jobQueue.commit();
		return ftAck;
	}

    /**
     * completes the commit of durable subscribers
     */
	void commitComplete()
	{
		Enumeration enumeration = durableSubscribers.elements();
		while (enumeration.hasMoreElements())
		{
			PelvibexTopicDurableSubscriber sub = (PelvibexTopicDurableSubscriber) enumeration.nextElement();
			sub.commitComplete();
		}
	}

    /**
     * rolls back the session job queue
     * @throws javax.jms.JMSException
     */
	void rollback() throws JMSException {
		session.jobQueue.rollback();
	}

    /**
     * add a message consumer to session
     * @param consumer subscriber to be added
     * @throws pelvibex.jms.common.PelvibexException
     */
	void addConsumer(PelvibexTopicSubscriber consumer) throws PelvibexException {
		// Anything that is not a non-durable subscriber goes into the durable list.
		if (consumer instanceof PelvibexTopicNonDurableSubscriber)
		{
			nonDurableSubscribers.pushBack(consumer);
		}
		else
		{
			durableSubscribers.pushBack(consumer);
		}
	}

    /**
     * remove a message consumer from session
     * @param consumer subscriber to be removed
     * @throws pelvibex.jms.common.PelvibexException
     */
	boolean removeConsumer(PelvibexTopicSubscriber consumer) throws PelvibexException {
		try {
			if (consumer instanceof PelvibexTopicNonDurableSubscriber) {
				// remove returns null when the consumer is not in the list, which is reported as
				// false.
				return (nonDurableSubscribers.remove(consumer) == null? false:true);
			}
			else
			{
				return (durableSubscribers.remove(consumer) == null? false:true);
			}

		}
		catch (Exception e) {
			if(TRACE.Subscriber > 0) {
				e.printStackTrace();
			}
			return false;
		}
	}

    /**
     * called when consumer makes a call to Message.acknowledge().
     * All <code>ack</code> calls made on the respective subscribers, because they are
     * owned by the session
     * @throws javax.jms.JMSException
     */
	void ack() throws JMSException {
		Enumeration enumeration = durableSubscribers.elements();
		while (enumeration.hasMoreElements()) {
			PelvibexTopicDurableSubscriber sub =
				(PelvibexTopicDurableSubscriber) enumeration.nextElement();
			sub.ack();
		}
		// As in commit, the job queue is committed after all durable subscribers have
		// acknowledged.
		session.jobQueue.commit();
	}

    /**
     *  starts the session delivery thread
     */
	void startDeliveryThread() {
		// A new thread is created only when no delivery thread is recorded.
		if (m_sessionThread == null) {
			m_sessionThread = new SessionThread(this, THREAD_NAME);
			m_sessionThread.start();
		}
	}

    /**
     *  delivers the queued jobs on the calling thread in blocking mode
     */
	void runWithoutWait() {
		// With false this waits for the queue to start and then pops in blocking mode on the
		// calling thread.
		deliverJobs(false);
	}

    /**
     * HELPER METHOD
     * waits for current _PelvibexJob to complete. called on client thread, when
     * <code>stop</code> is called on session
     *
     * @param timeout time to wait for _PelvibexJob completion
     */
	void waitForSessionStop(long timeout)  throws OperationTimedOutException, PelvibexException {
		// currentJob is read once because the delivery thread sets it back to null when the job
		// finishes.
		final _PelvibexJob job = this.currentJob;

        //if no current _PelvibexJob, then return
                if(job == null)
                    return;

		// An exception is thrown only when waitForCompletion returns true and the job is still not
		// complete; otherwise this returns normally.
		if (job.waitForCompletion(timeout, m_sessionThread))
		{
		    if(!job.isComplete()) {
			    throw new OperationTimedOutException(PelvibexTopicConsumerFactory.class, "SESSION_STOP_TIMEOUT",
				"Message_delivery_took_longer_then_", new Long(timeout));
            }
		}
	}

    /**
     * Method to deliver messages to consumers owned by this session.
     *
     * @param poll <code>true</code> if the call is non blocking, <code>false</code> otherwise
     */
	private void deliverJobs(boolean poll) {
		try {
			if (poll) {
				//non blocking mode
				processJobs();
			} else {
				//blocking mode
				waitAndProcessJobs();
			}
		}
		catch (ThreadDeath e)
		{
			if(TRACE.Subscriber > 0)
			{
				e.printStackTrace();
			}
		}
		catch(IllegalMonitorStateException e)
		{
			if(TRACE.Subscriber > 0) e.printStackTrace();
        }
		catch (Throwable t)
		{
			// For LPC connections the token stays 0. Otherwise it is the session proxy's
			// revalidation count, and the error is reported only when it equals the connection's
			// count, so failures from a session older than the last revalidation stay silent.
			int token = 0;
                        if(!session.ownerConnection.getConnectionFactoryMetaData().isForLPC())
			    token = (((PelvibexTopicSessionProxy)session.session).m_nSessionProxyRevalidationCount);
			if(TRACE.Subscriber > 0) t.printStackTrace();
			//report the callback error only if the revalidation counts match
			synchronized(session.ownerConnection.syncObjectForRevalidateCount)
			{
                        if(session.ownerConnection.m_nConnectionRevalidationCount == token)
                            session.ownerConnection.printExceptionMessage("CALLBACK_EXCEPTION_ERROR");
			}
		}
	}

    /**
     * processes messages in job queue in non-Blocking mode
     * @throws pelvibex.jms.common.PelvibexException
     */
	private void processJobs() throws PelvibexException {
	    PelvibexSessionQPacket packet;

		while (!session.jobQueue.isClosed())
		{
			// pop(0) does not wait; null means the queue is empty and ends the loop.
			packet = session.jobQueue.pop(0); // non blocking
			if (packet == null) {
			    break;
			}

			// A job refused because the queue is not started is pushed back instead of being
			// dropped.
			if (!executeJob(packet))
			{
				session.jobQueue.push(packet.m_key, packet.m_value,
				packet.m_dataSize, true);
			}
		}
	}

    /**
     * processes messages in the job queue in Blocking mode
     * @throws pelvibex.jms.common.PelvibexException
     */
	private void waitAndProcessJobs() throws PelvibexException {
	    // Nothing is popped until the queue has been started.
	    session.jobQueue.waitForStart();
	    PelvibexSessionQPacket packet;

            while (!session.jobQueue.isClosed()) {
                packet = session.jobQueue.pop(); // blocking one
                if (packet == null) {
                    break;
                }

                if (!executeJob(packet)) {
                    session.jobQueue.push(packet.m_key, packet.m_value,
                        packet.m_dataSize, true);
                }
            }
	}


    /**
     * executes the _PelvibexJob in _PelvibexJobPacket passed as parameter
     * @param packet packet containing the _PelvibexJob to be executed
     * @return <code>true</code> if the _PelvibexJob request was processed properly, <code>false</code> otherwise.
     * @throws pelvibex.jms.common.PelvibexException
     */
	private boolean executeJob(PelvibexSessionQPacket packet) throws PelvibexException
	{
		_PelvibexJob job = (_PelvibexJob) packet.m_value;

		if (job != null)
		{
			try
			{
				// The started check and the setting of currentJob share the queue lock, so
				// waitForSessionStop sees either no job or the job that is about to run.
				synchronized (session.jobQueue) {
					if (!session.jobQueue.isStarted()) {
						return false;
					}
					currentJob = job;
				}
				job.execute();
            } finally {
				// Cleared even when the job throws, so a later stop does not wait on a finished
				// job.
				currentJob = null;
			}
		}

		// A packet with no job counts as processed and is dropped.
		return true;
	}


    /**
     * Closes the specified durable subscriber for this client
     *
     * @param subscriberID the name of the subscriber to be closed
     */
	public boolean closeDurableSubscriber(String subscriberID) throws PelvibexException
	{
		boolean close=false;

		Enumeration enumeration = durableSubscribers.elements();
		while (enumeration.hasMoreElements()) {
			PelvibexTopicDurableSubscriber sub =
				(PelvibexTopicDurableSubscriber) enumeration.nextElement();
			// Names match case-insensitively; only the first match is closed, and only locally.
			if(subscriberID.equalsIgnoreCase(sub.getSubscriberID()))
			{
				sub.closeLocally();
				close=true;
				break;
			}
		}
		return close;
	}

}
