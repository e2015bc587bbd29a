// Stand-in for a queue session of the MQ server ("the kernel", not in this project): the
// server-side object behind one client queue session.
package pelvibex.jms.ex.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.runtime.admin.PermissionImpl;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IPTPMessageGroup;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.ptp.IQueueAcknowledgement;
import pelvibex.jms.services.ptp.IQueueBrowser;
import pelvibex.jms.services.ptp.IQueueIndex;
import pelvibex.jms.services.ptp.IQueueIndexPacket;
import pelvibex.jms.services.ptp.IQueueReceiver;
import pelvibex.jms.services.ptp.IQueueSender;
import pelvibex.jms.services.ptp.IQueueSession;
import pelvibex.jms.util.IPelvibexQueue;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * Makes senders, receivers and browsers, and carries out the local transactions: commit stores
 * the message group and acknowledges what the acknowledgement names; rollback gives back what it
 * names.
 */
public class ExQueueSession implements IQueueSession
{
    private ExQueueConnection m_connection;
    private int m_token;
    private boolean m_closed = false;

    private Vector m_senders = new Vector();
    private Vector m_receivers = new Vector();
    private Vector m_browsers = new Vector();

    protected ExQueueSession(ExQueueConnection connection)
    {
        m_connection = connection;
        m_token = connection.getManager().nextToken();
    }

    public int getToken()
    {
        return m_token;
    }

    ExQueueConnection getConnection()
    {
        return m_connection;
    }

    ExPTPServiceManager getManager()
    {
        return m_connection.getManager();
    }

    synchronized void checkOpen() throws PelvibexException
    {
        if (m_closed)
            throw new PelvibexException(ExQueueSession.class, "SESSION_CLOSED", "Session_is_closed");
    }

    /**
     * @param name the sender's queue, or null (or "") for a sender that names the queue with
     *             every message
     */
    public IQueueSender createQueueSender(String name) throws PelvibexException
    {
        checkOpen();
        if (name != null && name.length() == 0)
            name = null;
        if (name != null && !getManager().isQueueKnown(name))
            throw new PelvibexException(ExQueueSession.class, "ERR_INVALID_DESTINATION_HANDLE", "Queue_does_not_exist_", name);
        m_connection.checkPermission(name, PermissionImpl.QUEUE_SENDER_PERMISSION);
        ExQueueSender sender = new ExQueueSender(this, name);
        m_senders.add(sender);
        getManager().senderEvent(name, true);
        return sender;
    }

    public IQueueBrowser createQueueBrowser(String name, String messageSelector) throws PelvibexException
    {
        checkOpen();
        checkQueue(name);
        m_connection.checkPermission(name, PermissionImpl.QUEUE_BROWSER_PERMISSION);
        ExQueueBrowser browser = new ExQueueBrowser(this, name, messageSelector);
        m_browsers.add(browser);
        return browser;
    }

    public IQueueReceiver createQueueReceiver(String name, String messageSelector) throws PelvibexException
    {
        return createQueueReceiver(name, messageSelector, null, null);
    }

    /**
     * @param receiverId  the id of a receiver the client had before (revalidation), or null
     * @param indexPacket the last messages that receiver consumed, or null
     */
    public IQueueReceiver createQueueReceiver(String queueName, String messageSelector, String receiverId,
                                              IQueueIndexPacket indexPacket) throws PelvibexException
    {
        checkOpen();
        checkQueue(queueName);
        ExQueueConnection owner = getManager().getTemporaryQueueOwner(queueName);
        if (owner != null && owner != m_connection)
            throw new PelvibexException(ExQueueSession.class, "TEMPORARY_QUEUE_OF_ANOTHER_CONNECTION", "Temporary_queue_of_another_connection_", queueName);
        m_connection.checkPermission(queueName, PermissionImpl.QUEUE_RECEIVER_PERMISSION);
        ExQueueReceiver receiver = new ExQueueReceiver(this, queueName, messageSelector, receiverId, indexPacket);
        m_receivers.add(receiver);
        return receiver;
    }

    private void checkQueue(String queueName) throws PelvibexException
    {
        if (!getManager().isQueueKnown(queueName))
            throw new PelvibexException(ExQueueSession.class, "INVALID_DESTINATION_HANDLE", "Queue_does_not_exist_", queueName);
    }

