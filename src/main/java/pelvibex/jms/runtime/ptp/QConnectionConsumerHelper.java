/*
 * Lets messages delivered through a queue connection consumer be acknowledged. The helper holds
 * one session and one consumer, both fixed by the constructor. `acknowledge` checks that the
 * message is a `PelvibexMessage`. For a non-XA session it then hands the session's whole
 * unacknowledged list for this consumer to the consumer. `startTransfer` does nothing, and
 * `canDeliver` always reports true.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.ResourceClosedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.lm.ILMRecoverable;
import pelvibex.jms.runtime.PelvibexSession;
import pelvibex.jms.runtime.IConsumer;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IConsumerHelper;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.util.IPelvibexQueue;

import javax.jms.XASession;

class QConnectionConsumerHelper implements IConsumerHelper, IConsumer
{

    private PelvibexSession session;
    private PelvibexQueueConnectionConsumer consumer;

    public QConnectionConsumerHelper(PelvibexSession session, PelvibexQueueConnectionConsumer consumer)
    {
        this.session = session;
        this.consumer = consumer;
    }

    public PelvibexSession getSession()
    {
        return session;
    }

    public PelvibexQueueConnectionConsumer getConsumer()
    {
        return consumer;
    }

    public void startTransfer(ILMRecoverable controlMessage, boolean isTransacted) throws PelvibexException
    {
    }

    /**
     * Acknowledgement covers every unacknowledged message the session holds for this consumer, not
     * just `msg`. A failed cast is wrapped as `UnsuccessfulOperationException`.
     */
    public void acknowledge(ICommonMessage msg) throws ResourceClosedException, IllegalOperationException, UnsuccessfulOperationException, PelvibexException
    {
        PelvibexMessage message = null;
        try
        {
            // A null msg passes this cast; only a non-PelvibexMessage fails here.
            message = (PelvibexMessage) msg;
        }
        catch (Throwable e)
        {
            throw new UnsuccessfulOperationException(QConnectionConsumerHelper.class, "UNABLE_TO_ACK_MESSAGE", e);
        }

        try
        {
            // Only non-XA sessions acknowledge here. An XA session is refused with
            // `IllegalOperationException`.
            if (!(session instanceof XASession))
            {
            	IPelvibexQueue cons = session.getUnackedListForConsumer(consumer);
                consumer.acknowledge(cons);
            }
            else
            	throw new IllegalOperationException(QConnectionConsumerHelper.class, "Invalid_operation._The_message_was_received_through_an_");
        }
        catch (PelvibexException e)
        {
            // `ResourceClosedException` is rethrown unchanged so callers can tell a closed
            // resource apart. Every other `PelvibexException` is wrapped in
            // `UnsuccessfulOperationException`.
            if (e instanceof ResourceClosedException)
                throw e;
            throw new UnsuccessfulOperationException(QConnectionConsumerHelper.class, "UNABLE_TO_ACK_MESSAGE", e);
        }
    }

    public boolean canDeliver()
    {
        return true;
    }
}
