package pelvibex.jms.runtime.sslprovider.jsse;

import com.sun.net.ssl.SSLContext;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.IFMQSecurityManager;
import pelvibex.jms.runtime.ISSLProviderHandle;
import pelvibex.jms.runtime.TRACE;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Security;

import javax.jms.JMSException;
import javax.net.ssl.SSLSocketFactory;

/**
 * @exclude
 *
 * Class JSSESSLProviderHandle handles the JSSE SSL socket connection.
 *
 * @see pelvibex.jms.runtime.ISSLProviderHandle
 */

public class JSSESSLProviderHandle implements ISSLProviderHandle {
  /**
   * @param host server host name/IP address
   * @param port server port number
   * @param tunheaddr tunnel server host name/IP address
   * @param tunport tunnel server port
   * @param manager An object of the <code>IFMQSecurityManager</code> to handle authenticated connections
   * @return returns the socket object associated with the SSL connection
   * @throws IOException if any I/O error occurs
   * @throws PelvibexException if there is any problem in connection establishment
   */
  public Socket handleSSLConnection(InetAddress host, int port, InetAddress tunheaddr, int tunport, InetAddress localaddr, int localport, IFMQSecurityManager manager) throws UnsuccessfulOperationException, IOException, PelvibexException {
    Socket retsocket = null;
    Object reply = null;

    if (Security.getProvider("SunJSSE") == null)
      Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
    SSLContext ctx = null;
    try {
      ctx = (SSLContext) manager.getSecurityContext();
    } catch (Exception e) {
      if (TRACE.SSL > 0) {
        e.printStackTrace();
      }
      throw new UnsuccessfulOperationException(JSSESSLProviderHandle.class, "Error_handling_JSSE_Secure_connection._Reason_:_", e.getMessage(), e);
    }


    if (ctx == null) {
      throw new UnsuccessfulOperationException(JSSESSLProviderHandle.class, "Error_while_creating_SSLContext._Null_value_obtained_from_SecurityManager.");
    }

    SSLSocketFactory factory = ctx.getSocketFactory();
    if (tunheaddr == null && localaddr == null) {
      if (manager != null) {
        retsocket = factory.createSocket(host.getHostAddress(), port);
        try {
          manager.checkExecute(retsocket);
        } catch (JMSException e) {
          if (TRACE.SSL > 0) {
            e.printStackTrace();
          }
          retsocket.close();
          throw new IOException(FMQI18Nutil.getL10NMsg(JSSESSLProviderHandle.class, "Invalid_Server_connection"));
        }
      }
    } else {
      try {
        if (manager != null) {
          if (tunheaddr == null) {
            throw new JMSException(FMQI18Nutil.getL10NMsg(JSSESSLProviderHandle.class, "SSL_Socket_does_NOT_support_Server_side_firewalls"));
          }
          retsocket = factory.createSocket(host,port,tunheaddr,tunport);
        }

      } catch (Throwable e) {
        if (TRACE.SSL > 0) {
          e.printStackTrace();
        }
        throw new IOException(FMQI18Nutil.getL10NMsg(JSSESSLProviderHandle.class, "Invalid_Tunnel_Server_connection"));
      }
    }


    return retsocket;
  }

  /**
   * Not supported by this handle; does nothing.
   */
  public void handleJSSESSLConnection(java.lang.Object connObj, IFMQSecurityManager sm)
          throws IOException, PelvibexException {
  }


  /**
   * Not supported by this handle; does nothing.
   */
  public void handlePhaosSSLConnection(Object connObj, IFMQSecurityManager sm) throws IOException, PelvibexException {

  }

}
