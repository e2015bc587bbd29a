// Stand-in for a queue receiver of the MQ server ("the kernel", not in this project): the
// server-side object behind one client queue receiver.
package pelvibex.jms.ex.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.gms.qgms.IGMSQueueReceiver;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.ptp.ILPCCallback;
import pelvibex.jms.services.ptp.IQueueIndex;
import pelvibex.jms.services.ptp.IQueueIndexPacket;
import pelvibex.jms.services.ptp.IQueueReceiver;

/**
 * Reads its queue through one receiver of each queue store (persistent and non-persistent), which
 * also evaluate the selector, and hands the messages to the client's ILPCCallback as the bytes of
 * ICommonMessage.toByteArray.
 *
 * A request (queueReceive, receive) grants up to prefetchCount messages (and about prefetchSize
 * bytes). queueReceive and a waiting receive stay open until granted; a receive without wait takes
 * only what is there. A delivered message stays in the store until an acknowledgement commits
 * it; closing the receiver gives back the ones not committed.
 */
public class ExQueueReceiver extends ExQueueConsumer implements IQueueReceiver
{
    private ExQueueSession m_session;
    private String m_queueName;
    private String m_receiverId;
    private int m_token;
    private IGMSQueueReceiver m_persistentReceiver;
    private IGMSQueueReceiver m_nonPersistentReceiver;
    private ILPCCallback m_callback;
    private boolean m_closed = false;

    private int m_prefetchCount = 3;
    private int m_prefetchSize = 262144;

    /** messages still granted by the open request */
    private int m_credit = 0;
    /** messages and bytes handed over for the open request */
    private int m_delivered = 0;
    private long m_deliveredBytes = 0;
    /** the two stores take turns in being read first */
    private boolean m_persistentFirst = true;

    ExQueueReceiver(ExQueueSession session, String queueName, String messageSelector, String receiverId,
                    IQueueIndexPacket indexPacket) throws PelvibexException
    {
        m_session = session;
        m_queueName = queueName.toUpperCase();
        m_token = session.getManager().nextToken();
        m_receiverId = (receiverId != null) ? receiverId
                : "ExReceiver_" + session.getConnection().getConnectionId() + "_" + m_token;
        if (messageSelector != null && messageSelector.trim().length() == 0)
            messageSelector = null;

        IQueueIndex persistentIndex = (indexPacket == null) ? null : indexPacket.getPersistentIndex();
        IQueueIndex nonPersistentIndex = (indexPacket == null) ? null : indexPacket.getNonPersistentIndex();
        m_persistentReceiver = createStoreReceiver(true, messageSelector, receiverId != null, persistentIndex);
        try
        {
            m_nonPersistentReceiver = createStoreReceiver(false, messageSelector, receiverId != null, nonPersistentIndex);
        }
        catch (PelvibexException e)
        {
            m_persistentReceiver.close();
            throw e;
        }
        session.getManager().addConsumer(m_queueName, this);
    }

    /**
     * A receiver the client had before keeps the messages it consumed up to the index; what else
     * it held goes back to the queue.
     */
    private IGMSQueueReceiver createStoreReceiver(boolean persistent, String selector, boolean recreated,
                                                  IQueueIndex lastIndex) throws PelvibexException
    {
        if (!recreated)
            return m_session.getManager().getStoreQueue(m_queueName, persistent).createReceiver(m_receiverId, selector);
        long index = (lastIndex == null) ? -1 : lastIndex.getIndex();
        int priority = (lastIndex == null) ? -1 : lastIndex.getPriority();
        return m_session.getManager().getStoreQueue(m_queueName, persistent).createReceiver(m_receiverId, selector, index, priority);
    }

    public int getToken()
    {
        return m_token;
    }

    public String getReceiverId()
    {
        return m_receiverId;
    }

    public synchronized void setLPCCallback(ILPCCallback callback)
    {
        m_callback = callback;
    }

    public synchronized void setPrefetchCount(int prefetchCount) throws PelvibexException
    {
        checkOpen();
        m_prefetchCount = prefetchCount;
    }

    public synchronized void setPrefetchSize(int prefetchSize) throws PelvibexException
    {
        checkOpen();
        m_prefetchSize = prefetchSize;
    }

    synchronized void checkOpen() throws PelvibexException
    {
        if (m_closed)
            throw new PelvibexException(ExQueueReceiver.class, "RECEIVER_CLOSED", "Receiver_is_closed");
    }

