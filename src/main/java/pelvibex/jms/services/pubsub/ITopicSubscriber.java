/*
 * Topic subscriber contract for starting, delivering messages, committing by message index, client
 * acknowledgement, and linking to an owning connection consumer through a setter and getter pair.
 */
package pelvibex.jms.services.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.ICommonMessage;

import javax.jms.JMSException;

public interface ITopicSubscriber
{
    public void commit( long messageIndex ) throws PelvibexException;

    public void close() throws PelvibexException;

    public void start() throws PelvibexException;

    /**
     * The only method here that throws JMSException; the others throw PelvibexException.
     */
    public void acknowledge() throws JMSException;

    public boolean isClientAck() throws PelvibexException;

    public void deliverMessage( ICommonMessage message ) throws PelvibexException;

    public void setOwningDConnectionConsumer( ITopicDConnectionConsumer owningConsumer );

    public ITopicDConnectionConsumer getOwningDConnectionConsumer();

    /**
     * Reports a count of available messages as a long.
     */
    public long getAvailableMessageCount() throws PelvibexException;
}
