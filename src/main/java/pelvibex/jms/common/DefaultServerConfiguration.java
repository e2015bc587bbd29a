/*
 * Keeps a fixed catalogue of server configuration keys, and for each key a value kind (STRING,
 * NUMERIC or BOOLEAN) and a text default. intialize fills two static Hashtables from the key and
 * default fields, the default table first and the kind table second. Both tables stay null until
 * that call, so getType, getDefaultValue and cleanup throw NullPointerException if they run
 * earlier. Callers look a key up with getType or getDefaultValue, and can test a candidate text
 * value against its kind with checkType, which passes numeric text that is not a plain long to
 * Util.evaluateExpression. cleanup empties both tables in place, so every key reads as unknown
 * until intialize builds fresh ones.
 */
package pelvibex.jms.common;

import pelvibex.jms.util.Util;

import java.util.Hashtable;

/**
 * Every member is static, so the two tables and every key, default and type field are shared by
 * all code that uses this class; nothing is kept per instance. Key and default strings are
 * ordinary fields that the init methods read at the moment they run, so the values these fields
 * hold when intialize is called decide what the tables contain.
 */
public class DefaultServerConfiguration {

    /**
     * getType returns this value when a key has no entry, including every key after cleanup.
     * checkType gives ERROR no branch of its own: it falls through both tests and returns true, so
     * a value for an unregistered key passes unless the caller first checks that getType did not
     * return ERROR.
     */
    public static final byte ERROR = 0;
    /**
     * checkType accepts any text for this kind, including an empty or whitespace-only string. A
     * null value does not return false: it throws NullPointerException from trim.
     */
    public static final byte STRING = 1;
    public static final byte NUMERIC = 2; // can be expressions also
    /**
     * For this kind checkType accepts only the two words true and false, ignoring case and
     * surrounding whitespace: "True" and " FALSE " pass, while "yes", "1" and an empty string
     * return false.
     */
    public static final byte BOOLEAN = 3;

    //new key for se-re socket
    public static final String USE_SINGLE_SOCKET_FOR_SEND_RECEIVE = "USE_SINGLE_SOCKET_FOR_SEND_RECEIVE";
    /**
     * Both tables are keyed by each constant's String value, not by its field name. Lookups use
     * String.equals, so a match must be exact and case-sensitive. In this group the text equals
     * the field name, but several keys further down differ from their field names, for example by
     * dots in place of underscores.
     */
    public static final String LICENSE_KEY_PATH = "LICENSE_KEY_PATH";
    public static final String ENABLE_SSL = "ENABLE_SSL";
    public static final String CONFIG_FILES_PATH = "CONFIG_FILES_PATH";
    public static final String PING_TIMEOUT_INTERVAL = "PING_TIMEOUT_INTERVAL";

    /**
     * The defaults registered for this block are fully qualified class names, each paired with a
     * STRING type. checkType therefore accepts any text for them and does not confirm that a named
     * class exists or can be loaded.
     */
    public static final String LOG_MANAGER = "LOG_MANAGER";
    public static final String REALM_MANAGER = "REALM_MANAGER";
    public static final String TRACE_MANAGER = "TRACE_MANAGER";
    public static final String TRACE_CLASS = "TRACE_CLASS";
    public static final String CACHE_MANAGER = "CACHE_MANAGER";
    public static final String NAMING_MANAGER = "NAMING_MANAGER";
    public static final String FALLBACK_NAMING_MANAGER = "FALLBACK_NAMING_MANAGER";
    public static final String NAMING_MANAGER_OBJECT_TTL = "NAMING_MANAGER_OBJECT_TTL";
    public static final String MEMORY_MANAGER = "MEMORY_MANAGER";
    public static final String JOB_MANAGER = "JOB_MANAGER";
    public static final String THREAD_MANAGER = "THREAD_MANAGER";
    public static final String SYSTEM_EVENT_MANAGER = "SYSTEM_EVENT_MANAGER";
    public static final String LICENSE_MANAGER = "LICENSE_MANAGER";
    public static final String ADMIN_SERVICE_MANAGER = "ADMIN_SERVICE_MANAGER";
    public static final String NAMING_SERVICE_MANAGER = "NAMING_SERVICE_MANAGER";
    public static final String PUBSUB_SERVICE_MANAGER = "PUBSUB_SERVICE_MANAGER";
    /**
     * Registered with a STRING type although its default is the word TRUE, so checkType accepts
     * any text for this key, not only true or false.
     */
    public static final String ROLL_BACK_MSG_IMMEDIATELY = "ROLL_BACK_MSG_IMMEDIATELY";
    /**
     * PTP_IMPL and XA_PTP_IMPL default to package names. The PTP_SERVICE_MANAGER and
     * XA_PTP_SERVICE_MANAGER defaults are those same package texts with a class name appended,
     * fixed once when the class loads.
     */
    public static final String PTP_IMPL = "PTP_IMPL";
    public static final String XA_PTP_IMPL = "XA_PTP_IMPL";
    public static final String PTP_SERVICE_MANAGER = "PTP_SERVICE_MANAGER";
    public static final String XA_PTP_SERVICE_MANAGER = "XA_PTP_SERVICE_MANAGER";
    public static final String PING_SERVICE_MANAGER = "PING_SERVICE_MANAGER";
    public static final String DISPATCHER_MANAGER = "DISPATCHER_MANAGER";
    public static final String SNOOPER_MANAGER = "SNOOPER_MANAGER";

    /**
     * Holds the same text as NM_LDAP_INITIAL_CONTEXT_FACTORY, so the two fields name a single
     * entry in each table. Whichever put runs later in an init method decides what that shared
     * entry holds.
     */
    public static final String INITIAL_CONTEXT_FACTORY = "NM.LDAP.INITIAL_CONTEXT_FACTORY";
    /**
     * Shares its text with NM_LDAP_PROVIDER_URL in the same way, so both fields read and write one
     * entry in each table.
     */
    public static final String PROVIDER_URL = "NM.LDAP.PROVIDER_URL";

    public static final String INCLUDE_MESSAGEID = "INCLUDE_MESSAGEID";
    public static final String ALLOW_DURABLE_CONNECTIONS = "ALLOW_DURABLE_CONNECTIONS";
    public static final String ENABLE_AUTO_REVALIDATION = "ENABLE_AUTO_REVALIDATION";
    public static final String FORCEFULLY_KILL_DSUBSCRIBER = "FORCEFULLY_KILL_DSUBSCRIBER";

    /**
     * From ENABLE_EVENTS through HA_PORT_GATEWAY_MACHINE, the defaults come from private final
     * String fields in the defaults section rather than from the non-final ones used elsewhere.
     * initDefaultConfigValues names each of those fields explicitly for its key.
     */
    public static final String ENABLE_EVENTS = "ENABLE_EVENTS";
    public static final String USE_PELVIBEX_XA = "USE_PELVIBEX_XA";
    public static final String EXCLUSIVE_LOCK_ACQUIRE_TIMEOUT = "EXCLUSIVE_LOCK_ACQUIRE_TIMEOUT";
    public static final String EXCLUSIVE_LOCK_TIMEOUT_CHECK_INTERVAL = "EXCLUSIVE_LOCK_TIMEOUT_CHECK_INTERVAL";
    public static final String ENABLE_PERFORMANCE_TUNING_MODE = "ENABLE_PERFORMANCE_TUNING_MODE";

    /**
     * Keys for a relational store and its JDBC pool. Their texts mix naming styles, for example
     * MaxJDBCConnections and JDBCLogin. Because lookups are case-sensitive, a setting spelled
     * MAXJDBCCONNECTIONS does not match, and getType returns ERROR for it.
     */
    public static final String ENABLE_RDBMS_DB = "ENABLE_RDBMS_DB";
    public static final String MAX_CACHED_PS = "MAX_CACHED_PS";
    public static final String MaxJDBCConnections = "MaxJDBCConnections";
    public static final String DefaultJDBCConnections = "DefaultJDBCConnections";
    public static final String JDBCLogin = "JDBCLogin";
    public static final String JDBCPassword = "JDBCPassword";
    public static final String JDBCDriver = "JDBCDriver";
    public static final String JDBCConnectionURL = "JDBCConnectionURL";
    public static final String JDBCProperties = "JDBCProperties";

    /**
     * ENABLE_HA has no prefix, while the other HA keys carry "HA." in their text. The dot is part
     * of the key, so a lookup of "HA_IS_PRIMARY" with an underscore finds nothing and getType
     * returns ERROR.
     */
    public static final String ENABLE_HA = "ENABLE_HA";
    public static final String HA_IS_PRIMARY = "HA.IS_PRIMARY";
    public static final String HA_PING_PORT = "HA.PING_PORT";
    public static final String HA_BACKUP_IP_ADDRESS = "HA.BACKUP_IP_ADDRESS";
    public static final String HA_BACKUP_SERVER_PORT = "HA.BACKUP_SERVER_PORT";
    public static final String HA_BACKUP_PING_PORT = "HA.BACKUP_PING_PORT";
    public static final String HA_PING_INTERVAL = "HA.PING_INTERVAL";
    public static final String HA_IP_GATEWAY_MACHINE = "HA.IP_GATEWAY_MACHINE";
    public static final String HA_PORT_GATEWAY_MACHINE = "HA.PORT_GATEWAY_MACHINE";

    public static final String SOCKET_CREATION_TIMEOUT_INTERVAL = "SOCKET_CREATION_TIMEOUT_INTERVAL";
    public static final String JDBC_CONNECTION_TIMEOUT_INTERVAL = "JDBC_CONNECTION_TIMEOUT_INTERVAL";
    /**
     * The dot after LOG_MANAGER is part of this key's text, so a lookup must use
     * LOG_MANAGER.INCLUDE_TIME_STAMP, not the field name. It is registered as BOOLEAN with a
     * default of true.
     */
    public static final String LOG_MANAGER_INCLUDE_TIME_STAMP = "LOG_MANAGER.INCLUDE_TIME_STAMP";
    public static final String DB_TABLE_NAME_PREFIX = "DB_TABLE_NAME_PREFIX";

    /**
     * These keys get NUMERIC or BOOLEAN types and literal defaults from private fields near the
     * end of the defaults section: a session stop timeout of 10000, true for the three BOOLEAN
     * switches, and a buffer size of 65536.
     */
    public static final String SESSION_STOP_TIMEOUT = "SESSION_STOP_TIMEOUT";
    public static final String USE_CONNECTION_LEVEL_BUFFERING = "USE_CONNECTION_LEVEL_BUFFERING";
    public static final String SERIALIZE_WHILE_PUBLISHING = "SERIALIZE_WHILE_PUBLISHING";
    public static final String CONNECTION_BUFFER_SIZE = "CONNECTION_BUFFER_SIZE";
    public static final String USE_OPTIMIZED_TCP_RECEIVE = "USE_OPTIMIZED_TCP_RECEIVE";
    /**
     * ENABLE_LRU_FOR_CACHE_TABLE, CACHE_TABLE_WAIT_INTERVAL_ON_GC and
     * ENABLE_ACL_BASED_DESTINATION_SECURITY take their defaults from the public *_DEF fields
     * declared further down, not from private fields. Code in any package can therefore change
     * those defaults before intialize runs.
     */
    public static final String ENABLE_LRU_FOR_CACHE_TABLE = "ENABLE_LRU_FOR_CACHE_TABLE";
    public static final String CACHE_TABLE_WAIT_INTERVAL_ON_GC = "CACHE_TABLE_WAIT_INTERVAL_ON_GC";
    public static final String ENABLE_ACL_BASED_DESTINATION_SECURITY = "ENABLE_ACL_BASED_DESTINATION_SECURITY";

    /**
     * SERVER_ID and the eight QGMS and TGMS keys below it are all registered as STRING.
     * SERVER_ID's default comes from the public SERVER_ID_DEF field, and the REMOTE_ and RP_ keys
     * default to class names.
     */
    public static final String SERVER_ID = "SERVER_ID";
    public static final String REMOTE_QGMS_MANAGER = "REMOTE_QGMS_MANAGER";
    public static final String RP_QGMS_MANAGER = "RP_QGMS_MANAGER";
    public static final String ZIP_NAME_QGMS_DB = "ZIP_NAME_QGMS_DB";
    public static final String UNZIP_DIR_NAME_QGMS_DB = "UNZIP_DIR_NAME_QGMS_DB";
    public static final String REMOTE_TGMS_MANAGER = "REMOTE_TGMS_MANAGER";
    public static final String RP_TGMS_MANAGER = "RP_TGMS_MANAGER";
    public static final String ZIP_NAME_TGMS_DB = "ZIP_NAME_TGMS_DB";
    public static final String UNZIP_DIR_NAME_TGMS_DB = "UNZIP_DIR_NAME_TGMS_DB";

    /**
     * The defaults for these three keys come from the matching *_DEF fields.
     * SYSTEM_ENCODING_FORMAT is typed STRING, and the other two are BOOLEAN.
     */
    public static final String SYSTEM_ENCODING_FORMAT = "SYSTEM_ENCODING_FORMAT";
    public static final String LARGE_UTF_IN_MSG_SUPPORTED = "LARGE_UTF_IN_MSG_SUPPORTED";
    public static final String DISABLE_SOCKET_READER_CACHE = "DISABLE_SOCKET_READER_CACHE";

    public static final String LAZY_THREAD_CREATION = "LAZY_THREAD_CREATION";

    /**
     * From here on, the public keys are not final. Any class may reassign one, and the init
     * methods read the field only when they run. A reassignment before intialize changes the key
     * text in both tables. One made afterwards leaves the tables keyed by the old text, so a
     * lookup through the field then misses and getType returns ERROR.
     */
    public static String ENABLE_EXPIRED_MESSAGE_CLEANUP = "ENABLE_EXPIRED_MESSAGE_CLEANUP";
    public static String EXPIRED_MESSAGE_CLEANUP_INTERVAL = "EXPIRED_MESSAGE_CLEANUP_INTERVAL";
    public static String CLOCK_TICK_FOR_MONITORING = "CLOCK_TICK_FOR_MONITORING";
    public static String CONNECTION_CREATION_REQUEST_TIMOUT = "CONNECTION_CREATION_REQUEST_TIMOUT";
    public static String JUMP_DELETED_FILES = "JUMP_DELETED_FILES";
    public static String DO_HANDSHAKE_IN_WORKER_THREAD = "DO_HANDSHAKE_IN_WORKER_THREAD";
    public static String LOG_MANAGER_INCLUDE_IP_ADDRESS = "LOG_MANAGER.INCLUDE_IP_ADDRESS";
    /**
     * LOG_MANAGER.NO_OF_FILES and LOG_MANAGER.NO_OF_LINES_PER_FILE are NUMERIC, with defaults 4
     * and 1000. checkType trims before parsing, so " 8 " passes, while "eight" passes only if
     * Util.evaluateExpression accepts it.
     */
    public static String LOG_MANAGER_NO_OF_FILES = "LOG_MANAGER.NO_OF_FILES";
    public static String LOG_MANAGER_NO_OF_LINES_PER_FILE = "LOG_MANAGER.NO_OF_LINES_PER_FILE";
    public static String LOG_MANAGER_FILE_PREFIX = "LOG_MANAGER.FILE_PREFIX";
    public static String LOG_PATH = "LOG.PATH";
    public static String SERVER_ADDRESS = "SERVER_ADDRESS";
    public static String ENABLE_LOG = "ENABLE_LOG";
    /**
     * This key's whole text is PATH. Lookups compare the entire string, so it never matches
     * QGMS.PATH, TGMS.PATH or LOG.PATH; each of those is a separate entry with its own default.
     */
    public static String PATH = "PATH";
    public static String USE_NAGLES_ALGO = "USE_NAGLES_ALGO";
    public static String ENSURE_UNIQUENESS_OF_CLIENT_ID = "ENSURE_UNIQUENESS_OF_CLIENT_ID";
    public static String ALLOW_ONTHEFLY_CREATION_OF_DESTINATIONS = "ALLOW_ONTHEFLY_CREATION_OF_DESTINATIONS";
    /**
     * QGMS_MANAGER, QGMS_MANAGER_NP and TGMS_MANAGER are STRING keys whose registered default is
     * empty text. getDefaultValue returns that empty String, not null.
     */
    public static String QGMS_MANAGER = "QGMS_MANAGER";
    public static String QGMS_MANAGER_NP = "QGMS_MANAGER_NP";
    public static String TGMS_MANAGER = "TGMS_MANAGER";
    /**
     * The NM.LDAP.* keys share one dotted prefix. Two of them reuse text already held by
     * INITIAL_CONTEXT_FACTORY and PROVIDER_URL, so they name the same table entries as those
     * fields.
     */
    public static String NM_LDAP_SECURITY_PRINCIPAL = "NM.LDAP.SECURITY_PRINCIPAL";
    public static String NM_LDAP_SECURITY_CREDENTIALS = "NM.LDAP.SECURITY_CREDENTIALS";
    public static String NM_LDAP_INITIAL_CONTEXT_FACTORY = "NM.LDAP.INITIAL_CONTEXT_FACTORY";
    public static String NM_LDAP_PROVIDER_URL = "NM.LDAP.PROVIDER_URL";
    public static String NM_LDAP_BASEDN_FOR_SEARCH = "NM.LDAP.BASEDN_FOR_SEARCH";
    /**
     * Six *.BASEDN keys, all STRING with empty defaults. The leading segment (TOPICS, QUEUES,
     * TOPICCF and so on) is part of each key, so each has its own entry.
     */
    public static String TOPICS_BASEDN = "TOPICS.BASEDN";
    public static String QUEUES_BASEDN = "QUEUES.BASEDN";
    public static String TOPICCF_BASEDN = "TOPICCF.BASEDN";
    public static String QUEUECF_BASEDN = "QUEUECF.BASEDN";
    public static String ADMINCF_BASEDN = "ADMINCF.BASEDN";
    public static String UNIFIEDCF_BASEDN = "UNIFIEDCF.BASEDN";
    /**
     * NM.RDBMS.INITIALIZE is a BOOLEAN key with a default of true. The RDBMS_NM_* keys and
     * NM_SQL_STATEMENTS_FILE after it are STRING keys with empty defaults.
     */
    public static String NM_RDBMS_INITIALIZE = "NM.RDBMS.INITIALIZE";
    public static String RDBMS_NM_DRIVER = "RDBMS_NM_DRIVER";
    public static String RDBMS_NM_DBURL = "RDBMS_NM_DBURL";
    public static String RDBMS_NM_DB_USER = "RDBMS_NM_DB_USER";
    public static String RDBMS_NM_DB_PASSWORD = "RDBMS_NM_DB_PASSWORD";
    public static String NM_SQL_STATEMENTS_FILE = "NM_SQL_STATEMENTS_FILE";
    public static String SNOOPER_ENABLED = "SNOOPER_ENABLED";
    public static String SNOOPER_CONFIG_FILE = "SNOOPER_CONFIG_FILE";
    /**
     * The text is mixed case and contains a dot. Hashtable lookups use String.equals, so
     * "EXCONNECTIONMANAGER.MAX_SOCKET_CONNECTIONS" would not match and getType would return ERROR.
     * The key is NUMERIC with an empty default.
     */
    public static String ExConnectionManager_MAX_SOCKET_CONNECTIONS = "ExConnectionManager.MAX_SOCKET_CONNECTIONS";
    /**
     * The OBJECT_MANAGER.* keys: the hash-code reuse flag is BOOLEAN with a default of true, and
     * the validation-attempts count is NUMERIC with an empty default.
     */
    public static String OBJECT_MANAGER_HASHCODE_REUSE_ALGO_USED = "OBJECT_MANAGER.HASHCODE_REUSE_ALGO_USED";
    public static String OBJECT_MANAGER_MAX_HASHCODE_VALIDATION_ATTEMPTS = "OBJECT_MANAGER.MAX_HASHCODE_VALIDATION_ATTEMPTS";
    /**
     * The key text is exactly ExternalServiceManager, the same as the field name, with no
     * upper-case conversion. It is registered as STRING with an empty default.
     */
    public static String ExternalServiceManager = "ExternalServiceManager";

    public static String TRACE_CONFIG_FILE = "TRACE_CONFIG_FILE";
    public static String SERVER_NAME = "SERVER_NAME";
    public static String DecoderClassName = "DecoderClassName";
    /**
     * Registered as BOOLEAN with an empty default. checkType returns false for that default,
     * because the trimmed text matches neither true nor false.
     */
    public static String RECHECK_STATE_DIFFERENCE = "RECHECK_STATE_DIFFERENCE";
    /**
     * MEMORY_CONSUMPTION_PERCENTAGE_THRESHOLD and MAX_MEMORY_ALLOWED are NUMERIC with empty
     * defaults. checkType checks only the form of a value, so it does not keep the percentage
     * within 0 to 100.
     */
    public static String MEMORY_CONSUMPTION_PERCENTAGE_THRESHOLD = "MEMORY_CONSUMPTION_PERCENTAGE_THRESHOLD";
    public static String MAX_MEMORY_ALLOWED = "MAX_MEMORY_ALLOWED";
    public static String SESSION_STATE_DEBUG = "SESSION_STATE_DEBUG";
    public static String MAX_TRANSACTION_BUFFER_SIZE = "MAX_TRANSACTION_BUFFER_SIZE";

