/*
 * Adapts ICacheTable calls onto a shared TableStore: open acquires the store for the handle's
 * directory, each data method forwards to it through store(), and close releases it. The handle
 * keeps no row state of its own. Before open or after close, data calls fail with TABLE_NOT_OPEN;
 * after the table is dropped, the store's own checks fail with TABLE_CLOSED.
 */
package pelvibex.jms.db.def;

import java.io.File;
import java.util.Vector;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.db.ICacheTable;

/**
 * A handle on one table of a CacheImpl. While open it works on the TableStore shared by every
 * open handle of the same table directory in the process.
 */
class CacheTableImpl implements ICacheTable
{
    private String m_name;
    private File m_dir;
    // null while the handle is not open
    private TableStore m_store;

    CacheTableImpl(String name, File dir)
    {
        m_name = name;
        m_dir = dir;
    }

    public synchronized void open(boolean exclusive) throws PelvibexException
    {
        // Returning early keeps the store's user count at one per handle; a second acquire would
        // leave a user that close never releases.
        if (m_store != null)
            return;
        m_store = TableStore.acquire(m_dir, exclusive);
    }

    public synchronized void close() throws PelvibexException
    {
        if (m_store == null)
            return;
        // m_store is cleared before release, so the handle counts as closed even when release
        // throws.
        TableStore store = m_store;
        m_store = null;
        store.release();
    }

    public void delete() throws PelvibexException
    {
        // drop then shuts the store for every other handle still open on this directory.
        close();
        TableStore.drop(m_dir);
    }

    public void sync() throws PelvibexException
    {
        store().sync();
    }

    public long insert(byte[] data, int off, int len) throws PelvibexException
    {
        return store().insert(data, off, len);
    }

    public byte[] read(long index, int off, int len) throws PelvibexException
    {
        return store().read(index, off, len);
    }

    public int getDataLength(long index) throws PelvibexException
    {
        return store().getDataLength(index);
    }

    public Vector readDataAndStatus(long index) throws PelvibexException
    {
        return store().readDataAndStatus(index);
    }

    public void replace(long index, int rowOff, byte[] data, int dataOff, int len)
        throws PelvibexException
    {
        store().replace(index, rowOff, data, dataOff, len);
    }

    public byte getUserDefinedStatus(long index) throws PelvibexException
    {
        return store().getUserDefinedStatus(index);
    }

    public void setUserDefinedStatus(byte status, long index) throws PelvibexException
    {
        store().setUserDefinedStatus(status, index);
    }

    public boolean isRowDeleted(long index) throws PelvibexException
    {
        return store().isRowDeleted(index);
    }

    public long deleteRange(long from, long to) throws PelvibexException
    {
        return store().deleteRange(from, to);
    }

    public void deleteUpto(long index) throws PelvibexException
    {
        // The store clamps the range to the rows that exist, so an index past the last row deletes
        // them all.
        store().deleteRange(0, index);
    }

    public long getFirstRowIndex() throws PelvibexException
    {
        return store().getFirstRowIndex();
    }

    public long getLastRowIndex() throws PelvibexException
    {
        return store().getLastRowIndex();
    }

    public long getUndeletedIndexAfter(long index) throws PelvibexException
    {
        return store().getUndeletedIndexAfter(index);
    }

    public long getUndeletedRowCount() throws PelvibexException
    {
        return store().getUndeletedRowCount();
    }

    public long getNumberOfCeEntryInDBTable() throws PelvibexException
    {
        // Counts the segments the store still tracks; segments that are fully written and deleted
        // have already been removed.
        return store().getSegmentCount();
    }

    public String getTableName()
    {
        return m_name;
    }

    public String getActualTableName()
    {
        return m_name;
    }

    private TableStore store() throws PelvibexException
    {
        // Read once into a local so the null check and the return see the same value if close runs
        // on another thread.
        TableStore store = m_store;
        if (store == null)
            throw new PelvibexException(CacheTableImpl.class, "TABLE_NOT_OPEN", "TABLE_NOT_OPEN", m_name);
        return store;
    }
}
