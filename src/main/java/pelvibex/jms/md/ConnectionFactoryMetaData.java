package pelvibex.jms.md;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.util.DefaultHostNameFinder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A ConnectionFactoryMetaData object provides meta information about ConnectionFactory Objects.
 */
public abstract class ConnectionFactoryMetaData extends JMSMetaData implements MdErrorCodes {
    Hashtable m_configParams;
    private Vector backupURLs=null;

	/**
     * Returns the primary URL of the Server.
     *
     * @return URL of the Server
     */
    public String getConnectURL() {
        return (String) m_configParams.get("ConnectURL");
    }

    /**
     * Returns whether this ConnectionFactory is for In-VM communication
     *
     * @return <B>true</B> if In-VM communication ConnectionFactory; otherwise <B>false</B>.
     */
    public boolean isForLPC() {
        String lpc = (String) m_configParams.get("IsForLPC");
        boolean isForLPC = false;
        if (lpc != null) {
            isForLPC = lpc.equalsIgnoreCase("true");
        }
        return isForLPC;
    }

    /**
     * Returns whether autoupdate is allowed for metadata
     *
     * @return true if autoupdate is allowed; otherwise false.
     */
    public boolean isAutoUpdationAllowed() {
    	String value = (String) m_configParams.get("AutoUpdate");
        if (value != null && value.equalsIgnoreCase("true"))
        	return true;
        return false;
    }

    /**
     * Returns the backup URLs of the Server joined on ";".
     * Note: This method is provided for backward compatibility.
     * @return joined backup URLs, or null if there are none
     */
    public String getSecondaryConnectURL() {
        // An empty list gives null here, not "".
        if (backupURLs != null && backupURLs.size()>0) {
            return joinBackupURLs();
        }
        return null;
    }

    /**
     * Returns the Port of the Server.
     *
     * @return port of the Server, or -1 if no URL is set
     * @throws PelvibexException if getConnectURL() doesn't represent a valid URL: MAL_FORMATTED_URL_ERROR
     */
    public int getPort() throws PelvibexException {
        try {
            String url = getConnectURL();

            if (url == null) {
                return -1;
            } else {
                // Each call parses the URL, so a malformed value fails on every call, not when it
                // is set.
                URL u = new URL(url);
                // URL.getPort returns -1 when the URL names no port. Callers cannot tell that case
                // from an unset connect URL.
                return u.getPort();
            }
        }
        catch (MalformedURLException mue) {
            throw new PelvibexException("MAL_FORMATTED_URL_ERROR", "MalFormatedURLException while getting Port", mue);
        }
    }

    /**
     * Returns the InetAddress of the Server.
     *
     * @return InetAddress of the Server, or null if no URL is set
     * @throws PelvibexException if getConnectURL() doesn't represent a valid URL: INETADDRESS_ERROR
     */
    public InetAddress getInetAddress() throws PelvibexException {
        try {
            String url = getConnectURL();
            if (url == null) {
                return null;
            } else {
                URL u = new URL(url);
                // A name lookup may run here. Both a malformed URL and an unknown host are
                // IOExceptions, so both end as INETADDRESS_ERROR.
                return InetAddress.getByName(u.getHost());
            }
        }
        catch (IOException f) {
            throw new PelvibexException("INETADDRESS_ERROR", "Exception while getting InetAddress from URL", f);
        }
    }
    // ***********************************************************************************

    // backup urls
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Returns the Vector object representing the list of back up connect urls of this meta data.
     * @return Vector object containg the URLs as a list.
     */
    public Vector getBackupConnectURLs () {
        // Returns the live list, or null when none has been set. Changes made through it do not
        // update the BackupConnectURLs string.
        return backupURLs;
    }

    /**
     * Returns the ";" separated representation of the List of URL strings.
     *
     * @return joinedURL String
     * @see #setBackupConnectURLs
     */
    public String getBackupURLStrings() {
        return (String)m_configParams.get("BackupConnectURLs");
    }

    /**
     * Returns the URL on the specified index in the list of back up connect urls of this meta data.
     * @param index
     * @return String URL
     */
    public String getBackupConnectURL (int index) {
        // A negative index passes this test and reaches Vector.get.
        if(backupURLs !=null && backupURLs.size()> index)
            return (String)backupURLs.get(index);
        else
            return null;
    }

    /**
     * Returns the port of the backup connect url of this meta data on the  specified index.
     *
     * @param index the index in the vector whose URL needs to be obtained
     * @return port of the ConnectURL on the specified index
     * @throws PelvibexException if an exception occurs while parsing the URL
     * @see #getPort
     */
    public int getBackupPort (int index) throws PelvibexException {

        try {
            // size()<index+1 is the same as index>=size(). A negative index passes this test and
            // reaches Vector.get.
            if(backupURLs ==null || backupURLs.size()<index+1 ) return -1;
            String purl = (String)backupURLs.get(index);
            if(purl == null || purl.equals("")) return -1;

            URL u = new URL(purl);
            return u.getPort();
        }
        catch (MalformedURLException mue) {
            throw new PelvibexException("MAL_FORMATTED_URL_ERROR", "MalFormatedURLException while getting Backup Port", mue);
        }
    }

    /**
     * Returns the InetAddress of the backup connect url of this meta data on the  specified index.
     *
     * @param index the index in the vector whose URL needs to be obtained
     * @return InetAddress of the Server on the specified index
     * @throws PelvibexException if an Exception occurs while parsing the URL
     * @see #getInetAddress
     */
    public InetAddress getBackupInetAddress (int index) throws PelvibexException {
        try {
            if(backupURLs ==null || backupURLs.size()<index+1 ) return null;
            String purl = (String)backupURLs.get(index);
            if(purl == null || purl.equals("")) return null;

            URL u = new URL(purl);
            return InetAddress.getByName(u.getHost());
        }
        catch (IOException f) {
            throw new PelvibexException("INETADDRESS_ERROR", "Exception while getting InetAddress from Backup URL", f);
        }
    }
    ///////////////////////////////////////////////////////////////////////////
     // *********************************************************************************
    /**
     * Returns client ID of this MetaData if set; otherwise, returns null.
     *
     * @return Client ID.
     */
    public String getConnectionClientID() {
        return (String) m_configParams.get("ConnectionClientID");
    }

