package pelvibex.jms.gms.qgms.def4;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.selectors.ISelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.util.LongMap;

import java.util.Enumeration;
import java.util.Vector;

/**
 * this class represents the logical queue of messages associated with each priority
 *
 */

class GMSPriorityQueue implements QGMSErrorCodes {
/**
 * assigned priority for the queue
 */
private int priority;

/**
 * The parent queue object
 */
private GMSQueue queue;

/**
 * true after queue has been shutdown. After setting to 'true', this queue will not accept any operation
 */
private boolean closed = false;

/**
 * system logger used for logging exceptions
 */
private IPelvibexLogger logger;

/**
 * Keeps track of messages that were marked for rollback but are not read yet
 */
private RolledBackMessageBuffer rolledBackBuffer;

/**
 * where all messages for this GMSQueue are stored
 */
private LongMap packets;


/**
 * Packet states: UNDELIVERED when newly stored, DELIVERED once handed out and awaiting commit or
 * rollback, and REDELIVER once rolled back and tracked in rolledBackBuffer.
 */
static final byte UNDELIVERED = 0;
static final byte DELIVERED = 1;
static final byte REDELIVER = 2;

/**
 * The index of the last message added to the queue. Set to -1, if queue is empty
 */

private volatile long lastIndex;

/**
 * lower limit of message index. This is used to minimise the search
 * while attempting to exclude messages that cannot be delivered now
 */
private volatile long nextDeliverableIndex;

/**
 * number of messages in physical memory that are still to be delivered (undelivered
 * messages in persistent memory are not counted
 */
private volatile long undeliveredCount;

/**
 * lastIndex starts at -1 so the first stored message gets index 0. The logger stays null until
 * resolve runs.
 */
public GMSPriorityQueue(int priority,GMSQueue parentQueue)
{
    this.priority = priority;
    this.queue = parentQueue;
    packets = new LongMap();
    rolledBackBuffer = new RolledBackMessageBuffer();
    lastIndex = -1;
    nextDeliverableIndex =0;
    undeliveredCount = 0L;
}

/**
 * Called once during creation
 *
 * @throws PelvibexException
 */
public void create() throws PelvibexException {
    rolledBackBuffer.create();
}


/**
 * Invoked by application when this object will no more be used
 */
public void destroy()
{
    close();
}

/**
 * Deletes all message which occur on this level in the range from the store.
 * Caller ensures that this range contains pre-loaded contiguous range of messages from clientIndex
 * @return the number of deleted messages.
 * @param from
 * @param to
 */
synchronized int deleteMessagesFromQueue(long from, long to) throws PelvibexException {
    // The range is inclusive at both ends, and indices with no packet in memory are skipped. For
    // example, deleting 3..5 when only 3 and 5 are held returns 2.
    if(closed) {
        throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");
    }
    int count = 0;
    //first delete from the memory buffer
    MessagePacket messagePacket;
    while(from <= to) {
        messagePacket = (MessagePacket) packets.remove(from);
        if(messagePacket != null) {
            //decrement size of messages in bufferSize in parent queue
            queue.decrementBufferSize(messagePacket.getSize());
            count++;
            if(messagePacket.getStatus() == UNDELIVERED) {
                undeliveredCount--;
            }
            // The index is also dropped from the rolled-back set so it is never redelivered.
            rolledBackBuffer.remove(from);
            //if the message deleted here was the one expected for delivery - change it
            if(nextDeliverableIndex == from) {
                modifyNextDeliverableIndex();
            }
        }
        from++;
    }
    return count;
}


public synchronized void deleteExpiredMessage(QGMSIndex qgmsIndex, boolean toBeDeletedFromRolledbackBuffer) throws PelvibexException
{
    // at least clear it - to free space
    long index = qgmsIndex.getIndex();
    // This method does not check the closed flag.
    MessagePacket messagePacket = (MessagePacket) packets.remove(index);
    if(messagePacket != null) {
        queue.decrementBufferSize(messagePacket.getSize());
        if(messagePacket.getStatus() == UNDELIVERED)
            undeliveredCount--;
    }
    rolledBackBuffer.remove(index);
    //if the message deleted here was the one expected for delivery - change it
    if(nextDeliverableIndex == index && toBeDeletedFromRolledbackBuffer){
        modifyNextDeliverableIndex();
    }
}

/**
 *  Used for internal debugging.
 **/
public void showStatus() throws PelvibexException
{
    logger.info(GMSPriorityQueue.class,"Showing status for priority " + priority);
    // Index -1 with delete false reads the first readable message without marking or counting it.
    // Expired messages found on the way are still deleted.
    pop(new QGMSIndex(priority,-1),null,false);
}

public void resolve(IDependencyResolver resolver) throws PelvibexException
{
    if(!(resolver instanceof IQGMSDependencyResolver))
        throw new PelvibexException("GMSPriorityQueue.INVALID_RESOLVER");
    IQGMSDependencyResolver qgmsResolver = (IQGMSDependencyResolver)resolver;
    //logger assignment
    logger = qgmsResolver.getLoggerQGMS();
    // The logger and the buffer's logger are set here. Logging calls made before resolve have no
    // logger to use.
    rolledBackBuffer.setLogger(qgmsResolver.getLoggerFactory());
}

/**
 * Returns the number of messages residing in this queue
 * that are not delivered
 * @return the number of undelivered messages
 */
long getNumberOfUndeliveredMessages() throws PelvibexException
{
    if(closed)
        throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");
    // Rolled-back messages are not in undeliveredCount; they are counted through the buffer size.
    return undeliveredCount + rolledBackBuffer.getSize();
}

/**
 * Returns the number of messages in this queue that
 * are yet to be deleted
 * @return the number of messages in this queue that
 * are yet to be deleted
 */
 long getNumberOfUndeletedMessages() throws PelvibexException
{
    if(closed)
        throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");
    return packets.size();
}

/**
 * Stores the messages with this priority
 */
synchronized boolean push(ICommonMessage msg) throws PelvibexException
{
   if(closed)
      throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");

   if(msg == null)
      throw new PelvibexException(GMSPriorityQueue.class,"NULL_MESSAGE_ENCOUNTERED","GMSPriorityQueue.push.toBeFilled1");


   MessagePacket messagePacket = new MessagePacket(msg, UNDELIVERED);

   //size of the message
   int msgSize = messagePacket.getSize();
   //each queue has a 'reserved' share of memory
   //after cosuming reserved memory from other share
   //other queues will fight to consume lower levels
   if(!queue.canAccomodateIfEmpty(msgSize))
      throw new PelvibexException(GMSPriorityQueue.class,"INSUFFICIENT_MEMORY_BUFFER");

   //if buffer has space, message will be stored in memory
   //otherwise expects to move message to 'disk' later
   if (!queue.canAccomodateInMemory(msgSize))
   {
      // Nothing is stored and no index is used, so indices held in memory stay consecutive.
      return false;
   }
   else
   {
      // Incrementing before put means the first message is stored at 0.
      lastIndex++;
      undeliveredCount++;
      packets.put(lastIndex,messagePacket);
      //store size of msg in memory
      queue.incrementBufferSize(msgSize);
      return true;
   }
}

/**
 * Returns the message with the lowest index that occurs in this queue greater than the specified 'index' value and
 * which matches the content of 'serverSelectors'.
 * @param index
 * @param serverSelectors
 * @param delete : set to true for transaction session
 * @return the message that satisfies conditions mentioned, or null
 * @throws PelvibexException
 */
synchronized ICommonMessage pop(QGMSIndex index, Vector serverSelectors,boolean delete) throws PelvibexException {
    if(closed)
        throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");
    long indexValue = index.getIndex();
    long greaterIndex = indexValue + 1;
    // Scanning starts after both the caller's index and nextDeliverableIndex. For example, index 4
    // with nextDeliverableIndex 7 starts at 7.
    long beginDeliverableIndex = nextDeliverableIndex > greaterIndex ? nextDeliverableIndex : greaterIndex;

    /*
    *   which is lower? 'index+1' tells us that some set of messages had been previously read (either for delivery or just
    *   for finding pending undelivered messages that match numerous server selectors) and the next message to be read is
    *   the kth message in physical memory.
    *   'nextDeliverableIndex' tells us that there was significant number of deliverable messages read in physical memory and
    *   the next candidate to be read has index equal to 'nextDeliverableIndex'.
    *
    *   For either of the above statements to fail, either no messages are read in physical memory (or)
    *   newer messages in physical memory have delivered status.
    *
    *   When each of above messages got delivered, the first index in physical memory is set to index + 1 which intern
    *   is lower bound of current 'index'.
    *
    *   If delivered messages appear in front of (pending-undelivered) messages in physical memory then nextIndex
    *   would be higher bound of 'index+1'.
    */
    long currentIndex = -1;
    // Rolled-back indices below the start point are served first, lowest first. Starting at -1
    // excludes no valid index.
    while (currentIndex < beginDeliverableIndex) {
        currentIndex = rolledBackBuffer.lowestValueBetween(currentIndex, beginDeliverableIndex);
        if (currentIndex == -1) {
            break;
        }
        // Without delete, rolled-back indices at or before the caller's index count as already
        // seen. currentIndex has still moved, so the next lookup goes past them.
        if (!delete && (currentIndex <= indexValue)) {
            continue;
        }
        // undeliveredCount is not decremented for rolled-back messages because they are counted
        // through the buffer instead.
        ICommonMessage message = readMessage(currentIndex, serverSelectors, false, delete);
        if (message != null) {
            if (delete) {
                // The index leaves the rolled-back set only when the message is actually taken.
                rolledBackBuffer.remove(currentIndex);
            }
            message.setJMSRedelivered(true);
            return (message);
        }
    }

    //if nextDeliverableIndex is currently more than lastIndex inspite of previous checks failing
    //means that all the messages in physical memory are already delivered and none of the rolledback messages can be got
    if (beginDeliverableIndex > lastIndex) {
        return null;
    }

    // check the remaining messages in physical memory, rolled back ones first
    for (currentIndex = beginDeliverableIndex; currentIndex <= lastIndex; currentIndex++) {

        if (rolledBackBuffer.containsValue(currentIndex)) {

            /**
             * The current message cannot be deleted from the rolledbackBuffer inside readMessage as that
             * message could possibly be an expired message whose index is beginDeliverableIndex
             * and which hence must be deleted before this index can be incremented.. If that is
             * the case, modifyNextDeliverableIndex will not be called after this, but that is acceptable.
             */
            ICommonMessage deliverableMsg = readMessage(currentIndex, serverSelectors, false, delete);
            if (deliverableMsg != null) {
                if (delete) {
                    rolledBackBuffer.remove(currentIndex);
                }
                deliverableMsg.setJMSRedelivered(true);
                return deliverableMsg;
            }
        }
        // In delete mode the message is both counted off and marked DELIVERED. Otherwise it is
        // only read.
        ICommonMessage message = readMessage(currentIndex, serverSelectors, delete, delete);

        if (message != null) {
            // nextDeliverableIndex only moves on when the message taken is the one it pointed to.
            if ((currentIndex == nextDeliverableIndex) && delete) {
                modifyNextDeliverableIndex();
            }
            return message;
        }
    }
    return null;
}

/**
 * Callers hold the queue's monitor. The scan starts at the current value, so it never moves
 * backwards, and it looks only for UNDELIVERED packets because REDELIVER ones are served from the
 * rolled-back buffer. With none left the value becomes lastIndex + 1.
 */
void modifyNextDeliverableIndex() throws PelvibexException
{
    //if this message was the one expected for delivery, change it
    long tempLo = nextDeliverableIndex;
    boolean ans = true;
    while(ans)
    {
        for(long i = tempLo; i <= lastIndex; i++)
        {
            //if any of the forthcoming messages in this queue is deliverable
            MessagePacket messagePacket = (MessagePacket) packets.get(i);
            if(messagePacket != null && messagePacket.getStatus() == UNDELIVERED){
                nextDeliverableIndex = i;
                return;
            }
        }
        ans = false;
    }
    //if not assign one value more than lastIndex
    nextDeliverableIndex = lastIndex + 1;
}

/**
 * Marks the specified index of the messages as redeliverable
 * @param index
 */
synchronized void rollback(long index) throws PelvibexException {
    if(closed)
        throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");

    // Only a DELIVERED packet within 0..lastIndex can be rolled back.
    if ((index < 0) || (index > lastIndex))
        throw new PelvibexException(GMSPriorityQueue.class,"INVALID_ROLLBACK_INDEX");

    MessagePacket packet = (MessagePacket) packets.get(index);

    // assumption - one cannot roll back a msg which is still delivrable
    if ((packet == null) || packet.getStatus() == UNDELIVERED || packet.getStatus() == REDELIVER)
        throw new PelvibexException(GMSPriorityQueue.class,"INVALID_ROLLBACK_INDEX");

    packet.changeStatus(REDELIVER);
    // Adding the index to the buffer makes pop serve it before newer messages, flagged as
    // redelivered.
    rolledBackBuffer.push(index);
}

/**
 * Marks the specified index of the messages as deleted
 * @param index
 * @throws PelvibexException
 */
synchronized void commit(QGMSIndex index) throws PelvibexException {
    if(closed)
        throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");

    long indexValue = index.getIndex();

    // allow only commit of delivered of rolled-back messages
    if ((indexValue < 0) || (indexValue > lastIndex))
        throw new PelvibexException(GMSPriorityQueue.class,"INVALID_COMMIT_INDEX");

    // The packet is removed first and put back if the status check fails. Only DELIVERED packets
    // can be committed.
    MessagePacket packet = (MessagePacket) packets.remove(indexValue);

    // assumption - one cannot commit a msg which is still delivrable
    if ((packet == null) || packet.getStatus() == UNDELIVERED || packet.getStatus() == REDELIVER){
        packets.put(indexValue,packet);
        throw new PelvibexException(GMSPriorityQueue.class,"INVALID_COMMIT_INDEX");
    }
    //update buffersize
    queue.decrementBufferSize(packet.getSize());
}

synchronized void purgeMessages() throws PelvibexException {
    if(closed)
        throw new PelvibexException(GMSPriorityQueue.class, "QUEUE_CLOSED");
    MessagePacket messagePacket;
    // Each packet's size is given back to the parent before the map is cleared. Indices then
    // restart at 0.
    Enumeration indices = packets.elements();
    while(indices.hasMoreElements()) {
        messagePacket = (MessagePacket) indices.nextElement();
        if(messagePacket != null) {
            queue.decrementBufferSize(messagePacket.getSize());
        }
    }
    packets.clear();
    rolledBackBuffer.clear();
    undeliveredCount = 0;
    lastIndex = -1;
    nextDeliverableIndex = 0;
}

/**
 * This method returns whether this queue contains any messages that are (or) can be deliverable
 * to either the current onMessage listeners or to synchronous clients
 * @return true if this queue contains any message otherwise false
 */
boolean containsDeliverableMessages(){
    //if there are messages available in the condition that the next deliverable message is
    //present in the physical memory or is in the rolledbackBuffer then return true
    return ((nextDeliverableIndex <= lastIndex) || (rolledBackBuffer.getSize() > 0));
}

/**
 * Closes this queue. Once closed it cannot be used for any operation.
 */
synchronized void close()
{
   if(closed)
      return;
   //remove all messages from the memory buffer
   //to ensure that they are not loaded any further

   //reset capacity for messages in memory buffer of parent queue
   queue.resetInMemoryBuffer();
   packets.clear();
   packets  = null;
   rolledBackBuffer.clear();
   // After this every method that checks the flag throws QUEUE_CLOSED, and a second close does
   // nothing.
   closed = true;
}

/**
 * This reads and returns the message for GMSIndex as 'index'.
 * A message that has expired is deleted instead and null is returned.
 *
 * The GMSPriority queue on which the message is stored cannot be closed or cleared from the disk while
 * this messages are being read.
 * @param index
 * @param serverSelectors
 * @param decrement whether to decrement the undelivered count for a returned message
 * @param markDelivered whether to mark a returned message as delivered
 * @return The message for GMSindex 'index', having selector defined by 'serverSelectors'
 * @throws PelvibexException
 */
private ICommonMessage readMessage(long index, Vector serverSelectors,boolean decrement,boolean markDelivered)
   throws PelvibexException
{
    MessagePacket messagePacket = (MessagePacket) packets.get(index);
    // Packets already DELIVERED are never returned again.
    if((messagePacket != null) && (messagePacket.getStatus() != DELIVERED)) {
        ICommonMessage message = messagePacket.getMessage();
        // An expired message is removed and reported to expiry listeners. The caller gets null and
        // moves on to the next index.
        if(message.hasExpired()) {
            //remove this message from the physical memory
            //and notify the expiry listeners
            QGMSIndex gmsIndex = new QGMSIndex(priority,index);
            deleteExpiredMessage(gmsIndex, true);
            queue.invokeServerExpiryMessageListeners(message);
            return null;
        }

        message.setGMSIndex(index);
        message.setPriority(priority);

        // The JMS message ID is rebuilt only when the counter is nonzero.
        if(message.getMessageCounter() != 0){
            String jmsMessageID = buildMessageId(message);
            message._setJMSMessageID(jmsMessageID);

        }
        boolean isMessageDeliverable = true;
        //check for the message selection
        if ((serverSelectors != null) && (serverSelectors.size() > 0)) {
            Enumeration e = serverSelectors.elements();
            ISelector selector;

            PelvibexMessage jmsMessage = (PelvibexMessage) message.getJMSMessage();
            while (e.hasMoreElements()) {
                selector = (ISelector) e.nextElement();
                isMessageDeliverable = selector.isMessageSelected(jmsMessage);
                logger.trace(GMSPriorityQueue.class, "trace.GMSPriorityQueue.readMessage.selector.toBeFilled0", selector.toString(), isMessageDeliverable);
                if (!isMessageDeliverable) {
                    break;
                }
            }
        }

        if (isMessageDeliverable) {
            if(decrement)
                undeliveredCount--; // decrement undelivered messages count in this queue
            if(markDelivered) {
                // message is considered to be delivered as one to be returned
                // to client
                messagePacket.changeStatus(DELIVERED);
            }
            return (message);
        }
    }
    return null;
}

private String buildMessageId(ICommonMessage msg){
    // For example, token T, connection 3 and counter 12 give "ID:T_f_3_f_12".
    return "ID:" + msg.getConnectionToken() + "_f_" +
            msg.getConnectionID() + "_f_" + msg.getMessageCounter();
}

class MessagePacket{

    private ICommonMessage message;
    private byte status;

    public MessagePacket(ICommonMessage message, byte status){
        this.message = message;
        this.status = status;
    }

    public byte getStatus(){
        return status;
    }

    public ICommonMessage getMessage(){
        return message;
    }

    public int getSize() throws PelvibexException{
        // The size is read from the message on every call, not stored in the packet.
        return message.getActualSize();
    }

    public void changeStatus(byte status){
        this.status = status;
    }
}

}
