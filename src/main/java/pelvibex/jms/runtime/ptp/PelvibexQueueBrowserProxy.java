package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.PelvibexConnection;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;
import pelvibex.jms.services.ptp.IQueueBrowser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.jms.Destination;
import javax.jms.QueueBrowser;

/**
 * Client-side proxy for a queue browser on the server, addressed by token. Every call is a
 * blocking request and reply over the session's shared sync-call KRPC object.
 */
class PelvibexQueueBrowserProxy implements IQueueBrowser, RtlErrorCodes
{

    private PelvibexKRPCObject krpcObject = null;
    PelvibexQueueSessionProxy session;
    int browserProxyCount = 0;
    private int token;

    private QueueBrowser queueBrowser;

    private boolean largeUTFSupported = false;

    PelvibexQueueBrowserProxy(PelvibexQueueSessionProxy session, int token)
    {
        this.session = session;
        this.token = token;

        // This object is shared with the session, so each send and its matching wait must happen
        // under one lock on it (see the synchronized blocks).
        krpcObject = session.m_syncCallsKRPC;

        // Read once, at construction. Every message returned by nextElement is flagged with this
        // value.
        largeUTFSupported = session.m_connection.m_connectionProps.isLargeUTFSupported();
    }

    public void setQueueBrowser(QueueBrowser browser)
    {
        this.queueBrowser = browser;
    }

