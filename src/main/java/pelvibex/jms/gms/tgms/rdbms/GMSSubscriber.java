/*
 * Gives a topic subscriber a read cursor over a GMS topic's numbered messages, and keeps its
 * delivery and purge marks in a GMSSubscriberInfo that the subscriber manager persists after each
 * change. Before createService can pass its dependency check, callers inject the logger factory,
 * manager, topic and object manager through the setters and call configure. createService then
 * registers the subscriber with the object manager. read and readNextMessage fetch from the topic,
 * flag redeliveries and move nextIndex. purgeOnIndex, purgeAll, touch and reset move the marks,
 * and close or destroyService deactivate the subscriber and unregister it under the same key.
 */
package pelvibex.jms.gms.tgms.rdbms;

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

class GMSSubscriber extends GMSObject implements IGMSSubscriber {
    private IPelvibexLoggerFactory loggerFactory = null;
    private IPelvibexLogger logger = null;
    private IObjectManager objectManager;
    private GMSSubscriberManager subscriberManager;
    private IGMSTopic topic;

    private GMSSubscriberInfo subscriberInfo;
    private boolean autoPurge;
    /**
     * Index that readNextMessage asks for next; configure sets it, and read, purgeOnIndex and
     * reset move it.
     */
    private long nextIndex;
    private boolean temporary;

    /**
     * Chooses in configure which persisted mark reading resumes after.
     */
    private boolean transactional;

    /**
     * Only stores the two flags; every dependency stays null until the setters and configure run.
     */
    GMSSubscriber(boolean autoPurge, boolean transactional) throws PelvibexException {
        this.transactional = transactional;
        this.autoPurge = autoPurge;
    }

    public long getNextIndex() throws PelvibexException {
        checkCreated();
        return nextIndex;
    }

    public String getSubscriberID() {
        return (subscriberInfo.getSubscriberID());
    }

    public void setLogger(IPelvibexLoggerFactory loggerFactory) throws PelvibexException {
        this.loggerFactory = loggerFactory;
        // _checkServiced tests loggerFactory, so setLogger must run before createService.
        logger = this.loggerFactory.getLogger("Pelvibex.FMQ.Services.Gms");
    }

