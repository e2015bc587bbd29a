/*
 * Factory contract for queue connections, overloaded on how much is supplied: credentials only,
 * then factory metadata and a socket timeout, then also a client id. All three return an
 * IQueueConnection and report failure as PelvibexException.
 */
package pelvibex.jms.services.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.ConnectionFactoryMetaData;

public interface IQueueConnectionFactory
{
    public IQueueConnection createConnection( String userName, String password ) throws PelvibexException;

    public IQueueConnection createConnection( String userName, String password,
                                              ConnectionFactoryMetaData conMetaData,
                                              int socketTimeout ) throws PelvibexException;

    /**
     * The client id can also be set later through setClientID on the returned connection.
     */
    public IQueueConnection createConnection( String userName,
                                              String password,
                                              ConnectionFactoryMetaData connectionFactoryMetaData,
                                              int socketReadTimeout,
                                              String clientID )
            throws PelvibexException;
}
