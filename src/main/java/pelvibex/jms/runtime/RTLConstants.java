package pelvibex.jms.runtime;

/**************************************************************
 ************************API FOR  JMS RTL*********************
 **************************************************************/
public class RTLConstants {

    /**
     * The byte defaults below work out as follows: upper transition 512 × 1024 = 524288, lower 16
     * × 1024 = 16384, max transaction buffer 1048576, connection buffer 65536, compression trigger
     * 50 × 1024 × 1024 = 52428800. The lower level must stay under the upper one to leave a
     * switching band.
     */
    public static final int DEFAULT_HTTP_POLLING_INTERVAL = 10000;

    //The default value (in bytes) of the upper level on which switching from nonxa to xa
    //begins(if enabled).XA switching will begin once this threshold is reached. XA Switching will
    //continue until DEFAULT_LOWER_TRANSITION_LEVEL is reached on rollback/need for a new transaction instanceof
    public static final int DEFAULT_UPPER_TRANSITION_LEVEL = 512 * 1024;

    //The default value of the lower  level on which switching from  xa to nonxa
    //begins(if enabled).Switching will
    //continue until DEFAULT_UPPER_TRANSITION_LEVEL is reached on/need for a new transaction instanceof
    public static final int DEFAULT_LOWER_TRANSITION_LEVEL = 16 * 1024;

    //The default value of the maximum  transaction buffer size  in bytes beyond which transaction will be rolledback
    //forcefully
    public static final int DEFAULT_MAX_TRANSACTION_BUFFER_SIZE = 1024 * 1024;

    //The default value of the session stop timeout
    public static final long DEFAULT_SESSION_STOP_TIMEOUT = 30000;

    //The default value of the connection buffer size
    public static final int DEFAULT_CONNECTION_BUFFER_SIZE = 64 * 1024;

    //The default value of the window size of DUPS_OK acknowledgements
    public static final int DEFAULT_DUPS_OK_BATCH_SIZE = 20;

    //The max tries upto which a failed message will be redelivered by triggering a
    //ListenerException
    public static final int MAX_TRIES_ON_LISTENER_EXCEPTION = 2;

    //If the NetActivity exceeds this size of bytes, it will be compressed
    public static final int DEFAULT_COMPRESSION_TRIGGER_SIZE = 50 * 1024 * 1024;

    /**
     * Property key for tracing callback exceptions. Its default is on the next line.
     */
    public static final String TRACE_CALLBACK_EXP = "TraceCallBackException";
    /**
     * The default is the string "true", so it must be parsed before use as a boolean.
     */
    public static final String TRACE_CALLBACK_EXP_DEFAULT = "true";

    //Exception handling of consumer exceptions

    //throws the consumer exception
    public static int THROWEXCEPTION = 0;

    //Ignores the exception , but logs all the exception
    public static int IGNORE = 1;

    //Blocks for recovery from the exectipon
    public static int BLOCK = 2;

}