    /**
     * UPPER_TRANSITION_LEVEL and LOWER_TRANSITION_LEVEL are NUMERIC, with defaults 524288 and
     * 16384. checkType tests each value alone, so nothing in this class keeps the lower level
     * below the upper one.
     */
    public static String UPPER_TRANSITION_LEVEL = "UPPER_TRANSITION_LEVEL";
    public static String LOWER_TRANSITION_LEVEL = "LOWER_TRANSITION_LEVEL";
    /**
     * HTTP_POLLING_INTERVAL, TCP_POLLING_INTERVAL and the PTP_PREFETCH_* keys are NUMERIC, and
     * USE_BLOCKING_RECEIVE is BOOLEAN. TCP_POLLING_INTERVAL defaults to 0, which Long.parseLong
     * accepts, so that default passes checkType directly.
     */
    public static String HTTP_POLLING_INTERVAL = "HTTP_POLLING_INTERVAL";
    public static String USE_BLOCKING_RECEIVE = "USE_BLOCKING_RECEIVE";
    public static String TCP_POLLING_INTERVAL = "TCP_POLLING_INTERVAL";
    public static String PTP_PREFETCH_COUNT = "PTP_PREFETCH_COUNT";
    public static String PTP_PREFETCH_THRESHOLD = "PTP_PREFETCH_THRESHOLD";
    public static String UNACK_QUEUE_SIZE = "UNACK_QUEUE_SIZE";
    /**
     * These two keys' texts carry the HA. prefix. HA.GATEWAY_LISTENER_NOT_UP_ERROR_MESG is STRING,
     * and its default is the phrase Connection refused, so checkType accepts any text for it.
     */
    public static String HA_SOCKET_TIMEOUT = "HA.SOCKET_TIMEOUT";
    public static String HA_GATEWAY_LISTENER_NOT_UP_ERROR_MESG = "HA.GATEWAY_LISTENER_NOT_UP_ERROR_MESG";
    public static String PTP_PREFETCH_SIZE = "PTP_PREFETCH_SIZE";
    /**
     * SENDER_BLOCKING_INTERVAL is NUMERIC with a default of 10. It is registered in
     * initConfigTypes next to SERIALIZE and buffering keys rather than next to the other PTP keys,
     * but the order of puts does not matter for distinct texts.
     */
    public static String SENDER_BLOCKING_INTERVAL = "SENDER_BLOCKING_INTERVAL";
    public static String USE_PELVIBEX_CBR = "USE_PELVIBEX_CBR";
    /**
     * This is a default value, not a key. initDefaultConfigValues stores it under USE_PELVIBEX_CBR.
     */
    public static String USE_PELVIBEX_CBR_DEF = "false";

    /**
     * VALIDATE_VALUES is BOOLEAN with a default of false. No method in this class reads it;
     * checkType applies its test whatever this key holds.
     */
    public static String VALIDATE_VALUES = "VALIDATE_VALUES";
    /**
     * The public, non-final default for DB_TABLE_NAME_PREFIX, stored as given with its leading and
     * trailing underscores. getDefaultValue returns whatever this field held when intialize last
     * ran.
     */
    public static String DB_TABLE_NAME_PREFIX_DEF = "_JMSX_FMQ_";
    public static String DUPS_OK_BATCH_SIZE = "DUPS_OK_BATCH_SIZE";
    public static String PUBSUB_MAX_TRIES_ON_LISTENER_EXCEPTION = "PUBSUB_MAX_TRIES_ON_LISTENER_EXCEPTION";
    public static String PTP_MAX_TRIES_ON_LISTENER_EXCEPTION = "PTP_MAX_TRIES_ON_LISTENER_EXCEPTION";
    /**
     * COMPRESSION_TRIGGER_SIZE is NUMERIC with a default of 2048000. checkType validates only the
     * form of the text, not a range, so "0" or "-5" also pass through Long.parseLong.
     */
    public static String COMPRESSION_TRIGGER_SIZE = "COMPRESSION_TRIGGER_SIZE";
    /**
     * STATE_TRANSITION_ON_RECEIVE_SOCKET is BOOLEAN with a default of true.
     */
    public static String STATE_TRANSITION_ON_RECEIVE_SOCKET = "STATE_TRANSITION_ON_RECEIVE_SOCKET";

    /**
     * These *_DEF fields mix lower-case false with upper-case FALSE. checkType compares with
     * equalsIgnoreCase, so both forms pass as BOOLEAN.
     */
    public static String ENABLE_LRU_FOR_CACHE_TABLE_DEF = "false";
    /**
     * Stored as the CACHE_TABLE_WAIT_INTERVAL_ON_GC default, which is typed NUMERIC. As text it
     * passes checkType through Long.parseLong without reaching the expression evaluator.
     */
    public static String CACHE_TABLE_WAIT_INTERVAL_ON_GC_DEF = "10";
    public static String ENABLE_ACL_BASED_DESTINATION_SECURITY_DEF = "FALSE";

    /**
     * The default for SERVER_ID, typed STRING. It is public and non-final, so a class in any
     * package can replace it before intialize and change what getDefaultValue(SERVER_ID) returns.
     */
    public static String SERVER_ID_DEF = "FMQ_ID";

    /**
     * The default for SYSTEM_ENCODING_FORMAT, typed STRING. checkType does not confirm that the
     * text names a charset the runtime supports.
     */
    public static String SYSTEM_ENCODING_FORMAT_DEF = "UTF-8";
    public static String LARGE_UTF_IN_MSG_SUPPORTED_DEF = "FALSE";
    public static String DISABLE_SOCKET_READER_CACHE_DEF = "FALSE";

    /**
     * Maps each key string to a boxed Byte type. It is null until intialize runs, and
     * package-private, so classes in pelvibex.jms.common can reach it directly.
     */
    static Hashtable m_configTypes = null;
    /**
     * Maps each key string to its default text. initDefaultConfigValues fills it and
     * getDefaultValue reads it. Like m_configTypes, it is null until intialize runs and is
     * package-private.
     */
    static Hashtable m_defaultConfigvalues = null;


    /**
     * The keys from here on have no access modifier, so only classes in pelvibex.jms.common can
     * name them. They are still not final and can be reassigned within the package before
     * intialize.
     */
    static String SUGGESTED_OPEN_HANDLE_COUNT              ="SUGGESTED_OPEN_HANDLE_COUNT";
/**
 * Of these three keys, SUGGESTED_OPEN_HANDLE_COUNT and MAX_SCRATCH_SIZE are NUMERIC and
 * CACHE_IMPL_CLASS_NAME is STRING. Only MAX_SCRATCH_SIZE has a non-empty default, 256.
 */
static String CACHE_IMPL_CLASS_NAME                    ="CACHE_IMPL_CLASS_NAME";
static String MAX_SCRATCH_SIZE                         ="MAX_SCRATCH_SIZE";
    /*security.etc config keys */
    static String REALM_PRINCIPAL                          ="REALM.PRINCIPAL";
    static String REALM_ACL                                ="REALM.ACL";
    static String MAX_PASSWD_LENGTH                        ="MAX_PASSWD_LENGTH";
    static String MAX_MEMBER_COUNT                         ="MAX_MEMBER_COUNT";
    static String REALM_PRINCIPAL_PATH                     ="REALM.PRINCIPAL.PATH";
    static String REALM_PRINCIPAL_FILES_COMPACTION_PERCENT =
        "REALM.PRINCIPAL.FILES_COMPACTION_PERCENT";
    /**
     * This key's text uses underscores throughout, while its neighbour
     * REALM.PRINCIPAL.FILES_COMPACTION_PERCENT uses dots. Each is looked up by its exact text, so
     * a setting must use the spelling held here.
     */
    static String REALM_PRINCIPAL_FILES_COMPACTION_COUNT   ="REALM_PRINCIPAL_FILES_COMPACTION_COUNT";
    static String REALM_PRINCIPAL_MAX_OPEN_HANDLE_COUNT    =
        "REALM.PRINCIPAL.MAX_OPEN_HANDLE_COUNT";
    static String REALM_ACL_PATH                           ="REALM.ACL.PATH";
    static String REALM_ACL_FILES_COMPACTION_PERCENT       =
        "REALM.ACL.FILES_COMPACTION_PERCENT";
    /**
     * Same as the principal count key: underscores in the text, unlike the dotted REALM.ACL.* keys
     * around it.
     */
    static String REALM_ACL_FILES_COMPACTION_COUNT         ="REALM_ACL_FILES_COMPACTION_COUNT";
    static String REALM_ACL_MAX_OPEN_HANDLE_COUNT          =
        "REALM.ACL.MAX_OPEN_HANDLE_COUNT";
    static String MAX_ACE_PER_ACL                          ="MAX_ACE_PER_ACL";
    static String SECURITY_FILES_COMPACTION_PERCENT        ="SECURITY.FILES_COMPACTION_PERCENT";
    static String SECURITY_FILES_COMPACTION_COUNT          ="SECURITY.FILES_COMPACTION_COUNT";
    /**
     * ALL_PERMISSIONS_POSITIVE, CREATE_DEFAULT_ACLS and ALLOW_ON_FLY_ACL_CHECK are BOOLEAN, and
     * all default to true.
     */
    static String ALL_PERMISSIONS_POSITIVE                 ="ALL_PERMISSIONS_POSITIVE";
    static String CREATE_DEFAULT_ACLS                      ="CREATE_DEFAULT_ACLS";
    static String ALLOW_ON_FLY_ACL_CHECK                   ="ALLOW_ON_FLY_ACL_CHECK";
    /**
     * The RDBMS_PRINCIPAL_* and RDBMS_ACL_* driver, URL, user and password keys are STRING with
     * empty defaults. The two *_SQL_STATEMENTS_FILE keys default to properties file names.
     */
    static String RDBMS_PRINCIPAL_DRIVER                   ="RDBMS_PRINCIPAL_DRIVER";
    static String RDBMS_PRINCIPAL_DBURL                    ="RDBMS_PRINCIPAL_DBURL";
    static String RDBMS_PRINCIPAL_DB_USER                  ="RDBMS_PRINCIPAL_DB_USER";
    static String RDBMS_PRINCIPAL_DB_PASSWORD              ="RDBMS_PRINCIPAL_DB_PASSWORD";
    static String PRINCIPAL_SQL_STATEMENTS_FILE            ="PRINCIPAL_SQL_STATEMENTS_FILE";
    static String RDBMS_ACL_DRIVER                         ="RDBMS_ACL_DRIVER";
    static String RDBMS_ACL_DBURL                          ="RDBMS_ACL_DBURL";
    static String RDBMS_ACL_DB_USER                        ="RDBMS_ACL_DB_USER";
    static String RDBMS_ACL_DB_PASSWORD                    ="RDBMS_ACL_DB_PASSWORD";
    static String ACL_SQL_STATEMENTS_FILE                  ="ACL_SQL_STATEMENTS_FILE";
    /**
     * The REALM_LDAP_* keys are all STRING. Of their defaults, only
     * REALM_LDAP_INITIAL_CONTEXT_FACTORY is non-empty; it holds the JNDI LDAP context factory
     * class name.
     */
    static String REALM_LDAP_PROVIDER_URL                  =
        "REALM_LDAP_PROVIDER_URL";
    static String REALM_LDAP_PROVIDER_DN                   ="REALM_LDAP_PROVIDER_DN";
    static String REALM_LDAP_INITIAL_CONTEXT_FACTORY       =
        "REALM_LDAP_INITIAL_CONTEXT_FACTORY";
    static String REALM_LDAP_SECURITY_PRINCIPAL            =
        "REALM_LDAP_SECURITY_PRINCIPAL";
    static String REALM_LDAP_SECURITY_CREDENTIALS          =
        "REALM_LDAP_SECURITY_CREDENTIALS";
    static String REALM_LDAP_SECURITY_AUTHENTICATION       =
        "REALM_LDAP_SECURITY_AUTHENTICATION";
    static String REALM_LDAP_USR_CLASS_TOP                 ="REALM_LDAP_USR_CLASS_TOP";
    static String REALM_LDAP_USR_CLASS_PERSON              =
        "REALM_LDAP_USR_CLASS_PERSON";
    static String REALM_LDAP_USR_CLASS_ORGANIZATIONALPERSON             =
        "REALM_LDAP_USR_CLASS_ORGANIZATIONALPERSON";
    static String REALM_LDAP_USR_CLASS_INETORGPERSON       =
        "REALM_LDAP_USR_CLASS_INETORGPERSON";
    static String REALM_LDAP_GRP_CLASS_TOP                 ="REALM_LDAP_GRP_CLASS_TOP";
    /**
     * The stored text ends in GRPOFUNIQUENAMES, with a final S that the field name lacks. Both
     * tables, and any lookup by text, use the string held here.
     */
    static String REALM_LDAP_GRP_CLASS_GRPOFUNIQUENAME     =
        "REALM_LDAP_GRP_CLASS_GRPOFUNIQUENAMES";
    static String REALM_LDAP_GRP_CLASS_UNIQUEMEMBER        =
        "REALM_LDAP_GRP_CLASS_UNIQUEMEMBER";
    static String REALM_LDAP_USER_NAME_ATTRIBUTE           =
        "REALM_LDAP_USER_NAME_ATTRIBUTE";
    static String REALM_LDAP_USER_PASSWORD_ATTRIBUTE       =
        "REALM_LDAP_USER_PASSWORD_ATTRIBUTE";
    static String REALM_LDAP_GROUP_NAME_ATTRIBUTE          =
        "REALM_LDAP_GROUP_NAME_ATTRIBUTE";
    static String REALM_LDAP_GROUP_USER_NAME_ATTRIBUTE     =
        "REALM_LDAP_GROUP_USER_NAME_ATTRIBUTE";
    static String REALM_LDAP_USER_DN                       ="REALM_LDAP_USER_DN";
    static String REALM_LDAP_GROUP_DN                      ="REALM_LDAP_GROUP_DN";
    static String REALM_LDAP_ACL_CONTEXT_CN                =
        "REALM_LDAP_ACL_CONTEXT_CN";
    /**
     * The REALM.PRINCIPAL.CACHE.* keys: the fallback manager's default comes from
     * aclManagerImplDefault, the authenticate flag is BOOLEAN with a default of false, and the
     * refresh rate is NUMERIC with a default of 30000.
     */
    static String REALM_PRINCIPAL_CACHE_FALLBACK_MANAGER   =
        "REALM.PRINCIPAL.CACHE.FALLBACK_MANAGER";
    static String REALM_PRINCIPAL_CACHE_EVERY_TIME_AUTHENTICATE         =
        "REALM.PRINCIPAL.CACHE.EVERY_TIME_AUTHENTICATE";
    static String REALM_PRINCIPAL_CACHE_REFRESH_RATE       =
        "REALM.PRINCIPAL.CACHE.REFRESH_RATE";
    /**
     * REALM.RDBMS.INITIALIZE and ACL.RDBMS.INITIALIZE are BOOLEAN and both default to true. These
     * dotted texts are separate entries from NM.RDBMS.INITIALIZE.
     */
    static String REALM_RDBMS_INITIALIZE                   ="REALM.RDBMS.INITIALIZE";
    static String ACL_RDBMS_INITIALIZE                     ="ACL.RDBMS.INITIALIZE";

    // ------------------------------------------------------------------
// dispatcher keys (init)
// ------------------------------------------------------------------

    static String START_DISPATCHER                         ="START_DISPATCHER";
    static String DISPATCHER_CONFIG_FILE                   ="DISPATCHER_CONFIG_FILE";

    /**
     * Queue store keys. Buffer sizes, per-file counts and compaction figures are NUMERIC, and the
     * dead-message switches are BOOLEAN. QGMS.PATH and SECURITY.PATH are STRING with empty
     * defaults.
     */
    static String IN_MEMORY_BUFFER_SIZE_PER_QUEUE          =
        "IN_MEMORY_BUFFER_SIZE_PER_QUEUE";
    static String NP_IN_MEMORY_BUFFER_SIZE_PER_QUEUE       =
        "NP_IN_MEMORY_BUFFER_SIZE_PER_QUEUE";
    static String NO_OF_MSG_PER_FILE_FOR_PTP               ="NO_OF_MSG_PER_FILE_FOR_PTP";
    /**
     * BOOLEAN with an empty default. As with other empty BOOLEAN defaults, checkType returns false
     * for the registered default text.
     */
    static String MODIFY_RECEIVER_INDEX_IF_NO_MSG_FOUND    =
        "MODIFY_RECEIVER_INDEX_IF_NO_MSG_FOUND";
    static String QGMS_FILES_COMPACTION_PERCENT            =
        "QGMS.FILES_COMPACTION_PERCENT";
    static String QGMS_FILES_COMPACTION_COUNT              =
        "QGMS.FILES_COMPACTION_COUNT";
    static String QGMS_MAX_OPEN_HANDLE_COUNT               ="QGMS.MAX_OPEN_HANDLE_COUNT";
    static String STORE_NP_MESSAGES_IN_DB                  ="STORE_NP_MESSAGES_IN_DB";
    /**
     * ENABLE_DEADMESSAGEQ defaults to false, DMQ_EXPIRATION_TIME to 10000,
     * DISABLE_NOTIFICATION_OF_DEAD_MESSAGES to true and CLEANUP_DMQ_AT_SERVER_STARTUP to false.
     */
    static String ENABLE_DEADMESSAGEQ                      ="ENABLE_DEADMESSAGEQ";
    static String DMQ_EXPIRATION_TIME                      ="DMQ_EXPIRATION_TIME";
    static String DISABLE_NOTIFICATION_OF_DEAD_MESSAGES    =
        "DISABLE_NOTIFICATION_OF_DEAD_MESSAGES";
    static String CLEANUP_DMQ_AT_SERVER_STARTUP            =
        "CLEANUP_DMQ_AT_SERVER_STARTUP";
    static String QGMS_PATH                                ="QGMS.PATH";
    static String SECURITY_PATH                            ="SECURITY.PATH";

    // ------------------------------------------------------------------
// exTopic config keys (init)
// ------------------------------------------------------------------

    static String ExTopic_PURGE_LEVEL_INDEX                ="ExTopic.PURGE_LEVEL_INDEX";
    static String ExTopic_MINIMUM_PURGE_DIFFERENCE         =
        "ExTopic.MINIMUM_PURGE_DIFFERENCE";
    static String ExTopic_MAX_INQUEUE_BUFFER_SIZE          =
        "ExTopic.MAX_INQUEUE_BUFFER_SIZE";
    static String ExTopic_PUBLISHER_SLOW_DOWN_UNIT         =
        "ExTopic.PUBLISHER_SLOW_DOWN_UNIT";
    static String ExTopic_MAX_PUBLISHER_SLOW_DOWN_ATTEMPTS =
        "ExTopic.MAX_PUBLISHER_SLOW_DOWN_ATTEMPTS";
    static String ExTopic_USE_PUBLISHER_SLOWDOWN_ALGO      =
        "ExTopic.USE_PUBLISHER_SLOWDOWN_ALGO";
    static String ExTopic_ALLOW_DELETION_OF_SUBTOPICS      =
        "ExTopic.ALLOW_DELETION_OF_SUBTOPICS";
    /**
     * The TopicDemuxJob minimum and maximum wait times are NUMERIC, with defaults 1 and 128.
     * checkType validates each value alone, so nothing here stops the minimum from exceeding the
     * maximum.
     */
    static String TopicDemuxJob_MIN_DEMUX_WAIT_TIME        =
        "TopicDemuxJob.MIN_DEMUX_WAIT_TIME";
    static String TopicDemuxJob_MAX_DEMUX_WAIT_TIME        =
        "TopicDemuxJob.MAX_DEMUX_WAIT_TIME";
    /**
     * The ExTopicSubscriberHandle.* keys: THRESHOLD_LIMIT (65536) and BACKOFF_TRIGGER_PERCENT (60)
     * have values. The other NUMERIC keys default to empty text, and COMMIT_ALGO_USED is BOOLEAN
     * with an empty default.
     */
    static String ExTopicSubscriberHandle_BASIC_ALLOWED_SIZE            =
        "ExTopicSubscriberHandle.BASIC_ALLOWED_SIZE";
    static String ExTopicSubscriberHandle_INCREMENT_SIZE   =
        "ExTopicSubscriberHandle.INCREMENT_SIZE";
    static String ExTopicSubscriberHandle_MINIMUM_ALLOWED_SIZE          =
        "ExTopicSubscriberHandle.MINIMUM_ALLOWED_SIZE";
    static String ExTopicSubscriberHandle_MAX_MESSAGES_IN_ONE_RECEIVE            =
        "ExTopicSubscriberHandle.MAX_MESSAGES_IN_ONE_RECEIVE";
    static String ExTopicSubscriberHandle_THRESHOLD_LIMIT  =
        "ExTopicSubscriberHandle.THRESHOLD_LIMIT";
    /**
     * This key is typed NUMERIC only, so checkType does not bound it to 0..100; "150" passes
     * through Long.parseLong.
     */
    static String ExTopicSubscriberHandle_BACKOFF_TRIGGER_PERCENT       =
        "ExTopicSubscriberHandle.BACKOFF_TRIGGER_PERCENT";
    static String ExTopicSubscriberHandle_DISCARDED_MESSAGES_CLUB_COUNT           =
        "ExTopicSubscriberHandle.DISCARDED_MESSAGES_CLUB_COUNT";
    static String ExTopicSubscriberHandle_COMMIT_ALGO_USED =
        "ExTopicSubscriberHandle.COMMIT_ALGO_USED";
    /**
     * OVERFLOW_FROM_TOP_ALGO_ENABLED has no ExTopic prefix in its text. ExTopic.DELETE_SUBTOPICS
     * is a separate BOOLEAN entry from ExTopic.ALLOW_DELETION_OF_SUBTOPICS.
     */
    static String OVERFLOW_FROM_TOP_ALGO_ENABLED           ="OVERFLOW_FROM_TOP_ALGO_ENABLED";
    static String ExTopic_DELETE_SUBTOPICS                 ="ExTopic.DELETE_SUBTOPICS";

