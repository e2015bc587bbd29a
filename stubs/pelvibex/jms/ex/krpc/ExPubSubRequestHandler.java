// Stands in for the MQ server's ("kernel's") dispatcher of publish/subscribe requests, which this
// project does not hold: it reads each topic request as the client's proxies write it
// (runtime.pubsub.*Proxy) and answers it through the server objects' own interfaces
// (services.pubsub).
package pelvibex.jms.ex.krpc;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.ex.pubsub.ExMessageBrowser;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.PelvibexExceptionListenerAdapter;
import pelvibex.jms.runtime.pubsub.PelvibexTopicAcknowledgement;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.pubsub.IMessageBrowser;
import pelvibex.jms.services.pubsub.ITopicConnection;
import pelvibex.jms.services.pubsub.ITopicConnectionFactory;
import pelvibex.jms.services.pubsub.ITopicDConnectionConsumer;
import pelvibex.jms.services.pubsub.ITopicDurableSubscriber;
import pelvibex.jms.services.pubsub.ITopicPublisher;
import pelvibex.jms.services.pubsub.ITopicSession;
import pelvibex.jms.services.pubsub.ITopicSubscriber;
import pelvibex.jms.util.LPCUtil;
import pelvibex.jms.util.OptByteArrayOutputStream;
import pelvibex.jms.util.PelvibexQueueImpl;
import pelvibex.jms.util.PelvibexReader;
import pelvibex.jms.util.queues.ControlledQueue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Serves the topic requests of one socket: topic connection factory (2001, 2003, 2004), topic
 * connection (2100-2118), publisher (2200, 2201), message browser (2250-2252), session
 * (3001-3019), subscriber (4001-4006) and durable connection consumer (4500-4506). Layouts follow
 * the client's writers and readers, including their version branches. The one-way requests
 * (2108, 2116, 2117, 3014, 3017) get no reply, not even for an error; a poll (2112) is answered
 * with a message packet (type 2).
 */
class ExPubSubRequestHandler extends ExRequestHandlerBase
{
    /** The longest wait of a poll on a socket that also carries the connection's calls. */
    private static final int SHARED_POLL_MILLIS = 100;

    /** The connection whose receive socket this is (2108), for state changes sent on it (3017). */
    private ExTopicClientConnection m_receiveOf;

    ExPubSubRequestHandler(ExConnectionManager manager, ExSocketChannel channel, PelvibexReader in)
    {
        super(manager, channel, in);
    }

    /**
     * Whether the code is a topic request.
     */
    static boolean handles(int code)
    {
        return code == 2001 || code == 2003 || code == 2004 || (code >= 2100 && code <= 2118) || code == 2200 || code == 2201
                || (code >= 2250 && code <= 2252) || (code >= 3001 && code <= 3019) || (code >= 4001 && code <= 4006)
                || (code >= 4500 && code <= 4506);
    }

    /**
     * Reads the request fields, calls the server and writes the reply fields into out.
     *
     * @return false when no reply is to be sent (one-way requests, or a reply sent already)
     */
    boolean dispatch(int code, OptByteArrayOutputStream out) throws Exception
    {
        begin(out);
        switch (code)
        {
            case 2001:
            case 2003:
                createConnection(code);
                return true;
            case 2004:
                writeDispatch();
                return true;
            case 2108:
            case 2116:
            case 2117:
            case 3014:
            case 3017:
                try
                {
                    oneWay(code);
                }
                catch (Exception e)
                {
                    // nobody waits for an answer
                }
                return false;
            case 2112:
                poll();
                return true;
            case 2113:
            {
                TopicMetaData topic = new TopicMetaData();
                topic.fromStream(m_in);
                channelConnection().getTopicConnection().deleteTemporaryTopic(topic);
                return true;
            }
            default:
                if (code >= 2100 && code < 2200)
                    connectionCall(code);
                else if (code == 2200 || code == 2201)
                    publisherCall(code);
                else if (code >= 2250 && code < 2300)
                    browserCall(code);
                else if (code >= 3000 && code < 4000)
                    sessionCall(code);
                else if (code >= 4000 && code < 4500)
                    subscriberCall(code);
                else if (code >= 4500)
                    consumerCall(code);
                else
                    throw unsupported(code);
                return true;
        }
    }

    // ---------------------------------------------------------------- connection

