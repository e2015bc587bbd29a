/*
 * XA queue connection that also offers every Pelvibex queue connection operation.
 */
package pelvibex.jms.runtime;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;

public interface IPelvibexXAQueueConnection extends XAQueueConnection,IPelvibexQueueConnection {
    XAQueueSession _createXASession() throws JMSException;
}
