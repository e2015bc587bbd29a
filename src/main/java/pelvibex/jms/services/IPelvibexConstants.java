/*
 * Byte, int and String codes grouped by purpose: session states, destination kinds,
 * acknowledgement bits, handle and named-object types, property keys, system destination names,
 * status results, XA and compression flags. Numeric values repeat from one group to the next, so a
 * code only has meaning together with the field it is stored in. As compile-time constants, they
 * are inlined into each class that uses them, so changing a value means rebuilding those classes.
 */
package pelvibex.jms.services;

/**
 * This interface comprises of the various servers constants that are used.
 * These values are for interaction between client and JMS server components.
 *
 */
public interface IPelvibexConstants
{
    // Session States
    public static final byte SESSION_PAUSED                    = 0x01;
    /**
     * The four states take the values 0 to 3. A byte field left at its Java default of 0 equals
     * SESSION_ACTIVE.
     */
    public static final byte SESSION_ACTIVE                    = 0x00;
    public static final byte SESSION_SYNCUP                    = 0x02;
    public static final byte SESSION_TRANSITION                = 0x03;

    // object types
    public static final byte DESTINATION_OBJECT                = 0x01;
    public static final byte CONNECTIONFACTORY_OBJECT          = 0x00;

    /**
     * Lifetime values overlap other groups: 0x01 is also DESTINATION_OBJECT, and 0x02 is also
     * TOPIC_DESTINATION and PERMANENT_DESTINATION. Compare them only against a field known to hold
     * a lifetime.
     */
    public static final byte TEMPORARY_DESTINATION             = 0x01;

    public static final byte PERMANENT_DESTINATION             = 0x02;

    /**
     * The alien queue code is 0x0A rather than 0x04, so the three destination kinds do not form a
     * contiguous range.
     */
    public static final byte TOPIC_DESTINATION                 = 0x02;
    public static final byte QUEUE_DESTINATION                 = 0x03;
    public static final byte ALIEN_QUEUE_DESTINATION           = 0x0A;

    // bit values for  ack mode
    public static final byte TRANSACTED_SESSION_BIT            = 0x01;
    public static final byte AUTO_ACKNOWLEDGE_BIT              = 0x02;
    public static final byte CLIENT_ACKNOWLEDGE_BIT            = 0x04;
    public static final byte DUPS_OK_ACKNOWLEDGE_BIT           = 0x08;

    /**
     * Persistent is 0x02 and non-persistent is 0x01, so neither delivery mode equals the byte
     * default of 0.
     */
    public static final byte PERSISTENT_MESSAGE                = 0x02;
    public static final byte NONPERSISTENT_MESSAGE             = 0x01;

    /**
     * Three database choices numbered 0 to 2; the file-based store takes the zero value.
     */
    public static final byte FILE_BASED_DATABASE               = 0x00;
    public static final byte RDBMS_BASED_DATABASE              = 0x01;
    public static final byte DEFAULT_DATABASE_TYPE             = 0x02;

    // connection factory related
    public static final byte CONNECTIONFACTORY_QUEUE           = 0x00;
    public static final byte CONNECTIONFACTORY_TOPIC           = 0x01;

    // Kernel object states
    public static final byte DESTINATION_DELETED               = 0x1;
    public static final byte DESTINATION_ACTIVE                = 0x2;



    // Enumeration for user types
    public static final byte USER                              = 0x4;
    public static final byte ADMINISTRATOR                     = 0x5;
    public static final byte GROUP                                = 0x7;


// Security related names

    public static final String NAME_ADMINISTRATOR              = "admin";
    public static final String NAME_USER                       = "user";
    public static final String NAME_ANONYMOUS_USER             = "anonymous";
    public static final String PASSWD_ANONYMOUS_USER           = "anonymous";


    // Constants for default group name (All users are implicitly member of this group)
    public static final String PELVIBEX_GROUP_ALL               = "pelvibex_group_all";

