package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.runtime.PelvibexTopicRequestorBase;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * <code>TopicRequestor</code> provides a helper class to simplify
 * making service requests.
 * <p/>
 * <p>The <code>PelvibexTopicRequestor()</code> constructor returns a valid
 * requestor, with the passed topic set.
 */

public class PelvibexTopicRequestor extends PelvibexTopicRequestorBase
{

    private TemporaryTopic replyTopic;
    private TopicPublisher publisher;
    private TopicSubscriber subscriber;

    /**
     * The temporary reply topic is created here and owned by this requestor. Every request's
     * replies arrive on it, and close() deletes it.
     */
    public PelvibexTopicRequestor(TopicSession topicSession, Topic topic)
            throws JMSException
    {
        replyTopic = topicSession.createTemporaryTopic();

        publisher = topicSession.createPublisher(topic);
        subscriber = topicSession.createSubscriber(replyTopic);
    }

    /**
     * Sends a request and waits for a reply.
     *
     * @param message A message to be sent as a request.
     * @return The reply of the request.
     */

    public synchronized Message request(Message message) throws JMSException
    {
        Message reply;
        String id = null;
        // This overwrites the caller's reply-to on the request message, so the responder publishes
        // back to this requestor's private topic.
        message.setJMSReplyTo(replyTopic);
        // A correlation ID the caller already set is kept. Only a missing one is generated, since
        // replies are matched on this ID.
        if (message.getJMSCorrelationID() == null)
        {
            message.setJMSCorrelationID("jmsx_corID."
                    + PelvibexTopicConnection.getGUID());
        }
        publisher.publish(message);

        // Replies whose correlation ID is absent or different are discarded. The loop ends on a
        // match or when receive() returns null.
        do
        {
            reply = subscriber.receive();
            if (reply != null)
                id = reply.getJMSCorrelationID();
        }
        while (reply != null && (id == null
                || !id.equals(message.getJMSCorrelationID())));

        return reply;
    }

    /**
     * Sends a request (using the timeout interval) and waits for reply
     *
     * @param message A message to be sent as a request.
     * @return The reply of the request.
     */
    @Override
    public synchronized Message request(Message message, long timeout)
            throws InvalidArgumentException, JMSException
    {
        long current = System.currentTimeMillis();
        Message reply;
        String id;

        if (timeout < 0)
        {
            throw new InvalidArgumentException(
                    "INVALID_ARGUMENTS_ERROR",
                    "Timeout value must be non-negative.");
        }
        message.setJMSReplyTo(replyTopic);
        if (message.getJMSCorrelationID() == null)
        {
            message.setJMSCorrelationID("jmsx_corID."
                    + PelvibexTopicConnection.getGUID());
        }
        publisher.publish(message);

        // The original timeout is kept here, and timeout becomes the remaining budget. Example:
        // with a 1000 ms timeout, a stray reply after 300 ms leaves 700 ms for the next receive.
        long expirytime = timeout;
        while (true)
        {
            reply = subscriber.receive(timeout);
            if (reply == null)
                return null;
            else
            {
                id = reply.getJMSCorrelationID();
                if (id != null
                        && id.equals(message.getJMSCorrelationID()))
                {
                    return reply;
                }
            }
            long now = System.currentTimeMillis();
            // With timeout 0 the budget is never decremented, so the loop keeps waiting until a
            // matching reply or a null.
            if (timeout > 0)
            {
                timeout -= (now - current);
                if (timeout < 0)
                {
                    return null;
                }
            }
            current = now;
            //quit only if expirytime != 0 i.e timeout=0 means wait forever
            if (expirytime != 0 && timeout <= 0)
            {
                return null;
            }
        }
    }

    /**
     * The temporary topic is deleted last. JMS refuses to delete a temporary destination that
     * still has an open subscriber.
     */
    public synchronized void close() throws JMSException
    {
        publisher.close();
        subscriber.close();
        replyTopic.delete();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();

        if (publisher != null) publisher.close();
        if (subscriber != null) subscriber.close();
        if (replyTopic != null) replyTopic.delete();
    }
}
