package pelvibex.jms.rdbms;

import java.sql.ResultSet;

/**
 * The result of a read query run by an IDBManager. Callers read the rows from m_resultSet and hand
 * the packet back to IDBManager.close(ResultPacket) when done.
 */
public class ResultPacket
{
    /** Rows returned by the query. */
    public ResultSet m_resultSet;
}
