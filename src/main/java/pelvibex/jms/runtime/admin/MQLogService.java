package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ResourceClosedException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.services.admin.ILogAdminService;

/**
 * This is a proxy for the 'Log Server Administration Service'.
 * {@link ILogAdminService ILogAdminService} is the actual logging service.
 */
public class MQLogService implements RtlErrorCodes
{
	/**
	* All constructor.
	*
	* @param adminConnection the <code>MQAdminConnection</code> used to link
	* the server. The <code>ResourceClosedException</code> is thrown if
	* this connection is closed.
	* @param logService the logging service to which the methods are passed
	* through.
	*/
	MQLogService(MQAdminConnection adminConnection, ILogAdminService logService)
	{
		this.logService = logService;

		this.adminConnection = adminConnection;
	}
	
	/**
	 * Gets an 'out-Log' from the server at a specified index.
	 *	@param index is the index of the out-Log-file to get.
	 *	@return returns a String containing contents of the out-Log from the
	 *	server at the index specified.
	 */
	public String getOutLog(int index)
	throws ResourceClosedException, PelvibexException
	{
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		return logService.getOutLogString(index);
	}

	/**
	 * Gets an 'error-Log' from the server at a specified index.
	 *
	 * @param index is the index of the error-Log-file to get.
	 * @return returns a String containing contents of the error-Log from the
	 * server at the index specified.
	 */
	public String getErrorLog(int index)
	throws ResourceClosedException, PelvibexException
	{
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		return logService.getErrorLogString(index);
	}
	
	/**
	 * Gets for the 'Log Files' that have been backed up on this server currently.
	 *	@return returns an <code>int</code> value representing the number of
	 * log files which exist in the backup.
	 */
	public int getNoOfFiles()
	throws ResourceClosedException, PelvibexException
	{
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		return logService.getNoOfFiles();
	}

	/**
	 * Gets for the 'Out-Log Files' that have been backed up on this server
	 * currently.
	 *
	 * @return returns an <code>int</code> value representing the number of
	 * 'Out-Log' files which exist in the backup.
	 */
	public int getNoOfOutFiles()
	throws ResourceClosedException, PelvibexException
	{
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		return logService.getNoOfOutFiles();
	}

	/**
	 * Gets for the 'Out-Log Files' of the server that have been backed up so far.
	 *
	 * @param serverName is the name of the server for  which to get the
	 * out-log  files.
	 * @return returns an <code>int</code> value representing the number of
	 * 'Out-Log' files which exist in the backup.
	 */
	public int getNoOfOutFiles(String serverName)
	throws ResourceClosedException, PelvibexException
	{
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		return logService.getNoOfOutFiles(serverName);
	}

	/**
	 * Gets for the 'Error-Log Files' that have been backedup on this server
	 * currently.
	 *
	 * @return returns an <code>int</code> value representing the number of
	 * 'Error-Log' files which exist in the backup.
	 */
	public int getNoOfErrorFiles()
	throws ResourceClosedException, PelvibexException
	{
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		return logService.getNoOfErrorFiles();
	}

	/**
	 * Gets for the 'Error-Log Files' of the server that have been backedup so far.
	 *
	 * @param serverName is the name of the server for  which to get the
	 * error log  files.
	 * @return returns an <code>int</code> value representing the number of
	 * 'Error-Log' files which exist in the backup.
	 */
	public int getNoOfErrorFiles(String serverName)
	throws ResourceClosedException, PelvibexException
	{
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		return logService.getNoOfErrorFiles(serverName);
	}

	/**
	 * Gets an 'Out-Log' of a server in the cluster at a specified index.
	 *
	 * @param serverName is the name of the server to get the out-Log from.
	 * @param index is the index of the out-Log-file to get.
	 * @return returns a String containing contents of the out-Log from the
	 * server at the index specified.
	 */
	public String getOutLog(String serverName, int index)
	throws ResourceClosedException, PelvibexException
	{
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		return logService.getOutLogString(serverName, index);
	}

	/**
	 * Gets an 'Error-Log' of a server in the cluster at a specified index.
	 *
	 * @param serverName is the name of the server to get the error-Log from.
	 * @param index is the index of the error-Log-file to get.
	 * @return returns a String containing contents of the error-Log from the
	 * server at the index specified.
	 */
	public String getErrorLog(String serverName, int index)
	throws ResourceClosedException, PelvibexException
	{
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		return logService.getErrorLogString(serverName, index);
	}


	/**
	 *Gets a part of 'Out-Log' of a server in the cluster at a specified index.
	 *
	 * @param serverName is the name of the server to get the out-Log from.
	 * @param index is the index of the out-Log-file to get.
	 * @param offset offset from where to get the logs
	 * @param length length of logs to get
	 * @return returns a String containing contents of the out-Log from the
	 * server at the index specified.
	 */
	public String getOutLog(String serverName, int index, int offset, int length)
	throws ResourceClosedException, PelvibexException
	{
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		return logService.getOutLogString(serverName, index, offset, length);
	}

	/**
	 *Gets a part of 'Error-Log' of a server in the cluster at a specified index.
	 *
	 * @param serverName is the name of the server to get the error-Log from.
	 * @param index is the index of the error-Log-file to get.
	 * @param offset offset from where to get the logs
	 * @param length length of logs to get
	 * @return returns a String containing contents of the error-Log from the
	 * server at the index specified.
	 */
	public String getErrorLog(String serverName, int index, int offset, int length)
	throws ResourceClosedException, PelvibexException
	{
		if (adminConnection.m_bIsClosed)
			throw new ResourceClosedException("CONNECTION_CLOSED");

		return logService.getErrorLogString(serverName, index, offset, length);
	}

	/**
	 * Revalidates this <code>MQLogService</code> object by obtaining a new
	 * log service proxy from the admin connection.
	 * @exception PelvibexException Thrown during any exceptional condition
	 */
	void revalidate()
	throws PelvibexException
	{
		logService=adminConnection.recreateLogServiceProxy();
	}

	/**
	* Service which is actually used to serve the administration requests.
	*/
	private ILogAdminService logService;

	/**
	* The admin connection using which this log service is invoked.
	*/
	private MQAdminConnection adminConnection;
}
