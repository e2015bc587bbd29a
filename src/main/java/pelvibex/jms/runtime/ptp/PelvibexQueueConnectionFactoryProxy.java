/*
 * Creates queue connections to a messaging server over a KRPC request/reply channel, configured by
 * a factory metadata object and an environment table. The public create methods open a probe
 * channel and ask the server for a least-loaded server URL. If one is given they reconnect there,
 * trying up to five rounds, and then pass the channel to an init method. That method sends the
 * connect request and wraps the reply in a PelvibexQueueConnectionProxy, which is registered as
 * the channel's exception listener. The metadata object is shared state: the lookup may rewrite
 * its connect URL and merge backup URLs into it, and later calls start from whatever URL it then
 * holds. Every request is sent and its reply awaited while synchronized on the channel, and the
 * fields written depend on the writer's protocol version.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.ResourceOverflownException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.runtime.PelvibexConnectionProxy;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.runtime.krpc.PelvibexKRPCProviderHome;
import pelvibex.jms.services.ptp.IQueueConnection;
import pelvibex.jms.services.ptp.IQueueConnectionFactory;
import pelvibex.jms.util.Util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class confirms to IQueueConnectionFactory, provides implementation methods
 * to create an pelvibex Queue connection. This implementation class actually proxies to
 * the real Pelvibex Queue Connection object at run time.
  */

public class PelvibexQueueConnectionFactoryProxy implements Serializable, IQueueConnectionFactory, RtlErrorCodes {
    /******************   globals  ***************************************
     * metaData : Meta data object.
     *******************************************************************/
    protected ConnectionFactoryMetaData metaData;
    /**
     * Lookup preferred server property
     */
    private boolean lookupPreferredServer=false;
    /**
     * Dispatch all connections to least loaded server?
     */
    private boolean autoDispatchConnections=false;
    /**
     * initial context environment
     */
    private Hashtable environment=null;
    /*********************************************************************
     * constructor.
     * @param topicFactoryMetaData : Pelvibex meta data required for the
     * implementation of the factory methods given by this class
     ********************************************************************/
    public PelvibexQueueConnectionFactoryProxy(QueueConnectionFactoryMetaData topicFactoryMetaData, Hashtable env) {
        /* ----------------------------------------------------------------------------
        // init the meta data
        //----------------------------------------------------------------------------*/ 
        String val=(String)env.get("LAZY_RS_CREATION");
        // LAZY_RS_CREATION overrides the metadata flag only when its value is "true" or "false" in
        // any letter case; a missing key or any other value keeps the metadata's own setting. env
        // must not be null, since get is called on it directly.
        if(val!=null)
        {

            if(val.equalsIgnoreCase("true"))
            topicFactoryMetaData.setLazyRSCreation(true);
       else if(val.equalsIgnoreCase("false"))
           topicFactoryMetaData.setLazyRSCreation(false);
        }
        // Only the reference is stored, so the environment-driven changes made to the same object
        // on the next lines are also seen through this.metaData.
        this.metaData = topicFactoryMetaData;
        Util.copyProperties(topicFactoryMetaData.getFactoryMetadataParams(), env);
        topicFactoryMetaData.loadEnvParams(env);
        // new Boolean(String) yields true only for "true" ignoring case, with no trimming, so a
        // missing key (null), " true" or "yes" all give false.
        lookupPreferredServer=(new Boolean((String)env.get("LookupPreferredServer"))).booleanValue();
        String dispatch=(String)env.get("AutoDispatchConnections");
        // Auto dispatch defaults to on: only a value that trims to "false" in any case turns it
        // off. For example " FALSE " gives false, while a missing key, "true" or "off" give true;
        // this overrides the field's false initializer.
        autoDispatchConnections = (dispatch != null && dispatch.trim().equalsIgnoreCase("false")) ? false : true;
        // The same table is handed to every KRPC provider this factory creates and is returned as
        // is by getInitialContextEnvironment.
        this.environment=env;
    }
    /*********************************************************************
     * this method returns the Pelvibex meta data that was used to intialize
     * this ConnectionFactory.
     * @return QueueConnectionFactoryMetaData
     ********************************************************************/
    public  QueueConnectionFactoryMetaData getMetaData() {
        // The cast holds for metadata installed by the constructor or setMetaData, which both take
        // a QueueConnectionFactoryMetaData; the create methods only store back the reference they
        // read from this field.
        return (QueueConnectionFactoryMetaData) metaData;
    }

