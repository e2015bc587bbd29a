/*
 * Opens the client's TCP link to the server and hands it to a newly loaded KRPC object. createKRPC
 * drives the sequence: performHandshake sets up security from sockParams, connectToAnyUrl walks
 * the primary and backup URLs, and connectToUrl maps local hosts to loopback. connectSocket then
 * builds a plain, proxy-tunnelled or SSL socket, falling back to createLocalhostSocket on the last
 * round. The socket and the URL that produced it are kept in fields, so the handshake must run
 * before the KRPC object is given this helper. Every failure after the socket opens closes it
 * before throwing.
 */
package pelvibex.jms.runtime.krpc;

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
import pelvibex.jms.util.ConnectionHelper;
import pelvibex.jms.util.tunnel.TunneledSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * TCP transport for the client connection. It picks a URL from sockParams, opens a plain,
 * tunnelled or SSL socket, runs the version handshake and hands the result to a
 * TCPPelvibexKRPCObject.
 */
public class PelvibexTCPConnectionHelper extends PelvibexConnectionHelper implements RtlErrorCodes {
	/**
	 * Socket from the most recent successful connect; stays null until performHandshake runs and
	 * is not cleared when a later failure closes it.
	 */
	private Socket socket = null ;
	/**
	 * URL string (primary or backup) whose connect returned the socket; remains null if every URL
	 * failed.
	 */
	private String currentConnectURL = null;
	

	public PelvibexTCPConnectionHelper () {
		super();
		// A fresh SocketParams ensures performHandshake and the connect methods never see a null
		// sockParams, even before any configuration is applied.
		this.sockParams = new SocketParams();
	}
	
     public static void main(java.lang.String[] args) throws PelvibexException {
	     throw new IOOperationFailureException(PelvibexTCPConnectionHelper.class, "SERVER_HANDSHAKE_ERROR");
}	
     
	public Socket getSocket () {
		return socket;
	}

	@Override
	public String getConnectionType () {
		return "TCP";
	}
	
	@Override
	public String getCurrentConnectURL() {
		return currentConnectURL;
	}
	
	@Override
	public PelvibexKRPCObject createKRPC(ConnectionFactoryMetaData connCord, Hashtable props, boolean enableTimeout)
		throws pelvibex.jms.common.UnsuccessfulOperationException, pelvibex.jms.common.IOOperationFailureException, pelvibex.jms.common.PelvibexException {

		int cpv = -1;

		setInitConfig(connCord, props);

		// Opens the socket and returns the agreed communication version; the socket must exist
		// before the KRPC object is created and initialised below.
		cpv = performHandshake(enableTimeout);

		PelvibexKRPCObject krpc = null;
		String constr =  "pelvibex.jms.runtime.krpc.tcp" + "" + ".TCPPelvibexKRPCObject";

		// The KRPC class is loaded by name; any load or instantiation failure closes the already
		// open socket so it is not left dangling.
		try {
			Class constructor = Class.forName(constr);
			krpc = (PelvibexKRPCObject) constructor.newInstance();
		} catch (Exception e) {
		    ConnectionHelper.closeSocket(socket, 0);
		    throw new UnsuccessfulOperationException(PelvibexTCPConnectionHelper.class, "UNABLE_TO_LOAD_CLASS","Class_name_:_", constr, e);
		} catch (Throwable th) {
		    ConnectionHelper.closeSocket(socket, 0);
		    throw new UnsuccessfulOperationException(PelvibexTCPConnectionHelper.class, "UNABLE_TO_LOAD_CLASS","Class_name_:_:", constr, th.getMessage(), th);
		}

		try {
			
			// The KRPC object receives this helper (and through it the socket) first, then the
			// reader-cache flag and version, and only then initialize(); a failure anywhere here
			// also closes the socket.
			krpc.setInitConfig(this);
			krpc.disableReaderCache(isSocketReaderCacheDisabled);
			krpc.setCommunicationVersion(cpv);
			krpc.initialize();
		} catch (Exception e) {
			if (TRACE.Connection > 2)
				e.printStackTrace();
			ConnectionHelper.closeSocket(socket, 0);
			throw new IOOperationFailureException(PelvibexTCPConnectionHelper.class,"ERROR_KRPC_INITIALIZATION",e);
		}

		return krpc;
	}

