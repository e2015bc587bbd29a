/*
 * Creates topic connections to a messaging server over links made by PelvibexKRPCProviderHome. The
 * public createConnection and createRevalidatedConnection methods run a retry loop of at most five
 * passes. Each pass asks the starting server, with request 2004, which server to use, rewrites the
 * connect URL of the shared metaData field to that server and reopens the link there. The open
 * link then goes to a private init method. That method writes a versioned request (2001 for new
 * connections, 2003 for revalidated ones), reads back a connection id and timestamp, and wraps
 * them in a PelvibexTopicConnectionProxy registered as the link's exception listener. A lookup
 * reply can also carry backup URLs, which are merged with the configured ones and stored in
 * metaData, while icEnv and the two lookup flags from the constructor go with every link and
 * lookup request.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.InvalidClassNameException;
import pelvibex.jms.common.ResourceOverflownException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.runtime.PelvibexConnectionProxy;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.runtime.krpc.PelvibexKRPCProviderHome;
import pelvibex.jms.runtime.krpc.IKRPCExceptionListener;
import pelvibex.jms.services.pubsub.ITopicConnection;
import pelvibex.jms.services.pubsub.ITopicConnectionFactory;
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

import javax.jms.JMSException;
import javax.jms.ResourceAllocationException;

/**
 * @see ITopicConnectionFactory
 */
