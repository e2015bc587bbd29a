package pelvibex.jms.services.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.MQConnectionMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.runtime.PelvibexExceptionListenerAdapter;
import pelvibex.jms.services.IConnection;
import pelvibex.jms.services.ping.IPinger;
import pelvibex.jms.util.IPelvibexQueue;

/**
 * Queue connection that adds sessions, pinging, socket timeouts and connection consumers to
 * IConnection.
 */
public interface IQueueConnection extends IConnection
{
    public IQueueSession createQueueSession( int acknowledgeMode ) throws PelvibexException;

    public MQConnectionMetaData getConnectionMetaData() throws PelvibexException;

    public void start() throws PelvibexException;

    public void stop() throws PelvibexException;

    /**
     * Close this queue connection
     *
     * @throws PelvibexException
     */
    public void close() throws PelvibexException;

    /**
     * Sets the client id for this connection
     *
     * @param clientID
     * @throws PelvibexException
     */
    public void setClientID( String clientID ) throws PelvibexException;

    /**
     * Get the client id for this connection
     *
     * @return String
     * @throws PelvibexException
     */
    public String getClientID() throws PelvibexException;

    /**
     * Returns Object, so callers must cast to the concrete ping connection type.
     */
    public Object createPingConnection() throws Exception;

    /**
     * Get the Pinger for the connection
     *
     * @return IPinger
     * @throws PelvibexException
     */
    public IPinger getPinger() throws PelvibexException;

    /**
     * Declares no exception, so ping-failure handling must not throw checked exceptions.
     */
    public void onPingFailure();

    public void setExceptionListenerAdapter( PelvibexExceptionListenerAdapter exceptionListenerAdapter );

    /**
     * Reset socket timeout for the channel object related to this connection
     *
     * @param timeOut
     * @throws PelvibexException
     */
    public void resetSocketTimeout( int timeOut ) throws PelvibexException;

    /**
     * wait for message to receive async
     */
    public IPelvibexQueue receive( int connectionConsumerID ) throws PelvibexException;

    /**
     * Create Connection Consumer
     *
     * @return IQConnectionConsumer
     * @exception PelvibexException
     */
    public IQConnectionConsumer createConnectionConsumer( String queueName, String messageSelector ) throws PelvibexException;

    /**
     * Takes the temporary queue's metadata, not its name.
     */
    public void deleteTemporaryQueue( QueueMetaData temporaryQueue ) throws PelvibexException;

    /**
     * Unlike most methods here, this one declares no PelvibexException.
     */
    String getBaseMessageID();
}
