/*
 * Ties one session to one consumer and implements acknowledgement for that consumer. Acknowledging
 * asks the consumer to acknowledge the whole unacknowledged list that the session keeps for it,
 * not just the message passed in. startTransfer does nothing.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ResourceClosedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.lm.ILMRecoverable;
import pelvibex.jms.runtime.PelvibexSession;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IConsumerHelper;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.util.IPelvibexQueue;

/** Consumer Helper for a PelvibexTopicDConnectionConsumer */
class TopicDConnectionConsumerHelper implements IConsumerHelper, RtlErrorCodes {

    private PelvibexSession session;
    private PelvibexTopicDConnectionConsumer consumer;

    public TopicDConnectionConsumerHelper(PelvibexSession session,PelvibexTopicDConnectionConsumer consumer) {
        this.session = session;
        this.consumer = consumer;
    }

    public PelvibexSession getSession(){
        return session;
    }

    public PelvibexTopicDConnectionConsumer getConsumer(){
        return consumer;
    }

    /**
     * Does nothing.
     */
    public void startTransfer(ILMRecoverable message, boolean applyForDistributedTx)
            throws PelvibexException {

    }

    /**
     * Acknowledges if the message has been consumed or not
     * @param message built message
     * @throws ResourceClosedException thrown when the connection is closed
     * @throws UnsuccessfulOperationException thrown in general
     * @throws PelvibexException thrown by server
     */
    public  void acknowledge(ICommonMessage message) throws ResourceClosedException,
                                                            UnsuccessfulOperationException,
                                                            PelvibexException {
        PelvibexMessage msg = null;
        // The cast only checks that the argument is a PelvibexMessage. A ClassCastException, or
        // any other Throwable, is wrapped as ACKNOWLEDGE_FAILURE_ERROR.
        try {
            msg = (PelvibexMessage) message;
        }
        catch (Throwable throwable) {
            throw new UnsuccessfulOperationException("ACKNOWLEDGE_FAILURE_ERROR", throwable);
        }
        try {
            IPelvibexQueue unAckd = session.getUnackedListForConsumer(consumer);
         // When the session holds no list for this consumer, nothing is acknowledged.
         if(unAckd != null)
                 consumer.acknowledge(unAckd);
        }
        catch (PelvibexException e) {
            // A ResourceClosedException is rethrown unchanged so callers can tell a closed
            // resource apart; other failures are wrapped.
            if (e instanceof ResourceClosedException) {
                throw e;
            }
            throw new UnsuccessfulOperationException("ACKNOWLEDGE_FAILURE_ERROR", e);
        }
    }

}
