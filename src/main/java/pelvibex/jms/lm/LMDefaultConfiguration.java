package pelvibex.jms.lm;

/**
 * Fallback values that LMState returns when the matching key is absent from its properties.
 */
public interface LMDefaultConfiguration {


    /**
     * Tells the default Fragment size which will be used to send a large message.
     * This value can be changed by the application using large message by calling appropriate methods
     */
    public static final int FRAGMENT_SIZE = 1024;

    /**
     * Tells the maximum duration the large message server has to wait for a request from consumer
     * before the sender thread terminates
     */
    public static final long REQUEST_TIMEOUT_INTERVAL = 15000L;

    /**
     * Tells the maximum duration the large message server has to wait for a resume message from consumer
     * before the sender thread terminates
     */
    public static final long RESUME_TIMEOUT_INTERVAL = 15000L;

    /**
     * Tells the acknowledgement window size which will be used to send a large message.
     * This value can be changed by the application using large message by calling appropriate methods
     */
    public static final int ACK_FREQUENCY = 100; // meaning that an ack will be sent after every 100 messages.

    /**
     * Tells the maximum duration the large message server has to wait for a acknowledgement from the
     * consumer before the sender thread terminates
     */
    public static final long RESPONSE_INTERVAL = 15000L;

    /**
     * The location where resume files are created and stored for large message transfers.
     */
    public static final String RESUME_DIRECTORY = ".\\resumeDir";

}//end of interface
