// Stands in for the MQ server's ("kernel's") dispatcher of the XA requests, which this project does
// not hold: XA connections (15001 topic, 15002 queue), XA sessions (5117 queue, 2119 topic) and the
// XA resource calls (13001-13009), read as the client's proxies write them (runtime.ptp.xa,
// runtime.pubsub.xa, runtime.xa.PelvibexXAResourceProxy), answered through the server's XA objects
// (services.ptp.xa, services.pubsub.xa, services.xa).
package pelvibex.jms.ex.krpc;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.ex.ptp.xa.ExXAPTPServiceManager;
import pelvibex.jms.ex.pubsub.ExTopicConnection;
import pelvibex.jms.ex.xa.ExXAResource;
import pelvibex.jms.ex.xa.IExXASession;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;
import pelvibex.jms.runtime.ptp.PelvibexQueueAcknowledgement;
import pelvibex.jms.runtime.pubsub.PelvibexTopicAcknowledgement;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.ptp.IQueueAcknowledgement;
import pelvibex.jms.services.ptp.xa.IXAQueueConnection;
import pelvibex.jms.services.ptp.xa.IXAQueueSession;
import pelvibex.jms.services.pubsub.ITopicAcknowledgement;
import pelvibex.jms.services.pubsub.xa.IXATopicConnection;
import pelvibex.jms.services.pubsub.xa.IXATopicSession;
import pelvibex.jms.services.xa.IXAResource;
import pelvibex.jms.util.LPCUtil;
import pelvibex.jms.util.OptByteArrayOutputStream;
import pelvibex.jms.util.PelvibexReader;

/**
 * Serves the XA requests of one socket. An XA connection is a queue or topic connection whose
 * other requests the queue and topic handlers serve. The XA resource of a request (its first
 * field) is named by the token of its XA session on this socket's connection; Xids travel as
 * int length and bytes.
 */
class ExXARequestHandler extends ExRequestHandlerBase
{
    /** the readers of the acknowledgements 13002 carries */
    private final ExRequestHandler m_queueRequests;
    private final ExPubSubRequestHandler m_topicRequests;

    ExXARequestHandler(ExConnectionManager manager, ExSocketChannel channel, PelvibexReader in,
                       ExRequestHandler queueRequests, ExPubSubRequestHandler topicRequests)
    {
        super(manager, channel, in);
        m_queueRequests = queueRequests;
        m_topicRequests = topicRequests;
    }

    /**
     * Whether the code is an XA request.
     */
    static boolean handles(int code)
    {
        return code == 15001 || code == 15002 || code == 5117 || code == 2119 || (code >= 13001 && code <= 13009);
    }

    /**
     * Reads the request fields, calls the server and writes the reply fields into out.
     */
    void dispatch(int code, OptByteArrayOutputStream out) throws Exception
    {
        begin(out);
        switch (code)
        {
            case 15001:
                createTopicConnection();
                break;
            case 15002:
                createQueueConnection();
                break;
            case 5117:
                createQueueSession();
                break;
            case 2119:
                createTopicSession();
                break;
            default:
                resourceCall(code);
        }
    }

    /**
     * The XA service manager ("XAPtPManager").
     */
    private ExXAPTPServiceManager xaManager() throws PelvibexException
    {
        ExXAPTPServiceManager manager = (ExXAPTPServiceManager) LPCUtil.lookupFromComponentRegistry("XAPtPManager");
        if (manager == null)
            throw new UnsuccessfulOperationException(ExXARequestHandler.class, "XA_SERVICE_NOT_DEPLOYED",
                    "No_XA_service_manager");
        return manager;
    }

    /**
     * 15002: factory metadata [<=3566: its name], user, password. This socket becomes the
     * connection's sync socket. Reply: connection token, connection id.
     */
    private void createQueueConnection() throws Exception
    {
        XAQueueConnectionFactoryMetaData metaData = (m_version > 3566) ? new XAQueueConnectionFactoryMetaData() : null;
        String factoryName = readFactoryName(metaData);
        String user = m_in.readUTF();
        String password = m_in.readUTF();

        IXAQueueConnection connection = xaManager().getXAQueueConnectionFactory(factoryName)
                .createXAQueueConnection(user, password, metaData, -1);
        ExClientConnection client = new ExClientConnection(m_manager, m_manager.nextToken(),
                m_manager.nextConnectionId(), connection);
        connection.setExceptionListenerAdapter(exceptionListenerAdapter(client));
        addConnection(client);
    }

    /**
     * 15001: as 15002, for a topic connection.
     */
    private void createTopicConnection() throws Exception
    {
        XATopicConnectionFactoryMetaData metaData = (m_version > 3566) ? new XATopicConnectionFactoryMetaData() : null;
        String factoryName = readFactoryName(metaData);
        String user = m_in.readUTF();
        String password = m_in.readUTF();

        IXATopicConnection connection = xaManager().getXATopicConnectionFactory(factoryName)
                .createXATopicConnection(user, password, metaData, -1);
        ExTopicClientConnection client = new ExTopicClientConnection(m_manager, m_manager.nextToken(), connection);
        ((ExTopicConnection) connection).setExceptionListenerAdapter(exceptionListenerAdapter(client));
        addConnection(client);
    }

