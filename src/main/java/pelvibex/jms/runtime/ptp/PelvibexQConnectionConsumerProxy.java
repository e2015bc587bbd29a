package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.ptp.IQConnectionConsumer;
import pelvibex.jms.services.ptp.IQueueIndex;
import pelvibex.jms.util.IPelvibexQueue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;

/**
 * Client-side proxy for one connection consumer. Every request it sends carries its token, and all
 * requests go over the KRPC object it shares with its owning queue connection proxy.
 */
class PelvibexQConnectionConsumerProxy implements IQConnectionConsumer, IQueueConsumer, RtlErrorCodes {
	private PelvibexQueueConnectionProxy queueConnectionProxy;
	private final PelvibexKRPCObject krpcObject;
	private int token;
	private PelvibexQueueConnectionConsumer messageConsumer;

	/**
	 * Constructor for PelvibexQConnectionConsumerProxy.
	 *
	 * @param queueConnectionProxy the owning queue connection proxy
	 * @param nToken               the token identifying this proxy
	 */
	public PelvibexQConnectionConsumerProxy(PelvibexQueueConnectionProxy queueConnectionProxy, int nToken) {
		this.queueConnectionProxy = queueConnectionProxy;
		// The KRPC object is fetched once and is final. The null checks in read and the commit
		// methods therefore only trip when the connection proxy handed back null at construction.
		this.krpcObject = this.queueConnectionProxy.getKRPCObject();
		this.token = nToken;
	}

	public void setMessageConsumer(PelvibexQueueConnectionConsumer consumer) {
		this.messageConsumer = consumer;
	}

	/**
	 * Sends request 5600 with this proxy's token and blocks until the kernel replies. The reply
	 * body is not read here, only recycled. Holding the KRPC lock across sendRequest and
	 * waitForReply keeps each reply paired with the request sent just before it on the shared
	 * object.
	 */
	@Override
	public void read() throws ThreadInterruptedException, ConnectionFailedException, PelvibexException {
		//check if the proxy is closed
		if (krpcObject == null) {
			throw new ConnectionFailedException(PelvibexQConnectionConsumerProxy.class, "NULL_SOCKET_ENCOUNTERED", "Failed_to_send_receive_call_to_the_Kernel,syncCall_socket_is_closed.");
		}

		// Both start as null so the finally block can tell whether a reply actually arrived.
		ClientRequestWriter writer = null;
		ClientReplyReader reader = null;

		//send RECEIVE request to Kernel
		try {

			//Get the Request Writer from the KRPC Object
			writer = krpcObject.getRequestWriter();

			//initialize the request id
			writer.initializeRequest(5600);

			//write proxy id
			writer.writeInt(token);

			//SYNCHRONIZE ON THE KPRC OBJECT EACH TIME YOU SEND THE REQUEST
			synchronized (krpcObject) {
				//send request to Kernel
				writer.sendRequest();

				//wait for reply
				reader = krpcObject.waitForReply();
			}
		} catch (InterruptedIOException ioe) {
			if (TRACE.Receiver > 1)
				ioe.printStackTrace();
			// Thread.interrupted() also clears the interrupt flag. A set flag is reported as a
			// user interrupt; any other InterruptedIOException is treated as a broken connection.
			if (Thread.interrupted()) {
				throw new ThreadInterruptedException(
					PelvibexQConnectionConsumerProxy.class,
					"USER_THREAD_INTERRUPT_ERROR",
					"Thread_interrupted_while_sending_the_receive_request_to_the_Kernel",
					ioe);
			} else {
				throw new ConnectionFailedException(
					PelvibexQConnectionConsumerProxy.class,
					"KERNEL_IO_ERROR",
					"InterruptedException_occurred_while_sending_the_receive_request_to_the_Kernel",
					ioe);
			}
		} catch (IOException ioe) {
			if (TRACE.Receiver > 1)
				ioe.printStackTrace();
			throw new ConnectionFailedException(PelvibexQConnectionConsumerProxy.class, "KERNEL_IO_ERROR", "IOException_occurred_while_sending_the_receive_request_to_the_Kernel", ioe);
		} finally {
			// Writer and reader are recycled only after a reply was received. If sending or
			// waiting fails, neither is recycled.
			if (reader != null) {
				//recycle the request and response writers
				writer.recycle();
				reader.recycle();
			}
		}
	}

