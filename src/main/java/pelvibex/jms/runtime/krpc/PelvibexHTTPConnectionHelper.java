package pelvibex.jms.runtime.krpc;

import HTTPClient.AuthorizationInfo;
import HTTPClient.DefaultAuthHandler;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPConnections;
import HTTPClient.HTTPJSSEConnection;
import HTTPClient.HTTPPHAOSConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.common.IOOperationFailureException;
import pelvibex.jms.common.InvalidClassNameException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.SSLProviderHome;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.util.Converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The <code>PelvibexHTTPConnectionHelper</code> class does connection establishment and initial handshake over HTTP transport protocol.
 *
 */
public class PelvibexHTTPConnectionHelper extends PelvibexConnectionHelper implements RtlErrorCodes
{

	/**
	 * Set only once initializeConnection has succeeded for a URL. This happens before the version
	 * POST is sent, so it can already hold a connection whose handshake later fails.
	 */
	private HTTPConnections httpConnection = null;
	/**
	 * "http" or "https", chosen by configureProxyAndSecurity. It must be set before
	 * createConnection uses it as the scheme.
	 */
	private String protocolScheme = null;

	/**
	 * Current Connect URL.
	 */
	private String connectURL     = null;

	/**
	 * Constructor
	 */
	public PelvibexHTTPConnectionHelper()
	{
		// Filled in by setInitConfig. Every handshake step reads it, so createKRPC must call
		// setInitConfig first.
		sockParams = new SocketParams();
	}

	/**
	 * Returns Connection Type for the returned KRPC.
	 *
	 * @return String - The connection type
	 */
	public String getConnectionType()
	{
		return "HTTP";
	}
	/**
	 * Returns HTTPConnection
	 * @return the established HTTP connection
	 */
	public HTTPConnections getHttpConnection()
	{
		return httpConnection;
	}

	/**
	 * Returns current connect URL.
	 *
	 * @return	Current connect URL.
	 */
	public String getCurrentConnectURL()
	{
		return connectURL;
	}

	/**
	 * Creates the appropriate KRPC object. It also performs initial handshake.
	 *
	 * @param connFactoryMetaData	ConnectionFactory MetaData
	 * @param config				Configuration parameters or properties
	 * @param applyTimeout			Socket Timeout
	 * @return PelvibexKRPCObject
	 * @throws UnsuccessfulOperationException	On errors in locating class
	 * @throws IOOperationFailureException			On I/O errors
	 */
	public PelvibexKRPCObject createKRPC(ConnectionFactoryMetaData connFactoryMetaData, Hashtable config, boolean applyTimeout) throws UnsuccessfulOperationException, IOOperationFailureException, PelvibexException
	{
		// Must run first: configureProxyAndSecurity, createConnection and initializeConnection all
		// read the sockParams it fills.
		setInitConfig(connFactoryMetaData,config);

		//perform initial handshake and get the communication protocol version
		int cpv = performHandshake(applyTimeout);

		if(TRACE.HTTP>0)
			System.out.println(FMQI18Nutil.getL10NMsg(PelvibexHTTPConnectionHelper.class, "<#PelvibexKRPCProviderHome>_Got_version_for_HTTP...[", new Integer(cpv)));

		//create the appropriate KRPCobject.
		String className = "pelvibex.jms.runtime.krpc.http" + ".HTTPPelvibexKRPCObject";

		PelvibexKRPCObject krpc = null;
		try
		{
			// Loaded by name and built with its no-arg constructor. Any failure, including Errors
			// such as a missing class, becomes UnsuccessfulOperationException.
			krpc = (PelvibexKRPCObject) Class.forName(className).newInstance();
			traceMessage(2, FMQI18Nutil.getL10NMsg(PelvibexHTTPConnectionHelper.class, "KRPC_created"));
		}
		catch (Exception e)
		{
			throw new UnsuccessfulOperationException(PelvibexHTTPConnectionHelper.class, "UNABLE_TO_LOAD_CLASS", "Class_name_:_", className,e);
		}
		catch (Throwable e)
		{
			throw new UnsuccessfulOperationException(PelvibexHTTPConnectionHelper.class, "UNABLE_TO_LOAD_CLASS", "_Class_name_:_", className,e);
		}

		traceMessage(2, FMQI18Nutil.getL10NMsg(PelvibexHTTPConnectionHelper.class, "Going_to_initialize_krpc..."));

		try
		{
			// Config, cache flag and protocol version must all be set before initialize(), which
			// is the step that puts them to use.
			krpc.setInitConfig(this);
			krpc.disableReaderCache(isSocketReaderCacheDisabled);
			krpc.setCommunicationVersion(cpv);
			krpc.initialize();
		}
		catch (Exception exc)
		{
			if(TRACE.HTTP>2)
				exc.printStackTrace();
			throw new IOOperationFailureException(PelvibexHTTPConnectionHelper.class, "ERROR_KRPC_INITIALIZATION", "Problem_in_initializing_krpc", exc);
		}
		return krpc;
	}

