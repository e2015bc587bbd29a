package pelvibex.jms.lm;

/**
 * Each condition is a pair of constants. The ERR_ constant is the code, and its value is the
 * constant name without the ERR_ prefix. The same name without the prefix holds the message text.
 * Most message texts end in a trailing space. LM_INITIALIZATION_ERROR ends with a period instead.
 * Keep both halves of a pair together when adding or renaming a condition.
 */
public interface PelvibexLMErrorCodes {

    /**
     * Source file specified in the message is not valid
     */
    public static final String ERR_LM_INVALID_SOURCE_FILE = "LM_INVALID_SOURCE_FILE";
    public static final String LM_INVALID_SOURCE_FILE = "Source file specified in the message is not valid ";

    /**
     * Large message transfer not allowed when CSP is enabled
     */
    public static final String ERR_LM_CSP_ENABLED = "LM_CSP_ENABLED";
    /**
     * Pairs with ILMConnection.isCSPEnabled.
     */
    public static final String LM_CSP_ENABLED = "Large message transfer not allowed when CSP is enabled ";

    /**
     * No request received from any consumer in the given time
     */
    public static final String ERR_LM_REQUEST_TIMEOUT = "LM_REQUEST_TIMEOUT";
    public static final String LM_REQUEST_TIMEOUT = "No request received from any consumer in the given time ";

    /**
     * Exception occured while decoding LMS properties
     */
    public static final String ERR_LM_DECODE_LMS_PROPERTIES_FAILURE = "LM_DECODE_LMS_PROPERTIES_FAILURE";
    public static final String LM_DECODE_LMS_PROPERTIES_FAILURE = "Exception occured while decoding LMS properties ";

    /**
     * Acknowledgement of the fragment not received by the sender
     */
    public static final String ERR_LM_ACK_NOT_RECEIVED = "LM_ACK_NOT_RECEIVED";
    public static final String LM_ACK_NOT_RECEIVED = "Acknowledgement of the fragment not received by the sender ";

    /**
     * Unable to send message fragment
     */
    public static final String ERR_LM_FRAGMENT_SEND_FAILURE = "LM_FRAGMENT_SEND_FAILURE";
    public static final String LM_FRAGMENT_SEND_FAILURE = "Unable to send message fragment ";

    /**
     * JMSException occured while processing the acknowledgement
     */
    public static final String ERR_LM_ACK_PROCESS_FAILURE = "LM_ACK_PROCESS_FAILURE";
    public static final String LM_ACK_PROCESS_FAILURE = "JMSException occured while processing the acknowledgement ";

    /**
     * Exception occured during message transfer on the send side
     */
    public static final String ERR_LM_MESSAGE_TRANSFER_ERROR = "LM_MESSAGE_TRANSFER_ERROR";
    public static final String LM_MESSAGE_TRANSFER_ERROR = "Exception occured during message transfer on the send side ";

    /**
     * Exception occured while initializing the message transfer
     */
    public static final String ERR_LM_INITIALIZATION_ERROR = "LM_INITIALIZATION_ERROR";
    /**
     * The only message text here without a trailing space.
     */
    public static final String LM_INITIALIZATION_ERROR = "Exception occured while initializing the message transfer.";

    /**
     * Exception occured while processing the request got from the receiver
     */
    public static final String ERR_LM_REQUEST_PROCESS_FAILURE = "LM_REQUEST_PROCESS_FAILURE";
    public static final String LM_REQUEST_PROCESS_FAILURE = "Exception occured while processing the request got from the receiver ";

    /**
     * Exception occured while sending the availability message to the receiver
     */
    public static final String ERR_LM_SEND_AVAILABILITY_FAILURE = "LM_SEND_AVAILABILITY_FAILURE";
    public static final String LM_SEND_AVAILABILITY_FAILURE = "Exception occured while sending the availability message to the receiver ";

    /**
     * Exception occured while reading data from source file
     */
    public static final String ERR_LM_READ_DATA_ERROR = "LM_READ_DATA_ERROR";
    public static final String LM_READ_DATA_ERROR = "Exception occured while reading data from source file ";