    /**
     * 2001 (new connection) and 2003 (reconnect: previous token and id, then as 2001). This socket
     * becomes the connection's sync socket. Reply: connection token, connection id.
     */
    private void createConnection(int code) throws Exception
    {
        TopicConnectionFactoryMetaData metaData = (code == 2003 || m_version > 3566) ? new TopicConnectionFactoryMetaData() : null;
        String factoryName = readFactoryName(metaData);
        String user = m_in.readUTF();
        String password = m_in.readUTF();
        if (code == 2003)
        {
            m_in.readInt();
            m_in.readLong();
        }
        String unifiedId = readConnectionEnd(code == 2003);

        ITopicConnectionFactory factory = LPCUtil.getTopicConnectionFactory(factoryName, new Hashtable());
        if (factory == null)
            throw new UnsuccessfulOperationException(ExPubSubRequestHandler.class, "PUBSUB_SERVICE_NOT_DEPLOYED",
                    "No_topic_connection_factory_for_:_", factoryName);
        ITopicConnection connection;
        if (unifiedId != null)
            connection = factory.createConnection(user, password, metaData, -1, unifiedId);
        else if (metaData != null)
            connection = factory.createConnection(user, password, metaData, -1);
        else
            connection = factory.createConnection(user, password);

        ExTopicClientConnection client = new ExTopicClientConnection(m_manager, m_manager.nextToken(), connection);
        setExceptionListener(connection, client);
        addConnection(client);
    }

    /**
     * ITopicConnection declares no exception listener: a connection that can report errors has
     * setExceptionListenerAdapter(PelvibexExceptionListenerAdapter), as the queue connection.
     */
    private void setExceptionListener(ITopicConnection connection, ExTopicClientConnection client)
            throws Exception
    {
        Method method;
        try
        {
            method = connection.getClass().getMethod("setExceptionListenerAdapter",
                    new Class[] {PelvibexExceptionListenerAdapter.class});
        }
        catch (NoSuchMethodException e)
        {
            return;
        }
        method.invoke(connection, new Object[] {exceptionListenerAdapter(client)});
    }

    private void connectionCall(int code) throws Exception
    {
        ExTopicClientConnection client = topicConnection(m_manager.getConnection(m_in.readInt()));
        ITopicConnection connection = client.getTopicConnection();
        switch (code)
        {
            case 2100:
                connection.setClientID(m_in.readUTF());
                break;
            case 2102:
                connection.getConnectionMetaData().toStream(m_out, m_version);
                break;
            case 2103:
            {
                int ackMode = m_in.readInt();
                register(client.m_sessions, connection.createTopicSession(ackMode));
                break;
            }
            case 2104:
                client.close();
                break;
            case 2105:
                connection.setJMSX_ClientID(m_in.readUTF());
                break;
            case 2106:
                connection.setJMSX_ServerID(m_in.readUTF());
                break;
            case 2107:
                connection.stop();
                break;
            case 2109:
            {
                String name = connection.getServerName();
                m_out.writeUTF(name == null ? "" : name);
                break;
            }
            case 2110:
                writeProperties(connection.getConnectionProperties());
                break;
            case 2111:
                client.start(true);
                break;
            case 2114:
                createDurableConnectionConsumer(client);
                break;
            case 2115:
            {
                Enumeration topics = connection.getAllUserDefinedTopics();
                while (topics != null && topics.hasMoreElements())
                {
                    m_out.writeByte(1);
                    m_out.writeUTF(String.valueOf(topics.nextElement()));
                }
                m_out.writeByte(0);
                break;
            }
            case 2118:
                // int n, n key/value pairs
                register(client.m_logHandlers, connection.getLogHandler(readProperties()));
                break;
            default:
                throw unsupported(code);
        }
    }

    /**
     * 2114: UTF subscription name, selector, UTF topic. ITopicConnection declares no such
     * method: the server connection has it with the arguments of the client proxy's
     * createDurableConnectionConsumer. Its messages name it by its hashCode, as subscribers.
     */
    private void createDurableConnectionConsumer(ExTopicClientConnection client) throws Exception
    {
        String subscriptionName = m_in.readUTF();
        String selector = readString();
        String topic = m_in.readUTF();
        ITopicConnection connection = client.getTopicConnection();
        Method method = connection.getClass().getMethod("createDurableConnectionConsumer",
                new Class[] {String.class, String.class, String.class});
        ITopicDConnectionConsumer consumer = (ITopicDConnectionConsumer) method.invoke(connection,
                new Object[] {subscriptionName, selector, topic});
        Integer token = new Integer(m_manager.nextToken());
        client.m_dConsumers.put(token, consumer);
        client.m_consumerTokens.put(new Integer(consumer.hashCode()), token);
        m_out.writeInt(token.intValue());
    }