    /**
     * Stores the messages of the group, then acknowledges the receivers' and connection consumers'
     * messages named by the acknowledgement.
     *
     * @return the server time
     */
    public long commit(IPTPMessageGroup messageGroup, IQueueAcknowledgement acknow) throws PelvibexException
    {
        checkOpen();
        if (messageGroup != null)
            storeGroup(messageGroup, null);
        if (acknow != null)
        {
            Enumeration receivers = acknow.getValidConsumers();
            while (receivers != null && receivers.hasMoreElements())
            {
                IQueueReceiver receiver = (IQueueReceiver) receivers.nextElement();
                receiver.ack(true, acknow.getConsumerInfo(receiver));
            }
            Enumeration consumers = acknow.getValidConnectionConsumers();
            while (consumers != null && consumers.hasMoreElements())
            {
                int token = ((Integer) consumers.nextElement()).intValue();
                ExQConnectionConsumer consumer = m_connection.getConnectionConsumer(token);
                if (consumer != null)
                    consumer.commitIndexList(acknow.getConnectionConsumerInfo(token));
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * Gives back what the acknowledgement names: a receiver's messages up to its packet, a
     * connection consumer's listed messages. (A current client rolls its receivers back locally
     * and names only connection consumers.)
     */
    public void rollback(IQueueAcknowledgement acknow) throws PelvibexException
    {
        checkOpen();
        if (acknow == null)
            return;
        Enumeration receivers = acknow.getValidConsumers();
        while (receivers != null && receivers.hasMoreElements())
        {
            IQueueReceiver receiver = (IQueueReceiver) receivers.nextElement();
            receiver.ack(false, acknow.getConsumerInfo(receiver));
        }
        Enumeration consumers = acknow.getValidConnectionConsumers();
        while (consumers != null && consumers.hasMoreElements())
        {
            int token = ((Integer) consumers.nextElement()).intValue();
            ExQConnectionConsumer consumer = m_connection.getConnectionConsumer(token);
            IPelvibexQueue indexes = acknow.getConnectionConsumerInfo(token);
            while (consumer != null && indexes != null && indexes.getSize() > 0)
                consumer.rollbackIndex((IQueueIndex) indexes.pop());
        }
    }

    /**
     * Stores every message of the group in its queue: the message's queue name, else its
     * JMSDestination, else the given default queue. A queue other than the default (whose sender
     * was checked when it was made) needs the sender permission.
     */
    void storeGroup(IPTPMessageGroup messageGroup, String defaultQueue) throws PelvibexException
    {
        while (messageGroup.getMessageCount() > 0)
        {
            ICommonMessage message = messageGroup.pop();
            if (message == null)
                continue;
            String queueName = message.getQueueName();
            if ((queueName == null || queueName.length() == 0) && message instanceof PelvibexMessage)
            {
                try
                {
                    Queue destination = (Queue) ((PelvibexMessage) message).getJMSDestination();
                    if (destination != null)
                        queueName = destination.getQueueName();
                }
                catch (JMSException e)
                {
                    throw new PelvibexException(e);
                }
            }
            if (queueName == null || queueName.length() == 0)
                queueName = defaultQueue;
            if (!getManager().isQueueKnown(queueName))
                throw new PelvibexException(ExQueueSession.class, "ADMINISTERED_OBJECT_DOESNOT_EXISTS", "Queue_does_not_exist_", queueName);
            if (!queueName.equalsIgnoreCase(defaultQueue))
                m_connection.checkPermission(queueName, PermissionImpl.QUEUE_SENDER_PERMISSION);
            store(queueName, message);
        }
    }

    /**
     * Stamps a message the session's senders send with the sending connection's token and id, as
     * the publish path does, and stores it (an XA session holds it in its branch).
     *
     * @return the server time, or -1 when the store had no room
     */
    protected long store(String queueName, ICommonMessage message) throws PelvibexException
    {
        message.setConnectionToken(getConnection().getToken());
        message.setConnectionID(getConnection().getConnectionId());
        if (message.getMessageCounter() != 0)
            message._setJMSMessageID(getConnection().getBaseMessageID() + message.getMessageCounter());
        return getManager().store(queueName, message);
    }

    /**
     * A receiver's messages up to the packet's indexes go with the global transaction the
     * session works in; a session outside XA has none, so nothing is done.
     */
    protected void associateWithGlobalTransaction(ExQueueReceiver receiver, IQueueIndexPacket indexPacket)
            throws PelvibexException
    {
    }

    /**
     * Closes the senders, receivers and browsers. A second close does nothing.
     */
    public void close() throws PelvibexException
    {
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
        }
        Object[] receivers = m_receivers.toArray();
        for (int i = 0; i < receivers.length; i++)
            ((ExQueueReceiver) receivers[i]).close();
        Object[] senders = m_senders.toArray();
        for (int i = 0; i < senders.length; i++)
            ((ExQueueSender) senders[i]).close();
        Object[] browsers = m_browsers.toArray();
        for (int i = 0; i < browsers.length; i++)
            ((ExQueueBrowser) browsers[i]).close();
        m_connection.removeSession(this);
    }

    void removeSender(ExQueueSender sender)
    {
        m_senders.remove(sender);
        getManager().senderEvent(sender.getQueueName(), false);
    }

    void removeReceiver(ExQueueReceiver receiver)
    {
        m_receivers.remove(receiver);
    }

    void removeBrowser(ExQueueBrowser browser)
    {
        m_browsers.remove(browser);
    }

    /**
     * Hands the receivers what they asked for while the connection was stopped.
     */
    void deliverRequested()
    {
        Object[] receivers = m_receivers.toArray();
        for (int i = 0; i < receivers.length; i++)
            ((ExQueueReceiver) receivers[i]).deliver();
    }

    public QueueMetaData getQueue(String queueName) throws PelvibexException
    {
        checkOpen();
        return getManager().getQueueMetaData(queueName);
    }

    /**
     * @param creator the name the client wants (recreating its temporary queue), or null
     */
    public String createTemporaryQueue(String creator) throws PelvibexException
    {
        checkOpen();
        return m_connection.createTemporaryQueue(creator);
    }
}
