// Stand-in for the XA queue connection factory of the MQ server ("the kernel", not in this
// project): the server-side object the client listener creates XA queue connections on (15002).
package pelvibex.jms.ex.ptp.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.ptp.ExPTPServiceManager;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.services.ptp.IQueueConnection;
import pelvibex.jms.services.ptp.xa.IXAQueueConnection;
import pelvibex.jms.services.ptp.xa.IXAQueueConnectionFactory;

/**
 * Checks the user against the realm and opens an ExXAQueueConnection; every connection it makes
 * is an XA one.
 */
public class ExXAQueueConnectionFactory implements IXAQueueConnectionFactory
{
    private ExXAPTPServiceManager m_xaManager;
    private ExPTPServiceManager m_manager;

    ExXAQueueConnectionFactory(ExXAPTPServiceManager xaManager, ExPTPServiceManager manager)
    {
        m_xaManager = xaManager;
        m_manager = manager;
    }

    public IXAQueueConnection createXAQueueConnection(String userName, String password) throws PelvibexException
    {
        return createXAQueueConnection(userName, password, null, -1);
    }

    /**
     * There is no socket to time out.
     */
    public IXAQueueConnection createXAQueueConnection(String userName, String password,
                                                      ConnectionFactoryMetaData conMetaData, int socketTimeout) throws PelvibexException
    {
        m_manager.authenticate(userName, password);
        ExXAQueueConnection connection = new ExXAQueueConnection(m_xaManager, m_manager, conMetaData);
        connection.setUserName(userName);
        m_manager.addConnection(connection);
        return connection;
    }

    public IQueueConnection createConnection(String userName, String password) throws PelvibexException
    {
        return createXAQueueConnection(userName, password, null, -1);
    }

    public IQueueConnection createConnection(String userName, String password, ConnectionFactoryMetaData conMetaData,
                                             int socketTimeout) throws PelvibexException
    {
        return createXAQueueConnection(userName, password, conMetaData, socketTimeout);
    }

    /**
     * The last argument (the runtime's unified connection id) is of no use to the connection.
     */
    public IQueueConnection createConnection(String userName, String password,
                                             ConnectionFactoryMetaData connectionFactoryMetaData,
                                             int socketReadTimeout, String clientID) throws PelvibexException
    {
        return createXAQueueConnection(userName, password, connectionFactoryMetaData, socketReadTimeout);
    }
}
