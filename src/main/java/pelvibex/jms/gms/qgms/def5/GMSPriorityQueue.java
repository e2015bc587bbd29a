package pelvibex.jms.gms.qgms.def5;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.config.QueueConfig;
import pelvibex.jms.component.dependency.IDependencyResolvable;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.db.ICache;
import pelvibex.jms.db.ICacheTable;
import pelvibex.jms.gms.qgms.IQGMSConstants;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.selectors.ISelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;
import pelvibex.jms.services.ISerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents an internal priority queue of the GMS queue.
 */
class GMSPriorityQueue implements ISerializable, IDependencyResolvable, QGMSErrorCodes, IQGMSConstants
{
    /**
     * Logger for logging the events.
     */
    private IPelvibexLogger m_lLogger;

    /**
     * Logger for logging the push events.
     */
    private IPelvibexLogger m_lPushLogger;

    /**
     * Logger for logging the commit events.
     */
    private IPelvibexLogger m_lCommitLogger;

    /**
     * Logger for logging the pop events.
     */
    private IPelvibexLogger m_lPopLogger;

    /**
     * Logger for logging the browse events.
     */
    private IPelvibexLogger m_lBrowseLogger;

    /**
     * Actual queue on which the messages been stored/deleted/browsed/rollBacked etc.
     * This is a reference of GMSQueue object.
     */
    private GMSQueue m_lQueue;

    /**
     * Cache implementation, which supports the table creation & various operations on the table.
     */
    private ICache m_lCache;

    /**
     * Represents the name which the message for the table with in the cache should attain.
     */
    private String m_sTableName;

    // CACHE specific

    /**
     * Represents the number of pages the message for the table with in the cache can contain.
     */
    private int m_iPageCount = 256;

    /**
     * Represents the size of the page in bytes.
     */
    private int m_iPageSize = 256;
    // CACHE specific

    /**
     * Reference to the <b>QueueConfig</b> object.
     */
    private QueueConfig m_lQueueConfig;

    /**
     * Represents the priority of this priority queue.
     */
    private int m_iPriority;

    /**
     * Reference to the file or Table where messages are stored.
     */
    private ICacheTable m_lCacheTable;

    /**
     * Represents whether the queue is opened or not.
     */
    private boolean m_bOpen;

    /**
     * Represents whether the queue table is created or not.
     */
    private boolean m_bTableCreated;

    /**
     * Represents the Last Pushed message index.
     */
    private volatile long m_lLastPushedIndex;

    /**
     * Represents the nextDeliverable message index.
     */
    private volatile long m_lNextDeliverableIndex;

    /**
     * Represents whether the qyue in this priority is closed or not.
     */
    private boolean m_bClosed = false;

    /**
     * If true, errors occurring while reading messages from an open table are logged and skipped.
     */
    private boolean m_bContinueOnError = true;

    /**
     * Represents the number of pending or rolledback messages in this queue.
     */
    private volatile long m_lUndeliveredMessageCount;

    /**
     * Represents the rolledback messages indexs information.
     */
    private QGMSMessageStatusTable m_lRolledBackMessageIndexInformation = null;


	/**
     * Constructs a priority queue with the given priority and file store and CommonQueue reference.
     *
     *
     * @param priority Priority of the queue to which it belongs to.
     *
     * @param queue Reference to CommonQueue implementation storing Messages
     * @param tableName Name of the table
     *
     * @throws pelvibex.jms.common.PelvibexException
     */
    public GMSPriorityQueue(int priority, GMSQueue queue ,String tableName)
        throws PelvibexException
    {
        m_iPriority = priority;
        m_lQueue = queue;
        m_sTableName = tableName;
        m_bOpen = false;
    }

    // CACHE SPECIFIC
    public void GMSPQConfigure(int pageSize, int pageCount)
        throws PelvibexException
    {
        // Only tables created by a later push use these values. An already existing table keeps
        // its own layout, and the defaults are 256 pages of 256 bytes.
        m_iPageSize = pageSize;
        m_iPageCount = pageCount;
    }

    // CACHE specific

    /**
     * Return the Next Deliverable Message Index Value.
     *
     * @return Returns the Next Deliverable Message Index Value.
     */
    public long getNDI()
    {
        // The indices and count are volatile, so these getters read current values without
        // locking.
        return m_lNextDeliverableIndex;
    }

    /**
     * Return the Last Pushed Message Index Value.
     *
     * @return Returns the Last Pushed Message Index Value.
     */
    public long getLPI()
    {
        return m_lLastPushedIndex;
    }

    /**
     * Return the Undelivered Messages Count value.
     *
     * @return Returns the Undelivered Messages Count value.
     */
    public long getUndeliveredMsgCount()
    {
        return m_lUndeliveredMessageCount;
    }

    /**
     * Sets the configuration for this priority queue.
     *
     * @param config QueueConfig object containing the configuration for this priority queue.
     */
    public void configure(QueueConfig config)
    {
        m_lQueueConfig = config;
    }

    /**
     * Creates a table if not existing
     * Opens the table if already exising.
     * !!Messages are not read at this step.
     *
     * @throws pelvibex.jms.common.PelvibexException
     */
    public void create()
        throws PelvibexException
    {
        // resolve() and configure() must run first, because this uses the cache, config and
        // logger. A missing table starts with LPI -1 and NDI 0, so NDI > LPI and the queue reads
        // as empty. The table itself is created lazily on the first push.
        if(!m_lCache.isTableExisting(m_sTableName))
        {
            m_bTableCreated = false;
            // initialize lastPushedIndex and popIndex to their initial values
            m_lLastPushedIndex = -1;
            m_lNextDeliverableIndex = 0;
            m_lUndeliveredMessageCount = 0;
        }
        else
        {
            // table to be opened
            m_bTableCreated = true;
            // open the table
            m_lCacheTable = m_lCache.openTable(m_sTableName,
                Boolean.valueOf(m_lQueueConfig.getExclusive().trim()));
            // get firstRow and lastRow indices
            m_lLastPushedIndex = m_lCacheTable.getLastRowIndex();
            // On an existing table, NDI starts at the first stored row and the undelivered count
            // at the undeleted row count. Delivery status of those rows comes from the status
            // table, which is restored separately.
            m_lNextDeliverableIndex = m_lCacheTable.getFirstRowIndex();
            m_lUndeliveredMessageCount = m_lCacheTable.getUndeletedRowCount();
            // The table is closed here and reopened below through ensureTableOpen. That sets
            // m_bOpen and hands the handle to the status table.
            m_lCacheTable.close();
        }
        m_lLogger.trace(GMSPriorityQueue.class,"trace.GMSPriorityQueue.create.SHOW_INDICES_ON_STARTUP",
                            m_sTableName,
                            new Long(m_lLastPushedIndex),
                            new Long(m_lNextDeliverableIndex));

        // initialize the in-memory status table
        m_lRolledBackMessageIndexInformation = new QGMSMessageStatusTable(m_lLastPushedIndex, Boolean.valueOf(m_lQueue.m_config.getUseInMemStatusCache().trim().toLowerCase()), Boolean.valueOf(m_lQueue.m_config.getLoadBitSetOnStartup().trim().toLowerCase()));
        // log the activity
        m_lRolledBackMessageIndexInformation.setLogger(m_lLogger);
        // if the table already exists
        if(m_lCacheTable != null)
        {
            // open the table
            ensureTableOpen();
            // set the table to the status table
            m_lRolledBackMessageIndexInformation.setCacheTable(m_lCacheTable);
        }
    }

