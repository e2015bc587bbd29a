/*
 * Factory contract for topic connections with three overloads: credentials only, then factory
 * metadata and a socket read timeout, then also a client id, each returning ITopicConnection.
 */
package pelvibex.jms.services.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.ConnectionFactoryMetaData;

public interface ITopicConnectionFactory
{
    public ITopicConnection createConnection( String userName, String password ) throws PelvibexException;

    public ITopicConnection createConnection( String userName, String password,
                                              ConnectionFactoryMetaData connectionFactoryMetaData,
                                              int socketReadTimeout
    ) throws PelvibexException;

    /**
     * The client id can also be set later through ITopicConnection.setClientID.
     */
    public ITopicConnection createConnection( String userName,
                                              String password,
                                              ConnectionFactoryMetaData connectionFactoryMetaData,
                                              int socketReadTimeout,
                                              String clientID
    ) throws PelvibexException;
}
