/*
 * Front end for monitoring operations that checks the owning admin connection is open before
 * delegating each call to an IMonitoringAdminService. Its service reference can be replaced
 * through revalidate.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.ResourceClosedException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.admin.IMonitoringAdminService;

public class MQMonitoringService implements RtlErrorCodes
{
	/**
	 * Not final, because revalidate swaps in a proxy rebuilt by the admin connection.
	 */
	private IMonitoringAdminService monitoringAdminService;
    private MQAdminConnection adminConnection;

	MQMonitoringService(MQAdminConnection adminConnection,IMonitoringAdminService monitoringAdminService)
    {
		this.monitoringAdminService=monitoringAdminService;
        this.adminConnection = adminConnection;
	}

	public void startSystemEvents()throws ResourceClosedException,PelvibexException
	{
		// Each public operation first reads the connection's closed flag and fails with
		// ResourceClosedException, without contacting the service.
		if(adminConnection.m_bIsClosed)
			throw new ResourceClosedException(MQMonitoringService.class,"CONNECTION_CLOSED");
		monitoringAdminService.startSystemEvents();
	}

	public void stopSystemEvents()throws ResourceClosedException,PelvibexException
	{
		if(adminConnection.m_bIsClosed)
			throw new ResourceClosedException(MQMonitoringService.class,"CONNECTION_CLOSED");

		monitoringAdminService.stopSystemEvents();
	}

	/**
	 * Rejects intervals strictly below IPelvibexConstants.MIN_MONITORING_TIMEOUT with
	 * InvalidArgumentException; an interval exactly equal to the minimum is passed on.
	 */
	public void addMonitor(int connectionId,long monitorInterval) throws ResourceClosedException,InvalidArgumentException,PelvibexException
	{
		if(adminConnection.m_bIsClosed)
			throw new ResourceClosedException(MQMonitoringService.class,"CONNECTION_CLOSED");

		// the monitor interval must be at least 10 seconds
		if(monitorInterval<IPelvibexConstants.MIN_MONITORING_TIMEOUT)
			throw new InvalidArgumentException(MQMonitoringService.class, "INVALID_TIMEOUT_SPECIFIED_FOR_MONITOR");

		monitoringAdminService.addMonitor(connectionId,monitorInterval);
	}

	public void removeMonitor(int connectionId) throws ResourceClosedException,PelvibexException
	{
		if(adminConnection.m_bIsClosed)
			throw new ResourceClosedException(MQMonitoringService.class,"CONNECTION_CLOSED");

		monitoringAdminService.removeMonitor(connectionId);
	}



    /**
     * Replaces the service with a fresh proxy from the admin connection; later calls go to the new
     * proxy.
     */
    void revalidate() throws PelvibexException
    {
        monitoringAdminService = adminConnection.recreateMonitoringServiceProxy();
    }

}
