/*
 * XA topic connection combining JMS XAConnection with the IPelvibexTopicConnection operations.
 */
package pelvibex.jms.runtime;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAResource;

public interface IPelvibexXATopicConnection extends XAConnection,IPelvibexTopicConnection {
    /**
     * Unlike the queue form, the session factory takes an XAResource.
     */
    XATopicSession _createXASession(XAResource XAR) throws JMSException;
}