    // ------------------------------------------------------------------
// tgms config keys (init)
// ------------------------------------------------------------------

    static String TGMS_PATH                                ="TGMS.PATH";
    static String IN_MEMORY_BUFFER_SIZE                    ="IN_MEMORY_BUFFER_SIZE";
    static String NO_OF_MSG_PER_FILE_FOR_PUBSUB            ="NO_OF_MSG_PER_FILE_FOR_PUBSUB";
    static String NO_OF_SUBSCRIBERS_PER_FILE_FOR_PUBSUB    =
        "NO_OF_SUBSCRIBERS_PER_FILE_FOR_PUBSUB";
    static String TGMS_FILES_COMPACTION_PERCENT            =
        "TGMS.FILES_COMPACTION_PERCENT";
    static String TGMS_MAX_OPEN_HANDLE_COUNT               ="TGMS.MAX_OPEN_HANDLE_COUNT";
    static String TGMS_FILES_COMPACTION_COUNT              =
        "TGMS.FILES_COMPACTION_COUNT";

    // ------------------------------------------------------------------
// default WorkerPool config keys (init)
// ------------------------------------------------------------------

    static String DEMUX_POOL_MINIMUM_JOB_WORKERS           =
        "DEMUX_POOL.MINIMUM_JOB_WORKERS";
    static String DEMUX_POOL_MAXIMUM_JOB_WORKERS           =
        "DEMUX_POOL.MAXIMUM_JOB_WORKERS";
    static String DEMUX_POOL_WORKER_WAIT_TIMEOUT           =
        "DEMUX_POOL.WORKER_WAIT_TIMEOUT";
    static String DEMUX_POOL_THREAD_CRISIS_REMEMBERED_TILL =
        "DEMUX_POOL.THREAD_CRISIS_REMEMBERED_TILL";
    static String DEMUX_POOL_JOBS_PER_WORKER               =
        "DEMUX_POOL.JOBS_PER_WORKER";
    static String DEMUX_POOL_WORKER_PRIORITY               =
        "DEMUX_POOL.WORKER_PRIORITY";
    static String SEND_POOL_MINIMUM_JOB_WORKERS            =
        "SEND_POOL.MINIMUM_JOB_WORKERS";
    static String SEND_POOL_MAXIMUM_JOB_WORKERS            =
        "SEND_POOL.MAXIMUM_JOB_WORKERS";
    static String SEND_POOL_WORKER_WAIT_TIMEOUT            =
        "SEND_POOL.WORKER_WAIT_TIMEOUT";
    static String SEND_POOL_THREAD_CRISIS_REMEMBERED_TILL  =
        "SEND_POOL.THREAD_CRISIS_REMEMBERED_TILL";
    static String SEND_POOL_JOBS_PER_WORKER                =
        "SEND_POOL.JOBS_PER_WORKER";
    static String SEND_POOL_WORKER_PRIORITY                =
        "SEND_POOL.WORKER_PRIORITY";
    static String QREAD_POOL_MINIMUM_JOB_WORKERS           =
        "QREAD_POOL.MINIMUM_JOB_WORKERS";
    static String QREAD_POOL_MAXIMUM_JOB_WORKERS           =
        "QREAD_POOL.MAXIMUM_JOB_WORKERS";
    static String QREAD_POOL_WORKER_WAIT_TIMEOUT           =
        "QREAD_POOL.WORKER_WAIT_TIMEOUT";
    static String QREAD_POOL_THREAD_CRISIS_REMEMBERED_TILL =
        "QREAD_POOL.THREAD_CRISIS_REMEMBERED_TILL";
    static String QREAD_POOL_JOBS_PER_WORKER               =
        "QREAD_POOL.JOBS_PER_WORKER";
    /**
     * QREAD_POOL.WORKER_PRIORITY is the one pool key with a non-empty default, 7. The other 23
     * pool defaults are empty text.
     */
    static String QREAD_POOL_WORKER_PRIORITY               =
        "QREAD_POOL.WORKER_PRIORITY";
    static String COMMIT_POOL_MINIMUM_JOB_WORKERS          =
        "COMMIT_POOL.MINIMUM_JOB_WORKERS";
    static String COMMIT_POOL_MAXIMUM_JOB_WORKERS          =
        "COMMIT_POOL.MAXIMUM_JOB_WORKERS";
    static String COMMIT_POOL_WORKER_WAIT_TIMEOUT          =
        "COMMIT_POOL.WORKER_WAIT_TIMEOUT";
    static String COMMIT_POOL_THREAD_CRISIS_REMEMBERED_TILL=
        "COMMIT_POOL.THREAD_CRISIS_REMEMBERED_TILL";
    static String COMMIT_POOL_JOBS_PER_WORKER              =
        "COMMIT_POOL.JOBS_PER_WORKER";
    static String COMMIT_POOL_WORKER_PRIORITY              =
        "COMMIT_POOL.WORKER_PRIORITY";