    /**
     * Removes the table from the cache.
     */
    public void destroy()
    {
        try
        {
            // The status table is destroyed before close and table deletion. A failure in any step
            // is logged; close still runs, and table deletion is skipped.
            try
            {
                m_lRolledBackMessageIndexInformation.destroy();
            }
            finally
            {
                close();
            }
            if(m_bTableCreated)
                m_lCacheTable.delete();
        }
        catch(PelvibexException fe)
        {
            m_lLogger.error(GMSPriorityQueue.class,"Error_Deleting", fe.getMessage());
            m_lLogger.debug(fe);
        }

        // The handle is cleared even after a failure. m_bClosed stays true, so this object cannot
        // be reused.
        m_lCacheTable = null;
        m_bOpen = false;
    }

//----------------------------------------------------------------------//
//-------------------------Queue Methods--------------------------------------//
//----------------------------------------------------------------------//

    /**
     * Deletes the message at the given <code>index</code>.
     * It deletes the message from the table corresponding to this priority.
     *
     * @param messageToDelete  Index of the message to be deleted.
     * @param updateNextDeliverableIndex  <code>true</code> if NDI pointer needs to be updated, else <code>false</code>.
     *
     * @return <code>true</code> indicating message was deleted successfully, else <code>false</code>.
     *
     * @throws pelvibex.jms.common.PelvibexException
     */
    public boolean deleteMessage(QGMSIndex messageToDelete, boolean updateNextDeliverableIndex)
        throws PelvibexException
    {
        m_lLogger.info(GMSPriorityQueue.class, "GMSPriorityQueue.deleteMessage.out.1", messageToDelete);
        if(!ensureTableOpen())
        {
            m_lLogger.info(GMSPriorityQueue.class, "GMSPriorityQueue.messages.out.1");
            return true;
        }
        long messageIndexToDelete = messageToDelete.getIndex();
        // The status is read before being set to 7, so the undelivered count drops only for rows
        // that were 0 or 2. Deleting the same index twice does not decrement it again.
        deleteMessageAtIndex(messageIndexToDelete);
        m_lLogger.info(GMSPriorityQueue.class, "GMSPriorityQueue.deleteMessage.out.2", messageToDelete);
        m_lPopLogger.trace(GMSPriorityQueue.class,"GMSPriorityQueue.GMSPQ_POP_EXPIRY_STEP3", messageToDelete, m_lQueue.getQueueName());
        // NDI is advanced only when the deleted row is the one it points at and the caller asks
        // for it. Returns true even when no table exists.
        if(m_lNextDeliverableIndex == messageIndexToDelete)
            if(updateNextDeliverableIndex)
                updateNextDeliverableIndex();

        return true;
    }

    /**
     * Logs the indices and message counts of this priority queue.
     */
    public synchronized void showStatus(boolean isQSpecific)
    {
        m_lLogger.info(GMSPriorityQueue.class, "GMSPriorityQueue.showStatus.out.1",new Integer(m_iPriority));
        m_lLogger.info(GMSPriorityQueue.class, "GMSPriorityQueue.showStatus.out.2",new Long(m_lNextDeliverableIndex));
        m_lLogger.info(GMSPriorityQueue.class, "GMSPriorityQueue.showStatus.out.3",new Long(m_lLastPushedIndex));
        m_lLogger.info(GMSPriorityQueue.class, "GMSPriorityQueue.showStatus.out.4",new Long(m_lUndeliveredMessageCount));
        long undeletedMsgCount;
        try {
            // If the count cannot be read, the fifth status line is not logged.
            undeletedMsgCount = getNumberOfUndeletedMessages();
        } catch (PelvibexException e) {
            m_lLogger.debug(e);
            return;
        }
        m_lLogger.info(GMSPriorityQueue.class, "GMSPriorityQueue.showStatus.out.5",new Long(undeletedMsgCount));
    }

    /**
     * Deletes the set of messages on this queue from
     * <code>startIndex</code> to the <code>endIndex</code>.
     *
     * @param startIndex Starting index from which messages will be deleted.
     * @param endIndex   Ending index up to which (inclusive) messages will be deleted.
     *
     * @throws pelvibex.jms.common.PelvibexException
     *
     * @return the number of deleted messages
     */
    public int deleteMessagesOnQueue(long startIndex, long endIndex)
        throws PelvibexException
    {
        m_lLogger.info(GMSPriorityQueue.class, "GMSPriorityQueue.deleteMessagesOnQueue.out.1", new Long(startIndex),  new Long(endIndex), new Integer(m_iPriority));
        if(!ensureTableOpen())
        {
            m_lLogger.info(GMSPriorityQueue.class, "GMSPriorityQueue.deletemessagesOnQueue.out.3");
            return 0;
        }
        // Flag to check whether the NDI changes or not:
        boolean updateIndex = false;
        // Because deleteMessageAtIndex always returns true, the result is the size of the range.
        // For example, 3..6 returns 4, whether or not rows existed. An empty range (start > end)
        // returns 0.
        int numberOfDeletedMessages = 0;
        //Start deleting messages:
        for(long i = startIndex; i <= endIndex; i++)
        {
            if(deleteMessageAtIndex(i)){
            numberOfDeletedMessages++;
        }
            // NDI is recomputed once after the loop rather than once per index. For example,
            // deleting 3..6 with NDI 4 triggers a single scan starting at 5.
            if(m_lNextDeliverableIndex == i)
                updateIndex=true;
        }
        // Finally, if NDI is modified, we modify it:
        if(updateIndex)
            updateNextDeliverableIndex();

        m_lLogger.trace(GMSPriorityQueue.class,"trace.GMSPriorityQueue.deleteMessageOnQueue.toBeFilled0",new Integer(numberOfDeletedMessages));
        m_lLogger.info(GMSPriorityQueue.class, "GMSPriorityQueue.deleteMessagesOnQueue.out.2", new Long(startIndex),  new Long(endIndex));
        return numberOfDeletedMessages;
    }

	//-------------------------------------------------------------------------------------//

    /**
     * serializes the attributes of the class.
     *
     *
     * @param output an output stream where the serialized data needs to be stored.
     *
     * @param version containing the version parameter
     *
     * @throws pelvibex.jms.common.PelvibexException
     */
    public void toStream(DataOutput output, int version)
        throws PelvibexException
    {
        // Only the status table is serialized. Indices and counts are rebuilt from the cache table
        // in create().
        m_lRolledBackMessageIndexInformation.toStream(output,version);
    }

    /**
     * Restores the attributes to a persistent stoarge.
     *
     *
     * @param input An input stream from which the data is restored.
     *
     * @param version The version of the serialization stream
     *
     * @throws pelvibex.jms.common.PelvibexException
     */
    public void fromStream(DataInput input, int version)
        throws PelvibexException
    {
        // Requires create() to have built the status table first.
        m_lRolledBackMessageIndexInformation.fromStream(input,version);
    }

