// Stands in for the MQ server's ("kernel's") request dispatcher, which this project does not hold:
// it reads each client request as the client's proxies write it (runtime.ptp.*Proxy,
// runtime.naming.PelvibexJNDIContextProxy, runtime.ping.PingerProxy, runtime.log2) and answers it
// through the server objects' own interfaces (services.ptp, services.nm, services.ping).
package pelvibex.jms.ex.krpc;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.ex.pubsub.ExPubSubServiceManager;
import pelvibex.jms.ex.ptp.ExQueueBrowser;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.runtime.ptp.PTPMessageGroup;
import pelvibex.jms.runtime.ptp.PelvibexQueueAcknowledgement;
import pelvibex.jms.runtime.ptp.PelvibexQueueIndex;
import pelvibex.jms.runtime.ptp.PelvibexQueueIndexPacket;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.log2.IHandler;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IPTPMessageGroup;
import pelvibex.jms.services.nm.IInitialContext;
import pelvibex.jms.services.ping.IPinger;
import pelvibex.jms.services.ptp.ILPCCallback;
import pelvibex.jms.services.ptp.IQConnectionConsumer;
import pelvibex.jms.services.ptp.IQueueBrowser;
import pelvibex.jms.services.ptp.IQueueConnection;
import pelvibex.jms.services.ptp.IQueueConnectionFactory;
import pelvibex.jms.services.ptp.IQueueIndexPacket;
import pelvibex.jms.services.ptp.IQueueReceiver;
import pelvibex.jms.services.ptp.IQueueSender;
import pelvibex.jms.services.ptp.IQueueSession;
import pelvibex.jms.util.Converter;
import pelvibex.jms.util.PelvibexQueueImpl;
import pelvibex.jms.util.PelvibexReader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.naming.NameClassPair;

/**
 * Serves the requests of one socket. Each request is answered with one reply frame: type 1 (type
 * 4 for a ping), then 0 and the reply fields, or 1 and the error of the server call. Layouts
 * follow the client's writers and readers, including their version branches.
 */
class ExRequestHandler extends ExRequestHandlerBase
{
    /** First sender token of the message group read last. */
    private int m_groupSender;
    /** The topic requests of this socket. */
    private final ExPubSubRequestHandler m_pubsub;
    /** The admin requests of this socket. */
    private final ExAdminRequestHandler m_admin;
    /** The XA requests of this socket. */
    private final ExXARequestHandler m_xa;

    ExRequestHandler(ExConnectionManager manager, ExSocketChannel channel, PelvibexReader in)
    {
        super(manager, channel, in);
        m_pubsub = new ExPubSubRequestHandler(manager, channel, in);
        m_admin = new ExAdminRequestHandler(manager, channel, in);
        m_xa = new ExXARequestHandler(manager, channel, in, this, m_pubsub);
    }

    /**
     * Answers the request whose code has just been read. Only a failure of the socket itself is
     * thrown.
     */
    void handle(int code) throws IOException
    {
        byte type = (code == 10001) ? IPelvibexConstants.PING_REPLY_CODE : IPelvibexConstants.REPLY_TO_CALL;
        begin(m_channel.beginReply(type));
        try
        {
            if (!dispatch(code))
                return;
        }
        catch (Exception e)
        {
            m_channel.sendError(type, e);
            return;
        }
        m_channel.sendReply();
    }

