package pelvibex.jms.services.pubsub.xa;

import pelvibex.jms.services.pubsub.ITopicSession;
import pelvibex.jms.services.xa.IXAResource;

/**
 * This is the external interface of an XA-capable topic session.
 */
public interface IXATopicSession extends ITopicSession
{
    /**
     * Returns the XAResource for XA state management.
     */
    IXAResource getXAResource();
}
