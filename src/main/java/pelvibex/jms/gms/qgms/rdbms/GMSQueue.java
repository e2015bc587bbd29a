package pelvibex.jms.gms.qgms.rdbms;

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
import pelvibex.jms.gms.qgms.IGMSQueueBrowser;
import pelvibex.jms.gms.qgms.IGMSQueueReader;
import pelvibex.jms.gms.qgms.IGMSQueueReceiver;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.rdbms.ResultPacket;
import pelvibex.jms.rdbms.SQLQueryParameters;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IExpiryMessageListener;
import pelvibex.jms.util.IntMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;

public class GMSQueue extends GMSObject implements IGMSQueue, IDependencyResolvable, LifeCycleErrorCodes, QGMSErrorCodes {
    //Index of this queue in the gms table
    int queueId;

    private IQGMSDependencyResolver resolver;
    private IPelvibexLogger logger;

    //Name of queue
    private String queueName;

    //priority queues map for this queue
    private IntMap priorityQueues;

    //last push index on this queue
    private long lastPushIndex = -1;

    //true if the priority queue is flagged that it contains deliverable messages
    //used for improving the performance of pop operation by specifyin the priority level from which to pop
    private boolean[] priorityHasDeliverable;

    //hashtable for storing various receivers for this queue
    private Hashtable receivers;

    private Vector expiryListeners = null;

    //******************* ctr and init methods

    //ctr
    GMSQueue(int queueId, String queueName, QGMSOpenQueueManager queueManager) throws PelvibexException {
        this.queueId = queueId;
        this.queueName = queueName;
        this.queueManager = queueManager;
        expiryListeners = new Vector();

    }

    public long getTotalNumberOfGMSQueueFiles() throws PelvibexException {
        //Not valid for rdbms gms
        return 0;
    }

    private QGMSOpenQueueManager queueManager;

    //Helps in getting the undelivered messages count for a particular queue store in GMS. This method
        //returns the number of messages in this queue which have the startIndex greater than or equal to
        //the current index of all receivers registered on this queue.

        public synchronized long getNumberOfUndeliveredMessages() throws PelvibexException {
            checkStarted();
            Vector vtr = new Vector();
            ResultPacket resultPacket = null;
            long n = 0;

            Connection con = null;
            try
            {
                SQLQueryParameters queryParams = new SQLQueryParameters();
                queryParams.setValueAsInt(queueId);
                vtr.addElement(queryParams);
                // Returns 0 when the query yields no row. The result packet is closed before the
                // connection in the finally block.
                con = resolver.getDbManager().getJDBCConnection();
                // query 5: total undelivered message count
                resultPacket = resolver.getDbManager().executeReadQuery(
                    5, vtr, con);

                vtr.removeAllElements();
                ResultSet rs = resultPacket.m_resultSet;
                if (rs.next()) {
                    n = rs.getLong(1);
                }
            }
            catch (PelvibexException ex)
            {
                throw new PelvibexException(GMSQueue.class, "FAILED_TO_GET_UNDELIVERED_MESSAGES", "GMSQueue.getNumberOfUndeliveredMessages.toBeFilled9", queueName, ex);
            }
            catch (SQLException ex)
            {
                throw new PelvibexException(GMSQueue.class, "FAILED_TO_GET_UNDELIVERED_MESSAGES", "GMSQueue.getNumberOfUndeliveredMessages.toBeFilled10", queueName, ex);
            }
            finally
            {
                resolver.getDbManager().close(resultPacket);
                resolver.getDbManager().close(con);
            }

            return n;
        }

