/*
 * Client side of one topic browser, known to the kernel by an integer token and driven over the
 * session's shared synchronous KRPC channel. hasMoreElements, nextElement and close each write a
 * request code and the token, then send and wait for the reply while holding a lock on the
 * channel, and recycle writer and reader once a reply came. An InterruptedIOException becomes
 * ThreadInterruptedException when the thread was interrupted and ConnectionFailedException
 * otherwise. nextElement rebuilds the message, stamps this browser's topic as its destination,
 * makes it read only and turns its serialized reply-to bytes back into a Queue or Topic.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IOOperationFailureException;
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
import pelvibex.jms.services.pubsub.IMessageBrowser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.jms.Destination;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * Client side message browser proxy that forwards browse requests to the kernel.
 * @see IMessageBrowser
 */
class PelvibexMessageBrowserProxy implements IMessageBrowser,RtlErrorCodes {
	  /*
	   * Member Variables
	   * */
	  PelvibexKRPCObject m_syncCallsKRPC = null;
	  /**
	   * Session proxy supplying the channel and the connection whose properties, consumer registry
	   * and exception listener are used.
	   */
	  PelvibexTopicSessionProxy m_session;
	  /**
	   * Set by revalidation to the connection's revalidation count; enumerations report a failure
	   * only while the two counts still match.
	   */
	  int m_nBrowserProxyCount = 0;
	  private Topic destination;
	  /**
	   * Names this browser in every kernel request and in the connection's consumer registry, from
	   * which close removes it.
	   */
	  private int token;
	  private String encoding = null;
	  /**
		* flag that indicates whether large UTF is supported by the connection.
		*/
	  private boolean largeUtfSupported = false;
	/**
	 * The constructor for PelvibexMessageBrowserProxy
	 */

  PelvibexMessageBrowserProxy(PelvibexTopicSessionProxy session, int token, Topic d)
  {
    m_session = session;
    this.token = token;
		this.m_syncCallsKRPC = m_session.m_syncCallsKRPC;
		this.destination = d;
    // The system property, when set, takes precedence over the connection's configured encoding.
    encoding= System.getProperty("SYSTEM_ENCODING_FORMAT");
		if(encoding == null)
		{
			encoding = m_session.m_connection.m_connectionProps.getSystemEncoding();
		}

		// Copied onto every message that nextElement returns.
		largeUtfSupported=m_session.m_connection.m_connectionProps.isLargeUTFSupported();
  }

	/**
	 * Tests if this enumeration contains more elements.
	 * @return <code>true</code> if this enumeration contains more elements;
	 *          <code>false</code> otherwise.
	 */
	public boolean hasMoreElements() throws ThreadInterruptedException,ConnectionFailedException,PelvibexException{
		// Without a channel no request is attempted; the caller gets IOOperationFailureException
		// at once.
		if(m_syncCallsKRPC == null)
			throw new IOOperationFailureException(PelvibexMessageBrowserProxy.class,
								"Null_Socket_Object_encountered");

		boolean _bRet = false;
		ClientRequestWriter _writer = null;
		ClientReplyReader _reader = null;
		try{

			_writer = m_syncCallsKRPC.getRequestWriter();
			// 2250 is the request code for asking whether more messages remain; nextElement uses
			// 2252 and close uses 2251.
			_writer.initializeRequest(2250);
			_writer.writeInt(token);

			// Sending and waiting under one lock on the shared channel keeps another thread's
			// request from taking this reply.
			synchronized(m_syncCallsKRPC){
			_writer.sendRequest();
			_reader = m_syncCallsKRPC.waitForReply();
			}
			_bRet = _reader.readBoolean();
		}catch (InterruptedIOException ie){
			if(TRACE.Browser>0) ie.printStackTrace();
			// Thread.interrupted also clears the flag, so the interrupt is reported once as
			// ThreadInterruptedException; an I/O interruption without a thread interrupt is
			// treated as a failed connection.
			if(Thread.interrupted()){
				throw new ThreadInterruptedException(PelvibexMessageBrowserProxy.class,
				"USER_THREAD_INTERRUPT_ERROR",
				"PelvibexMessageBrowserProxy.hasMoreElements.toBeFilled0");
			}
			else{
				throw new ConnectionFailedException(PelvibexMessageBrowserProxy.class,
				"KERNEL_IO_ERROR",
				"PelvibexMessageBrowserProxy.hasMoreElements.toBeFilled1");
			}
		}catch (IOException ioe){
			if(TRACE.Browser>0) ioe.printStackTrace();
			throw new ConnectionFailedException(PelvibexMessageBrowserProxy.class,
			"KERNEL_IO_ERROR",
			"PelvibexMessageBrowserProxy.hasMoreElements.toBeFilled1");
		}
		finally{
			// Writer and reader are recycled only when a reply arrived; after a failed send
			// neither is recycled.
			if(_reader!=null){
				_writer.recycle();//recycle the writer.
				_reader.recycle();//recycle the reader.
			}

		}
		return _bRet;
	}



