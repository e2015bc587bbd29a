/*
 * Forwards snooper administration calls to an ISnooperAdminService, first making sure the owning
 * admin connection has not been closed. Most methods read the connection's m_bIsClosed flag and
 * throw ResourceClosedException when it is set; the two snooper-destination getters go to the
 * service without that check. Queue and topic variants share one service method and differ only in
 * the byte passed, 1 for queues and 0 for topics. revalidate swaps in a fresh service proxy from
 * the admin connection, and every later call uses it.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ResourceClosedException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.services.admin.ISnooperAdminService;

import java.util.Enumeration;

public class MQSnooperService implements RtlErrorCodes
{
	/**
	 * Not final because revalidate replaces it, and every forwarding method reads it again on each
	 * call.
	 */
	private ISnooperAdminService snooperAdminService;
	/**
	 * Read by most methods for its closed flag and used by revalidate to get a replacement
	 * service.
	 */
	private MQAdminConnection adminConnection;
	
	MQSnooperService(MQAdminConnection adminConnection, ISnooperAdminService snooperAdminService)
	{
		this.snooperAdminService = snooperAdminService;
		this.adminConnection = adminConnection;
	}
	
	public Enumeration getRegisteredSnooperDestinations()
		throws ResourceClosedException, PelvibexException
	{
		// Fails fast on a closed connection, before the service is called.
		if(adminConnection.m_bIsClosed)
		{
			throw new ResourceClosedException("CONNECTION_CLOSED");
		}
		return snooperAdminService.getRegisteredSnooperDestinations();
	}
	
	public boolean isDestinationRegistered(java.lang.String dest)
		throws ResourceClosedException, PelvibexException
	{
		if(adminConnection.m_bIsClosed)
		{
			throw new ResourceClosedException("CONNECTION_CLOSED");
		}
		return snooperAdminService.isDestinationRegistered(dest);
	}
	
	public boolean isSnooperStarted()
		throws ResourceClosedException, PelvibexException
	{
		if(adminConnection.m_bIsClosed)
		{
			throw new ResourceClosedException("CONNECTION_CLOSED");
		}
		return snooperAdminService.isSnooperStarted();
	}
	
	public boolean getDefaultSnooperStatusForQueues()
		throws ResourceClosedException, PelvibexException
	{
		if(adminConnection.m_bIsClosed)
		{
			throw new ResourceClosedException("CONNECTION_CLOSED");
		}
		// Byte 1 selects the queue setting of the shared service method; the topic variant passes
		// 0.
		return snooperAdminService.getDefaultSnooperStatusOnDestinations((byte)1);
	}
	
	public boolean getDefaultSnooperStatusForTopics()
		throws ResourceClosedException, PelvibexException
	{
		if(adminConnection.m_bIsClosed)
		{
			throw new ResourceClosedException("CONNECTION_CLOSED");
		}
		// Byte 0 selects topics.
		return snooperAdminService.getDefaultSnooperStatusOnDestinations((byte)0);
	}
	
	public java.lang.String getSnooperDestinationForQueues()
		throws PelvibexException
	{
		// Unlike most methods here, this and the topic getter skip the closed-connection check and
		// go straight to the service.
		return snooperAdminService.getSnooperDestinationForQueues();
	}
	
	public java.lang.String getSnooperDestinationForTopics()
		throws PelvibexException
	{
		return snooperAdminService.getSnooperDestinationForTopics();
	}
	
	public void setDefaultSnooperStatusForQueues(boolean enabled)
		throws ResourceClosedException, PelvibexException
	{
		if(adminConnection.m_bIsClosed)
		{
			throw new ResourceClosedException("CONNECTION_CLOSED");
		}
		// Uses the same byte convention as the getters: 1 for queues.
		snooperAdminService.setDefaultSnooperStatusOnDestinations((byte)1, enabled);
	}
	
	public void setDefaultSnooperStatusForTopics(boolean enabled)
		throws ResourceClosedException, PelvibexException
	{
		if(adminConnection.m_bIsClosed)
		{
			throw new ResourceClosedException("CONNECTION_CLOSED");
		}
		snooperAdminService.setDefaultSnooperStatusOnDestinations((byte)0, enabled);
	}
	
	public void startSnooperForAll()
		throws ResourceClosedException, PelvibexException
	{
		if(adminConnection.m_bIsClosed)
		{
			throw new ResourceClosedException("CONNECTION_CLOSED");
		}
		snooperAdminService.startSnooperForAll();
	}
	
	public void stopSnooperForAll()
		throws ResourceClosedException, PelvibexException
	{
		if(adminConnection.m_bIsClosed)
		{
			throw new ResourceClosedException("CONNECTION_CLOSED");
		}
		snooperAdminService.stopSnooperForAll();
	}
	
	public void registerMessageSnooperForAll()
		throws ResourceClosedException, PelvibexException
	{
		if(adminConnection.m_bIsClosed)
		{
			throw new ResourceClosedException("CONNECTION_CLOSED");
		}
		snooperAdminService.registerMessageSnooperForAll();
	}
	
	public void unregisterMessageSnooperForAll()
		throws ResourceClosedException, PelvibexException
	{
		if(adminConnection.m_bIsClosed)
		{
			throw new ResourceClosedException("CONNECTION_CLOSED");
		}
		snooperAdminService.unregisterMessageSnooperForAll();
	}
	
	public void registerMessageSnooperForDestination(String destName)
		throws ResourceClosedException, PelvibexException
	{
		if(adminConnection.m_bIsClosed)
		{
			throw new ResourceClosedException("CONNECTION_CLOSED");
		}
		snooperAdminService.registerMessageSnooperForDestination(destName);
	}
	
	public void unregisterMessageSnooperForDestination(String destName)
		throws ResourceClosedException, PelvibexException
	{
		if(adminConnection.m_bIsClosed)
		{
			throw new ResourceClosedException("CONNECTION_CLOSED");
		}
		snooperAdminService.unregisterMessageSnooperForDestination(destName);
	}
	
	public void saveSnooperConfigurations()
		throws ResourceClosedException, PelvibexException
	{
		if(adminConnection.m_bIsClosed)
		{
			throw new ResourceClosedException("CONNECTION_CLOSED");
		}
		snooperAdminService.saveSnooperConfigurations();
	}


	/**
	 * Replaces the service with a new proxy from the admin connection; calls made afterwards go to
	 * the new proxy, and it does not check the closed flag itself.
	 */
	void revalidate()
		throws PelvibexException
	{
		snooperAdminService = adminConnection.recreateSnooperServiceProxy();
	}
}