    /**
     * Reads the request fields, calls the server and writes the reply fields.
     *
     * @return false when the reply has been sent already
     */
    private boolean dispatch(int code) throws Exception
    {
        switch (code)
        {
            case 7001:
                lookup();
                break;
            case 7002:
                list();
                break;
            case 7501:
                // no memory threshold is kept: never reached
                m_out.writeBoolean(false);
                break;
            case 5004:
                writeDispatch();
                break;
            case 5001:
            case 5003:
                createConnection(code);
                break;
            case 5106:
                return startReceiving();
            case 5112:
            {
                // HTTP poll of the receive channel (ExHTTPChannel): connection token, interval
                ExClientConnection client = m_manager.getConnection(m_in.readInt());
                ExHTTPChannel.pollQueue(client, m_in.readInt(), m_channel);
                break;
            }
            case 10001:
                ping();
                break;
            case 16001:
            case 16002:
                logHandlerCall(code);
                break;
            default:
                if (ExXARequestHandler.handles(code))
                    m_xa.dispatch(code, m_out);
                else if (code >= 5100 && code < 5200)
                    connectionCall(code);
                else if (code >= 5200 && code < 5300)
                    sessionCall(code);
                else if (code >= 5300 && code < 5400)
                    senderCall(code);
                else if (code >= 5400 && code < 5500)
                    receiverCall(code);
                else if (code >= 5500 && code < 5600)
                    browserCall(code);
                else if (code >= 5600 && code < 5700)
                    consumerCall(code);
                else if (ExPubSubRequestHandler.handles(code))
                    return m_pubsub.dispatch(code, m_out);
                else if (ExAdminRequestHandler.handles(code))
                    m_admin.dispatch(code, m_out);
                else
                    throw unsupported(code);
        }
        return true;
    }

    // ---------------------------------------------------------------- naming

    /**
     * 7001: principal, credentials, NAME. Metadata goes back as class name and stream (and whether
     * the server routes by content), any other object Java-serialized.
     */
    private void lookup() throws Exception
    {
        m_in.readUTF();
        m_in.readUTF();
        String name = m_in.readUTF();
        Object object = m_manager.getInitialContext().lookup(name);
        if (object == null)
            throw new PelvibexException(ExRequestHandler.class, "ADMINISTERED_OBJECT_DOESNOT_EXISTS",
                    "Object_not_bound_:_", name);
        if (m_version >= 3767)
        {
            boolean raw = !(object instanceof JMSMetaData);
            m_out.writeBoolean(raw);
            if (raw)
            {
                writeBytes(Converter.objecttoBytes(object));
                return;
            }
        }
        writeMetaData((JMSMetaData) object);
        if (m_version > 2256)
            m_out.writeBoolean(ExPubSubServiceManager.isCbrDeployed());
    }

    /**
     * 7002: every bound administered object as {1, name, type}, then 0. The context lists names
     * (or NameClassPairs); the type is that of the object bound.
     */
    private void list() throws Exception
    {
        IInitialContext context = m_manager.getInitialContext();
        Vector names = context.list();
        if (names != null)
        {
            for (Enumeration e = names.elements(); e.hasMoreElements();)
            {
                Object element = e.nextElement();
                String name = (element instanceof NameClassPair) ? ((NameClassPair) element).getName() : String.valueOf(element);
                Object object = context.lookup(name);
                if (object instanceof JMSMetaData)
                {
                    m_out.writeByte(1);
                    m_out.writeUTF(name);
                    m_out.writeByte(((JMSMetaData) object).getType());
                }
            }
        }
        m_out.writeByte(0);
    }

    // ---------------------------------------------------------------- connection

    /**
     * 5001 (new connection) and 5003 (revalidated connection). This socket becomes the connection's
     * sync socket. Reply: connection token, connection id, client id.
     */
    private void createConnection(int code) throws Exception
    {
        QueueConnectionFactoryMetaData metaData = (m_version > 3566) ? new QueueConnectionFactoryMetaData() : null;
        String factoryName = readFactoryName(metaData);
        String user = m_in.readUTF();
        String password = m_in.readUTF();
        String clientID = null;
        if (code == 5003)
        {
            m_in.readInt();
            clientID = m_in.readUTF();
            if (clientID.length() == 0)
                clientID = null;
        }
        readConnectionEnd(code == 5003);

        IQueueConnectionFactory factory = m_manager.getQueueConnectionFactory(factoryName);
        IQueueConnection connection;
        if (code == 5003)
            connection = factory.createConnection(user, password, metaData, -1, clientID);
        else if (metaData != null)
            connection = factory.createConnection(user, password, metaData, -1);
        else
            connection = factory.createConnection(user, password);

        ExClientConnection client = new ExClientConnection(m_manager, m_manager.nextToken(),
                m_manager.nextConnectionId(), connection);
        connection.setExceptionListenerAdapter(exceptionListenerAdapter(client));
        addConnection(client);
        if (m_version > 2253)
            writeString(connection.getClientID());
    }

