/*
 * Adds no members; lets pub/sub code type consumers as subscribers.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.runtime.IConsumer;

public interface ISubscriber extends IConsumer
{
}