    /**
     * 2112: connection token, polling interval. Answered (type 2) with the topic message packet of
     * what the connection's queue holds, or receives within the interval. The socket that polls is
     * the connection's receive socket: an exception packet is pushed on it meanwhile. On the
     * connection's own socket (USE_SINGLE_SOCKET_FOR_SEND_RECEIVE) the poll holds its other calls
     * and pings, so it is answered within SHARED_POLL_MILLIS.
     */
    private void poll() throws Exception
    {
        ExTopicClientConnection client = topicConnection(m_manager.getConnection(m_in.readInt()));
        int interval = m_in.readInt();
        if (m_channel.getConnection() == client && (interval <= 0 || interval > SHARED_POLL_MILLIS))
            interval = SHARED_POLL_MILLIS;
        if (client.getReceiveChannel() == null)
        {
            m_channel.setReceiveOf(client);
            client.setReceiveChannel(m_channel);
        }
        client.start(false);
        ControlledQueue queue = client.getTopicConnection().getMessageQueue();
        queue.waitForData(interval);
        OptByteArrayOutputStream out = m_channel.beginReply(IPelvibexConstants.REPLY_MESSAGE);
        client.writeMessages(out, queue, m_version);
    }

    /**
     * The requests that get no reply.
     */
    private void oneWay(int code) throws Exception
    {
        switch (code)
        {
            case 2108:
            {
                // on the receive socket: from now on the connection's messages are pushed here
                ExTopicClientConnection client = topicConnection(m_manager.getConnection(m_in.readInt()));
                m_receiveOf = client;
                m_channel.setReceiveOf(client);
                client.setReceiveChannel(m_channel);
                client.start(false);
                client.startPushing();
                break;
            }
            case 2116:
            {
                ExTopicClientConnection client = topicConnection(m_manager.getConnection(m_in.readInt()));
                client.getTopicConnection().sendMessages(readMessageGroup(client));
                break;
            }
            case 2117:
            {
                // records to the end of the frame: int publisher, bool own topic, [UTF topic], message
                ExTopicClientConnection client = channelConnection();
                ExTopicMessageGroup group = new ExTopicMessageGroup();
                while (m_in.available() > 0)
                    readGroupEntry(client, group, true);
                client.getTopicConnection().sendMessages(group);
                break;
            }
            case 3014:
            {
                ExTopicClientConnection client = channelConnection();
                ITopicSession session = (ITopicSession) lookupToken(client.m_sessions, new Integer(m_in.readInt()), "session");
                session.sendMessages(readMessageGroup(client));
                break;
            }
            case 3017:
            {
                // on the receive socket (on the sync socket in single-socket mode)
                ExTopicClientConnection client = (m_receiveOf != null) ? m_receiveOf : channelConnection();
                ITopicSession session = (ITopicSession) lookupToken(client.m_sessions, new Integer(m_in.readInt()), "session");
                session.stateChangeNotification(m_in.readByte());
                break;
            }
            default:
                throw unsupported(code);
        }
    }

    // ---------------------------------------------------------------- session

