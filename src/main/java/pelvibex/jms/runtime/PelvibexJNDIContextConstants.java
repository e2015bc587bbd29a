/*
 * Holds the string keys of the connection configuration properties. It also holds the allowed
 * values for two of them, proxy type and transport protocol. Code should reference these constants
 * rather than retype the key text, because lookups match the exact strings.
 */
package pelvibex.jms.runtime;

public interface PelvibexJNDIContextConstants
{
    /**
     * Proxy location and authentication keys; the realm, principal and credentials keys carry the
     * proxy login.
     */
    public static final String CLIENT_PROXY_URL   = "ClientProxyURL";
    public static final String SERVER_PROXY_URL   = "ServerProxyURL";
    public static final String SSL_SECURITY_MANAGER = "SecurityManager";
    public static final String HTTP_PROXY_URL   = "HTTPProxyURL";
    public static final String SOCKS_PROXY_URL   = "SocksProxyURL";
    public static final String PROXY_AUTHENTICATION_REALM = "ProxyAuthenticationRealm";
    public static final String PROXY_PRINCIPAL = "ProxyPrincipal";
    public static final String PROXY_CREDENTIALS     = "ProxyCredentials";

    /**
     * Key whose value should be one of the five proxy names that follow.
     */
    public static final String HTTP_PROXY_TYPE = "ProxyType";

    public static final String MS_ISA_PROXY   = "MS_ISA_PROXY";
    public static final String WIN_PROXY      = "WIN_PROXY";
    public static final String NETSCAPE_PROXY = "NETSCAPE_PROXY";
    public static final String WINGATE_PROXY  = "WINGATE_PROXY";
    public static final String DEFAULT_PROXY  = "DEFAULT_PROXY";

    /**
     * Key whose value should be one of the five PROTOCOL_ values that follow. PROTOCOL_JSSE_SSL's
     * text is SUN_SSL, so compare against the constant, not a literal like JSSE_SSL.
     */
    public static final String TRANSPORT_PROTOCOL             = "TransportProtocol";
    public static final String PROTOCOL_PHAOS_SSL             = "PHAOS_SSL";
    public static final String PROTOCOL_JSSE_SSL              = "SUN_SSL";
    public static final String PROTOCOL_TCP                   = "TCP";
    public static final String PROTOCOL_HTTP                  = "HTTP";
    public static final String PROTOCOL_LPC                   = "LPC";
    public static final String USE_PELVIBEX_CBR                = "UsePelvibexCbr";
    /**
     * The creation-retry count and the sleep between tries are read as a pair under separate keys.
     */
    public static final String MAX_SOCKET_CREATION_TRIES      = "MaxSocketCreationTries";
    public static final String SLEEP_SOCKET_CREATION_TRIES    = "SleepBetweenSocketCreationTries";

    public static final String ALLOW_DURABLE_CONNECTIONS      = "AllowDurableConnections";
    public static final String ENABLE_AUTO_REVALIDATION       = "EnableAutoRevalidation";
    /**
     * This holds the same text as ALLOW_DURABLE_CONNECTIONS, so both constants name one property;
     * setting either one sets the other.
     */
    public static final String ENABLE_CLIENT_SIDE_PERSISTENCE = "AllowDurableConnections";
    public static final String CSP_BASE_DIR                   = "CSP_BASE_DIR";
    public static final String DURABLE_CONNECTION_BASE_DIR    = "DurableConnectionsBaseDir";

    /**
     * Client-side persistence keys for the client ID, reconnect attempts, reconnect interval and
     * whether stored messages are resent.
     */
    public static final String CSP_CLIENT_ID                  = "CSP_CLIENT_ID";
    public static final String MAX_RECONNECT_ATTEMPTS         = "MaxDurableConnectionReconnectAttempts";
    public static final String CSP_RECONNECT_INTERVAL         = "DurableConnectionReconnectInterval";
    public static final String DONT_SEND_PREVIOUSLY_STORED_MESSAGES = "DisableSendingCSPStoredMessages";

    public static final String PUBLISH_BEHAVIOUR_IN_AUTO_REVALIDATION  = "PublishBehaviourInAutoRevalidation";
    /**
     * Separate timeout keys for ordinary and XA sockets.
     */
    public static final String SOCKET_TIMEOUT  = "SocketTimeout";
    public static final String XA_SOCKET_TIMEOUT  = "XASocketTimeout";
    public static final String USE_PELVIBEX_XA  = "USE_PELVIBEX_XA";
    public static final String CREATE_LOCAL_SOCKET  = "CreateLocalSocket";
    public static final String UPDATE_FREQUENCY  = "UpdateFrequency";

    public static final String BACKUP_URLS  = "BackupConnectURLs";
    public static final String TCP_BATCH_SIZE  = "TCPBatchSize";
    public static final String BATCH_TIMEOUT_INTERVAL  = "BatchTimeoutInterval";
    public static final String TCP_WINDOW_SIZE = "TcpWindowSize";
    public static final String MAX_PING_CALLS = "MaxPingCalls";
    public static final String MAX_PING_RESPONSE_TIME = "MaxPingResponseTime";

    /**
     * The CSP_ keys from here on tune the client-side persistence cache table and its handles.
     */
    public static final String SOCKET_CREATION_TIMEOUT = "SocketCreationTimeout";
    public static final String CSP_TBL_WAIT_INTERVAL_ON_GC = "CSPTableWaitIntervalOnGC";
    public static final String CSP_TBL_ENABLE_LRU = "CSPLRUEnabledForCacheTable";
    public static final String CSP_MAX_OPEN_HANDLE_COUNT="CSPMaxOpenHandleCount";
    public static final String CSP_SUGGEST_OPEN_HANDLE_COUNT="CSPSuggestOpenHandleCount";
    /**
     * The key text is CSPSyncFrquency exactly as written, so use the constant rather than spelling
     * the name out.
     */
    public static final String CSP_SYNC_FREQUENCY = "CSPSyncFrquency";
}
