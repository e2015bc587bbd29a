/*
 * Holds one subscriber's identity, transaction id and three index marks (purge, last delivered,
 * last delivered in transaction), which GMSSubscriber changes and the manager persists. Every mark
 * defaults to -1, so a subscriber configured from defaults reads from index 0. GMSSubscriber's
 * read rejects any index at or below the purge mark, and redelivery is judged against last
 * delivered.
 */
package pelvibex.jms.gms.tgms.rdbms;

class GMSSubscriberInfo {

    private String clientID = null;
    private String subscriberID = null;
    private long purgeIndex = -1;
    private long lastDeliveredIndex = -1;
    private boolean localSubscriber = false;
    private boolean temporarySubscriber;
    private int subscriberIndex;
    /**
     * Zero is what GMSSubscriber treats as no open transaction, which lets purges advance the
     * purge mark.
     */
    private int transactionId;
    private long lastDeliveredIndexInTransaction = -1;
    /**
     * Transient, so Java serialization skips it; only this constructor's argument or the setter
     * fill it.
     */
    private transient String uniqueSubId = null;

    GMSSubscriberInfo() {
    }

    /**
     * All three marks start at lastDeliveredIndex, so a new subscriber begins as if everything up
     * to it were delivered and purged.
     */
    GMSSubscriberInfo(int subscriberIndex, String clientId, String subscriberId, String uniqueSubId, String messageSelector, boolean temporarySubscriber, boolean localSubscriber, long lastDeliveredIndex, int transactionId) {
        this.subscriberIndex = subscriberIndex;
        this.clientID = clientId;
        this.uniqueSubId = uniqueSubId;
        this.subscriberID = subscriberId;
        this.temporarySubscriber = temporarySubscriber;
        this.localSubscriber = localSubscriber;
        this.transactionId = transactionId;
        this.lastDeliveredIndex = lastDeliveredIndex;
        this.purgeIndex = lastDeliveredIndex;
        this.lastDeliveredIndexInTransaction = lastDeliveredIndex;
    }

    /**
     * Splits key at "JMSX_": non-temporary "abcJMSX_s1" gives client "abc" and subscriber "s1",
     * and a key without "JMSX_" makes substring throw. Temporary keys get the fixed client
     * "JMSX_PM_CID" (11 characters), and the subscriber id starts at offset 16 (11 + 5).
     * uniqueSubId stays null.
     */
    GMSSubscriberInfo(int subscriberIndex, String key, String messageSelector, long purgeIndex, long lastDeliveredIndex, boolean localSubscriber, boolean temporarySubscriber, int transactionId, long lastDeliveredIndexInTransaction) {

        if (temporarySubscriber) {
            clientID = "JMSX_" + "PM_CID";
            int index = clientID.length() + "JMSX_".length();
            if (index > 0)
                subscriberID = key.substring(index);
        } else {
            clientID = key.substring(0, key.indexOf("JMSX_"));
            subscriberID = key.substring(key.indexOf("JMSX_") + "JMSX_".length(), key.length());
        }
        this.temporarySubscriber = temporarySubscriber;
        this.localSubscriber = localSubscriber;
        this.transactionId = transactionId;
        this.lastDeliveredIndex = lastDeliveredIndex;
        this.purgeIndex = purgeIndex;
        this.subscriberIndex = subscriberIndex;
        this.lastDeliveredIndexInTransaction = lastDeliveredIndexInTransaction;
    }

    String getClientID() {
        return clientID;
    }

    String getSubscriberID() {
        return subscriberID;
    }

    String getUniqueSubId() {
        return this.uniqueSubId;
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
        return temporarySubscriber;
    }

    int getSubscriberIndex() {
        return subscriberIndex;
    }

    int getTransactionId() {
        return transactionId;
    }

    long getLastDeliveredIndexInTransaction() {
        return lastDeliveredIndexInTransaction;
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

    void setSubscriberIndex(int subscriberIndex) {
        this.subscriberIndex = subscriberIndex;
    }

    void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    void setLastDeliveredIndexInTransaction(long lastDeliveredIndexInTransaction) {
        this.lastDeliveredIndexInTransaction = lastDeliveredIndexInTransaction;
    }

    /**
     * Clears identity and the purge mark only; both delivery marks and the transaction id keep
     * their values.
     */
    void delete() {
        clientID = null;
        subscriberID = null;
        purgeIndex = -1;
    }
}
