package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.DurableSubscriberKilledException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.PelvibexExceptionListenerAdapter;

/**
 * Exception listener adapter for a TopicConnection. Kills the durable subscriber on the owner
 * connection when a DurableSubscriberKilledException is received.
 */
public class PelvibexTopicConnectionExceptionListenerAdapter extends PelvibexExceptionListenerAdapter
{
    private PelvibexTopicConnection ownerConnection;

    /**
     * Kills the durable subscriber before passing the exception to the base listener.
     * setOwnerConnection must be called first, or this exception type ends in a
     * NullPointerException.
     */
    public void onException(PelvibexException e){

        if((Object)e instanceof DurableSubscriberKilledException){
            ownerConnection.killDurableSubscriber(((DurableSubscriberKilledException)(Object)e).getClientID(),
                    ((DurableSubscriberKilledException)(Object)e).getSubscriberID());
        }


        super.onException(e);
    }

    public void setOwnerConnection(PelvibexTopicConnection conn){
        ownerConnection = conn;
    }
}
