/*
 * Lightweight record of one subscription: its client ID, subscriber ID, topic name and message
 * selector. GMSSubscriberInfoTableManager builds these records from stored subscriber rows so it
 * can answer lookups from memory.
 */
package pelvibex.jms.gms.tgms.def;

class GMSSubscriberInfoTable{
      private String clientID = null;
      private String subscriberID = null;
      private String topicName;
      private String messageSelector;

      /**
       * Leaves topic name and selector null; loadSubscribers sets them afterwards.
       */
      GMSSubscriberInfoTable(String clientID,
                             String subscriberID ) {
          this.clientID = clientID;
          this.subscriberID = subscriberID;
      }

    GMSSubscriberInfoTable(String clientID, String subscriberID, String topicName) {
        this.clientID = clientID;
        this.subscriberID = subscriberID;
        this.topicName = topicName;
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

    void setMessageSelector(String messageSelector) {
        this.messageSelector=messageSelector;
    }

    void setTopicName(String topicName) {
        this.topicName = topicName;
    }

}
