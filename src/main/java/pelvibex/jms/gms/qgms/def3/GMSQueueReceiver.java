package pelvibex.jms.gms.qgms.def3;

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

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * GQS Queue Receiver: <br>
 * reads messages from the queue and keeps track of the uncommitted ones
 */
class GMSQueueReceiver extends GMSObject implements IGMSQueueReceiver, IDependencyResolvable {

    /**
     * Kept after resolve() because createService, destroyService and close register and unregister
     * with its object manager. resolve must therefore run before createService.
     */
    private IQGMSDependencyResolver resolver;
    private IPelvibexLogger logger;

    private GMSQueue gmsQueue;
    private Vector selectors;

    private IntMap indexMap;        // list of last read indexes

    /**
     * Messages that were touched but not yet committed or rolled back, in touch order. commit,
     * rollback and rollbackAfter split this list at a given index, and close drains it.
     */
    private PelvibexSplitList uncommittedIndexes;    // list of uncommitted indexes

    private String receiverId;

    /**
     * Messages returned by readNext that have not been touched yet. A message leaves this list on
     * touch or expiry, or when handleReceiverRecreation rolls it back.
     */
    private Vector indexByGmsIndex;

   /**
     * constructor for the object
     */
    public GMSQueueReceiver(IGMSQueue gmsQueue, String rcvrId, MessageSelector msgselector) throws PelvibexException
    {
        // assign values
        this.gmsQueue = (GMSQueue) gmsQueue;
        receiverId = rcvrId;
        selectors = new Vector();
        if (msgselector != null)
            selectors.add(msgselector);
    }

    public String getReceiverId() {
        return receiverId;
    }

    public Enumeration getMessageSelectors() {
        return selectors.elements();
    }

    /**
     * create the service
     *
     * @exception PelvibexException
     */
    @Override
    public void createService() throws PelvibexException {
        // create the object
        indexMap = new IntMap(QGMSIndex.PRIORITY_GROUPS);
        // Built here rather than in the constructor. fromStream pushes into this list, so
        // createService must run before fromStream.
        uncommittedIndexes = new PelvibexSplitList();
        indexByGmsIndex = new Vector();
        try
        {
            // Registered as a QUEUE_RECEIVER_OBJECT. destroyService and close both remove it with
            // that type.
            resolver.getObjectManager().put(this, IGMSConstants.QUEUE_RECEIVER_OBJECT);
        }
        catch(FrameWorkException fe)
        {
            throw new PelvibexException(fe);
        }
    }

    /**
     * Destroy the service
     */
    @Override
    public void destroyService()
    {
        try {
            if (indexMap != null)
                indexMap.clear();
            if (uncommittedIndexes != null)
                uncommittedIndexes.clear();
            if(indexByGmsIndex != null)
                indexByGmsIndex.clear();
            if (selectors != null)
                selectors.clear();

            // nullify the objects
            indexMap = null;
            uncommittedIndexes = null;
            indexByGmsIndex = null;
            selectors = null;
        }
        finally
        {
            // Runs in finally so the object manager entry is removed even if clearing a collection
            // throws.
            resolver.getObjectManager().remove(this, IGMSConstants.QUEUE_RECEIVER_OBJECT);
        }
    }
    public ICommonMessage readNext(int sessionMode) throws PelvibexException
    {
        logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.readNext.toBeFilled0");

        // Handing back the same indexMap lets pop resume from this receiver's last read positions.
        ICommonMessage msg = gmsQueue.pop(indexMap, selectors, true);
        if(msg == null)
            return null;

        long gmsIndex = msg.getGMSIndex();
        int priority = msg.getPriority();
        QGMSIndex index = new QGMSIndex(priority, gmsIndex);

        // The message is tracked here only until touch moves it into uncommittedIndexes.
        indexByGmsIndex.add(index);

        return msg;
    }