    /**
     * Intializes the required objects with the object provided by the IDependencyResolver.
     *
     *
     * @param resolver A dependency resolver that provides the additional objects that are required to configure this object.
     *
     * @throws pelvibex.jms.common.PelvibexException
     */
    public void resolve(IDependencyResolver resolver)
        throws PelvibexException
    {
        // Any resolver of another type is rejected. The loggers and cache set here are needed by
        // every other method.
        if(!(resolver instanceof IQGMSDependencyResolver))
        {
            throw new PelvibexException("GMSPriorityQueue.INVALID_RESOLVER");
        }

        IQGMSDependencyResolver grsd = (IQGMSDependencyResolver) resolver;

        m_lLogger = grsd.getLoggerQGMS();
        m_lCache = grsd.getCache();

        // The Management Tool Specific Loggers
        m_lPushLogger = grsd.getLoggerFactory().getLogger("Pelvibex.FMQ.Services.Queues.Push");

        m_lCommitLogger = grsd.getLoggerFactory().getLogger("Pelvibex.FMQ.Services.Queues.Commit");

        m_lPopLogger = grsd.getLoggerFactory().getLogger("Pelvibex.FMQ.Services.Queues.Pop");

        m_lBrowseLogger = grsd.getLoggerFactory().getLogger("Pelvibex.FMQ.Services.Queues.Browse");

    }

    //-----------------------------------------------------------------------//
	//-----------------------------UTILITY METHODS----------------------------//
	//-----------------------------------------------------------------------//

    /**
     * Returns the number of pending and rolled back messages.
     *
     * @return returns the messageCount.
     *
     * @throws pelvibex.jms.common.PelvibexException
     */
    long getNumberOfUndeliveredMessages()
        throws PelvibexException
    {
        m_lLogger.trace(GMSPriorityQueue.class, "getNumberOfUndeliveredMessages()_invoked");
        return m_lUndeliveredMessageCount;
    }

    /**
     * Returns the number of messages in the queue that are not deleted (not marked for deletion).
     *
     * @return returns the number of undeleted messages on the queue.
     *
     * @throws pelvibex.jms.common.PelvibexException
     */
    long getNumberOfUndeletedMessages()
        throws PelvibexException
    {
        m_lLogger.trace(GMSPriorityQueue.class, "getNumberOfUndeletedMessages()_invoked");
        if(!ensureTableOpen())
        {
            return 0;
        }

        ensureTableOpen();
        return m_lCacheTable.getUndeletedRowCount();
    }

    /**
     * Returns the number of files that are persisted physically.
     *
     * @return returns the UndeletedFileCount.
     *
     * @throws pelvibex.jms.common.PelvibexException
     */
    long getNumberOfPersistentFiles()
        throws PelvibexException
    {
        if(!ensureTableOpen())
        {
            return 0;
        }
        ensureTableOpen();
        return m_lCacheTable.getNumberOfCeEntryInDBTable();
    }

    /**
     * Pushes the <code>message</code> into the queue associated with this priority queue.
     *
     * @param message the message that needs to be pushed.
     *
     * @throws pelvibex.jms.common.PelvibexException
     */
    void push(ICommonMessage message)
        throws PelvibexException
    {
        m_lLogger.trace(GMSPriorityQueue.class,"GMSPriorityQueue.push.out.1");
        // The first push opens the table, creating it if needed. A closed queue rejects pushes
        // with QUEUE_CLOSED.
        if(!m_bOpen)
        {
            if(m_bClosed)
            {
                throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");
            }

            if(!m_bTableCreated)
            {
                // create the table on store
                m_lCacheTable = m_lCache.createTable(
                    m_sTableName, m_iPageCount, m_iPageSize, true, false, true);
                // open the table
                m_lCacheTable.open(Boolean.valueOf(m_lQueueConfig.getExclusive().trim()));
                // Table has now been created
                m_bTableCreated = true;
                m_lLogger.info(GMSPriorityQueue.class,"GMSPriorityQueue.push.out.2",m_sTableName);
            }
            else
            {
                m_lCacheTable = m_lCache.openTable(m_sTableName,
                    Boolean.valueOf(m_lQueueConfig.getExclusive().trim()));
            }
            // now the table is open
            m_bOpen = true;
            m_lRolledBackMessageIndexInformation.setCacheTable(m_lCacheTable);
        }

        // convert the message into a byte array
        byte[] byteArray = message.toByteArray();
        int byteArraySize = message.getActualSize();
        // insert byte array into file and get the index
        long index;
        try
        {
            index = m_lCacheTable.insert(byteArray, 0, byteArray.length);
        }
        catch(PelvibexException fe)
        {
            // FileNotFoundException is a subclass of IOException, so it also reaches the first
            // test. Only the exact message text picks the specific error code, and any other
            // failure is rethrown unchanged.
            Exception e = fe.getLinkedException();
            if(e instanceof IOException)
            {
                String localMessage = e.getMessage();
                if("No space left on device".equalsIgnoreCase(localMessage))
                    throw new PelvibexException(GMSPriorityQueue.class,"DISK_FULL","GMSPriorityQueue.push.toBEFilled0",e);

            }
            if(e instanceof FileNotFoundException) {
                String s = e.getMessage();
                if("Too many open files".equalsIgnoreCase(s))
                    throw new PelvibexException(GMSPriorityQueue.class,"TOO_MANY_OPEN_FILES","GMSPriorityQueue.push.toBEFilled1",e);
            }
            throw fe;
        }
        m_lLogger.trace(GMSPriorityQueue.class,"GMSPriorityQueue.push.out.3",m_sTableName);

        // mark the newly stored message as undelivered
        m_lRolledBackMessageIndexInformation.setStatus(index, (byte) 0);
        //add to memBuffer
        Vector v = new Vector(3);
        v.addElement(new Byte((byte) 0));
        v.addElement(byteArray);
        v.addElement(new Integer(byteArraySize));
        // If the buffer does not accept the entry, the local references are dropped and later
        // reads go to the table.
        if(!m_lQueue.m_inMemoryBuffer.put(m_iPriority, index, v, byteArraySize))
        {
            v.clear();
            v = null;
            byteArray = null;
        }

        m_lLogger.trace(GMSPriorityQueue.class,"GMSPriorityQueue.push.out.4");
        m_lPushLogger.info(GMSPriorityQueue.class,"GMSPriorityQueue.GMSPRIORITYQUEUE_PUSH", new Long(index), new Integer(m_iPriority), new Integer(byteArraySize), m_lQueue.getQueueName());

        // Counters change only after a successful insert, so a failed insert leaves LPI and the
        // count untouched. LPI advances by one per push and equals the returned index only when
        // each insert lands on the next row.
        m_lUndeliveredMessageCount++;

        // update transient variables
        m_lLastPushedIndex++;
        m_lLogger.info(GMSPriorityQueue.class,"trace.GMSPriorityQueue.push.MSG_PUSHED_AT_INDEX_WITH_PRIORITY_IN_QUEUE",new Long(m_lLastPushedIndex),new Integer(m_iPriority),m_lQueue.getQueueName());
    }


