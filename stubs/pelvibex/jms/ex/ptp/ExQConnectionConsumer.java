// Stand-in for a queue connection consumer of the MQ server ("the kernel", not in this project):
// the server-side object behind a client's connection consumer (server session pool).
package pelvibex.jms.ex.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.gms.qgms.IGMSQueueReader;
import pelvibex.jms.runtime.ptp.PelvibexQueueIndex;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.ptp.ILPCCallback;
import pelvibex.jms.services.ptp.IQConnectionConsumer;
import pelvibex.jms.services.ptp.IQueueIndex;
import pelvibex.jms.util.IPelvibexQueue;

import java.util.Vector;

import javax.jms.DeliveryMode;

/**
 * Reads its queue through a reader of each queue store. Every read() grants one message, handed to
 * the ILPCCallback (set by the client listener) as the bytes of ICommonMessage.toByteArray. A read
 * message stays in the store until its index is committed; closing gives back the rest.
 */
public class ExQConnectionConsumer extends ExQueueConsumer implements IQConnectionConsumer
{
    private ExQueueConnection m_connection;
    private String m_queueName;
    private int m_token;
    private IGMSQueueReader m_persistentReader;
    private IGMSQueueReader m_nonPersistentReader;
    private ILPCCallback m_callback;
    private boolean m_closed = false;
    /** messages granted by read() and not yet handed over */
    private int m_credit = 0;
    /** PelvibexQueueIndex of each message read and not yet committed */
    private Vector m_unacknowledged = new Vector();
    private boolean m_persistentFirst = true;

    ExQConnectionConsumer(ExQueueConnection connection, String queueName, String messageSelector) throws PelvibexException
    {
        m_connection = connection;
        m_queueName = queueName.toUpperCase();
        m_token = connection.getManager().nextToken();
        if (messageSelector != null && messageSelector.trim().length() == 0)
            messageSelector = null;
        m_persistentReader = connection.getManager().getStoreQueue(m_queueName, true).createReader(messageSelector);
        m_nonPersistentReader = connection.getManager().getStoreQueue(m_queueName, false).createReader(messageSelector);
        connection.getManager().addConsumer(m_queueName, this);
    }

    public int getToken()
    {
        return m_token;
    }

    public synchronized void setLPCCallback(ILPCCallback callback)
    {
        m_callback = callback;
    }

    synchronized void checkOpen() throws PelvibexException
    {
        if (m_closed)
            throw new PelvibexException(ExQConnectionConsumer.class, "CONSUMER_CLOSED", "Connection_consumer_is_closed");
    }

    /**
     * Asks for the next message; it is handed over now or as soon as one arrives.
     */
    public synchronized void read() throws PelvibexException
    {
        checkOpen();
        m_credit = 1;
        deliver();
    }

    public void commitIndex(IQueueIndex index) throws PelvibexException
    {
        synchronized (this)
        {
            checkOpen();
            reader(index).delete(index.getPriority(), index.getIndex());
            forget(index);
        }
    }

    public void commitIndexList(IPelvibexQueue indexList) throws PelvibexException
    {
        while (indexList != null && indexList.getSize() > 0)
            commitIndex((IQueueIndex) indexList.pop());
    }

    /**
     * Gives the message back to the queue (a rolled back transaction of a server session).
     */
    void rollbackIndex(IQueueIndex index) throws PelvibexException
    {
        synchronized (this)
        {
            checkOpen();
            reader(index).rollback(index.getPriority(), index.getIndex());
            forget(index);
        }
        m_connection.getManager().messagesArrived(m_queueName);
    }

    private IGMSQueueReader reader(IQueueIndex index)
    {
        return (index.getDeliveryMode() == DeliveryMode.PERSISTENT) ? m_persistentReader : m_nonPersistentReader;
    }

    private void forget(IQueueIndex index)
    {
        m_unacknowledged.remove(new PelvibexQueueIndex(index.getPriority(), index.getIndex(), index.getDeliveryMode()));
    }

    /**
     * Gives back the messages read and not committed. A second close does nothing.
     */
    public void close() throws PelvibexException
    {
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
            m_credit = 0;
            m_connection.getManager().removeConsumer(m_queueName, this);
            for (int i = 0; i < m_unacknowledged.size(); i++)
            {
                IQueueIndex index = (IQueueIndex) m_unacknowledged.get(i);
                reader(index).rollback(index.getPriority(), index.getIndex());
            }
            m_unacknowledged.clear();
            m_persistentReader.close();
            m_nonPersistentReader.close();
        }
        m_connection.removeConnectionConsumer(this);
        m_connection.getManager().messagesArrived(m_queueName);
    }

    /**
     * Hands over the granted message if one is there and the connection is started.
     */
    synchronized void deliver()
    {
        if (m_closed || m_callback == null || m_credit <= 0 || !m_connection.isStarted())
            return;
        try
        {
            boolean persistent = m_persistentFirst;
            m_persistentFirst = !m_persistentFirst;
            ICommonMessage message = (persistent ? m_persistentReader : m_nonPersistentReader).readNext();
            if (message == null)
            {
                persistent = !persistent;
                message = (persistent ? m_persistentReader : m_nonPersistentReader).readNext();
            }
            if (message == null)
                return;
            m_unacknowledged.add(new PelvibexQueueIndex(message.getPriority(), message.getGMSIndex(), persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT));
            m_credit--;
            m_connection.getManager().getMessageCounts().read();
            m_callback.deliverMessage(message.toByteArray());
        }
        catch (Exception e)
        {
            m_credit = 0;
            m_connection.getManager().getLogger().debug(e);
        }
    }
}
