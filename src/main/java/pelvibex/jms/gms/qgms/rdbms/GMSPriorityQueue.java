/*
 * Stores and reads the messages of one priority level of a GMSQueue through numbered queries on an
 * IDBManager. It keeps two cursors in memory: lastIndex, the highest index pushed or loaded, and
 * nextDeliverableIndex, the lowest index still treated as deliverable, with -1 when none is known.
 * resolve must run first, because it supplies the logger and database manager that every other
 * method uses. loadIndices seeds both cursors from the database and push moves lastIndex forward.
 * pop scans forward from the cursor and applies expiry and selector checks, and it moves
 * nextDeliverableIndex through a further query when it hands out the message at the cursor.
 */
package pelvibex.jms.gms.qgms.rdbms;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.dependency.IDependencyResolvable;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.rdbms.IDBManager;
import pelvibex.jms.rdbms.ResultPacket;
import pelvibex.jms.rdbms.SQLQueryParameters;
import pelvibex.jms.selectors.ISelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;

import java.io.DataInput;
import java.io.DataOutput;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

class GMSPriorityQueue implements IDependencyResolvable, QGMSErrorCodes {
    /**
     * Bound into every insert and read alongside the queue id.
     */
    private int priority;

    private IPelvibexLogger logger;
    /**
     * Null until resolve runs; every database step depends on it.
     */
    private IDBManager dbManager = null;
    private GMSQueue queue;
    /**
     * Set by push, loadIndices, resetNextDeliverableIndex and updateNextDeliverableIndex; -1 means
     * no deliverable index is known.
     */
    private long nextDeliverableIndex = -1;
    /**
     * pop returns null as soon as its start index passes this value.
     */
    private long lastIndex = -1;


    /*
      NextDeliverableIndex logic:

      - Whenever a new message is received:-
            - if nextDeliverableIndex is -1, reset it to the index of the received message
            - in any case, reset lastIndex to the index of the received message
     */

    GMSPriorityQueue(int priority, GMSQueue queue) {
        this.priority = priority;
        this.queue = queue;
    }

    public void toStream(DataOutput out, int dataBuffSrlzLvl)
            throws PelvibexException {
    }

    public void fromStream(DataInput in, int dataBuffSrlzLvl)
            throws PelvibexException {
    }

    public void resolve(IDependencyResolver idf)
            throws PelvibexException {
        // Only an IQGMSDependencyResolver can supply the logger and database manager, so any other
        // resolver is rejected.
        if (!(idf instanceof IQGMSDependencyResolver))
            throw new PelvibexException("GMSPriorityQueue.INVALID_RESOLVER");

        IQGMSDependencyResolver resolver = (IQGMSDependencyResolver) idf;
        logger = resolver.getLoggerQGMS();
        dbManager = resolver.getDbManager();
    }

    void push(long index, ICommonMessage message, int msgOrigin) throws PelvibexException {
        // Parameters go in this order: index, queue id, priority, origin, serialized bytes, and
        // that order must match insert query 2.
        Vector vParams = new Vector(5);

        SQLQueryParameters param = new SQLQueryParameters();
        param.setValueAsLong(index);
        vParams.addElement(param);

        param = new SQLQueryParameters();
        param.setValueAsInt(queue.queueId);
        vParams.addElement(param);

        param = new SQLQueryParameters();
        param.setValueAsInt(priority);
        vParams.addElement(param);

        param = new SQLQueryParameters();
        param.setValueAsInt(msgOrigin);
        vParams.addElement(param);

        byte[] data = message.toByteArray();

        param = new SQLQueryParameters();
        param.setValueAsBytes(data);
        vParams.addElement(param);

        int updateCount = -1;

        // Payloads of up to 1024 bytes use the plain update; larger ones also pass the index as
        // the key parameter for blob query 73.
        if (data.length <= 1024) {
            dbManager.executeUpdateQuery(2, vParams);
            vParams.removeAllElements();
        } else {
            Vector vBlobParams = new Vector();
            SQLQueryParameters blobParam = new SQLQueryParameters();
            blobParam.setValueAsLong(index);
            vBlobParams.addElement(blobParam);
            updateCount = dbManager.executeUpdateQueryWithBlob(2, 73, vParams, vBlobParams);
            vParams.removeAllElements();
            vBlobParams.removeAllElements();
        }

        // updateCount is assigned only on the blob path, so this trace is written only for large
        // payloads whose update reports rows.
        if (updateCount > 0)
            logger.trace(GMSPriorityQueue.class, "trace.GMSPriorityQueue.push.toBeFilled0", new Long(index),
                    new Integer(priority), queue.getQueueName());

        vParams.removeAllElements();

        // The first message pushed while no cursor is known starts the cursor at its own index;
        // otherwise only lastIndex moves, so with a cursor of 5, pushing 9 sets lastIndex to 9 and
        // leaves the cursor at 5.
        if (nextDeliverableIndex == -1) {
            this.lastIndex = index;
            nextDeliverableIndex = lastIndex;
        } else this.lastIndex = index;
    }