    /**
     * Pops or browses a message according to the selectors from the priority queue.
     *
     * @param fromIndex index after which the next message is searched.
     * @param selectorSet reference to the selector vector.
     * @param readNext <code>true</code> to pop the next message, <code>false</code> to browse it.
     *
     * @throws pelvibex.jms.common.PelvibexException
     *
     * @return returns the next message from a file after looking up a selector.
     */
    MessageContainer pop(
        QGMSIndex fromIndex,
        Vector selectorSet,
        boolean readNext
        )
        throws PelvibexException
    {
        return readNext?
        popNextMessage(fromIndex, selectorSet):
    	browseMessage(fromIndex, selectorSet);
    }
    /**
     * <code>rollback</code> rollbacks the message at the given <code>index</code>
     *
     * @param index Index of the message to be rollBacked in file.
     *
     * @throws pelvibex.jms.common.PelvibexException
     */
    void rollback(long index)
        throws PelvibexException
    {
        // Rollback of a deleted row is ignored. Otherwise the message returns to the undelivered
        // set as status 2, undoing the decrement made when it was popped.
        if(!ensureTableOpen())
        {
            m_lLogger.info(GMSPriorityQueue.class, "GMSPriorityQueue.rollback.out.1");
            return;
        }
        // check for table delete
        if(m_lCacheTable.isRowDeleted(index))
        {
            m_lCommitLogger.info(GMSPriorityQueue.class,"GMSPriorityQueue.QUEUE_ROLLACK_ROWDELETE",new Long(index),m_lQueue.getQueueName());
            return;
        }
        //Increase pending message count and set rollbackIndicesList accordingly
        m_lUndeliveredMessageCount++;
        m_lRolledBackMessageIndexInformation.setStatus(index, (byte) 2);
    }

    /**
     * Commits the message at the given <code>index</code>
     *
     * @param index of the message to be commited in file.
     *
     * @throws pelvibex.jms.common.PelvibexException
     */
    void commit(QGMSIndex index)
        throws PelvibexException
    {
        if(!ensureTableOpen())
        {
            m_lLogger.info(GMSPriorityQueue.class, "GMSPriorityQueue.commit.out.1");
            return;
        }
        // check the priority of IQGMSIndex
        if(index.getPriority() != m_iPriority)
            throw new PelvibexException(GMSPriorityQueue.class,"INVALID_PRIORITY_QUEUE");
        // get the data index
        long decodedIndex = index.getIndex();

        // update the in-memory status table
        try
        {
            // Commit only marks the row 7. The undelivered count was already reduced at pop, and a
            // failure here is logged, not thrown.
            m_lRolledBackMessageIndexInformation.setStatus(decodedIndex, (byte) 7);
        }
        catch(PelvibexException fe)
        {
            // a failed status update is only logged
            m_lCommitLogger.debug(GMSPriorityQueue.class,"GMSPriorityQueue.QUEUE_COMMIT_ERROR", new Long(decodedIndex),m_lQueue.getQueueName(), fe);
        }

    }

    /**
     * Purges all messages in the queue at this priority.
     *
     * @throws pelvibex.jms.common.PelvibexException
     */
    void purgeMessages()
        throws PelvibexException
    {
        m_lLogger.info(GMSPriorityQueue.class,"GMSPriorityQueue.purge.out.1",new Integer(m_iPriority),m_sTableName);
        // check if a store is available
        if(!ensureTableOpen())
        {
             m_lLogger.info(GMSPriorityQueue.class,"GMSPriorityQueue.purge.out.2");
            return;
        }
        try
        {
            // delete all the rows
            m_lCacheTable.deleteUpto(m_lLastPushedIndex);
            // clear the in-memory buffer and the current status indexes
            m_lQueue.m_inMemoryBuffer.clear(m_iPriority);
            m_lRolledBackMessageIndexInformation.purgeCurrentIndexes();
            m_lUndeliveredMessageCount = 0;
            // LPI is kept, so later pushes continue numbering after the purged rows, and NDI = LPI
            // + 1 marks the queue empty.
            m_lNextDeliverableIndex = m_lLastPushedIndex + 1;
            m_lLogger.info(GMSPriorityQueue.class,"GMSPriorityQueue.purge.out.3",new Integer(m_iPriority),m_sTableName,new Long(m_lLastPushedIndex));
        }
        catch(PelvibexException fe)
        {
            m_lLogger.error(fe.getMessage());
            m_lLogger.debug(fe);
            throw fe;
        }
    }

    /**
     * <code>containsDeliverableMessages</code> returns a boolean indicating whether the priority queue has any undelivered messages. On encountering a rolledback message it returns true.
     *
     * @return returns a boolean indicating whether the priority queue has any undelivered messages.
     */
    boolean containsDeliverableMessages()
    {
        // Rolled-back messages below NDI keep the queue deliverable even when NDI > LPI.
        return ((m_lNextDeliverableIndex <= m_lLastPushedIndex) || m_lRolledBackMessageIndexInformation.isAnyRollbackMessage());
    }

    //--------------------------------------------------------//
    //--------------------- Internal Methods----------------------- //
    //--------------------------------------------------------//

    /**
     * Closes the queue and removes all messages of this priority from the buffer.
     *
     * @throws pelvibex.jms.common.PelvibexException
     */
    void close()
        throws PelvibexException
    {
        // The table is closed only if it was both created and opened. m_bClosed is set
        // permanently, so ensureTableOpen and push throw QUEUE_CLOSED afterwards, and the config
        // reference is dropped.
        if(m_bTableCreated)
        {
            if(m_bOpen)
            {
                m_lCacheTable.close();
                m_bOpen = false;
            }
        }
        m_bClosed = true;
        m_lQueue.m_inMemoryBuffer.clear(m_iPriority);
        m_lQueueConfig = null;
    }


     /**
     * updateNumberOfUndeliveredMessages. Updates the undelivered messagecount in this priorty queue.
     * If a message from this priotiy queue is popped, then call this method.
     */
    void updateNumberOfUndeliveredMessages()
    {
        // Callers decrement once per message popped outside this class. No lower bound is
        // enforced.
        m_lUndeliveredMessageCount--;
    }


    /**
     * Gets the message Vector without manupulating the lastPushedIndex & nextDeliverableIndex.
     * !! non-synchronized.
     * !! Should not be used externally.
     * !! for Internal use only.
     *
     * @throws pelvibex.jms.common.PelvibexException
     *
     * @return returns the messgae Vector.
     */
    private Vector readMessageVector(long index) throws PelvibexException
    {
        // Reads without changing NDI, LPI or counts.
        m_lLogger.info(GMSPriorityQueue.class,"GMSPriorityQueue.getMessage.out.1",new Long(index));

        Vector v = (Vector)m_lQueue.m_inMemoryBuffer.get(m_iPriority, index);
        if(v != null)
        {
            // The vector layout is [status byte, message bytes, size]. A buffered entry whose
            // status byte is 1 is hidden, unless getRolledBackIndexBetween(-1, index) reports a
            // rolled-back index. Entries missing from the buffer are read from the table.
            if((((Byte)v.elementAt(0)).byteValue() == 1)
                && m_lRolledBackMessageIndexInformation.getRolledBackIndexBetween(-1, index) == -1)
                return null;
        }
        else{
        v =  m_lCacheTable.readDataAndStatus(index);
        }
        return v;
    }

