/*
 * Turns the JNDI-style connection environment and the connection-factory metadata into socket
 * parameters for KRPC connections. setInitConfig works out one primary URL plus ordered backup
 * URLs, proxy addresses and credentials, timeouts, window size and retry settings. It writes them
 * into the shared SocketParams object and into a few retry and local-socket fields, so values read
 * from sockParams match the configuration only after it has run. createSecurityManager builds a
 * named IFMQSecurityManager class, passing the environment to a Hashtable constructor when that
 * works. Subclasses supply the KRPC object itself, the connection type and the current connect
 * URL.
 */
package pelvibex.jms.runtime.krpc;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.InvalidClassNameException;
import pelvibex.jms.common.InvalidURLException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.runtime.IFMQSecurityManager;
import pelvibex.jms.runtime.RtlErrorCodes;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/** Super class for all the Establish[Server/Client] Conn Classes which handshake both the FTA and the Cx.
 */
public abstract class PelvibexConnectionHelper implements PelvibexKrpcErrorCodes, RtlErrorCodes 
{
    //Connection environment params
    protected Hashtable env;
    protected final byte rtlHandshakeMagic = 7;
    //static member to store the BuildNo of this connection code
    protected final int BUILD_NO = Integer.parseInt(IPelvibexBuildConstants.MQ_MINOR_VERSION);

    //Meta-data and its util params
    protected ConnectionFactoryMetaData metaData;
    /**
     * Allocated in the constructor; setInitConfig then fills in its URLs, proxies, timeouts and
     * window size.
     */
    protected SocketParams sockParams = null;

    /**
     * Set from MaxSocketCreationTries; a non-numeric value makes setInitConfig throw instead of
     * keeping this 0.
     */
    protected int maxSocketCreationTrials = 0;
    /**
     * Set from SleepBetweenSocketCreationTries, parsed as strictly as the trial count.
     */
    protected int socketCreationDelay = 200;

    /**
     * Only the text true, in any case, in CreateLocalSocket turns this on.
     */
    protected boolean createLocalSocket = false;
    protected int DEFAULT_TCP_WINDOW_SIZE =  130 * 1024 ; //130 kb by default
    /**
     * Taken from the factory metadata, so it stays false when no metadata is given.
     */
    protected boolean isSocketReaderCacheDisabled = false;
    /**
     * Read from the JVM system property DisableHandShake, not from the environment.
     */
    protected boolean disableHandShake = false ;

    public PelvibexConnectionHelper()
    {
        sockParams = new SocketParams();
    }


    /**
     * Stores both inputs, then fills sockParams in a fixed order: connect URLs first, with any
     * failure there surfacing as InvalidURLException, then security settings, proxies and numeric
     * options. Timeout, window-size and XA-timeout values that do not parse are only reported on
     * standard output and leave the earlier value in place. A bad retry count or sleep value
     * throws InvalidArgumentException. metaData may be null; env is read without a null check.
     */
    protected void setInitConfig(ConnectionFactoryMetaData metaData, Hashtable env)
    throws InvalidURLException,
    InvalidArgumentException,
    InvalidClassNameException,
    PelvibexException