    /**
     * @param commitOption true commits the messages delivered up to the packet's indexes, false
     *                     gives them back to the queue
     */
    public void ack(boolean commitOption, IQueueIndexPacket indexPacket) throws PelvibexException
    {
        synchronized (this)
        {
            checkOpen();
            if (indexPacket == null)
                return;
            if (commitOption)
            {
                commit(m_persistentReceiver, indexPacket.getPersistentIndex());
                commit(m_nonPersistentReceiver, indexPacket.getNonPersistentIndex());
                return;
            }
            rollback(m_persistentReceiver, indexPacket.getPersistentIndex());
            rollback(m_nonPersistentReceiver, indexPacket.getNonPersistentIndex());
        }
        m_session.getManager().messagesArrived(m_queueName);
    }

    private static void commit(IGMSQueueReceiver receiver, IQueueIndex index) throws PelvibexException
    {
        if (index != null)
            receiver.commit(index.getPriority(), index.getIndex(), true);
    }

    private static void rollback(IGMSQueueReceiver receiver, IQueueIndex index) throws PelvibexException
    {
        if (index != null)
            receiver.rollback(index.getPriority(), index.getIndex(), true);
    }

    /**
     * Gives back the messages not committed. A second close does nothing.
     */
    public void close() throws PelvibexException
    {
        boolean rolledBack;
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
            m_credit = 0;
            m_session.getManager().removeConsumer(m_queueName, this);
            rolledBack = m_persistentReceiver.close();
            rolledBack |= m_nonPersistentReceiver.close();
        }
        m_session.removeReceiver(this);
        if (rolledBack)
            m_session.getManager().messagesArrived(m_queueName);
    }

    /**
     * The stores keep no association with a global transaction: the session's XA branch does.
     */
    public void associateWithGlobalTransaction(IQueueIndexPacket indexPacket) throws PelvibexException
    {
        checkOpen();
        m_session.associateWithGlobalTransaction(this, indexPacket);
    }

    /**
     * Hands over what the open request still grants.
     */
    public void start() throws PelvibexException
    {
        checkOpen();
        deliver();
    }

    /**
     * A timed (hasBlocking) or no-wait receive.
     *
     * @param indexPacket the messages consumed so far, committed first when isLocal is true
     * @return true when a message was handed over during the call
     */
    public synchronized boolean receive(boolean hasBlocking, IQueueIndexPacket indexPacket, boolean isLocal) throws PelvibexException
    {
        request(indexPacket, isLocal);
        deliver();
        if (!hasBlocking)
            m_credit = 0;
        return m_delivered > 0;
    }

    /**
     * A blocking receive or a listener's request: open until granted.
     *
     * @param local true commits the packet first (the client acknowledges automatically)
     */
    public synchronized void queueReceive(IQueueIndexPacket indexPacket, boolean local) throws PelvibexException
    {
        request(indexPacket, local);
        deliver();
    }

    private void request(IQueueIndexPacket indexPacket, boolean acknowledge) throws PelvibexException
    {
        checkOpen();
        if (acknowledge && indexPacket != null)
        {
            commit(m_persistentReceiver, indexPacket.getPersistentIndex());
            commit(m_nonPersistentReceiver, indexPacket.getNonPersistentIndex());
        }
        m_credit = m_prefetchCount;
        m_delivered = 0;
        m_deliveredBytes = 0;
    }

    /**
     * Ends the open request (a timed receive that expired).
     *
     * @return true when the request had handed over nothing, false when a message is on its way
     */
    public synchronized boolean cancelReceiveJob() throws PelvibexException
    {
        checkOpen();
        m_credit = 0;
        return m_delivered == 0;
    }

    /**
     * Hands over messages while the request grants them and the connection is started. If the
     * callback fails the request ends; the message stays delivered until the receiver closes.
     */
    synchronized void deliver()
    {
        while (!m_closed && m_callback != null && m_credit > 0 && m_session.getConnection().isStarted()
                && (m_delivered == 0 || m_deliveredBytes < m_prefetchSize))
        {
            try
            {
                IGMSQueueReceiver first = m_persistentFirst ? m_persistentReceiver : m_nonPersistentReceiver;
                IGMSQueueReceiver second = m_persistentFirst ? m_nonPersistentReceiver : m_persistentReceiver;
                m_persistentFirst = !m_persistentFirst;
                IGMSQueueReceiver from = first;
                ICommonMessage message = first.readNext(0);
                if (message == null)
                {
                    from = second;
                    message = second.readNext(0);
                }
                if (message == null)
                    return;
                from.touch(message.getPriority(), message.getGMSIndex());
                byte[] bytes = message.toByteArray();
                m_credit--;
                m_delivered++;
                m_deliveredBytes += bytes.length;
                m_session.getManager().getMessageCounts().read();
                m_callback.deliverMessage(bytes);
            }
            catch (Exception e)
            {
                m_credit = 0;
                m_session.getManager().getLogger().debug(e);
            }
        }
    }
}
