package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.jm.PelvibexJob;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IMessageGroup;
import pelvibex.jms.services.msg.MessageIDCounterGenerator;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.pubsub.ITopicSession;
import pelvibex.jms.util.PelvibexQueueImpl;
import pelvibex.jms.util.IPelvibexQueue;
import pelvibex.jms.util.Util;
import pelvibex.jms.util.queues.trans.PelvibexProducerTransactedQueue;
import pelvibex.jms.util.timer.ITimerCallback;
import pelvibex.jms.util.timer.JMSTimer;
import pelvibex.jms.util.timer.JMSTimerHome;
import pelvibex.jms.util.timer.TimerToken;

import java.util.StringTokenizer;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.ResourceAllocationException;
import javax.jms.Topic;

/**
 * Send path for one topic session. Local transactions hold jobs in transactedQueue until commit;
 * non-persistent messages may be batched in batchQueue or in the connection's delivery queue;
 * everything else is sent at once.
 */
public class PelvibexProducerFactory implements ITimerCallback, RtlErrorCodes
{
    /*  object to Sync for batch sends */
    final Object syncObject = new Object();
    /** the TopicSession object to which this Factory belongs */
    private PelvibexTopicSession topicSession  = null;

    /**  sendJobQueue for tx sessions */
    private PelvibexProducerTransactedQueue transactedQueue;

    /**
     * whether the session is transacted or not
     */
    private boolean transacted;

    /** whether this session is participating in a global transaction */
    private boolean globalTransactionAssociated = false;

    /** do messages in a Non Tx Session get batched? */
    private boolean batchingEnabled = true;

        /**
         * Returned by dispatchJob, routeJob and queueJob when the job was queued rather than sent.
         * sendData then falls back to the job's publish time.
         */
        private static final int NO_RESULT = -2;

        //connection level buffering is added for JMS 1.1 applications only
    private boolean connectionLevelBuffering = true;

    /** sendJobQueue for non-tx Sessions */
    private IPelvibexQueue batchQueue;

    /** number of bytes after which batch must be delivered.
     * the default is 32k */
    private int   batchSize = 32768;

    /** bytes in the batch, so far..*/
    private volatile int     batchBytes = 0;

    /** time interval between deliveries */
    private long  batchTimeout = 1000L;

    /** Jms Timer for scheduling batch sends */
    private JMSTimer timer;


    /** timer token returned once a call to _registerTimer is made */
    private TimerToken timerToken = null;

    /** whether send failed */
    private boolean sendFailed = false;

    /** message size after which the body of the message is compressed if so configured */
    private int compressionTriggerSize = 10 * 1024 * 1024; //10MB

    /**  comm version, used iff protocol comptability across versions is achieved*/
    private int communicationVersion  = 3567;



    public PelvibexProducerFactory(PelvibexTopicSession topicSession,
                                boolean transacted,
                                int  tx_buffer_size,
                                String batchSizeSpec) {
        this.topicSession = topicSession;

        this.transacted = transacted;
        //fetch the "batching enabled" flag
        batchingEnabled = topicSession.ownerConnection.isBacthingEnabled();
        compressionTriggerSize = topicSession.ownerConnection.getServerProperties().getCompressionTriggerSize();
        this.connectionLevelBuffering = topicSession.ownerConnection.getServerProperties().useConnectionLevelBuffering();

        if(transacted){
            transactedQueue = new PelvibexProducerTransactedQueue(tx_buffer_size);
        }
        if(batchingEnabled){
            //determine the batch size
            if(batchSizeSpec != null){
                // The spec is either a plain integer or a product of factors, e.g. "32*1024" gives
                // 32768. A non-numeric token throws NumberFormatException out of the constructor.
                if(batchSizeSpec.indexOf("*") == -1){
                    batchSize = Integer.parseInt(batchSizeSpec);
                }
                else{
                    int x = 1;
                    StringTokenizer st = new StringTokenizer(batchSizeSpec,"*");
                    while(st.hasMoreTokens()){
                        x *= Integer.parseInt(st.nextToken());
                    }
                    batchSize = x;
                }

                if(TRACE.Session > 1){
                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexProducerFactory.class,"Using_Batch_size__", new Integer(batchSize)));
                }
            }
            // If the interval fails to parse, the default of 1000 ms is kept.
            String bti = topicSession.ownerConnection.getConnectionFactoryMetaData().getBatchTimeoutInterval();

