/*
 * Queue connection factory contract extended with XA variants of its first two createConnection
 * overloads, returning IXAQueueConnection; the client-id overload has no XA counterpart here.
 */
package pelvibex.jms.services.ptp.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.services.ptp.IQueueConnectionFactory;

public interface IXAQueueConnectionFactory extends IQueueConnectionFactory
{
    public IXAQueueConnection createXAQueueConnection( String userName, String password ) throws PelvibexException;

    public IXAQueueConnection createXAQueueConnection( String userName, String password,
                                                       ConnectionFactoryMetaData conMetaData, int socketTimeout ) throws PelvibexException;
}