    private void sessionCall(int code) throws Exception
    {
        ExTopicClientConnection client = channelConnection();
        Integer sessionToken = new Integer(m_in.readInt());
        ITopicSession session = (ITopicSession) lookupToken(client.m_sessions, sessionToken, "session");
        switch (code)
        {
            case 3001:
            {
                String topic = m_in.readUTF();
                ITopicPublisher publisher = session.createPublisher(topic.length() == 0 ? null : topic);
                Integer token = new Integer(m_manager.nextToken());
                client.m_publishers.put(token, publisher);
                if (topic.length() > 0)
                    client.m_publisherTopics.put(token, topic);
                m_out.writeInt(token.intValue());
                break;
            }
            case 3002:
            {
                String topic = m_in.readUTF();
                boolean noLocal = m_in.readBoolean();
                ITopicSubscriber subscriber = session.createSubscriber(topic, noLocal, readString());
                m_out.writeInt(addSubscriber(client, subscriber));
                break;
            }
            case 3003:
            {
                String topic = m_in.readUTF();
                boolean noLocal = m_in.readBoolean();
                String name = m_in.readUTF();
                // name before selector, as the client's session passes them (whatever the names of
                // ITopicSession's parameters say)
                ITopicDurableSubscriber subscriber = session.createDurableSubscriber(topic, noLocal, name, readString());
                m_out.writeInt(addSubscriber(client, subscriber));
                if (m_version >= 3667)
                    writeString(subscriber.getUniqueSubId());
                break;
            }
            case 3018:
            {
                String topic = m_in.readUTF();
                boolean noLocal = m_in.readBoolean();
                String name = m_in.readUTF();
                String selector = readString();
                String clientID = (m_in.readByte() == 1) ? m_in.readUTF() : null;
                long timeout = m_in.readLong();
                ITopicDurableSubscriber subscriber = session.createDurableSubscriber(topic, noLocal, name, selector,
                        clientID, timeout);
                m_out.writeInt(addSubscriber(client, subscriber));
                writeString(subscriber.getUniqueSubId());
                break;
            }
            case 3004:
                session.unSubscribe(m_in.readUTF());
                break;
            case 3007:
                session.stateChangeNotification(m_in.readByte());
                break;
            case 3008:
            {
                ExTopicMessageGroup group = readMessageGroup(client);
                m_out.writeLong(session.commit(group, readAcknowledgement(client)));
                break;
            }
            case 3009:
                session.rollback(readAcknowledgement(client));
                break;
            case 3010:
                session.close();
                client.m_sessions.remove(sessionToken);
                break;
            case 3011:
                writeMetaData(session.getTopic(m_in.readUTF()));
                break;
            case 3012:
            {
                String preferredName = null;
                if (m_version > 3566 && m_in.readBoolean())
                    preferredName = m_in.readUTF();
                m_out.writeUTF(session.createTemporaryTopic(preferredName));
                break;
            }
            case 3013:
            {
                // topic, subscription name, [>=3667] selector
                String topic = m_in.readUTF();
                String name = m_in.readUTF();
                String selector = (m_version >= 3667) ? readString() : null;
                // under its own token, as the queue browser (5206)
                ExMessageBrowser browser = (ExMessageBrowser) session.createMessageBrowser(topic, selector, name.length() == 0 ? null : name);
                client.m_browsers.put(new Integer(browser.getToken()), browser);
                m_out.writeInt(browser.getToken());
                session.getTopic(topic).toStream(m_out, m_version);
                break;
            }
            case 3015:
            {
                int count = m_in.readInt();
                Hashtable sizes = new Hashtable();
                for (int i = 0; i < count; i++)
                    sizes.put(m_in.readUTF(), new Integer(m_in.readInt()));
                m_out.writeBoolean(session.canAccomodateData(sizes));
                break;
            }
            case 3019:
                m_out.writeBoolean(session.isAnyActiveSubscriberExist(m_in.readUTF()));
                break;
            default:
                throw unsupported(code);
        }
    }

    /**
     * Gives the subscriber a token; its messages, named by its hashCode, go out under it.
     */
    private int addSubscriber(ExTopicClientConnection client, ITopicSubscriber subscriber)
    {
        Integer token = new Integer(m_manager.nextToken());
        client.m_subscribers.put(token, subscriber);
        client.m_consumerTokens.put(new Integer(subscriber.hashCode()), token);
        return token.intValue();
    }

    // ---------------------------------------------------------------- publisher

    private void publisherCall(int code) throws Exception
    {
        ExTopicClientConnection client = channelConnection();
        Integer token = new Integer(m_in.readInt());
        ITopicPublisher publisher = (ITopicPublisher) lookupToken(client.m_publishers, token, "publisher");
        if (code == 2201)
        {
            publisher.close();
            client.m_publishers.remove(token);
            client.m_publisherTopics.remove(token);
            return;
        }
        // 2200: [>3466] bool own topic + [UTF topic] [else UTF topic or ""], [>4500] bool resend
        // without body + [message]
        String topic;
        if (m_version > 3466)
            topic = m_in.readBoolean() ? null : m_in.readUTF();
        else
        {
            topic = m_in.readUTF();
            if (topic.length() == 0)
                topic = null;
        }
        if (m_version > 4500 && m_in.readBoolean())
            // only asked for by a reply of -2, which is never given
            throw unsupported(code);
        ICommonMessage message = readMessage();
        prepareMessage(client, token, topic, message);
        m_out.writeLong(publisher.send(topic, message));
        if (m_version < 3366)
            m_out.writeBoolean(false);
    }

    // ---------------------------------------------------------------- browser

