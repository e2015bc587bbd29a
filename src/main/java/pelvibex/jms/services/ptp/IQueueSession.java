/*
 * Queue session contract that creates senders, browsers and receivers by queue name, commits a
 * message group together with acknowledgements, rolls back acknowledgements, and looks up or
 * creates queues.
 */
package pelvibex.jms.services.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.services.msg.IPTPMessageGroup;

public interface IQueueSession
{
    public IQueueSender createQueueSender( String name ) throws PelvibexException;

    public IQueueBrowser createQueueBrowser( String name, String messageSelector ) throws PelvibexException;

    public IQueueReceiver createQueueReceiver( String name, String messageSelector ) throws PelvibexException;

    public long commit( IPTPMessageGroup messageGroup, IQueueAcknowledgement acknow ) throws PelvibexException;

    public void rollback( IQueueAcknowledgement acknow ) throws PelvibexException;

    public void close() throws PelvibexException;

    public QueueMetaData getQueue( String queueName ) throws PelvibexException;


    /**
     * Creates a temporary queue for the given creator and returns its name as a String.
     */
    public String createTemporaryQueue( String creator ) throws PelvibexException;

    /**
     * Receiver overload that also takes a receiver id and an index packet.
     */
    public IQueueReceiver createQueueReceiver( String queueName, String messageSelector, String receiverId, IQueueIndexPacket indexPacket ) throws PelvibexException;
}
