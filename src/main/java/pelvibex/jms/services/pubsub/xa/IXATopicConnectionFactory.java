package pelvibex.jms.services.pubsub.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.services.pubsub.ITopicConnectionFactory;

/**
 * This is the external interface of a XATopicConnectionFactory.
 * <p>It has all the external interface of the TopicConnectionFactory
 */

public interface IXATopicConnectionFactory extends ITopicConnectionFactory
{
    /**
     * Creates a XATopicConnection object with the given user identity.
     * @exception PelvibexException if the connection could not be created.
     */
    IXATopicConnection createXATopicConnection(String userName,String password) throws PelvibexException;

    /**
     * Creates a XATopicConnection object with the given user identity and
     * given metadata.
     * @exception PelvibexException if the connection could not be created.
     */
    IXATopicConnection createXATopicConnection(String userName,String password, ConnectionFactoryMetaData metaData
        ,int devMode) throws PelvibexException;
};
