package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;

/**
 * Its XA creator throws PelvibexException, while the inherited non-XA creators throw JMSException.
 */
public interface IPelvibexXAQueueConnectionFactory extends IPelvibexQueueConnectionFactory{
    /** Creates a PelvibexQueueConnection with the default security characteristics
     * with a secure "ticket" from the session server.
     * @exception pelvibex.jms.common.PelvibexException FMQ error if there is a connection failure.
     */
    IPelvibexXAQueueConnection _createXAQueueConnection(String userName, String password)
        throws PelvibexException;

    /**
     * Redeclares the inherited setter with the same parameter type, so it adds no new overload.
     */
    void setConnectionFactoryMetaData(QueueConnectionFactoryMetaData cfmd);
}
