// Stand-in for a queue sender of the MQ server ("the kernel", not in this project): the
// server-side object behind one client queue sender.
package pelvibex.jms.ex.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.admin.PermissionImpl;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IPTPMessageGroup;
import pelvibex.jms.services.ptp.IQueueSender;

/**
 * Stores sent messages in the queue store of their delivery mode. A sender made for a queue sends
 * there when no other queue is named; an unidentified sender needs the queue with every message.
 */
public class ExQueueSender implements IQueueSender
{
    private ExQueueSession m_session;
    private String m_queueName;
    private int m_token;
    private boolean m_closed = false;

    ExQueueSender(ExQueueSession session, String queueName)
    {
        m_session = session;
        m_queueName = queueName;
        m_token = session.getManager().nextToken();
    }

    public int getTokenID()
    {
        return m_token;
    }

    public int getToken()
    {
        return m_token;
    }

    /**
     * @return the sender's queue, or null for one that names the queue with every message
     */
    String getQueueName()
    {
        return m_queueName;
    }

    synchronized void checkOpen() throws PelvibexException
    {
        if (m_closed)
            throw new PelvibexException(ExQueueSender.class, "SENDER_CLOSED", "Sender_is_closed");
    }

    /**
     * For an in-VM client this object stands where the client's sender proxy stands, so a failure
     * is handed on as the proxy does: linked under MESSAGE_PUBLISH_FAILURE_ERROR (the client maps
     * the linked code, e.g. an unknown queue to InvalidDestinationException).
     *
     * @param queueName the queue, or null or "" for the sender's own queue
     * @return the server time, or -1 when the store had no room (the client sends it again)
     */
    public long send(String queueName, ICommonMessage message) throws PelvibexException
    {
        try
        {
            checkOpen();
            if (queueName == null || queueName.length() == 0)
                queueName = m_queueName;
            if (!isOwnQueue(queueName) && !m_session.getManager().isQueueKnown(queueName))
                throw new PelvibexException(ExQueueSender.class, "ADMINISTERED_OBJECT_DOESNOT_EXISTS", "Queue_does_not_exist_", queueName);
            if (!isOwnQueue(queueName))
                m_session.getConnection().checkPermission(queueName, PermissionImpl.QUEUE_SENDER_PERMISSION);
            return m_session.store(queueName, message);
        }
        catch (PelvibexException e)
        {
            if (!m_session.getConnection().isForLPC())
                throw e;
            throw new UnsuccessfulOperationException(ExQueueSender.class, "MESSAGE_PUBLISH_FAILURE_ERROR", "Send_failed", e);
        }
    }

    /**
     * The own queue was checked (and its permission) when the sender was made.
     */
    private boolean isOwnQueue(String queueName)
    {
        return queueName != null && queueName.equalsIgnoreCase(m_queueName);
    }

    /**
     * Stores a batch of messages.
     *
     * @return the server time
     */
    public long sendMessages(IPTPMessageGroup messageGroup) throws PelvibexException
    {
        checkOpen();
        m_session.storeGroup(messageGroup, m_queueName);
        return System.currentTimeMillis();
    }

    public void close()
    {
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
        }
        m_session.removeSender(this);
    }
}
