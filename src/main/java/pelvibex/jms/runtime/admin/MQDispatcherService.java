/*
 * Wraps a dispatcher admin service so that each public cluster operation first reads the shared
 * admin connection's closed flag and throws ResourceClosedException before the service is reached.
 * Arguments and results otherwise pass through unchanged. The connection owns the closed state,
 * while this class holds the current service proxy. Calling revalidate swaps in a new proxy from
 * the connection, and later calls go to that proxy.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ResourceClosedException;
import pelvibex.jms.md.ServerMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.services.admin.IDispatcherAdminService;

import java.net.URL;
import java.util.Enumeration;

/**
 * A <code>MQDispatcherService</code> object provides dispatcher administration operations.
 * Each call checks that the admin connection is still open and then delegates to the dispatcher service.
 *@see IDispatcherAdminService
 */
public class MQDispatcherService implements RtlErrorCodes
{

	/**
	 * Target of every public call; revalidate replaces it, so each call uses whichever proxy was
	 * assigned last.
	 */
	private IDispatcherAdminService dispatcherService;
	/**
	 * Used only for its m_bIsClosed flag and, in revalidate, as the source of a new dispatcher
	 * proxy.
	 */
	private MQAdminConnection connection;

	/**
	 * Package-private, so instances are built inside this package; neither argument is checked, so
	 * a null connection surfaces as a NullPointerException on the first public call.
	 */
	MQDispatcherService(MQAdminConnection adminConn, IDispatcherAdminService dService)
	{
		dispatcherService = dService;
		connection = adminConn;
	}

    public Enumeration getServersInCluster()
            throws ResourceClosedException,
            PelvibexException {
        if (connection.m_bIsClosed) {
            // The closed check uses the one-argument constructor with just the message key, the
            // same in every method of this class.
            throw new ResourceClosedException("CONNECTION_CLOSED");
        }

        return dispatcherService.getServersInCluster();
    }

    public Enumeration getActiveServersInCluster()
            throws ResourceClosedException,
            PelvibexException {
        if (connection.m_bIsClosed) {
            throw new ResourceClosedException("CONNECTION_CLOSED");
        }

        return dispatcherService.getActiveServersInCluster();
    }

    public ServerMetaData getPreferredServer()
            throws ResourceClosedException,
            PelvibexException {
        if (connection.m_bIsClosed) {
            throw new ResourceClosedException("CONNECTION_CLOSED");
        }

        return dispatcherService.getPreferredServer();
    }

    public void setPreferredServer(ServerMetaData metaData, String adminServiceName,String jndiFactory,String contextUrl)
            throws ResourceClosedException,
            PelvibexException {
        if (connection.m_bIsClosed) {
            throw new ResourceClosedException("CONNECTION_CLOSED");
        }
         dispatcherService.setPreferredServer(metaData,adminServiceName,jndiFactory,contextUrl);
    }

    public void setAsPreferredServer(URL serverURL)
            throws ResourceClosedException,
            PelvibexException {
        if (connection.m_bIsClosed) {
            throw new ResourceClosedException("CONNECTION_CLOSED");
        }
        dispatcherService.setAsPreferredServer(serverURL);
    }

    /**
     * maxConnections goes on unchecked, so any range rule for it is enforced by the dispatcher
     * service, not here.
     */
    public void setMaximumClientConnections(URL serverURl, int maxConnections)
            throws ResourceClosedException,
            PelvibexException {
        if (connection.m_bIsClosed) {
            throw new ResourceClosedException("CONNECTION_CLOSED");
        }

        dispatcherService.setMaximumClientConnections(serverURl, maxConnections);
    }

    public void addServerToCluster(ServerMetaData metaData, String adminServiceName,String jndiFactory,String contextUrl)
            throws ResourceClosedException,
            PelvibexException {
        if (connection.m_bIsClosed) {
            throw new ResourceClosedException("CONNECTION_CLOSED");
        }

        dispatcherService.addServerToCluster(metaData,adminServiceName,jndiFactory,contextUrl);
    }

    public void removeServerFromCluster(URL clientURL)
            throws ResourceClosedException,
            PelvibexException {
        if (connection.m_bIsClosed) {
            throw new ResourceClosedException("CONNECTION_CLOSED");
        }

        dispatcherService.removeServerFromCluster(clientURL);
    }

    public void saveDispatcherConfigurations()
            throws ResourceClosedException,
            PelvibexException {
        if (connection.m_bIsClosed) {
            throw new ResourceClosedException("CONNECTION_CLOSED");
        }
        dispatcherService.saveDispatcherConfigurations();
    }

    // replaces the dispatcher service with a fresh proxy from the connection
    void revalidate() throws PelvibexException {
        // The field is assigned only after recreateDispatcherServiceProxy returns, so if that call
        // throws, the previous proxy stays in place.
        dispatcherService=connection.recreateDispatcherServiceProxy();
    }
}
