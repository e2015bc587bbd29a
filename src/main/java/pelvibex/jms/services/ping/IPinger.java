/*
 * Contract for starting pings with an interval, socket timeout and retry count, then stopping
 * them.
 */
package pelvibex.jms.services.ping;

import pelvibex.jms.common.PelvibexException;

public interface IPinger
{
    public void ping( int pingInterval, int socketTimeout, int connectRetry ) throws PelvibexException;

    public void stop() throws PelvibexException;
}