    /**
     * 5117: connection token. Reply: the session token, which also names its XA resource. The
     * session is transacted: its receivers acknowledge nothing with their requests.
     */
    private void createQueueSession() throws Exception
    {
        ExClientConnection client = m_manager.getConnection(m_in.readInt());
        IXAQueueSession session = ((IXAQueueConnection) client.getConnection()).createXAQueueSession();
        Integer token = new Integer(m_manager.nextToken());
        client.m_sessions.put(token, session);
        client.m_sessionModes.put(token, new Integer(IPelvibexConstants.TRANSACTED_SESSION_BIT));
        m_out.writeInt(token.intValue());
    }

    /**
     * 2119: connection token. Reply: the session token, which also names its XA resource.
     */
    private void createTopicSession() throws Exception
    {
        ExTopicClientConnection client = (ExTopicClientConnection) m_manager.getConnection(m_in.readInt());
        register(client.m_sessions, ((IXATopicConnection) client.getTopicConnection()).createXATopicSession());
    }

    /**
     * 13001-13009: the XA resource token, then the call's fields.
     */
    private void resourceCall(int code) throws Exception
    {
        IXAResource resource = resource(m_in.readInt());
        switch (code)
        {
            case 13001:
            {
                int flags = m_in.readInt();
                resource.start(readBytes(), flags);
                break;
            }
            case 13002:
            {
                int flags = m_in.readInt();
                boolean readOnly = m_in.readBoolean();
                byte[] xid = readBytes();
                // the client always sends its (often empty) acknowledgement: one that names
                // nothing is no work of the branch
                IQueueAcknowledgement queueAck = null;
                if (m_in.readBoolean())
                {
                    PelvibexQueueAcknowledgement ack = m_queueRequests.readAcknowledgement(m_channel.getConnection());
                    if (ack.getReceiverAckCount() + ack.getConnectionConsumerAckCount() > 0)
                        queueAck = ack;
                }
                ITopicAcknowledgement topicAck = null;
                if (m_in.readBoolean())
                {
                    PelvibexTopicAcknowledgement ack = m_topicRequests.readAcknowledgement((ExTopicClientConnection) m_channel.getConnection());
                    if (ack.getSubscriberAckCount() + ack.getHierarchicalSubscriberAckCount()
                            + ack.getDConnectionConsumerAckCount() + ack.getDHierarchicalConsumerAckCount() > 0)
                        topicAck = ack;
                }
                resource.end(xid, flags, readOnly, queueAck, topicAck);
                break;
            }
            case 13003:
                m_out.writeInt(resource.prepare(readBytes()));
                break;
            case 13004:
            {
                boolean onePhase = m_in.readBoolean();
                resource.commit(readBytes(), onePhase);
                break;
            }
            case 13005:
                resource.rollback(readBytes());
                break;
            case 13006:
                writeByteArrays(resource.recover(m_in.readInt()));
                break;
            case 13007:
                resource.forget(readBytes());
                break;
            case 13008:
                bindTopicSession(resource, m_in.readInt());
                break;
            case 13009:
                m_out.writeBoolean(resource.setTransactionTimeout(m_in.readInt()));
                break;
            default:
                throw unsupported(code);
        }
    }

    /**
     * The XA resource of the XA session with the token on this socket's connection.
     */
    private IXAResource resource(int token) throws PelvibexException
    {
        ExClientConnection client = m_channel.getConnection();
        Object session = (client == null) ? null : client.m_sessions.get(new Integer(token));
        if (session instanceof IXAQueueSession)
            return ((IXAQueueSession) session).getXAResource(false);
        if (session instanceof IXATopicSession)
            return ((IXATopicSession) session).getXAResource();
        throw new UnsuccessfulOperationException(ExXARequestHandler.class, "INVALID_TOKEN",
                "No_XA_session_for_token_:_", new Integer(token));
    }

    /**
     * 13008 of a unified XA session: the topic session (of the unified connection's topic
     * connection, another socket) works under the queue session's resource from now on.
     */
    private void bindTopicSession(IXAResource resource, int topicSessionToken) throws PelvibexException
    {
        ExClientConnection[] connections = m_manager.getConnections();
        for (int i = 0; i < connections.length; i++)
        {
            Object session = connections[i].m_sessions.get(new Integer(topicSessionToken));
            if (session instanceof IExXASession)
            {
                ((ExXAResource) resource).addSession((IExXASession) session);
                return;
            }
        }
        throw new UnsuccessfulOperationException(ExXARequestHandler.class, "INVALID_TOKEN",
                "No_XA_session_for_token_:_", new Integer(topicSessionToken));
    }
}
