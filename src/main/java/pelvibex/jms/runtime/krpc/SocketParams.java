/*
 * Carries the connection settings read by the TCP connection helper: URLs, security protocol and
 * handlers, proxy endpoints, timeouts and socket options, all with package or subclass access.
 */
package pelvibex.jms.runtime.krpc;

import pelvibex.jms.runtime.IFMQSecurityManager;
import pelvibex.jms.runtime.ISSLProviderHandle;

import java.net.InetAddress;
import java.net.URL;
import java.util.Vector;

public class SocketParams
{
	//Connection Variables
	protected String connectionType;
	protected URL primaryURL = null;
	protected Vector backupURLs = null;

	protected String securityManagerClassName;

	//Security Variables
	protected String securityProtocol;
	protected ISSLProviderHandle providerHandle = null;
	protected IFMQSecurityManager secManager =  null;

	//	Proxy Parameters(For Connection Establishment Between Client and Server)
	protected int clientProxyPort;
	protected int serverProxyPort;
	protected InetAddress clientProxyAddress;
	protected InetAddress serverProxyAddress;
	protected URL proxyURL;
	protected URL socksProxyURL;
	protected String proxyUserName;
	protected String proxyUserPassword;
	protected String proxyType = "DEFAULT_PROXY";
	protected String proxyRealm = "unspecified";

	/**
	 * Milliseconds; used as the connect timeout of the direct socket and as the read timeout
	 * during the handshake.
	 */
	protected int timeOut = 240000;
	protected int creationTimeOut = 240000;
	protected int xaSocketTimeOut = 600000;
	/**
	 * Zero or less is replaced by DEFAULT_TCP_WINDOW_SIZE before a direct socket is built.
	 */
	protected int tcpWindowSize = 0;
	protected boolean keepAliveOption = false;
}