    ICommonMessage pop(long lastMsgIndex, Vector vSelectors, boolean funcReq, int connId) throws PelvibexException {

        /*
          Start the read at the point where either the lastMsgIndex is greater than nextDeliverableIndex
          or after the nextDeliverableIndex
         */
        long msgId = lastMsgIndex + 1;
        // The start is the later of the caller's next index and the cursor; with a cursor of 15,
        // lastMsgIndex 10 starts at 15 and lastMsgIndex 20 starts at 21.
        msgId = ((nextDeliverableIndex > msgId) ? nextDeliverableIndex : msgId);

        // This also returns null when both cursors are -1 and lastMsgIndex is -1 or more.
        if (msgId > lastIndex)
            return null;

        ResultSet rsMsg = null;
        ICommonMessage msg = null;
        ResultPacket resultPacket = null;

        // Reused for every query in the loop; it is cleared after each query so the update and the
        // next read start empty.
        Vector v = new Vector(3);
        Connection con = null;

        // The loop ends when a message is kept, when an expired message returns null, or when a
        // read returns no rows.
        while (msg == null) {
            boolean entryFound = false;
            try {
                SQLQueryParameters param = new SQLQueryParameters();
                param.setValueAsInt(queue.queueId);
                v.addElement(param);

                param = new SQLQueryParameters();
                param.setValueAsLong(msgId);
                v.addElement(param);

                param = new SQLQueryParameters();
                param.setValueAsLong(priority);
                v.addElement(param);
                con = dbManager.getJDBCConnection();
                resultPacket = dbManager.executeReadQuery(3, v, con);
                v.removeAllElements();
                rsMsg = resultPacket.m_resultSet;
                while (rsMsg.next()) {
                    entryFound = true;

                    // The row's id replaces the requested one, so msgId tracks the row actually
                    // read.
                    msgId = rsMsg.getLong("message_id");

                    byte[] msgBytes = rsMsg.getBytes("message");
                    msg = PelvibexMessageFactory.generatePelvibexMessage(msgBytes);

                    // if the message counter is not equal to zero,
                    // the message is a client message, hence we
                    // need to construct the client message ID.

                    // Server Messages will come with the correct message ID
                    // which should not be changed

                    if (msg.getMessageCounter() != 0)
                        msg._setJMSMessageID(buildJMSMessageID(msg));

                    // Stamping the row id lets the cursor check after the loop compare it with
                    // nextDeliverableIndex.
                    msg.setGMSIndex(msgId);

                    String status = rsMsg.getString("status");
                    // Rows whose status is R come back flagged as redelivered.
                    if (status.equalsIgnoreCase("R")) {
                        msg.setJMSRedelivered(true);
                        logger.trace(GMSPriorityQueue.class, "trace.GMSPriorityQueue.pop.toBeFilled1", new Long(msgId));
                    }

                    // An expired message is deleted through the queue and listeners are told; the
                    // call returns null instead of moving on to a later row, and finally still
                    // closes the resources.
                    if (msg.hasExpired()) {
                        queue.deleteExpiredMessage(msg.getPriority(), msg.getGMSIndex());
                        queue.invokeServerExpiryMessageListeners(msg);
                        return null;
                    }

                    boolean selected = true;
                    // Every selector must accept the message, and the first rejection stops the
                    // check.
                    if (vSelectors != null && vSelectors.size() > 0) {
                        Enumeration enumeration = vSelectors.elements();
                        PelvibexMessage jmsMsg = (PelvibexMessage) msg.getJMSMessage();
                        while (enumeration.hasMoreElements()) {
                            ISelector selector = (ISelector) enumeration.nextElement();
                            selected = selector.isMessageSelected(jmsMsg);
                            logger.trace(GMSPriorityQueue.class, "trace.GMSPriorityQueue.readMessage.selector.toBeFilled0", selector.toString(), selected);
                            if (!selected) break;
                        }
                    }

                    // After a rejection the inner loop takes the next row, whose id overwrites
                    // msgId; if the rows run out, the outer loop queries again from one past the
                    // last rejected id.
                    if (!selected) {
                        logger.trace(GMSPriorityQueue.class, "trace.GMSPriorityQueue.pop.toBeFilled3", new Long(msgId));
                        msgId++;
                        msg = null;
                        continue;
                    }

                    // Only when funcReq is set does update query 15 run with the connection id,
                    // message id and queue id; showStatus passes false, so it reads without this
                    // write.
                    if (funcReq) {
                        SQLQueryParameters p;

                        p = new SQLQueryParameters();
                        p.setValueAsInt(connId);
                        v.addElement(p);

                        p = new SQLQueryParameters();
                        p.setValueAsLong(msgId);
                        v.addElement(p);

                        p = new SQLQueryParameters();
                        p.setValueAsInt(queue.queueId);
                        v.addElement(p);

                        dbManager.executeUpdateQuery(15, v);
                        logger.trace(GMSPriorityQueue.class, "trace.GMSPriorityQueue.pop.toBeFilled2", new Long(msgId));
                        v.removeAllElements();
                    }
                    break;
                }
                // Rows seen with none kept lead to another query; a kept message also gets here,
                // but msg is then non-null, so the while condition ends the loop.
                if (entryFound) {
                    continue;
                }
                break;
            } catch (PelvibexException ex) {
                throw new PelvibexException(GMSPriorityQueue.class, "FAILED_TO_EXECUTE_READ_QUERY",
                        "GMSPriorityQueue.pop.toBeFilled0", ex);
            } catch (SQLException ex) {
                throw new PelvibexException(GMSPriorityQueue.class, "FAILED_TO_EXECUTE_READ_QUERY", ex);
            } finally {
                // Runs on every exit, including return and continue, so each pass releases its
                // result packet and connection.
                dbManager.close(resultPacket);
                dbManager.close(con);
            }
        }

        // Only handing out the message at the cursor moves it forward; a message taken past the
        // cursor leaves it in place.
        if (funcReq && msg != null && msg.getGMSIndex() == nextDeliverableIndex) {
            updateNextDeliverableIndex();
            logger.trace(GMSPriorityQueue.class, "trace.GMSPriorityQueue.pop.toBeFilled4", new Long(nextDeliverableIndex));
        }
        return msg;
    }

