package pelvibex.jms.gms.qgms.def5;

import com.pelvibex.fw.error.FrameWorkException;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.dependency.IDependencyResolvable;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.gms.GMSObject;
import pelvibex.jms.gms.IGMSConstants;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IGMSQueueReceiver;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.selectors.ISelector;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.util.PelvibexSplitList;
import pelvibex.jms.util.IPelvibexList;
import pelvibex.jms.util.IntMap;
import pelvibex.jms.util.LongMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Tracks messages in two stages. Messages that have been read but not touched sit in
 * messagesByIndex; touched messages sit in splitList in touch order until commit, rollback or
 * close settles them.
 */
public class GMSQueueReceiver extends GMSObject implements IGMSQueueReceiver, IDependencyResolvable
{
    private IQGMSDependencyResolver resolver;
    private IPelvibexLogger logger;
    /**
     * <code>queue</code> primitive queue, from which objects are dequeued
     */
    private GMSQueue queue;

    /**
     * <code>messageSelectors</code> list of message selectors
     */
    private Vector messageSelectors;

    /**
     * <code>indexMap</code> per-priority read positions
     */
    private IntMap indexMap;

    /**
     * <code>splitList</code> indexes of touched messages awaiting commit or rollback
     */
    private PelvibexSplitList splitList;

    /**
     * <code>receiverId</code> id of the receiver
     */
    private String receiverId;

    /**
     * Keyed by row index. Each entry holds a Vector of the read indexes with that row index, one
     * per priority.
     */
    private LongMap messagesByIndex;

    public GMSQueueReceiver(IGMSQueue queue, String receiverId, MessageSelector msgSelector) throws PelvibexException
    {
        this.queue = (GMSQueue) queue;
        this.receiverId = receiverId;
        this.messageSelectors = new Vector();

        if (msgSelector != null)
            this.messageSelectors.add(msgSelector);
    }

    public String getReceiverId()
    {
        return receiverId;
    }

    public Enumeration getMessageSelectors()
    {
        return messageSelectors.elements();
    }

    @Override
    public void createService() throws PelvibexException
    {
        indexMap = new IntMap(QGMSIndex.PRIORITY_GROUPS);
        splitList = new PelvibexSplitList();
        messagesByIndex = new LongMap();

        // resolve must have run first, or there is no resolver to reach the object manager. The id
        // 1 must match the one used by remove in destroyService and close.
        try
        {
            // register this object with the object manager
            resolver.getObjectManager().put(this, IGMSConstants.QUEUE_RECEIVER_OBJECT);
        }
        catch (FrameWorkException ex)
        {
            throw new PelvibexException(ex);
        }
    }

    @Override
    public void destroyService()
    {
        // The object is unregistered in the finally block even if clearing the collections throws.
        try
        {
            if (indexMap != null)
                indexMap.clear();

            if (splitList != null)
                splitList.clear();

            if (messagesByIndex != null)
                messagesByIndex.clear();

            if (messageSelectors != null)
                messageSelectors.clear();

            indexMap = null;
            splitList = null;
            messagesByIndex = null;
            messageSelectors = null;
        }
        finally
        {
            // unregister this object with the object manager
            resolver.getObjectManager().remove(this, IGMSConstants.QUEUE_RECEIVER_OBJECT);
        }
    }

    /**
     * Keeps one index object per priority. It is created on the first jump and updated in place on
     * later jumps.
     */
    public void jumpTo(int priority, long rowIndex) throws PelvibexException
    {
        QGMSIndex index = (QGMSIndex) indexMap.get(priority);

        if (index == null)
        {
            index = new QGMSIndex(priority, rowIndex);
            indexMap.put(priority, index);
        }
        else
        {
            index.setPriority(priority);
            index.setRowIndex(rowIndex);
        }
    }

    public ICommonMessage readNext(int flowMsgId) throws PelvibexException
    {
        logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.readNext.toBeFilled0");

        // The true flag is passed through as it is in GMSQueueReader.readNext. A null result adds
        // nothing to messagesByIndex.
        ICommonMessage msg = queue.pop(indexMap, messageSelectors, true);

        if (msg == null)
            return null;

        // add message to messagesByIndex structure
        long index = msg.getGMSIndex();
        int prio = msg.getPriority();
        QGMSIndex container = new QGMSIndex(prio, index);

        Vector containers = (Vector) messagesByIndex.get(index);
        if (containers == null)
        {
            containers = new Vector();
            messagesByIndex.put(index, containers);
        }
        containers.add(container);

        return msg;
    }