	private int performHandshake(boolean enableTimeout) throws IOOperationFailureException,InvalidClassNameException, PelvibexException {
		// Starts from the build's own version and the BUILD_NO default for the peer; the peer
		// value is replaced only if the server asks for a version exchange.
		int myCpv = IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT;
		int peerCpv = BUILD_NO; 
 
		logTrace(3,FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"Performing_tcp_handshake..."));

		// A missing protocol is treated as plain TCP; any other protocol needs a security manager
		// class name, else the call fails before connecting.
		if(sockParams.securityProtocol == null)
			sockParams.securityProtocol = "TCP";
		if(!sockParams.securityProtocol.equalsIgnoreCase("TCP"))
		{
			if(sockParams.securityManagerClassName == null)
				throw new InvalidClassNameException(PelvibexTCPConnectionHelper.class,"SECURITY_MANAGER_ERROR","SecurityManager_not_specified");

			sockParams.secManager = createSecurityManager(sockParams.securityManagerClassName);
		}

		SSLProviderHome helper = new SSLProviderHome();

		// Only the two SSL protocol names get a provider handle; any other non-TCP name connects
		// with no handle and is rejected later in connectSocket.
		if(sockParams.securityProtocol.equalsIgnoreCase("PHAOS_SSL"))
			sockParams.providerHandle = helper.createSSLProvider("pelvibex.jms.runtime.sslprovider.phaos.PhaosSSLProviderHandle");
		else if(sockParams.securityProtocol.equalsIgnoreCase("SUN_SSL"))
			sockParams.providerHandle = helper.createSSLProvider("pelvibex.jms.runtime.sslprovider.jsse.JSSESSLProviderHandle");

