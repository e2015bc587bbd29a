package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.services.ServicesErrorCodes;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.nm.ITopicBase;
import pelvibex.jms.services.pubsub.ITopicPublisher;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * The <code>PelvibexTopicPublisher</code> supports the publish operation of
 * the publish-subscribe messaging model. A publisher sends a message to a
 * topic.
 */

public class PelvibexTopicPublisher extends PelvibexMessageProducer implements TopicPublisher, RtlErrorCodes, ServicesErrorCodes
{

    /**
     * Fixed at construction and possibly null. The publish overloads that take no topic reject a
     * null one with InvalidArgumentException.
     */
    private Topic topic2;

    PelvibexTopicPublisher(PelvibexTopicSession ownerSession, ITopicPublisher publisher, Topic topic) throws PelvibexException
    {
        super(ownerSession, publisher, topic);
        topic2 = topic;
    }

    /**
     * Gets the <code>Topic</code> associated with this
     * <code>PelvibexTopicPublisher</code>.
     *
     * @return this publisher's topic
     * @throws JMSException if the publisher is closed.
     */

    public Topic getTopic() throws JMSException
    {
        // Once start is false the publisher counts as closed, and getDestination fails the same
        // way because it delegates here.
        if (!start)
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicPublisher.class, "Producer_is_closed"));
        return topic2;
    }

    /**
     * Get the destination associated with this <CODE>PelvibexTopicPublisher</CODE>.
     *
     * @return this publisher's destination
     * @throws JMSException if the publisher is closed.
     */

    public Destination getDestination() throws JMSException
    {
        return getTopic();
    }

    /**
     * Publishes the supplied <code>Message</code> to the TopicPublisher's
     * <code>Topic</code>.
     *
     * @param message the message to publish.
     * @throws JMSException             if the JMS provider fails to publish message due to
     *                                  some internal error.
     * @throws InvalidDestinationException
     *                                  if a topic does not exist.
     * @throws InvalidArgumentException if the message or the topic is null
     */

    public void publish(Message message) throws JMSException
    {
        // Nulls are rejected before the cast on the next check. A topic whose hierarchical set is
        // present is refused as not existing.
        if (topic2 == null || message == null)
            throw new InvalidArgumentException(PelvibexTopicPublisher.class, "INVALID_ARGUMENTS_ERROR", "Can't_publish_data_for_either_message_or_destination_is_null");
        if (((ITopicBase) topic2).hasHierarchialTopicSet())
        {
            throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexTopicPublisher.class, "Can't_publish_message_on_this_topic,it_doesn't_exist"), "DESTINATION_DOESNT_EXIST");
        }
        // Passes -1 for delivery mode, priority and time to live. The explicit-parameter overloads
        // reject any negative value, so -1 can only arrive by this path.
        super.publishData(topic2, message, -1, -1, -1);
    }

    /**
     * Publishes the supplied <code>Message</code> to the TopicPublisher's
     * <code>Topic</code>, specifying message delivery parameters.
     *
     * @param message      the message to publish.
     * @param deliveryMode the delivery mode for this message; legal values are
     *                     <code>DeliveryMode.NON_PERSISTENT</code> and
     *                     <code>DeliveryMode.PERSISTENT</code>.
     * @param priority     the message priority; must not be negative.
     * @param timeToLive   the message's time to live; must not be negative.
     * @throws JMSException             if the JMS provider fails to publish message due to
     *                                  some internal error.
     * @throws InvalidDestinationException
     *                                  if a topic does not exist.
     * @throws InvalidArgumentException if the message or the topic is null, or a
     *                                  delivery parameter is negative
     */

    public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws InvalidArgumentException, JMSException
    {
        if (topic2 == null || message == null)
            throw new InvalidArgumentException(PelvibexTopicPublisher.class, "INVALID_ARGUMENTS_ERROR", "Can't_publish_data_for_either_message_or_destination_is_null");
        if (((ITopicBase) topic2).hasHierarchialTopicSet())
            throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexTopicPublisher.class, "Can't_publish_message_on_this_topic,it_doesn't_exist"), "DESTINATION_DOESNT_EXIST");
        // Only negative values are rejected here. Upper bounds, such as a priority above 9 or an
        // unknown delivery mode, are not checked before publishData.
        if (deliveryMode < 0)
        {
            throw new InvalidArgumentException(PelvibexTopicPublisher.class, "INVALID_ARGUMENTS_ERROR", "Failed_to_setJMSProperty_for_messages," + "the_deliveryMode_", new Integer(deliveryMode));
        }
        if (priority < 0)
        {
            throw new InvalidArgumentException(PelvibexTopicPublisher.class, "INVALID_ARGUMENTS_ERROR", "Failed_to_setJMSProperty_for_messages," + "the_priority_", new Integer(priority));
        }
        if (timeToLive < 0)
        {
            throw new InvalidArgumentException(PelvibexTopicPublisher.class, "INVALID_ARGUMENTS_ERROR", "Failed_to_setJMSProperty_for_messages," + "the_timeToLive_", new Long(timeToLive));
        }
        publishData(topic2, message, deliveryMode, priority, timeToLive);
    }

    /**
     * Publishes the supplied <code>Message</code> to the specified
     * <code>Topic</code>.
     *
     * @param topic   the topic to publish to; must not be null.
     * @param message the message to publish.
     * @throws InvalidArgumentException    if the message or the topic is null
     * @throws InvalidDestinationException if the topic is not a valid topic or does not exist
     * @throws JMSException                if publishing fails
     */

    public void publish(Topic topic, Message message) throws InvalidDestinationException, InvalidArgumentException, JMSException
    {
        // The type check runs before the null check, so a null topic gets InvalidArgumentException
        // rather than InvalidDestinationException. It must also come before the ITopicBase cast
        // below.
        if (topic != null && !(topic instanceof ITopicBase))
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR", FMQI18Nutil.getL10NMsg(PelvibexTopicPublisher.class, "Failed_to_exeucte_publish,_destination_passed_is_not_a_valid_Topic"));
        if (topic == null || message == null)
            throw new InvalidArgumentException(PelvibexTopicPublisher.class, "INVALID_ARGUMENTS_ERROR", "Can't_publish_data_for_either_message_or_destination_is_null");
        if (((ITopicBase) topic).hasHierarchialTopicSet())
            throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexTopicPublisher.class, "Can't_publish_message_on_this_topic,it_doesn't_exist"), "DESTINATION_DOESNT_EXIST");
        publishData(topic, message, -1, -1, -1);
    }

    /**
     * Publishes the supplied <code>Message</code> to the specified
     * <code>Topic</code>, specifying message delivery parameters.
     *
     * @param topic        the topic to publish to; must not be null.
     * @param message      the message to publish.
     * @param deliveryMode the delivery mode for this message; legal values are
     *                     <code>DeliveryMode.NON_PERSISTENT</code> and
     *                     <code>DeliveryMode.PERSISTENT</code>.
     * @param priority     the message priority; must not be negative.
     * @param timeToLive   the message's time to live; must not be negative.
     * @throws InvalidArgumentException    if the message or the topic is null, or a
     *                                     delivery parameter is negative
     * @throws InvalidDestinationException if the topic is not a valid topic or does not exist
     * @throws JMSException                if publishing fails
     */

    public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive) throws InvalidDestinationException, InvalidArgumentException, JMSException
    {
        // Same order of checks as the two-argument overload: type, then nulls, then hierarchical
        // set, then each delivery parameter.
        if (topic != null && !(topic instanceof ITopicBase))
            throw new InvalidDestinationException("Failed_to_exeucte_publish,_destination_passed_is_not_a_valid_Topic", "INVALID_ARGUMENTS_ERROR");
        if (topic == null || message == null)
            throw new InvalidArgumentException(PelvibexTopicPublisher.class, "INVALID_ARGUMENTS_ERROR", "Can't_publish_data_for_either_message_or_destination_is_null");
        if (((ITopicBase) topic).hasHierarchialTopicSet())
            throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexTopicPublisher.class, "Can't_publish_message_on_this_topic,it_doesn't_exist"), "DESTINATION_DOESNT_EXIST");
        if (deliveryMode < 0)
        {
            throw new InvalidArgumentException(PelvibexTopicPublisher.class, "INVALID_ARGUMENTS_ERROR", "Failed_to_setJMSProperty_for_messages," + "the_deliveryMode_", new Integer(deliveryMode));
        }
        if (priority < 0)
        {
            throw new InvalidArgumentException(PelvibexTopicPublisher.class, "INVALID_ARGUMENTS_ERROR", "Failed_to_setJMSProperty_for_messages," + "the_priority_", new Integer(priority));
        }
        if (timeToLive < 0)
        {
            throw new InvalidArgumentException(PelvibexTopicPublisher.class, "INVALID_ARGUMENTS_ERROR", "Failed_to_setJMSProperty_for_messages," + "the_timeToLive_", new Long(timeToLive));
        }
        publishData(topic, message, deliveryMode, priority, timeToLive);
    }

    /**
     * Publishes an already prepared message to the specified topic.
     *
     * @param topic   the topic to publish to; must not be null.
     * @param message the message to publish.
     * @throws InvalidArgumentException    if the message or the topic is null
     * @throws InvalidDestinationException if the topic is not a valid topic or does not exist
     * @throws JMSException                if publishing fails
     */

    public void _publish(Topic topic, ICommonMessage message) throws InvalidDestinationException, InvalidArgumentException, JMSException
    {
        // Takes an already built ICommonMessage and goes to _publishData. No delivery parameters
        // are validated on this path.
        if (topic != null && !(topic instanceof ITopicBase))
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR", FMQI18Nutil.getL10NMsg(PelvibexTopicPublisher.class, "Failed_to_exeucte_publish,_destination_passed_is_not_a_valid_Topic"));
        if (topic == null || message == null)
            throw new InvalidArgumentException(PelvibexTopicPublisher.class, "INVALID_ARGUMENTS_ERROR", "Can't_publish_data_for_either_message_or_destination_is_null");
        if (((ITopicBase) topic).hasHierarchialTopicSet())
            throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexTopicPublisher.class, "Can't_publish_message_on_this_topic,it_doesn't_exist"), "DESTINATION_DOESNT_EXIST");
        _publishData(topic, message);
    }

    /**
     * Sends a message to the destination, which must be a <code>Topic</code>.
     *
     * @param destination the topic to send to
     * @param message     the message to send
     * @throws InvalidDestinationException if the destination is null or not a topic
     * @throws JMSException                if publishing fails
     */

    public void send(Destination destination, Message message) throws InvalidDestinationException, JMSException
    {
        // Unlike publish, a null destination here raises InvalidDestinationException. Any
        // non-Topic destination is refused.
        if (destination == null)
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR", FMQI18Nutil.getL10NMsg(PelvibexTopicPublisher.class, "Failed_to_execute_send,_destination_is_passed_as_null"));
        if (destination instanceof Topic)
            publish((Topic) destination, message);
        else
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR", FMQI18Nutil.getL10NMsg(PelvibexTopicPublisher.class, "Failed_to_exeucte_send,_destination_passed_is_not_a_Topic,_Feature_not_supported"));
    }

    /**
     * Sends a message to the destination, which must be a <code>Topic</code>,
     * specifying message delivery parameters.
     *
     * @param destination  the topic to send to
     * @param message      the message to send
     * @param deliveryMode the delivery mode for this message
     * @param priority     the message priority
     * @param timeToLive   the message's time to live
     * @throws InvalidDestinationException if the destination is null or not a topic
     * @throws JMSException                if publishing fails
     */

    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws InvalidDestinationException, JMSException
    {
        if (destination == null)
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR", FMQI18Nutil.getL10NMsg(PelvibexTopicPublisher.class, "Failed_to_execute_send,_destination_is_passed_as_null"));
        if (destination instanceof Topic)
            publish((Topic) destination, message, deliveryMode, priority, timeToLive);
        else
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR", FMQI18Nutil.getL10NMsg(PelvibexTopicPublisher.class, "Failed_to_exeucte_send,_destination_passed_is_not_a_Topic,_Feature_not_supported"));
    }

    /**
     * Sends a message to this publisher's topic.
     *
     * @param message the message to send
     * @throws JMSException if publishing fails
     */

    public void send(Message message) throws JMSException
    {
        // Delegates to publish, so a closed or topic-less publisher fails with the same checks.
        publish(message);
    }

    /**
     * Sends a message to this publisher's topic, specifying message delivery
     * parameters.
     *
     * @param message      the message to send
     * @param deliveryMode the delivery mode for this message
     * @param priority     the message priority
     * @param timeToLive   the message's time to live
     * @throws JMSException if publishing fails
     */

    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
    {
        publish(message, deliveryMode, priority, timeToLive);
    }
}
