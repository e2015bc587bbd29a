// Stands in for the MQ server's ("kernel's") record of one client queue connection, which this
// project does not hold: the server connection, the tokens of its objects and its sockets.
package pelvibex.jms.ex.krpc;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.ptp.ExQueueConnection;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;
import pelvibex.jms.services.ptp.IQueueConnection;
import pelvibex.jms.util.OptByteArrayOutputStream;

import java.io.IOException;
import java.util.Hashtable;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * One client queue connection. Its sync socket carries the requests of its sessions, senders,
 * receivers, browsers and connection consumers, whose tokens are looked up in the tables here.
 * Its receive socket (registered by request 5106) carries the pushed messages and exceptions.
 */
class ExClientConnection implements ExceptionListener
{
    final ExConnectionManager m_manager;
    private final int m_token;
    private final long m_id;
    private final IQueueConnection m_connection;
    private volatile ExSocketChannel m_receiveChannel;
    /** Set, under the lock of this record, by the first close. */
    boolean m_closed;

    /** Token -> server object; senders and receivers are keyed by their own tokens. */
    final Hashtable m_sessions = new Hashtable();
    final Hashtable m_senders = new Hashtable();
    final Hashtable m_receivers = new Hashtable();
    final Hashtable m_browsers = new Hashtable();
    final Hashtable m_consumers = new Hashtable();
    final Hashtable m_logHandlers = new Hashtable();
    /** Session token -> Integer acknowledge mode bits (5102). */
    final Hashtable m_sessionModes = new Hashtable();
    /** Sender token -> its queue name, for sends that name the sender's own queue as "". */
    final Hashtable m_senderQueues = new Hashtable();
    /** Receiver token -> Boolean: its session acknowledges automatically (auto or dups-ok). */
    final Hashtable m_receiverAutoAcked = new Hashtable();

    ExClientConnection(ExConnectionManager manager, int token, long id, IQueueConnection connection)
    {
        m_manager = manager;
        m_token = token;
        m_id = id;
        m_connection = connection;
        if (connection instanceof ExQueueConnection)
            ((ExQueueConnection) connection).setClientIdentity(token, id);
    }

    int getToken()
    {
        return m_token;
    }

    long getId()
    {
        return m_id;
    }

    IQueueConnection getConnection()
    {
        return m_connection;
    }

    void setReceiveChannel(ExSocketChannel channel)
    {
        m_receiveChannel = channel;
    }

    /** The receive channel, polled over HTTP (ExHTTPChannel.pollQueue); null before 5106. */
    ExSocketChannel getReceiveChannel()
    {
        return m_receiveChannel;
    }

    /**
     * Called when a socket ends; a receive socket that ends is forgotten.
     */
    void receiveChannelClosed(ExSocketChannel channel)
    {
        if (m_receiveChannel == channel)
            m_receiveChannel = null;
    }

    /**
     * Writes one message push for the consumer with the given token on the receive socket:
     * type 2, no error, int count 1, int token, the message. The bytes are the message stream at
     * the build version; a client that speaks an older version gets the message rewritten.
     */
    void pushMessage(int consumerToken, byte[] message) throws PelvibexException
    {
        ExSocketChannel channel = m_receiveChannel;
        if (channel == null)
            throw new ConnectionFailedException(ExClientConnection.class, "RECEIVE_SOCKET_NOT_SET",
                    "No_receive_socket_for_connection_:_", new Integer(m_token));
        int version = channel.getVersion();
        OptByteArrayOutputStream frame = new OptByteArrayOutputStream(message.length + 32);
        ExSocketChannel.beginFrame(frame, IPelvibexConstants.REPLY_MESSAGE, 0);
        frame.writeInt(1);
        frame.writeInt(consumerToken);
        try
        {
            if (version == IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT)
                frame.write(message);
            else
            {
                ICommonMessage msg = PelvibexMessageFactory.generatePelvibexMessage(message);
                msg.toStream(frame, version);
            }
            channel.writeFrame(frame);
        }
        catch (IOException e)
        {
            throw new ConnectionFailedException(ExClientConnection.class, "KERNEL_IO_ERROR",
                    "Message_push_failed_for_connection_:_", new Integer(m_token), e);
        }
    }

    /**
     * Pushes an exception packet (type 3) to the client: code and message, then what the client's
     * reader of the connection reads after them. Dropped when there is no receive socket.
     */
    public void onException(JMSException exception)
    {
        ExSocketChannel channel = m_receiveChannel;
        if (channel == null)
            return;
        OptByteArrayOutputStream frame = new OptByteArrayOutputStream(128);
        ExSocketChannel.beginFrame(frame, IPelvibexConstants.REPLY_EXCEPTION, 0);
        try
        {
            String code = exception.getErrorCode() == null ? "" : exception.getErrorCode();
            frame.writeUTF(code);
            frame.writeUTF(exception.getMessage() == null ? "" : exception.getMessage());
            writeExceptionEnd(frame, exception, code);
            channel.writeFrame(frame);
        }
        catch (IOException e)
        {
        }
    }

    /**
     * The queue reader reads a message count after the exception: int 0.
     */
    void writeExceptionEnd(OptByteArrayOutputStream frame, JMSException exception, String code) throws IOException
    {
        frame.writeInt(0);
    }

    /**
     * Closes the server connection once and forgets this connection.
     */
    void close() throws PelvibexException
    {
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
        }
        m_manager.removeConnection(this);
        m_connection.close();
    }
}