        /**
         *  Helps in getting the undeleted messages count for a particular queue store in GMS. This method
         * returns the number of messages in this queue which have the startIndex lesser than or equal to
         * the last polled index of all receivers registered on this queue.
         */
        public synchronized long getNumberOfUndeletedMessages() throws PelvibexException
        {
            checkStarted();
            Vector vtr = new Vector();
            ResultPacket resultPacket = null;
            long n = 0;
            Connection con=null;

            try
            {
                SQLQueryParameters queryParams = new SQLQueryParameters();
                queryParams.setValueAsInt(queueId);

                vtr.addElement(queryParams);
                con=resolver.getDbManager().getJDBCConnection();
                // query 6: total undeleted message count
                resultPacket = resolver.getDbManager().executeReadQuery(6, vtr,con);

                ResultSet rs = resultPacket.m_resultSet;
                vtr.removeAllElements();
                // Returns 0 when the query yields no row.
                if (rs.next())
                    n = rs.getLong(1);

            }
            catch (PelvibexException ex)
            {
                throw new PelvibexException(GMSQueue.class, "FAILED_TO_GET_UNDELETED_MESSAGES", "GMSQueue.getNumberOfUndeletedMessages.toBeFilled11", queueName, ex);
            }
            catch (SQLException ex)
            {
                throw new PelvibexException(GMSQueue.class, "FAILED_TO_GET_UNDELETED_MESSAGES", "GMSQueue.getNumberOfUndeletedMessages.toBeFilled12", queueName, ex);
            }
            finally
            {
                resolver.getDbManager().close(resultPacket);
                resolver.getDbManager().close(con);
            }

            return n;
        }

        /*
        * Not used in RDBMS GMS
        * */
        public long InMemoryBufferSize() {
            // Always throws; there is no in-memory buffer size for this store.
            throw new UnsupportedOperationException();
        }

    /**
     * returns the queue name of this queue
     * @return queueName
     */
    public String getQueueName() {
        return queueName;
    }

    /**
     * Returns an enumeration of receivers registered on this queue
     */
    public Enumeration getReceiverList() {
        return receivers.keys();
    }

    /**
     * returns the receiver for the specified receiverid
     *
     * @param receiverId : receiverid of the receiver
     * @return IGMSQueueReceiver receiver
     */
    public IGMSQueueReceiver getReceiver(String receiverId) {
        return (IGMSQueueReceiver) receivers.get(receiverId);
    }

    /**
     * Per-priority counters are not tracked by this store; -1 is returned.
     */
    public long getNDI(int priority) {
        return -1;
    }

    public long getLPI(int priority) {
        return -1;
    }

    public long getUndeliveredMsgCount(int priority) {
        return -1;
    }

/*****************************************GMSObject - interfaces********************************************/


    @Override
    public void _configure(IConfig lconfig) throws PelvibexException
    {
        // Any config other than QueueConfig is rejected. Nothing is read from it here.
        if (!(lconfig instanceof QueueConfig))
            throw new PelvibexException(GMSQueue.class, "INVALID_CONFIG");

    }


    @Override
    public synchronized void createService() throws PelvibexException
    {
        // Builds exactly ten priority queues, 0 to 9, and a flag per level. Every loop in this
        // class assumes that fixed range. The resolver must already be set by resolve, since it is
        // handed to each priority queue and used for the object manager.
        priorityQueues = new IntMap();
        priorityHasDeliverable = new boolean[QGMSIndex.PRIORITY_GROUPS];
        receivers = new Hashtable();
        for (int i = 0; i <= QGMSIndex.HIGH_PRIORITY; i++)
        {
            GMSPriorityQueue pri = new GMSPriorityQueue(i, this);
            pri.resolve(resolver);
            priorityQueues.put(i, pri);
            priorityHasDeliverable[i] = false;
        }
        try
        {
            resolver.getObjectManager().put(this, IGMSConstants.QUEUE_OBJECT);
        }
        catch (FrameWorkException ex)
        {
            throw new PelvibexException(ex);
        }
    }

    @Override
    public void startService() throws PelvibexException
    {
        // Loads the stored indices. This depends on createService having built the priority
        // queues, otherwise load throws QUEUE_CLOSED.
        load();
    }

    @Override
    public synchronized void destroyService()
    {
        close();
    }