	/**
	 * Performs handshake during the time of connection establishment.
	 *
	 * @param applyTimeout	Socket Timeout
	 * @return cpv	"Common Protocol Version" negotiated, it can be minimum of Kernel version and Client Version.
	 * @throws ConnectionFailedException	If connection fails
	 */
	private int performHandshake(boolean applyTimeout) throws ConnectionFailedException,PelvibexException
	{
		// The client side of the version negotiation; performHandshake never returns a value above
		// this except when the handshake is disabled.
		final int clientVersionNo = IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT;

		traceMessage(3, FMQI18Nutil.getL10NMsg(PelvibexHTTPConnectionHelper.class, "Performing_http_handshake..."));

		// Must precede establishConnection: it sets the static proxy and timeout defaults, fills
		// in securityProtocol and protocolScheme, and creates the SSL provider handle.
		configureProxyAndSecurity();

		final int cpv;
		try
		{
			HTTPResponse resp = establishConnection(applyTimeout);

			// With the handshake disabled, the reply body is never read and BUILD_NO is used as
			// the version.
			if(disableHandShake)
			{
				return BUILD_NO;
			}
			int kernelVersionNo = readKernelVersion(resp);

			// The lower of the two versions wins. For example, kernel 10 and client 12 give cpv
			// 10.
			cpv = kernelVersionNo<clientVersionNo?kernelVersionNo:clientVersionNo;
		} catch (IOException e) {
			if(TRACE.HTTP>2)
				e.printStackTrace();
			throw new ConnectionFailedException(PelvibexHTTPConnectionHelper.class, "KERNEL_IO_ERROR", "Kernel_I/O_error_occurred_", e);
		} catch (PelvibexException e) {
			throw e;
		}
		traceMessage(3, FMQI18Nutil.getL10NMsg(PelvibexHTTPConnectionHelper.class, "Got_cpv_->_", new Integer(cpv)));

		return cpv;
	}

	/**
	 * Created the HTTP connection
	 * @param url	The URL to connect to
	 * @return the created HTTP connection
	 * @throws UnsuccessfulOperationException
	 * @throws IOOperationFailureException
	 */
	private HTTPConnections createConnection(URL url)
	throws UnsuccessfulOperationException,IOOperationFailureException,PelvibexException
	{
		//find the 'address' and 'port' to connect to
		InetAddress address;
		int port;
		try
		{
			address = InetAddress.getByName(url.getHost());
			port    = url.getPort();

			// Fallback to the local host if the lookup yields no address.
			if(null == address)
				address = InetAddress.getLocalHost();
		}
		catch(Exception e)
		{
			throw new IOOperationFailureException(PelvibexHTTPConnectionHelper.class, "LOCALHOST_CONFIGURATION_LOADING_ERROR", e);
		}

		// Only an explicit port of 0 becomes 1856. URL.getPort() gives -1 when the URL has no
		// port, and -1 is passed on as it is.
		if(0 == port)
			port = IPelvibexConstants.DEFAULT_PORT;

		if(TRACE.Connection >3)
		{
			System.out.println(FMQI18Nutil.getL10NMsg(PelvibexHTTPConnectionHelper.class, "Attempting_to_creating_socket_with_the_server_using_the_following_parameters_"));
			     System.out.println(FMQI18Nutil.getL10NMsg(PelvibexHTTPConnectionHelper.class, "address_->_", address));
			     System.out.println(FMQI18Nutil.getL10NMsg(PelvibexHTTPConnectionHelper.class, "port_->_", new Integer(port)));
		}

		//create the connection
		HTTPConnections con = null;

		// The proxy type is static state on HTTPConnections, so it is reset on every call. The
		// empty string clears a type left by an earlier connection.
		if( sockParams.proxyType != null){
			HTTPConnections.setProxyType(sockParams.proxyType);
	    }
		else{
			HTTPConnections.setProxyType("");
		}

		try
		{
			// securityProtocol is non-null here because configureProxyAndSecurity defaults it to
			// "HTTP". Any other name leaves con null, and establishConnection then moves on to the
			// next URL.
			if(sockParams.securityProtocol.equalsIgnoreCase("HTTP"))
			{
				con = new HTTPConnection(protocolScheme, address.getHostAddress(),port);
			}
			else if(sockParams.securityProtocol.equalsIgnoreCase("PHAOS_SSL"))
			{
				con = new HTTPPHAOSConnection(protocolScheme, address.getHostAddress(),port);
			}
			else if (sockParams.securityProtocol.equalsIgnoreCase("SUN_SSL"))
			{
				con = new HTTPJSSEConnection(protocolScheme, address.getHostAddress(),port);
			}
		}
		catch(Exception e)
		{
			// Delays the failure so that retries across URLs are spaced out. An interrupt only
			// cuts the wait short.
			try {
				Thread.sleep(socketCreationDelay);
			} catch (InterruptedException e1) { }

			throw new UnsuccessfulOperationException(PelvibexHTTPConnectionHelper.class, "CONNECTION_CREATION_FAILURE_ERROR", "Exception_during_creation_of_Http_connection", e);
		}

		return con;
	}

