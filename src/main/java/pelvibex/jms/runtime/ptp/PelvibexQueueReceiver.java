/*
 * Client-side JMS queue receiver that buffers messages from a server-side receiver in a local
 * transacted queue and hands them out either through synchronous receive calls or through a
 * message listener. Incoming messages enter through deliverMessage and are pushed into
 * transactedQueue. Synchronous callers pull them in receiveMessage and ask the server for more
 * when the buffer is empty or drops to the prefetch threshold. In listener mode,
 * notifyMessageArrival queues a dispatch job on the session, and that job calls invokeCallback,
 * which pops one message, runs the listener and then fetches more. The indexPacket field carries
 * the position of the last delivered message; it is sent with the next receive request or ack and
 * then cleared. Four monitors coordinate the threads: startLock for waiting on connection start,
 * callbackLock for stop/close against a running callback, revalidateLock for the closed flag
 * against server calls, and dispatchLock for keeping at most one dispatch job pending.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.lm.ILMSession;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.PelvibexConnection;
import pelvibex.jms.runtime.PelvibexConnectionProperties;
import pelvibex.jms.runtime.RTLConstants;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IConsumerHelper;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;
import pelvibex.jms.services.msg.def.PelvibexObjectMessage;
import pelvibex.jms.services.ptp.ILPCCallback;
import pelvibex.jms.services.ptp.IQueueAcknowledgement;
import pelvibex.jms.services.ptp.IQueueIndexPacket;
import pelvibex.jms.services.ptp.IQueueReceiver;
import pelvibex.jms.util.PelvibexRecoverable;
import pelvibex.jms.util.ICallState;
import pelvibex.jms.util.queues.trans.PelvibexTransactedQueue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.ResourceAllocationException;

/**
 * Implements ILPCCallback so the constructor can register this object on the server receiver when
 * the connection factory is for LPC.
 */