    /**
     * Gets or Creates a receiver for the receiver with the specified
     * receiverId and then lets it handle its recreation with the given
     * lastIndex and mode.
     *
     * @param receiverId string specifying the receiverId name
     * @param selectString string specifying the selector for this receiver
     * @return IGMSQueueReceiver instance
     * @throws PelvibexException
     */
    public IGMSQueueReceiver createReceiver(String receiverId, String selectString,
                           long lastIndex, int mode) throws PelvibexException
    {
        // Recreation is applied to the returned receiver even when it already existed.
        GMSQueueReceiver receiver = (GMSQueueReceiver)createReceiver(receiverId, selectString);
        receiver.handleReceiverRecreation(lastIndex, mode);

        return receiver;
    }

    /**
     * Gets or Creates a receiver for the receiver with the specified
     * receiverId.
     *
     * @param receiverId string specifying the receiverId name
     * @param selectString string specifying the selector for this receiver
     * @return IGMSQueueReceiver instance
     * @throws PelvibexException
     */
    public IGMSQueueReceiver createReceiver(String receiverId, String selectString) throws PelvibexException {
        GMSQueueReceiver r;
        checkStarted();

        // An existing receiver is returned as is, and the selector passed in is ignored for it.
        // This method is not synchronized.
        if (receivers.get(receiverId) != null)
            return (IGMSQueueReceiver)(receivers.get(receiverId));

        MessageSelector msgSel = null;

        if (selectString != null) {
            try {
                msgSel = new MessageSelector(selectString);
            } catch (JMSException ex) {
                throw new PelvibexException(GMSQueue.class, "INVALID_MESSAGE_SELECTOR", "GMSQueue.createReceiver.toBeFilled0", selectString, ex);
            }
        }

        // The receiver is resolved and created before it is stored, so a failure in create leaves
        // no entry in the map.
        r = new GMSQueueReceiver(this, receiverId, msgSel);
        r.resolve(resolver);
        r.create();
        receivers.put(receiverId, r);
        return r;
    }

    /**
     * Returns a queue browser. for this queue.
     */
    public IGMSQueueBrowser createBrowser(String selectString) throws PelvibexException {
        checkStarted();

        MessageSelector msgSel = null;

        if (selectString != null) {
            try {
                msgSel = new  MessageSelector(selectString);
            } catch (JMSException ex) {
                throw new PelvibexException(GMSQueue.class, "INVALID_MESSAGE_SELECTOR", "GMSQueue.createBrowser.toBeFilled1", selectString, ex);
            }
        }

        GMSQueueBrowser browser =  new GMSQueueBrowser(this, msgSel);
        browser.create();
        return browser;
    }

    public IGMSQueueReader createReader(String string) throws PelvibexException {
        checkStarted();

        MessageSelector msgSel = null;

        if (string != null) {
            try
            {
                msgSel = new MessageSelector(string);
            }
            catch (JMSException ex)
            {
                throw new PelvibexException(GMSQueue.class, "INVALID_MESSAGE_SELECTOR", "GMSQueue.createReader.toBeFilled2", string);
            }
        }

        GMSQueueReader reader = new GMSQueueReader(msgSel, this);
        reader.resolve(resolver);
        reader.create();
        return reader;
    }

    /**
     * Pushes the message onto the priority queue matching its priority.
     *
     * @param message IMessage
     * @return true after the message has been pushed
     * @throws PelvibexException
     */
    public synchronized boolean push(ICommonMessage message, int msgOption) throws PelvibexException {
        checkStarted();

        if (message == null)
            throw new PelvibexException(GMSQueue.class, "NULL_MESSAGE_ENCOUNTERED", "GMSQueue.push.toBeFilled3");

        int priority = message.getPriority();

        //Update lastPushIndex
        lastPushIndex++;

        // Only keys 0 to 9 are ever put into priorityQueues, so a priority outside that range
        // returns null and is rejected here. This check also keeps the priorityHasDeliverable
        // access further down within its ten slots.
        GMSPriorityQueue pri = (GMSPriorityQueue) priorityQueues.get(priority);
        if(pri == null)
            throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.push.toBeFilled4", queueName, null);

        // push to the priority queue
        pri.push(lastPushIndex, message, msgOption);

        // If for a given priority the queue is being pushed, set the priority flag
        // as there is atleast one deliverable message
        if (!priorityHasDeliverable[priority])
            priorityHasDeliverable[priority] = true;

        return true;
    }