    /**
     * JMSException occured while receiving message fragments
     */
    public static final String ERR_LM_RECEIVE_FRAGMENT_ERROR = "LM_RECEIVE_FRAGMENT_ERROR";
    public static final String LM_RECEIVE_FRAGMENT_ERROR = "JMSException occured while receiving message fragments ";


    /**
     * Message fragment could not be received in the specified time
     */
    public static final String ERR_LM_RECEIVE_FRAGMENT_TIMEOUT = "LM_RECEIVE_FRAGMENT_TIMEOUT";
    public static final String LM_RECEIVE_FRAGMENT_TIMEOUT = "Message fragment could not be received in the specified time ";

    /**
     *  Exception occured while sending message fragment ack to the sender
     */
    public static final String ERR_LM_UNABLE_TO_SEND_FRAGMENT_ACK = "LM_UNABLE_TO_SEND_FRAGMENT_ACK";
    public static final String LM_UNABLE_TO_SEND_FRAGMENT_ACK = "Exception occured while sending message fragment ack to the sender ";

    /**
     *  Exception occured while resuming send
     */
    public static final String ERR_LM_UNABLE_TO_RESUME_SEND = "LM_UNABLE_TO_RESUME_SEND";
    public static final String LM_UNABLE_TO_RESUME_SEND = "Exception occured while resuming send ";

    /**
     *  Target file specified in the message is not valid
     */
    public static final String ERR_LM_INVALID_TARGET_FILE = "LM_INVALID_TARGET_FILE";
    public static final String LM_INVALID_TARGET_FILE = "Target file specified in the message is not valid ";

    /**
     *  Unable to save target file. Probably, there is not enough disk space available
     */
    public static final String ERR_LM_UNABLE_TO_SAVE_TARGET_FILE = "LM_UNABLE_TO_SAVE_TARGET_FILE";
    /**
     * The text names disk space only as a likely cause, not a checked one.
     */
    public static final String LM_UNABLE_TO_SAVE_TARGET_FILE = "Unable to save target file. Probably, there is not enough disk space available ";

    /**
     *   Exception occured while resuming receive
     */
    public static final String ERR_LM_UNABLE_TO_RESUME_RECEIVE = "LM_UNABLE_TO_RESUME_RECEIVE";
    public static final String LM_UNABLE_TO_RESUME_RECEIVE = "Exception occured while resuming receive ";

    /**
     *  Exception occured while writing data on the target file
     */
    public static final String ERR_LM_WRITE_DATA_ERROR = "LM_WRITE_DATA_ERROR";
    public static final String LM_WRITE_DATA_ERROR = "Exception occured while writing data on the target file ";

    /**
     *  saveTo invoked on a message which is not a large message
     */
    public static final String ERR_LM_UNABLE_TO_SAVETO_FILE = "LM_UNABLE_TO_SAVETO_FILE";
    /**
     * Pairs with ILargeMessage.saveTo.
     */
    public static final String LM_UNABLE_TO_SAVETO_FILE = "saveTo invoked on a message which is not a large message ";

    /**
     *  Call to cancel transfer is invoked on a message which is not yet sent.
     */
    public static final String ERR_LM_TRANSFER_NOT_STARTED = "LM_TRANSFER_NOT_STARTED";
    /**
     * Pairs with ILargeMessage.cancelTransfer and cancelAllTransfers.
     */
    public static final String LM_TRANSFER_NOT_STARTED = "Call to cancel transfer is invoked on a message which is not yet sent. ";

    /**
     *  Transfer forcefully cancelled by the user.
     */
    public static final String ERR_LM_TRANSFER_CANCELLED = "LM_TRANSFER_CANCELLED";
    /**
     * LMConstants has a matching TRANSFER_CANCELLED property name.
     */
    public static final String LM_TRANSFER_CANCELLED = "Transfer forcefully cancelled by the user. ";

    /**
     *  Transfer forcefully stopped by the user.
     */
    public static final String ERR_LM_TRANSFER_STOPPED = "LM_TRANSFER_STOPPED";
    /**
     * LMConstants has a matching TRANSFER_STOPPED property name.
     */
    public static final String LM_TRANSFER_STOPPED = "Transfer forcefully stopped by the user. ";

}//end of interface
