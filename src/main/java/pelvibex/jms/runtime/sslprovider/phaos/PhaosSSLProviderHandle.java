package pelvibex.jms.runtime.sslprovider.phaos;

import crysec.SSL.SSLParams;
import crysec.SSL.SSLSocket;
import crysec.SSL.SSLTunneledSocket;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.IFMQSecurityManager;
import pelvibex.jms.runtime.ISSLProviderHandle;
import pelvibex.jms.runtime.TRACE;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.jms.JMSException;

/**
 * @exclude
 *
 * Class PhaosSSLProviderHandle handles the Phaos SSL socket connection for phaos provider.
 *
 * @see pelvibex.jms.runtime.ISSLProviderHandle
 */

public class PhaosSSLProviderHandle implements ISSLProviderHandle {

  /**
   * @param host server host name/IP address
   * @param port server port number
   * @param tunheaddr tunnel server host name/IP address
   * @param tunport tunnel server port
   * @param manager an object of the <code>IFMQSecurityManager</code> to handle authenticated connection
   * @return returns the socket object associated with the SSL connection
   * @throws IOException if any I/O error occurs
   * @throws PelvibexException if there is any problem in connection establishment
   */
  public Socket handleSSLConnection(InetAddress host, int port, InetAddress tunheaddr, int tunport, InetAddress localaddr, int localport, IFMQSecurityManager manager) throws UnsuccessfulOperationException, IOException, PelvibexException{
    Socket retsocket = null;
    Object reply = null;
    SSLParams ctx = null;
    try {
      ctx = (SSLParams) manager.getSecurityContext();
    } catch (Exception e) {
      if (TRACE.SSL > 0) {
        e.printStackTrace();
      }
      throw new UnsuccessfulOperationException(PhaosSSLProviderHandle.class, "Error_handling_Phaos_Secure_connection._Reason_:_", e.getMessage(), e);
    }


    if (TRACE.SSL > 0 && ctx != null) {
      ctx.setDebug(true);
    }

    if (ctx == null) {
      throw new UnsuccessfulOperationException(PhaosSSLProviderHandle.class, "Error_while_creating_SSLParams._Null_value_obtained_from_SecurityManager.");
    }

    if (tunheaddr == null && localaddr == null) {
      if (manager != null) {
        retsocket = new SSLSocket(host.getHostAddress(), port, ctx);
        try {
          manager.checkExecute(retsocket);
        } catch (JMSException e) {
          if (TRACE.SSL > 0) {
            e.printStackTrace();
          }
          try { retsocket.close(); } catch (IOException ignored) { }
          throw new IOException(FMQI18Nutil.getL10NMsg(PhaosSSLProviderHandle.class, "Invalid_Server_connection"));
        }
      }
    } else {
      try {
        if (manager != null) {
          if (tunheaddr == null) {
            throw new JMSException(FMQI18Nutil.getL10NMsg(PhaosSSLProviderHandle.class, "SSL_Socket_does_NOT_support_Server_side_firewalls"));
          } else {
            retsocket = new SSLTunneledSocket(host.getHostAddress(), port, tunheaddr.getHostAddress(), tunport, ctx);
          }
        }

      } catch (Throwable e) {
        if (TRACE.SSL > 0) {
          e.printStackTrace();
        }
        throw new IOException(FMQI18Nutil.getL10NMsg(PhaosSSLProviderHandle.class, "Invalid_Tunnel_Server_connection"));
      }
    }


    return retsocket;
  }

  /**
   *  Not supported by this handle; does nothing.
   * */
  public void handleJSSESSLConnection(java.lang.Object connObj, IFMQSecurityManager mgr) throws IOException, PelvibexException{
  }
  /**
   *  Not supported by this handle; does nothing.
   */
  public void handlePhaosSSLConnection(java.lang.Object connObj, IFMQSecurityManager mgr) throws IOException, PelvibexException{

  }

}