    /**
     * The function pops a message from the queue. The priority queues are
     * visited from the highest priority to the lowest and the first message
     * found is returned. If there are no messages to be returned then it
     * returns null.
     * @param indices
     * @param msgs
     * @param delete - true is messages are to be deleted
     * @param mode
     * @return the popped message, or null
     * @throws PelvibexException
     */
    public synchronized ICommonMessage pop(IntMap indices, Vector msgs, boolean delete, int mode) throws PelvibexException {
        checkStarted();

        if (priorityHasDeliverable == null)
            throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.pop.toBeFilled5", queueName, null);

        // Trace the entry
        logger.trace(GMSQueue.class, "trace.GMSQueue.pop.toBeFilled0", queueName,Thread.currentThread());
        // Go through all the messages and get messages from the non-empty queue.
        for (int i = QGMSIndex.HIGH_PRIORITY; i >= 0; i--) {
            if (priorityHasDeliverable[i]) {
                logger.trace(GMSQueue.class, "trace.GMSQueue.pop.toBeFilled1", new Integer(i));
                // Get the priority queue
                GMSPriorityQueue pri = (GMSPriorityQueue) priorityQueues.get(i);

                //its the case of concurrent modification. Throw an exception!
                if(pri == null)
                    throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.pop.toBeFilled5", queueName, null);

                // Get the indices from the indices list
                Long l = (Long) indices.get(i);
                // A priority with no entry in the caller's map starts from -1. That default is
                // written back into the caller's map, so the map gains keys for every flagged
                // priority that is visited.
                if (l == null) {
                    l = new Long(-1);
                    indices.put(i, l);
                }
                logger.trace(GMSQueue.class, "trace.GMSQueue.pop.toBeFilled2", new Integer(i), new Long(l.longValue()));

                // Pop the messages from the priority queue
                ICommonMessage msg = pri.pop(l, msgs, delete, mode);
                if (msg != null)
                    logger.trace(GMSQueue.class, "trace.GMSQueue.pop.toBeFilled3", new Long(msg.getGMSIndex()));

                //clear the flag once a deleting pop has left no deliverable messages at this priority
                if(delete && !pri.containsDeliverableMessages())
                    priorityHasDeliverable[i] = false;

                // return the first message as only messages
                // with the highest priority are returned
                if (msg != null) {
                    logger.trace(GMSQueue.class, "trace.GMSQueue.pop.toBeFilled4",msg);
                    return msg;
                }
            }
        }

        return null;
    }

    /**
     * Purges messages on this queue and resets the indices of all its
     * priority queues.
     * @throws PelvibexException
     */
    public synchronized void purgeMessages() throws PelvibexException {
        checkStarted();

        //purge all messages on this queue.
        Vector params = new Vector();
        SQLQueryParameters queryParams = new SQLQueryParameters();
        queryParams.setValueAsInt(queueId);
        params.addElement(queryParams);

        // query 23: purge messages
        int purgedMsgCount = resolver.getDbManager().executeUpdateQuery(23, params);
        params.removeAllElements();

        // reset the priority queues and the lastPushIndex
        for (int i = 0; i <= QGMSIndex.HIGH_PRIORITY; i++) {
            GMSPriorityQueue pri = (GMSPriorityQueue) priorityQueues.get(i);
            if(pri == null)
                throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.purgeMessages.toBeFilled6", queueName, null);

            // Every level goes back to -1 and unflagged, matching lastPushIndex = -1, so numbering
            // restarts at 0.
            pri.resetNextDeliverableIndex(-1);
            priorityHasDeliverable[i] = false;
        }
        lastPushIndex = -1;
        logger.trace(GMSQueue.class, "trace.GMSQueue.purgeMessages.toBeFilled5", new Integer(purgedMsgCount), new Long(lastPushIndex));
    }