    /**
     * Returns whether ping is disabled for this factory
     *
     * @return true if ping disabled; otherwise false.
     */
    public boolean isPingDisabled() {
        String strVal = (String) m_configParams.get("DisablePing");
        if (strVal != null && (strVal.equalsIgnoreCase("true"))) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns whether the thread context class loader is to be used
     *
     * @return true if the thread context class loader is used; otherwise false.
     */
    public boolean isThreadContextClassLoaderUsed() {
        String strVal = (String) m_configParams.get("isThreadContextClassLoaderUsed");
        if (strVal != null && (strVal.equalsIgnoreCase("true"))) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether auto revalidation is enabled
     *
     * @return the EnableAutoRevalidation value
     */
    public String isAutoRevalidationEnabled () {
        return (String)m_configParams.get("EnableAutoRevalidation");
    }

    /**
     * Returns whether shutdown hook is enabled
     *
     * @return true if shutdown hook is enabled; otherwise false.
     */
    public boolean getShutdownHookEnabled() {
        String strVal = (String) m_configParams.get("AddShutdownHook");
        // Absent means disabled, but any value other than "false", in any case, enables the hook.
        if (strVal != null && (!strVal.equalsIgnoreCase("false")))
            return true;
        else
            return false;
    }

    /**
     * method to chech is LMS is enabled
     *
     * @return boolean
     */
    public boolean getLMSEnabled() {
        // Absent means enabled; only a value other than "true" turns LMS off.
        String strVal = (String) m_configParams.get("EnableLMS");
        if (strVal != null && !strVal.equalsIgnoreCase("true"))
            return false;
        else
            return true;
    }

     /**
      * Returns the base directory where durable connections stores own information
      * @return a valid directory where durable connections are allowed to put its own information.
      */
     public String getDurableConnectionBaseDir () {
         String dir = (String)m_configParams.get("DurableConnectionsBaseDir");
         // The fallback applies only when the key is absent, not when it holds "".
         if(dir == null)
             dir = (String)m_configParams.get("CSP_BASE_DIR");
         return dir;
     }

    /**
     * Returns the CompressionManager object associated with this MetaData.
     *
     * @return A String object representing the CompressionManager class name of the
     * CompressionManager object to be associated with this MetaData.
     *
     * @see #setCompressionManager
     */
    public String getCompressionManager() {
        return (String) m_configParams.get("CompressionManager");
    }

    /**
     * Returns the value of the CSP update frequency
     * @return the update frequency
     */
    public String getCSPUpdateFrequency () {
        return (String)m_configParams.get("UpdateFrequency");
    }

    /**
     * Returns the Name of the transport protocol associated with this MetaData.
     *
     * @return the transport protocol
     *
     * @see #setTransportProtocol
     */
    public String getTransportProtocol() {
        return (String) m_configParams.get("TransportProtocol");
    }

    /**
     * Returns the security protocol associated with this MetaData.
     *
     * @return the security protocol
     */
    public String getSecurityProtocol() {
        return (String) m_configParams.get("java.naming.security.protocol");
    }

    /**
     * Returns the SecurityManager associated with this MetaData.
     *
     * @return the security manager
     * @see #setSecurityManager
     */
    public String getSecurityManager() {
        return (String) m_configParams.get("SecurityManager");
    }

    /**
     * Returns the URL of theHTTP proxy server configured for HTTP tunnelling.
     *
     * @return the HTTP proxy URL
     */
    public String getHTTPProxyURL() {
        return (String) m_configParams.get("HTTPProxyURL");
    }

    /**
     * Returns the URL of the SOCKS proxy server configured for SOCKS tunnelling.
     *
     * @return the SOCKS proxy URL
     */
    public String getSOCKSProxyURL() {
        return (String) m_configParams.get("SocksProxyURL");
    }

    /**
     * Returns information regarding the proxy authentication mechanism
     *
     * @return the proxy authentication realm
     */
    public String getProxyAuthenticationRealm() {
        return (String) m_configParams.get("ProxyAuthenticationRealm");
    }

    /**
     * Returns information regarding the proxy authentication Principal
     *
     * @return the proxy principal
     */
    public String getProxyPrincipal() {
        return (String) m_configParams.get("ProxyPrincipal");
    }

    /**
     * Returns information regarding the proxy authentication Credentials
     *
     * @return the proxy credentials
     */
    public String getProxyCredentials() {
        return (String) m_configParams.get("ProxyCredentials");
    }

    /**
     * Returns the proxy type
     *
     * @return String pxoxyType
     */
    public String getProxyType() {
        return (String) m_configParams.get("ProxyType");
    }
    /**
     * Returns the client proxy URL
     *
     * @return the client proxy URL
     */
    public String getClientProxyURL() {
        return (String) m_configParams.get("ClientProxyURL");
    }

    /**
     * Returns the server proxy URL
     *
     * @return the server proxy URL
     */
    public String getServerProxyURL() {
        return (String) m_configParams.get("ServerProxyURL");
    }

    /**
     * Returns the cbrEnabled property
     *
     * @return the cbrEnabled value
     */
    public String getCBREnabled() {
        return (String) m_configParams.get("UsePelvibexCbr");
    }

    /**
     * returns max dur con recon attempts
     *
     * @return int 
     */

    public int getMaxDurableConnectionReconnectAttempts() {
        int attempt = -1;
        String num = (String) m_configParams.get("MaxDurableConnectionReconnectAttempts");
        if(num!=null) {
            try {
                // An unparseable or out-of-range value, such as "99999999999", keeps -1.
                attempt = Integer.parseInt(num);
            }
            catch (NumberFormatException number) {
                //ignore
            }
        }
        return attempt;
    }

    /**
     * retuns the number of reconnect attempts for admin connections
     * @return the number of attempts, or -1 if not set
     */
    public int getMaxAdminConnectionReconnectAttempts() {
          int attempt = -1;
        String num = (String) m_configParams.get("MaxAdminConnectionReconnectAttempts");
        if(num!=null) {
            try {
                attempt = Integer.parseInt(num);
            }
            catch (NumberFormatException number) {
                //ignore
            }
        }
        return attempt;
    }

    /**
     * returns the time interval between each reconnection attempt of the client to the server
     *
     * @return the interval
     */

    public long getDurableConnectionReconnectInterval() {
        long interval = 1000; //default interval
        String num = (String) m_configParams.get("DurableConnectionReconnectInterval");
        try {
            // An absent key reaches parseLong as null, which throws NumberFormatException, so
            // absent and unparseable both give 1000.
            interval = Long.parseLong(num);
        }
        catch (NumberFormatException number) {
            //ignore
        }
        return interval;
    }

    /**
     *  retuns reconnection interval for admin connections
     * @return the interval
     */
    public long getAdminConnectionReconnectInterval() {
         long interval = 100; //100 interval as default
        String num = (String) m_configParams.get("AdminConnectionReconnectInterval");
        try {
            // Same rule as the durable interval, with a default of 100.
            interval = Long.parseLong(num);
        }
        catch (NumberFormatException number) {
            //ignore
        }
        return interval;
    }

    /**
     * Returns the value of the DisableCSPStoredMessageSend property set in the MetaData
     *
     * @return String DisableCSPStoredMessageSend
     */
    public String isCSPStoredMessageSendDisabled() {
        return (String) m_configParams.get("DisableSendingCSPStoredMessages");
    }

    /**
     * retuns the value of the socket timeout property set in the metadata
     *
     * @return the socket timeout
     */
    public String getSocketTimeout() {
        return (String) m_configParams.get("SocketTimeout");
    }

    public String getXASocketTimeout()
    {
       return (String) m_configParams.get("XASocketTimeout");
    }

    /**
     * retuns the value of the number of retries property on the socket set in the metadata
     *
     * @return the maximum number of socket creation tries
     */
    public String getMaxSocketCreationTries() {
        return (String) m_configParams.get("MaxSocketCreationTries");
    }

    /**
     * retuns the value of the property sleep between socket creation tries set in the metadata
     *
     * @return the sleep between socket creation tries
     */
    public String getSleepSocketCreationTries() {
        return (String) m_configParams.get("SleepBetweenSocketCreationTries");
    }

    /**
     * retuns the value of the CreateLocalSocket property
     *
     * @return the CreateLocalSocket value
     */
    public String getCreateLocalSocket() {
        return (String) m_configParams.get("CreateLocalSocket");
    }

    /**
     * returns the value of the LookupPreferredServer property.
     *
     * @return the LookupPreferredServer value
     */
    public String getLookUpPreferredServer() {
        return (String) m_configParams.get("LookupPreferredServer");
    }

    /**
     *  returns the value of the AutoDispatchConnections property
     * @return the AutoDispatchConnections value
     */
    public String getAutoDispatch() {
        return (String) m_configParams.get("AutoDispatchConnections");

    }

    /**
     * returns boolean for the lazy creation of ReceiveSocket used in the durableconnection
     * @return true if lazy creation is set
     */
    public boolean getLazyRSCreation()
    {
        String strVal = (String) m_configParams.get("LAZY_RS_CREATION");
        if (strVal != null && (strVal.equalsIgnoreCase("true"))) {
            return true;
        }
        return false;
    }

    /**
     * retruns the value batchSize to be used form the metadata
     *
     * @return the TCP batch size
     */
    public String getTCPBatchSize() {
        return (String) m_configParams.get("TCPBatchSize");
    }

    /**
     * Returns the value of the PublishWaitDuringCSPSyncup property.
     * @return the PublishWaitDuringCSPSyncup value
     */
    public String getPublishWaitDuringCSPSyncp () {
        return (String)m_configParams.get("PublishWaitDuringCSPSyncup");
    }
    /**
     * Returns the publish behaviour during durable syncup/revalidation.
     * @return the PublishBehaviourInAutoRevalidation value
     */
    public String getPublishBehaviourInAutoRevalidation() {
        return (String)m_configParams.get("PublishBehaviourInAutoRevalidation");
    }

    /**
     * Denotes the Batch Timeout interval for the connection factory.
     * @return String
     */
    public String getBatchTimeoutInterval() {
        return (String)m_configParams.get("BatchTimeoutInterval");
    }

    /**
     * gets Disable reader cache property
     * @return true if the reader cache is disabled
     */
    public boolean isReaderCacheDisabled() {
        boolean result=false;
        // The value is read as "true" or "false", matching what disableReaderCache stores; an
        // absent entry means false.
        Object flag = m_configParams.get("DisableReaderCache");
        if(flag!=null) result = String.valueOf(flag).equalsIgnoreCase("true");

        return result;
    }

    /**
     * Returns the metadata params stored in a hashtable
     *
     * @return a Hashtable with all the configuration params in it
     */
    public Hashtable getFactoryMetadataParams() {
        // Returns the live table. Changes made through it to BackupConnectURLs do not update
        // backupURLs.
        return m_configParams;
    }
    /**
     * Returns the Batching status in the configuration params.
     *
     * @return false if batching is set to false, otherwise true.
     */
    public boolean isBatchingEnabled() {
        String strBatch = (String)m_configParams.get("BatchingEnabled");
        // Absent means enabled; only "false", in any case, disables batching.
        boolean result=true;
        if(strBatch != null) {
            result = !strBatch.equalsIgnoreCase("false");
        }
        return result;
    }
    /**
     * Returns the SocketKeepAliveEnabled status
     *
     * @return true if SocketKeepAliveEnabled is set to true
     */
    public boolean isSocketKeepAliveEnabled() {
        String socketkeepalive = (String)m_configParams.get("SocketKeepAliveEnabled");
        boolean isSocketKeepAliveEnabled = false;
        if(socketkeepalive != null) {
            isSocketKeepAliveEnabled = socketkeepalive.equalsIgnoreCase("true");
        }        
        return isSocketKeepAliveEnabled;
    }

    /**
     * Returns the value of UseSingleSocketForSendReceive
     *
     * @return true if UseSingleSocketForSendReceive
     */
    public boolean isSingleSocketForSendReceiveEnabled() {
        String strValue = (String)m_configParams.get("UseSingleSocketForSendReceive");
        boolean isSingleSocketForSendReceiveEnabled = false;
        if(strValue != null) {
            isSingleSocketForSendReceiveEnabled = strValue.equalsIgnoreCase("true");
        }
        return isSingleSocketForSendReceiveEnabled;
    }
    /**
     * Returns whether the state transition is done on the receive socket
     *
     * @return true unless the property is set to something other than true
     */
    public boolean getStateTransitionOnReceiveSocket() {
        String stateTransition = (String)m_configParams.get("StateTransitionOnReceiveSocket");
        // Absent means true; any value other than "true" means false.
        boolean result = true;
        if(stateTransition != null) {
            result = stateTransition.equalsIgnoreCase("true");
        }
        return result;
    }
    /**
      * Enables or disables the lazy creation of the ReceiveSocket.
      *
      * @param lazyrscreation if lazy creation is enabled(true or false)
      */
    public void setLazyRSCreation(boolean lazyrscreation) {
        if(lazyrscreation) m_configParams.put("LAZY_RS_CREATION", "true");
        else
            m_configParams.put("LAZY_RS_CREATION", "false");
    }
    public void setIsForLPC(boolean isLpc) {
        // Stored as "true" or "false", which isForLPC reads back ignoring case.
        m_configParams.put("IsForLPC", ""+isLpc);
    }
     /**
     * Modifies the URL of the Server.
     *
     * @param url New URL of the Server
     * @throws PelvibexException if url is null:CONNECTION_FACTORY_PROPERTY_IS_NULL
     */
    public void setConnectURL(String url) throws PelvibexException {
        if (url == null) {
            throw new PelvibexException("CONNECTION_FACTORY_PROPERTY_IS_NULL", "Property = ConnectURL");
        }
        m_configParams.put("ConnectURL", url);
    }

    /**
     * Modifies the URL of the secondary Server.
     * Note: Use this method carefully. if this url does'nt point to back up server then client may not be able to failover.
     * @param url New URL of the secondary server; null removes all backup URLs
     *
     * @throws PelvibexException
     * @deprecated  This is provided for backward compatibilty, Use setBackupConnectURLs(String URLs) instead.
     */
    public void setSecondaryConnectURL(String url) throws PelvibexException {
        // null clears both the string entry and the list. If no list entries exist, url is parsed,
        // so "x;y" becomes two entries. Otherwise only entry 0 is replaced, with url stored as
        // given. Example: [a, b] with "c" gives [c, b] and stores "c;b".
        if (url == null) {
            m_configParams.remove("BackupConnectURLs");
            backupURLs = null;
        }
        else {
            if (backupURLs == null) {
                backupURLs = new Vector();
            }
            if (backupURLs.size() == 0)
                parseBackupURLs(url);
            else
                backupURLs.set(0,url);
            m_configParams.put("BackupConnectURLs",joinBackupURLs());
        }

    }

    /**
     * Modifies the URLs of the secondary Servers.
     *
     * @param url List of backup urls, separated with ; EXAMPLE: tcp://hostA:1234;tcp://hostB:5678
     * @throws PelvibexException
     */
    public void setBackupConnectURLs(String url) throws PelvibexException {
        if (url == null) {
            m_configParams.remove("BackupConnectURLs");
            backupURLs = null;
        }
        else {
            // The string is stored as given, while the list holds the parsed, front-trimmed
            // entries. "" stores "" and leaves an empty list.
            m_configParams.put("BackupConnectURLs",url);

            parseBackupURLs(url);
        }
    }

    /**
     * Modifies the specified URL of the secondary Server. If the specified url is null, removes that url from the list.<br>
     *
     *
     * @param index server's index in the list
     * @param url New URL of the server
     * @throws PelvibexException
     */
    public void setBackupConnectURL(int index, String url) throws PelvibexException {
        if (url == null) {
            if(backupURLs !=null && backupURLs.size()>index) {
                // Removing an entry shifts every later entry down one index.
                backupURLs.remove(index);
                m_configParams.put("BackupConnectURLs",joinBackupURLs());
            }
        }             
        else {
            // A first entry can be created only at index 0 on a null list. An existing but empty
            // list, or any index past the end, falls through to the exception, so entries cannot
            // be appended here.
            if (backupURLs == null && index == 0) {
                backupURLs = new Vector();
                backupURLs.add(index, url);
            }
            else if (backupURLs != null && backupURLs.size()> index)
                backupURLs.set(index, url);
            else
                throw new PelvibexException( "URL_NOT_SET_FAILURE_ERROR", "Cannot set back up URL number " + index + " when previous backup URLs doesnot exist.");

            // The ";" form is rebuilt from the list, so blank entries are dropped from it.
            m_configParams.put("BackupConnectURLs",joinBackupURLs());
        }
    }

    /**
     * Method for Setting Client ID
     *
     * @param name
     * @throws PelvibexException
     */
    public void setConnectionClientID(String name) throws PelvibexException {
        if (name == null) {
            m_configParams.remove("ConnectionClientID");
        }
        else {
            m_configParams.put("ConnectionClientID", name);
        }

    }


    /**
     * Enables or disables the shutdown hook on the connection being fetched.
     *
     * @param shutdownEnabled if shutdown hook is enabled(true or false)
     */
    public void setShutdownHookEnabled(boolean shutdownEnabled) {
        if(shutdownEnabled) m_configParams.put("AddShutdownHook", "true");
        else
            m_configParams.put("AddShutdownHook", "false");
    }

    /**
     * Sets the LMS enabled flag.
     *
     * @param isVMEnabled if LMS is enabled(true or false)
     */
    public void setLMSEnabled(boolean isVMEnabled) {
        if(isVMEnabled) m_configParams.put("EnableLMS","true");
        else
            m_configParams.put("EnableLMS","false");
    }
    /**
     * Sets the base directory where durable connections stores its own information
     * @param dir a valid directory where durable connections are allowed to put its own information.
     */
    public void setDurableConnectionBaseDir (String dir)  throws PelvibexException
    {
        if (dir == null) {
            m_configParams.remove("DurableConnectionsBaseDir");
        }
        else {
            m_configParams.put("DurableConnectionsBaseDir", dir);
        }
    }

    /**
     * Sets the CompressionManager class name to be associated with this MetaData.
     *
     * @param className the CompressionManager class name
     * @throws PelvibexException
     * @see #getCompressionManager
     */
    public void setCompressionManager(String className) throws PelvibexException {
        if (className == null) {
            m_configParams.remove("CompressionManager");
        }
        else {
            m_configParams.put("CompressionManager", className);
        }

    }
    /**
     * Sets the value of the CSP update frequency
     * @param value
     */

    public void setCSPUpdateFrequency (String value) throws PelvibexException{
     if (value == null) {
            m_configParams.remove("UpdateFrequency");
        }
        else {
            m_configParams.put("UpdateFrequency", value);
        }
    }
   
    /**
     * Method for setting the Transport Protocol method
     *
     * @param name
     * @throws PelvibexException
     */
    public void setTransportProtocol(String name) throws PelvibexException {
        if (name == null) {
            m_configParams.remove("TransportProtocol");
        }
        else {
            m_configParams.put("TransportProtocol", name);
        }

    }

    /**
     * Setter Method for Security Protocol Constant
     *
     * @param val
     * @throws PelvibexException
     */
    public void setSecurityProtocol(String val) throws PelvibexException {
        if (val == null) {
            m_configParams.remove("java.naming.security.protocol");
        }
        else {
            m_configParams.put("java.naming.security.protocol", val);
        }
    }

    /**
     * Method for setting the Security Manager Value
     *
     * @param val
     * @throws PelvibexException
     */
    public void setSecurityManager(String val) throws PelvibexException {
        if (val == null) {
            m_configParams.remove("SecurityManager");
        }
        else {
            m_configParams.put("SecurityManager", val);
        }

    }

    /**
     * Method for setting the URL of the HTTP proxy server for HTTP Tunnels
     *
     * @param url
     * @throws PelvibexException
     */
    public void setHTTPProxyURL(String url) throws PelvibexException {
        if (url == null) {
            m_configParams.remove("HTTPProxyURL");
        }
        else {
            m_configParams.put("HTTPProxyURL", url);
        }

    }

    /**
     * Method for setting the URL of the SOCKS Proxy URL for SOCKS tunnels
     *
     * @param url
     * @throws PelvibexException
     */
    public void setSOCKSProxyURL(String url) throws PelvibexException {
        if (url == null) {
            m_configParams.remove("SocksProxyURL");
        }
        else {
            m_configParams.put("SocksProxyURL", url);
        }

    }

    /**
     * Method that sets the Authentication Realm
     *
     * @param authenticationRealm
     * @throws PelvibexException
     */
    public void setProxyAuthenticationRealm(String authenticationRealm) throws PelvibexException {
        if (authenticationRealm == null) {
            m_configParams.remove("ProxyAuthenticationRealm");
        }
        else {
            m_configParams.put("ProxyAuthenticationRealm", authenticationRealm);
        }

    }

    /**
     * Method that sets the proxy Principal
     *
     * @param proxyPrincipal
     * @throws PelvibexException
     */
    public void setProxyPrincipal(String proxyPrincipal) throws PelvibexException {
        if (proxyPrincipal == null) {
            m_configParams.remove("ProxyPrincipal");
        }
        else {
            m_configParams.put("ProxyPrincipal", proxyPrincipal);
        }

    }

    /**
     * Method that sets the Proxy Credentials
     *
     * @param credentials
     * @throws PelvibexException
     */
    public void setProxyCredentials(String credentials) throws PelvibexException {
        if (credentials == null) {
            m_configParams.remove("ProxyCredentials");
        }
        else {
            m_configParams.put("ProxyCredentials", credentials);
        }
    }

    /**
     * Method that sets the Proxy Type
     *
     * @param proxyType
     * @throws PelvibexException
     */
    public void setProxyType(String proxyType) throws PelvibexException {
        if (proxyType == null) {
            m_configParams.remove("ProxyType");
        }
        else {
            m_configParams.put("ProxyType", proxyType);
        }

    }
    /**
     * Method for setting the proxy URL for the client
     *
     * @param url
     * @throws PelvibexException
     */
    public void setClientProxyURL(String url) throws PelvibexException {
        if (url == null) {
            m_configParams.remove("ClientProxyURL");
        }
        else {
            m_configParams.put("ClientProxyURL", url);
        }

    }

    /**
     * Method for setting the proxy URL for the server
     *
     * @param url
     * @throws PelvibexException
     */
     public void setServerProxyURL(String url) throws PelvibexException {
         if (url == null) {
             m_configParams.remove("ServerProxyURL");
         }
         else {
             m_configParams.put("ServerProxyURL", url);
         }

     }

    /**
     * Method for setting the CBR Enabled property
     *
     * @param cbrEnabled
     * @throws PelvibexException
     */
    public void setCBREnabled(String cbrEnabled) throws PelvibexException {
        if (cbrEnabled == null) {
            m_configParams.remove("UsePelvibexCbr");
        }
        else {
            m_configParams.put("UsePelvibexCbr", cbrEnabled);
        }

    }

    
    /**
     * Method for setting the Max reconnect attempts.
     *
     * @param num
     * @throws PelvibexException
     */
    public void setMaxDurableConnectionReconnectAttempts(String num) throws PelvibexException {
        if (num == null) {
            m_configParams.remove("MaxDurableConnectionReconnectAttempts");
        }
        else {
            m_configParams.put("MaxDurableConnectionReconnectAttempts", num);
        }
    }

    /**
     * sets the number of reconnect attempts for admin connections
     * @param num
     * @throws PelvibexException
     */
    public void setMaxAdminConnectionReconnectAttempts(String num) throws PelvibexException {
        if (num == null) {
            m_configParams.remove("MaxAdminConnectionReconnectAttempts");
        }
        else {
            m_configParams.put("MaxAdminConnectionReconnectAttempts", num);
        }
    }

     /**
     * Method for setting the interval between reconnection attempt.
     *
     * @param interval
     * @throws PelvibexException
     */

    public void setDurableConnectionReconnectInterval(String interval) throws PelvibexException {
        if (interval == null) {
            m_configParams.remove("DurableConnectionReconnectInterval");
        }
        else {
            m_configParams.put("DurableConnectionReconnectInterval", interval);
        }
    }

    /**
     *  sets reconnection interval for admin connections
     * @param interval
     * @throws PelvibexException
     */
    public void setAdminConnectionReconnectInterval(String interval) throws PelvibexException {
        if (interval == null) {
            m_configParams.remove("AdminConnectionReconnectInterval");
        }
        else {
            m_configParams.put("AdminConnectionReconnectInterval", interval);
        }
    }

    /**
     * sets the socket timoout parameter to the value specified.
     *
     * @param so_timeout
     * @throws PelvibexException
     */
    public void setSocketTimeout(String so_timeout) throws PelvibexException {
        if (so_timeout == null) {
            m_configParams.remove("SocketTimeout");
        }
        else {
            m_configParams.put("SocketTimeout", so_timeout);
        }

    }
    
    
     public void setXASocketTimeout(String xaTimeout) throws PelvibexException {
        if (xaTimeout == null) {
           
            m_configParams.remove("XASocketTimeout");
        }
        else {
            m_configParams.put("XASocketTimeout", xaTimeout);
        }

    }

    public void setMaxSocketCreationTries(String val) throws PelvibexException {
        if (val == null) {
            m_configParams.remove("MaxSocketCreationTries");
        }
        else {
            m_configParams.put("MaxSocketCreationTries", val);
        }

    }

    /**
     * sets the property value that controls sleep between socket fetch tries
     *
     * @param sleep
     * @throws PelvibexException
     */
    public void setSleepSocketCreationTries(String sleep) throws PelvibexException {
        if (sleep == null) {
            m_configParams.remove("SleepBetweenSocketCreationTries");
        }
        else {
            m_configParams.put("SleepBetweenSocketCreationTries", sleep);
        }

    }
    /**
     * sets the CreateLocalSocket property
     *
     * @param create
     * @throws PelvibexException
     */
    public void setCreateLocalSocket(String create) throws PelvibexException {
        if (create == null) {
            m_configParams.remove("CreateLocalSocket");
        }
        else {
            m_configParams.put("CreateLocalSocket", create);
        }

    }

    /**
     * sets the value of the look up preferred server property
     *
     * @param lookUp
     * @throws PelvibexException
     */
    public void setLookUpPreferredServer(String lookUp) throws PelvibexException{
        if (lookUp == null) {
            m_configParams.remove("LookupPreferredServer");
        }
        else {
            m_configParams.put("LookupPreferredServer", lookUp);
        }

    }
    /**
     * sets the value of the AutoDispatchConnections property
     *
     * @param dispatch
     * @throws PelvibexException
     */
    public void setAutoDispatch(String dispatch) throws PelvibexException{
        if (dispatch == null) {
            m_configParams.remove("AutoDispatchConnections");
        }
        else {
            m_configParams.put("AutoDispatchConnections", dispatch);
        }

    }

    /**
     * sets the TCP batch size property.
     *
     *
     * @param batchSize
     * @throws PelvibexException
     */
    public void setTCPBatchSize(String batchSize) throws PelvibexException {
        if (batchSize == null) {
            m_configParams.remove("TCPBatchSize");

        }
        else {
            m_configParams.put("TCPBatchSize", batchSize);
        }

    }
    /**
     * Sets the PublishWaitDuringCSPSyncup property.
     *
     * @param val
     * @throws PelvibexException
     */
    public void setPublishWaitDuringCSPSyncp(String val) throws PelvibexException{
        if (val == null) {
            m_configParams.remove("PublishWaitDuringCSPSyncup");
        }
        else {
            m_configParams.put("PublishWaitDuringCSPSyncup", val);
        }

    }
    /**
     * Sets the publish behaviour during durable syncup/revalidation.
     *
     * @param val
     * @throws PelvibexException
     */
    public void setPublishBehaviourInAutoRevalidation(String val) throws PelvibexException
    {
        if (val == null) {
            m_configParams.remove("PublishBehaviourInAutoRevalidation");
        }
        else {
            m_configParams.put("PublishBehaviourInAutoRevalidation", val);
        }
    }

     /**
     * Sets the Batch TImeout Interval for the connection.
     *
     * @param val
     * @throws PelvibexException
     */
    public void setBatchTimeoutInterval(String val) throws PelvibexException
    {
        if (val == null) {
            m_configParams.remove("BatchTimeoutInterval");
        }
        else {
            m_configParams.put("BatchTimeoutInterval", val);
        }
    }

    /**
     * Sets the metaddata parameters key=(String) value=(String) in the hashtable.
     *
     * @param val Hashtable containing the metadata parameters key=(String) value=(String)
     */
    public void setFactoryMetadataParams(Hashtable val) {
        // The caller's table is adopted by reference, not copied, so later setters change the
        // caller's table too. If it has no BackupConnectURLs entry, parseBackupURLs gets null and
        // backupURLs keeps its previous contents.
        m_configParams = val;
        //parsing for the backup urls
        parseBackupURLs((String)m_configParams.get("BackupConnectURLs"));
    }

    /**
     * Sets the batching enabled/disabled for the factory metadata.
     *
     * @param val true or false
     */
    public void setBatchingEnabled(boolean val) {
        // Stored as "true" or "false", so isBatchingEnabled sees only "false" as disabled.
        m_configParams.put("BatchingEnabled",""+val);
    }
    /**
     * Sets socket keep alive enabled or disabled
     *
     * @param val
     */
    public void setSocketKeepAlive(boolean val) {
        m_configParams.put("SocketKeepAliveEnabled",""+val);
    }
    /**
     * Sets UseSingleSocketForSendReceive enabled or disabled
     *
     * @param val
     */
    public void setUseSingleSocketForSendReceive(boolean val) {
        m_configParams.put("UseSingleSocketForSendReceive",""+val);
    }
    /**
     * Sets whether the state transition is done on the receive socket
     * @param val
     */
    public void setStateTransitionOnReceiveSocket(boolean val) {
        m_configParams.put("StateTransitionOnReceiveSocket",""+val);
    }

    public void setAutoUpdationAllowed(boolean val) {
    	if (val) m_configParams.put("AutoUpdate","true");
    	else m_configParams.put("AutoUpdate","false");
    }    

    /**
     * Creates a copy of this metadata as an instance of the given class.
     *
     * @param className name of the class to instantiate
     * @return the copy, or null if it could not be created
     */
    @Override
    public JMSMetaData deepCopy(String className) {
        try {
            ConnectionFactoryMetaData p;
            // className must name a ConnectionFactoryMetaData subclass with an accessible
            // no-argument constructor. Any failure, including a wrong type, is swallowed, and the
            // method returns null.
            p = (ConnectionFactoryMetaData) Class.forName(className).newInstance();
            if (m_strName != null)
                p.setName(new String(m_strName));
            if (m_strDescription != null)
                p.setDescription(new String(m_strDescription));
            if(backupURLs != null) {
                p.backupURLs = (Vector) backupURLs.clone();
            }
            // Hashtable and Vector clones are shallow: the copy gets its own table and list, but
            // shares the key and value objects.
            if(m_configParams!=null) {
                p.m_configParams = (Hashtable)m_configParams.clone();
            }
            return (JMSMetaData) p;
        }
        catch (Throwable e) {
        }
        return null;
    }

    /**
     * Writes this metadata to the stream in the format of the given version.
     *
     * @param o the output
     * @param version
     * @throws IOException if writing fails
     */
    @Override
    public void toStream(DataOutput o, int version) throws IOException {
        super.toStream(o, version);
        // The format is picked by the version the reader expects, and fromStream must read the
        // same layout. Above 2257 it is the entry count followed by key/value pairs, in Hashtable
        // enumeration order. Each value is written with writeUTF, so it must be a String of at
        // most 65535 encoded bytes.
        if (version>2257){
                o.writeInt(m_configParams.size());
                Enumeration e =  m_configParams.keys();
                while (e.hasMoreElements()) {
                    String key = (String)e.nextElement();
                    String eachVal = (String) m_configParams.get(key);
                    o.writeUTF(key);
                    o.writeUTF(eachVal);
                }

        }else{
              // older stream format
              String x;
              // Old format: fixed fields in a fixed order. These are connect URL, joined backup
              // URLs and client ID, then ping, durable flag, base dir and compression manager
              // above 2239, then update frequency above 2253. Null becomes "" because writeUTF
              // cannot take null. fromStream treats "" as unset, so an empty value cannot
              // round-trip.
              x = getConnectURL();
              if (x == null) {
                  x = "";
              }
              o.writeUTF(x);
              x = joinBackupURLs();
              if (x == null) {
                  x = "";
              }
              o.writeUTF(x);
              x = getConnectionClientID();
              if (x == null) {
                  x = "";
              }
              o.writeUTF(x);

              if(version>2239) {
                  o.writeBoolean(isPingDisabled());
                  o.writeBoolean(areDurableConnectionsAllowed());
                  x = getDurableConnectionBaseDir();
                  if (x == null) {
                      x = "";
                  }
                  o.writeUTF(x);
                  x = getCompressionManager();
                  if (x == null) {
                    x="";
                  }
                  o.writeUTF(x);
              }
              if (version > 2253) {
                  x = getCSPUpdateFrequency();
                  if (x == null)
                        o.writeUTF("");
                  else o.writeUTF(x);
              }
        }                     
        // Trace output casts each value to String, the same as the stream write.
        if(TRACE.NamingManager>5 ) {
             Enumeration e = m_configParams.keys();
             while(e.hasMoreElements()){
                 String eachKey = (String) e.nextElement();
                 System.out.println(eachKey+" = "+(String) m_configParams.get(eachKey));
             }
        }
    }

    /**
     * Reads this metadata from the stream.
     *
     * @param i the input
     * @throws IOException if reading fails
     */
    @Override
    public void fromStream(DataInput i) throws IOException {
        // The stream starts with a version string; if it is not a number it is
        // part of the superclass data of a 2239 stream and is handed on.
        int version = 2239;
        String tmpSer = null;
        String x = null;
        try {
            tmpSer = i.readUTF();
            version = Integer.parseInt(tmpSer);
        } catch(Exception e) {}
        // Both an unnumbered stream and one whose version string is "2239" go through the
        // two-argument superclass read. That call receives the string already taken from the
        // stream, so the superclass can still use it.
        if(version == 2239)
            super.fromStream(i,tmpSer);
        else
            super.fromStream(i);

        if(version > 2257){ //latest version
           // Entries are merged into the existing m_configParams, not swapped in. Keys absent from
           // the stream keep their current values, and the table must already exist before
           // reading.
           int numEntries = i.readInt();
            for(int j=0;j<numEntries;j++){
                String key = i.readUTF();
                String value = i.readUTF();
                m_configParams.put(key, value);
             }
            // The backup list is rebuilt only at the end from this value. If the key is absent, x
            // stays null and the current list is kept.
            x=(String) m_configParams.get("BackupConnectURLs");
        }else{  // older stream format
            try {
                String value = i.readUTF();
                // Empty strings mark unset fields written by toStream, so they are skipped rather
                // than stored.
                if (!value.equals(""))
                    setConnectURL(value);
                x = i.readUTF();
                if (!x.equals(""))
                    setBackupConnectURLs(x);
                value = i.readUTF();
                if (!value.equals(""))
                    setConnectionClientID(value);
                if(version>2239) {
                    // These two booleans must be read in the order toStream writes them: ping
                    // first, then durable connections.
                    disablePing(i.readBoolean());
                    allowDurableConnections(i.readBoolean());
                    value=i.readUTF();
                    if(!value.equalsIgnoreCase(""))                
                        setDurableConnectionBaseDir(value);
                    value = i.readUTF();
                    if (!value.equalsIgnoreCase("")) {
                        setCompressionManager(value);
                    }
                }
                if (version > 2253) {
                    value= i.readUTF();
                    if (!value.equalsIgnoreCase("")) {
                        setCSPUpdateFrequency(value);
                    }
                }
            } catch (PelvibexException fe) {
                // must never arise.
            }
        }
        if(TRACE.NamingManager>5 ) {
             Enumeration e = m_configParams.keys();
             while(e.hasMoreElements()){
                 String eachKey = (String) e.nextElement();
                 System.out.println(eachKey+" = "+(String) m_configParams.get(eachKey));
             }
        }
        // set back up urls.
        parseBackupURLs(x);
    }

    /**
     * Compares this metadata with another ConnectionFactoryMetaData.
     *
     * @param o
     * @return true if equal; false otherwise or if o is of another type
     */
    @Override
    public boolean equals(Object o) {
        ConnectionFactoryMetaData cfmd = null;
        try {
            // A null o casts without error and is rejected by _equals. Any other type returns
            // false through the ClassCastException.
            cfmd = (ConnectionFactoryMetaData) o;
        }
        catch (ClassCastException ce) {
            return false;
        }
        return _equals(cfmd);
    }

    /**
     * Returns the superclass representation followed by all configuration params.
     *
     * @return the string representation
     */
    @Override
    public String toString() {
        // Appends every configuration entry in Hashtable enumeration order, so two equal objects
        // may print in different orders.
        StringBuffer s = new StringBuffer(super.toString());
        Enumeration e = m_configParams.keys();
        while(e.hasMoreElements()){
            s.append(" , ");
            String key=(String) e.nextElement();
            s.append(key);
            s.append(" = ");
            s.append((String) m_configParams.get(key));
        }
        s.append("]");
        return s.toString();
    }

    /**
     * Validates this metadata.
     *
     * @throws PelvibexException if validation fails
     */
    @Override
    public void validateMetaData() throws PelvibexException {
        super.validateMetaData();
    }

    /**
     * Checks that the connect URL and all backup URLs are well formed.
     *
     * @throws PelvibexException MAL_FORMATTED_URL_ERROR if a URL is malformed
     */
    public void validateURL() throws PelvibexException {
        // A blank primary URL is skipped, but every backup entry is parsed. Each URL needs a
        // protocol that java.net.URL has a handler for.
        try {
            String url = getConnectURL();
            if (url != null && url.trim().length() > 0) {
                URL a = new URL(url);
                // The parsed URL is not used; building it is the whole check.
                a = null;
            }
            if(backupURLs!= null) {
                for(int i=0; i<backupURLs.size();i++){
                    String str = (String)backupURLs.elementAt(i);
                    URL a = new URL(str);
                    a = null;
                }
            }
        }
        catch (MalformedURLException m) {
            throw new PelvibexException("MAL_FORMATTED_URL_ERROR", m.getMessage(), m);
        }
    }

    /**
     * Disables or enables pinging on the connection being fetched.
     *
     * @param isPingableFlag true to disable ping
     */
    public void disablePing(boolean isPingableFlag) {
        if (isPingableFlag) {
            m_configParams.put("DisablePing", "true");
        }
        else {
            m_configParams.put("DisablePing", "false");
        }
    }
    
    /**
     * Sets whether the thread context class loader is to be used.
     *
     * @param usingThreadContextLoader true to use the thread context class loader
     */
    
    public void useThreadContextClassLoader(boolean usingThreadContextLoader) {
        if (usingThreadContextLoader) {
            m_configParams.put("isThreadContextClassLoaderUsed", "true");
        }
        else {
            m_configParams.put("isThreadContextClassLoaderUsed", "false");
        }
    }

    /**
     * Flag which determines whether durable connections are allowed on the metadata's connections.
     * @param allow flag to indicate to permit durable connections or not on the connections.
     */
    public void allowDurableConnections (boolean allow) {
        if (allow) {
            m_configParams.put("AllowDurableConnections", "true");
        } else {
            m_configParams.put("AllowDurableConnections", "false");
        }
    }

    /**
     * Returns whether durable connections are allowed on the metadata's connections
     * @return false if the property is set to something other than true; otherwise true.
     */
    public boolean areDurableConnectionsAllowed() {
        String strVal = (String) m_configParams.get("AllowDurableConnections");
        // Absent means allowed; only a value other than "true" denies durable connections.
        if (strVal != null && (!strVal.equalsIgnoreCase("true"))) {
            return false;
        }
        return true;
    }
    /**
     * sets values for property,EnableAutoRevalidation.

     * @param val
     * @throws PelvibexException
     */
    public void allowAutoRevalidation (String val) throws PelvibexException
    {
        if(val == null)
        {
            m_configParams.remove("EnableAutoRevalidation");
            return;
        }
        // Any value other than "true", in any case, is stored as "FALSE".
        // isAutoRevalidationEnabled returns exactly "TRUE" or "FALSE", or null when the entry is
        // removed.
        if(val.equalsIgnoreCase("TRUE"))
        {
            m_configParams.put("EnableAutoRevalidation","TRUE");
        } else
        {
            m_configParams.put("EnableAutoRevalidation","FALSE");
        }

    }

    /**
     * Sets the DisableSendingCSPStoredMessages property; null removes it.
     */
    public void disableCSPStoredMessageSend(String disable) throws PelvibexException {
        if (disable == null) {
            m_configParams.remove("DisableSendingCSPStoredMessages");
        }
        else {
            m_configParams.put("DisableSendingCSPStoredMessages", disable);
        }
    }
    /**
     * Sets the property that disables the reader cache
     *
     * @param disable
     */
    public void disableReaderCache(boolean disable) {
        // Stored as the strings "true"/"false", like the other flags. isReaderCacheDisabled reads
        // it back ignoring case.
        m_configParams.put("DisableReaderCache",""+disable);
    }
    /**
     * This API loads the env params in the map.
     * If a param already exists it is not overridden, only new params will be added
     *
     * @param env
     */
    public void loadEnvParams(Hashtable env)
    {

        Enumeration keys = env.keys();
        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            Object value = env.get(key);
            // if key doesn't exist put it in.
            if(!m_configParams.containsKey(key))
            {
                m_configParams.put(key,value);
            }
        }
    }
    /**
     * compares the pimary and backup urls.
     * returns true if primary url of both metadata is same and equal and all urls in backup also are
     * same and total number of backup urls is also same.
     *
     * @param tobeCompared
     * @return true if the URLs match
     */
    public boolean compareConnectURLs(ConnectionFactoryMetaData tobeCompared) {
        if(tobeCompared == null) return false;

        try {
            // compare primary urls
            URL primaryURL1 = new URL(getConnectURL());
            URL primaryURL2 = new URL(tobeCompared.getConnectURL());

            if(!primaryURL1.equals(primaryURL2)) return false;

            // compare the backup urls.
            return backupURLsMatch(tobeCompared);
        }catch (MalformedURLException e){}
        return false;
    }

    protected boolean _equals(ConnectionFactoryMetaData cfmd) {
        if (cfmd == null) {
            return false;
        }
        boolean isEqual = false;
        if (getConnectURL() == null) {
            isEqual = super._equals(cfmd) && (cfmd.getConnectURL() == null);
        }
        else {
            // The primary URL is compared ignoring case, together with the superclass fields.
            isEqual = super._equals(cfmd) && getConnectURL().equalsIgnoreCase(cfmd.getConnectURL());
        }
        if(!isEqual) return false;

        // Backup lists must hold the same number of entries and match in order, ignoring case. A
        // null list equals only another null list.
        if(backupURLs!=null && cfmd.backupURLs!=null) {
            // compare back up urls.
            if(backupURLs.size() != cfmd.backupURLs.size()) return false;

            for(int i=0; i<backupURLs.size(); i++) {
                isEqual = ((String) backupURLs.elementAt(i)).equalsIgnoreCase((String)cfmd.backupURLs.elementAt(i));
                if(!isEqual) return false;
            }
        }else  if (backupURLs!=cfmd.backupURLs) return false;

        // From here on, a string field unset on this side is not compared, whatever the other side
        // holds. Only a value present here must match, mostly ignoring case; the compression
        // manager is matched case-sensitively.
        if(isEqual) {
            String value1 = getCompressionManager();
            if (value1 != null)
                isEqual = value1.equals(cfmd.getCompressionManager());
        }
        if (isEqual) {
            String value1 = getConnectionClientID();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getConnectionClientID());
        }
        if (isEqual) {
            String value1 = getDurableConnectionBaseDir();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getDurableConnectionBaseDir());
        }
        if (isEqual) {
            String value1 = getAutoDispatch();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getAutoDispatch());
        }
        if(isEqual ) {
            boolean lazyRsMetaData = getLazyRSCreation();
            // Only a true value on this side is checked against the other side. A false here
            // accepts either value.
            if(lazyRsMetaData) isEqual = lazyRsMetaData == cfmd.getLazyRSCreation();
        }
        if (isEqual) {
            String value1 = getCBREnabled();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getCBREnabled());
        }
        if (isEqual) {
            String value1 = getClientProxyURL();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getClientProxyURL());
        }
        if (isEqual) {
            String value1 = getCreateLocalSocket();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getCreateLocalSocket());
        }
        if (isEqual) {
            String value1 = getCSPUpdateFrequency();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getCSPUpdateFrequency());
        }
        if (isEqual) {
            // Compared as parsed numbers, so an absent value and "1000" are equal, because both
            // read as the default 1000.
            isEqual = getDurableConnectionReconnectInterval()== cfmd.getDurableConnectionReconnectInterval();
        }
        if (isEqual) {
            String value1 = getHTTPProxyURL();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getHTTPProxyURL());
        }
        if (isEqual) {
            String value1 = getLookUpPreferredServer();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getLookUpPreferredServer());
        }
        if (isEqual) {
            // Compared as parsed numbers: absent, "-1" and any unparseable value all read as -1
            // and are equal.
            isEqual = getMaxDurableConnectionReconnectAttempts()== cfmd.getMaxDurableConnectionReconnectAttempts();
        }
        if (isEqual) {
            String value1 = getMaxSocketCreationTries();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getMaxSocketCreationTries());
        }
        if (isEqual) {
            String value1 = getProxyAuthenticationRealm();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getProxyAuthenticationRealm());
        }
        if (isEqual) {
            String value1 = getProxyCredentials();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getProxyCredentials());
        }
        if (isEqual) {
            String value1 = getProxyPrincipal();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getProxyPrincipal());
        }
        if (isEqual) {
            String value1 = getProxyType();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getProxyType());
        }
        if (isEqual) {
            String value1 = getSecurityManager();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getSecurityManager());
        }
        if (isEqual) {
            String value1 = getSecurityProtocol();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getSecurityProtocol());
        }
        if (isEqual) {
            String value1 = getServerProxyURL();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getServerProxyURL());
        }
        if (isEqual) {
            String value1 = getSleepSocketCreationTries();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getSleepSocketCreationTries());
        }
        if (isEqual) {
            String value1 = getSocketTimeout();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getSocketTimeout());
        }
        if (isEqual) {
            String value1 = getSOCKSProxyURL();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getSOCKSProxyURL());
        }
        if (isEqual) {
            String value1 = getTransportProtocol();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getTransportProtocol());
        }
  
        if (isEqual) {
            String value1 = getXASocketTimeout();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getXASocketTimeout());
        }
        if (isEqual) {
            String value1 = getPublishWaitDuringCSPSyncp();
            if (value1 != null)
                isEqual = value1.equalsIgnoreCase(cfmd.getPublishWaitDuringCSPSyncp());
        }
        return isEqual;
    }

    /**
     * compares two back up urls array and returns true if all urls are same within both arrays.
     *
     * @param cfmd
     */
    private boolean backupURLsMatch(ConnectionFactoryMetaData cfmd) throws MalformedURLException{
        // Either side with no list never matches. Otherwise both lists are compared as sets of URL
        // objects, so order and duplicates are ignored. Example: [a, a, b] matches [b, a]. A
        // malformed entry throws out to compareConnectURLs, which returns false.
        Vector urlArray1 = new Vector();
        if(backupURLs==null) return false;

        for(int i=0;i<backupURLs.size();i++)
            urlArray1.add(new URL((String)backupURLs.get(i)));
        Vector urlArray2 = cfmd.getBackupConnectURLs();
        if(urlArray2==null) return false;
        Vector urlArray3 = new Vector();
        for(int i=0;i<urlArray2.size();i++)
            urlArray3.add(new URL((String)urlArray2.get(i)));

        if(urlArray1.containsAll(urlArray3) && urlArray3.containsAll(urlArray1))
            return true;
        return false;
    }
    /**
     * parse the url string separated by ; and fill the backup urls array
     * @param str
     */
    private void parseBackupURLs(String str) {
        // A null string leaves backupURLs as it was. Any other string, even "", replaces the list
        // with a new Vector, so "" ends as an empty list, not null.
        if(str !=null) {
            backupURLs = new Vector();
            int index=-1;
            String newStr = str;
            do {
                newStr = newStr.trim();
                // The continue jumps to the loop test. newStr is now "" there, so a blank rest
                // always ends the loop, whatever index holds.
                if(newStr.equals("")) continue;
                index = newStr.indexOf(";");
                if(index==-1) {
                    backupURLs.addElement(newStr);
                }else {
                    backupURLs.addElement(newStr.substring(0,index));
                    newStr = newStr.substring(index+1, newStr.length());
                }
            }while(index!=-1 && !newStr.equals(""));
        }
    }
    /**
     * A private method that joins the backup URLs on ; and returns a ; separated string
     *
     * @return the joined URLs
     */
    private String joinBackupURLs() {
        String defaultDirectiveString="";
        // A null list joins to "", which the old stream format writes as "no backup URLs".
        if(backupURLs==null) return defaultDirectiveString;

        int num = backupURLs.size();
        // Blank entries are skipped, but whether ";" follows an entry depends only on its
        // position. So ["a","b",""] gives "a;b;", and parseBackupURLs reads that back as
        // ["a","b"]. ["a","","b"] gives "a;b".
        for(int i=0;i<num;i++) {
            String eachStr = (String)backupURLs.get(i);
            if(eachStr.trim().equals("")) continue;
            defaultDirectiveString +=eachStr;
            if((i +1)  != num)
                defaultDirectiveString += ";";
        }

        return defaultDirectiveString;
    }

    /**
     * Replaces a host that resolves to localhost in an http://host:port URL with the default host name.
     */
     private String resolveLocalHostURL(String providerURL) throws PelvibexException
    {
        StringBuffer contextUrl = new StringBuffer("http://");
        String IP_Address;
        if (providerURL != null&& !providerURL.equals("")) {
            // only URLs of the form http://host:port are handled
            if (!providerURL.startsWith("http://")) {
                throw new PelvibexException ("MAL_FORMATTED_URL_ERROR", "Specified URL is not started with http://");
            }
            // The first "//" is the one after "http:", so this is everything after the scheme.
            IP_Address = providerURL.substring(providerURL.indexOf("//") + 2);
            // Rejects a missing colon and a colon in the last position, so a port part is always
            // present.
            if ( (IP_Address.indexOf(":") == -1) || (IP_Address.indexOf(":") == IP_Address.length()-1)) {
                throw new PelvibexException ("MAL_FORMATTED_URL_ERROR", "Specified URL is not terminated with : ");
            }

            // The host is cut at the last ":", so the colon before the port is the one that
            // counts.
            IP_Address = IP_Address.substring(0, IP_Address.lastIndexOf(":"));
            if (IP_Address.trim().length() == 0) {
                throw new PelvibexException ("MAL_FORMATTED_URL_ERROR", "Specified URL does'nt contain IPAddress");
            }

            String port = providerURL.substring(providerURL.lastIndexOf(":") + 1);
            if (port.trim().length() == 0) {
                throw new PelvibexException ("MAL_FORMATTED_URL_ERROR", "Specified URL does'nt contain Connect Port");
            }

            // The literal loopback address is returned unchanged, without any name lookup.
            if (IP_Address.equalsIgnoreCase("127.0.0.1")) {
                return providerURL;
            }
            else {
                //If the host resolves to localhost, use the default host name;
                //otherwise keep the host of the url
                URL url1 = null;
                try {
                    url1 = new URL(providerURL);
                    InetAddress current = null;
                    try {
                        current = InetAddress.getByName(url1.getHost());
                    }
                    catch (UnknownHostException ex1) {
                        // an unresolved host leaves the address unset
                    }
                    // A host that cannot be resolved leaves current null and keeps its own name. A
                    // failure to resolve "localhost" itself is an IOException and is reported as
                    // MAL_FORMATTED_URL_ERROR.
                    if (current != null &&current.equals(InetAddress.getByName("localhost")))
                    {
                        contextUrl.append(DefaultHostNameFinder.getDefaultHostName());
                    } else
                    {
                        contextUrl.append(url1.getHost());
                    }

                    contextUrl.append(":");
                    contextUrl.append(url1.getPort());
                    return contextUrl.toString();
                }
                catch (IOException excep) {
                    throw new PelvibexException("MAL_FORMATTED_URL_ERROR", excep.getMessage(), excep);
                }
            }
        }
        else {
            // no URL given
            throw new PelvibexException( "URL_NOT_SET_FAILURE_ERROR", "Can't create a new ConnectionFactory Object, URL not set for the metadata.");
        }
    }

}
