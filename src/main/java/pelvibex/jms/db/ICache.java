package pelvibex.jms.db;

import java.util.Enumeration;

import pelvibex.jms.common.PelvibexException;

/**
 * A store of named tables of rows (see ICacheTable). Used by the queue and topic stores of the
 * server and by the client-side store (CSP).
 */
public interface ICache
{
    /**
     * Creates an empty table and returns a handle to it that is not open yet (call open on it).
     * Fails with TABLE_ALREADY_EXISTS when the name is taken. initialRowCount and rowIncrement
     * size the table's storage; the three flags are accepted for the callers and not used.
     */
    public ICacheTable createTable(String name, int initialRowCount, int rowIncrement,
                                   boolean flag1, boolean flag2, boolean flag3)
        throws PelvibexException;

    public boolean isTableExisting(String name) throws PelvibexException;

    /**
     * Returns an open handle to an existing table; TABLE_NOT_FOUND when there is none.
     */
    public ICacheTable openTable(String name, boolean exclusive) throws PelvibexException;

    /**
     * One handle (not open) per table of the cache.
     */
    public Enumeration tables() throws PelvibexException;
}