		/**
	   * Connect to the Kernel via Connection URL
	   */
	   socket = connectToAnyUrl();
		// With the handshake disabled the socket gets neither the read timeout nor keep-alive, and
		// BUILD_NO is used as the version.
		if( disableHandShake ) {
			return BUILD_NO;
		} else {
			try {
				// The read timeout is set before any read, so a silent server ends the handshake
				// with an exception rather than blocking forever.
				if(enableTimeout)
					socket.setSoTimeout(sockParams.timeOut);
				if(sockParams.keepAliveOption)
					socket.setKeepAlive(true);
				InputStream inputStream = socket.getInputStream();
				OutputStream outputStream = socket.getOutputStream();

				// The client sends one byte and reads one back; end of stream means the server
				// closed the link and counts as a handshake error.
				outputStream.write(7);
				outputStream.flush();

				int temp = inputStream.read(); 

				if(temp == -1) {
					throw new IOOperationFailureException(PelvibexTCPConnectionHelper.class, "SERVER_HANDSHAKE_ERROR");
				}

				// Only a reply of 5 starts the version exchange; any other byte keeps peerCpv at
				// BUILD_NO.
				if(temp == 5) {
					byte[] version_num;
					ByteArrayOutputStream bos;
					DataOutputStream dos;
					logTrace(3,FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"Going_to_exchange_version_numbers_"));

					// The version is sent as a length byte followed by the int in big-endian form;
					// writeInt always yields 4 bytes, so the length byte is 4.
					bos = new ByteArrayOutputStream();
					dos = new DataOutputStream(bos);
					dos.writeInt(myCpv);
					version_num = bos.toByteArray();
					outputStream.write(version_num.length);
					outputStream.write(version_num);
					outputStream.flush();

					// The reply uses the same length-prefixed form; if the stream ends here, n is
					// -1, the array allocation fails, and the Throwable branch reports a handshake
					// error.
					int n = inputStream.read();
					byte[] msMinorVersion = new byte[n];
					new DataInputStream(inputStream).readFully(msMinorVersion);
					ByteArrayInputStream bis = new ByteArrayInputStream(msMinorVersion);
					DataInputStream dis = new DataInputStream(bis);
					peerCpv = dis.readInt();
				}
			} catch (IOException ioe) {
				ConnectionHelper.closeSocket(socket, 0);
				throw new IOOperationFailureException(PelvibexTCPConnectionHelper.class,"SERVER_HANDSHAKE_ERROR",ioe);
			} catch (Throwable th) {
				ConnectionHelper.closeSocket(socket, 0);
				throw new IOOperationFailureException(PelvibexTCPConnectionHelper.class,"SERVER_HANDSHAKE_ERROR","Problem_in_handshaking_with_sever",th);
			}
		}

		// Both branches keep the smaller version, so each side speaks the older protocol: for
		// myCpv 7 and peerCpv 5 the result is 5, for 7 and 9 it is 7.
		if (peerCpv < myCpv)
			peerCpv = peerCpv;
		else
			peerCpv = myCpv;

		Integer cpvInteger = new Integer(peerCpv);
		logTrace(3,FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"Got_cpv_->_",cpvInteger));
		return peerCpv;
	}

	/**
	 * Resolves one URL to a socket; for a local host it tries the loopback address first and then
	 * the machine's own address.
	 */
	private Socket connectToUrl(URL url, boolean lastAttempt)
		throws IOOperationFailureException, IOException, PelvibexException {
		InetAddress address;
		String strAddress;
		int port;
		boolean local = false;

		strAddress = url.getHost();
		address = InetAddress.getByName(strAddress);
		port = url.getPort();

		try {
			if (address == null)
				address = InetAddress.getLocalHost();
		} catch (Exception localException) {
			throw new IOOperationFailureException(PelvibexTCPConnectionHelper.class,"LOCALHOST_CONFIGURATION_LOADING_ERROR","Can't_load_default_LDAP_service_provider_configuration,_Exception_occurred.",localException);
		}

		// A port of 0 is replaced by IPelvibexConstants.DEFAULT_PORT.
		if (port == 0)
			port = IPelvibexConstants.DEFAULT_PORT;

		//To check if client and server are running on same machine...
		if (createLocalSocket)
		{
			local =  isLocalHost(address.getHostName());
		} else
		{
			local = isLocalHost(strAddress);
		}
		if (local) {
			address = InetAddress.getByName("127.0.0.1"); //Get the loopback address
			strAddress =  "127.0.0.1";
		}

		if (TRACE.Connection > 3) {
		    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"Attempting_to_creating_socket_with_the_server_using_the_following_parameters_"));
		    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"address_->_",address));
		    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"port_->_", new Integer(port)));
		    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"isLocal_->_",local ? Boolean.TRUE : Boolean.FALSE));
		    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"createLocal_->_",createLocalSocket ? Boolean.TRUE : Boolean.FALSE));
		}

		Socket connectedSocket = null;
		// An IOException here is dropped so the fallback below can run. For a non-local host it
		// is thrown to the caller.
		try {
			connectedSocket = connectSocket(lastAttempt,port,address,strAddress);
			if(connectedSocket!= null)
				return connectedSocket;
		} catch (IOException e) {
			if (!local)
				throw e;
		}

		if (local) { //if the socket creation has failed with 127.0.0.1, try to use the machine address to create the socket
			InetAddress localAddress = InetAddress.getLocalHost();
			String ip = localAddress.getHostAddress();
			if (TRACE.Connection > 3) {
				System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"Unable_to_create_socket_using_localhost."));
				System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"Trying_to_create_socket_using_IP_of_the_machine."));
				System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"Parameters_used_for_creating_socket_->_"));
				System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"address_->_",localAddress));
				System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"port_->_",new Integer(port)));
			}
			// Failures from this second attempt propagate to connectToAnyUrl, which records them
			// and moves on to the next URL.
			return connectSocket(lastAttempt, port, localAddress, ip);
		} else
			return connectedSocket;
	    }


	/**
	 * Creates a socket connection to the given port on the loopback address,
	 * retrying up to maxSocketCreationTrials times.
	 *
	 * @param port port to connect
	 * @return a socket connection
	 * @exception IOException
	 */
	private Socket createLocalhostSocket(int port) throws IOOperationFailureException,
	IOException, PelvibexException {

		String localHostName = "127.0.0.1";
		InetAddress localAddress = null;
		try {
			localAddress  = InetAddress.getByName("127.0.0.1");
		} catch (UnknownHostException he) {
                    throw new IOOperationFailureException(PelvibexTCPConnectionHelper.class,"Cannot_determine_localhost_address",he);
		}
                int serverPort = port;
		String clientIp = null;
		String serverIp = null;
		// Proxy addresses are turned into IP strings once, before the retry loop, since
		// TunneledSocket takes strings.
		if(sockParams.clientProxyAddress != null)
			clientIp = sockParams.clientProxyAddress.getHostAddress();
		if(sockParams.serverProxyAddress != null)
			serverIp = sockParams.serverProxyAddress.getHostAddress();

		Socket socket = null;
		IOException exception = null;
		int trial = 0;
		//	Create the socket
		for(trial = 0; trial <= maxSocketCreationTrials; trial++) {
			try {
				if(sockParams.securityProtocol.equalsIgnoreCase("TCP"))
				{
					// Proxy choice follows the same order as connectSocket: both proxies, server
					// proxy only, client proxy only, then a direct socket.
					if(sockParams.serverProxyAddress != null && sockParams.clientProxyAddress != null)
						socket = new TunneledSocket(localAddress.getHostAddress(), serverPort, clientIp, sockParams.clientProxyPort, serverIp, sockParams.serverProxyPort);
					else if(sockParams.serverProxyAddress != null)
						socket = new TunneledSocket(localAddress.getHostAddress(), serverPort, serverIp, sockParams.serverProxyPort);
					else if(sockParams.clientProxyAddress != null)
						socket = new TunneledSocket(localAddress.getHostAddress(), serverPort, clientIp, sockParams.clientProxyPort);
					else
					{
					if(System.getProperty("java.version").compareTo("1.4") >= 0)
					  {
					    TCPSocketHelper sockHelper=new TCPSocketHelper();
					    // A non-positive window size is replaced in sockParams itself, so later
					    // connects reuse the default.
					    if(sockParams.tcpWindowSize <= 0)
						    sockParams.tcpWindowSize = DEFAULT_TCP_WINDOW_SIZE;
					       socket=sockHelper.createSocket(localHostName,serverPort,sockParams.tcpWindowSize,sockParams.timeOut);					}
					  else
						{
						   if(TRACE.Connection > 3)
                                                           System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"Socket_creation_timeout_->_",new Integer(sockParams.creationTimeOut)));
						    socket =  ConnectionHelper.openSocket(localAddress.getHostAddress(), serverPort,sockParams.creationTimeOut);
						}
					}
				}
				else
				{
					if(sockParams.securityProtocol.equalsIgnoreCase("PHAOS_SSL") || sockParams.securityProtocol.equalsIgnoreCase("SUN_SSL"))//handling SSL connection
						socket = sockParams.providerHandle.handleSSLConnection(localAddress,serverPort, sockParams.clientProxyAddress, sockParams.clientProxyPort, sockParams.serverProxyAddress, sockParams.serverProxyPort, sockParams.secManager);
					else
						throw new InvalidClassNameException(PelvibexTCPConnectionHelper.class,"SECURITY_MANAGER_ERROR","Invalid_Security_Protocol_for_TCP_Transport_::_",sockParams.securityProtocol);
				}
				return socket;
			} catch (IOException ioe) {
				exception = ioe;
			} catch(Throwable th) {
				// Wrapping keeps the method's IOException contract while preserving the real cause
				// for the final throw.
				exception = (IOException) new IOException().initCause(th);
			}

			try {
				Thread.sleep(socketCreationDelay);
			} catch (Exception e) {
			}
		}

		throw exception;
	}

	/**
	 * Tries the primary URL and then each backup in order, repeating the whole pass
	 * maxSocketCreationTrials + 1 times; the first non-null socket wins and its URL is recorded.
	 */
	private Socket connectToAnyUrl()throws ConnectionFailedException,
	pelvibex.jms.common.PelvibexException {

		Exception exception = null;
		int trial = 0;

		URL primaryURL = sockParams.primaryURL;
		Vector backupURLs = sockParams.backupURLs;

		for (trial = 0; trial <= maxSocketCreationTrials; trial++) {
			// Only the final pass is flagged, so connectSocket tries its loopback fallback just
			// once, after every URL has failed normally; with maxSocketCreationTrials 2, passes 0
			// and 1 are plain and pass 2 is last.
			boolean lastAttempt = (trial == maxSocketCreationTrials);

			try {
				if (primaryURL != null) {
					Socket socket = connectToUrl(primaryURL, lastAttempt);

					if (socket != null) {
						currentConnectURL = primaryURL.toString();
						return socket;
					}
				}
			} catch (Exception e) {
				exception = e;
			}

			try {
				if (backupURLs != null) {
					for (Enumeration e = backupURLs.elements();e.hasMoreElements();) {
						URL url = (URL) e.nextElement();

						try {
							Socket socket = connectToUrl(url, lastAttempt);

							if (socket != null) {
								currentConnectURL = url.toString();
								return socket;
							}
						} catch (Exception ex) {
							exception = ex;
						}
					}
				}
			} catch (Exception e) {
				exception = e;
			}
		}

		// The message lists every URL tried, joined by semicolons, e.g. primary A and backups B, C
		// give "A;B;C".
		String urlList = new String();

		if (primaryURL != null)
			urlList = primaryURL.toExternalForm();

		if (backupURLs != null) {
			for (Enumeration e = backupURLs.elements();e.hasMoreElements();) {
				URL url = (URL) e.nextElement();
				urlList = urlList.concat(";"+url.toExternalForm());
			}
		}

		// No stored exception means every connect returned null without failing, so the error has
		// no cause.
		if (exception == null)
			throw new ConnectionFailedException(PelvibexTCPConnectionHelper.class,"KERNEL_IO_ERROR","Failed_to_establish_connection_with_::_",urlList);

		throw new ConnectionFailedException(PelvibexTCPConnectionHelper.class,"KERNEL_IO_ERROR","Failed_to_establish_connection_with_cause::_",urlList,exception);
	}

	private Socket connectSocket(boolean lastAttempt,int port,InetAddress address,String addrInString) throws IOException,InvalidClassNameException, PelvibexException {
		// The loopback fallback is allowed only when this machine's own address resolves to
		// 127.0.0.1.
		boolean canCreateLocalSocket = false;
		if (InetAddress.getLocalHost().getHostAddress().equalsIgnoreCase("127.0.0.1"))
			canCreateLocalSocket = true;
		String clientIp = null;
		String serverIp = null;
		if(sockParams.clientProxyAddress != null)
			clientIp = sockParams.clientProxyAddress.getHostAddress();
		if(sockParams.serverProxyAddress != null)
			serverIp = sockParams.serverProxyAddress.getHostAddress();

		Socket socket = null;
		try {
			if(sockParams.securityProtocol.equalsIgnoreCase("TCP"))
			{
				if(sockParams.serverProxyAddress != null && sockParams.clientProxyAddress != null)
					socket = new TunneledSocket(address.getHostAddress(), port, clientIp, sockParams.clientProxyPort, serverIp, sockParams.serverProxyPort);
				else if(sockParams.serverProxyAddress != null)
					socket = new TunneledSocket(address.getHostAddress(), port, serverIp, sockParams.serverProxyPort);
				else if(sockParams.clientProxyAddress != null)
				{
					socket = new TunneledSocket(address.getHostAddress(), port, clientIp, sockParams.clientProxyPort);
				}
				else
				{
				   // The TCPSocketHelper path is chosen when the java.version property string
				   // sorts at or after "1.4"; it applies the window size and uses timeOut as the
				   // connect timeout, while the older path uses creationTimeOut.
				   if(System.getProperty("java.version").compareTo("1.4") >= 0)
				     {
				       TCPSocketHelper sockHelper=new TCPSocketHelper();
				       if(sockParams.tcpWindowSize <= 0)
						 sockParams.tcpWindowSize = DEFAULT_TCP_WINDOW_SIZE;
				       socket=sockHelper.createSocket(addrInString,port,sockParams.tcpWindowSize,sockParams.timeOut);
				     }
				   else
				     {
				      if(TRACE.Connection > 3)
                                         System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"Socket_creation_timeout_->_",new Integer(sockParams.creationTimeOut)));
				       socket = ConnectionHelper.openSocket(address.getHostAddress(), port,sockParams.creationTimeOut);
				    }
				}
			}
			else
			{
				if(sockParams.securityProtocol.equalsIgnoreCase("PHAOS_SSL") || sockParams.securityProtocol.equalsIgnoreCase("SUN_SSL"))//handling SSL connection
					socket = sockParams.providerHandle.handleSSLConnection(address,port, sockParams.clientProxyAddress, sockParams.clientProxyPort, sockParams.serverProxyAddress, sockParams.serverProxyPort, sockParams.secManager);
				else
					throw new InvalidClassNameException(PelvibexTCPConnectionHelper.class,"SECURITY_MANAGER_ERROR","Invalid_Security_Protocol_for_TCP_Transport_::_",sockParams.securityProtocol);
			}
			return socket;
		} catch (IOException ioe) {
			// The loopback fallback runs only on the last pass and only when both the machine and
			// the configuration allow it; if it also fails, its exception replaces the original.
			if (lastAttempt && canCreateLocalSocket && createLocalSocket) {
				try {
                    if(TRACE.Connection > 3)
                        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"Attempting_to_connect_to_localhost"));
					socket = createLocalhostSocket(port);
					return socket;
				} catch (IOException ex) {
					ioe = ex;
				}
			}

			// Sleeping before rethrowing spaces out attempts made by connectToAnyUrl.
			try {
				Thread.sleep(socketCreationDelay);
			} catch (Exception ie) {// This exception is probably being ignored
			}

			throw ioe;
		} catch(Throwable th) {
			throw new RuntimeException("Exception while creating the socket connection",th);
		}

	}

	/**
	 * True for the literal loopback address or localhost, or when the name matches this machine's
	 * address or host name, ignoring case; any lookup failure yields false.
	 */
	private boolean isLocalHost(String name) {
		try {
			if (name.equalsIgnoreCase("127.0.0.1") ||
			name.equalsIgnoreCase("localhost"))
				return true;

			String ip = (InetAddress.getLocalHost()).getHostAddress();
			String localhost = (InetAddress.getLocalHost()).getHostName();
			return name.equalsIgnoreCase(ip) || name.equalsIgnoreCase(localhost);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Prints only when TRACE.Connection exceeds the given level, so logTrace(3, ...) needs a trace
	 * level of 4 or more.
	 */
	private void logTrace(int level,String msg) {
		if (TRACE.Connection > level)
                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTCPConnectionHelper.class,"<#PelvibexTCPConnectionHelper>_",msg));
	}

}
