/*
 * Pairs one message with a consumer, exposing that consumer's hash code and monitored object, and
 * offering notifyConsumer to signal it.
 */
package pelvibex.jms.services.msg;

import pelvibex.jms.common.IMonitoredObject;

public interface ITopicConsumerPacket {

    public ICommonMessage getMessage();

    /**
     * Notify the interested consumer
     */
    public void notifyConsumer();

    public int getConsumerHashCode();

    public IMonitoredObject getConsumerObject();

}
