// Stands in for the MQ server's ("kernel's") per-socket reader and writer, which this project does
// not hold: the server half of the TCP handshake and of the KRPC frames.
package pelvibex.jms.ex.krpc;

import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.util.Converter;
import pelvibex.jms.util.OptByteArrayOutputStream;
import pelvibex.jms.util.PelvibexReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;

import javax.jms.JMSException;

/**
 * One client socket. After the handshake (byte 7 in, byte 5 out, then the versions are exchanged
 * and the lower one is used) it reads one request frame at a time with PelvibexReader and hands it
 * to an ExRequestHandler. Every frame written (replies here, pushes from other threads) goes out
 * whole under the lock of the output stream: int length, int 999, type byte, error byte, body.
 */
class ExSocketChannel extends Thread
{
    /** Longest message or stack trace text sent with an error reply, in chars (writeUTF takes 65535 bytes). */
    private static final int MAX_TRACE_LENGTH = 16000;

    final ExConnectionManager m_manager;
    private final Socket m_socket;
    private final InputStream m_in;
    private final DataOutputStream m_out;
    private volatile int m_version = IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT;
    private final OptByteArrayOutputStream m_reply = new OptByteArrayOutputStream(256);

    /** The connection whose requests come on this socket (set by 5001/5003). */
    private ExClientConnection m_connection;
    /** The connection whose pushes go out on this socket (set by 5106). */
    private ExClientConnection m_receiveOf;

    ExSocketChannel(ExConnectionManager manager, Socket socket) throws IOException
    {
        super("PelvibexMQ Client Socket " + socket.getRemoteSocketAddress());
        setDaemon(true);
        m_manager = manager;
        m_socket = socket;
        m_socket.setTcpNoDelay(true);
        m_in = new BufferedInputStream(socket.getInputStream());
        m_out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /**
     * A channel without a socket, for ExHTTPChannel: requests and replies travel in HTTP bodies.
     */
    ExSocketChannel(ExConnectionManager manager)
    {
        super("PelvibexMQ HTTP Channel");
        m_manager = manager;
        m_socket = null;
        m_in = null;
        m_out = null;
    }

    public void run()
    {
        try
        {
            // the port serves HTTP clients too (ExHTTPConnection)
            if (m_manager.isHttpEnabled() && ExHTTPConnection.isHTTP(m_in))
            {
                new ExHTTPConnection(m_manager, m_in, m_out).serve();
                return;
            }
            handshake();
            PelvibexReader reader = new PelvibexReader(m_in, 999, false);
            ExRequestHandler handler = new ExRequestHandler(m_manager, this, reader);
            while (true)
            {
                reader.loadBuffer();
                handler.handle(reader.readInt());
            }
        }
        catch (IOException e)
        {
            // the client went away or broke the protocol
        }
        finally
        {
            close();
            m_manager.channelClosed(this);
            if (m_receiveOf != null)
                m_receiveOf.receiveChannelClosed(this);
            if (m_connection != null)
            {
                try
                {
                    m_connection.close();
                }
                catch (PelvibexException e)
                {
                }
            }
        }
    }

    /**
     * Server half of PelvibexTCPConnectionHelper.performHandshake.
     */
    private void handshake() throws IOException
    {
        int magic = m_in.read();
        if (magic != 7)
            throw new IOException("Invalid handshake byte " + magic);
        m_out.write(5);
        m_out.flush();
        int length = m_in.read();
        if (length < 4)
            throw new IOException("Invalid version length " + length);
        byte[] peerVersion = new byte[length];
        new DataInputStream(m_in).readFully(peerVersion);
        int clientVersion = Converter.bytesToInt(peerVersion, 0);
        m_out.write(4);
        m_out.writeInt(IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
        m_out.flush();
        m_version = Math.min(clientVersion, IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
    }

    /**
     * The communication version agreed in the handshake.
     */
    int getVersion()
    {
        return m_version;
    }

    ExClientConnection getConnection()
    {
        return m_connection;
    }

    void setConnection(ExClientConnection connection)
    {
        m_connection = connection;
    }

    void setReceiveOf(ExClientConnection connection)
    {
        m_receiveOf = connection;
    }

    /**
     * Lock held while a frame is written; a caller may hold it to write a reply before any push.
     */
    Object getWriteLock()
    {
        return m_out;
    }

    /**
     * Starts a successful reply of the given type in the reply buffer; the body follows.
     */
    OptByteArrayOutputStream beginReply(byte type)
    {
        beginFrame(m_reply, type, 0);
        return m_reply;
    }

    /**
     * Starts a frame in the buffer: the length word (set by writeFrame), int 999, the type and the
     * error byte; the body follows.
     */
    static void beginFrame(OptByteArrayOutputStream frame, byte type, int error)
    {
        frame.resetStream();
        frame.writeInt(999);
        frame.writeByte(type);
        frame.writeByte(error);
    }

    void sendReply() throws IOException
    {
        writeFrame(m_reply);
    }

    /**
     * Replaces the reply with an error reply: error byte 1, UTF error code ("" for none), UTF
     * message, UTF stack trace. The client throws a PelvibexException with that code.
     */
    void sendError(byte type, Throwable error) throws IOException
    {
        String[] fields = errorFields(error);
        beginFrame(m_reply, type, 1);
        m_reply.writeUTF(fields[0] == null ? "" : fields[0]);
        m_reply.writeUTF(fields[1]);
        m_reply.writeUTF(fields[2]);
        writeFrame(m_reply);
    }

    /**
     * The fields of an error reply: the error code (null for none), the message and the stack
     * trace, each text cut to MAX_TRACE_LENGTH chars. An InvocationTargetException stands for
     * the error of the call.
     */
    static String[] errorFields(Throwable error)
    {
        if (error instanceof InvocationTargetException && ((InvocationTargetException) error).getTargetException() != null)
            error = ((InvocationTargetException) error).getTargetException();
        String code = null;
        if (error instanceof JMSException)
            code = ((JMSException) error).getErrorCode();
        String message = error.getMessage();
        if (message == null)
            message = error.toString();
        if (message.length() > MAX_TRACE_LENGTH)
            message = message.substring(0, MAX_TRACE_LENGTH);
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        String traceText = trace.toString();
        if (traceText.length() > MAX_TRACE_LENGTH)
            traceText = traceText.substring(0, MAX_TRACE_LENGTH);
        return new String[] {code, message, traceText};
    }

    /**
     * Sets the length word and writes the frame in one go.
     */
    void writeFrame(OptByteArrayOutputStream frame) throws IOException
    {
        synchronized (m_out)
        {
            frame.updateValueAtIndex(frame.size() - 4, 0);
            frame.writeTo(m_out);
        }
    }

    void close()
    {
        try
        {
            m_socket.close();
        }
        catch (IOException e)
        {
        }
    }
}
