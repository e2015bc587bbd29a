package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.ServicesErrorCodes;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.PelvibexMessageConstants;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.nm.LdapTopic;
import pelvibex.jms.services.pubsub.ITopicPublisher;
import pelvibex.jms.util.IPelvibexList;
import pelvibex.jms.util.IPelvibexListNode;
import pelvibex.jms.util.Util;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

/**
 * The <code>PelvibexMessageProducer</code> represents the
 * connection to the <B>PelvibexMQ</B> JMS provider's Publisher service. It is
 * used to publish messages to the <B>PelvibexMQ</B> JMS provider's Publisher
 * service specified as topic.<BR>
 * This class implements IPelvibexListNode interface for easy management. A
 * <B>Producer</B> node represents the Pelvibex node.
 */
public class PelvibexMessageProducer
        implements
        MessageProducer,
        IPelvibexListNode,
        ServicesErrorCodes,
        RtlErrorCodes {
    /**
     * Flag to check if the producer is started
     */
    protected boolean start;

    /**
     * Flag to store <B>disabledMessageID</B> header field set on producer
     */
    private boolean disableMessageID;

    /**
     * Flag to store <B>disabledMessageTimeStamp</B> header field set on
     * producer
     */
    private boolean disableMessageTimestamp;

    /**
     * Stores <B>timeToLive</B> header field set on producer
     */
    private long timeToLive;

    /**
     * Stores <B>messagePriority</B> header field set on producer
     */
    private int priority;

    /**
     * Flag to store <B>messageDeliveryMode</B> header field set on producer
     */
    private int deliveryMode;

    /**
     * Stores JMS <B>Topic</B> object of publisher's destination.
     */
    private Topic topic;

    /**
     * Stores <B>Pelvibex Publisher</B> object.
     */
    private ITopicPublisher topicPublisher;

    /**
     * Stores next node in the list
     */
    private IPelvibexListNode nextNode;

    /**
     * Stores previous node in the list
     */
    private IPelvibexListNode prevNode;

    /**
     * Stores list containing this node
     */
    private IPelvibexList list;

    private PelvibexProducerFactory producerFactory;

    /**
     * Stores producer's owning session object
     */
    private PelvibexTopicSession topicSession;

    /**
     * Stores encryption status
     */
    private boolean encrypted = false;

    /**
     * Stores encryption algorithm name
     */
    private String encryptionAlgo;

    /**
     * Stores encryption key
     */
    private String encryptionKey;

    /**
     * Stores compression status
     */
    private boolean compressed = false;

    /**
     * Stores compression level
     */
    private int compressionLevel;

    /**
     * Stores compression strategy
     */
    private int compressionStrategy;

    /**
     * Stores constant wait duration for publishing messages during CSP
     * synchronization
     */
    private long publishWaitTime = 1000;
    /**
     * Monitor for the waits between retries of non-persistent publishes. close() notifies it.
     */
    private final Object lock = new Object();

    /**
     * Creates an instance of this class and registers the producer with its
     * owning session
     *
     * @param topicSession  session object under which this producer is created
     * @param topicPublisher publisher object of this producer
     * @param topic           object
     * @throws PelvibexException
     */
    public PelvibexMessageProducer(PelvibexTopicSession topicSession,
                                  ITopicPublisher topicPublisher,
                                  Topic topic) throws PelvibexException {
        this.topicSession = topicSession;

        this.topicPublisher = topicPublisher;
        this.topic = topic;
        producerFactory  = topicSession.producerFactory;
        start = true;

        // If the wait value is missing or not a number, the default of 1000 ms is kept.
        String temp = ((PelvibexTopicConnection) topicSession.getOwnerConnection()).getConnectionFactoryMetaData().getPublishWaitDuringCSPSyncp();
        if (temp != null) {
            try {
                publishWaitTime = Long.parseLong(temp);
            } catch (NumberFormatException nfex) {
            }
        }

        // set default parameters
        disableMessageID = (topicPublisher != null) &&
                !((PelvibexTopicConnection) topicSession.
                        getOwnerConnection()).
                        getServerProperties().
                        includeMessageID();

        disableMessageTimestamp = false;
        timeToLive = 0;
        priority = Message.DEFAULT_PRIORITY;
        deliveryMode = DeliveryMode.PERSISTENT;

        // The producer is registered with its session before the topic's encryption and
        // compression settings are read.
        this.topicSession.addProducer(this);

        // Encryption and compression are cached here only for PelvibexTopic destinations.
        // publishData reads them per call for other topics.
        if (this.topic != null) {
            if(this.topic instanceof PelvibexTopic) {
                TopicMetaData tmd = ((PelvibexTopic) this.topic).getMetaData();
                if (tmd.isEncrypted()) {
                    encryptionAlgo = tmd.getAlgo();
                    encryptionKey = tmd.getKey();
                    encrypted = true;
                }

                if (tmd.isCompressionEnabled()) {
                    compressed = true;
                    compressionLevel = tmd.getCompressionLevel();
                    compressionStrategy = tmd.getCompressionStrategy();
                }
            }
        }

    }

    protected static void checkProducerParams(int deliveryMode, int priority, long timeToLive)
            throws PelvibexException {
        // Delivery mode must lie between NON_PERSISTENT and PERSISTENT, and priority between 0 and
        // 9. A timeToLive of -1 is accepted here, because publishData treats it as "derive from
        // expiration". The setter rejects it.
        if ((deliveryMode < DeliveryMode.NON_PERSISTENT) ||
                (deliveryMode > DeliveryMode.PERSISTENT) ||
                (priority < PelvibexMessageConstants.MinPriority) || (priority > PelvibexMessageConstants.MaxPriority) || (timeToLive < -1)) {
            throw new InvalidArgumentException(PelvibexMessageProducer.class,
                                               "INVALID_ARGUMENTS_ERROR",
                                               "Failed_to_check_producer_parameters_because_either_deliveryMode_",
                                               new Integer(deliveryMode), new Integer(priority));
        }
    }

    /**
     * Returns whether message IDs are disabled for this producer.
     *
     * @return true if message IDs are disabled
     * @throws JMSException
     */
    public boolean getDisableMessageID() throws JMSException {
        if (!start) {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.
                    getL10NMsg(PelvibexMessageProducer.class,
                               "Producer_is_closed"));
        }
        return disableMessageID;
    }

    /**
     * Returns whether message timestamps are disabled for this producer.
     * If the disableMessageTimestamp flag is not set, the JMS timestamp
     * value contains the time of a message send (this is the default).
     * The JMS timestamp value represents the message's time of transmission,
     * expressed in milliseconds since midnight, January 1, 1970 UTC.
     *
     * @return true if message timestamps are disabled
     * @throws JMSException
     */
    public boolean getDisableMessageTimestamp() throws JMSException {
        if (!start) {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.
                    getL10NMsg(PelvibexMessageProducer.class,
                               "Producer_is_closed"));
        }
        return disableMessageTimestamp;
    }

    /**
     * Gets the producer's default delivery mode.<BR>
     * Delivery mode can be set to persistent or non-persistent.<BR>
     * Following are allowed values:
     * <UL>
     * <LI> DeliveryMode.PERSISTENT (default)
     * <LI> DeliveryMode.NON_PERSISTENT
     * </UL>
     *
     * @return the deliveryMode
     * @throws JMSException
     */
    public int getDeliveryMode() throws JMSException {
        if (!start) {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.
                    getL10NMsg(PelvibexMessageProducer.class,
                               "Producer_is_closed"));
        }
        return deliveryMode;
    }

    /**
     * Gets the producer's default priority value
     *
     * @return the current priority
     * @throws JMSException
     */
    public int getPriority() throws JMSException {
        if (!start) {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.
                    getL10NMsg(PelvibexMessageProducer.class,
                               "Producer_is_closed"));
        }
        return priority;
    }

    /**
     * Gets the producer's default time to live value (in milliseconds) since
     * message dispatch.<BR>If timeToLive value is 0 or not set then the
     * message never expires (default).
     *
     * @return time to live
     * @throws JMSException
     */
    public long getTimeToLive() throws JMSException {
        if (!start) {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.
                    getL10NMsg(PelvibexMessageProducer.class,
                               "Producer_is_closed"));
        }

        return timeToLive;
    }

    /**
     * Get the Pelvibex Topic Publisher object
     */
    public ITopicPublisher getTopicPublisher() {
        return topicPublisher;
    }

    /**
     * Gets the next node in the list.
     *
     * @return the next node in the list
     */
    public IPelvibexListNode getNextNode() {
        return nextNode;
    }

    /**
     * Gets the previous node in the list.
     *
     * @return previous node in list
     */
    public IPelvibexListNode getPrevNode() {
        return prevNode;
    }

    /**
     * Gets the data associated with the node.
     *
     * @return the node data
     */
    public Object getNodeData() {
        return this;
    }

    /**
     * Get the list containing this node.
     *
     * @return the list containing this node
     */
    public IPelvibexList getList() {
        return list;
    }

    /**
     * Gets the producer's default destination.
     *
     * @return always null
     * @throws JMSException
     */
    public Destination getDestination()
            throws JMSException {
        // Always returns null, even when a topic was given at construction.
        return null;
    }

    /**
     * Enables or disables whether a message id is an optional header field.<BR>
     * Message ID internally stored in String format.Disabling the messaging
     * ID can save the overhead of encoding the message ID.<BR>
     * <B>disableMessageID</B> if true makes the JMS messageID value to be
     * null
     *
     * @param disableMessageID
     * @throws JMSException
     */
    public void setDisableMessageID(boolean disableMessageID)
            throws JMSException {
        if (!start) {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.
                    getL10NMsg(PelvibexMessageProducer.class,
                               "Producer_is_closed"));
        }

        this.disableMessageID = disableMessageID;
    }

    /**
     * Enables or disables whether a message timestamp is an optional header
     * field.
     * If <B>disableMessageTimeStamp</B> is false, the JMS timestamp value
     * contains the time of a message send (this is the default value). If
     * set to true, the timestamp is not set on sent messages.
     *
     * @param disableMessageTimestamp the value to set
     * @throws JMSException
     */
    public void setDisableMessageTimestamp(boolean disableMessageTimestamp)
            throws JMSException {
        if (!start) {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.
                    getL10NMsg(PelvibexMessageProducer.class,
                               "Producer_is_closed"));
        }

        this.disableMessageTimestamp = disableMessageTimestamp;
    }

    /**
     * Sets producer's default delivery mode. The delivery mode applies to all
     * messages published by this producer unless a delivery mode is given
     * explicitly when publishing.<BR>
     * Allowed values of <B>deliveryMode</B> are :
     * <UL>
     * <LI><B>DeliveryMode.PERSISTENT</B> : default
     * <LI><B>DeliveryMode.NON_PERSISTENT</B>
     * </UL>
     *
     * @param deliveryMode value of deliveryMode
     * @throws JMSException
     */
    public void setDeliveryMode(int deliveryMode) throws JMSException {
        if (!start) {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.
                    getL10NMsg(PelvibexMessageProducer.class,
                               "Producer_is_closed"));
        }

        // DEFAULT_DELIVERY_MODE is accepted explicitly, as well as values inside the
        // NON_PERSISTENT to PERSISTENT range.
        if ((deliveryMode != Message.DEFAULT_DELIVERY_MODE) &&
                ((deliveryMode < DeliveryMode.NON_PERSISTENT) ||
                        (deliveryMode > DeliveryMode.PERSISTENT))) {
            throw new InvalidArgumentException(PelvibexMessageProducer.class,
                                               "INVALID_ARGUMENTS_ERROR",
                                               "Invalid_value_of_deliveryMode_",
                                               new Integer(deliveryMode));
        }

        this.deliveryMode = deliveryMode;
    }

    /**
     * Sets the producer's default priority value. The JMS API defines ten
     * levels of priority value, with 0 as the lowest priority and 9 as the
     * highest. Clients should consider priorities 0-4 as gradations of normal
     * priority and priorities 5-9 as gradations of expedited priority.<BR>
     * Priority is set to 4 by default.
     *
     * @param priority the JMS message priority level
     * @throws JMSException
     */
    public void setPriority(int priority) throws JMSException {
        if (!start) {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.
                    getL10NMsg(PelvibexMessageProducer.class,
                               "Producer_is_closed"));
        }

        // DEFAULT_PRIORITY is accepted explicitly, as well as values from 0 to 9.
        if ((priority != Message.DEFAULT_PRIORITY) &&
                ((priority < PelvibexMessageConstants.MinPriority) || (priority > PelvibexMessageConstants.MaxPriority))) {
            throw new InvalidArgumentException(PelvibexMessageProducer.class,
                                               "INVALID_ARGUMENTS_ERROR",
                                               "Invalid_value_of_messagePriority_",
                                               new Integer(priority));
        }

        this.priority = priority;
    }

    /**
     * Sets the producer's default time to live value in milliseconds.<BR>
     * This method specifies the time-to-live of the message which will be sent
     * by this producer.
     * An expiration time of zero indicates that the message does not expire.
     * If a value less than 0 is specified, then an invalid argument exception
     * is thrown.
     *
     * @param timeToLive in milliseconds
     * @throws JMSException
     */
    public void setTimeToLive(long timeToLive) throws JMSException {
        if (!start) {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.
                    getL10NMsg(PelvibexMessageProducer.class,
                               "Producer_is_closed"));
        }

        // Negative values, including -1, are rejected here. The derive-from-expiration value -1
        // can only be passed per publish.
        if (timeToLive < 0) {
            throw new InvalidArgumentException(PelvibexMessageProducer.class,
                                               "INVALID_ARGUMENTS_ERROR",
                                               "Failed_to_setJMSProperty_for_messages,the_timeToLive_",
                                               new Long(timeToLive));
        }

        this.timeToLive = timeToLive;
    }

    /**
     * Sets the next node in the list.
     *
     * @param nextNode next node in the list
     */
    public void setNextNode(IPelvibexListNode nextNode) {
        this.nextNode = nextNode;
    }

    /**
     * Sets the previous node in the list.
     *
     * @param prevNode previous node in the list
     */
    public void setPrevNode(IPelvibexListNode prevNode) {
        this.prevNode = prevNode;
    }

    /**
     * Sets the list node is a part of
     *
     * @param list list containing the node
     */
    public void setList(IPelvibexList list) {
        this.list = list;
    }

    /**
     * Closes the producer with the connection to <B>PelvibexMQ</B> JMS
     * provider Publisher.
     *
     * @throws JMSException
     */
    public void close() throws JMSException {
        // close() is idempotent. A second call, or a call while start is false, does nothing.
        if (!start) {
            return;
        }

        if (topicPublisher != null) {
            // Pending messages are sent on close only for non-transacted sessions. Transacted ones
            // are left to commit or rollback.
            if (!topicSession.transacted) {
                topicSession.sendPendingMessagesOnClose();
            }

            // A flush failure is ignored so that closing can continue.
            try {
                //flush pending message buffer
                topicSession.ownerConnection.flushMessageBuffer();
            } catch (PelvibexException fex) {
            }

            try {
                if (topicPublisher != null) {
                    topicPublisher.close();
                }
            } catch (PelvibexException ex) {
                // A close failure is rethrown only when auto revalidation is off. Otherwise the
                // producer is still removed from the session.
                if (!topicSession.ownerConnection.
                        isAutoRevalidationEnabled()) {
                    throw ex;
                }
            }
        }

        // This wakes one publishWithRetry waiting on the lock, so it rechecks without waiting out
        // the full interval.
        synchronized (lock) {
            lock.notify();
        }
        topicSession.removeProducer(this);
        start = false;
    }

    public PelvibexTopicSession getOwningSession() {
        return topicSession;
    }

    public void publishData(Topic topic, Message message, int deliveryMode, int messagePriority, long timeToLive)
            throws javax.jms.IllegalStateException, JMSException {
        // The closed check is skipped when auto revalidation is enabled, because revalidate()
        // holds start false while it rebuilds the publisher.
        if (!start && !((PelvibexTopicConnection) topicSession.getOwnerConnection()).isAutoRevalidationEnabled()) {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(
                    PelvibexMessageProducer.class, "Producer_is_closed"));
        }
        PelvibexMessage pelvibexMessage;
        boolean convertedToFMQMessage = false;
        if (!(message instanceof PelvibexMessage)) {
            convertedToFMQMessage = true;
            pelvibexMessage = convertToPelvibexMessage(message);
        } else {
            pelvibexMessage = (PelvibexMessage) message;
        }

        // For LPC connection factories, the message carries the publisher and topic name with it.
        if (topicSession.ownerConnection.getConnectionFactoryMetaData().isForLPC()) {
            pelvibexMessage.setTopicPublisher(this.topicPublisher);
            if (topic != null)
                pelvibexMessage.setTopicName(topic.getTopicName());
        }

        if (topic instanceof PelvibexTopic) {
            PelvibexTopic topic1 = (PelvibexTopic) topic;
            // The topic's original reply-to, when present, travels as the JMSX_OriginalReplyTo
            // property.
            if (topic1.getOriginalReplyTo() != null)
                pelvibexMessage.setStringProperty("JMSX_OriginalReplyTo", topic1.getOriginalReplyTo());

            // An XA session may publish only to topics whose storage type is 1. Any other topic
            // fails before the message is prepared.
            if (topicSession.isXASession() && topic1.getStorageType() != 1)
                throw new IllegalOperationException(PelvibexMessageProducer.class, "ERROR_PUBLISHING_MESSAGE", "Topic_is_not_RDBMS-BASED._XA_Transactions_are_allowed_only_on_RDBMS_based_topics_");
        }
        // -1 for delivery mode or priority selects the producer's default. Any other value is
        // range-checked just below.
        if (deliveryMode == -1)
            deliveryMode = this.deliveryMode;

        if (messagePriority == -1)
            messagePriority = this.priority;

        checkProducerParams(deliveryMode, messagePriority, timeToLive);

        long t;
        // A converted message gets headers on both objects. The caller's original only receives
        // destination, priority and delivery mode, because isMessageConverted is true. The
        // converted copy then also gets the message ID and timestamp flags applied.
        prepareMessage(topic, message, messagePriority, deliveryMode, convertedToFMQMessage);
        if (convertedToFMQMessage)
            prepareMessage(topic, pelvibexMessage, messagePriority, deliveryMode, false);

        // The timestamp is cleared before sending. It is filled in afterwards, from the publish
        // result, only when timestamps are enabled.
        if (pelvibexMessage.getJMSTimestamp() != 0)
            pelvibexMessage.setJMSTimestamp(0);

        // A timeToLive of -1 means "derive it from the message's own expiration". For example, an
        // expiration 10,000 ms after the current time gives 10,000. The result applies to this
        // message only. If the expiration is 0 or already past, the producer's default timeToLive
        // is used.
        if (timeToLive == -1) {
            long ttl = this.timeToLive;
            t = pelvibexMessage.getJMSExpiration();
            if (t > 0) {
                long ct = System.currentTimeMillis();

                if (ct < t)
                    ttl = t - ct;
            }

            pelvibexMessage.setTimeToLive(ttl);
        } else
            pelvibexMessage.setTimeToLive(timeToLive);

        boolean isEncrypted = false, isCompressed = false;

        String seKey = null, seAlgo = null;
        int compLevel = 0, compStrategy = 0;

        // Messages for the producer's own topic (names compared case-insensitively) use the
        // encryption and compression settings cached by the constructor. Any other PelvibexTopic
        // has its metadata read on every call. A non-Pelvibex topic gets neither encryption nor
        // compression.
        if (this.topic != null && this.topic.getTopicName().equalsIgnoreCase(topic.getTopicName())) {
            if (encrypted)
                pelvibexMessage.enableEncryption(encryptionAlgo,
                        encryptionKey);

            if (compressed)
                pelvibexMessage.enableCompression(compressionLevel, compressionStrategy);
        } else {
            if (topic instanceof PelvibexTopic) {
                TopicMetaData tmd = ((PelvibexTopic) topic).getMetaData();
                if (tmd.isEncrypted()) {
                    isEncrypted = true;
                    seAlgo = tmd.getAlgo();
                    seKey = tmd.getKey();
                }

                if (tmd.isCompressionEnabled()) {
                    isCompressed = true;
                    compLevel = tmd.getCompressionLevel();
                    compStrategy = tmd.getCompressionStrategy();
                }
            }

            if (isEncrypted)
                pelvibexMessage.enableEncryption(seAlgo, seKey);

            if (isCompressed)
                pelvibexMessage.enableCompression(compLevel, compStrategy);
        }
        // The value returned here is what gets stamped as the JMS timestamp further down. Only the
        // plain send path returns sendData's result; the CSP and revalidation paths return -1.
        long timeStamp = _publishData(topic, pelvibexMessage);

        // Once a message is published, the global transaction is no longer read-only.
        if (topicSession.isGlobalTransactionActive())
            clearReadOnlyTransaction();

        // Encryption and compression state is reset after the publish, so the same message object
        // can be published again, or inspected, in its original form.
        if (pelvibexMessage.propertyExists("JMSX_IsMessageEncrypted"))
            pelvibexMessage.resetEncryptionStatus();

        if (pelvibexMessage.isCompressionDone())
            pelvibexMessage.resetCompressionStatus();

        // A converted message gets its ID from the converted copy, so the caller can see the
        // assigned ID.
        if (convertedToFMQMessage) {
            String id = pelvibexMessage.getJMSMessageID();
            if (id != null)
                message.setJMSMessageID(id);
        }

        if (!disableMessageTimestamp) {
            message.setJMSTimestamp(timeStamp);
            pelvibexMessage.setJMSTimestamp(timeStamp);
        }
    }

    public long _publishData(final Topic topic, final ICommonMessage pelvibexMessage) throws UnsuccessfulOperationException, JMSException {
        long publishID = -1;

        final PelvibexTopicConnection ownerConnection = (PelvibexTopicConnection) topicSession.getOwnerConnection();

        if (ownerConnection.isCSPEnabled())
            publishWithCsp((PelvibexMessage) pelvibexMessage, topic);
        else if (ownerConnection.isAutoRevalidationEnabled())
            publishWithRevalidation(pelvibexMessage, topic);
        else
            try {
                publishID = producerFactory.sendData(pelvibexMessage, topic, this);
                // sendData returning -1 means nothing was published. The message is then retried
                // unless its topic allows it to be dropped.
                if (publishID == -1)
                    publishUnlessDroppable(topic, pelvibexMessage);
            } catch (PelvibexException e) {
                // Size-limit errors propagate unchanged so the caller can tell them apart. Other
                // send failures are wrapped.
                if ("SIZE_LIMIT_EXCEEDED_ERROR".equalsIgnoreCase(e.getErrorCode()))
                    throw e;
                else
                    throw new UnsuccessfulOperationException(PelvibexMessageProducer.class, "ERROR_PUBLISHING_MESSAGE", "Error_Unable_to_send_the_message_to_server", e);
            }
        return publishID;
    }

    /**
     * Sends a pending message through this producer
     *
     * @param topic
     * @param pelvibexMessage
     * @throws javax.jms.JMSException
     */
    public void publishPendingMessage(Topic topic, final PelvibexMessage pelvibexMessage) throws JMSException {
        // Unlike _publishData, this method neither checks the producer state nor wraps
        // PelvibexException.
        long publishID = producerFactory.sendData(pelvibexMessage, topic, this);
        if (publishID == -1)
            publishUnlessDroppable(topic, pelvibexMessage);
    }

    public long send(String s, ICommonMessage pelvibexMessage) throws PelvibexException {
        return topicPublisher.send(s, pelvibexMessage);
    }

    /**
     * Not supported by this producer; does nothing.
     *
     * @param destination Topic for message to be sent.
     * @param message     Javax JMS Message object
     * @throws JMSException
     */
    public void send(Destination destination, Message message) throws JMSException {
    }

    /**
     * Not supported by this producer; does nothing.
     *
     * @param destination    Topic object
     * @param message        The message to be sent
     * @param deliveryMode   The delivery mode for this message
     * @param messagePriority The priority for this message
     * @param timeToLive     The time to live for this message
     * @throws JMSException
     */
    public void send(Destination destination, Message message, int deliveryMode, int messagePriority, long timeToLive)
            throws JMSException {
    }

    /**
     * Not supported by this producer; does nothing.
     *
     * @param message Javax JMS Message object
     * @throws JMSException
     */
    public void send(Message message)
            throws JMSException {
    }

    /**
     * Not supported by this producer; does nothing.
     *
     * @param message         The message to be sent
     * @param deliveryMode    The delivery mode for this message
     * @param messagePriority The priority for this message
     * @param timeToLive      The time to live for this message
     * @throws JMSException
     */
    public void send(Message message, int deliveryMode, int messagePriority, long timeToLive)
            throws JMSException {
    }

    /**
     * Handles a failed publish while auto revalidation is enabled, according
     * to the connection's configured behaviour.
     */
    public void handlePublishFailureOnAutoRevalidation(Exception ex) throws ConnectionFailedException, PelvibexException {
        // The connection's failure policy is applied only when there is no exception, a
        // non-Pelvibex exception, or a Pelvibex exception with a different error code. A
        // PUBLISH_FAILURE_RECONNECT_ACTIVE exception returns here without action. The policies are
        // checked in order: throw, then ignore with a console message, then block.
        if (ex == null || !(ex instanceof PelvibexException) || (!Util.errorCodeMatches("PUBLISH_FAILURE_RECONNECT_ACTIVE", (PelvibexException) ex))) {
            if (topicSession.ownerConnection.isThrowExceptionEnabled())
                throw new ConnectionFailedException("PUBLISH_FAILURE_RECONNECT_ACTIVE", "Failed_to_publish_the_message_group.");
            else if (topicSession.ownerConnection.isIgnoreMsgEnabled())
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class, "Message_group_could_not_be_sent_as_connection_with_the_server_is_down"));
            else if (topicSession.ownerConnection.isPublishBlockingEnabled())
                try {
                    // The reconnect-thread check and the wait share one monitor, so a notify
                    // cannot slip in between them. wait(0) blocks until notified, with no timeout,
                    // and an interrupt simply ends the wait.
                    synchronized (topicSession.ownerConnection.syncObjectForRevalidateThread) {
                        if (topicSession.ownerConnection.isReconnectThreadActive())
                            topicSession.ownerConnection.syncObjectForRevalidateThread.wait(0);
                    }
                } catch (InterruptedException e1) {
                }
        }
    }

    void revalidate() throws UnsuccessfulOperationException, PelvibexException
    {
        //start is put in false state before its activation so
        // that publish messages calls are not entertained in between revalidation
        start = false;
        PelvibexTopicPublisherProxy tp;
        if (topic != null) {
            // A temporary topic is recreated under the same name, and the topic field is replaced
            // with the new object.
            if (topic instanceof PelvibexTemporaryTopic) {
                try {
                    topic = topicSession._createTemporaryTopic(topic.getTopicName());
                } catch (JMSException e) {
                    throw new UnsuccessfulOperationException(PelvibexMessageProducer.class, "Exception_occured_while_creating_temporary_topic_", e);
                }
            }

            // Any topic that is neither an LdapTopic nor a temporary topic is cast to
            // PelvibexTopic. A null topic yields a publisher with no fixed destination.
            if (topic instanceof LdapTopic)
                tp = (PelvibexTopicPublisherProxy) topicSession.session.
                        createPublisher(((LdapTopic) topic).getTopicName());
            else //use simple Pelvibex Topic Publisher
                tp = (PelvibexTopicPublisherProxy) topicSession.session.
                        createPublisher(((PelvibexTopic) topic).getTopicName());
        } else
            tp = (PelvibexTopicPublisherProxy) topicSession.session.
                    createPublisher(null);
        this.topicPublisher = tp;

        start = true;
    }

    PelvibexMessage convertToPelvibexMessage(Message message) throws PelvibexException {
        PelvibexMessage pelvibexMessage;
        // The instanceof checks pick the Pelvibex message type. Anything that matches none of them
        // becomes a plain message, and its header, properties and body are then copied in that
        // order.
        if (message instanceof TextMessage)
            pelvibexMessage = this.topicSession.messageFactory.createTextMessage();
        else if (message instanceof BytesMessage)
            pelvibexMessage = this.topicSession.messageFactory.createBytesMessage();
        else if (message instanceof StreamMessage)
            pelvibexMessage = this.topicSession.messageFactory.createStreamMessage();
        else if (message instanceof MapMessage)
            pelvibexMessage = this.topicSession.messageFactory.createMapMessage();
        else if (message instanceof ObjectMessage)
            pelvibexMessage = this.topicSession.messageFactory.createObjectMessage();
        else
            pelvibexMessage = this.topicSession.messageFactory.createMessage();

        pelvibexMessage.fillInHeader(message);
        pelvibexMessage.fillInProperties(message);
        pelvibexMessage.fillInMessageBody(message);

        return pelvibexMessage;
    }

    private void prepareMessage(Topic topic, Message message, int messagePriority, int deliveryMode, boolean isMessageConverted) throws UnsuccessfulOperationException, PelvibexException {
        // Any failure while setting the headers is wrapped as MESSAGE_PROPERTY_SET_ERROR. The
        // stack trace is printed only when Sender tracing is above 1.
        try {
            message.setJMSDestination(topic);
            message.setJMSPriority(messagePriority);
            message.setJMSDeliveryMode(deliveryMode);
        } catch(Exception je){
            if(TRACE.Sender > 1)
                je.printStackTrace();
            throw new UnsuccessfulOperationException("MESSAGE_PROPERTY_SET_ERROR", "Failed_to_set_properties_for_message_while_sending_it,_Exception_occurred", je);
        }

        // A converted caller message is not a PelvibexMessage, so the ID and timestamp flags apply
        // only to Pelvibex instances.
        if (!isMessageConverted) {
            PelvibexMessage pelvibexMessage = (PelvibexMessage) message;
            if (!disableMessageID)
                pelvibexMessage.setEnableMessageID(true);
            else
                pelvibexMessage.setPelvibexJMSMessageIDAsNull();
            // This only ever turns timestamps off. It never sets them back on.
            if (disableMessageTimestamp)
                pelvibexMessage.setEnableMessageTimestamp(false);
        }
    }

    private void clearReadOnlyTransaction() {
        if (topicSession.isXATransactionReadOnly())
            topicSession.setTransactionReadOnly(false);
    }

    private void publishWithRetry(ICommonMessage message, PelvibexTopic pelvibexTopic) throws JMSException {
        // only non-persistent messages are retried here
        long publishID = -1;
        long waitDuration = pelvibexTopic.getMetaData().getRetryIntervalForPublishing();

        if (!message.isMessagePersistent()) {
            // Only non-persistent messages are retried; persistent ones return immediately. The
            // loop exits once sendData returns something other than -1, the producer is closed, or
            // the thread is interrupted. Each pass first waits
            // on the lock for the topic's retry interval, which close() can cut short by
            // notifying. It then sends only if the session reports room for the message size.
            do {
                try {
                    if (TRACE.Publisher > 4)
                        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class, "Publish_call_waiting_for_", new Long(waitDuration)));
                    synchronized (lock) {
                        lock.wait(waitDuration);
                    }
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }

                boolean canAccomodate = topicSession.canAccomodateData(message.getSize(), pelvibexTopic.getTopicName());
                if (TRACE.Publisher > 1)
                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class, "Can_Accomodate__", Boolean.valueOf(canAccomodate)));
                if (canAccomodate) {
                    publishID = producerFactory.sendData(message, pelvibexTopic, this);
                    if (TRACE.Publisher > 1)
                        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexMessageProducer.class, "Attempt_to_publish_the_message_successfull__") + (publishID != -1));
                }
            } while (publishID == -1 && start);
        }
    }

    private void publishUnlessDroppable(Topic topic, ICommonMessage message) throws JMSException {
        try {
            PelvibexTopic ft = (PelvibexTopic) topic;
            // Messages whose topic allows non-persistent messages to be dropped are not retried
            // after sendData returns -1. A topic that is not a PelvibexTopic ends in the swallowed
            // ClassCastException, so its message is not retried either.
            if (!ft.getMetaData().canNPMessagesBeDropped())
                publishWithRetry(message, (PelvibexTopic) topic);
        } catch (ClassCastException e) {
        }
    }

    private long publishWithCsp(final PelvibexMessage pelvibexMessage, final Topic topic) throws JMSException {
        long publishID = -1;
        final PelvibexTopicConnection ownerConnection = (PelvibexTopicConnection) topicSession.getOwnerConnection();
        boolean revalidationActive;
        boolean sendPendingThreadActive;
        boolean storedLocally = false;
        // The connection state is read, and the message possibly stored locally, under the CSP
        // sync object, so this decision is consistent with the reconnect and send-pending threads.
        // A non-transacted publish made while reconnecting, while pending messages are being sent,
        // or with no publisher is stored locally for later delivery.
        synchronized (ownerConnection.getCSPSyncObject()) {
            revalidationActive = ownerConnection.isReconnectThreadActive();
            sendPendingThreadActive = ownerConnection.isSendPendingThreadActive();
            if ((revalidationActive || topicPublisher == null || sendPendingThreadActive) && !topicSession.getTransacted())
                try {
                    ownerConnection.storeMessageInLocalRepository(pelvibexMessage, topic.getTopicName());
                    storedLocally = true;
                } catch (JMSException exi) {
                    throw exi;
                }
        }

        // While reconnecting or sending pending messages, only transacted sessions send directly.
        // The caller is then throttled: 50 ms if the send-pending thread was active, otherwise
        // publishWaitTime, which defaults to 1000 ms.
        if (revalidationActive || sendPendingThreadActive) {
            if (topicSession.getTransacted())
                try {
                    publishID = producerFactory.sendData(pelvibexMessage, topic, this);
                } catch (PelvibexException ex) {
                    throw ex;
                }

            if (ownerConnection.isSendingPendingMessages())
                try {
                    if (sendPendingThreadActive)
                        Thread.sleep(50);
                    else
                        Thread.sleep(publishWaitTime);
                } catch (InterruptedException iex) {
                }
        } else if (!storedLocally) {
            try {
                publishID = producerFactory.sendData(pelvibexMessage, topic, this);
                if (publishID == -1)
                    publishUnlessDroppable(topic, pelvibexMessage);
            } catch (PelvibexException e) {
                // A size-limit error is passed through unchanged. Any other failure stores the
                // message locally for redelivery.
                if ("SIZE_LIMIT_EXCEEDED_ERROR".equalsIgnoreCase(e.getErrorCode()))
                    throw e;

                // Encryption and compression are reset first, so the stored copy is not marked as
                // already processed.
                if (pelvibexMessage.propertyExists("JMSX_IsMessageEncrypted"))
                    pelvibexMessage.resetEncryptionStatus();

                if (pelvibexMessage.isCompressionDone())
                    pelvibexMessage.resetCompressionStatus();

                // The redelivered flag is set only while the message is stored. It is cleared
                // afterwards, so the caller's message does not keep it.
                pelvibexMessage.setBooleanProperty("JMSX_CSP_REDELIVERED", true);
                // The factory's batched messages are stored before this message.
                producerFactory.storeBatchMessages();
                ((PelvibexTopicConnection) topicSession.getOwnerConnection()).storeMessageInLocalRepository(pelvibexMessage, topic.getTopicName());

                pelvibexMessage.setBooleanProperty("JMSX_CSP_REDELIVERED", false);
            }
        }
        return publishID;
    }

    private long publishWithRevalidation(final ICommonMessage pelvibexMessage, final Topic topic) throws JMSException {
        long publishID = -1;

        final PelvibexTopicConnection ownerConnection = (PelvibexTopicConnection) topicSession.getOwnerConnection();

        // If no reconnect is in progress, the message is sent directly. On a failure other than a
        // size-limit error, a reconnect is started and the policy applied. Under the blocking
        // policy it is then sent once more after the wait, unless the error already said a
        // reconnect was active.
        if (!ownerConnection.isReconnectThreadActive()) {
            try {
                publishID = producerFactory.sendData(pelvibexMessage, topic, this);
            } catch (PelvibexException ex) {
                if ("SIZE_LIMIT_EXCEEDED_ERROR".equalsIgnoreCase(ex.getErrorCode()))
                    throw ex;
                else {
                    ownerConnection.startReconnectThread();
                    handlePublishFailureOnAutoRevalidation(ex);
                    if (ownerConnection.isPublishBlockingEnabled())
                        if (!Util.errorCodeMatches("PUBLISH_FAILURE_RECONNECT_ACTIVE", ex))
                            publishID = producerFactory.sendData(pelvibexMessage, topic, this);
                }
            }
        } else {
            // A reconnect is already running, so the policy is applied straight away. Under the
            // blocking policy the send is attempted once after the wait returns.
            handlePublishFailureOnAutoRevalidation(null);
            if (ownerConnection.isPublishBlockingEnabled())
                publishID = producerFactory.sendData(pelvibexMessage, topic, this);
        }

        return publishID;
    }
}