    /**
     * Deletes the Message at the given <code>index</code>.
     *
     * @param index index of the message to be deleted.
     *
     * @throws pelvibex.jms.common.PelvibexException
     *
     * @return always <code>true</code>.
     */
    private boolean deleteMessageAtIndex(long index)
        throws PelvibexException
    {
        m_lLogger.info(GMSPriorityQueue.class,"GMSPriorityQueue._deleteMessage.out.1",new Long(index));
        byte messageState = m_lRolledBackMessageIndexInformation.getStatus(index);
        try
        {
            //  mark the message as deleted
            m_lRolledBackMessageIndexInformation.setStatus(index, (byte) 7);
        }
        catch(PelvibexException fe)
        {
            m_lLogger.warn(GMSPriorityQueue.class,"Excepton_delete_Message",fe.getMessage());
            m_lLogger.debug(fe);
        }
        // undelivered and rolled back messages were counted as undelivered
        if(messageState == 0 ||
            messageState == 2)
        {
            m_lUndeliveredMessageCount--;
        }
        // remove from memory buffer
        m_lQueue.m_inMemoryBuffer.remove(m_iPriority, index);
            m_lLogger.info(GMSPriorityQueue.class,"trace.GMSPriorityQueue.deleteExpiredMessage.DELETED_EXPIRED_MSG_AT_INDEX",new Long(index));
            return true;

    }

    /**
     * <code>browseMessage</code> returns a <code>MessageContainer</code> containing the next non-deleted message
     * after the given index that matches the selectors.
     *
     * @param index index after which the 'browse' has to be given
     * @param selectorSet filter criteria for the matching messages
     *
     * @throws pelvibex.jms.common.PelvibexException
     *
     * @return the container with the message and its index.
     */
    private MessageContainer browseMessage(
        QGMSIndex index,
        Vector selectorSet
        )
        throws PelvibexException
    {
        m_lLogger.info(GMSPriorityQueue.class,"GMSPriorityQueue.browseMessage.out.1",index);
        // prepare the message container
        ICommonMessage message;
        MessageContainer msgContainer = new MessageContainer();
        // check for file open
        if(!ensureTableOpen())
            return msgContainer;
        long dataIndex = index.getIndex();
        long firstUnreadIndex = dataIndex + 1;  // the first message that has not been popped
        // Browsing uses the same start rule as popping, taking the later of the position after
        // index and NDI. It never changes statuses, counts or NDI, so browsed messages stay
        // deliverable.
        long initialIndex = (firstUnreadIndex > m_lNextDeliverableIndex)?
            firstUnreadIndex:
            m_lNextDeliverableIndex;

        m_lLogger.trace(GMSPriorityQueue.class,
            "trace.GMSPriorityQueue.browse.INITIAL_INDEX_IS", new Long(initialIndex));
        m_lBrowseLogger.trace(GMSPriorityQueue.class,
            "GMSPriorityQueue.GMSPQ_BROWSE.STEP1",new Long(initialIndex),m_lQueue.getQueueName());
        // check for any rolled back index
        long currentIndex = -1;
        while(currentIndex < initialIndex)
        {
            long rollbackIndex = m_lRolledBackMessageIndexInformation.getRolledBackIndexBetween(currentIndex, initialIndex);
            // check to see if the rolledback message index is not -1
            if(rollbackIndex != -1)
            {
                m_lLogger.trace(GMSPriorityQueue.class,
                    "trace.GMSPriorityQueue.browse.READING_ROLLED_BACK_MSG_FROM",
                    new Long(rollbackIndex));
                m_lBrowseLogger.trace(GMSPriorityQueue.class,
                    "GMSPriorityQueue.GMSPQ_BROWSE_ROLLBACK.STEP2",new Long(rollbackIndex),m_lQueue.getQueueName());
                // ignore any msgs below lastBrowsingIndex
                if(rollbackIndex <= dataIndex)
                {
                    currentIndex = rollbackIndex;
                    continue;
                }
                message = getMessageAt(rollbackIndex, selectorSet);
                if(message == null)
                {
                    // proceed with the rollback index as the current one
                    currentIndex = rollbackIndex;
                    continue;
                }
                // got one non-deleted message
                msgContainer.msg = message;
                msgContainer.index = new QGMSIndex(m_iPriority, rollbackIndex);
                return msgContainer;
            }
            else
            {
                m_lBrowseLogger.trace(GMSPriorityQueue.class,
                    "GMSPriorityQueue.GMSPQ_BROWSE_ROLLBACK.STEP1",
                    new Long(currentIndex),new Long(initialIndex),m_lQueue.getQueueName());
                // if there are no rollback indices the pop data has a higher index than currentIndex
                break;
            }
        }

        // no rolled back messages to deliver
        // check for empty queue
        if(initialIndex > m_lLastPushedIndex)
        {
            // everything has been read
            msgContainer.index = new QGMSIndex(m_iPriority, m_lLastPushedIndex);
            msgContainer.msg = null;
            m_lLogger.trace(GMSPriorityQueue.class,"initialIndex_greater_m_lLastPushedIndex");
            return msgContainer;
        }

        m_lLogger.trace(GMSPriorityQueue.class,
            "trace.GMSPriorityQueue.pop.toBeFilled7", new Long(initialIndex), new Long(m_lLastPushedIndex));
        m_lBrowseLogger.trace(GMSPriorityQueue.class,
            "GMSPriorityQueue.GMSPQ_BROWSE.STEP3",new Long(initialIndex),new Long(m_lLastPushedIndex),m_lQueue.getQueueName());
        // start at the initialIndex and iterate through the queue
        for(currentIndex = initialIndex; currentIndex <= m_lLastPushedIndex; currentIndex++)
        {
            m_lLogger.trace(GMSPriorityQueue.class,
                "trace.GMSPriorityQueue.pop.toBeFilled9", new Long(currentIndex));
                m_lBrowseLogger.trace(GMSPriorityQueue.class,
                    "GMSPriorityQueue.GMSPQ_BROWSE.STEP4",new Long(initialIndex),new Long(m_lLastPushedIndex),new Long(currentIndex),m_lQueue.getQueueName());
            message = getMessageAt(currentIndex, selectorSet);
            if(message != null)
            {
                // got one message
                msgContainer.index = new QGMSIndex(m_iPriority, currentIndex);
                msgContainer.msg = message;
                return msgContainer;
            }
            else
            {
                m_lBrowseLogger.trace(GMSPriorityQueue.class,
                    "GMSPriorityQueue.GMSPQ_BROWSE.STEP6",new Long(currentIndex),m_lQueue.getQueueName());
                m_lLogger.trace(GMSPriorityQueue.class,
                    "trace.GMSPriorityQueue.pop.toBeFilled13",new Long(currentIndex));
            }
        }

        // return new dataIndex if we have checked all messages in the file and found nothing to read
        msgContainer.index = new QGMSIndex(m_iPriority, m_lLastPushedIndex);
        msgContainer.msg = null;

        return msgContainer;
    }