 public String getConnectionClientID()
 {
     // Delegates straight to the current metadata, so it reflects whatever setMetaData last
     // installed.
     return metaData.getConnectionClientID();
 }
        /*********************************************************************
     * This method is used to set the pelvibex meta data obtained from Admin
     * corresponding to this ConnectionFactory. It is actually used by Admin
     * to set the meta data corresponding to this factory created using admin
     * This ConnectionFactory then uses this meta data to spawn queue
     * connections to the placed server.
     * @param topicFactoryMetaData : Pelvibex meta data required for the
     * implementation of the factory methods given by this class
     ********************************************************************/
    public void setMetaData(QueueConnectionFactoryMetaData topicFactoryMetaData) {
        // Later create calls, lookups and the memory check all read this field, so a replacement
        // affects every connection made after it.
        this.metaData = topicFactoryMetaData;
    }
    /*********************************************************************
     * This method is used to create an Queue connection on the serve to
     * which conenctions are being directed.
     * @return QueueConnection
     ********************************************************************/
    public IQueueConnection createConnection(String userName, String password) throws ConnectionFailedException, ThreadInterruptedException, UnsuccessfulOperationException, PelvibexException {
        /* ----------------------------------------------------------------
        // externalize the domain and UI to create a valid connection
        //----------------------------------------------------------------*/ 
        PelvibexKRPCObject sock = null;
        // Up to five rounds. A round is only repeated when reconnecting to a redirected URL fails.
        // A failure in the fifth round (i == 4) is rethrown through restoreAndRethrow.
        int retries = 5;
        // The metadata reference and its starting URL are saved so that each round begins from the
        // same object and URL, rather than from a URL an earlier round rewrote.
        ConnectionFactoryMetaData    l_metaData = metaData;
        String l_connectURL = metaData.getConnectURL();
        try {
            /* ------------------------------------------------------------
            // try to createConnection, the method below may externaliza domain and
            // change connection url.
            //------------------------------------------------------------*/ 
            for (int i = 0; i < retries; i++) {
                // Restores the saved reference and the starting URL. Without this, a round that
                // follows a failed redirect would open its probe on the redirected URL that just
                // failed.
                metaData = l_metaData;
                // A null starting URL is not written back, so the metadata then keeps whatever URL
                // it holds.
                if (l_connectURL != null)
                    metaData.setConnectURL(l_connectURL);
                // A failure to open the probe channel is not retried. An IOException becomes a
                // ConnectionFailedException below, and a PelvibexException propagates unchanged.
                sock = createKRPC(metaData);;
                // A null URL means no redirect: the lookup swallows its own PelvibexException and
                // returns null, so the KRPC object just opened on the configured URL is used as
                // is.
                String url = lookupLeastLoaded(sock);
                if (url != null) {
                    /* --------------------------------------------------------
                    // check for new url and retry once again.
                    //--------------------------------------------------------*/ 
                    metaData.setConnectURL(url);
                    // The probe channel is closed before the redirected channel is opened, so at
                    // most one channel from this round remains open.
                    if (sock != null)
                        sock.close();
                    try {
                        // On success the redirected URL stays in the metadata, so the next create
                        // call on this factory reads it as its starting URL.
                        sock = createKRPC(metaData);
                        break;
                    } catch (Exception e) {
                        if (TRACE.Connection > 1)
                            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnectionFactoryProxy.class, "Least_loaded_server",
                                    metaData.getConnectURL()));
                        // On an earlier round the loop goes on: it reopens the probe on the
                        // starting URL and asks again for a least-loaded server.
                        if (i == retries - 1)
                            restoreAndRethrow(l_connectURL, e);
                    }
                } else
                    break;
            }
            // The loop ends only by break or by an exception, so sock here is the channel opened
            // last, either on the starting URL or on the redirected one.
            return initConnection(sock, userName, password, metaData);
        }catch (IOException ex) {
            // Any IOException from opening a channel, including one rethrown by restoreAndRethrow,
            // is wrapped into a ConnectionFailedException with the original as cause.
            if (TRACE.Connection > 1)
                ex.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueConnectionFactoryProxy.class, "KERNEL_IO_ERROR",
                    "IOException_occurred_while_executing_createConnection_method_of_ConnectionFactoryProxy", ex);
        }
    }

        /*********************************************************************
     * This method is used to create an Queue connection on the serve to
     * which conenctions are being directed.
     * @return QueueConnection
     ********************************************************************/
    public IQueueConnection createRevalidatedConnection(String userID, String password, int option,String token) throws ConnectionFailedException, ThreadInterruptedException, UnsuccessfulOperationException, PelvibexException {
        /* ----------------------------------------------------------------
        // externalize the domain and UI to create a valid conn.
        //----------------------------------------------------------------*/ 
        PelvibexKRPCObject sock = null;
        // Same five-round redirect loop as createConnection, with the same URL restore at the
        // start of each round; only the final connect request differs.
        int retry = 5;
        ConnectionFactoryMetaData    l_metaData = metaData;
        String l_connectURL = metaData.getConnectURL();
        try {
              for (int i = 0; i < retry; i++) {
             metaData = l_metaData;
             if (l_connectURL != null)
                 metaData.setConnectURL(l_connectURL);
            // As in createConnection, a failure opening the probe here propagates without a retry.
            sock = createKRPC(metaData);
            
            String url = lookupLeastLoaded(sock);
            
            if (url != null) {
                /* --------------------------------------------------------
                // check for new url and retry once again.
                //--------------------------------------------------------*/ 
                metaData.setConnectURL(url);
                if (sock != null)
                    sock.close();
                try {
                    sock = createKRPC(metaData);
                    break;
                } catch (Exception e) {
                    if (TRACE.Connection > 1)
                        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnectionFactoryProxy.class, "Least_loaded_server",
                                metaData.getConnectURL()));
                    if (i == retry - 1)
                        restoreAndRethrow(l_connectURL, e);
                }
            } else
                break;
              }
            // option is written as the session ID field of the revalidation request, followed by
            // the token.
            return initRevalidatedConnection(sock, userID, password, metaData, option,token);

        } catch (IOException ex) {
            if (TRACE.Connection > 1)
                ex.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueConnectionFactoryProxy.class, "KERNEL_IO_ERROR",
                    "IOException_occurred_while_executing_createRevalidatedConnection_method_of_ConnectionFactoryProxy", ex);
        }
    }
 /*********************************************************************
  * This method is used to create an Queue connection on the serve to
  * which connections are being directed.
  * @return QueueConnection
  ********************************************************************/
 public IQueueConnection createRevalidatedConnection(String userID, String password, int option,String token,String compType) throws ConnectionFailedException, ThreadInterruptedException, UnsuccessfulOperationException, PelvibexException {
     /* ----------------------------------------------------------------
     // externalize the domain and UI to create a valid connection
     //----------------------------------------------------------------*/
     PelvibexKRPCObject sock = null;
     // Same redirect loop again; compType is carried through to the revalidation request.
     int retry = 5;
     ConnectionFactoryMetaData    l_metaData = metaData;
     String l_connectURL = metaData.getConnectURL();
     try {
         for (int i = 0; i < retry; i++) {
             metaData = l_metaData;
             if (l_connectURL != null)
                 metaData.setConnectURL(l_connectURL);
        sock = createKRPC(metaData);

        String url = lookupLeastLoaded(sock);

        if (url != null) {
            /* --------------------------------------------------------
            // check for new url and retry once again.
            //--------------------------------------------------------*/
            metaData.setConnectURL(url);
            if (sock != null)
                sock.close();
            try {
                sock = createKRPC(metaData);
                break;
            } catch (Exception e) {
                if (TRACE.Connection > 1)
                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueConnectionFactoryProxy.class, "Least_loaded_server",
                            metaData.getConnectURL()));
                if (i == retry - 1)
                    restoreAndRethrow(l_connectURL, e);
            }
        } else
            break;
         }
        // For writer versions above 4384 the request carries a true flag followed by compType
        // instead of a bare false flag.
        return initRevalidatedConnection(sock, userID, password, metaData, option,token,compType);

     } catch (IOException ex) {
         if (TRACE.Connection > 1)
             ex.printStackTrace();
         throw new ConnectionFailedException(PelvibexQueueConnectionFactoryProxy.class, "KERNEL_IO_ERROR",
                 "IOException_occurred_while_executing_createRevalidatedConnection_method_of_ConnectionFactoryProxy", ex);
     }
 }

    /**
     * Opens a channel straight to the metadata's current URL, with no least-loaded lookup and no
     * retries, then runs the same connect exchange that initConnection runs on a channel it is
     * given.
     */
    public IQueueConnection _createConnection(String userName, String password) throws ConnectionFailedException, ThreadInterruptedException, UnsuccessfulOperationException, PelvibexException {
        PelvibexKRPCObject sock = null;
        ClientRequestWriter wrtr = null;
        ClientReplyReader rdr = null;
        int ackMode = 0;
        long connectionID = 0;
        String providerName = null;

        try {
            // If opening fails, sock stays null and closeQuietly in the handlers below does
            // nothing.
            sock = createKRPC(metaData);
            wrtr = sock.getRequestWriter();
            // The request code is the same one initConnection uses. Above writer version 3566 the
            // whole metadata is streamed in version-specific form; at 3566 or below only its name
            // is written.
            wrtr.initializeRequest(5001);
            // This is for maintaining the backward compatibility for the clients prior to 3566
            if (wrtr.getVersion() > 3566)
                metaData.toStream(wrtr, wrtr.getVersion());
            else
                wrtr.writeUTF(metaData.getName());
            wrtr.writeUTF(userName);
            wrtr.writeUTF(password);
            // Above version 4384 a boolean is written. This overload writes false with nothing
            // after it, while the compType overload writes true followed by the compType string.
            if(wrtr.getVersion() >4384)
            {
            wrtr.writeBoolean(false);
            }
            // Above version 4359 three identifiers are sent from JVM system properties. initialize
            // fills in a default for each one that is unset, so each has a value here.
            if (wrtr.getVersion() > 4359) {
                Properties props = initialize();
                wrtr.writeUTF(props.getProperty("PELVIBEX_SESSIONID"));
                wrtr.writeUTF(props.getProperty("PELVIBEX_PRODUCERID"));
                wrtr.writeUTF(props.getProperty("PELVIBEX_CONSUMERID"));
            }


            // Send and wait run under the channel's monitor, so a thread that also synchronizes on
            // this channel cannot slip its own request or reply between this pair.
            synchronized (sock) {
                wrtr.sendRequest();
                rdr = sock.waitForReply();
            }
            // Reply fields are read in a fixed order: an int acknowledge mode, a long connection
            // ID, and then a provider name only when the reply version is above 2253. Otherwise
            // providerName stays null.
            ackMode = rdr.readInt();
            connectionID = rdr.readLong();
            if (rdr.getVersion() > 2253)
                providerName = rdr.readUTF();
        } catch (InterruptedIOException ex) {
            // This handler must come before the general Exception handler because
            // InterruptedIOException is an IOException subclass. The channel is closed here so
            // that no half-set-up connection is left open.
            if (TRACE.Connection > 1)
            ex.printStackTrace();
        closeQuietly(sock);
        // Thread.interrupted() both tests and clears the flag. An interrupted caller gets
        // ThreadInterruptedException with the flag reset, while an InterruptedIOException without
        // an interrupt, such as a timeout, becomes ConnectionFailedException.
        if (Thread.interrupted()) {
            throw new ThreadInterruptedException(PelvibexQueueConnectionFactoryProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                    "InterruptedException_occurred_thread_executing__createConnection_method_of_ConnectionFactoryProxy_", ex);
        } else
            throw new ConnectionFailedException(PelvibexQueueConnectionFactoryProxy.class, "KERNEL_IO_ERROR",
                    "InterruptedIOException_occurred_thread_executing__createConnection_method_of_ConnectionFactoryProxy_",
                    ex);
          }catch (Exception ex) {
        // Any other Exception is wrapped as UnsuccessfulOperationException with the original as
        // cause, after the channel is closed.
        if (TRACE.Connection > 1)
            ex.printStackTrace();
        closeQuietly(sock);
        throw new UnsuccessfulOperationException(PelvibexQueueConnectionFactoryProxy.class, "CONNECTION_CREATION_FAILURE_ERROR",
                "JMSException_occurred_thread_executing__createConnection_method_of_ConnectionFactoryProxy_", ex);
          }catch (Throwable th) {
              // Non-Exception throwables are traced from level 1 up, a lower threshold than above,
              // and the wrapped exception keeps no cause.
              if (TRACE.Connection > 0)
                  th.printStackTrace();
              closeQuietly(sock);
              throw new UnsuccessfulOperationException(PelvibexQueueConnectionFactoryProxy.class,
                      "CONNECTION_CREATION_FAILURE_ERROR",
                      "Throwable_occurred_thread_executing__createConnection_method_of_ConnectionFactoryProxy_");
          }finally {
        // Writer and reader are recycled only once a reply was received; if the exchange failed
        // before that, nothing is recycled here.
        if (rdr != null) {
            wrtr.recycle();
            rdr.recycle();
        }
          }
        // Reached only on success, since every handler throws. The proxy is registered as the
        // channel's exception listener once it exists, so channel failures after this point go to
        // it.
        PelvibexQueueConnectionProxy connection = new PelvibexQueueConnectionProxy(this, sock, ackMode, connectionID,
                metaData, providerName);
      sock.setKRPCExceptionListener(connection);
        return connection;
    }


 /**
  * Same as the two-argument overload, except that for writer versions above 4384 it writes a true
  * flag followed by compType.
  */
 public IQueueConnection _createConnection(String userName, String password,String compType) throws ConnectionFailedException, ThreadInterruptedException, UnsuccessfulOperationException, PelvibexException {
     PelvibexKRPCObject sock = null;
     ClientRequestWriter wrtr = null;
     ClientReplyReader rdr = null;
     int ackMode = 0;
     long connectionID = 0;
     String providerName = null;

     try {
         sock = createKRPC(metaData);
         wrtr = sock.getRequestWriter();
         wrtr.initializeRequest(5001);
         // This is for maintaining the backward compatibility for the clients prior to 3566
         if (wrtr.getVersion() > 3566)
             metaData.toStream(wrtr, wrtr.getVersion());
         else
             wrtr.writeUTF(metaData.getName());
         wrtr.writeUTF(userName);
         wrtr.writeUTF(password);
          if(wrtr.getVersion() >4384)
         {
         wrtr.writeBoolean(true);
          // compType is written right after the flag and before the version-gated identifiers,
          // keeping the same field order as the revalidation compType request.
          wrtr.writeUTF(compType);
         }
         if (wrtr.getVersion() > 4359) {
             Properties props = initialize();
             wrtr.writeUTF(props.getProperty("PELVIBEX_SESSIONID"));
             wrtr.writeUTF(props.getProperty("PELVIBEX_PRODUCERID"));
             wrtr.writeUTF(props.getProperty("PELVIBEX_CONSUMERID"));
         }


         // The monitor is held for the same reason as in the two-argument overload.
         synchronized (sock) {
             wrtr.sendRequest();
             rdr = sock.waitForReply();
         }
         ackMode = rdr.readInt();
         connectionID = rdr.readLong();
         if (rdr.getVersion() > 2253)
             providerName = rdr.readUTF();
     } catch (InterruptedIOException ex) {
           if (TRACE.Connection > 1)
             ex.printStackTrace();
         closeQuietly(sock);
         if (Thread.interrupted()) {
             throw new ThreadInterruptedException(PelvibexQueueConnectionFactoryProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                     "InterruptedException_occurred_thread_executing__createConnection_method_of_ConnectionFactoryProxy_", ex);
         } else
             throw new ConnectionFailedException(PelvibexQueueConnectionFactoryProxy.class, "KERNEL_IO_ERROR",
                     "InterruptedIOException_occurred_thread_executing__createConnection_method_of_ConnectionFactoryProxy_",
                     ex);
     }catch (Exception ex) {
         if (TRACE.Connection > 1)
             ex.printStackTrace();
         closeQuietly(sock);
         throw new UnsuccessfulOperationException(PelvibexQueueConnectionFactoryProxy.class, "CONNECTION_CREATION_FAILURE_ERROR",
                 "JMSException_occurred_thread_executing__createConnection_method_of_ConnectionFactoryProxy_", ex);
     }catch (Throwable th) {
         if (TRACE.Connection > 0)
             th.printStackTrace();
         closeQuietly(sock);
         throw new UnsuccessfulOperationException(PelvibexQueueConnectionFactoryProxy.class,
                 "CONNECTION_CREATION_FAILURE_ERROR",
                 "Throwable_occurred_thread_executing__createConnection_method_of_ConnectionFactoryProxy_");
     }finally {
         if (rdr != null) {
             wrtr.recycle();
             rdr.recycle();
         }
     }
    // The connection proxy has no record of compType; it only affects the request sent above.
    PelvibexQueueConnectionProxy connection = new PelvibexQueueConnectionProxy(this, sock, ackMode, connectionID,
            metaData, providerName);
    sock.setKRPCExceptionListener(connection);
     return connection;
 }


    /**
     * Opens a separate short-lived channel only to ask whether the server's memory threshold is
     * reached. The channel is closed before a normal return and before ResourceOverflownException
     * is thrown.
     */
    public void checkServerMemoryAvailibilty() throws ResourceOverflownException, ConnectionFailedException, ThreadInterruptedException, UnsuccessfulOperationException, PelvibexException {
        PelvibexKRPCObject sock = null;
        try {
            sock = createKRPC(metaData);
            // Servers whose communication version is below 4359 are not asked, and the check
            // passes without sending a request.
            if(sock.getCommunicationVersion()<4359){
                sock.close();
                return;
            }
            ClientRequestWriter wrtr = sock.getRequestWriter();
            // The request has no body; the reply is a single boolean.
            wrtr.initializeRequest(7501);
            ClientReplyReader rdr;
            synchronized (sock) {
                wrtr.sendRequest();
                rdr = sock.waitForReply();
            }

            // The channel is closed before the flag is acted on, so raising the exception below
            // does not leave it open.
            boolean thresholdReached = rdr.readBoolean();
            sock.close();

            if (thresholdReached)
                throw new ResourceOverflownException("The server memory threshold has reached its maximum limit, Can't create more Connections with the server. Either increase the server available memory or threshold percentage, or wait for other resources to be cleaned up/closed");
        } catch (InterruptedIOException ex) {
            // Same interrupt handling as the connect path: an interrupted caller gets
            // ThreadInterruptedException, anything else becomes ConnectionFailedException.
            if (TRACE.Connection > 1)
                ex.printStackTrace();
            closeQuietly(sock);
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(PelvibexQueueConnectionFactoryProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "Thread_executing_checkServerMemoryAvailibility_method_of_ConnectionFactoryProxy_interrupted,exception_occurred.", ex);
            } else
                throw new ConnectionFailedException(PelvibexQueueConnectionFactoryProxy.class, "KERNEL_IO_ERROR",
                        "InterruptedIOException_occurred_while_executing_checkServerMemoryAvailibility_method_of_ConnectionFactoryProxy.",
                        ex);

        } catch (IOException ex) {
            // Other IOExceptions close the channel and are reported under
            // ERR_CHECK_SERVER_MEMORY_AVAILIBILITY with the original as cause.
            closeQuietly(sock);
            throw new UnsuccessfulOperationException(PelvibexQueueConnectionFactoryProxy.class, "ERR_CHECK_SERVER_MEMORY_AVAILIBILITY", "ERR_CHECK_SERVER_MEMORY_AVAILIBILITY", ex);
        }
    }
        /*********************************************************************
     * Not supported by this factory.
     * @throws UnsupportedOperationException always
     ********************************************************************/
    public  IQueueConnection createConnection(String userName,String password,ConnectionFactoryMetaData topicFactoryMetaData,int sessionID) {
        throw new UnsupportedOperationException();
    }
        /*********************************************************************
     * Not supported by this factory.
     * @throws UnsupportedOperationException always
     ********************************************************************/
    public  IQueueConnection createConnection(String userName,String password,ConnectionFactoryMetaData topicFactoryMetaData,int sessionID,String token) {
        throw new UnsupportedOperationException();
    }
   /*********************************************************************
     * This method is used to create the PelvibexKRPCObject implemented by the
     * meta data object : metaData.
     * This constructor method creates an instance of a socket associated
     * with the meta data ConnectURL in the meta data and returns the same.
     * @see pelvibex.jms.runtime.krpc.PelvibexKRPCObject
      * @return PelvibexKRPCObject : the krpc object associated with the factory
      * meta data and of type PelvibexKRPCObject
     ********************************************************************/
    protected PelvibexKRPCObject createKRPC(ConnectionFactoryMetaData metaData)throws PelvibexException,IOException
    {
         // A new provider home is made for each call. False is passed where the other overload
         // passes the connection's single-socket setting.
         PelvibexKRPCProviderHome home = new PelvibexKRPCProviderHome();
        return home.createPelvibexKRPCProvider(metaData,environment,false);
    }

    /**
     * Opens a channel for an existing connection: the connection supplies the single-socket
     * setting and is registered as exception listener before the channel is returned.
     */
    protected PelvibexKRPCObject createKRPC(PelvibexConnectionProxy conn,ConnectionFactoryMetaData metaData)throws PelvibexException,IOException
    {
         PelvibexKRPCProviderHome home = new PelvibexKRPCProviderHome();
         boolean singleSocketForSendReceive=conn.useSingleSocketForSendReceive();
        PelvibexKRPCObject provider= home.createPelvibexKRPCProvider(metaData,environment,singleSocketForSendReceive);
        provider.setKRPCExceptionListener(conn);
        return provider;
    }

      /*********************************************************************
     * This method is used to obatin the server posted onto the specified
     * url.
     * @param sock KRPCObject to HTTPServer
     * @return  url to which the least loaded server is binded to.
     * if null : create connection to original URL.
     ********************************************************************/
    protected String lookupLeastLoaded(PelvibexKRPCObject sock)throws PelvibexException
    {
        // Returns null both when the server sends a blank URL and when the lookup fails with a
        // PelvibexException. Exceptions of any other type still propagate to the caller.
        String url=null;
        try{
        url=_lookupLeastLoaded(sock);
        }catch(PelvibexException ex)
        {
           // Swallowed lookup failures are traced only above level 4, so they are silent at the
           // usual trace settings.
           if( TRACE.Connection > 4)
              ex.printStackTrace();
        }
        return url;
    }
        /**
         * Sends the preferred-server and auto-dispatch flags read in the constructor and reads
         * back a candidate URL. For writer versions above 4383 it also merges the server's backup
         * URL list into the metadata.
         */
        protected String _lookupLeastLoaded(PelvibexKRPCObject sock) throws InvalidArgumentException, ConnectionFailedException, ThreadInterruptedException, UnsuccessfulOperationException, PelvibexException {
      ClientRequestWriter wrtr = null;
      ClientReplyReader rdr = null;
      try {
          wrtr = sock.getRequestWriter();
          wrtr.initializeRequest(5004);
          wrtr.writeBoolean(lookupPreferredServer);
          wrtr.writeBoolean(autoDispatchConnections);

         synchronized (sock) {
             wrtr.sendRequest();
             rdr = sock.waitForReply();
         }
         // A blank or whitespace-only candidate returns null before any backup list is read.
         String can_url=rdr.readUTF();
          if(can_url.trim().length()==0)
          return null;
          try
          {
              // The backup list is read only for writer versions above 4383; for older peers the
              // candidate is returned and the metadata is left untouched.
              if (wrtr.getVersion() > 4383) {
                  String configuredBackupURls=rdr.readUTF().trim();
                  String currentBackupURLS=configuredBackupURls;
                  // An empty server list leaves the client's configured backups unchanged.
                  if(currentBackupURLS.length()==0)
                  return can_url;
                  String backupURL=metaData.getBackupURLStrings();
                  // With no client backups configured, the server's list is adopted as is.
                  if(backupURL==null || backupURL.length()==0)
                  {
                      metaData.setBackupConnectURLs(currentBackupURLS);
                      return can_url;
                  }
                  if(backupURL.indexOf("localhost")!=-1 || backupURL.indexOf("127.0.0.1")!=-1)
                  {
                      configuredBackupURls=toHttpURLs(backupURL);

                  }
                  else
                  configuredBackupURls=backupURL;
                  // Collects, in server order, each server entry that is missing from the
                  // configured list, joined by ";".
                  String unionBackupURLs="";
                  StringTokenizer tokens=new StringTokenizer(currentBackupURLS,";");
                  while(tokens.hasMoreTokens()){
                      String test=tokens.nextToken();
                    // An entry counts as present only when it matches a configured entry whole.
                    if((";"+configuredBackupURls+";").indexOf(";"+test+";")==-1)
                    {
                        if(unionBackupURLs.length()==0)
                        unionBackupURLs=test;
                        else
                        unionBackupURLs+=";"+test;
                    }
                  }
                  if(unionBackupURLs.length()!=0)
                  currentBackupURLS=configuredBackupURls+";"+unionBackupURLs;
                  metaData.setBackupConnectURLs(currentBackupURLS);


              }
              return can_url;
          }catch(MalformedURLException mex)
          {
              // Both inner handlers throw from inside the outer try, so their exceptions then pass
              // through the outer handlers below and may be wrapped again.
              throw new InvalidArgumentException(PelvibexQueueConnectionFactoryProxy.class, "Invalid URLs are specified in the backupURL");
          }catch(Exception ex)
          {
              throw new UnsuccessfulOperationException(PelvibexQueueConnectionFactoryProxy.class, "Failed to set backup URLs from LEAST_LOADED_SERVER");
          }
         }catch (InterruptedIOException ex) {

          if (TRACE.Connection > 1)
          ex.printStackTrace();
        // No channel is closed here, unlike the connect path; the caller owns the probe channel
        // and decides whether to close it.
        if (Thread.interrupted()) {
            throw new ThreadInterruptedException(PelvibexQueueConnectionFactoryProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                    "InterruptedException_occurred_thread_executing__lookupLeastLoaded_method_of_ConnectionFactoryProxy_", ex);
        } else
            throw new ConnectionFailedException(PelvibexQueueConnectionFactoryProxy.class, "KERNEL_IO_ERROR",
                    "InterruptedIOInterruptedIOException_occurred_thread_executing__lookupLeastLoaded_method_of_ConnectionFactoryProxy_",
                    ex);
           }catch (Exception ex) {

          if (TRACE.Connection > 1)
              ex.printStackTrace();
            // check if the exception is thrown as part of least load server runtime exception
        if (ex instanceof PelvibexException) {
            // A PelvibexException whose code matches one of the three listed codes, ignoring case,
            // is re-raised as LEAST_LOADED_SERVER_CALCULATION_ERROR. Any other PelvibexException
            // is rethrown unchanged, and any other exception becomes
            // CONNECTION_CREATION_FAILURE_ERROR.
            String errorCode = ((PelvibexException)ex).getErrorCode();
            if ("ERROR_CONNECTING_PREFERRED_SERVER".equalsIgnoreCase(errorCode) ||
                    "ERROR_RETREIVING_LEAST_LOADED_SERVER".equalsIgnoreCase(errorCode) ||
                    "NO_SERVER_AVAILABLE_TO_CONNECT".equalsIgnoreCase(errorCode)) {
                throw new UnsuccessfulOperationException(PelvibexQueueConnectionFactoryProxy.class, "LEAST_LOADED_SERVER_CALCULATION_ERROR",
                        "JMSException_occurred_thread_executing__lookupLeastLoaded_method_of_ConnectionFactoryProxy_", ex);
            } else {
                throw (PelvibexException) ex;
            }
        } else
            throw new UnsuccessfulOperationException(PelvibexQueueConnectionFactoryProxy.class, "CONNECTION_CREATION_FAILURE_ERROR",
                    "Exception_occured_while_creating_connection", ex);
          }catch (Throwable th) {

          // Non-Exception throwables become LEAST_LOADED_SERVER_CALCULATION_ERROR without a cause.
          if (TRACE.Connection > 0)
              th.printStackTrace();
            throw new UnsuccessfulOperationException(PelvibexQueueConnectionFactoryProxy.class,
                    "LEAST_LOADED_SERVER_CALCULATION_ERROR",
                    "Throwable_occurred_thread_executing__lookupLeastLoaded_method_of_ConnectionFactoryProxy_");
          }finally {
          // As on the connect path, recycling happens only once a reply arrived.
          if (rdr != null) {
              wrtr.recycle();
              rdr.recycle();
          }
      }
  }
    /**
     * Package-level access to the exact table the constructor stored; changes made through it
     * reach later channel creation.
     */
    Hashtable getInitialContextEnvironment() {return environment;}
     /**
      * Revalidation variant of initConnection. Its request carries the session ID and token after
      * the credentials, and the three identifier properties are sent only above version 4383
      * rather than 4359.
      */
     private IQueueConnection initRevalidatedConnection(PelvibexKRPCObject sock,String userName,String password,ConnectionFactoryMetaData  metaData,int sesionID,String token)throws ConnectionFailedException, ThreadInterruptedException, UnsuccessfulOperationException, PelvibexException
     {
         ClientRequestWriter wrtr=null;
         ClientReplyReader rdr=null;
         int ackMode=0;
         long connectionID=0;
         String providerName=null;
         try
         {

          wrtr=sock.getRequestWriter();
          wrtr.initializeRequest(5003);
          // This is for maintaining the backward compatibility for the clients prior to 3566
          if(wrtr.getVersion()>3566)
             metaData.toStream(wrtr, wrtr.getVersion());
          else
             wrtr.writeUTF((metaData.getName()));
          wrtr.writeUTF(userName);
          wrtr.writeUTF(password);
          // Session ID and token are written after the password and before the version-gated
          // fields.
          wrtr.writeInt(sesionID);
          wrtr.writeUTF(token);
          // Above version 4384 a false flag is written with no compType after it.
          if(wrtr.getVersion() >4384)
     {
         wrtr.writeBoolean(false);
     }

             if (wrtr.getVersion() > 4383) {
              Properties props = initialize();
              wrtr.writeUTF(props.getProperty("PELVIBEX_SESSIONID"));
              wrtr.writeUTF(props.getProperty("PELVIBEX_PRODUCERID"));
              wrtr.writeUTF(props.getProperty("PELVIBEX_CONSUMERID"));
          }


          synchronized(sock)
          {
            wrtr.sendRequest();
            rdr=sock.waitForReply();
          }
          // The reply layout is the same as for a plain connect: acknowledge mode, connection ID,
          // then the provider name above reply version 2253.
          ackMode=rdr.readInt();
          connectionID=rdr.readLong();
          if(rdr.getVersion()>2253)
             providerName=rdr.readUTF();
         }catch(InterruptedIOException ex)
        {

          if (TRACE.Connection > 1)
              ex.printStackTrace();
             // The channel is closed on every failure path of this method, so callers never have
             // to close it after a failed revalidation.
             closeQuietly(sock);
             if(Thread.interrupted())
             {
                     throw new ThreadInterruptedException(PelvibexQueueConnectionFactoryProxy.class,"USER_THREAD_INTERRUPT_ERROR",
                                     "InterruptedException_occurred_thread_executing__initRevalidatedConnection_method_of_ConnectionFactoryProxy_",ex);
             }
             else
                    throw new ConnectionFailedException(PelvibexQueueConnectionFactoryProxy.class,"KERNEL_IO_ERROR",
                                                                                "InterruptedIOInterruptedIOException_occurred_thread_executing__initRevalidatedConnection_method_of_ConnectionFactoryProxy_",ex);
          }catch(Exception ex)
          {

            if (TRACE.Connection > 1)
                ex.printStackTrace();
              closeQuietly(sock);
              throw new UnsuccessfulOperationException(PelvibexQueueConnectionFactoryProxy.class,"CONNECTION_CREATION_FAILURE_ERROR",
                                                               "JMSException_occurred_thread_executing__initRevalidatedConnection_method_of_ConnectionFactoryProxy_",ex);
          }catch(Throwable th)
          {

          if(TRACE.Connection > 0)
      th.printStackTrace();
      closeQuietly(sock);
      throw new UnsuccessfulOperationException(PelvibexQueueConnectionFactoryProxy.class,"CONNECTION_CREATION_FAILURE_ERROR",
        "Throwable_occurred_thread_executing__initRevalidatedConnection_method_of_ConnectionFactoryProxy_");

          }finally
          {
            if(rdr!=null)
            {
             wrtr.recycle();
             rdr.recycle();
            };
          }
         // On success the proxy is built from the reply and registered as the channel's exception
         // listener.
         PelvibexQueueConnectionProxy revalidatedConn= new PelvibexQueueConnectionProxy(this,sock,ackMode,connectionID,metaData,providerName);
        sock.setKRPCExceptionListener(revalidatedConn);
         return revalidatedConn;
     }

    /**
     * Same exchange as the other revalidation overload, but above version 4384 it writes a true
     * flag followed by compType.
     */
    private IQueueConnection initRevalidatedConnection(PelvibexKRPCObject sock, String userName, String password, ConnectionFactoryMetaData metaData, int sesionID, String token, String compType) throws ConnectionFailedException, ThreadInterruptedException, UnsuccessfulOperationException, PelvibexException {
       ClientRequestWriter wrtr=null;
       ClientReplyReader rdr=null;
       int ackMode=0;
       long connectionID=0;
       String providerName=null;
       try
       {

       wrtr=sock.getRequestWriter();
       wrtr.initializeRequest(5003);
       // This is for maintaining the backward compatibility for the clients prior to 3566
       if(wrtr.getVersion()>3566)
          metaData.toStream(wrtr, wrtr.getVersion());
       else
          wrtr.writeUTF((metaData.getName()));
       wrtr.writeUTF(userName);
       wrtr.writeUTF(password);
       wrtr.writeInt(sesionID);
       wrtr.writeUTF(token);
         if(wrtr.getVersion() >4384)
             {
             wrtr.writeBoolean(true);
             wrtr.writeUTF(compType);
             }
          // Identifiers use the 4383 threshold here too, not the 4359 one used by the plain
          // connect request.
          if (wrtr.getVersion() > 4383) {
           Properties props = initialize();
           wrtr.writeUTF(props.getProperty("PELVIBEX_SESSIONID"));
           wrtr.writeUTF(props.getProperty("PELVIBEX_PRODUCERID"));
           wrtr.writeUTF(props.getProperty("PELVIBEX_CONSUMERID"));
       }


       synchronized(sock)
       {
         wrtr.sendRequest();
         rdr=sock.waitForReply();
       }
       ackMode=rdr.readInt();
       connectionID=rdr.readLong();
       if(rdr.getVersion()>2253)
          providerName=rdr.readUTF();
      }catch(InterruptedIOException ex)
      {

          if (TRACE.Connection > 1)
              ex.printStackTrace();
          // The channel is closed here as well before the exception type is chosen.
          closeQuietly(sock);
          if (Thread.interrupted()) {
              throw new ThreadInterruptedException(PelvibexQueueConnectionFactoryProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                      "InterruptedException_occurred_thread_executing__initRevalidatedConnection_method_of_ConnectionFactoryProxy_", ex);
          } else
              throw new ConnectionFailedException(PelvibexQueueConnectionFactoryProxy.class, "KERNEL_IO_ERROR",
                      "InterruptedIOInterruptedIOException_occurred_thread_executing__initRevalidatedConnection_method_of_ConnectionFactoryProxy_", ex);
       }catch(Exception ex)
       {

         if (TRACE.Connection > 1)
             ex.printStackTrace();
           closeQuietly(sock);
           throw new UnsuccessfulOperationException(PelvibexQueueConnectionFactoryProxy.class,"CONNECTION_CREATION_FAILURE_ERROR",
                                                            "JMSException_occurred_thread_executing__initRevalidatedConnection_method_of_ConnectionFactoryProxy_",ex);
       }catch(Throwable th)
       {

       if(TRACE.Connection > 0)
   th.printStackTrace();
   closeQuietly(sock);
   throw new UnsuccessfulOperationException(PelvibexQueueConnectionFactoryProxy.class,"CONNECTION_CREATION_FAILURE_ERROR",
     "Throwable_occurred_thread_executing__initRevalidatedConnection_method_of_ConnectionFactoryProxy_");

       }finally
       {
           if (rdr != null) {
              wrtr.recycle();
              rdr.recycle();
             }
         }
      // Built only after every handler has had its chance to throw, so an exception listener is
      // never registered for a failed exchange.
      PelvibexQueueConnectionProxy revalidatedConn= new PelvibexQueueConnectionProxy(this,sock,ackMode,connectionID,metaData,providerName);
     sock.setKRPCExceptionListener(revalidatedConn);
      return revalidatedConn;

    }


    /**
     * Sends the connect request on a channel the caller already opened, possibly after a redirect.
     * On every failure the channel is closed here, so createConnection never has to close it.
     */
    private IQueueConnection initConnection(PelvibexKRPCObject sock, String userName, String password, ConnectionFactoryMetaData metaData) throws ConnectionFailedException, ThreadInterruptedException, UnsuccessfulOperationException, PelvibexException {
        ClientRequestWriter wrtr=null;
        ClientReplyReader rdr=null;
        int ackMode=0;
        long connectionID=0;
        String providerName=null;
        try
        {

            wrtr=sock.getRequestWriter();
            // Field layout matches _createConnection: metadata or name, user, password, a false
            // flag above 4384, and identifiers above 4359.
            wrtr.initializeRequest(5001);
            // This is for maintaining the backward compatibility for the clients prior to 3566
            if(wrtr.getVersion()>3566)
                metaData.toStream(wrtr, wrtr.getVersion());
            else
                wrtr.writeUTF((metaData.getName()));
            wrtr.writeUTF(userName);
            wrtr.writeUTF(password);
             if(wrtr.getVersion() >4384)
                {
                wrtr.writeBoolean(false);
                }
            if (wrtr.getVersion() > 4359) {
                Properties props = initialize();
                wrtr.writeUTF(props.getProperty("PELVIBEX_SESSIONID"));
                wrtr.writeUTF(props.getProperty("PELVIBEX_PRODUCERID"));
                wrtr.writeUTF(props.getProperty("PELVIBEX_CONSUMERID"));
            }


            // Held for the same reason as in _createConnection: the send and its reply must stay
            // paired on this channel.
            synchronized(sock)
            {
                wrtr.sendRequest();
                rdr=sock.waitForReply();
            }
            ackMode=rdr.readInt();
            connectionID=rdr.readLong();
            if(rdr.getVersion()>2253)
                providerName=rdr.readUTF();
        }catch(InterruptedIOException ex)
        {

            if (TRACE.Connection > 1)
                ex.printStackTrace();
          // Closing before the exception type is chosen means interrupts and timeouts both leave
          // no open channel behind.
          closeQuietly(sock);
          if (Thread.interrupted()) {
        throw new ThreadInterruptedException(PelvibexQueueConnectionFactoryProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                              "InterruptedException_occurred_thread_executing__initConnection_method_of_ConnectionFactoryProxy_", ex);
          } else
        throw new ConnectionFailedException(PelvibexQueueConnectionFactoryProxy.class, "KERNEL_IO_ERROR",
                              "InterruptedIOException_occurred_thread_executing__initConnection_method_of_ConnectionFactoryProxy_",
                              ex);
            }catch(Exception ex)
        {

          if (TRACE.Connection > 1)
              ex.printStackTrace();
            closeQuietly(sock);
            throw new UnsuccessfulOperationException(PelvibexQueueConnectionFactoryProxy.class,"CONNECTION_CREATION_FAILURE_ERROR",
                                                             "JMSException_occurred_thread_executing__initConnection_method_of_ConnectionFactoryProxy_",ex);
        }catch(Throwable th)
        {

        if(TRACE.Connection > 0)
    th.printStackTrace();
    closeQuietly(sock);
    throw new UnsuccessfulOperationException(PelvibexQueueConnectionFactoryProxy.class,"CONNECTION_CREATION_FAILURE_ERROR",
      "Throwable_occurred_thread_executing__initConnection_method_of_ConnectionFactoryProxy_");

        }finally
        {
            if(rdr!=null)
            {
                wrtr.recycle();
                rdr.recycle();
            };
        }
        // The metadata passed in, which may hold a redirected URL, is the one given to the
        // connection proxy.
        PelvibexQueueConnectionProxy connection = new PelvibexQueueConnectionProxy(this,sock,ackMode,connectionID,metaData,providerName);
        sock.setKRPCExceptionListener(connection);
        return connection;
    }

    /**
     * @param backups backup urls which are non-http
     * @return  converts backups as http url's, checks for validation
     * @throws java.net.MalformedURLException if a backup url is malformed
     */
    private String toHttpURLs(String backups) throws MalformedURLException {

        // Null or blank input returns an empty string without parsing anything.
        String urls="";
        if(backups==null || backups.trim().length()==0)
        return urls;
        StringTokenizer tokens=new StringTokenizer(backups,";");
        while(tokens.hasMoreTokens())
        {
            // Each ";"-separated entry must parse as a java.net.URL, or MalformedURLException ends
            // the whole conversion. Only host and port are kept, and the scheme becomes http.
            URL url=new URL(tokens.nextToken());
            String httpURL=buildHttpURL(url.getHost(),url.getPort());
            // Entries whose host cannot be resolved are skipped rather than failing the whole
            // list.
            if(httpURL==null)
            continue;
            // Separators are added only between kept entries, so skipped hosts leave no empty
            // slots.
            if(urls.trim().length()!=0)
            urls+=";"+httpURL;
            else
            urls=httpURL;
        }
        return urls;
    }

    private String buildHttpURL(String host,int port){
        String url=null;
        StringBuffer httpURL=new StringBuffer("http://");
        try{
          // A host that resolves to the same address as "localhost" is replaced by the address of
          // getLocalHost. Both lookups go through name resolution, which may block.
          if(InetAddress.getByName(host).equals(InetAddress.getByName("localhost")))
          httpURL.append(InetAddress.getLocalHost().getHostAddress());
          else
          httpURL.append(host);
          httpURL.append(":");
          httpURL.append(port);
           url=httpURL.toString();
        }catch(UnknownHostException ex){
        // unresolvable host: null is returned
        }
        return url;
    }
  /** Puts the configured URL back and rethrows the failure of the last round. */
  private void restoreAndRethrow(String connectURL, Exception e) throws IOException, PelvibexException
  {
      // Puts the starting URL back so that a failed series of redirects leaves the metadata where
      // it began; a null starting URL is left alone.
      if (connectURL != null)
          metaData.setConnectURL(connectURL);
      // IOException and PelvibexException are rethrown as their own types; the caller's
      // IOException handler then wraps the IOException. Any other exception is rethrown through a
      // RuntimeException cast.
      if (e instanceof IOException)
          throw (IOException) e;
      if (e instanceof PelvibexException)
          throw (PelvibexException) e;
      throw (RuntimeException) e;
  }
  protected void closeQuietly(PelvibexKRPCObject sock)
  {
      // Null channels are ignored, because a handler may run before any channel was opened.
      if (sock == null)
          return;
      try {
          // Close failures are traced above level 1 and swallowed, so the calling handler still
          // throws its own exception rather than the close error.
          sock.close();
      } catch (Exception e) {
          if (TRACE.Connection > 1)
              e.printStackTrace();
      }
  }
  /* utility method to initialze system properties with default values*/
  public Properties initialize()
  {
      // Defaults are written into the JVM-wide system properties, so they persist for the whole
      // process; values already set, for example by -D options, are kept. Returns the live system
      // Properties object itself.
      Properties props=System.getProperties();
      if(props.getProperty("PELVIBEX_SESSIONID")==null)
      props.setProperty("PELVIBEX_SESSIONID","PelvibexSession");
      if(props.getProperty("PELVIBEX_PRODUCERID")==null)
      props.setProperty("PELVIBEX_PRODUCERID","PelvibexProducer");
      if(props.getProperty("PELVIBEX_CONSUMERID")==null)
      props.setProperty("PELVIBEX_CONSUMERID","PelvibexConsumer");
      return props;
  }
}