	/**
	 * Retreives the next browsed message if there is any.
	 * @return A message if one exists or null otherwise.
	 */
	public Object nextElement() throws ThreadInterruptedException,UnsuccessfulOperationException,PelvibexException{
		if(m_syncCallsKRPC == null)
			throw new IOOperationFailureException(PelvibexMessageBrowserProxy.class,
								"Null_Socket_Object_encountered");
		ClientRequestWriter _writer = null;
		ClientReplyReader _reader = null;
		try {

			_writer = m_syncCallsKRPC.getRequestWriter();
			_writer.initializeRequest(2252);
			_writer.writeInt(token);

			synchronized(m_syncCallsKRPC){
				_writer.sendRequest();

				_reader = m_syncCallsKRPC.waitForReply();
			}


			PelvibexMessage retObject = null;
			// Status 0 means a message follows in the reply; any other status leaves retObject
			// null, and the enumeration turns that null into NoSuchElementException.
			int opStatus=_reader.readInt();

			if(opStatus==0){
				/**
				 * Read the message from the reply, then set JMSDestination
				 * and JMSReplyTo on it
				 */
				retObject=	(PelvibexMessage) PelvibexMessageFactory.generatePelvibexMessage(_reader,_reader.getVersion());
				retObject.setLargeUTFSupported(largeUtfSupported);
       if (retObject != null) {

        try {
     	  /**
     	   * set Destination
     	   */
     	  retObject.setJMSDestination(destination);
        // set message read only.
       retObject.setReadOnly();

         // set ReplyTo

          byte[] byteArray = retObject.getJMSReplyToAsBytes();

          // Reply-to is rebuilt only when the message carries serialized destination bytes,
          // passing along the original reply-to bytes as well.
          if (byteArray != null) {
            retObject.setJMSReplyTo(byteArrayToDestination(byteArray, retObject.getOriginalReplyTo()));
          }
        }

        catch (Exception je) {
          if(TRACE.Browser>0) je.printStackTrace();
          // Any failure while stamping destination, read-only state or reply-to is wrapped with
          // the original exception as its cause.
          throw new UnsuccessfulOperationException(PelvibexMessageBrowserProxy.class,
            "MESSAGE_PROPERTY_SET_ERROR",
            "Failed_to_set_JMSDestination_for_message_while_sending_it,Exception_occurred_in_nextElement_call_of_MessageBrowserProxy", je);
        }
       }

			}
			return retObject;
		}catch (InterruptedIOException ie){
			if(TRACE.Browser>0) ie.printStackTrace();
			if(Thread.interrupted()){
				throw new ThreadInterruptedException(PelvibexMessageBrowserProxy.class,
				"USER_THREAD_INTERRUPT_ERROR",
				"PelvibexMessageBrowserProxy.nextElement.toBeFilled0");
			}
			else{
				throw new ConnectionFailedException(PelvibexMessageBrowserProxy.class,
				"KERNEL_IO_ERROR",
				"PelvibexMessageBrowserProxy.nextElement.toBeFilled1");
			}
		}catch (IOException ioe){
			if(TRACE.Browser>0) ioe.printStackTrace();
			throw new ConnectionFailedException(PelvibexMessageBrowserProxy.class,
			"KERNEL_IO_ERROR",
			"PelvibexMessageBrowserProxy.nextElement.toBeFilled1");
		}
		finally{
			if(_reader!=null){
				_writer.recycle();//recycle the writer.
				_reader.recycle();//recycle the reader.
			}

		}
	}


