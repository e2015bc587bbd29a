// Stands in for what the MQ server's ("kernel's") request dispatchers share, which this project
// does not hold: the socket, its request reader, the reply in hand and the fields the client's
// proxies write and read in every kind of request.
package pelvibex.jms.ex.krpc;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.ex.dispatcher.DispatcherServerManager;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.ServerMetaData;
import pelvibex.jms.runtime.PelvibexExceptionListenerAdapter;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;
import pelvibex.jms.util.LPCUtil;
import pelvibex.jms.util.OptByteArrayOutputStream;
import pelvibex.jms.util.PelvibexReader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The base of the handlers of one socket's requests (queue, topic, admin, XA). A handler reads the
 * request fields from the socket's reader and writes the reply fields into the reply begun for
 * the request, at the version agreed on the socket.
 */
abstract class ExRequestHandlerBase
{
    /**
     * The client reads and writes message properties with large UTF lengths: the connection
     * properties never turn that off (PelvibexConnectionProperties only sets it to true).
     */
    private static final boolean LARGE_UTF_SUPPORTED = true;

    protected final ExConnectionManager m_manager;
    protected final ExSocketChannel m_channel;
    protected final PelvibexReader m_in;
    protected OptByteArrayOutputStream m_out;
    protected int m_version;

    ExRequestHandlerBase(ExConnectionManager manager, ExSocketChannel channel, PelvibexReader in)
    {
        m_manager = manager;
        m_channel = channel;
        m_in = in;
    }

    /**
     * Takes up a request: the reply goes into out, at the socket's version.
     */
    void begin(OptByteArrayOutputStream out)
    {
        m_version = m_channel.getVersion();
        m_out = out;
    }

    UnsuccessfulOperationException unsupported(int code)
    {
        return new UnsuccessfulOperationException(ExRequestHandlerBase.class, "UNSUPPORTED_REQUEST",
                "Request_not_supported_:_", new Integer(code));
    }

    Object lookupToken(Hashtable table, Integer token, String kind) throws PelvibexException
    {
        Object object = table.get(token);
        if (object == null)
            throw new UnsuccessfulOperationException(ExRequestHandlerBase.class, "INVALID_TOKEN",
                    "No_object_for_token_:_", kind, token);
        return object;
    }

    /**
     * Keeps the object in the table under a new token and writes the token.
     */
    int register(Hashtable table, Object object) throws IOException
    {
        int token = m_manager.nextToken();
        table.put(new Integer(token), object);
        m_out.writeInt(token);
        return token;
    }

    // ---------------------------------------------------------------- connections

    /**
     * The factory of a create-connection request: its metadata when the request carries it (read
     * into metaData), else its name alone (metaData null).
     *
     * @return the factory's name
     */
    String readFactoryName(JMSMetaData metaData) throws IOException
    {
        if (metaData == null)
            return m_in.readUTF();
        metaData.fromStream(m_in);
        return metaData.getName();
    }

    /**
     * The end of a create-connection request: [>4384] bool and UTF unified connection id, [>4359,
     * for a reconnect >4383] the client's session, producer and consumer id prefixes.
     *
     * @return the unified connection id, or null
     */
    String readConnectionEnd(boolean reconnect) throws IOException
    {
        String unifiedId = null;
        if (m_version > 4384 && m_in.readBoolean())
            unifiedId = m_in.readUTF();
        if (m_version > (reconnect ? 4383 : 4359))
        {
            // session, producer and consumer id prefixes of the client
            m_in.readUTF();
            m_in.readUTF();
            m_in.readUTF();
        }
        return unifiedId;
    }

    /**
     * The adapter through which a server connection reports its errors to the client connection.
     */
    static PelvibexExceptionListenerAdapter exceptionListenerAdapter(ExClientConnection client) throws PelvibexException
    {
        PelvibexExceptionListenerAdapter adapter = new PelvibexExceptionListenerAdapter();
        adapter.setExceptionListener(client);
        return adapter;
    }