	/**
	 * Request 5601: the token followed by one queue index, serialized with the writer's protocol
	 * version.
	 */
	@Override
	public void commitIndex(IQueueIndex iindex) throws ThreadInterruptedException, ConnectionFailedException, PelvibexException {
		//check if the proxy is closed
		if (krpcObject == null) {
			throw new ConnectionFailedException(
				PelvibexQConnectionConsumerProxy.class,
				"NULL_SOCKET_ENCOUNTERED",
				"Failed_to_send_commitIndex_call_to_the_Kernel,syncCall_socket_is_closed.");
		}

		ClientRequestWriter writer = null;
		ClientReplyReader reader = null;

		//send COMMITINDEX request to Kernel
		try {

			//Get the Request Writer from the KRPC Object
			writer = krpcObject.getRequestWriter();

			//initialize the request id
			writer.initializeRequest(5601);

			//write proxy id
			writer.writeInt(token);

			//write IQueueIndex
			iindex.toStream(writer, writer.getVersion());

			//SYNCHRONIZE ON THE KPRC OBJECT EACH TIME YOU SEND THE REQUEST
			synchronized (krpcObject) {
				//send request to Kernel
				writer.sendRequest();

				//wait for reply
				reader = krpcObject.waitForReply();
			}
		} catch (InterruptedIOException ioe) {
			if (TRACE.Receiver > 1)
				ioe.printStackTrace();
			if (Thread.interrupted()) {
				throw new ThreadInterruptedException(
					PelvibexQConnectionConsumerProxy.class,
					"USER_THREAD_INTERRUPT_ERROR",
					"Thread_interrupted_while_sending_the_auto-ack/commit_request_to_the_Kernel",
					ioe);
			} else {
				throw new ConnectionFailedException(
					PelvibexQConnectionConsumerProxy.class,
					"KERNEL_IO_ERROR",
					"InterruptedException_occurred_while_sending_the_auto-ack/commit_request_to_the_Kernel",
					ioe);
			}
		} catch (IOException ioe) {
			if (TRACE.Receiver > 1)
				ioe.printStackTrace();
			throw new ConnectionFailedException(
				PelvibexQConnectionConsumerProxy.class,
				"KERNEL_IO_ERROR",
				"IOException_occurred_while_sending_the_auto-ack/commit_request_to_the_Kernel",
				ioe);
		} finally {
			if (reader != null) {
				//recycle the request and response writers
				writer.recycle();
				reader.recycle();
			}
		}
	}

	/**
	 * Request 5603: the token, a count, then that many queue indexes.
	 */
	@Override
	public void commitIndexList(IPelvibexQueue indList) throws ThreadInterruptedException, ConnectionFailedException, PelvibexException {
		//check if the proxy is closed
		if (krpcObject == null) {
			throw new ConnectionFailedException(
				PelvibexQConnectionConsumerProxy.class,
				"NULL_SOCKET_ENCOUNTERED",
				"Failed_to_send_commitIndexList_call_to_the_Kernel,syncCall_socket_is_closed.");
		}

		ClientRequestWriter writer = null;
		ClientReplyReader reader = null;

		//send COMMITINDEXLIST request to Kernel
		try {

			//Get the Request Writer from the KRPC Object
			writer = krpcObject.getRequestWriter();

			//initialize the request id
			writer.initializeRequest(5603);

			//write proxy id
			writer.writeInt(token);

			// The size is taken once before popping. The loop drains indList, so the list is empty
			// afterwards even if sending then fails.
			int size = indList.getSize();

			//write size of queue
			writer.writeInt(size);

			//write IQueueIndex list
			for (int i = 0; i < size; i++) {
				// Pop order sets the order of the indexes on the wire.
				IQueueIndex index = (IQueueIndex) indList.pop();
				index.toStream(writer, writer.getVersion());
			}

			//SYNCHRONIZE ON THE KPRC OBJECT EACH TIME YOU SEND THE REQUEST
			synchronized (krpcObject) {
				//send request to Kernel
				writer.sendRequest();

				//wait for reply
				reader = krpcObject.waitForReply();
			}
		} catch (InterruptedIOException ioe) {
			if (TRACE.Receiver > 1)
				ioe.printStackTrace();
			if (Thread.interrupted()) {
				throw new ThreadInterruptedException(
					PelvibexQConnectionConsumerProxy.class,
					"USER_THREAD_INTERRUPT_ERROR",
					"Thread_interrupted_while_sending_the_auto-ack/commit_request_to_the_Kernel",
					ioe);
			} else {
				throw new ConnectionFailedException(
					PelvibexQConnectionConsumerProxy.class,
					"KERNEL_IO_ERROR",
					"InterruptedException_occurred_while_sending_the_auto-ack/commit_request_to_the_Kernel",
					ioe);
			}
		} catch (IOException ioe) {
			if (TRACE.Receiver > 1)
				ioe.printStackTrace();
			throw new ConnectionFailedException(
				PelvibexQConnectionConsumerProxy.class,
				"KERNEL_IO_ERROR",
				"IOException_occurred_while_sending_the_auto-ack/commit_request_to_the_Kernel",
				ioe);
		} finally {
			if (reader != null) {
				//recycle the request and response writers
				writer.recycle();
				reader.recycle();
			}
		}
	}

