/*
 * Client-side proxy for a publish/subscribe connection that turns each connection operation into a
 * numbered request on a KRPC channel, usually carrying the connection token, and decodes the
 * server's reply. Synchronous calls run on m_syncCallsKRPC while holding its monitor. start() sets
 * up m_receiveKRPC, which receive() later drains through one of six receiver strategies chosen by
 * transport, blocking-receive setting, optimized-TCP flag and communication version. Incoming
 * message blocks are routed by consumer id through the consumers map to
 * ITopicConsumer.deliverMessage. Server error replies revalidate every registered consumer and may
 * be reported to the exception listener; _close() and destroy() tear down both channels and the
 * pinger, then notify the owning connection.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.DurableSubscriberKilledException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IOOperationFailureException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.MQConnectionMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.PelvibexConnection;
import pelvibex.jms.runtime.PelvibexConnectionProperties;
import pelvibex.jms.runtime.PelvibexConnectionProxy;
import pelvibex.jms.runtime.PelvibexExceptionListenerAdapter;
import pelvibex.jms.runtime.RTLConstants;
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
import pelvibex.jms.services.msg.IMessageGroup;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;
import pelvibex.jms.services.msg.def.PelvibexObjectMessage;
import pelvibex.jms.services.ping.IPinger;
import pelvibex.jms.services.pubsub.ITopicConnection;
import pelvibex.jms.services.pubsub.ITopicConnectionFactory;
import pelvibex.jms.services.pubsub.ITopicDConnectionConsumer;
import pelvibex.jms.services.pubsub.ITopicSession;
import pelvibex.jms.util.PelvibexQueueImpl;
import pelvibex.jms.util.IPelvibexQueue;
import pelvibex.jms.util.IntMap;
import pelvibex.jms.util.queues.ControlledQueue;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.JMSException;

public class
	PelvibexTopicConnectionProxy
	extends PelvibexConnectionProxy
	implements ITopicConnection, IConnection, RtlErrorCodes
{
	
	
	/**
	 * Public and mutable; the constructor replaces this default with the serializeWhilePublishing
	 * connection property, so the true value only holds before construction finishes.
	 */
	public boolean SERIALIZE_WHILE_PUBLISHING = true;
	

	/**
	 * Starts at the runtime's default buffer size; it is public and non-final, so each instance
	 * can be changed from outside.
	 */
	public int CONNECTION_BUFFER_SIZE = RTLConstants.DEFAULT_CONNECTION_BUFFER_SIZE;

	

    /**
     * Channel that incoming messages are read from; null until start() runs, and it may be the
     * very same object as m_syncCallsKRPC when a single socket is used for send and receive.
     */
    PelvibexKRPCObject m_receiveKRPC;

	

	/**
	 * Used to open extra KRPC channels, both the separate receive channel in start() and each ping
	 * channel in createPingConnection().
	 */
	PelvibexTopicConnectionFactoryProxy	m_connectionFactory;
	/**
	 * Compared with the owning connection's revalidation count before a server error is passed to
	 * the exception listener; this class only reads it, so it stays at 0 unless code elsewhere in
	 * the package sets it.
	 */
	int									m_nConnectionProxyCount = 0;

    /*
    * This keeps a reference to a recyclable RequestWriter,
    * which is used in sendMessages() only.
    */
    ClientRequestWriter m_writer = null;

	/*
	*   Consumers of this connection, keyed by consumer id.
	*/
	private IntMap consumers;
	/**
	 * Defaults to true and is then replaced by the useOptimizedTCP property; together with a
	 * communication version above 3466 it selects the optimized receivers in receive().
	 */
	private boolean optimizedTcp=true;
	/**
	 * Must be set through setOwningConnection before deleteTemporaryTopic or any server-error path
	 * runs, because those dereference it without a null check; destroy() checks it before calling
	 * onDisconnect.
	 */
	private PelvibexTopicConnection owningConnection;
	private String compressionManager=null;
	/**
	 * Built lazily on the first receive() call and then kept, so the receive strategy is fixed by
	 * the settings seen at that first call.
	 */
	private TopicConnectionReceiver receiver=null;

    /**
     * Reported by isAlive(); it is cleared by setClosed() and by a failed prepareSendMessage(),
     * and nothing in this class sets it back to true.
     */
    private boolean alive = true;

	private static final boolean intFlag=true;

	/**
	*   This constructs the connection proxy.
	*/
	protected
		PelvibexTopicConnectionProxy(
			ITopicConnectionFactory factory,
			PelvibexKRPCObject syncCallsKRPC,
			int token,
			long conID,
			ConnectionFactoryMetaData metaData )
		throws PelvibexException
	{
		// The factory must actually be a PelvibexTopicConnectionFactoryProxy; any other
		// ITopicConnectionFactory fails here with a ClassCastException.
		m_connectionFactory	=	(PelvibexTopicConnectionFactoryProxy)factory;
		m_syncCallsKRPC	=	syncCallsKRPC;
		m_token = token;
        // The token is pushed into the KRPC object so that later requests and the pinger refer to
        // this connection.
        m_syncCallsKRPC.setConnectionToken( m_token );
		m_conID = conID;
		m_connectionType = 0;// For TOPIC
		consumers		=	new IntMap();
		m_pingerProxy	=	null;
		m_receiveKRPC	=	null;

		m_metaData = metaData;

		compressionManager = m_metaData.getCompressionManager();

		// getConnectionProperties() sends request 2110 over the network during construction, so
		// m_syncCallsKRPC and m_token must already be assigned above; the server's answer then
		// drives every flag read below.
		m_connectionProps = new PelvibexConnectionProperties(getConnectionProperties());

		SERIALIZE_WHILE_PUBLISHING = m_connectionProps.serializeWhilePublishing();
		optimizedTcp = m_connectionProps.useOptimizedTCP();

        // Registers this proxy as the listener for channel exceptions after the single-socket
        // choice has been taken from the connection properties.
        m_syncCallsKRPC.setUseSingleSocketForSendReceive(useSingleSocketForSendReceive());
        m_syncCallsKRPC.setKRPCExceptionListener(this);
        m_syncCallsKRPC.checkReaderThread();
		// A SYSTEM_ENCODING_FORMAT system property overrides the server-supplied encoding; the
		// connection property is used only when the system property is absent.
		m_strEncodingFormat = System.getProperty( "SYSTEM_ENCODING_FORMAT" );
		if( m_strEncodingFormat == null )
			m_strEncodingFormat = m_connectionProps.getSystemEncoding();

		// Copied onto every message built in readMessages() and passed to the message factory in
		// dispatchReply().
		m_blargeUTFSupported = m_connectionProps.isLargeUTFSupported();
	}

    public PelvibexExceptionListenerAdapter getExceptionListenerAdapter()
    {
        return m_exceptionHandler;
    }

	/**
	*	Gets the connection meta data for the connection.
	*/
	public MQConnectionMetaData	getConnectionMetaData()
		throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
	{
		ClientRequestWriter	writer	=	null;
		ClientReplyReader	reader	=	null;
		try
		{
			writer	=	m_syncCallsKRPC.getRequestWriter();
			writer.initializeRequest( 2102 );
			writer.writeInt	(	m_token	);

			// Holding the channel's monitor across both sending and waiting keeps another thread
			// from sending on the same channel in between, so the reply read here answers this
			// request.
			synchronized( m_syncCallsKRPC )
			{
				writer.sendRequest();
				reader	=	m_syncCallsKRPC.waitForReply();
			}
			MQConnectionMetaData	metaData	=
				new MQConnectionMetaData();
			metaData.fromStream	(	reader	);
			metaData.setConnectionFactoryMetaData( m_metaData );
			return metaData;
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			// Thread.interrupted() tests and clears the interrupt flag: a real interrupt becomes
			// ThreadInterruptedException, while an InterruptedIOException with no interrupt, such
			// as a socket timeout, is reported as a connection failure.
			if( Thread.interrupted() )	
			{
				throw	new ThreadInterruptedException
					(	PelvibexTopicConnectionProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Failed_to_execute_getConnectionMetaData_call,thread_got_interrupted"	,ex
					);
			}
			else
				throw	new ConnectionFailedException
					(	PelvibexTopicConnectionProxy.class,
						"KERNEL_IO_ERROR",
						"Failed_to_execute_getConnectionMetaData_call,Kernel_I/O_error_occurred"	,ex
					);
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_getConnectionMetaData_call,Kernel_I/O_error_occurred",
					ex
				);
		}
		finally
		{
			// Writer and reader are recycled only once a reply has arrived; if sending or waiting
			// throws first, reader is still null and neither object is recycled here.
			if( reader != null )
			{
			    writer.recycle();
			    reader.recycle();
			}	
		}
	}

	@Override
	public long
		getConnectionID()
	{	return m_conID;	}
	
	public int
		getConnectionToken()
	{	return m_token;	}
	
	/**
	 * Sends request 2110 and rebuilds the server's connection properties into a new Hashtable on
	 * every call.
	 */
	public java.util.Hashtable
		getConnectionProperties()
		throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
	{
		ClientRequestWriter	writer	=	null;
		ClientReplyReader	reader	=	null;
		try
		{
			writer	=	m_syncCallsKRPC.getRequestWriter();
			writer.initializeRequest( 2110 );
			writer.writeInt	(	m_token	);

			synchronized( m_syncCallsKRPC )
			{
				writer.sendRequest();
				reader	=	m_syncCallsKRPC.waitForReply();
			}
			Hashtable	connProps	=	new Hashtable();
			String strKey, strValue;
			// Each entry is a nonzero marker byte followed by a UTF key and a UTF value, and a
			// zero byte ends the list; for example 1,"a","x",1,"b","y",0 gives {a=x, b=y}, and a
			// repeated key keeps its last value.
			while( reader.readByte() != 0 )
			{
				strKey = reader.readUTF();
				strValue = reader.readUTF();
				connProps.put( strKey, strValue );
			}
			return connProps;
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			if( Thread.interrupted() )	
			{
				throw	new ThreadInterruptedException
					(	PelvibexTopicConnectionProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Failed_to_execute_getConnectionProperties_call,thread_got_interrupted"	,ex
					);
			}
			else
				throw	new ConnectionFailedException
					(	PelvibexTopicConnectionProxy.class,
						"KERNEL_IO_ERROR",
						"Failed_to_execute_getConnectionProperties_call,Kernel_I/O_error_occurred"	,ex
					);
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_getConnectionProperties_call,Kernel_I/O_error_occurred",
					ex
				);
		}
		finally
		{
			if( reader != null )
			{
			    writer.recycle();
			    reader.recycle();
			}	
		}
	}

	public String
		getServerName()
		throws PelvibexException
	{
		// Passes -1, which getServerName(int) treats as waiting for the reply without a limit.
		return getServerName( -1 );
	}
	
	public String
		getServerName( int timeout )
		throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
	{
		// The name is cached after the first successful call and never asked for again; a failed
		// call leaves the field null, so the next call retries.
		if( m_serverName != null )	return m_serverName;
		ClientRequestWriter	writer	=	null;
		ClientReplyReader	reader	=	null;
		try
		{
			writer	=	m_syncCallsKRPC.getRequestWriter();
			writer.initializeRequest( 2109 );
			writer.writeInt	(	m_token	);

			synchronized( m_syncCallsKRPC )
			{
				writer.sendRequest();
				// Only a positive timeout selects the bounded wait; 0 or a negative value waits
				// without a limit. If the bounded wait ends in an InterruptedIOException while the
				// thread is not interrupted, the caller gets ConnectionFailedException.
				if( timeout > 0 )
					reader	=	m_syncCallsKRPC.waitForReply( timeout );
				else
					reader	=	m_syncCallsKRPC.waitForReply( );
			}
			m_serverName	=	reader.readUTF();
			return m_serverName;
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			if( Thread.interrupted() )	
			{
				throw	new ThreadInterruptedException
					(	PelvibexTopicConnectionProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Failed_to_execute_getServerName_call,thread_got_interrupted"	,ex
					);
			}
			else
				throw	new ConnectionFailedException
					(	PelvibexTopicConnectionProxy.class,
						"KERNEL_IO_ERROR",
						"Failed_to_execute_getServerName_call,Kernel_I/O_error_occurred"	,ex
					);
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_getServerName_call,Kernel_I/O_error_occurred",
					ex
				);
		}
		finally
		{
			if( reader != null )
			{
			    writer.recycle();
			    reader.recycle();
			}	
		}
	}

    public long
        getLastAccessTime()
    {
        // Always returns -1; setLastAccessTime() is empty, so no access time is tracked for topic
        // connections.
        return -1;
    }

    //IConnection interface implementations
    public boolean
        isAlive()
    {
        return alive;
    }

   public IPinger
		getPinger()
		throws PelvibexException
	{
		// Created on the first call and cached; destroy() stops it if one exists.
		if( m_pingerProxy == null )
		{
			m_pingerProxy	=	new PingerProxy( this, m_token, m_connectionType );
		}
		return m_pingerProxy;
	}

    @Override
    public PelvibexKRPCObject
        getPingConnection()
    {
        // Pinging reuses the synchronous channel here, whereas createPingConnection() opens a new
        // channel from the factory.
        return m_syncCallsKRPC;
    }

	/**
	*	Retrieves all user defined topics on this server.
	*	@return all user defined topics on this server.
	*/
	public Enumeration
		getAllUserDefinedTopics()
		throws ConnectionFailedException, PelvibexException
	{
		ClientRequestWriter	writer	=	null;
		ClientReplyReader	reader	=	null;
		try
		{
			writer	=	m_syncCallsKRPC.getRequestWriter();
			// Request 2115 with the token; the reply is a list of topic names.
			writer.initializeRequest( 2115 );
			writer.writeInt	(	m_token	);

			synchronized( m_syncCallsKRPC )
			{
				writer.sendRequest();
				reader	=	m_syncCallsKRPC.waitForReply();
			}
			Vector	vTopic	=	new Vector();
			// a byte of 1 precedes each topic name
			boolean bMetaDataStreamEndFound	=	reader.readByte() == 1;
			while (	bMetaDataStreamEndFound	)
			{
				String name = reader.readUTF();
				vTopic.addElement( name );

				bMetaDataStreamEndFound	=	reader.readByte() == 1;
			}
			return vTopic.elements();
		}
		catch( IOException ex )
		{throw	new ConnectionFailedException
			(	PelvibexTopicConnectionProxy.class,
				"KERNEL_IO_ERROR",
				"Failed_to_execute_getAllUserDefinedTopics_call,Kernel_I/O_error_occurred_"/* NOI18N */
			);}
		finally
		{
			if( reader != null )
			{
			    writer.recycle();
			    reader.recycle();
			}	
		}
	}
    //  Does not use message queue
    public ControlledQueue getMessageQueue()
    {
        return null;
    }

	/**
	*	Sets the client ID for this connection.
	*
	*	@param clientID is the client ID to be set.
	*/
	public void
		setClientID(
			String clientID
		)
		throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
	{
		ClientRequestWriter	writer	=	null;
		ClientReplyReader	reader	=	null;
		try
		{
			writer	=	m_syncCallsKRPC.getRequestWriter();
			// Request 2100 carries the token and the client ID; the reply body is never read, and
			// reaching the end without an exception is the only confirmation.
			writer.initializeRequest	(	2100	);
			writer.writeInt				(	m_token	);
			writer.writeUTF				(	clientID	);

			synchronized( m_syncCallsKRPC )
			{
				writer.sendRequest();
				reader	=	m_syncCallsKRPC.waitForReply();
			}
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			if( Thread.interrupted() )	
			{
				throw	new ThreadInterruptedException
					(	PelvibexTopicConnectionProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Failed_to_execute_setClientID_call,thread_got_interrupted_"	,clientID/* NOI18N */	,ex
					);
			}
			else
				throw	new ConnectionFailedException
					(	PelvibexTopicConnectionProxy.class,
						"KERNEL_IO_ERROR",
						"Failed_to_execute_setClientID_call,Kernel_I/O_error_occurred"	,ex
					);
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_setClientID_call,Kernel_I/O_error_occurred"	,ex
				);
		}
		finally
		{
			if( reader != null )
			{
			    writer.recycle();
			    reader.recycle();
			}	
		}
	}
	
	/**
	*	Sets the jmsx client ID for this connection.
	*
	*	@param clientID is the client ID to be set.
	*
	*  @exception ThreadInterruptedException  if any thread has interrupted the current thread during the operation
	*  @exception ConnectionFailedException   any connection error occurs
    *  @exception PelvibexException            if any other pelvibexException is thrown by the kernel
	*/
	public void
		setJMSX_ClientID(
			String clientID
		)
		throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
	{
		ClientRequestWriter	writer	=	null;
		ClientReplyReader	reader	=	null;
		try
		{
			writer	=	m_syncCallsKRPC.getRequestWriter();
			// Same shape as setClientID but with request 2105.
			writer.initializeRequest	(	2105	);
			writer.writeInt				(	m_token	);
			writer.writeUTF				(	clientID	);

			synchronized( m_syncCallsKRPC )
			{
				writer.sendRequest();
				reader	=	m_syncCallsKRPC.waitForReply();
			}
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			if( Thread.interrupted() )	
			{
				throw	new ThreadInterruptedException
					(	PelvibexTopicConnectionProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Failed_to_execute_setJMSX_ClientID_call,thread_got_interrupted_"	,clientID/* NOI18N */	,ex
					);
			}
			else
				throw	new ConnectionFailedException
					(	PelvibexTopicConnectionProxy.class,
						"KERNEL_IO_ERROR",
						"Failed_to_execute_setJMSX_ClientID_call,Kernel_I/O_error_occurred"	,ex
					);
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_setJMSX_ClientID_call,Kernel_I/O_error_occurred"	,ex
				);
		}
		finally
		{
			if( reader != null )
			{
			    writer.recycle();
			    reader.recycle();
			}	
		}
	}
	
	/**
	*	Sets the jmsx server ID for this connection.
	*
	*	@param serverID is the server id to be set.
	*
	*  @exception ThreadInterruptedException  if any thread has interrupted the current thread during the operation
	*  @exception ConnectionFailedException   any connection error occurs
    *  @exception PelvibexException            if any other pelvibexException is thrown by the kernel
	*/
	public void
		setJMSX_ServerID(
			String serverID
		)
		throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
	{
		ClientRequestWriter	writer	=	null;
		ClientReplyReader	reader	=	null;
		try
		{
			writer	=	m_syncCallsKRPC.getRequestWriter();
			// Same shape as setClientID but with request 2106 and the server ID.
			writer.initializeRequest	(	2106	);
			writer.writeInt				(	m_token	);
			writer.writeUTF				(	serverID	);

			synchronized( m_syncCallsKRPC )
			{
				writer.sendRequest();
				reader	=	m_syncCallsKRPC.waitForReply();
			}
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			if( Thread.interrupted() )	
			{
				throw	new ThreadInterruptedException
					(	PelvibexTopicConnectionProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Failed_to_execute_setJMSX_ServerID_call,thread_got_interrupted_"	,serverID/* NOI18N */	,ex
					);
			}
			else
				throw	new ConnectionFailedException
					(	PelvibexTopicConnectionProxy.class,
						"KERNEL_IO_ERROR",
						"Failed_to_execute_setJMSX_ServerID_call,Kernel_I/O_error_occurred"	,ex
					);
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_setJMSX_ServerID_call,Kernel_I/O_error_occurred"	,ex
				);
		}
		finally
		{
			if( reader != null )
			{
			    writer.recycle();
			    reader.recycle();
			}	
		}
	}
	
	/**
	*	Sets m_receiveKRPC object for this connection.
	*
	*	@param receiveKRPC is the newly created KRPC Object.
	*
	*  @exception ThreadInterruptedException  if any thread has interrupted the current thread during the operation
	*  @exception ConnectionFailedException   any connection error occurs
    *  @exception PelvibexException            if any other pelvibexException is thrown by the kernel
	*/
	public void
		setReceiveKRPCObject(
			Object	receiveKRPC
		)
		throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
	{
		// The argument must be a PelvibexKRPCObject; the registration request goes over this
		// channel, not over m_syncCallsKRPC.
		PelvibexKRPCObject pelvibexKrpcObjec = (PelvibexKRPCObject)receiveKRPC;
		ClientRequestWriter	writer	=	null;
		ClientReplyReader	reader	=	null;
		try
		{
			writer	=	pelvibexKrpcObjec.getRequestWriter();
			reader =  pelvibexKrpcObjec.getReplyReader();
			writer.initializeRequest	(	2108	);
			writer.writeInt				(	m_token	);

			// Only the send is locked and no reply is awaited, so the method returns as soon as
			// request 2108 is written.
			synchronized( pelvibexKrpcObjec )
			{
				writer.sendRequest();
			}
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			if( Thread.interrupted() )	
			{
				throw	new ThreadInterruptedException
					(	PelvibexTopicConnectionProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Failed_to_execute_setReceiveKRPCObject_call,thread_got_interrupted"	,ex
					);
			}
			else
				throw	new ConnectionFailedException
					(	PelvibexTopicConnectionProxy.class,
						"KERNEL_IO_ERROR",
						"Failed_to_execute_setReceiveKRPCObject_call,Kernel_I/O_error_occurred"	,ex
					);
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_setReceiveKRPCObject_call,Kernel_I/O_error_occurred"	,ex
				);
		}
		finally
		{
			// The reader is taken before sending, so whenever getReplyReader() returned one,
			// writer and reader are both recycled even though no reply was read.
			if( reader != null )
			{
			    writer.recycle();
			    reader.recycle();
			}	
		}
	}

	public void
		setLastAccessTime(){}

	/**
	*	Starts the connection by setting up the KRPC object used for receiving messages.
	*/
	public synchronized void
		start()
		throws ConnectionFailedException , ThreadInterruptedException, PelvibexException
	{
		// Makes start() idempotent: once a receive channel exists, later calls return at once, and
		// the synchronized method stops two threads from both creating channels.
		if( m_receiveKRPC != null ) return;
		try
		{
            if( useSingleSocketForSendReceive() )
            {
                // With a single socket, incoming messages arrive on the synchronous channel
                // itself, and the registration request is sent on it unconditionally.
                m_receiveKRPC = m_syncCallsKRPC;
                setReceiveKRPCObject(m_receiveKRPC);
            }else{
                // Otherwise a separate channel is opened through the factory for receiving.
                m_receiveKRPC = m_connectionFactory.createKRPC( this, m_metaData);
                // Registration with request 2108 is skipped for HTTP and for blocking receive; in
                // exactly those modes receive() polls with request 2112 instead of waiting for
                // pushed messages.
                if(!"HTTP".equalsIgnoreCase(m_receiveKRPC.getConnectionType()) && !m_connectionProps.useBlockingReceive())
                    setReceiveKRPCObject( m_receiveKRPC );

                // A timeout of 0, which for sockets means waiting without a limit, is set only on
                // the separate receive channel; the single-socket branch leaves the shared
                // channel's timeout unchanged.
                m_receiveKRPC.setSoTimeout(0);
            }
			m_receiveKRPC.setConnType(false);
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			if( Thread.interrupted() )	
			{
				throw	new ThreadInterruptedException
					(	PelvibexTopicConnectionProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Failed_to_execute_start_call,thread_got_interrupted"	,ex
					);
			}
			else
				throw	new ConnectionFailedException
					(	PelvibexTopicConnectionProxy.class,
						"KERNEL_IO_ERROR",
						"Failed_to_execute_start_call,Kernel_I/O_error_occurred"	,ex
					);
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_start_call,Kernel_I/O_error_occurred"	,ex
				);
		}

		if( TRACE.Connection > 2 )
			System.out.println( FMQI18Nutil.getL10NMsg(	PelvibexTopicConnectionProxy.class,"Starting_Connection._Token__"	,new Integer	(	m_token	)	) );
	}

	/**
	*	Stops the connection.
	*/
	public synchronized void
		stop()
		throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
	{
		ClientRequestWriter	writer	=	null;
		ClientReplyReader	reader	=	null;
		try
		{
			writer	=	m_syncCallsKRPC.getRequestWriter();
			// Request 2107 with the token; the reply is awaited but not read.
			writer.initializeRequest( 2107 );
			writer.writeInt	(	m_token	);

			synchronized( m_syncCallsKRPC )
			{
				writer.sendRequest();
				reader	=	m_syncCallsKRPC.waitForReply();
			}
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			if( Thread.interrupted() )	
			{
				throw	new ThreadInterruptedException
					(	PelvibexTopicConnectionProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Failed_to_execute_stop_call,thread_got_interrupted"	,ex
					);
			}
			else
				throw	new ConnectionFailedException
					(	PelvibexTopicConnectionProxy.class,
						"KERNEL_IO_ERROR",
						"Failed_to_execute_stop_call,Kernel_I/O_error_occurred"	,ex
					);
		}
		catch(SocketException se)
		{
			if( TRACE.Connection > 0 ) se.printStackTrace();
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_stop_call,Kernel_I/O_error_occurred"	,ex
				);
		}
		finally
		{
			if( reader != null )
			{
			    writer.recycle();
			    reader.recycle();
			}	
		}

		if( TRACE.Connection > 2 )
			System.out.println( FMQI18Nutil.getL10NMsg( PelvibexTopicConnectionProxy.class,
				"Stopping_Connection._Token__"	,new Integer	(	m_token	))	);
	}

	/**
	*	Restarts the connection.
	*/
	public synchronized void
		restart()
		throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
	{
		ClientRequestWriter	writer	=	null;
		ClientReplyReader	reader	=	null;
		try
		{
			writer	=	m_syncCallsKRPC.getRequestWriter();
			// Request 2111 with the token; unlike stop(), a SocketException here falls into the
			// IOException branch and is thrown as ConnectionFailedException.
			writer.initializeRequest( 2111 );
			writer.writeInt	(	m_token	);

			synchronized( m_syncCallsKRPC )
			{
				writer.sendRequest();
				reader	=	m_syncCallsKRPC.waitForReply();
			}
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			if( Thread.interrupted() )	
			{
				throw	new ThreadInterruptedException
					(	PelvibexTopicConnectionProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Failed_to_execute_restart_call,thread_got_interrupted"	,ex
					);
			}
			else
				throw	new ConnectionFailedException
					(	PelvibexTopicConnectionProxy.class,
						"KERNEL_IO_ERROR",
						"Failed_to_execute_restart_call,Kernel_I/O_error_occurred"	,ex
					);
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_restart_call,Kernel_I/O_error_occurred"	,ex
				);
		}
		finally
		{
			if( reader != null )
			{
			    writer.recycle();
			    reader.recycle();
			}	
		}

		if( TRACE.Connection > 2 )
			System.out.println( FMQI18Nutil.getL10NMsg( PelvibexTopicConnectionProxy.class,
					"Restarting_Connection._Token__"	,new Integer	(	m_token	)	) );
	}

	/**
	*	Creates a session for this connection.
	*	@param acknowledgeMode indicates the mode of acknowledgement.
	*	@return the created session.
	*/
	public ITopicSession
		createTopicSession(
			int			acknowledgeMode
		)
		throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
	{
		ClientRequestWriter	writer	=	null;
		ClientReplyReader	reader	=	null;
		try
		{
			writer	=	m_syncCallsKRPC.getRequestWriter();
			// Request 2103 carries the token and the acknowledge mode unchanged; the server's
			// reply is an int session token.
			writer.initializeRequest( 2103 );
			writer.writeInt	(	m_token	);
			writer.writeInt	(	acknowledgeMode	);

			synchronized( m_syncCallsKRPC )
			{
				writer.sendRequest();
				reader	=	m_syncCallsKRPC.waitForReply();
			}
			int sessionToken	=	reader.readInt();
			// The new session is not added to the consumers map; only consumers registered by id
			// receive routed messages.
			PelvibexTopicSessionProxy session=new PelvibexTopicSessionProxy(
				this,
				sessionToken );
			return session;
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			if( Thread.interrupted() )	
			{
				throw	new ThreadInterruptedException
					(	PelvibexTopicConnectionProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Failed_to_execute_createSession_call,thread_got_interrupted"	,ex
					);
			}
			else
				throw	new ConnectionFailedException
					(	PelvibexTopicConnectionProxy.class,
						"KERNEL_IO_ERROR",
						"Failed_to_execute_createSession_call,Kernel_I/O_error_occurred"	,ex
					);
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_createSession_call,Kernel_I/O_error_occurred"	,ex
				);
		}
		finally
		{
			if( reader != null )
			{
			    writer.recycle();
			    reader.recycle();
			}	
		}
	}

	public IPelvibexQueue
		receive()
		throws javax.jms.JMSException
	{
		// Strategy choice: HTTP always polls with the HTTP interval; TCP polls with the TCP
		// interval when blocking receive is on and otherwise waits for pushed messages; any other
		// connection type is handled like non-blocking TCP.
		if(receiver==null){
			if(m_receiveKRPC.getConnectionType().equalsIgnoreCase("HTTP")){
				// The optimized form needs both the flag and a version strictly above 3466, so a
				// server at exactly 3466 gets the plain receiver.
				if(optimizedTcp && m_receiveKRPC.getCommunicationVersion()>3466)
					receiver=new HTTP_OptTopicConnectionReceiver();
				else
					receiver=new HTTP_TopicConnectionReceiver();
			}else if(m_receiveKRPC.getConnectionType().equalsIgnoreCase("TCP")){
				// Blocking receive on TCP uses polling, matching start(), which skips the 2108
				// registration in this mode.
				if(m_connectionProps.useBlockingReceive()){
					if(optimizedTcp && m_receiveKRPC.getCommunicationVersion()>3466)
						receiver=new TCP_OptPollingTopicConnectionReceiver();
					else
						receiver=new TCP_PollingTopicConnectionReceiver();
				}else{
					if(optimizedTcp && m_receiveKRPC.getCommunicationVersion()>3466)
						receiver=new TCP_TopicOptConnectionReceiver();
					else
						receiver=new TCP_TopicConnectionReceiver();
				}
			}else
				if(optimizedTcp && m_receiveKRPC.getCommunicationVersion()>3466)
					receiver=new TCP_TopicOptConnectionReceiver();
				else
					receiver=new TCP_TopicConnectionReceiver();
		}
		// Messages have already been handed to their consumers when this returns; optimized
		// receivers return null, and the others return null, an empty queue, or the last queue
		// they drained, which holds no undelivered messages.
		return receiver.receive();

	}

	@Override
	public void
		_close()
		throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
	{
		ClientRequestWriter	writer	=	null;
		ClientReplyReader	reader	=	null;
		try
		{
			writer	=	m_syncCallsKRPC.getRequestWriter();
			// Request 2104 with the token; after the reply the synchronous channel is closed.
			writer.initializeRequest( 2104 );
			writer.writeInt	(	m_token	);

			synchronized( m_syncCallsKRPC )
			{
				writer.sendRequest();
				reader	=	m_syncCallsKRPC.waitForReply	(	);

			}
			m_syncCallsKRPC.close();
        }
        catch( InterruptedIOException ex )
        {
            if( TRACE.Connection > 1 )
                ex.printStackTrace();
            if( Thread.interrupted() )
            {
                throw new ThreadInterruptedException( PelvibexTopicConnectionProxy.class,
                    "USER_THREAD_INTERRUPT_ERROR",
                    "Failed_to_execute_closeConnection_call,thread_got_interrupted",
                    ex );
            } else
            {
				throw	new ConnectionFailedException( PelvibexTopicConnectionProxy.class,
													   "KERNEL_IO_ERROR",
													   "Failed_to_execute_closeConnection_call,Kernel_I/O_error_occurred",
													   ex );
            }
        } catch( IOException ex )
        {
            if( TRACE.Connection > 1 ) ex.printStackTrace();
        } finally
		{
			// Runs whatever the outcome, so even a failed close forgets all consumers, closes the
			// channels through destroy() and notifies the owning connection.
			consumers.clear();
			destroy();
			if( reader != null )
			{
			    writer.recycle();
			    reader.recycle();
			}	
		}
	}


	public void
		destroy()
	{
		try
		{
			// Waits 32 ms before closing anything; any exception from the sleep, including an
			// interrupt, is ignored.
			Thread.sleep(32);
		}
		catch(Exception e){}

		// Each resource is closed in its own try so that one failure cannot skip the rest; the
		// synchronous channel may already be closed by _close() and is closed again here with
		// errors suppressed.
		try
		{
			if( m_syncCallsKRPC != null )
			{
				m_syncCallsKRPC.close();
			}
		}catch( Exception ex )
		{}
        try
        {
            if( m_receiveKRPC != null )
            {
                m_receiveKRPC.close();
            }
        } catch( Exception ex )
        {}
		try
		{
			if(m_pingerProxy!=null)
				m_pingerProxy.stop();
		}
		catch(Exception e){}
		
		// The owner is told last, after both channels and the pinger have been shut down.
		if(owningConnection!=null){
			owningConnection.onDisconnect();
		}
	}

	public void
		deleteTemporaryTopic(
			TopicMetaData	topicMetaData
		)
		throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
	{
		// Returns quietly when the owning connection is no longer alive; owningConnection must be
		// set before this method is called.
		if(!owningConnection.isAlive()){
			return;
		}

		ClientRequestWriter	writer	=	null;
		ClientReplyReader	reader	=	null;
		try
		{
			writer	=	m_syncCallsKRPC.getRequestWriter();
			// Because a reader is fetched before sending, the finally block can recycle writer and
			// reader even when the send fails.
			reader	=	m_syncCallsKRPC.getReplyReader();
			writer.initializeRequest	(	2113	);
			// Request 2113 carries only the topic metadata, serialized at the writer's protocol
			// version; no connection token is written.
			topicMetaData.toStream( writer, writer.getVersion() );

			synchronized( m_syncCallsKRPC )
			{
				writer.sendRequest();
				reader	=	m_syncCallsKRPC.waitForReply();
			}
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			if( Thread.interrupted() )	
			{
				throw	new ThreadInterruptedException
					(	PelvibexTopicConnectionProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Thread_executing_deleteTemporaryDestination_method_of_DestinationProxy_interrupted,exception_occurred."	,ex
					);
			}
			else
				throw	new ConnectionFailedException
					(	PelvibexTopicConnectionProxy.class,
						"KERNEL_IO_ERROR",
						"InterruptedIOException_occurred_while_executing_deleteTemporaryDestination_method_of_DestinationProxy."	,ex
					);
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"IOException_occurred_while_executing_deleteTemporaryDestination_method_of_DestinationProxy."	,ex
				);
		}
		finally
		{
			if( reader != null )
			{
			    writer.recycle();
			    reader.recycle();
			}	
		}
	}


	// interface IConnection
	public void
		stateChangeNotification(
			byte	state
		)
		throws PelvibexException
	{}

	/**
	 * Does nothing for topic connections, so no check is performed.
	 */
	public void
		verifyAdminConnection()
		throws PelvibexException
	{}

	/**
	*	Called when pinging the server fails.
	*/
	public void
		onPingFailure()
	{
		// Only prints when tracing is on; a ping failure neither closes the connection nor changes
		// alive.
		if( TRACE.Connection > 2 )
			System.out.println	(	FMQI18Nutil.getL10NMsg	(	PelvibexTopicConnectionProxy.class,
				"Ping_Failure_for_Connection_"	)	+	this	);
	}

	public Object
		createPingConnection()
		throws Exception
	{
		// Each call opens a new KRPC channel from the factory with this connection's metadata.
		return m_connectionFactory.createKRPC( this, m_metaData );
	}


	/*-------------------------------------------------[ Durable Consumers ]---------------------------------------------------*/
	
	/**
	*	Creates the consumer that will receive durable subscribed messages.
	*/
	public ITopicDConnectionConsumer
		createDurableConnectionConsumer(
			String	subscriptionName,
			String	messageSelector,
			String	destinationName
		)
		throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
	{
		ClientRequestWriter	writer	=	null;
		ClientReplyReader	reader	=	null;
		try
		{
			writer	=	m_syncCallsKRPC.getRequestWriter();
			// Request 2114 layout: token, UTF subscription name, selector as an int length
			// followed by its bytes, then the UTF destination name.
			writer.initializeRequest( 2114 );
			writer.writeInt	(	m_token	);

			writer.writeUTF	(	subscriptionName );

			// A null selector is sent as length 0, which on the wire looks the same as an empty
			// selector.
			if( messageSelector == null )
				writer.writeInt	(	0	);
			else
			{
				// getBytes() uses the JVM's default charset, so the byte length can differ from
				// the character count; for example "a>1" in an ASCII-compatible charset is sent as
				// 3 then three bytes.
				byte bytearray[] = messageSelector.getBytes();
				writer.writeInt	(	bytearray.length	);
				writer.write	(	bytearray	);
			}

			writer.writeUTF	(	destinationName );

			synchronized( m_syncCallsKRPC )
			{
				writer.sendRequest();
				reader	=	m_syncCallsKRPC.waitForReply();
			}
			int nConsumerID	=	reader.readInt();
			PelvibexTopicDConnectionConsumerProxy consumer= new PelvibexTopicDConnectionConsumerProxy(this, nConsumerID);
			// Registering by id lets the receive paths route incoming blocks to this consumer; a
			// reused id replaces the consumer stored before it.
			consumers.put(nConsumerID, consumer);
			return consumer;
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			if( Thread.interrupted() )	
			{
				throw	new ThreadInterruptedException
					(	PelvibexTopicConnectionProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Failed_to_execute_createDurableConnectionConsumer_call,thread_got_interrupted"	,ex
					);
			}
			else
				throw	new ConnectionFailedException
					(	PelvibexTopicConnectionProxy.class,
						"KERNEL_IO_ERROR",
						"Failed_to_execute_createDurableConnectionConsumer_call,Kernel_I/O_error_occurred"	,ex
					);
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_createDurableConnectionConsumer_call,Kernel_I/O_error_occurred"	,ex
				);
		}
		finally
		{
			if( reader != null )
			{
			    writer.recycle();
			    reader.recycle();
			}	
		}
	}

	public void
		sendMessages(
			IMessageGroup messageGroup
		)
		throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
	{
		try
		{
			// The writer is made once with room for 32*1024 + 1024 = 33792 bytes and reused by
			// every later call, with the finally block recycling it after each send.
			if( m_writer == null )
				m_writer = m_syncCallsKRPC.getRequestWriter( 32 * 1024 + 1024 );

            //	Initialize the data.
            m_writer.initializeRequest( 2116 );

            // 	Write Request Attributes
            m_writer.writeInt (	m_token	);

            // write the messages
            messageGroup.toStream( m_writer, m_writer.getVersion() );

            //	Send the request.
            synchronized( m_syncCallsKRPC )
            {
                m_writer.sendRequest();
            }
        }
        catch( InterruptedIOException ex )
        {
            if( TRACE.Session > 1 ) ex.printStackTrace();
            if( Thread.interrupted() )
            {
                throw	new ThreadInterruptedException
                    (	PelvibexTopicConnectionProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
						"Thread_executing_sendMessages_method_of_SessionProxy_interrupted,exception_occurred." , ex );
            } else
                throw	new ConnectionFailedException
                    (	PelvibexTopicConnectionProxy.class,
                        "KERNEL_IO_ERROR",
						"InterruptedIOException_occurred_while_executing_sendMessages_method_of_SessionProxy." , ex );
        } catch( IOException ex )
        {

            throw new IOOperationFailureException( "IOException" ,ex );
        }
		finally
		{
			if( m_writer != null )
			    m_writer.recycle();
		}
	}


	/**
	* Creates a LogHandler using the passed properties.
	* @throws ThreadInterruptedException if the current thread was interrupted
	* @throws ConnectionFailedException if the connection failed
	* @throws PelvibexException if an error occured
	*/
	@Override
	public IHandler
		_createLogHandler(
			Properties properties
		)
		throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
	{
		ClientRequestWriter	writer	=	null;
		ClientReplyReader	reader	=	null;

		try
		{
			writer	=	m_syncCallsKRPC.getRequestWriter();
			writer.initializeRequest( 2118 );

			writer.writeInt( m_token );
			// The count comes from properties.size(), and a null Properties sends a count of 0
			// with no pairs following.
			int size = 0;
			if( properties != null )
				size = properties.size();
			writer.writeInt( size );
			if( properties != null )
			{
				// propertyNames() also walks the defaults chain, and each name is sent with the
				// value getProperty() resolves for it.
				Enumeration e = properties.propertyNames();
				while( e.hasMoreElements() )
				{
					String propertyName     = (String)e.nextElement();
					String propertyValue	= properties.getProperty( propertyName );
					writer.writeUTF( propertyName );
					writer.writeUTF( propertyValue );
				}
			}

			synchronized( m_syncCallsKRPC )
			{
				writer.sendRequest();
				reader = m_syncCallsKRPC.waitForReply();
			}

			// The reply is an int token for the new handler, which shares the synchronous channel
			// with this proxy.
			int consumerToken = reader.readInt();

			PelvibexLogHandlerProxy logHandler =
				new PelvibexLogHandlerProxy( m_syncCallsKRPC, consumerToken );
			return logHandler;
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			if( Thread.interrupted() )
			{
				throw new ThreadInterruptedException( PelvibexTopicConnectionProxy.class, "USER_THREAD_INTERRUPT_ERROR", "PelvibexTopicConnectionProxy.createLogHandler.toBeFilled0", ex );
			}
			else
				throw new ConnectionFailedException( "KERNEL_IO_ERROR", "PelvibexTopicConnectionProxy.createLogHandler.toBeFilled1", ex );
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(  "KERNEL_IO_ERROR", "PelvibexTopicConnectionProxy.createLogHandler.toBeFilled1", ex );
		}
		finally
		{
			if( reader != null )
			{
			    writer.recycle();
			    reader.recycle();
			}
		}
	}

	ITopicConsumer getConsumer( int nConsumerID )
	{
		// Returns null for an id with no registered consumer, which the receive paths treat as a
		// signal to read and drop that consumer's messages.
		return (ITopicConsumer)consumers.get( nConsumerID );
	}

	String getCompressionManager(){
		return compressionManager;
	}

	/**
	*	Removes the consumer from the connection's consumers.
	*	@param consumerToken is the token of the consumer to be removed.
	*	@return true if a consumer was registered with this token.
	*/
	boolean removeConsumer( int consumerToken )
	{
		// True only when a consumer was registered under the token; removing an unknown token is
		// harmless.
		return consumers.remove( consumerToken ) != null;
	}
	
	void addConsumer( int consumerToken, ITopicConsumer consumer ){
		// A consumer already stored under the same token is replaced.
		consumers.put( consumerToken, consumer );
	}

	void setOwningConnection(PelvibexTopicConnection con){
		this.owningConnection=con;
	}

	void setExceptionListenerAdapter(PelvibexExceptionListenerAdapter adapter){
		m_exceptionHandler = adapter;
	}

	void setClosed()
	{
		// Only marks the proxy as closed; no request is sent and no channel is closed.
		this.alive = false;
	}

	void resetSocketTimeout(int timeOut)
			throws IOOperationFailureException, PelvibexException
	{
		try{
			// Applies the given value to the synchronous channel only; the receive channel keeps
			// its own timeout.
			m_syncCallsKRPC.setSoTimeout( timeOut );
		}catch(IOException e)
		{
			if( TRACE.Connection > 0 ) e.printStackTrace();
			throw new IOOperationFailureException(	PelvibexTopicConnectionProxy.class,
							"Error_occured_while_trying_to_reset_socket_timeout_to_0" );
		}
	}

	ClientRequestWriter prepareSendMessage(int size)
	{
		ClientRequestWriter writer = null;
		try{
			// Returns a writer already set up for request 2117; the caller writes the body and
			// then sends it with sendMessages(ClientRequestWriter).
			writer = m_syncCallsKRPC.getRequestWriter(size);
			writer.initializeRequest( 2117 );
		}catch(Exception e)
		{
			// Any failure marks the proxy not alive and returns null, so callers must check the
			// result before writing to it.
			this.alive = false;
		}
    	return writer;
    }

    /**
     * This overload neither recycles the writer nor waits for a reply, so the caller keeps
     * ownership of the writer.
     */
    void sendMessages(ClientRequestWriter writer ) throws PelvibexException, IOException
    {

       synchronized( m_syncCallsKRPC )
       {
           writer.sendRequest();
       }

   }

	private ClientReplyReader pollForMessages(int pollingInterval) throws javax.jms.IllegalStateException,ThreadInterruptedException, ConnectionFailedException, PelvibexException {
		// Polling needs the receive channel, so start() must have run first.
		if( m_receiveKRPC == null )
		{
			throw
				new javax.jms.IllegalStateException
					(	FMQI18Nutil.getL10NMsg( PelvibexTopicConnectionProxy.class, "Failed_to_execute_call_optReceiveTCP,m_receiveKRPC_object_is_null"/* NOI18N */ )
					, "NULL_SOCKET_ENCOUNTERED"/* NOI18N */
					);
		}

		ClientRequestWriter	writer	= null;
		ClientReplyReader	reply	= null;
		try
		{
			writer	=	m_receiveKRPC.getRequestWriter();
			// Request 2112 carries the token and the polling interval, and the lock on
			// m_receiveKRPC is held until messages or another reply arrive.
			writer.initializeRequest( 2112 );
			writer.writeInt	(	m_token	);
			writer.writeInt	(	pollingInterval	);

			synchronized( m_receiveKRPC )
			{
				writer.sendRequest();
				reply = m_receiveKRPC.waitForMessages();
			}
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			if( Thread.interrupted() )
			{
				throw	new ThreadInterruptedException
					(	PelvibexTopicConnectionProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Failed_to_execute_pollForMessages_call,thread_got_interrupted"	,ex
					);
			}
			else
				throw	new ConnectionFailedException
					(	PelvibexTopicConnectionProxy.class,
						"KERNEL_IO_ERROR",
						"Failed_to_execute_pollForMessages_call,Kernel_I/O_error_occurred"	,ex
					);
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_pollForMessages_call,Kernel_I/O_error_occurred"	,ex
				);
		}
		finally
		{
			// Only the writer is recycled here; the reply reader is returned, and both callers
			// recycle it in their own finally blocks.
			if( reply != null )
			    writer.recycle();
		}

		return reply;
	}

	private IPelvibexQueue optReceiveWithPolling(int pollingInterval) throws ConnectionFailedException, PelvibexException {
		ClientReplyReader reply	  = null;

		try
		{
			// Every failure, including interrupts and the IllegalStateException from a missing
			// receive channel, is wrapped as ConnectionFailedException; on success the method
			// returns null because dispatchReply() has already delivered the messages.
			reply = pollForMessages(pollingInterval);
			dispatchReply(reply);
		}
		catch( Exception ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_optReceiveWithPolling_call,Kernel_I/O_error_occurred"	,ex
				);
		}finally{
			if(reply!=null){
				reply.recycle();
			}
		}
		return null;

	}

	private IPelvibexQueue receiveWithPolling(int pollingInterval) throws javax.jms.IllegalStateException,ConnectionFailedException, PelvibexException{
		ClientReplyReader reply	  = null;

		try
		{
			reply = pollForMessages(pollingInterval);

			// REPLY_EXCEPTION is a server-side error carrying two UTF strings, the exception id and then
			// the message.
			if( reply.getType() == IPelvibexConstants.REPLY_EXCEPTION )
			{
				// The error code is fixed here, whereas receiveTCP() and dispatchReply() use the
				// server's exception id as the code.
				String strExceptionErrorCode	=	"KERNEL_SIDE_EXCEPTION_ERROR";// NOI18N
				String	strExceptionID	=	reply.readUTF();
				String	strMessage	=	reply.readUTF();
				PelvibexException	ex	=
					new PelvibexException
						(	PelvibexTopicConnectionProxy.class,
							strExceptionErrorCode,
							"_Server_Error__",
							strExceptionID,
							strMessage
						);
				// Consumers are revalidated before the listener is told, so they are already
				// refreshed when user code sees the error.
				revalidateConsumers();
				if( m_exceptionHandler != null )
				{
					synchronized( owningConnection.syncObjectForRevalidateCount )
					{
						//Notify user only if no fresh revalidation has taken place
						//since the last connection creation/revalidation.
						if( m_nConnectionProxyCount == owningConnection.m_nConnectionRevalidationCount )
							m_exceptionHandler.onException	(	ex	);
					}
				}

				// An error reply yields an empty queue rather than an exception, so the receiving
				// loop keeps running.
				return new PelvibexQueueImpl();
			}
		    else if (reply.getType() == IPelvibexConstants.PING_REPLY_CODE)
			{

				if( TRACE.Pinging > 5)
					System.out.println( FMQI18Nutil.getL10NMsg( PelvibexTopicConnectionProxy.class, "Ping_reply_code_received." ) );

				return new PelvibexQueueImpl();
			}
			else
			{
				IPelvibexQueue messageQueue = null;

				// Each consumer block starts with a byte of 0, then the consumer id and its
				// messages; any other byte ends the reply.
				while( reply.readByte() == 0 )
				{
					ITopicConsumer	target= getConsumer(reply.readInt());

					if( target != null )
					{
						messageQueue = readMessages( reply, reply.getVersion() );
						PelvibexMessage msg = null;
						while (((msg = (PelvibexMessage)messageQueue.pop()) != null))
							target.deliverMessage(msg);
					}
					else
						readMessages( reply, reply.getVersion() );
					// Replies at version 3372 or lower carry one block, so the loop stops after
					// the first; for example a version 3372 reply is read once even if a second 0
					// byte follows.
					if(reply.getVersion()<= 3372)
						break;
				}

				return messageQueue;
			}
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_receiveWithPolling_call,Kernel_I/O_error_occurred"	,ex
				);
		}finally{
			if(reply!=null){
				reply.recycle();
			}
		}
	}
	private IPelvibexQueue receiveTCP() throws javax.jms.IllegalStateException,ThreadInterruptedException, ConnectionFailedException, PelvibexException {

		if( m_receiveKRPC == null )
		{
			throw
				new javax.jms.IllegalStateException
					(	FMQI18Nutil.getL10NMsg( PelvibexTopicConnectionProxy.class, "Failed_to_execute_call_optReceiveTCP,m_receiveKRPC_object_is_null"/* NOI18N */ )
					, "NULL_SOCKET_ENCOUNTERED"/* NOI18N */
					);
		}

		ClientReplyReader	reply = null;
		try
		{
			IPelvibexQueue messageQueue =	null;
			// No request is sent here; this waits for a reply pushed by the server after start()
			// registered the channel.
			reply = m_receiveKRPC.waitForMessages( );
		
			if( reply.getType() == IPelvibexConstants.REPLY_EXCEPTION )
			{
				String	strExceptionID	=	reply.readUTF();
				String	strMessage	=	reply.readUTF();
				// The server's exception id doubles as the error code, and an empty id falls back
				// to KERNEL_SIDE_EXCEPTION_ERROR.
				String strExceptionErrorCode	=	strExceptionID;
				if(strExceptionErrorCode.equalsIgnoreCase(""))
					strExceptionErrorCode = "KERNEL_SIDE_EXCEPTION_ERROR";
				PelvibexException	ex	=
					new PelvibexException
						(	PelvibexTopicConnectionProxy.class,
							strExceptionErrorCode,
							"_Server_Error__",
							strExceptionID,
							strMessage
						);
				revalidateConsumers();
				if( m_exceptionHandler != null )
				{
					synchronized( owningConnection.syncObjectForRevalidateCount )
					{
						//Notify user only if no fresh revalidation has taken place
						//since the last connection creation/revalidation.
						if( m_nConnectionProxyCount == owningConnection.m_nConnectionRevalidationCount )
							m_exceptionHandler.onException	(	ex	);
					}
				}

				return new PelvibexQueueImpl();
			}
		    else if (reply.getType() == IPelvibexConstants.PING_REPLY_CODE)
			{

				if( TRACE.Pinging > 5)
					System.out.println( FMQI18Nutil.getL10NMsg( PelvibexTopicConnectionProxy.class, "Ping_reply_code_received." ) );

				return new PelvibexQueueImpl();
			}
			// The block format and the version 3372 cut-off below match receiveWithPolling().
			int lastConsumerId = -1;
			ITopicConsumer lastConsumer = null;
			while( reply.readByte() == 0 )
			{
				int consumerId = reply.readInt();
				
				ITopicConsumer	target = null;
				if( lastConsumer != null && lastConsumerId == consumerId )
					target = lastConsumer;
				else{
					target= getConsumer(consumerId);
					lastConsumerId = consumerId;
				}

				if( target != null )
				{
					messageQueue = readMessages( reply, reply.getVersion() );
					PelvibexMessage msg = null;
					while (((msg = (PelvibexMessage)messageQueue.pop()) != null))
						target.deliverMessage(msg);
				}
				else
					readMessages( reply, reply.getVersion() );

				if(reply.getVersion()<= 3372)
					break;
			}

			return messageQueue;
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			if( Thread.interrupted() )
			{
				throw	new ThreadInterruptedException
					(	PelvibexTopicConnectionProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Failed_to_execute_receiveTCP_call,thread_got_interrupted"	,ex
					);
			}
			else
				throw	new ConnectionFailedException
					(	PelvibexTopicConnectionProxy.class,
						"KERNEL_IO_ERROR",
						"Failed_to_execute_receiveTCP_call,Kernel_I/O_error_occurred"	,ex
					);
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_receiveTCP_call,Kernel_I/O_error_occurred"	,ex
				);
		}finally{
			if(reply!=null){
				reply.recycle();
			}
		}
	}

	private void optReceiveTCP() throws javax.jms.IllegalStateException,ThreadInterruptedException, ConnectionFailedException, PelvibexException
	{
		if( m_receiveKRPC == null )
		{
			throw new javax.jms.IllegalStateException
				(FMQI18Nutil.getL10NMsg( PelvibexTopicConnectionProxy.class, "Failed_to_execute_call_optReceiveTCP,m_receiveKRPC_object_is_null"/* NOI18N */ ),
				 "NULL_SOCKET_ENCOUNTERED"/* NOI18N */
				);
		}

		ClientReplyReader	reply = null;
		try
		{
			// Waits for a pushed reply and delivers its contents straight to consumers, returning
			// nothing.
			reply = m_receiveKRPC.waitForMessages(  );
			dispatchReply(reply);
		}
		catch( InterruptedIOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			if( Thread.interrupted() )
			{
				throw	new ThreadInterruptedException
					(	PelvibexTopicConnectionProxy.class,
						"USER_THREAD_INTERRUPT_ERROR",
						"Failed_to_execute_optReceiveTCP_call,thread_got_interrupted"	,ex
					);
			}
			else
				throw	new ConnectionFailedException
					(	PelvibexTopicConnectionProxy.class,
						"KERNEL_IO_ERROR",
						"Failed_to_execute_optReceiveTCP_call,Kernel_I/O_error_occurred"	,ex
					);
		}
		catch( IOException ex )
		{
			if( TRACE.Connection > 1 ) ex.printStackTrace();
			throw	new ConnectionFailedException
				(	PelvibexTopicConnectionProxy.class,
					"KERNEL_IO_ERROR",
					"Failed_to_execute_optReceiveTCP_call,Kernel_I/O_error_occurred"	,ex
				);
		}
		finally{
			if(reply!=null){
				reply.recycle();
			}
		}
	}

	private IPelvibexQueue readMessages(DataInput din,int version) throws IOOperationFailureException, PelvibexException{

				PelvibexQueueImpl messageQueue = new PelvibexQueueImpl();
		try{
		// Format: an int count, then per message a flag byte, a long GMS index when the flag is 0,
		// and the message itself.
		int numMessages = din.readInt();
		long gmsIndex = -1;

		for( int i = 0; i < numMessages; ++i )
		{
			// The index is kept between iterations, so a message whose flag is not 0 inherits the
			// previous one; with flags 0 (index 7) then 1, both messages get index 7, and messages
			// before any 0 flag get -1.
			if( din.readByte() == 0 )	gmsIndex = din.readLong();

			boolean threadContextClassLoaderUsed=m_metaData.isThreadContextClassLoaderUsed();

			PelvibexMessage msg=(PelvibexMessage)PelvibexMessageFactory
				.generatePelvibexMessage(din,version);

			msg.setLargeUTFSupported( m_blargeUTFSupported );
			
			if(msg instanceof PelvibexObjectMessage)
						((PelvibexObjectMessage)msg)
							.setIsThreadContextClassLoaderUsed(
														threadContextClassLoaderUsed);
			if(msg != null){
				// Received messages are made read-only before they reach consumers.
				msg.setReadOnly	(	);
				msg.setGMSIndex	(	gmsIndex	);

				// The reply-to address travels as bytes and is turned into a Topic or Queue
				// destination by byteArrayToDestination().
				byte [] replyTo=msg.getJMSReplyToAsBytes();
				if(replyTo!=null){
					msg.setJMSReplyTo(byteArrayToDestination(replyTo,msg.getOriginalReplyTo()));
				}

				messageQueue.push( msg );
			}
		}
		return messageQueue;

		}catch(IOException e){
			// Any read failure, including one part-way through the list, discards the whole queue
			// and throws MESSAGE_READ_ERROR.
			if( TRACE.Connection > 1 ) e.printStackTrace();
					throw new IOOperationFailureException(
						PelvibexTopicConnectionProxy.class,
						"MESSAGE_READ_ERROR",//NOI18N
						e);
				}
	}

	private void
		revalidateConsumers()
	{
		// Every registered consumer is revalidated; none is removed from the map.
		Enumeration consumerElements= consumers.elements();
		while( consumerElements.hasMoreElements() )
		{
			((ITopicConsumer)consumerElements.nextElement())
				.revalidate();
		}

		if( TRACE.Connection > 2 )
			System.out.println( FMQI18Nutil.getL10NMsg
				(	PelvibexTopicConnectionProxy.class,
					"Revalidating_consumers_on_Connection._Token__",	new Integer	(	m_token	)
				)
			);
	}


	 /**
	  * Layout: a UTF class name followed by that destination's metadata stream. Only the
	  * class-name prefix is checked, so any name starting with pelvibex.jms.md.Topic or
	  * pelvibex.jms.md.Queue is accepted.
	  */
	 private Destination byteArrayToDestination(byte [] buffer,byte [] originalReplyTo) throws InvalidArgumentException, PelvibexException{

				ByteArrayInputStream bais=new ByteArrayInputStream(buffer);
				DataInputStream dis=new DataInputStream(bais);
				String className = null;
				try{

			className = dis.readUTF();
			JMSMetaData jmsMetaData = null;

			if( className.startsWith("pelvibex.jms.md.Topic") ){
				jmsMetaData = new TopicMetaData();
				jmsMetaData.fromStream(dis);
				// The static factories are loaded on first use when they are still unset.
				if(PelvibexConnection.PUBSUB_FACTORY==null)PelvibexConnection.loadAllServices();
				PelvibexTopic topic = (PelvibexTopic)PelvibexConnection.PUBSUB_FACTORY.createDestination(jmsMetaData);
				if(originalReplyTo!=null){
					// The original reply-to bytes become a String using the JVM's default charset.
					topic.setOriginalReplyTo(new String(originalReplyTo));
				}

				return topic;
			}else if( className.startsWith("pelvibex.jms.md.Queue") ){
				jmsMetaData = new QueueMetaData();
				jmsMetaData.fromStream(dis);
				if(PelvibexConnection.PTP_FACTORY==null)PelvibexConnection.loadAllServices();
				return  PelvibexConnection.PTP_FACTORY.createDestination(jmsMetaData);
			}
		}catch( Throwable t ){
			if( TRACE.Publisher > 0 ) t.printStackTrace();
			throw new InvalidArgumentException( PelvibexTopicConnectionProxy.class,
				"INVALID_ADMINISTERED_OBJECT",
				"Failed_to_convert_byteArrayToDestination.The_metaData_Object_seems_to_be_invalid_"/* NOI18N */,	className	);
		}
		// Reached only when the class name starts with neither accepted prefix.
		throw new InvalidArgumentException( PelvibexTopicConnectionProxy.class,
			"INVALID_ADMINISTERED_OBJECT",// NOI18N
			"The_metaData_Object_seems_to_be_invalid_"/* NOI18N */,	className	);
	}

	/*
	 * Handles a reply of the optimized receive protocol: reports server errors,
	 * ignores ping replies and delivers each message to its consumer.
	 */
	private void dispatchReply(ClientReplyReader reply  )throws	InterruptedIOException,IOException,PelvibexException{

		if( reply.getType() == IPelvibexConstants.REPLY_EXCEPTION )
		{
			String strExceptionID	=	reply.readUTF();
			String	strMessage	=	reply.readUTF();
			String strExceptionErrorCode	=	strExceptionID;
			if(strExceptionErrorCode.equalsIgnoreCase(""))
				strExceptionErrorCode = "KERNEL_SIDE_EXCEPTION_ERROR";
			PelvibexException ex;
			// For this id the reply carries two more UTF strings, the durable subscriber name and
			// the client id, and a DurableSubscriberKilledException is built instead of a plain
			// PelvibexException.
			if("DURABLE_SUBSCRIBER_NO_LONGER_VALID".equalsIgnoreCase(strExceptionID))
			{
				String durableSubscriberName = reply.readUTF();
				String clientId = reply.readUTF();
				ex = new DurableSubscriberKilledException
									(	PelvibexTopicConnectionProxy.class,
										strExceptionErrorCode,
										"_Server_Error__",
										strExceptionID,
										strMessage,
										durableSubscriberName,
										clientId
									);
			}
			else
				ex = new PelvibexException
									(	PelvibexTopicConnectionProxy.class,
										strExceptionErrorCode,
										"_Server_Error__",
										strExceptionID,
										strMessage
									);
			revalidateConsumers();
			if( m_exceptionHandler != null )
			{
				synchronized( owningConnection.syncObjectForRevalidateCount )
				{
					//Notify user only if no fresh revalidation has taken place
					//since the last connection creation/revalidation.
					if( m_nConnectionProxyCount == owningConnection.m_nConnectionRevalidationCount )
						m_exceptionHandler.onException( ex );
				}
			}
			return;
		}
		else if (reply.getType() == IPelvibexConstants.PING_REPLY_CODE)
		{

			if( TRACE.Pinging > 5)
				System.out.println( FMQI18Nutil.getL10NMsg( PelvibexTopicConnectionProxy.class, "Ping_reply_code_received." ) );
			return ;
		}

		int lastConsumerId = -1;
		ITopicConsumer lastConsumer = null;

		// The body must start with a byte of 0; any other value means the reply holds no messages.
		if( reply.readByte() != 0  )
			return ;
			
		// Unlike readMessages(), there is no message count: entries are read while bytes remain,
		// each being a consumer id, a message, and a boolean that says whether a long GMS index
		// follows.
		while (reply.available() > 0 ) {
			int	consumerId	= reply.readInt();

			ITopicConsumer	target = null;
			if( lastConsumer != null && lastConsumerId == consumerId )
				target = lastConsumer;
			else{
				target= getConsumer(consumerId);
				lastConsumerId = consumerId;
			}

			boolean threadContextClassLoaderUsed=m_metaData.isThreadContextClassLoaderUsed();
			PelvibexMessage msg=(PelvibexMessage)PelvibexMessageFactory
				.generatePelvibexMessage(reply,reply.getVersion(), m_blargeUTFSupported);

			if(msg instanceof PelvibexObjectMessage)
						((PelvibexObjectMessage)msg)
							.setIsThreadContextClassLoaderUsed(
														threadContextClassLoaderUsed);
			if(msg != null){
				msg.setReadOnly	(	);
				// Here the index flag comes after the message and applies only to that message, so
				// a message whose flag is false keeps whatever index it was built with.
				if(reply.readBoolean()) msg.setGMSIndex	(	reply.readLong()	);

				byte [] replyTo=msg.getJMSReplyToAsBytes();
				if(replyTo!=null){
					msg.setJMSReplyTo(byteArrayToDestination(replyTo,msg.getOriginalReplyTo()));
				}
				// A message for an unknown consumer has already been parsed to keep the stream
				// aligned and is simply dropped.
				if( target != null )
					target.deliverMessage( msg );
			}
		}
	}

	/**
	 * Common shape of the six receive strategies; receive() calls it on the instance picked at the
	 * first call.
	 */
	interface TopicConnectionReceiver{
		IPelvibexQueue receive() throws JMSException;
	}

	/**
	 * Plain polling over HTTP with the HTTP polling interval; messages are read through
	 * readMessages() blocks.
	 */
	class HTTP_TopicConnectionReceiver implements TopicConnectionReceiver{
		 public IPelvibexQueue receive() throws JMSException{
			return receiveWithPolling(m_connectionProps.getHTTPPolingInterval());
		}
	}
	/**
	 * Optimized polling over HTTP: messages are delivered inside dispatchReply() and null is
	 * returned.
	 */
	class HTTP_OptTopicConnectionReceiver implements TopicConnectionReceiver{
		 public IPelvibexQueue receive() throws JMSException{
			return optReceiveWithPolling(m_connectionProps.getHTTPPolingInterval());
		}
	}

	/**
	 * Waits for pushed messages in the optimized format and always returns null.
	 */
	class TCP_TopicOptConnectionReceiver implements TopicConnectionReceiver{
		 public IPelvibexQueue receive() throws JMSException{
			 optReceiveTCP();
			 return null;
		}
	}
	/**
	 * Optimized polling on TCP, used when blocking receive is on, with the TCP polling interval.
	 */
	class TCP_OptPollingTopicConnectionReceiver implements TopicConnectionReceiver{
		 public IPelvibexQueue receive() throws JMSException{
			return optReceiveWithPolling(m_connectionProps.getTCPPolingInterval());
		}
	}

	/**
	 * Waits for pushed messages in the block format, for non-optimized TCP and for unrecognised
	 * connection types.
	 */
	class TCP_TopicConnectionReceiver implements TopicConnectionReceiver{
		 public IPelvibexQueue receive() throws JMSException{
			return receiveTCP();
		}
	}
	/**
	 * Plain polling on TCP with the TCP polling interval, used when blocking receive is on without
	 * the optimized protocol.
	 */
	class TCP_PollingTopicConnectionReceiver implements TopicConnectionReceiver{
		 public IPelvibexQueue receive() throws JMSException{
			return receiveWithPolling(m_connectionProps.getTCPPolingInterval());
		}
	}
}
