/*
 * Holds the tuning options of one client connection as typed fields, each starting at a built-in
 * default from the field initializers and the instance initializer. The Hashtable constructor
 * keeps the given table and runs loadSettings, which reads string values by key and overrides only
 * the fields whose keys are present; the no-arg constructor keeps every default and an empty
 * table. After construction the setters change fields directly and the getters read them; the
 * table is not parsed again, so later edits to it do not reach any field. Size and level values
 * given as strings may be products such as "512*1024", evaluated by parseMultipliedValue.
 */
package pelvibex.jms.runtime;

import pelvibex.jms.common.DefaultServerConfiguration;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class PelvibexConnectionProperties {
    /**
     * Public, and with the Hashtable constructor it is the caller's own table rather than a copy;
     * getAllProperties returns this same object.
     */
    public Hashtable m_hashProperties;
    boolean m_bLazyThreadCreation = false;
    private boolean useSingleSocketForSendReceive = false;
    /**
     * Unlike most flags here this one defaults to true; loadSettings turns it off for any present
     * value other than "true".
     */
    private boolean useSingleSocketForAdmin = true;
    private boolean includeMessageID = false;
    private boolean perfTuningModeEnabled = true;
    private boolean pingEnabled = false;
    private boolean allowDurableConnections = false;
    private boolean autoRevalidationEnabled = false;
    private boolean useNaglesBit = false;
    private boolean useBlockingReceive = false;
    private boolean useConnectionLevelBuffering = true;
    private boolean serializeWhilePublishing = true;
    private boolean useOptimizedTCP = true;
    private boolean listenerOnRecvSocket = true;
    private boolean largeUTFSupported = true;
    private boolean aclBasedDestinationSecurityEnabled = false;
    /**
     * Has no initializer, so it is 0.0 after the no-arg constructor; loadSettings always assigns
     * it.
     */
    private float majorVersion;
    /**
     * Stays 0 unless PING_TIMEOUT_INTERVAL or setPingTimeoutInterval supplies a value.
     */
    private long pingTimeoutInterval = 0;
    private long sessionStopTimeout = RTLConstants.DEFAULT_SESSION_STOP_TIMEOUT;
    private String dbTableNamePrefix = "_JMSX_FMQ_";
    private String serverId = null;
    /**
     * Kept as the raw string from ResumeTimeoutInterval; null when that key is absent.
     */
    private String resumeTimeoutInterval = null;
    private String systemEncoding = "UTF-8";
    private int upperTransitionLevel;
    private int lowerTransitionLevel;
    private int httpPollingInterval;
    private int tcpPollingInterval;
    private int ptpPrefetchCount;
    private int ptpPrefetchThreshold;
    private int ptpPrefetchSize;
    private int maxTransactionBufferSize;
    private int connectionBufferSize;
    private int dupsOkBatchSize;
    private int pubSubMaxTriesOnException;
    private int ptpMaxTriesOnException;
    private int compressionTriggerSize;
    private int unAckedQueueBufferSize;

    {
        // This block runs before either constructor body, so values read by loadSettings in the
        // Hashtable constructor replace these defaults rather than being replaced by them.
        maxTransactionBufferSize = RTLConstants.DEFAULT_MAX_TRANSACTION_BUFFER_SIZE;
        upperTransitionLevel = RTLConstants.DEFAULT_UPPER_TRANSITION_LEVEL;
        lowerTransitionLevel = RTLConstants.DEFAULT_LOWER_TRANSITION_LEVEL;
        httpPollingInterval = RTLConstants.DEFAULT_HTTP_POLLING_INTERVAL;
        // Stays 0 unless blocking receive is already on when loadSettings reads
        // TCP_POLLING_INTERVAL, or the setter is called.
        tcpPollingInterval = 0;
        ptpPrefetchCount = 3;
        ptpPrefetchThreshold = 1;
        // 256*1024 evaluates to 262144.
        ptpPrefetchSize = 256 * 1024;
        connectionBufferSize = RTLConstants.DEFAULT_CONNECTION_BUFFER_SIZE;
        dupsOkBatchSize = RTLConstants.DEFAULT_DUPS_OK_BATCH_SIZE;
        pubSubMaxTriesOnException = RTLConstants.MAX_TRIES_ON_LISTENER_EXCEPTION;
        ptpMaxTriesOnException = RTLConstants.MAX_TRIES_ON_LISTENER_EXCEPTION;
        compressionTriggerSize = RTLConstants.DEFAULT_COMPRESSION_TRIGGER_SIZE;
        // 10*1024*1024 evaluates to 10485760.
        unAckedQueueBufferSize = 10 * 1024 * 1024;
    }

    public PelvibexConnectionProperties() {
        m_hashProperties = new Hashtable();
    }

    public PelvibexConnectionProperties(Hashtable props) {
        // The table is stored before loadSettings runs; a null table makes the first props.get
        // throw NullPointerException.
        m_hashProperties = props;
        loadSettings(m_hashProperties);
    }

    public int getUnAckedQueueBufferSize() {
        return unAckedQueueBufferSize;
    }

    public Hashtable getAllProperties() {
        return m_hashProperties;
    }

    public boolean isPerfTuningModeEnabled() {
        return perfTuningModeEnabled;
    }

    public boolean isLazyThreadCreationOn() {
        return m_bLazyThreadCreation;
    }

    public int getPTPPrefetchCount() {
        return ptpPrefetchCount;
    }

    public int getPTPPrefetchThreshold() {
        return ptpPrefetchThreshold;
    }

    public int getPTPPrefetchSize() {
        return ptpPrefetchSize;
    }

    public long getPingTimeoutInterval() {
        return pingTimeoutInterval;
    }

    /**
     * The argument is not consulted: every URL gets the single value read from
     * ResumeTimeoutInterval, or null.
     */
    public String getresumetimeoutinterval(String connurl) {
        return resumeTimeoutInterval;
    }

    public boolean isAutoRevalidationEnabled() {
        return autoRevalidationEnabled;
    }

    public boolean isPingEnabled() {
        return pingEnabled;
    }

    public float getMajorVersion() {
        return majorVersion;
    }

    public int getMaxTransactionBufferSize() {
        return maxTransactionBufferSize;
    }

    public int getUpperTransitionLevel() {
        return upperTransitionLevel;
    }

    public int getLowerTransitionLevel() {
        return lowerTransitionLevel;
    }

    public long getSessionStopTimeout() {
        return sessionStopTimeout;
    }

    public int getHTTPPolingInterval() {
        return httpPollingInterval;
    }

    public int getTCPPolingInterval() {
        return tcpPollingInterval;
    }

    public String getDBTableNamePrefix() {
        return dbTableNamePrefix;
    }

    public int getConnectionBufferSize() {
        return connectionBufferSize;
    }

    public int getPubSubMaxTriesOnException() {
        return pubSubMaxTriesOnException;
    }

    public int getPTPMaxTriesOnException() {
        return ptpMaxTriesOnException;
    }

    public int getDupsOkBatchSize() {
        return dupsOkBatchSize;
    }

    public int getCompressionTriggerSize() {
        return compressionTriggerSize;
    }

    public boolean isListenerOnRecvSocket() {
        return listenerOnRecvSocket;
    }

    public boolean isACLBasedDestinationSecurityEnabled() {
        return aclBasedDestinationSecurityEnabled;
    }

    public String getServerId() {
        return serverId;
    }

    public String getSystemEncoding() {
        return systemEncoding;
    }

    public boolean isLargeUTFSupported() {
        return largeUTFSupported;
    }

    public void setUnAckedQueueBufferSize(int unAckedQueueBufferSize) {
        this.unAckedQueueBufferSize = unAckedQueueBufferSize;
    }

    public void setUseSingleSocketForSendReceive(boolean useSingleSocket) {
        useSingleSocketForSendReceive = useSingleSocket;
    }

    public void setUseSingleSocketForAdmin(boolean useSingleSocket) {
        useSingleSocketForAdmin = useSingleSocket;
    }

    public void setIncludeMessageID(boolean includeMsgID) {
        includeMessageID = includeMsgID;
    }

    public void setEnablePerfTuningMode(boolean enable) {
        perfTuningModeEnabled = enable;
    }

    public void setPTPPrefetchCount(int prefetchCount) {
        ptpPrefetchCount = prefetchCount;
    }

    public void setPTPPrefetchThreshold(int prefetchThreshold) {
        ptpPrefetchThreshold = prefetchThreshold;
    }

    public void setPTPPrefetchSize(int prefetchSize) {
        ptpPrefetchSize = prefetchSize;
    }

    public void setPingTimeoutInterval(long timeoutInterval) {
        pingTimeoutInterval = timeoutInterval;
    }

    public void setAllowDurableConnections(boolean allowDurableConnections) {
        this.allowDurableConnections = allowDurableConnections;
    }

    public void setEnableAutoRevalidation(boolean autoRevalidationEnabled) {
        this.autoRevalidationEnabled = autoRevalidationEnabled;
    }

    public void setPingEnabled(boolean pingEnabled) {
        this.pingEnabled = pingEnabled;
    }

    public void setUseNaglesBit(boolean useNaglesBit) {
        this.useNaglesBit = useNaglesBit;
    }

    public void setMajorVersion(float majorVersion) {
        this.majorVersion = majorVersion;
    }

    /**
     * Accepts a product string, so "4*1024*1024" stores 4194304; a malformed factor throws
     * NumberFormatException before the assignment and leaves the old value.
     */
    public void setMaxTransactionBufferSize(String maxTxnBufferSize) {
        maxTransactionBufferSize = parseMultipliedValue(maxTxnBufferSize);
    }

    /**
     * Same product parsing as the transaction buffer size; neither this setter nor the lower-level
     * one compares the two levels.
     */
    public void setUpperTransitionLevel(String upperTransitionLevel) {
        this.upperTransitionLevel = parseMultipliedValue(upperTransitionLevel);
    }

    public void setLowerTransitionLevel(String lowerTransitionLevel) {
        this.lowerTransitionLevel = parseMultipliedValue(lowerTransitionLevel);
    }

    public void setSessionStopTimeout(long sessionStopTimeout) {
        this.sessionStopTimeout = sessionStopTimeout;
    }

    public void setHTTPPolingInterval(int httpPollingInterval) {
        this.httpPollingInterval = httpPollingInterval;
    }

    public void setTCPPolingInterval(int tcpPollingInterval) {
        this.tcpPollingInterval = tcpPollingInterval;
    }

    public void setUseBlockingReceive(boolean useBlockingReceive) {
        this.useBlockingReceive = useBlockingReceive;
    }

    public void setDBTableNamePrefix(String dbTableNamePrefix) {
        this.dbTableNamePrefix = dbTableNamePrefix;
    }

    public void setUseConnectionLevelBuffering(boolean useConnectionLevelBuffering) {
        this.useConnectionLevelBuffering = useConnectionLevelBuffering;
    }

    public void setSerializeWhilePublishing(boolean serializeWhilePublishing) {
        this.serializeWhilePublishing = serializeWhilePublishing;
    }

    public void setConnectionBufferSize(int connectionBufferSize) {
        this.connectionBufferSize = connectionBufferSize;
    }

    public void setPubSubMaxTriesOnException(int pubSubMaxTriesOnException) {
        this.pubSubMaxTriesOnException = pubSubMaxTriesOnException;
    }

    public void setPTPMaxTriesOnException(int ptpMaxTriesOnException) {
        this.ptpMaxTriesOnException = ptpMaxTriesOnException;
    }

    public void setDupsOkBatchSize(int dupsOkBatchSize) {
        this.dupsOkBatchSize = dupsOkBatchSize;
    }

    public void setCompressionTriggerSize(int compressionTriggerSize) {
        this.compressionTriggerSize = compressionTriggerSize;
    }

    public void setListenerOnRecvSocket(boolean listenerOnRecvSocket) {
        this.listenerOnRecvSocket = listenerOnRecvSocket;
    }

    public void setUseOptimizedTCP(boolean useOptimizedTCP) {
        this.useOptimizedTCP = useOptimizedTCP;
    }

    public boolean useSingleSocketForSendReceive() {
        return useSingleSocketForSendReceive;
    }

    public boolean useSinleSocketForAdmin() {
        return useSingleSocketForAdmin;
    }

    public boolean includeMessageID() {
        return includeMessageID;
    }

    public boolean areDurableConnectionsAllowed() {
        return allowDurableConnections;
    }

    public boolean useNaglesBit() {
        return useNaglesBit;
    }

    public boolean useBlockingReceive() {
        return useBlockingReceive;
    }

    public boolean useConnectionLevelBuffering() {
        return useConnectionLevelBuffering;
    }

    public boolean serializeWhilePublishing() {
        return serializeWhilePublishing;
    }

    public boolean useOptimizedTCP() {
        return useOptimizedTCP;
    }

    // Multiplies the '*'-separated factors of a value such as "512*1024"
    private int parseMultipliedValue(String value) {
        // Starting at 1 means a string with no factors, such as "" or "*", yields 1.
        int val = 1;
        // Each token goes to Integer.parseInt untrimmed, so "512 * 1024" throws
        // NumberFormatException on "512 ". The product wraps silently on int overflow:
        // "1024*1024*1024*4" is 1073741824*4 = 4294967296, which wraps to 0.
        for (StringTokenizer tok = new StringTokenizer(value, "*"); tok.hasMoreTokens(); val *= Integer.parseInt(tok.nextToken()));
        return val;
    }

    /**
     * Reads each known key once in a fixed order; a missing key leaves its default. Values are
     * cast to String, so a non-String value throws ClassCastException, and a numeric value that
     * fails to parse throws NumberFormatException out of the constructor.
     */
    private void loadSettings(Hashtable props) {
        String value;
        // Default-false flags of this form are switched on only by "true" in any case; any other
        // value, like an absent key, leaves the default.
        if ((value = (String) props.get("USE_SINGLE_SOCKET_FOR_SEND_RECEIVE")) != null && value.equalsIgnoreCase("true"))
            useSingleSocketForSendReceive = true;
        if ((value = (String) props.get("USE_SINGLE_SOCKET_FOR_ADMIN")) != null)
            useSingleSocketForAdmin = new Boolean(value);
        if ((value = (String) props.get(DefaultServerConfiguration.HTTP_POLLING_INTERVAL)) != null)
            httpPollingInterval = Integer.parseInt(value);
        if ((value = (String) props.get("LAZY_THREAD_CREATION")) != null)
            m_bLazyThreadCreation = value.equalsIgnoreCase("true");
        if ((value = (String) props.get(DefaultServerConfiguration.USE_BLOCKING_RECEIVE)) != null && value.equalsIgnoreCase("true")) {
            useBlockingReceive = true;
        }
        // Depends on the blocking-receive flag set just above, so this line must stay after it:
        // with blocking receive off, TCP_POLLING_INTERVAL is ignored and the interval stays 0.
        if (useBlockingReceive && (value = (String) props.get(DefaultServerConfiguration.TCP_POLLING_INTERVAL)) != null)
            tcpPollingInterval = Integer.parseInt(value);
        if ((value = (String) props.get(DefaultServerConfiguration.HTTP_POLLING_INTERVAL)) != null)
            httpPollingInterval = Integer.parseInt(value);
        if ((value = (String) props.get("INCLUDE_MESSAGEID")) != null && value.equalsIgnoreCase("true"))
            includeMessageID = true;
        // Default-true flags use the reverse test: only "false" in any case turns them off.
        if ((value = (String) props.get("ENABLE_PERFORMANCE_TUNING_MODE")) != null && value.equalsIgnoreCase("false"))
            perfTuningModeEnabled = false;
        if ((value = (String) props.get(DefaultServerConfiguration.PTP_PREFETCH_COUNT)) != null)
            ptpPrefetchCount = Integer.parseInt(value);
        if ((value = (String) props.get(DefaultServerConfiguration.PTP_PREFETCH_THRESHOLD)) != null)
            ptpPrefetchThreshold = Integer.parseInt(value);
        if ((value = (String) props.get(DefaultServerConfiguration.PTP_PREFETCH_SIZE)) != null)
            ptpPrefetchSize = Integer.parseInt(value);
        if ((value = (String) props.get("PING_ENABLED")) != null && value.equalsIgnoreCase("true"))
            pingEnabled = true;
        if ((value = (String) props.get("PING_TIMEOUT_INTERVAL")) != null)
            pingTimeoutInterval = Long.parseLong(value);
        if ((value = (String) props.get("ResumeTimeoutInterval")) != null)
            resumeTimeoutInterval = value;
        if ((value = (String) props.get("AllowDurableConnections")) != null && value.equalsIgnoreCase("true"))
            allowDurableConnections = true;
        if ((value = (String) props.get("EnableAutoRevalidation")) != null && value.equalsIgnoreCase("true"))
            autoRevalidationEnabled = true;
        if ((value = (String) props.get("USE_NAGLES_ALGO")) != null && value.equalsIgnoreCase("true"))
            useNaglesBit = true;


        // Read unconditionally: Float(String) throws NullPointerException when MAJOR_VERSION is
        // absent and NumberFormatException when it is not a number, so this key is required for
        // the Hashtable constructor to succeed.
        majorVersion = (new Float((String) props.get("MAJOR_VERSION")));

        // These three go through the product parser, so they accept values like "2*1024*1024".
        if ((value = (String) props.get(DefaultServerConfiguration.MAX_TRANSACTION_BUFFER_SIZE)) != null)
            setMaxTransactionBufferSize(value);
        if ((value = (String) props.get(DefaultServerConfiguration.UPPER_TRANSITION_LEVEL)) != null)
            setUpperTransitionLevel(value);
        if ((value = (String) props.get(DefaultServerConfiguration.LOWER_TRANSITION_LEVEL)) != null)
            setLowerTransitionLevel(value);
        // Plain Long.parseLong, so this timeout cannot be written as a product.
        if ((value = (String) props.get("SESSION_STOP_TIMEOUT")) != null)
            sessionStopTimeout = Long.parseLong(value);
        if ((value = (String) props.get("DB_TABLE_NAME_PREFIX")) != null)
            dbTableNamePrefix = value;
        if ((value = (String) props.get("USE_CONNECTION_LEVEL_BUFFERING")) != null && value.equalsIgnoreCase("false"))
            useConnectionLevelBuffering = false;
        if ((value = (String) props.get("SERIALIZE_WHILE_PUBLISHING")) != null && value.equalsIgnoreCase("false"))
            serializeWhilePublishing = false;
        if ((value = (String) props.get("USE_OPTIMIZED_TCP_RECEIVE")) != null && value.equalsIgnoreCase("false"))
            useOptimizedTCP = false;
        if ((value = (String) props.get("CONNECTION_BUFFER_SIZE")) != null)
            connectionBufferSize = Integer.parseInt(value);
        if ((value = (String) props.get(DefaultServerConfiguration.DUPS_OK_BATCH_SIZE)) != null)
            dupsOkBatchSize = Integer.parseInt(value);
        if ((value = (String) props.get(DefaultServerConfiguration.PUBSUB_MAX_TRIES_ON_LISTENER_EXCEPTION)) != null)
            pubSubMaxTriesOnException = Integer.parseInt(value);
        if ((value = (String) props.get(DefaultServerConfiguration.PTP_MAX_TRIES_ON_LISTENER_EXCEPTION)) != null)
            ptpMaxTriesOnException = Integer.parseInt(value);
        if ((value = (String) props.get(DefaultServerConfiguration.COMPRESSION_TRIGGER_SIZE)) != null)
            compressionTriggerSize = Integer.parseInt(value);
        // STATE_TRANSITION_ON_RECEIVE_SOCKET maps to listenerOnRecvSocket, and only "false"
        // changes it.
        if ((value = (String) props.get(DefaultServerConfiguration.STATE_TRANSITION_ON_RECEIVE_SOCKET)) != null && value.equalsIgnoreCase("false"))
            listenerOnRecvSocket = false;
        if ((value = (String) props.get("ENABLE_ACL_BASED_DESTINATION_SECURITY")) != null && value.equalsIgnoreCase("true"))
            aclBasedDestinationSecurityEnabled = true;
        if ((value = (String) props.get("SYSTEM_ENCODING_FORMAT")) != null)
            systemEncoding = value;
        if ((value = (String) props.get("LARGE_UTF_IN_MSG_SUPPORTED")) != null && value.equalsIgnoreCase("true"))
            largeUTFSupported = true;
        if ((value = (String) props.get("SERVER_ID")) != null)
            serverId = value;
        // Plain Integer.parseInt, unlike the buffer sizes read through
        // setMaxTransactionBufferSize, so a product string here throws NumberFormatException.
        if ((value = (String) props.get(DefaultServerConfiguration.UNACK_QUEUE_SIZE)) != null) {
            unAckedQueueBufferSize = Integer.parseInt(value);
        }
    }
}
