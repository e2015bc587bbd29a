// Stand-in for the ping service manager of the MQ server ("the kernel", not in this project),
// named by DefaultServerConfiguration.PING_SERVICE_MANAGER: it hands out the server side of a
// connection's pinger, which the client's pings (request 10001) reach.
package pelvibex.jms.ex.ping;

import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.services.ping.IPinger;

/**
 * Deployed as Pelvibex.FMQ:ServiceType=PingManager.
 */
public class ExPingServiceManager extends ComponentMBean
{
    public ExPingServiceManager()
    {
    }

    public Object getResource()
    {
        return this;
    }

    /**
     * @return a new pinger for a connection
     */
    public IPinger createPinger()
    {
        return new ExPinger();
    }
}