    // Constants for default neighbour name for app routers
    public static final String PELVIBEX_NEIGHBOUR_ALL           = "pelvibex_neighbour_all";



    public static final String PELVIBEX_FIREWALL_TOPIC              = "JMSX_PELVIBEX_FIREWALL_TOPIC";


    public static final String MESSAGE_SNOOPER_TOPIC      = "SYSTEM_MESSAGESNOOPER_TOPIC";
    public static final String MESSAGE_SNOOPER_QUEUE 	    = "SYSTEM_MESSAGESNOOPER_QUEUE";

    /**
     * Zero means success, and the two failures have distinct negative values, so result < 0 covers
     * both general and security failure.
     */
    public static final int SUCCESS							 =  0;
    public static final int FAILURE                            = -1;
    public static final int DEFAULT_PORT 					= 1856;
    public static final int SECURITY_CALL_FAILURE              = -2;

    // neighbour user types
    public static final byte NEIGHBOUR                          = 0x6;
    public static final byte ASSOCIATIVE_NEIGHBOUR			= 0x8;

    /**
     * Most keys here equal their own field name. USE_NAGLES maps to "USE_NAGLES_ALGO", and STR_TCP
     * and STR_HTTP hold only the protocol words, so configuration text must match the string
     * values.
     */
    public static final String SERVER_NAME 		= "SERVER_NAME";
    public static final String USE_SSL 				= "USE_SSL";
    public static final String STR_TCP 			= "TCP";
    public static final String STR_HTTP 			= "HTTP";
    public static final String USE_NAGLES          = "USE_NAGLES_ALGO";
    public static final String USE_XML_CONTENT_BASED_ROUTING
    										= "USE_XML_CONTENT_BASED_ROUTING";
    public static final String ENABLE_LOG			= "ENABLE_LOG";
    public static final String IDLE_TIME			= "IDLE_TIME";
    public static final String SERVER_ADDRESS		= "SERVER_ADDRESS";


//---------------------------------------------------------------
// Kernel Handle Types
//---------------------------------------------------------------
    public static final int TOPIC_CONNECTION_HANDLE        = 0;
    public static final int QUEUE_CONNECTION_HANDLE        = 1;

    public static final int ADMIN_CONNECTION_HANDLE			= 2;

    public static final int TOPIC_SESSION_HANDLE				= 3;
    public static final int QUEUE_SESSION_HANDLE				= 4;

    public static final int TOPIC_CONSUMER_HANDLE			= 5;
    public static final int QUEUE_CONSUMER_HANDLE			= 6;
    public static final int ALIEN_QUEUE_CONSUMER_HANDLE = 7;
    public static final int TOPIC_PRODUCER_HANDLE			= 8;
    public static final int QUEUE_PRODUCER_HANDLE			= 9;

    public static final int QUEUE_BROWSER_HANDLE      		= 10;
    public static final int TOPIC_BROWSER_HANDLE      		= 11;
    public static final int XA_RESOURCE_HANDLE        		= 12;

    public static final int LOG_HANDLER_HANDLE				= 13;

    /**
     * Equals the highest handle type plus one (13 + 1 = 14). A new handle type needs this raised
     * to stay in range.
     */
    public static final int TOTAL_KERNEL_OBJECT_TYPES 		= 14;

// named object types
    public static final byte NAMED_TOPIC                      = 100;
    public static final byte NAMED_QUEUE                      = 101;
    public static final byte NAMED_TOPIC_CONNECTION_FACTORY   = 102;
    public static final byte NAMED_QUEUE_CONNECTION_FACTORY   = 103;
    public static final byte NAMED_ADMIN_CONNECTION_FACTORY   = 104;

    public static final byte NAMED_USER                       = 105;
    public static final byte NAMED_GROUP                      = 106;
    public static final byte NAMED_NEIGHBOUR                  = 107;


    public static final byte NAMED_COMMON_CONNECTION_FACTORY  = 108;

