package pelvibex.jms.services.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.MQConnectionMetaData;
import pelvibex.jms.services.IConnection;

/**
 * This is the direct connection used by the Web interface. Using this
 * connection, management objects can be
 * retrieved. Once a connection object is closed it can't be used for
 * administration for that particular connection.
 */
public interface IAdminConnection extends IConnection
{
	/**
	 * gives the implemented IMQObject related to meta data
	 * @throws PelvibexException
	 */
	public MQConnectionMetaData getConnectionMetaData() throws PelvibexException;

	/**
	 * closes the connection and all the sessions,
	 */
    public void close() throws PelvibexException;

	/**
	 * returns the implementation of naming to manage/administer Naming.
	 */
    public INamingAdminService getNamingServiceManager () throws PelvibexException;

	/**
	 * returns the implementation of IMonitoringService to manage/administer Monitoring service.
	 *
	 */
    public IMonitoringAdminService getMonitoringServiceManager () throws PelvibexException;

	/**
	 * result the implementation of IRealmManager to manage/administer Realm.
	 *
	 */
    public IRealmAdminService getRealmManager () throws PelvibexException;

	/**
	 * returns the implementation of ITraceAdminService to manage/administer Tracer.
	 *
	 * @throws PelvibexException
	 */
	public ITraceAdminService getTracingManager() throws PelvibexException;

	/**
	 * returns the implementation of ILogAdminService to manage/administer Logger.
	 *
	 */
	public ILogAdminService getLoggingManager() throws PelvibexException;

	/**
	 * returns the implementation of IMQAdminService to manage/administer MQ specific functionality.
	 *
	 */
	public IMQAdminService getMQAdminService () throws PelvibexException;

	/**
	 * returns the implementation of IDispatcherAdminService to manage/administer Dispatching.
	 *
	 */
	public IDispatcherAdminService getDispatcherManager () throws PelvibexException;

    /**
     * returns the implementation of ISnooperAdminService to manage/administer Snooping.
     * @throws PelvibexException
     */
    public ISnooperAdminService getSnoopingManager() throws PelvibexException;
}
