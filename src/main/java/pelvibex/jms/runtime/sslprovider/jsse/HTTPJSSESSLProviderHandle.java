package pelvibex.jms.runtime.sslprovider.jsse;

import HTTPClient.HTTPJSSEConnection;

import com.sun.net.ssl.SSLContext;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.IFMQSecurityManager;
import pelvibex.jms.runtime.ISSLProviderHandle;
import pelvibex.jms.runtime.TRACE;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Security;

import javax.net.ssl.SSLSocketFactory;

/**
 * Class HTTPJSSESSLProviderHandle handles the JSSE SSL setup of HTTP connections.
 * @see pelvibex.jms.runtime.ISSLProviderHandle
 */

public class HTTPJSSESSLProviderHandle implements ISSLProviderHandle {
  /**
   * @param host server host name/IP address
   * @param port server port number
   * @param tunheaddr tunnel server host name/IP address
   * @param tunport tunnel server port
   * @param manager An object of the <code>IFMQSecurityManager</code> to handle authenticated connections
   * @return always null; HTTP connections are secured through handleJSSESSLConnection
   * @throws IOException if any I/O error occurs
   * @throws PelvibexException if there is any problem in connection establishment
   */
  public Socket handleSSLConnection(InetAddress host, int port, InetAddress localaddr, int localport, InetAddress tunheaddr, int tunport, IFMQSecurityManager manager) throws IOException, PelvibexException {
    return null;
  }

  /**
   *  Method is called to handle the connection.
   *
   *  @param connObj  HTTPJSSEConnection object for which SSL secured version is needed to be established
   */
  public void handleJSSESSLConnection(java.lang.Object connObj, IFMQSecurityManager sm)
          throws UnsuccessfulOperationException, IOException, PelvibexException {
    HTTPJSSEConnection conn = null;
    Object reply = null;

    if(Security.getProvider("SunJSSE") == null)
          Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
    SSLContext ctx = null;
    try{
        ctx = (SSLContext)sm.getSecurityContext();
    }catch(Exception e){
        if (TRACE.SSL > 0) {
          e.printStackTrace();
        }
        throw new UnsuccessfulOperationException(HTTPJSSESSLProviderHandle.class, "Error_handling_JSSE_Secure_connection._Reason_:_", e.getMessage(), e);
    }

    if(ctx == null)
        throw new UnsuccessfulOperationException(HTTPJSSESSLProviderHandle.class, "Error_while_creating_SSLContext._Null_value_obtained_from_SecurityManager.");

    SSLSocketFactory factory = ctx.getSocketFactory();
    conn = (HTTPJSSEConnection) connObj;
    conn.setSSLSocketFactory(factory);
  }


    /**
    *  Not supported by this handle; does nothing.
    */
    public void handlePhaosSSLConnection(java.lang.Object connObj, IFMQSecurityManager sm) throws IOException, PelvibexException {

    }

}
