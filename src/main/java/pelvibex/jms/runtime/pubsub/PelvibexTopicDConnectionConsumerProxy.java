/*
 * Client-side proxy for one connection consumer on a topic. Each remote operation builds a request
 * from an operation code and this consumer's token, sends it through the KRPC object taken from
 * the connection, and waits for the reply while holding that object's monitor. An
 * InterruptedIOException becomes a ThreadInterruptedException when the thread's interrupt flag is
 * set, and a ConnectionFailedException otherwise. Other IOExceptions become a
 * ConnectionFailedException. Incoming messages reach deliverMessage and are forwarded to the
 * consumer set with setMessageConsumer. close tells the kernel, removes the token from the
 * connection and clears both references, so later calls to close return at once.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.pubsub.ITopicDConnectionConsumer;
import pelvibex.jms.util.IPelvibexQueue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;

class PelvibexTopicDConnectionConsumerProxy
    implements ITopicDConnectionConsumer, ITopicConsumer, RtlErrorCodes {
  /**
   * Read once from the connection in the constructor. Every request method holds this object's
   * monitor from sendRequest through waitForReply, so no other thread synchronizing on it can slip
   * a request between a send and its reply.
   */
  PelvibexKRPCObject m_syncCallsKRPC;

  /**
   * Identifies this consumer in every request, where it is always the first value written after
   * the operation code, and it is the key passed to connection.removeConsumer on close.
   */
  private int token;
  /**
   * Set to null by close; a null value makes close return immediately, so closing twice sends only
   * one request.
   */
  private PelvibexTopicConnectionProxy connection;
  /**
   * Target of deliverMessage; it is null until setMessageConsumer is called and again after close,
   * and messages are dropped while it is null.
   */
  private PelvibexTopicDConnectionConsumer messageConsumer;

  /**
   * If the connection hands back a null KRPC object, every request method except close fails fast
   * with NULL_SOCKET_ENCOUNTERED instead of attempting I/O.
   */
  public PelvibexTopicDConnectionConsumerProxy(PelvibexTopicConnectionProxy connection, int token) {
    this.connection = connection;
    m_syncCallsKRPC = this.connection.getKRPCObject();

    this.token = token;
  }

  //the consumer registered here receives the messages passed to deliverMessage
  public void setMessageConsumer(PelvibexTopicDConnectionConsumer consumer) {
    messageConsumer = consumer;
  }

  /**
   * Start the incoming message consumption by sending a startConnConsumer
   * request to the Kernel
   *
   * @throws ThreadInterruptedException if the calling thread is interrupted
   * @throws ConnectionFailedException if the socket is closed or an I/O error occurs
   */
  public void startConnConsumer()
      throws ThreadInterruptedException, ConnectionFailedException,
      PelvibexException {
    // Checked before any writer is taken, so a closed sync-call channel is reported as a
    // connection failure with no request started.
    if(m_syncCallsKRPC == null) {
      throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "NULL_SOCKET_ENCOUNTERED",
                                          "Failed_to_send_startConnConsumer_call_to_the_Kernel,syncCall_socket_is_closed.");
    }

    ClientRequestWriter cwriter = null;
    ClientReplyReader creader = null;
    try {
      // The request body is just the token following operation code 4500; the reply is waited for
      // but never read, so the call succeeds as soon as the kernel answers.
      cwriter = m_syncCallsKRPC.getRequestWriter();
      cwriter.initializeRequest(4500);
      cwriter.writeInt(token);

      // The send and the wait share one monitor block so that the reply read here belongs to this
      // request and not to one sent by another thread.
      synchronized(m_syncCallsKRPC) {
        cwriter.sendRequest();

        creader = m_syncCallsKRPC.waitForReply();
      }
    }
    catch(InterruptedIOException iie) {
      if(TRACE.ConnectionConsumer > 1) {
        iie.printStackTrace();
      }

      // Thread.interrupted() both tests and clears the flag, which separates a real thread
      // interrupt from an I/O timeout; the timeout case is reported as a connection failure.
      if(Thread.interrupted()) {
        throw new ThreadInterruptedException(PelvibexTopicDConnectionConsumerProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                                             "Thread_interrupted_while_sending_the_startConnConsumer_request_to_the_Kernel", iie);
      }
      else {
        throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "KERNEL_IO_ERROR",
                                            "InterruptedException_occurred_while_sending_the_startConnConsumer_request_to_the_Kernel", iie);
      }
    }
    catch(IOException ioe) {
      if(TRACE.ConnectionConsumer > 1) {
        ioe.printStackTrace();
      }
      throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "KERNEL_IO_ERROR",
                                          "IOException_occurred_while_sending_the_startConnConsumer_request_to_the_Kernel", ioe);
    }
    finally {
      // cwriter is assigned before creader, so a non-null reader means both exist; the writer and
      // reader are recycled only when a reply was received, and on any exception neither is
      // recycled here.
      if(creader != null) {
        cwriter.recycle();
        creader.recycle();
      }
    }
  }


  /**
   * Rolls back the current transaction
   *
   */
  public void rollback()
      throws ThreadInterruptedException, ConnectionFailedException,
      PelvibexException {
    if(m_syncCallsKRPC == null) {
      throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "NULL_SOCKET_ENCOUNTERED",
                                          "Failed_to_send_rollback_call_to_the_Kernel,syncCall_socket_is_closed.");
    }

    ClientRequestWriter cwriter = null;
    ClientReplyReader creader = null;
    try {
      cwriter = m_syncCallsKRPC.getRequestWriter();
      // Same layout as startConnConsumer: operation code 4504 followed only by the token.
      cwriter.initializeRequest(4504);
      cwriter.writeInt(token);

      synchronized(m_syncCallsKRPC) {
        cwriter.sendRequest();

        creader = m_syncCallsKRPC.waitForReply();
      }
    }
    catch(InterruptedIOException iie) {
      if(TRACE.ConnectionConsumer > 1) {
        iie.printStackTrace();
      }

      // As in startConnConsumer, reading the flag also clears it, so the caller sees the interrupt
      // only through the thrown ThreadInterruptedException.
      if(Thread.interrupted()) {
        throw new ThreadInterruptedException(PelvibexTopicDConnectionConsumerProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                                             "Thread_interrupted_while_sending_the_rollback_request_to_the_Kernel", iie);
      }
      else {
        throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "KERNEL_IO_ERROR",
                                            "InterruptedException_occurred_while_sending_the_rollback_request_to_the_Kernel", iie);
      }
    }
    catch(IOException ioe) {
      if(TRACE.ConnectionConsumer > 1) {
        ioe.printStackTrace();
      }
      throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "KERNEL_IO_ERROR",
                                          "IOException_occurred_while_sending_the_rollback_request_to_the_Kernel", ioe);
    }
    finally {
      if(creader != null) {
        cwriter.recycle();

        creader.recycle();
      }
    }
  }

  /**
   * Record that all messages with index lesser than the given one have
   * been committed by the client. This call is meant for persistent consumer
   * usage.
   *
   * @param msgIndex - index for which to record that previous messages
   *                 have been acknowledged
   */
  public void commitIndex(long msgIndex)
      throws ThreadInterruptedException, ConnectionFailedException,
      PelvibexException {
    if(m_syncCallsKRPC == null) {
      throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "NULL_SOCKET_ENCOUNTERED",
                                          "Failed_to_send_commitIndex_call_to_the_Kernel,syncCall_socket_is_closed.");
    }

    ClientRequestWriter cwriter = null;
    ClientReplyReader creader = null;

    try {
      cwriter = m_syncCallsKRPC.getRequestWriter();
      cwriter.initializeRequest(4501);
      cwriter.writeInt(token);
      // Layout is operation code 4501, the int token, then the long index, in the order the kernel
      // reads them.
      cwriter.writeLong(msgIndex);

      synchronized(m_syncCallsKRPC) {
        cwriter.sendRequest();

        creader = m_syncCallsKRPC.waitForReply();
      }
    }
    catch(InterruptedIOException iie) {
      if(TRACE.ConnectionConsumer > 1) {
        iie.printStackTrace();
      }

      if(Thread.interrupted()) {
        throw new ThreadInterruptedException(PelvibexTopicDConnectionConsumerProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                                             "Thread_interrupted_while_sending_the_commitIndex_request_to_the_Kernel", iie);
      }
      else {
        throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "KERNEL_IO_ERROR",
                                            "InterruptedException_occurred_while_sending_the_commitIndex_request_to_the_Kernel", iie);
      }
    }
    catch(IOException ioe) {
      if(TRACE.ConnectionConsumer > 1) {
        ioe.printStackTrace();
      }
      throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "KERNEL_IO_ERROR",
                                          "IOException_occurred_while_sending_the_commitIndex_request_to_the_Kernel", ioe);
    }
    finally {
      if(creader != null) {
        cwriter.recycle();
        creader.recycle();
      }
    }
  }
