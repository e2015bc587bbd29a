/*
 * Runs the stores' numbered SQL over plain JDBC. createService loads the driver and the query
 * catalogue, opens the keeper connection and runs the schema script on it; afterwards
 * getJDBCConnection opens a new connection for each caller. Read and XA queries run on the
 * caller's connection. Update queries open their own connection, commit, and on failure roll back,
 * always closing it. Every query goes through getQuery for its SQL and through bind for its
 * values, so the catalogue must be loaded by create before any query runs.
 */
package pelvibex.jms.rdbms.def;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.DefaultComponent;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;
import pelvibex.jms.rdbms.IDBManager;
import pelvibex.jms.rdbms.ResultPacket;
import pelvibex.jms.rdbms.SQLQueryParameters;
import pelvibex.jms.rdbms.def.config.DBManagerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;

/**
 * JDBC implementation of IDBManager. The SQL text of each numbered query is read from the
 * classpath resource QUERY_RESOURCE (key = query id); the tables are created at create from
 * SCHEMA_RESOURCE (statements ending with ';', "--" comment lines). Connections handed out have
 * auto-commit off. One extra connection is held from create to destroy so that an in-process
 * database opened with shutdown=true stays open while the manager lives and is shut down after.
 * Order of use: setLogger, configure(DBManagerConfig), create, start.
 */
public class DBManagerImpl extends DefaultComponent implements IDBManager
{
    /**
     * Each key is a decimal query id, as getQuery looks it up with String.valueOf; openResource
     * loads the file through this class's class loader.
     */
    public static final String QUERY_RESOURCE = "pelvibex-rdbms-queries.properties";
    /**
     * Read as UTF-8; whole-line "--" comments are dropped and the rest is split at every ';'.
     */
    public static final String SCHEMA_RESOURCE = "pelvibex-rdbms-schema.sql";

    /**
     * Kept so _checkServiced can tell whether setLogger has run; m_logger is the category logger
     * taken from it.
     */
    private IPelvibexLoggerFactory m_loggerFactory;
    private IPelvibexLogger m_logger;
    private DBManagerConfig m_config;
    /**
     * Null until createService loads it, so getQuery and every query method only work after
     * create.
     */
    private Properties m_queries;
    /**
     * Used only for the schema run and to keep the database open; closed by closeKeeper when
     * create fails or at destroy.
     */
    private Connection m_keeper;
    /**
     * Set only by start and cleared by stop and destroy; the service bean reports it as isUsable.
     */
    private boolean m_enabled;

    public DBManagerImpl()
    {
    }

    public void setLogger(IPelvibexLoggerFactory loggerFactory) throws PelvibexException
    {
        m_loggerFactory = loggerFactory;
        m_logger = loggerFactory.getLogger("Pelvibex.FMQ.Services.DBManager");
    }

    protected void _checkServiced() throws PelvibexException
    {
        if (m_loggerFactory == null)
            throw new PelvibexException(DBManagerImpl.class, "NOT_SERVICED");
    }

    protected void _configure(IConfig config) throws PelvibexException
    {
        // A config of the wrong type is rejected here instead of failing later with a
        // ClassCastException.
        if (!(config instanceof DBManagerConfig))
            throw new PelvibexException(DBManagerImpl.class, "INVALID_CONFIG");
        m_config = (DBManagerConfig)config;
    }

