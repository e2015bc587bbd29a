/*
 * Keeps an in-memory map of non-temporary subscriptions, keyed by client ID + "JMSX_" + subscriber
 * ID and filled from the cache's subscriber tables. The lifecycle runs setCache, then create
 * (fails if no cache is set, then makes the map), then start (loads the rows), stop (empties the
 * map) and destroy (drops it). Lookups before create, or after destroy, hit a null map and throw
 * NullPointerException.
 */
package pelvibex.jms.gms.tgms.def;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.db.ICache;
import pelvibex.jms.db.ICacheTable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class GMSSubscriberInfoTableManager implements LifeCycleErrorCodes {
    private Hashtable tables;
    private ICache cache = null;

    public GMSSubscriberInfoTableManager() {
    }

    public String getSubscriptionTopicName(String clientID,
                                           String subscriberID)
                            throws PelvibexException {
          // Same key format as addSubscriber: client "c1" and subscriber "s1" give "c1JMSX_s1".
          // Returns null when there is no entry.
          String actualSubscriberID =clientID+"JMSX_"+subscriberID;
          GMSSubscriberInfoTable subscriptionInfoTable =
                                (GMSSubscriberInfoTable)tables.get(actualSubscriberID);
          if(subscriptionInfoTable == null)
                return null;
          return subscriptionInfoTable.getTopicName();
    }

    public String getMessageSelector(String clientID,
                                     String subscriberID)
            throws PelvibexException {
        String actualSubscriberID =clientID+"JMSX_"+subscriberID;
        GMSSubscriberInfoTable subscriptionInfoTable =
                (GMSSubscriberInfoTable)tables.get(actualSubscriberID);
        if(subscriptionInfoTable == null)
            return null;
        // This is the string that loadSubscribers read after the marker byte of the stored record.
        return subscriptionInfoTable.getMessageSelector();
    }

    public void create() throws PelvibexException {
        checkDependency();
        tables = new Hashtable();
    }
    public void start() throws PelvibexException {
        loadSubscribers();
    }

    public void stop() throws PelvibexException {
          tables.clear();
    }

    public void destroy() {
        tables=null;
    }

    protected void checkDependency() throws PelvibexException {
        if( cache == null )
            throw new PelvibexException(
                    GMSSubscriberInfoTableManager.class,
                    "NOT_SERVICED", "GMSSubscriberInfoTableManager.checkDependency.toBeFilled0");
    }

    Enumeration getClientIDs() throws PelvibexException {
        // A hashtable is used so each client ID appears once, however many subscriptions it has;
        // only its keys are returned.
        Hashtable clientIDTable = new Hashtable();

        Enumeration subscribers = tables.elements();
        while (subscribers.hasMoreElements()) {
            GMSSubscriberInfoTable subscriber = (GMSSubscriberInfoTable) subscribers.nextElement();
            clientIDTable.put(subscriber.getClientID(), subscriber.getClientID());
        }
        return clientIDTable.keys();
    }

    Vector getSubscriberIDs(String clientID)
            throws PelvibexException {
        // Scans every entry rather than looking up by key; returns an empty vector when the client
        // has no subscriptions.
        Vector v = new Vector();

        Enumeration subscribers = tables.elements();
        while (subscribers.hasMoreElements()) {
            GMSSubscriberInfoTable subscriber = (GMSSubscriberInfoTable) subscribers.nextElement();
            // The match here is case sensitive, like the hashtable keys.
            if (subscriber.getClientID().equals(clientID)) {
                v.addElement(subscriber.getSubscriberID());
            }
        }
        return v;

    }

    void setCache(ICache cache) {
        this.cache = cache;
    }

    //subscribers are kept in a hash table keyed by client ID and subscriber ID
    void addSubscriber(GMSSubscriberInfoTable subscriberInfoTable) {
       String actualSubscriberID =subscriberInfoTable.getClientID()+"JMSX_"+subscriberInfoTable.getSubscriberID();
       // A second subscription with the same client and subscriber pair replaces the first.
       tables.put(actualSubscriberID, subscriberInfoTable);
    }

    void removeSubscriberFromTable(String subscriberID) {
       // Needs the combined key built as in addSubscriber; a bare subscriber ID matches no entry.
       tables.remove(subscriberID);
    }

    /**
     * Scans every cache table whose name ends with ".subscribersInfo". Each non-deleted row is
     * parsed in the field order that GMSSubscriberInfo.toStream writes. The table name minus its
     * last dot suffix becomes the topic name.
     */
    private void loadSubscribers() throws PelvibexException {
        Enumeration enum2 = cache.tables();
        ICacheTable cacheTable = null;

        GMSSubscriberInfoTable subscriberInfoTable;

        while (enum2.hasMoreElements()) {
            cacheTable = (ICacheTable) enum2.nextElement();
            String actualTableName = cacheTable.getActualTableName();

            // For example, "orders.subscribersInfo" gives the topic "orders".
            String tableName = actualTableName.substring(0,
                    actualTableName.lastIndexOf('.'));
            if (actualTableName.endsWith(".subscribersInfo")) {
                cacheTable.open(true);
                // The i >= 0 test stops the loop at once when getFirstRowIndex returns a negative
                // value.
                for (long i = cacheTable.getFirstRowIndex(); i <= cacheTable.getLastRowIndex() && i >= 0; i++) {
                    if(cacheTable.isRowDeleted(i))
                        continue;
                    byte[] data =
                            cacheTable.read(i, 0, cacheTable.getDataLength(i));

                    try {
                        GMSInputStream stream = new GMSInputStream(data);
                        // Skips the version, purge index and last delivered index, which this
                        // table does not keep.
                        stream.readInt();
                        stream.readLong();
                        stream.readLong();
                        boolean isTemporary = stream.readBoolean();
                        if(isTemporary)//dont put temporary subscription table in the hashtable.
                            continue;
                        subscriberInfoTable = new GMSSubscriberInfoTable(stream.readUTF(),stream.readUTF());
                        byte position = stream.readByte();
                        if(position!=0){
                            String messageSelector=stream.readUTF();
                            subscriberInfoTable.setMessageSelector(messageSelector);
                        }
                    } catch (IOException e) {
                        // A row that fails to parse is skipped instead of aborting the whole load.
                        continue;
                    }
                    // The topic name always comes from the cache table's name, not from the row.
                    subscriberInfoTable.setTopicName(tableName);
                    addSubscriber(subscriberInfoTable);
                }
                cacheTable.close();
            }

        }
    }
}