    /**
     * <code>popNextMessage</code> returns the next non-deleted message after the given index based on the selectors
     *
     * @param index index after which the 'pop' has to be given
     * @param selectorSet filter criteria for the matching mesages
     *
     * @throws pelvibex.jms.common.PelvibexException
     *
     * @return the container with the message and its index.
     */
    private MessageContainer popNextMessage(
        QGMSIndex index,
        Vector selectorSet
        )
        throws PelvibexException
    {
        MessageContainer msgContainer = new MessageContainer();
        if(!ensureTableOpen())
            return msgContainer;

        long firstUnreadIndex = index.getIndex() + 1;  // the first message that has not been popped
        // Starts at the later of the caller's position + 1 and NDI. For example, a caller at 4
        // with NDI 7 starts at 7, and a caller at 9 with NDI 7 starts at 10.
        long initialIndex = (firstUnreadIndex > m_lNextDeliverableIndex)?
                firstUnreadIndex:
                m_lNextDeliverableIndex;
        m_lLogger.trace(GMSPriorityQueue.class,"trace.GMSPriorityQueue.pop.toBeFilled2", new Long(initialIndex));
        m_lPopLogger.trace(GMSPriorityQueue.class,"GMSPriorityQueue.GMSPQ_POP.STEP1",new Long(initialIndex),m_lQueue.getQueueName());
        // check for any rolled back index
        long currentIndex = -1;
        // Rolled-back messages below the start index are served before any new message.
        // currentIndex begins at -1 so the whole range below the start is searched. It then moves
        // to each rolled-back index that could not be returned (deleted, expired or not selected),
        // so the next lookup finds the one after it. The loop ends when getRolledBackIndexBetween
        // returns -1.
        while(currentIndex < initialIndex)
        {
            long rollbackIndex = m_lRolledBackMessageIndexInformation.getRolledBackIndexBetween(currentIndex, initialIndex);
            // check to see if the rolledback message index is not -1
            if(rollbackIndex != -1)
            {
                m_lLogger.trace(GMSPriorityQueue.class,
                    "trace.GMSPriorityQueue.pop.toBeFilled3", new Long(rollbackIndex));
                // Passing true forces status 2 in popMessage without reading the status table, so
                // the message is flagged redelivered and counted as leaving the undelivered set.
                ICommonMessage mg = popMessage(rollbackIndex, selectorSet, true);
                if(mg == null)
                {
                    currentIndex = rollbackIndex;
                    continue;
                }
                m_lPopLogger.trace(GMSPriorityQueue.class,
                    "GMSPriorityQueue.GMSPQ_POP_ROLLBACK.STEP2",new Long(rollbackIndex),m_lQueue.getQueueName());
                // got one non-deleted message
                msgContainer.msg = mg;
                msgContainer.index = new QGMSIndex(m_iPriority, rollbackIndex);
                return msgContainer;
            }
            else
            {
                m_lPopLogger.trace(GMSPriorityQueue.class,
                    "GMSPriorityQueue.GMSPQ_POP_ROLLBACK.STEP1",new Long(currentIndex),new Long(initialIndex),m_lQueue.getQueueName());
                break;
            }

        }
        m_lLogger.trace(GMSPriorityQueue.class,"trace.GMSPriorityQueue.pop.toBeFilled6");

        // no rolled back messages to deliver
        // check for empty queue
        if(initialIndex > m_lLastPushedIndex)
        {
            // everything has been read
            msgContainer.index = new QGMSIndex(m_iPriority, m_lLastPushedIndex);
            msgContainer.msg = null;
            return msgContainer;
        }
        m_lLogger.trace(GMSPriorityQueue.class,
            "trace.GMSPriorityQueue.pop.toBeFilled7", new Long(initialIndex), new Long(m_lLastPushedIndex));
        // start at the initialIndex and iterate through the queue
        m_lPopLogger.trace(GMSPriorityQueue.class,
            "GMSPriorityQueue.GMSPQ_POP.STEP3",new Long(initialIndex),new Long(m_lLastPushedIndex),m_lQueue.getQueueName());
        for(currentIndex = initialIndex; currentIndex <= m_lLastPushedIndex; currentIndex++)
        {
            ICommonMessage mg;
            m_lLogger.trace(GMSPriorityQueue.class,
                "trace.GMSPriorityQueue.pop.toBeFilled9", new Long(currentIndex));
                m_lPopLogger.trace(GMSPriorityQueue.class,
                    "GMSPriorityQueue.GMSPQ_POP.STEP4",new Long(initialIndex),new Long(m_lLastPushedIndex),new Long(currentIndex),m_lQueue.getQueueName());

            // Messages found here are taken with their real status. Statuses 1 and 7 yield null,
            // and the scan moves on to the next index.
            mg = popMessage(currentIndex, selectorSet, false);
            if(mg != null)
            {
                // got one message
                msgContainer.index = new QGMSIndex(m_iPriority, currentIndex);
                msgContainer.msg = mg;
                return msgContainer;
            }
            else
            {
                m_lPopLogger.trace(GMSPriorityQueue.class,
                    "GMSPriorityQueue.GMSPQ_POP.STEP6",new Long(currentIndex),m_lQueue.getQueueName());
                m_lLogger.trace(GMSPriorityQueue.class,
                    "trace.GMSPriorityQueue.pop.toBeFilled13",new Long(currentIndex));
            }
        }

        // return new dataIndex if we have checked all messages in the file and found nothing to read
        msgContainer.index = new QGMSIndex(m_iPriority, m_lLastPushedIndex);
        msgContainer.msg = null;
        return msgContainer;
    }
    /**
     * updates the nextDeliverableIndex.
     * This method should be called every time a message is popped from
     * the NextDeliverableIndex.
     * While updating, the message state is checked, if it is undelivered,
     * then it stops updating.
     *
     * @throws pelvibex.jms.common.PelvibexException
     */
    private void updateNextDeliverableIndex()
        throws PelvibexException
    {
        m_lLogger.trace(GMSPriorityQueue.class, "modifyNextDeliverableIndex()_invoked");
        // Scans forward from one past the current NDI and stops at the first index whose status is
        // neither 1 (delivered) nor 7 (deleted). For example, with NDI 5, LPI 9 and statuses 6=1,
        // 7=7, 8=0, NDI becomes 8. If nothing qualifies, NDI becomes LPI + 1, which makes the NDI
        // <= LPI test in containsDeliverableMessages false.
        long currentIndex = m_lNextDeliverableIndex + 1;
        // When jumpDeletedFiles is set, the table is asked for the next undeleted index, so runs
        // of deleted rows are skipped in one call. A result of -1 or one past LPI ends the scan.
        boolean jumpDeletedFileIndices = Boolean.valueOf(m_lQueueConfig.getJumpDeletedFiles().trim()).booleanValue();
        //go till lastPushed message jumping deleted messages.
        while(currentIndex <= m_lLastPushedIndex)
        {
            try
            {
                if(jumpDeletedFileIndices)
                {
                    m_lLogger.trace(GMSPriorityQueue.class,"GMSPriorityQueue.modifyNextDeleiverIndex.out.1");
                    // get the next undeleted from deleted if jumpToNext is set
                    long nUndeletedIndex = m_lCacheTable.getUndeletedIndexAfter(currentIndex);
                    // return if the next undeleted file index is invalid
                    if(nUndeletedIndex == -1 || nUndeletedIndex > m_lLastPushedIndex)
                        break;
                    // else assign it to currentIndex
                    currentIndex = nUndeletedIndex;
                }
                byte status = m_lRolledBackMessageIndexInformation.getStatus(currentIndex);
                // skip messages that are already delivered or deleted
                if(status == 7 ||
                    status == 1)
                {
                    currentIndex++;
                    continue;
                }
                // otherwise the message is still deliverable
                m_lNextDeliverableIndex = currentIndex;
                return;
            } // try
            catch(PelvibexException fe)
            {
                // A read error on a closed queue is always rethrown. On an open queue it is logged
                // and the index skipped, unless m_bContinueOnError is false.
                if(!m_bOpen)
                {
                    throw fe;
                }
                m_lLogger.debug(GMSPriorityQueue.class,"error.GMSPriorityQueue.modifyNextDeliverableIndex.toBeFilled22",new Long(currentIndex),fe);
                m_lPopLogger.debug(GMSPriorityQueue.class,"GMSPriorityQueue.GMSPQ_POP_NDIUPDATE_ERROR",new Long(currentIndex),m_lQueue.getQueueName(),fe);
                if(!m_bContinueOnError)
                {
                    throw fe;
                }
                currentIndex++;
            }
        }
        // nothing deliverable left: point past the last pushed message
        m_lNextDeliverableIndex = m_lLastPushedIndex + 1;
        m_lLogger.info(GMSPriorityQueue.class,"GMSPriorityQueue.modifyNextDeleiverIndex.out.2",new Long(m_lNextDeliverableIndex));
        m_lPopLogger.trace(GMSPriorityQueue.class,
            "GMSPriorityQueue.GMSPQ_POP_NDIUPDATE_STEP3",new Long(m_lNextDeliverableIndex),m_lQueue.getQueueName());
    }

