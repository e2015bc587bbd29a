// Stands in for the MQ server's ("kernel's") record of one client topic connection, which this
// project does not hold: the server connection, the tokens of its objects, its receive socket and
// the pushing of its subscribers' messages.
package pelvibex.jms.ex.krpc;

import pelvibex.jms.common.DurableSubscriberKilledException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.pubsub.ExTopicConnection;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.pubsub.ITopicConnection;
import pelvibex.jms.util.OptByteArrayOutputStream;
import pelvibex.jms.util.queues.ControlledQueue;

import java.io.IOException;
import java.util.Hashtable;

import javax.jms.JMSException;

/**
 * One client topic connection. Its sync socket carries the requests of its sessions,
 * publishers, subscribers, browsers and durable connection consumers, whose tokens are looked up
 * in the tables here (sessions, browsers and log handlers in the inherited ones). The server
 * connection puts the messages for its subscribers into its message queue, each naming its
 * consumer by the hashCode of the server subscriber (or durable connection consumer); once the
 * client registers its receive socket (2108) a thread of this record pushes them there.
 */
class ExTopicClientConnection extends ExClientConnection implements Runnable
{
    /** Bytes after which a push frame is sent and the next one begun. */
    private static final int PUSH_FRAME_SIZE = 32 * 1024;

    private final ITopicConnection m_topicConnection;
    private Thread m_pusher;
    private boolean m_started;

    /** Token -> server publisher, subscriber, durable connection consumer. */
    final Hashtable m_publishers = new Hashtable();
    final Hashtable m_subscribers = new Hashtable();
    final Hashtable m_dConsumers = new Hashtable();
    /** Publisher token -> the topic it was created for (absent for unidentified publishers). */
    final Hashtable m_publisherTopics = new Hashtable();
    /** Integer hashCode of a server subscriber or durable connection consumer -> Integer token. */
    final Hashtable m_consumerTokens = new Hashtable();

    ExTopicClientConnection(ExConnectionManager manager, int token, ITopicConnection connection)
    {
        super(manager, token, connection.getConnectionID(), null);
        m_topicConnection = connection;
        ((ExTopicConnection) connection).setClientIdentity(token, connection.getConnectionID());
    }

    ITopicConnection getTopicConnection()
    {
        return m_topicConnection;
    }

    /**
     * Starts the server connection unless it runs already (the client's first start registers
     * its receive socket or polls; a restart after stop says so).
     */
    synchronized void start(boolean restart) throws PelvibexException
    {
        if (m_started && !restart)
            return;
        m_topicConnection.start();
        m_started = true;
    }

    /**
     * Starts the thread that pushes the queued messages on the receive socket.
     */
    synchronized void startPushing()
    {
        if (m_pusher != null || m_closed)
            return;
        m_pusher = new Thread(this, "PelvibexMQ Topic Push " + getToken());
        m_pusher.setDaemon(true);
        m_pusher.start();
    }

    /**
     * Pushes until the queue closes (the server connection closed) or the receive socket fails:
     * each frame (type 2, no error, the packet) takes what the queue holds, up to about
     * PUSH_FRAME_SIZE bytes.
     */
    public void run()
    {
        try
        {
            ControlledQueue queue = m_topicConnection.getMessageQueue();
            OptByteArrayOutputStream frame = new OptByteArrayOutputStream(PUSH_FRAME_SIZE + 1024);
            while (queue.waitForData(0))
            {
                ExSocketChannel channel = getReceiveChannel();
                if (channel == null)
                    return;
                ExSocketChannel.beginFrame(frame, IPelvibexConstants.REPLY_MESSAGE, 0);
                if (writeMessages(frame, queue, channel.getVersion()) > 0)
                    channel.writeFrame(frame);
            }
        }
        catch (Exception e)
        {
            // the receive socket is gone or the connection closed under us
        }
    }

    /**
     * Writes the optimized topic message packet (the client's default reader) of what the queue
     * holds: byte 0, then to the end of the frame int consumerToken, message, bool hasIndex,
     * [long GMS index]; byte 1 when there is nothing. Messages of consumers closed meanwhile are
     * dropped.
     *
     * @return the number of messages written
     */
    int writeMessages(OptByteArrayOutputStream out, ControlledQueue queue, int version)
            throws IOException, PelvibexException
    {
        int count = 0;
        ICommonMessage message;
        while (out.size() < PUSH_FRAME_SIZE && (message = (ICommonMessage) queue.pop()) != null)
        {
            Integer token = (Integer) m_consumerTokens.get(new Integer(message.getConsumerID()));
            if (token == null)
                continue;
            if (count == 0)
                out.writeByte(0);
            out.writeInt(token.intValue());
            message.toStream(out, version);
            // only messages read back from the topic store for a durable consumer have an index
            boolean indexed = message.getGMSIndex() >= 0;
            out.writeBoolean(indexed);
            if (indexed)
                out.writeLong(message.getGMSIndex());
            count++;
        }
        if (count == 0)
            out.writeByte(1);
        return count;
    }

    /**
     * After the code and message of an exception packet: for a killed durable subscription its
     * name and client id, which the client reads after them; nothing else.
     */
    void writeExceptionEnd(OptByteArrayOutputStream frame, JMSException exception, String code) throws IOException
    {
        if ("DURABLE_SUBSCRIBER_NO_LONGER_VALID".equalsIgnoreCase(code))
        {
            String name = null;
            String clientID = null;
            if (exception instanceof DurableSubscriberKilledException)
            {
                name = ((DurableSubscriberKilledException) exception).getSubscriberID();
                clientID = ((DurableSubscriberKilledException) exception).getClientID();
            }
            frame.writeUTF(name == null ? "" : name);
            frame.writeUTF(clientID == null ? "" : clientID);
        }
    }

    /**
     * Closes the server connection once and forgets this connection; the pushing thread ends
     * with the connection's queue.
     */
    void close() throws PelvibexException
    {
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
            if (m_pusher != null)
                m_pusher.interrupt();
        }
        m_manager.removeConnection(this);
        m_topicConnection.close();
    }
}