            if(bti != null){
                try{
                    batchTimeout =  Long.parseLong(bti);
                    if(TRACE.Session > 1){
                        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexProducerFactory.class,"Using_Batch_Timeout_Interval__", new Long(batchTimeout)));
                    }
                }
                catch(NumberFormatException numException){
                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexProducerFactory.class, "Exception_occurred_while_parsing_the_batch_timeout_interval_", bti));
                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexProducerFactory.class, "Using_default_value__", new Long(batchTimeout)));
                }
            }
            batchQueue = new PelvibexQueueImpl();


            if(topicSession.session!=null && !topicSession.ownerConnection.getConnectionFactoryMetaData().isForLPC())
              communicationVersion = ((PelvibexTopicSessionProxy)topicSession.session).m_syncCallsKRPC.getCommunicationVersion();

			// Returns at once when connection-level buffering is used with communication version
			// 3566 or later, since those jobs never enter batchQueue.
			startBatchTimer(batchTimeout);
        }
    }

	/**
	 * Callers hold syncObject. Flushes the whole batchQueue as one group. On the exception path
	 * that ends in a throw, the cleanup below is skipped, so batchBytes keeps its value.
	 */
	void sendMessageGroup() throws UnsuccessfulOperationException,PelvibexException
	{
		if(batchQueue!=null && batchQueue.getSize() > 0)
		{
			//create MessageGroup
			IMessageGroup messageGroup = new MessageGroup(batchQueue);
			//submit to the kernel
			//send
			try
			{
				if(topicSession.ownerConnection.isCSPEnabled())
				{
                    boolean reconnectThreadActive;
					// Checking the reconnect thread and storing locally under the same lock keeps
					// the two steps atomic with respect to the reconnect logic.
					synchronized (topicSession.ownerConnection.getCSPSyncObject())
                    {
                        reconnectThreadActive = topicSession.ownerConnection.isReconnectThreadActive();
                        if(reconnectThreadActive)
                            storeGroupLocally(messageGroup);
                    }

					if(reconnectThreadActive)
					{
						if(topicSession.ownerConnection.isSendingPendingMessages())
						{
							try
							{
								Thread.sleep(50);
							}
							catch(InterruptedException ie)
							{
							}
						}
					}
					else
					{
						//send;
						topicSession.session.sendMessages( messageGroup );
					}
				}
                else if (topicSession.ownerConnection.isAutoRevalidationEnabled())
                {

                    if (topicSession.ownerConnection.isReconnectThreadActive() && topicSession.session == null) {
                        // With a null exception the error-code check is skipped, and the
                        // connection settings decide whether to throw or only print.
                        handleMsgGroupFailureOnAutoRevalidation(null);         //null indicates that IOError has already occured.
                    }
                    else
                        topicSession.session.sendMessages(messageGroup);
                }
                else
                {
					//send
					topicSession.session.sendMessages(messageGroup );

				}
			}
			catch( Exception e )
			{
				if(topicSession.ownerConnection.isCSPEnabled())
				{
					//resetsecurity info on the message group
					((MessageGroup)messageGroup).resetEncyrptionStatus();
					// store messages inthe local repository
					storeGroupLocally(messageGroup);
					//onFailure
					if(batchingEnabled)
						onSendFailure();

				}
                else if (topicSession.ownerConnection.isAutoRevalidationEnabled())
                {
                    //onFailure
					if(batchingEnabled)
						onSendFailure();
					// On a kernel IO error, batchQueue is replaced by the group's send job queue.
					// The loop below then pops and cancels every job left in it.
					if(isKernelIoError(e))
						batchQueue = (IPelvibexQueue)((MessageGroup)messageGroup).getSendJobQueue();

					// The reconnect thread is started before the handler, because the handler may
					// throw.
					topicSession.ownerConnection.startReconnectThread();
                    handleMsgGroupFailureOnAutoRevalidation(e);
				}
                else
				{
					//onFailure..
					if(batchingEnabled)
					{
						onSendFailure();
						if(isKernelIoError(e))
							batchQueue = (IPelvibexQueue)((MessageGroup)messageGroup).getSendJobQueue();
					}

					throw new UnsuccessfulOperationException(PelvibexProducerFactory.class,"ERROR_PUBLISHING_MESSAGE",
									 "Error_Unable_to_publish_the_message", e);
				}

			}

			//reinitialize
			if( batchQueue == null )
				batchQueue = new PelvibexQueueImpl();
			else
			{
				//cancel the jobs
				PelvibexJob job;
				// Each job still in the queue after the send attempt is cancelled, and the byte
				// count starts again from zero.
				while ((job = (PelvibexJob) batchQueue.pop()) != null)
					job.cancel();
			}
			batchBytes = 0;
		}
	}


	/**
	 * revalidate
	 */
	void revalidate() throws PelvibexException
	{
		reinitialize();
	}

	/**
	 * store batch messages
	 */
	void storeBatchMessages() throws PelvibexException
	{
		if(batchQueue == null || batchQueue.getSize() == 0 )
			return ;
		//create MessageGroup
		IMessageGroup messageGroup = new MessageGroup(batchQueue);
		//store messages inthe local repository
		storeGroupLocally(messageGroup);
	}

    //-------------------- overridden methods -------------

    public long sendData(ICommonMessage message,
                        Topic            topic,
                        PelvibexMessageProducer producer )
        throws UnsuccessfulOperationException,
                InvalidDestinationException,
                JMSException
	{
        // The communication version is refreshed on every send. LPC connections use the client's
        // own build version instead.
        TopicSendJob job;
        job = TopicSendJob.getObject();

        boolean forLPC = topicSession.ownerConnection.getConnectionFactoryMetaData().isForLPC();
		if(topicSession.session!=null && !forLPC)
			communicationVersion = ((PelvibexTopicSessionProxy)topicSession.session).m_syncCallsKRPC.getCommunicationVersion();
        else if(forLPC)
           communicationVersion = IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT;

        // The ID is assigned before the clone below, so the queued copy carries the same
        // JMSMessageID as the caller's message.
        assignMessageId(message);//assign  JMSMessageID

        this.compressIfLarge(message);

          /*No messages get batched if asynchronous mode of sending is not supported version
          * check for version below FES5 also.. this will ensure batching of FES5 >> messages with older servers
          */

        if(!forLPC && ((connectionLevelBuffering && !((PelvibexTopicConnectionProxy)topicSession.ownerConnection.connectionProxy).SERIALIZE_WHILE_PUBLISHING)
            || communicationVersion < 3566)
          && batchingEnabled && !sendFailed
           && communicationVersion >= 3366 && !message.isMessagePersistent()
           || (transacted && !globalTransactionAssociated)
           )
        {
            // Reached when the job may outlive this call in a batch, the delivery queue or the
            // transacted queue. Because && binds tighter than ||, any local transaction clones
            // regardless of the batching tests.
            try{
                message = (ICommonMessage)message.clone();
            }
            catch(Exception e){
                if(TRACE.Publisher > 0)
                    e.printStackTrace();
                throw new UnsuccessfulOperationException( PelvibexProducerFactory.class,
                    "MESSAGE_CLONE_FAILURE_ERROR",
                    "Unable_to_send_message_in_transacted_session,"+
                    "Failed_to_clone_the_message,Exception_occurred.", e);
            }
        }
		else if(forLPC)
		{
	    	// LPC sends always work on a copy.
	    	try{
                message = (ICommonMessage)message.clone();
            }
            catch(Exception e){
                if(TRACE.Publisher > 0)
                    e.printStackTrace();
                throw new UnsuccessfulOperationException("MESSAGE_CLONE_FAILURE_ERROR",
                    "Unable to send message in transacted session,"+
                    "Failed to clone the message,Exception occurred.", e);
            }
		}

        try{
            job.setParams(message, topic,producer);
            long res = dispatchJob(job,communicationVersion);
            // Any value other than NO_RESULT means the job was executed immediately and the value
            // is its publish time.
            if(res != NO_RESULT)
                return res;
        }
        catch(PelvibexException se){
            // After any failure, batching stays off for this factory until revalidate clears
            // sendFailed.
            if(batchingEnabled)
                onSendFailure();
            // Known error codes are rethrown as standard JMS exceptions. The original
            // PelvibexException is not attached to them.
            if(Util.errorCodeMatches("INVALID_TOPIC",se)){
                throw new InvalidDestinationException(
               FMQI18Nutil.getL10NMsg(PelvibexProducerFactory.class,
                    "Failed_to_publish_the_message_on_invalid_destination_",topic),
                    "INVALID_TOPIC"
                );
            }
            else if (Util.errorCodeMatches("DISK_FULL",se)){
                throw new ResourceAllocationException(
                   FMQI18Nutil.getL10NMsg(PelvibexProducerFactory.class,
               "Failed_to_publish_the_message_disk_full_"),
                    "DISK_FULL");
            }
            else if (Util.errorCodeMatches("TOO_MANY_OPEN_FILES",se)){
                throw new ResourceAllocationException(
                   FMQI18Nutil.getL10NMsg(PelvibexProducerFactory.class,
               "Failed_to_publish_the_message_too_many_open_files"),
                    "TOO_MANY_OPEN_FILES");
            }
            else
                throw se;
        }
        return job.getMessagePublishTime();
    }

    /**
     * Returns null unless a local transaction is active. Otherwise the group wraps the jobs that
     * transactedQueue.commit hands back.
     */
    public IMessageGroup commit() throws JMSException {
        if (transacted && !globalTransactionAssociated) {
            IPelvibexQueue queue;
            queue = transactedQueue.commit();

            MessageGroup msgGroup = new MessageGroup(queue);

            return msgGroup;
        }

        return null;
    }

    public void commitComplete()
	{
        if(transacted && !globalTransactionAssociated)
		{
			// This flag is set by updateServerStateCheck while jobs are queued, and is cleared
			// once the transaction ends.
			topicSession.checkServerStateBeforeCommitting = false;
            transactedQueue.commitComplete();
        }
    }

    public void rollback() throws JMSException{
        if(transacted && !globalTransactionAssociated)
		{
			topicSession.checkServerStateBeforeCommitting = false;
            transactedQueue.rollback();
        }
    }

    void associateGlobalTransaction()
	{
        globalTransactionAssociated = true;
    }


    void disAssociateGlobalTransaction()
	{
        globalTransactionAssociated = false;
    }

    boolean messagesAvailable()
	{
        // Valid only on a transacted factory; transactedQueue is null otherwise.
        return transactedQueue.getSize() > 0;
    }


    public void recover() throws JMSException{
        if(transacted){
            if(globalTransactionAssociated){
            }
        }
    }


    //-------------------- ITimerCallback ------------------



    public long _onTimer(){
        // Timer callback. It takes syncObject like the application thread, and the size check
        // avoids flushing a batch that the application thread has already sent. Its return value
        // is batchTimeout.
        try{
			synchronized(syncObject)
			{
				//check whether the app thd sent the message in foll fashion . m1,m2.m3,timeout,m2, ... shd not send twice
				if( batchQueue.getSize() > 0 )
					sendMessageGroup();
			}

        }
        catch(PelvibexException e)
		{
            if(TRACE.Publisher > 0)
                e.printStackTrace();

           // The revalidation count is read from the session proxy so that the connection can
           // relate the exception to the current session instance. A proxy dropped after a
           // kernel IO error counts as current, so the connection's own count is used then.
           ITopicSession proxy = topicSession.session;
           int m_nSessionProxyRevalidationCount = (proxy != null)
                   ? ((PelvibexTopicSessionProxy)proxy).m_nSessionProxyRevalidationCount
                   : topicSession.ownerConnection.m_nConnectionRevalidationCount;
           topicSession.ownerConnection.raiseOnException(e,m_nSessionProxyRevalidationCount);
        }
        return batchTimeout;
    }

	public void close() throws JMSException{
        // Pending transacted jobs are discarded before the batch timer is released.
        rollback();
        cancelTimer();
    }

	public void handleMsgGroupFailureOnAutoRevalidation(Exception exception) throws ConnectionFailedException,PelvibexException
	{

        // An exception that already carries PUBLISH_FAILURE_RECONNECT_ACTIVE is rethrown as is
        // instead of being wrapped a second time.
        if (exception != null && exception instanceof PelvibexException)
		{
		     PelvibexException pelvibexException = (PelvibexException) exception;
             boolean matches = Util.errorCodeMatches("PUBLISH_FAILURE_RECONNECT_ACTIVE",pelvibexException);

             System.out.println(FMQI18Nutil.getL10NMsg(PelvibexProducerFactory.class,"Matches__",Boolean.valueOf(matches)));
             if (matches)
                 throw pelvibexException;
        }

        // If neither throw nor ignore is enabled, the failure passes silently.
        if(topicSession.ownerConnection.isThrowExceptionEnabled())
		{
			throw new ConnectionFailedException(PelvibexProducerFactory.class,
                                                "PUBLISH_FAILURE_RECONNECT_ACTIVE",
                                                "Failed_to_publish_the_message_group.", exception);
        }
		else if(topicSession.ownerConnection.isIgnoreMsgEnabled())
		{
	         System.out.println(FMQI18Nutil.getL10NMsg(PelvibexProducerFactory.class, "Message_group_could_not_be_sent_as_connection_with_the_server_is_down"));
		}
	}


    //------------------- private methods -----------------------------

    private boolean isKernelIoError(Exception ex)
	{
         if(ex == null)
            return false;
        else if(!(ex instanceof PelvibexException))
            return false;
        // The error code is compared case-insensitively.
        if ("KERNEL_IO_ERROR".equalsIgnoreCase(((PelvibexException)ex).getErrorCode()))
            return true;
        return false;
    }


    private void compressIfLarge(ICommonMessage message) throws PelvibexException
	{
         if(!message.isPelvibexMessage())
            return;
        // The default trigger is 10 * 1024 * 1024 = 10485760 bytes. The constructor replaces it
        // with the server property. Equal size also triggers compression.
        if(message.getSize() >= compressionTriggerSize){
            ((PelvibexMessage)message).enableCompression();
        }
    }

    private void assignMessageId(ICommonMessage message)
        throws  PelvibexException,JMSException
    {
        if(!message.isPelvibexMessage())
            return ;

        PelvibexMessage msg = (PelvibexMessage)message;
        // IDs are set on the client only for Pelvibex messages, communication version 3366 or
        // later, and producers with message IDs enabled.
        if(communicationVersion >= 3366 && message.getEnableMessageID()){
            int counter = MessageIDCounterGenerator.getMessageCounter();
            msg.setMessageCounter(counter); //set the message counter
            msg.setJMSMessageID(createMessageId(counter)); //set the JMSMessageID
        }
    }

    /**
     * based on the operation performed by the job,it is dispatched accordingly.
     * @param job job object for which operation is to be performed
     * @return the publish time if the job was sent immediately, else NO_RESULT
     * @throws PelvibexException
     */
    private long dispatchJob(TopicSendJob job,int communicationVersion) throws PelvibexException
    {
        // During the shutdown hook, the delivery queue is closed and the batch flushed from this
        // thread, ignoring errors. The job is then executed directly, so nothing is left queued.
        if(PelvibexTopicConnectionFactory.shutdownHookInExecution){
            if(batchingEnabled){
                //--- the batch queues must be sent from the app thd, no matter ehat..
                topicSession.ownerConnection.closeDeliveryQueue(true);
                //then send the messages from the batchqueue..
                try{
                    synchronized(syncObject)
					{
						if( batchQueue.getSize() > 0 )
							sendMessageGroup();
					}

                }
                catch(Exception e)
				{
                    //ignore
                }
            }
            //and now send the jobs...
            job.execute();
        }
        else if(transacted && !globalTransactionAssociated){
           //flag whether the server state must be checked before committing
           updateServerStateCheck(job.m_destination);
           // Held until commit; the destination decides whether commit must check server state
           // first.
           transactedQueue.addJob(job);
        }

        /**
         * comm versions below 3366 and above 3566. The latter checks whether server version is greater than 5.8. <br>
         * if it is less than 5.8, connection level buffering should not be used
         * No messages get batched if asynchronous mode of sending is not supported version
         */

        else if(!topicSession.ownerConnection.getConnectionFactoryMetaData().isForLPC() && communicationVersion >= 3366 && !sendFailed && batchingEnabled && !job.m_message.isMessagePersistent()
                 && !topicSession.ownerConnection.isSendingPendingMessages())
        {

            // Batching applies only to non-LPC, non-persistent sends on version 3366 or later,
            // with no earlier failure and no pending-message resend in progress.
            synchronized(syncObject)
            {
                 return routeJob(job,communicationVersion);
            }
		}
		else
			job.execute();

        return NO_RESULT;
    }


    private long routeJob(TopicSendJob job,int communicationVersion)  throws PelvibexException
	{
        // sendFailed is checked again here, now under syncObject, since a flush on another thread
        // may have set it.
        if(sendFailed){
            job.execute();
            return job.getMessagePublishTime();
        }

        // The connection's delivery queue replaces the per-session batch only for communication
        // version 3566 or later.
        if(connectionLevelBuffering && communicationVersion >= 3566)
		{   // add job to the queue directly
            topicSession.ownerConnection.addToDeliveryQueue(job);
        }
        else
            return queueJob(job);

        return NO_RESULT;

    }
    private long queueJob(TopicSendJob job) throws PelvibexException
	{
        //check if further appending makes the data beyond a limit...
        if(batchBytes + job.m_message.getSize() >= batchSize)
		{
            sendMessageGroup();
            // if the new message is greater that batch..execute it..
            if(job.m_message.getSize() >= batchSize){
                job.execute();
                return job.getMessagePublishTime();
            }
        }
        batchBytes += job.m_message.getSize();
        batchQueue.push(job);
        // Queued jobs report the time they were queued as their publish time.
        job.m_lPublishTime = System.currentTimeMillis();
        return NO_RESULT;
    }



    /**
     * Retrieves the jmsTimer and registers this factory so that the batch
     * is delivered at every timeout. Nothing is registered when connection
     * level buffering is used.
     */
    private void startBatchTimer(long timeout){
        if(connectionLevelBuffering && communicationVersion >= 3566)
            return;

        try
		{
                timer = JMSTimerHome.getJMSTimer();
                // If registration fails, the error is ignored and timerToken stays null.
                timerToken =timer._registerTimer(timeout, this);
        }
		catch(PelvibexException e)
		{
			if(TRACE.Publisher > 0)
               	    e.printStackTrace();
            //ignore
        }
    }


    private void storeGroupLocally(IMessageGroup mesageGroup) throws PelvibexException{
       IPelvibexQueue queue = ((MessageGroup)mesageGroup).getMessageQueue();
       if(queue != null)
           topicSession.ownerConnection.storeMessageGroupInLocalRepository(queue);
    }


    private String createMessageId(int counter){

        String baseMessageID = topicSession.ownerConnection.connectionProxy.getBaseMessageID();

        return baseMessageID + counter;
    }


    private void onSendFailure(){
        sendFailed = true;
        cancelTimer();
    }


    private void cancelTimer(){
        // The timer object itself is cancelled only once no registrations remain on it.
        if(batchingEnabled && timerToken != null) {
            //cancel the jmsTimer task
            timer._cancelTimer(timerToken);
            //cancel the timer
            if(timer.allTimersUnregistered())
                timer.cancel();
        }
    }




    private void reinitialize()throws PelvibexException{
        if(!batchingEnabled)
            return;
        synchronized(syncObject)
		{
			// Messages batched before the failure are flushed while sendFailed is still set.
			sendMessageGroup();
		}

        if(topicSession.session!=null)
			communicationVersion = ((PelvibexTopicSessionProxy)topicSession.session).m_syncCallsKRPC.getCommunicationVersion();

        startBatchTimer(batchTimeout);

        // Clearing the flag only after the timer is registered means no job is batched without a
        // timer to flush it.
        sendFailed = false; //must be after the previous statement!!!
    }



	private void updateServerStateCheck(Topic topic)
	{
		try
		{
			// Destinations that are not PelvibexTopic instances are ignored. The flag is only ever
			// set here, never cleared.
			if( !(((PelvibexTopic)topic).getMetaData().canNPMessagesBeDropped() ) )
				topicSession.checkServerStateBeforeCommitting = true;
		}
		catch(ClassCastException ce)
		{
		}
	}
}