    public void setObjectManager(IObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    public void setSubscriberManager(GMSSubscriberManager subscriberManager) {
        this.subscriberManager = subscriberManager;
    }

    public void setTopic(IGMSTopic topic) {
        this.topic = topic;
    }

    public void setNextIndex(long nextIndex) throws PelvibexException {
        checkCreated();
        this.nextIndex = nextIndex;
    }

    public void configure(GMSSubscriberInfo subscriberInfo) {
        this.subscriberInfo = subscriberInfo;
        temporary = subscriberInfo.isTemporarySubscriber();
        // Example: purge index 9 and in-transaction mark 12 give nextIndex 13 when transactional
        // and 10 otherwise.
        if (transactional)
            nextIndex = subscriberInfo.getLastDeliveredIndexInTransaction() + 1;
        else
            nextIndex = subscriberInfo.getPurgeIndex() + 1;
    }

    @Override
    public void createService() throws PelvibexException {
        _checkServiced();
        try {
            // Registered as a TOPIC_SUBSCRIBER_OBJECT. close and destroyService remove with the same
            // key, so they must stay in step.
            objectManager.put(this, IGMSConstants.TOPIC_SUBSCRIBER_OBJECT);
        } catch (FrameWorkException e) {
            throw new PelvibexException(e);
        }
    }

    public ICommonMessage readNextMessage() throws PelvibexException {
        return read(nextIndex, -1);
    }

    public ICommonMessage read(long index, int type) throws PelvibexException {
        checkCreated();
        // Purged indexes cannot be read: with purge index 9, read(9) throws TGMS_MESSAGE_DELETED
        // and read(10) goes on to the topic.
        if (index <= subscriberInfo.getPurgeIndex()) {
            throw new PelvibexException(GMSSubscriber.class, "TGMS_MESSAGE_DELETED", "GMSSubscriber.read.toBeFilled4",
                    new Long(index), subscriberInfo.getSubscriberID(), new Long(subscriberInfo.getPurgeIndex()));
        }

        // The cast requires the injected topic to be a GMSTopic; any other IGMSTopic throws
        // ClassCastException.
        ICommonMessage message = ((GMSTopic) topic).readMessage(index, type);

        // Returns with nextIndex and all marks untouched, so a later call retries the same index.
        if (message == null) {
            return null;
        }
        long gmsIndex = message.getGMSIndex();

        // With last delivered 12, message 12 is flagged redelivered and nothing is saved; message
        // 13 raises the mark to 13 and persists it.
        if (subscriberInfo.getLastDeliveredIndex() >= gmsIndex) {
            message.setJMSRedelivered(true);
        } else {
            subscriberInfo.setLastDeliveredIndex(gmsIndex);
            subscriberManager.updateSubscriberInfo(subscriberInfo);
        }

        if (autoPurge) {
            purgeOnIndex(gmsIndex);
        }

        // Uses the message's own index, and runs before the expiry check so an expired message is
        // skipped instead of read again.
        nextIndex = gmsIndex + 1;

        // Callers get null both for an expired message and for no message.
        if (message.hasExpired()) {
            return null;
        }

        return message;
    }

    public boolean purgeOnIndex(long index) throws PelvibexException {
        checkCreated();
        // Indexes beyond the topic's last push are rejected.
        if (index > topic.getLastPushIndex()) {
            throw new PelvibexException(GMSSubscriber.class, "STRING");
        }

        // Already purged, so it returns true without persisting anything.
        if (index <= subscriberInfo.getPurgeIndex()) {
            return true;
        }

        // Keeps reading past the purged range: nextIndex 5 with index 8 becomes 9, while nextIndex
        // 12 stays 12.
        if (nextIndex <= index) {
            nextIndex = index + 1;
        }

        // Both delivery marks only move forward, never back.
        if (subscriberInfo.getLastDeliveredIndex() < index)
            subscriberInfo.setLastDeliveredIndex(index);

        if (subscriberInfo.getLastDeliveredIndexInTransaction() < index)
            subscriberInfo.setLastDeliveredIndexInTransaction(index);

        // only non-transactional subscribers purge immediately
        if (subscriberInfo.getTransactionId() == 0) {
            subscriberInfo.setPurgeIndex(index);
        }

        // Delivery marks are saved even while a transaction holds the purge mark back.
        subscriberManager.updateSubscriberInfo(subscriberInfo);
        if (subscriberInfo.getTransactionId() == 0) {
            // The manager-wide purge runs only when this call moved the purge mark.
            subscriberManager.purgeMinimumIndex();
        }
        return true;
    }

    public boolean purgeAll() throws PelvibexException {
        checkCreated();
        long lastPushIndex = topic.getLastPushIndex();
        // A negative last push index skips the purge and returns false.
        if (lastPushIndex >= 0) {
            return purgeOnIndex(lastPushIndex);
        } else {
            return false;
        }
    }

    /**
     * Marks messages up to index as delivered without reading them, and saves only when the mark
     * rises.
     */
    public void touch(long index) throws PelvibexException {
        checkCreated();
        if (index > topic.getLastPushIndex()) {
            throw new PelvibexException(GMSSubscriber.class, "TGMS_INVALID_ROW_INDEX", "GMSSubscriber.touch.toBeFilled8",
                    new Long(index), new Long(topic.getLastPushIndex()));
        }
        if (subscriberInfo.getLastDeliveredIndex() < index) {
            subscriberInfo.setLastDeliveredIndex(index);
            subscriberManager.updateSubscriberInfo(subscriberInfo);
        }
    }

    public void close() throws PelvibexException {
        // A subscriber that is not created returns without touching the manager.
        if (!isCreated()) {
            return;
        }

        try {
            subscriberManager.deActivateSubscriber(subscriberInfo);
            // Temporary subscriptions are removed on close; others are only deactivated.
            if (temporary)
                subscriberManager.removeSubscription(subscriberInfo.getClientID(), subscriberInfo.getSubscriberID());
            logger.trace(GMSSubscriber.class, "trace.GMSSubscriber.close.toBeFilled0", subscriberInfo.getClientID(), subscriberInfo.getSubscriberID());
        } finally {
            // Unregisters even when deactivation or removal throws, but destroy below then does
            // not run because the exception propagates.
            objectManager.remove(this, IGMSConstants.TOPIC_SUBSCRIBER_OBJECT);
        }

        destroy();
    }

    @Override
    public void destroyService() {
        // Same as close except that temporary subscriptions are kept and destroy is not called.
        if (!isCreated()) {
            return;
        }
        try {
            subscriberManager.deActivateSubscriber(subscriberInfo);

            logger.trace(GMSSubscriber.class, "trace.GMSSubscriber.closeOnShutdown.toBeFilled1", subscriberInfo.getClientID(), subscriberInfo.getSubscriberID());
        } finally {
            objectManager.remove(this, IGMSConstants.TOPIC_SUBSCRIBER_OBJECT);
        }
    }

    /**
     * Rewinds to the manager's minimum purge index. Reading resumes just after it, the purge mark
     * moves to it, and the in-transaction mark restarts at 0.
     */
    public void reset() throws PelvibexException {
        checkCreated();
        System.gc();
        long purgeIndex = subscriberManager.findMinimumPurgeIndex();
        nextIndex = purgeIndex + 1;
        subscriberInfo.setPurgeIndex(purgeIndex);
        subscriberInfo.setLastDeliveredIndexInTransaction(0);
        // Lowering last delivered to the purge index means messages read again after it are not
        // flagged redelivered: purge index 20 gives nextIndex 21 and last delivered 20.
        subscriberInfo.setLastDeliveredIndex(purgeIndex);
        subscriberManager.updateSubscriberInfo(subscriberInfo);
    }


    public void printDebugInfo() {

    }

    @Override
    protected void _checkServiced() throws PelvibexException {
        // Throws DEPENDENCY_NOT_SATISFIED for the first missing dependency, checked in the order
        // logger factory, manager, topic, info.
        if (loggerFactory == null) {
            throw new PelvibexException(GMSSubscriber.class, "DEPENDENCY_NOT_SATISFIED",
                    "GMSSubscriber.checkDependency.toBeFilled0");
        }
        if (subscriberManager == null) {
            throw new PelvibexException(GMSSubscriber.class, "DEPENDENCY_NOT_SATISFIED",
                    "GMSSubscriber.checkDependency.toBeFilled1");
        }
        if (topic == null) {
            throw new PelvibexException(GMSSubscriber.class, "DEPENDENCY_NOT_SATISFIED",
                    "GMSSubscriber.checkDependency.toBeFilled2");
        }
        if (subscriberInfo == null) {
            throw new PelvibexException(GMSSubscriber.class, "DEPENDENCY_NOT_SATISFIED",
                    "GMSSubscriber.checkDependency.toBeFilled3");
        }
    }
}
