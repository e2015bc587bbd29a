/*
 * Holds a subscriber's row data: client id, subscriber id, topic name, message selector,
 * transaction id and subscriber index. Each constructor splits the two ids out of one combined key
 * at the "JMSX_" separator.
 */
package pelvibex.jms.gms.tgms.rdbms;

class GMSSubscriberInfoTable {

    private String clientID = null;
    private String subscriberID = null;
    private String messageSelector;
    private int transactionId = 0;
    private int subscriberIndex = 0;
    private String topicName;

    GMSSubscriberInfoTable(String clientId) {
        // The search starts at offset 1: "c1JMSX_s1" gives client "c1" and subscriber "s1". A key
        // without "JMSX_" after offset 0 makes indexOf return -1 and substring throw
        // StringIndexOutOfBoundsException.
        clientID = clientId.substring(0, clientId.indexOf("JMSX_", 1));
        subscriberID = clientId.substring(clientId.indexOf("JMSX_", 1) + "JMSX_".length(), clientId.length());
    }

    GMSSubscriberInfoTable(String clientId, String messageSelector) {
        clientID = clientId.substring(0, clientId.indexOf("JMSX_", 1));
        subscriberID = clientId.substring(clientId.indexOf("JMSX_", 1) + "JMSX_".length(), clientId.length());
        topicName = messageSelector;
    }

    /**
     * Only this constructor sets transactionId and subscriberIndex; the others leave both at 0.
     */
    GMSSubscriberInfoTable(String clientId, String messageSelector, int trasactionId, int subscriberIndex) {
        clientID = clientId.substring(0, clientId.indexOf("JMSX_", 1));
        subscriberID = clientId.substring(clientId.indexOf("JMSX_", 1) + "JMSX_".length(), clientId.length());
        topicName = messageSelector;
        transactionId = trasactionId;
        this.subscriberIndex = subscriberIndex;
    }

    String getClientID() {
        return clientID;
    }

    String getSubscriberID() {
        return subscriberID;
    }

    String getMessageSelector() {
        return messageSelector;
    }

    String getTopicName() {
        return topicName;
    }

    int getTransactionId() {
        return transactionId;
    }

    int getSubscriberIndex() {
        return subscriberIndex;
    }

    void setMessageSelector(String messageSelector) {
        this.messageSelector = messageSelector;
    }

    void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }
}
