/*
 * Topic connection contract covering start, stop and close, session creation by acknowledge mode,
 * sending message groups, client and server id settings, ping support, and lookups of topics,
 * properties, server name and connection identifiers. getConnectionID, getConnectionToken,
 * onPingFailure and getBaseMessageID declare no checked exception.
 */
package pelvibex.jms.services.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ResourceExhaustedException;
import pelvibex.jms.md.MQConnectionMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.services.IConnection;
import pelvibex.jms.services.msg.IMessageGroup;
import pelvibex.jms.services.ping.IPinger;
import pelvibex.jms.util.queues.ControlledQueue;

import java.util.Enumeration;
import java.util.Hashtable;

public interface ITopicConnection extends IConnection
{
    public void sendMessages( IMessageGroup messageGroup ) throws PelvibexException;

    /**
     * Takes an untyped Object, so no type check is made at compile time.
     */
    public void setReceiveKRPCObject( Object receiveKRPCObject ) throws PelvibexException;

    public void setClientID( String clientID ) throws PelvibexException;

    public ITopicSession createTopicSession( int acknowledgeMode ) throws PelvibexException;

    public MQConnectionMetaData getConnectionMetaData() throws PelvibexException;

    public void start() throws PelvibexException;

    public void stop() throws PelvibexException;

    public void close() throws PelvibexException;

    /**
     * Declares the broad Exception, so callers must handle any checked exception.
     */
    public Object createPingConnection() throws Exception;

    public IPinger getPinger() throws PelvibexException;

    public void onPingFailure();

    public Enumeration getAllUserDefinedTopics( ) throws PelvibexException;

    public void setJMSX_ClientID( String clientID ) throws PelvibexException;

    public void setJMSX_ServerID( String serverID ) throws PelvibexException;

    public String getServerName() throws PelvibexException;

    public Hashtable getConnectionProperties() throws PelvibexException;

    /**
     * Throws ResourceExhaustedException instead of PelvibexException.
     */
    public ControlledQueue getMessageQueue() throws ResourceExhaustedException;

    public long getConnectionID();

    public int getConnectionToken();

    public void deleteTemporaryTopic( TopicMetaData temporaryQueue ) throws PelvibexException;

    /**
     * Declares no checked exception, unlike the lifecycle methods.
     */
    String getBaseMessageID();
}