    /**
     * Makes the new connection known, as the connection of this socket too, and writes its token
     * and id.
     */
    void addConnection(ExClientConnection client) throws IOException
    {
        m_manager.addConnection(client);
        m_channel.setConnection(client);
        m_out.writeInt(client.getToken());
        m_out.writeLong(client.getId());
    }

    /**
     * lookupPreferredServer, autoDispatchConnections: the URL of the server the dispatcher
     * (DispatcherManager) sends the client to, "" for this one; after a URL, from version 4384,
     * the cluster's backup list.
     */
    void writeDispatch() throws Exception
    {
        boolean lookupPreferredServer = m_in.readBoolean();
        boolean autoDispatchConnections = m_in.readBoolean();
        Object dispatcher = LPCUtil.lookupFromComponentRegistry("DispatcherManager");
        ServerMetaData server = (dispatcher instanceof DispatcherServerManager)
                ? ((DispatcherServerManager) dispatcher).dispatch(lookupPreferredServer, autoDispatchConnections, m_manager.getConnections().length)
                : null;
        if (server == null)
        {
            m_out.writeUTF("");
            return;
        }
        m_out.writeUTF((String) server.getMetadataParams().get("SERVER_URL"));
        if (m_version > 4383)
            m_out.writeUTF(((DispatcherServerManager) dispatcher).getBackupURLs(server));
    }

    // ---------------------------------------------------------------- field readers and writers

    /**
     * int n, n bytes in the platform charset; n = 0 is none (selectors, receiver display ids).
     */
    String readString() throws IOException
    {
        int length = m_in.readInt();
        if (length == 0)
            return null;
        byte[] bytes = new byte[length];
        m_in.readFully(bytes);
        return new String(bytes);
    }

    void writeString(String value) throws IOException
    {
        m_out.writeUTF(value == null ? "" : value);
    }

    /**
     * int n, n bytes (Xids, serialized objects).
     */
    byte[] readBytes() throws IOException
    {
        byte[] bytes = new byte[m_in.readInt()];
        m_in.readFully(bytes);
        return bytes;
    }

    void writeBytes(byte[] bytes) throws IOException
    {
        m_out.writeInt(bytes.length);
        m_out.write(bytes);
    }

    /**
     * int n, then each byte[] as int length and bytes.
     */
    void writeByteArrays(Vector arrays) throws IOException
    {
        m_out.writeInt(arrays.size());
        for (int i = 0; i < arrays.size(); i++)
            writeBytes((byte[]) arrays.elementAt(i));
    }

    /**
     * int n, n UTF key/value pairs.
     */
    Properties readProperties() throws IOException
    {
        int count = m_in.readInt();
        Properties properties = new Properties();
        for (int i = 0; i < count; i++)
            properties.setProperty(m_in.readUTF(), m_in.readUTF());
        return properties;
    }

    /**
     * {1, key, value} per property, then 0.
     */
    void writeProperties(Hashtable properties) throws IOException
    {
        for (Enumeration keys = properties.keys(); keys.hasMoreElements();)
        {
            Object key = keys.nextElement();
            m_out.writeByte(1);
            m_out.writeUTF(String.valueOf(key));
            m_out.writeUTF(String.valueOf(properties.get(key)));
        }
        m_out.writeByte(0);
    }

    /**
     * UTF metadata class, then the metadata stream.
     */
    void writeMetaData(JMSMetaData metaData) throws IOException
    {
        m_out.writeUTF(metaData.getClass().getName());
        metaData.toStream(m_out, m_version);
    }

    ICommonMessage readMessage() throws PelvibexException
    {
        return PelvibexMessageFactory.generatePelvibexMessage(m_in, m_version, LARGE_UTF_SUPPORTED);
    }

    /**
     * A browser's next element: status 0 and the message, or any other status for none.
     */
    void writeBrowsedMessage(Object element) throws IOException, PelvibexException
    {
        ICommonMessage message = (ICommonMessage) element;
        if (message == null)
            m_out.writeInt(-1);
        else
        {
            m_out.writeInt(0);
            message.toStream(m_out, m_version);
        }
    }
}