    public void associateMsgWithTrx(long trxID, int gmsIndex) throws PelvibexException
    {
        checkStarted();

        Vector queryParams = new Vector();
        SQLQueryParameters param = new SQLQueryParameters();
        // Parameter order is gmsIndex, queueId, trxID.
        param.setValueAsInt(gmsIndex);
        queryParams.addElement(param);

        param = new SQLQueryParameters();
        param.setValueAsInt(queueId);
        queryParams.addElement(param);

        param = new SQLQueryParameters();
        param.setValueAsLong(trxID);
        queryParams.addElement(param);

        // query 71: associate message with transaction
        resolver.getDbManager().executeUpdateQuery(71, queryParams);
        queryParams.removeAllElements();
    }

    public void close()
    {
        if(!isStarted())
            return;

        try
        {
            // Clearing priorityQueues makes every later lookup return null, which the other
            // methods report as QUEUE_CLOSED.
            receivers.clear();
            priorityQueues.clear();
            priorityHasDeliverable = null;
            queueManager.onQueueClose(queueName);
            //clear the expiry listeners list
            expiryListeners.clear();

        }
        finally
        {
            // Removal from the object manager runs even if clearing state or notifying the queue
            // manager throws, pairing the put done in createService.
            resolver.getObjectManager().remove(this, IGMSConstants.QUEUE_OBJECT);
        }
    }

    /**
     * Removes the expired message with the specified index from the database
     * and from the priority queue.
     * @param priQuNo
     * @param index
     */
    public synchronized void deleteExpiredMessage(int priQuNo, long index) throws PelvibexException
    {
        checkStarted();

        //update in the database that message has expired successfully
        Vector params = new Vector();
        SQLQueryParameters queryParams= new SQLQueryParameters();
        queryParams.setValueAsInt(queueId);
        params.addElement(queryParams);

        queryParams = new SQLQueryParameters();
        queryParams.setValueAsLong(index);
        params.addElement(queryParams);

        try
        {
            // query 19: delete single message
            resolver.getDbManager().executeUpdateQuery(19, params);
        }
        catch (PelvibexException ex)
        {
            throw new PelvibexException(GMSQueue.class, "FAILED_TO_DELETE_EXPIRED_MESSAGES", "GMSQueue.deleteExpiredMessage.toBeFilled13");
        }
        params.removeAllElements();

        //update in the queue
        GMSPriorityQueue pri = (GMSPriorityQueue) priorityQueues.get(priQuNo);
        if(pri == null)
            throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.deleteExpiredMessage.toBeFilled14", queueName, null);

        pri.deleteExpiredMessage(index);
        // Clears the flag when expiry has left this level with nothing deliverable, the same rule
        // pop applies after a deleting pop.
        if(!pri.containsDeliverableMessages())
            priorityHasDeliverable[priQuNo] = false;
    }

    /**
     * shows the status of this queue.
     * @throws PelvibexException
     */
    public void showStatus(boolean showLevels) throws PelvibexException
    {
        checkStarted();

        System.out.println("\nShowing status of queue " + queueName + " .....");
        for(int i = QGMSIndex.HIGH_PRIORITY; i >= 0; i--)
        {
            GMSPriorityQueue pri = (GMSPriorityQueue)priorityQueues.get(i);
            if(pri == null)
                throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.showStatus.toBeFilled18", queueName, null);

            pri.showStatus();
        }
    }