    /**
     * Tests whether there are more messages. If yes, returns true else returns
     * false.
     * 
     * @return boolean True if there are more messages, false otherwise.
     * @see pelvibex.jms.services.ptp.IQueueBrowser#hasMoreElements()
     * @throws ConnectionFailedException Thrown if connection to server is broken
     *                 due to network troubles or if server is down.
     * @throws ThreadInterruptedException Thrown if thread is interrupted, in
     *                 case hasMoreElements() API is used in synchronous mode.
     */
    public boolean hasMoreElements()
        throws ThreadInterruptedException, ConnectionFailedException,
        PelvibexException
    {
        // If the socket obj is null, connection is broken, throw an exception
        if (krpcObject == null)
        {
            throw new ConnectionFailedException(
                PelvibexQueueBrowserProxy.class,
                "Null_Socket_Object_encountered");
        }
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try
        {
            writer = krpcObject.getRequestWriter();
            writer.initializeRequest(5500);
            writer.writeInt(token);
            // Send and wait are held under one lock on the shared KRPC object. Without it, a
            // concurrent caller could send in between and take this thread's reply. The request
            // body is written before the lock is taken.
            synchronized (krpcObject)
            {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
            return reader.readBoolean();

        } catch (InterruptedIOException ie)
        {
            if (TRACE.Browser> 0)
                ie.printStackTrace();

            // Thread.interrupted() clears the interrupt flag while testing it. Interrupted I/O
            // with the flag set is reported as a user interrupt; otherwise it is reported as a
            // broken connection.
            if (Thread.interrupted())
                throw new ThreadInterruptedException(
                    "USER_THREAD_INTERRUPT_ERROR",
                    "Failed_to_execute_hasMoreElements_call,thread_got_interrupted",
                    ie);
            else
                throw new ConnectionFailedException(
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_hasMoreElements_call,Kernel_I/O_error_occurred",
                    ie);
        } catch (IOException ioe)
        {
            if (TRACE.Browser> 0)
                ioe.printStackTrace();

            throw new ConnectionFailedException(
                "KERNEL_IO_ERROR",
                "Failed_to_execute_hasMoreElements_call,Kernel_I/O_error_occurred",
                ioe);
        } finally
        {
            // Writer and reader are recycled only when a reply was obtained.
            if (reader != null)
            {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Returns a PelvibexMessage.
     *  
     * @return Object A message that conforms to the PelvibexMessage class type.
     * @exception UnsuccessfulOperationException This will be thrown if server
     *                    fails to perform the operation requested.
     * @exception ThreadInterruptedException Thrown if thread is interrupted, in
     *                    case nextElement() API is used in synchronous mode.
     * @exception ConnectionFailedException Thrown if connection to server is
     *                    broken due to network troubles or if server is down.
     */
    public Object nextElement()
        throws UnsuccessfulOperationException, ThreadInterruptedException,
        ConnectionFailedException, PelvibexException
    {
        // If the socket obj is null, connection is broken, throw an exception
        if (krpcObject == null)
        {
            throw new ConnectionFailedException(PelvibexQueueBrowserProxy.class,
                "Null_Socket_Object_encountered");
        }

        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try
        {
            writer = krpcObject.getRequestWriter();
            writer.initializeRequest(5502);
            writer.writeInt(token);
            synchronized (krpcObject)
            {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }

            PelvibexMessage message = null;
            // The reply starts with a status int. Only 0 is followed by a message; any other value
            // makes this method return null.
            int result = reader.readInt();

            if (result == 0)
            {
                message = (PelvibexMessage) PelvibexMessageFactory
                    .generatePelvibexMessage(reader, reader.getVersion());
                message.setLargeUTFSupported(largeUTFSupported);
                if (message != null)
                {
                    try
                    {
                        // The destination comes from the browser's own queue, so setQueueBrowser
                        // must be called before nextElement. The message is made read-only before
                        // reply-to is rebuilt from its byte form.
                        message.setJMSDestination(queueBrowser.getQueue());
                        message.setReadOnly();
                        byte[] jmsReplyToAsBytes=message.getJMSReplyToAsBytes();
                        if(jmsReplyToAsBytes !=null)
                            message.setJMSReplyTo(toDestination(jmsReplyToAsBytes));
                    } catch (Exception e)
                    {
                        if(TRACE.Browser > 0)
                            e.printStackTrace();
                        // Any failure while setting the destination, read-only state or reply-to
                        // is rethrown as UnsuccessfulOperationException. This includes failures in
                        // toDestination.
                        throw new UnsuccessfulOperationException(
                            PelvibexQueueBrowserProxy.class,
                            "MESSAGE_PROPERTY_SET_ERROR",
                            "Failed_to_set_JMSDestination_for_message_while_sending_it,Exception_occurred",
                            e);
                    }

                }
            }

            return message;

        } catch (InterruptedIOException ie)
        {
            if (TRACE.Browser > 0)
                ie.printStackTrace();

            if (Thread.interrupted())
                throw new ThreadInterruptedException(
                    PelvibexQueueBrowserProxy.class,
                    "USER_THREAD_INTERRUPT_ERROR",
                    "Failed_to_execute_nextElement_call,thread_got_interrupted",
                    ie);
            else
                throw new ConnectionFailedException(
                    PelvibexQueueBrowserProxy.class,
                    "KERNEL_IO_ERROR",
                    "Failed_to_execute_nextElement_call,Kernel_I/O_error_occurred",
                    ie);
        } catch (IOException ioe)
        {
            if (TRACE.Browser > 0)
                ioe.printStackTrace();

            throw new ConnectionFailedException(
                PelvibexQueueBrowserProxy.class,
                "KERNEL_IO_ERROR",
                "Failed_to_execute_nextElement_call,Kernel_I/O_error_occurred",
                ioe);
        } finally
        {
            if (reader != null)
            {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    /**
     * Tells the server to close this browser. Stack traces here print only at trace level above 1.
     */
    public void close()
        throws ThreadInterruptedException, ConnectionFailedException,
        PelvibexException
    {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try
		{
			writer = krpcObject.getRequestWriter();
			writer.initializeRequest(5501);
			writer.writeInt(token);
			synchronized (krpcObject)
			{
				writer.sendRequest();
				reader = krpcObject.waitForReply();
			}
		}
		catch (InterruptedIOException ie)
		{
			if (TRACE.Browser> 1)
				ie.printStackTrace();
			if (Thread.interrupted())
			{
				throw new ThreadInterruptedException(
					PelvibexQueueBrowserProxy.class,
					"USER_THREAD_INTERRUPT_ERROR",
					"Thread_interrupted_while_sending_the_close_request_to_the_Kernel",
					ie);
			}
			throw new ConnectionFailedException(
				PelvibexQueueBrowserProxy.class,
				"KERNEL_IO_ERROR",
				"InterruptedException_occurred_while_sending_the_close_request_to_the_Kernel",
				ie);
		}
		catch (IOException ioe)
		{
			if (TRACE.Browser> 1)
				ioe.printStackTrace();
			throw new ConnectionFailedException(
				PelvibexQueueBrowserProxy.class,
				"KERNEL_IO_ERROR",
				"IOException_occurred_while_sending_the_close_request_to_the_Kernel",
				ioe);
		}
		finally
		{
            // Runs even when the request fails. The token is always unregistered and the browser
            // reference is dropped.
            session.m_connection.removeConsumer(token);
            queueBrowser = null;
			if (reader != null)
			{
				writer.recycle();
				reader.recycle();
			}
		}
    }

    int getToken()
    {
        return token;
    }


    /**
	 * Creates a Destination object from the byte array.
	 * 
	 * @param byteArray byte[] Destination as a byte array.
	 * @return Destination Destination corresponding to the Byte array passed.
	 */
	private Destination toDestination(byte[] byteArray)
		throws InvalidArgumentException, PelvibexException
	{
		ByteArrayInputStream byteArrayIS;
		DataInputStream dataIS;

		//create a bytearray input stream
		byteArrayIS = new ByteArrayInputStream(byteArray);
		//create a data input stream
		dataIS = new DataInputStream(byteArrayIS);

		String metaDataString = null;

		try
		{
			//read the meta data class type string
			metaDataString = dataIS.readUTF();

			//check the meta data class type string
			if (metaDataString.startsWith("pelvibex.jms.md.Queue"))
			{
				//create a queue meta data object
				JMSMetaData tp = new QueueMetaData();

				//read the meta data object from the input stream
				tp.fromStream(dataIS);

				// Service factories are loaded on first use only.
				if(PelvibexConnection.PTP_FACTORY==null)
					PelvibexConnection.loadAllServices();				
				PelvibexQueue fq=(PelvibexQueue)PelvibexConnection.PTP_FACTORY.createDestination(tp);	
				// temporary queues are bound to this session's connection
				if(fq.getQueueName().toLowerCase().startsWith("jmsx_t_"))
				{
					((PelvibexTemporaryQueue)fq).setConnection(session.m_connection);
				}
				//return the queue object
				return fq;
			}
			//check the meta data class type string
			else if (metaDataString.startsWith("pelvibex.jms.md.Topic"))
			{
				//create a topic meta data object
				JMSMetaData tp = new TopicMetaData();

				//read the meta data object from the input stream
				tp.fromStream(dataIS);

				if(PelvibexConnection.PUBSUB_FACTORY==null)
					PelvibexConnection.loadAllServices();	
				
				//return the topic object
				return PelvibexConnection.PUBSUB_FACTORY==null?PelvibexConnection.XPUBSUB_FACTORY.createDestination(tp):
					PelvibexConnection.PUBSUB_FACTORY.createDestination(tp);
			}
		}
		//catch any error while reading the destination
		catch (Throwable t)
		{
			if(TRACE.Publisher>0)
			  t.printStackTrace();
			throw new InvalidArgumentException(
				PelvibexQueueBrowserProxy.class,
				"INVALID_ADMINISTERED_OBJECT",
				"Failed_to_convert_byteArrayToDestination.The_metaData_Object_seems_to_be_invalid_",
				metaDataString,
				t);
		}
		throw new InvalidArgumentException(
			PelvibexQueueBrowserProxy.class,
			"INVALID_ADMINISTERED_OBJECT",
			"The_metaData_Object_seems_to_be_invalid_",
			metaDataString);

	}
}