    {
        this.env = env;
        this.metaData = metaData;
        /////////////////////////////////////////////////////////////////////////
		// Next lines are for setting Parameters on Sockets i.e. SecurityManager,
		// Protocol, Timeout and Connect URL
		/////////////////////////////////////////////////////////////////////////
        try{
            //Primary ProviderURL
            String primaryURL = (String)this.env.get("java.naming.provider.url");
            // A metadata connect URL overrides the environment URL unless it is blank or the
            // literal text null, ignoring case.
            if (metaData!=null)
            {
                String cfURL = metaData.getConnectURL();
                if(cfURL!=null && !cfURL.trim().equals("") &&
                !cfURL.trim().equalsIgnoreCase("null"))
                    primaryURL = cfURL;
                isSocketReaderCacheDisabled = metaData.isReaderCacheDisabled();
                sockParams.keepAliveOption = metaData.isSocketKeepAliveEnabled();
            }

            Vector totalURLs = new Vector();
            //Check the metaData also in case the primaryURL is not set in the Environment
            if(primaryURL == null && metaData!=null)
            {
                // Fallback used only when neither the environment nor the metadata connect URL
                // gave a primary URL.
                primaryURL = (String)metaData.getFactoryMetadataParams().get("java.naming.provider.url");
            }
           //Construct the primary URL in all cases
            addTokenizedUrls(totalURLs, primaryURL);

            //Backup URLs
            String backupURLs = (String)this.env.get("BackupConnectURLs");

            // With metadata present, its backup list takes precedence; the BackupConnectURLs
            // environment entry is parsed only when that list is null.
            if(metaData != null){
                Vector vec_backUpURLs = metaData.getBackupConnectURLs();

                //if no back up url is available from the metadata,
                //search in the environment
                if(vec_backUpURLs == null && backupURLs != null)
                    vec_backUpURLs = parseBackupUrls(backupURLs);

                // An empty metadata list adds nothing and does not fall back to the environment
                // entry.
                if(vec_backUpURLs != null && vec_backUpURLs.size() > 0){
                    for (int index = 0; index < vec_backUpURLs.size(); index++)
                        totalURLs.addElement((String)vec_backUpURLs.elementAt(index));
                }
            }
            else{
                //if there is no meta data
                //add the backup urls to the vector
                addTokenizedUrls(totalURLs, backupURLs);
            }

            if(totalURLs.size() > 0){
                // Each string must parse as a java.net.URL; a MalformedURLException is caught
                // below and rethrown as InvalidURLException.
                sockParams.primaryURL = new URL((String)totalURLs.elementAt(0));

                Vector stack = new Vector();

                // backupURLs is assigned only when there are at least two URLs, so a single URL
                // leaves the SocketParams value as it was. With three entries, the second and
                // third become backups in that order.
                if(totalURLs.size() > 1){
                    for (int index = 1;index < totalURLs.size(); index++) {
                        stack.addElement(new URL((String)totalURLs.elementAt(index)));
                    }
                    sockParams.backupURLs = stack;
                }
            }
            else {
            //Throw the InvalidUrlException
                throw new pelvibex.jms.common.InvalidURLException(
                PelvibexConnectionHelper.class,
                "PROVIDER_URL_PARSING_ERROR",
                "Failed_to_set_parameters_on_socket,_provider_URL_is_invalid.");
            }
        }
        catch(Exception e){
            // Every failure in the URL block, including the empty-list exception thrown just
            // above, is wrapped here with its cause attached.
            throw new pelvibex.jms.common.InvalidURLException(
                PelvibexConnectionHelper.class,
                "PROVIDER_URL_PARSING_ERROR",
                "Failed_to_set_parameters_on_socket,_provider_URL_is_invalid.",
                e);
        }

        // Blank values for these two entries are turned into null just below, so later code needs
        // only a null check.
        sockParams.securityManagerClassName = (String)this.env.get("SecurityManager");
        sockParams.securityProtocol = (String)this.env.get("java.naming.security.protocol");

        if(sockParams.securityManagerClassName != null && sockParams.securityManagerClassName.trim().equalsIgnoreCase(""))
            sockParams.securityManagerClassName = null;
        if(sockParams.securityProtocol != null && sockParams.securityProtocol.trim().equalsIgnoreCase(""))
            sockParams.securityProtocol = null;

        String clientProxy = (String)this.env.get("ClientProxyURL");
        if (clientProxy!=null) {
            try{
                URL client_proxy = new URL(clientProxy);
                // Resolving the host does a name lookup at configuration time, so an unknown proxy
                // host makes configuration fail. getPort returns -1 when the URL has no explicit
                // port.
                sockParams.clientProxyAddress = InetAddress.getByName(client_proxy.getHost());
                sockParams.clientProxyPort = client_proxy.getPort();
            }
            catch(Exception e){
                throw new pelvibex.jms.common.InvalidURLException(
                PelvibexConnectionHelper.class,
                "INVALID_URL_FOR_CLIENT_PROXY_SPECIFIED",
                "InValid_Address_used_for_Client_Proxy",
                e);
            }
        }

        // Handled like the client proxy, with its own error code.
        String serverProxy = (String)this.env.get("ServerProxyURL");
        if (serverProxy!=null) {
            try{
                URL server_proxy = new URL(serverProxy);
                sockParams.serverProxyAddress = InetAddress.getByName(server_proxy.getHost());
                sockParams.serverProxyPort = server_proxy.getPort();
            }
            catch(Exception e){
                throw new pelvibex.jms.common.InvalidURLException(
                PelvibexConnectionHelper.class,
                "INVALID_URL_FOR_SERVER_PROXY_SPECIFIED",
                "InValid_Address_used_for_Server_Proxy",
                e);
            }
        }

        sockParams.proxyType  = (String) this.env.get("ProxyType");

        // HTTP and SOCKS proxies are kept as URLs; their hosts are not resolved here.
        String HTTPProxy = (String)this.env.get("HTTPProxyURL");
        if (HTTPProxy!=null) {
            try{
                sockParams.proxyURL = new URL(HTTPProxy);
            }
            catch(Exception e){
                throw new pelvibex.jms.common.InvalidURLException(
                PelvibexConnectionHelper.class,
                "INVALID_URL_FOR_CLIENT_PROXY_SPECIFIED",
                "InValid_Address_used_for_Client_Proxy",
                e); }
        }

        String socksProxy = (String)this.env.get("SocksProxyURL");
        if (socksProxy!=null) {
            try{
                sockParams.socksProxyURL = new URL(socksProxy);
            }
            catch(Exception e){
                throw new pelvibex.jms.common.InvalidURLException(
                PelvibexConnectionHelper.class,
                "INVALID_URL_FOR_CLIENT_PROXY_SPECIFIED",
                "InValid_Address_used_for_Client_Proxy",
                e); }
        }

        // Credentials are copied as given; absent entries give null.
        sockParams.proxyUserName = (String)this.env.get("ProxyPrincipal");
        sockParams.proxyUserPassword = (String)this.env.get("ProxyCredentials");
        sockParams.proxyRealm = (String)this.env.get("ProxyAuthenticationRealm");

        // Lenient parse: a non-numeric value prints a message and keeps whatever timeout
        // SocketParams already held.
        try{
            if (this.env.get("SocketTimeout")!=null)
                sockParams.timeOut = Integer.parseInt((String)this.env.get("SocketTimeout"));
        } catch(NumberFormatException ne){
            System.out.println("Incorrect Socket Timeout value specified in the Enviroment Variable, using the default value, i.e 4 mts");
        }

        try{
            if (this.env.get("SocketCreationTimeout")!=null)
                sockParams.creationTimeOut = Integer.parseInt((String)this.env.get("SocketCreationTimeout"));
        } catch(NumberFormatException ne){
            System.out.println("Incorrect Socket creation Timeout value specified in the Enviroment Variable, using the default value, i.e 4 mts");
        }

        //set SO_RCVBUFF and SO_SENDBUFF
        try{
            if (this.env.get("TcpWindowSize")!=null)
                sockParams.tcpWindowSize = Integer.parseInt((String)this.env.get("TcpWindowSize"));
        } catch(NumberFormatException ne){
            System.out.println("Incorrect TCP Window Size value specified in the Enviroment Variable, using the default value");
        }

        // Unlike the timeouts above, a non-numeric retry count is a hard configuration error.
        try{
            String maxSocketTry =
            (String)this.env.get("MaxSocketCreationTries");
            if (maxSocketTry!=null)
                maxSocketCreationTrials = Integer.parseInt(maxSocketTry);
        } catch(NumberFormatException ne){

            throw new InvalidArgumentException(
                PelvibexConnectionHelper.class,
                "INVALID_CONFIGURATION_OPTION_USED",
                "InValid_value_passed_for_MAX_SOCKET_CREATION_TRIES",
                ne);
        }

        try{
            String sleepTry =
            (String)this.env.get("SleepBetweenSocketCreationTries");
            if (sleepTry!=null)
                socketCreationDelay = Integer.parseInt(sleepTry);
        } catch(NumberFormatException ne){
            throw new InvalidArgumentException(
                PelvibexConnectionHelper.class,
                "INVALID_CONFIGURATION_OPTION_USED",
                "InValid_value_passed_for_SLEEP_SOCKET_CREATION_TRIES",
                ne);
        }

        try{
            if (this.env.get("XASocketTimeout")!=null)
                sockParams.xaSocketTimeOut = Integer.parseInt((String)this.env.get("XASocketTimeout"));
        } catch(NumberFormatException ne){
            System.out.println("Incorrect XA Socket Timeout value specified in the Enviroment Variable, using the default value, i.e 10 mts");
        }


        // Boolean.valueOf never throws for a string, so any value other than true, ignoring case,
        // simply gives false.
        try{
            if (this.env.get("CreateLocalSocket")!=null)
                createLocalSocket = Boolean.valueOf((String)this.env.get("CreateLocalSocket")).booleanValue();
        } catch(Exception ne){
            System.out.println("Incorrect Create Local Socket value specified in the Enviroment Variable, using the default value");
        }

        // Boolean.getBoolean is true only when the system property exists and equals true,
        // ignoring case.
        disableHandShake = Boolean.getBoolean("DisableHandShake");
    }