    /**
     * 5106 on the receive socket: starts the connection and makes this socket its push socket.
     * The reply goes out before any push can use the socket.
     */
    private boolean startReceiving() throws Exception
    {
        ExClientConnection client = m_manager.getConnection(m_in.readInt());
        client.getConnection().start();
        synchronized (m_channel.getWriteLock())
        {
            m_channel.setReceiveOf(client);
            client.setReceiveChannel(m_channel);
            m_channel.sendReply();
        }
        return false;
    }

    private void connectionCall(int code) throws Exception
    {
        ExClientConnection client = m_manager.getConnection(m_in.readInt());
        IQueueConnection connection = client.getConnection();
        switch (code)
        {
            case 5100:
                connection.setClientID(m_in.readUTF());
                break;
            case 5101:
                connection.getConnectionMetaData().toStream(m_out, m_version);
                break;
            case 5102:
            {
                int ackMode = m_in.readInt();
                IQueueSession session = connection.createQueueSession(ackMode);
                Integer token = new Integer(m_manager.nextToken());
                client.m_sessions.put(token, session);
                client.m_sessionModes.put(token, new Integer(ackMode));
                m_out.writeInt(token.intValue());
                break;
            }
            case 5103:
                client.close();
                break;
            case 5105:
                connection.stop();
                break;
            case 5109:
                writeString(connection.getClientID());
                break;
            case 5110:
                writeProperties(connection.getConnectionProperties());
                break;
            case 5113:
            {
                QueueMetaData queue = new QueueMetaData();
                queue.fromStream(m_in);
                connection.deleteTemporaryQueue(queue);
                break;
            }
            case 5114:
                writeString(connection.getConnectionMetaData().getJMSX_ServerID());
                break;
            case 5115:
                createConnectionConsumer(client);
                break;
            case 5116:
                // int n, n key/value pairs
                register(client.m_logHandlers, connection.getLogHandler(readProperties()));
                break;
            default:
                throw unsupported(code);
        }
    }

    /**
     * 5115: queue name, selector. The connection consumer's own token (getToken) is the wire
     * token, so acknowledgements name it as the server does; pushes reach it through an
     * ILPCCallback given with setLPCCallback. Both are found by reflection, as IQConnectionConsumer
     * declares neither.
     */
    private void createConnectionConsumer(ExClientConnection client) throws Exception
    {
        String queue = m_in.readUTF();
        String selector = readString();
        IQConnectionConsumer consumer = client.getConnection().createConnectionConsumer(queue, selector);
        int token = ((Integer) consumer.getClass().getMethod("getToken", new Class[0])
                .invoke(consumer, new Object[0])).intValue();
        client.m_consumers.put(new Integer(token), consumer);
        consumer.getClass().getMethod("setLPCCallback", new Class[] {ILPCCallback.class})
                .invoke(consumer, new Object[] {new ExPushCallback(client, token)});
        m_out.writeInt(token);
    }

    /**
     * 16001 publish (logger name, level, message), 16002 close.
     */
    private void logHandlerCall(int code) throws Exception
    {
        ExClientConnection client = channelConnection();
        Integer token = new Integer(m_in.readInt());
        IHandler handler = (IHandler) lookupToken(client.m_logHandlers, token, "log_handler");
        if (code == 16001)
        {
            String loggerName = m_in.readUTF();
            String level = m_in.readUTF();
            LogRecord record = new LogRecord(Level.parse(level), m_in.readUTF());
            record.setLoggerName(loggerName);
            handler.publish(record);
        }
        else
        {
            handler.close();
            client.m_logHandlers.remove(token);
        }
    }