    /**
     * commit
     *
     * @param priority int
     * @param rowIndex long
     * @param deleteFromDb boolean
     * @throws PelvibexException
     */
    public void commit(int priority, long rowIndex, boolean deleteFromDb) throws PelvibexException
    {
        // -1 priority & -1 index: there is nothing to be committed
        if (priority == -1 && rowIndex == -1)
            return;

        logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.commit.toBeFilled1", new Long(rowIndex), new Integer(priority));

        QGMSIndex index = new QGMSIndex(priority, rowIndex);
        // split removes a portion of the pending list and returns it. Only that portion is
        // committed; whatever split leaves behind stays pending.
        IPelvibexList list = splitList.split(index);

        // A null return is logged as a warning and nothing is committed. The caller gets no error.
        if (list == null)
        {
            logger.warn(GMSQueueReceiver.class, "trace.GMSQueueReceiver.commit.toBeFilled3", new Long(rowIndex), new Integer(priority), queue.getQueueName());
            return;
        }

        Enumeration en = list.elements();
        while (en.hasMoreElements())
        {
            QGMSIndex splitIndex = (QGMSIndex) en.nextElement();
            queue.commit(splitIndex);

            // This logs the requested index, not splitIndex, so every line of one commit shows the
            // same values.
            logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.commit.toBeFilled2", (new Long(index.getIndex())), (new Integer(index.getPriority())));
        }
    }

    /**
     * rollback
     *
     * @param priority int
     * @param rowIndex long
     * @param dequeueCount boolean
     * @throws PelvibexException
     */
    public boolean rollback(int priority, long rowIndex, boolean dequeueCount) throws PelvibexException
    {
        // -1 priority & -1 index: there is nothing to rollback
        if (priority == -1 && rowIndex == -1)
            return true;

        QGMSIndex index = new QGMSIndex(priority, rowIndex);
        // The same split as in commit. The portion returned is rolled back, and the boolean result
        // reports whether split found anything.
        IPelvibexList list = splitList.split(index);

        if (list == null)
        {
            logger.warn(GMSQueueReceiver.class, "trace.GMSQueueReceiver.rollback.toBeFilled1", new Long(rowIndex), new Integer(priority), queue.getQueueName());
            return false;
        }

        Enumeration en = list.elements();
        while (en.hasMoreElements())
        {
            index = (QGMSIndex) en.nextElement();

            queue.rollback(index);
            logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.rollback.toBeFilled3", new Long(rowIndex), new Integer(priority));
        }

        return true;
    }

    /**
     * close
     *
     * @throws PelvibexException
     */
    public boolean close() throws PelvibexException
    {
        // Becomes true only if at least one pending index is rolled back. With an empty list close
        // returns false.
        boolean messagesRolledBack = false;

        try
        {
            // Drains from the front, so pending messages are rolled back in touch order. Messages
            // read but never touched are not part of this list.
            while (splitList.getLength() != 0)
            {
                QGMSIndex index = (QGMSIndex) splitList.popFront();
                queue.rollback(index);
                logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.rollback.toBeFilled3", (new Long(index.getIndex())), (new Integer(index.getPriority())));

                messagesRolledBack = true;
            }

            queue.onReceiverClose(receiverId);
        }
        finally
        {
            // Unregisters even if a rollback or onReceiverClose throws. The exception still
            // propagates afterwards.
            resolver.getObjectManager().remove(this, IGMSConstants.QUEUE_RECEIVER_OBJECT);
        }

        return messagesRolledBack;
    }

    /**
     * deletes the message that has expired when it is In-Flight
     *
     * @param priority int priority of msg index
     * @param index long index of msg
     * @throws PelvibexException
     */
    public void deleteExpiredMessage(int priority, long index) throws PelvibexException
    {
        // delete from in-memory data structures
        removeReadIndex(priority, index);
        // Also drops the read position for the whole priority, not only the expired row.
        indexMap.remove(priority);

        queue.deleteExpiredMessage(priority, index, true);
    }