    /**
     * Commit the message specified by the index. Commiting the message completely deletes the message.
     */
    public void commit(int priority, long gmsIndex, boolean flag) throws PelvibexException {
        // The pair -1/-1 means there is nothing to commit.
        if(priority == -1 && gmsIndex == -1)
            return;
        logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.commit.toBeFilled1", new Long(gmsIndex), new Integer(priority));
        QGMSIndex index = new QGMSIndex(priority, gmsIndex);
        // first split the list to ensure all of them are removed
        IPelvibexList list = uncommittedIndexes.split(index);

        // A null result means the index is not among the touched messages. In that case only a
        // warning is logged and nothing is committed.
        if (list == null)
        {
            logger.warn(GMSQueueReceiver.class, "trace.GMSQueueReceiver.commit.toBeFilled3", new Long(gmsIndex), new Integer(priority), gmsQueue.getQueueName());
            return;
        }
        // call the GMS queue to delete the messages
        Enumeration enum2 = list.elements();
        // Every entry split off is committed, not only the one named. So one commit also covers
        // the messages touched before it.
        while (enum2.hasMoreElements())
        {
            QGMSIndex gmsIndex1 = (QGMSIndex) enum2.nextElement();
            gmsQueue.commit(gmsIndex1);
            logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.commit.toBeFilled2", new Long(index.getIndex()), new Integer(index.getPriority()));
        }
    }

    /**
     * Rollback the message to the specified index.
     */
    public boolean rollback(int priority, long gmsIndex, boolean clearRcvrCache) throws PelvibexException {
        // The pair -1/-1 counts as a successful rollback. false is returned only when the index is
        // not among the uncommitted entries.
        if(priority == -1 && gmsIndex == -1)
            return true;
        QGMSIndex index = new QGMSIndex(priority, gmsIndex);
        // first split the list to ensure all of them are removed
        IPelvibexList list = uncommittedIndexes.split(index);

        if (list == null)
        {
            // there are no messages to rollback - warn
            logger.warn(GMSQueueReceiver.class, "trace.GMSQueueReceiver.rollback.toBeFilled1", new Long(gmsIndex), new Integer(priority), gmsQueue.getQueueName());
            return false;
        }

        // call the GMS queue to roll back the messages
        Enumeration enum2 = list.elements();
        // As in commit, every entry split off goes back to the queue, not only the one named.
        while (enum2.hasMoreElements())
        {

            QGMSIndex gmsIndex1 = (QGMSIndex) enum2.nextElement();

            gmsQueue.rollback(gmsIndex1);

            logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.rollback.toBeFilled3", new Long(gmsIndex), new Integer(priority));
        }
        return true;
    }


    /**
     * This closes the receiver, rolling back all uncommitted messages
     *
     * @return true if any message was rolled back
     */
    public boolean close() throws PelvibexException {
        try
        {

            boolean rollbackFlag = false;
            // Drains from the front, in touch order. Messages that were read but never touched
            // stay in indexByGmsIndex and are not rolled back here.
            while(uncommittedIndexes.getLength() != 0)
            {
                QGMSIndex index = (QGMSIndex) uncommittedIndexes.popFront();
                gmsQueue.rollback(index);
                logger.trace(GMSQueueReceiver.class, "trace.GMSQueueReceiver.rollback.toBeFilled3", new Long(index.getIndex()), new Integer(index.getPriority()));
                rollbackFlag = true;
            }

            // notify the server layer
            gmsQueue.onReceiverClose(receiverId);
            return rollbackFlag;
        }
        finally
        {
            // Unregisters even if a rollback or onReceiverClose throws.
            resolver.getObjectManager().remove(this, IGMSConstants.QUEUE_RECEIVER_OBJECT);
        }

    }

    /**
     * Delete the expired message specified by gmsindex and priority index
     */
    public void deleteExpiredMessage(int priorityIndex, long index) throws PelvibexException {
        // Forgets the message and the saved read position for its whole priority before the queue
        // deletes it.
        indexByGmsIndex.remove(new QGMSIndex(priorityIndex, index));
        //remove the particular priority and gmsindex entry from the receiver's pointer hash table
        indexMap.remove(priorityIndex);
        gmsQueue.deleteExpiredMessage(priorityIndex, index, true);
    }


    /**
     * associate the message with the specified transaction.
     * Not supported
     */
    public void associateWithGlobalTransaction(long gmsIndex, int txId) throws PelvibexException {
    }

