/*
 * XA topic session that adds an int token and connection-consumer acknowledgement info to the
 * Pelvibex XA transaction calls.
 */
package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.pubsub.ITopicAcknowledgement;

import javax.jms.XATopicSession;

public interface IPelvibexXATopicSession extends XATopicSession, IPelvibexXASession
{
    public int getToken();
    public ITopicAcknowledgement getConnectionConsumerInfo() throws PelvibexException;
}