  /**
   * Has no null check on the channel, unlike the two query methods, so it needs m_syncCallsKRPC to
   * be set.
   */
  public void close() throws ThreadInterruptedException,ConnectionFailedException,PelvibexException{
	  ClientRequestWriter _writer = null;
	  ClientReplyReader _reader = null;
	  try{
	    _writer = m_syncCallsKRPC.getRequestWriter();
	    _writer.initializeRequest(2251);
	    _writer.writeInt(token);

	    synchronized(m_syncCallsKRPC){
		    _writer.sendRequest();
		    _reader=m_syncCallsKRPC.waitForReply();
	    }

	  }catch (InterruptedIOException ie){
		  if(TRACE.Browser>1) ie.printStackTrace();
		  if(Thread.interrupted()){
			  throw new ThreadInterruptedException(PelvibexMessageBrowserProxy.class,
			  "USER_THREAD_INTERRUPT_ERROR",
			  "Thread_interrupted_while_sending_the_close_request_to_the_Kernel",ie);
		  }
		  else{
			  throw new ConnectionFailedException(PelvibexMessageBrowserProxy.class,
			  "KERNEL_IO_ERROR",
			  "InterruptedException_occurred_while_sending_the_close_request_to_the_Kernel",ie);
		  }
	  }catch (IOException ioe){
		  if(TRACE.Browser>1) ioe.printStackTrace();
		  throw new ConnectionFailedException(PelvibexMessageBrowserProxy.class,
		  "KERNEL_IO_ERROR",
		  "IOException_occurred_while_sending_the_close_request_to_the_Kernel",ioe);
	  }
	  finally{
		  // In finally, so the token leaves the connection's consumer registry even when the close
		  // request fails.
		  m_session.m_connection.removeConsumer(token);
		  if(_reader!=null){
				_writer.recycle();//recycle the writer.
				_reader.recycle();//recycle the reader.
		  }
	  }
  }



  int getToken()
  {
    return token;
  }


  /**
   * Reads a UTF class name, then lets the matching metadata type read the rest of the stream;
   * names starting with the queue prefix become a Queue and names starting with the topic prefix
   * become a Topic.
   */
  private Destination byteArrayToDestination(byte[] rm,byte[] originalReply) throws InvalidArgumentException, PelvibexException{
		String className=null;
		Destination destination=null;
		ByteArrayInputStream bais = new ByteArrayInputStream(rm);
		DataInputStream dis = new DataInputStream(bais);
		try{
			className=dis.readUTF();

			JMSMetaData jmsMD=null;

			if(className.startsWith("pelvibex.jms.md.Queue")){
				jmsMD=new QueueMetaData();
				jmsMD.fromStream(dis);
				// Services are loaded lazily, the first time a factory is needed and still
				// missing.
				if(PelvibexConnection.PTP_FACTORY == null){
   					PelvibexConnection.loadAllServices();
				}
				destination = (Queue) PelvibexConnection.PTP_FACTORY.createDestination(jmsMD);
				((Queue) destination).getQueueName();
				return destination;
			}
			else if(className.startsWith("pelvibex.jms.md.Topic")){
				jmsMD=new TopicMetaData();
				jmsMD.fromStream(dis);
				if(PelvibexConnection.PUBSUB_FACTORY == null){
					PelvibexConnection.loadAllServices();
				}
				// If loading still left PUBSUB_FACTORY empty, XPUBSUB_FACTORY builds the topic
				// instead.
				if(PelvibexConnection.PUBSUB_FACTORY == null)
					destination = PelvibexConnection.XPUBSUB_FACTORY.createDestination(jmsMD);
				else
					destination = PelvibexConnection.PUBSUB_FACTORY.createDestination(jmsMD);

				// Topic names beginning with jmsx_t_ in any letter case are treated as temporary
				// topics and bound to this browser's connection; the cast relies on the factory
				// returning a PelvibexTemporaryTopic for them.
				if(((PelvibexTopic) destination).getTopicName().toLowerCase().startsWith("jmsx_t_"))
					((PelvibexTemporaryTopic) destination).setConnection(m_session.m_connection);
				return destination;
			}

		}
		catch(Throwable lpse)
		{
                    if(TRACE.Publisher>0) lpse.printStackTrace();
                    // Every Throwable, including a failed cast or a missing factory, becomes
                    // InvalidArgumentException carrying the class name, which is null if readUTF
                    // itself failed.
                    throw new InvalidArgumentException(PelvibexMessageBrowserProxy.class,
                            "INVALID_ADMINISTERED_OBJECT",
                            "Failed_to_convert_byteArrayToDestination.The_metaData_Object_seems_to_be_invalid_", className);
		}
		// Reached when the class name matches neither prefix.
		throw new InvalidArgumentException(PelvibexMessageBrowserProxy.class,
                        "INVALID_ADMINISTERED_OBJECT",
                        "The_metaData_Object_seems_to_be_invalid_",className);
	}


}
