/*
 * Tracks a topic's durable subscriptions. Each one is a GMSSubscriberInfo keyed by clientId plus
 * "JMSX_" plus subscriberId and stored as a serialized row in a per-topic cache table. While a
 * client is connected, it is also paired with a live GMSSubscriber indexed by its unique id.
 * setCache, and setLogger when a saved table exists, must run before setGMSTopic, which opens or
 * creates the table and reloads saved rows; create then checks the logger factory and topic.
 * Subscriptions turn active through createSubscriber, passive through deActivateSubscriber, and
 * are dropped by removeSubscription or removeAllPassiveSubscribers. The lowest purge index across
 * all infos decides how far topic messages are purged, in batches set by a threshold except on
 * close.
 */
package pelvibex.jms.gms.tgms.def;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.db.ICache;
import pelvibex.jms.db.ICacheTable;
import pelvibex.jms.gms.tgms.IGMSSubscriber;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class GMSSubscriberManager implements LifeCycleErrorCodes, TGmsErrorCodes {
  private IPelvibexLogger logger          = null;
  private IPelvibexLoggerFactory loggerFactory    = null;

  /**
   * Index up to which the topic was last purged; -1 means no purge has run yet, which lets the
   * first purge bypass the threshold.
   */
  private long lastPurgeIndex;
  /**
   * Minimum advance of the lowest purge index before a non-closing purge runs; with lastPurgeIndex
   * 2000, a minimum of 3000 is skipped and 3001 purges.
   */
  private long purgeThreshold = 1000;
  private IObjectManager objectManager = null;

  // runtime variables that need not be persisted
  private GMSTopic gmsTopic;

  /**
   * Live GMSSubscriber objects keyed by the clientId+"JMSX_"+subscriberId key; a key present here
   * marks the subscription as active.
   */
  private Hashtable activeSubscribers;
  /**
   * Every known durable subscription, active or passive, under the same composite key; entries
   * stay here after deactivation, so the difference from activeSubscribers counts the passive
   * ones.
   */
  private Hashtable subscriberInfos;

  // used for writing out subscribers into the cache
  private GMSOutputStream outputStream;

  //  ...for subscriber specific info
  private ICache        cache;
  /**
   * Table holding one serialized GMSSubscriberInfo per row; the row index is kept in the info as
   * its subscriber index so later replace and deleteRange calls hit the same row.
   */
  private ICacheTable   subscriberTable;
  /**
   * Tracks whether subscriberTable is open, so each method opens it only on demand and close paths
   * can reset it.
   */
  private boolean       subscriberTableOpen;
  /**
   * Live subscribers keyed by their unique subscription id, used to make createSubscriber return
   * the same object for a repeated id.
   */
  private Hashtable subscribersByUniqueId;
  /**
   * When true, a new createSubscriber call for a key that is already active closes the existing
   * subscriber instead of failing.
   */
  private boolean forcefullyKillDurableSubscribers = true;

  GMSSubscriberManager(){
    lastPurgeIndex = -1;
    subscribersByUniqueId=new Hashtable();
  }

  /**
   * Keys are unique ids of currently live subscribers only, not of passive durable subscriptions.
   */
  public Enumeration getSubscriberList(){
    return subscribersByUniqueId.keys();
  }
  public IGMSSubscriber getSubscriber(String uniqueSubId){
    return (IGMSSubscriber)subscribersByUniqueId.get(uniqueSubId);
  }
  /**
   * Both maps are replaced here, so any infos loaded before this call are lost; the cache must
   * already be set because it is used below.
   */
  public void setGMSTopic(GMSTopic gmsTopic)
  throws PelvibexException{
    this.gmsTopic = gmsTopic;
    subscriberInfos   = new Hashtable();
    activeSubscribers = new Hashtable();

    // retrieve/create the subscriber table
    String cacheTableName = gmsTopic.getName() + ".subscribersInfo";

    // An existing table is opened only long enough to read its rows and is closed again, leaving
    // later methods to reopen it when needed.
    if(cache.isTableExisting(cacheTableName)){
      subscriberTable = cache.openTable(cacheTableName, true);
      subscriberTableOpen = true;
      loadSubscribersInfo();
      subscriberTable.close();
      subscriberTableOpen = false;
    }else{
      // A fresh table is created empty, and the flag stays false so the first write path calls
      // open before inserting.
      subscriberTable = cache.createTable(cacheTableName, 256, 256, true, false, true);
      subscriberTableOpen = false;
    }
    //  the output stream to be used when persisting objects
    outputStream = new GMSOutputStream();
  }
  public void setLogger(IPelvibexLoggerFactory log)
  throws PelvibexException{
    loggerFactory=log;
    logger = loggerFactory.getLogger("Pelvibex.FMQ.Services.Gms");
  }

  public void setObjectManager(IObjectManager objectManager){
    this.objectManager = objectManager;
  }

  public void setCache(ICache cache){
    this.cache = cache;
  }

  public void setForcefullyKillDurableSubscriber(boolean forcefullyKillDurableSubscribers){
    this.forcefullyKillDurableSubscribers = forcefullyKillDurableSubscribers;
  }
  public void create()
  throws PelvibexException{
    checkDependency();
  }

  public void destroy(){
  }
  /**
   * Only the logger factory and topic are checked, so a missing cache or object manager surfaces
   * later as a failure in use.
   */
  protected void checkDependency()
  throws PelvibexException{
    if(loggerFactory == null)
     throw new PelvibexException(GMSSubscriberManager.class,
                                "NOT_SERVICED",
                                "GMSSubscriberManager.checkDependency.toBeFilled0");
    if(gmsTopic == null)
      throw new PelvibexException(GMSSubscriberManager.class,
                                 "NOT_SERVICED",
                                 "GMSSubscriberManager.checkDependency.toBeFilled1");
  }

  int getDurableSubscribersCount() {
    return subscriberInfos.size();
  }

  /**
   * Looks up by the composite key, for example "c1" and "s1" give "c1JMSX_s1", and fails with
   * Durable_Subscriber_does_not_exist rather than returning null.
   */
  GMSSubscriberInfo getSubscriberInfo(String clientId, String subscriberId)
  throws PelvibexException{
    String key = clientId + "JMSX_" + subscriberId;
    GMSSubscriberInfo subInfo = (GMSSubscriberInfo)subscriberInfos.get(key);
    if(subInfo == null)
      throw new PelvibexException(GMSSubscriberManager.class,
                                 "Durable_Subscriber_does_not_exist",
                                 clientId,
                                 subscriberId);
    return subInfo;
  }

  // returns {clientId, subscriberId} pairs of all durable subscribers
  Enumeration getSubscribers() {
    // Builds a snapshot list, so changes to the subscription map after this call do not affect the
    // returned enumeration.
    Vector subscriberInfoList = new Vector();
    Enumeration subscriberInfoEnum = subscriberInfos.elements();
    while (subscriberInfoEnum.hasMoreElements()){
      GMSSubscriberInfo subInfo = (GMSSubscriberInfo)subscriberInfoEnum.nextElement();
      String[] subscriberDetails = new String[2];
      subscriberDetails[0]
                                       = subInfo.getClientID();
      subscriberDetails[1]
                                       = subInfo.getSubscriberID();
      subscriberInfoList.addElement(subscriberDetails);
    }
    return subscriberInfoList.elements();
  }

  synchronized long getNumberOfDeliverableMessages(String clientId, String subscriberId)
  throws PelvibexException{
    String subscriberKey = clientId
                            + "JMSX_"
                            + subscriberId;
    GMSSubscriberInfo subInfo = (GMSSubscriberInfo)subscriberInfos.get(subscriberKey);
    if(subInfo == null)
      throw new PelvibexException(GMSSubscriberManager.class,
                                 "SUBSCRIPTION_DOES_NOT_EXIST",
                                 "error.GMSSubscriberManager.getNumberOfDeliverableMessages.toBeFilled4",
                                 clientId,
                                 subscriberId);
    long deliverableMessages = 0;
    // An active subscriber counts from its own next index; with last push 50 and next index 41, 50
    // - 41 + 1 gives 10 pending messages.
    if(activeSubscribers.get(subscriberKey) != null){
      GMSSubscriber subscriber = (GMSSubscriber)activeSubscribers.get(subscriberKey);
      deliverableMessages = gmsTopic.getLastPushIndex()
                            - subscriber.getNextIndex()
                            + 1;
    } else{
      // A passive subscription counts from its stored purge index; with last push 50 and purge
      // index 40 it reports 10.
      deliverableMessages = gmsTopic.getLastPushIndex()
                            - subInfo.getPurgeIndex();
    }
    return deliverableMessages;
  }

  boolean isSubscriberActive(String clientId, String subscriberId){
    String subscriberKey = clientId
                        + "JMSX_"
                        + subscriberId;
    return activeSubscribers.containsKey(subscriberKey);
  }

  /**
   * Returns the current lowest purge index across all subscriptions, which may be ahead of
   * lastPurgeIndex when the threshold has held a purge back.
   */
  long getActualPurgeIndex(){
    return findMinimumPurgeIndex();
  }
  synchronized IGMSSubscriber createSubscriber(String clientId,
                                  String subscriberId,
                                  String uniqueSubId,
                                  String selector,
                                  boolean noLocal, boolean activate,
                                  boolean temporarySubscriber)
  throws PelvibexException{

    String subscriberKey = clientId
                              + "JMSX_"
                              + subscriberId;
    // A repeated unique id returns the existing live subscriber unchanged, ignoring the other
    // arguments.
    if(subscribersByUniqueId.containsKey(uniqueSubId)){
      return (IGMSSubscriber)subscribersByUniqueId.get(uniqueSubId);
    }
    // Same client and subscription name already live: fail unless forced takeover is configured,
    // in which case the old subscriber is closed before a new one is made.
    if(activeSubscribers.containsKey(subscriberKey)){
      if(!forcefullyKillDurableSubscribers)
        throw new PelvibexException(GMSSubscriberManager.class,
                                 "SUBSCRIBER_ALREADY_EXISTS",
                                 "error.GMSSubscriberManager.createSubscriber.toBeFilled0",
                                 clientId,
                                 subscriberId);
      else{
        ((GMSSubscriber)activeSubscribers.get(subscriberKey)).close();
      }
    }

    // ...create passive subscriber
    if(!subscriberTableOpen) {
       subscriberTable.open(true);
       subscriberTableOpen = true;
    }

    GMSSubscriberInfo subscriberInfo =
      (GMSSubscriberInfo)subscriberInfos.get(subscriberKey);
    // Only a brand new subscription gets a row; a known passive one is reused and only its unique
    // id is updated, keeping its stored indices.
    if(subscriberInfo == null){
      // A new subscription is seeded with the topic's current last push index.
      subscriberInfo = new GMSSubscriberInfo(clientId,
                                             subscriberId,
                                             uniqueSubId,
                                             selector,
                                             noLocal,
                                             temporarySubscriber,
                                             gmsTopic.getLastPushIndex());

      // serialize the subscriber info, the cache table stores byte[]
      outputStream.reset();
      subscriberInfo.toStream(outputStream);
      byte[] byteData = outputStream.toByteArray();

      long subscriberIndex;
      try{
        // The table returns the new row index, which becomes the subscription's subscriber index
        // for later updates and deletion.
        subscriberIndex = subscriberTable.insert(byteData, 0, byteData.length);
      }catch(PelvibexException fe){
        Throwable exp=fe.getCause();
        // The cause's message text decides the error: an IOException saying the device is full
        // becomes DISK_FULL, and a FileNotFoundException about open files becomes
        // TOO_MANY_OPEN_FILES.
        if (exp instanceof IOException &&
            "No space left on device".equalsIgnoreCase(exp.getMessage()))
          throw new PelvibexException(GMSSubscriberManager.class,
          "DISK_FULL",
          "error.GMSSubscriberManager.createSubscriber.toBeFilled4",
          exp);
        if (exp instanceof FileNotFoundException &&
            "Too many open files".equalsIgnoreCase(exp.getMessage()))
          throw new PelvibexException(GMSSubscriberManager.class,
          "TOO_MANY_OPEN_FILES",
          "error.GMSSubscriberManager.createSubscriber.toBeFilled5",
          exp);

      // Any other insert failure is rethrown unchanged, and no info is added to the map.
      throw fe;
      }
      subscriberInfo.setSubscriberIndex(subscriberIndex);
      logger.trace(GMSSubscriberManager.class,
              "trace.GMSSubscriberManager.createSubscriber.toBeFilled0",
              clientId,
              subscriberId,
              new Long(subscriberIndex));
      subscriberInfos.put(subscriberKey, subscriberInfo);
    }
    else
      subscriberInfo.setUniqueSubId(uniqueSubId);

    // create the subscriber object
    GMSSubscriber subscriber = newSubscriber(activate, subscriberInfo);
    // The subscriber is registered in both live maps only after it was built and created, so a
    // failure in newSubscriber leaves it unregistered.
    activeSubscribers.put(subscriberKey, subscriber);
    subscribersByUniqueId.put(uniqueSubId,subscriber);
    //persist the subscriber row
    subscriberTable.sync();

    return subscriber;
  }

  /**
   * This variant lets the caller supply the starting last push and purge indices, and it always
   * rejects an already active key regardless of forcefullyKillDurableSubscribers.
   */
  synchronized IGMSSubscriber createSubscriber(String clientId,
          String subscriberId,
          String uniqueSubId,
          String selector,
          boolean noLocal, boolean activate,
          boolean temporarySubscriber, long lastPushIndex, long purgeIndex)
   throws PelvibexException
  {

    String subscriberKey = clientId
                              + "JMSX_"
                              + subscriberId;
    if(subscribersByUniqueId.containsKey(uniqueSubId)){
      return (IGMSSubscriber)subscribersByUniqueId.get(uniqueSubId);
    }
    if(activeSubscribers.containsKey(subscriberKey))
      throw new PelvibexException(GMSSubscriberManager.class,
                                 "SUBSCRIBER_ALREADY_EXISTS",
                                 "error.GMSSubscriberManager.createSubscriber.toBeFilled1",
                                 clientId,
                                 subscriberId);

    // ...create passive subscriber
    if(!subscriberTableOpen) {
       subscriberTable.open(true);
       subscriberTableOpen = true;
    }

    GMSSubscriberInfo subscriberInfo =
      (GMSSubscriberInfo)subscriberInfos.get(subscriberKey);
    if(subscriberInfo == null){
      subscriberInfo = new GMSSubscriberInfo(clientId,
                                             subscriberId,
                                             uniqueSubId,
                                             selector,
                                             noLocal,
                                             temporarySubscriber,
                                             lastPushIndex, purgeIndex);

      // serialize the subscriber info, the cache table stores byte[]
      outputStream.reset();
      subscriberInfo.toStream(outputStream);
      byte[] byteData = outputStream.toByteArray();

      // Unlike the other overload, insert failures here pass through without being translated into
      // disk or file limit errors.
      long subscriberIndex = subscriberTable.insert(byteData, 0, byteData.length);
      subscriberInfo.setSubscriberIndex(subscriberIndex);
      logger.trace(GMSSubscriberManager.class,
              "trace.GMSSubscriberManager.createSubscriber.toBeFilled1",
              clientId,
              subscriberId,
              new Long(subscriberIndex));
      subscriberInfos.put(subscriberKey, subscriberInfo);
    }
    else
      subscriberInfo.setUniqueSubId(uniqueSubId);

    // create the subscriber object
    GMSSubscriber subscriber = newSubscriber(activate, subscriberInfo);
    activeSubscribers.put(subscriberKey, subscriber);
    subscribersByUniqueId.put(uniqueSubId,subscriber);

    //persist the subscriber row
    subscriberTable.sync();

    return subscriber;
  }

  /**
   * Permanently drops a durable subscription; this is allowed only while it is passive, and the
   * subscription must exist.
   */
  synchronized void removeSubscription(String clientId, String subscriberId)
  throws PelvibexException{
    String subscriberKey = clientId
                            + "JMSX_"
                            + subscriberId;
    if(!subscriberTableOpen) {
       subscriberTable.open(true);
       subscriberTableOpen = true;
    }

    if(activeSubscribers.containsKey(subscriberKey))
      throw new PelvibexException(GMSSubscriberManager.class,
                                 "REMOVE_SUBSCRIPTION_FAILURE",
                                 "error.GMSSubscriberManager.removeSubscription.toBeFilled2",
                                 clientId,
                                 subscriberId);
    GMSSubscriberInfo subscriberInfo =
      (GMSSubscriberInfo)subscriberInfos.get(subscriberKey);
    if(subscriberInfo == null)
      throw new PelvibexException(GMSSubscriberManager.class,
                                 "SUBSCRIPTION_DOES_NOT_EXIST",
                                 "error.GMSSubscriberManager.removeSubscription.toBeFilled3",
                                 clientId,
                                 subscriberId);
    // Moving this subscription's purge index to the last push keeps it from holding back the
    // purge; it is still in subscriberInfos at this point, so the minimum is computed with the new
    // value.
    subscriberInfo.setPurgeIndex(gmsTopic.getLastPushIndex());
    purgeMinimumIndex();

    long subscriberIndex = subscriberInfo.getSubscriberIndex();
    if (!subscriberTableOpen)
	  subscriberTable.open(true);
    // The row range starts and ends at the same index, so exactly the subscription's own row is
    // deleted.
    subscriberTable.deleteRange(subscriberIndex, subscriberIndex);
    // The table is closed after each removal, leaving the next writer to reopen it.
    subscriberTable.close();
    subscriberTableOpen = false;

    subscriberInfos.remove(subscriberKey);
    // The topic manager's subscriber table manager is told about the removal with the same
    // composite key.
    gmsTopic.topicManager.gmsSubscriberTableManager.
            removeSubscriberFromTable(subscriberKey);

    logger.trace(GMSSubscriberManager.class,
            "trace.GMSSubscriberManager.removeSubscription.toBeFilled2",
            subscriberInfo.getClientID(),
            subscriberInfo.getSubscriberID(),
            new Long(subscriberIndex));

    // The info's own delete runs last, after it is gone from the map and the row is deleted.
    subscriberInfo.delete();
  }

  /**
   * Shuts down without deleting data: the purge runs with closeGMS true so it ignores the
   * threshold, then the live subscribers close, the maps clear and the table closes.
   */
  synchronized void close()throws PelvibexException{
    // Step-1: close the subscribers
    _purgeMinimumIndex(true);
    Enumeration subObjects = activeSubscribers.elements();
    while(subObjects.hasMoreElements())
      ((IGMSSubscriber)subObjects.nextElement()).close();
    activeSubscribers.clear();
    subscriberInfos.clear();
    subscribersByUniqueId.clear();
    // Step-2: close the cache table
    subscriberTable.close();
    subscriberTableOpen = false;
    // Step-3: the output stream has to be closed now
    try{
      outputStream.close();
    }catch(IOException io){
      logger.debug(io);
    }
  }
  /**
   * Removes only the live entries; the info stays in subscriberInfos, so the durable subscription
   * becomes passive and keeps counting toward the purge minimum.
   */
  synchronized void deActivateSubscriber(GMSSubscriberInfo subInfo){
    String subscriberKey = subInfo.getClientID()
                            + "JMSX_"
                            + subInfo.getSubscriberID();
    activeSubscribers.remove(subscriberKey);
    subscribersByUniqueId.remove(subInfo.getUniqueSubId());
  }

  /**
   * Erases everything for the topic: closes live subscribers, deletes each info and its subscriber
   * table entry, then deletes the cache table itself.
   */
  synchronized void delete()
  throws PelvibexException{

    Enumeration subscribers = activeSubscribers.elements();
    while (subscribers.hasMoreElements())
      ((IGMSSubscriber)subscribers.nextElement()).close();

    // The table is closed before subscriberTable.delete, and only if the flag says it is open.
    if (subscriberTableOpen){
      subscriberTable.close();
      subscriberTableOpen = false;
    }

    Enumeration subInfos = subscriberInfos.elements();
    while(subInfos.hasMoreElements()){
      GMSSubscriberInfo subInfo = (GMSSubscriberInfo)subInfos.nextElement();

      String subscriberKey = subInfo.getClientID()
                              + "JMSX_"
                              + subInfo.getSubscriberID();

      subInfo.delete();
      gmsTopic.topicManager.gmsSubscriberTableManager
                                    .removeSubscriberFromTable(subscriberKey);
    }
    subscriberTable.delete();

    activeSubscribers.clear();
    subscriberInfos.clear();
    subscribersByUniqueId.clear();

    try{
      outputStream.close();
    }catch(IOException ioexp){
      logger.debug(ioexp);
    }
    logger.trace(GMSSubscriberManager.class,
                 "trace.GMSSubscriberManager.delete.toBeFilled3");
  }
  // purge topic messages determined by the subscriber which has not
  // read the oldest message sent to the topic and which is also the
  // slowest to read messages
  synchronized void purgeMinimumIndex()
  throws PelvibexException{
    _purgeMinimumIndex(false);
  }

  // purge topic messages determined by the subscriber which has not
  // read the oldest message sent to the topic and which is also the
  // slowest to read messages; unless closing, only purges once the
  // minimum index has advanced past the threshold
  synchronized void _purgeMinimumIndex(boolean closeGMS)
  throws PelvibexException{
    // A negative minimum, which happens when there are no subscriptions, means nothing is purged.
    long minimumPurgeIndex = findMinimumPurgeIndex();
    if(minimumPurgeIndex < 0)
      return;

    if(closeGMS == false){
      // Outside close, the purge waits until the minimum passes lastPurgeIndex plus the threshold;
      // with lastPurgeIndex -1 the first purge always proceeds.
      if((minimumPurgeIndex <= lastPurgeIndex + purgeThreshold) && (lastPurgeIndex != -1))
        return;
    }
    gmsTopic.purgeUpto(minimumPurgeIndex);
    // Records the index actually purged, which sets the base for the next threshold check.
    lastPurgeIndex = minimumPurgeIndex;
  }
  /**
   * Scans every subscription, active and passive, and keeps the smallest purge index; the first
   * element seeds the minimum, and an empty map yields -1.
   */
  synchronized long findMinimumPurgeIndex(){
    Enumeration subscriberInfosEnum = subscriberInfos.elements();
    long minimumPurgeIndex = -1;
    boolean firstTime = true;
    while(subscriberInfosEnum.hasMoreElements()){
      GMSSubscriberInfo subscriberInfo =
        (GMSSubscriberInfo)subscriberInfosEnum.nextElement();
      long purgeIndex = subscriberInfo.getPurgeIndex();
      if(firstTime == true){
        minimumPurgeIndex = purgeIndex;
        firstTime = false;
      }
      minimumPurgeIndex = (minimumPurgeIndex < purgeIndex)?
                      minimumPurgeIndex:purgeIndex;
    }
    return minimumPurgeIndex;
  }

  /** Throws a PelvibexException if the subscriber is active or does not
   * exist; otherwise discards all messages pending for the subscription.
   * @throws PelvibexException
   */
  synchronized void purgeSubscriptionMessages(String clientId,
                                             String subscriberId)
  throws PelvibexException{
    String subscriberKey = clientId
                            + "JMSX_"
                            + subscriberId;
    if(activeSubscribers.containsKey(subscriberKey))
      throw new PelvibexException(GMSSubscriberManager.class,
                             "PURGE_REQUEST_FOR_ACTIVE_SUBSCRIPTION",
                             "error.GMSSubscriberManager.purgeSubscriptionMessages.toBeFilled5",
                             clientId,
                             subscriberId);
    // set the purge index and as well the last delivered index
    GMSSubscriberInfo subscriberInfo =
      (GMSSubscriberInfo)subscriberInfos.get(subscriberKey);
    if(subscriberInfo == null)
      throw new PelvibexException(GMSSubscriberManager.class,
                                 "SUBSCRIPTION_DOES_NOT_EXIST",
                                 "error.GMSSubscriberManager.purgeSubscriptionMessages.toBeFilled6",
                                 clientId,
                                 subscriberId);
    // The purge index and last delivered index both jump to the last push, so the subscription's
    // backlog is discarded and its deliverable count becomes zero.
    long lastPushIndex = gmsTopic.getLastPushIndex();
    subscriberInfo.setPurgeIndex(lastPushIndex);
    subscriberInfo.setLastDeliveredIndex(lastPushIndex);
    // Only the 16 bytes starting at offset 4 of the stored row are rewritten from the new
    // serialization.
    updateSubscriberInfo(subscriberInfo,
                         4,
                         16);

    // Advancing this subscription may raise the overall minimum, so a purge of the topic is
    // attempted right away, still subject to the threshold.
    purgeMinimumIndex();
  }
  /**
   * The whole info is re-serialized, but only the slice given by offset and length is passed to
   * replace, using the same offset for the row and the new bytes.
   */
  synchronized void updateSubscriberInfo(GMSSubscriberInfo subscriberInfo,
                                         int offset,
                                         int length)
  throws PelvibexException{

    if (!subscriberTableOpen){
      subscriberTable.open(true);
      subscriberTableOpen = true;
    }

    outputStream.reset();
    subscriberInfo.toStream(outputStream);
    byte[] data = outputStream.toByteArray();
    long subscriberIndex = subscriberInfo.getSubscriberIndex();

    subscriberTable.replace(subscriberIndex, offset, data, offset, length);
  }

  /**
   * Drops every subscription that has no live subscriber. The row, the info and the table manager
   * entry go, but unlike removeSubscription no purge index is moved and no purge is triggered.
   */
  synchronized void removeAllPassiveSubscribers()
  throws PelvibexException{
    // obtain all subscribers that need to be removed
    Enumeration subscriberInfosEnum = subscriberInfos.elements();
    if(!subscriberTableOpen){
      subscriberTable.open(true);
      subscriberTableOpen = true;
    }
    while(subscriberInfosEnum.hasMoreElements()){
      GMSSubscriberInfo activeSubscriberInfo =
        (GMSSubscriberInfo)subscriberInfosEnum.nextElement();
      String subscriberKey = activeSubscriberInfo.getClientID()
                            + "JMSX_"
                            + activeSubscriberInfo.getSubscriberID();

      // Live subscriptions are skipped, so only passive ones are removed.
      if(activeSubscribers.containsKey(subscriberKey))
        continue;
      // a passive subscriber needs to be removed
      subscriberInfos.remove(subscriberKey);
      // purge the objects
      activeSubscriberInfo.delete();
      // now delete the row
      long subscriberIndex = activeSubscriberInfo.getSubscriberIndex();
      subscriberTable.deleteRange(subscriberIndex, subscriberIndex);
      gmsTopic.topicManager.gmsSubscriberTableManager
                                    .removeSubscriberFromTable(subscriberKey);
    }
  }

  /**
   * Returns true as soon as any stored subscription, active or passive, reports itself as local;
   * an empty map gives false.
   */
  synchronized boolean hasLocalDurableSubscriber() {
    Enumeration subscriberInfosEnum = subscriberInfos.elements();
    while(subscriberInfosEnum.hasMoreElements()) {
      GMSSubscriberInfo activeSubscriberInfo =
        (GMSSubscriberInfo) subscriberInfosEnum.nextElement();
      if(activeSubscriberInfo.isLocalSubscriber())
        return true;

    }
    return false;
  }

  synchronized boolean hasPassiveDurableSubscriber() {
    // Passive count is total minus live; for example, 5 subscriptions with 3 live gives 2, so the
    // result is true.
    return ((subscriberInfos.size() - activeSubscribers.size())>0);
  }

  private GMSSubscriber newSubscriber(boolean activate,
                                      GMSSubscriberInfo subscriberInfo)
  throws PelvibexException{
    // The subscriber receives this manager, its info and the topic, then the logger factory and
    // object manager, and create runs last, so those setters must come first.
    GMSSubscriber subscriber =
     new GMSSubscriber(this,
                       subscriberInfo,
                       gmsTopic,
                       activate);
    subscriber.setLogger(loggerFactory);
    subscriber.setObjectManager(objectManager);
    subscriber.create();
    return subscriber;
  }
  // populate subscribers info
  private void loadSubscribersInfo()
  throws PelvibexException{

    if(!subscriberTableOpen){
      subscriberTable.open(true);
      subscriberTableOpen = true;
    }
    // Walks every row index between the table's first and last, so deleted rows in the gap must be
    // filtered.
    for(long rowIndex =  subscriberTable.getFirstRowIndex();
        rowIndex <= subscriberTable.getLastRowIndex(); rowIndex++){
      // A negative row index ends the load at once and also skips the temporary cleanup below.
      if(rowIndex < 0) return;
      // Deleted rows keep their index but carry no subscription and are skipped.
      if(subscriberTable.isRowDeleted(rowIndex)) continue;
      //read from input stream.
      byte[] data = subscriberTable.read(rowIndex, 0,
                    subscriberTable.getDataLength(rowIndex));

      // convert this back into an input stream and read out the
      // internal ids
      GMSInputStream instream = new GMSInputStream(data);
      GMSSubscriberInfo subscriberInfo = new GMSSubscriberInfo();
      subscriberInfo.fromStream(instream);
      // The row index is stored so later replace and deleteRange calls address this same row.
      subscriberInfo.setSubscriberIndex(rowIndex);

      subscriberInfos.put(subscriberInfo.getClientID()
                          + "JMSX_"
                          + subscriberInfo.getSubscriberID(),
                          subscriberInfo);
      logger.trace(GMSSubscriberManager.class,
                   "trace.GMSSubscriberManager.loadSubscribersInfo.toBeFilled4",
                    subscriberInfo.getClientID(),
                    subscriberInfo.getSubscriberID(),
                    new Long(rowIndex));

    }

	//if any temporary subscribers were present, remove them from table as
	//there is no point keeping them
    Enumeration e = subscriberInfos.elements();
    // Each temporary subscription found is removed through removeSubscription, which also moves
    // its purge index, attempts a purge, deletes its row and closes the table.
    while(e.hasMoreElements()) {
      GMSSubscriberInfo subscriberInfo =
        (GMSSubscriberInfo)e.nextElement();
      if(subscriberInfo.isTemporarySubscriber())
        removeSubscription(subscriberInfo.getClientID(),subscriberInfo.getSubscriberID());
    }
  }
}