    public void associateWithGlobalTransaction(long trxId, int associateFlags) throws PelvibexException
    {
    }

    /**
     * moves the message specified by priority & index from the set of read
     * messages to the end of this receiver's pending list
     *
     * @param priority int
     * @param index long
     */
    public void touch(int priority, long index) throws PelvibexException
    {
        // Moves the message from read to pending. Calling touch twice for the same message queues
        // it twice in splitList.
        removeReadIndex(priority, index);

        QGMSIndex container = new QGMSIndex(priority, index);
        splitList.pushBack(container);
    }

    /**
     * toStream
     *
     * @param stream DataOutput
     * @param version int
     * @throws IOException
     * @throws PelvibexException
     */
    public void toStream(DataOutput stream, int version) throws IOException, PelvibexException
    {
        // dump message selectors

        // if the vector is empty, dump a 0
        if (messageSelectors != null && messageSelectors.size() == 0)
            stream.writeByte(0x00);
        else if (messageSelectors != null)
        {
            // if the vector is non-empty, dump the non-empty message selectors

            // indicate the presence of non-empty selectors
            stream.writeByte(0x01);

            // write the length of this vector
            stream.writeInt(messageSelectors.size());

            // dump all the above message selectors into the stream
            Enumeration msgSelectors = messageSelectors.elements();

            while (msgSelectors.hasMoreElements())
            {
                ISelector selector = (ISelector) msgSelectors.nextElement();

                // if an empty (null) selector was inserted into the vector, just ignore it
                if (selector != null)
                    selector.toStream(stream, version);
            }
        }

        //
        // Dump the receiverId
        //
        stream.writeUTF(receiverId);

        //
        // Save/Dump the splitlist
        //
        stream.writeInt(splitList.getLength());
        // Each pending index takes QGMSIndex.INDEX_SIZE bytes. Three pending messages add a 4-byte
        // count plus 3 * 12 = 36 bytes after the receiver id.
        Enumeration en = splitList.elements();
        while (en.hasMoreElements())
            ((QGMSIndex) en.nextElement()).toStream(stream);
    }

    /**
     * fromStream
     *
     * @param stream DataInput
     * @param version int
     * @throws IOException
     * @throws PelvibexException
     */
    public void fromStream(DataInput stream, int version) throws IOException, PelvibexException
    {
        //
        // Restore message selectors
        //
        if (stream.readByte() == 0x01)
        {
            // read the number of selectors
            int numSelectors = stream.readInt();

            // A failure to load or build a selector is logged and then thrown, since the rest of
            // the selector data cannot be skipped.
            try
            {
                // each selector is stored as its class name followed by its own data
                for (int i = 0; i < numSelectors; i++)
                {
                    ISelector msgSelector = (ISelector) Class.forName(stream.readUTF()).newInstance();
                    msgSelector.fromStream(stream, version);

                    // add the newly inserted selector
                    if (messageSelectors != null)
                        messageSelectors.add(msgSelector);
                }
            }
            catch (PelvibexException ex)
            {
                logger.error(GMSQueueReceiver.class, "Exception_Reading", ex.getMessage());
                logger.debug(ex);
                throw ex;
            }
            catch (IllegalAccessException e)
            {
                logger.error(GMSQueueReceiver.class, "Exception_Reading", e.getMessage());
                logger.debug(e);
                throw new PelvibexException(e.getMessage());
            }
            catch (InstantiationException e)
            {
                logger.error(GMSQueueReceiver.class, "Exception_Reading", e.getMessage());
                logger.debug(e);
                throw new PelvibexException(e.getMessage());
            }
            catch (ClassNotFoundException e)
            {
                logger.error(GMSQueueReceiver.class, "Exception_Reading", e.getMessage());
                logger.debug(e);
                throw new PelvibexException(e.getMessage());
            }
        }


        // The marker byte read above counts as "selectors present" only when it is 0x01; any other
        // value means no selector data follows.
        this.receiverId = stream.readUTF();

        //
        // Retrieve the splitlist of this object from the stream
        //
        int splitListLen = stream.readInt();

        for (int i = 0; i < splitListLen; i++)
        {
            // Restored indexes are appended after any entries already pending, so createService
            // must have created splitList first.
            QGMSIndex index = new QGMSIndex();
            index.fromStream(stream);
            splitList.pushBack(index);
        }
    }