    /**
     * Touch the message, i.e. mark the delivered message as uncommitted
     * @throws PelvibexException
     */
    public void touch(int priority, long gmsIndex) throws PelvibexException {
        // Moves the message from read-but-untouched to uncommitted. The order of pushBack calls is
        // the order that close later rolls back in.
        QGMSIndex index = new QGMSIndex(priority, gmsIndex);
        indexByGmsIndex.remove(index);
        uncommittedIndexes.pushBack(index);
    }

    /**
     * method to dump the state of the gms to the stream
     *
     * @param version version for serialization data changes.
     */
    public void toStream(DataOutput os, int version) throws IOException, PelvibexException {
        // serialize message selectors
        if (selectors != null && selectors.size() == 0) {
            // Layout: a flag byte (0 means no selectors, 1 means a count and then each selector),
            // then the receiver id in UTF, then the uncommitted count with 12 bytes per index.
            os.writeByte(0); // null selectors
        } else if (selectors != null) {
            os.writeByte(1); // Message selectors
            os.writeInt(selectors.size());
            Enumeration enum6 = selectors.elements();
            while (enum6.hasMoreElements()) {
                ISelector selector = (ISelector) (enum6.nextElement());
                if (selector != null) {
                    // fromStream reads a UTF class name before each selector's fields, so a
                    // selector's own toStream has to write that name first.
                    selector.toStream(os, version);
                }
            }
        }

        // write receiver id
        os.writeUTF(receiverId);
        // write uncommitted indexes
        os.writeInt(uncommittedIndexes.getLength());
        Enumeration enum1 = uncommittedIndexes.elements();
        while (enum1.hasMoreElements()) ((QGMSIndex) enum1.nextElement()).toStream(os);
    }

    /**
     * method to populate the state of the gms from the stream
     *
     * @param version version for serialization data changes.
     */
    public void fromStream(DataInput is, int version) throws IOException, PelvibexException {
        // restore msgselectors
        byte result = is.readByte();

        // Any flag other than 1 is read as "no selectors".
        if (result == 1) {
            // create the tree
            int size = is.readInt();
            // A failure on one selector is logged and then thrown, because the stream position
            // after it is unknown and the rest of the stream cannot be read reliably.
            try {
                for (int i = 0; i < size; i++) {
                    Class cls = null;
                    ISelector selector = null;

                    cls = Class.forName(is.readUTF());
                    // The selector class needs a public no-argument constructor.
                    selector =  (ISelector)cls.newInstance();
                    selector.fromStream(is, version);

                    if (selectors != null)
                        selectors.add(selector);
                }
            } catch (IllegalAccessException e) {
                logStreamError(e);
                throw new IOException(e);
            } catch (InstantiationException e) {
                logStreamError(e);
                throw new IOException(e);
            } catch (ClassNotFoundException e) {
                logStreamError(e);
                throw new IOException(e);
            } catch (IOException e) {
                logStreamError(e);
                throw e;

            } catch (PelvibexException e) {
                logStreamError(e);
                throw e;
            }

        }

        // receiver id
        receiverId = is.readUTF();
        // uncommitted indexes
        int size = is.readInt();
        // create them and add it to the list
        for (int i = 0; i < size; i++) {
            // Entries are appended to whatever the list already holds; they do not replace it.
            QGMSIndex index = new QGMSIndex();
            index.fromStream(is);
            // add to uncommitted list
            uncommittedIndexes.pushBack(index);
        }

    }

    private void logStreamError(Throwable ex) {
        logError("error.GMSQueueReceiver.fromStream.toBeFilled0", ex);
    }

    private void logError(String code, Throwable ex) {
        logger.error(GMSQueueReceiver.class, code, ex);

    }

    /**
     * The resolver is stored for the object manager, and the QGMS logger is taken from it.
     */
    public void resolve(IDependencyResolver resolver) throws PelvibexException {
        if( ! (resolver instanceof IQGMSDependencyResolver) )
            throw new PelvibexException("GMSQueueReceiver.INVALID_RESOLVER");

        IQGMSDependencyResolver r = (IQGMSDependencyResolver)resolver;
        this.resolver = r;
        logger=r.getLoggerQGMS();
    }

