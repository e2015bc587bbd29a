/*
 * XA queue session combining JMS XAQueueSession with the Pelvibex XA transaction calls.
 */
package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.ptp.IQueueAcknowledgement;

import javax.jms.XAQueueSession;

public interface IPelvibexXAQueueSession extends XAQueueSession,IPelvibexXASession {
    public IQueueAcknowledgement getConnectionConsumerInfo() throws PelvibexException;
}