    public void resolve(IDependencyResolver resolver) throws PelvibexException
    {
        if (!(resolver instanceof IQGMSDependencyResolver))
            throw new PelvibexException("GMSQueueReceiver.INVALID_RESOLVER");

        this.resolver = (IQGMSDependencyResolver) resolver;
        logger = this.resolver.getLoggerQGMS();
    }

    public void addMessageSelector(ISelector msgSelector)
    {
        // Duplicates are judged by equals and ignored. After destroyService or close the list is
        // null and additions are dropped.
        if (messageSelectors != null &&
                !messageSelectors.contains(msgSelector))
        {
            messageSelectors.add(msgSelector);

            logger.info(GMSQueueReceiver.class, "info.GMSQueueReceiver.addMessageSelector.toBeFilled0", (msgSelector.toString()));
        }
    }

    public void removeMessageSelector(ISelector msgSelector)
    {
        if (messageSelectors != null &&
                messageSelectors.contains(msgSelector))
        {
            messageSelectors.remove(msgSelector);

            logger.info(GMSQueueReceiver.class, "info.GMSQueueReceiver.removeMessageSelector.toBeFilled0", (msgSelector.toString()));
        }
    }

    /**
     * Rolls back every message that was read but never touched, then keeps only the pending
     * portion selected by rowIndex and priority.
     */
    boolean handleReceiverRecreation(long rowIndex, int priority) throws PelvibexException
    {
        //
        // Roll back all messages read but not yet touched, then forget them.
        //
        Enumeration en = messagesByIndex.elements();
        while (en.hasMoreElements())
        {
            Enumeration containers = ((Vector) en.nextElement()).elements();
            while (containers.hasMoreElements())
                queue.rollback((QGMSIndex) containers.nextElement());
        }

        // remove all entries from this list
        messagesByIndex.clear();

        return rollbackAfter(rowIndex, priority);
    }

    private void removeReadIndex(int priority, long index)
    {
        Vector containers = (Vector) messagesByIndex.get(index);
        if (containers == null)
            return;

        for (int i = 0; i < containers.size(); i++)
        {
            if (((QGMSIndex) containers.get(i)).getPriority() == priority)
            {
                containers.remove(i);
                break;
            }
        }

        if (containers.isEmpty())
            messagesByIndex.remove(index);
    }

    private boolean rollbackAfter(long index, int priority) throws PelvibexException
    {
        logger.trace(GMSQueueReceiver.class, "GMSQueueReceiver.rollbackAfter.toBeFilled1", new Long(index), new Integer(priority));

        if (splitList.getLength() == 0)
            return true;

        IPelvibexList retainList = null;

        // If either value is -1, nothing is retained and every pending index is rolled back.
        if (index != -1 && priority != -1)
        {
            QGMSIndex qgmsIndex = new QGMSIndex(priority, index);

            // split off the portion of the list to be retained
            retainList = splitList.split(qgmsIndex);

            // Example: with pending [a, b, c], the portion returned by split is kept and
            // everything still in splitList is rolled back. The kept portion is then re-added in
            // its original order.
            int size = retainList == null ? 0 : retainList.getLength();
            logger.trace(GMSQueueReceiver.class, "GMSQueueReceiver.rollbackAfter.toBeFilled2", new Integer(size));

            logger.trace(GMSQueueReceiver.class, "GMSQueueReceiver.rollbackAfter.toBeFilled3", (new Integer(splitList.getLength())));
        }

        // roll back everything that was not retained
        if (splitList.getLength() != 0)
        {
            for (Enumeration en = splitList.elements(); en.hasMoreElements();)
            {
                QGMSIndex qgmsIndex = (QGMSIndex) en.nextElement();
                queue.rollback(qgmsIndex);

                logger.trace(GMSQueueReceiver.class, "GMSQueueReceiver.rollbackAfter.toBeFilled4", (new Long(qgmsIndex.getIndex())), (new Integer(qgmsIndex.getPriority())));
            }

            // Clearing here lets the retained entries be pushed back onto an empty list.
            splitList.clear();
        }

        if (retainList == null)
            return true;

        // put the retained portion back into the list
        for (Enumeration en = retainList.elements(); en.hasMoreElements();)
            splitList.pushBack(en.nextElement());

        return true;
    }
}