    /**
     * Loads the named class and returns an instance cast to IFMQSecurityManager. When env is
     * non-null it first tries a public constructor taking a Hashtable and passes env; any failure
     * there is ignored and the public no-arg constructor is used instead. A class that cannot be
     * loaded or built, or that is not an IFMQSecurityManager, ends in InvalidClassNameException.
     * Example: a class with only a no-arg constructor makes getConstructor throw
     * NoSuchMethodException, which is swallowed, and newInstance then builds it.
     */
    protected IFMQSecurityManager createSecurityManager(String secMan)
    throws PelvibexException
    {
    	Object obj = null;
		Class classHandle = null;
		Constructor initializer;
		Class[] formalArgs = new Class[1];

		try {
			// A null or unknown name fails here; the Throwable clause also catches errors such as
			// linkage failures.
			classHandle = Class.forName(secMan);
			formalArgs[0] = Class.forName("java.util.Hashtable");
		}
		catch (Exception ex)
		{
			throw new InvalidClassNameException(
				PelvibexConnectionHelper.class,
				"SECURITY_MANAGER_ERROR",
				"SecurityManager_",
				secMan,
				ex
			);
		}
        catch (Throwable ex)
        {
            throw new InvalidClassNameException(
                PelvibexConnectionHelper.class,
                "SECURITY_MANAGER_ERROR",
                "SecurityManager_",
                secMan,
                ex
            );
        }

		if(env != null) //If the Client Passes the env paramteres
		{
			try {
				initializer = classHandle.getConstructor(formalArgs);
				Object[] args = new Object[1];
				args[0] = env;
				// An exception from this constructor is swallowed too, leaving obj null so the
				// no-arg constructor is tried next.
				obj = initializer.newInstance(args);
			}
			catch (Throwable th){
            }
		}
		if (obj == null) { //If no instance was created from the env - then use
			try {                //newInstance()
				obj = classHandle.newInstance();
			}
			catch (Exception ex)
			{
				throw new InvalidClassNameException(
					PelvibexConnectionHelper.class,
					"SECURITY_MANAGER_ERROR",
					"Error_creating_instance_of_::_",
					secMan,
					ex
				);
			}
			catch (Throwable ex)
			{
				throw new InvalidClassNameException(
					PelvibexConnectionHelper.class,
					"SECURITY_MANAGER_ERROR",
					"Error_creating_instance_of_::_",
					secMan,
					ex
				);
			}
		}
		//checking whether the object is of the type IFMQSecurityManager
		IFMQSecurityManager secMgr = null;
		try {
			// The cast is the point where an object of the wrong type is rejected.
			secMgr = (IFMQSecurityManager)obj;
		}

		catch (ClassCastException ex)
		{
			throw new InvalidClassNameException(
				PelvibexConnectionHelper.class,
				"SECURITY_MANAGER_ERROR",
				"Installed_SecurityManager_does_not_implement_:_pelvibex.jms.runtime.IFMQSecurityManager",
				ex
			);
		}
		return secMgr;
    }

