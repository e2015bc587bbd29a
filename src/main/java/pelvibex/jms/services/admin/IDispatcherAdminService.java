package pelvibex.jms.services.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.ServerMetaData;

import java.net.URL;
import java.util.Enumeration;

/**
 * This class is responsible for dispatching client connections to least loaded
 * server in the cluster.
 */
public interface IDispatcherAdminService
{
	//Common Cluster Operations

	/**
	 Adds the server to the cluster effecting maximum client connection change over all the servers.
	 * @param serverMetaData
	 * @param serverUsername
	 * @param serverPassword
	 * @throws pelvibex.jms.common.PelvibexException
	 *
	 */
    public void addServerToCluster(ServerMetaData serverMetaData, String serverUsername, String serverPassword, String distributionChannelName) throws PelvibexException;

	/**
	 * Removes the server from the cluster.
	 * @param serverName
	 * @throws PelvibexException
	 *
	 */
    public void removeServerFromCluster(URL serverName) throws PelvibexException;

	/**
	 * Returns enumeration of all servers in the cluster.
	 * @throws PelvibexException
	 * @return Enumeration  means the method returns anything which supports next()
	 *
	 */
	public Enumeration getServersInCluster() throws PelvibexException;

	/**
	 * Returns enumeration of all active servers in the cluster.
	 * @throws PelvibexException
	 * @return Enumeration  means the method returns anything which supports next()
	 *
	 */
	public Enumeration getActiveServersInCluster() throws PelvibexException;

	/**
	 *	Save the current dispatcher server-list in XML database file.
	 * @throws PelvibexException
	 */
	public void saveDispatcherConfigurations() throws PelvibexException;

	//Repeater Specific Operations

	/**
     Sets the preferred server for the repeater.
	 * @param serverMetaData
	 * @param serverUsername
	 * @param serverPassword
	 * @throws pelvibex.jms.common.PelvibexException
	 *
	 */
	public void setPreferredServer(ServerMetaData serverMetaData, String serverUsername, String serverPassword, String distChannelName) throws PelvibexException;

	/**
	Returns the preferred server for the repeater.
	 * @throws pelvibex.jms.common.PelvibexException
	 * If the preferred repeater is not set then method throws PelvibexException

	 */
	public ServerMetaData getPreferredServer() throws PelvibexException;

	/**
		Sets the preferred server for the repeater.
		 * @param serverUrl
		 * @throws pelvibex.jms.common.PelvibexException
		 */
	public void setAsPreferredServer(URL serverUrl)
			throws PelvibexException;

	/**
	 * Servers are identified by URL here, as in removeServerFromCluster and setAsPreferredServer,
	 * so serverUrl must match the URL the server was added under. The new limit feeds the
	 * cluster-wide connection spread that addServerToCluster also changes. numOfConnections is a
	 * plain int, and this interface sets no range on it.
	 */
	public void setMaximumClientConnections(URL serverUrl, int numOfConnections) throws PelvibexException;
}