    public void removeReceiver(GMSQueueReceiver receiver) throws PelvibexException
    {
        checkStarted();

        // A null receiver or a null receiver id is a no-op.
        if(receiver == null)
            return;

        String receiverId = receiver.getReceiverId();
        if(receiverId == null)
            return;

        receivers.remove(receiverId);
    }

    public int deleteMessagesFromQueue(long startIndex, long endIndex, int priority) throws PelvibexException
    {

        return 0;
    }

    public void toStream(DataOutput output, int mode) throws PelvibexException, IOException
    {
        // Writes priorities 0 to 9 in that order. fromStream reads back in the same order, so the
        // two loops must stay aligned.
        for (int i = 0; i <= QGMSIndex.HIGH_PRIORITY; i++)
        {
            GMSPriorityQueue pri = (GMSPriorityQueue) priorityQueues.get(i);
            pri.toStream(output, mode);
        }
    }

    public void fromStream(DataInput input, int mode) throws PelvibexException, IOException
    {
        // Must read in the same 0 to 9 order toStream writes.
        for (int i = 0; i <= QGMSIndex.HIGH_PRIORITY; i++)
        {
            GMSPriorityQueue pri = (GMSPriorityQueue) priorityQueues.get(i);
            pri.fromStream(input, mode);
        }
    }

    public void destroyQueue() throws PelvibexException
    {
        // close returns early when the queue is not started, but the stored data is deleted either
        // way.
        close();
        deleteQueueData();
    }

    //IDependencyResolvable interface implementation
    public void resolve(IDependencyResolver resolver) throws PelvibexException
    {
        // Rejects any resolver that is not an IQGMSDependencyResolver. The logger comes from the
        // resolver, so logging works only after this call.
        if(!(resolver instanceof IQGMSDependencyResolver))
            throw new PelvibexException("GMSQueue.INVALID_RESOLVER");

        this.resolver = (IQGMSDependencyResolver) resolver;
        logger = this.resolver.getLoggerQGMS();
    }

    public synchronized void addExipryMessageListener(IExpiryMessageListener expiryListener)
    {
        // A listener already present is not added twice, so each listener is notified at most once
        // per expiry.
        if (!expiryListeners.contains(expiryListener))
        {
            expiryListeners.add(expiryListener);
            logger.trace(GMSQueue.class, "trace.GMSQueue.addExpiryMessageListener.toBeFilled0", expiryListener,queueName);
        }
    }

    public synchronized void removeExipryMessageListener(IExpiryMessageListener expiryListener)
    {
        if (expiryListeners.contains(expiryListener))
        {
            expiryListeners.remove(expiryListener);
            logger.trace(GMSQueue.class, "trace.GMSQueue.removeExpiryMessageListener.toBeFilled0", expiryListener,queueName);

        }
    }

    void invokeServerExpiryMessageListeners(ICommonMessage message)
    {
        for (Enumeration e = expiryListeners.elements();
             e.hasMoreElements();)
        {
            IExpiryMessageListener listener = (IExpiryMessageListener) e.nextElement();
            try
            {
                // A listener that throws PelvibexException is logged, and the remaining listeners
                // are still called.
                listener.onExpiry(message);
                logger.trace(GMSQueue.class, "trace.GMSQueue.invokeServerMessageExpiryListener.toBeFilled1", queueName, message,listener);
            }
            catch (PelvibexException ex)
            {
                logger.error(GMSQueue.class, "error.GMSQueue.invokeServerMessageListeners.toBeFilled0",listener,queueName,ex.getMessage());
                logger.debug(ex);
            }
        }
    }