public class PelvibexQueueReceiver
  implements QueueReceiver, ICallState, IConsumerHelper, ILPCCallback, RtlErrorCodes
{
  /**
   * Receive modes pick the server call in sendReceiveRequest: blocking uses queueReceive, timed
   * uses receive(true, ...) and no-wait uses receive(false, ...). No-wait mode also returns null
   * before start() has run.
   */
  private static final byte RECEIVE_MODE_BLOCKING = 1;
  private static final byte RECEIVE_MODE_TIMED = 2;
  private static final byte RECEIVE_MODE_NO_WAIT = 3;

  /**
   * receiveNoWait passes this 1000 ms as its timeout, so it can wait that long for the connection
   * to start and again in popWithWait.
   */
  private final long NO_WAIT_TIMEOUT = 1000L;
  /**
   * Created lazily in prepareDeliveredMessage the first time a message carrying JMSX_LM_PATH
   * arrives, as a non-transacted queue session with acknowledge mode 1, and then shared by all
   * later such messages.
   */
  private ILMSession lmSession;
  private Queue queue;
  private String messageSelector;
  private PelvibexQueueSession session;
  /**
   * May be null; most methods then skip server work, and receive calls throw.
   * revalidateOnServerRestart replaces it with a new proxy.
   */
  private IQueueReceiver serverReceiver;
  private MessageListener messageListener;
  /**
   * Local buffer shared by the receive path and the listener path; the constructor passes true
   * when the session is neither auto- nor delayed-acknowledged.
   */
  private PelvibexTransactedQueue transactedQueue;
  /**
   * Position of the last delivered message; null means nothing is pending acknowledgement. In
   * auto- or delayed-ack mode it is sent with the next receive request and then cleared.
   */
  private IQueueIndexPacket indexPacket;
  /**
   * False until start() and again after close(); while false, deliverMessage drops incoming
   * messages and getMessageSelector and ack throw.
   */
  private boolean alive;
  /**
   * Receive callers wait here in checkReceiveAllowed until the connection is up; start() wakes all
   * waiters, close() wakes one.
   */
  private final Object startLock = new Object();

  /**
   * callbackRunning and stopWaiting let stop() wait up to stopTimeout for a running
   * invokeCallback, which notifies callbackLock on exit when a stopper is waiting.
   */
  private boolean callbackRunning = false;
  private boolean stopWaiting = false;
  private long stopTimeout;
  private final Object callbackLock = new Object();

  /**
   * Held around the closed flag and server receive or close calls, so that no receive request is
   * sent once close has marked the receiver closed.
   */
  private final Object revalidateLock = new Object();

  private boolean closed = false;

  /**
   * Set by start() after it asks the server for messages, so a repeated start does not send a
   * second request; stop() clears it.
   */
  private boolean receiveRequested = false;

  private boolean encrypted = false;
  private String encryptionAlgo;
  private String encryptionKey;

  /**
   * Set under callbackLock at the start of close; invokeCallback returns at once when it sees it.
   */
  private boolean closing = false;

  /**
   * Only start() sets this; receiveNoWait returns null until it is true.
   */
  private boolean started = false;

  /**
   * Defaults that the constructor overwrites with the server's PTP prefetch settings; the setters
   * keep prefetchThreshold below prefetchCount.
   */
  private int prefetchThreshold = 1;
  private int prefetchCount = 3;
  private int prefetchSize = 262144;

  /**
   * True while a dispatch job is queued but its invokeCallback has not yet begun;
   * notifyMessageArrival checks it so the session gets at most one pending job for this receiver.
   */
  private volatile boolean dispatchPending;
  private final Object dispatchLock = new Object();

  private String receiverId;
  private boolean largeUTFSupported = false;

  /**
   * Compared with transactedQueue.getUnackedBufferSize(). When the limit is reached, the listener
   * path sets bufferLimitExceeded and stops fetching until commit calls fetchMoreMessages, while
   * receive throws ResourceAllocationException.
   */
  private int unackedBufferLimit = 1048576;
  private boolean bufferLimitExceeded = false;

  /**
   * Extra listener attempts after a RuntimeException in auto- or delayed-ack mode; with a value of
   * 2 the listener can be called 3 times for one message.
   */
  protected int maxRedeliveryTries = RTLConstants.MAX_TRIES_ON_LISTENER_EXCEPTION;

  PelvibexQueueReceiver(PelvibexQueueSession session, IQueueReceiver receiver, String selector, Queue queue) throws PelvibexException
  {
    this.queue = queue;
    this.serverReceiver = receiver;
    // In LPC mode the server receiver calls back into this object directly.
    if (session.m_ownerConnection.getConnectionFactoryMetaData().isForLPC())
    {
      this.serverReceiver.setLPCCallback(this);
    }
    this.session = session;
    this.messageSelector = selector;
    this.transactedQueue = new PelvibexTransactedQueue(!this.session.isAutoOrDelayedAcked());
    this.alive = false;

    // Used by stop() as the longest time to wait for a running callback.
    this.stopTimeout = this.session.SESSION_STOP_TIMEOUT;

    // Decryption settings exist only for PelvibexQueue destinations whose metadata is marked
    // encrypted; prepareDeliveredMessage decrypts with them.
    if ((this.queue instanceof PelvibexQueue))
    {
      QueueMetaData queueMetaData = ((PelvibexQueue)this.queue).getMetaData();
      if (queueMetaData.isEncrypted())
      {
        this.encryptionAlgo = queueMetaData.getAlgo();
        this.encryptionKey = queueMetaData.getKey();
        this.encrypted = true;
      }
    }

    // Server properties override all prefetch, UTF and buffer-limit defaults declared above.
    PelvibexConnectionProperties serverProperties = ((PelvibexQueueConnection)this.session.getOwnerConnection()).getServerProperties();

    this.prefetchCount = serverProperties.getPTPPrefetchCount();
    this.prefetchThreshold = serverProperties.getPTPPrefetchThreshold();
    this.prefetchSize = serverProperties.getPTPPrefetchSize();
    this.largeUTFSupported = serverProperties.isLargeUTFSupported();

    this.unackedBufferLimit = serverProperties.getUnAckedQueueBufferSize();

    this.maxRedeliveryTries = this.session.m_ownerConnection.getServerProperties().getPTPMaxTriesOnException();

    // Runs after the server values are loaded, so XA sessions always end up with threshold 0 and
    // count 1.
    if (this.session.isXASession())
      initPrefetchForXA();
    // The id is kept so revalidateOnServerRestart can tell whether the server re-created the same
    // receiver.
    if (this.serverReceiver != null)
      this.receiverId = this.serverReceiver.getReceiverId();
  }

  public Queue getQueue() throws JMSException
  {
    return this.queue;
  }

  public String getMessageSelector() throws JMSException
  {
    // alive is false both before start() and after close(), so this throws in either case.
    if (!this.alive) {
      throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexQueueReceiver.class, "Receiver_has_been_closed"));
    }
    return this.messageSelector;
  }

  public MessageListener getMessageListener() throws PelvibexException {
    return this.messageListener;
  }

  public boolean isAlive() {
    return this.alive;
  }

  public QueueSession getOwningSession()
  {
    return this.session;
  }

  public int getPrefetchCount()
  {
    return this.prefetchCount;
  }

  public int getPrefetchThreshold()
  {
    return this.prefetchThreshold;
  }

  public int getPrefetchSize()
  {
    return this.prefetchSize;
  }

  /**
   * When the connection is already started, setting a listener (even null) runs start() right
   * away, which may send a receive request or dispatch buffered messages.
   */
  public void setMessageListener(MessageListener listener) throws PelvibexException
  {
    this.messageListener = listener;

    if ((this.serverReceiver != null) && (this.session.m_ownerConnection.getStatus()))
      start();
  }

  public void setPrefetchCount(int count) throws InvalidArgumentException, PelvibexException
  {
    // XA sessions allow only 1; a value of 1 also passes the next check only if the threshold is
    // 0, which initPrefetchForXA arranges.
    if ((this.session.isXASession()) && (count > 1)) {
      throw new InvalidArgumentException(PelvibexQueueReceiver.class, "Prefetch_count_cannot_be_greater_than_1_for_receivers_created_from_xasession");
    }

    // A count equal to or below the threshold is rejected.
    if (count <= this.prefetchThreshold) {
      throw new InvalidArgumentException(PelvibexQueueReceiver.class, "PrefectchCount_value_can't_be_less_than_or_equal_to_perfetchThreshold");
    }

    this.prefetchCount = count;

    // The server is told only after the count has passed validation; with no server receiver the
    // value is stored locally.
    if (this.serverReceiver != null)
      this.serverReceiver.setPrefetchCount(count);
  }

  public void setPrefetchSize(int size) throws PelvibexException
  {
    // No validation is applied; the size is stored and forwarded as given.
    this.prefetchSize = size;
    if (this.serverReceiver != null)
      this.serverReceiver.setPrefetchSize(size);
  }

  public void setPrefetchThreshold(int threshold) throws InvalidArgumentException
  {
    // Example: with prefetchCount 3, thresholds 0 to 2 are accepted and 3 is rejected. The
    // threshold stays local and is never sent to the server.
    if (threshold >= this.prefetchCount) {
      throw new InvalidArgumentException(PelvibexQueueReceiver.class, "PrefectchThreshold_value_can't_be_greater_than_or_equal_to_perfetchCount");
    }

    this.prefetchThreshold = threshold;
  }

  public Message receive()
    throws JMSException
  {
    return receiveMessage(RECEIVE_MODE_BLOCKING, 0L);
  }

  public Message receive(long timeout)
    throws JMSException
  {
    return receiveMessage(RECEIVE_MODE_TIMED, timeout);
  }

  public Message receiveNoWait()
    throws JMSException
  {
    return receiveMessage(RECEIVE_MODE_NO_WAIT, NO_WAIT_TIMEOUT);
  }

  /**
   * In server-less mode the acknowledgement is returned untouched. Otherwise the local queue is
   * committed and the pending index is attached to the acknowledgement and cleared.
   */
  public IQueueAcknowledgement commit(IQueueAcknowledgement acknowledgement)
    throws PelvibexException
  {
    if (this.serverReceiver == null) {
      return acknowledgement;
    }
    this.transactedQueue.commit();

    if (this.indexPacket != null) {
      acknowledgement.setConsumerInfo(this.serverReceiver, this.indexPacket);
    }

    this.indexPacket = null;

    // Restarts fetching that invokeCallback paused when the unacked buffer limit was reached.
    if (this.bufferLimitExceeded) {
      fetchMoreMessages();
    }
    return acknowledgement;
  }

  /**
   * Unlike commit, leaves the local queue alone and only hands the pending index to the
   * acknowledgement.
   */
  public IQueueAcknowledgement rollbackToServer(IQueueAcknowledgement acknowledgement)
    throws PelvibexException
  {
    if (this.serverReceiver == null) {
      return acknowledgement;
    }
    if (this.indexPacket != null)
      acknowledgement.setConsumerInfo(this.serverReceiver, this.indexPacket);
    this.indexPacket = null;

    return acknowledgement;
  }

  public void rollback()
    throws PelvibexException
  {
    if (this.serverReceiver != null) {
      this.transactedQueue.rollback();
    }
    // After the local rollback, a dispatch job is queued if a listener exists and the queue holds
    // messages.
    if ((this.messageListener != null) || (this.session.m_messageListener != null))
      notifyMessageArrival();
  }

  /**
   * Returns at once when closed is already set. Otherwise the order matters: closing is raised
   * first so new callbacks return, stop waits for a running one, the pending index is acked, and
   * then the server receiver is closed.
   */
  public void close()
    throws PelvibexException
  {
    if (this.closed) {
      return;
    }
    synchronized (this.callbackLock) {
      this.closing = true;
    }

    stop(false);

    try
    {
      // Only auto- or delayed-ack sessions ack on close; other sessions leave the index for commit
      // or rollback.
      if ((this.indexPacket != null) && (this.session.isAutoOrDelayedAcked()))
        this.serverReceiver.ack(true, this.indexPacket);
    }
    catch (PelvibexException e)
    {
      // With auto revalidation enabled, a failed ack is ignored and close carries on.
      if (!this.session.m_ownerConnection.isAutoRevalidationEnabled())
      {
        throw e;
      }
    }

    this.messageListener = null;
    try
    {
      // closed is set under revalidateLock so a concurrent fetchMoreMessages or sendReceiveRequest
      // sees it before issuing another server call.
      synchronized (this.revalidateLock) {
        if (this.serverReceiver != null) {
          this.serverReceiver.close();
        }
        this.closed = true;
      }
    }
    catch (PelvibexException e) {
      if (!this.session.m_ownerConnection.isAutoRevalidationEnabled())
        throw e;
      if (TRACE.Receiver > 1)
        e.printStackTrace();
    }
    finally
    {
      // Runs even when closing the server receiver threw, so the local buffer is emptied and the
      // receiver is always removed from the session's list.
      this.transactedQueue.clear();
      this.transactedQueue.commitAndClose();
      this.alive = false;

      this.session.removeReceiverFromList(this);
    }
    // Wakes one thread blocked in checkReceiveAllowed so it can re-check state.
    synchronized (this.startLock) {
      this.startLock.notify();
    }
  }

  public void stop(boolean immediate)
    throws PelvibexException
  {
    synchronized (this.callbackLock) {
      // The wait happens only for a non-immediate stop while a callback is running and the caller
      // is not the session's ptp thread; it ends when invokeCallback notifies or after stopTimeout
      // ms.
      if ((this.callbackRunning) && (!immediate) && (this.session.m_ptpSessionThread != null) && (Thread.currentThread() != this.session.m_ptpSessionThread))
      {
        try
        {
          this.stopWaiting = true;
          this.callbackLock.wait(this.stopTimeout);
          this.stopWaiting = false;
        }
        catch (InterruptedException e)
        {
        }
      }
    }

    // Cleared so the next start() issues a fresh receive request.
    this.receiveRequested = false;
    // An immediate stop leaves the local queue running.
    if (!immediate)
      this.transactedQueue.stop();
  }

  public void deliverMessage(byte[] messageBytes)
    throws UnsuccessfulOperationException, PelvibexException
  {
    // Rebuilds the message from its wire bytes, applies the connection's UTF and class-loader
    // settings, and makes it read-only before queuing.
    PelvibexMessage message = (PelvibexMessage)PelvibexMessageFactory.generatePelvibexMessage(messageBytes);
    message.setLargeUTFSupported(this.largeUTFSupported);
    if ((message instanceof PelvibexObjectMessage)) {
      ((PelvibexObjectMessage)message).setIsThreadContextClassLoaderUsed(this.session.m_ownerConnection.getConnectionFactoryMetaData().isThreadContextClassLoaderUsed());
    }
    message.setReadOnly();
    byte[] replyToBytes = message.getJMSReplyToAsBytes();
    // JMSReplyTo travels as bytes and is turned back into a Destination by destinationFromBytes.
    if (replyToBytes != null)
    {
      message.setJMSReplyTo(destinationFromBytes(replyToBytes));
    }
    deliverMessage(message);
  }

  /**
   * Entry point of the dispatch job queued by notifyMessageArrival; each call delivers at most one
   * message and queues another job if more remain.
   */
  public void invokeCallback()
  {
    synchronized (this.callbackLock) {
      if (this.closing) {
        return;
      }
      this.callbackRunning = true;
    }
    // dispatchPending is cleared before popping, so a message arriving during the listener call
    // can queue the next job.
    synchronized (this.dispatchLock) {
      this.dispatchPending = false;
    }

    // A session-level listener takes precedence over this receiver's own listener.
    MessageListener listener = this.session.m_messageListener;

    if (listener == null) {
      listener = this.messageListener;
    }
    if (listener != null) {
      PelvibexMessage message = (PelvibexMessage)this.transactedQueue.pop();
      if (message != null) {
        try
        {
          prepareDeliveredMessage(message);

          int i = 0;
          // Retry trace with maxRedeliveryTries 2 in auto-ack mode: calls happen at i = 0, 1, 2,
          // the second and third marked redelivered, then the loop stops. Other ack modes try
          // once.
          while (i <= this.maxRedeliveryTries)
          {
            if (i != 0)
              message.setJMSRedelivered(true);
            try
            {
              long expiration = message.getJMSExpiration();
              long now = System.currentTimeMillis();
              // An expired message (expiration > 0 and <= now) is dropped without calling the
              // listener.
              if ((expiration > 0L) && (expiration <= now)) break;
              listener.onMessage(message);
              break;
            }
            catch (RuntimeException e)
            {
              // Tracing of listener exceptions is on unless the TraceCallBackException system
              // property is set to something other than true.
              if (System.getProperty("TraceCallBackException", "true").equalsIgnoreCase("true")) {
                System.err.println(FMQI18Nutil.getL10NMsg(PelvibexQueueReceiver.class, "CallbackExceptionTrace", "TraceCallBackException"));
                e.printStackTrace();
              }
              ((PelvibexQueueConnection)this.session.getOwnerConnection()).onClientAppException(new PelvibexException("CALLBACK_EXCEPTION_ERROR", e));

              if ((!this.session.isAutoOrDelayedAcked()) || (i == this.maxRedeliveryTries)) {
                break;
              }
              i++;
            }
          }
        }
        catch (JMSException e)
        {
          if (System.getProperty("TraceCallBackException", "true").equalsIgnoreCase("true")) {
            System.err.println(FMQI18Nutil.getL10NMsg(PelvibexQueueReceiver.class, "CallbackExceptionTrace", "TraceCallBackException"));
            e.printStackTrace();
          }
          ((PelvibexQueueConnection)this.session.getOwnerConnection()).onClientAppException(new PelvibexException("CALLBACK_EXCEPTION_ERROR", e));
        }

        // Once unacked data reaches the limit, no more messages are requested; an advisory
        // listener is told if present, otherwise the exception listener.
        if (this.transactedQueue.getUnackedBufferSize() >= this.unackedBufferLimit) {
          this.bufferLimitExceeded = true;
          try {
            if (this.session.m_ownerConnection.hasAdvisoryListener()) {
              this.session.m_ownerConnection.advisoryMessageNotification(new QueueFullAdvisoryMessage(FMQI18Nutil.getL10NMsg(PelvibexQueueReceiver.class, "Unacked_Queue_Buffer_Limit_Exceeded")));
            }
            else if (this.session.m_ownerConnection.getExceptionListener() != null) {
              this.session.m_ownerConnection.getExceptionListener().onException(new PelvibexException("BUFFER_LIMIT_EXCEEDED", FMQI18Nutil.getL10NMsg(PelvibexQueueReceiver.class, "Unacked_Queue_Buffer_Limit_Exceeded")));
            }
          }
          catch (JMSException e)
          {
            if (TRACE.Receiver > 1)
              e.printStackTrace();
          }
        }
        else {
          fetchMoreMessages();
        }
      }
      // Runs whether or not a message was popped, so buffered messages keep being dispatched one
      // job at a time.
      notifyMessageArrival();
    }
    // Tells a stop() waiting on callbackLock that the callback has finished.
    synchronized (this.callbackLock) {
      this.callbackRunning = false;
      if (this.stopWaiting)
        this.callbackLock.notify();
    }
  }

  /**
   * Returns false instead of throwing when the ack fails and auto revalidation is enabled;
   * commit=true commits the local queue first.
   */
  public boolean ack(boolean commit)
    throws UnsuccessfulOperationException, JMSException
  {
    if (!this.alive) {
      throw new javax.jms.IllegalStateException("CONSUMER_NOT_STARTED", FMQI18Nutil.getL10NMsg(PelvibexQueueReceiver.class, "Can't_acknowledge_the_messages,_consumer_not_started."));
    }

    if (commit)
      this.transactedQueue.commit();
    if (this.indexPacket != null) {
      try {
        this.serverReceiver.ack(true, this.indexPacket);
        this.indexPacket = null;
      }
      catch (PelvibexException e)
      {
        if (TRACE.Receiver > 1)
          e.printStackTrace();
        if (!this.session.m_ownerConnection.isAutoRevalidationEnabled()) {
          throw new UnsuccessfulOperationException(PelvibexQueueReceiver.class, "ACKNOWLEDGE_FAILURE_ERROR", "Failed_to_send_the_Acknowledgement_for_the_message_to_the_Kernel,Exception_occurred.", e);
        }

        // A reconnect is started only if the connection's revalidation count still equals the
        // count this proxy was bound at, so a receiver from an earlier round does not start
        // another one.
        int receiverCount = ((PelvibexQueueReceiverProxy)this.serverReceiver).receiverCount;
        synchronized (this.session.m_ownerConnection) {
          if (this.session.m_ownerConnection.m_nConnectionRevalidationCount == receiverCount)
            this.session.m_ownerConnection.startReconnectThread();
        }
        return false;
      }
    }
    return true;
  }

  /**
   * The message argument is not used; acknowledgement goes through the session's ack.
   */
  public void acknowledge(ICommonMessage message) throws JMSException
  {
    if (!this.alive) {
      throw new javax.jms.IllegalStateException("ACKNOWLEDGE_FAILURE_ERROR", "can't acknowledge the message, Consumer is closed");
    }

    this.session.ack();
  }

  boolean unackedMessagesAvailable()
  {
    if (this.indexPacket == null)
      return false;
    // A negative index in either the persistent or the non-persistent part counts as nothing to
    // acknowledge, and the packet is dropped.
    if (((this.indexPacket.getNonPersistentIndex() != null) && (this.indexPacket.getNonPersistentIndex().getIndex() < 0L)) || ((this.indexPacket.getPersistentIndex() != null) && (this.indexPacket.getPersistentIndex().getIndex() < 0L)))
    {
      this.indexPacket = null;
      return false;
    }
    return true;
  }

  /**
   * Starts the local queue and marks the receiver alive. In listener mode with the connection up,
   * it requests messages from the server or dispatches buffered ones, and finally wakes receive
   * calls blocked on startLock.
   */
  void start()
    throws PelvibexException
  {
    this.transactedQueue.start();

    this.alive = true;
    if ((this.serverReceiver != null) && 
      (this.session.m_ownerConnection.getStatus()) && (
      (this.messageListener != null) || (this.session.m_messageListener != null)))
    {
      // Example: with an empty buffer and no request outstanding, one queueReceive is sent
      // carrying the current index; with 2 buffered messages, no request is sent and a dispatch
      // job is queued instead.
      if (this.transactedQueue.getSize() <= 0) {
        if (!this.receiveRequested) {
          this.serverReceiver.queueReceive(this.indexPacket, this.session.isAutoOrDelayedAcked());
        }

      }
      else
      {
        notifyMessageArrival();
      }

      // Set even when buffered messages were dispatched instead, so the server is not asked again
      // until stop clears it.
      this.receiveRequested = true;
    }

    this.started = true;

    synchronized (this.startLock) {
      // Waiters are woken only when the connection is up, since checkReceiveAllowed would
      // otherwise just return false.
      if (this.session.m_ownerConnection.getStatus())
        this.startLock.notifyAll();
    }
  }

  void deliverMessage(PelvibexMessage message)
    throws UnsuccessfulOperationException, PelvibexException
  {
    try
    {
      // The destination is set before the alive check, so a failure here is reported even for a
      // message that would be dropped.
      message.setJMSDestination(this.queue);
    }
    catch (PelvibexException e)
    {
      if (TRACE.Receiver > 1)
        e.printStackTrace();
      throw new UnsuccessfulOperationException(PelvibexQueueReceiver.class, "MESSAGE_PROPERTY_SET_ERROR", "Failed_to_set_JMSDestination_for_message_while_sending_it,Exception_occurred", e);
    }

    // Messages arriving before start() or after close() are discarded silently.
    if (!this.alive) {
      return;
    }
    this.transactedQueue.pushWithNotify(message);

    if ((this.messageListener != null) || (this.session.m_messageListener != null))
      notifyMessageArrival();
  }

  /**
   * Re-creating the queue by name checks that it still exists; if that throws, the receiver closes
   * itself and ignores close errors.
   */
  void revalidate()
  {
    String queueName = null;
    try
    {
      queueName = this.queue.getQueueName();
      this.session.createQueue(queueName);
    }
    catch (JMSException e)
    {
      if (TRACE.Receiver > 1) {
        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueReceiver.class, "revalidating_consumer_on__", queueName));
      }
      try
      {
        close();
      }
      catch (PelvibexException closeException)
      {
      }
    }
  }

  /**
   * Rebinds this receiver to a new server-side receiver after reconnection, passing the old id and
   * index so the server can resume it.
   */
  void revalidateOnServerRestart(MessageListener listener)
    throws JMSException
  {
    MessageListener previousListener = this.messageListener;
    // The listener is detached first so the setMessageListener call below runs start() again
    // against the new server receiver.
    this.messageListener = null;

    // Temporary queues are re-created under the same name.
    if ((this.queue instanceof PelvibexTemporaryQueue)) {
      this.queue = this.session._createTemporaryQueue(this.queue.getQueueName());
    }

    String queueName = this.queue.getQueueName();

    this.serverReceiver = this.session.m_sessionProxy.createQueueReceiver(queueName, this.messageSelector, this.receiverId, this.indexPacket);

    String newReceiverId = ((PelvibexQueueReceiverProxy)this.serverReceiver).receiverId;

    // A null old id counts as the same receiver; ids are compared case-insensitively.
    boolean sameReceiver = isSameReceiverId(this.receiverId, newReceiverId);

    this.receiverId = newReceiverId;
    ((PelvibexQueueReceiverProxy)this.serverReceiver).receiverCount = this.session.m_ownerConnection.m_nConnectionRevalidationCount;
    ((PelvibexQueueReceiverProxy)this.serverReceiver).setMessageReceiver(this);
    this.serverReceiver.setPrefetchCount(this.prefetchCount);
    this.serverReceiver.setPrefetchSize(this.prefetchSize);
    // A different id means buffered messages and the pending index belong to the old receiver, so
    // both are discarded.
    if (!sameReceiver)
    {
      this.transactedQueue.clear();
      this.indexPacket = null;
    }
    if (previousListener != null) {
      setMessageListener(previousListener);
    }
    // With no listener anywhere, a RevalidationHelper entry is pushed; receiveMessage restarts
    // whenever it pops an entry whose isMessage() is false, so a blocked receive re-issues its
    // request.
    if ((previousListener == null) && (listener == null)) {
      RevalidationHelper helper = new RevalidationHelper();
      this.transactedQueue.pushWithNotify(helper);
    }
  }

  /**
   * Under dispatchLock, queues one pooled dispatch job only when none is pending and the buffer is
   * not empty.
   */
  void notifyMessageArrival() {
    synchronized (this.dispatchLock) {
      if ((!this.dispatchPending) && (this.transactedQueue.getSize() > 0)) {
        PelvibexQueueDispatchJob job = PelvibexQueueDispatchJob.getObject();
        job.setMessageReceiver(this);
        this.session.addJob(job);
        this.dispatchPending = true;
      }
    }
  }

  /**
   * The byte form is a UTF class name followed by the metadata fields; the name prefix picks topic
   * or queue metadata, and the matching factory is loaded lazily if not yet set.
   */
  private Destination destinationFromBytes(byte[] bytes) throws PelvibexException {
    ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
    DataInputStream dataStream = new DataInputStream(byteStream);
    String className = null;
    try {
      className = dataStream.readUTF();
      if (className.startsWith("pelvibex.jms.md.Topic")) {
        JMSMetaData metaData = new TopicMetaData();
        metaData.fromStream(dataStream);
        if (PelvibexConnection.PUBSUB_FACTORY == null) {
          PelvibexConnection.loadAllServices();
        }
        return PelvibexConnection.PUBSUB_FACTORY.createDestination(metaData);
      }
      if (className.startsWith("pelvibex.jms.md.Queue")) {
        JMSMetaData metaData = new QueueMetaData();
        metaData.fromStream(dataStream);
        if (PelvibexConnection.PTP_FACTORY == null) {
          PelvibexConnection.loadAllServices();
        }
        return PelvibexConnection.PTP_FACTORY.createDestination(metaData);
      }
    } catch (IOException e) {
      if (TRACE.Publisher > 0)
        e.printStackTrace();
      throw new InvalidArgumentException(PelvibexQueueReceiver.class, "INVALID_ADMINISTERED_OBJECT", "Failed_to_convert_byteArrayToDestination.The_metaData_Object_seems_to_be_invalid_", className);
    }

    // Reached when the class name matches neither prefix.
    throw new InvalidArgumentException(PelvibexQueueReceiver.class, "INVALID_ADMINISTERED_OBJECT", "The_metaData_Object_seems_to_be_invalid_", className);
  }

  /**
   * Called after each listener delivery and after commit. It asks the server for more only when
   * the buffer is empty or at the prefetch threshold, otherwise auto-ack sessions ack the pending
   * index now.
   */
  private void fetchMoreMessages()
  {
    try {
      if (this.bufferLimitExceeded)
        this.bufferLimitExceeded = false;
      // Nothing is fetched while the connection is down or closing, or when no listener is set.
      if ((!this.session.m_ownerConnection.getStatus()) || (this.session.m_ownerConnection.isClosing()) || ((this.messageListener == null) && (this.session.getMessageListener() == null))) {
        return;
      }
      boolean autoOrDelayedAcked = this.session.isAutoOrDelayedAcked();
      IQueueIndexPacket packet = null;

      if (autoOrDelayedAcked) {
        packet = this.indexPacket;
      }
      synchronized (this.revalidateLock) {
        if (this.closed)
          return;
        // Example with threshold 1 after 3 messages arrive: the first pop leaves 2, so auto-ack
        // sends an ack; the next leaves 1, which equals the threshold, so queueReceive sends the
        // index and asks for more.
        if ((this.transactedQueue.getSize() != this.prefetchThreshold) && (this.transactedQueue.getSize() != 0))
        {
          if (this.session.isAutoAcked())
          {
            discardUnackedOnFailure();
          }
        }
        else {
          this.serverReceiver.queueReceive(packet, autoOrDelayedAcked);
          if (autoOrDelayedAcked)
            this.indexPacket = null;
        }
      }
    } catch (ThreadDeath death) {
      if (TRACE.Receiver > 1) {
        death.printStackTrace();
      }
      // ThreadDeath is rethrown so the thread still terminates.
      throw death;
    } catch (JMSException e) {
      // On a failed server call the buffer and, in auto- or delayed-ack mode, the index are
      // dropped before a reconnect is requested.
      if (this.transactedQueue.getSize() > 0)
        this.transactedQueue.clear();
      if (this.session.isAutoOrDelayedAcked())
        this.indexPacket = null;
      handleCallbackException(e, true);
    }
  }

  /**
   * Acts only when an index is pending and ack returns false, the auto-revalidation failure case;
   * it ends the callback state, waking any stop(), and drops buffered messages and the index.
   */
  private void discardUnackedOnFailure() throws JMSException
  {
    if ((this.indexPacket != null) && (!ack(false)))
    {
      synchronized (this.callbackLock) {
        this.callbackRunning = false;
        if (this.stopWaiting)
          this.callbackLock.notify();
      }
      if (this.transactedQueue.getSize() > 0)
        this.transactedQueue.clear();
      this.indexPacket = null;
    }
  }

  /**
   * Nothing happens if the connection's revalidation count has moved past this proxy's count.
   * Otherwise it starts a reconnect when requested and auto revalidation is on, or wraps and
   * prints the error.
   */
  private void handleCallbackException(Throwable throwable, boolean reconnect)
  {
    int receiverCount = ((PelvibexQueueReceiverProxy)this.serverReceiver).receiverCount;
    if (TRACE.Receiver > 1) {
      throwable.printStackTrace();
    }
    String exceptionClassName = throwable.getClass().getName();
    synchronized (this.session.m_ownerConnection.syncObjectForRevalidateCount) {
      if (this.session.m_ownerConnection.m_nConnectionRevalidationCount == receiverCount)
        if ((reconnect) && (this.session.m_ownerConnection.isAutoRevalidationEnabled())) {
          this.session.m_ownerConnection.startReconnectThread();
        }
        else {
          if (TRACE.Receiver > 1) {
            throwable.printStackTrace();
          }
          PelvibexException exception = new PelvibexException("CALLBACK_EXCEPTION_ERROR", exceptionClassName, throwable);
          this.session.m_ownerConnection.printExceptionMessage(exception);
        }
    }
  }

  /**
   * Clears the buffer, rethrows when auto revalidation is off, and otherwise starts a reconnect if
   * this proxy is current and blocks until the receive sync object is notified; callers then
   * retry.
   */
  private void recoverFromException(PelvibexException exception)
    throws PelvibexException
  {
    this.transactedQueue.clear();
    if (!this.session.m_ownerConnection.isAutoRevalidationEnabled()) {
      throw exception;
    }
    int receiverCount = ((PelvibexQueueReceiverProxy)this.serverReceiver).receiverCount;

    synchronized (this.session.m_ownerConnection) {
      if (this.session.m_ownerConnection.m_nConnectionRevalidationCount == receiverCount) {
        this.session.m_ownerConnection.startReconnectThread();
      }
    }
    try
    {
      synchronized (this.session.m_ownerConnection.getReceiveSyncObject()) {
        this.session.m_ownerConnection.getReceiveSyncObject().wait();
      }
    }
    catch (InterruptedException e)
    {
    }
  }

  private boolean isSameReceiverId(String oldId, String newId)
  {
    if (oldId == null) {
      return true;
    }
    if (newId.equalsIgnoreCase(oldId)) {
      return true;
    }
    return false;
  }

  /**
   * Inside a global transaction, the pending index is handed to the server for the transaction and
   * cleared so it is not acked by the normal path.
   */
  private void associateGlobalTransaction() throws PelvibexException {
    if (!this.session.isGlobalTrxActive())
      return;
    if (this.indexPacket == null) {
      return;
    }
    this.serverReceiver.associateWithGlobalTransaction(this.indexPacket);
    this.indexPacket = null;
  }

  /**
   * Receive path counterpart of the check in invokeCallback; it throws instead of pausing fetches.
   */
  private void checkUnackedBufferLimit() throws ResourceAllocationException {
    if (this.transactedQueue.getUnackedBufferSize() >= this.unackedBufferLimit)
      throw new ResourceAllocationException(FMQI18Nutil.getL10NMsg(PelvibexQueueReceiver.class, "Unacked_Queue_Buffer_Limit_Exceeded"), "BUFFER_LIMIT_EXCEEDED");
  }

  /**
   * Returns the next unexpired message or null. Failed requests, recovery and non-message entries
   * make it call itself again from the top.
   */
  private Message receiveMessage(byte mode, long timeout)
    throws ResourceAllocationException, IllegalOperationException, UnsuccessfulOperationException, JMSException
  {
    if (!checkReceiveAllowed(mode, timeout))
      return null;
    boolean thresholdReached = false;
    PelvibexMessage message = null;
    if (this.transactedQueue.getSize() <= 0)
    {
      // false comes back when the receiver was closed or recovery ran; the retry then returns null
      // or resends the request.
      if (!sendReceiveRequest(mode)) {
        return receiveMessage(mode, timeout);
      }

      checkUnackedBufferLimit();

      long startTime = System.currentTimeMillis();
      while (true)
      {
        // Blocks up to timeout for the next entry; blocking mode passes 0.
        PelvibexRecoverable recoverable = this.transactedQueue.popWithWait(timeout, this);
        if (recoverable != null) {
          if (!recoverable.isMessage())
          {
            return receiveMessage(mode, timeout);
          }
          message = (PelvibexMessage)recoverable;
        }
        if (message == null)
        {
          // For a timed receive that got nothing, the server job is cancelled; if cancelReceiveJob
          // returns false, it waits up to 30000 ms more for a message.
          if ((message == null) && (mode == RECEIVE_MODE_TIMED) && (this.alive))
          {
            try
            {
              if (!this.serverReceiver.cancelReceiveJob())
              {
                checkUnackedBufferLimit();
                message = (PelvibexMessage)this.transactedQueue.popWithWait(30000L);
              }
            }
            catch (PelvibexException e)
            {
              recoverFromException(e);
              return receiveMessage(mode, timeout);
            }
          }
          break;
        }
        // Expired messages are skipped and the loop pops again; a non-zero timeout ends the loop
        // with null once it has elapsed since startTime.
        long expiration = message.getJMSExpiration();
        long now = System.currentTimeMillis();
        if ((expiration <= 0L) || (expiration > now)) {
          break;
        }
        if ((timeout != 0L) && (System.currentTimeMillis() - startTime >= timeout)) {
          return null;
        }
      }
    }
    else {
      // Example with threshold 1: a buffer of 2 drops to 1 with this pop, so a new receive request
      // is sent to refill it.
      if (this.transactedQueue.getSize() == this.prefetchThreshold + 1) {
        thresholdReached = true;
      }
      checkUnackedBufferLimit();
      PelvibexRecoverable recoverable = this.transactedQueue.pop();
      if ((recoverable != null) && 
        (!recoverable.isMessage())) {
        return receiveMessage(mode, timeout);
      }
      message = (PelvibexMessage)recoverable;

      if (message != null) {
        if (thresholdReached)
        {
          if (!sendReceiveRequest(mode)) {
            return receiveMessage(mode, timeout);
          }
        }
        else if ((this.session.isAutoAcked()) && (this.indexPacket != null) && (!ack(false)))
        {
          // The ack failed under auto revalidation, so buffered messages and the index are dropped
          // and the call waits for reconnection before retrying.
          this.transactedQueue.clear();
          this.indexPacket = null;
          try
          {
            synchronized (this.session.m_ownerConnection.getReceiveSyncObject()) {
              this.session.m_ownerConnection.getReceiveSyncObject().wait();
            }
          }
          catch (InterruptedException e)
          {
          }
          return receiveMessage(mode, timeout);
        }
      }
    }
    if (message != null)
    {
      // Decrypts the message and records its index before it is returned.
      prepareDeliveredMessage(message);
    }

    return message;
  }

  private boolean checkReceiveAllowed(byte mode, long timeout)
    throws IllegalOperationException, UnsuccessfulOperationException, JMSException
  {
    // During revalidation, the caller waits for reconnection unless it has already happened, and
    // then either proceeds or fails depending on connection status.
    if (this.session.m_ownerConnection.isRevalidating()) {
      if (!this.session.m_ownerConnection.reconnected) {
        try {
          synchronized (this.session.m_ownerConnection.getReceiveSyncObject()) {
            this.session.m_ownerConnection.getReceiveSyncObject().wait();
          }
        }
        catch (InterruptedException e)
        {
        }
      }

      if (this.session.m_ownerConnection.getStatus()) {
        return true;
      }
      throw new UnsuccessfulOperationException(PelvibexQueueReceiver.class, "Connection_couldnt_with_the_server");
    }

    if (this.closed) {
      return false;
    }
    if ((mode == RECEIVE_MODE_NO_WAIT) && (!this.started)) {
      return false;
    }
    if (this.serverReceiver == null) {
      throw new IllegalOperationException(PelvibexQueueReceiver.class, "Method_not_supported_in_server_less_environment");
    }

    // With the connection not started, waits on startLock up to timeout, forever for blocking
    // receive since wait(0) has no limit, and returns false if it is still not up.
    synchronized (this.startLock) {
      try {
        if (!this.session.m_ownerConnection.getStatus())
          this.startLock.wait(timeout);
        if (this.session.m_ownerConnection.getStatus()) {
          return true;
        }
        return false;
      }
      catch (InterruptedException e) {
        if (TRACE.Receiver > 1) {
          e.printStackTrace();
        }
        throw new UnsuccessfulOperationException(PelvibexQueueReceiver.class, "FAILED_TO_WAIT_ON_OBJECT", "Failed_in_waiting_on_startNotifier_in_receive_call,Thread_interrupted.", e);
      }
    }
  }

  private boolean sendReceiveRequest(byte mode)
    throws PelvibexException
  {
    synchronized (this.revalidateLock)
    {
      if (this.closed) {
        return false;
      }
      boolean autoOrDelayedAcked = false;
      int communicationVersion = 0;

      // Remote sessions take the version from m_syncCallsKRPC and LPC sessions use the build
      // constant; with no session proxy the version stays 0.
      if ((this.session.m_sessionProxy != null) && (!this.session.m_ownerConnection.getConnectionFactoryMetaData().isForLPC())) {
        communicationVersion = ((PelvibexQueueSessionProxy)this.session.m_sessionProxy).m_syncCallsKRPC.getCommunicationVersion();
      }
      else if (this.session.m_sessionProxy != null)
      {
        communicationVersion = IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT;
      }
      try
      {
        autoOrDelayedAcked = this.session.isAutoOrDelayedAcked();
        IQueueIndexPacket packet = null;
        if (autoOrDelayedAcked)
          packet = this.indexPacket;
        // servers below communication version 3566 get no index packet with the request
        if (communicationVersion < 3566)
        {
          packet = null;
        }
        if (mode == RECEIVE_MODE_BLOCKING)
        {
          this.serverReceiver.queueReceive(packet, autoOrDelayedAcked);
        }
        else if (mode == RECEIVE_MODE_TIMED)
        {
          this.serverReceiver.receive(true, packet, autoOrDelayedAcked);
        }
        else if (mode == RECEIVE_MODE_NO_WAIT)
        {
          this.serverReceiver.receive(false, packet, autoOrDelayedAcked);
        }
      }
      catch (PelvibexException e)
      {
        recoverFromException(e);
        return false;
      }
      finally {
        // The index is cleared in auto- or delayed-ack mode even when the request failed or the
        // packet was not sent.
        if (autoOrDelayedAcked)
          this.indexPacket = null;
      }
      return true;
    }
  }

  /**
   * Decrypts if needed, links the message to this consumer, updates the pending index according to
   * ack mode, version and global transaction, and attaches large-message state.
   */
  private void prepareDeliveredMessage(PelvibexMessage message)
    throws JMSException
  {
    if (this.encrypted) {
      message.decrypt(this.encryptionAlgo, this.encryptionKey);
    }
    message.setConsumer(this);
    int communicationVersion = 0;

    if (this.session.m_sessionProxy != null) {
      if (!this.session.m_ownerConnection.getConnectionFactoryMetaData().isForLPC())
        communicationVersion = ((PelvibexQueueSessionProxy)this.session.m_sessionProxy).m_syncCallsKRPC.getCommunicationVersion();
      else {
        communicationVersion = IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT;
      }
    }
    // Below version 3566, only non-auto-acked sessions outside a global transaction, or global
    // transactions with a non-negative GMS index, record the index; newer versions record any
    // non-negative GMS index.
    if (communicationVersion < 3566) {
      if (((!this.session.isAutoOrDelayedAcked()) && (!this.session.isGlobalTrxActive())) || ((this.session.isGlobalTrxActive()) && (message.getGMSIndex() >= 0L)))
      {
        updateIndexPacket(message);
      }
    }
    else if (message.getGMSIndex() >= 0L) {
      updateIndexPacket(message);
      associateGlobalTransaction();
    }
    else
    {
      // A negative GMS index on a newer version leaves nothing to acknowledge.
      this.indexPacket = null;
    }

    // Any message delivered inside a global transaction marks the XA transaction as no longer
    // read-only.
    if (this.session.isGlobalTrxActive()) {
      resetTransactionReadOnly();
    }
    // Errors while applying or storing large-message state are only traced; the message still gets
    // the shared lmSession.
    if (message.propertyExists("JMSX_LM_PATH"))
    {
      try
      {
        applyLargeMessageProperties(message);

        message.getLMState().store();
      }
      catch (JMSException e) {
        if (TRACE.LMS > 1)
          e.printStackTrace();
      }
      catch (IOException e) {
        if (TRACE.LMS > 1) {
          e.printStackTrace();
        }
      }
      if (this.lmSession == null) {
        this.lmSession = ((ILMSession)this.session.getOwnerConnection().createQueueSession(false, 1));
      }
      message.setLMSession(this.lmSession);
    }
  }

  /**
   * Reuses the existing packet when there is one and sets the index built from this message's
   * priority, GMS index and delivery mode.
   */
  private void updateIndexPacket(PelvibexMessage message) throws PelvibexException {
    PelvibexQueueIndex index = new PelvibexQueueIndex(message.getJMSPriority(), message.getGMSIndex(), message.getJMSDeliveryMode());

    IQueueIndexPacket packet = this.indexPacket == null ? new PelvibexQueueIndexPacket() : this.indexPacket;

    packet.setIndex(index);
    this.indexPacket = packet;
  }

  /**
   * Copies the JMSX_ string properties onto message fields, parsing numbers with Integer or Long;
   * the resume timeout comes from the connection rather than the message.
   */
  private void applyLargeMessageProperties(PelvibexMessage message) throws JMSException {
    String value = message.getStringProperty("JMSX_FRAGMENT_SIZE");
    if (value != null) {
      message.setFragmentSize(Integer.parseInt(value));
    }
    value = message.getStringProperty("JMSX_WINDOW_SIZE");
    if (value != null) {
      message.setWindowSize(Integer.parseInt(value));
    }
    value = message.getStringProperty("JMSX_REQUEST_TIMEOUT_INTERVAL");
    if (value != null) {
      message.setRequestTimeoutInterval(Long.parseLong(value));
    }
    value = message.getStringProperty("JMSX_RESPONSE_TIMEOUT_INTERVAL");
    if (value != null) {
      message.setResponseTimeoutInterval(Long.parseLong(value));
    }
    value = this.session.m_ownerConnection.getresumetimeoutinterval();
    if (value != null) {
      message.setResumeTimeoutInterval(Long.parseLong(value));
    }
    value = message.getStringProperty("JMSX_LM_MESSAGE_SIZE");
    if (value != null) {
      message.setMessageSize(Long.parseLong(value));
    }
    value = message.getStringProperty("JMSX_LM_MESSAGE_ID");
    if (value != null)
      message.setLargeMessageID(value);
  }

  private void resetTransactionReadOnly()
  {
    if (this.session.isXATransactionReadOnly())
      this.session.setTransactionReadOnly(false);
  }

  /**
   * The threshold must drop to 0 first, because setPrefetchCount(1) rejects a count that is not
   * above the threshold; for example, with server values threshold 1 and count 3, it ends at 0 and
   * 1.
   */
  private void initPrefetchForXA()
  {
    try {
      setPrefetchThreshold(0);
    } catch (InvalidArgumentException e) {
    }
    try {
      setPrefetchCount(1);
    } catch (PelvibexException e) {
    }
  }
}