    /**
     * Splits on semicolons. StringTokenizer skips empty pieces, so "a;;b" adds two entries, but it
     * does not trim spaces around them. Null or blank input adds nothing.
     */
    private void addTokenizedUrls(Vector v, String url)
    {
        if(url == null || url.trim().length() == 0)
            return;
        StringTokenizer tokenizer = new StringTokenizer(url, ";");

        while(tokenizer.hasMoreElements())
            v.addElement(tokenizer.nextElement());
    }

    /**
     * Used only for the environment backup string when the metadata has no backup list. The
     * remaining text is trimmed before each split, so "u1;u2;" yields u1 and u2, and the trailing
     * semicolon ends the loop without adding an entry. Returns null only for null input.
     */
    private Vector parseBackupUrls(String backupUrls){
        Vector vec_backupUrls = null;

        if(backupUrls != null){
            vec_backupUrls = new Vector();
            //Break the url str into a vec - for future processing
            int semi_col_index = -1;
            String temp_str = backupUrls;

            while(true){
                //trim the string inorder to
                //ensure no white space chars
                //are present. If the string
                //is empty, stop
                temp_str = temp_str.trim();

                if(temp_str.equals(""))
                    break;
                //get the index of the semicolon
                semi_col_index = temp_str.indexOf(";");

                //if there is no semicolon add the remaining string and break
                if(semi_col_index == -1){
                    vec_backupUrls.addElement(temp_str);
                    break;
                }
                else{
                    //separate the string till the semicolon
                    //and store it in the vector
                    vec_backupUrls.addElement(
                        temp_str.substring(0,semi_col_index));
                    //set the next string excluding the sem-colon
                    temp_str = temp_str.substring(semi_col_index + 1,
                        temp_str.length());
                }

                //if there if no more string, break the loop
                if(temp_str.equals(""))
                    break;
            }
        }

        //return the vector of the string
        return vec_backupUrls;
    }

    /**
     * Returns the value from XASocketTimeout after setInitConfig, otherwise the SocketParams
     * initial value.
     */
    public int getXASocketTimeout(){
        return sockParams.xaSocketTimeOut;
    }

    /**
     * Subclass hook that builds the KRPC object from the same factory metadata and environment
     * that setInitConfig turns into socket parameters.
     */
    public abstract PelvibexKRPCObject createKRPC(ConnectionFactoryMetaData cfmd,
                                                    Hashtable env, boolean isTopic)
        throws PelvibexException;

    public abstract String getConnectionType();

    public abstract String getCurrentConnectURL();
}