    synchronized void resetMessageIdOnCommitOrRollback(IntMap nextDeliverableIndex)
    {
        for (int i = 0; i <= QGMSIndex.HIGH_PRIORITY; i++)
        {
            GMSPriorityQueue priorityQueue = (GMSPriorityQueue) priorityQueues.get(i);
            // check for NPE
            if( priorityQueue != null )
            {
                if (nextDeliverableIndex.get(i) != null)
                    priorityQueue.resetNextDeliverableIndex((Long) nextDeliverableIndex.get(i));

                // This only ever sets flags and never clears them. A priority stays flagged until
                // a deleting pop or an expiry finds it empty. Priority queues missing after close
                // are skipped rather than rejected.
                if(priorityQueue.containsDeliverableMessages())
                    priorityHasDeliverable[i] = true;
            }
        }

        //iterate on receivers and reset their message ids
        for (Enumeration e = receivers.elements(); e.hasMoreElements();)
        {
            GMSQueueReceiver receiver = (GMSQueueReceiver) e.nextElement();
            receiver.resetMessageIdOnCommitOrRollback(nextDeliverableIndex);
        }
    }

    void load() throws PelvibexException
    {
        //LOAD any previous index to resume the queue from.
        Vector queryParams = new Vector(1);
        SQLQueryParameters param = new SQLQueryParameters();
        param.setValueAsInt(queueId);
        queryParams.addElement(param);

        // query 14: reset all transactions
        int rc = resolver.getDbManager().executeUpdateQuery(14, queryParams);
        logger.trace(GMSQueue.class, "trace.GMSQueue.load.toBeFilled6", new Integer(rc));

        Connection con = null;
        ResultPacket resultPacket = null;
        try
        {
            con = resolver.getDbManager().getJDBCConnection();
            // query 10: last index for queue
            resultPacket = resolver.getDbManager().executeReadQuery(10, queryParams,con);

            ResultSet rs = resultPacket.m_resultSet;
            // With no row lastPushIndex keeps -1, so the next push is 0.
            if (rs.next())
                lastPushIndex = rs.getLong(1);

            for(int i=0; i<=QGMSIndex.HIGH_PRIORITY; i++)
            {
                GMSPriorityQueue pri = (GMSPriorityQueue) priorityQueues.get(i);
                if(pri == null)
                    throw new PelvibexException(GMSQueue.class, "QUEUE_CLOSED", "GMSQueue.load.toBeFilled15", queueName, null);

                // Only sets flags to true; flags start false from createService.
                if(pri.loadIndices())
                    priorityHasDeliverable[i] = true;
            }
        }
        catch (PelvibexException ex)
        {
            throw new PelvibexException(GMSQueue.class, "UNABLE_TO_LOAD_LAST_PUSH_INDEX",  "GMSQueue.load.toBeFilled16", queueName, ex);
        }
        catch (SQLException ex)
        {
            throw new PelvibexException(GMSQueue.class, "UNABLE_TO_LOAD_LAST_PUSH_INDEX",  "GMSQueue.load.toBeFilled17", queueName, ex);
        }
        finally
        {
            resolver.getDbManager().close(resultPacket);
            resolver.getDbManager().close(con);
        }
        logger.trace(GMSQueue.class, "trace.GMSQueue.load.toBeFilled7", queueName, new Long(lastPushIndex));
    }

    //Commit Operation: commit all messages from startIndex to finalIndex
    synchronized void commit(long startIndex, long finalIndex) throws PelvibexException
    {
        checkStarted();

        //Commit any transactions from StartIndex to finalIndex
        int rc = -1;
        Vector queryParams = new Vector();
        // Equal bounds use the single-message delete (query 19, parameters queueId then index).
        // Otherwise the range delete runs with queueId, start and final index, in that order.
        if (startIndex == finalIndex) {
            SQLQueryParameters param = new SQLQueryParameters();
            param.setValueAsInt(queueId);
            queryParams.addElement(param);

            param = new SQLQueryParameters();
            param.setValueAsLong(startIndex);
            queryParams.addElement(param);
            // query 19: delete single message
            rc = resolver.getDbManager().executeUpdateQuery(19, queryParams);
            logger.trace(GMSQueue.class, "trace.GMSQueue.commit.toBeFilled8", new Integer(rc), new Long(startIndex));
            queryParams.removeAllElements();
        } else {
            SQLQueryParameters param = new SQLQueryParameters();
            param.setValueAsInt(queueId);
            queryParams.addElement(param);

            param = new SQLQueryParameters();
            param.setValueAsLong(startIndex);
            queryParams.addElement(param);

            param = new SQLQueryParameters();
            param.setValueAsLong(finalIndex);
            queryParams.addElement(param);

            // query 20: delete message range
            rc = resolver.getDbManager().executeUpdateQuery(20, queryParams);
            logger.trace(GMSQueue.class,"trace.GMSQueue.commit.toBeFilled9", new Integer(rc), new Long(startIndex),new Long(finalIndex));
            queryParams.removeAllElements();
        }

    }