	@Override
	public void deliverMessage(PelvibexMessage message) throws PelvibexException {
		// Messages are dropped silently when no consumer has been set, or after close has cleared
		// it.
		if (messageConsumer != null) {
			messageConsumer.deliverMessage(message);
		}
	}

	@Override
	public void revalidate() {
		//No Automatic revalidation for consumers
	}

	/**
	 * This method closes the connection consumer on the kernel.
	 *
	 */
	@Override
	public void close() throws ThreadInterruptedException, ConnectionFailedException, PelvibexException {
		// Unlike the other requests, close does not test krpcObject for null first.
		ClientRequestWriter writer = null;
		ClientReplyReader reader = null;

		// SocketException must be caught before IOException, its superclass. A socket that is
		// already broken therefore does not fail the close; other I/O errors still do.
		try {
			//Get the Request Writer from the KRPC Object
			writer = krpcObject.getRequestWriter();

			//initialize the request id
			writer.initializeRequest(5602);

			//write proxy id
			writer.writeInt(token);

			//SYNCHRONIZE ON THE KPRC OBJECT EACH TIME YOU SEND THE REQUEST
			synchronized (krpcObject) {
				//send request to Kernel
				writer.sendRequest();

				//wait for reply
				reader = krpcObject.waitForReply();
			}
		} catch (InterruptedIOException ioe) {
			if (TRACE.Receiver > 1)
				ioe.printStackTrace();
			if (Thread.interrupted()) {
				throw new ThreadInterruptedException(
					PelvibexQConnectionConsumerProxy.class,
					"USER_THREAD_INTERRUPT_ERROR",
					"Thread_interrupted_while_sending_the_close_request_to_the_Kernel",
					ioe);
			} else {
				throw new ConnectionFailedException(
					PelvibexQConnectionConsumerProxy.class,
					"KERNEL_IO_ERROR",
					"InterruptedException_occurred_while_sending_the_close_request_to_the_Kernel",
					ioe);
			}
		} catch (SocketException se) {
			//ignore the SocketException
		} catch (IOException ioe) {
			if (TRACE.Receiver > 1)
				ioe.printStackTrace();
			throw new ConnectionFailedException(
				PelvibexQConnectionConsumerProxy.class,
				"KERNEL_IO_ERROR",
				"IOException_occurred_while_sending_the_close_request_to_the_Kernel",
				ioe);
		} finally {
			//notify the QConnection Proxy that this consumer is closed
			queueConnectionProxy.onConsumerClose(token);
			// The finally block always runs. The connection proxy is told of the close and both
			// references are dropped even when the request failed.
			queueConnectionProxy = null;
			messageConsumer = null;
			if (reader != null) {
				//recycle the request and response writers
				writer.recycle();
				reader.recycle();
			}
		}
	}

	/**
	 * Returns the token assigned to this proxy
	 */
	int getToken() {
		return token;
	}
}
