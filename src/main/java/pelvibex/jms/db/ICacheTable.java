package pelvibex.jms.db;

import java.util.Vector;

import pelvibex.jms.common.PelvibexException;

/**
 * A table of rows addressed by a long row index. Indexes are handed out by insert in increasing
 * order starting at 0 and are never reused, also after deletes and reopening. A deleted row stays
 * deleted. Each row carries a user-defined status byte, 0 when inserted.
 * Every method except open, close, delete, getTableName and getActualTableName needs the handle
 * to be open (TABLE_NOT_OPEN otherwise).
 */
public interface ICacheTable
{
    /** Opens the handle; a second open of an open handle does nothing. */
    public void open(boolean exclusive) throws PelvibexException;

    /** Closes the handle; closing a handle that is not open does nothing. */
    public void close() throws PelvibexException;

    /** Removes the table and its data; open handles on it become unusable. */
    public void delete() throws PelvibexException;

    /** Forces the table's written data to disk. */
    public void sync() throws PelvibexException;

    /** Appends a row holding len bytes of data from off and returns its index. */
    public long insert(byte[] data, int off, int len) throws PelvibexException;

    /**
     * len bytes of the row from off; a negative len (or one past the row's end) reads to the
     * end of the row. Null when the row is deleted or does not exist.
     */
    public byte[] read(long index, int off, int len) throws PelvibexException;

    /** The row's data length; ROW_NOT_FOUND when the row is deleted or does not exist. */
    public int getDataLength(long index) throws PelvibexException;

    /** Status byte and data of the row as [Byte, byte[]], or null when the row is deleted. */
    public Vector readDataAndStatus(long index) throws PelvibexException;

    /** Overwrites len bytes of the row from rowOff with data from dataOff. */
    public void replace(long index, int rowOff, byte[] data, int dataOff, int len)
        throws PelvibexException;

    /** ROW_NOT_FOUND when the row is deleted or does not exist. */
    public byte getUserDefinedStatus(long index) throws PelvibexException;

    public void setUserDefinedStatus(byte status, long index) throws PelvibexException;

    /** True when the index holds no live row (deleted, or never inserted). */
    public boolean isRowDeleted(long index) throws PelvibexException;

    /** Deletes the live rows from..to (both included) and returns how many were deleted. */
    public long deleteRange(long from, long to) throws PelvibexException;

    /** Deletes every live row up to and including index. */
    public void deleteUpto(long index) throws PelvibexException;

    /** Lowest live row index, or getLastRowIndex() + 1 when there is no live row. */
    public long getFirstRowIndex() throws PelvibexException;

    /** Index of the last row ever inserted (deleted or not), -1 before the first insert. */
    public long getLastRowIndex() throws PelvibexException;

    /** Lowest live row index at or after index, or -1 when there is none. */
    public long getUndeletedIndexAfter(long index) throws PelvibexException;

    public long getUndeletedRowCount() throws PelvibexException;

    /** Number of data files the table keeps on disk. */
    public long getNumberOfCeEntryInDBTable() throws PelvibexException;

    public String getTableName();

    /** The name the table was created with (same as getTableName). */
    public String getActualTableName();
}
