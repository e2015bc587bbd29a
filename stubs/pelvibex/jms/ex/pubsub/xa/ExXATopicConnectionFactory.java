// Stand-in for the XA topic connection factory of the MQ server ("the kernel", not in this
// project): the server-side object the client listener creates XA topic connections on (15001).
package pelvibex.jms.ex.pubsub.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.ptp.xa.ExXAPTPServiceManager;
import pelvibex.jms.ex.pubsub.ExPubSubServiceManager;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.services.pubsub.ITopicConnection;
import pelvibex.jms.services.pubsub.xa.IXATopicConnection;
import pelvibex.jms.services.pubsub.xa.IXATopicConnectionFactory;

/**
 * Checks the user against the realm and opens an ExXATopicConnection; every connection it makes
 * is an XA one.
 */
public class ExXATopicConnectionFactory implements IXATopicConnectionFactory
{
    private ExXAPTPServiceManager m_xaManager;
    private ExPubSubServiceManager m_manager;

    public ExXATopicConnectionFactory(ExXAPTPServiceManager xaManager, ExPubSubServiceManager manager)
    {
        m_xaManager = xaManager;
        m_manager = manager;
    }

    public IXATopicConnection createXATopicConnection(String userName, String password) throws PelvibexException
    {
        return createXATopicConnection(userName, password, null, -1);
    }

    /**
     * @param devMode not used
     */
    public IXATopicConnection createXATopicConnection(String userName, String password, ConnectionFactoryMetaData metaData,
                                                      int devMode) throws PelvibexException
    {
        m_manager.authenticate(userName, password);
        ExXATopicConnection connection = new ExXATopicConnection(m_xaManager, m_manager, metaData);
        connection.setUserName(userName);
        m_manager.addConnection(connection);
        return connection;
    }

    public ITopicConnection createConnection(String userName, String password) throws PelvibexException
    {
        return createXATopicConnection(userName, password, null, -1);
    }

    public ITopicConnection createConnection(String userName, String password, ConnectionFactoryMetaData connectionFactoryMetaData,
                                             int socketReadTimeout) throws PelvibexException
    {
        return createXATopicConnection(userName, password, connectionFactoryMetaData, socketReadTimeout);
    }

    /**
     * The last argument (the runtime's unified connection id) is of no use to the connection.
     */
    public ITopicConnection createConnection(String userName, String password,
                                             ConnectionFactoryMetaData connectionFactoryMetaData,
                                             int socketReadTimeout, String clientID) throws PelvibexException
    {
        return createXATopicConnection(userName, password, connectionFactoryMetaData, socketReadTimeout);
    }
}
