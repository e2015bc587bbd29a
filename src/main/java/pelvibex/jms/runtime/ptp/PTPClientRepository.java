/*
 * Keeps point-to-point messages in a local CSP store, one table per destination, and later replays
 * them to the server. The store methods serialize each message with toCSPStream and append the
 * bytes to the table named after its queue, or to the "transactions" table for whole transacted
 * groups, and record each table name in destinations. sendPendingMessages then works in two
 * phases: it sends the plain tables through a non-transacted session, then sends each stored group
 * in its own transaction. A CSP row is committed once its message is sent or found expired, or
 * once its group's transaction commits. The store methods, sendPendingMessages and
 * isPendingMessageAvailableinCSP first call ensureConnection, which opens the store lazily and
 * loads the table names it already holds.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.csp.CSPConfiguration;
import pelvibex.jms.csp.CSPManager;
import pelvibex.jms.csp.ICSPConnection;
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
import javax.jms.Queue;
import javax.jms.Session;

/**
 * Package-private and tied to a PelvibexQueueConnection, which supplies server properties, session
 * creation, the isSendPendingThreadClosed stop signal and the onTransferFailure callback used
 * during replay.
 */
class PTPClientRepository {

    /**
     * CSPSession used for sending the locally stored messages to the server.
     */
    PelvibexQueueSession m_cspSession = null;

    /**
     * Paired with m_cspSession and created with a null destination, so each replayed message names
     * its own queue through sendCSPMessage. Both are closed and set to null at the start of each
     * sendPendingMessages pass, between its phases and at its end.
     */
    PelvibexQueueSender m_cspSender = null;

    private String rootPath = null;

    private PelvibexQueueConnection connection = null;

    /**
     * Names of CSP tables that may hold messages. It is filled from the store when it is first
     * opened, and store calls add a name only if it is absent. "transactions" stands for stored
     * transacted groups, and flush empties the list.
     */
    private Vector destinations = null;

    /**
     * Null until ensureConnection opens it; every read, write and commit on the local store goes
     * through it.
     */
    private ICSPConnection cspConnection;

    /**
     * Set when sendPendingMessages begins its pass, and cleared by that method's failure handlers
     * and its closing finally block.
     */
    private boolean sendingPending = false;

    private String connId = null;

    /**
     * Set once the "transactions" table is seen among destinations. Nothing in this class sets it
     * back to false, so later passes keep checking that table.
     */
    private boolean hasTransactions = false;

    /** prefix to be used while creating the table in CSP */
    private String tableNamePrefix = null;

    /**
     * create PTPClientRepository
     * 
     * @param rootPath
     *                root CSP dir
     * @param connId
     *                connection id
     * @param connection
     *                owning queue connection
     * @param host
     *                not used
     * @param tableNamePrefix
     *                prefix of the CSP tables
     */
    PTPClientRepository(String rootPath, String connId,
            PelvibexQueueConnection connection, String host,
            String tableNamePrefix) {
        this.rootPath = rootPath;
        this.connection = connection;
        this.connId = connId;
        this.tableNamePrefix = tableNamePrefix;

        destinations = new Vector();
    }

    boolean isSendingPendingMessages() {
        return sendingPending;
    }

    /**
     * store the message in local CSP
     * 
     * @param msg
     *                message to store
     * @param destName
     *                destination of the message
     * @exception PelvibexException
     */
    void storeMessage(PelvibexMessage msg, String destName)
            throws PelvibexException {
        // The store is opened first so that destinations already holds the table names found in
        // the store before the contains check below.
        ensureConnection();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(os);

        // Serializes the message into a byte array in its CSP layout, the same layout
        // PelvibexMessage.readCSPMessage decodes during replay.
        msg.toCSPStream(out);

        byte[] bytes = os.toByteArray();

        if (!destinations.contains(destName))
            destinations.addElement(destName);
        // Appends one row to the table named destName; sendPendingMessages later reads and commits
        // this row.
        cspConnection.storeData(bytes, destName);
        if (TRACE.CSP > 5)
            System.out.println(FMQI18Nutil.getL10NMsg(
                    PTPClientRepository.class,
                    "Stored_msg_in_local_repository_for_the_connection__",
                    connId));
    }

