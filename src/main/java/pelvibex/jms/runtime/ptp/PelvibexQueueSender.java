package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.MessageIDCounterGenerator;
import pelvibex.jms.services.msg.PelvibexMessageConstants;
import pelvibex.jms.services.msg.def.PelvibexBytesMessage;
import pelvibex.jms.services.msg.def.PelvibexMapMessage;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.msg.def.PelvibexObjectMessage;
import pelvibex.jms.services.msg.def.PelvibexStreamMessage;
import pelvibex.jms.services.msg.def.PelvibexTextMessage;
import pelvibex.jms.services.nm.LdapQueue;
import pelvibex.jms.services.ptp.IQueueSender;
import pelvibex.jms.util.PelvibexQueueImpl;
import pelvibex.jms.util.IPelvibexQueue;
import pelvibex.jms.util.Util;
import pelvibex.jms.util.timer.ITimerCallback;
import pelvibex.jms.util.timer.JMSTimer;
import pelvibex.jms.util.timer.JMSTimerHome;
import pelvibex.jms.util.timer.TimerToken;

import java.util.StringTokenizer;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.ResourceAllocationException;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * Pelvibex's implementation of the javax.jms.QueueSender interface.<br>
 * QueueSender's allow sending message's to Queue's.
 *
 * @see     javax.jms.QueueSender
 */