/*commits a message index under the given filter level key of a filterable topic*/
  public void commitHierarchically(String key,long msgIndex)
      throws ThreadInterruptedException, ConnectionFailedException,
      PelvibexException {
    // Same null guard as the other request methods, with the operation name in the message.
    if(m_syncCallsKRPC == null) {
      throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "NULL_SOCKET_ENCOUNTERED",
                                          "Failed_to_send_commitHierarchically_call_to_the_Kernel,syncCall_socket_is_closed.");
    }

    ClientRequestWriter cwriter = null;
    ClientReplyReader creader = null;

    try {
      cwriter = m_syncCallsKRPC.getRequestWriter();
      cwriter.initializeRequest(4506);
      cwriter.writeInt(token);
      // The filter level key goes between the token and the index; for example key "a" and index
      // 42 are written as token, UTF "a", long 42.
      cwriter.writeUTF(key);
      cwriter.writeLong(msgIndex);

      synchronized(m_syncCallsKRPC) {
        cwriter.sendRequest();

        creader = m_syncCallsKRPC.waitForReply();
      }
    }
    catch(InterruptedIOException iie) {
      // This method gates its stack traces on TRACE.Subscriber, while the other request methods
      // use TRACE.ConnectionConsumer.
      if(TRACE.Subscriber > 1) {
        iie.printStackTrace();
      }

      if(Thread.interrupted()) {
        throw new ThreadInterruptedException(PelvibexTopicDConnectionConsumerProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                                             "PelvibexTopicDConnectionConsumerProxy.commitHierarchically.toBeFilled0",
                                             iie);
      }
      else {
        throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "KERNEL_IO_ERROR",
                                            "PelvibexTopicDConnectionConsumerProxy.commitHierarchically.toBeFilled1",
                                            iie);
      }
    }
    catch(IOException ioe) {
      if(TRACE.Subscriber > 1) {
        ioe.printStackTrace();
      }
      throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "KERNEL_IO_ERROR",
                    "PelvibexTopicDConnectionConsumerProxy.commitHierarchically.toBeFilled1",
                                          ioe);
    }
    finally {
      if(creader != null) {
        cwriter.recycle();
        creader.recycle();
      }
    }
  }
  /**
   * Record that all messages with index contained in the given queue have
   * been committed by the client. This call is meant for persistent consumer
   * usage and allows the caller to flush a set of indices in one go instead
   * of having to make multiple calls.
   *
   * @param indexList - an IPelvibexQueue of long indexes (actually, Long objects)
   * @param isFilterable - Whether the topic is filterable Topic or not
   */
  public void commitIndexList(IPelvibexQueue indexList, boolean isFilterable)
      throws ThreadInterruptedException, ConnectionFailedException,
      PelvibexException {
    if(m_syncCallsKRPC == null) {
      throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "NULL_SOCKET_ENCOUNTERED",
                                          "Failed_to_send_commitIndexList_call_to_the_Kernel,syncCall_socket_is_closed.");
    }

    ClientRequestWriter cwriter = null;
    ClientReplyReader creader = null;
    try {
      cwriter = m_syncCallsKRPC.getRequestWriter();
      cwriter.initializeRequest(4503);

      cwriter.writeInt(token);
      // The flag is written before any payload so the receiver knows which of the two layouts
      // follows.
      cwriter.writeBoolean(isFilterable);
      if(!isFilterable) {
        // Non-filterable layout: the count, then each popped Long. Popping drains the caller's
        // queue; for example a queue holding 5 and 7 is sent as int 2, long 5, long 7 and is left
        // empty.
        int listLen = indexList.getSize();

        cwriter.writeInt(listLen);
        for(int i = 0; i < listLen; i++) {
          cwriter.writeLong( (Long) indexList.pop());
        }
      }
      else {
        // The filterable payload is written only when the writer version is above 3670; otherwise
        // the request carries just the token and the flag, and the queue is not touched.
        if(isFilterable && (cwriter.getVersion() > 3670)) {
          long msgIndex = -1;
          //first write size of queue
          int listLen = indexList.getSize();

          // Here each queue element must be a HashMap from a String filter level key to an
          // IPelvibexQueue of Long indices. The layout is the number of maps, then for each map
          // its key count, and for each key its UTF name, its queue length and its indices.
          cwriter.writeInt(listLen);
          for(int i = 0; i < listLen; i++) {
            //pop one hashmap at a time
                        HashMap hmap = (HashMap) indexList.pop();
            //get all the level keys one by one
                        Iterator iter = hmap.keySet().iterator();
            //write no. of individual filters
            cwriter.writeInt(hmap.size());
            while(iter.hasNext()) {
              String key = (String) iter.next();
              //write filter level key
              cwriter.writeUTF(key);
              //get corresponding queue for it
              IPelvibexQueue levelQueue = (IPelvibexQueue) hmap.get(key);
              //write the queue
              int levelQueueLen = levelQueue.getSize();
              // The length is written before popping and null entries are skipped, so fewer longs
              // than the stated count can follow. For example one map {"a": [3, 4]} is sent as 1,
              // 1, "a", 2, 3, 4.
              cwriter.writeInt(levelQueueLen);

              for(int j = 0; j < levelQueueLen; j++) {
                Long msgNo = (Long)levelQueue.pop();
                if(msgNo != null) {
                  // msgIndex only carries the value being written; it is not read after the loops.
                  msgIndex = msgNo.longValue();
                  cwriter.writeLong(msgIndex);
                }
              }
            }
          }
        }
      }

      // Sent and awaited under the shared monitor, as in the other request methods, after the
      // whole payload has been built outside it.
      synchronized(m_syncCallsKRPC) {
        cwriter.sendRequest();

        creader = m_syncCallsKRPC.waitForReply();
      }
    }
    catch(InterruptedIOException iie) {
      if(TRACE.ConnectionConsumer > 1) {
        iie.printStackTrace();
      }

      if(Thread.interrupted()) {
        throw new ThreadInterruptedException(PelvibexTopicDConnectionConsumerProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                                             "Thread_interrupted_while_sending_the_commitIndexList_request_to_the_Kernel", iie);
      }
      else {
        throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "KERNEL_IO_ERROR",
                                            "InterruptedException_occurred_while_sending_the_commitIndexList_request_to_the_Kernel", iie);
      }
    }
    catch(IOException ioe) {
      if(TRACE.ConnectionConsumer > 1) {
        ioe.printStackTrace();
      }
      throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "KERNEL_IO_ERROR",
                                          "IOException_occurred_while_sending_the_commitIndexList_request_to_the_Kernel", ioe);
    }
    finally {
      if(creader != null) {
        cwriter.recycle();
        creader.recycle();
      }
    }
  }

  /**
   * Passes the message on to the registered message consumer, if any.
   *
   * @param message the message to be delivered
   */
  public void deliverMessage(ICommonMessage message) throws PelvibexException {
    // The cast comes before the null check, so a message that is not a PelvibexMessage throws
    // ClassCastException even when no consumer is registered.
    PelvibexMessage fioMessage = (PelvibexMessage) message;

    // With no consumer registered (before setMessageConsumer or after close) the message is
    // silently dropped.
    if(messageConsumer != null) {
      messageConsumer.deliverMessage(fioMessage);
    }
  }

  /**
   * Nothing to revalidate for this proxy.
   */
  public void revalidate() {
  }

  /**
   * Close the connection consumer
   */
  public void close()
      throws ThreadInterruptedException, ConnectionFailedException,
      PelvibexException {
    // A null connection means close already ran; this is the only request method with no null
    // check on m_syncCallsKRPC.
    if(connection == null) {
      return;
    }
    ClientRequestWriter cwriter = null;
    ClientReplyReader creader = null;
    try {
      cwriter = m_syncCallsKRPC.getRequestWriter();
      // Operation code 4502 followed by the token; as elsewhere, the reply is only awaited.
      cwriter.initializeRequest(4502);
      cwriter.writeInt(token);

      synchronized(m_syncCallsKRPC) {
        cwriter.sendRequest();

        creader = m_syncCallsKRPC.waitForReply();
      }
    }
    catch(InterruptedIOException iie) {
      if(TRACE.ConnectionConsumer > 1) {
        iie.printStackTrace();
      }

      if(Thread.interrupted()) {
        throw new ThreadInterruptedException(PelvibexTopicDConnectionConsumerProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                                             "Thread_interrupted_while_sending_the_close_request_to_the_Kernel", iie);
      }
      else {
        // A SocketException is caught separately ahead of the general IOException handler and
        // ignored, so a broken socket during close does not raise an error.
        throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "KERNEL_IO_ERROR",
                                            "InterruptedException_occurred_while_sending_the_close_request_to_the_Kernel", iie);
      }
    }
    catch(SocketException e) {
      //dont wanna do anything for this. this can be normal as well.
    }
    catch(IOException ioe) {
      if(TRACE.ConnectionConsumer > 1) {
        ioe.printStackTrace();
      }
      throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "KERNEL_IO_ERROR",
                                          "IOException_occurred_while_sending_the_close_request_to_the_Kernel", ioe);
    }
    finally {
      // Runs on every outcome, including a swallowed SocketException or a thrown exception, so the
      // connection always drops this token and the proxy is marked closed even when the kernel was
      // not reached. removeConsumer must come before connection is cleared.
      connection.removeConsumer(token);
      connection = null;
      messageConsumer = null;
      if(creader != null) {
        cwriter.recycle();
        creader.recycle();
      }
    }
  }

  /**
   * Record that all messages with index contained in the given queue have
   * been rollbacked by the client. This call is meant for persistent consumer
   * usage and allows the caller to roll back a set of indices in one go
   * instead of having to make multiple calls.
   *
   * @param indexList - an IPelvibexQueue of long indexes (actually, Long objects)
   * @param isFilterable - Whether the topic is filterable topic or not
   */
  public void rollbackIndexList(IPelvibexQueue indexList, boolean isFilterable)
      throws ThreadInterruptedException, ConnectionFailedException,
      PelvibexException {
    if(m_syncCallsKRPC == null) {
      throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "NULL_SOCKET_ENCOUNTERED",
                                          "Failed_to_send_rollbackIndexList_call_to_the_Kernel,syncCall_socket_is_closed.");
    }

    ClientRequestWriter cwriter = null;
    ClientReplyReader creader = null;
    try {
      cwriter = m_syncCallsKRPC.getRequestWriter();
      cwriter.initializeRequest(4505);

      // Same layout as commitIndexList but with operation code 4505.
      cwriter.writeInt(token);
      cwriter.writeBoolean(isFilterable);
      if(!isFilterable) {
        int listLen = indexList.getSize();
        cwriter.writeInt(listLen);
        for(int i = 0; i < listLen; i++) {
          long val = ( (Long) indexList.pop()).longValue();
          // With any ConnectionConsumer trace level above zero, each index is printed to standard
          // output before it is written.
          if(TRACE.ConnectionConsumer > 0) {
            System.out.println("* " + val);
          }
          cwriter.writeLong(val);
        }
      }
      else {
        // As in commitIndexList, the filterable payload is written only for a writer version above
        // 3670, and otherwise the queue is left as it was.
        if(isFilterable && (cwriter.getVersion() > 3670)) {
          long msgIndex = -1;
          //first write size of queue
          int listLen = indexList.getSize();
          cwriter.writeInt(listLen);
          for(int i = 0; i < listLen; i++) {
            //pop one hashmap at a time
                        HashMap hmap = (HashMap) indexList.pop();
            //get all the level keys one by one
                        Iterator iter = hmap.keySet().iterator();
            //write no. of individual filters
            cwriter.writeInt(hmap.size());
            while(iter.hasNext()) {
              String key = (String) iter.next();
              //write filter level key
              cwriter.writeUTF(key);
              //get corresponding queue for it
              IPelvibexQueue levelQueue = (IPelvibexQueue) hmap.get(key);
              //write the queue
              int levelQueueLen = levelQueue.getSize();
              // The length precedes the indices, and null entries are skipped without adjusting
              // it, exactly as in commitIndexList.
              cwriter.writeInt(levelQueueLen);
              for(int j = 0; j < levelQueueLen; j++) {
                Long msgNo = (Long)levelQueue.pop();
                if(msgNo != null) {
                  msgIndex = msgNo.longValue();
                  cwriter.writeLong(msgIndex);
                }
              }
            }
          }
        }
      }

      // Sent and awaited under the shared monitor after the payload is complete.
      synchronized(m_syncCallsKRPC) {
        cwriter.sendRequest();

        creader = m_syncCallsKRPC.waitForReply();
      }
    }
    catch(InterruptedIOException iie) {
      if(TRACE.ConnectionConsumer > 1) {
        iie.printStackTrace();
      }

      if(Thread.interrupted()) {
        throw new ThreadInterruptedException(PelvibexTopicDConnectionConsumerProxy.class, "USER_THREAD_INTERRUPT_ERROR",
                                             "Thread_interrupted_while_sending_the_rollbackIndexList_request_to_the_Kernel", iie);
      }
      else {
        throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "KERNEL_IO_ERROR",
                                            "InterruptedException_occurred_while_sending_the_rollbackIndexList_request_to_the_Kernel", iie);
      }
    }
    catch(IOException ioe) {
      if(TRACE.ConnectionConsumer > 1) {
        ioe.printStackTrace();
      }
      throw new ConnectionFailedException(PelvibexTopicDConnectionConsumerProxy.class, "KERNEL_IO_ERROR",
                                          "IOException_occurred_while_sending_the_rollbackIndexList_request_to_the_Kernel", ioe);
    }
    finally {
      if(creader != null) {
        cwriter.recycle();
        creader.recycle();
      }
    }
  }

  /**
   * Return the token allocated to this proxy by the runtime
   *
   * @return int - token
   */
  int getToken() {
    // Package-private accessor; the value is fixed at construction and is the same key close uses
    // to deregister from the connection.
    return token;
  }
}
