/*
 * Stores serialized pub/sub messages in a local CSP store under destination names, and later
 * replays them to the server through a temporary session and publisher. Every store method,
 * sendPendingMessages and isPendingMessageAvailableinCSP call openConnection first. On its first
 * call, openConnection creates the CSP connection and loads the names the store already holds into
 * the shared destinations list. Messages from transacted sessions are stored as groups under the
 * single name "transactions". They are replayed after the other destinations, in a transacted
 * session that is committed once per group. The destinations vector, the cached session and
 * publisher, and the hasTransactions and sendingPendingMessages flags are state shared across
 * these calls.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.csp.CSPConfiguration;
import pelvibex.jms.csp.CSPManager;
import pelvibex.jms.csp.ICSPConnection;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.util.IPelvibexQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * Repository map at the Client Side To store persistent messages when the
 * ConnectiondFailure Occurs
 */
public class
    PubSubClientRepository {
  /**
   * Session used only while replaying. It is created on demand in sendPendingMessages and closed
   * and cleared at the end of each replay pass.
   */
  PelvibexTopicSession m_cspSession    = null;
  TopicPublisher      m_cspPublisher  = null;
  private String rootPath = null;
  private PelvibexTopicConnection connection = null;
  /**
   * Names the replay and pending-check loops walk. Store methods add a name only when it is
   * absent, and flush empties the list.
   */
  private Vector destinations = null;
  private ICSPConnection cspConnection;
    /**
     * Set true at the start of sendPendingMessages, and reset to false in its exception handlers
     * and its finally block.
     */
    private boolean sendingPendingMessages = false;
    private String connectionId = null;
    /**
     * Set when the "transactions" name is met while scanning destinations, so the transaction pass
     * runs. It is reset in the finally block of sendPendingMessages.
     */
    private boolean hasTransactions = false;
    private String tableNamePrefix = null;

    /**
     * Opens nothing itself; the CSP store is opened lazily by openConnection on first use.
     */
    PubSubClientRepository(String rootPath, String connectionId, PelvibexTopicConnection connection, String loggingDB, String tableNamePrefix) {
        this.rootPath = rootPath;
        this.connection=connection;
        destinations = new Vector();
        this.connectionId = connectionId;
        this.tableNamePrefix = tableNamePrefix;
    }

    /**
     * True from the start of a sendPendingMessages call until it finishes or fails.
     */
    boolean isSendingPendingMessages(){
     return sendingPendingMessages;
  }
    
  /**
   * Generic method used to store a message when the list is not used
   *
   * @param  message                 To be stored for persistent delivery
   * @param  destinationName         Destination for which the Message is
   *      applicable
   */
  void storeMessage(PelvibexMessage message, String destinationName)
      throws PelvibexException {
      openConnection();
    ByteArrayOutputStream buffer=new ByteArrayOutputStream();
    DataOutputStream stream=new DataOutputStream(buffer);
    // Serializes the message to its CSP byte form in memory, then appends those bytes under
    // destinationName.
    message.toCSPStream(stream);

    byte messageStream[]=buffer.toByteArray();
    // Records the name so that sendPendingMessages and isPendingMessageAvailableinCSP visit it.
    if (!destinations.contains(destinationName)) {
      destinations.addElement(destinationName);

    }
    cspConnection.storeData(messageStream, destinationName);

      if (TRACE.CSP > 5) {
      System.out.println(FMQI18Nutil.getL10NMsg(PubSubClientRepository.class,
                                                "Stored_msg_in_repository"));
    }
  }

  /**
   * Generic method to store the messages when the list is used
   *
   * @param  msgQueue          Queue of persistent messages
   */
  void storeMessages(IPelvibexQueue msgQueue)
      throws PelvibexException {
      openConnection();
    // The size is read once, and the loop pops exactly that many messages, so the queue is
    // drained. For an empty queue this returns at once, although the store has already been
    // opened.
    int msgCnt=msgQueue.getSize();
    if (msgCnt<=0)
      return;
    for (int i=0; i<msgCnt; i++) 
    {
      ByteArrayOutputStream byteArray=new ByteArrayOutputStream();
      DataOutputStream dos=new DataOutputStream(byteArray);
      PelvibexMessage msg=(PelvibexMessage)msgQueue.pop();
      String destName = null;
      try{
        // Each message is stored under the name of its own JMS topic, not under a name passed in
        // by the caller.
        destName = ((Topic)(msg.getJMSDestination())).getTopicName();
      }catch(JMSException e){}
      if (!destinations.contains(destName)) {
        destinations.addElement(destName);
        
      }
      msg.toCSPStream(dos);
      byte[] messageStream=byteArray.toByteArray();
      cspConnection.storeData(messageStream, destName);
    }
        if (TRACE.CSP > 5) {
      System.out
          .println(FMQI18Nutil.getL10NMsg(PubSubClientRepository.class,
                                          "Stored_messages_in_local_repository_for_the_connection__")
                   + connectionId);
    }
  }

  /**
   * Generic method to store a group of messages of a transacted session
   *
   * @param  messageStream     Messages stored in the form of Stream
   */
  void storeMessageGroup(byte[] messageStream)
                                                                    
      throws PelvibexException {

      openConnection();

    // All transacted groups share this fixed name. The replay reads each group as an int count
    // followed by that many pairs of a UTF destination name and a CSP message.
    String destinationName = "transactions";
    
    if (!destinations.contains(destinationName)) {
      destinations.addElement(destinationName);
      
    }
    cspConnection.storeData(messageStream, destinationName);

      if (TRACE.CSP > 5) {
      System.out
          .println(FMQI18Nutil.getL10NMsg(PubSubClientRepository.class,
                                          "Stored_msg_group_for_transacted_session_in_repository"));
    }
  }

  /**
   * Generic method used to send the Pending Messages When the Session
   * reconnects
   */
  void sendPendingMessages()
      throws ConnectionFailedException, UnsuccessfulOperationException, PelvibexException {
      // Any session or publisher left from an earlier pass is closed first, so each replay starts
      // fresh. If closing fails, both references are just dropped.
      openConnection();
        sendingPendingMessages = true;
        try {
            if (m_cspPublisher != null) {
                m_cspPublisher.close();
                m_cspPublisher = null;
            }
            if (m_cspSession != null) {
                m_cspSession.closeSession();
                m_cspSession = null;
            }
        } catch (JMSException e) {
            m_cspPublisher = null;
            m_cspSession = null;
        }
        if(cspConnection == null)
            return;
        
        // This server property is passed to readCSPMessage when each stored message is decoded.
        boolean largeUTFSupported = connection.getServerProperties().isLargeUTFSupported();
        try {
            Enumeration enumer = destinations.elements();
            while (enumer.hasMoreElements()) {
                String localDestName = (String) enumer.nextElement();

                // if this is a transaction we will handle it later
                if(localDestName.equalsIgnoreCase("transactions")) {
                    hasTransactions = true;
                    continue;
                }
                
                // A negative index means nothing is deliverable for this destination.
                long index = cspConnection.getFirstDeliverableIndex(localDestName);
                if(index < 0)
                    continue;

                // Records are read one by one from the first deliverable index; a null read ends
                // the inner loop.
                byte[] messageStream = cspConnection.readData(index,localDestName);
                if(messageStream != null) {
                    if (TRACE.CSP > 0) {
                        System.out
                            .println(FMQI18Nutil
                            .getL10NMsg(PubSubClientRepository.class,
                            "Sending_pending_messages_to_the_server_for_destination_",
                            localDestName));
                    }
                }
                // The loop also stops when the connection reports its send-pending thread closed.
                // Records already committed stay committed, and the rest are left for a later
                // pass.
                while (messageStream != null && !connection.isSendPendingThreadClosed()) {
                    if(m_cspSession == null) {
                        try {
                            // A non-transacted, auto-acknowledge session is created only when a
                            // record is actually read, so no session opens when nothing is
                            // pending.
                            m_cspSession = (PelvibexTopicSession)connection.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
                        } catch (JMSException e) {
                            throw new ConnectionFailedException(PubSubClientRepository.class,"Failed_to_Create_session",e);
                        }
                    }
                    if(m_cspPublisher == null) {
                        try {
                            // The publisher has no fixed destination; each message is published to
                            // the topic dd built from the stored name.
                            m_cspPublisher = m_cspSession.createPublisher( null );
                        } catch (JMSException e) {
                            throw new ConnectionFailedException(PubSubClientRepository.class,"Failed_to_Create_publisher",e);
                        }
                    }

                    // When the factory's shutdown hook is running, replay stops at once and the
                    // remaining records stay uncommitted.
                    if(PelvibexTopicConnectionFactory.shutdownHookInExecution)
                        return;

                    TopicMetaData dest = new TopicMetaData();
                    dest.setName( localDestName );
                    PelvibexTopic dd = new PelvibexTopic( dest );

                    ByteArrayInputStream baInputStream=new ByteArrayInputStream(messageStream);
                    DataInputStream dintput=new DataInputStream(baInputStream);
                    PelvibexMessage msg = null;
                    try {
                        // A decode failure leaves msg null, and the error is printed when the
                        // trace level allows it.
                        msg=PelvibexMessage.readCSPMessage(dintput,largeUTFSupported);
                    } catch (PelvibexException e) {
                        msg=null;
                        if(TRACE.CSP >1)
                            System.err.println(FMQI18Nutil.getL10NMsg(PubSubClientRepository.class,"error.sendPendingMessages.toBeFilled1",(e.getMessage())));
                        if(TRACE.CSP>4)
                            e.printStackTrace();
                    }

                    if(msg != null) {
                        // Expired messages are not published, but they are still passed to
                        // commitData like published ones.
                        if(!msg.isCSPMessageExpired()) {
                            try {
                                ((PelvibexMessageProducer) m_cspPublisher).publishPendingMessage(dd,msg);
                            } catch (JMSException e) {
                                throw new ConnectionFailedException(PubSubClientRepository.class,"Failed_to_publish_message",e);
                            }
                        }
                        cspConnection.commitData(index,localDestName);
                    }
                    else
                        System.out
                            .println(FMQI18Nutil
                            .getL10NMsg(PubSubClientRepository.class,
                            "Warning__Unable_to_read_the_message_at_index__",new Long(index)));

                    // Moves to the next record. An unreadable record was not committed; it is
                    // skipped with a warning.
                    messageStream = cspConnection.readData(++index,localDestName);
                }
            }
        } catch (Exception fe) {
            // connection may be unstable
            connection.onTransferFailure(fe);
            // Any failure is reported to connection.onTransferFailure. A ConnectionFailedException
            // is rethrown as is, and any other exception is wrapped in
            // UnsuccessfulOperationException.
            sendingPendingMessages = false;
            if(TRACE.CSP>4)
                fe.printStackTrace();
            if(fe instanceof ConnectionFailedException)
                throw (ConnectionFailedException)fe;
            throw new UnsuccessfulOperationException(
                    PubSubClientRepository.class,
                    "Exception_with_error_message_", (Object) fe.getMessage(), (Throwable) fe);
        }
        // The non-transacted session is closed here so that the transaction pass can create a
        // transacted one.
        try {
            if(m_cspPublisher!=null)
                m_cspPublisher.close();
            m_cspPublisher = null;
            if(m_cspSession != null)
                m_cspSession.closeSession();
            m_cspSession = null;
        } catch (JMSException e) {
        }

        // pending messages sent, now publish pending transactions
        try {

            // Runs only if the "transactions" name was met in the first loop.
            if(!hasTransactions)
                return;

            String localDestName = "transactions";
            long  index = cspConnection.getFirstDeliverableIndex(localDestName);
            if(index < 0)
                return;

            byte[] messageStream = cspConnection.readData(index,localDestName);
            while (messageStream != null && !connection.isSendPendingThreadClosed()) {
                if(m_cspSession == null) {
                    try {
                        // The session is transacted, so all messages of one group are committed
                        // together by commitPendingTransaction.
                        m_cspSession = (PelvibexTopicSession)connection.createTopicSession( true, Session.AUTO_ACKNOWLEDGE );
                    } catch (JMSException e) {
                        throw new ConnectionFailedException(PubSubClientRepository.class,"Failed_to_Create_session",e);
                    }
                }
                if(m_cspPublisher == null) {
                    try {
                        m_cspPublisher = m_cspSession.createPublisher( null );
                    } catch (JMSException e) {
                        throw new ConnectionFailedException(PubSubClientRepository.class,"Failed_to_Create_publisher",e);
                    }
                }

                ByteArrayInputStream baInputStream = new ByteArrayInputStream(
                        messageStream);
                DataInputStream dintput = new DataInputStream(baInputStream);
                // Each record starts with the number of messages in its group.
                int size = dintput.readInt();
                int num = 0;
                // Post-decrement means a fully processed group leaves size at -1. For example,
                // with 3 messages the checks see 3, 2, 1, then 0, which leaves size at -1. If the
                // second message fails, the break leaves size at 1.
                while (size-- != 0) {
                    // Returns without committing; the finally block still closes the session.
                    if (PelvibexTopicConnectionFactory.shutdownHookInExecution)
                        return;

                    String destName = dintput.readUTF();
                    PelvibexMessage msg = null;
                    try {
                        msg = PelvibexMessage
                              .readCSPMessage(dintput, largeUTFSupported);
                    } catch (PelvibexException e) {
                        msg = null;
                        if (TRACE.CSP > 1)
                            System.err
                              .println(FMQI18Nutil
                              .getL10NMsg(PubSubClientRepository.class,
                              "error.sendPendingMessages.toBeFilled1", (e
                              .getMessage())));
                        if (TRACE.CSP > 4)
                            e.printStackTrace();
                    }
                    if (msg != null){
                        if (!msg.isCSPMessageExpired()) {
                            TopicMetaData tmd = new TopicMetaData();
                            tmd.setName(destName);
                            PelvibexTopic dd = new PelvibexTopic(tmd);
                            try {
                                ((PelvibexMessageProducer) m_cspPublisher).publishPendingMessage(dd, msg);
                            } catch (JMSException e) {
                                throw new ConnectionFailedException(
                                        PubSubClientRepository.class,
                                        "Failed_to_publish_message", e);
                            }
                        }
                        // Counts the messages read so far, and gives their position in the warning
                        // below.
                        num++;
                    }
                    else {
                        System.err.println(FMQI18Nutil.getL10NMsg(
                                PubSubClientRepository.class,
                                "Warning__Unable_to_read_the_message_at_index__",
                                new Long(num)));
                        // An unreadable message abandons the rest of the group.
                        break;
                    }
                }
                // The session commit comes first. If it throws, commitData is skipped and the
                // group record stays in the store.
                if (size < 0) {
                    try {
                        m_cspSession.commitPendingTransaction();
                    } catch (JMSException e) {
                        throw new ConnectionFailedException(PubSubClientRepository.class, "Failed_to_commit_transaction", e);
                    }
                    cspConnection.commitData(index, localDestName);
                }
                else
                    System.out
                  .println(FMQI18Nutil
                  .getL10NMsg(PubSubClientRepository.class,
                  "Warning__Error_occurred_while_processing_messages_in_the_group_at_index__",
                  new Long(index)));

                // Moves to the next stored group.
                messageStream = cspConnection.readData(++index,localDestName);
            }

        } catch (Exception fe) {
            // connection may be unstable
            connection.onTransferFailure(fe);
            sendingPendingMessages = false;
            if(TRACE.CSP>4)
                fe.printStackTrace();
            if(fe instanceof ConnectionFailedException)
                throw (ConnectionFailedException)fe;
            throw new UnsuccessfulOperationException(
                    PubSubClientRepository.class,
                    "Exception_with_error_message_", (Object) fe.getMessage(), (Throwable) fe);
        }finally {
            // Resets both flags and closes the session and publisher, whether or not the pass
            // succeeded.
            hasTransactions = false;
            sendingPendingMessages = false;
            try {
                if(m_cspPublisher!=null)
                    m_cspPublisher.close();
                m_cspPublisher = null;
                if(m_cspSession != null)
                    m_cspSession.closeSession();
                m_cspSession = null;
            } catch (JMSException e) {
            }
        }
    }

    void flush() throws JMSException {
        // Clearing the list after the replay means later replays see only names stored afterwards.
        // openConnection does not reload the names, because the store is already open.
        sendPendingMessages();
        destinations.removeAllElements();
    }

    void close() throws PelvibexException {
        // Closes the store only if it was ever opened.
        if(cspConnection != null)
            cspConnection.close();
    }

    void purgeAllMessages() throws PelvibexException {
        // Unlike the other entry points, this does not call openConnection first.
        cspConnection.purgeAllMessages();
  }

  /**
   * Returns whether the repository has messages to publish when the connection comes back.
   * @return boolean
*/
  public boolean isPendingMessageAvailableinCSP() throws UnsuccessfulOperationException, PelvibexException{
            // Checks the plain destinations first and returns true on the first one with undeleted
            // rows. It also sets hasTransactions as a side effect.
            openConnection();
            if(cspConnection == null)
                return false;
            
            boolean largeUTFSupported = connection.getServerProperties().isLargeUTFSupported();
            try {
                long count = 0;
                Enumeration enumer = destinations.elements();
                while (enumer.hasMoreElements()) {
                    String localDestName = (String) enumer.nextElement();
                    if(localDestName.equalsIgnoreCase("transactions")) {
                        hasTransactions = true;
                        continue;
                    }
                    
                    count = cspConnection.getUndeletedRowCount(localDestName);
                        
                    if(count != 0)
                        return true;
                }
               // With only transaction groups left, the result depends only on whether
               // "transactions" still has undeleted rows.
               if(hasTransactions){
                    count = cspConnection.getUndeletedRowCount("transactions");
                    if(count == 0)
                        return false;
                   return true;
               }
            } catch (Exception fe) {
                if(TRACE.CSP>4)
                    fe.printStackTrace();
                throw new UnsuccessfulOperationException(PubSubClientRepository.class,"Exception_with_error_message_",(Object) fe.getMessage(),(Throwable) fe);
            }

            return false;
    }
    
    /**
     * Synchronized so that concurrent first calls create the store only once. Later calls return
     * at once.
     */
    private synchronized void openConnection() throws PelvibexException{
        if(cspConnection != null) {
            return;
        }

        // The store implementation is chosen by a fixed class name handed to CSPManager.
        cspConnection = new CSPManager(rootPath).createCSPConnection("pelvibex.jms.csp.def.CSPConnection");

        CSPConfiguration config = createConfiguration();
        cspConnection.initialize(config);

        // Names already in the store are added so that their data gets replayed and counted.
        Enumeration dests = cspConnection.destinations();
        while (dests.hasMoreElements()) {
            String destName = (String)dests.nextElement();
            destinations.addElement(destName);
        }
     }

    
    private CSPConfiguration createConfiguration() {
        CSPConfiguration config = new CSPConfiguration();
        // The store ID is the connection ID plus ".pubsub", for example "c1" gives "c1.pubsub".
        String id = connectionId + "." + "pubsub";

        config.setRootPath(rootPath);
        config.setConnID(id);
        config.setTableNamePrefix(tableNamePrefix);

        // Without an initial-context environment, only the root path, ID and table prefix are set.
        Hashtable ht = connection.parentConnectionFactory.getInitialContextEnvironment();
        if(ht == null)
            return config;
            
        // Each optional key is parsed on its own. An unparseable value is skipped, and that
        // setting keeps its default.
        String value = (String) ht.get("CSPTableWaitIntervalOnGC");
        if(value != null) {
            try {
                config.setTableWaitIntervalOnGC(Integer.parseInt(value));
            } catch (Exception e) {
                // invalid values are ignored
            }
        }

        value = (String) ht.get("CSPLRUEnabledForCacheTable");
        if(value != null) {
            try {
                // Boolean.parseBoolean does not throw: any value other than "true" (in any case)
                // gives false.
                config.enableCacheTableLRU(Boolean.parseBoolean(value));
            } catch (Exception e) {
                // invalid values are ignored
            }
        }

        value = (String) ht.get("CSPMaxOpenHandleCount");
        if(value != null) {
            try {
                config.setMaxOpenHandleCount(Integer.parseInt(value));
            } catch (Exception e) {
                // invalid values are ignored
            }
        }

        value = (String) ht.get("CSPSuggestOpenHandleCount");
        if(value != null) {
            try {
                config.setSuggestedHandleCount(Integer.parseInt(value));
            } catch (Exception e) {
                // invalid values are ignored
            }
        }

        // The key is looked up exactly as spelled here.
        value = (String) ht.get("CSPSyncFrquency");
        if(value != null) {
            try {
                config.setSyncFrequency(Long.parseLong(value));
            } catch (Exception e) {
                // invalid values are ignored
            }
        }

        return config;
    }
}