	/**
	 * Read kernel version on the server and returns the same
	 * @param resp
	 * @return KernelVersionNumber
	 * @throws java.io.IOException
	 * @throws IOOperationFailureException
	 */
	private int readKernelVersion(HTTPResponse resp) throws IOException,IOOperationFailureException,PelvibexException
	{
		try
		{
			final InputStream is = resp.getInputStream();
			final DataInputStream dis = new DataInputStream(is);
			// Reply frame: a 4-byte length, then that many bytes, of which the first 4 are the
			// kernel version. For example, length 12 means the version plus 8 bytes that are
			// skipped.
			final byte[] tmpBuffer  = readFully(4, dis);
			final int    length = Converter.bytesToInt(tmpBuffer,0);
			// A length below 4 cannot hold the version, so it is treated as a truncated reply.
			if (length < 4)
			{
				throw new EOFException();
			}
			final byte[] body = readFully(4, dis);

			final DataInputStream bis = new DataInputStream(new ByteArrayInputStream(body));
			int kernelVersionNo = bis.readInt();
			bis.close();
			skipFully(length - 4, dis);
			dis.close();
			return kernelVersionNo;
		}
		catch (IOException e)
		{
			// IOException passes through unchanged so that performHandshake can report it as
			// ConnectionFailedException. Anything else becomes SERVER_HANDSHAKE_ERROR.
			throw e;
		}
		catch(Throwable e)
		{
			throw new IOOperationFailureException(PelvibexHTTPConnectionHelper.class, "SERVER_HANDSHAKE_ERROR", "Exception_in_getting_Kernel_version_during_initial_handshake", e);
		}
	}

	/**
	 * Sets up the proxy settings and the security provider.
	 *
	 * @throws InvalidClassNameException	If <code>SecurityManager</code> class name is not specified
	 */
	private void configureProxyAndSecurity()
	throws InvalidClassNameException,PelvibexException
	{
		// 120000 ms is two minutes. This and the heartbeat below are static, so they apply to
		// every HTTPConnections instance.
		HTTPConnections.setDefaultTimeout(120000);
		HTTPConnections.setSocketThreadHeartBeat(sockParams.timeOut);


		// Define proxy server and port

		String proxyHost = null;
		int proxyPort =0;

		//set proxy server details
		if(sockParams.proxyURL!=null)
		{
			proxyHost = sockParams.proxyURL.getHost();
			proxyPort = sockParams.proxyURL.getPort();

			// proxyHost and proxyPort are kept for the authorization below. If a SOCKS URL is also
			// set, its host and port overwrite them. If neither URL is set, credentials are
			// registered with a null host and port 0.
			HTTPConnections.setProxyServer(proxyHost,  proxyPort  );
		}

		if(sockParams.socksProxyURL!=null)
		{
			proxyHost = sockParams.socksProxyURL.getHost();
			proxyPort = sockParams.socksProxyURL.getPort();
			HTTPConnections.setSocksServer(proxyHost,proxyPort );
		}

		//set proxy user name and authentication details
		if(sockParams.proxyUserName!=null) {
			traceMessage(3, FMQI18Nutil.getL10NMsg(PelvibexHTTPConnectionHelper.class, "Authentication.._UserName_->_", sockParams.proxyUserName, "****", sockParams.proxyRealm));
			AuthorizationInfo.addBasicAuthorization(proxyHost, proxyPort,sockParams.proxyRealm, sockParams.proxyUserName, sockParams.proxyUserPassword);
			AuthorizationInfo.addDigestAuthorization(proxyHost, proxyPort, sockParams.proxyRealm,sockParams.proxyUserName, sockParams.proxyUserPassword);
			AuthorizationInfo.setAuthHandler(new DefaultAuthHandler(AuthorizationInfo.getAuthHandler(),sockParams.proxyUserName,sockParams.proxyUserPassword));
		}

		// A null protocol means plain HTTP. Any value other than "HTTP" switches to https and
		// requires a security manager class.
		protocolScheme = "http";
		if(sockParams.securityProtocol == null)
		{
			sockParams.securityProtocol = "HTTP";
			protocolScheme = "http";
		}
		else if(!sockParams.securityProtocol.equalsIgnoreCase("HTTP"))
		{
			protocolScheme = "https";

			if(sockParams.securityManagerClassName == null)
			{
				throw new InvalidClassNameException(PelvibexHTTPConnectionHelper.class, "SECURITY_MANAGER_ERROR", "SecurityManager_not_specified");
			}

			// instantiate the security manager
			sockParams.secManager = createSecurityManager(sockParams.securityManagerClassName);

			SSLProviderHome sslProviderFactory = new SSLProviderHome();
			// A provider handle is created only for PHAOS_SSL and SUN_SSL. initializeConnection
			// depends on it for those two protocols.
			if(sockParams.securityProtocol.equalsIgnoreCase("PHAOS_SSL"))
			{
				sockParams.providerHandle = sslProviderFactory.createSSLProvider("pelvibex.jms.runtime.sslprovider.phaos.HTTPPhaosSSLProviderHandle");
			}
			else if (sockParams.securityProtocol.equalsIgnoreCase("SUN_SSL"))
			{
				sockParams.providerHandle = sslProviderFactory.createSSLProvider("pelvibex.jms.runtime.sslprovider.jsse.HTTPJSSESSLProviderHandle");
			}
		}
	}