    /**
     * CHECK_RUNTIME_COMPATIBILITY and the keys after it are BOOLEAN, except MONITORING_RESPONSE
     * (STRING, empty default) and MONITORING_REQUEST_ID (NUMERIC).
     */
    static String CHECK_RUNTIME_COMPATIBILITY ="CHECK_RUNTIME_COMPATIBILITY";
    static String ENFORCE_JSSE_CLIENT_AUTHENTICATION = "ENFORCE_JSSE_CLIENT_AUTHENTICATION";
    static String MONITORING_RESPONSE = "MONITORING_RESPONSE";
    static String DO_CLIENT_SERVER_HANDSHAKE = "DO_CLIENT_SERVER_HANDSHAKE";
    /**
     * Its default of -1 passes checkType in the first step: Long.parseLong accepts a leading minus
     * sign, so the expression path is never reached for it.
     */
    static String MONITORING_REQUEST_ID = "MONITORING_REQUEST_ID";
    static String CREATE_DEFAULT_ADMIN_OBJECTS = "CREATE_DEFAULT_ADMIN_OBJECTS";

// =================================================================
// ****** DEFAULT VALUES FOR ALL CONFIGURATION KEYS (START) ********
// =================================================================
    //new key for se-re socket
    private static String useSingleSocketDefault = "FALSE";
    /**
     * From here on, each key usually gets a pair of private fields: a String default and a byte
     * type. Most are not final, and the init methods copy whatever they hold at call time, so a
     * change to either field takes effect only through intialize.
     */
    private static byte useSingleSocketType = BOOLEAN;
    private static String licenseKeyPathDefault = ".";
    private static byte licenseKeyPathType = STRING;
    private static String enableSslDefault = "FALSE";
    private static byte enableSslType = BOOLEAN;
    private static String configFilesPathDefault = ".";
    private static byte configFilesPathType = STRING;
    /**
     * Numeric defaults are kept as text. getDefaultValue returns "240000" as a String, and any
     * conversion to a number is left to the caller.
     */
    private static String pingTimeoutIntervalDefault = "240000";
    private static byte pingTimeoutIntervalType = NUMERIC;
    private static String logManagerDefault = "pelvibex.jms.log.def.LogManagerImpl";
    private static byte logManagerType = STRING;
    private static String realmManagerDefault = "pelvibex.jms.realm.RealmManagerImpl";
    private static byte realmManagerType = STRING;
    private static String traceManagerDefault = "pelvibex.jms.trc.def.TraceManagerImpl";
    private static byte traceManagerType = STRING;
    private static String traceClassDefault = "pelvibex.jms.trc.TRACE";
    private static byte traceClassType = STRING;
    private static String cacheManagerDefault = "pelvibex.jms.db.def.CacheImpl";
    private static byte cacheManagerType = STRING;
    private static String namingManagerDefault = "pelvibex.jms.nm.def.NamingManagerImpl";
    private static byte namingManagerType = STRING;
    private static String fallbackNamingManagerDefault = "pelvibex.jms.nm.ldap2.NamingManagerImpl";
    private static byte fallbackNamingManagerType = STRING;
    private static String namingManagerObjectTtlDefault = "60000";
    private static byte namingManagerObjectTtlType = NUMERIC;
    private static String memoryManagerDefault = "pelvibex.jms.mm.def1.MemoryManagerImpl";
    private static byte memoryManagerType = STRING;
    private static String jobManagerDefault = "pelvibex.jms.jm.def3.JobManagerImpl";
    private static byte jobManagerType = STRING;
    private static String threadManagerDefault = "pelvibex.jms.tm.def.ThreadManagerImpl";
    private static byte threadManagerType = STRING;
    private static String systemEventManagerDefault = "pelvibex.jms.sm.def.SystemEventManagerImpl";
    private static byte systemEventManagerType = STRING;
    private static String licenseManagerDefault = "pelvibex.jms.lcm.def1.LicenseManagerImpl";
    private static byte licenseManagerType = STRING;
    private static String adminServiceManagerDefault = "pelvibex.jms.ex.admin.ExAdminServiceManager";
    private static byte adminServiceManagerType = STRING;
    private static String namingServiceManagerDefault = "pelvibex.jms.ex.nm.ExNamingServiceManager";
    private static byte namingServiceManagerType = STRING;
    private static String pubsubServiceManagerDefault = "pelvibex.jms.ex.pubsub.ExPubSubServiceManager";
    private static byte pubsubServiceManagerType = STRING;
    private static String rollBackMsgImmediatelyDefault = "TRUE";
    /**
     * Typed STRING rather than BOOLEAN, so checkType accepts any text for
     * ROLL_BACK_MSG_IMMEDIATELY; "maybe" passes as readily as "TRUE".
     */
    private static byte rollBackMsgImmediatelyType = STRING;
    private static String ptpImplDefault = "pelvibex.jms.ex.ptp";
    private static byte ptpImplType = STRING;
    private static String xaPtpImplDefault = "pelvibex.jms.ex.ptp.xa";
    private static byte xaPtpImplType = STRING;
    /**
     * Built once when the class loads by concatenating ptpImplDefault, so ptpImplDefault must stay
     * declared above it. Java rejects a simple-name forward reference to a static field inside a
     * static initializer. Reassigning ptpImplDefault later does not change this string.
     */
    private static String ptpServiceManagerDefault = ptpImplDefault + ".ExPTPServiceManager";
    private static byte ptpServiceManagerType = STRING;
    /**
     * Built the same way from xaPtpImplDefault, with the same rule that xaPtpImplDefault must be
     * declared first.
     */
    private static String xaPtpServiceManagerDefault = xaPtpImplDefault + ".ExXAPTPServiceManager";
    private static byte xaPtpServiceManagerType = STRING;
    private static String pingServiceManagerDefault = "pelvibex.jms.ex.ping.ExPingServiceManager";
    private static byte pingServiceManagerType = STRING;
    private static String dispatcherManagerDefault = "pelvibex.jms.ex.dispatcher.DispatcherServerManager";
    private static byte dispatcherManagerType = STRING;
    private static String snooperManagerDefault = "pelvibex.jms.snooper.def.SnooperManagerImpl";
    private static byte snooperManagerType = STRING;
    private static String ldapInitialContextFactoryDefault = "com.sun.jndi.ldap.LdapCtxFactory";
    private static byte ldapInitialContextFactoryType = STRING;
    private static String ldapProviderUrlDefault = "ldap://localhost:389/dc=PelvibexMQ,o=directory.example";
    private static byte ldapProviderUrlType = STRING;
    private static String includeMessageIdDefault = "FALSE";
    private static byte includeMessageIdType = BOOLEAN;
    private static String allowDurableConnectionsDefault = "FALSE";
    private static byte allowDurableConnectionsType = BOOLEAN;
    private static String enableAutoRevalidationDefault = "FALSE";
    private static byte enableAutoRevalidationType = BOOLEAN;
    private static String forcefullyKillDsubscriberDefault = "FALSE";
    private static byte forcefullyKillDsubscriberType = BOOLEAN;
    /**
     * From here to the HA gateway port, the defaults are final Strings, each followed by the type
     * field of the key it serves. This one is the ENABLE_EVENTS default and the next is the
     * USE_PELVIBEX_XA default. Only the explicit puts in initDefaultConfigValues tie a field to a
     * key.
     */
    private final static String unusedFalseFlagA = "FALSE";
    private static byte enableEventsType = BOOLEAN;
    private final static String unusedFalseFlagB = "FALSE";
    private static byte usePelvibexXaType = BOOLEAN;
    /**
     * The EXCLUSIVE_LOCK_ACQUIRE_TIMEOUT default, 30000, typed NUMERIC. The next String, 10000, is
     * the EXCLUSIVE_LOCK_TIMEOUT_CHECK_INTERVAL default.
     */
    private final static String unusedThirtySecondsA = "30000";
    private static byte exclusiveLockAcquireTimeoutType = NUMERIC;
    private final static String unusedTenSecondsA = "10000";
    private static byte exclusiveLockTimeoutCheckIntervalType = NUMERIC;
    /**
     * The ENABLE_PERFORMANCE_TUNING_MODE default, stored as the text TRUE and typed BOOLEAN.
     */
    private final static String unusedTrueFlagA = "TRUE";
    private static byte performanceTuningModeType = BOOLEAN;
    private final static String unusedFalseFlagC = "FALSE";
    private static byte enableRdbmsDbType = BOOLEAN;
    /**
     * The defaults for MAX_CACHED_PS, MaxJDBCConnections and DefaultJDBCConnections, all NUMERIC.
     * checkType does not relate the default connection count to the maximum.
     */
    private final static String unusedMaxCachedPsA = "320";
    private static byte maxCachedPsType = NUMERIC;
    private final static String unusedMaxJdbcConnectionsA = "200";
    private static byte maxJdbcConnectionsType = NUMERIC;
    private final static String unusedDefaultJdbcConnectionsA = "1";
    private static byte defaultJdbcConnectionsType = NUMERIC;
    /**
     * The JDBCLogin default. JDBCPassword, JDBCConnectionURL and JDBCProperties default to empty
     * text, and the JDBCDriver default is a JDBC driver class name.
     */
    private final static String unusedJdbcLoginA = "sa";
    private static byte jdbcLoginType = STRING;
    private final static String unusedEmptyA = "";
    private static byte jdbcPasswordType = STRING;
    private final static String unusedJdbcDriverA = "org.hsqldb.jdbcDriver";
    private static byte jdbcDriverType = STRING;
    private final static String unusedEmptyB = "";
    private static byte jdbcConnectionUrlType = STRING;
    private final static String unusedEmptyC = "";
    private static byte jdbcPropertiesType = STRING;
    /**
     * ENABLE_HA defaults to false and HA.IS_PRIMARY to true, both BOOLEAN. The port and interval
     * defaults after them are NUMERIC text.
     */
    private final static String unusedFalseFlagD = "false";
    private static byte enableHaType = BOOLEAN;
    private final static String unusedTrueFlagB = "true";
    private static byte haIsPrimaryType = BOOLEAN;
    private final static String unusedHaPingPortA = "2000";
    private static byte haPingPortType = NUMERIC;
    /**
     * HA.BACKUP_IP_ADDRESS and HA.IP_GATEWAY_MACHINE are STRING with empty defaults. The port
     * defaults beside them are NUMERIC.
     */
    private final static String unusedEmptyD = "";
    private static byte haBackupIpAddressType = STRING;
    private final static String unusedHaBackupServerPortA = "1856";
    private static byte haBackupServerPortType = NUMERIC;
    private final static String unusedHaBackupPingPortA = "2000";
    private static byte haBackupPingPortType = NUMERIC;
    private final static String unusedHaPingIntervalA = "30000";
    private static byte haPingIntervalType = NUMERIC;
    private final static String unusedEmptyE = "";
    private static byte haIpGatewayMachineType = STRING;
    private final static String unusedHaPortGatewayA = "7";
    private static byte haPortGatewayMachineType = NUMERIC;
    /**
     * From here on the defaults are non-final private fields again.
     * SOCKET_CREATION_TIMEOUT_INTERVAL and JDBC_CONNECTION_TIMEOUT_INTERVAL both default to 10000.
     */
    private static String socketCreationTimeoutIntervalDefault = "10000";
    private static byte socketCreationTimeoutIntervalType = NUMERIC;
    private static String jdbcConnectionTimeoutIntervalDefault = "10000";
    private static byte jdbcConnectionTimeoutIntervalType = NUMERIC;
    private static String enableExpiredMessageCleanupDefault = "false";
    private static byte enableExpiredMessageCleanupType = BOOLEAN;
    private static String expiredMessageCleanupIntervalDefault = "600000";
    private static byte expiredMessageCleanupIntervalType = NUMERIC;
    private static String clockTickForMonitoringDefault = "5000";
    private static byte clockTickForMonitoringType = NUMERIC;
    private static String connectionCreationRequestTimoutDefault = "60000";
    private static byte connectionCreationRequestTimoutType = NUMERIC;
    /**
     * The naming differs for this key: the String ending in DefaultValue is the default text, and
     * the byte named jumpDeletedFilesDefault is the BOOLEAN type that initConfigTypes registers.
     */
    private static String jumpDeletedFilesDefaultValue = "false";
    private static byte jumpDeletedFilesDefault = BOOLEAN;
    private static String doHandshakeInWorkerThreadDefault = "true";
    private static byte doHandshakeInWorkerThreadType = BOOLEAN;
    private static String logManagerIncludeTimeStampDefault = "true";
    private static byte logManagerIncludeTimeStampType = BOOLEAN;
    private static String logManagerIncludeIpAddressDefault = "false";
    private static byte logManagerIncludeIpAddressType = BOOLEAN;
    /**
     * The log manager defaults are 4 files of 1000 lines each, with a file prefix of mq. The
     * counts are NUMERIC and the prefix is STRING.
     */
    private static String logManagerNoOfFilesDefault = "4";
    private static byte logManagerNoOfFilesType = NUMERIC;
    private static String logManagerNoOfLinesPerFileDefault = "1000";
    private static byte logManagerNoOfLinesPerFileType = NUMERIC;
    private static String logManagerFilePrefixDefault = "mq";
    private static byte logManagerFilePrefixType = STRING;
    private static String logPathDefault = ".";
    private static byte logPathType = STRING;
    private static String serverAddressDefault = "localhost";
    private static byte serverAddressType = STRING;
    private static String enableLogDefault = "true";
    private static byte enableLogType = BOOLEAN;
    private static String pathDefault = ".";
    private static byte pathType = STRING;
    private static String useNaglesAlgoDefault = "false";
    private static byte useNaglesAlgoType = BOOLEAN;
    private static String ensureUniquenessOfClientIdDefault = "false";
    private static byte ensureUniquenessOfClientIdType = BOOLEAN;
    private static String allowOnTheFlyDestinationCreationDefault = "false";
    private static byte allowOnTheFlyDestinationCreationType = BOOLEAN;
    /**
     * Empty-text defaults typed STRING run through most of the naming and LDAP entries below.
     * getDefaultValue returns the empty String for these, not null, so a null result means only
     * that a key was never registered.
     */
    private static String qgmsManagerDefault = "";
    private static byte qgmsManagerType = STRING;
    private static String qgmsManagerNpDefault = "";
    private static byte qgmsManagerNpType = STRING;
    private static String tgmsManagerDefault = "";
    private static byte tgmsManagerType = STRING;
    private static String ldapSecurityPrincipalDefault = "";
    private static byte ldapSecurityPrincipalType = STRING;
    private static String ldapSecurityCredentialsDefault = "";
    private static byte ldapSecurityCredentialsType = STRING;
    /**
     * The defaults for the NM-side factory and URL keys. Their key texts equal those of
     * INITIAL_CONTEXT_FACTORY and PROVIDER_URL, and their puts run later, so these are the values
     * getDefaultValue returns through either field of each pair.
     */
    private static String ldapInitialContextFactoryNmDefault = "";
    private static byte ldapInitialContextFactoryNmType = STRING;
    private static String ldapProviderUrlNmDefault = "";
    private static byte ldapProviderUrlNmType = STRING;
    private static String ldapBasednForSearchDefault = "";
    private static byte ldapBasednForSearchType = STRING;
    private static String topicsBasednDefault = "";
    private static byte topicsBasednType = STRING;
    private static String queuesBasednDefault = "";
    private static byte queuesBasednType = STRING;
    private static String topicCfBasednDefault = "";
    private static byte topicCfBasednType = STRING;
    private static String queueCfBasednDefault = "";
    private static byte queueCfBasednType = STRING;
    private static String adminCfBasednDefault = "";
    private static byte adminCfBasednType = STRING;
    private static String unifiedCfBasednDefault = "";
    private static byte unifiedCfBasednType = STRING;
    private static String nmRdbmsInitializeDefault = "true";
    private static byte nmRdbmsInitializeType = BOOLEAN;
    private static String rdbmsNmDriverDefault = "";
    private static byte rdbmsNmDriverType = STRING;
    private static String rdbmsNmDbUrlDefault = "";
    private static byte rdbmsNmDbUrlType = STRING;
    private static String rdbmsNmDbUserDefault = "";
    private static byte rdbmsNmDbUserType = STRING;
    /**
     * The same naming as the jump-deleted-files pair: the *DefaultValue fields hold the default
     * text, and the byte fields named *Default hold the STRING type.
     */
    private static String rdbmsNmDbPasswordDefaultValue = "";
    private static byte rdbmsNmDbPasswordDefault = STRING;
    private static String nmSqlStatementsFileDefaultValue = "";
    private static byte nmSqlStatementsFileDefault = STRING;
    private static String snooperEnabledDefault = "true";
    private static byte snooperEnabledType = BOOLEAN;
    private static String snooperConfigFileDefault = "";
    private static byte snooperConfigFileType = STRING;
    /**
     * NUMERIC with an empty default. Long.parseLong rejects empty text, so checkType on this
     * default falls through to Util.evaluateExpression, and the result depends on how that
     * evaluator treats an empty string.
     */
    private static String exConnectionManagerMaxSocketConnectionsDefault = "";
    private static byte exConnectionManagerMaxSocketConnectionsType = NUMERIC;
    private static String objectManagerHashcodeReuseAlgoDefault = "true";
    private static byte objectManagerHashcodeReuseAlgoType = BOOLEAN;
    private static String objectManagerMaxHashcodeValidationAttemptsDefault = "";
    private static byte objectManagerMaxHashcodeValidationAttemptsType = NUMERIC;
    private static String externalServiceManagerDefault = "";
    private static byte externalServiceManagerType = STRING;
    private static String traceConfigFileDefault = "";
    private static byte traceConfigFileType = STRING;
    private static String serverNameDefault = "";
    private static byte serverNameType = STRING;
    private static String decoderClassNameDefault = "";
    private static byte decoderClassNameType = STRING;
    /**
     * BOOLEAN with an empty default. checkType returns false for that text, because after trimming
     * it matches neither word.
     */
    private static String recheckStateDifferenceDefault = "";
    private static byte recheckStateDifferenceType = BOOLEAN;
    private static String memoryConsumptionPercentageThresholdDefault = "";
    private static byte memoryConsumptionPercentageThresholdType = NUMERIC;
    private static String maxMemoryAllowedDefault = "";
    private static byte maxMemoryAllowedType = NUMERIC;
    private static String sessionStateDebugDefault = "";
    private static byte sessionStateDebugType = BOOLEAN;
    private static String suggestedOpenHandleCountDefault = "";
    private static byte suggestedOpenHandleCountType = NUMERIC;
    private static String cacheImplClassNameDefault = "";
    private static byte cacheImplClassNameType = STRING;
    /**
     * MAX_SCRATCH_SIZE defaults to 256, MAX_TRANSACTION_BUFFER_SIZE to 1024000, and the upper and
     * lower transition levels to 524288 and 16384, all NUMERIC.
     */
    private static String maxScratchSizeDefault = "256";
    private static byte maxScratchSizeType = NUMERIC;
    private static String maxTransactionBufferSizeDefault = "1024000";
    private static byte maxTransactionBufferSizeType = NUMERIC;
    private static String upperTransitionLevelDefault = "524288";
    private static byte upperTransitionLevelType = NUMERIC;
    private static String lowerTransitionLevelDefault = "16384";
    private static byte lowerTransitionLevelType = NUMERIC;
    /**
     * REALM.PRINCIPAL and REALM.ACL default to class names and are typed STRING.
     */
    private static String realmPrincipalDefault = "pelvibex.jms.realm.principal.nt.PrincipalManagerImpl";
    private static byte realmPrincipalType = STRING;
    private static String realmAclDefault = "pelvibex.jms.realm.acl.def.AclManagerImp";
    private static byte realmAclType = STRING;
    /**
     * MAX_PASSWD_LENGTH and MAX_MEMBER_COUNT both default to 50, the same as MAX_ACE_PER_ACL
     * further down.
     */
    private static String maxPasswdLengthDefault = "50";
    private static byte maxPasswdLengthType = NUMERIC;
    private static String maxMemberCountDefault = "50";
    private static byte maxMemberCountType = NUMERIC;
    private static String realmPrincipalPathDefault = "";
    private static byte realmPrincipalPathType = STRING;
    private static String realmPrincipalFilesCompactionPercentDefault = "";
    private static byte realmPrincipalFilesCompactionPercentType = NUMERIC;
    private static String realmPrincipalFilesCompactionCountDefault = "";
    private static byte realmPrincipalFilesCompactionCountType = NUMERIC;
    private static String realmPrincipalMaxOpenHandleCountDefault = "";
    private static byte realmPrincipalMaxOpenHandleCountType = NUMERIC;
    private static String realmAclPathDefault = "";
    private static byte realmAclPathType = STRING;
    private static String realmAclFilesCompactionPercentDefault = "";
    private static byte realmAclFilesCompactionPercentType = NUMERIC;
    private static String realmAclFilesCompactionCountDefault = "";
    private static byte realmAclFilesCompactionCountType = NUMERIC;
    private static String realmAclMaxOpenHandleCountDefault = "";
    private static byte realmAclMaxOpenHandleCountType = NUMERIC;
    private static String maxAcePerAclDefault = "50";
    private static byte maxAcePerAclType = NUMERIC;
    /**
     * SECURITY.FILES_COMPACTION_PERCENT defaults to 10 and SECURITY.FILES_COMPACTION_COUNT to 50.
     * checkType does not cap the percent at 100.
     */
    private static String securityFilesCompactionPercentDefault = "10";
    private static byte securityFilesCompactionPercentType = NUMERIC;
    private static String securityFilesCompactionCountDefault = "50";
    private static byte securityFilesCompactionCountType = NUMERIC;
    private static String allPermissionsPositiveDefault = "true";
    private static byte allPermissionsPositiveType = BOOLEAN;
    private static String createDefaultAclsDefault = "true";
    private static byte createDefaultAclsType = BOOLEAN;
    private static String allowOnFlyAclCheckDefault = "true";
    private static byte allowOnFlyAclCheckType = BOOLEAN;
    private static String rdbmsPrincipalDriverDefault = "";
    private static byte rdbmsPrincipalDriverType = STRING;
    private static String rdbmsPrincipalDbUrlDefault = "";
    private static byte rdbmsPrincipalDbUrlType = STRING;
    private static String rdbmsPrincipalDbUserDefault = "";
    private static byte rdbmsPrincipalDbUserType = STRING;
    private static String rdbmsPrincipalDbPasswordDefault = "";
    private static byte rdbmsPrincipalDbPasswordType = STRING;
    /**
     * PRINCIPAL_SQL_STATEMENTS_FILE defaults to a bare file name with no directory, typed STRING.
     */
    private static String principalSqlStatementsFileDefault = "principalsqlstatements.properties";
    private static byte principalSqlStatementsFileType = STRING;
    private static String rdbmsAclDriverDefault = "";
    private static byte rdbmsAclDriverType = STRING;
    private static String rdbmsAclDbUrlDefault = "";
    private static byte rdbmsAclDbUrlType = STRING;
    private static String rdbmsAclDbUserDefault = "";
    private static byte rdbmsAclDbUserType = STRING;
    private static String rdbmsAclDbPasswordDefault = "";
    private static byte rdbmsAclDbPasswordType = STRING;
    private static String aclSqlStatementsFileDefault = "aclsqlstatements.properties";
    private static byte aclSqlStatementsFileType = STRING;
    private static String realmLdapProviderUrlDefault = "";
    private static byte realmLdapProviderUrlType = STRING;
    private static String realmLdapProviderDnDefault = "";
    private static byte realmLdapProviderDnType = STRING;
    /**
     * The one non-empty REALM_LDAP_* default: the JNDI LDAP context factory class name.
     */
    private static String realmLdapInitialContextFactoryDefault = "com.sun.jndi.ldap.LdapCtxFactory";
    private static byte realmLdapInitialContextFactoryType = STRING;
    private static String realmLdapSecurityPrincipalDefault = "";
    private static byte realmLdapSecurityPrincipalType = STRING;
    private static String realmLdapSecurityCredentialsDefault = "";
    private static byte realmLdapSecurityCredentialsType = STRING;
    private static String realmLdapSecurityAuthenticationDefault = "";
    private static byte realmLdapSecurityAuthenticationType = STRING;
    private static String realmLdapUsrClassTopDefault = "";
    private static byte realmLdapUsrClassTopType = STRING;
    private static String realmLdapUsrClassPersonDefault = "";
    private static byte realmLdapUsrClassPersonType = STRING;
    private static String realmLdapUsrClassOrganizationalPersonDefault = "";
    private static byte realmLdapUsrClassOrganizationalPersonType = STRING;
    private static String realmLdapUsrClassInetOrgPersonDefault = "";
    private static byte realmLdapUsrClassInetOrgPersonType = STRING;
    private static String realmLdapGrpClassTopDefault = "";
    private static byte realmLdapGrpClassTopType = STRING;
    private static String realmLdapGrpClassGrpOfUniqueNameDefault = "";
    private static byte realmLdapGrpClassGrpOfUniqueNameType = STRING;
    private static String realmLdapGrpClassUniqueMemberDefault = "";
    private static byte realmLdapGrpClassUniqueMemberType = STRING;
    private static String realmLdapUserNameAttributeDefault = "";
    private static byte realmLdapUserNameAttributeType = STRING;
    private static String realmLdapUserPasswordAttributeDefault = "";
    private static byte realmLdapUserPasswordAttributeType = STRING;
    private static String realmLdapGroupNameAttributeDefault = "";
    private static byte realmLdapGroupNameAttributeType = STRING;
    private static String realmLdapGroupUserNameAttributeDefault = "";
    private static byte realmLdapGroupUserNameAttributeType = STRING;
    private static String realmLdapUserDnDefault = "";
    private static byte realmLdapUserDnType = STRING;
    private static String realmLdapGroupDnDefault = "";
    private static byte realmLdapGroupDnType = STRING;
    private static String realmLdapAclContextCnDefault = "";
    private static byte realmLdapAclContextCnType = STRING;
    /**
     * This class-name default is stored under REALM.PRINCIPAL.CACHE.FALLBACK_MANAGER, and the byte
     * after it is that key's STRING type. REALM.ACL uses realmAclDefault instead.
     */
    private static String aclManagerImplDefault = "pelvibex.jms.realm.acl.def.AclManagerImpl";
    private static byte realmPrincipalCacheFallbackManagerType = STRING;
    private static String realmPrincipalCacheEveryTimeAuthenticateDefault = "false";
    private static byte realmPrincipalCacheEveryTimeAuthenticateType = BOOLEAN;
    private static String realmPrincipalCacheRefreshRateDefault = "30000";
    private static byte realmPrincipalCacheRefreshRateType = NUMERIC;
    private static String realmRdbmsInitializeDefault = "true";
    private static byte realmRdbmsInitializeType = BOOLEAN;
    private static String aclRdbmsInitializeDefault = "true";
    private static byte aclRdbmsInitializeType = BOOLEAN;
    /**
     * START_DISPATCHER defaults to true, and DISPATCHER_CONFIG_FILE to dispatcher.xml.
     */
    private static String startDispatcherDefault = "true";
    private static byte startDispatcherType = BOOLEAN;
    private static String dispatcherConfigFileDefault = "dispatcher.xml";
    private static byte dispatcherConfigFileType = STRING;
    /**
     * IN_MEMORY_BUFFER_SIZE_PER_QUEUE defaults to 524288 and NP_IN_MEMORY_BUFFER_SIZE_PER_QUEUE to
     * 1048576, both NUMERIC.
     */
    private static String inMemoryBufferSizePerQueueDefault = "524288";
    private static byte inMemoryBufferSizePerQueueType = NUMERIC;
    private static String npInMemoryBufferSizePerQueueDefault = "1048576";
    private static byte npInMemoryBufferSizePerQueueType = NUMERIC;
    private static String noOfMsgPerFileForPtpDefault = "100";
    private static byte noOfMsgPerFileForPtpType = NUMERIC;
    /**
     * BOOLEAN with an empty default, so checkType on the default text returns false.
     */
    private static String modifyReceiverIndexIfNoMsgFoundDefault = "";
    private static byte modifyReceiverIndexIfNoMsgFoundType = BOOLEAN;
    private static String qgmsFilesCompactionPercentDefault = "10";
    private static byte qgmsFilesCompactionPercentType = NUMERIC;
    private static String qgmsFilesCompactionCountDefault = "50";
    private static byte qgmsFilesCompactionCountType = NUMERIC;
    private static String qgmsMaxOpenHandleCountDefault = "200";
    private static byte qgmsMaxOpenHandleCountType = NUMERIC;
    private static String storeNpMessagesInDbDefault = "false";
    private static byte storeNpMessagesInDbType = BOOLEAN;
    private static String enableDeadMessageQDefault = "false";
    private static byte enableDeadMessageQType = BOOLEAN;
    private static String dmqExpirationTimeDefault = "10000";
    private static byte dmqExpirationTimeType = NUMERIC;
    private static String disableNotificationOfDeadMessagesDefault = "true";
    private static byte disableNotificationOfDeadMessagesType = BOOLEAN;
    private static String cleanupDmqAtServerStartupDefault = "false";
    private static byte cleanupDmqAtServerStartupType = BOOLEAN;
    private static String qgmsPathDefault = "";
    private static byte qgmsPathType = STRING;
    private static String securityPathDefault = "";
    private static byte securityPathType = STRING;
    /**
     * The same naming as the other pairs of this kind: the String ending in DefaultValue is the
     * ExTopic.PURGE_LEVEL_INDEX default, and exTopicPurgeLevelIndexDefault is its NUMERIC type.
     */
    private static String exTopicPurgeLevelIndexDefaultValue = "";
    private static byte exTopicPurgeLevelIndexDefault = NUMERIC;
    private static String exTopicMinimumPurgeDifferenceDefault = "";
    private static byte exTopicMinimumPurgeDifferenceType = NUMERIC;
    private static String exTopicMaxInqueueBufferSizeDefault = "";
    private static byte exTopicMaxInqueueBufferSizeType = NUMERIC;
    private static String exTopicPublisherSlowDownUnitDefault = "";
    private static byte exTopicPublisherSlowDownUnitType = NUMERIC;
    private static String exTopicMaxPublisherSlowDownAttemptsDefault = "false";
    private static byte exTopicMaxPublisherSlowDownAttemptsType = BOOLEAN;
    private static String exTopicUsePublisherSlowdownAlgoDefault = "";
    private static byte exTopicUsePublisherSlowdownAlgoType = NUMERIC;
    private static String exTopicAllowDeletionOfSubtopicsDefault = "false";
    private static byte exTopicAllowDeletionOfSubtopicsType = BOOLEAN;
    /**
     * TopicDemuxJob wait-time defaults of 1 and 128, both NUMERIC.
     */
    private static String topicDemuxJobMinDemuxWaitTimeDefault = "1";
    private static byte topicDemuxJobMinDemuxWaitTimeType = NUMERIC;
    private static String topicDemuxJobMaxDemuxWaitTimeDefault = "128";
    private static byte topicDemuxJobMaxDemuxWaitTimeType = NUMERIC;
    private static String exTopicSubscriberHandleBasicAllowedSizeDefault = "";
    private static byte exTopicSubscriberHandleBasicAllowedSizeType = NUMERIC;
    private static String exTopicSubscriberHandleIncrementSizeDefault = "";
    private static byte exTopicSubscriberHandleIncrementSizeType = NUMERIC;
    private static String exTopicSubscriberHandleMinimumAllowedSizeDefault = "";
    private static byte exTopicSubscriberHandleMinimumAllowedSizeType = NUMERIC;
    private static String exTopicSubscriberHandleMaxMessagesInOneReceiveDefault = "";
    private static byte exTopicSubscriberHandleMaxMessagesInOneReceiveType = NUMERIC;
    /**
     * The ExTopicSubscriberHandle.THRESHOLD_LIMIT default is 65536 and BACKOFF_TRIGGER_PERCENT
     * defaults to 60.
     */
    private static String exTopicSubscriberHandleThresholdLimitDefault = "65536";
    private static byte exTopicSubscriberHandleThresholdLimitType = NUMERIC;
    private static String exTopicSubscriberHandleBackoffTriggerPercentDefault = "60";
    private static byte exTopicSubscriberHandleBackoffTriggerPercentType = NUMERIC;
    private static String exTopicSubscriberHandleDiscardedMessagesClubCountDefault = "";
    private static byte exTopicSubscriberHandleDiscardedMessagesClubCountType = NUMERIC;
    private static String exTopicSubscriberHandleCommitAlgoUsedDefault = "";
    private static byte exTopicSubscriberHandleCommitAlgoUsedType = BOOLEAN;
    /**
     * OVERFLOW_FROM_TOP_ALGO_ENABLED defaults to false. ExTopic.DELETE_SUBTOPICS is BOOLEAN with
     * an empty default.
     */
    private static String overflowFromTopAlgoEnabledDefault = "false";
    private static byte overflowFromTopAlgoEnabledType = BOOLEAN;
    private static String exTopicDeleteSubtopicsDefault = "";
    private static byte exTopicDeleteSubtopicsType = BOOLEAN;
    private static String tgmsPathDefault = "";
    private static byte tgmsPathType = STRING;
    /**
     * IN_MEMORY_BUFFER_SIZE is NUMERIC with an empty default. The per-file counts after it default
     * to 1000.
     */
    private static String inMemoryBufferSizeDefault = "";
    private static byte inMemoryBufferSizeType = NUMERIC;
    private static String noOfMsgPerFileForPubsubDefault = "1000";
    private static byte noOfMsgPerFileForPubsubType = NUMERIC;
    private static String noOfSubscribersPerFileForPubsubDefault = "1000";
    private static byte noOfSubscribersPerFileForPubsubType = NUMERIC;
    private static String tgmsFilesCompactionPercentDefault = "10";
    private static byte tgmsFilesCompactionPercentType = NUMERIC;
    private static String tgmsMaxOpenHandleCountDefault = "200";
    private static byte tgmsMaxOpenHandleCountType = NUMERIC;
    private static String tgmsFilesCompactionCountDefault = "50";
    private static byte tgmsFilesCompactionCountType = NUMERIC;
    /**
     * The pool defaults from here are empty text for the DEMUX, SEND, QREAD and COMMIT pools, with
     * the one exception of the QREAD worker priority.
     */
    private static String demuxPoolMinimumJobWorkersDefault = "";
    private static byte demuxPoolMinimumJobWorkersType = NUMERIC;
    private static String demuxPoolMaximumJobWorkersDefault = "";
    private static byte demuxPoolMaximumJobWorkersType = NUMERIC;
    private static String demuxPoolWorkerWaitTimeoutDefault = "";
    private static byte demuxPoolWorkerWaitTimeoutType = NUMERIC;
    private static String demuxPoolThreadCrisisRememberedTillDefault = "";
    private static byte demuxPoolThreadCrisisRememberedTillType = NUMERIC;
    private static String demuxPoolJobsPerWorkerDefault = "";
    private static byte demuxPoolJobsPerWorkerType = NUMERIC;
    private static String demuxPoolWorkerPriorityDefault = "";
    private static byte demuxPoolWorkerPriorityType = NUMERIC;
    private static String sendPoolMinimumJobWorkersDefault = "";
    private static byte sendPoolMinimumJobWorkersType = NUMERIC;
    private static String sendPoolMaximumJobWorkersDefault = "";
    private static byte sendPoolMaximumJobWorkersType = NUMERIC;
    private static String sendPoolWorkerWaitTimeoutDefault = "";
    private static byte sendPoolWorkerWaitTimeoutType = NUMERIC;
    private static String sendPoolThreadCrisisRememberedTillDefault = "";
    private static byte sendPoolThreadCrisisRememberedTillType = NUMERIC;
    private static String sendPoolJobsPerWorkerDefault = "";
    private static byte sendPoolJobsPerWorkerType = NUMERIC;
    private static String sendPoolWorkerPriorityDefault = "";
    private static byte sendPoolWorkerPriorityType = NUMERIC;
    private static String qreadPoolMinimumJobWorkersDefault = "";
    private static byte qreadPoolMinimumJobWorkersType = NUMERIC;
    private static String qreadPoolMaximumJobWorkersDefault = "";
    private static byte qreadPoolMaximumJobWorkersType = NUMERIC;
    private static String qreadPoolWorkerWaitTimeoutDefault = "";
    private static byte qreadPoolWorkerWaitTimeoutType = NUMERIC;
    private static String qreadPoolThreadCrisisRememberedTillDefault = "";
    private static byte qreadPoolThreadCrisisRememberedTillType = NUMERIC;
    private static String qreadPoolJobsPerWorkerDefault = "";
    private static byte qreadPoolJobsPerWorkerType = NUMERIC;
    /**
     * The QREAD_POOL.WORKER_PRIORITY default is 7. It is typed NUMERIC, so checkType accepts any
     * long, not only values within a thread-priority range.
     */
    private static String qreadPoolWorkerPriorityDefault = "7";
    private static byte qreadPoolWorkerPriorityType = NUMERIC;
    private static String commitPoolMinimumJobWorkersDefault = "";
    private static byte commitPoolMinimumJobWorkersType = NUMERIC;
    private static String commitPoolMaximumJobWorkersDefault = "";
    private static byte commitPoolMaximumJobWorkersType = NUMERIC;
    private static String commitPoolWorkerWaitTimeoutDefault = "";
    private static byte commitPoolWorkerWaitTimeoutType = NUMERIC;
    private static String commitPoolThreadCrisisRememberedTillDefault = "";
    private static byte commitPoolThreadCrisisRememberedTillType = NUMERIC;
    private static String commitPoolJobsPerWorkerDefault = "";
    private static byte commitPoolJobsPerWorkerType = NUMERIC;
    private static String commitPoolWorkerPriorityDefault = "";
    private static byte commitPoolWorkerPriorityType = NUMERIC;
    /**
     * HTTP_POLLING_INTERVAL defaults to 10000, USE_BLOCKING_RECEIVE to true and
     * TCP_POLLING_INTERVAL to 0.
     */
    private static String httpPollingIntervalDefault = "10000";
    private static byte httpPollingIntervalType = NUMERIC;
    private static String useBlockingReceiveDefault = "true";
    private static byte useBlockingReceiveType = BOOLEAN;
    private static String tcpPollingIntervalDefault = "0";
    private static byte tcpPollingIntervalType = NUMERIC;
    /**
     * CHECK_RUNTIME_COMPATIBILITY, DO_CLIENT_SERVER_HANDSHAKE and CREATE_DEFAULT_ADMIN_OBJECTS
     * default to true, and ENFORCE_JSSE_CLIENT_AUTHENTICATION to false, all BOOLEAN.
     */
    private static String checkRuntimeCompatibilityDefault = "true";
    private static byte checkRuntimeCompatibilityType = BOOLEAN;
    private static String enforceJsseClientAuthenticationDefault = "false";
    private static byte enforceJsseClientAuthenticationType = BOOLEAN;
    private static String monitoringResponseDefault = "";
    private static byte monitoringResponseType = STRING;
    private static String doClientServerHandshakeDefault = "true";
    private static byte doClientServerHandshakeType = BOOLEAN;
    private static String monitoringRequestIdDefault = "-1";
    private static byte monitoringRequestIdType = NUMERIC;
    private static String createDefaultAdminObjectsDefault = "true";
    private static byte createDefaultAdminObjectsType = BOOLEAN;
    /**
     * The PTP prefetch defaults are a count of 3, a threshold of 1 and a size of 262144, all
     * NUMERIC. checkType does not relate them to each other.
     */
    private static String ptpPrefetchCountDefault = "3";
    private static byte ptpPrefetchCountType = NUMERIC;
    private static String ptpPrefetchThresholdDefault = "1";
    private static byte ptpPrefetchThresholdType = NUMERIC;
    /**
     * HA.SOCKET_TIMEOUT defaults to 30000, and the gateway error message key is STRING.
     */
    private static String haSocketTimeoutDefault = "30000";
    private static byte haSocketTimeoutType = NUMERIC;
    private static String haGatewayListenerNotUpErrorMesgDefault = "Connection refused";
    private static byte haGatewayListenerNotUpErrorMesgType = STRING;
    private static String ptpPrefetchSizeDefault = "262144";
    private static byte ptpPrefetchSizeType = NUMERIC;
    private static String senderBlockingIntervalDefault = "10";
    private static byte senderBlockingIntervalType = NUMERIC;
    /**
     * There is no String field for this key. Its default comes from the public
     * USE_PELVIBEX_CBR_DEF.
     */
    private static byte usePelvibexCbrType = BOOLEAN;
    /**
     * VALIDATE_VALUES defaults to false.
     */
    private static String validateValuesDefault = "false";
    private static byte validateValuesType = BOOLEAN;
    /**
     * DB_TABLE_NAME_PREFIX's STRING type. Its default is the public DB_TABLE_NAME_PREFIX_DEF, not
     * a private field.
     */
    private static byte dbTableNamePrefixType = STRING;
    private static String sessionStopTimeoutDefault = "10000";
    private static byte sessionStopTimeoutType = NUMERIC;
    private static String useConnectionLevelBufferingDefault = "true";
    private static byte useConnectionLevelBufferingType = BOOLEAN;
    private static String serializeWhilePublishingDefault = "true";
    private static byte serializeWhilePublishingType = BOOLEAN;
    private static String connectionBufferSizeDefault = "65536";
    private static byte connectionBufferSizeType = NUMERIC;
    private static String useOptimizedTcpReceiveDefault = "true";
    private static byte useOptimizedTcpReceiveType = BOOLEAN;
    private static String dupsOkBatchSizeDefault = "20";
    private static byte dupsOkBatchSizeType = NUMERIC;
    private static String compressionTriggerSizeDefault = "2048000";
    private static byte compressionTriggerSizeType = NUMERIC;
    private static String stateTransitionOnReceiveSocketDefault = "true";
    private static byte stateTransitionOnReceiveSocketType = BOOLEAN;
    /**
     * Types only: the defaults of these six keys come from the public *_DEF fields declared next
     * to the keys. SERVER_ID's type follows them.
     */
    private static byte enableLruForCacheTableType = BOOLEAN;
    private static byte cacheTableWaitIntervalOnGcType = NUMERIC;
    private static byte enableAclBasedDestinationSecurityType = BOOLEAN;
    private static byte systemEncodingFormatType = STRING;
    private static byte largeUtfInMsgSupportedType = BOOLEAN;
    private static byte disableSocketReaderCacheType = BOOLEAN;
    private static byte serverIdType = STRING;
    /**
     * The REMOTE_ and RP_ QGMS and TGMS keys default to these class names. The ZIP_NAME_ and
     * UNZIP_DIR_NAME_ keys between them get only STRING types.
     */
    private static String remoteQgmsManagerClass = "pelvibex.jms.ha.rp.queue.proxy.QGMSManager";
    private static byte remoteQgmsManagerType = STRING;
    private static String rpQgmsManagerClass = "pelvibex.jms.ha.rp.queue.rp.RpQGMSManager";
    private static byte rpQgmsManagerType = STRING;
    private static byte zipNameQgmsDbType = STRING;
    private static byte unzipDirNameQgmsDbType = STRING;
    private static String remoteTgmsManagerClass = "pelvibex.jms.ha.rp.topic.proxy.GMSManager";
    private static byte remoteTgmsManagerType = STRING;
    private static String rpTgmsManagerClass = "pelvibex.jms.ha.rp.topic.rp.RpGMSManager";
    private static byte rpTgmsManagerType = STRING;
    private static byte zipNameTgmsDbType = STRING;
    private static byte unzipDirNameTgmsDbType = STRING;