    /**
     * Jump to particular gms index
     *
     * @param gmsIndex
     */
    public void jumpTo(int priority, long gmsIndex) throws PelvibexException {
        /** Method is not supported in GMSQueueReceiver */
        throw new PelvibexException(GMSQueueReceiver.class, "Method NOt Supported");
    }

    /**
     * adds a message selector to the receiver
     *
     * @param msgselector the message selector to be added.
     */
    public void addMessageSelector(ISelector msgselector) {
        // A selector already present by equals is ignored. After destroyService, when selectors is
        // null, this method does nothing.
        if (selectors != null && !selectors.contains(msgselector)) {
            selectors.add(msgselector);
            logger.info(GMSQueueReceiver.class, "info.GMSQueueReceiver.addMessageSelector.toBeFilled0", msgselector.toString());
        }
    }

    /**
     * removes a message selector from the receiver
     *
     * @param msgselector the message selector to be removed.
     */
    public void removeMessageSelector(ISelector msgselector) {
        if (selectors != null && selectors.contains(msgselector)) {
            selectors.remove(msgselector);
            logger.info(GMSQueueReceiver.class, "info.GMSQueueReceiver.removeMessageSelector.toBeFilled0", msgselector.toString());
        }
    }




    /**
     * First rolls back every message read but not touched, then keeps the touched messages up to
     * the given position and rolls back the rest.
     */
    boolean handleReceiverRecreation(long msgGmsIndex, int partId) throws PelvibexException {
        Enumeration enum1 = indexByGmsIndex.elements();

        while (enum1.hasMoreElements())
        {
            QGMSIndex ind = (QGMSIndex)enum1.nextElement();
            gmsQueue.rollback(ind);
        }
        indexByGmsIndex.clear();

        return rollbackAfter(msgGmsIndex, partId);
    }

    /**
     * Rolls back the uncommitted messages after the given index, keeping those before it uncommitted
     */
    private boolean rollbackAfter(long gmsIndex, int partId) throws PelvibexException {

        logger.trace(GMSQueueReceiver.class,"GMSQueueReceiver.rollbackAfter.toBeFilled1",new Long(gmsIndex),new Integer(partId));
        // With nothing uncommitted there is nothing to roll back, and the result is still true.
        if (uncommittedIndexes.getLength()==0)
            return true;
        IPelvibexList indexList = null;
        // If either value is -1, nothing is kept and every uncommitted entry is rolled back.
        if (gmsIndex == -1 || partId == -1)
        {
            indexList = null;
        }
        else
        {
            QGMSIndex qgmsIndex = new QGMSIndex(partId, gmsIndex);
            // The split moves the entries before the index into indexList. Only the later entries
            // stay in uncommittedIndexes to be rolled back.
            indexList = uncommittedIndexes.split(qgmsIndex);

            int size  = (indexList == null) ? 0 : indexList.getLength();
            logger.trace(GMSQueueReceiver.class,"GMSQueueReceiver.rollbackAfter.toBeFilled2",new Integer(size));
            logger.trace(GMSQueueReceiver.class,"GMSQueueReceiver.rollbackAfter.toBeFilled3",new Integer(uncommittedIndexes.getLength()));
        }

        // now rollback all the remaining messages
        if(uncommittedIndexes.getLength() != 0)
        {
            Enumeration enumeration =uncommittedIndexes.elements();
            while(enumeration.hasMoreElements())
            {
                QGMSIndex index = (QGMSIndex)enumeration.nextElement();

                gmsQueue.rollback(index);
                logger.trace(GMSQueueReceiver.class,"GMSQueueReceiver.rollbackAfter.toBeFilled4",new Long(index.getIndex()),new Integer(index.getPriority()));

            }
            // Cleared after the loop, so the list is not changed while it is being enumerated.
            uncommittedIndexes.clear();
        }

        // here the indexList contains the elements located before the GMSINDEX
        // now add them back to the uncommitted list
        if(indexList == null)
            return true;

        Enumeration enumeration =indexList.elements();
        while(enumeration.hasMoreElements())

        {
            // The kept entries are restored in their original order.
            uncommittedIndexes.pushBack(enumeration.nextElement());
         }
        // Always true; every failure surfaces as an exception instead.
        return true;
    }
}
