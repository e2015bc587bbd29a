package pelvibex.jms.rdbms;

import java.sql.Connection;
import java.util.Vector;

import pelvibex.jms.common.PelvibexException;

/**
 * Runs the numbered SQL queries of the database stores. The SQL text of every query id lives with
 * the manager; callers pass only the id and a Vector of SQLQueryParameters in placeholder order.
 * Read and XA queries run on a connection the caller got from getJDBCConnection() and gives back
 * with commit/close; update queries use a connection of their own.
 */
public interface IDBManager
{
    /** Returns a connection for read and XA queries; give it back with close or commitAndClose. */
    public Connection getJDBCConnection() throws PelvibexException;

    /**
     * Runs read query queryId on the connection.
     * @param params bind values in order, or null when the query has none
     */
    public ResultPacket executeReadQuery(int queryId, Vector params, Connection con)
            throws PelvibexException;

    /** Runs update query queryId on a connection of its own; returns the update count. */
    public int executeUpdateQuery(int queryId, Vector params) throws PelvibexException;

    /**
     * Runs update query queryId, then blob query blobQueryId that writes the blob values, both
     * in one unit of work; returns the update count of the first query.
     */
    public int executeUpdateQueryWithBlob(int queryId, int blobQueryId, Vector params,
            Vector blobParams) throws PelvibexException;

    /**
     * Runs update query queryId on the caller's connection, leaving the commit to the caller.
     * @param params bind values in order, or null when the query has none
     */
    public void executeXAQuery(int queryId, Vector params, Connection con) throws PelvibexException;

    /** Closes the result set (and its statement); null is ignored. */
    public void close(ResultPacket packet) throws PelvibexException;

    /** Gives the connection back; null is ignored. */
    public void close(Connection con) throws PelvibexException;

    public void commit(Connection con) throws PelvibexException;

    /** Commits and then gives the connection back. */
    public void commitAndClose(Connection con) throws PelvibexException;

    /** True when the manager is set up and its database can be used. */
    public boolean isEnabled();
}