    public static final byte NAMED_XA_QUEUE_CONNECTION_FACTORY = 109;
    public static final byte NAMED_XA_TOPIC_CONNECTION_FACTORY = 110;
    public static final byte NAMED_XA_COMMON_CONNECTION_FACTORY = 111;

    /**
     * 11 is NAMED_XA_COMMON_CONNECTION_FACTORY minus NAMED_TOPIC (111 - 100), the largest offset
     * of a named type from 100.
     */
    public static final int MAX_KERNEL_NAMED_OBJECT_TYPE      = 11;


    // SEND CALL/REPLY CALL STATUS

    public static final byte SEND_CALL_WAITING				= 0;
    public static final byte SEND_CALL_COMPLETE			= 1;

    // Tag timeout related properties
    public static final String CLOCK_TICK_TIME = "CLOCK_TICK_TIME";

    public static final String PING_TIMEOUT = "PING_TIMEOUT";
    public static final String PING_TIMEOUT_INTERVAL = "PING_TIMEOUT_INTERVAL";
    /**
     * Reply kinds take 1 to 4; none uses 0, so a zero byte matches no reply kind.
     */
    public static final byte REPLY_TO_CALL = 0x1;
    public static final byte REPLY_MESSAGE = 0x2;
    public static final byte REPLY_EXCEPTION = 0x3;
    public static final byte PING_REPLY_CODE = 0x4;

   //properties for deadmessage Q
	public static final String ENABLE_DEADMESSAGEQ = "ENABLE_DEADMESSAGEQ";
	public static final String PELVIBEX_DEAD_MESSAGEQ = "SYSTEM_DEADMESSAGES_QUEUE";
    public static final String DMQ_EXPIRATION_TIME = "DMQ_EXPIRATION_TIME";
    public static final String EXPIRED_MESSAGE_CLEANUP_INTERVAL = "EXPIRED_MESSAGE_CLEANUP_INTERVAL";
    public static final String ENABLE_EXPIRED_MESSAGE_CLEANUP = "ENABLE_EXPIRED_MESSAGE_CLEANUP";
    public static final String CLEANUP_DMQ_AT_SERVER_STARTUP = "CLEANUP_DMQ_AT_SERVER_STARTUP";

    public static final String DISABLE_NOTIFICATION_OF_DEAD_MESSAGES =
                                                 "DISABLE_NOTIFICATION_OF_DEAD_MESSAGES";

    public static final String MAX_QUEUE_SIZE = "MAX_QUEUE_SIZE";
    public static final String QUEUE_NOTIFY_FACTOR = "QUEUE_NOTIFY_FACTOR";
    public static final String PELVIBEX_ADMIN_TOPIC = "ADMINISTRATOR_TOPIC";

    //prefix for temporary destinations
    public static final String TEMPORARY_TOPIC_NAME_PREFIX = "JMSX_TEMP_TOPIC_";
    public static final String TEMPORARY_QUEUE_NAME_PREFIX = "JMSX_TEMP_QUEUE_";

    public static final boolean PELVIBEX_XCR = false;

    //property for monitoring timeout
    public static final int MIN_MONITORING_TIMEOUT=10000;

    //XA Transaction flags
    public static final byte START = 2;
    public static final byte END = 3;
    public static final byte SUSPEND = 4;
    public static final byte PREPARED = 5;
    public static final byte ROLLBACK = 6;

	//message compression property
	static public final int BEST_COMPRESSION = 9;
	static public final int BEST_SPEED = 1;
	static public final int DEFAULT_COMPRESSION = -1;
	static public final int NO_COMPRESSION = 0;
	static public final int DEFAULT_STRATEGY = 0;
	static public final int FILTERED = 1;
	static public final int HUFFMAN_ONLY = 2;

    //Default encryption algorithm
    public static final String DEFAULT_ENCRYPTION_ALGO = "AES";
    public static final String DEFAULT_ENCRYPTION_KEY = "<DEFAULT_ENCRYPTION_KEY>";

    public static final String PELVIBEX_MQ_DOMAIN = "pelvibex.jms";
}
