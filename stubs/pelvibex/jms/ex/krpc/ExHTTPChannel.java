// Stands in for the MQ server's ("kernel's") HTTP side of a client connection, which this project
// does not hold: the replies of the client's HTTP transport (runtime.krpc.http.HTTPClientReplyReader)
// and the mailbox its polls (5112) empty, as nothing can be pushed over HTTP.
package pelvibex.jms.ex.krpc;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.util.OptByteArrayOutputStream;
import pelvibex.jms.util.PelvibexReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One HTTP request (a POST body) answered through an ExRequestHandler, as an ExSocketChannel
 * without a socket. The channel belongs to the connection named by the request's header token (0
 * before the connection exists, and on the client's receive connection). The reply is unframed:
 * byte type, UTF "" and the reply fields, or byte type, UTF error code, UTF message, UTF stack
 * trace. A channel that receives 5106 becomes the connection's receive channel: the pushes written
 * to it wait in it until a poll takes them.
 */
class ExHTTPChannel extends ExSocketChannel
{
    private final OptByteArrayOutputStream m_reply = new OptByteArrayOutputStream(256);
    private boolean m_replied;

    /** Pushed frames waiting for a poll, each byte[] {type, body after the error byte}. */
    private final Vector m_pushes = new Vector();

    ExHTTPChannel(ExConnectionManager manager)
    {
        super(manager);
    }

    /**
     * Answers one request (int code, fields) of the connection with the given token (0 for none).
     *
     * @return the reply body, empty when the request has no reply
     */
    byte[] serve(int connectionToken, byte[] request) throws IOException
    {
        PelvibexReader reader = new PelvibexReader(new ByteArrayInputStream(request), 999, false);
        reader.loadBuffer(false);
        m_replied = false;
        try
        {
            if (connectionToken != 0)
                setConnection(m_manager.getConnection(connectionToken));
            new ExRequestHandler(m_manager, this, reader).handle(reader.readInt());
        }
        catch (PelvibexException e)
        {
            sendError(IPelvibexConstants.REPLY_TO_CALL, e);
        }
        if (!m_replied)
            return new byte[0];
        ByteArrayOutputStream body = new ByteArrayOutputStream(m_reply.size());
        m_reply.writeTo(new DataOutputStream(body));
        return body.toByteArray();
    }

    OptByteArrayOutputStream beginReply(byte type)
    {
        m_reply.reset();
        m_reply.writeByte(type);
        // writeUTF("")
        m_reply.writeShort(0);
        return m_reply;
    }

    void sendReply()
    {
        m_replied = true;
    }

    /**
     * The error code ("Error" stands for none, as the client reads it), the message and the stack
     * trace.
     */
    void sendError(byte type, Throwable error) throws IOException
    {
        String[] fields = errorFields(error);
        String code = fields[0];
        if (code == null || code.length() == 0)
            code = "Error";
        m_reply.reset();
        m_reply.writeByte(type);
        m_reply.writeUTF(code);
        m_reply.writeUTF(fields[1]);
        m_reply.writeUTF(fields[2]);
        m_replied = true;
    }

    Object getWriteLock()
    {
        return m_pushes;
    }

    /**
     * A push (message or exception) for the client: kept until a poll takes it.
     */
    void writeFrame(OptByteArrayOutputStream frame) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(frame.size());
        frame.writeTo(new DataOutputStream(bytes));
        byte[] whole = bytes.toByteArray();
        // int length, int 999, byte type, byte error, body
        byte[] push = new byte[whole.length - 9];
        push[0] = whole[8];
        System.arraycopy(whole, 10, push, 1, whole.length - 10);
        synchronized (m_pushes)
        {
            m_pushes.addElement(push);
            m_pushes.notifyAll();
        }
    }

    void close()
    {
    }

    /**
     * Waits up to <code>wait</code> ms for pushes and takes them: one exception push alone, or the
     * message pushes up to the next exception push; none when the time is up.
     *
     * @return byte[] {type, body} elements, oldest first
     */
    Vector takePushes(long wait) throws IOException
    {
        Vector taken = new Vector();
        synchronized (m_pushes)
        {
            long end = System.currentTimeMillis() + wait;
            long left = wait;
            while (m_pushes.isEmpty() && left > 0)
            {
                try
                {
                    m_pushes.wait(left);
                }
                catch (InterruptedException e)
                {
                    throw new IOException("Poll interrupted");
                }
                left = end - System.currentTimeMillis();
            }
            while (!m_pushes.isEmpty())
            {
                byte[] push = (byte[]) m_pushes.firstElement();
                if (push[0] != IPelvibexConstants.REPLY_MESSAGE && !taken.isEmpty())
                    break;
                m_pushes.removeElementAt(0);
                taken.addElement(push);
                if (push[0] != IPelvibexConstants.REPLY_MESSAGE)
                    break;
            }
        }
        return taken;
    }

    /**
     * 5112 (int connection token, int polling interval): what the connection's receive channel
     * holds, or what arrives there within the interval, as PelvibexQueueConnectionProxy._receiveHTTP
     * reads it: type 2, byte 0, int n, n x (int consumer token, message); or type 3, UTF code, UTF
     * message, byte 1; or type 2, byte 1 for nothing. The queue message push is int 1, int
     * consumer token, message; the exception push UTF code, UTF message, int 0.
     */
    static void pollQueue(ExClientConnection client, int interval, ExSocketChannel replyChannel)
            throws IOException, PelvibexException
    {
        ExSocketChannel receive = client.getReceiveChannel();
        if (!(receive instanceof ExHTTPChannel))
            throw new UnsuccessfulOperationException(ExHTTPChannel.class, "RECEIVE_SOCKET_NOT_SET",
                    "No_HTTP_receive_channel_for_connection_:_", new Integer(client.getToken()));
        Vector pushes = ((ExHTTPChannel) receive).takePushes(interval);
        byte[] first = pushes.isEmpty() ? null : (byte[]) pushes.firstElement();
        if (first != null && first[0] != IPelvibexConstants.REPLY_MESSAGE)
        {
            OptByteArrayOutputStream out = replyChannel.beginReply(first[0]);
            out.write(first, 1, first.length - 5);
            out.writeByte(1);
            return;
        }
        OptByteArrayOutputStream out = replyChannel.beginReply(IPelvibexConstants.REPLY_MESSAGE);
        if (first == null)
        {
            out.writeByte(1);
            return;
        }
        out.writeByte(0);
        out.writeInt(pushes.size());
        for (int i = 0; i < pushes.size(); i++)
        {
            byte[] push = (byte[]) pushes.elementAt(i);
            out.write(push, 5, push.length - 5);
        }
    }
}