    /**
     * store all the messages of the queue in local CSP
     * 
     * @param ptpMessageGroup
     *                queue of messages to store
     * @exception PelvibexException
     */
    void storeMessages(IPelvibexQueue ptpMessageGroup) throws PelvibexException {
        ensureConnection();
        PelvibexMessage msg;
        String destName = null;
        byte[] data = null;
        // The size is read once before the loop because each pop shrinks the queue. An empty queue
        // returns here, but the store has already been opened.
        int msgCount = ptpMessageGroup.getSize();
        if (msgCount <= 0)
            return;
        for (int i = 0; i < msgCount; i++) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(os);
            // Popping drains ptpMessageGroup, so the caller's queue is empty afterwards.
            msg = (PelvibexMessage) ptpMessageGroup.pop();
            destName = null;
            try {
                // The table name is the queue name of the message's JMS destination; a
                // JMSException leaves destName null.
                destName = ((Queue) msg.getJMSDestination()).getQueueName();
            } catch (JMSException je) {
            }
            if (!destinations.contains(destName))
                destinations.addElement(destName);
            msg.toCSPStream(out);
            data = os.toByteArray();
            cspConnection.storeData(data, destName);
        }
        if (TRACE.CSP > 5)
            System.out.println(FMQI18Nutil.getL10NMsg(
                    PTPClientRepository.class,
                    "Stored_msg_in_local_repository_for_the_connection__",
                    connId));
    }

    /**
     * Stores an already serialized transacted group as one row of the "transactions" table. Phase
     * two of sendPendingMessages expects an int message count, then a UTF destination and a CSP
     * message for each entry, which is the layout PTPMessageGroup.toCSPStream writes.
     */
    void storeMessageGroup(byte[] ptpMsgGrp) throws PelvibexException {
        ensureConnection();
        if (!destinations.contains("transactions"))
            destinations.addElement("transactions");
        cspConnection.storeData(ptpMsgGrp, "transactions");
        if (TRACE.CSP > 5)
            System.out
                    .println(FMQI18Nutil
                            .getL10NMsg(
                                    PTPClientRepository.class,
                                    "Stored_msg_group_of_a_transacted_session_in_local_repository_for_the_connection__",
                                    connId));
    }

    /**
     * read the messages to be sent to the server from local CSP and send them
     * to the server. Plain destinations are sent first through a
     * non-transacted session, then the stored message groups of transacted
     * sessions are sent, each group in its own transaction.
     * 
     * @exception PelvibexException
     */
    void sendPendingMessages() throws ConnectionFailedException,
            UnsuccessfulOperationException, PelvibexException {
        ensureConnection();
        byte[] obj;
        long id = 0;

        sendingPending = true;
        try {
            // Any session or sender left from an earlier pass is closed first, so the first phase
            // starts with a fresh non-transacted session. A close failure just drops both
            // references.
            if (m_cspSender != null) {
                m_cspSender.closeSender();
                m_cspSender = null;
            }
            if (m_cspSession != null) {
                m_cspSession.close();
                m_cspSession = null;
            }
        } catch (JMSException je) {
            m_cspSender = null;
            m_cspSession = null;
        }
        if (cspConnection == null) {
            return;
        }
        // Read once per pass and passed to every readCSPMessage call, so both phases decode with
        // the same setting.
        boolean bLargeMsgSupport = connection.getServerProperties()
                .isLargeUTFSupported();

        try {
            String dest;
            Enumeration enumeration = destinations.elements();

            while (enumeration.hasMoreElements()) {
                dest = (String) enumeration.nextElement();

                // The transacted table is only noted here, because its rows need a transacted
                // session; they are replayed after this loop.
                if (dest.equalsIgnoreCase("transactions")) {
                    // will be handled later
                    hasTransactions = true;
                    continue;
                }
                // A negative index means the table has no deliverable row, so the destination is
                // skipped.
                id = cspConnection.getFirstDeliverableIndex(dest);

                if (id < 0)
                    continue;

                obj = cspConnection.readData(id, dest);

                if (obj != null && TRACE.CSP > 0) {
                    System.out
                            .println(FMQI18Nutil
                                    .getL10NMsg(
                                            PTPClientRepository.class,
                                            "Sending_pending_messages_to_the_server_for_destination_",
                                            dest));
                }

                // Rows are read at consecutive indexes, starting from the first deliverable one,
                // until readData returns null or the connection reports its send-pending thread
                // closed. For example, starting at 4 with rows 4, 5 and 6 present, three rows are
                // handled and the read at 7 ends the loop.
                while (obj != null && connection.isSendPendingThreadClosed() == false) {
                    // Session and sender are created lazily inside the loop, so a pass that finds
                    // no rows opens no session. Once created, they serve every remaining
                    // destination of this phase.
                    if (m_cspSession == null) {
                        try {
                            m_cspSession = (PelvibexQueueSession) 
                                    connection.createQueueSession(
                                            false, // transacted,
                                            Session.AUTO_ACKNOWLEDGE);
                        } catch (JMSException je) {
                            throw new ConnectionFailedException(
                                    PTPClientRepository.class,
                                    "Failed_to_Create_session", je);
                        }
                    }

                    if (m_cspSender == null) {
                        try {
                            m_cspSender = (PelvibexQueueSender) m_cspSession
                                    .createSender(null);
                        } catch (JMSException je) {
                            throw new ConnectionFailedException(
                                    PTPClientRepository.class,
                                    "Failed_to_Create_publisher", je);
                        }
                    }

                    ByteArrayInputStream bais = new ByteArrayInputStream(obj);
                    DataInputStream dis = new DataInputStream(bais);

                    PelvibexMessage msg = null;

                    try {
                        msg = PelvibexMessage.readCSPMessage(dis,
                                bLargeMsgSupport);
                    } catch (PelvibexException fe) {
                        msg = null;
                        if (TRACE.CSP > 1) {
                            System.err
                                    .println(FMQI18Nutil
                                            .getL10NMsg(
                                                    PTPClientRepository.class,
                                                    "error.sendPendingMessages.toBeFilled1",
                                                    fe.getMessage()));
                        }
                        if (TRACE.CSP > 4) {
                            fe.printStackTrace();
                        }
                    }

                    // An expired message is not sent, but its row is still committed like a sent
                    // one. An unreadable row is left uncommitted with a warning, and the loop
                    // moves past it.
                    if (msg != null) {
                        if (!msg.isCSPMessageExpired()) {
                            try {
                                m_cspSender.sendCSPMessage(dest, msg);
                            } catch (JMSException je) {
                                throw new ConnectionFailedException(
                                        PTPClientRepository.class,
                                        "Failed_to_publish_message", je);
                            }
                        }

                        cspConnection.commitData(id, dest);
                    } else {
                        System.out.println(FMQI18Nutil.getL10NMsg(
                                PTPClientRepository.class,
                                "Warning__Unable_to_read_the_message_at_index__",
                                new Long(id)));
                    }
                    id++;
                    obj = cspConnection.readData(id, dest);

                }// ends of message iteration loop
            }// end of destination iteration loop
        } catch (Exception e) {
            // Any Exception, including the ConnectionFailedException thrown above, is reported to
            // the connection before the flag is cleared. A ConnectionFailedException is rethrown
            // as is, and anything else is wrapped.
            connection.onTransferFailure(e);
            sendingPending = false;
            if (TRACE.CSP > 4) {
                e.printStackTrace();
            }
            if (e instanceof ConnectionFailedException)
                throw (ConnectionFailedException) e;
            else
                throw new UnsuccessfulOperationException(
                        PTPClientRepository.class,
                        "Exception_with_error_message_", (Object) e.getMessage(), e);
        } catch (Throwable t) {
            // Errors and other non-Exception throwables skip onTransferFailure and are only
            // wrapped.
            sendingPending = false;
            if (TRACE.CSP > 4) {
                t.printStackTrace();
            }
            throw new UnsuccessfulOperationException(PTPClientRepository.class,
                    "Exception_with_error_message_", (Object) t.getMessage(), t);
        }

        // The non-transacted session is closed between phases because the groups below need a
        // transacted one; a close failure is ignored.
        try {
            if (m_cspSender != null) {
                m_cspSender.closeSender();
            }
            m_cspSender = null;
            if (m_cspSession != null) {
                m_cspSession.close();
            }
            m_cspSession = null;
        } catch (JMSException je) {
        }

        try {
            // for handling of messages groups of transacted sessions.
            if (hasTransactions == false)
                return;

            String dest = "transactions";

            // Rows of the transacted table are walked by index as in the first phase, one stored
            // group per row.
            id = cspConnection.getFirstDeliverableIndex(dest);

            if (id < 0)
                return;

            obj = cspConnection.readData(id, dest);
            while (obj != null && connection.isSendPendingThreadClosed() == false) {
                // The transacted session is created on the first row and reused for every later
                // group, and each group ends in its own commit or rollback.
                if (m_cspSession == null) {
                    try {
                        m_cspSession = (PelvibexQueueSession) 
                                connection
                                        .createQueueSession(true,
                                                Session.AUTO_ACKNOWLEDGE);
                    } catch (JMSException je) {
                        throw new ConnectionFailedException(
                                PTPClientRepository.class,
                                "Failed_to_Create_session", je);
                    }
                }

                if (m_cspSender == null) {
                    try {
                        m_cspSender = (PelvibexQueueSender) m_cspSession.createSender(null);
                    } catch (JMSException je) {
                        throw new ConnectionFailedException(
                                PTPClientRepository.class,
                                "Failed_to_Create_publisher", je);
                    }
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(obj);
                DataInputStream dis = new DataInputStream(bais);

                PelvibexMessage msg = null;
                // Each row starts with the number of messages in its group. Every entry then
                // carries its own destination name, so one group can span several queues.
                int noOfMessages = dis.readInt();
                int count = 0;

                while (noOfMessages-- != 0) {
                    String msgDest = dis.readUTF();

                    try {
                        msg = PelvibexMessage.readCSPMessage(dis,
                                bLargeMsgSupport);
                    } catch (PelvibexException fe) {
                        msg = null;
                        if (TRACE.CSP > 1) {
                            System.err
                                    .println(FMQI18Nutil
                                            .getL10NMsg(
                                                    PTPClientRepository.class,
                                                    "error.sendPendingMessages.toBeFilled1",
                                                    fe.getMessage()));
                        }
                        if (TRACE.CSP > 4) {
                            fe.printStackTrace();
                        }
                    }

                    // Decoding stops at the first unreadable message; count is that message's
                    // position within the group, reported in the warning.
                    if (msg == null) {
                        System.out.println(FMQI18Nutil.getL10NMsg(
                                PTPClientRepository.class,
                                "Warning__Unable_to_read_the_message_at_index__",
                                new Long(count)));
                        break;
                    }

                    // this will be removed,
                    // only when txn has been successfully commited.
                    if (msg.isCSPMessageExpired() == false) {
                        try {
                            m_cspSender.sendCSPMessage(msgDest, msg);
                        } catch (JMSException je) {
                            throw new ConnectionFailedException(
                                    PTPClientRepository.class,
                                    "Failed_to_publish_message", je);
                        }
                    }

                    count++;
                }

                // After a break, noOfMessages holds the number of messages that followed the
                // failing one. The row is committed only when the pass ran out (-1).
                if (noOfMessages < 0) {
                    try {
                        // The group's sends are committed on the server before its CSP row is
                        // committed, so a failure between the two leaves the row uncommitted.
                        m_cspSession.commitPendingTransaction();
                    } catch (JMSException je) {
                        throw new ConnectionFailedException(
                                PTPClientRepository.class,
                                "Failed_to_commit_transaction", je);
                    }
                    cspConnection.commitData(id, dest);
                } else {
                    // Messages of this group already sent are discarded; the row stays for a later call.
                    m_cspSession.rollback();
                    System.out
                            .println(FMQI18Nutil
                                    .getL10NMsg(
                                            PTPClientRepository.class,
                                            "Warning__Error_occurred_while_processing_messages_in_the_group_at_index__",
                                            new Long(id)));
                }

                // After a rollback the loop still moves on to the next row, and does not retry
                // this one in the same pass.
                id++;
                obj = cspConnection.readData(id, dest);
            }

        } catch (Exception e) {
            // Failures here are reported and wrapped as in the first phase. The finally block then
            // clears the flag and closes the transacted session on every exit, including the early
            // returns above.
            connection.onTransferFailure(e);
            sendingPending = false;
            if (TRACE.CSP > 4) {
                e.printStackTrace();
            }
            if (e instanceof ConnectionFailedException)
                throw (ConnectionFailedException) e;
            else
                throw new UnsuccessfulOperationException(
                        PTPClientRepository.class,
                        "Exception_with_error_message_", (Object) e.getMessage(), e);
        } finally {
            sendingPending = false;

            try {
                if (m_cspSender != null) {
                    m_cspSender.closeSender();
                }
                m_cspSender = null;
                if (m_cspSession != null) {
                    m_cspSession.close();
                }
                m_cspSession = null;
            } catch (JMSException je) {
            }
        }

    }

    /**
     * sends the pending messages to the server and forgets the known
     * destinations
     * 
     * @exception PelvibexException
     * @exception JMSException
     */
    void flush() throws UnsuccessfulOperationException, JMSException {
        // Once connected, ensureConnection does not reload table names, so after this clear later
        // passes only see tables named by later store calls.
        sendPendingMessages();
        destinations.removeAllElements();
    }

    void close() throws PelvibexException {
        // Closes the CSP handle only if ensureConnection opened one.
        if (cspConnection != null)
            // closing csp client repository handle
            cspConnection.close();
    }

    void purgeAllMessages() throws PelvibexException {
        // Uses cspConnection directly, without ensureConnection, so an earlier call must already
        // have opened the store.
        cspConnection.purgeAllMessages();
    }

    /**
     * returns true if the local repository still holds messages to be sent
     * 
     * @return boolean
     * @exception UnsuccessfulOperationException
     * @exception PelvibexException
     */
    public boolean isPendingMessageAvailableinCSP()
            throws UnsuccessfulOperationException, PelvibexException {
        ensureConnection();

        if (cspConnection == null)
            return false;

        boolean bLargeMsgSupport = connection.getServerProperties()
                .isLargeUTFSupported();
        try {
            String dest;
            Enumeration enumeration = destinations.elements();

            while (enumeration.hasMoreElements()) {
                dest = (String) enumeration.nextElement();
                if (dest.equalsIgnoreCase("transactions")) {
                    hasTransactions = true;
                    // will be handled below
                    continue;
                }

                // Any plain table with undeleted rows answers true at once, before the transacted
                // table is looked at.
                if (cspConnection.getUndeletedRowCount(dest) != 0)
                    return true;
            }

            // Reached only when every plain table has no undeleted rows, so the answer rests on
            // the transacted table's row count. If no transacted table has been seen, the method
            // falls through to false.
            if (hasTransactions == true) {
                dest = "transactions";

                long rowCount = cspConnection.getUndeletedRowCount(dest);

                if (rowCount == 0)
                    return false;
                else
                    return true;
            }
        } catch (Exception e) {
            if (TRACE.CSP > 4) {
                e.printStackTrace();
            }
            throw new UnsuccessfulOperationException(PTPClientRepository.class,
                    "Exception_with_error_message_", (Object) e.getMessage(), e);
        }
        return false;
    }

    /**
     * ensure if connection is created
     * 
     * @exception PelvibexException
     */
    private synchronized void ensureConnection() throws PelvibexException {
        // Synchronized, so concurrent first calls open the store only once; every later call
        // returns here at once.
        if (cspConnection != null)
            return;

        // The connection class is chosen by its fully qualified name through a CSPManager rooted
        // at rootPath.
        cspConnection = new CSPManager(rootPath)
                .createCSPConnection("pelvibex.jms.csp.def.CSPConnection");

        CSPConfiguration configuration = buildConfiguration();

        cspConnection.initialize(configuration);

        // retrieving available destinations
        Enumeration enumeration = cspConnection.destinations();
        // Table names the store already holds are appended to destinations, so sendPendingMessages
        // and isPendingMessageAvailableinCSP cover them too.
        while (enumeration.hasMoreElements()) {
            String destName = (String) enumeration.nextElement();
            destinations.addElement(destName);
        }
    }

    /**
     * builds the configurations from the pelvibexConnectionFactory
     * 
     * @return CSPConfiguration
     */
    private CSPConfiguration buildConfiguration() {
        CSPConfiguration configuration = new CSPConfiguration();

        // The store's connection id gets a ".ptp" suffix; for example, connection id "c1" gives
        // "c1.ptp".
        String connID = connId + "." + "ptp";

        configuration.setRootPath(rootPath);
        configuration.setConnID(connID);
        configuration.setTableNamePrefix(tableNamePrefix);

        Hashtable env = connection.parentConnectionFactory
                .getInitialContextEnvironment();

        // Without an initial-context environment only the root path, id and table prefix are set,
        // and the other settings keep CSPConfiguration's defaults.
        if (env == null)
            return configuration;

        // Each optional setting below is read as a string from the environment; a missing key or a
        // value that fails to parse leaves that setting unchanged.
        String temp = (String) env.get("CSPTableWaitIntervalOnGC");

        if (temp != null) {
            try {
                configuration.setTableWaitIntervalOnGC(Integer.parseInt(temp));
            } catch (Exception e) {
            }
        }

        temp = (String) env.get("CSPLRUEnabledForCacheTable");

        if (temp != null) {
            try {
                // Boolean.valueOf yields true only for "true" in any letter case, so any other
                // text turns LRU off.
                configuration.enableCacheTableLRU(Boolean.valueOf(temp).booleanValue());
            } catch (Exception e) {
            }
        }

        temp = (String) env.get("CSPMaxOpenHandleCount");

        if (temp != null) {
            try {
                configuration.setMaxOpenHandleCount(Integer.parseInt(temp));
            } catch (Exception e) {
            }
        }

        temp = (String) env.get("CSPSuggestOpenHandleCount");

        if (temp != null) {
            try {
                configuration.setSuggestedHandleCount(Integer.parseInt(temp));
            } catch (Exception e) {
            }
        }

        temp = (String) env.get("CSPSyncFrquency");

        if (temp != null) {
            try {
                // Parsed as a long, unlike the int-valued settings above.
                configuration.setSyncFrequency(Long.parseLong(temp));
            } catch (Exception e) {
            }
        }

        return configuration;
    }
}
