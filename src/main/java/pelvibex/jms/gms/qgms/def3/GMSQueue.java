package pelvibex.jms.gms.qgms.def3;

import com.pelvibex.fw.error.FrameWorkException;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.config.QueueConfig;
import pelvibex.jms.component.dependency.IDependencyResolvable;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.gms.GMSObject;
import pelvibex.jms.gms.IGMSConstants;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.def5.ControlledQueueBuffer;
import pelvibex.jms.gms.qgms.IGMSQueueBrowser;
import pelvibex.jms.gms.qgms.IGMSQueueReader;
import pelvibex.jms.gms.qgms.IGMSQueueReceiver;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IExpiryMessageListener;
import pelvibex.jms.util.IntMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * Class Description: Class which holds the GMS Queue.
 */
public class GMSQueue extends GMSObject implements IGMSQueue,
    IDependencyResolvable, LifeCycleErrorCodes, QGMSErrorCodes {

 /**
 * Caching Model related
 */

  ControlledQueueBuffer inMemoryBuffer;

  // The logger instance.
  private IPelvibexLogger logger;

  /**
   * Queue configuration.
   */
  private QueueConfig queueConfig;

  /**
   * The dependency resolver.
   */
  private IQGMSDependencyResolver dependencyResolver;

  private QGMSOpenQueueManager queueManager;
  //Name of this queue
  private String queueName;

  /**
  * Number of receivres of this queue
  */
  private int receiveCount;

  /**
   * The various priority queues that make up the Queue.
   */
  private IntMap priorityQueues;
  private boolean[] deliverablePriorities;
  // Flag indicating whether the Queue (and its corresponding File) has been
  // closed.
  private boolean closed = false;
  // QueueReceiver objects
  private Hashtable receivers;

  // store the installed pelvibex server message listeners
  // to invoke the expiry listeners whenever a message is
  // expired in the queue
  private Vector expiryListeners = null;

/**
  * Constructor
  *
  * @param queueName
  * @param queueManager
  * @throws PelvibexException
  */
  public GMSQueue(String queueName, QGMSOpenQueueManager queueManager) throws
      PelvibexException {
    this.queueName = queueName;
    this.queueManager = queueManager;
    priorityQueues = new IntMap();
    // One flag per priority 0-9. A true flag means that priority queue may hold deliverable
    // messages, so pop and the undelivered count skip priorities whose flag is false.
    deliverablePriorities = new boolean[QGMSIndex.PRIORITY_GROUPS];
    // Every priority 0-9 gets its own priority queue, named "QGMS.<queue>.<priority>". For queue
    // "Q" and priority 4 this gives "QGMS.Q.4".
    for (int i = 0; i <= QGMSIndex.HIGH_PRIORITY; i++) {
      String priorityQueueName = null;
      priorityQueueName = "QGMS."+this.queueName+"." + i;
      GMSPriorityQueue priorityQueue = new GMSPriorityQueue(i, this,priorityQueueName);
      priorityQueues.put(i, priorityQueue);
    }
    receivers = new Hashtable();
    this.expiryListeners = new Vector();

  }

  /**
   * Passes both values unchanged to every priority queue, from priority 9 down to 0. A missing
   * priority queue, as after close, raises QUEUE_CLOSED.
   */
  public void GMSQConfigure(int value1, int value2) throws PelvibexException {
    for (int i = QGMSIndex.HIGH_PRIORITY; i >= 0; i--) {
      GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(i);
      if (pq == null) {
        throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED","GMSQueue.getNumberOfUndeletedMessages.toBeFilled10", queueName);
      }
      pq.GMSPQConfigure(value1, value2);
    }

  }
  public long getTotalNumberOfGMSQueueFiles() throws PelvibexException {
  checkStarted();
    if (closed) {
      throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
    }

    // Sums the persistent file counts of all ten priority queues. A missing priority queue fails
    // the whole call rather than being counted as zero.
    long result = 0;
    for (int i = 0; i <= QGMSIndex.HIGH_PRIORITY; i++) {
      GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(i);
      if (pq == null) {
        throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED","GMSQueue.getNumberOfUndeletedMessages.toBeFilled10", queueName,null);
      }
      result += pq.getNumberOfPersistentFiles();
    }
    return result;
  }
  /**
   * <code>getNumberOfUndeliveredMessages</code> - returns the number of undelivered messages in the queue<p/>
   * <strong>@return long</strong>
  * @exception PelvibexException
  */
  public long getNumberOfUndeliveredMessages() throws PelvibexException {

    if (closed) {
      throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
    }
    // iterate through all the priority queues and return the
    // number of undeliverable messages

    long result = 0;

    // Only priorities flagged deliverable are asked. An unflagged priority adds zero without its
    // priority queue being consulted.
    for (int i = QGMSIndex.HIGH_PRIORITY; i >= 0; i--) {
      if (deliverablePriorities[i]) {
        GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(i);
        if (pq == null) {

          throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED",
              "GMSQueue.getNumberOfUndeletedMessages.toBeFilled10", queueName);

        }
        result += pq.getNumberOfUndeliveredMessages();
      }
    }
    return result;
  }

  /**
   * <code>getNumberOfUndeletedMessages</code> - returns the number of undeleted messages in the queue<p/>
   * <strong>@return long</strong>
  * @exception PelvibexException
  */
  public long getNumberOfUndeletedMessages() throws PelvibexException {
    checkStarted();
    if (closed) {
      throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
    }
    // iterate through all the priority queues and return the
    // number of undeletedable messages in the queue

    long result = 0;

    // Unlike the undelivered count, this asks every priority queue whatever its deliverable flag.
    for (int i = QGMSIndex.HIGH_PRIORITY; i >= 0; i--) {
      GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(i);
      if (pq == null) {
        throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED",
            "GMSQueue.getNumberOfUndeletedMessages.toBeFilled10", queueName,
            null);
      }
      result += pq.getNumberOfUndeletedMessages();
    }
    return result;
  }
  public String getQueueName() {
    return queueName;
  }

  /**
   * <code>getReceiverList</code> - returns the list of the names of receivers of the queue<p/>
   * <strong>@return Enumeration</strong>
   */
  public Enumeration getReceiverList() {
    return receivers.keys();
  }

  /**
   * <code>getReceiver</code> - <p/>
   * <strong>@param receiverName String
   * @return IGMSQueueReceiver</strong>
   */
  public IGMSQueueReceiver getReceiver(String receiverName) {
    return (IGMSQueueReceiver) receivers.get(receiverName);
  }

  /**
   * <code>getNDI</code> - <p/>
   * <strong>@param priority int
   * @return long</strong>
   */
  public long getNDI(int priority) {
    // Always -1 here, whatever the priority.
    return -1;
  }

  /**
   * <code>getLPI</code> - <p/>
   * <strong>@param priority int
   * @return long</strong>
   */
  public long getLPI(int priority) {
    // Always -1 here, whatever the priority.
    return -1;
  }

  public long getUndeliveredMsgCount(int priority) {
    // Always -1 here, whatever the priority.
    return -1;
  }

  /**
   * <code>_configure</code> - Initializes the queue from the config object<p/>
   * <strong>@param config IConfig
   * @throws PelvibexException if the config is not a QueueConfig</strong>
   */
  @Override
  public void _configure(IConfig config) throws
      PelvibexException {
    if (!(config instanceof QueueConfig)){
      throw new PelvibexException(GMSQueue.class, "INVALID_CONFIG");
    }
      // The stored config is later used by createService to build the in-memory buffer and by
      // createReceiver for the blocking interval, so this must run before both.
      queueConfig = (QueueConfig) config;

    for (int i = 0; i <= QGMSIndex.HIGH_PRIORITY; i++) {
      GMSPriorityQueue prioQ = (GMSPriorityQueue) priorityQueues.get(i);
      prioQ.configure(queueConfig);
    }
  }

  /**
   * <code>createService</code> - Creates queue from configuration<p/>
   * Service method called once service object is resolved
  * @exception PelvibexException any other exception
  */
  @Override
  public synchronized void createService() throws PelvibexException {
    
    // All push, pop, commit, rollback, purge and delete calls lock on this buffer. It exists only
    // from here on.
    inMemoryBuffer = new ControlledQueueBuffer(queueConfig);
    if (logger != null) {
      inMemoryBuffer.setLoggerQgms(logger);
    }
    
    for (int i = 0; i <= QGMSIndex.HIGH_PRIORITY; i++) {
      GMSPriorityQueue prioQ = (GMSPriorityQueue) priorityQueues.get(i);
      prioQ.create();
      // Seeds each flag from what the priority queue holds after create, so messages already held
      // at startup are found by pop.
      deliverablePriorities[i] = prioQ.containsDeliverableMessages();
    }

    try {
      // Registers this queue with the object manager as a QUEUE_OBJECT. destroyService removes it
      // under the same key.
      this.dependencyResolver.getObjectManager().put(this,  IGMSConstants.QUEUE_OBJECT);
    } catch (FrameWorkException e) {
      throw new PelvibexException(e);
    }
  }
  @Override
  public synchronized void destroyService() {
    try {
      close();
    } catch (PelvibexException e) {
      logger.error(e.getMessage());
      logger.debug(e);
    } finally {
      // Done in finally so the object manager entry is removed even when close fails.
      this.dependencyResolver.getObjectManager().remove(this,  IGMSConstants.QUEUE_OBJECT);
    }
  }

  /**
   * <code>createReceiver</code> - creates a new receiver<p/>
   * <strong>@param receiverName String
   * @param selectorString String
   * @param lastIndex long
   * @param lastPriority int
   * @return IGMSQueueReceiver
   * @throws PelvibexException</strong>
   */
  public IGMSQueueReceiver createReceiver(String receiverName,
                                          String selectorString, long lastIndex,
                                          int lastPriority) throws
      PelvibexException {
    // Reuses the two-argument form and then restores the receiver's position from the last index
    // and priority it had seen.
    GMSQueueReceiver receiver = (GMSQueueReceiver) createReceiver(receiverName,
        selectorString);
    receiver.handleReceiverRecreation(lastIndex, lastPriority);
    return receiver;
  }

  public synchronized IGMSQueueReceiver createReceiver(String receiverName,
                                          String selectorString) throws
      PelvibexException {
    checkStarted();
    logger.info(GMSQueue.class,
        "trace.GMSQueue.createReceiver.toBeFilled0", queueName, selectorString);

    if (closed) {
      throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
    }

    //check if a receiver with this name already exists
    if (receivers.get(receiverName) != null) {
      // An existing name returns the existing receiver. The selector is then ignored and the
      // receiver count is not raised.
      return (IGMSQueueReceiver) receivers.get(receiverName);
    }
    MessageSelector selector = null;
    if (selectorString != null) {
      try {
        selector = new MessageSelector(selectorString);
      } catch (JMSException e) {
        throw new PelvibexException(GMSQueue.class, "INVALID_MESSAGE_SELECTOR",
            "GMSQueue.createReceiver.toBeFilled0", selectorString);
      }
    }

      // the first receiver on the queue turns on the in-memory blocking interval
      receiveCount++;

      // Only the change from zero to one receiver applies the configured interval.
      // decrementQueueReceiveCount sets it back to -1 when the count returns to zero.
      if(receiveCount==1){
         inMemoryBuffer.setBlockingInterval(queueConfig.getInMemoryBlockingInterval());
         
      }

    // Resolve must come before create, so that the receiver has its dependencies when it is
    // created.
    GMSQueueReceiver receiver = new GMSQueueReceiver(this, receiverName,
        selector);
    boolean created = false;
    try {
      receiver.resolve(dependencyResolver);
      receiver.create();
      created = true;
    } finally {
      if (!created) {
        decrementQueueReceiveCount();
      }
    }


    //insert into receivers list
    receivers.put(receiverName, receiver);
    return receiver;
  }

  /**
   * <code>createReader</code> - creates a new reader<p/>
   * <strong>@param selectorString String
   * @return IGMSQueueReader
   * @throws PelvibexException</strong>
   */
  public IGMSQueueReader createReader(String selectorString) throws
      PelvibexException {
    checkStarted();
    if (closed) {
      throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
    }
    MessageSelector selector = null;
    if (selectorString != null) {
      try {
        selector = new MessageSelector(selectorString);
      } catch (JMSException e) {
        throw new PelvibexException(GMSQueue.class, "INVALID_MESSAGE_SELECTOR",
            "GMSQueue.createReader.toBeFilled1", selectorString);
      }
    }

    // Unlike receivers, readers are not tracked in the receiver table and are started here before
    // they are returned.
    GMSQueueReader reader = new GMSQueueReader(selector, this);
    reader.resolve(dependencyResolver);
    reader.create();
    reader.start();

    return reader;

  }

  /**
   * <code>createBrowser</code> - <p/>
   * <strong>@param selectorString String
   * @return IGMSQueueBrowser
   * @throws PelvibexException</strong>
   */
  public IGMSQueueBrowser createBrowser(String selectorString) throws
      PelvibexException {
    checkStarted();
    logger.info(GMSQueue.class,
        "trace.GMSQueue.createReceiver.toBeFilled0", queueName, selectorString);
    if (closed) {
      throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
    }

    MessageSelector selector = null;
    if (selectorString != null) {
      try {
        selector = new MessageSelector(selectorString);
      } catch (JMSException e) {
        throw new PelvibexException(GMSQueue.class, "INVALID_MESSAGE_SELECTOR",
            "GMSQueue.createBrowser.toBeFilled2", selectorString);
      }
    }
    // The browser is returned without resolve or create. It only reads through pop with remove set
    // to false.
    return new GMSQueueBrowser(this, selector);
  }

  /**
   * <code>push</code> - Pushes the given message into the queue<p/>
   * <strong>@param message ICommonMessage
   * @param msgState int
   * @return boolean
   * @throws PelvibexException</strong>
   */
  public boolean push(ICommonMessage message, int msgState) throws
      PelvibexException {

    checkStarted();
    if (closed) {
      throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
    }
    synchronized (inMemoryBuffer) {
      int priority = message.getPriority();
      // A priority with no priority queue raises QUEUE_CLOSED before the flag array is indexed.
      GMSPriorityQueue pq = (GMSPriorityQueue)priorityQueues.get(priority);

      if (pq == null)
        throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED",
            "GMSQueue.push.toBeFilled3", queueName, null);

      pq.push(message);
      // Set after the push so that a pop under the same lock sees the flag only once the message
      // is in place.
      if (!deliverablePriorities[priority])
        deliverablePriorities[priority] = true;

    }
    return true;
  }

  /**
   * <code>pop</code> - <p/>
   * <strong>@param fromIndex IntMap
   * @param selectors Vector
   * @param remove boolean
   * @return ICommonMessage
   * @throws PelvibexException</strong>
   */
  public ICommonMessage pop(IntMap fromIndex, Vector selectors, boolean
                            remove) throws
      PelvibexException {
    checkStarted();
    logger.trace(GMSQueue.class,
        "trace.GMSQueue.pop.toBeFilled4", getQueueName(), Thread.currentThread());
    if (closed) {
      throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
    }
    synchronized (inMemoryBuffer) {
      // process each of the priority queues in the queue
      for (int priority = QGMSIndex.HIGH_PRIORITY; priority >= 0; priority--) {
        if (deliverablePriorities[priority]) {
          logger.trace(GMSQueue.class,
              "trace.GMSQueue.pop.toBeFilled5", new Integer(priority));
          GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(priority);
          if (pq == null) {
            throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED",
                "GMSQueue.pop.toBeFilled6", queueName, null);
          }
          // fromIndex holds one cursor per priority for the caller. A priority seen for the first
          // time starts at index -1, before the first message.
          QGMSIndex fromIndexElement = (QGMSIndex) fromIndex.get(priority);
          if (fromIndexElement == null) {
            fromIndexElement = new QGMSIndex(priority, -1L);
            fromIndex.put(priority, fromIndexElement);
          }
          logger.trace(GMSQueue.class,
              "trace.GMSQueue.pop.toBeFilled7", new Integer(priority),
              fromIndexElement);

          MessageContainer msgContainer = pq.pop(fromIndexElement, selectors,
              remove);
          if (msgContainer != null) {
            logger.trace(GMSQueue.class,
                "trace.GMSQueue.pop.toBeFilled8", msgContainer);
            // if no deliverable messages, then set deliverableFlag to false
            if (remove && !pq.containsDeliverableMessages()) {
              deliverablePriorities[priority] = false;
            }
            QGMSIndex tmpIndex = msgContainer.index;
            // The cursor moves on even when no message is returned, so the next call does not scan
            // the same entries again.
            if (tmpIndex != null) {
              fromIndex.remove(priority);
              fromIndex.put(priority, tmpIndex);
            }
            // A container without a message falls through to the next lower priority rather than
            // ending the search.
            if (msgContainer.msg != null) {
              // got a message so return it
              logger.trace(GMSQueue.class,
                  "trace.GMSQueue.pop.toBeFilled9",
                  new Long(msgContainer.msg.getGMSIndex()),
                  new Integer(msgContainer.msg.getPriority()), queueName);
              return msgContainer.msg;
            }
          }
        }
      }
      // Null means no flagged priority produced a matching message past the caller's cursors.
      return null;
    }
  }

  /**
   * <code>rollback</code> - <p/>
   * <strong>@param index QGMSIndex
   * @throws PelvibexException</strong>
   */
  public void rollback(QGMSIndex index) throws PelvibexException {
    checkStarted();
    if (closed) {
      throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
    }
    synchronized (inMemoryBuffer) {
      int priority = index.getPriority();
      GMSPriorityQueue pq = (GMSPriorityQueue)priorityQueues.get(priority);
      if (pq == null) {
        throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED",
            "GMSQueue.rollback.toBeFilled10", queueName, null);
      }
      // A rolled-back message is deliverable again, so its priority is flagged even if pop had
      // cleared the flag.
      pq.rollback(index.getIndex());
      if (!deliverablePriorities[priority]) {
        deliverablePriorities[priority] = true;
      }
    }
  }

  /**
   * <code>commit</code> - commits the given index<p/>
   * <strong>@param index QGMSIndex
   * @throws PelvibexException</strong>
   */
  public void commit(QGMSIndex index) throws PelvibexException {
    checkStarted();
    if (closed) {
      throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
    }
    synchronized (inMemoryBuffer) {
      int priority = index.getPriority();
      GMSPriorityQueue pq = (GMSPriorityQueue)priorityQueues.get(priority);
      if (pq == null) {
        throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED",
            "GMSQueue.commit.toBeFilled10", queueName, null);
      }
      // Commit leaves the deliverable flag unchanged. Only pop and purge clear it.
      pq.commit(index);
    }
  }

  /**<code>purgeMessages</code> - clears all the messages, but does not stop queue<p/>
    * <strong>@throws PelvibexException</strong>
    */
  public void purgeMessages() throws PelvibexException {
    checkStarted();
    if (closed){
      throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
    }

    synchronized (inMemoryBuffer) {
      for (int i = QGMSIndex.HIGH_PRIORITY; i >= 0; i--) {
        GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(i);
        if (pq == null) {
          throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED",
              "GMSQueue.purgeMessages.toBeFilled10", queueName, null);
        }
        pq.purgeMessages();
        // After a purge no priority is flagged, so pop returns null until the next push or
        // rollback.
        deliverablePriorities[i] = false;
      }
    }
  }

  /**
   * <code>close</code> - closes the queue<p/>
   * <strong>@throws PelvibexException</strong>
   */
  public void close() throws PelvibexException {
    // A second close returns at once, so the queue manager is told only once.
    if (closed) {
      return;
    }

    {
      // close all the priority queues one by one
      for (int i = QGMSIndex.HIGH_PRIORITY; i >= 0; i--) {
        //Remove the priority Queue from the list
        //before closing it.
        GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.remove(i);
        if(pq!=null)
          pq.close();
        priorityQueues.remove(i);
        deliverablePriorities[i] = false;
      }
      receivers.clear();
      // done with internal cleanup, now cleanup from queue manager
      queueManager.onQueueClose(queueName);
      closed = true;
      expiryListeners.clear();
    }
  }

  /**
   * <code>deleteExpiredMessage</code> - <p/>
   * <strong>@param priority int
   * @param messageId long
   * @param invokeServerListeners boolean
   * @return boolean
   * @throws PelvibexException</strong>
   */
  public boolean deleteExpiredMessage(int priority, long messageId, boolean
                                      invokeServerListeners) throws
      PelvibexException {
    // There is no closed or started check here. A missing priority queue, as after close, still
    // raises QUEUE_CLOSED.
    GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(priority);

    if (pq == null) {

      throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED",
          "GMSQueue.deleteExpiredMessage.toBeFilled10", queueName, null);
    }
    QGMSIndex index = new QGMSIndex(priority, messageId);
    boolean result = false;
    // the expiry listeners are invoked only if the flag is set
    synchronized (inMemoryBuffer) {
      // The flag decides whether the server expiry listeners run for this message. The result
      // reports whether the message was deleted.
      result = pq.deleteExpiredMessage(index, invokeServerListeners);
    }
    return result;
  }

  /**
   * <code>showStatus</code> - <p/>
   * <strong>@param verbose boolean
   * @throws PelvibexException</strong>
   */
  public void showStatus(boolean verbose) throws PelvibexException {

    for (int i = QGMSIndex.HIGH_PRIORITY; i >= 0; i--) {
      GMSPriorityQueue pq = (GMSPriorityQueue)priorityQueues.get(i);
      if (pq == null) {
        throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED",
            "GMSQueue.showStatus.toBeFilled10", queueName, null);
      }
      pq.showStatus();
    }
  }

  /**
   * <code>deleteMessagesFromQueue</code> - deletes the messages in the given range from this queue<p/>
   * <strong>@param fromIndex long
   * @param toIndex    long
   * @param priority   int
   * @return int
   * @throws PelvibexException</strong>
   */
  public int deleteMessagesFromQueue(long fromIndex, long toIndex, int
                                     priority) throws PelvibexException {
    if (closed) {
      throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED");
    }
    int result = 0;
    synchronized (inMemoryBuffer) {
      GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(priority);
      if (pq == null) {
        throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED",
            "GMSQueue.showStatus.toBeFilled10", queueName, null);
      }
      // The range is removed both from the priority queue and from the in-memory buffer. Only the
      // priority queue's count is returned, while the buffer's count is only logged.
      result = pq.deleteMessagesOnQueue(fromIndex, toIndex);
      int inMem = inMemoryBuffer.deleteMessgesInRange(priority, fromIndex,
          toIndex);

      logger.trace(GMSQueue.class,
          "trace.GMSQueue.deleteMessageFromQueue.toBeFilled0",
          new Integer(inMem));
    }
    return result;
  }

  /**
   * destroyQueue
   * destroys the queue : deletes all the files of the queue and unregisters
   * from the queue manager
   */
  public synchronized void destroyQueue(){
    //delete all files of this queue
    for (int i = QGMSIndex.HIGH_PRIORITY; i >= 0; i--) {
        // Priorities already removed, for example by close, are skipped. The queue manager is
        // notified in either case.
        GMSPriorityQueue pq = (GMSPriorityQueue)priorityQueues.get(i);
        if(pq!=null){
          pq.destroy();
          priorityQueues.remove(i);
        }
    }

    //unregister from queue manager
    queueManager.onQueueClose(queueName);

  }

  /**
   * <code>toStream</code> - writes the data out to a stream so that priority queue config etc
   *  of a queue object can be persisted
   * <strong>@param out DataOutput
   * @param version int
   * @throws PelvibexException</strong>
   */
  public void toStream(DataOutput out, int version) throws PelvibexException,
      IOException {
    // The stream holds exactly ten entries, one per priority in order 0-9. Each is -1 for a
    // missing priority queue, or the priority followed by that queue's own data. After close all
    // ten are -1.
    for (int i = 0; i <= QGMSIndex.HIGH_PRIORITY; i++) {
      GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(i);
      if (pq == null) {
        out.writeInt(-1);
      }
      else {
        out.writeInt(i);
        pq.toStream(out, version);
      }
    }

  }

  /**
   * <code>fromStream</code> - Re-initializes the queue from the stream data
   * <strong>@param in DataInput
   * @param version int
   * @throws PelvibexException</strong>
   */
  public void fromStream(DataInput in, int version) throws PelvibexException,
      IOException {
    // Reads exactly the ten markers written by toStream. Each priority's data is read by the queue
    // for the priority named in the stream.
    for (int i = 0; i <= QGMSIndex.HIGH_PRIORITY; i++) {
      int priority = in.readInt();
      if (priority == -1) {
        continue;
      }

      GMSPriorityQueue pq = (GMSPriorityQueue)priorityQueues.get(priority);
      if (pq == null) {
        // Same naming as in the constructor, so a queue built here for priority 4 of "Q" is named
        // "QGMS.Q.4".
        String priorityQueueName = "QGMS."+queueName+"."+priority;
        pq = new GMSPriorityQueue(priority, this,priorityQueueName);
      }
      pq.fromStream(in, version);

    }

  }

  /**
   * <code>resolve</code> - Resolves required dependencies from the resolver<p/>
   * <strong>@param objectResolver pelvibex.jms.component.dependency.IDependencyResolver
   * @throws PelvibexException</strong>
   */
  public void resolve(IDependencyResolver objectResolver) throws
      PelvibexException {
    if (!(objectResolver instanceof IQGMSDependencyResolver)) {
      throw new PelvibexException("GMSQueue.INVALID_RESOLVER");
    }

    // The logger is taken from the resolver here. Methods that log, such as createReceiver and
    // pop, need resolve to have run first.
    this.dependencyResolver = (IQGMSDependencyResolver) objectResolver;
    this.logger = dependencyResolver.getLoggerQGMS();
    for (int i = 0; i <= QGMSIndex.HIGH_PRIORITY; i++) {
      GMSPriorityQueue prioQ = (GMSPriorityQueue) priorityQueues.get(i);
      prioQ.resolve(objectResolver);
    }

  }

  public long InMemoryBufferSize(){
    return inMemoryBuffer.getInMemoryBufferSize();
  }
  /**
   * Sets the given blocking interval on the in-memory buffer
   * <strong>@param blocking interval</strong>
   */
  public void setGMSQInMemoryBlockingInterval(long blocking){
    inMemoryBuffer.setBlockingInterval(blocking);
  }
    public synchronized void addExipryMessageListener(
     IExpiryMessageListener messageExpiryListener)
  {
    // A listener that is already registered is not added again, so each listener gets one call per
    // expired message.
    if(!expiryListeners.contains(messageExpiryListener)){
      expiryListeners.add(messageExpiryListener);
      logger.trace(GMSQueue.class,
          "trace.GMSQueue.addExpiryMessageListener.toBeFilled0", messageExpiryListener,queueName);
    }
  }

  public synchronized void removeExipryMessageListener(
     IExpiryMessageListener messageExpiryListener)
  {
    if(expiryListeners.contains(messageExpiryListener)){
      expiryListeners.remove(messageExpiryListener);
      logger.trace(GMSQueue.class,
          "trace.GMSQueue.removeExpiryMessageListener.toBeFilled0", messageExpiryListener,queueName);
    }
  }

  /**
  * Notifies every registered expiry listener of the expired message
  */

  void invokeServerExpiryMessageListeners(ICommonMessage message){
    Enumeration listeners = expiryListeners.elements();

    while(listeners.hasMoreElements()){
      IExpiryMessageListener listener = (IExpiryMessageListener)listeners.nextElement();
      // A listener that fails with PelvibexException is logged, and the remaining listeners are
      // still called.
      try {
        listener.onExpiry(message);
        logger.trace(GMSQueue.class,
          "trace.GMSQueue.invokeServerMessageExpiryListener.toBeFilled1", queueName, message, listener);
      }
      catch (PelvibexException fe){
         logger.error(GMSQueue.class,
            "error.GMSQueue.invokeServerMessageListeners.toBeFilled0", listener,queueName,fe.getMessage());
          logger.debug(fe);
      }

    }
  }

  /**
  * Updates the undelivered message count of the given priority queue
  *
  */
  void updateNumberOfUndeliveredMessages(int priority) throws PelvibexException {
   GMSPriorityQueue pq = (GMSPriorityQueue) priorityQueues.get(priority);

    if (pq == null) {

      throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED",
          "GMSQueue.updateNumberOfUndeliveredMessages.toBeFilled10", queueName, null);

    }
    pq.updateNumberOfUndeliveredMessages();
  }

  /**
   * When a receiver is deregistered
   */
  synchronized void decrementQueueReceiveCount(){
   // Called once for each receiver that is deregistered. Reaching zero turns the in-memory
   // blocking interval off with -1.
   receiveCount--;
   if(receiveCount==0){
     inMemoryBuffer.setBlockingInterval(-1L);
   }
  }

  /**
  * When a receiver gets closed this method remove the receiver from the
  * hashtable for garbage collection
  */
  void onReceiverClose(String receiverName){
    // Removes the table entry and lowers the receiver count.
    receivers.remove(receiverName);
    decrementQueueReceiveCount();
  }

}
