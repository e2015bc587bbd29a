/*
 * Holds the stored state of one topic subscription: its client and subscriber IDs, topic name,
 * temporary flag, and two row positions, the purge index and the last delivered index, both -1 by
 * default. toStream and fromStream write and read the fields in one fixed order, so the two must
 * change together. uniqueSubId, subscriberIndex and localSubscriber are not in the stream, so
 * fromStream leaves them as they were.
 */
package pelvibex.jms.gms.tgms.def;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;

import java.io.IOException;

class GMSSubscriberInfo implements TGmsErrorCodes {
    private String clientID = null;
    private String subscriberID = null;
    /**
     * GMSSubscriber.read rejects any index at or below this value as already deleted; -1 means
     * nothing has been purged.
     */
    private long purgeIndex = -1;
    private long subscriberIndex;
    private long lastDeliveredIndex = -1;
    private boolean localSubscriber = false;
    private boolean temporary;
    private String topicName;
    /**
     * Written first by toStream; fromStream overwrites it with the value read, so a loaded object
     * reports the version it was stored with.
     */
    private int streamVersion = IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT;
    /**
     * Not written by toStream, so an object made by the no-argument constructor and filled by
     * fromStream has it null until setUniqueSubId is called.
     */
    private transient String uniqueSubId = null;

    GMSSubscriberInfo() {
    }



    /**
     * Starts both positions at the same index, so GMSSubscriber's first read position, purge index
     * + 1, is index + 1; for example, index 41 reads from 42.
     */
    GMSSubscriberInfo(String clientID,
                      String subscriberID,
                      String uniqueSubId,
                      String topicName,
                      boolean localSubscriber,
                      boolean temporary,
                      long index) {
        this.clientID = clientID;
        this.subscriberID = subscriberID;
        this.uniqueSubId = uniqueSubId;
        this.topicName = topicName;
        this.temporary = temporary;
        this.localSubscriber = localSubscriber;
        this.lastDeliveredIndex = index;
        this.purgeIndex = index;
    }

    /**
     * Sets the two positions separately, so the last delivered index can be ahead of the purge
     * index; with purge 10 and delivered 15, GMSSubscriber.read flags messages 11 to 15 as
     * redelivered.
     */
    GMSSubscriberInfo(String clientID,
                      String subscriberID,
                      String uniqueSubId,
                      String topicName,
                      boolean localSubscriber,
                      boolean temporary,
                      long purgeIndex,
                      long lastDeliveredIndex
                      ) {
        this.clientID = clientID;
        this.subscriberID = subscriberID;
        this.uniqueSubId = uniqueSubId;
        this.topicName = topicName;
        this.temporary = temporary;
        this.localSubscriber = localSubscriber;
        this.lastDeliveredIndex = lastDeliveredIndex;
        this.purgeIndex = purgeIndex;
    }

    String getClientID() {
        return clientID;
    }

    String getSubscriberID() {
        return subscriberID;
    }

    String getUniqueSubId() {
        return uniqueSubId;
    }

    long getPurgeIndex() {
        return purgeIndex;
    }

    long getLastDeliveredIndex() {
        return lastDeliveredIndex;
    }

    boolean isLocalSubscriber() {
        return localSubscriber;
    }

    boolean isTemporarySubscriber() {
        return temporary;
    }

    long getSubscriberIndex() {
        return subscriberIndex;
    }

    void setUniqueSubId(String uniqueSubId) {
        this.uniqueSubId = uniqueSubId;
    }

    void setPurgeIndex(long purgeIndex) {
        this.purgeIndex = purgeIndex;
    }

    void setLastDeliveredIndex(long lastDeliveredIndex) {
        this.lastDeliveredIndex = lastDeliveredIndex;
    }

    void setSubscriberIndex(long subscriberIndex) {
        this.subscriberIndex = subscriberIndex;
    }

    /**
     * Only the IDs and the purge index are reset; lastDeliveredIndex, topicName and the temporary
     * flag keep their values.
     */
    void delete() {
        this.clientID = null;
        this.subscriberID = null;
        this.purgeIndex = -1;
    }

    void toStream(GMSOutputStream stream) throws PelvibexException {
        try {
            // Layout: int version, long purge index, long last delivered index, boolean temporary,
            // UTF client ID, UTF subscriber ID, then byte 1 and the topic name, or byte 0 when
            // topicName is null.
            stream.writeInt(streamVersion);
            stream.writeLong(purgeIndex);
            stream.writeLong(lastDeliveredIndex);
            stream.writeBoolean(temporary);
            stream.writeUTF(clientID);
            stream.writeUTF(subscriberID);
            if (topicName != null) {
                stream.writeByte(1);
                stream.writeUTF(topicName);
            } else {
                stream.writeByte(0);
            }
        } catch (IOException e) {
            throw new PelvibexException(GMSSubscriberInfo.class,
                    "SUBSCRIBER_INFO_DUMP_FAILURE",
                    "error.GMSSubscriberInfo.toStream.toBeFilled0",
                    clientID, subscriberID);
        }
    }

    void fromStream(GMSInputStream stream) throws PelvibexException {
        try {
            streamVersion = stream.readInt();
            purgeIndex = stream.readLong();
            lastDeliveredIndex = stream.readLong();
            temporary = stream.readBoolean();
            clientID = stream.readUTF();
            subscriberID = stream.readUTF();
            // Any nonzero marker means a string follows; on 0, topicName keeps its previous value.
            if (stream.readByte() != 0) {
                topicName = stream.readUTF();
            }
        } catch (IOException e) {
            throw new PelvibexException(GMSSubscriberInfo.class,
                    "SUBSCRIBER_INFO_READ_FAILURE");
        }
    }

}