    /**
     * 10001: connection token, pinger token (the connection type). Answered with a type 4 reply.
     */
    private void ping() throws Exception
    {
        ExClientConnection client = m_manager.getConnection(m_in.readInt());
        m_in.readInt();
        IPinger pinger = (client instanceof ExTopicClientConnection)
                ? ((ExTopicClientConnection) client).getTopicConnection().getPinger() : client.getConnection().getPinger();
        if (pinger != null)
            pinger.ping(0, 0, 0);
    }

    // ---------------------------------------------------------------- session

    private void sessionCall(int code) throws Exception
    {
        ExClientConnection client = channelConnection();
        Integer sessionToken = new Integer(m_in.readInt());
        IQueueSession session = (IQueueSession) lookupToken(client.m_sessions, sessionToken, "session");
        switch (code)
        {
            case 5201:
            {
                IPTPMessageGroup group = readMessageGroup();
                PelvibexQueueAcknowledgement acknowledgement = readAcknowledgement(client);
                m_out.writeLong(session.commit(group, acknowledgement));
                break;
            }
            case 5202:
                session.rollback(readAcknowledgement(client));
                break;
            case 5203:
                session.close();
                client.m_sessions.remove(sessionToken);
                client.m_sessionModes.remove(sessionToken);
                break;
            case 5204:
            {
                String queue = m_in.readUTF();
                IQueueSender sender = session.createQueueSender(queue.length() == 0 ? null : queue);
                Integer token = new Integer(sender.getTokenID());
                client.m_senders.put(token, sender);
                if (queue.length() > 0)
                    client.m_senderQueues.put(token, queue);
                m_out.writeInt(token.intValue());
                break;
            }
            case 5205:
                createReceiver(client, session, sessionToken);
                break;
            case 5206:
            {
                String queue = m_in.readUTF();
                // under its own token, which the receivers' tokens never repeat (the client's
                // browser close drops its token from the connection's consumers)
                ExQueueBrowser browser = (ExQueueBrowser) session.createQueueBrowser(queue, readString());
                client.m_browsers.put(new Integer(browser.getToken()), browser);
                m_out.writeInt(browser.getToken());
                break;
            }
            case 5207:
                writeMetaData(session.getQueue(m_in.readUTF()));
                break;
            case 5208:
            {
                String preferredName = null;
                if (m_version > 3566 && m_in.readBoolean())
                    preferredName = m_in.readUTF();
                m_out.writeUTF(session.createTemporaryQueue(preferredName));
                break;
            }
            default:
                throw unsupported(code);
        }
    }

    /**
     * 5205: queue, selector, [2254..3565: two placeholders], [>=3667: display id, optional index
     * packet]. The callback is set before the reply, so no message can arrive for an unknown token.
     */
    private void createReceiver(ExClientConnection client, IQueueSession session, Integer sessionToken)
            throws Exception
    {
        String queue = m_in.readUTF();
        String selector = readString();
        if (m_version > 2253 && m_version < 3566)
        {
            m_in.readInt();
            m_in.readLong();
        }
        String receiverId = null;
        IQueueIndexPacket packet = null;
        if (m_version >= 3667)
        {
            receiverId = readString();
            if (m_in.readInt() == 1)
                packet = readIndexPacket();
        }
        IQueueReceiver receiver = session.createQueueReceiver(queue, selector, receiverId, packet);
        Integer token = new Integer(receiver.getToken());
        client.m_receivers.put(token, receiver);
        // the client passes isAutoOrDelayedAcked of its session where the wire carries nothing
        int ackMode = ((Integer) client.m_sessionModes.get(sessionToken)).intValue();
        boolean autoAcked = (ackMode & (IPelvibexConstants.AUTO_ACKNOWLEDGE_BIT
                | IPelvibexConstants.DUPS_OK_ACKNOWLEDGE_BIT)) != 0;
        client.m_receiverAutoAcked.put(token, Boolean.valueOf(autoAcked));
        receiver.setLPCCallback(new ExPushCallback(client, token.intValue()));
        m_out.writeInt(token.intValue());
        if (m_version >= 3667)
            writeString(receiver.getReceiverId());
    }

