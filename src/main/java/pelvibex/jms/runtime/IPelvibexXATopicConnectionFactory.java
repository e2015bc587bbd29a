package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;

public interface IPelvibexXATopicConnectionFactory extends IPelvibexTopicConnectionFactory {
    /** Creates a PelvibexQueueConnection with the default security characteristics
     * with a secure "ticket" from the session server.
     * @exception pelvibex.jms.common.PelvibexException FMQ error if there is a connection failure.
     */
    IPelvibexXATopicConnection _createXATopicConnection(String userName, String password)
        throws PelvibexException;

    /**
     * This overloads rather than overrides the inherited setter, because its parameter type
     * differs from TopicConnectionFactoryMetaData.
     */
    void setConnectionFactoryMetaData(XATopicConnectionFactoryMetaData cfmd);
}