    /**
     * Returns the message at the given index.
     *
     * @param index of the message to be read at in a file.
     * @param selectorSet reference to the selector vector.
     *
     * @throws pelvibex.jms.common.PelvibexException
     *
     * @return message at the given index & null otherwise.
     */
    private ICommonMessage getMessageAt(long index, Vector selectorSet)
        throws PelvibexException
    {
        try
        {
            // get the state of the message at the index
            byte state = m_lRolledBackMessageIndexInformation.getStatus(index);
            // fetchMessage flags only rolled-back messages as redelivered, so browse shows the
            // flag on those alone.
            ICommonMessage message = fetchMessage(index, selectorSet, state);
            if(message == null)
                return null;
            // a message has been found
            m_lLogger.trace(GMSPriorityQueue.class,
                "trace.GMSPriorityQueue.pop.toBeFilled5",new Long(index));
            return message;
        }
        catch(PelvibexException fe)
        {
            if(!m_bOpen)
            {
                throw fe;
            }
            m_lLogger.debug(GMSPriorityQueue.class,
                "error.GMSPriorityQueue.pop.toBeFilled4", new Long(index), fe);
            m_lBrowseLogger.debug(GMSPriorityQueue.class,
                "GMSPriorityQueue.GMSPQ_BROWSE_FETCHMESSAGE_ERROR",new Long(index),m_lQueue.getQueueName(),fe);
            if(!m_bContinueOnError)
            {
                throw fe;
            }
        }
        return null;
    }

    /**
     * Returns the messsage at the index where message status and priority is provided.
     * Separated for used by pop and browse methods.
     *
     * @throws pelvibex.jms.common.PelvibexException
     *
     * @return returns the message at the 'index'.
     */
    private ICommonMessage fetchMessage(
        long index,
        Vector selectorSet,
        byte stat)
        throws PelvibexException
    {
        m_lLogger.info(GMSPriorityQueue.class,"GMSPriorityQueue._fetchMessage.out.1",new Long(index),new Integer(m_iPriority));
        boolean ignorDeliverFlagValue = false;
        try
        {
            // skip messages that are already delivered or deleted
            if(stat == 1 || stat == 7)
            {
                m_lLogger.info(GMSPriorityQueue.class,"GMSPriorityQueue._fetchMessage.out.2",new Long(index),new Integer(m_iPriority));
                m_lPopLogger.trace(GMSPriorityQueue.class,
                    "GMSPriorityQueue.GMSPQ_POP_STEP2",new Long(index),new Integer(m_iPriority));
                return null;
            }
            else if(stat == 2)
            {
                // rolled-back messages are flagged as redelivered
                ignorDeliverFlagValue = true;
            }
            // get the message and convert to CommonMessage
            ICommonMessage message = readMessage(index, selectorSet);
            if(message == null)
                return null;
            else if(ignorDeliverFlagValue)
		    { 
                // a message has been found
                message.setJMSRedelivered(true);
		        m_lPopLogger.trace(GMSPriorityQueue.class,
			    	"GMSPriorityQueue.ExQUEUE_POP_REDELIVERY_STEP1",new Long(index), m_lQueue.getQueueName());	
                m_lLogger.trace(GMSPriorityQueue.class,
                    "trace.GMSPriorityQueue.readMessage.toBeFilled16");
		    }
		    return message;
        }
        catch(PelvibexException fe)
        {
            if(!m_bOpen)
            {
                throw fe;
            }
            m_lPopLogger.debug(GMSPriorityQueue.class,
                "GMSPriorityQueue.GMSPQ_FETCHMESSAGE_ERROR",new Long(index),m_lQueue.getQueueName(),fe);
            if(!m_bContinueOnError)
            {
                throw fe;
            }
        }

        return null;
    }