    // ---------------------------------------------------------------- sender

    private void senderCall(int code) throws Exception
    {
        ExClientConnection client = channelConnection();
        if (code == 5302)
        {
            IPTPMessageGroup group = readMessageGroup();
            IQueueSender sender = (IQueueSender) lookupToken(client.m_senders, new Integer(m_groupSender), "sender");
            m_out.writeLong(sender.sendMessages(group));
            return;
        }
        Integer token = new Integer(m_in.readInt());
        IQueueSender sender = (IQueueSender) lookupToken(client.m_senders, token, "sender");
        switch (code)
        {
            case 5300:
            {
                String destination = m_in.readUTF();
                ICommonMessage message = readMessage();
                // "" names the sender's own queue
                if (destination.length() == 0 && client.m_senderQueues.get(token) != null)
                    destination = (String) client.m_senderQueues.get(token);
                m_out.writeLong(sender.send(destination, message));
                if (m_version < 3366)
                    m_out.writeBoolean(false);
                break;
            }
            case 5301:
                sender.close();
                client.m_senders.remove(token);
                client.m_senderQueues.remove(token);
                break;
            default:
                throw unsupported(code);
        }
    }

    // ---------------------------------------------------------------- receiver

    private void receiverCall(int code) throws Exception
    {
        ExClientConnection client = channelConnection();
        Integer token = new Integer(m_in.readInt());
        IQueueReceiver receiver = (IQueueReceiver) lookupToken(client.m_receivers, token, "receiver");
        boolean autoAcked = Boolean.TRUE.equals(client.m_receiverAutoAcked.get(token));
        switch (code)
        {
            case 5402:
            {
                boolean committed = m_in.readBoolean();
                receiver.ack(committed, readIndexPacket());
                break;
            }
            case 5403:
                receiver.close();
                client.m_receivers.remove(token);
                client.m_receiverAutoAcked.remove(token);
                break;
            case 5404:
                receiver.start();
                break;
            case 5405:
            {
                boolean wait = m_in.readBoolean();
                IQueueIndexPacket packet = null;
                if (m_version < 3566)
                    m_in.readBoolean();
                else if (m_in.readByte() == 1)
                    packet = readIndexPacket();
                m_out.writeBoolean(receiver.receive(wait, packet, autoAcked));
                break;
            }
            case 5406:
            {
                if (m_version < 3566)
                    m_in.readBoolean();
                IQueueIndexPacket packet = null;
                if (m_in.readByte() == 1)
                    packet = readIndexPacket();
                receiver.queueReceive(packet, autoAcked);
                break;
            }
            case 5407:
                receiver.associateWithGlobalTransaction(readIndexPacket());
                break;
            case 5408:
                m_out.writeBoolean(receiver.cancelReceiveJob());
                break;
            case 5409:
                receiver.setPrefetchCount(m_in.readInt());
                break;
            case 5410:
                receiver.setPrefetchSize(m_in.readInt());
                break;
            default:
                throw unsupported(code);
        }
    }

    // ---------------------------------------------------------------- browser

    private void browserCall(int code) throws Exception
    {
        ExClientConnection client = channelConnection();
        Integer token = new Integer(m_in.readInt());
        IQueueBrowser browser = (IQueueBrowser) lookupToken(client.m_browsers, token, "browser");
        switch (code)
        {
            case 5500:
                m_out.writeBoolean(browser.hasMoreElements());
                break;
            case 5501:
                browser.close();
                client.m_browsers.remove(token);
                break;
            case 5502:
                writeBrowsedMessage(browser.nextElement());
                break;
            default:
                throw unsupported(code);
        }
    }

    // ---------------------------------------------------------------- connection consumer