    void resetNextDeliverableIndex(long messageId) {
        // Only moves the cursor back or sets it when none is known: with a cursor of 20, id 15
        // sets it to 15 and id 25 leaves it at 20.
        if (messageId < nextDeliverableIndex ||
                nextDeliverableIndex == -1) {
            nextDeliverableIndex = messageId;
        }
    }

    boolean containsDeliverableMessages() {
        // True when a cursor is known and has not passed the last index.
        return ((nextDeliverableIndex != -1) && (nextDeliverableIndex <= lastIndex));
    }


    /**
     * Both reads use the same parameters and connection; it returns true only when query 11 yields
     * a row, and lastIndex may still be loaded when false is returned.
     */
    boolean loadIndices() throws PelvibexException {
        ResultPacket resultPacket = null;
        ResultPacket resultPacketNDI = null;
        ResultSet rs = null;
        ResultSet rsNDI = null;
        Connection con = null;


        Vector v = new Vector(2);

        SQLQueryParameters param = new SQLQueryParameters();
        param.setValueAsInt(queue.queueId);
        v.addElement(param);

        param = new SQLQueryParameters();
        param.setValueAsInt(priority);
        v.addElement(param);

        try {
            con = dbManager.getJDBCConnection();

            resultPacket = dbManager.executeReadQuery(12, v, con);
            rs = resultPacket.m_resultSet;
            if (rs.next()) {
                lastIndex = rs.getLong(1);
                logger.trace(GMSPriorityQueue.class, "trace.GMSPriorityQueue.loadIndices.toBeFilled5",
                        queue.getQueueName(), new Integer(priority), new Long(lastIndex));
            }

            resultPacketNDI = dbManager.executeReadQuery(11, v, con);
            rsNDI = resultPacketNDI.m_resultSet;

            if (rsNDI.next()) {
                nextDeliverableIndex = rsNDI.getLong(1);

                logger.trace(GMSPriorityQueue.class, "trace.GMSPriorityQueue.loadIndices.toBeFilled6",
                        queue.getQueueName(), new Integer(priority), new Long(nextDeliverableIndex));
                return true;
            }
        } catch (PelvibexException ex) {
            throw new PelvibexException(GMSPriorityQueue.class, "UNABLE_TO_LOAD_INDICES_AT_STARTUP",
                    "GMSPriorityQueue.loadIndices.toBeFilled2", queue.getQueueName(), new Integer(priority), ex);
        } catch (SQLException ex) {
            throw new PelvibexException(GMSPriorityQueue.class, "UNABLE_TO_LOAD_INDICES_AT_STARTUP",
                    "GMSPriorityQueue.loadIndices.toBeFilled3", queue.getQueueName(), new Integer(priority), ex);
        } finally {
            dbManager.close(resultPacket);
            dbManager.close(resultPacketNDI);
            dbManager.close(con);
        }
        return false;
    }

