package pelvibex.jms.lm;

/**
 * These are property and queue names exchanged between sender and receiver. Both sides must use
 * identical strings. All use the JMSX_LM_ prefix except AVAILABILITY_QUEUE, which uses JMSX_LMS_.
 */
public interface LMConstants {

    /**
     * Name of the multicast temporary ack queue to which availability notifications for a large message
     * are sent
     */
    public static final String AVAILABILITY_QUEUE = "JMSX_LMS_QUEUE";

    /**
     * The prefix used to name the resume file on the send side
     */
    public static final String RESUME_FILE_PREFIX_PRODUCER = "JMSX_LM_producer_";

    /**
     * The prefix used to name the resume file on the receive side
     */
    public static final String RESUME_FILE_PREFIX_CONSUMER = "JMSX_LM_consumer_";

    /**
     * Property specified in a fragment sent which indicates whether the transfer is complete
     */
    public static final String END_OF_TRANSFER = "JMSX_LM_END_OF_TRANSFER";

    /**
     * Each large message sent is assigned a unique ID. All fragments associated
     * with the message are tagged using the message ID
     */
    public static final String MESSAGE_ID = "JMSX_LM_MESSAGE_ID";

    /**
     * The size of the entire large message. Used to communicate the information to the receivers
     */
    public static final String MESSAGE_SIZE = "JMSX_LM_MESSAGE_SIZE";

    /**
     * The message status. Used to indicate whether a certain large message is ready to be sent or not.
     */
    public static final String MESSAGE_STATUS = "JMSX_LM_MESSAGE_STATUS";

    /**
     * Queue to be used for sending consumer requests
     */
    public static final String REQUEST_QUEUE = "JMSX_LM_REQUEST_QUEUE";

    /**
     * Queue to be used for sending window acks
     */
    public static final String ACK_QUEUE = "JMSX_LM_ACK_QUEUE";

    /**
     * Queue to be used for sending message fragments
     */
    public static final String FRAGMENTS_QUEUE = "JMSX_LM_FRAGMENTS_QUEUE";

    /**
     * Used while creating a new resume file and also in resume messages to indicate the ID to
     * be sent next.
     */
    public static final String NEXT_FRAGMENT = "JMSX_LM_NEXT_FRAGMENT";

    /**
     * The number of bytes left to be sent the active requesting consumer. Used in request messages
     * sent by the receiver to compute its size.
     */
    public static final String BYTES_TO_SEND = "JMSX_LM_BYTES_TO_SEND";

    /**
     * The number of bytes already sent to the active requesting consumer. Used in resume messages
     * to initiate a resume send.
     */
    public static final String BYTES_SENT = "JMSX_LM_BYTES_SENT";

    /**
     * Used to communicate the target file name on the send side
     */
    public static final String TARGET_FILE = "JMSX_LM_TARGET_FILE";

    /**
     * Used to communicate the source file name
     */
    public static final String SOURCE_FILE = "JMSX_LM_SOURCE_FILE";

    /**
     * Used to indicate the number of consumers to which the large message is being sent
     */
    public static final String CONSUMERS_COUNT = "JMSX_LM_CONSUMERS_COUNT";

    /**
     * The property specified in an ack message sent from the receiver to the sender which indicates that
     * certain previous fragments have been lost.
     */
    public static final String FRAGMENT_LOST = "JMSX_LM_FRAGMENT_LOST";

    /**
     * The ConsumerID as assigned by the large message server
     */
    public static final String CONSUMER_ID = "JMSX_LM_CONSUMER_ID";

    /**
     * The delivery mode used on the receiver side
     */
    public static final String DELIVERY_MODE = "JMSX_LM_DELIVERY_MODE";

    public static final String TRANSFER_CANCELLED = "JMSX_LM_TRANSFER_CANCELLED";

    public static final String TRANSFER_STOPPED = "JMSX_LM_TRANSFER_STOPPED";

}//end of interface