    /**
     * Pops the message at the given index, marks it as delivered and
     * updates the next deliverable index if needed.
     *
     * @throws pelvibex.jms.common.PelvibexException
     *
     * @return returns the message at the 'index'.
     */
    private ICommonMessage popMessage(
        long index,
        Vector selectorSet,
        boolean ignoreDeliverFlagValue)
        throws PelvibexException
    {
        m_lLogger.info(GMSPriorityQueue.class,"GMSPriorityQueue._popMessage.out.1",new Long(index),new Integer(m_iPriority));
        try
        {
            // The default of 2 is kept only for rolled-back indices. Other callers read the real
            // status so that delivered and deleted rows are skipped by fetchMessage.
            byte stat = 2;
            // get the state of the message at the index
            if(!ignoreDeliverFlagValue)
            {
		        stat = m_lRolledBackMessageIndexInformation.getStatus(index);
            }
		    ICommonMessage message = fetchMessage(index, selectorSet, stat);
		    if(message == null)
		        return null;
		    else
		    {
		        // A popped message stops counting as undelivered. Only statuses 0 and 2 are moved
		        // to 1, so a row already marked otherwise keeps its status.
		        m_lUndeliveredMessageCount--;
		        if(stat == 0 || stat == 2)
		        {
		            m_lRolledBackMessageIndexInformation.setStatus(index, (byte) 1);
		            m_lLogger.trace(GMSPriorityQueue.class,
		                "trace.GMSPriorityQueue.readMessage.toBeFilled18");
		        }
		        // check for nextDeliverableIndex
		        if(index == m_lNextDeliverableIndex)
		        {
		            updateNextDeliverableIndex();
		            m_lLogger.trace(GMSPriorityQueue.class,
		                "trace.GMSPriorityQueue.pop.toBeFilled11", new Long(m_lNextDeliverableIndex));
		        }
		        // a message has been found
		        m_lLogger.trace(GMSPriorityQueue.class,
		            "trace.GMSPriorityQueue.pop.toBeFilled12",new Long(index));
		        return message;
		    }
        }
        catch(PelvibexException fe)
        {
            if(!m_bOpen)
            {
                throw fe;
            }
            m_lLogger.debug(GMSPriorityQueue.class,
                "error.GMSPriorityQueue.pop.toBeFilled10", new Long(index), fe);
            m_lPopLogger.debug(GMSPriorityQueue.class,
                "GMSPriorityQueue.GMSPQ_POP_MESSAGE_ERROR",new Long(index),m_lQueue.getQueueName(),fe);
            if(!m_bContinueOnError)
            {
                throw fe;
            }
        }

        return null;
    }


    /**
     * Reads the message from the given index & coverts it to CommonMessage.
     * The message is then deserialized & if the selectors match on it  message will be returned
     * else <code>null</code> will be returned.
     * This method internally updates the Vector... in memory buffer.
     *
     * @param index of the file store.
     * @param selectorSet Vector of Selectors defined on this Queue.
     *
     * @throws pelvibex.jms.common.PelvibexException
     *
     * @return returns the commonMessage & null otherwise
     */
    private ICommonMessage readMessage(
        long index, Vector selectorSet)
        throws PelvibexException
    {
        QGMSIndex commonIndex = new QGMSIndex(m_iPriority, index);
        m_lLogger.trace(GMSPriorityQueue.class,
            "trace.GMSPriorityQueue.readMessage.toBeFilled14",commonIndex);

        // get the byte array from cache
        ICommonMessage message = null;
        Vector v = readMessageVector(index);
        if(v != null)
        {
            // Both the buffer entry and the table read must carry the message bytes at position 1.
            byte[] byteArray = (byte[])v.elementAt(1);
            message = PelvibexMessageFactory.generatePelvibexMessage(byteArray);
            // A message with a non-zero counter gets its JMS message ID rebuilt. Priority and GMS
            // index are then overwritten with this queue's values, and the expiry path below
            // relies on them.
            if( message.getMessageCounter() != 0 ) message._setJMSMessageID(createMessageId(message));
            message.setPriority(m_iPriority);
            message.setGMSIndex(index);
        }
        if(message == null)
            return null;

        // check for message expiry
        if(message.hasExpired())
        {
            m_lPopLogger.trace(GMSPriorityQueue.class,"GMSPriorityQueue.GMSPQ_POP_EXPIRY_STEP1",new Long(index), m_lQueue.getQueueName());
            deleteMessage(new QGMSIndex(message.getPriority(),message.getGMSIndex()), true);
            m_lQueue.invokeServerExpiryMessageListeners(message);
            return null;
        }
        m_lLogger.trace(GMSPriorityQueue.class,
            "trace.GMSPriorityQueue.readMessage.toBeFilled15");
        // else apply selectors
        // assume the selectors to match
        boolean selectorsMatched = true;
        // if there are no selectors, it is assumed to be a match
        if(selectorSet != null && selectorSet.size() > 0)
        {
            // iterate through the selectors, and if any of the selectors return a false
            // set selectorMatches to false
            Enumeration e = selectorSet.elements();
            PelvibexMessage jmsmessage = (PelvibexMessage) message.getJMSMessage();
            while(e.hasMoreElements())
            {
                ISelector s = (ISelector)e.nextElement();
                selectorsMatched = s.isMessageSelected(jmsmessage);
                m_lLogger.trace(GMSPriorityQueue.class,
                    "trace.GMSPriorityQueue.readMessage.selector.toBeFilled0",
                    s.toString(),Boolean.valueOf(selectorsMatched));
                m_lPopLogger.trace(GMSPriorityQueue.class,
                    "GMSPriorityQueue.GMSPQ_POP_SELECTOR_STEP1",s.toString(),
                    Boolean.valueOf(selectorsMatched),m_lQueue.getQueueName());
                if(!selectorsMatched)
                    break;
            }
        }



        // if any of the selectors did not match, skip to the next message
        if(!selectorsMatched)
        {
                // On a selector mismatch the buffered status is reset to 0 and the entry goes back
                // into the memory buffer without waiting, so a consumer with other selectors can
                // read it from memory. Null makes the caller's scan move on.
                v.set(0, new Byte((byte) 0));
                v.add(2, new Integer(message.getActualSize()));

                m_lQueue.m_inMemoryBuffer.putWithoutWait(
                m_iPriority,
                index, v,
                message.getActualSize());
                m_lPopLogger.trace(GMSPriorityQueue.class,
                    "GMSPriorityQueue.GMSPQ_POP_STEP10",
                            new Long(index),
                            new Integer(m_iPriority),
                            new Integer(message.getActualSize()),
                            m_lQueue.getQueueName());
                return null;
        }
        else
        {
            return message;
        }
    }


    //--------------------------------------------------------------------------------------//
    //------------------- Utility Methods ---------------------- //
    //--------------------------------------------------------------------------------------//

    private String createMessageId(ICommonMessage message)
    {
        // The ID is built as "ID:" + token + "_f_" + connection ID + "_f_" + counter. For example,
        // token T1, connection 5 and counter 42 give ID:T1_f_5_f_42.
        return "ID:" + message.getConnectionToken() + "_f_" +  message.getConnectionID() + "_f_" + message.getMessageCounter();
    }

    /**
     * Ensures that the table is open.
     *
     * @return <code>true</code> if the table is open, <code>false</code> if it has not been created yet.
     *
     * @throws pelvibex.jms.common.PelvibexException
     */
    private boolean ensureTableOpen()
        throws PelvibexException
    {
        if(!m_bOpen)
        {
            if(m_bClosed)
            {
                throw new PelvibexException(GMSPriorityQueue.class,"QUEUE_CLOSED");
            }
            // Returns false when no table exists yet, which callers treat as an empty queue. Once
            // close() has run, every call throws QUEUE_CLOSED instead.
            if(!m_bTableCreated)
                return false;

            // This reopen always passes true for the exclusive flag, whereas push and create pass
            // the configured value.
            m_lCacheTable = m_lCache.openTable(m_sTableName, true);
            m_bOpen = true;
            // update the rolledback message status information
            m_lRolledBackMessageIndexInformation.setCacheTable(m_lCacheTable);
        }
        return true;
    }
}