    /**
     * Loads the driver and the query catalogue, opens the database and creates the tables that
     * are missing.
     */
    protected void createService() throws PelvibexException
    {
        // The URL has no default in DBManagerConfig, so a missing one stops create before any
        // driver is loaded.
        if (m_config == null || m_config.getUrl() == null)
            throw new PelvibexException(DBManagerImpl.class, "INVALID_CONFIG");
        try
        {
            // Loading the class lets a JDBC driver register itself with DriverManager, which
            // getConnection then matches by URL.
            Class.forName(m_config.getDatabaseDriver());
        }
        catch (ClassNotFoundException e)
        {
            throw new PelvibexException(DBManagerImpl.class, "DRIVER_NOT_FOUND", m_config.getDatabaseDriver(), e);
        }
        m_queries = new Properties();
        try
        {
            // openResource turns a missing resource into an IOException, so an absent catalogue is
            // reported as FILE_ACCESS_ERROR, like a read failure.
            InputStream in = openResource(QUERY_RESOURCE);
            try
            {
                m_queries.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw new PelvibexException(DBManagerImpl.class, "FILE_ACCESS_ERROR", QUERY_RESOURCE, e);
        }
        try
        {
            m_keeper = DriverManager.getConnection(m_config.getUrl(), m_config.getUsername(), m_config.getPassword());
            // Auto-commit is on so that each schema statement takes effect at once without a
            // commit.
            m_keeper.setAutoCommit(true);
            runSchema(m_keeper);
        }
        catch (SQLException e)
        {
            // On an SQL failure the keeper is closed here, so a failed create does not leave that
            // connection open.
            closeKeeper();
            throw new PelvibexException(DBManagerImpl.class, "UNABLE_TO_INITIALIZE_DATABASE", m_config.getUrl(), e);
        }
        m_logger.debug(DBManagerImpl.class, "debug.DBManagerImpl.createService", m_config.getUrl());
    }

    protected void startService() throws PelvibexException
    {
        // No database work happens here; the database was already opened at create.
        m_enabled = true;
    }

    protected void stopService() throws PelvibexException
    {
        m_enabled = false;
    }

    protected void destroyService()
    {
        m_enabled = false;
        closeKeeper();
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public Connection getJDBCConnection() throws PelvibexException
    {
        checkStarted();
        try
        {
            // Each call opens a new physical connection and there is no pool, so every connection
            // must be given back with close or commitAndClose.
            Connection con = DriverManager.getConnection(m_config.getUrl(), m_config.getUsername(), m_config.getPassword());
            // With auto-commit off, callers can group several executeXAQuery calls into one
            // commit.
            con.setAutoCommit(false);
            return con;
        }
        catch (SQLException e)
        {
            throw new PelvibexException(DBManagerImpl.class, "UNABLE_TO_GET_CONNECTION", m_config.getUrl(), e);
        }
    }

    public ResultPacket executeReadQuery(int queryId, Vector params, Connection con) throws PelvibexException
    {
        PreparedStatement stmt = null;
        try
        {
            // The statement stays open after return because the ResultSet depends on it;
            // close(ResultPacket) finds it through getStatement.
            stmt = con.prepareStatement(getQuery(queryId));
            bind(stmt, 1, params, false, null);
            ResultPacket packet = new ResultPacket();
            packet.m_resultSet = stmt.executeQuery();
            return packet;
        }
        catch (SQLException e)
        {
            // No packet reaches the caller on failure, so the statement is closed here; the
            // caller's connection is left as it was.
            closeStatement(stmt);
            throw new PelvibexException(DBManagerImpl.class, "QUERY_FAILED", new Integer(queryId), e);
        }
    }

    public int executeUpdateQuery(int queryId, Vector params) throws PelvibexException
    {
        // Because this is a separate connection, the update commits independently of any
        // connection the caller holds.
        Connection con = getJDBCConnection();
        try
        {
            int count = executeUpdate(con, queryId, params, false, null);
            con.commit();
            return count;
        }
        catch (SQLException e)
        {
            // A failing rollback is only logged, so the SQLException reported is that of the
            // query.
            rollback(con);
            throw new PelvibexException(DBManagerImpl.class, "QUERY_FAILED", new Integer(queryId), e);
        }
        finally
        {
            // close rolls back again before closing; after a successful commit there is nothing
            // left to undo.
            close(con);
        }
    }

    /**
     * The bytes values of params are bound as NULL in queryId and handed to blobQueryId instead,
     * as its first parameters, followed by blobParams.
     */
    public int executeUpdateQueryWithBlob(int queryId, int blobQueryId, Vector params, Vector blobParams)
            throws PelvibexException
    {
        Connection con = getJDBCConnection();
        // Names the query that was running in the exception: queryId until the first update
        // returns, then blobQueryId.
        int id = queryId;
        try
        {
            Vector blobValues = new Vector();
            // Example: params [INT 5, BYTES b, STRING "x"] bind 5, NULL and "x" to placeholders 1
            // to 3 and leave blobValues = [b].
            int count = executeUpdate(con, queryId, params, true, blobValues);
            id = blobQueryId;
            PreparedStatement stmt = con.prepareStatement(getQuery(blobQueryId));
            try
            {
                // Continuing the example, b is bound to placeholder 1, next is 2, and blobParams
                // fill placeholders 2 onward.
                int next = bind(stmt, 1, blobValues, false, null);
                bind(stmt, next, blobParams, false, null);
                stmt.executeUpdate();
            }
            finally
            {
                closeStatement(stmt);
            }
            // A single commit covers both statements, so if the blob query fails, the rollback
            // below also undoes the first update.
            con.commit();
            return count;
        }
        catch (SQLException e)
        {
            rollback(con);
            throw new PelvibexException(DBManagerImpl.class, "QUERY_FAILED", new Integer(id), e);
        }
        finally
        {
            close(con);
        }
    }

    public void executeXAQuery(int queryId, Vector params, Connection con) throws PelvibexException
    {
        try
        {
            // There is no commit or rollback here; after a failure the caller decides what happens
            // to the connection's uncommitted work.
            executeUpdate(con, queryId, params, false, null);
        }
        catch (SQLException e)
        {
            throw new PelvibexException(DBManagerImpl.class, "QUERY_FAILED", new Integer(queryId), e);
        }
    }

    public void close(ResultPacket packet) throws PelvibexException
    {
        if (packet == null || packet.m_resultSet == null)
            return;
        try
        {
            // Taken before the result set is closed.
            Statement stmt = packet.m_resultSet.getStatement();
            packet.m_resultSet.close();
            closeStatement(stmt);
        }
        catch (SQLException e)
        {
            throw new PelvibexException(DBManagerImpl.class, "UNABLE_TO_CLOSE", e);
        }
    }

    /**
     * Work that was not committed is rolled back.
     */
    public void close(Connection con) throws PelvibexException
    {
        if (con == null)
            return;
        try
        {
            // An already closed connection is skipped; otherwise uncommitted work is rolled back
            // before the close.
            if (!con.isClosed())
            {
                con.rollback();
                con.close();
            }
        }
        catch (SQLException e)
        {
            throw new PelvibexException(DBManagerImpl.class, "UNABLE_TO_CLOSE", e);
        }
    }

    public void commit(Connection con) throws PelvibexException
    {
        try
        {
            con.commit();
        }
        catch (SQLException e)
        {
            throw new PelvibexException(DBManagerImpl.class, "UNABLE_TO_COMMIT", e);
        }
    }

    public void commitAndClose(Connection con) throws PelvibexException
    {
        commit(con);
        close(con);
    }

    private int executeUpdate(Connection con, int queryId, Vector params, boolean holdBytes, Vector heldBytes)
            throws SQLException, PelvibexException
    {
        // Shared by the three update methods; only the count is returned, so the statement is
        // closed in every case.
        PreparedStatement stmt = con.prepareStatement(getQuery(queryId));
        try
        {
            bind(stmt, 1, params, holdBytes, heldBytes);
            return stmt.executeUpdate();
        }
        finally
        {
            closeStatement(stmt);
        }
    }

    /**
     * Binds params from placeholder index first on, each with the setter of its type; with
     * holdBytes the bytes values are bound as NULL and added to heldBytes. Returns the next free
     * placeholder index.
     */
    private int bind(PreparedStatement stmt, int first, Vector params, boolean holdBytes, Vector heldBytes)
            throws SQLException
    {
        int index = first;
        // With null params nothing is bound and first is returned unchanged as the next index.
        if (params == null)
            return index;
        // index advances with i, so from first 1 with three params the placeholders are 1, 2 and
        // 3, and 4 is returned.
        for (int i = 0; i < params.size(); i++, index++)
        {
            Object param = params.elementAt(i);
            // Raw byte arrays arrive here only when heldBytes is passed back in by
            // executeUpdateQueryWithBlob.
            if (!(param instanceof SQLQueryParameters))
            {
                // a held bytes value being bound by the blob query
                stmt.setBytes(index, (byte[])param);
                continue;
            }
            SQLQueryParameters p = (SQLQueryParameters)param;
            Object value = p.getValue();
            switch (p.getType())
            {
                case SQLQueryParameters.TYPE_INT:
                    stmt.setInt(index, ((Integer)value).intValue());
                    break;
                case SQLQueryParameters.TYPE_LONG:
                    stmt.setLong(index, ((Long)value).longValue());
                    break;
                case SQLQueryParameters.TYPE_STRING:
                    // A null string is bound with setNull and type VARCHAR.
                    if (value == null)
                        stmt.setNull(index, Types.VARCHAR);
                    else
                        stmt.setString(index, (String)value);
                    break;
                case SQLQueryParameters.TYPE_BYTES:
                    // The value is queued even when it is null, so the order of heldBytes matches
                    // the blob query's placeholders.
                    if (holdBytes)
                    {
                        heldBytes.addElement(value);
                        stmt.setNull(index, Types.BLOB);
                    }
                    else if (value == null)
                        stmt.setNull(index, Types.BLOB);
                    else
                        stmt.setBytes(index, (byte[])value);
                    break;
                // A parameter whose setters were never called still has m_type 0 and is bound as a
                // NULL of type NULL.
                default:
                    stmt.setNull(index, Types.NULL);
            }
        }
        return index;
    }

    private String getQuery(int queryId) throws PelvibexException
    {
        // Properties keys are strings, so query id 12 is looked up as "12".
        String sql = m_queries.getProperty(String.valueOf(queryId));
        if (sql == null)
            throw new PelvibexException(DBManagerImpl.class, "UNKNOWN_QUERY", new Integer(queryId));
        return sql;
    }

    private void runSchema(Connection con) throws SQLException, PelvibexException
    {
        StringBuffer text = new StringBuffer();
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(openResource(SCHEMA_RESOURCE), "UTF-8"));
            try
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Only lines that start with "--" after trimming are dropped; a "--" after SQL
                    // text on the same line is kept.
                    if (!line.trim().startsWith("--"))
                        text.append(line).append('\n');
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch (IOException e)
        {
            throw new PelvibexException(DBManagerImpl.class, "FILE_ACCESS_ERROR", SCHEMA_RESOURCE, e);
        }
        // The piece after the final ';' is usually blank and is skipped by the length check below.
        String[] statements = text.toString().split(";");
        Statement stmt = con.createStatement();
        try
        {
            for (int i = 0; i < statements.length; i++)
            {
                // The statements run in file order on the auto-commit keeper; the first one that
                // fails throws and the rest do not run.
                if (statements[i].trim().length() > 0)
                    stmt.execute(statements[i].trim());
            }
        }
        finally
        {
            stmt.close();
        }
    }

    private InputStream openResource(String name) throws IOException
    {
        // The lookup goes through the class loader of DBManagerImpl, so both resources must be
        // visible to that loader.
        InputStream in = DBManagerImpl.class.getClassLoader().getResourceAsStream(name);
        if (in == null)
            throw new IOException(name);
        return in;
    }

    private void closeKeeper()
    {
        if (m_keeper == null)
            return;
        try
        {
            m_keeper.close();
        }
        catch (SQLException e)
        {
            // A close failure is only logged, since the keeper is dropped either way.
            m_logger.debug(e);
        }
        // Cleared so that a second call, such as destroy after a failed create, does nothing.
        m_keeper = null;
    }

    private void closeStatement(Statement stmt)
    {
        if (stmt == null)
            return;
        try
        {
            stmt.close();
        }
        catch (SQLException e)
        {
            // The close failure is swallowed so it never hides the exception that led the caller
            // here.
            m_logger.debug(e);
        }
    }

    private void rollback(Connection con)
    {
        try
        {
            con.rollback();
        }
        catch (SQLException e)
        {
            m_logger.debug(e);
        }
    }
}