    private void browserCall(int code) throws Exception
    {
        ExTopicClientConnection client = channelConnection();
        Integer token = new Integer(m_in.readInt());
        IMessageBrowser browser = (IMessageBrowser) lookupToken(client.m_browsers, token, "browser");
        switch (code)
        {
            case 2250:
                m_out.writeBoolean(browser.hasMoreElements());
                break;
            case 2251:
                browser.close();
                client.m_browsers.remove(token);
                break;
            case 2252:
                writeBrowsedMessage(browser.nextElement());
                break;
            default:
                throw unsupported(code);
        }
    }

    // ---------------------------------------------------------------- subscriber

    private void subscriberCall(int code) throws Exception
    {
        ExTopicClientConnection client = channelConnection();
        Integer token = new Integer(m_in.readInt());
        ITopicSubscriber subscriber = (ITopicSubscriber) lookupToken(client.m_subscribers, token, "subscriber");
        switch (code)
        {
            case 4001:
                subscriber.commit(m_in.readLong());
                break;
            case 4003:
                ((ITopicDurableSubscriber) subscriber).resetAndClose();
                forgetSubscriber(client, token, subscriber);
                break;
            case 4004:
                subscriber.close();
                forgetSubscriber(client, token, subscriber);
                break;
            case 4005:
                subscriber.start();
                break;
            case 4006:
                ((ITopicDurableSubscriber) subscriber).commitHierarchically(readTopicIndexes());
                break;
            default:
                throw unsupported(code);
        }
    }

    private void forgetSubscriber(ExTopicClientConnection client, Integer token, Object subscriber)
    {
        client.m_subscribers.remove(token);
        client.m_consumerTokens.remove(new Integer(subscriber.hashCode()));
    }

    // ---------------------------------------------------------------- durable connection consumer

    private void consumerCall(int code) throws Exception
    {
        ExTopicClientConnection client = channelConnection();
        Integer token = new Integer(m_in.readInt());
        ITopicDConnectionConsumer consumer = (ITopicDConnectionConsumer) lookupToken(client.m_dConsumers, token,
                "durable_connection_consumer");
        switch (code)
        {
            case 4500:
                consumer.startConnConsumer();
                break;
            case 4501:
                consumer.commitIndex(m_in.readLong());
                break;
            case 4502:
                consumer.close();
                client.m_dConsumers.remove(token);
                client.m_consumerTokens.remove(new Integer(consumer.hashCode()));
                break;
            case 4503:
            case 4505:
            {
                boolean filterable = m_in.readBoolean();
                PelvibexQueueImpl indexes = readIndexList(filterable);
                if (code == 4503)
                    consumer.commitIndexList(indexes, filterable);
                else
                    consumer.rollbackIndexList(indexes, filterable);
                break;
            }
            case 4504:
                consumer.rollback();
                break;
            case 4506:
            {
                String key = m_in.readUTF();
                consumer.commitHierarchically(key, m_in.readLong());
                break;
            }
            default:
                throw unsupported(code);
        }
    }

    /**
     * Not filterable: int n, n x long. Filterable (>3670 only): int n, n x (int m, m x (UTF key,
     * int k, k x long)), each entry a HashMap of key -> queue of Long.
     */
    private PelvibexQueueImpl readIndexList(boolean filterable) throws IOException
    {
        if (!filterable)
            return readLongs();
        PelvibexQueueImpl indexes = new PelvibexQueueImpl();
        if (m_version > 3670)
        {
            int count = m_in.readInt();
            for (int i = 0; i < count; i++)
                indexes.push(readKeyedIndexes());
        }
        return indexes;
    }

    /**
     * int m, m x (UTF key, int k, k x long) as a HashMap of key -> queue of Long.
     */
    private HashMap readKeyedIndexes() throws IOException
    {
        HashMap keyed = new HashMap();
        int keys = m_in.readInt();
        for (int j = 0; j < keys; j++)
        {
            String key = m_in.readUTF();
            keyed.put(key, readLongs());
        }
        return keyed;
    }

    /**
     * int k, k x long as a queue of Long.
     */
    private PelvibexQueueImpl readLongs() throws IOException
    {
        PelvibexQueueImpl list = new PelvibexQueueImpl();
        int count = m_in.readInt();
        for (int i = 0; i < count; i++)
            list.push(new Long(m_in.readLong()));
        return list;
    }

    /**
     * int n, n x (UTF topic, long index) as a HashMap of topic -> Long.
     */
    private HashMap readTopicIndexes() throws IOException
    {
        int count = m_in.readInt();
        HashMap indexes = new HashMap();
        for (int i = 0; i < count; i++)
            indexes.put(m_in.readUTF(), new Long(m_in.readLong()));
        return indexes;
    }