    // =================================================================
// ****** DEFAULT VALUES FOR ALL CONFIGURATION KEYS (END) ********
// =================================================================

    public static byte getType(String key) {
        // Looks the key up and unboxes the stored Byte. The table is null before intialize, so
        // this throws NullPointerException then; Hashtable.get also throws it for a null key. The
        // cast holds because initConfigTypes stores only Byte values.
        Byte t = (Byte) m_configTypes.get(key);
        // A key with no entry returns ERROR (0) instead of throwing. For example,
        // getType("ENABLE_SSL") gives BOOLEAN (3), but getType("enable_ssl") gives ERROR because
        // the match is case-sensitive.
        if (t == null)
            return ERROR;
        return t.byteValue();
    }

    /**
     * Returns the default text exactly as registered, or null when the key has no default entry.
     * For ZIP_NAME_QGMS_DB that means null even though getType reports STRING, so a null here does
     * not by itself mean the key is unknown.
     */
    public static String getDefaultValue(String key) {
        // Hashtable.get throws NullPointerException for a null key, and also before intialize,
        // when the table itself is null. The cast holds because initDefaultConfigValues puts only
        // Strings.
        return (String) m_defaultConfigvalues.get(key);
    }

    /**
     * Reports whether text fits a type. Only BOOLEAN and NUMERIC are tested; STRING, ERROR and any
     * other byte fall through and return true. The caller supplies the type, usually from getType,
     * so a value for an unregistered key, which maps to ERROR, is accepted.
     */
    public static boolean checkType(byte type, String value) {
        // Surrounding whitespace is removed before every test, so " 42 " passes as NUMERIC. The
        // reassignment is local, and the caller's string is unchanged. A null value throws
        // NullPointerException here.
        value = value.trim();
        // Starts true so that types with no branch pass. Only the BOOLEAN branch can set it to
        // false; the NUMERIC branch returns from inside its catch when parsing fails.
        boolean check = true;
        if (type == BOOLEAN) {
            // Accepts the two words in any case, for example "tRuE"; "1", "yes" and an empty
            // string reach the final else and set check to false.
            if (value.equalsIgnoreCase("TRUE"))
                check = true;
            else if (value.equalsIgnoreCase("FALSE"))
                check = true;
            else
                check = false;
        } else if (type == NUMERIC) {
            // A plain integer is tried first. Long.parseLong accepts an optional sign, so
            // "240000", "+7" and "-1" pass here; the parsed value is discarded and check stays
            // true.
            try {
                Long.parseLong(value);
            } catch (NumberFormatException ne) {
                // Text that Long.parseLong rejects gets a second chance as an expression. This
                // covers decimals such as "1.5", integers beyond long range such as
                // "9223372036854775808", and formulas. Whether it passes depends only on
                // Util.evaluateExpression returning without a PelvibexException, and the evaluated
                // result is discarded.
                try {
                    Util.evaluateExpression(value);
                    return true;
                } catch (PelvibexException fe) {
                    // Only PelvibexException is caught here. Any other exception from the evaluator
                    // goes up to the caller of checkType.
                    return false;
                }
            }
        }
        // This return is reached by STRING, ERROR and other types with check still true, by
        // BOOLEAN with check set by the word test, and by NUMERIC text that Long.parseLong
        // accepted.
        return check;
    }

    /**
     * Empties both tables in place rather than discarding them, so afterwards getType returns
     * ERROR and getDefaultValue returns null for every key until intialize builds new tables.
     * Calling it before intialize throws NullPointerException.
     */
    public static void cleanup() {
        // Each Hashtable call locks only its own table, so the two clear calls are not one atomic
        // step; a reader on another thread can see the types gone while the defaults are still
        // present.
        m_configTypes.clear();
        m_defaultConfigvalues.clear();
    }

    /**
     * Builds both tables from scratch each time it runs. A second call replaces the table objects,
     * so a class in the package that kept a reference to an old table keeps seeing the old
     * contents.
     */
    public static void intialize() {
        // Defaults are registered first. If a default field is null, put throws here and
        // initConfigTypes never runs. m_configTypes then stays as it was (null on a first call),
        // while m_defaultConfigvalues is a new, partly filled table.
        initDefaultConfigValues();
        // Types are registered second. The two methods share no state, so this order changes the
        // result only when the first method throws.
        initConfigTypes();
    }