public class PelvibexQueueSender implements QueueSender, ITimerCallback,
        RtlErrorCodes {
    /** The associated session */
    private PelvibexQueueSession session;

    /**
     * The synchronization object for batching of messages (namely the batchQueue)
     */
    private final Object batchLock = new Object();

    /**
     * Boolean flag indicating whether the sender is started or not.
     * 'true' - sender started.
     * 'false' - otherwise.
     */
    private boolean started;
    /** disableMessageID flag */
    private boolean disableMessageID;
    /** disableMessageTimeStamp flag */
    private boolean disableMessageTimestamp;
    /** timeToLive of the message */
    private long timeToLive;
    /** priority of the message */
    private int priority;
    /** deliveryMode of the message */
    private int deliveryMode;
    /** default queue for the sender - specified during the creation of the sender */
    private Queue queue;
    /**
     * Replaced with a new proxy in revalidate. Flushes and sends always use the current one.
     */
    IQueueSender senderProxy;

    /** set if the default queue is encrypted */
    private boolean encrypted = false;
    /** encryption algo */
    private String encryptionAlgo;
    /** encryption key */
    private String encryptionKey;

    /** set if the default queue is compressed */
    private boolean compressed = false;
    /** compression level */
    private int compressionLevel;
    /** compression strategy */
    private int compressionStrategy;
    /** set if batching is enabled */
    private boolean batching     = false;
    /** batch queue - used to store the pending messages at present */
    private IPelvibexQueue batchQueue;
    /** batch size - when the size of the stored messages exceeds this value, batch is sent */
    private int batchSize        = 32768;
    /** pending bytes to be sent in the batch */
    private volatile int pendingBytes  =   0;
    /** batch timeout - interval after which the timer flushes the batch */
    private long batchTimeout   =  1000;

    /** the timer handler for batching */
    private JMSTimer timer;
    /** token for the current timer registered with JMSTimer */
    private TimerToken timerToken;

    /** used to suspend batching in case of exceptions */
    private boolean batchingSuspended = false;

    /**
     * Stores all the transacted messages that were sent so far
     */
    private PelvibexQueueImpl transactedMessages;

    /**
     * after sending a message during csp sync, this much time is given to receive the message
     */
    private long publishWaitMillis = 1000;

    /**   Message size beyond which the message is compressed for the publish call   */
    private int compressionTriggerSize = 102400;

    /**
     * Constructor - creates a QueueSender object
     *
     * @param session   The associated QueueSession
     * @param senderProxy    The proxy used to send the messages
     * @param queue    The default Queue of the sender
     * @exception PelvibexException  Problem in creating the QueueSender
     */
    PelvibexQueueSender(PelvibexQueueSession session, IQueueSender senderProxy,
            Queue queue) throws PelvibexException {
        this.senderProxy = senderProxy;
        this.session = session;
        this.queue = queue;
        started = true;

        String publishWaitDuringCSPSyncp = ((PelvibexQueueConnection) session.getOwnerConnection()).getConnectionFactoryMetaData()
                .getPublishWaitDuringCSPSyncp();

        compressionTriggerSize = ((PelvibexQueueConnection) session.getOwnerConnection()).getServerProperties().getCompressionTriggerSize();

        if (publishWaitDuringCSPSyncp != null) {
            try {
                // A value that doesn't parse keeps the default of 1000 ms.
                publishWaitMillis = Long.parseLong(publishWaitDuringCSPSyncp);
            } catch (NumberFormatException nfe) {}
        }

        disableMessageID = !((PelvibexQueueConnection) this.session.getOwnerConnection()).getServerProperties().includeMessageID();
        disableMessageTimestamp = false;
        batching    = ((PelvibexQueueConnection) this.session.getOwnerConnection()).isBacthingEnabled();

        priority    = Message.DEFAULT_PRIORITY;
        deliveryMode = Message.DEFAULT_DELIVERY_MODE;
        timeToLive = 0;
        if (session.getTransacted())
            transactedMessages = new PelvibexQueueImpl();

        // Encryption and compression settings are cached only for a default queue that is a
        // PelvibexQueue. applyQueueSettings reuses them for sends to that queue's name.
        if ((this.queue != null) && (this.queue instanceof PelvibexQueue)) {
            QueueMetaData queueMetaData =
                    ((PelvibexQueue) this.queue).getMetaData();

            if (queueMetaData.isEncrypted()) {
                encryptionAlgo = queueMetaData.getAlgo();
                encryptionKey = queueMetaData.getKey();
                encrypted = true;
            }

            if (queueMetaData.isCompressionEnabled()) {
                compressed = true;
                compressionLevel = queueMetaData.getCompressionLevel();
                compressionStrategy = queueMetaData.getCompressionStrategy();
            }
        }

        if (batching) // batching
        {
            // read batch size from the connectionfactory metadata
            String tmpSize =
                    this.session.m_ownerConnection.getConnectionFactoryMetaData()
                    .getTCPBatchSize();

            // A value containing "*" is the product of its factors: "32*1024" gives 32768, and
            // empty tokens such as in "32**1024" are skipped. Multiplication is plain int
            // arithmetic, and a value that doesn't parse is not caught.
            if (tmpSize != null) {
                if (tmpSize.indexOf("*") == -1) {
                    batchSize = Integer.parseInt(tmpSize);
                } else {
                    StringTokenizer st = new StringTokenizer(tmpSize, "*");

                    int batchSizeProduct = 1;

                    while (st.hasMoreTokens())
                        batchSizeProduct *= Integer.parseInt(st.nextToken());

                    batchSize = batchSizeProduct;
                }
            }

            tmpSize =
                    this.session.m_ownerConnection.getConnectionFactoryMetaData()
                    .getBatchTimeoutInterval();

            // A timeout that doesn't parse is reported and the default of 1000 ms is kept.
            if (tmpSize != null) {
                try {
                    batchTimeout = Long.parseLong(tmpSize);

                    if (TRACE.Session > 1) {
                        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                                "Using_Batch_Timeout_Interval_->_", new Long(batchTimeout)));
                    }
                } catch (NumberFormatException nfExc) {
                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                            "Exception_occurred_while_parsing_the_batch_timeout_interval_",
                            tmpSize));

                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                            "Using_default_value_->_", new Long(batchTimeout)));
                }
            }

            batchQueue = new PelvibexQueueImpl();

            // The timer is registered once here and re-registered in revalidate. stop() removes it
            // again.
            startBatchTimer(batchTimeout);
        }
    }

    /**
     * Gets the Queue associated with the Sender
     *
     * @return The Queue associated with the QueueSender
     * @exception JMSException  Problem in getting the associated Queue
     */
    public Queue getQueue() throws JMSException {
        if (!started)
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Failed_to_get_current_Queue,sender_not_started_yet"),
                    "PRODUCER_NOT_STARTED");

        return queue;
    }

    /**
     * Gets the destination associated with the MessageProducer.
     *
     * @return The destination associated with the MessageProducer
     * @exception JMSException  Problem in getting the associated
     * destination
     */
    public Destination getDestination() throws JMSException {
        return getQueue();
    }

    /**
     * Gets whether 'disableMessageId' flag has been set.<br>
     * If set, the MessageProducer hints that it might directly
     * provide the JMSMessageId for the message.
     *
     * @return true if the 'disableMessageId' flag has been set
     * @exception JMSException  Problem in getting the 'disableMessageId'
     * flag
     */
    public boolean getDisableMessageID() throws JMSException {
        if (!started)
            throw new javax.jms.IllegalStateException("Failed to get the disableMessageID,the sender NOT started yet.",
                    "PRODUCER_NOT_STARTED");

        return disableMessageID;
    }

    /**
     * Gets whether 'disableMessageTimestamp' flag has been set.<br>
     * If set, the MessageProducer hints that it might directly
     * provide the JMSMessageTimestamp for the message.
     *
     * @return true if the 'disableMessageTimestamp' flag has been set
     * @exception JMSException  Problem in getting the
     * 'disableMessageTimestamp' flag
     */
    public boolean getDisableMessageTimestamp() throws JMSException {
        if (!started)
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Failed_to_get_the_disableMessageTimeStamp,the_sender_NOT_started_yet."),
                    "PRODUCER_NOT_STARTED");

        return disableMessageTimestamp;
    }

    /**
     * Gets the delivery mode of the producer.<br>
     * NOTE :This is one of the 'DeliveryMode' values
     * defined in the Message interface.
     *
     * @return The delivery mode used
     * @exception JMSException  Problem in getting the deliveryMode
     */
    public int getDeliveryMode() throws JMSException {
        if (!started)
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Failed_to_get_the_deliveryMode,the_sender_NOT_started_yet."),
                    "PRODUCER_NOT_STARTED");

        return deliveryMode;
    }

    /**
     * Gets the message priority level.<br>
     * 
     *
     *  See Also :Message
     *
     * @return The priority number (except for JMSX priorities)
     * @exception JMSException  Problem in getting the priority
     */
    public int getPriority() throws JMSException {
        if (!started)
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Failed_to_get_the_priority,the_sender_NOT_started_yet."),
                    "PRODUCER_NOT_STARTED");

        return priority;
    }

    /**
     * Gets the Time for which the message is 'live'.<br>
     * This is measured in Milliseconds. And the application cannot
     * expect the message to be delivered in the specified timeframe.
     *
     * @return The time for to live of a message in milliseconds
     * @exception JMSException  Problem in getting the timeToLive
     */
    public long getTimeToLive() throws JMSException {
        if (!started)
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Failed_to_get_the_timeToLive,the_sender_NOT_started_yet."),
                    "PRODUCER_NOT_STARTED");

        return timeToLive;
    }

    /**
     * Sets/Resets the 'disableMessageId' flag.<br>
     * If set, the MessageProducer hints that it might not
     * provide the actual JMSMessageId.
     *
     * @param disableMessageID  flag to enable/disable the messageID
     * @exception JMSException  Problem in setting the disableMessageId
     * flag
     */
    public void setDisableMessageID(boolean disableMessageID) throws JMSException {
        if (!started)
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Failed_to_set_the_disableMessageID,the_sender_NOT_started_yet."),
                    "PRODUCER_NOT_STARTED");

        this.disableMessageID = disableMessageID;
    }

    /**
     * Sets/Resets the 'disableTimestamp' flag.<br>
     * If set, the MessageProducer hints that it might not provide the
     * timestamp. Default is false.
     *
     * @param disableMessageTimestamp  timestamp is disabled if set to true
     * @exception JMSException  Problem in setting the
     * disabledTimestamp flag.
     */
    public void setDisableMessageTimestamp(boolean disableMessageTimestamp)
            throws JMSException {
        if (!started)
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Failed_to_set_the_disableMessageTimeStamp,the_sender_NOT_started_yet."),
                    "PRODUCER_NOT_STARTED");

        this.disableMessageTimestamp = disableMessageTimestamp;
    }

    /**
     * Sets the delivery mode of the producer.<br>
     *
     * @param deliveryMode  deliveryMode flag to be set
     * @exception JMSException  Problem in setting the deliverymode flag
     */
    public void setDeliveryMode(int deliveryMode) throws JMSException {
        if (!started)
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Failed_to_set_the_deliveryMode,the_sender_NOT_started_yet."),
                    "PRODUCER_NOT_STARTED");

        // Accepts DeliveryMode.NON_PERSISTENT through DeliveryMode.PERSISTENT, plus
        // Message.DEFAULT_DELIVERY_MODE.
        if ((deliveryMode != Message.DEFAULT_DELIVERY_MODE) && !((deliveryMode >= DeliveryMode.NON_PERSISTENT) && (deliveryMode <= DeliveryMode.PERSISTENT)))
            throw new InvalidArgumentException(PelvibexQueueSender.class,
                    "INVALID_ARGUMENTS_ERROR",
                    "Can't_set_the_deliveryMode,the_deliveryMode_specified_is_Invalid.");

        this.deliveryMode = deliveryMode;
    }

    /**
     * Sets the message priority level.<br>
     * NOTE : '0' is the minimum, and '9' is the highest priority.
     *
     * @param priority  The priority number (except for JMSX priorities)
     * @exception JMSException  Problem in setting the priority.
     */
    public void setPriority(int priority) throws JMSException {
        if (!started)
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Failed_to_set_the_priority,the_sender_NOT_started_yet."),
                    "PRODUCER_NOT_STARTED");

        // Accepts 0 through 9, plus Message.DEFAULT_PRIORITY.
        if (!((priority == Message.DEFAULT_PRIORITY) || ((priority >= PelvibexMessageConstants.MinPriority) && (priority <= PelvibexMessageConstants.MaxPriority))))
            throw new InvalidArgumentException(PelvibexQueueSender.class, "INVALID_ARGUMENTS_ERROR",
                    "Can't_set_the_priority,the_priority_specified_is_Invalid.");

        this.priority = priority;
    }

    /**
     * Sets the Time for which the message is 'live'.<br>
     * This is measured in Milliseconds. And the application cannot
     * expect the message to be delivered in the specified timeframe.<br>
     * NOTE :The value '0' indicates 'unlimited' life/age.
     *
     * @param timeToLive  time to live for the message in milliseconds
     * @exception JMSException  Problem in setting the timeToLive
     */
    public void setTimeToLive(long timeToLive) throws JMSException {
        if (!started)
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Failed_to_set_the_priority,the_sender_NOT_started_yet."),
                    "PRODUCER_NOT_STARTED");

        if (timeToLive < 0)
            throw new InvalidArgumentException(PelvibexQueueSender.class,
                    "INVALID_ARGUMENTS_ERROR",
                    "Failed_to_setJMSProperty_for_messages,the_timeToLive_",
                    new Long(timeToLive));

        this.timeToLive = timeToLive;
    }

    /**
     * Sends the specified message to the destination specified using the default
     * sending profiles of the producer.<br>
     * NOTE :See the setter methods on the MessageProducers interface for
     * specifying the sending profiles of the Producer.
     *
     * @param destination  destination Destination to which the message
     * is to be sent
     * @param message  Message object that needs to be send to the queue
     * @exception JMSException  Problem in sending the message to the
     * Queue
     */
    public void send(Destination destination, Message message)
            throws JMSException {
        if (destination instanceof Queue)
            send((Queue) destination, message);
        else
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR",
                    FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Failed_to_exeucte_send,_destination_passed_is_not_a_Queue,_Feature_not_supported"));
    }

    /**
     * Sends the specified message to the specified destination specified
     * using the 'deliveryMode', 'priority', 'timeToLive' specified.<br>
     *
     * @param destination  The destination to which message is to be sent
     * @param message  Message object that needs to be send to the queue
     * @param deliveryMode  One of the 'DeliveryMode' values defined in
     * Message
     * @param priority  The priority number (except for JMSX priorities)
     * @param timeToLive  message to be propagated to all clients within
     * the specified timelimit (in milliseconds).
     * @exception JMSException  Problem in sending the message to the
     * Destination
     */
    public void send(Destination destination, Message message, int deliveryMode,
            int priority, long timeToLive) throws JMSException {
        if (destination instanceof Queue)
            send((Queue) destination, message, deliveryMode, priority,
                    timeToLive);
        else
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR",
                    FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Failed_to_exeucte_send,_destination_passed_is_not_a_Queue,_Feature_not_supported"));
    }

    /**
     * Sends the specified message over the default queue associated with
     * this queueSender using the QoS parameters specified by its
     * 'deliveryMode', 'priority', 'timeToLive'.<br>
     *
     * @param message  Message object that needs to be send to the queue
     * @exception JMSException  Problem in sending the message to the
     * Queue
     */
    public void send(Message message) throws JMSException {
        long defaultTimeToLive = timeToLive;
        updateTimeToLive(message);
        long messageTimeToLive = timeToLive;
        timeToLive = defaultTimeToLive;
        send(queue /*destination*/, message, deliveryMode /*deliveryMode*/,
                priority /*priority*/, messageTimeToLive /*timeToLive*/);
    }

    /**
     * Sends the specified message to using the specified delivery profiles
     * of the sender's default queue.<br>
     *
     * @param message  Message object that needs to be send to the queue
     * @param deliveryMode  One of the 'DeliveryMode' values defined in
     * Message
     * @param priority  The priority number (except for JMSX priorities)
     * @param timeToLive  message to be propagated to all clients within
     * the specified timelimit (in milliseconds).
     * @exception JMSException  Problem in sending the message to the
     * Queue
     */
    public void send(Message message, int deliveryMode, int priority,
            long timeToLive) throws JMSException {
        send(queue /*destination*/, message, deliveryMode, priority, timeToLive);
    }

    /**
     * Equivalent to 'send' methods of QueueSender.<br>
     * Uses the default sending profiles of the sender.
     *
     * @see QueueSender#send()
     */
    public void send(Queue queue, Message message) throws JMSException {
        long defaultTimeToLive = timeToLive;
        updateTimeToLive(message);
        long messageTimeToLive = timeToLive;
        timeToLive = defaultTimeToLive;
        send(queue /*destination*/, message, deliveryMode /*deliveryMode*/,
                priority /*priority*/, messageTimeToLive /*timeToLive*/);
    }

    /**
     * This is equivalent to the 'send' methods of QueueSender.<br>
     * This does all the necessary checks and routes the
     * message as specified by the 'queue', 'deliveryMode', 'priority', and
     * 'timeToLive' fields.
     *
     * @see QueueSender#send()
     */
    public void send(Queue queue, Message message, int deliveryMode,
            int priority, long timeToLive) throws JMSException {
        // The type check runs before the started and null checks. A null queue passes here and is
        // rejected below.
        if ((queue != null)
                && !(queue instanceof PelvibexQueue)
                && !(queue instanceof LdapQueue)) {
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR",
                    FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Failed_to_exeucte_send,_destination_passed_is_not_a_Queue,_Feature_not_supported"));
        }

        if (!started)
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Failed_to_send_msg,_the_sender_is_closed_(or_not_started_yet)."),
                    "PRODUCER_NOT_STARTED");

        if ((message == null) || (queue == null))
            throw new InvalidArgumentException(PelvibexQueueSender.class,
                    "INVALID_ARGUMENTS_ERROR",
                    "Don't_know_where_to_send_the_message,either_the_destination_or_the_message_itself_is_null.");

        if (timeToLive < 0)
            throw new InvalidArgumentException(PelvibexQueueSender.class,
                    "INVALID_ARGUMENTS_ERROR",
                    "Failed_to_setJMSProperty_for_messages,the_timeToLive:_",
                    new Long(timeToLive));

        // wildcard queue names can't be sent to
        if (queue.getQueueName().indexOf('*') != -1)
            throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Can't_send_message_on_this_queue,it_doesn't_exist",
                    queue),
                    "DESTINATION_DOESNT_EXIST");

        // The values are checked strictly against 0..9 and NON_PERSISTENT..PERSISTENT. The setters
        // additionally accept the DEFAULT_ constants.
        validatePriorityAndMode(deliveryMode, priority);

        PelvibexMessage jmsMsg = null;
        boolean custom = false;
        if (!(message instanceof PelvibexMessage)) {
            // translate the foreign message to PelvibexMessage.
            jmsMsg = toPelvibexMessage(message);
            custom = true;
        } else {
            jmsMsg = (PelvibexMessage) message;
        }

        //send message proxy reference as sender proxy for LPC.
        if (session.m_ownerConnection.getConnectionFactoryMetaData().isForLPC()) {
            jmsMsg.setQueueSender(senderProxy);
            // For LPC the queue name comes from the sender's default queue when one exists, even
            // if a different queue was passed in.
            if (this.queue != null) {
                jmsMsg.setQueueName(this.queue.getQueueName());
            } else {
                jmsMsg.setQueueName(queue.getQueueName());
            }

        }

        prepareMessageHeaders(queue, jmsMsg, timeToLive, priority, deliveryMode,
                custom);

        // A foreign message gets the message-ID, timestamp and time-to-live settings applied to
        // its translated copy by this second call. The first call, with custom set, only wrote
        // destination, priority and delivery mode.
        if (custom)
            prepareMessageHeaders(queue, jmsMsg, timeToLive, priority,
                    deliveryMode, false);

        // From server version 3366 the ID is built on the client from a counter. Base ID "B" and
        // counter 42 give "B42".
        if ((getServerVersion() >= 3366) && jmsMsg.getEnableMessageID()) {
            int messageCounter = MessageIDCounterGenerator.getMessageCounter();
            jmsMsg.setMessageCounter(messageCounter);
            jmsMsg.setJMSMessageID(createMessageID(messageCounter));
        }

        // Bodies larger than compressionTriggerSize (default 102400 bytes, replaced by the
        // server's value) are compressed whatever the queue settings say.
        if (jmsMsg.getBufferSize() > compressionTriggerSize) {
            jmsMsg.enableCompression();
        }

        // Queue-level encryption and compression are applied after the size trigger, so the
        // queue's level and strategy take effect when enabled.
        applyQueueSettings(jmsMsg, queue);

        long timestamp = _send(queue, jmsMsg, timeToLive);

        setTimestamp(jmsMsg, timestamp);

        // The object sent was a translated copy, so the generated ID is copied back onto the
        // caller's foreign message. Nothing is copied when the ID is null.
        if (custom) // set the message id in custom message.
        {
            String id = jmsMsg.getJMSMessageID();

            if (id != null)
                message.setJMSMessageID(id);
        }
    }

    private void updateTimeToLive(Message message) throws JMSException {
        long expiration = message.getJMSExpiration();
        // Only a positive expiration is converted. Example: an expiration 5000 ms after the
        // current time sets timeToLive to 5000. An expiration already in the past leaves
        // timeToLive unchanged.
        if (expiration > 0)  {
            // expiration is absolute
            long currentTime = System.currentTimeMillis();
            if(currentTime > expiration){
                // this message has already expired.
                return;
            }
            timeToLive = expiration - currentTime;
        }
    }

    /**
     * Core Pelvibex's JMS sending method.
     *
     * @param  dest  destination Destination to which message is to be sent
     * 
     * @param  msg   The ICommonMessage that is to be sent
     * 
     * @param  timeToLive   time to live of the message
     * 
     * @return long  timestamp of the send, -1 if the message was not sent
     * 
     * @throws  PelvibexException  Problem in sending the message to the
     * destination
     */
    public long _send(Queue dest, ICommonMessage msg, long timeToLive) throws UnsuccessfulOperationException, JMSException {
        // A message that is not a PelvibexMessage carries the destination name itself.
        if (!msg.isPelvibexMessage())
            msg.setQueueName(dest.getQueueName());

        long ping = -1;

        //in a transacted session without an active global transaction the message
        //is queued locally and sent on commit
        if (session.getTransacted() && !session.isGlobalTrxActive()) {
            // In a transacted session with no active global transaction the message is only cloned
            // into the transaction and -1 is returned. It goes to the server on commit.
            PelvibexQueueConnection connection = session.m_ownerConnection;

            if (connection.isRevalidating() && connection.isAutoRevalidationEnabled()
                    && !connection.isCSPEnabled()) {
                // During non-CSP revalidation the handler may throw. Otherwise the message joins
                // the transaction only in publish-blocking mode and is dropped in ignore mode.
                handlePublishFailureOnAutoRevalidation(null);

                if (connection.isPublishBlockingEnabled())
                    addToTransaction((PelvibexMessage) msg);

                return ping;
            }

            addToTransaction((PelvibexMessage) msg);
            return ping;
        }

        int version = getServerVersion();

        //if shutdown hook still in execution then bypass batching
        if (PelvibexQueueConnectionFactory.shutdownHookInExecution) {
            if (batching) {
                try {
                    synchronized (batchLock) {
                        if (batchQueue.getSize() > 0)
                            flushBatch();
                    }
                } catch (PelvibexException fExc) {
                    if (TRACE.Sender > 0)
                        fExc.printStackTrace();
                }
            }

            // While the shutdown hook runs, the pending batch is flushed first so earlier messages
            // go out before this one. A flush failure is only traced, and this message is still
            // sent directly.
            ping = sendMessage(dest, msg);
        } else if ((version >= 3366) && !msg.isLargeMessage() && !batchingSuspended && batching && !msg.isMessagePersistent() && // batching
                !session.m_ownerConnection.isSendingPendingMessages()) {
            ICommonMessage cloned;

            try {
                // The batch holds a clone rather than the caller's object, because the caller
                // keeps the original and may send it again.
                cloned = (ICommonMessage) msg.clone();
            } catch (Exception exc) {
                if (TRACE.Sender > 0)
                    exc.printStackTrace();

                throw new UnsuccessfulOperationException(PelvibexQueueSender.class,
                        "MESSAGE_CLONE_FAILURE_ERROR",
                        "Unable_to_send_message_in_transacted_session,Failed_to_clone_the_message,Exception_occurred.",
                        exc);
            }

            // Suspension is checked again under batchLock because another thread may have
            // suspended batching since the unlocked check above. Co-located (LPC) connections also
            // send directly here.
            synchronized (batchLock) {
                //bypass batching if batching is suspended or if colocated server is running
                if (batchingSuspended || session.m_ownerConnection.getConnectionFactoryMetaData().isForLPC()) {
                    // The message sent here is a clone of the clone.
                    ICommonMessage newMsg;

                    try {
                        newMsg = (ICommonMessage) cloned.clone();
                    } catch (Exception exc) {
                        if (TRACE.Sender > 0)
                            exc.printStackTrace();

                        throw new UnsuccessfulOperationException(PelvibexQueueSender.class,
                                "MESSAGE_CLONE_FAILURE_ERROR",
                                "Unable_to_send_message_in_transacted_session,Failed_to_clone_the_message,Exception_occurred.",
                                exc);
                    }

                    ping = sendMessage(dest, newMsg);
                }
                // add the message to the batch
                else {
                    // Example with the default batchSize of 32768: four 10000-byte messages reach
                    // 40000 on the fourth push, and all four are flushed together.
                    pendingBytes += cloned.getSize();

                    batchQueue.push(cloned);

                    // A batched message returns the local clock as its timestamp because the
                    // server has not seen it yet.
                    if (pendingBytes >= batchSize)
                        flushBatch();

                    ping = System.currentTimeMillis();
                }
            }
        } else {
            // for LPC, a copy of the message is sent
            if (session.m_ownerConnection.getConnectionFactoryMetaData()
                    .isForLPC()) {
                // For LPC the message object is shared in-process, so a clone is sent instead of
                // the caller's instance.
                try {
                    msg = (ICommonMessage) msg.clone();
                } catch (Exception exc) {
                    if (TRACE.Sender > 0)
                        exc.printStackTrace();

                    throw new UnsuccessfulOperationException(PelvibexQueueSender.class,
                            "MESSAGE_CLONE_FAILURE_ERROR",
                            "Unable_to_send_message_in_transacted_session,Failed_to_clone_the_message,Exception_occurred.",
                            exc);
                }
            }

            ping = sendMessage(dest, msg);
        }

        return ping;
    }

    public void sendCSPMessage(String colName, PelvibexMessage msg) throws JMSException {
        senderProxy.send(colName, msg);
    }

    /**
     * Closes the MessageProducer.<br>
     * NOTE:The synchronization with threads currently using the Session
     * is designed to be invisible to the clients.
     *
     * @exception PelvibexException  Problem in closing the QueueSender.
     */
    public void close() throws PelvibexException {
        if (started) {
            // The pending batch is flushed only while the sender is started. A second close skips
            // both steps.
            sendPendingMessagesOnClose();
        }

        closeSender();
    }

    /**
     * Close the sender locally
     * 
     * @throws PelvibexException
     */
    public void closeSender() throws PelvibexException {
        // A proxy close failure is swallowed when auto-revalidation is enabled. The timer is still
        // stopped and the sender removed from the session.
        if (started) {
            try {
                if (senderProxy != null)
                    senderProxy.close();
            } catch (PelvibexException fExc) {
                //when auto-revalidation is enabled, ignore the exception - else rethrow
                if (!session.m_ownerConnection.isAutoRevalidationEnabled())
                    throw fExc;
            }

            stop(); // if sender batching then stop the timer
            session.removeSenderFromList(this);
            started = false;
        }
    }

    /**
     * Commit enlisted, for this sender, messages to this group
     */
    public void commit(PTPMessageGroup mGrp) throws PelvibexException {
        if (!session.getTransacted())
            return;

        // Without a proxy the transacted messages are filed under token ID -1.
        int tokenID = -1;

        if (senderProxy != null)
            tokenID = senderProxy.getTokenID();

        mGrp.addObject(tokenID, transactedMessages);
    }

    /**
     * Rollback enlisted, for this sender, messages to this group
     */
    public void rollback() {
        if (transactedMessages == null)
            return;

        // Only this sender's list is cleared. The clones also handed to the session through
        // addData are not touched here.
        transactedMessages.clear();
    }

    //////////////////////////////////////////////////////////////////////////////
    //// Message_sending_timer_callback
    //////////////////////////////////////////////////////////////////////////////
    /**
     * This method is invoked on 'timeout' of the message-sending timer
     *
     * @return next timeout interval
     */
    public long _onTimer() {
        try {
            // The timer thread takes the same lock as sending threads, so a flush never
            // interleaves with a push into the batch.
            synchronized (batchLock) {
                flushBatch();
            }
        } catch (PelvibexException fExc) {
            if (TRACE.Sender > 0)
                fExc.printStackTrace();
            // The cast assumes the proxy is a PelvibexQueueSenderProxy. Its sender count tells the
            // connection which revalidation generation the failure belongs to.
            int nSenderCount = ((PelvibexQueueSenderProxy) senderProxy).m_nSenderCount;
            session.m_ownerConnection.raiseOnException(fExc, nSenderCount);
        }

        // return the next interval after which this method will be invoked
        // i.e. the same batch timeout
        return batchTimeout;
    }

    /////////////////////////////////////////////////////////////////////////////
    //// package PelvibexQueueSender specific methods
    /////////////////////////////////////////////////////////////////////////////
    /**
     * Handles a failed publish while the connection is being revalidated:
     * throws, ignores the message or blocks until revalidation is over,
     * depending on the connection settings.
     */
    public void handlePublishFailureOnAutoRevalidation(Exception cause)
            throws PelvibexException {
        // A failure already carrying PUBLISH_FAILURE_RECONNECT_ACTIVE is rethrown unchanged rather
        // than wrapped a second time.
        if (cause != null && cause instanceof PelvibexException) {
            PelvibexException exc = (PelvibexException)cause;
            if (Util.errorCodeMatches("PUBLISH_FAILURE_RECONNECT_ACTIVE", exc))
                throw exc;
        }

        // Throw mode is checked first, then ignore mode, then publish-blocking mode. With none of
        // them enabled the method returns silently.
        if (session.m_ownerConnection.isThrowExceptionEnabled()) {
            throw new ConnectionFailedException(PelvibexQueueSender.class,
                    "PUBLISH_FAILURE_RECONNECT_ACTIVE",
                    "Failed_to_publish_the_message.",
                    cause);
        } else if (session.m_ownerConnection.isIgnoreMsgEnabled()) {
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Message_could_not_be_sent_as_connection_with_the_server_is_down"));
        } else if (session.m_ownerConnection.isPublishBlockingEnabled()) {
            try {
                synchronized (session.m_ownerConnection.syncObjectForRevalidateThread) {
                    if (session.m_ownerConnection.isRevalidating()) {
                        // wait(0) has no timeout and returns only when the revalidate thread
                        // notifies. An interrupt ends the wait without an exception.
                        session.m_ownerConnection.syncObjectForRevalidateThread.wait(0); //Revalidate Thread to notify
                    }
                }
            } catch (InterruptedException e) {
                // not required to raise any exception
            }
        }
    }

    /**
     * This method internal is used to revalidate the sender
     * if the connection has been revalidated
     *
     * @throws JMSException
     *
     */
    void revalidate() throws JMSException {
        // A temporary queue is recreated first because the new sender proxy is created by its
        // name. The proxy's sender count is then set to the connection's revalidation count, which
        // _onTimer passes with flush failures. The pending batch is flushed before the timer
        // restarts, and started is set only at the end.
        if (queue instanceof PelvibexTemporaryQueue) {
            queue = session._createTemporaryQueue(queue.getQueueName());
        }

        //Revalidate the sender on the stored destination
        if (queue != null)
            senderProxy = session.m_sessionProxy.createQueueSender(queue.getQueueName());
        else
            senderProxy = session.m_sessionProxy.createQueueSender(null);

        ((PelvibexQueueSenderProxy) senderProxy).m_nSenderCount = session.m_ownerConnection.m_nConnectionRevalidationCount;

        // send the pending batch first
        flushOnRevalidate();

        //Start the sender batch timer
        if (batching)
            startBatchTimer(batchTimeout);

        //Set IsStarted flag to true
        started = true;
    }

    void sendPendingMessagesOnClose() {
        synchronized (batchLock) {
            try {
                flushBatch();
            } catch (PelvibexException fExc) {
                // Messages lost in a failed final flush are reported only when tracing is on, with
                // the count taken from the batch queue.
                if (TRACE.Sender > 0) {
                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                            "Exception_occured_while_closing_the_sender"));

                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                            "Number_of_non-persistent_messages_lost__",
                            new Long(batchQueue.getSize())));

                    fExc.printStackTrace();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    void stop() {
        if (batching) {
            // The shared timer itself is cancelled only once no registrations remain on it.
            timer._cancelTimer(timerToken);

            if (timer.allTimersUnregistered())
                timer.cancel();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private boolean isKernelIoError(Exception exc) {
        // The error code is compared ignoring case. Exceptions other than PelvibexException never
        // count as I/O errors.
        if (!(exc instanceof PelvibexException))
            return false;

        boolean kernelIo = false;

        if ("KERNEL_IO_ERROR".equalsIgnoreCase(
                ((PelvibexException) exc).getErrorCode())) {
            kernelIo = true;
        }

        return kernelIo;
    }

    ///////////////////////////////////////////////////////////////////////////
    //// private methods
    ///////////////////////////////////////////////////////////////////////////
    private void prepareMessageHeaders(Queue dest, Message msg, long timeToLive,
            int priority, int deliveryMode, boolean custom)
            throws PelvibexException {
        try {
            msg.setJMSDestination(dest);
            msg.setJMSPriority(priority);
            msg.setJMSDeliveryMode(deliveryMode);
        } catch (Exception exc) {
            if (TRACE.Sender > 1) {
                exc.printStackTrace();
            }

            throw new UnsuccessfulOperationException(PelvibexQueueSender.class,
                    "MESSAGE_PROPERTY_SET_ERROR",
                    "Failed_to_set_JMSDestination_for_message_while_sending_it,Exception_occurred",
                    exc);
        }

        // All the below headers need to be set only if the message
        // is not a custom message created by client
        if (custom == false) {
            PelvibexMessage jmsMessage = (PelvibexMessage) msg;

            // Message IDs are enabled unless disableMessageID is set. Its initial value comes from
            // the server's includeMessageID property.
            if (!disableMessageID) {
                jmsMessage.setEnableMessageID(true);
            } else {
                // Null out the earlier set message id.
                jmsMessage.setPelvibexJMSMessageIDAsNull();
            }

            if (disableMessageTimestamp)
                jmsMessage.setEnableMessageTimestamp(false);

            // Update the message expiry time
            jmsMessage.setTimeToLive(timeToLive);
        }
    }

    /**
     * Get the server version on remote server
     */
    private int getServerVersion() {
        int version;

        // When the session proxy isn't set yet, or for LPC, the client's own build version is used
        // in place of the remote server's.
        if ((session.m_sessionProxy == null) || // the session proxy may not be set yet
                (session.m_ownerConnection.getConnectionFactoryMetaData()
                .isForLPC())) {
            version = IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT;
        } else {
            version =
                    ((PelvibexQueueSessionProxy) session.m_sessionProxy).m_syncCallsKRPC.getCommunicationVersion();
        }

        return version;
    }

    /**
     * Send the message
     *
     * @param dest queue
     * @param msg message
     * @throws PelvibexException
     */
    private long sendMessage(Queue dest, ICommonMessage msg)
            throws UnsuccessfulOperationException, JMSException {
        String destinationName = null;

        try {
            destinationName = dest.getQueueName();
        } catch (JMSException jExc) {}

        long ping = -1;
        PelvibexQueueConnection connection =
                (PelvibexQueueConnection) session.getOwnerConnection();

        boolean taken = false;

        if (connection.isAutoRevalidationEnabled()) {
            boolean sendMessagesThreadActive = false;

            if (connection.isCSPEnabled()) {
                // The revalidation state is read and the message stored under the CSP sync object,
                // so a message cannot slip between a finished revalidation and the pending-message
                // resend.
                synchronized (connection.getCSPSyncObject()) {
                    boolean revalidating = connection.isRevalidating();
                    sendMessagesThreadActive =
                            connection.isSendPendingThreadActive();

                    if (revalidating || sendMessagesThreadActive) {
                        // store the message in the local repository
                        storeMessageLocally(connection, msg, destinationName);

                        taken = true;
                    }
                }
            }

            if (taken) {
                // if pending messages are being sent, give the sending thread some time
                if (connection.isSendingPendingMessages()) {
                    // When stored locally, the caller sleeps to let the resend thread drain
                    // messages: 50 ms if that thread is active, otherwise publishWaitMillis
                    // (default 1000). The returned timestamp stays -1.
                    try {
                        if (sendMessagesThreadActive) // wait for 50 millis
                            Thread.sleep(50);
                        else
                            Thread.sleep(publishWaitMillis);
                    } catch (InterruptedException iExc) {}
                }
            } else if (connection.isRevalidating()
                    && !connection.isCSPEnabled()) // if revalidating
            {
                // publish only in case of publish blocking mode
                handlePublishFailureOnAutoRevalidation(null);

                // Without CSP the handler decides during revalidation. Only publish-blocking mode
                // actually sends, after revalidation has finished.
                if (connection.isPublishBlockingEnabled()) {
                    ping =
                            sendWithRetry(destinationName, msg, connection);
                }
            } else {
                ping = sendWithRetry(destinationName, msg, connection);
            }
        } else {
            ping = sendWithRetry(destinationName, msg, connection);
        }

        // clear the read only transaction flag
        if (session.isGlobalTrxActive())
            clearReadOnlyTransaction();

        return ping;
    }

    // store the message in the local repository
    private void storeMessageLocally(PelvibexQueueConnection connection,
            ICommonMessage msg, String destinationName) throws JMSException {
        PelvibexMessage copyMessage;

        if (!msg.isPelvibexMessage())
            copyMessage = (PelvibexMessage) msg.getPelvibexMessage();
        else
            copyMessage = (PelvibexMessage) msg;

        // store the message in the local repository
        connection.storeMessageInLocalRepository(copyMessage, destinationName);
    }

    // this method is used to send a message within the time specified by the
    // timetolive property of the message
    private long sendWithRetry(String destinationName, ICommonMessage msg,
            PelvibexQueueConnection connection)
            throws UnsuccessfulOperationException, JMSException {
        long ping = -1;

        //The below timer-related code is used for implementing the timetolive
        // feature
        long timeToLive = msg.getTimeToLive();
        long start = 0;

        if (timeToLive > 0) {
            start = System.currentTimeMillis();
        }

        // check whether the message size is greater than the compression threshold size
        // if yes enable compression on the message .
        compressIfLarge(msg);

        boolean sent = false;

        try {
            // Retries until the proxy returns something other than -1, sleeping 10 seconds between
            // attempts. With a time-to-live of 0 nothing ends the loop except a successful send or
            // an exception.
            while (!sent) {
                if (!session.m_ownerConnection.getConnectionFactoryMetaData()
                        .isForLPC()) {
                    ping = senderProxy.send(destinationName, msg);
                } else {
                    ping = senderProxy.send(destinationName, msg);
                }

                // After a successful send the encryption and compression status is reset on the
                // message object.
                if (ping != -1) {
                    sent = true;
                    clearEncryptionFlag(msg);
                    clearCompressionFlag(msg);
                } else {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        if (TRACE.Sender > 0)
                            e.printStackTrace();
                    }

                    // Only a positive time-to-live bounds the retries. Once the remaining value
                    // drops to zero or below, a KERNEL_IO_ERROR ConnectionFailedException is
                    // thrown inside the try and goes through the failure handling below like any
                    // other send error.
                    if (timeToLive > 0) {
                        // reduce the timetolive by the amount of time that has elapsed
                        long now = System.currentTimeMillis();
                        timeToLive -= (now - start);
                        start = now;

                        // if the timetolive is <= 0 throw a ConnectionFailedException
                        // error as the message couln't be sent
                        if (timeToLive <= 0) {
                            throw new ConnectionFailedException("KERNEL_IO_ERROR",
                                    "Message_expired_while_waiting_for_delivery_to_consumers");
                        }
                    }
                }
            }
        } catch (Exception exc) {
            if (TRACE.Sender > 0) {
                exc.printStackTrace();
            }

            // These three linked error codes become specific JMS exceptions. They are thrown
            // before batching is suspended or anything is stored locally, so those messages never
            // reach the local repository.
            if (exc instanceof JMSException) {
                Exception linkedException = ((JMSException) exc).getLinkedException();

                if (linkedException instanceof JMSException) {
                    if (((JMSException) linkedException).getErrorCode()
                            != null) {
                        if (((JMSException) linkedException).getErrorCode()
                                .equalsIgnoreCase("ADMINISTERED_OBJECT_DOESNOT_EXISTS")) {
                            throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                                    "Failed_to_execute_send,_destination_passed_is_not_a_valid_destination."),
                                    "INVALID_ARGUMENTS_ERROR");
                        } else if (((JMSException) linkedException).getErrorCode()
                                .equalsIgnoreCase("DISK_FULL")) {
                            throw new ResourceAllocationException(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                                    "send_call_failed_Disk_full"),
                                    "DISK_FULL");
                        } else if (((JMSException) linkedException).getErrorCode()
                                .equalsIgnoreCase("TOO_MANY_OPEN_FILES")) {
                            throw new ResourceAllocationException(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                                    "send_call_failed_Too_many_open_files"),
                                    "TOO_MANY_OPEN_FILES");
                        }
                    }
                }
            }

            if (batching) {
                suspendBatching();
            }

            // store the message in the local repository
            if (connection.isCSPEnabled()) {
                // With CSP the failed message is not rethrown. A copy is kept in the local
                // repository for a later resend, marked JMSX_CSP_REDELIVERED while it is stored.
                PelvibexMessage copyMessage =
                        (PelvibexMessage) msg.getPelvibexMessage();
                clearEncryptionFlag(copyMessage);
                clearCompressionFlag(copyMessage);
                copyMessage.setBooleanProperty("JMSX_CSP_REDELIVERED", true);

                // The pending batch is stored before this message, under the CSP sync object, so
                // stored messages keep their sending order relative to each other.
                synchronized (connection.getCSPSyncObject()) {
                    storeBatchLocally();
                    connection.storeMessageInLocalRepository(copyMessage,
                            destinationName);
                }

                copyMessage.setBooleanProperty("JMSX_CSP_REDELIVERED", false);
            } else if (connection.isAutoRevalidationEnabled()) {
                // Auto-revalidation without CSP: the reconnect thread starts first. The handler
                // below then throws, drops the message or blocks, and only in publish-blocking
                // mode is a single further send attempted.
                connection.startReconnectThread();

                handlePublishFailureOnAutoRevalidation(exc);

                if (connection.isPublishBlockingEnabled()) {
                    ping = senderProxy.send(destinationName, msg);
                }
            } else {
                // Without CSP or auto-revalidation every send failure reaches the caller wrapped
                // as ERROR_PUBLISHING_MESSAGE.
                throw new UnsuccessfulOperationException(PelvibexQueueSender.class,
                        "ERROR_PUBLISHING_MESSAGE",
                        "Error_Unable_to_send_the_message_to_server",
                        exc);
            }
        }

        return ping;
    }

    // check whether the message size is greater than the compression threshold size
    // if yes enable compression on the message .
    private void compressIfLarge(ICommonMessage msg) throws PelvibexException {
        if (!msg.isPelvibexMessage())
            return;

        PelvibexMessage fioMessage = (PelvibexMessage) msg;
        if (fioMessage.getBufferSize()> compressionTriggerSize)
            fioMessage.enableCompression();
    }

    /**
     * If encryption enabled on this message, remove all relevant
     * encryption properties.
     */
    private void clearEncryptionFlag(ICommonMessage copyMessage) throws JMSException {

        if (!copyMessage.isPelvibexMessage())
            return ;
        PelvibexMessage message = (PelvibexMessage) copyMessage;
        if (message.propertyExists("JMSX_IsMessageEncrypted")
                && message.getBooleanProperty("JMSX_IsMessageEncrypted")) {
            message.resetEncryptionStatus();
        }
    }

    /**
     * If compression was done on this message, reset its compression status.
     */
    private void clearCompressionFlag(ICommonMessage copyMessage) {
        if (!copyMessage.isPelvibexMessage())
            return;

        PelvibexMessage msg = (PelvibexMessage) copyMessage;

        if (msg.isCompressionDone()) {
            msg.resetCompressionStatus();
        }
    }

    private void validatePriorityAndMode(int deliveryMode, int priority)
            throws InvalidArgumentException {
        if (!((deliveryMode >= DeliveryMode.NON_PERSISTENT)
                && (deliveryMode <= DeliveryMode.PERSISTENT))
                || !((priority >= PelvibexMessageConstants.MinPriority) && (priority <= PelvibexMessageConstants.MaxPriority))) {
            throw new InvalidArgumentException(PelvibexQueueSender.class,
                    "INVALID_ARGUMENTS_ERROR",
                    "Can't_send_the_message,either_the_priority_or_the_deliveryMode_is_invalid.");
        }
    }

    private void setTimestamp(Message msg, long timestamp)
            throws JMSException {
        // Messages from a transacted session get -1 here, because _send returns -1 for them.
        if (!disableMessageTimestamp) {
            msg.setJMSTimestamp(timestamp);
        }
    }

    private void clearReadOnlyTransaction() {
        // a message was sent, so the XA transaction is no longer read only
        if (session.isXATransactionReadOnly()) {
            session.setTransactionReadOnly(false);
        }
    }

    private PelvibexMessage toPelvibexMessage(Message userMsg)
            throws PelvibexException {
        boolean largeUTFSupported =
            session.m_ownerConnection.getServerProperties().isLargeUTFSupported();

        PelvibexMessage msg;
        if (userMsg instanceof TextMessage)
            msg = new PelvibexTextMessage(largeUTFSupported);
        else if (userMsg instanceof BytesMessage)
            msg = new PelvibexBytesMessage(largeUTFSupported);
        else if (userMsg instanceof StreamMessage)
            msg = new PelvibexStreamMessage(largeUTFSupported);
        else if (userMsg instanceof MapMessage)
            msg = new PelvibexMapMessage(largeUTFSupported);
        else if (userMsg instanceof ObjectMessage)
            msg = new PelvibexObjectMessage(largeUTFSupported);
        else
            msg = new PelvibexMessage(largeUTFSupported);

        // The header is copied first, then the properties, then the body. The Pelvibex type is
        // chosen from the most specific JMS message interface, and a plain PelvibexMessage is the
        // fallback.
        msg.fillInHeader(userMsg);
        msg.fillInProperties(userMsg);
        msg.fillInMessageBody(userMsg);

        return msg;
    }

    private void addToTransaction(PelvibexMessage msg)
            throws UnsuccessfulOperationException, JMSException {
        PelvibexMessage cloned;

        try {
            cloned = (PelvibexMessage) msg.clone();
        } catch (Exception exc) {
            if (TRACE.Sender > 1)
                exc.printStackTrace();

            throw new UnsuccessfulOperationException(PelvibexQueueSender.class,
                    "MESSAGE_CLONE_FAILURE_ERROR",
                    "Failed_to_send_the_message_in_transacted_session,message_couldn't_be_cloned,exception_occurred.",
                    exc);
        }

        // The same clone goes into the session data and into this sender's list, which commit
        // later adds to the message group.
        session.addData(cloned);
        transactedMessages.push(cloned);
    }

    private void applyQueueSettings(PelvibexMessage msg, Queue dest)
            throws JMSException {
        boolean encrypt = false;
        String algo = null, key = null;
        boolean compress = false;

        int level = 0, strategy = 0;

        // The default queue is matched by name, ignoring case, and uses the settings cached at
        // construction. Other queues read their metadata on every send. A queue that is not a
        // PelvibexQueue, such as an LdapQueue, gets neither encryption nor compression.
        if (queue != null
                && queue.getQueueName().equalsIgnoreCase(dest.getQueueName())) {
            if (encrypted) {
                msg.enableEncryption(encryptionAlgo, encryptionKey);
            }

            if (compressed) {
                msg.enableCompression(compressionLevel, compressionStrategy);
            }
        } else {
            if (dest instanceof PelvibexQueue) {
                QueueMetaData queueMetaData = ((PelvibexQueue) dest).getMetaData();

                if (queueMetaData.isEncrypted()) {
                    encrypt = true;
                    algo = queueMetaData.getAlgo();
                    key = queueMetaData.getKey();
                }

                if (queueMetaData.isCompressionEnabled()) {
                    compress = true;
                    level = queueMetaData.getCompressionLevel();
                    strategy = queueMetaData.getCompressionStrategy();
                }
            }

            if (encrypt) {
                msg.enableEncryption(algo, key);
            }

            if (compress) {
                msg.enableCompression(level, strategy);
            }
        }
    }

    /**
     * Registers this sender with the JMS timer for flushing the batch
     */
    private void startBatchTimer(long timeout) {
        try {
            timer = JMSTimerHome.getJMSTimer();
            timerToken = timer._registerTimer(timeout, this);
        } catch (PelvibexException fExc) {
            if (TRACE.Sender > 0)
                fExc.printStackTrace();
        }
    }

    /**
     * Batch flushing mechanism
     *
     * @throws ConnectionFailedException  when a connection problem occurs while
     * sending messages
     * @throws PelvibexException  when exception occurs while sending msgs to
     * server
     */
    private void flushBatch()
            throws ConnectionFailedException, PelvibexException {
        // flushing may occur from batch timer thread or from session call
        // so we need to check if batch queue is not null.
        if ((batchQueue == null) || (batchQueue.getSize() <= 0)) {
            return;
        }
        // The group maps the proxy's token ID to the current batch queue. pendingBytes is reset
        // only when this method returns normally, so a failure that throws leaves the byte count
        // in place.
        PTPMessageGroup mGrp =
                createGroup(senderProxy.getTokenID(),
                (PelvibexQueueImpl) batchQueue);

        PelvibexQueueConnection connection = session.m_ownerConnection;

        try {
            if (connection.isAutoRevalidationEnabled())
            // if auto revalidation enabled
            {
                boolean taken = false;

                // if csp enabled
                // use synchronization
                if (connection.isCSPEnabled()) {
                    synchronized (connection.getCSPSyncObject()) {
                        if (connection.isRevalidating()) {
                            storeGroupLocally(mGrp);
                            taken = true;
                        }
                    }
                }

                if (taken) {
                    // if pending messages are being sent, give the sending thread some time
                    if (connection.isSendingPendingMessages()) {
                        try {
                            Thread.sleep(50); // to allow sending thread to run
                        } catch (InterruptedException iExc) {}
                    }
                }
                // if csp not enabled
                else if (connection.isRevalidating()
                        && !connection.isCSPEnabled()) // if revalidating
                {
                    if (senderProxy != null) {
                        senderProxy.sendMessages(mGrp);
                    } else {
                        // publish only in case of publish blocking mode
                        handlePublishFailureOnAutoRevalidation(null);

                        if (connection.isPublishBlockingEnabled()) {
                            senderProxy.sendMessages(mGrp);
                        }
                    }
                } else {
                    senderProxy.sendMessages(mGrp);
                }
            } else {
                senderProxy.sendMessages(mGrp);
            }

            // clear the read only transaction flag
            if (session.isGlobalTrxActive())
                clearReadOnlyTransaction();
        } catch (Exception exc) {
            // With CSP a failed batch is never rethrown. Encryption status is reset, the messages
            // go to the local repository, and batching is suspended until revalidation.
            if (connection.isCSPEnabled()) {
                mGrp.resetEncyrptionStatus();

                // if csp is enabled store the messages in local repository
                storeGroupLocally(mGrp);

                if (batching)
                    suspendBatching();
            } else {
                // incase auto revalidation is not enabled throw an exception and return
                if (!connection.isAutoRevalidationEnabled()) {
                    // On a KERNEL_IO_ERROR the batch queue is replaced with the group's queue for
                    // this token, so the messages stay pending for the flush after revalidation.
                    if (batching) {
                        suspendBatching();

                        if (isKernelIoError(exc) == true)
                            batchQueue = mGrp.getMessagesQueue(
                                    senderProxy.getTokenID());
                    }

                    throw new ConnectionFailedException(PelvibexQueueSender.class,
                            "ERROR_PUBLISHING_MESSAGE_GROUP",
                            "Error_Unable_to_send_the_messages_to_server",
                            exc);
                }

                //start the reconnect thread
                connection.startReconnectThread();

                if (batching) {
                    suspendBatching();

                    if (isKernelIoError(exc) == true)
                        batchQueue = mGrp.getMessagesQueue(
                                senderProxy.getTokenID());
                }

                // handle publish failure bcoz connection was invalid during sending
                // this method throws exception if needed
                handlePublishFailureOnAutoRevalidation(exc);

                // in publish blocking mode send the messages again
                if (connection.isPublishBlockingEnabled()) {
                    // In publish-blocking mode the handler above has waited for revalidation, and
                    // the whole group is sent once more.
                    senderProxy.sendMessages(mGrp);
                }
            }
        }

        // clear the data
        pendingBytes = 0;
    }

    private void storeGroupLocally(PTPMessageGroup group)
            throws PelvibexException {
        IPelvibexQueue messages =
                group.getMessagesQueue(senderProxy.getTokenID());

        // A group with no queue for this token stores nothing.
        if (messages != null)
            session.m_ownerConnection.storeMessageGroupInLocalRepository(
                    messages);
    }

    private String createMessageID(int counter) {
        String randomID =
        	session.m_ownerConnection.connectionProxy.getBaseMessageID();

        return randomID + counter;
    }

    private void suspendBatching() {
        // Batching stays suspended, and every send goes direct, until flushOnRevalidate clears
        // this flag.
        batchingSuspended = true; // batching suspended

        stop(); // stop the timer
    }

    private void flushOnRevalidate()
            throws ConnectionFailedException, PelvibexException {
        if (!batching)
            return;

        if ((TRACE.Revalidation > 1) && (batchQueue != null)) {
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueSender.class,
                    "Sending_the_batch_of_messages_",
                    new Long(batchQueue.getSize())));
        }

        // Flushing before clearing batchingSuspended sends the messages held during the outage
        // before any new ones can be batched.
        flushBatch(); // flush the queue

        batchingSuspended = false; // batching enabled again
    }

    private PTPMessageGroup createGroup(int tokenID, PelvibexQueueImpl batch) {
        PTPMessageGroup mGrp = new PTPMessageGroup();

        mGrp.addObject(tokenID, batch);

        return mGrp;
    }

    private void storeBatchLocally()
            throws PelvibexException {
        // Empty or missing batches are skipped, so no empty group is stored.
        if ((batchQueue == null) || (batchQueue.getSize() == 0))
            return;
        PTPMessageGroup mGrp =
            createGroup(senderProxy.getTokenID(),
                (PelvibexQueueImpl) batchQueue);

        // store the message in the local repository
        storeGroupLocally(mGrp);
    }
}