    //Rollback Operation: rollback all messages from startIndex to finalIndex
    synchronized void rollback(long startIndex, long finalIndex) throws PelvibexException {
        checkStarted();

        int rc = -1;
        Vector queryParams = new Vector();
        // Rollback resets rows in the store (query 16 or 17) and does not touch the in-memory
        // deliverable flags or indices here.
        if (startIndex == finalIndex) {
            SQLQueryParameters param = new SQLQueryParameters();
            param.setValueAsInt(queueId);
            queryParams.addElement(param);

            param = new SQLQueryParameters();
            param.setValueAsLong(startIndex);
            queryParams.addElement(param);
            // query 16: reset single message
            rc = resolver.getDbManager().executeUpdateQuery(16, queryParams);
            logger.trace(GMSQueue.class, "trace.GMSQueue.rollback.toBeFilled10", new Integer(rc), new Long(startIndex));
            queryParams.removeAllElements();
        } else {
            SQLQueryParameters param = new SQLQueryParameters();
            param.setValueAsInt(queueId);
            queryParams.addElement(param);

            param = new SQLQueryParameters();
            param.setValueAsLong(startIndex);
            queryParams.addElement(param);

            param = new SQLQueryParameters();
            param.setValueAsLong(finalIndex);
            queryParams.addElement(param);

            // query 17: reset message range
            rc = resolver.getDbManager().executeUpdateQuery(17, queryParams);
            logger.trace(GMSQueue.class, "trace.GMSQueue.rollback.toBeFilled11", new Integer(rc), new Long(startIndex),new Long(finalIndex));
            queryParams.removeAllElements();
        }

    }

    //Destroys this queue and its data
    private void deleteQueueData() throws PelvibexException
    {
        Connection con = resolver.getDbManager().getJDBCConnection();
        Vector queryParams = new Vector();
        SQLQueryParameters param = new SQLQueryParameters();
        param.setValueAsInt(queueId);
        queryParams.addElement(param);

        boolean failed = false;
        try
        {
            //Delete all messages in the queue (query 23)
            resolver.getDbManager().executeXAQuery(23, queryParams, con);

            //Delete the gms table entry of this queue (query 18)
            resolver.getDbManager().executeXAQuery(18, queryParams, con);
        }
        catch (PelvibexException ex)
        {
            // Set before the throw so the finally block below takes the rollback path. If commit
            // or rollback itself fails, the UNABLE_TO_DELETE_QUEUE exception thrown there replaces
            // any exception already in flight.
            failed = true;
            throw new PelvibexException(GMSQueue.class, "Failed to delete queue.", "GMSQueue.destroy.toBeFilled7", queueName, ex);
        }
        finally
        {
            try
            {
                if (!failed)
                {
                    con.commit();
                }
                else
                {
                    con.rollback();
                }
            }
            catch (SQLException ex)
            {
                throw new PelvibexException(GMSQueue.class, "UNABLE_TO_DELETE_QUEUE", "GMSQueue.destroy.toBeFilled8", queueName, ex);
            }
            finally
            {
                // The connection is closed whether commit, rollback or either of them fails.
                resolver.getDbManager().close(con);
            }
        }
        queryParams.removeAllElements();
    }


}
