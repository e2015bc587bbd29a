package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.jm.PelvibexJob;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.util.IPelvibexQueue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * The Abstract Base Class For a PelvibexTopic/QueueSession class
 */
public abstract class PelvibexSession {
    /**
     * @param consumer consumer whose unacked list is to be returned
     * @return the unacked list for the given consumer
     * @throws pelvibex.jms.common.PelvibexException in case of an exception on the
     * server
     */
    public abstract IPelvibexQueue getUnackedListForConsumer(IConsumer consumer)
            throws PelvibexException;

    /**
     * @return the session message listener
     * @throws JMSException in case of an exception on the
     * server
     */
    public abstract MessageListener getMessageListener()
            throws JMSException;

    public abstract void addConnectionConsumerJob(IConsumer consumer, Message message, PelvibexJob fpoirajob, boolean acknowledge2Plus)
            throws JMSException;

    public abstract void deliverMessage(PelvibexMessage message)
            throws JMSException;

    public abstract void ack()
            throws JMSException;

    /**
     * Empty by default, so a session that does not override it accepts a topic connection
     * consumer. An override can throw JMSException to refuse one.
     */
    public void checkTopicSessionForConnectionConsumer() throws JMSException {
    }


    /**
     * Queue counterpart of the check above. It is also empty by default, and an override can throw
     * JMSException to refuse.
     */
    public void checkQueueSessionForConnectionConsumer() throws JMSException {
    }
	


}