    private void consumerCall(int code) throws Exception
    {
        ExClientConnection client = channelConnection();
        Integer token = new Integer(m_in.readInt());
        IQConnectionConsumer consumer = (IQConnectionConsumer) lookupToken(client.m_consumers, token, "connection_consumer");
        switch (code)
        {
            case 5600:
                consumer.read();
                break;
            case 5601:
                consumer.commitIndex(readIndex());
                break;
            case 5602:
                consumer.close();
                client.m_consumers.remove(token);
                break;
            case 5603:
                consumer.commitIndexList(readIndexes());
                break;
            default:
                throw unsupported(code);
        }
    }

    // ---------------------------------------------------------------- field readers and writers

    /**
     * The connection created on this socket (session-level requests carry no connection token).
     */
    private ExClientConnection channelConnection() throws PelvibexException
    {
        ExClientConnection client = m_channel.getConnection();
        if (client == null)
            throw new UnsuccessfulOperationException(ExRequestHandler.class, "INVALID_CONNECTION_TOKEN",
                    "No_connection_on_this_socket");
        return client;
    }

    private PelvibexQueueIndex readIndex() throws PelvibexException
    {
        PelvibexQueueIndex index = new PelvibexQueueIndex();
        index.fromStream(m_in, m_version);
        return index;
    }

    /**
     * int k, k x index.
     */
    private PelvibexQueueImpl readIndexes() throws IOException, PelvibexException
    {
        int count = m_in.readInt();
        PelvibexQueueImpl indexes = new PelvibexQueueImpl();
        for (int i = 0; i < count; i++)
            indexes.push(readIndex());
        return indexes;
    }

    /**
     * One index and flag 0, or the persistent index, flag 1 and the non-persistent one; a single
     * index below 3667.
     */
    private PelvibexQueueIndexPacket readIndexPacket() throws IOException, PelvibexException
    {
        PelvibexQueueIndexPacket packet = new PelvibexQueueIndexPacket();
        packet.setIndex(readIndex());
        if (m_version >= 3667 && m_in.readByte() == 1)
            packet.setIndex(readIndex());
        return packet;
    }

    /**
     * int g, g x (int senderToken, int n, n x (UTF queue, message)). The auto-revalidation form
     * (int 0, or int 1 and one such group) reads the same way. Every message gets its queue name.
     */
    private IPTPMessageGroup readMessageGroup() throws IOException, PelvibexException
    {
        m_groupSender = -1;
        PelvibexQueueImpl messages = new PelvibexQueueImpl();
        int groups = m_in.readInt();
        for (int i = 0; i < groups; i++)
        {
            int sender = m_in.readInt();
            if (i == 0)
                m_groupSender = sender;
            int count = m_in.readInt();
            for (int j = 0; j < count; j++)
            {
                String queue = m_in.readUTF();
                ICommonMessage message = readMessage();
                message.setQueueName(queue);
                messages.push(message);
            }
        }
        PTPMessageGroup group = new PTPMessageGroup();
        group.addObject(m_groupSender, messages);
        return group;
    }

    /**
     * int r, r x (int receiverToken, index packet), then [>2239] int c, c x (int consumerToken,
     * int k, k x index). Receivers are given as the server's receiver objects; tokens of closed
     * receivers are skipped.
     */
    PelvibexQueueAcknowledgement readAcknowledgement(ExClientConnection client)
            throws IOException, PelvibexException
    {
        PelvibexQueueAcknowledgement acknowledgement = new PelvibexQueueAcknowledgement();
        int receivers = m_in.readInt();
        for (int i = 0; i < receivers; i++)
        {
            Integer token = new Integer(m_in.readInt());
            PelvibexQueueIndexPacket packet = readIndexPacket();
            IQueueReceiver receiver = (IQueueReceiver) client.m_receivers.get(token);
            if (receiver != null)
                acknowledgement.setConsumerInfo(receiver, packet);
        }
        if (m_version > 2239)
        {
            int consumers = m_in.readInt();
            for (int i = 0; i < consumers; i++)
            {
                int token = m_in.readInt();
                acknowledgement.setConnectionConsumerInfo(token, readIndexes());
            }
        }
        return acknowledgement;
    }
}
