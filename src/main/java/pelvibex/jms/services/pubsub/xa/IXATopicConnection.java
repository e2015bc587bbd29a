package pelvibex.jms.services.pubsub.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.pubsub.ITopicConnection;

/**
 * This is the external interface of XATopicConnection.
 * A XATopicConnection represents a connection with a PubSub provider.
 * A client uses a XATopicConnection to create one or more XATopicSessions.<P>
 * In a transactional context the client will get an XATopicSession from this
 * connection rather than a TopicSession to put the session and the connection
 * into an XA context.
 */
public interface IXATopicConnection extends ITopicConnection
{

    /**
     * Creates an XA topic session on this connection.
     *	@return XATopicSession
     */
    IXATopicSession createXATopicSession() throws PelvibexException;
}
