package pelvibex.jms.gms.tgms.def;

import com.pelvibex.fw.error.FrameWorkException;
import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.gms.GMSObject;
import pelvibex.jms.gms.IGMSConstants;
import pelvibex.jms.gms.tgms.IGMSSubscriber;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;
import pelvibex.jms.services.msg.ICommonMessage;

class GMSSubscriber extends GMSObject
        implements IGMSSubscriber, TGmsErrorCodes {
    private GMSSubscriberInfo subscriberInfo;
    private IGMSTopic topic;
    private IObjectManager objectManager;
    private boolean autoPurge;
    private IPelvibexLogger logger = null;
    private boolean temporary;
    private long nextIndex;
    private GMSSubscriberManager subscriberManager;
    private boolean open = false;
    private ExpiredMessageList expiredMessages = null;

    /**
     * Reading resumes one past the stored purge index, so a purge index of 7 gives a first read at
     * 8.
     */
    GMSSubscriber(GMSSubscriberManager subscriberManager,
                  GMSSubscriberInfo subscriberInfo,
                  IGMSTopic topic,
                  boolean autoPurge) throws PelvibexException {
        this.subscriberManager = subscriberManager;
        this.subscriberInfo = subscriberInfo;
        this.temporary = subscriberInfo.isTemporarySubscriber();
        this.topic = topic;
        this.autoPurge = autoPurge;

        //get the next index
        this.nextIndex = this.subscriberInfo.getPurgeIndex() + 1;
        //create the list for holding expired Messages
        expiredMessages = new ExpiredMessageList();
        open = true;
    }

    /**
     * returns the next message index that the subscriber will read from the row
     *
     * @return the message index that the subscriber will read next
     */
    public long getNextIndex() throws PelvibexException {
        if (!open) {
            throw new PelvibexException(GMSManager.class,
                    "SUBSCRIBER_CLOSED",
                    "error.GMSSubscriber.getNextIndex.toBeFilled1",
                    subscriberInfo.getSubscriberID());
        }
        return nextIndex;
    }

    public String getSubscriberID() {
        return subscriberInfo.getSubscriberID();
    }

    /**
     * sets the next message index that the subscriber will read from the row
     *
     * @param nextIndex the message index that the subscriber will read next
     */
    public void setNextIndex(long nextIndex) throws PelvibexException {
        if (!open) {
            throw new PelvibexException(GMSManager.class,
                    "SUBSCRIBER_CLOSED",
                    "error.GMSSubscriber.setNextIndex.toBeFilled2",
                    subscriberInfo.getSubscriberID());
        }
        this.nextIndex = nextIndex;
    }

    public void setLogger(IPelvibexLoggerFactory factory) throws PelvibexException {
        logger = factory.getLogger("Pelvibex.FMQ.Services.Gms");
    }

    public void setObjectManager(IObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    /**
     * reads the next message in the row, starting at nextIndex
     *
     * @return the next message stored in the row, or null if there is none
     *         or it has expired
     * @throws PelvibexException if the subscriber is closed or on error while
     *                          reading from the row
     */
    public ICommonMessage readNextMessage()
            throws PelvibexException {
        if (!open) {
            throw new PelvibexException(GMSManager.class,
                    "SUBSCRIBER_CLOSED",
                    "error.GMSSubscriber.readNextMessage.toBeFilled0",
                    subscriberInfo.getSubscriberID());
        }
        return read(nextIndex, -1);//returns the next message
    }

    /**
     * reads the message at the given index in the row
     * throws if (index <= purgeIndex)
     * for other values of index it will try to read from the row
     *
     * @param index   the message index to read
     * @param content the portion of the message to be read
     * @return the message at specified index stored in the row, or null if
     *         there is none or it has expired
     */
    public ICommonMessage read(long index, int content)
            throws PelvibexException {
        if (!open) {
            throw new PelvibexException(GMSManager.class,
                    "SUBSCRIBER_CLOSED",
                    "error.GMSSubscriber.read.toBeFilled3",
                    subscriberInfo.getSubscriberID());
        }
        // Indexes at or below the purge index are already gone, so the caller gets an exception
        // here instead of a null.
        if (index <= subscriberInfo.getPurgeIndex()) {
            throw new PelvibexException(GMSManager.class,
                    "MESSAGE_DELETED",
                    "error.GMSSubscriber.read.toBeFilled4",
                    new Long(index), subscriberInfo.getSubscriberID(),
                    new Long(subscriberInfo.getPurgeIndex()));
        }

        //get the message from the row at the specified index
        ICommonMessage commonMessage = ((GMSTopic) topic).readMessage(index);

        // Captured before the update below, so the expiry check further down sees the value from
        // before this read.
        long lastDeliveredIndex = subscriberInfo.getLastDeliveredIndex();
        if (commonMessage == null) {
            return null;
        }
        // All pointer updates use the message's own index, not the index that was asked for.
        long messageIndex = commonMessage.getGMSIndex();
        // A message at or below the last delivered index counts as a redelivery, and the stored
        // state is left as it is. Otherwise the last delivered index moves up to this message and
        // is persisted.
        if (subscriberInfo.getLastDeliveredIndex() >= messageIndex) {
            //this message has been delivered to this subscriber
            commonMessage.setJMSRedelivered(true);
        } else {
            //touch on lastDeliveredIndex
            subscriberInfo.setLastDeliveredIndex(messageIndex);
            subscriberManager.updateSubscriberInfo(subscriberInfo,
                    12,
                    8);
        }
        // This runs before the expiry check, so an expired message is purged at once when auto
        // purge is on.
        if (autoPurge) {
            //purge the message, adjusting the pointers accordingly
            purgeOnIndex(messageIndex);
        }
        // This is set even when null is returned for an expired message, so the next read moves
        // past it.
        nextIndex = messageIndex + 1;

        //check for the expiration of the message
        if (commonMessage.hasExpired()) {
            //if the one of the messages has not been delivered then simply add
            //the message to the list of expiredMessages
            if (lastDeliveredIndex == subscriberInfo.getPurgeIndex() ||
                    messageIndex == subscriberInfo.getPurgeIndex() + 1) {
                //activate auto purging
                purgeOnIndex(messageIndex);
            } else {
                // Expired messages that cannot be purged yet are recorded here, and a later
                // purgeOnIndex corrects its index using this list.
                expiredMessages.messageExpired(index, messageIndex);
            }
            return null;
        }
        return commonMessage;
    }

    /**
     * tells the broker that the clients has safely received the messages upto
     * an index
     *
     * @param index message index to purge on
     * @throws PelvibexException
     */
    public boolean purgeOnIndex(long index) throws PelvibexException {
        if (!open) {
            throw new PelvibexException(GMSManager.class,
                    "SUBSCRIBER_CLOSED",
                    "error.GMSSubscriber.purgeOnIndex.toBeFilled5",
                    subscriberInfo.getSubscriberID());
        }
        // Purging past the last pushed index of the topic is rejected.
        if (index > topic.getLastPushIndex()) {
            throw new PelvibexException(GMSManager.class,
                    "GMSSubscriber.purgeOnIndex.toBeFilled0",
                    new Long(index), new Long(topic.getLastPushIndex()));
        }

        //correct the purgeIndex if some of the messages have expired

        index = expiredMessages.getCorrectPurgeIndex(index);

        // Purging never moves the purge index backwards, and an index that has already been
        // reached still returns true.
        if (index <= subscriberInfo.getPurgeIndex()) {
            //already purged up to this index
            return true;
        }

        //set the new purgeIndex
        subscriberInfo.setPurgeIndex(index);
        // This keeps the read pointer past the purge index. A purge to 10 while nextIndex is 6
        // moves it to 11.
        if (nextIndex <= index) {
            nextIndex = index + 1;
        }
        // The last delivered index is raised to at least the purge index, and the update arguments
        // differ depending on whether it moved.
        if (subscriberInfo.getLastDeliveredIndex() < index) {
            subscriberInfo.setLastDeliveredIndex(index);
            subscriberManager.updateSubscriberInfo(subscriberInfo,
                    4,
                    16);
        } else {
            subscriberManager.updateSubscriberInfo(subscriberInfo,
                    4,
                    8);
        }

        // Reached only when the purge index actually advanced.
        subscriberManager.purgeMinimumIndex();
        return true;
    }

    /**
     * tells the broker that the clients has safely received all the messages
     * in the row
     *
     * @return boolean true if the operation succeeded else false
     * @throws PelvibexException
     */
    public boolean purgeAll() throws PelvibexException {
        if (!open) {
            throw new PelvibexException(GMSManager.class,
                    "SUBSCRIBER_CLOSED",
                    "error.GMSSubscriber.purgeAll.toBeFilled6",
                    subscriberInfo.getSubscriberID());
        }
        // A negative last push index means nothing has been pushed, so there is nothing to purge
        // and false is returned.
        long index = topic.getLastPushIndex();
        if (index >= 0) {
            return purgeOnIndex(index);
        }
        return false;
    }

    /**
     * Marks messages up to index as delivered without purging them. The last delivered index is
     * never lowered.
     */
    public void touch(long index) throws PelvibexException {
        if (!open) {
            throw new PelvibexException(GMSManager.class,
                    "SUBSCRIBER_CLOSED",
                    "error.GMSSubscriber.touch.toBeFilled7",
                    subscriberInfo.getSubscriberID());
        }
        if (index > topic.getLastPushIndex()) {
            throw new PelvibexException(GMSManager.class,
                    "INVALIDROWINDEX",
                    "error.GMSSubscriber.touch.toBeFilled8",
                    new Long(index), new Long(topic.getLastPushIndex()));
        }
        if (subscriberInfo.getLastDeliveredIndex() < index) {
            subscriberInfo.setLastDeliveredIndex(index);
            subscriberManager.updateSubscriberInfo(subscriberInfo,
                    12,
                    8);
        }
    }

    /**
     * deactivates the subscriber so that it does not receive any further
     * messages from the row; a temporary subscription is removed
     *
     * @throws PelvibexException
     */
    public void close() throws PelvibexException {
        // Closing twice is a no-op.
        if (!open) {
            return;
        }
        try {
            subscriberManager.deActivateSubscriber(subscriberInfo);

            if (temporary) {
                String clientID = subscriberInfo.getClientID();
                String subscriberID = subscriberInfo.getSubscriberID();
                subscriberManager.removeSubscription(clientID, subscriberID);
            }
            //clear the expiredMessages list
            expiredMessages.clear();
            // This is reached only if deactivation and removal succeed. The finally block still
            // unregisters from the object manager when they throw, and the trace below is then
            // skipped.
            open = false;
        } finally {
            //remove it from the object manager
            objectManager.remove(this, IGMSConstants.TOPIC_SUBSCRIBER_OBJECT);

        }
        logger.trace(GMSSubscriber.class,
                "trace.GMSSubscriber.close.closed",
                subscriberInfo.getClientID(),
                subscriberInfo.getSubscriberID());

    }

    /**
     * purges all the messages from broker and starts delivering the messages
     * from the beginning of the row
     *
     * @throws PelvibexException
     */
    public void reset() throws PelvibexException {
        if (!open) {
            throw new PelvibexException(GMSManager.class,
                    "SUBSCRIBER_CLOSED",
                    "error.GMSSubscriber.reset.toBeFilled9",
                    subscriberInfo.getSubscriberID());
        }
        System.gc();
        // Reading restarts after the lowest purge index the manager finds. For a minimum of 3,
        // nextIndex becomes 4 and lastDeliveredIndex becomes 3.
        long minIndex = subscriberManager.findMinimumPurgeIndex();
        nextIndex = minIndex + 1;
        subscriberInfo.setPurgeIndex(minIndex);
        subscriberInfo.setLastDeliveredIndex(minIndex);
        subscriberManager.updateSubscriberInfo(subscriberInfo,
                4,
                16);
    }

    /**
     * print theinternal state of the subscriber for debugging purposes
     */
    public void printDebugInfo() {
        System.out.println("Subscriber -> [" + subscriberInfo.getClientID() +
                "," + subscriberInfo.getSubscriberID() + "]");
        System.out.println("Purge Index -> " + subscriberInfo.getPurgeIndex());
        System.out.println("Auto purge -> " + autoPurge);
        System.out.println("Next read index -> " + nextIndex);
        System.out.println("Is Temporary -> " + temporary);
        System.out.println("Topic info ->");
        ((GMSTopic) topic).printDebugInfo();

    }

    @Override
    public void createService() throws PelvibexException {
        try {
            // Registers under the same key, TOPIC_SUBSCRIBER_OBJECT, that close and destroyService
            // remove.
            objectManager.put(this, IGMSConstants.TOPIC_SUBSCRIBER_OBJECT);
        } catch (FrameWorkException e) {
            throw new PelvibexException(e);
        }
    }


    @Override
    public void destroyService() {
        objectManager.remove(this, IGMSConstants.TOPIC_SUBSCRIBER_OBJECT);
    }


}
