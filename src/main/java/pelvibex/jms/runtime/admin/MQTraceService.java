/*
 * Checks the admin connection's closed flag before each trace administration call and throws
 * ResourceClosedException if it is set; otherwise it delegates to the current ITraceAdminService.
 * revalidate swaps in a new service from the connection, and later calls go to that one.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ResourceClosedException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.services.admin.ITraceAdminService;

import java.util.Hashtable;

/*This class implements the Trace Service
 */

public class MQTraceService implements RtlErrorCodes
{
	/**
	 * ITraceAdminService
	 */
	private ITraceAdminService traceAdminService;
    /**
     * Read for its closed flag on every call and asked for a replacement service in revalidate.
     */
    private MQAdminConnection adminConnection;

    MQTraceService(MQAdminConnection adminConnection,ITraceAdminService traceAdminService)
	{
		this.traceAdminService = traceAdminService;
        this.adminConnection=adminConnection;
	}

	public Hashtable getAllTraceComponents() throws ResourceClosedException, PelvibexException
	{
        // The flag is checked before each delegation, so a closed connection fails here without
        // reaching the service.
        if(adminConnection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");

		return(traceAdminService.getAllTraceComponents());
	}

	public int getLevelForComponent(String traceCompName) throws ResourceClosedException, PelvibexException
	{
        if(adminConnection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
		return(traceAdminService.getLevelForComponent(traceCompName));
	}

	public void trace(String component, int level) throws ResourceClosedException, PelvibexException
	{
        if(adminConnection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");

		traceAdminService.trace(component,level);
	}

	public void trace(int level) throws ResourceClosedException, PelvibexException
	{
        if(adminConnection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");

		traceAdminService.trace(level);
	}

	public void saveTraceConfigurations() throws ResourceClosedException, PelvibexException
	{
        if(adminConnection.m_bIsClosed)
            throw new ResourceClosedException("CONNECTION_CLOSED");
		traceAdminService.saveTraceConfigurations();
	}

    void revalidate() throws PelvibexException
    {
        // The swap happens without a closed check; a call that has already read the old reference
        // keeps using it.
        traceAdminService=adminConnection.recreateTraceServiceProxy();
    }
}
