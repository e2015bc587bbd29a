/*
 * A JMS topic subscriber base that links a consumer to its owning topic session and delivers
 * messages to the application either by synchronous receive or through a listener. Incoming
 * messages enter through deliverMessage, which sets JMSDestination and queues them on the
 * session's job queue. The receive calls pull them back through getMessage, while session dispatch
 * calls invokeCallback, which subclasses route into __invokeCallback. Both paths decrypt payloads
 * of encrypted topics, skip expired messages and load large-message settings when JMSX_LM_PATH is
 * present. currentJob is set only while a callback runs, so close and closeLocally can first clear
 * this subscriber's queued jobs and then wait for that callback, bounded by the session stop
 * timeout.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.OperationTimedOutException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.lm.ILMSession;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.RTLConstants;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.common.PelvibexDestination;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IConsumerHelper;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.pubsub.ITopicSubscriber;
import pelvibex.jms.util.IPelvibexList;
import pelvibex.jms.util.IPelvibexListNode;
import pelvibex.jms.util.Util;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueSession;
import javax.jms.ResourceAllocationException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Abstract, because how a dispatched message reaches a listener is left to _invokeCallback; the
 * shared delivery, retry and error reporting live in __invokeCallback.
 */
abstract class PelvibexTopicSubscriber implements
        TopicSubscriber,

        IConsumerHelper,
        ISubscriber,
        RtlErrorCodes
{

    /**
     * time out to be used if receiveNoWait is called
     */
    public static final long RECEIVE_NO_WAIT_TIMEOUT = 500;
    /**
     * Set through setLMSession and attached to each message that carries JMSX_LM_PATH, on both the
     * receive and callback paths.
     */
    protected ILMSession lmSession = null;

    protected Topic destination;
    protected boolean bNoLocal;
    protected PelvibexTopicSession owningSession;
    protected String strMessageSelector;
    protected MessageListener messageListener;
    protected ITopicSubscriber consumer;

    protected IPelvibexListNode nextNode;
    protected IPelvibexListNode prevNode;
    protected IPelvibexList ownerList;

    protected long SUBSCRIBER_STOP_TIMEOUT;

    protected boolean bIsEncrypted = false;
    protected String strAlgo, strKey;
    /**
     * Starts at the library default, but the constructor replaces it with the server's configured
     * batch size.
     */
    protected int DUPS_OK_BATCH_SIZE = RTLConstants.DEFAULT_DUPS_OK_BATCH_SIZE;
    protected Object m_trxNotifierObject = new Object();
    protected int nMessageCount = 0;
    /**
     * True when the topic name contains a wildcard, '*' or '#'; for example "orders.*" sets it,
     * and "orders.eu" leaves it false.
     */
    protected boolean bisHierarchical = false;
    /**
     * Non-null only while invokeCallback runs, so awaitCallbackCompletion can tell whether a
     * listener call is in progress.
     */
    private PelvibexTopicDispatchJob currentJob = null;
    /**
     * Extra listener attempts after a RuntimeException; with 3, onMessage can be called up to 4
     * times for one message.
     */
    protected int nMaxRedeliveryTries = RTLConstants.MAX_TRIES_ON_LISTENER_EXCEPTION;

    public PelvibexTopicSubscriber(
            PelvibexTopicSession owningSession,
            ITopicSubscriber consumer,
            Topic destination,
            String strMessageSelector,
            boolean bNoLocal)
    {

        this.owningSession = owningSession;
        this.bNoLocal = bNoLocal;
        this.destination = destination;
        this.consumer = consumer;

        // Unless the factory is for LPC, the consumer is cast to PelvibexTopicSubscriberProxy and
        // linked back to this subscriber. Any other consumer type fails the cast.
        if (this.consumer != null && !this.owningSession.ownerConnection.getConnectionFactoryMetaData().isForLPC())
            ((PelvibexTopicSubscriberProxy) this.consumer).setMessageConsumer(this);

        // A failure to read the topic name is only printed, so bisHierarchical stays false and
        // construction continues.
        try
        {
            String topicName = this.destination.getTopicName();

            if (topicName != null && (topicName.indexOf("*") != -1 || topicName.indexOf("#") != -1))
                bisHierarchical = true;

        } catch (Throwable e)
        {
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSubscriber.class, "PelvibexTopicSubscriber.toBeFilled0", e));
        }

        this.strMessageSelector = strMessageSelector;

        // These limits are read once from the connection's server properties, so later changes on
        // the server do not reach an existing subscriber.
        SUBSCRIBER_STOP_TIMEOUT = owningSession
                .ownerConnection
                .getServerProperties()
                .getSessionStopTimeout();
        DUPS_OK_BATCH_SIZE = owningSession.ownerConnection.getServerProperties().getDupsOkBatchSize();

        nMaxRedeliveryTries = owningSession.ownerConnection.getServerProperties().getPubSubMaxTriesOnException();

        // Only PelvibexTopic carries metadata. For an encrypted topic the algorithm and key are
        // kept so each message is decrypted before delivery.
        if (this.destination instanceof PelvibexTopic)
        {
            TopicMetaData md = ((PelvibexTopic) this.destination).getMetaData();
            if (md.isEncrypted())
            {
                this.strAlgo = md.getAlgo();
                this.strKey = md.getKey();
                this.bIsEncrypted = true;
            }
        }
    }

     /**
      * Each getter below throws IllegalStateException once the owning session's job queue is
      * closed; that closed queue is what marks the subscriber as unusable.
      */
     public Topic getTopic() throws JMSException
    {
        if (owningSession.jobQueue.isClosed())
        {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSubscriber.class, "Unable_to_execute_call_getTopic,Subscriber_has_been_closed"));
        }

        return destination;
    }

    public boolean getNoLocal() throws JMSException
    {
        if (owningSession.jobQueue.isClosed())
        {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSubscriber.class, "Unable_to_execute_call_getNoLocal,Subscriber_has_been_closed"));
        }

        return bNoLocal;
    }

    public String getMessageSelector() throws JMSException
    {
        if (owningSession.jobQueue.isClosed())
        {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSubscriber.class, "Unable_to_execute_call_getMessageSelector,Subscriber_has_been_closed"));
        }

        return strMessageSelector;
    }

    public MessageListener getMessageListener() throws JMSException
    {
        if (owningSession.jobQueue.isClosed())
        {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSubscriber.class, "Unable_to_execute_call_getMessageListener,Subscriber_has_been_closed"));
        }

        return messageListener;
    }

    /**
     * Only CLIENT_ACKNOWLEDGE gives true; every other acknowledge mode, including a transacted
     * session, gives false.
     */
    public boolean isClientAcknowledged()
    {
        return owningSession.acknowledgeMode == Session.CLIENT_ACKNOWLEDGE;
    }

    public boolean isTransacted() throws PelvibexException
    {
        return owningSession.transacted;
    }

    /**
     * The session's state is rechecked only when a listener is set; clearing it with null skips
     * the recheck.
     */
    public void setMessageListener(MessageListener messageListener) throws PelvibexException
    {
        this.messageListener = messageListener;
        if (this.messageListener != null)
        {
            owningSession.recheckState();
        }
    }


    public void setLMSession(QueueSession session)
    {
        this.lmSession = (ILMSession) session;
    }


    /**
     * If the message carries jmsx_pelvibex_destination_name, a new PelvibexDestination with that
     * name becomes its JMSDestination; otherwise the subscribed topic does. Any failure while
     * doing this is wrapped in UnsuccessfulOperationException and the message is not queued.
     */
    public void deliverMessage(PelvibexMessage message)
            throws UnsuccessfulOperationException, PelvibexException
    {
        try
        {
            if (message.propertyExists("jmsx_pelvibex_destination_name"))
            {
                String destinationName = message.getStringProperty("jmsx_pelvibex_destination_name");

                PelvibexDestination destination = new PelvibexDestination();
                destination.setName(destinationName);
                message.setJMSDestination(destination);
            } else
            {
                message.setJMSDestination(this.destination);
            }

        } catch (Exception e)
        {
            if (TRACE.Subscriber > 1)
                e.printStackTrace();

            throw new UnsuccessfulOperationException(
                    PelvibexTopicSubscriber.class,
                    "MESSAGE_PROPERTY_SET_ERROR",
                    "Failed_to_set_JMSDestination_for_message_while_sending_it,Exception_occurred",
                    e);
        }

        owningSession.addMessage(this, message, false);
    }


    /**
     * Delivery by callback is possible when either this subscriber or its session has a listener.
     */
    public boolean canDeliver()
    {
        return messageListener != null || owningSession.messageListener != null;
    }

    /**
     * @throws JMSException
     */
    public Message receive() throws JMSException
    {
        // A timeout of 0 makes getMessage skip its elapsed-time check, so expired messages are
        // skipped until a live one or null comes back.
        return receive(0);
    }

    /**
     * @throws JMSException
     */
    public Message receive(long timeout) throws JMSException
    {
        return _receive(timeout, null);
    }

    /**
     * @throws JMSException
     */
    public Message receiveNoWait() throws JMSException
    {
        // Waits up to RECEIVE_NO_WAIT_TIMEOUT, 500 ms, rather than returning at once.
        return _receive(RECEIVE_NO_WAIT_TIMEOUT, null);
    }

    /**
     * Does nothing once the session queue is closed. Unlike close, it neither clears queued jobs,
     * waits for a running callback nor closes the consumer.
     */
    public void closeConsumer() throws PelvibexException
    {
        if (owningSession.jobQueue.isClosed())
            return;

        messageListener = null;
        owningSession.consumerFactory.removeConsumer(this);
    }

    public void close() throws PelvibexException
    {
        /*
       *Close the queue first - there is no point processing remaining messages.This also ensures that no messages
       *are delivered to this subscriber after it is closed.
       */
        owningSession.jobQueue.clear(this);

        messageListener = null;
        // This call sits outside the try, so if it throws OperationTimedOutException the consumer
        // is not closed and removeConsumer is not reached.
        awaitCallbackCompletion(owningSession.ownerConnection.getServerProperties().getSessionStopTimeout());

        try
        {
            // Exceptions from closing the consumer are only traced; the finally block still
            // unregisters the subscriber from the consumer factory.
            if (consumer != null)
                consumer.close();
        } catch (Exception e)
        {
            if (TRACE.Subscriber > 1)
                e.printStackTrace();
        } finally
        {
            owningSession.consumerFactory.removeConsumer(this);
        }
    }

    /**
     * Follows the same order as close, but only the proxy's local close is called.
     */
    public void closeLocally() throws PelvibexException
    {
        /*
       *Close the queue first - there is no point processing remaining messages.This also ensures that no messages
       *are delivered to this subscriber after it is closed.
       */
        owningSession.jobQueue.clear(this);

        messageListener = null;
        awaitCallbackCompletion(owningSession.ownerConnection.getServerProperties().getSessionStopTimeout());

        try
        {
            // Only a PelvibexTopicSubscriberProxy consumer is closed, through its closeLocally().
            if (consumer != null && consumer instanceof PelvibexTopicSubscriberProxy)
                ((PelvibexTopicSubscriberProxy) consumer).closeLocally();
        } catch (Exception e)
        {
            if (TRACE.Subscriber > 1)
                e.printStackTrace();
        } finally
        {
            owningSession.consumerFactory.removeConsumer(this);
        }
    }

    /**
     * currentJob is cleared in finally, so a throwing callback cannot leave close waiting on a
     * finished job.
     */
    public void invokeCallback(PelvibexTopicDispatchJob job, PelvibexMessage message)
    {
        try
        {
            currentJob = job;
            _invokeCallback(message);
        } finally
        {
            currentJob = null;
        }

    }

    /**
     * Acknowledgement covers the whole session; the overload below does not use its message
     * argument.
     */
    public void acknowledge() throws JMSException
    {
        owningSession.ack();
    }

    public void acknowledge(ICommonMessage message) throws JMSException
    {
        owningSession.ack();
    }

    /**
     * Pops jobs for this subscriber until it finds an unexpired message. It returns null when the
     * queue yields nothing, a packet holds no job or message, or the timeout has passed.
     */
    protected PelvibexMessage getMessage(long timeout) throws JMSException
    {
        PelvibexMessage message;
        final long startTime = System.currentTimeMillis();

        while (true)
        {
            // Each pop gets the full original timeout, not what remains, so one call can wait
            // longer than timeout in total.
            PelvibexSessionQPacket qp = owningSession.jobQueue.pop(this, timeout);
            if (qp == null)
                return null;

            PelvibexTopicDispatchJob job = (PelvibexTopicDispatchJob) qp
                    .m_value;

            if (job == null)
                return null;

            message = job.m_message;

            if (message == null)
                return null;

            // Decryption happens before the expiration check, so an expired message is still
            // decrypted and then dropped.
            if (bIsEncrypted)
                message.decrypt(strAlgo, strKey);

            long jmsExpiration = message.getJMSExpiration();

            // An expiration of 0 or less means the message never expires; an expired message is
            // dropped and the loop pops again.
            if (jmsExpiration <= 0 || jmsExpiration > System.currentTimeMillis())
                break;

            // Example: with timeout 1000, if expired messages keep arriving and 1200 ms have
            // passed since startTime, null is returned.
            if (timeout != 0)
            {
                long timeElapsed = System.currentTimeMillis() - startTime;
                if (timeElapsed >= timeout)
                    return null;
            }
        }

        message.setConsumer(this);

        // Failures while decoding or storing large-message state are only traced; the LM session
        // is still attached.
        if (message.propertyExists("JMSX_LM_PATH"))
        {
            try
            {
                decodeLMSPropeties(message);
                message.getLMState().store();
            } catch (Exception e)
            {
                if (TRACE.LMS > 1)
                    e.printStackTrace();
            }

            message.setLMSession(lmSession);
        }
        return message;
    }

    protected abstract void _invokeCallback(PelvibexMessage msg);

    /**
     * Runs the listener with retries. Any failure outside the retry loop, such as in decryption,
     * is reported to the connection instead of reaching the dispatcher, while ThreadDeath is
     * rethrown.
     */
    protected void __invokeCallback(
            MessageListener messageListener,
            PelvibexMessage message)
    {
        try
        {
            if (bIsEncrypted)
                message.decrypt(strAlgo, strKey);

            message.setConsumer(this);
            // Inside a global transaction, consuming a message means the XA branch is no longer
            // read-only.
            if (owningSession.isGlobalTransactionActive())
                sendWorkDoneNotification();

            if (message.propertyExists("JMSX_LM_PATH"))
            {
                try
                {
                    decodeLMSPropeties(message);
                    message.getLMState().store();
                } catch (Exception e)
                {
                    if (TRACE.LMS > 1)
                        e.printStackTrace();
                }

                message.setLMSession(lmSession);
            }

            // The bound is inclusive: attempt 0 is the first delivery and every later attempt
            // marks the message redelivered.
            for (int i = 0; i <= nMaxRedeliveryTries; i++)
            {
                if (i != 0)
                    message.setJMSRedelivered(true);

                try
                {
                    long jmsExpiration = message.getJMSExpiration();

                    // An expired message is not passed to the listener, but the method still
                    // returns as if delivered.
                    if (jmsExpiration <= 0 || jmsExpiration > System.currentTimeMillis())
                    {
                        messageListener.onMessage(message);
                    }
                    return;
                } catch (RuntimeException re)
                {
                    // With TraceCallBackException unset or "true" the trace is always printed;
                    // with "false" it prints only when subscriber tracing is above 1; any other
                    // value prints nothing.
                    String propValue = System.getProperty("TraceCallBackException", "true");
                    if (propValue.equalsIgnoreCase("true"))
                    {
                        System.err.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSubscriber.class, "CallbackExceptionTrace", "TraceCallBackException"));
                        re.printStackTrace();
                    }
                    if (TRACE.Subscriber > 1 && propValue.equalsIgnoreCase("false"))
                        re.printStackTrace();

                    ((pelvibex.jms.runtime.pubsub.PelvibexTopicConnection) owningSession.getOwnerConnection()).onClientAppException(
                            new PelvibexException(PelvibexTopicSubscriber.class, "CALLBACK_EXCEPTION_ERROR", re));

                    // Retries happen only for auto or delayed acknowledgement; in other modes the
                    // first failure ends the loop through the break below.
                    if (owningSession.isAutoOrDelayedAcked())
                        continue;
                }
                break;
            }
        } catch (ThreadDeath us)
        {
            String propValue = System.getProperty("TraceCallBackException", "true");
            if (propValue.equalsIgnoreCase("true"))
            {
                System.err.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSubscriber.class, "CallbackExceptionTrace", "TraceCallBackException"));
                us.printStackTrace();
            }
            if (TRACE.Subscriber > 1 && propValue.equalsIgnoreCase("false"))
                us.printStackTrace();

            // ThreadDeath is rethrown after tracing so the dispatching thread can still stop.
            throw us;
        } catch (Exception e)
        {
            int m_nSubscriberRevalidationCount = 0;
            if (!owningSession.ownerConnection.getConnectionFactoryMetaData().isForLPC())
                m_nSubscriberRevalidationCount = ((PelvibexTopicSubscriberProxy) consumer).m_nSubscriberRevalidationCount;

            String propValue = System.getProperty("TraceCallBackException", "true");
            if (propValue.equalsIgnoreCase("true"))
            {
                System.err.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSubscriber.class, "CallbackExceptionTrace", "TraceCallBackException"));
                e.printStackTrace();
            }
            if (TRACE.Subscriber > 1 && propValue.equalsIgnoreCase("false"))
                e.printStackTrace();

            ((pelvibex.jms.runtime.pubsub.PelvibexTopicConnection) owningSession.getOwnerConnection()).onClientAppException(
                    new PelvibexException(PelvibexTopicSubscriber.class, "CALLBACK_EXCEPTION_ERROR", e));
        } catch (Throwable t)
        {
            int m_nConnectionRevalidationCount = 0;
            if (!owningSession.ownerConnection.getConnectionFactoryMetaData().isForLPC())
                m_nConnectionRevalidationCount = ((PelvibexTopicSubscriberProxy) consumer).m_nSubscriberRevalidationCount;

            String propValue = System.getProperty("TraceCallBackException", "true");
            if (propValue.equalsIgnoreCase("true"))
            {
                System.err.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSubscriber.class, "CallbackExceptionTrace", "TraceCallBackException"));
                t.printStackTrace();
            }
            if (TRACE.Subscriber > 1 && propValue.equalsIgnoreCase("false"))
                t.printStackTrace();

            String exceptionString = t.getClass().getName();

            synchronized (owningSession.ownerConnection.syncObjectForRevalidateCount)
            {

                if (owningSession.ownerConnection.m_nConnectionRevalidationCount == m_nConnectionRevalidationCount)
                {
                    PelvibexException je = new PelvibexException(
                            PelvibexTopicSubscriber.class,
                            "CALLBACK_EXCEPTION_ERROR",
                            exceptionString);

                    owningSession.ownerConnection.printExceptionMessage(je);
                }
            }
        }
    }

    /**
     * Each setting is applied only when present; a non-numeric value throws NumberFormatException,
     * which both callers catch and trace. The resume timeout comes from the connection, not from
     * the message.
     */
    protected void decodeLMSPropeties(PelvibexMessage fm)
            throws PelvibexException, JMSException
    {
        String value = fm.getStringProperty("JMSX_FRAGMENT_SIZE");
        if (value != null)
            fm.setFragmentSize(Integer.parseInt(value));

        value = fm.getStringProperty("JMSX_WINDOW_SIZE");
        if (value != null)
            fm.setWindowSize(Integer.parseInt(value));

        value = fm.getStringProperty("JMSX_REQUEST_TIMEOUT_INTERVAL");
        if (value != null)
            fm.setRequestTimeoutInterval(Long.parseLong(value));

        value = owningSession.ownerConnection.getresumetimeoutinterval();
        if (value != null)
            fm.setResumeTimeoutInterval(Long.parseLong(value));

        value = fm.getStringProperty("JMSX_RESPONSE_TIMEOUT_INTERVAL");
        if (value != null)
            fm.setResponseTimeoutInterval(Long.parseLong(value));

        value = fm.getStringProperty("JMSX_LM_MESSAGE_SIZE");
        if (value != null)
            fm.setMessageSize(Long.parseLong(value));

        value = fm.getStringProperty("JMSX_LM_MESSAGE_ID");
        if (value != null)
            fm.setLargeMessageID(value);
    }

    /**
     * Used on the receive path; callbacks send the same notification inside __invokeCallback.
     */
    protected void onMessageDelivery(PelvibexMessage message) throws PelvibexException
    {
        if (owningSession.isGlobalTransactionActive())
            sendWorkDoneNotification();
    }

    /**
     * Only clears the read-only flag when the XA transaction is still marked read-only.
     */
    protected void sendWorkDoneNotification()
    {

        if (owningSession.isXATransactionReadOnly())
            owningSession.setTransactionReadOnly(false);

    }

    Message _receive(long timeout, PelvibexMessage msg) throws JMSException
    {
        // A message passed in bypasses the queue. onMessageDelivery() runs only when a message
        // was obtained.
        if (msg == null)
            msg = getMessage(timeout);

        if (msg != null)
            onMessageDelivery(msg);

        return msg;
    }

    /**
     * The subscriber is registered before the consumer starts and removed again if start throws
     * JMSException. DISK_FULL and TOO_MANY_OPEN_FILES errors become ResourceAllocationException
     * with the same code; every other JMSException becomes UnsuccessfulOperationException.
     */
    void startConsumer() throws ResourceAllocationException, UnsuccessfulOperationException, PelvibexException
    {
        owningSession.consumerFactory.addConsumer(this);

        try
        {
            if (consumer != null)
                consumer.start();
        } catch (JMSException e)
        {
            if (TRACE.Subscriber > 1)
                e.printStackTrace();

            owningSession.consumerFactory.removeConsumer(this);

            if (e instanceof PelvibexException && Util.errorCodeMatches("DISK_FULL", (PelvibexException) e))
			{
				throw new ResourceAllocationException(FMQI18Nutil.getL10NMsg(PelvibexTopicSubscriber.class, "Failed_to_start_consumer_as_disk_full_"), "DISK_FULL");
			}

			else if (e instanceof PelvibexException && Util.errorCodeMatches("TOO_MANY_OPEN_FILES",(PelvibexException)e))
			{
				throw new ResourceAllocationException(FMQI18Nutil.getL10NMsg(PelvibexTopicSubscriber.class, "Failed_to_start_consumer_as_too_many_open_files"), "TOO_MANY_OPEN_FILES");
			}

            throw new UnsuccessfulOperationException(
                    PelvibexTopicSubscriber.class,
                    "CONSUMER_STARTUP_FAILURE_ERROR",
                    "ConsumerProxy's_start_method_threw_JMSException,can't_start_the_subscriber.",
                    e);
        }
    }

    /**
     * If the session can no longer create the subscribed topic, the subscriber closes itself;
     * errors from that close are ignored.
     */
    void revalidate()
    {
        String topic = null;
        try
        {
            topic = destination.getTopicName();
            owningSession.createTopic(topic);
        } catch (Exception e)
        {
            if (TRACE.Subscriber > 1)
            {
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSubscriber.class, "revalidating_consumer_on__", topic));
            }

            try
            {
                close();
            } catch (PelvibexException exp) //nothing to do
            {
            }
        }
    }

    /**
     * Reads currentJob once into a local, because invokeCallback may clear the field from the
     * dispatch thread while this runs.
     */
    private void awaitCallbackCompletion(long timeout)
            throws OperationTimedOutException, PelvibexException
    {
        PelvibexTopicDispatchJob job = this.currentJob;
        if (job == null)
            return;

        boolean bInterrupted = job.waitForCompletion(
                timeout,
                owningSession.consumerFactory.m_sessionThread);

        // An exception is thrown only when the wait reports interruption and the job is still
        // running the callback; otherwise close goes on.
        if (bInterrupted)
        {
            if (!job.isComplete())//if interrupted and if it is still running user callback, we should not return
            {
                throw new OperationTimedOutException(
                        PelvibexTopicSubscriber.class,
                        "CONSUMER_STOP_TIMEOUT",
                        "Message_delivery_took_longer_then_",
                        new Long(timeout));
            }
        }
    }
}
