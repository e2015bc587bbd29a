/*
 * SSL provider contract. One method opens a new SSL socket to a host, with an optional local
 * binding and proxy. The other two set up SSL on an existing socket object.
 */
package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public interface  ISSLProviderHandle {
   public Socket handleSSLConnection(InetAddress targetHost, int port, InetAddress localAddr, int localPort, InetAddress proxyHost, int proxyPort,IFMQSecurityManager  sm) throws IOException, PelvibexException;
   /**
    * The JSSE and Phaos forms correspond by name to the PROTOCOL_JSSE_SSL and PROTOCOL_PHAOS_SSL
    * transport values.
    */
   public void handleJSSESSLConnection(Object sock,IFMQSecurityManager  sm) throws IOException, PelvibexException;
   public void handlePhaosSSLConnection(Object sock,IFMQSecurityManager  sm) throws IOException, PelvibexException;

}
