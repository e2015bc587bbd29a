/*
 * Package-private contract to push one message to a topic consumer and revalidate it.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.ICommonMessage;

interface ITopicConsumer {
    public void deliverMessage(ICommonMessage msg) throws PelvibexException;
    public void revalidate();
}