    /**
     * Registers one boxed Byte per key. Each put reads the key field's current text, so equal
     * texts collapse into one entry and the later put wins; both shared LDAP keys register STRING
     * either way. A key field set to null makes put throw NullPointerException and leaves the
     * table partly filled.
     */
    private static void initConfigTypes() {
        // A new table is assigned to the shared field before any put, so while it is being filled
        // it is already visible to getType, though still incomplete.
        m_configTypes = new Hashtable();
        // A raw Hashtable stores objects, so each byte type is boxed with new Byte; getType casts
        // the value back to Byte and unboxes it.
        m_configTypes.put(LICENSE_KEY_PATH, new Byte(licenseKeyPathType));
        m_configTypes.put(CONFIG_FILES_PATH, new Byte(configFilesPathType));
        m_configTypes.put(ENABLE_SSL, new Byte(enableSslType));
        m_configTypes.put(USE_SINGLE_SOCKET_FOR_SEND_RECEIVE, new Byte(
            useSingleSocketType));
        m_configTypes.put(MONITORING_RESPONSE, new Byte(
            monitoringResponseType));
        m_configTypes.put(MONITORING_REQUEST_ID, new Byte(
            monitoringRequestIdType));
        m_configTypes.put(DO_CLIENT_SERVER_HANDSHAKE, new Byte(
            doClientServerHandshakeType));
        m_configTypes.put(CREATE_DEFAULT_ADMIN_OBJECTS, new Byte(
            createDefaultAdminObjectsType));
        m_configTypes.put(PING_TIMEOUT_INTERVAL, new Byte(
            pingTimeoutIntervalType));
        m_configTypes.put(LOG_MANAGER, new Byte(logManagerType));
        m_configTypes.put(REALM_MANAGER, new Byte(realmManagerType));
        m_configTypes.put(TRACE_MANAGER, new Byte(traceManagerType));
        m_configTypes.put(TRACE_CLASS, new Byte(traceClassType));
        m_configTypes.put(CACHE_MANAGER, new Byte(cacheManagerType));
        m_configTypes.put(NAMING_MANAGER, new Byte(namingManagerType));
        m_configTypes.put(FALLBACK_NAMING_MANAGER, new Byte(
            fallbackNamingManagerType));
        m_configTypes.put(NAMING_MANAGER_OBJECT_TTL, new Byte(
            namingManagerObjectTtlType));
        m_configTypes.put(MEMORY_MANAGER, new Byte(memoryManagerType));
        m_configTypes.put(JOB_MANAGER, new Byte(jobManagerType));
        m_configTypes.put(THREAD_MANAGER, new Byte(threadManagerType));
        m_configTypes.put(SYSTEM_EVENT_MANAGER, new Byte(
            systemEventManagerType));
        m_configTypes.put(LICENSE_MANAGER, new Byte(licenseManagerType));
        m_configTypes.put(ADMIN_SERVICE_MANAGER, new Byte(
            adminServiceManagerType));
        m_configTypes.put(NAMING_SERVICE_MANAGER, new Byte(
            namingServiceManagerType));
        m_configTypes.put(PUBSUB_SERVICE_MANAGER, new Byte(
            pubsubServiceManagerType));
        m_configTypes.put(ROLL_BACK_MSG_IMMEDIATELY, new Byte(
            rollBackMsgImmediatelyType));
        m_configTypes.put(PTP_IMPL, new Byte(ptpImplType));
        m_configTypes.put(XA_PTP_IMPL, new Byte(xaPtpImplType));
        m_configTypes.put(PTP_SERVICE_MANAGER, new Byte(
            ptpServiceManagerType));
        m_configTypes.put(XA_PTP_SERVICE_MANAGER, new Byte(
            xaPtpServiceManagerType));
        m_configTypes.put(PING_SERVICE_MANAGER, new Byte(
            pingServiceManagerType));
        m_configTypes.put(DISPATCHER_MANAGER, new Byte(
            dispatcherManagerType));
        m_configTypes.put(SNOOPER_MANAGER, new Byte(snooperManagerType));
        // Registers STRING under the text shared with NM_LDAP_INITIAL_CONTEXT_FACTORY. The later
        // put for that field overwrites this entry with the same type.
        m_configTypes.put(INITIAL_CONTEXT_FACTORY, new Byte(
            ldapInitialContextFactoryType));
        m_configTypes.put(PROVIDER_URL, new Byte(ldapProviderUrlType));
        m_configTypes.put(INCLUDE_MESSAGEID, new Byte(includeMessageIdType));
        m_configTypes.put(ALLOW_DURABLE_CONNECTIONS, new Byte(
            allowDurableConnectionsType));
        m_configTypes.put(ENABLE_AUTO_REVALIDATION, new Byte(
            enableAutoRevalidationType));
        m_configTypes.put(FORCEFULLY_KILL_DSUBSCRIBER, new Byte(
            forcefullyKillDsubscriberType));
        m_configTypes.put(ENABLE_EVENTS, new Byte(enableEventsType));
        m_configTypes.put(USE_PELVIBEX_XA, new Byte(usePelvibexXaType));
        m_configTypes.put(EXCLUSIVE_LOCK_ACQUIRE_TIMEOUT, new Byte(exclusiveLockAcquireTimeoutType));
        m_configTypes.put(EXCLUSIVE_LOCK_TIMEOUT_CHECK_INTERVAL, new Byte(exclusiveLockTimeoutCheckIntervalType));
        m_configTypes.put(ENABLE_PERFORMANCE_TUNING_MODE, new Byte(performanceTuningModeType));
        m_configTypes.put(ENABLE_RDBMS_DB, new Byte(enableRdbmsDbType));
        m_configTypes.put(MAX_CACHED_PS, new Byte(maxCachedPsType));
        m_configTypes.put(MaxJDBCConnections, new Byte(maxJdbcConnectionsType));
        m_configTypes.put(DefaultJDBCConnections, new Byte(
            defaultJdbcConnectionsType));
        m_configTypes.put(JDBCLogin, new Byte(jdbcLoginType));
        m_configTypes.put(JDBCPassword, new Byte(jdbcPasswordType));
        m_configTypes.put(JDBCDriver, new Byte(jdbcDriverType));
        m_configTypes.put(JDBCConnectionURL, new Byte(
            jdbcConnectionUrlType));
        m_configTypes.put(JDBCProperties, new Byte(jdbcPropertiesType));
        m_configTypes.put(ENABLE_HA, new Byte(enableHaType));
        m_configTypes.put(HA_IS_PRIMARY, new Byte(haIsPrimaryType));
        m_configTypes.put(HA_PING_PORT, new Byte(haPingPortType));
        m_configTypes.put(HA_BACKUP_IP_ADDRESS, new Byte(
            haBackupIpAddressType));
        m_configTypes.put(HA_BACKUP_SERVER_PORT, new Byte(
            haBackupServerPortType));
        m_configTypes
            .put(HA_BACKUP_PING_PORT, new Byte(haBackupPingPortType));
        m_configTypes.put(HA_PING_INTERVAL, new Byte(haPingIntervalType));
        m_configTypes.put(HA_IP_GATEWAY_MACHINE, new Byte(
            haIpGatewayMachineType));
        m_configTypes.put(HA_PORT_GATEWAY_MACHINE, new Byte(
            haPortGatewayMachineType));
        m_configTypes.put(SOCKET_CREATION_TIMEOUT_INTERVAL, new Byte(
            socketCreationTimeoutIntervalType));
        m_configTypes.put(JDBC_CONNECTION_TIMEOUT_INTERVAL, new Byte(
            jdbcConnectionTimeoutIntervalType));
        m_configTypes.put(ENABLE_EXPIRED_MESSAGE_CLEANUP, new Byte(enableExpiredMessageCleanupType));
        m_configTypes.put(EXPIRED_MESSAGE_CLEANUP_INTERVAL, new Byte(expiredMessageCleanupIntervalType));
        m_configTypes.put(CLOCK_TICK_FOR_MONITORING, new Byte(clockTickForMonitoringType));
        m_configTypes.put(CONNECTION_CREATION_REQUEST_TIMOUT, new Byte(connectionCreationRequestTimoutType));
        // jumpDeletedFilesDefault is the BOOLEAN type byte, not a text default; the text is in
        // jumpDeletedFilesDefaultValue.
        m_configTypes.put(JUMP_DELETED_FILES, new Byte(jumpDeletedFilesDefault));

        m_configTypes.put(DO_HANDSHAKE_IN_WORKER_THREAD, new Byte(doHandshakeInWorkerThreadType));
        m_configTypes.put(LOG_MANAGER_INCLUDE_TIME_STAMP, new Byte(
            logManagerIncludeTimeStampType));
        m_configTypes.put(LOG_MANAGER_INCLUDE_IP_ADDRESS, new Byte(logManagerIncludeIpAddressType));
        m_configTypes.put(LOG_MANAGER_NO_OF_FILES, new Byte(logManagerNoOfFilesType));
        m_configTypes.put(LOG_MANAGER_NO_OF_LINES_PER_FILE, new Byte(logManagerNoOfLinesPerFileType));
        m_configTypes.put(LOG_MANAGER_FILE_PREFIX, new Byte(logManagerFilePrefixType));
        m_configTypes.put(LOG_PATH, new Byte(logPathType));
        m_configTypes.put(SERVER_ADDRESS, new Byte(serverAddressType));
        m_configTypes.put(ENABLE_LOG, new Byte(enableLogType));
        m_configTypes.put(PATH, new Byte(pathType));
        m_configTypes.put(USE_NAGLES_ALGO, new Byte(useNaglesAlgoType));
        m_configTypes.put(ENSURE_UNIQUENESS_OF_CLIENT_ID, new Byte(ensureUniquenessOfClientIdType));
        m_configTypes.put(ALLOW_ONTHEFLY_CREATION_OF_DESTINATIONS, new Byte(allowOnTheFlyDestinationCreationType));
        m_configTypes.put(QGMS_MANAGER, new Byte(qgmsManagerType));
        m_configTypes.put(QGMS_MANAGER_NP, new Byte(qgmsManagerNpType));
        m_configTypes.put(TGMS_MANAGER, new Byte(tgmsManagerType));
        m_configTypes.put(NM_LDAP_SECURITY_PRINCIPAL, new Byte(ldapSecurityPrincipalType));
        m_configTypes.put(NM_LDAP_SECURITY_CREDENTIALS, new Byte(ldapSecurityCredentialsType));
        // A second put for the text NM.LDAP.INITIAL_CONTEXT_FACTORY. Hashtable.put replaces the
        // earlier value, and both are STRING, so the entry's type is unchanged; the same holds for
        // the provider URL on the next line.
        m_configTypes.put(NM_LDAP_INITIAL_CONTEXT_FACTORY, new Byte(ldapInitialContextFactoryNmType));
        m_configTypes.put(NM_LDAP_PROVIDER_URL, new Byte(ldapProviderUrlNmType));
        m_configTypes.put(NM_LDAP_BASEDN_FOR_SEARCH, new Byte(ldapBasednForSearchType));
        m_configTypes.put(TOPICS_BASEDN, new Byte(topicsBasednType));
        m_configTypes.put(QUEUES_BASEDN, new Byte(queuesBasednType));
        m_configTypes.put(TOPICCF_BASEDN, new Byte(topicCfBasednType));
        m_configTypes.put(QUEUECF_BASEDN, new Byte(queueCfBasednType));
        m_configTypes.put(ADMINCF_BASEDN, new Byte(adminCfBasednType));
        m_configTypes.put(UNIFIEDCF_BASEDN, new Byte(unifiedCfBasednType));
        m_configTypes.put(NM_RDBMS_INITIALIZE, new Byte(nmRdbmsInitializeType));
        m_configTypes.put(RDBMS_NM_DRIVER, new Byte(rdbmsNmDriverType));
        m_configTypes.put(RDBMS_NM_DBURL, new Byte(rdbmsNmDbUrlType));
        m_configTypes.put(RDBMS_NM_DB_USER, new Byte(rdbmsNmDbUserType));
        // The bytes named *Default here are the STRING types of these two keys, following the
        // naming of their field pairs.
        m_configTypes.put(RDBMS_NM_DB_PASSWORD, new Byte(rdbmsNmDbPasswordDefault));
        m_configTypes.put(NM_SQL_STATEMENTS_FILE, new Byte(nmSqlStatementsFileDefault));
        m_configTypes.put(SNOOPER_ENABLED, new Byte(snooperEnabledType));
        m_configTypes.put(SNOOPER_CONFIG_FILE, new Byte(snooperConfigFileType));
        m_configTypes.put(ExConnectionManager_MAX_SOCKET_CONNECTIONS, new Byte(exConnectionManagerMaxSocketConnectionsType));
        m_configTypes.put(OBJECT_MANAGER_HASHCODE_REUSE_ALGO_USED, new Byte(objectManagerHashcodeReuseAlgoType));
        m_configTypes.put(OBJECT_MANAGER_MAX_HASHCODE_VALIDATION_ATTEMPTS, new Byte(objectManagerMaxHashcodeValidationAttemptsType));
        m_configTypes.put(ExternalServiceManager, new Byte(externalServiceManagerType));
        m_configTypes.put(TRACE_CONFIG_FILE, new Byte(traceConfigFileType));
        m_configTypes.put(SERVER_NAME, new Byte(serverNameType));
        m_configTypes.put(DecoderClassName, new Byte(decoderClassNameType));
        m_configTypes.put(RECHECK_STATE_DIFFERENCE, new Byte(recheckStateDifferenceType));
        m_configTypes.put(MEMORY_CONSUMPTION_PERCENTAGE_THRESHOLD, new Byte(memoryConsumptionPercentageThresholdType));
        m_configTypes.put(MAX_MEMORY_ALLOWED, new Byte(maxMemoryAllowedType));
        m_configTypes.put(SESSION_STATE_DEBUG, new Byte(sessionStateDebugType));
        m_configTypes.put(SUGGESTED_OPEN_HANDLE_COUNT, new Byte(suggestedOpenHandleCountType));
        m_configTypes.put(CACHE_IMPL_CLASS_NAME, new Byte(cacheImplClassNameType));
        m_configTypes.put(MAX_SCRATCH_SIZE, new Byte(maxScratchSizeType));
        m_configTypes.put(MAX_TRANSACTION_BUFFER_SIZE, new Byte(maxTransactionBufferSizeType));
        m_configTypes.put(UPPER_TRANSITION_LEVEL, new Byte(upperTransitionLevelType));
        m_configTypes.put(LOWER_TRANSITION_LEVEL, new Byte(lowerTransitionLevelType));
        m_configTypes.put(REALM_PRINCIPAL, new Byte(realmPrincipalType));
        m_configTypes.put(REALM_ACL, new Byte(realmAclType));
        m_configTypes.put(MAX_PASSWD_LENGTH, new Byte(maxPasswdLengthType));
        m_configTypes.put(MAX_MEMBER_COUNT, new Byte(maxMemberCountType));
        m_configTypes.put(REALM_PRINCIPAL_PATH, new Byte(realmPrincipalPathType));
        m_configTypes.put(REALM_PRINCIPAL_FILES_COMPACTION_PERCENT, new Byte(realmPrincipalFilesCompactionPercentType));
        m_configTypes.put(REALM_PRINCIPAL_FILES_COMPACTION_COUNT, new Byte(realmPrincipalFilesCompactionCountType));
        m_configTypes.put(REALM_PRINCIPAL_MAX_OPEN_HANDLE_COUNT, new Byte(realmPrincipalMaxOpenHandleCountType));
        m_configTypes.put(REALM_ACL_PATH, new Byte(realmAclPathType));
        m_configTypes.put(REALM_ACL_FILES_COMPACTION_PERCENT, new Byte(realmAclFilesCompactionPercentType));
        m_configTypes.put(REALM_ACL_FILES_COMPACTION_COUNT, new Byte(realmAclFilesCompactionCountType));
        m_configTypes.put(REALM_ACL_MAX_OPEN_HANDLE_COUNT, new Byte(realmAclMaxOpenHandleCountType));
        m_configTypes.put(MAX_ACE_PER_ACL, new Byte(maxAcePerAclType));
        m_configTypes.put(SECURITY_FILES_COMPACTION_PERCENT, new Byte(securityFilesCompactionPercentType));
        m_configTypes.put(SECURITY_FILES_COMPACTION_COUNT, new Byte(securityFilesCompactionCountType));
        m_configTypes.put(ALL_PERMISSIONS_POSITIVE, new Byte(allPermissionsPositiveType));
        m_configTypes.put(CREATE_DEFAULT_ACLS, new Byte(createDefaultAclsType));
        m_configTypes.put(ALLOW_ON_FLY_ACL_CHECK, new Byte(allowOnFlyAclCheckType));
        m_configTypes.put(RDBMS_PRINCIPAL_DRIVER, new Byte(rdbmsPrincipalDriverType));
        m_configTypes.put(RDBMS_PRINCIPAL_DBURL, new Byte(rdbmsPrincipalDbUrlType));
        m_configTypes.put(RDBMS_PRINCIPAL_DB_USER, new Byte(rdbmsPrincipalDbUserType));
        m_configTypes.put(RDBMS_PRINCIPAL_DB_PASSWORD, new Byte(rdbmsPrincipalDbPasswordType));
        m_configTypes.put(PRINCIPAL_SQL_STATEMENTS_FILE, new Byte(principalSqlStatementsFileType));
        m_configTypes.put(RDBMS_ACL_DRIVER, new Byte(rdbmsAclDriverType));
        m_configTypes.put(RDBMS_ACL_DBURL, new Byte(rdbmsAclDbUrlType));
        m_configTypes.put(RDBMS_ACL_DB_USER, new Byte(rdbmsAclDbUserType));
        m_configTypes.put(RDBMS_ACL_DB_PASSWORD, new Byte(rdbmsAclDbPasswordType));
        m_configTypes.put(ACL_SQL_STATEMENTS_FILE, new Byte(aclSqlStatementsFileType));
        m_configTypes.put(REALM_LDAP_PROVIDER_URL, new Byte(realmLdapProviderUrlType));
        m_configTypes.put(REALM_LDAP_PROVIDER_DN, new Byte(realmLdapProviderDnType));
        m_configTypes.put(REALM_LDAP_INITIAL_CONTEXT_FACTORY, new Byte(realmLdapInitialContextFactoryType));
        m_configTypes.put(REALM_LDAP_SECURITY_PRINCIPAL, new Byte(realmLdapSecurityPrincipalType));
        m_configTypes.put(REALM_LDAP_SECURITY_CREDENTIALS, new Byte(realmLdapSecurityCredentialsType));
        m_configTypes.put(REALM_LDAP_SECURITY_AUTHENTICATION, new Byte(realmLdapSecurityAuthenticationType));
        m_configTypes.put(REALM_LDAP_USR_CLASS_TOP, new Byte(realmLdapUsrClassTopType));
        m_configTypes.put(REALM_LDAP_USR_CLASS_PERSON, new Byte(realmLdapUsrClassPersonType));
        m_configTypes.put(REALM_LDAP_USR_CLASS_ORGANIZATIONALPERSON, new Byte(realmLdapUsrClassOrganizationalPersonType));
        m_configTypes.put(REALM_LDAP_USR_CLASS_INETORGPERSON, new Byte(realmLdapUsrClassInetOrgPersonType));
        m_configTypes.put(REALM_LDAP_GRP_CLASS_TOP, new Byte(realmLdapGrpClassTopType));
        m_configTypes.put(REALM_LDAP_GRP_CLASS_GRPOFUNIQUENAME, new Byte(realmLdapGrpClassGrpOfUniqueNameType));
        m_configTypes.put(REALM_LDAP_GRP_CLASS_UNIQUEMEMBER, new Byte(realmLdapGrpClassUniqueMemberType));
        m_configTypes.put(REALM_LDAP_USER_NAME_ATTRIBUTE, new Byte(realmLdapUserNameAttributeType));
        m_configTypes.put(REALM_LDAP_USER_PASSWORD_ATTRIBUTE, new Byte(realmLdapUserPasswordAttributeType));
        m_configTypes.put(REALM_LDAP_GROUP_NAME_ATTRIBUTE, new Byte(realmLdapGroupNameAttributeType));
        m_configTypes.put(REALM_LDAP_GROUP_USER_NAME_ATTRIBUTE, new Byte(realmLdapGroupUserNameAttributeType));
        m_configTypes.put(REALM_LDAP_USER_DN, new Byte(realmLdapUserDnType));
        m_configTypes.put(REALM_LDAP_GROUP_DN, new Byte(realmLdapGroupDnType));
        m_configTypes.put(REALM_LDAP_ACL_CONTEXT_CN, new Byte(realmLdapAclContextCnType));
        // The type for REALM.PRINCIPAL.CACHE.FALLBACK_MANAGER; its default comes from
        // aclManagerImplDefault.
        m_configTypes.put(REALM_PRINCIPAL_CACHE_FALLBACK_MANAGER, new Byte(realmPrincipalCacheFallbackManagerType));
        m_configTypes.put(REALM_PRINCIPAL_CACHE_EVERY_TIME_AUTHENTICATE, new Byte(realmPrincipalCacheEveryTimeAuthenticateType));
        m_configTypes.put(REALM_PRINCIPAL_CACHE_REFRESH_RATE, new Byte(realmPrincipalCacheRefreshRateType));
        m_configTypes.put(REALM_RDBMS_INITIALIZE, new Byte(realmRdbmsInitializeType));
        m_configTypes.put(ACL_RDBMS_INITIALIZE, new Byte(aclRdbmsInitializeType));
        m_configTypes.put(START_DISPATCHER, new Byte(startDispatcherType));
        m_configTypes.put(DISPATCHER_CONFIG_FILE, new Byte(dispatcherConfigFileType));
        m_configTypes.put(IN_MEMORY_BUFFER_SIZE_PER_QUEUE, new Byte(inMemoryBufferSizePerQueueType));
        m_configTypes.put(NP_IN_MEMORY_BUFFER_SIZE_PER_QUEUE, new Byte(npInMemoryBufferSizePerQueueType));
        m_configTypes.put(NO_OF_MSG_PER_FILE_FOR_PTP, new Byte(noOfMsgPerFileForPtpType));
        m_configTypes.put(MODIFY_RECEIVER_INDEX_IF_NO_MSG_FOUND, new Byte(modifyReceiverIndexIfNoMsgFoundType));
        m_configTypes.put(QGMS_FILES_COMPACTION_PERCENT, new Byte(qgmsFilesCompactionPercentType));
        m_configTypes.put(QGMS_FILES_COMPACTION_COUNT, new Byte(qgmsFilesCompactionCountType));
        m_configTypes.put(QGMS_MAX_OPEN_HANDLE_COUNT, new Byte(qgmsMaxOpenHandleCountType));
        m_configTypes.put(STORE_NP_MESSAGES_IN_DB, new Byte(storeNpMessagesInDbType));
        m_configTypes.put(ENABLE_DEADMESSAGEQ, new Byte(enableDeadMessageQType));
        m_configTypes.put(DMQ_EXPIRATION_TIME, new Byte(dmqExpirationTimeType));
        m_configTypes.put(DISABLE_NOTIFICATION_OF_DEAD_MESSAGES, new Byte(disableNotificationOfDeadMessagesType));
        m_configTypes.put(CLEANUP_DMQ_AT_SERVER_STARTUP, new Byte(cleanupDmqAtServerStartupType));
        m_configTypes.put(QGMS_PATH, new Byte(qgmsPathType));
        m_configTypes.put(SECURITY_PATH, new Byte(securityPathType));
        // exTopicPurgeLevelIndexDefault is the NUMERIC type byte for ExTopic.PURGE_LEVEL_INDEX.
        m_configTypes.put(ExTopic_PURGE_LEVEL_INDEX, new Byte(exTopicPurgeLevelIndexDefault));
        m_configTypes.put(ExTopic_MINIMUM_PURGE_DIFFERENCE, new Byte(exTopicMinimumPurgeDifferenceType));
        m_configTypes.put(ExTopic_MAX_INQUEUE_BUFFER_SIZE, new Byte(exTopicMaxInqueueBufferSizeType));
        m_configTypes.put(ExTopic_PUBLISHER_SLOW_DOWN_UNIT, new Byte(exTopicPublisherSlowDownUnitType));
        m_configTypes.put(ExTopic_MAX_PUBLISHER_SLOW_DOWN_ATTEMPTS, new Byte(exTopicMaxPublisherSlowDownAttemptsType));
        m_configTypes.put(ExTopic_USE_PUBLISHER_SLOWDOWN_ALGO, new Byte(exTopicUsePublisherSlowdownAlgoType));
        m_configTypes.put(ExTopic_ALLOW_DELETION_OF_SUBTOPICS, new Byte(exTopicAllowDeletionOfSubtopicsType));
        m_configTypes.put(TopicDemuxJob_MIN_DEMUX_WAIT_TIME, new Byte(topicDemuxJobMinDemuxWaitTimeType));
        m_configTypes.put(TopicDemuxJob_MAX_DEMUX_WAIT_TIME, new Byte(topicDemuxJobMaxDemuxWaitTimeType));
        m_configTypes.put(ExTopicSubscriberHandle_BASIC_ALLOWED_SIZE, new Byte(exTopicSubscriberHandleBasicAllowedSizeType));
        m_configTypes.put(ExTopicSubscriberHandle_INCREMENT_SIZE, new Byte(exTopicSubscriberHandleIncrementSizeType));
        m_configTypes.put(ExTopicSubscriberHandle_MINIMUM_ALLOWED_SIZE, new Byte(exTopicSubscriberHandleMinimumAllowedSizeType));
        m_configTypes.put(ExTopicSubscriberHandle_MAX_MESSAGES_IN_ONE_RECEIVE, new Byte(exTopicSubscriberHandleMaxMessagesInOneReceiveType));
        m_configTypes.put(ExTopicSubscriberHandle_THRESHOLD_LIMIT, new Byte(exTopicSubscriberHandleThresholdLimitType));
        m_configTypes.put(ExTopicSubscriberHandle_BACKOFF_TRIGGER_PERCENT, new Byte(exTopicSubscriberHandleBackoffTriggerPercentType));
        m_configTypes.put(ExTopicSubscriberHandle_DISCARDED_MESSAGES_CLUB_COUNT, new Byte(exTopicSubscriberHandleDiscardedMessagesClubCountType));
        m_configTypes.put(ExTopicSubscriberHandle_COMMIT_ALGO_USED, new Byte(exTopicSubscriberHandleCommitAlgoUsedType));
        m_configTypes.put(OVERFLOW_FROM_TOP_ALGO_ENABLED, new Byte(overflowFromTopAlgoEnabledType));
        m_configTypes.put(ExTopic_DELETE_SUBTOPICS, new Byte(exTopicDeleteSubtopicsType));
        m_configTypes.put(TGMS_PATH, new Byte(tgmsPathType));
        m_configTypes.put(IN_MEMORY_BUFFER_SIZE, new Byte(inMemoryBufferSizeType));
        m_configTypes.put(NO_OF_MSG_PER_FILE_FOR_PUBSUB, new Byte(noOfMsgPerFileForPubsubType));
        m_configTypes.put(NO_OF_SUBSCRIBERS_PER_FILE_FOR_PUBSUB, new Byte(noOfSubscribersPerFileForPubsubType));
        m_configTypes.put(TGMS_FILES_COMPACTION_PERCENT, new Byte(tgmsFilesCompactionPercentType));
        m_configTypes.put(TGMS_MAX_OPEN_HANDLE_COUNT, new Byte(tgmsMaxOpenHandleCountType));
        m_configTypes.put(TGMS_FILES_COMPACTION_COUNT, new Byte(tgmsFilesCompactionCountType));
        m_configTypes.put(DEMUX_POOL_MINIMUM_JOB_WORKERS, new Byte(demuxPoolMinimumJobWorkersType));
        m_configTypes.put(DEMUX_POOL_MAXIMUM_JOB_WORKERS, new Byte(demuxPoolMaximumJobWorkersType));
        m_configTypes.put(DEMUX_POOL_WORKER_WAIT_TIMEOUT, new Byte(demuxPoolWorkerWaitTimeoutType));
        m_configTypes.put(DEMUX_POOL_THREAD_CRISIS_REMEMBERED_TILL, new Byte(demuxPoolThreadCrisisRememberedTillType));
        m_configTypes.put(DEMUX_POOL_JOBS_PER_WORKER, new Byte(demuxPoolJobsPerWorkerType));
        m_configTypes.put(DEMUX_POOL_WORKER_PRIORITY, new Byte(demuxPoolWorkerPriorityType));
        m_configTypes.put(SEND_POOL_MINIMUM_JOB_WORKERS, new Byte(sendPoolMinimumJobWorkersType));
        m_configTypes.put(SEND_POOL_MAXIMUM_JOB_WORKERS, new Byte(sendPoolMaximumJobWorkersType));
        m_configTypes.put(SEND_POOL_WORKER_WAIT_TIMEOUT, new Byte(sendPoolWorkerWaitTimeoutType));
        m_configTypes.put(SEND_POOL_THREAD_CRISIS_REMEMBERED_TILL, new Byte(sendPoolThreadCrisisRememberedTillType));
        m_configTypes.put(SEND_POOL_JOBS_PER_WORKER, new Byte(sendPoolJobsPerWorkerType));
        m_configTypes.put(SEND_POOL_WORKER_PRIORITY, new Byte(sendPoolWorkerPriorityType));
        m_configTypes.put(QREAD_POOL_MINIMUM_JOB_WORKERS, new Byte(qreadPoolMinimumJobWorkersType));
        m_configTypes.put(QREAD_POOL_MAXIMUM_JOB_WORKERS, new Byte(qreadPoolMaximumJobWorkersType));
        m_configTypes.put(QREAD_POOL_WORKER_WAIT_TIMEOUT, new Byte(qreadPoolWorkerWaitTimeoutType));
        m_configTypes.put(QREAD_POOL_THREAD_CRISIS_REMEMBERED_TILL, new Byte(qreadPoolThreadCrisisRememberedTillType));
        m_configTypes.put(QREAD_POOL_JOBS_PER_WORKER, new Byte(qreadPoolJobsPerWorkerType));
        m_configTypes.put(QREAD_POOL_WORKER_PRIORITY, new Byte(qreadPoolWorkerPriorityType));
        m_configTypes.put(COMMIT_POOL_MINIMUM_JOB_WORKERS, new Byte(commitPoolMinimumJobWorkersType));
        m_configTypes.put(COMMIT_POOL_MAXIMUM_JOB_WORKERS, new Byte(commitPoolMaximumJobWorkersType));
        m_configTypes.put(COMMIT_POOL_WORKER_WAIT_TIMEOUT, new Byte(commitPoolWorkerWaitTimeoutType));
        m_configTypes.put(COMMIT_POOL_THREAD_CRISIS_REMEMBERED_TILL, new Byte(commitPoolThreadCrisisRememberedTillType));
        m_configTypes.put(COMMIT_POOL_JOBS_PER_WORKER, new Byte(commitPoolJobsPerWorkerType));
        m_configTypes.put(COMMIT_POOL_WORKER_PRIORITY, new Byte(commitPoolWorkerPriorityType));
        m_configTypes.put(HTTP_POLLING_INTERVAL, new Byte(httpPollingIntervalType));
        m_configTypes.put(USE_BLOCKING_RECEIVE, new Byte(useBlockingReceiveType));
        m_configTypes.put(TCP_POLLING_INTERVAL, new Byte(tcpPollingIntervalType));
        m_configTypes.put(CHECK_RUNTIME_COMPATIBILITY, new Byte(checkRuntimeCompatibilityType));
        m_configTypes.put(ENFORCE_JSSE_CLIENT_AUTHENTICATION, new Byte(enforceJsseClientAuthenticationType));
        m_configTypes.put(PTP_PREFETCH_COUNT, new Byte(ptpPrefetchCountType));
        m_configTypes.put(PTP_PREFETCH_THRESHOLD, new Byte(ptpPrefetchThresholdType));
        m_configTypes.put(HA_SOCKET_TIMEOUT, new Byte(haSocketTimeoutType));
        m_configTypes.put(HA_GATEWAY_LISTENER_NOT_UP_ERROR_MESG, new Byte(haGatewayListenerNotUpErrorMesgType));
        m_configTypes.put(PTP_PREFETCH_SIZE, new Byte(ptpPrefetchSizeType));
        // USE_PELVIBEX_CBR is registered as BOOLEAN, and its default text comes from
        // USE_PELVIBEX_CBR_DEF.
        m_configTypes.put(USE_PELVIBEX_CBR, new Byte(usePelvibexCbrType));
        m_configTypes.put(VALIDATE_VALUES, new Byte(validateValuesType));
        // Registered as STRING here. Its default, DB_TABLE_NAME_PREFIX_DEF, is put by
        // initDefaultConfigValues.
        m_configTypes.put(DB_TABLE_NAME_PREFIX, new Byte(dbTableNamePrefixType));
        m_configTypes.put(SESSION_STOP_TIMEOUT, new Byte(sessionStopTimeoutType));
        m_configTypes.put(USE_CONNECTION_LEVEL_BUFFERING, new Byte(useConnectionLevelBufferingType));
        m_configTypes.put(SERIALIZE_WHILE_PUBLISHING, new Byte(serializeWhilePublishingType));
        m_configTypes.put(CONNECTION_BUFFER_SIZE, new Byte(connectionBufferSizeType));
        m_configTypes.put(USE_OPTIMIZED_TCP_RECEIVE, new Byte(useOptimizedTcpReceiveType));
        m_configTypes.put(SENDER_BLOCKING_INTERVAL, new Byte(senderBlockingIntervalType));
        m_configTypes.put(DUPS_OK_BATCH_SIZE, new Byte(dupsOkBatchSizeType));
        m_configTypes.put(COMPRESSION_TRIGGER_SIZE, new Byte(compressionTriggerSizeType));
        m_configTypes.put(STATE_TRANSITION_ON_RECEIVE_SOCKET, new Byte(stateTransitionOnReceiveSocketType));
        // These are the types for the keys whose defaults are the public *_DEF fields. For the
        // BOOLEAN ones, checkType accepts both FALSE and false, so the mixed case of those fields
        // makes no difference.
        m_configTypes.put(ENABLE_LRU_FOR_CACHE_TABLE, new Byte(enableLruForCacheTableType));
        m_configTypes.put(CACHE_TABLE_WAIT_INTERVAL_ON_GC, new Byte(cacheTableWaitIntervalOnGcType));
        m_configTypes.put(ENABLE_ACL_BASED_DESTINATION_SECURITY, new Byte(enableAclBasedDestinationSecurityType));
        m_configTypes.put(SYSTEM_ENCODING_FORMAT, new Byte(systemEncodingFormatType));
        m_configTypes.put(LARGE_UTF_IN_MSG_SUPPORTED, new Byte(largeUtfInMsgSupportedType));
        m_configTypes.put(DISABLE_SOCKET_READER_CACHE, new Byte(disableSocketReaderCacheType));
        m_configTypes.put(SERVER_ID, new Byte(serverIdType));
        m_configTypes.put(REMOTE_QGMS_MANAGER, new Byte(remoteQgmsManagerType));
        m_configTypes.put(RP_QGMS_MANAGER, new Byte(rpQgmsManagerType));
        // The four ZIP_NAME_ and UNZIP_DIR_NAME_ keys get a type here but no entry in the default
        // table, so getType returns STRING and getDefaultValue returns null for them.
        m_configTypes.put(ZIP_NAME_QGMS_DB, new Byte(zipNameQgmsDbType));
        m_configTypes.put(UNZIP_DIR_NAME_QGMS_DB, new Byte(unzipDirNameQgmsDbType));
        m_configTypes.put(REMOTE_TGMS_MANAGER, new Byte(remoteTgmsManagerType));
        m_configTypes.put(RP_TGMS_MANAGER, new Byte(rpTgmsManagerType));
        m_configTypes.put(ZIP_NAME_TGMS_DB, new Byte(zipNameTgmsDbType));
        m_configTypes.put(UNZIP_DIR_NAME_TGMS_DB, new Byte(unzipDirNameTgmsDbType));


    }

