/*
 * Subscribes to a topic without a durable subscription, and also serves as its own node in a
 * doubly linked list by reading and writing the next, previous and owner-list references.
 * `_invokeCallback` passes each arriving message to a listener, or to the session's queue when no
 * listener is set. `revalidateOnServerRestart` rebuilds the server-side subscriber after a
 * restart. It recreates a temporary topic if needed, creates a new subscriber proxy with the
 * stored selector and no-local flag, starts it, and only then puts back any listener that was set.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.nm.LdapTopic;
import pelvibex.jms.services.pubsub.ITopicSubscriber;
import pelvibex.jms.util.IPelvibexList;
import pelvibex.jms.util.IPelvibexListNode;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Topic;

/* *Provides an event-driven subscriber for the <code>TopicNonDurableSubscriber</code>class
 */

public class PelvibexTopicNonDurableSubscriber extends PelvibexTopicSubscriber implements IPelvibexListNode
{

    PelvibexTopicNonDurableSubscriber(PelvibexTopicSession owningSession, ITopicSubscriber subscriberProxy, Topic topic, String messageSelector, boolean noLocal) throws JMSException
    {
        // All state, such as the session, proxy, destination, selector and no-local flag, is kept
        // by the superclass.
        super(owningSession, subscriberProxy, topic, messageSelector, noLocal);
    }

    /**
     * Get the next Node of this PelvibexListNode.
     */
    public IPelvibexListNode getNextNode()
    {
        return nextNode;
    }

    /**
     * Get the previous Node of this PelvibexListNode.
     */
    public IPelvibexListNode getPrevNode()
    {
        return prevNode;
    }

    /**
     * Get the data of this PelvibexListNode.
     */
    public Object getNodeData()
    {
        // The node's data is the subscriber itself, so walking the list returns subscribers
        // directly with no wrapper objects.
        return this;
    }

    /**
     * Get the list which owns this Node.
     */
    public IPelvibexList getList()
    {
        return ownerList;
    }

    /**
     * Sets the next Node of this PelvibexListNode.
     */
    public void setNextNode(IPelvibexListNode aListNode)
    {
        this.nextNode = aListNode;
    }

    /**
     * Sets the previous Node of this PelvibexListNode.
     */
    public void setPrevNode(IPelvibexListNode aListNode)
    {
        this.prevNode = aListNode;
    }

    /**
     * Sets the list which owns this Node.
     */
    public void setList(IPelvibexList aList)
    {
        this.ownerList = aList;
    }

    protected void _invokeCallback(PelvibexMessage message)
    {
        // The session's listener takes priority over this subscriber's own listener, which is used
        // only when the session has none.
        MessageListener listener = owningSession.messageListener;

        if (listener == null)
            listener = messageListener;

        if (listener == null)
        {
            // With no listener at either level, the message is handed to the owning session along
            // with this subscriber as its consumer.
            owningSession.addMessage(this, message, true);
        }
        else
        {
            __invokeCallback(listener, message);
        }
    }

    ITopicSubscriber getConsumerProxy()
    {
        return consumer;
    }

    void revalidateOnServerRestart() throws UnsuccessfulOperationException, PelvibexException
    {
        // The listener is cleared before rebuilding and set again through `setMessageListener` at
        // the end, so it is attached only after the new consumer proxy exists and has been
        // started.
        MessageListener listener = messageListener;
        messageListener = null;

        if (destination instanceof PelvibexTemporaryTopic)
        {
            try
            {
                // A temporary topic is created again under its old name, and the new object
                // replaces the destination; a `JMSException` here is rethrown as
                // `UnsuccessfulOperationException`.
                destination = owningSession._createTemporaryTopic(((PelvibexTemporaryTopic) destination).getTopicName());
            } catch (javax.jms.JMSException e)
            {
                throw new UnsuccessfulOperationException(PelvibexTopicNonDurableSubscriber.class, "Exception_occured_while_creating_temporary_topic_", e);
            }
        }

        PelvibexTopicSubscriberProxy consm = null;
        // The topic name is read through whichever topic type the destination has; every other
        // destination goes to the `PelvibexTopic` cast.
        if (destination instanceof LdapTopic)
        {
            consm = (PelvibexTopicSubscriberProxy) owningSession.session.createSubscriber(((LdapTopic) destination).getTopicName(), bNoLocal, strMessageSelector);
        }
        else
        {
            consm = (PelvibexTopicSubscriberProxy) owningSession.session.createSubscriber(((PelvibexTopic) destination).getTopicName(), bNoLocal, strMessageSelector);
        }
        // The new proxy is stamped with the connection's current revalidation count and linked
        // back to this subscriber before it is started.
        consumer = consm;
        ((PelvibexTopicSubscriberProxy) consumer).m_nSubscriberRevalidationCount = owningSession.ownerConnection.m_nConnectionRevalidationCount;
        ((PelvibexTopicSubscriberProxy) consumer).setMessageConsumer(this);
        consumer.start();

        if (listener != null)
            setMessageListener(listener);
    }
}