	/**
	 * Tries to establish HTTP connection with the server.
	 *
	 * @param applyTimeout	Socket Timeout
	 * @return  HTTPResponse The response to the initial handshake request
	 * @throws ConnectionFailedException	If no URL could be connected to
	 */
	private HTTPResponse establishConnection(boolean applyTimeout) throws ConnectionFailedException,PelvibexException
	{
		HTTPConnections con = null;
		Throwable exc = null;

		URL sendNowURL = sockParams.primaryURL;
		Vector sendNowURLs = sockParams.backupURLs;

		//reconnection attempts, after all the URLs have been tried.
		for(int j= 0; j<= maxSocketCreationTrials; j++)
		{
			//try the primary URL.
			try
			{
				if(null != sendNowURL)
				{
					con = createConnection(sendNowURL);

					if(null != con)
					{
						// The SSL setup and timeout must be applied before the first request goes
						// over this connection.
						initializeConnection(con,applyTimeout);
						httpConnection = con;

						connectURL = sendNowURL.toString();
						return sendRtlVersion(con);
					}
				}
			}
			catch (Throwable exc1)
			{
				// Only the latest failure is kept, and it becomes the cause of the final
				// exception.
				exc = exc1;
			}

			//primary URL failed try backup URLs
			try
			{
				if(null != sendNowURLs)
				{
					Enumeration backupURLs = sendNowURLs.elements();

					while(backupURLs.hasMoreElements())
					{
						URL backupURL = (URL) backupURLs.nextElement();
						try
						{
							con = createConnection(backupURL);

							if(null != con)
							{
								initializeConnection(con,applyTimeout);
								httpConnection = con;

								connectURL = backupURL.toString();
								return sendRtlVersion(con);
							}
						}
						catch(Exception exc1)
						{
							exc = exc1;
						}
					}
				}
			}
			catch(Exception exc1)
			{
				exc = exc1;
			}
		}

		// The failure message lists the primary URL first, then the backups, separated by ';'.
		String connectURLs = "";
		if(null != sendNowURL)
			connectURLs = sendNowURL.toExternalForm();
		if(null != sendNowURLs )
		{
			Enumeration backupURLs = sendNowURLs.elements();

			while(backupURLs.hasMoreElements())
			{
				URL backupURL = (URL) backupURLs.nextElement();
				connectURLs = connectURLs.concat(";" + backupURL.toExternalForm());
			}
		}

		throw new ConnectionFailedException(PelvibexHTTPConnectionHelper.class, "KERNEL_IO_ERROR", "Failed_to_establish_connection_with_::_", connectURLs ,exc);
	}