    // ---------------------------------------------------------------- field readers and writers

    /**
     * The topic connection created on this socket (requests below the connection carry no
     * connection token).
     */
    private ExTopicClientConnection channelConnection() throws PelvibexException
    {
        return topicConnection(m_channel.getConnection());
    }

    private ExTopicClientConnection topicConnection(ExClientConnection connection) throws PelvibexException
    {
        if (!(connection instanceof ExTopicClientConnection))
            throw new UnsuccessfulOperationException(ExPubSubRequestHandler.class, "INVALID_CONNECTION_TOKEN",
                    "No_topic_connection_on_this_socket");
        return (ExTopicClientConnection) connection;
    }

    /**
     * As the in-VM client's publishers do: the message names its topic (the given one, or the
     * publisher's own) and the server publisher (none for token -1 or an unknown one).
     */
    private void prepareMessage(ExTopicClientConnection client, Integer publisherToken, String topic,
                                ICommonMessage message)
    {
        if (topic == null)
            topic = (String) client.m_publisherTopics.get(publisherToken);
        message.setTopicPublisher(client.m_publishers.get(publisherToken));
        message.setTopicName(topic);
    }

    /**
     * int n, n x (int publisher, [>=3566] bool own topic, [not own] UTF topic, message).
     */
    private ExTopicMessageGroup readMessageGroup(ExTopicClientConnection client) throws IOException, PelvibexException
    {
        ExTopicMessageGroup group = new ExTopicMessageGroup();
        int count = m_in.readInt();
        for (int i = 0; i < count; i++)
            readGroupEntry(client, group, m_version >= 3566);
        return group;
    }

    private void readGroupEntry(ExTopicClientConnection client, ExTopicMessageGroup group, boolean flagged)
            throws IOException, PelvibexException
    {
        Integer publisher = new Integer(m_in.readInt());
        boolean ownTopic = flagged && m_in.readBoolean();
        String topic = ownTopic ? null : m_in.readUTF();
        ICommonMessage message = readMessage();
        prepareMessage(client, publisher, topic, message);
        group.add(message);
    }

    /**
     * int s, s x (int subscriber, long last index); [>3670] int h, h x (int subscriber, int m,
     * m x (UTF topic, long index)); [>2239] int c, c x (int consumer, int k, k x long); [>3670]
     * int hc, hc x (int consumer, int k, k x keyed indexes). Subscribers are given as the server's
     * objects, durable connection consumers by the hashCode of theirs (the id their messages
     * carry); entries of ones closed meanwhile are skipped.
     */
    PelvibexTopicAcknowledgement readAcknowledgement(ExTopicClientConnection client)
            throws IOException, PelvibexException
    {
        PelvibexTopicAcknowledgement acknowledgement = new PelvibexTopicAcknowledgement();
        int subscribers = m_in.readInt();
        for (int i = 0; i < subscribers; i++)
        {
            ITopicSubscriber subscriber = (ITopicSubscriber) client.m_subscribers.get(new Integer(m_in.readInt()));
            long index = m_in.readLong();
            if (subscriber != null)
                acknowledgement.setConsumerInfo(subscriber, index);
        }
        if (m_version > 3670)
        {
            int hierarchical = m_in.readInt();
            for (int i = 0; i < hierarchical; i++)
            {
                ITopicSubscriber subscriber = (ITopicSubscriber) client.m_subscribers.get(new Integer(m_in.readInt()));
                HashMap indexes = readTopicIndexes();
                if (subscriber != null)
                    acknowledgement.setHierarchicalConsumerInfo(subscriber, indexes);
            }
        }
        if (m_version > 2239)
        {
            int consumers = m_in.readInt();
            for (int i = 0; i < consumers; i++)
            {
                Object consumer = client.m_dConsumers.get(new Integer(m_in.readInt()));
                PelvibexQueueImpl indexes = readIndexList(false);
                if (consumer != null)
                    acknowledgement.setDConnectionConsumerInfo(consumer.hashCode(), indexes, false);
            }
        }
        if (m_version > 3670)
        {
            int consumers = m_in.readInt();
            for (int i = 0; i < consumers; i++)
            {
                Object consumer = client.m_dConsumers.get(new Integer(m_in.readInt()));
                PelvibexQueueImpl entries = readIndexList(true);
                if (consumer != null)
                    acknowledgement.setDConnectionConsumerInfo(consumer.hashCode(), entries, true);
            }
        }
        return acknowledgement;
    }
}
