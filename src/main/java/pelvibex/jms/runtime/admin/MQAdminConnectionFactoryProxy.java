/*
 * Creates administrative connections to the server over a KRPC link, and can first ask the server
 * whether its memory threshold has been reached. Each public call opens its own link through
 * createKrpcObject, which builds it from the factory metadata and the merged environment held
 * since construction. createConnection sends the factory name and credentials, reads back an
 * integer token and hands the link and token to an MQAdminConnectionProxy, which keeps the link
 * open. checkServerMemoryAvailibilty opens a link for one question and closes it before returning
 * or raising the memory error. I/O failures close the link and are rethrown as this library's
 * exception types.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ResourceOverflownException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.AdminConnectionFactoryMetaData;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.runtime.krpc.PelvibexKRPCProviderHome;
import pelvibex.jms.services.admin.IAdminConnection;
import pelvibex.jms.services.admin.IAdminConnectionFactory;
import pelvibex.jms.util.Util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;

class MQAdminConnectionFactoryProxy implements IAdminConnectionFactory, RtlErrorCodes {
  private AdminConnectionFactoryMetaData factoryMetaData;
  private Hashtable environment = null;

  public MQAdminConnectionFactoryProxy(AdminConnectionFactoryMetaData md, Hashtable env) {
    this.factoryMetaData = md;
    Util.copyProperties(md.getFactoryMetadataParams(), env); // Put the mdParams in the env.
    // Runs after the copy, so the metadata loads from a table that already holds its own
    // parameters as well as the caller's entries.
    md.loadEnvParams(env); // load anything from environment
    // The caller's table is kept by reference, not copied, so getICEnvironment returns this same
    // object and every later link is created from it.
    this.environment = env;
  }

  public IAdminConnection createConnection(String adminUserName, String adminPassword)
          throws ConnectionFailedException, PelvibexException {
    ClientReplyReader reply = null;
    ClientRequestWriter request = null;

    PelvibexKRPCObject krpcLink = null;
    // Overwritten by the reply; if the exchange fails, an exception leaves before any proxy is
    // built, so a zero token is never handed out.
    int connectionToken = 0;
    try {
      krpcLink = createKrpcObject();
      request = krpcLink.getRequestWriter();

      // Admin Connection Factory Name
      request.initializeRequest(8501);
      request.writeUTF(factoryMetaData.getName());

      // Admin UserName
      request.writeUTF(adminUserName);

      // Admin Password
      request.writeUTF(adminPassword);
      // Send and wait share one lock on the link, so no other thread synchronizing on it can send
      // in between and take this reply.
      synchronized (krpcLink) {
        request.sendRequest();
        reply = krpcLink.waitForReply();
      }
      // The reply carries one int, and the connection proxy writes it into its later requests to
      // name this connection.
      connectionToken = reply.readInt();
    } catch (IOException ioe) {
      // Closes the freshly opened link after a failed handshake; closeQuietly keeps a close
      // failure from hiding the original IOException, and a null link from a failed open is
      // skipped.
      closeQuietly(krpcLink);
      throw new ConnectionFailedException(MQAdminConnectionFactoryProxy.class, "KERNEL_IO_ERROR",
              "Unable_to_create_a_new_connection." + "IOException_occurred.", ioe);
    } finally {
      // Buffers are handed back only once a reply was received.
      if (reply != null) {
        request.recycle();
        reply.recycle();
      }
    }
    MQAdminConnectionProxy proxy = new MQAdminConnectionProxy(krpcLink, connectionToken);
    // From here on the link reports its failures to the new proxy.
    krpcLink.setKRPCExceptionListener(proxy);

    return proxy;
  }

  public void checkServerMemoryAvailibilty() throws ResourceOverflownException, ConnectionFailedException, ThreadInterruptedException,
          UnsuccessfulOperationException, PelvibexException {
    PelvibexKRPCObject krpcObject = null;
    try {
      krpcObject = createKrpcObject();
      int commVersion = krpcObject.getCommunicationVersion();

      if (commVersion < 4359) {
        // Servers speaking an older protocol do not support this check.
        krpcObject.close();
        return;
      }

      ClientRequestWriter request = krpcObject.getRequestWriter();
      request.initializeRequest(7501);

      ClientReplyReader reply;
      synchronized(krpcObject){request.sendRequest();reply = krpcObject.waitForReply();}
      boolean memoryExccedingThreshold = reply.readBoolean();
      // The link is closed before the answer is acted on, so the overflow exception leaves no open
      // link behind.
      krpcObject.close();
      if(memoryExccedingThreshold){
        throw new ResourceOverflownException("The server memory threshold has reached its maximum limit, Can't create more Connections with the server. Either increase the server available memory or threshold percentage, or wait for other resources to be cleaned up/closed");
      }
    } catch (InterruptedIOException e) {
      closeQuietly(krpcObject);
      if (TRACE.Connection > 1) e.printStackTrace();
      // Thread.interrupted() also clears the interrupt flag: an interrupted thread gets
      // ThreadInterruptedException, while interrupted I/O without an interrupt, such as a timeout,
      // becomes ConnectionFailedException.
      if (Thread.interrupted())
        throw new ThreadInterruptedException(MQAdminConnectionFactoryProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Thread_executing_checkServerMemoryAvailibility_method_of_ConnectionFactoryProxy" + "_interrupted,exception_occurred.", e);
      throw new ConnectionFailedException(MQAdminConnectionFactoryProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred" + "_while_executing_checkServerMemoryAvailibility_method_of_ConnectionFactoryProxy.", e);
    } catch (IOException ioe) {
      closeQuietly(krpcObject);
      throw new UnsuccessfulOperationException(MQAdminConnectionFactoryProxy.class, "ERR_CHECK_SERVER_MEMORY_AVAILIBILITY", "ERR_CHECK_SERVER_MEMORY_AVAILIBILITY",
              ioe);
    }
  }


  public JMSMetaData getMetaData() {
    return factoryMetaData;
  }


  // Environment properties this factory was configured with.
  Hashtable getICEnvironment() {
    return environment;
  }

  private PelvibexKRPCObject createKrpcObject() throws PelvibexException, IOException {
    return new PelvibexKRPCProviderHome().createPelvibexKRPCProvider(factoryMetaData, environment, false);
  }

  /**
   * Discards any close failure so the exception that triggered the cleanup is the one the caller
   * sees.
   */
  private static void closeQuietly(PelvibexKRPCObject link) {
    if (link == null) return;
    try {
      link.close();
    } catch (Exception ignored) {
      // the original failure is reported instead
    }
  }
}