public class PelvibexTopicConnectionFactoryProxy
    implements Serializable, ITopicConnectionFactory, RtlErrorCodes
{
    /**
     * Factory settings used by every method. The retry loops change its connect URL in place, so
     * after a successful lookup it names the chosen server, and the next call takes whatever URL
     * it holds at its start as its starting point.
     */
    private ConnectionFactoryMetaData metaData;
    /**
     * Sent as the first boolean of every lookup request. The constructor sets it to true only when
     * icEnv maps LookupPreferredServer to "true" in any case; a missing key gives false.
     */
    private boolean lookupPreferredServer = false;
    /**
     * Sent as the second boolean of every lookup request; the constructor overwrites this initial
     * false with true unless icEnv says otherwise.
     */
    private boolean autoDispatchConnections = false;
    /**
     * Environment table passed to every link creation and returned by getIC_Env as the same
     * reference. The constructor needs it non-null, and each value it reads must be a String.
     */
    private Hashtable icEnv = null;

    /**
     * Replaced by a new provider home on every createKRPC call, so only the most recent one is
     * kept.
     */
    private PelvibexKRPCProviderHome krpcProviderHome = null;
    
    /**
     * Reads three options from icEnv and stores the metadata. A null icEnv fails on the first get,
     * and a non-String value fails the casts.
     */
    public PelvibexTopicConnectionFactoryProxy(
        ConnectionFactoryMetaData metaData,
        Hashtable icEnv)
    {
        // The lazy flag is set on the metadata in both branches: true only for "true" in any case,
        // false for a missing key or any other value, so an earlier setting on the same metadata
        // object is overwritten.
        String lazyRS = (String)icEnv.get("LAZY_RS_CREATION");
        if (lazyRS != null && lazyRS.equalsIgnoreCase("true"))
            metaData.setLazyRSCreation(true);
        else
            metaData.setLazyRSCreation(false);
        
        this.metaData = metaData;
        // The copy runs before loadEnvParams, so loadEnvParams reads icEnv as it stands after the
        // copy.
        Util.copyProperties(metaData.getFactoryMetadataParams(), icEnv);
        metaData.loadEnvParams(icEnv);
        //Fetch the LookupPreferredServer option from IC_Env.
        this.lookupPreferredServer =
            new Boolean((String) icEnv.get("LookupPreferredServer")).booleanValue();
        // Defaults to true: only a value that trims to "false", in any case, turns it off. So "
        // FALSE " disables it, while "no" or a missing key leaves it on.
        boolean b_autoDispatchConnection = true;
        String s_autoDispatchConnections =
            (String) icEnv.get("AutoDispatchConnections");
        if (s_autoDispatchConnections != null
            && s_autoDispatchConnections.trim().equalsIgnoreCase("false"))
            b_autoDispatchConnection = false;
        this.autoDispatchConnections = b_autoDispatchConnection;
        this.icEnv = icEnv;
    }

    /**
     * Retrieve ConnectionFactoryMetaData from PelvibexTopicConnection proxy.
     */
    public ConnectionFactoryMetaData getMetaData()
    {
        return metaData;
    }

    public String getConnectionClientID()
    {
        // Read through the metadata on every call, so it follows any setMetaData call made after
        // construction.
        return metaData.getConnectionClientID();
    }

    /*
        * Set ConnectionFactoryMetaData in PelvibexTopicConnection proxy.
        */
    public void setMetaData(TopicConnectionFactoryMetaData metaData)
    {
        // Replaces the shared metadata. Each pass of a retry loop already running restores the
        // reference that loop saved at its start.
        this.metaData = metaData;
    }

    /**
     * Returns a new connection for the given credentials. It is opened on the server the lookup
     * names or, when the lookup names none or fails, on the starting URL. An IOException becomes
     * ConnectionFailedException, and an init failure closes the link before the exception is
     * rethrown.
     */
    public ITopicConnection createConnection(String userName, String password)
        throws PelvibexException
    {
        // Caps the passes below, which gives the named server up to five connection attempts per
        // call.
        int iMaxRetries = 5;
        
        PelvibexKRPCObject krpc = null;
        ConnectionFactoryMetaData l_metaData = metaData;
        // Captured once, before any pass changes it, so each pass and a last-pass failure can put
        // back the URL held at call start.
        String l_connectURL = metaData.getConnectURL();
        try
        {
            String lookupServer = null;
            // At most five passes. A pass ends the loop when the lookup names no server or when
            // connecting to the named server succeeds. If that connection fails, the next pass starts
            // again from the configured URL, and the failure of the last pass is thrown.
            for (int i=0; i<iMaxRetries; i++)
            {
                // l_metaData refers to the same object as the field, so each pass first puts the
                // configured URL back; the named server's URL stays only on success.
                metaData = l_metaData;
                if (l_connectURL != null)
                    metaData.setConnectURL(l_connectURL);
                // Link to the starting URL. It serves the lookup and, when the lookup returns
                // null, becomes the connection's own link.
                krpc = createKRPC(metaData);
                // Null when the reply is blank or the lookup threw, because lookupLeastLoaded
                // turns its exceptions into null.
                lookupServer = lookupLeastLoaded(krpc);        
                if (lookupServer == null)
                    break;
                
                // From here on the metadata names the chosen server, and the link opened below
                // uses it.
                metaData.setConnectURL(lookupServer);
                
                // The lookup link is closed before the new one is opened, so each pass holds one
                // open link at a time.
                if (krpc != null)
                    krpc.close();
                
                try
                {                    
                    krpc = createKRPC(metaData);
                    break;
                }
                catch(Exception e)
                {                    
                    // Reports the server that could not be reached; it is printed only at trace
                    // level above 1.
                    if (TRACE.Connection > 1)
                        System.out.println(
                            FMQI18Nutil.getL10NMsg(
                                PelvibexTopicConnectionFactoryProxy.class,
                                "Least_loaded_server_",
                                metaData.getConnectURL()));
                    if (i == iMaxRetries - 1)
                        restoreAndRethrow(l_connectURL, e);
                    // Only failures reaching the named server are retried here. An IOException
                    // from the first createKRPC ends the loop and becomes
                    // ConnectionFailedException; a PelvibexException from it propagates.
                    continue;
                }
            }

            ITopicConnection topicConnection = null;
            try
            {
                // initConnection writes request 2001 on this link and returns the proxy that holds
                // it.
                topicConnection =
                    initConnection(krpc, userName, password, metaData);
            }
            catch (PelvibexException e)
            {
                // initConnection leaves the link open when it fails, so it is closed here before
                // the exception goes on.
                closeLink(krpc);
                throw e;
            }
            
            return topicConnection;
        }
        catch (IOException e)
        {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            // Only IOException is wrapped here; PelvibexExceptions from createKRPC or
            // initConnection propagate unchanged.
            throw new ConnectionFailedException(
                PelvibexTopicConnectionFactoryProxy.class,
                "KERNEL_IO_ERROR",
                "IOException_occurred_while_executing_createConnection_method_of_ConnectionFactoryProxy.",
                e);
        }
    }

    /**
     * Opens its own link to the current connect URL without a lookup and sends request 2001 with
     * the same field order as initConnection. Every failure path closes the link. An
     * InterruptedIOException becomes ThreadInterruptedException when the thread's interrupt flag
     * was set, and ConnectionFailedException otherwise.
     */
    public ITopicConnection _createConnection(String userName, String password)
        throws PelvibexException
    {
        PelvibexKRPCObject krpc = null;

        ClientRequestWriter wr = null;
        ClientReplyReader rd = null;

        // Filled from the reply; the proxy built after the try uses these values.
        int connectionId = 0;
        long timestamp = 0;
        try
        {
            krpc = createKRPC(metaData);
            wr = krpc.getRequestWriter();
            // Request 2001 is also sent by initConnection and the three-argument variant, and all
            // three write the same leading fields in the same order.
            wr.initializeRequest(2001);

            // Up to version 3566 only the factory name is sent. Later versions get the metadata
            // serialized for the peer's version, so 3567 already takes the toStream branch.
            if (wr.getVersion() <= 3566)
                wr.writeUTF(metaData.getName()); //for older servers
            else
                metaData.toStream(wr, wr.getVersion());

            wr.writeUTF(userName);
            wr.writeUTF(password);

            // Field order must match what the server reads. This method writes the client-ID flag
            // (above 4384) before the three ids (versions above 4359).
            // Writes false where the three-argument variant writes true followed by a client ID.
            if (wr.getVersion() > 4384)
                wr.writeBoolean(false);
            if (wr.getVersion() > 4359)
            {
                // initialize sets a default for each of the three system properties that is unset,
                // so all three exist when they are read below.
                Properties fiorProps = this.initialize();
                wr.writeUTF(
                    fiorProps.getProperty("PELVIBEX_SESSIONID"));
                wr.writeUTF(
                    fiorProps.getProperty("PELVIBEX_PRODUCERID"));
                wr.writeUTF(
                    fiorProps.getProperty("PELVIBEX_CONSUMERID"));
            }
            
            // Holding the link's lock across send and wait keeps another thread that locks the
            // same link from sending on it in between.
            synchronized (krpc)
            {
                wr.sendRequest();
                rd = krpc.waitForReply();
            }
            // Reply layout is an int connection id and then a long timestamp, read in that order.
            connectionId = rd.readInt();
            timestamp = rd.readLong();
        }
        catch (InterruptedIOException e)
        {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            // The link is closed first, so it is gone whichever exception follows.
            closeLink(krpc);
            // Thread.interrupted also clears the flag, so the caller learns of the interruption
            // only from the exception type.
            if (Thread.interrupted())
            {
                throw new ThreadInterruptedException(
                    PelvibexTopicConnectionFactoryProxy.class,
                    "USER_THREAD_INTERRUPT_ERROR",
                    "Thread_executing_createConnection_method_of_ConnectionFactoryProxy_interrupted,exception_occurred.",
                    e);
            }
            else
            {
                throw new ConnectionFailedException(
                    PelvibexTopicConnectionFactoryProxy.class,
                    "KERNEL_IO_ERROR",
                    "InterruptedIOException_occurred_while_executing_createConnection_method_of_ConnectionFactoryProxy.",
                    e);
            }
        }
        catch (Exception e)
        {
            // PelvibexExceptions from createKRPC are caught here too and rewrapped as
            // UnsuccessfulOperationException.
            closeLink(krpc);
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new UnsuccessfulOperationException(
                PelvibexTopicConnectionFactoryProxy.class,
                "CONNECTION_CREATION_FAILURE_ERROR",
                "JMSException_occurred_while_executing_createConnection_method_of_ConnectionFactoryProxy.",
                e);
        }
        catch (Throwable tr)
        {
            closeLink(krpc);
            if (TRACE.Connection > 0)
                tr.printStackTrace();
            // Errors and other non-Exception throwables are reported without the cause attached,
            // unlike the Exception branch above.
            throw new UnsuccessfulOperationException(
                PelvibexTopicConnectionFactoryProxy.class,
                "CONNECTION_CREATION_FAILURE_ERROR",
                "Throwable_occurred_while_executing_createConnection_method_of_ConnectionFactoryProxy.");
        }
        finally
        {
            // Writer and reader are recycled only when a reply was obtained; a failure before the
            // reply leaves both as they are.
            if (rd != null)
            {
                wr.recycle();
                rd.recycle();
            }
        }
        // Reached only when nothing was thrown, so krpc is open and connectionId and timestamp
        // come from the reply.
        PelvibexTopicConnectionProxy topicConnection =
        new PelvibexTopicConnectionProxy(
            this,
            krpc,
            connectionId,
            timestamp,
            metaData);
        // The new proxy becomes the link's exception listener. The cast requires
        // PelvibexTopicConnectionProxy to implement IKRPCExceptionListener.
        krpc.setKRPCExceptionListener((IKRPCExceptionListener) topicConnection);
        return topicConnection;
    }
    
    /**
     * Same exchange as the two-argument form, except that for peers above version 4384 the flag is
     * written as true and clientID follows it.
     */
    public ITopicConnection _createConnection(String userName, String password, String clientID)
        throws PelvibexException
    {
        PelvibexKRPCObject krpc = null;
        
        ClientRequestWriter wr = null;
        ClientReplyReader rd = null;
        
        int connectionId = 0;
        long timestamp = 0;
        try
        {
            krpc = createKRPC(metaData);
            wr = krpc.getRequestWriter();
            wr.initializeRequest(2001);
            
            if (wr.getVersion() <= 3566)
                wr.writeUTF(metaData.getName()); //for older servers
            else
                metaData.toStream(wr, wr.getVersion());
            
            wr.writeUTF(userName);
            wr.writeUTF(password);
            // Worked example: at version 4385 the flag, clientID and the three ids are all
            // written; at 4384 only the three ids; at 4359 or below none of them.
            if (wr.getVersion() > 4384)
            {
                wr.writeBoolean(true);
                wr.writeUTF(clientID);
            }

            if (wr.getVersion() > 4359)
            {
                Properties fiorProps = this.initialize();
                wr.writeUTF(
                    fiorProps.getProperty("PELVIBEX_SESSIONID"));
                wr.writeUTF(
                    fiorProps.getProperty("PELVIBEX_PRODUCERID"));
                wr.writeUTF(
                    fiorProps.getProperty("PELVIBEX_CONSUMERID"));
            }
            synchronized (krpc)
            {
                wr.sendRequest();
                rd = krpc.waitForReply();
            }
            connectionId = rd.readInt();
            timestamp = rd.readLong();
        }
        catch (InterruptedIOException e)
        {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted())
            {
                throw new ThreadInterruptedException(
                    PelvibexTopicConnectionFactoryProxy.class,
                    "USER_THREAD_INTERRUPT_ERROR",
                    "Thread_executing_createConnection_method_of_ConnectionFactoryProxy_interrupted,exception_occurred.",
                    e);
            }
            else
            {
                throw new ConnectionFailedException(
                    PelvibexTopicConnectionFactoryProxy.class,
                    "KERNEL_IO_ERROR",
                    "InterruptedIOException_occurred_while_executing_createConnection_method_of_ConnectionFactoryProxy.",
                    e);
            }
        }
        catch (Exception e)
        {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new UnsuccessfulOperationException(
                PelvibexTopicConnectionFactoryProxy.class,
                "CONNECTION_CREATION_FAILURE_ERROR",
                "JMSException_occurred_while_executing_createConnection_method_of_ConnectionFactoryProxy.",
                e);
        }
        catch (Throwable tr)
        {
            if (TRACE.Connection > 0)
                tr.printStackTrace();
            throw new UnsuccessfulOperationException(
                PelvibexTopicConnectionFactoryProxy.class,
                "CONNECTION_CREATION_FAILURE_ERROR",
                "Throwable_occurred_while_executing_createConnection_method_of_ConnectionFactoryProxy.");
        }
        finally
        {
            if (rd != null)
            {
                wr.recycle();
                rd.recycle();
            }
        }
        PelvibexTopicConnectionProxy topicConnection =
        new PelvibexTopicConnectionProxy(
            this,
            krpc,
            connectionId,
            timestamp,
            metaData);
        krpc.setKRPCExceptionListener((IKRPCExceptionListener) topicConnection);
        return topicConnection;
    }

    /**
     * Opens a link for the given metadata through a fresh provider home, passing icEnv and false
     * for the ownership flag that the other overload takes from the connection.
     */
    public PelvibexKRPCObject createKRPC(ConnectionFactoryMetaData metaData)
        throws PelvibexException, IOException
    {
        PelvibexKRPCObject krpc = null;

        krpcProviderHome = new PelvibexKRPCProviderHome();
        krpc = krpcProviderHome.createPelvibexKRPCProvider(metaData, icEnv, false);

        return krpc;
    }

    
    /**
     * Opens a link for an existing connection. The connection's single-socket setting becomes the
     * ownership flag, and the connection is registered as the link's exception listener before the
     * link is returned.
     */
    public PelvibexKRPCObject createKRPC(
        PelvibexConnectionProxy con,
        ConnectionFactoryMetaData metaData)
        throws PelvibexException, IOException
    {
        PelvibexKRPCObject krpc = null;
        krpcProviderHome = new PelvibexKRPCProviderHome();
        boolean owner = con.useSingleSocketForSendReceive();
        krpc = krpcProviderHome.createPelvibexKRPCProvider(metaData, icEnv, owner);       
        
        krpc.setKRPCExceptionListener(con);
        
        return krpc;
    }
    
    /**
     * Sends request 2004 carrying the two lookup flags and returns the server URL from the reply,
     * or null when that URL is blank. For peers above version 4383, a second string of
     * semicolon-separated backup URLs follows; when it is not blank, it is merged into metaData.
     */
    public String _lookupLeastLoaded(PelvibexKRPCObject krpc)
        throws PelvibexException
    {
        ClientRequestWriter wr = null;
        ClientReplyReader rd = null;
        try
        {
            wr = krpc.getRequestWriter();
            wr.initializeRequest(2004);
            
            // The two flags are the whole request body, in this order.
            wr.writeBoolean(lookupPreferredServer);
            wr.writeBoolean(autoDispatchConnections);
            synchronized (krpc)
            {
                wr.sendRequest();
                rd = krpc.waitForReply();
            }
            // The returned string is not trimmed; only the emptiness test trims it.
            String res = rd.readUTF();
            if (res.trim().length() == 0)
                return null;

            try
            {
                // Only peers above 4383 send the backup string, so the read must stay behind this
                // test to match the reply layout.
                if (wr.getVersion() > 4383)
                {
                    // Trimmed, so a reply of only spaces counts as no backups and leaves the
                    // metadata's backup list unchanged.
                    String l_backupURLs = rd.readUTF().trim();
                    if (l_backupURLs.length() != 0)
                    {
                        String processChain_BackupURLs =
                            metaData.getBackupURLStrings();
                        // With no configured backups, the server's list is stored as it came.
                        if (processChain_BackupURLs != null
                            && processChain_BackupURLs.length() != 0)
                        {
                            //Resolve local addresses in the configured backup URLs
                            if (processChain_BackupURLs.indexOf("localhost")
                                != -1
                                || processChain_BackupURLs.indexOf("127.0.0.1")
                                    != -1)
                                processChain_BackupURLs =
                                    resolveBackupURLs(
                                        processChain_BackupURLs);

                            // s collects the server entries missing from the configured list,
                            // joined by semicolons.
                            String s = "";
                            StringTokenizer st =
                                new StringTokenizer(l_backupURLs, ";");
                            while (st.hasMoreTokens())
                            {
                                String l_s = st.nextToken();
                                if ((";" + processChain_BackupURLs + ";").indexOf(";" + l_s + ";")
                                    == -1)
                                {
                                    if (s.length() == 0)
                                        s = l_s;
                                    else
                                        s += (";" + l_s);
                                }
                            }

                            if (s.length() != 0)
                                l_backupURLs =
                                    processChain_BackupURLs + ";" + s;
                        }
                        metaData.setBackupConnectURLs(l_backupURLs);
                    }
                }
            }
            catch (java.net.MalformedURLException e)
            {
                // A MalformedURLException here comes from resolveBackupURLs parsing a configured
                // entry.
                throw new InvalidArgumentException(
                    PelvibexTopicConnectionFactoryProxy.class,
                    "Invalid URLs are specified in the backupURL",
                    e);
            }
            catch (Exception e)
            {
                // Any other Exception raised while merging or storing the list is rewrapped here.
                throw new UnsuccessfulOperationException(
                    PelvibexTopicConnectionFactoryProxy.class,
                    "Failed to set backup URLs from LEAST_LOADED_SERVER",
                    e);
            }

            return res;
        }
        catch (InterruptedIOException iioe)
        {
            if (TRACE.Connection > 1)
                iioe.printStackTrace();
            // As in the connection methods, Thread.interrupted clears the flag while choosing the
            // exception type.
            if (Thread.interrupted())
            {
                throw new ThreadInterruptedException(
                    PelvibexTopicConnectionFactoryProxy.class,
                    "USER_THREAD_INTERRUPT_ERROR",
                    "Thread_executing_lookupLeastLoaded_method_of_ConnectionFactoryProxy_interrupted,exception_occurred.",
                    iioe);
            }
            else
            {
                throw new ConnectionFailedException(
                    PelvibexTopicConnectionFactoryProxy.class,
                    "KERNEL_IO_ERROR",
                    "InterruptedIOException_occurred_while_executing_lookupLeastLoaded_method_of_ConnectionFactoryProxy.",
                    iioe);
            }
        }
        catch (Exception je)
        {
            if (TRACE.Connection > 1)
                je.printStackTrace();
            // Only the three lookup-specific codes are rewrapped under
            // LEAST_LOADED_SERVER_CALCULATION_ERROR, compared ignoring case; every other
            // PelvibexException passes through as it is.
            if (je instanceof PelvibexException)
            {
                String error = ((PelvibexException) je).getErrorCode();
                if (!"ERROR_CONNECTING_PREFERRED_SERVER".equalsIgnoreCase(error)
                    && !"ERROR_RETREIVING_LEAST_LOADED_SERVER".equalsIgnoreCase(error)
                    && !"NO_SERVER_AVAILABLE_TO_CONNECT".equalsIgnoreCase(error)){
                    throw (PelvibexException) je;
                }
                throw new UnsuccessfulOperationException(
                    PelvibexTopicConnectionFactoryProxy.class,
                    "LEAST_LOADED_SERVER_CALCULATION_ERROR",
                    "JMSException_occurred_while_executing_lookupLeastLoaded_method_of_ConnectionFactoryProxy.",
                    je);
            }
            else
            {
                // Non-Pelvibex exceptions carry CONNECTION_CREATION_FAILURE_ERROR as both code and
                // message.
                throw new UnsuccessfulOperationException(
                    PelvibexTopicConnectionFactoryProxy.class,
                    "CONNECTION_CREATION_FAILURE_ERROR",
                    "CONNECTION_CREATION_FAILURE_ERROR",
                    je);
            }
        }
        catch (Throwable tr)
        {
            if (TRACE.Connection > 0)
                tr.printStackTrace();
            // Non-Exception throwables are wrapped here with the cause attached.
            throw new UnsuccessfulOperationException(
                PelvibexTopicConnectionFactoryProxy.class,
                "LEAST_LOADED_SERVER_CALCULATION_ERROR",
                "Throwable_occurred_while_executing_lookupLeastLoaded_method_of_ConnectionFactoryProxy.",
                tr);
        }
        finally
        {
            // As elsewhere, recycling happens only after a reply was read.
            if (rd != null)
            {
                wr.recycle();
                rd.recycle();
            }
        }

    }

    /**
     * Asks the starting server, on a link of its own, whether it can take another connection, and
     * throws ResourceOverflownException when the reply's boolean is true. Peers below
     * communication version 4359 are not asked, and the check passes.
     */
    public void checkServerMemoryAvailibilty() throws JMSException{
		PelvibexKRPCObject krpc = null;
		
		try{

			krpc = createKRPC(metaData);
			//Skip the check for servers with an older communication version
			if(krpc.getCommunicationVersion() < 4359){
				krpc.close();
				return;
			}
			ClientRequestWriter wr = krpc.getRequestWriter();
			// Request 7501 carries no body, and the reply is read as a single boolean.
			wr.initializeRequest(7501);

			ClientReplyReader rd;
			synchronized (krpc)
			{
				wr.sendRequest();
				rd = krpc.waitForReply();
			}

			boolean nullRequest = rd.readBoolean();
			// The link is closed before the result is acted on, so it is closed whether or not the
			// throw follows.
			krpc.close();

			if(nullRequest)
				throw new ResourceOverflownException("The server memory threshold has reached its maximum limit, Can't create more Connections with the server. Either increase the server available memory or threshold percentage, or wait for other resources to be cleaned up/closed");
		}
		catch (InterruptedIOException iioe){
			// Closing happens before the interrupt test, which clears the thread's flag.
			closeLink(krpc);
			if (TRACE.Connection > 1)
				iioe.printStackTrace();
			if (Thread.interrupted())
			{
				throw new ThreadInterruptedException(PelvibexTopicConnectionFactoryProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Thread_executing_checkServerMemoryAvailibility_method_of_ConnectionFactoryProxy_interrupted,exception_occurred.", iioe);
			}
			else
			{
				throw new ConnectionFailedException(PelvibexTopicConnectionFactoryProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_while_executing_checkServerMemoryAvailibility_method_of_ConnectionFactoryProxy.", iioe);
			}
		}catch (IOException je){
			// Other IOExceptions become a ResourceAllocationException whose message is localized
			// from the same key used as its error code, with the IOException linked.
			closeLink(krpc);
			ResourceAllocationException rae = new ResourceAllocationException(FMQI18Nutil.getL10NMsg(PelvibexTopicConnectionFactoryProxy.class, "ERR_CHECK_SERVER_MEMORY_AVAILIBILITY"), "ERR_CHECK_SERVER_MEMORY_AVAILIBILITY");
			rae.setLinkedException(je);
			throw rae;
		}
	}
		
		
    /**
     * Rebuilds a connection identified by connectionId and timeStamp. It uses the same five-pass
     * lookup loop as createConnection and then request 2003 through initRevalidatedConnection. An
     * IOException becomes ConnectionFailedException, and PelvibexExceptions propagate.
     */
    public ITopicConnection createRevalidatedConnection(
        String userName,
        String password,
        int connectionId,
        long timeStamp,
        String clientID)
        throws PelvibexException
    {
        int iMaxRetries = 5;
        
        PelvibexKRPCObject krpc = null;
        // Same object as the field, saved so each pass can start from it as in createConnection.
        ConnectionFactoryMetaData l_metaData = metaData;
        String l_connectURL = metaData.getConnectURL();
        try
        {
            String lookupServer = null;
            for (int i=0; i<iMaxRetries; i++)
            {
                metaData = l_metaData;
                if (l_connectURL != null)
                    metaData.setConnectURL(l_connectURL);
                krpc = createKRPC(metaData);
                // A null result ends the loop with the link to the starting URL still open; that
                // link is used below.
                lookupServer = lookupLeastLoaded(krpc);        
                if (lookupServer == null)
                    break;
                
                metaData.setConnectURL(lookupServer);
                
                if (krpc != null)
                    krpc.close();
                
                try
                {
                    krpc = createKRPC(metaData);
                    break;
                }
                catch(Exception e)
                {                    
                    if (TRACE.Connection > 1)
                        System.out.println(
                            FMQI18Nutil.getL10NMsg(
                                PelvibexTopicConnectionFactoryProxy.class,
                                "Least_loaded_server_",
                                metaData.getConnectURL()));
                    // On the fifth failed attempt the starting URL is put back before the failure
                    // is rethrown.
                    if (i == iMaxRetries - 1)
                        restoreAndRethrow(l_connectURL, e);
                    continue;
                }
            }

            // The id and timestamp passed in are sent to the server; the returned proxy carries
            // the ones the server replies with.
            ITopicConnection topicConnection =
                initRevalidatedConnection(krpc, userName, password, metaData, connectionId, timeStamp, clientID);
            return topicConnection;
        }
        catch (IOException e)
        {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(
                PelvibexTopicConnectionFactoryProxy.class,
                "KERNEL_IO_ERROR",
                "IOException_occurred_while_executing_createConnection_method_of_ConnectionFactoryProxy.",
                e);
        }

    }
    
    /**
     * Same loop as the other createRevalidatedConnection; only the last step differs.
     * initRevalidatedConnectionWithSubject writes a true flag and sessionID for peers above
     * version 4384, where the other writes false.
     */
    public ITopicConnection createRevalidatedConnection(
        String userName,
        String password,
        int connectionId,
        long timeStamp,
        String clientID,
        String sessionID)
        throws PelvibexException
    {
        int iMaxRetries = 5;
        
        PelvibexKRPCObject krpc = null;
        ConnectionFactoryMetaData l_metaData = metaData;
        String l_connectURL = metaData.getConnectURL();
        try
        {
            String lookupServer = null;
            for (int i=0; i<iMaxRetries; i++)
            {
                metaData = l_metaData;
                if (l_connectURL != null)
                    metaData.setConnectURL(l_connectURL);
                // Each pass reopens the starting URL, so a server that failed in one pass can be
                // named again by the next lookup.
                krpc = createKRPC(metaData);
                lookupServer = lookupLeastLoaded(krpc);        
                if (lookupServer == null)
                    break;
                
                metaData.setConnectURL(lookupServer);
                
                if (krpc != null)
                    krpc.close();
                
                try
                {
                    krpc = createKRPC(metaData);
                    break;
                }
                catch(Exception e)
                {                    
                    if (TRACE.Connection > 1)
                        System.out.println(
                            FMQI18Nutil.getL10NMsg(
                                PelvibexTopicConnectionFactoryProxy.class,
                                "Least_loaded_server_",
                                metaData.getConnectURL()));
                    if (i == iMaxRetries - 1)
                        restoreAndRethrow(l_connectURL, e);
                    continue;
                }
            }

            ITopicConnection topicConnection =
                initRevalidatedConnectionWithSubject(krpc, userName, password, metaData, connectionId, timeStamp, clientID, sessionID);
            return topicConnection;
        }
        catch (IOException e)
        {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(
                PelvibexTopicConnectionFactoryProxy.class,
                "KERNEL_IO_ERROR",
                "IOException_occurred_while_executing_createConnection_method_of_ConnectionFactoryProxy.",
                e);
        }
    
    }
    public ITopicConnection createConnection(
        String user,
        String pwd,
        ConnectionFactoryMetaData fcProps,
        int isBigMessageConnection)
    {
        // Always throws UnsupportedOperationException, whatever the arguments.
        throw new UnsupportedOperationException();
    }

    public ITopicConnection createConnection(
        String user,
        String pwd,
        ConnectionFactoryMetaData fcProps,
        int isBigMessageConnection,
        String jmxClientId)
    {
        // Always throws UnsupportedOperationException, whatever the arguments.
        throw new UnsupportedOperationException();
    }

    /**
     * Turns any PelvibexException from the lookup into null. Because _lookupLeastLoaded wraps every
     * failure into one, a failed lookup always means staying on the current link.
     */
    protected String lookupLeastLoaded(PelvibexKRPCObject krpc)
        throws PelvibexException
    {
        String lookupServer = null;
        try
        {
            lookupServer = _lookupLeastLoaded(krpc);
        }
        catch(PelvibexException e)
        {                    
            // A null result makes callers keep the link they already hold; the exception is
            // dropped without any trace output.
            lookupServer = null;
        }
        return lookupServer;
    }
    
    Hashtable getIC_Env()
    {
    	// Returns the table given to the constructor, not a copy, so changes to it affect later
    	// link creation.
    	return icEnv;
    }
    
    /**
     * Sends request 2001 on a link the caller already opened and returns a proxy built from the
     * reply's id and timestamp. It never closes the link; createConnection does that when this
     * throws.
     */
    private ITopicConnection initConnection(
        PelvibexKRPCObject krpc,
        String userName,
        String password,
        ConnectionFactoryMetaData factoryMetaData)
        throws PelvibexException
    {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;

        int connectionId = 0;
        long timestamp = 0;
        try
        {
            writer = krpc.getRequestWriter();
            
            writer.initializeRequest(2001);
            if (writer.getVersion() <= 3566)
                writer.writeUTF(factoryMetaData.getName()); //for older servers
            else
                factoryMetaData.toStream(writer, writer.getVersion());

            writer.writeUTF(userName);
            writer.writeUTF(password);

            // After the credentials come a false flag for versions above 4384 and then the three
            // ids for versions above 4359, matching _createConnection.
            if (writer.getVersion() > 4384)
                writer.writeBoolean(false);
            if (writer.getVersion() > 4359)
            {
                Properties fiorProps = this.initialize();
                writer.writeUTF(
                    fiorProps.getProperty("PELVIBEX_SESSIONID"));
                writer.writeUTF(
                    fiorProps.getProperty("PELVIBEX_PRODUCERID"));
                writer.writeUTF(
                    fiorProps.getProperty("PELVIBEX_CONSUMERID"));
            }
            synchronized (krpc)
            {
                writer.sendRequest();
                reader = krpc.waitForReply();
            }
            connectionId = reader.readInt();
            timestamp = reader.readLong();
        }
        catch (InterruptedIOException e)
        {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted())
            {
                throw new ThreadInterruptedException(
                    PelvibexTopicConnectionFactoryProxy.class,
                    "USER_THREAD_INTERRUPT_ERROR",
                    "Thread_executing_initConnection_method_of_ConnectionFactoryProxy_interrupted,exception_occurred.",
                    e);
            }
            else
            {
                throw new ConnectionFailedException(
                    PelvibexTopicConnectionFactoryProxy.class,
                    "KERNEL_IO_ERROR",
                    "InterruptedIOException_occurred_while_executing_initConnection_method_of_ConnectionFactoryProxy.",
                    e);
            }
        }
        catch (Exception e)
        {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new UnsuccessfulOperationException(
                PelvibexTopicConnectionFactoryProxy.class,
                "CONNECTION_CREATION_FAILURE_ERROR",
                "JMSException_occurred_while_executing_initConnection_method_of_ConnectionFactoryProxy.",
                e);
        }
        catch (Throwable tr)
        {
            if (TRACE.Connection > 0)
                tr.printStackTrace();
            throw new UnsuccessfulOperationException(
                PelvibexTopicConnectionFactoryProxy.class,
                "CONNECTION_CREATION_FAILURE_ERROR",
                "Throwable_occurred_while_executing_initConnection_method_of_ConnectionFactoryProxy.");
        }
        finally
        {
            if (reader != null)
            {
                writer.recycle();
                reader.recycle();
            }
        }

        // The proxy receives the metadata object passed in, which createConnection passes as the
        // shared field itself.
        PelvibexTopicConnectionProxy topicConnection =
            new PelvibexTopicConnectionProxy(
                this,
                krpc,
                connectionId,
                timestamp,
                factoryMetaData);

        krpc.setKRPCExceptionListener((IKRPCExceptionListener) topicConnection);

        return topicConnection;
    }
    /**
     * Sends request 2003 to revalidate connectionId and timeStamp on the given link. Unlike
     * request 2001, the metadata is always serialized with toStream, with no name-only branch for
     * old peers.
     */
    private ITopicConnection initRevalidatedConnection(
        PelvibexKRPCObject krpc,
        String userName,
        String password,
        ConnectionFactoryMetaData factoryMetaData,
        int connectionId,
        long timeStamp,
        String clientID)
        throws PelvibexException
    {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;

        int l_connectionId = 0;
        long timestamp = 0;
        try
        {
            writer = krpc.getRequestWriter();
            
            writer.initializeRequest(2003);

            factoryMetaData.toStream(writer, writer.getVersion());
            writer.writeUTF(userName);
            writer.writeUTF(password);
            // The id and timestamp being revalidated follow the credentials, as an int and then a
            // long.
            writer.writeInt(connectionId);
            writer.writeLong(timeStamp);
            
            // Writes false for the flag; the session-id variant writes true and the id at this
            // point.
            if (writer.getVersion() > 4384)
                writer.writeBoolean(false);
            // Here the three ids need a version above 4383, not 4359 as in request 2001. Example:
            // version 4384 sends the three ids but no flag, while 4385 sends both.
            if (writer.getVersion() > 4383)
            {
                Properties fiorProps = this.initialize();
                writer.writeUTF(
                    fiorProps.getProperty("PELVIBEX_SESSIONID"));
                writer.writeUTF(
                    fiorProps.getProperty("PELVIBEX_PRODUCERID"));
                writer.writeUTF(
                    fiorProps.getProperty("PELVIBEX_CONSUMERID"));
            }

            synchronized (krpc)
            {
                writer.sendRequest();
                reader = krpc.waitForReply();
            }
            
            l_connectionId = reader.readInt();
            timestamp = reader.readLong();
        }
        catch (InterruptedIOException e)
        {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted())
            {
                throw new ThreadInterruptedException(
                    PelvibexTopicConnectionFactoryProxy.class,
                    "USER_THREAD_INTERRUPT_ERROR",
                    "Thread_executing_initRevalidatedConnection_method_of_ConnectionFactoryProxy_interrupted,exception_occurred.",
                    e);
            }
            else
            {
                throw new ConnectionFailedException(
                    PelvibexTopicConnectionFactoryProxy.class,
                    "KERNEL_IO_ERROR",
                    "InterruptedIOException_occurred_while_executing_initRevalidatedConnection_method_of_ConnectionFactoryProxy.",
                    e);
            }
        }
        catch (Exception e)
        {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new UnsuccessfulOperationException(
                PelvibexTopicConnectionFactoryProxy.class,
                "CONNECTION_CREATION_FAILURE_ERROR",
                "JMSException_occurred_while_executing_initRevalidatedConnection_method_of_ConnectionFactoryProxy.",
                e);
        }
        catch (Throwable tr)
        {
            if (TRACE.Connection > 0)
                tr.printStackTrace();
            throw new UnsuccessfulOperationException(
                PelvibexTopicConnectionFactoryProxy.class,
                "CONNECTION_CREATION_FAILURE_ERROR",
                "Throwable_occurred_while_executing_initRevalidatedConnection_method_of_ConnectionFactoryProxy.");
        }
        finally
        {
            if (reader != null)
            {
                writer.recycle();
                reader.recycle();
            }
        }

        // Built with the id and timestamp read from the reply, not the ones passed in.
        PelvibexTopicConnectionProxy topicConnection =
            new PelvibexTopicConnectionProxy(
                this,
                krpc,
                l_connectionId,
                timestamp,
                factoryMetaData);

        krpc.setKRPCExceptionListener((IKRPCExceptionListener) topicConnection);

        return topicConnection;
    }
    
    /**
     * Same as initRevalidatedConnection, except that above version 4384 the flag is true and
     * sessionID follows it.
     */
    private ITopicConnection initRevalidatedConnectionWithSubject(
        PelvibexKRPCObject krpc,
        String userName,
        String password,
        ConnectionFactoryMetaData factoryMetaData,
        int connectionId, 
        long timeStamp,
        String clientID,
        String sessionID)
        throws PelvibexException
    {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;

        int l_connectionId = 0;
        long timestamp = 0;
        try
        {
            writer = krpc.getRequestWriter();
            
            writer.initializeRequest(2003);

            factoryMetaData.toStream(writer, writer.getVersion());
            writer.writeUTF(userName);
            writer.writeUTF(password);
            writer.writeInt(connectionId);
            writer.writeLong(timeStamp);
            
            if (writer.getVersion() > 4384)
            {
                writer.writeBoolean(true);
                writer.writeUTF(sessionID);
            }
            // Same threshold as initRevalidatedConnection, so at version 4384 the three ids are
            // sent without the flag and sessionID.
            if (writer.getVersion() > 4383)
            {
                Properties fiorProps = this.initialize();
                writer.writeUTF(
                    fiorProps.getProperty("PELVIBEX_SESSIONID"));
                writer.writeUTF(
                    fiorProps.getProperty("PELVIBEX_PRODUCERID"));
                writer.writeUTF(
                    fiorProps.getProperty("PELVIBEX_CONSUMERID"));
            }

            synchronized (krpc)
            {
                writer.sendRequest();
                reader = krpc.waitForReply();
            }
            
            l_connectionId = reader.readInt();
            timestamp = reader.readLong();
        }
        catch (InterruptedIOException e)
        {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted())
            {
                throw new ThreadInterruptedException(
                    PelvibexTopicConnectionFactoryProxy.class,
                    "USER_THREAD_INTERRUPT_ERROR",
                    "Thread_executing_initRevalidatedConnection_method_of_ConnectionFactoryProxy_interrupted,exception_occurred.",
                    e);
            }
            else
            {
                throw new ConnectionFailedException(
                    PelvibexTopicConnectionFactoryProxy.class,
                    "KERNEL_IO_ERROR",
                    "InterruptedIOException_occurred_while_executing_initRevalidatedConnection_method_of_ConnectionFactoryProxy.",
                    e);
            }
        }
        catch (Exception e)
        {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new UnsuccessfulOperationException(
                PelvibexTopicConnectionFactoryProxy.class,
                "CONNECTION_CREATION_FAILURE_ERROR",
                "JMSException_occurred_while_executing_initRevalidatedConnection_method_of_ConnectionFactoryProxy.",
                e);
        }
        catch (Throwable tr)
        {
            if (TRACE.Connection > 0)
                tr.printStackTrace();
            throw new UnsuccessfulOperationException(
                PelvibexTopicConnectionFactoryProxy.class,
                "CONNECTION_CREATION_FAILURE_ERROR",
                "Throwable_occurred_while_executing_initRevalidatedConnection_method_of_ConnectionFactoryProxy.");
        }
        finally
        {
            if (reader != null)
            {
                writer.recycle();
                reader.recycle();
            }
        }

        PelvibexTopicConnectionProxy topicConnection =
            new PelvibexTopicConnectionProxy(
                this,
                krpc,
                l_connectionId,
                timestamp,
                factoryMetaData);

        krpc.setKRPCExceptionListener((IKRPCExceptionListener) topicConnection);

        return topicConnection;
    }
    

    /**
     * Loads the named class and creates an instance through its no-argument constructor. A missing
     * class becomes InvalidClassNameException with the cause; any other failure becomes
     * UnsuccessfulOperationException without it.
     */
    private Object instantiateClass(String name) throws PelvibexException
    {
        Object object = null;
        try
        {
            Class client = Class.forName(name);
            object = client.newInstance();
        }
        catch (ClassNotFoundException e)
        {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new InvalidClassNameException(
                PelvibexTopicConnectionFactoryProxy.class,
                "CLASS_NOT_FOUND_EXCEPTION",
                "Failed_in_new_instance_of_",
                name,
                e);
        }
        catch (Throwable tr)
        {
            if (TRACE.Connection > 0)
                tr.printStackTrace();
            throw new UnsuccessfulOperationException(
                PelvibexTopicConnectionFactoryProxy.class,
                "CLASS_NOT_INITIALIZED_EXCEPTION",
                "Class_not_initialized_",
                name);
        }
        return object;
    }

    /** Puts the configured URL back and rethrows the failure of the last round. */
    private void restoreAndRethrow(String connectURL, Exception e) throws IOException, PelvibexException
    {
        // Putting the URL back leaves the shared metadata pointing at the starting server after a
        // failed call.
        if (connectURL != null)
            metaData.setConnectURL(connectURL);
        // The order of these tests decides the thrown type. An IOException reaches the callers'
        // catch and becomes ConnectionFailedException there.
        if (e instanceof IOException)
            throw (IOException) e;
        if (e instanceof PelvibexException)
            throw (PelvibexException) e;
        throw (RuntimeException) e;
    }

    /**
     * Closes a link if there is one and swallows any failure from close, so error paths can call
     * it without hiding the exception they are about to throw.
     */
    protected void closeLink(PelvibexKRPCObject krpc)
    {
        if (krpc == null)
            return;
        try
        {
            krpc.close();
        }
        catch (Exception e)
        {
        }
    }

    private String resolveBackupURLs(String allBackupURLs)
        throws MalformedURLException
    {
        String result = "";

        if (allBackupURLs == null || allBackupURLs.trim().length() == 0)
            return result;
            
        StringTokenizer st = new StringTokenizer(allBackupURLs, ";");
        while (st.hasMoreTokens())
        {
            String l_backupURL = st.nextToken();
            // java.net.URL rejects an entry with an unknown protocol, which surfaces as the
            // InvalidArgumentException in _lookupLeastLoaded.
            URL backupURL = new URL(l_backupURL);
            String backupURLofHost =
                toHttpAddress(backupURL.getHost(), backupURL.getPort());

            // The trim test lets the first entry go in without a leading semicolon.
            if (result.trim().length() != 0)
                result += (";" + backupURLofHost);
            else
                result = backupURLofHost;
        }
        return result;
    }

    private String toHttpAddress(String hostName, int port)
    {
        String retValue = null;
        StringBuffer httpURL = new StringBuffer("http://");
        try
        {
            // The comparison is by resolved address, so any name that resolves to the localhost
            // address matches, not only the literal name.
            if (InetAddress
                .getByName(hostName)
                .equals(InetAddress.getByName("localhost")))
                httpURL.append(InetAddress.getLocalHost().getHostAddress());
            else
                httpURL.append(hostName);
            httpURL.append(":").append(port);
            retValue = httpURL.toString();
        }
        catch (UnknownHostException e)
        {
        }
        return retValue;
    }
    /**
     * Makes sure the three id properties exist in the JVM-wide system properties, setting a
     * default only for each one that is missing. It returns the system properties object itself,
     * so values set here are seen by every later caller in the process.
     */
    public Properties initialize()
    {
        Properties props = System.getProperties();
        if (props.getProperty("PELVIBEX_SESSIONID") == null)
            props.setProperty("PELVIBEX_SESSIONID", "PelvibexSession");
        if (props.getProperty("PELVIBEX_PRODUCERID") == null)
            props.setProperty("PELVIBEX_PRODUCERID", "PelvibexProducer");
        if (props.getProperty("PELVIBEX_CONSUMERID") == null)
            props.setProperty("PELVIBEX_CONSUMERID", "PelvibexConsumer");
        return props;
    }
}
