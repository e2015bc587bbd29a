/*
 * Queue connection contract extended with creation of XA queue sessions, which take no acknowledge
 * mode.
 */
package pelvibex.jms.services.ptp.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.ptp.IQueueConnection;

public interface IXAQueueConnection extends IQueueConnection
{
    public IXAQueueSession createXAQueueSession() throws PelvibexException;
}
