package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.MQConnectionMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.PelvibexConnection;
import pelvibex.jms.runtime.PelvibexConnectionProperties;
import pelvibex.jms.runtime.PelvibexConnectionProxy;
import pelvibex.jms.runtime.PelvibexExceptionListenerAdapter;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.runtime.log2.PelvibexLogHandlerProxy;
import pelvibex.jms.runtime.ping.PingerProxy;
import pelvibex.jms.services.IConnection;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.log2.IHandler;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;
import pelvibex.jms.services.msg.def.PelvibexObjectMessage;
import pelvibex.jms.services.ping.IPinger;
import pelvibex.jms.services.ptp.IQConnectionConsumer;
import pelvibex.jms.services.ptp.IQueueConnection;
import pelvibex.jms.services.ptp.IQueueConnectionFactory;
import pelvibex.jms.services.ptp.IQueueReceiver;
import pelvibex.jms.services.ptp.IQueueSession;
import pelvibex.jms.util.PelvibexQueueImpl;
import pelvibex.jms.util.IPelvibexQueue;
import pelvibex.jms.util.IntMap;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.Destination;

/**
 * This acts as a proxy for the runtime implementation of QueueConnection
 * and associates itself with a QueueConnection located at the Server.
 *
 */
public class PelvibexQueueConnectionProxy extends PelvibexConnectionProxy
        implements IQueueConnection, IConnection, RtlErrorCodes {
    private static final boolean defaultEnabled = true;
    /**
     * Creator of this proxy; start() casts it to PelvibexQueueConnectionFactoryProxy when it needs
     * a separate receive channel.
     */
    private IQueueConnectionFactory connectionFactory = null;
    /**
     * Revalidation generation of this proxy. A server exception reaches the listener only when
     * this equals the owning connection's m_nConnectionRevalidationCount, compared under that
     * connection's lock object.
     */
    int ConnectionProxyCount = 0;
    /**
     * Channel that incoming messages are read from. It is null until start() succeeds, then holds
     * either the sync channel itself or a separate channel.
     */
    private PelvibexKRPCObject receiveKRPC;
    /**
     * Consumers keyed by their server-issued token. The receive paths look up the target of each
     * incoming message here, and revalidateConsumers walks every entry.
     */
    private IntMap consumers = null;
    /**
     * Copied once from the factory metadata in the constructor and afterwards only handed out by
     * getCompressionManager.
     */
    private String compressionManager = null;
    /**
     * Set through setOwningConnection; destroy, deleteTemporaryQueue and the
     * exception-notification paths all dereference it.
     */
    private PelvibexQueueConnection owningConnection = null;
    /**
     * Cached client identifier; null means not yet known, so getClientID asks the server.
     */
    private String clientID = null;

    /**
     * @param connectionFactory         factory that created this connection
     * @param m_syncCallsKRPC           the KRPC Writer & Reader used for sync.
     *                                  calls
     * @param m_token                 the token associated with the connection
     * @param m_metaData              ConnectionFactoryMetaData containing info.
     *                                about connection
     * @param clientID                clientID to be associated with connection
     * @param m_conID                 System Global Unique ConnectionID
     * @throws PelvibexException
     */
    public PelvibexQueueConnectionProxy(IQueueConnectionFactory connectionFactory,
                                       PelvibexKRPCObject m_syncCallsKRPC,
                                       int m_token,
                                       long m_conID,
                                       ConnectionFactoryMetaData m_metaData,
                                       String clientID)
            throws PelvibexException {
        this.connectionFactory = connectionFactory;
        this.m_syncCallsKRPC = m_syncCallsKRPC;
        this.m_token = m_token;
        // The token reaches the KRPC object before anything is sent. getConnectionProperties below
        // already performs a round trip during construction, so this line and the field
        // assignments above it must come first.
        this.m_syncCallsKRPC.setConnectionToken(this.m_token);
        this.m_conID = m_conID;
        this.m_connectionType = 1;
        consumers = new IntMap();
        m_pingerProxy = null;
        receiveKRPC = null;
        this.m_metaData = m_metaData;
        this.compressionManager = this.m_metaData.getCompressionManager();
        this.clientID = clientID;
        // Blocks on a server round trip. A failure here aborts construction with
        // ConnectionFailedException or ThreadInterruptedException.
        m_connectionProps = new PelvibexConnectionProperties(getConnectionProperties());
        m_syncCallsKRPC.setUseSingleSocketForSendReceive(useSingleSocketForSendReceive());
        //add listener for tracking "connection has become transportally invalid" from syncCallsKRPC
        m_syncCallsKRPC.setKRPCExceptionListener(this);
        //always check the "reader thread" used while using KRPCObject
        m_syncCallsKRPC.checkReaderThread();

        // A JVM system property overrides the encoding; only when it is absent is the value from
        // the server-supplied connection properties used.
        m_strEncodingFormat = System.getProperty("SYSTEM_ENCODING_FORMAT");
        if (m_strEncodingFormat == null)
            m_strEncodingFormat = m_connectionProps.getSystemEncoding();
        m_blargeUTFSupported = m_connectionProps.isLargeUTFSupported();
    }

    /**
     * Retrieve the client identifier of this connection as set by the
     * <I>setClientID (String)</I> method.
     *
     * @return String representing the client identifier of this connection
     * @throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
     */
    public String getClientID() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        ClientRequestWriter krw = null;
        ClientReplyReader krr = null;
        try {
            // The server is asked only on the first call, or after it answered with an empty
            // string; every later call returns the cache.
            if (clientID == null) {
                krw = m_syncCallsKRPC.getRequestWriter();
                krw.initializeRequest(5109);
                krw.writeInt(m_token);
                // The monitor on the sync channel pairs this send with its reply. Every request
                // method here locks the same object, so concurrent callers cannot read each
                // other's replies.
                synchronized (m_syncCallsKRPC) {
                    krw.sendRequest();
                    krr = m_syncCallsKRPC.waitForReply();
                }
                clientID = krr.readUTF();
                // An empty reply is stored as null, so a connection without an identifier returns
                // null and asks again next time. For example, a reply of "" gives null now and a
                // new request on the following call.
                if (clientID.equalsIgnoreCase(""))
                    clientID = null;
            }
            return clientID;
        } catch (InterruptedIOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            // Thread.interrupted() both tests and clears the interrupt flag. A user interrupt
            // therefore becomes ThreadInterruptedException without leaving the flag set, while a
            // timeout with no interrupt is reported as a connection failure.
            if (Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexQueueConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR", "InterruptedException_occurred_thread_executing__getClientID_method_of_PelvibexQueueConnectionProxy_", e);
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__getClientID_method_of_PelvibexQueueConnectionProxy_", e);
        } catch (IOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__getClientID_method_of_PelvibexQueueConnectionProxy_", e);
        } finally {
            // Writer and reader go back to their pools only when a reply was read; if sending or
            // waiting failed, neither is recycled here.
            if (krr != null) {
                krw.recycle();
                krr.recycle();
            }
        }
    }

    /**
     * Retrieve the connection metadata.
     *
     * @return the connection metadata.
     * @throws ConnectionFailedException, PelvibexException
     */
    public MQConnectionMetaData getConnectionMetaData() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        ClientRequestWriter krw = null;
        ClientReplyReader krr = null;
        try {
            krw = m_syncCallsKRPC.getRequestWriter();
            krw.initializeRequest(5101);
            krw.writeInt(m_token);
            synchronized (m_syncCallsKRPC) {
                krw.sendRequest();
                krr = m_syncCallsKRPC.waitForReply();
            }
            // A fresh metadata object is decoded from the reply on each call; nothing is cached.
            MQConnectionMetaData cmd = new MQConnectionMetaData();
            cmd.fromStream(krr);
            // Attaches the factory metadata this proxy was built with to the decoded server
            // result.
            cmd.setConnectionFactoryMetaData(m_metaData);
            return cmd;
        } catch (InterruptedIOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(PelvibexQueueConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_thread_executing__getConnectionMetaData_method_of_PelvibexQueueConnectionProxy_", e);
            }
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__getConnectionMetaData_method_of_PelvibexQueueConnectionProxy_", e);
        } catch (IOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__getConnectionMetaData_method_of_PelvibexQueueConnectionProxy_", e);
        } finally {
            if (krr != null) {
                krw.recycle();
                krr.recycle();
            }
        }
    }

    /**
     * Retrieves the systemwide connection ID
     *
     * @return System Global Unique ConnectionID
     */
    @Override
    public long getConnectionID() {
        return m_conID;
    }

    /**
     * Retrieves the connection token
     *
     * @return Connection Token
     */
    public int getConnectionToken() {
        return m_token;
    }

    /**
     * Retrieves connection properties at the server
     *
     * @return Hashtable containing list of connection properties
     */
    public Hashtable getConnectionProperties() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        ClientRequestWriter krw = null;
        ClientReplyReader krr = null;
        try {
            krw = m_syncCallsKRPC.getRequestWriter();
            krw.initializeRequest(5110);
            krw.writeInt(m_token);
            synchronized (m_syncCallsKRPC) {
                krw.sendRequest();
                krr = m_syncCallsKRPC.waitForReply();
            }
            Hashtable hash = new Hashtable();
            // The reply is a run of entries, each a nonzero marker byte followed by a key string
            // and a value string, ended by a zero byte. For example, 1,"a","x",1,"b","y",0 yields
            // {a=x, b=y}. A repeated key keeps its last value, and a reply starting with 0 gives
            // an empty table.
            while (krr.readByte() != 0)
                hash.put(krr.readUTF(), krr.readUTF());
            return hash;
        } catch (InterruptedIOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(PelvibexQueueConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_thread_executing__getConnectionProperties_method_of_PelvibexQueueConnectionProxy_", e);
            }
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__getConnectionProperties_method_of_PelvibexQueueConnectionProxy_", e);
        } catch (IOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__getConnectionProperties_method_of_PelvibexQueueConnectionProxy_", e);
        } finally {
            if (krr != null) {
                krw.recycle();
                krr.recycle();
            }
        }
    }

    /**
     * Retrieves the last access time for this virtual connection
     *
     * @return Last access time
     */
    public long getLastAccessTime() {
        // Fixed value; this proxy does not track access times, and setLastAccessTime does nothing
        // to match.
        return -1;
    }

    /**
     * Retrieves ExceptionListenerAdapter object associated with this connection
     *
     * @see: PelvibexExceptionListenerAdapter
     */
    public PelvibexExceptionListenerAdapter getExceptionListenerAdapter() {
        return m_exceptionHandler;
    }

    /**
     * Retrieves the alive status of the network connection
     *
     * @return Connection alive status
     */
    public boolean isAlive() {
        // Fixed value; no check of the network channel is made here.
        return false;
    }

    /**
     * Retrieves the name of the JMS server to which this connection is connected
     *
     * @return JMS Server name
     */
    public String getServerName() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        // -1 selects the unbounded wait in the overload below.
        return getServerName(-1);
    }

    /**
     * Fetches the server name once and caches it in m_serverName. A positive timeout bounds the
     * wait for the reply; zero or a negative value waits without limit.
     */
    public String getServerName(int timeout) throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        if (m_serverName != null) {
            return m_serverName;
        }

        ClientRequestWriter krw = null;
        ClientReplyReader krr = null;
        try {
            krw = m_syncCallsKRPC.getRequestWriter();
            krw.initializeRequest(5114);
            krw.writeInt(m_token);
            // The monitor is held for the whole wait, so other requests on this channel also block
            // for up to the timeout.
            synchronized (m_syncCallsKRPC) {
                krw.sendRequest();
                if (timeout > 0) {
                    krr = m_syncCallsKRPC.waitForReply(timeout);
                } else {
                    krr = m_syncCallsKRPC.waitForReply();
                }
            }
            // Cached only after a successful read; a failed or timed-out call leaves m_serverName
            // null, and the next call retries.
            m_serverName = krr.readUTF();
            return m_serverName;
        }
        catch (InterruptedIOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(PelvibexQueueConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_thread_executing__getServerName_method_of_PelvibexQueueConnectionProxy_", e);
            }
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__getServerName_method_of_PelvibexQueueConnectionProxy_", e);
        } catch (IOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__getServerName_method_of_PelvibexQueueConnectionProxy_", e);
        } finally {
            if (krr != null) {
                krw.recycle();
                krr.recycle();
            }
        }
    }

    /**
     * Retrieves the IPinger object which could be used to send ping messages
     *
     * @return IPinger object
     */
    public IPinger getPinger() throws PelvibexException {
        // Created on first use and reused on every later call.
        if (m_pingerProxy == null)
            m_pingerProxy = new PingerProxy(this, m_token, m_connectionType);
        return m_pingerProxy;
    }

    /**
     * Retrieves the KRPCObject used for sending ping messages
     *
     * @return PelvibexKRPCObject for pinging
     */
    @Override
    public PelvibexKRPCObject getPingConnection() {
        // Pings share the synchronous-call channel rather than using a channel of their own.
        return m_syncCallsKRPC;
    }

    /**
     * Method to set the client identifier for this connection.This method should be
     * called immediately after the connection is obtained and before using it. This
     * method cannot be called twice on the same connection.
     *
     * @param cid String representing the client identifier
     * @throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
     */
    public void setClientID(String cid) throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        ClientRequestWriter krw = null;
        ClientReplyReader krr = null;
        try {
            krw = m_syncCallsKRPC.getRequestWriter();
            krw.initializeRequest(5100);
            krw.writeInt(m_token);
            // The identifier goes to the server. The local clientID cache is not touched, so
            // getClientID keeps any value it already holds.
            krw.writeUTF(cid);
            synchronized (m_syncCallsKRPC) {
                krw.sendRequest();
                // The reply body is not read; the call completes once a reply has arrived.
                krr = m_syncCallsKRPC.waitForReply();
            }
        } catch (InterruptedIOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(PelvibexQueueConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_thread_executing__setClientID_method_of_PelvibexQueueConnectionProxy_" + cid, e);
            }
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__setClientID_method_of_PelvibexQueueConnectionProxy_", e);
        } catch (IOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__setClientID_method_of_PelvibexQueueConnectionProxy_", e);
        } finally {
            if (krr != null) {
                krw.recycle();
                krr.recycle();
            }
        }
    }

    /**
     * Sets the receive KRPCObject used by this Connection
     *
     * @param krpcObj the KRPCObject which is used to receive messages
     */
    public void setReceiveKRPCObject(Object krpcObj) throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        // Throws ClassCastException if the argument is not a PelvibexKRPCObject; start() always
        // passes its own receive channel.
        PelvibexKRPCObject krpcObjLocal = (PelvibexKRPCObject) krpcObj;
        ClientRequestWriter krw = null;
        ClientReplyReader krr = null;
        try {
            krw = krpcObjLocal.getRequestWriter();
            krr = krpcObjLocal.getReplyReader();
            // The registration travels on the given channel itself, not on the sync channel, so
            // the server ties that channel to this token.
            krw.initializeRequest(5106);
            krw.writeInt(m_token);
            // Locks the given channel; in single-socket mode that is the same object every sync
            // call locks.
            synchronized (krpcObjLocal) {
                krw.sendRequest();
                krr = krpcObjLocal.waitForReply();
            }
        } catch (InterruptedIOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(PelvibexQueueConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_thread_executing__setReceiveKRPCObject_method_of_PelvibexQueueConnectionProxy_", e);
            }
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__setReceiveKRPCObject_method_of_PelvibexQueueConnectionProxy_", e);
        } catch (IOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__setReceiveKRPCObject_method_of_PelvibexQueueConnectionProxy_", e);
        } finally {
            if (krr != null) {
                krw.recycle();
                krr.recycle();
            }
        }
    }

    /**
     * Sets the ExceptionListenerAdapter used by this connection
     *
     * @param adapter PelvibexExceptionListenerAdapter which shall be set to this connection
     */
    public void setExceptionListenerAdapter(PelvibexExceptionListenerAdapter adapter) {
        m_exceptionHandler = adapter;
    }

    /**
     * Does nothing for this connection
     */
    public void setLastAccessTime() {
        ;
    }

    /**
     * Start (or restart) a connection's delivery of incoming messages.
     *
     * @throws ConnectionFailedException
     * @throws PelvibexException
     */
    public synchronized void start() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        // Once a receive channel exists, a repeated call only resends the start request on it. The
        // method is synchronized so that two concurrent starts cannot both create and register one.
        if (receiveKRPC != null) {
            setReceiveKRPCObject(receiveKRPC);
            return;
        }

        try {
            // In single-socket mode, receiving reuses the synchronous-call channel. Otherwise a
            // second KRPC object is created from the factory. That path requires connectionFactory
            // to be a PelvibexQueueConnectionFactoryProxy.
            if (useSingleSocketForSendReceive()) {
                receiveKRPC = m_syncCallsKRPC;
                setReceiveKRPCObject(receiveKRPC);
            } else {
                //create a separate KRPC object to be used for receiving
                receiveKRPC = ((PelvibexQueueConnectionFactoryProxy) connectionFactory).createKRPC(this, m_metaData);
                setReceiveKRPCObject(receiveKRPC);
                // Set only after the registration reply, so the registration round trip still runs
                // under the channel's earlier timeout setting.
                receiveKRPC.setSoTimeout(0);
            }
            // Both paths mark the connection type on whichever object became the receive channel.
            receiveKRPC.setConnType(true);
        } catch (InterruptedIOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(PelvibexQueueConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_thread_executing__start_method_of_PelvibexQueueConnectionProxy_", e);
            }
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__start_method_of_PelvibexQueueConnectionProxy_", e);
        } catch (IOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__start_method_of_PelvibexQueueConnectionProxy_", e);
        }
        if (TRACE.Connection > 2)
            System.out.println("Starting Connection. Token : " + m_token);
    }

    /**
     * Changes the read timeout of the sync channel only; a separate receive channel keeps its own.
     * Any I/O failure is reported as UnsuccessfulOperationException without the original cause
     * attached.
     */
    public void resetSocketTimeout(int timeout) throws UnsuccessfulOperationException, PelvibexException {
        try {
            m_syncCallsKRPC.setSoTimeout(timeout);
        } catch (IOException e) {
            if (TRACE.Connection > 0)
                e.printStackTrace();
            throw new UnsuccessfulOperationException(PelvibexQueueConnectionProxy.class, "Error_occured_while_trying_to_reset_socket_timeout_to_0");
        }
    }

    /**
     * Used to temporarily stop a Connection's delivery of incoming messages.
     * It can be restarted using its start method.
     *
     * @throws ConnectionFailedException
     * @throws PelvibexException
     */
    public synchronized void stop() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        ClientRequestWriter krw = null;
        ClientReplyReader krr = null;
        try {
            // Sent on the sync channel. receiveKRPC stays set, so a later start() only re-sends
            // the registration on the existing receive channel.
            krw = m_syncCallsKRPC.getRequestWriter();
            krw.initializeRequest(5105);
            krw.writeInt(m_token);
            synchronized (m_syncCallsKRPC) {
                krw.sendRequest();
                krr = m_syncCallsKRPC.waitForReply();
            }
        } catch (InterruptedIOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(PelvibexQueueConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_thread_executing__stop_method_of_PelvibexQueueConnectionProxy_", e);
            }
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__stop_method_of_PelvibexQueueConnectionProxy_", e);
        } catch (IOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__stop_method_of_PelvibexQueueConnectionProxy_", e);
        } finally {
            if (krr != null) {
                krw.recycle();
                krr.recycle();
            }
        }

        if (TRACE.Connection > 2)
            System.out.println("Stopping Connection. Token : " + m_token);
    }

    /**
     * Create an QueueSession.
     *
     * @param acknowledgeMode Indicates if the session consumer acknowledges
     *                        when message is received.
     * @return QueueSession that transacts and consumes messages at the Pelvibex
     *         Server
     * @throws ConnectionFailedException
     * @throws PelvibexException
     */
    public IQueueSession createQueueSession(int acknowledgeMode)
            throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {

        ClientRequestWriter krw = null;
        ClientReplyReader krr = null;
        try {
            krw = m_syncCallsKRPC.getRequestWriter();
            krw.initializeRequest(5102);
            krw.writeInt(m_token);
            // The acknowledge mode is sent as given; no local check is made.
            krw.writeInt(acknowledgeMode);
            synchronized (m_syncCallsKRPC) {
                krw.sendRequest();
                krr = m_syncCallsKRPC.waitForReply();
            }
            // Each call yields a new session proxy bound to this connection and the server-issued
            // token. Sessions are not entered into consumers.
            int sessionToken = krr.readInt();
            return new PelvibexQueueSessionProxy(this, sessionToken);
        } catch (InterruptedIOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(PelvibexQueueConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_thread_executing__createQueueSession_method_of_PelvibexQueueConnectionProxy_", e);
            }
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__createQueueSession_method_of_PelvibexQueueConnectionProxy_", e);
        } catch (IOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__createQueueSession_method_of_PelvibexQueueConnectionProxy_", e);
        } finally {
            if (krr != null) {
                krw.recycle();
                krr.recycle();
            }
        }
    }

    /**
     * Overrides the close method of PelvibexConnectionProxy
     *
     * @throws ConnectionFailedException
     * @throws PelvibexException
     */
    @Override
    public void _close() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        ClientRequestWriter krw = null;
        ClientReplyReader krr = null;
        try {
            krw = m_syncCallsKRPC.getRequestWriter();
            krw.initializeRequest(5103);
            krw.writeInt(m_token);
            synchronized (m_syncCallsKRPC) {
                krw.sendRequest();
                krr = m_syncCallsKRPC.waitForReply();
            }
            // The sync channel is closed right after the close reply; destroy() in the finally
            // block closes it again, along with the receive channel.
            m_syncCallsKRPC.close();
        } catch (InterruptedIOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(PelvibexQueueConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_thread_executing__close_method_of_PelvibexQueueConnectionProxy_", e);
            }
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__close_method_of_PelvibexQueueConnectionProxy_", e);
        } catch (IOException e) {
            // A plain I/O failure during close is only traced, not thrown, so closing a connection
            // whose channel is already broken still completes locally.
            if (TRACE.Connection > 0)
                e.printStackTrace();
        } finally {
            // Runs on every outcome, including thrown exceptions: registrations are dropped and
            // resources released even if the server never answered.
            consumers.clear();
            destroy();
            if (krr != null) {
                krw.recycle();
                krr.recycle();
            }
        }
    }

    /**
     * Release all the resources associated with this connection
     */
    public void destroy() {
        try {
            // Brief pause before the channels close. An interrupt during it is swallowed, and
            // because sleep clears the interrupt flag when it throws, that flag is not restored.
            Thread.sleep(32);
        } catch (Exception e) {
        }
        // Each resource is closed in its own try block so one failure does not skip the rest. In
        // single-socket mode receiveKRPC is the same object and is closed a second time.
        try {
            if (m_syncCallsKRPC != null) {
                m_syncCallsKRPC.close();
            }
        } catch (Exception e) {
        }
        try {
            if (receiveKRPC != null)
                receiveKRPC.close();
        } catch (Exception e) {
        }
        try {
            if (m_pingerProxy != null)
                m_pingerProxy.stop();
        } catch (Exception e) {
        }
        // The owner is told last, after the channels and pinger are shut down; without an owner,
        // nothing is notified.
        if (owningConnection != null) {
            owningConnection.onDisconnect();
        }
    }

    /**
     * Empty: no admin check is made for this connection type.
     */
    public void verifyAdminConnection() throws PelvibexException {
    }

    /**
     * Receives data on the socket opened for this connection and delivers
     * the received messages to the corresponding consumers.
     *
     * @param timeout timeOut set for connection object
     * @throws ConnectionFailedException
     * @throws PelvibexException
     */
    public IPelvibexQueue receive(int timeout)
            throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        // Picks the transport from the receive channel's type: HTTP polls with a request, while
        // any other type reads messages the server pushes.
        if (receiveKRPC.getConnectionType().equals("HTTP"))
            _receiveHTTP();
        else
            _receiveTCP();
        // Messages are handed to their consumers inside the helpers, so nothing is returned.
        return null;
    }

    /**
     * Method to interpret a message over HTTP
     */
    public void _receiveHTTP() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        // Guards against a call made before start() has bound a receive channel.
        if (receiveKRPC == null) {
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "NULL_SOCKET_ENCOUNTERED", "Failed_to_receive_data_m_receiveKRPC_object_is_null");
        }
        ClientReplyReader krr = null;
        try {
            ClientRequestWriter krw = receiveKRPC.getRequestWriter();
            krw.initializeRequest(5112);
            krw.writeInt(m_token);
            // The poll request carries the token and the polling interval from the connection
            // properties.
            krw.writeInt(m_connectionProps.getHTTPPolingInterval());
            synchronized (receiveKRPC) {
                krw.sendRequest();
                // The receive channel's monitor is held while waiting, so at most one poll at a
                // time is outstanding on it.
                krr = receiveKRPC.waitForMessages();
            }
            //if the received message is an exception kind of a message
            //raise a flag indicating a connection re-validation
            if (krr.getType() == IPelvibexConstants.REPLY_EXCEPTION) {
                String errCode = krr.readUTF();
                String errMsg = krr.readUTF();
                PelvibexException e = new PelvibexException(PelvibexQueueConnectionProxy.class, "KERNEL_SIDE_EXCEPTION_ERROR", "SERVER_ERROR", errCode, errMsg);
                // Every registered consumer is revalidated before the listener is informed.
                revalidateConsumers();
                if (m_exceptionHandler != null)
                    synchronized (owningConnection.syncObjectForRevalidateCount) {
                        // Only a proxy whose ConnectionProxyCount matches the owner's current
                        // revalidation count reports the exception; the comparison runs under the
                        // owner's lock object.
                        if (ConnectionProxyCount == owningConnection.m_nConnectionRevalidationCount)
                            m_exceptionHandler.onException(e);
                    }
            } else if (krr.getType() == IPelvibexConstants.PING_REPLY_CODE) {
                if (TRACE.Pinging > 5)
                    System.out.println("Ping reply code received.");
                // A ping reply carries no messages, so nothing more is read or delivered.
                return;
            }

            // A zero status byte means a batch follows; any other value ends the call without
            // delivery.
            if (krr.readByte() == 0) {
                IPelvibexQueue fmq = readMessageQueue(krr, krr.getVersion());
                PelvibexHTTPMessage fhm = null;
                //deliver messages one by one asynchronously to corresponding consumer
                while ((fhm = (PelvibexHTTPMessage) fmq.pop()) != null) {
                    IQueueConsumer qcons = getConsumer(fhm.getHashCode());
                    if (qcons != null) {
                        PelvibexMessage msg = (PelvibexMessage) fhm.getMessage();
                        if (msg != null) {
                            // Messages become read-only before the consumer sees them. The
                            // reply-to destination travels as bytes and is rebuilt into a
                            // Destination just before delivery.
                            msg.setReadOnly();
                            byte[] arr = msg.getJMSReplyToAsBytes();
                            if (arr != null) msg.setJMSReplyTo(convertByteArrayToDestination(arr));
                            qcons.deliverMessage(msg);
                        }
                    }
                }
            }
        } catch (InterruptedIOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(PelvibexQueueConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_thread_executing__receive_method_of_PelvibexQueueConnectionProxy_", e);
            }
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__receive_method_of_PelvibexQueueConnectionProxy_", e);
        } catch (IOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__receive_method_of_PelvibexQueueConnectionProxy_", e);
        } finally {
            // Only the reader is recycled in this method.
            if (krr != null)
                krr.recycle();
        }
    }

    /**
     * Delete a Temporary Queue with the specified name
     *
     * @param qmd QueueMetaData describing a TemporaryQueue
     * @throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
     */
    public void deleteTemporaryQueue(QueueMetaData qmd) throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        // If the owning connection is no longer alive, the request is skipped without error, and
        // this call deletes nothing.
        if (!(owningConnection.isAlive()))
            return;
        ClientRequestWriter krw = null;
        ClientReplyReader krr = null;
        try {
            krw = m_syncCallsKRPC.getRequestWriter();
            krr = m_syncCallsKRPC.getReplyReader();
            krw.initializeRequest(5113);
            krw.writeInt(m_token);

            // The queue metadata is written in the writer's format version, so both ends agree on
            // its layout.
            qmd.toStream(krw, krw.getVersion());
            synchronized (m_syncCallsKRPC) {
                krw.sendRequest();
                krr = m_syncCallsKRPC.waitForReply();
            }
        } catch (InterruptedIOException e) {
            // Unlike the other requests, failures here are rethrown without being traced first.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(PelvibexQueueConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_thread_executing__deleteTemporaryQueue_method_of_PelvibexQueueConnectionProxy_", e);
            }
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__deleteTemporaryQueue_method_of_PelvibexQueueConnectionProxy_", e);
        } catch (IOException e) {
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "IOException_occurred_thread_executing__deleteTemporaryQueue_method_of_PelvibexQueueConnectionProxy_", e);
        } finally {
            if (krr != null) {
                krw.recycle();
                krr.recycle();
            }
        }
    }

    /**
     * Method to interpret a message over TCP
     */
    public void _receiveTCP() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        if (receiveKRPC == null) {
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "NULL_SOCKET_ENCOUNTERED", "Failed_to_receive_data_m_receiveKRPC_object_is_null");
        }
        ClientReplyReader krr = null;
        try {
            // No request is sent: in TCP mode the server pushes batches, and this call blocks
            // until one arrives.
            krr = receiveKRPC.waitForMessages();

            //if the received message is an exception kind of a message
            //raise a flag indicating a connection re-validation
            if (krr.getType() == IPelvibexConstants.REPLY_EXCEPTION) {
                String errCode = krr.readUTF();
                String errMsg = krr.readUTF();
                PelvibexException e = new PelvibexException(PelvibexQueueConnectionProxy.class, "KERNEL_SIDE_EXCEPTION_ERROR", "SERVER_ERROR", errCode, errMsg);
                revalidateConsumers();
                if (m_exceptionHandler != null)
                    synchronized (owningConnection.syncObjectForRevalidateCount) {
                        if (ConnectionProxyCount == owningConnection.m_nConnectionRevalidationCount)
                            m_exceptionHandler.onException(e);
                    }
            } else if (krr.getType() == IPelvibexConstants.PING_REPLY_CODE) {
                if (TRACE.Pinging > 5)
                    System.out.println("Ping reply code received.");
                return;
            }

            //message count is available only in version 3566 onwards.
            int version = krr.getVersion();
            // These defaults make an old-format reply act as a single message, with delivery
            // governed by the done byte.
            int messageCount = 1;
            byte done = 0;
            // For example, version 3566 with a count of 3 reads one consumer token, then three
            // messages for it. An older reply with done byte 0 reads one token and one message,
            // while a nonzero done byte reads nothing further.
            if (version >= 3566) {
                messageCount = krr.readInt();
            } else {
                done = krr.readByte();
            }

            // A count of zero or less, or a nonzero done byte, ends the call without reading
            // further.
            if (messageCount > 0 && done == 0) {
                IQueueConsumer qcons;
                // A single consumer token precedes the whole batch, so every message in it goes to
                // the same consumer. If none is registered under that token, the messages are
                // neither read nor delivered.
                qcons = getConsumer(krr.readInt());
                if (qcons != null) {

                    PelvibexMessage msg;

                    for (int index = 0; index < messageCount; index++) {
                        // The large-UTF flag is passed to the factory here, whereas the HTTP path
                        // sets it on the message after creation.
                        msg = (PelvibexMessage) PelvibexMessageFactory.generatePelvibexMessage(krr, krr.getVersion(), m_blargeUTFSupported);
                        // set isThreadContextClassLoaderUsed on the message (applicable only in case of ObjectMessage )

                        boolean isThreadContextClassLoaderUsed = m_metaData.isThreadContextClassLoaderUsed();
                        // instanceof is false for null, so a null message skips this step as well
                        // as the delivery below.
                        if (msg instanceof PelvibexObjectMessage) {
                            ((PelvibexObjectMessage) msg).setIsThreadContextClassLoaderUsed(isThreadContextClassLoaderUsed);
                        }

                        if (msg != null) {
                            msg.setReadOnly();
                            byte[] arr = msg.getJMSReplyToAsBytes();
                            if (arr != null) msg.setJMSReplyTo(convertByteArrayToDestination(arr));
                            qcons.deliverMessage(msg);
                        }
                    }
                }
            }
        } catch (InterruptedIOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(PelvibexQueueConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_thread_executing__receiveTCP_method_of_PelvibexQueueConnectionProxy_", e);
            }
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__receiveTCP_method_of_PelvibexQueueConnectionProxy_", e);
        } catch (IOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__receiveTCP_method_of_PelvibexQueueConnectionProxy_", e);
        } finally {
            if (krr != null)
                krr.recycle();
        }
    }

    /**
     * Called in case of a ping failure
     */
    public void onPingFailure() {
        // Only prints a line; no reconnect or listener call happens here.
        System.out.println("Ping Failure for Connection " + this);
    }

    /**
     * Creating a separate ping connection is no longer supported.
     *
     * @throws Exception always
     */
    public Object createPingConnection() throws Exception {
        // Always throws, whatever state the connection is in.
        throw new IllegalOperationException(PelvibexQueueConnectionProxy.class, "Not_supported_any_more_and_will_be_removed_from_IQueueConnection_interface");
    }

    /**
     * Creates a Connection Consumer which listens to JMS Server for events
     *
     * @param Selector JMS Message Selector
     * @param QName    Queue NAme
     * @return QConnectionConsumer which is returned from JMS Server
     */
    public IQConnectionConsumer createConnectionConsumer(String QName, String Selector)
            throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        ClientRequestWriter krw = null;
        ClientReplyReader krr = null;
        try {
            krw = m_syncCallsKRPC.getRequestWriter();
            krw.initializeRequest(5115);
            krw.writeInt(m_token);
            // The queue name is written as a UTF string, the selector separately as
            // length-prefixed bytes.
            krw.writeUTF(QName);
            // A null selector is sent as length 0, the same encoding an empty selector gets.
            if (Selector == null)
                krw.writeInt(0);
            else {
                // getBytes() uses the platform default charset; for example, "a=1" is sent as the
                // int 3 followed by those three bytes.
                byte[] arr = Selector.getBytes();
                krw.writeInt(arr.length);
                krw.write(arr);
            }
            synchronized (m_syncCallsKRPC) {
                krw.sendRequest();
                krr = m_syncCallsKRPC.waitForReply();
            }
            int consumerToken = krr.readInt();
            PelvibexQConnectionConsumerProxy consumer = new PelvibexQConnectionConsumerProxy(this, consumerToken);
            // Registered under the server token so the receive paths can route messages to this
            // consumer.
            consumers.put(consumerToken, consumer);
            return consumer;
        } catch (InterruptedIOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(PelvibexQueueConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_thread_executing__createConnectionConsumer_method_of_PelvibexQueueConnectionProxy_", e);
            }
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__createConnectionConsumer_method_of_PelvibexQueueConnectionProxy_", e);
        } catch (IOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__createConnectionConsumer_method_of_PelvibexQueueConnectionProxy_", e);
        } finally {
            if (krr != null) {
                krw.recycle();
                krr.recycle();
            }
        }
    }

    /**
     * Method is called by the virtual connection to set up the logging over
     * JMS
     *
     * @param m_properties JMS specific initialization properties
     * @return IHandler that is created at server and can be used to log messages to that queue
     */
    @Override
    public IHandler _createLogHandler(Properties m_properties)
            throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        ClientRequestWriter krw = null;
        ClientReplyReader krr = null;
        try {
            krw = m_syncCallsKRPC.getRequestWriter();
            krw.initializeRequest(5116);
            krw.writeInt(m_token);
            int nCount = 0;
            // A null Properties is sent as a count of 0 with no pairs following.
            if (m_properties != null) nCount = m_properties.size();
            krw.writeInt(nCount);
            if (m_properties != null) {
                // After the count, each name is followed by its value, both written as UTF
                // strings.
                Enumeration m_enumeration = m_properties.propertyNames();
                while (m_enumeration.hasMoreElements()) {
                    String key = (String) m_enumeration.nextElement();
                    String val = m_properties.getProperty(key);
                    krw.writeUTF(key);
                    krw.writeUTF(val);
                }
            }
            synchronized (m_syncCallsKRPC) {
                krw.sendRequest();
                krr = m_syncCallsKRPC.waitForReply();
            }
            // The handler shares the sync channel and is identified by the token the server
            // returns.
            return new PelvibexLogHandlerProxy(m_syncCallsKRPC, krr.readInt());
        } catch (InterruptedIOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(PelvibexQueueConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                        "InterruptedException_occurred_thread_executing__createLogHandler_method_of_PelvibexQueueConnectionProxy_", e);
            }
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__createLogHandler_method_of_PelvibexQueueConnectionProxy_", e);
        } catch (IOException e) {
            if (TRACE.Connection > 1) e.printStackTrace();
            throw new ConnectionFailedException(PelvibexQueueConnectionProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException_occurred_thread_executing__createLogHandler_method_of_PelvibexQueueConnectionProxy_", e);
        } finally {
            if (krr != null) {
                krw.recycle();
                krr.recycle();
            }
        }
    }

    //------------------------------------------------------------------------//
    //helper methods
    //------------------------------------------------------------------------//

    /**
     * @param queueConsumerToken
     * @return IQueueConsumer that is associated with specified token
     */
    IQueueConsumer getConsumer(int queueConsumerToken) {
        // Returns null when no consumer is registered under the token; the cast assumes every
        // stored entry is an IQueueConsumer.
        return (IQueueConsumer) consumers.get(queueConsumerToken);
    }

    String getCompressionManager() {
        return compressionManager;
    }

    void setOwningConnection(PelvibexQueueConnection owner) {
        owningConnection = owner;
    }

    /**
     * Lets other classes in this package register a receiver under its server token so the receive
     * paths can find it.
     */
    void addConsumer(int token, IQueueReceiver consumer) {
        consumers.put(token, consumer);
    }

    boolean removeConsumer(int token) {
        // True only if an entry was present for the token.
        return (consumers.remove(token) != null);
    }

    void onConsumerClose(int consumerToken) {
        // Same removal as removeConsumer, with the result discarded.
        consumers.remove(consumerToken);
    }


    /**
     * @param krr DataInput from KRPC Reply
     * @return IPelvibexQueue containing PelvibexMessages
     * @throws UnsuccessfulOperationException
     * @throws PelvibexException
     */
    private IPelvibexQueue readMessageQueue(DataInput krr, int version)
            throws UnsuccessfulOperationException, PelvibexException {
        int msgLen;
        PelvibexMessage msg;
        PelvibexQueueImpl queue = new PelvibexQueueImpl();
        int qtoken;

        try {
            // Layout: an int count, then for each entry an int consumer token followed by the
            // message. For example, a count of 2 reads token, message, token, message; a count of
            // zero or less yields an empty queue.
            msgLen = krr.readInt();

            for (int i = 0; i < msgLen; i++) {
                qtoken = krr.readInt();

                // set isThreadContextClassLoaderUsed on the message (applicable only in case of ObjectMessage )
                boolean isThreadContextClassLoaderUsed = m_metaData.isThreadContextClassLoaderUsed();
                // Unlike the TCP path, the large-UTF flag is applied after the message is created.
                msg = (PelvibexMessage) PelvibexMessageFactory.generatePelvibexMessage(krr, version);
                msg.setLargeUTFSupported(m_blargeUTFSupported);

                if (msg instanceof PelvibexObjectMessage)
                    ((PelvibexObjectMessage) msg).setIsThreadContextClassLoaderUsed(isThreadContextClassLoaderUsed);

                // The token stays with the message so _receiveHTTP can route each entry
                // separately.
                queue.push(new PelvibexHTTPMessage(msg, qtoken));
            }
            return queue;
        } catch (IOException e) {
            if (TRACE.Connection > 1)
                e.printStackTrace();
            // Any read failure discards the partly filled queue and surfaces as
            // UnsuccessfulOperationException.
            throw new UnsuccessfulOperationException("MESSAGE_READ_ERROR", e);
        }
    }

    /**
     * Called on every exception reply before the listener is notified. Every entry must implement
     * IQueueConsumer, or the cast throws.
     */
    private void revalidateConsumers() {
        Enumeration elements = consumers.elements();
        while (elements.hasMoreElements())
            ((IQueueConsumer) elements.nextElement()).revalidate();
    }

    /**
     * Rebuilds a reply-to destination from its serialized form: a UTF class name followed by that
     * class's metadata. The name is matched by prefix, so one beginning with pelvibex.jms.md.Queue
     * yields a queue and one beginning with pelvibex.jms.md.Topic yields a topic.
     */
    private Destination convertByteArrayToDestination(byte[] destinationInBinary)
            throws InvalidArgumentException, PelvibexException {
        ByteArrayInputStream bais = new
                ByteArrayInputStream(destinationInBinary);
        DataInputStream dis = new DataInputStream(bais);
        String className = null;
        try {
            className = dis.readUTF();
            if (className.startsWith("pelvibex.jms.md.Queue")) {
                JMSMetaData qmd = new QueueMetaData();
                qmd.fromStream(dis);
                // The factories are loaded lazily, on first need.
                if (PelvibexConnection.PTP_FACTORY == null) {
                    PelvibexConnection.loadAllServices();
                }
                return (PelvibexQueue) PelvibexConnection.PTP_FACTORY.createDestination(qmd);
            } else if (className.startsWith("pelvibex.jms.md.Topic")) {
                JMSMetaData qmd = new TopicMetaData();
                qmd.fromStream(dis);
                if (PelvibexConnection.PUBSUB_FACTORY == null) {
                    PelvibexConnection.loadAllServices();
                }
                // If the pub/sub factory is still missing after loading, the XPUBSUB factory
                // builds the topic instead.
                if (PelvibexConnection.PUBSUB_FACTORY == null)
                    return PelvibexConnection.XPUBSUB_FACTORY.createDestination(qmd);
                return PelvibexConnection.PUBSUB_FACTORY.createDestination(qmd);
            }
        } catch (Throwable th) {
            if (TRACE.Publisher > 0) {
                th.printStackTrace();
            }
            // Any Throwable, including read errors and a missing factory, becomes
            // InvalidArgumentException carrying the class name, which is null if even the name
            // could not be read.
            throw new InvalidArgumentException(PelvibexQueueConnectionProxy.class, "INVALID_ADMINISTERED_OBJECT", "PelvibexQueueConnectionProxy.convertByteArrayToDestination.toBefilled0", className);
        }
        // Reached only when the name matched neither prefix.
        throw new InvalidArgumentException(PelvibexQueueConnectionProxy.class, "INVALID_ADMINISTERED_OBJECT", "PelvibexQueueConnectionProxy.convertByteArrayToDestination.toBefilled1", className);
    }
}
