// Stand-in for the topic connection factory of the MQ server ("the kernel", not in this project):
// the server-side object an in-VM client and the client listener create topic connections on.
package pelvibex.jms.ex.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.services.pubsub.ITopicConnection;
import pelvibex.jms.services.pubsub.ITopicConnectionFactory;

/**
 * Checks the user against the realm and opens an ExTopicConnection.
 */
public class ExTopicConnectionFactory implements ITopicConnectionFactory
{
    private ExPubSubServiceManager m_manager;

    ExTopicConnectionFactory(ExPubSubServiceManager manager)
    {
        m_manager = manager;
    }

    public ITopicConnection createConnection(String userName, String password) throws PelvibexException
    {
        return createConnection(userName, password, null, -1, null);
    }

    public ITopicConnection createConnection(String userName, String password, ConnectionFactoryMetaData connectionFactoryMetaData,
                                             int socketReadTimeout) throws PelvibexException
    {
        return createConnection(userName, password, connectionFactoryMetaData, socketReadTimeout, null);
    }

    /**
     * There is no socket to time out. The runtime passes its unified connection id as the last
     * argument; the connection has no use for it (the client ID is set separately).
     */
    public ITopicConnection createConnection(String userName, String password,
                                             ConnectionFactoryMetaData connectionFactoryMetaData,
                                             int socketReadTimeout, String clientID) throws PelvibexException
    {
        m_manager.authenticate(userName, password);
        ExTopicConnection connection = new ExTopicConnection(m_manager, connectionFactoryMetaData);
        connection.setUserName(userName);
        m_manager.addConnection(connection);
        return connection;
    }
}
