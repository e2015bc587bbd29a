// Stand-in for an admin connection of the MQ server ("the kernel", not in this project): the
// server-side object behind one client admin connection, in-VM or over the client listener.
package pelvibex.jms.ex.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.ExConnectionInfo;
import pelvibex.jms.ex.ExLogHandler;
import pelvibex.jms.md.MQConnectionMetaData;
import pelvibex.jms.services.admin.IAdminConnection;
import pelvibex.jms.services.admin.IDispatcherAdminService;
import pelvibex.jms.services.admin.ILogAdminService;
import pelvibex.jms.services.admin.IMQAdminService;
import pelvibex.jms.services.admin.IMonitoringAdminService;
import pelvibex.jms.services.admin.INamingAdminService;
import pelvibex.jms.services.admin.IRealmAdminService;
import pelvibex.jms.services.admin.ISnooperAdminService;
import pelvibex.jms.services.admin.ITraceAdminService;
import pelvibex.jms.services.log2.IHandler;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Hands out the server's admin services while it is open.
 */
public class ExAdminConnection implements IAdminConnection
{
    private ExAdminServiceManager m_manager;
    private int m_token;
    private boolean m_closed = false;

    ExAdminConnection(ExAdminServiceManager manager, int token)
    {
        m_manager = manager;
        m_token = token;
    }

    public int getToken()
    {
        return m_token;
    }

    private synchronized void checkOpen() throws PelvibexException
    {
        if (m_closed)
            throw new PelvibexException(ExAdminConnection.class, "CONNECTION_CLOSED", "Connection_is_closed");
    }

    public MQConnectionMetaData getConnectionMetaData() throws PelvibexException
    {
        checkOpen();
        return ExConnectionInfo.metaData(m_manager.getServerName(), null);
    }

    public synchronized void close()
    {
        m_closed = true;
    }

    public void destroy()
    {
        close();
    }

    public Hashtable getConnectionProperties() throws PelvibexException
    {
        checkOpen();
        return m_manager.getConnectionProperties();
    }

    /**
     * The server's configuration as its clients see it: the properties it gives connections.
     */
    public Hashtable getServerProperties() throws PelvibexException
    {
        checkOpen();
        return m_manager.getConnectionProperties();
    }

    public IHandler getLogHandler(Properties props) throws PelvibexException
    {
        checkOpen();
        return new ExLogHandler(m_manager.nextToken(), props);
    }

    public INamingAdminService getNamingServiceManager() throws PelvibexException
    {
        checkOpen();
        return m_manager.getNamingService();
    }

    public IMonitoringAdminService getMonitoringServiceManager() throws PelvibexException
    {
        checkOpen();
        return m_manager.getMonitoringService();
    }

    public IRealmAdminService getRealmManager() throws PelvibexException
    {
        checkOpen();
        return m_manager.getRealmManager();
    }

    public ITraceAdminService getTracingManager() throws PelvibexException
    {
        checkOpen();
        return m_manager.getTraceManager();
    }

    public ILogAdminService getLoggingManager() throws PelvibexException
    {
        checkOpen();
        return m_manager.getLogManager();
    }

    public IMQAdminService getMQAdminService() throws PelvibexException
    {
        checkOpen();
        return m_manager.getAdminService();
    }

    public IDispatcherAdminService getDispatcherManager() throws PelvibexException
    {
        checkOpen();
        return m_manager.getDispatcherManager();
    }

    public ISnooperAdminService getSnoopingManager() throws PelvibexException
    {
        checkOpen();
        return m_manager.getSnooperManager();
    }
}