    /**
     * Registers the text default of each key. Hashtable rejects null values, so every default
     * field must be non-null when this runs. That includes the public non-final ones such as
     * USE_PELVIBEX_CBR_DEF and SERVER_ID_DEF; a null makes put throw NullPointerException. If two
     * constants hold the same string, the later put replaces the earlier default.
     */
    private static void initDefaultConfigValues() {
        // A fresh table on each call, so no entry survives from an earlier intialize or from
        // values that other classes in the package put into the previous table.
        m_defaultConfigvalues = new Hashtable();

        m_defaultConfigvalues.put(LICENSE_KEY_PATH, licenseKeyPathDefault);
        m_defaultConfigvalues.put(ENABLE_SSL, enableSslDefault);
        m_defaultConfigvalues.put(CONFIG_FILES_PATH, configFilesPathDefault);
        m_defaultConfigvalues.put(USE_SINGLE_SOCKET_FOR_SEND_RECEIVE,
            useSingleSocketDefault);
        m_defaultConfigvalues.put(MONITORING_RESPONSE,
            monitoringResponseDefault);
        m_defaultConfigvalues.put(MONITORING_REQUEST_ID,
            monitoringRequestIdDefault);
        m_defaultConfigvalues.put(DO_CLIENT_SERVER_HANDSHAKE,
            doClientServerHandshakeDefault);
        m_defaultConfigvalues.put(CREATE_DEFAULT_ADMIN_OBJECTS,
            createDefaultAdminObjectsDefault);
        m_defaultConfigvalues.put(PING_TIMEOUT_INTERVAL,
            pingTimeoutIntervalDefault);
        m_defaultConfigvalues.put(LOG_MANAGER, logManagerDefault);
        m_defaultConfigvalues.put(REALM_MANAGER, realmManagerDefault);
        m_defaultConfigvalues.put(TRACE_MANAGER, traceManagerDefault);
        m_defaultConfigvalues.put(TRACE_CLASS, traceClassDefault);
        m_defaultConfigvalues.put(CACHE_MANAGER, cacheManagerDefault);
        m_defaultConfigvalues.put(NAMING_MANAGER, namingManagerDefault);
        m_defaultConfigvalues.put(FALLBACK_NAMING_MANAGER,
            fallbackNamingManagerDefault);
        m_defaultConfigvalues.put(NAMING_MANAGER_OBJECT_TTL,
            namingManagerObjectTtlDefault);
        m_defaultConfigvalues.put(MEMORY_MANAGER, memoryManagerDefault);
        m_defaultConfigvalues.put(JOB_MANAGER, jobManagerDefault);
        m_defaultConfigvalues.put(THREAD_MANAGER, threadManagerDefault);
        m_defaultConfigvalues.put(SYSTEM_EVENT_MANAGER,
            systemEventManagerDefault);
        m_defaultConfigvalues
            .put(LICENSE_MANAGER, licenseManagerDefault);
        m_defaultConfigvalues.put(ADMIN_SERVICE_MANAGER,
            adminServiceManagerDefault);
        m_defaultConfigvalues.put(NAMING_SERVICE_MANAGER,
            namingServiceManagerDefault);
        m_defaultConfigvalues.put(PUBSUB_SERVICE_MANAGER,
            pubsubServiceManagerDefault);
        m_defaultConfigvalues.put(ROLL_BACK_MSG_IMMEDIATELY,
            rollBackMsgImmediatelyDefault);
        m_defaultConfigvalues.put(PTP_IMPL, ptpImplDefault);
        m_defaultConfigvalues.put(XA_PTP_IMPL, xaPtpImplDefault);
        // This value was built when the class loaded: "pelvibex.jms.ex.ptp" plus
        // ".ExPTPServiceManager" gives "pelvibex.jms.ex.ptp.ExPTPServiceManager". It is a fixed
        // string, so a PTP_IMPL value set in configuration does not change this default.
        m_defaultConfigvalues.put(PTP_SERVICE_MANAGER,
            ptpServiceManagerDefault);
        // Built the same way from xaPtpImplDefault: "pelvibex.jms.ex.ptp.xa" plus
        // ".ExXAPTPServiceManager".
        m_defaultConfigvalues.put(XA_PTP_SERVICE_MANAGER,
            xaPtpServiceManagerDefault);
        m_defaultConfigvalues.put(PING_SERVICE_MANAGER,
            pingServiceManagerDefault);
        m_defaultConfigvalues.put(DISPATCHER_MANAGER, dispatcherManagerDefault);
        m_defaultConfigvalues.put(SNOOPER_MANAGER, snooperManagerDefault);
        // The value stored here lasts only until the NM_LDAP_INITIAL_CONTEXT_FACTORY put further
        // down, which uses the same key text. Swapping the order of the two puts would change the
        // default returned for both fields.
        m_defaultConfigvalues.put(INITIAL_CONTEXT_FACTORY,
            ldapInitialContextFactoryDefault);
        m_defaultConfigvalues.put(PROVIDER_URL, ldapProviderUrlDefault);
        m_defaultConfigvalues.put(INCLUDE_MESSAGEID, includeMessageIdDefault);
        m_defaultConfigvalues.put(ALLOW_DURABLE_CONNECTIONS,
            allowDurableConnectionsDefault);
        m_defaultConfigvalues.put(ENABLE_AUTO_REVALIDATION,
            enableAutoRevalidationDefault);
        m_defaultConfigvalues.put(FORCEFULLY_KILL_DSUBSCRIBER,
            forcefullyKillDsubscriberDefault);
        // From here through HA_PORT_GATEWAY_MACHINE, the values are the final String fields, and
        // each is used by exactly one put; these lines, not the field names, decide which key a
        // default belongs to.
        m_defaultConfigvalues.put(ENABLE_EVENTS, unusedFalseFlagA);
        m_defaultConfigvalues.put(USE_PELVIBEX_XA, unusedFalseFlagB);
        m_defaultConfigvalues.put(EXCLUSIVE_LOCK_ACQUIRE_TIMEOUT, unusedThirtySecondsA);
        m_defaultConfigvalues.put(EXCLUSIVE_LOCK_TIMEOUT_CHECK_INTERVAL, unusedTenSecondsA);
        m_defaultConfigvalues.put(ENABLE_PERFORMANCE_TUNING_MODE, unusedTrueFlagA);
        m_defaultConfigvalues.put(ENABLE_RDBMS_DB, unusedFalseFlagC);
        m_defaultConfigvalues.put(MAX_CACHED_PS, unusedMaxCachedPsA);
        m_defaultConfigvalues.put(MaxJDBCConnections, unusedMaxJdbcConnectionsA);
        m_defaultConfigvalues.put(DefaultJDBCConnections,
            unusedDefaultJdbcConnectionsA);
        m_defaultConfigvalues.put(JDBCLogin, unusedJdbcLoginA);
        // JDBCPassword defaults to empty text, as do JDBCConnectionURL, JDBCProperties and the two
        // HA address keys below.
        m_defaultConfigvalues.put(JDBCPassword, unusedEmptyA);
        m_defaultConfigvalues.put(JDBCDriver, unusedJdbcDriverA);
        m_defaultConfigvalues.put(JDBCConnectionURL, unusedEmptyB);
        m_defaultConfigvalues.put(JDBCProperties, unusedEmptyC);
        m_defaultConfigvalues.put(ENABLE_HA, unusedFalseFlagD);
        m_defaultConfigvalues.put(HA_IS_PRIMARY, unusedTrueFlagB);
        m_defaultConfigvalues.put(HA_PING_PORT, unusedHaPingPortA);
        m_defaultConfigvalues.put(HA_BACKUP_IP_ADDRESS, unusedEmptyD);
        m_defaultConfigvalues.put(HA_BACKUP_SERVER_PORT, unusedHaBackupServerPortA);
        m_defaultConfigvalues.put(HA_BACKUP_PING_PORT, unusedHaBackupPingPortA);
        m_defaultConfigvalues.put(HA_PING_INTERVAL, unusedHaPingIntervalA);
        m_defaultConfigvalues.put(HA_IP_GATEWAY_MACHINE, unusedEmptyE);
        m_defaultConfigvalues.put(HA_PORT_GATEWAY_MACHINE, unusedHaPortGatewayA);
        m_defaultConfigvalues.put(SOCKET_CREATION_TIMEOUT_INTERVAL,
            socketCreationTimeoutIntervalDefault);
        m_defaultConfigvalues.put(JDBC_CONNECTION_TIMEOUT_INTERVAL,
            jdbcConnectionTimeoutIntervalDefault);
        m_defaultConfigvalues.put(ENABLE_EXPIRED_MESSAGE_CLEANUP,
            enableExpiredMessageCleanupDefault);
        m_defaultConfigvalues.put(EXPIRED_MESSAGE_CLEANUP_INTERVAL,
            expiredMessageCleanupIntervalDefault);
        m_defaultConfigvalues.put(CLOCK_TICK_FOR_MONITORING,
            clockTickForMonitoringDefault);
        m_defaultConfigvalues.put(CONNECTION_CREATION_REQUEST_TIMOUT,
            connectionCreationRequestTimoutDefault);
        // jumpDeletedFilesDefaultValue is the text default; its byte counterpart was registered as
        // the type.
        m_defaultConfigvalues.put(JUMP_DELETED_FILES,
            jumpDeletedFilesDefaultValue);
        m_defaultConfigvalues.put(DO_HANDSHAKE_IN_WORKER_THREAD,
            doHandshakeInWorkerThreadDefault);
        m_defaultConfigvalues.put(LOG_MANAGER_INCLUDE_TIME_STAMP,
            logManagerIncludeTimeStampDefault);
        m_defaultConfigvalues.put(LOG_MANAGER_INCLUDE_IP_ADDRESS, logManagerIncludeIpAddressDefault);
        m_defaultConfigvalues.put(LOG_MANAGER_NO_OF_FILES, logManagerNoOfFilesDefault);
        m_defaultConfigvalues.put(LOG_MANAGER_NO_OF_LINES_PER_FILE, logManagerNoOfLinesPerFileDefault);
        m_defaultConfigvalues.put(LOG_MANAGER_FILE_PREFIX, logManagerFilePrefixDefault);
        m_defaultConfigvalues.put(LOG_PATH, logPathDefault);
        m_defaultConfigvalues.put(SERVER_ADDRESS, serverAddressDefault);
        m_defaultConfigvalues.put(ENABLE_LOG, enableLogDefault);
        m_defaultConfigvalues.put(PATH, pathDefault);
        m_defaultConfigvalues.put(USE_NAGLES_ALGO, useNaglesAlgoDefault);
        m_defaultConfigvalues.put(ENSURE_UNIQUENESS_OF_CLIENT_ID, ensureUniquenessOfClientIdDefault);
        m_defaultConfigvalues.put(ALLOW_ONTHEFLY_CREATION_OF_DESTINATIONS, allowOnTheFlyDestinationCreationDefault);
        m_defaultConfigvalues.put(QGMS_MANAGER, qgmsManagerDefault);
        m_defaultConfigvalues.put(QGMS_MANAGER_NP, qgmsManagerNpDefault);
        m_defaultConfigvalues.put(TGMS_MANAGER, tgmsManagerDefault);
        m_defaultConfigvalues.put(NM_LDAP_SECURITY_PRINCIPAL, ldapSecurityPrincipalDefault);
        m_defaultConfigvalues.put(NM_LDAP_SECURITY_CREDENTIALS, ldapSecurityCredentialsDefault);
        // Overwrites the entry made earlier under INITIAL_CONTEXT_FACTORY, because the key texts
        // are equal. After intialize, getDefaultValue for either field returns
        // ldapInitialContextFactoryNmDefault.
        m_defaultConfigvalues.put(NM_LDAP_INITIAL_CONTEXT_FACTORY, ldapInitialContextFactoryNmDefault);
        // The same collision for NM.LDAP.PROVIDER_URL: this put replaces the
        // ldapProviderUrlDefault stored under PROVIDER_URL.
        m_defaultConfigvalues.put(NM_LDAP_PROVIDER_URL, ldapProviderUrlNmDefault);
        m_defaultConfigvalues.put(NM_LDAP_BASEDN_FOR_SEARCH, ldapBasednForSearchDefault);
        m_defaultConfigvalues.put(TOPICS_BASEDN, topicsBasednDefault);
        m_defaultConfigvalues.put(QUEUES_BASEDN, queuesBasednDefault);
        m_defaultConfigvalues.put(TOPICCF_BASEDN, topicCfBasednDefault);
        m_defaultConfigvalues.put(QUEUECF_BASEDN, queueCfBasednDefault);
        m_defaultConfigvalues.put(ADMINCF_BASEDN, adminCfBasednDefault);
        m_defaultConfigvalues.put(UNIFIEDCF_BASEDN, unifiedCfBasednDefault);
        m_defaultConfigvalues.put(NM_RDBMS_INITIALIZE, nmRdbmsInitializeDefault);
        m_defaultConfigvalues.put(RDBMS_NM_DRIVER, rdbmsNmDriverDefault);
        m_defaultConfigvalues.put(RDBMS_NM_DBURL, rdbmsNmDbUrlDefault);
        m_defaultConfigvalues.put(RDBMS_NM_DB_USER, rdbmsNmDbUserDefault);
        // The *DefaultValue fields are the text defaults for these two keys, matching the naming
        // of their type bytes.
        m_defaultConfigvalues.put(RDBMS_NM_DB_PASSWORD, rdbmsNmDbPasswordDefaultValue);
        m_defaultConfigvalues.put(NM_SQL_STATEMENTS_FILE, nmSqlStatementsFileDefaultValue);
        m_defaultConfigvalues.put(SNOOPER_ENABLED, snooperEnabledDefault);
        m_defaultConfigvalues.put(SNOOPER_CONFIG_FILE, snooperConfigFileDefault);
        // An empty default for a NUMERIC key; parsing it with Long.parseLong throws
        // NumberFormatException, so a caller that parses it handles the error itself.
        m_defaultConfigvalues.put(ExConnectionManager_MAX_SOCKET_CONNECTIONS, exConnectionManagerMaxSocketConnectionsDefault);
        m_defaultConfigvalues.put(OBJECT_MANAGER_HASHCODE_REUSE_ALGO_USED, objectManagerHashcodeReuseAlgoDefault);
        m_defaultConfigvalues.put(OBJECT_MANAGER_MAX_HASHCODE_VALIDATION_ATTEMPTS, objectManagerMaxHashcodeValidationAttemptsDefault);
        m_defaultConfigvalues.put(ExternalServiceManager, externalServiceManagerDefault);
        m_defaultConfigvalues.put(TRACE_CONFIG_FILE, traceConfigFileDefault);
        m_defaultConfigvalues.put(SERVER_NAME, serverNameDefault);
        m_defaultConfigvalues.put(DecoderClassName, decoderClassNameDefault);
        m_defaultConfigvalues.put(RECHECK_STATE_DIFFERENCE, recheckStateDifferenceDefault);
        m_defaultConfigvalues.put(MEMORY_CONSUMPTION_PERCENTAGE_THRESHOLD, memoryConsumptionPercentageThresholdDefault);
        m_defaultConfigvalues.put(MAX_MEMORY_ALLOWED, maxMemoryAllowedDefault);
        m_defaultConfigvalues.put(SESSION_STATE_DEBUG, sessionStateDebugDefault);
        m_defaultConfigvalues.put(SUGGESTED_OPEN_HANDLE_COUNT, suggestedOpenHandleCountDefault);
        m_defaultConfigvalues.put(CACHE_IMPL_CLASS_NAME, cacheImplClassNameDefault);
        m_defaultConfigvalues.put(MAX_SCRATCH_SIZE, maxScratchSizeDefault);
        m_defaultConfigvalues.put(MAX_TRANSACTION_BUFFER_SIZE, maxTransactionBufferSizeDefault);
        m_defaultConfigvalues.put(UPPER_TRANSITION_LEVEL, upperTransitionLevelDefault);
        m_defaultConfigvalues.put(LOWER_TRANSITION_LEVEL, lowerTransitionLevelDefault);

        m_defaultConfigvalues.put(REALM_PRINCIPAL, realmPrincipalDefault);
        m_defaultConfigvalues.put(REALM_ACL, realmAclDefault);
        m_defaultConfigvalues.put(MAX_PASSWD_LENGTH, maxPasswdLengthDefault);
        m_defaultConfigvalues.put(MAX_MEMBER_COUNT, maxMemberCountDefault);
        m_defaultConfigvalues.put(REALM_PRINCIPAL_PATH, realmPrincipalPathDefault);
        m_defaultConfigvalues.put(REALM_PRINCIPAL_FILES_COMPACTION_PERCENT, realmPrincipalFilesCompactionPercentDefault);
        m_defaultConfigvalues.put(REALM_PRINCIPAL_FILES_COMPACTION_COUNT, realmPrincipalFilesCompactionCountDefault);
        m_defaultConfigvalues.put(REALM_PRINCIPAL_MAX_OPEN_HANDLE_COUNT, realmPrincipalMaxOpenHandleCountDefault);
        m_defaultConfigvalues.put(REALM_ACL_PATH, realmAclPathDefault);
        m_defaultConfigvalues.put(REALM_ACL_FILES_COMPACTION_PERCENT, realmAclFilesCompactionPercentDefault);
        m_defaultConfigvalues.put(REALM_ACL_FILES_COMPACTION_COUNT, realmAclFilesCompactionCountDefault);
        m_defaultConfigvalues.put(REALM_ACL_MAX_OPEN_HANDLE_COUNT, realmAclMaxOpenHandleCountDefault);
        m_defaultConfigvalues.put(MAX_ACE_PER_ACL, maxAcePerAclDefault);
        m_defaultConfigvalues.put(SECURITY_FILES_COMPACTION_PERCENT, securityFilesCompactionPercentDefault);
        m_defaultConfigvalues.put(SECURITY_FILES_COMPACTION_COUNT, securityFilesCompactionCountDefault);
        m_defaultConfigvalues.put(ALL_PERMISSIONS_POSITIVE, allPermissionsPositiveDefault);
        m_defaultConfigvalues.put(CREATE_DEFAULT_ACLS, createDefaultAclsDefault);
        m_defaultConfigvalues.put(ALLOW_ON_FLY_ACL_CHECK, allowOnFlyAclCheckDefault);
        m_defaultConfigvalues.put(RDBMS_PRINCIPAL_DRIVER, rdbmsPrincipalDriverDefault);
        m_defaultConfigvalues.put(RDBMS_PRINCIPAL_DBURL, rdbmsPrincipalDbUrlDefault);
        m_defaultConfigvalues.put(RDBMS_PRINCIPAL_DB_USER, rdbmsPrincipalDbUserDefault);
        m_defaultConfigvalues.put(RDBMS_PRINCIPAL_DB_PASSWORD, rdbmsPrincipalDbPasswordDefault);
        m_defaultConfigvalues.put(PRINCIPAL_SQL_STATEMENTS_FILE, principalSqlStatementsFileDefault);
        m_defaultConfigvalues.put(RDBMS_ACL_DRIVER, rdbmsAclDriverDefault);
        m_defaultConfigvalues.put(RDBMS_ACL_DBURL, rdbmsAclDbUrlDefault);
        m_defaultConfigvalues.put(RDBMS_ACL_DB_USER, rdbmsAclDbUserDefault);
        m_defaultConfigvalues.put(RDBMS_ACL_DB_PASSWORD, rdbmsAclDbPasswordDefault);
        m_defaultConfigvalues.put(ACL_SQL_STATEMENTS_FILE, aclSqlStatementsFileDefault);
        m_defaultConfigvalues.put(REALM_LDAP_PROVIDER_URL, realmLdapProviderUrlDefault);
        m_defaultConfigvalues.put(REALM_LDAP_PROVIDER_DN, realmLdapProviderDnDefault);
        m_defaultConfigvalues.put(REALM_LDAP_INITIAL_CONTEXT_FACTORY, realmLdapInitialContextFactoryDefault);
        m_defaultConfigvalues.put(REALM_LDAP_SECURITY_PRINCIPAL, realmLdapSecurityPrincipalDefault);
        m_defaultConfigvalues.put(REALM_LDAP_SECURITY_CREDENTIALS, realmLdapSecurityCredentialsDefault);
        m_defaultConfigvalues.put(REALM_LDAP_SECURITY_AUTHENTICATION, realmLdapSecurityAuthenticationDefault);
        m_defaultConfigvalues.put(REALM_LDAP_USR_CLASS_TOP, realmLdapUsrClassTopDefault);
        m_defaultConfigvalues.put(REALM_LDAP_USR_CLASS_PERSON, realmLdapUsrClassPersonDefault);
        m_defaultConfigvalues.put(REALM_LDAP_USR_CLASS_ORGANIZATIONALPERSON, realmLdapUsrClassOrganizationalPersonDefault);
        m_defaultConfigvalues.put(REALM_LDAP_USR_CLASS_INETORGPERSON, realmLdapUsrClassInetOrgPersonDefault);
        m_defaultConfigvalues.put(REALM_LDAP_GRP_CLASS_TOP, realmLdapGrpClassTopDefault);
        m_defaultConfigvalues.put(REALM_LDAP_GRP_CLASS_GRPOFUNIQUENAME, realmLdapGrpClassGrpOfUniqueNameDefault);
        m_defaultConfigvalues.put(REALM_LDAP_GRP_CLASS_UNIQUEMEMBER, realmLdapGrpClassUniqueMemberDefault);
        m_defaultConfigvalues.put(REALM_LDAP_USER_NAME_ATTRIBUTE, realmLdapUserNameAttributeDefault);
        m_defaultConfigvalues.put(REALM_LDAP_USER_PASSWORD_ATTRIBUTE, realmLdapUserPasswordAttributeDefault);
        m_defaultConfigvalues.put(REALM_LDAP_GROUP_NAME_ATTRIBUTE, realmLdapGroupNameAttributeDefault);
        m_defaultConfigvalues.put(REALM_LDAP_GROUP_USER_NAME_ATTRIBUTE, realmLdapGroupUserNameAttributeDefault);
        m_defaultConfigvalues.put(REALM_LDAP_USER_DN, realmLdapUserDnDefault);
        m_defaultConfigvalues.put(REALM_LDAP_GROUP_DN, realmLdapGroupDnDefault);
        m_defaultConfigvalues.put(REALM_LDAP_ACL_CONTEXT_CN, realmLdapAclContextCnDefault);
        // REALM.PRINCIPAL.CACHE.FALLBACK_MANAGER takes aclManagerImplDefault, a class-name default
        // whose STRING type is realmPrincipalCacheFallbackManagerType.
        m_defaultConfigvalues.put(REALM_PRINCIPAL_CACHE_FALLBACK_MANAGER, aclManagerImplDefault);
        m_defaultConfigvalues.put(REALM_PRINCIPAL_CACHE_EVERY_TIME_AUTHENTICATE, realmPrincipalCacheEveryTimeAuthenticateDefault);
        m_defaultConfigvalues.put(REALM_PRINCIPAL_CACHE_REFRESH_RATE, realmPrincipalCacheRefreshRateDefault);
        m_defaultConfigvalues.put(REALM_RDBMS_INITIALIZE, realmRdbmsInitializeDefault);
        m_defaultConfigvalues.put(ACL_RDBMS_INITIALIZE, aclRdbmsInitializeDefault);
        m_defaultConfigvalues.put(START_DISPATCHER, startDispatcherDefault);
        m_defaultConfigvalues.put(DISPATCHER_CONFIG_FILE, dispatcherConfigFileDefault);
        m_defaultConfigvalues.put(IN_MEMORY_BUFFER_SIZE_PER_QUEUE, inMemoryBufferSizePerQueueDefault);
        m_defaultConfigvalues.put(NP_IN_MEMORY_BUFFER_SIZE_PER_QUEUE, npInMemoryBufferSizePerQueueDefault);
        m_defaultConfigvalues.put(NO_OF_MSG_PER_FILE_FOR_PTP, noOfMsgPerFileForPtpDefault);
        m_defaultConfigvalues.put(MODIFY_RECEIVER_INDEX_IF_NO_MSG_FOUND, modifyReceiverIndexIfNoMsgFoundDefault);
        m_defaultConfigvalues.put(QGMS_FILES_COMPACTION_PERCENT, qgmsFilesCompactionPercentDefault);
        m_defaultConfigvalues.put(QGMS_FILES_COMPACTION_COUNT, qgmsFilesCompactionCountDefault);
        m_defaultConfigvalues.put(QGMS_MAX_OPEN_HANDLE_COUNT, qgmsMaxOpenHandleCountDefault);
        m_defaultConfigvalues.put(STORE_NP_MESSAGES_IN_DB, storeNpMessagesInDbDefault);
        m_defaultConfigvalues.put(ENABLE_DEADMESSAGEQ, enableDeadMessageQDefault);
        m_defaultConfigvalues.put(DMQ_EXPIRATION_TIME, dmqExpirationTimeDefault);
        m_defaultConfigvalues.put(DISABLE_NOTIFICATION_OF_DEAD_MESSAGES, disableNotificationOfDeadMessagesDefault);
        m_defaultConfigvalues.put(CLEANUP_DMQ_AT_SERVER_STARTUP, cleanupDmqAtServerStartupDefault);
        m_defaultConfigvalues.put(QGMS_PATH, qgmsPathDefault);
        m_defaultConfigvalues.put(SECURITY_PATH, securityPathDefault);
        // exTopicPurgeLevelIndexDefaultValue is the text default here;
        // exTopicPurgeLevelIndexDefault was the type byte registered earlier.
        m_defaultConfigvalues.put(ExTopic_PURGE_LEVEL_INDEX, exTopicPurgeLevelIndexDefaultValue);
        m_defaultConfigvalues.put(ExTopic_MINIMUM_PURGE_DIFFERENCE, exTopicMinimumPurgeDifferenceDefault);
        m_defaultConfigvalues.put(ExTopic_MAX_INQUEUE_BUFFER_SIZE, exTopicMaxInqueueBufferSizeDefault);
        m_defaultConfigvalues.put(ExTopic_PUBLISHER_SLOW_DOWN_UNIT, exTopicPublisherSlowDownUnitDefault);
        m_defaultConfigvalues.put(ExTopic_MAX_PUBLISHER_SLOW_DOWN_ATTEMPTS, exTopicMaxPublisherSlowDownAttemptsDefault);
        m_defaultConfigvalues.put(ExTopic_USE_PUBLISHER_SLOWDOWN_ALGO, exTopicUsePublisherSlowdownAlgoDefault);
        m_defaultConfigvalues.put(ExTopic_ALLOW_DELETION_OF_SUBTOPICS, exTopicAllowDeletionOfSubtopicsDefault);
        m_defaultConfigvalues.put(TopicDemuxJob_MIN_DEMUX_WAIT_TIME, topicDemuxJobMinDemuxWaitTimeDefault);
        m_defaultConfigvalues.put(TopicDemuxJob_MAX_DEMUX_WAIT_TIME, topicDemuxJobMaxDemuxWaitTimeDefault);
        m_defaultConfigvalues.put(ExTopicSubscriberHandle_BASIC_ALLOWED_SIZE, exTopicSubscriberHandleBasicAllowedSizeDefault);
        m_defaultConfigvalues.put(ExTopicSubscriberHandle_INCREMENT_SIZE, exTopicSubscriberHandleIncrementSizeDefault);
        m_defaultConfigvalues.put(ExTopicSubscriberHandle_MINIMUM_ALLOWED_SIZE, exTopicSubscriberHandleMinimumAllowedSizeDefault);
        m_defaultConfigvalues.put(ExTopicSubscriberHandle_MAX_MESSAGES_IN_ONE_RECEIVE, exTopicSubscriberHandleMaxMessagesInOneReceiveDefault);
        m_defaultConfigvalues.put(ExTopicSubscriberHandle_THRESHOLD_LIMIT, exTopicSubscriberHandleThresholdLimitDefault);
        m_defaultConfigvalues.put(ExTopicSubscriberHandle_BACKOFF_TRIGGER_PERCENT, exTopicSubscriberHandleBackoffTriggerPercentDefault);
        m_defaultConfigvalues.put(ExTopicSubscriberHandle_DISCARDED_MESSAGES_CLUB_COUNT, exTopicSubscriberHandleDiscardedMessagesClubCountDefault);
        m_defaultConfigvalues.put(ExTopicSubscriberHandle_COMMIT_ALGO_USED, exTopicSubscriberHandleCommitAlgoUsedDefault);
        m_defaultConfigvalues.put(OVERFLOW_FROM_TOP_ALGO_ENABLED, overflowFromTopAlgoEnabledDefault);
        m_defaultConfigvalues.put(ExTopic_DELETE_SUBTOPICS, exTopicDeleteSubtopicsDefault);
        m_defaultConfigvalues.put(TGMS_PATH, tgmsPathDefault);
        m_defaultConfigvalues.put(IN_MEMORY_BUFFER_SIZE, inMemoryBufferSizeDefault);
        m_defaultConfigvalues.put(NO_OF_MSG_PER_FILE_FOR_PUBSUB, noOfMsgPerFileForPubsubDefault);
        m_defaultConfigvalues.put(NO_OF_SUBSCRIBERS_PER_FILE_FOR_PUBSUB, noOfSubscribersPerFileForPubsubDefault);
        m_defaultConfigvalues.put(TGMS_FILES_COMPACTION_PERCENT, tgmsFilesCompactionPercentDefault);
        m_defaultConfigvalues.put(TGMS_MAX_OPEN_HANDLE_COUNT, tgmsMaxOpenHandleCountDefault);
        m_defaultConfigvalues.put(TGMS_FILES_COMPACTION_COUNT, tgmsFilesCompactionCountDefault);
        m_defaultConfigvalues.put(DEMUX_POOL_MINIMUM_JOB_WORKERS, demuxPoolMinimumJobWorkersDefault);
        m_defaultConfigvalues.put(DEMUX_POOL_MAXIMUM_JOB_WORKERS, demuxPoolMaximumJobWorkersDefault);
        m_defaultConfigvalues.put(DEMUX_POOL_WORKER_WAIT_TIMEOUT, demuxPoolWorkerWaitTimeoutDefault);
        m_defaultConfigvalues.put(DEMUX_POOL_THREAD_CRISIS_REMEMBERED_TILL, demuxPoolThreadCrisisRememberedTillDefault);
        m_defaultConfigvalues.put(DEMUX_POOL_JOBS_PER_WORKER, demuxPoolJobsPerWorkerDefault);
        m_defaultConfigvalues.put(DEMUX_POOL_WORKER_PRIORITY, demuxPoolWorkerPriorityDefault);
        m_defaultConfigvalues.put(SEND_POOL_MINIMUM_JOB_WORKERS, sendPoolMinimumJobWorkersDefault);
        m_defaultConfigvalues.put(SEND_POOL_MAXIMUM_JOB_WORKERS, sendPoolMaximumJobWorkersDefault);
        m_defaultConfigvalues.put(SEND_POOL_WORKER_WAIT_TIMEOUT, sendPoolWorkerWaitTimeoutDefault);
        m_defaultConfigvalues.put(SEND_POOL_THREAD_CRISIS_REMEMBERED_TILL, sendPoolThreadCrisisRememberedTillDefault);
        m_defaultConfigvalues.put(SEND_POOL_JOBS_PER_WORKER, sendPoolJobsPerWorkerDefault);
        m_defaultConfigvalues.put(SEND_POOL_WORKER_PRIORITY, sendPoolWorkerPriorityDefault);
        m_defaultConfigvalues.put(QREAD_POOL_MINIMUM_JOB_WORKERS, qreadPoolMinimumJobWorkersDefault);
        m_defaultConfigvalues.put(QREAD_POOL_MAXIMUM_JOB_WORKERS, qreadPoolMaximumJobWorkersDefault);
        m_defaultConfigvalues.put(QREAD_POOL_WORKER_WAIT_TIMEOUT, qreadPoolWorkerWaitTimeoutDefault);
        m_defaultConfigvalues.put(QREAD_POOL_THREAD_CRISIS_REMEMBERED_TILL, qreadPoolThreadCrisisRememberedTillDefault);
        m_defaultConfigvalues.put(QREAD_POOL_JOBS_PER_WORKER, qreadPoolJobsPerWorkerDefault);
        // QREAD_POOL.WORKER_PRIORITY gets 7, while the other pool keys in this run get empty text.
        m_defaultConfigvalues.put(QREAD_POOL_WORKER_PRIORITY, qreadPoolWorkerPriorityDefault);
        m_defaultConfigvalues.put(COMMIT_POOL_MINIMUM_JOB_WORKERS, commitPoolMinimumJobWorkersDefault);
        m_defaultConfigvalues.put(COMMIT_POOL_MAXIMUM_JOB_WORKERS, commitPoolMaximumJobWorkersDefault);
        m_defaultConfigvalues.put(COMMIT_POOL_WORKER_WAIT_TIMEOUT, commitPoolWorkerWaitTimeoutDefault);
        m_defaultConfigvalues.put(COMMIT_POOL_THREAD_CRISIS_REMEMBERED_TILL, commitPoolThreadCrisisRememberedTillDefault);
        m_defaultConfigvalues.put(COMMIT_POOL_JOBS_PER_WORKER, commitPoolJobsPerWorkerDefault);
        m_defaultConfigvalues.put(COMMIT_POOL_WORKER_PRIORITY, commitPoolWorkerPriorityDefault);
        m_defaultConfigvalues.put(HTTP_POLLING_INTERVAL, httpPollingIntervalDefault);
        m_defaultConfigvalues.put(USE_BLOCKING_RECEIVE, useBlockingReceiveDefault);
        m_defaultConfigvalues.put(TCP_POLLING_INTERVAL, tcpPollingIntervalDefault);
        m_defaultConfigvalues.put(CHECK_RUNTIME_COMPATIBILITY, checkRuntimeCompatibilityDefault);
        m_defaultConfigvalues.put(ENFORCE_JSSE_CLIENT_AUTHENTICATION, enforceJsseClientAuthenticationDefault);
        m_defaultConfigvalues.put(PTP_PREFETCH_COUNT, ptpPrefetchCountDefault);
        m_defaultConfigvalues.put(PTP_PREFETCH_THRESHOLD, ptpPrefetchThresholdDefault);
        m_defaultConfigvalues.put(HA_SOCKET_TIMEOUT, haSocketTimeoutDefault);
        m_defaultConfigvalues.put(HA_GATEWAY_LISTENER_NOT_UP_ERROR_MESG, haGatewayListenerNotUpErrorMesgDefault);
        m_defaultConfigvalues.put(PTP_PREFETCH_SIZE, ptpPrefetchSizeDefault);
        m_defaultConfigvalues.put(SENDER_BLOCKING_INTERVAL, senderBlockingIntervalDefault);
        // The defaults from here on partly come from public non-final fields declared beside the
        // keys (USE_PELVIBEX_CBR_DEF, DB_TABLE_NAME_PREFIX_DEF and the other *_DEF fields).
        // Whatever they hold when intialize runs is what gets stored.
        m_defaultConfigvalues.put(USE_PELVIBEX_CBR, USE_PELVIBEX_CBR_DEF);
        m_defaultConfigvalues.put(VALIDATE_VALUES, validateValuesDefault);
        m_defaultConfigvalues.put(DB_TABLE_NAME_PREFIX, DB_TABLE_NAME_PREFIX_DEF);
        m_defaultConfigvalues.put(SESSION_STOP_TIMEOUT, sessionStopTimeoutDefault);
        m_defaultConfigvalues.put(USE_CONNECTION_LEVEL_BUFFERING, useConnectionLevelBufferingDefault);
        m_defaultConfigvalues.put(SERIALIZE_WHILE_PUBLISHING, serializeWhilePublishingDefault);
        m_defaultConfigvalues.put(CONNECTION_BUFFER_SIZE, connectionBufferSizeDefault);
        m_defaultConfigvalues.put(USE_OPTIMIZED_TCP_RECEIVE, useOptimizedTcpReceiveDefault);
        m_defaultConfigvalues.put(DUPS_OK_BATCH_SIZE, dupsOkBatchSizeDefault);
        m_defaultConfigvalues.put(COMPRESSION_TRIGGER_SIZE, compressionTriggerSizeDefault);
        m_defaultConfigvalues.put(STATE_TRANSITION_ON_RECEIVE_SOCKET, stateTransitionOnReceiveSocketDefault);
        m_defaultConfigvalues.put(ENABLE_LRU_FOR_CACHE_TABLE, ENABLE_LRU_FOR_CACHE_TABLE_DEF);
        m_defaultConfigvalues.put(CACHE_TABLE_WAIT_INTERVAL_ON_GC, CACHE_TABLE_WAIT_INTERVAL_ON_GC_DEF);
        m_defaultConfigvalues.put(ENABLE_ACL_BASED_DESTINATION_SECURITY, ENABLE_ACL_BASED_DESTINATION_SECURITY_DEF);
        m_defaultConfigvalues.put(SYSTEM_ENCODING_FORMAT, SYSTEM_ENCODING_FORMAT_DEF);
        m_defaultConfigvalues.put(LARGE_UTF_IN_MSG_SUPPORTED, LARGE_UTF_IN_MSG_SUPPORTED_DEF);
        m_defaultConfigvalues.put(DISABLE_SOCKET_READER_CACHE, DISABLE_SOCKET_READER_CACHE_DEF);
        m_defaultConfigvalues.put(SERVER_ID, SERVER_ID_DEF);
        // The four class-name defaults for the REMOTE_ and RP_ QGMS and TGMS keys. No put here
        // covers the ZIP_NAME_ or UNZIP_DIR_NAME_ keys.
        m_defaultConfigvalues.put(REMOTE_QGMS_MANAGER, remoteQgmsManagerClass);
        m_defaultConfigvalues.put(RP_QGMS_MANAGER, rpQgmsManagerClass);
        m_defaultConfigvalues.put(REMOTE_TGMS_MANAGER, remoteTgmsManagerClass);
        m_defaultConfigvalues.put(RP_TGMS_MANAGER, rpTgmsManagerClass);

    }

}