	/**
	 * Sends the rtl version over the Http Connection.
	 * @param con
	 * @throws IOException
	 * @throws UnsuccessfulOperationException
	 */
	private HTTPResponse sendRtlVersion(HTTPConnections con)throws IOException,UnsuccessfulOperationException,PelvibexException{

		try{
			final HttpOutputStream os = new HttpOutputStream();
			final ByteArrayOutputStream header = new ByteArrayOutputStream();
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			final DataOutputStream bodyStream = new DataOutputStream(body);
			body.reset();
			bodyStream.writeInt(BUILD_NO);
			// Post is issued with an empty HttpOutputStream, and the body is written afterwards.
			// Closing the stream completes the request, so os.close() must come last.
			HTTPResponse finalResp = con.Post("/PelvibexMQ",os);
			final DataOutputStream headerStream = new DataOutputStream(header);
			// Request frame: -1, then the body length (4), then BUILD_NO, 12 bytes in all.
			headerStream.writeInt(-1);
			headerStream.writeInt(body.size());
			body.writeTo(headerStream);
			header.writeTo(os);
			os.close();
			return finalResp;
		}catch (IllegalAccessError e){
			throw new UnsuccessfulOperationException(PelvibexHTTPConnectionHelper.class, "CONNECTION_CREATION_FAILURE_ERROR",
					"Exception_in_sending_RTL_version_during_initial_handshake", e);
		}
		catch (ModuleException e){
			throw new UnsuccessfulOperationException(PelvibexHTTPConnectionHelper.class, "CONNECTION_CREATION_FAILURE_ERROR",
					"Exception_in_sending_RTL_version_during_initial_handshake", e);
		}
		catch (IOException e){
			throw e;
		}
	}

	/**
	 * Reads data area of length <code>length</code> from <code>dis</code>.
	 *@param length size of data to read
	 * @param dis	The <code>DataInputStream</code> object to read data from
	 * @return	Byte array
	 * @throws IOException	On I/O errors
	 */
	private byte[] readFully(int length, DataInputStream dis) throws IOException
	{
		// Loops because read may return fewer bytes than asked for. End of stream before length
		// bytes gives EOFException; a length of 0 returns an empty array.
		byte[] data = new byte[length];
		int off = 0;
		int len = data.length;

		while (len > 0)
		{
			int bytesRead = dis.read(data, off, data.length - off);

			if (bytesRead < 0)
			{
				throw new EOFException();
			}

			off += bytesRead;
			len -= bytesRead;
		}
		return data;
	}

	private void skipFully(int length, DataInputStream dis) throws IOException
	{
		int remaining = length;
		while (remaining > 0)
		{
			// skipBytes may return 0 without being at end of stream. Reading a single byte tells a
			// stall apart from real EOF, so the loop cannot spin forever. A length of 0 or less
			// skips nothing.
			int skipped = dis.skipBytes(remaining);
			if (skipped <= 0)
			{
				if (dis.read() < 0)
					throw new EOFException();
				skipped = 1;
			}
			remaining -= skipped;
		}
	}

	/**
	 * Logging Utility.
	 *
	 * @param level	Logging level
	 * @param message	The message
	 */
	private void traceMessage(int level, String message)
	{
		// Prints only when TRACE.HTTP is strictly greater than level.
		if(TRACE.HTTP >level)
			System.out.println(FMQI18Nutil.getL10NMsg(PelvibexHTTPConnectionHelper.class, "<#PelvibexHTTPConnectionHelper>_", message));
	}

	private void initializeConnection(HTTPConnections con, boolean applyTimeout) throws PelvibexException
	{
		try
		{
			// The SSL setup runs through the provider handle and security manager created in
			// configureProxyAndSecurity. Plain HTTP skips it.
			if(!sockParams.securityProtocol.equalsIgnoreCase("HTTP"))
			{
			if (sockParams.securityProtocol.equalsIgnoreCase("PHAOS_SSL"))
				sockParams.providerHandle.handlePhaosSSLConnection(con,sockParams.secManager);
			else if (sockParams.securityProtocol.equalsIgnoreCase("SUN_SSL"))
				sockParams.providerHandle.handleJSSESSLConnection(con,sockParams.secManager);

			}

			// The socket timeout is applied only on request. Otherwise the static default set in
			// configureProxyAndSecurity stays in force.
			if (applyTimeout)
				con.setTimeout(sockParams.timeOut);
		}
		catch (Exception ex)
		{
			traceMessage(1, FMQI18Nutil.getL10NMsg(PelvibexHTTPConnectionHelper.class, "Error_in_initializing_the_HTTPConnection_Object"));
			// Any failure here is caught by establishConnection, which records it and tries the
			// next URL.
			throw new UnsuccessfulOperationException(PelvibexHTTPConnectionHelper.class, "Error_in_initializing_the_HTTPConnection_Object" ,ex);
		}
	}

}