    void deleteExpiredMessage(long gmsIndex) throws PelvibexException {
        // Expiring any message other than the one at the cursor leaves the cursor alone.
        if (nextDeliverableIndex == gmsIndex)
            updateNextDeliverableIndex();
    }

    void showStatus() throws PelvibexException {
        // Reads from the later of index 0 and the cursor, with no selectors and no status write,
        // and the message read is discarded.
        pop(-1, null, false, 0);
    }

    /**
     * Query 7, given the queue id, the current cursor and the priority, gives the next id; if
     * there is no row the cursor becomes -1, and containsDeliverableMessages stays false until a
     * push or a reset.
     */
    private void updateNextDeliverableIndex() throws PelvibexException {
        ResultSet rs = null;
        Connection con = null;

        Vector v = new Vector(2);

        SQLQueryParameters param = new SQLQueryParameters();
        param.setValueAsInt(queue.queueId);
        v.addElement(param);

        param = new SQLQueryParameters();
        param.setValueAsLong(nextDeliverableIndex);
        v.addElement(param);

        param = new SQLQueryParameters();
        param.setValueAsLong(priority);
        v.addElement(param);

        ResultPacket resultPacket = null;

        try {
            con = dbManager.getJDBCConnection();
            resultPacket = dbManager.executeReadQuery(7, v, con);
            v.removeAllElements();
            rs = resultPacket.m_resultSet;

            if (rs.next()) {
                nextDeliverableIndex = rs.getLong("message_id");
            } else
                nextDeliverableIndex = -1;
        } catch (PelvibexException ex) {
            throw new PelvibexException(GMSPriorityQueue.class, "FAILED_TO_UPDATE_NDI",
                    "GMSPriorityQueue.updateNextDeliverableIndex.toBeFilled4", queue.getQueueName(), ex);
        } catch (SQLException ex) {
            throw new PelvibexException(GMSPriorityQueue.class, "FAILED_TO_UPDATE_NDI",
                    "GMSPriorityQueue.updateNextDeliverableIndex.toBeFilled5", queue.getQueueName(), ex);
        } finally {
            dbManager.close(resultPacket);
            dbManager.close(con);
        }
    }

    /**
     * For example, token 3, connection 12 and counter 7 give "ID:3_f_12_f_7".
     */
    private String buildJMSMessageID(ICommonMessage msg) {

        int connToken = msg.getConnectionToken();
        long connId = msg.getConnectionID();
        long count = msg.getMessageCounter();
        return "ID:" + connToken + "_f_" + connId
                + "_f_" + count;
    }
}
