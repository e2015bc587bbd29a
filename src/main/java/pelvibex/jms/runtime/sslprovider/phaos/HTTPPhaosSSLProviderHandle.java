package pelvibex.jms.runtime.sslprovider.phaos;

import HTTPClient.HTTPPHAOSConnection;

import crysec.SSL.SSLParams;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.IFMQSecurityManager;
import pelvibex.jms.runtime.ISSLProviderHandle;
import pelvibex.jms.runtime.TRACE;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Class HTTPPhaosSSLProviderHandle handles the Phaos SSL setup of HTTP connections.
 *
 * @see pelvibex.jms.runtime.ISSLProviderHandle
 */
public class HTTPPhaosSSLProviderHandle implements ISSLProviderHandle {

  /**
   * @param host server host name/IP address
   * @param port server port number
   * @param tunhost tunnel server host name/IP address
   * @param tunport tunnel server port
   * @param manager an object of the <code>IFMQSecurityManager</code> to handle authenticated connection
   * @return always null; HTTP connections are secured through handlePhaosSSLConnection
   * @throws IOException if any I/O error occurs
   * @throws PelvibexException if there is any problem in connection establishment
   */
  public Socket handleSSLConnection(InetAddress host, int port, InetAddress localaddr, int localport, InetAddress tunhost, int tunport, IFMQSecurityManager manager) throws IOException, PelvibexException{
      return null;
  }

 /**
  *  Not supported by this handle; does nothing.
  */
  public void handleJSSESSLConnection(java.lang.Object connObj, IFMQSecurityManager mgr) throws IOException, PelvibexException{
  }
  /**
   *  Method is called to handle the connection.
   *
   * @param connObj HTTPPHAOSConnection object for which SSL secured version is needed to be established
   *
   * */
  public void handlePhaosSSLConnection(java.lang.Object connObj, IFMQSecurityManager mgr)
          throws UnsuccessfulOperationException, IOException, PelvibexException {
    HTTPPHAOSConnection conn = null;
    SSLParams params = null;
    try{
        params = (SSLParams)mgr.getSecurityContext();
    }catch(Exception e){
        if (TRACE.SSL > 0) {
          e.printStackTrace();
        }
        throw new UnsuccessfulOperationException(HTTPPhaosSSLProviderHandle.class, "Error_handling_Phaos_Secure_connection._Reason_:_", e.getMessage(), e);
    }

    if(TRACE.SSL > 0 && params != null){
      params.setDebug(true);
    }
    if(params == null)
      throw new UnsuccessfulOperationException(HTTPPhaosSSLProviderHandle.class, "Error_while_creating_SSLParams._Null_value_obtained_from_SecurityManager.");

    conn = (HTTPPHAOSConnection)connObj;
    conn.setSSLParams(params);
  }

}
