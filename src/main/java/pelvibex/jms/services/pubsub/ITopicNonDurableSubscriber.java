/*
 * Marker subtype of ITopicSubscriber that adds no methods.
 */
package pelvibex.jms.services.pubsub;

public interface ITopicNonDurableSubscriber extends ITopicSubscriber
{

}
