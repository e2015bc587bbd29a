/*
 * Keeps one table's rows in numbered segment files of R rows each and serves every call from
 * in-memory slot arrays that load builds. acquire finds or loads the store in a static registry
 * keyed by canonical path and counts users; release by the last user syncs dirty segment files and
 * calls shut, which removes the entry. Inserts append to the segment for index / R, and deletes
 * set a flag byte in place. removeIfDone then removes a segment whose R rows were all handed out
 * and deleted, raising the base index in the meta file first.
 */
package pelvibex.jms.db.def;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.Vector;

import pelvibex.jms.common.PelvibexException;

/**
 * The open state of one table directory, shared by every handle of the process that has the
 * table open (one instance per canonical directory, whichever cache opened it). Dropped from
 * the registry when the last handle closes, so the next open reads the files again.
 *
 * On disk, a table is a directory holding:
 * - "table.meta": int magic 0x50584D54, int version 1, UTF table name, int rows per segment (R),
 *   long base index (every index below it is gone); rewritten through "table.meta.tmp" + rename.
 * - "<k>.seg", k >= 0: the rows with index k*R .. k*R+R-1, appended in index order. Header: int
 *   magic 0x50585347, int version 1, long first index k*R. Each row: byte flags (1 = deleted),
 *   byte user status, int data length, long row index, then the data. Flags and status are
 *   rewritten in place; a segment file is removed once all R of its rows exist and are deleted.
 * - "table.lock": locked while the table is open exclusively in this process.
 * The next index is the larger of the base index and the highest stored row index + 1.
 */
class TableStore
{
    static final String META_FILE = "table.meta";
    private static final String LOCK_FILE = "table.lock";
    private static final String SEGMENT_SUFFIX = ".seg";
    private static final int META_MAGIC = 0x50584D54;
    private static final int SEGMENT_MAGIC = 0x50585347;
    private static final int VERSION = 1;
    /**
     * 16 bytes: int magic, int version and long first index (4 + 4 + 8).
     */
    private static final int SEGMENT_HEADER = 16;
    /**
     * 14 bytes: flags byte at row offset 0, status byte at offset 1, int length, long index (1 + 1
     * + 4 + 8); deleteRange and setUserDefinedStatus seek to those first two bytes.
     */
    private static final int ROW_HEADER = 14;
    /**
     * Written into the flags byte by deleteRange; load counts a row as live only while this bit is
     * clear.
     */
    private static final byte DELETED_FLAG = 1;
    // segment files kept open at once per table; the least recently used one is closed
    private static final int MAX_OPEN_SEGMENTS = 8;

    // canonical directory path -> open TableStore
    private static Hashtable s_stores = new Hashtable();

    private File m_dir;
    private String m_key;
    private String m_name;
    private int m_rowsPerSegment;
    /**
     * Every index below this belongs to a removed segment; it is kept in the meta file so that
     * indexes are not handed out again after the top segment is removed.
     */
    private long m_baseIndex;
    /**
     * Index the next insert returns; load sets it to the larger of m_baseIndex and the highest
     * stored index + 1.
     */
    private long m_nextIndex;
    /**
     * Live rows across all segments, kept in step by insert, deleteRange and load, so
     * getUndeletedRowCount does no scan.
     */
    private long m_liveRows;
    // Long segment number -> Segment, ascending
    private TreeMap m_segments = new TreeMap();
    /**
     * Segments whose file is open, least recently used first; file() keeps it at most
     * MAX_OPEN_SEGMENTS long.
     */
    private LinkedList m_openSegments = new LinkedList();
    /**
     * Handles that acquired this store and have not released it yet.
     */
    private int m_users;
    /**
     * Set by shut; checkOpen and release test it, so a dropped store refuses further use.
     */
    private boolean m_closed;
    private RandomAccessFile m_lockFile;
    /**
     * Taken by the first exclusive acquire and held until shut, even if that user releases while
     * others remain.
     */
    private FileLock m_lock;

    private TableStore(File dir, String key)
    {
        m_dir = dir;
        m_key = key;
    }

    /**
     * Creates the directory and meta file of a new, empty table.
     */
    static void create(File dir, String name, int rowsPerSegment) throws PelvibexException
    {
        // Existence is judged by the meta file alone, so a directory without one counts as absent
        // and is written into.
        if (exists(dir))
            throw new PelvibexException(TableStore.class, "TABLE_ALREADY_EXISTS", "TABLE_ALREADY_EXISTS", name);
        dir.mkdirs();
        try
        {
            // A new table starts at base index 0 with no segment files; the first insert creates
            // segment 0.
            writeMeta(dir, name, rowsPerSegment, 0);
        }
        catch (IOException e)
        {
            throw new PelvibexException(TableStore.class, "IO_ERROR", "IO_ERROR", name, e);
        }
    }

    static boolean exists(File dir)
    {
        return new File(dir, META_FILE).isFile();
    }

    /**
     * The table name recorded in the directory's meta file.
     */
    static String readName(File dir) throws PelvibexException
    {
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(dir, META_FILE))));
            in.readInt();
            in.readInt();
            return in.readUTF();
        }
        catch (IOException e)
        {
            throw new PelvibexException(TableStore.class, "IO_ERROR", "IO_ERROR", dir.getPath(), e);
        }
        finally
        {
            closeQuietly(in);
        }
    }

    /**
     * Registers one more user of the table, loading it on the first one. An exclusive user
     * takes the OS lock on the table's lock file, which fails with TABLE_LOCKED while another
     * process holds it.
     */
    static TableStore acquire(File dir, boolean exclusive) throws PelvibexException
    {
        // Canonical path is resolved before the class lock; two caches on the same path reach the
        // same store.
        String key = keyOf(dir);
        synchronized (TableStore.class)
        {
            TableStore store = (TableStore)s_stores.get(key);
            if (store == null)
            {
                // Checked before load so a missing table gives TABLE_NOT_FOUND rather than an
                // IO_ERROR from reading the meta file.
                if (!exists(dir))
                    throw new PelvibexException(TableStore.class, "TABLE_NOT_FOUND", "TABLE_NOT_FOUND", dir.getPath());
                store = new TableStore(dir, key);
                store.load();
                s_stores.put(key, store);
            }
            synchronized (store)
            {
                // Later exclusive users in this process share the lock already held instead of
                // trying to lock again.
                if (exclusive && store.m_lock == null)
                {
                    try
                    {
                        store.lock();
                    }
                    catch (PelvibexException e)
                    {
                        // A store just loaded for this call has no other user, so it is shut and
                        // removed from the registry rather than left registered with zero users.
                        if (store.m_users == 0)
                            store.shut();
                        throw e;
                    }
                }
                // Counted only after the lock step succeeds, so a failed exclusive acquire leaves
                // the count unchanged.
                store.m_users++;
            }
            return store;
        }
    }

    /**
     * Removes one user; the last one writes out and closes the files.
     */
    void release() throws PelvibexException
    {
        // The class lock is taken before the instance lock, in the same order as acquire and drop,
        // so a store whose count reaches zero leaves the registry before another acquire can find
        // it.
        synchronized (TableStore.class)
        {
            synchronized (this)
            {
                // A store already shut by drop has nothing left to sync.
                if (m_closed)
                    return;
                if (--m_users > 0)
                    return;
                try
                {
                    // Only open segment files can be dirty, since closeSegment syncs before
                    // closing, so syncing the open ones covers every written row.
                    syncSegments();
                }
                catch (IOException e)
                {
                    throw ioError(e);
                }
                finally
                {
                    // shut runs even when the sync fails, so the files and lock are closed and the
                    // next acquire reads from disk again.
                    shut();
                }
            }
        }
    }

    /**
     * Deletes the table's files and directory. A store open on it is closed first, so every
     * handle still open on it fails from then on.
     */
    static void drop(File dir) throws PelvibexException
    {
        String key = keyOf(dir);
        synchronized (TableStore.class)
        {
            TableStore store = (TableStore)s_stores.get(key);
            if (store != null)
            {
                synchronized (store)
                {
                    // Shut under both locks, so handles still holding this store get TABLE_CLOSED
                    // before its files disappear.
                    store.shut();
                }
            }
            // the meta file goes first, so a half-deleted directory is no longer a table
            new File(dir, META_FILE).delete();
            // Segment files, the lock file and any leftover temp meta file are deleted one by one;
            // the directory itself can only be deleted once it is empty.
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++)
                files[i].delete();
            dir.delete();
            // An error is raised only when the meta file survived; a leftover directory or other
            // file is not treated as a failure.
            if (exists(dir))
                throw new PelvibexException(TableStore.class, "TABLE_DELETE_FAILED", "TABLE_DELETE_FAILED", dir.getPath());
        }
    }

    synchronized long insert(byte[] data, int off, int len) throws PelvibexException
    {
        checkOpen();
        // m_nextIndex advances only after the row is on file, so after an IOException the same
        // index is handed out again and the row is appended at the same m_end.
        long index = m_nextIndex;
        // Example with R = 1000: index 2500 goes to segment 2, file "2.seg", slot 500.
        long number = index / m_rowsPerSegment;
        try
        {
            Segment seg = (Segment)m_segments.get(new Long(number));
            // Rows arrive in index order, so a missing segment means this is its first row;
            // newSegment writes a fresh header.
            if (seg == null)
                seg = newSegment(number);
            // The whole row goes out in one write: flags 0 (live), status 0, length, index, then
            // the data; a 5-byte row takes 19 bytes.
            byte[] row = new byte[ROW_HEADER + len];
            row[0] = 0;
            row[1] = 0;
            putInt(row, 2, len);
            putLong(row, 6, index);
            System.arraycopy(data, off, row, ROW_HEADER, len);
            RandomAccessFile raf = file(seg);
            raf.seek(seg.m_end);
            raf.write(row);
            // seg.m_end moves past the row, so the next append in this segment follows directly
            // after it.
            seg.add((int)(index - seg.m_firstIndex), seg.m_end, len, (byte)0, true);
            seg.m_end += row.length;
            seg.m_dirty = true;
            m_liveRows++;
        }
        catch (IOException e)
        {
            throw ioError(e);
        }
        m_nextIndex = index + 1;
        return index;
    }

    synchronized byte[] read(long index, int off, int len) throws PelvibexException
    {
        checkOpen();
        Segment seg = segmentOf(index);
        if (seg == null)
            return null;
        // Slot = index - first index of the segment, e.g. index 2500 in segment 2 with R = 1000 is
        // slot 500.
        int slot = (int)(index - seg.m_firstIndex);
        int rowLen = seg.m_lengths[slot];
        // A negative len, or a range past the row's end, is cut to read from off to the end of the
        // row.
        if (len < 0 || off + len > rowLen)
            len = rowLen - off;
        byte[] bytes = new byte[len];
        try
        {
            RandomAccessFile raf = file(seg);
            // Data starts ROW_HEADER bytes after the row's file offset.
            raf.seek(seg.m_offsets[slot] + ROW_HEADER + off);
            raf.readFully(bytes);
        }
        catch (IOException e)
        {
            throw ioError(e);
        }
        return bytes;
    }

    synchronized int getDataLength(long index) throws PelvibexException
    {
        checkOpen();
        Segment seg = liveSegmentOf(index);
        return seg.m_lengths[(int)(index - seg.m_firstIndex)];
    }

    synchronized Vector readDataAndStatus(long index) throws PelvibexException
    {
        checkOpen();
        Segment seg = segmentOf(index);
        if (seg == null)
            return null;
        Vector v = new Vector(2);
        // Status comes from memory; the data comes through read, which re-enters the same monitor.
        v.addElement(new Byte(seg.m_status[(int)(index - seg.m_firstIndex)]));
        v.addElement(read(index, 0, -1));
        return v;
    }

    synchronized void replace(long index, int rowOff, byte[] data, int dataOff, int len)
        throws PelvibexException
    {
        checkOpen();
        Segment seg = liveSegmentOf(index);
        int slot = (int)(index - seg.m_firstIndex);
        // A row cannot grow: rows lie back to back in the file, so writing past the stored length
        // would overwrite the next row.
        if (rowOff < 0 || len < 0 || rowOff + len > seg.m_lengths[slot])
            throw new PelvibexException(TableStore.class, "INVALID_RANGE", "INVALID_RANGE", m_name, new Long(index));
        try
        {
            RandomAccessFile raf = file(seg);
            raf.seek(seg.m_offsets[slot] + ROW_HEADER + rowOff);
            raf.write(data, dataOff, len);
            // Marked dirty so the next sync or closeSegment forces the changed bytes to disk.
            seg.m_dirty = true;
        }
        catch (IOException e)
        {
            throw ioError(e);
        }
    }

    synchronized byte getUserDefinedStatus(long index) throws PelvibexException
    {
        checkOpen();
        Segment seg = liveSegmentOf(index);
        return seg.m_status[(int)(index - seg.m_firstIndex)];
    }

    synchronized void setUserDefinedStatus(byte status, long index) throws PelvibexException
    {
        checkOpen();
        Segment seg = liveSegmentOf(index);
        int slot = (int)(index - seg.m_firstIndex);
        try
        {
            RandomAccessFile raf = file(seg);
            raf.seek(seg.m_offsets[slot] + 1);
            raf.writeByte(status);
            seg.m_dirty = true;
        }
        catch (IOException e)
        {
            throw ioError(e);
        }
        // Memory is updated only after the file write succeeded, so an IOException leaves file and
        // memory agreeing.
        seg.m_status[slot] = status;
    }

    synchronized boolean isRowDeleted(long index) throws PelvibexException
    {
        checkOpen();
        // An index never inserted, one in a gap, or one in a removed segment also counts as
        // deleted.
        return segmentOf(index) == null;
    }

    synchronized long deleteRange(long from, long to) throws PelvibexException
    {
        checkOpen();
        // Clamping example: with 10 rows inserted, deleteRange(-5, 100) works on 0..9; with none
        // inserted, to becomes -1 and 0 is returned.
        if (from < 0)
            from = 0;
        if (to > m_nextIndex - 1)
            to = m_nextIndex - 1;
        if (from > to)
            return 0;
        // Only segments from from / R to to / R are visited; they are copied to an array because
        // removeIfDone may remove map entries during the loop.
        Object[] segs = m_segments.subMap(new Long(from / m_rowsPerSegment),
                                          new Long(to / m_rowsPerSegment + 1)).values().toArray();
        long count = 0;
        try
        {
            for (int i = 0; i < segs.length; i++)
            {
                Segment seg = (Segment)segs[i];
                // Limits the slots to this segment's part of the range, up to its last written
                // slot; with R = 1000 and range 1500..2200, segment 1 gets slots 500..999 and
                // segment 2 slots 0..200.
                int first = (int)(Math.max(from, seg.m_firstIndex) - seg.m_firstIndex);
                int last = (int)(Math.min(to, seg.m_firstIndex + seg.m_size - 1) - seg.m_firstIndex);
                for (int slot = first; slot <= last; slot++)
                {
                    // Unwritten and already deleted slots are skipped, so the count holds only
                    // rows this call deleted.
                    if (!seg.m_live[slot])
                        continue;
                    RandomAccessFile raf = file(seg);
                    raf.seek(seg.m_offsets[slot]);
                    raf.writeByte(DELETED_FLAG);
                    seg.m_live[slot] = false;
                    seg.m_liveCount--;
                    seg.m_dirty = true;
                    m_liveRows--;
                    count++;
                }
                // Checked per segment so a fully written, fully deleted segment file is removed at
                // once.
                removeIfDone(seg);
            }
        }
        catch (IOException e)
        {
            throw ioError(e);
        }
        return count;
    }

    synchronized long getFirstRowIndex() throws PelvibexException
    {
        checkOpen();
        long index = undeletedFrom(0);
        // With no live row this returns m_nextIndex, i.e. getLastRowIndex() + 1; 0 for a new empty
        // table.
        return index == -1 ? m_nextIndex : index;
    }

    synchronized long getLastRowIndex() throws PelvibexException
    {
        checkOpen();
        return m_nextIndex - 1;
    }

    synchronized long getUndeletedIndexAfter(long index) throws PelvibexException
    {
        checkOpen();
        // A negative index starts the search at 0.
        return undeletedFrom(index < 0 ? 0 : index);
    }

    synchronized long getUndeletedRowCount() throws PelvibexException
    {
        checkOpen();
        return m_liveRows;
    }

    synchronized long getSegmentCount() throws PelvibexException
    {
        checkOpen();
        return m_segments.size();
    }

    synchronized void sync() throws PelvibexException
    {
        checkOpen();
        try
        {
            syncSegments();
        }
        catch (IOException e)
        {
            throw ioError(e);
        }
    }

    /**
     * Lowest live index at or after index, -1 if none.
     */
    private long undeletedFrom(long index)
    {
        // tailMap starts at the segment holding index, skipping earlier segments entirely.
        Iterator it = m_segments.tailMap(new Long(index / m_rowsPerSegment)).values().iterator();
        while (it.hasNext())
        {
            Segment seg = (Segment)it.next();
            // Only the first segment visited can start mid-way; later segments are searched from
            // slot 0.
            int from = index > seg.m_firstIndex ? (int)(index - seg.m_firstIndex) : 0;
            int slot = seg.firstLive(from, m_nextIndex);
            if (slot >= 0)
                return seg.m_firstIndex + slot;
        }
        return -1;
    }

    /**
     * The segment holding the live row index, or null when that row is deleted or missing.
     */
    private Segment segmentOf(long index)
    {
        if (index < 0)
            return null;
        Segment seg = (Segment)m_segments.get(new Long(index / m_rowsPerSegment));
        if (seg == null)
            return null;
        int slot = (int)(index - seg.m_firstIndex);
        // Slots at or past m_size were never written; slots below it that were skipped by gaps
        // have m_live false.
        if (slot >= seg.m_size || !seg.m_live[slot])
            return null;
        return seg;
    }

    private Segment liveSegmentOf(long index) throws PelvibexException
    {
        Segment seg = segmentOf(index);
        if (seg == null)
            throw new PelvibexException(TableStore.class, "ROW_NOT_FOUND", "ROW_NOT_FOUND", m_name, new Long(index));
        return seg;
    }

    /**
     * Removes the segment's file once every one of its rows has been written and deleted.
     */
    private void removeIfDone(Segment seg) throws IOException
    {
        // end is the first index of the next segment; with R = 1000, segment 0 is removed only
        // once m_nextIndex has reached 1000 and no slot is live, so a segment still taking inserts
        // stays.
        long end = seg.m_firstIndex + m_rowsPerSegment;
        if (seg.m_liveCount > 0 || m_nextIndex < end)
            return;
        closeSegment(seg);
        m_segments.remove(new Long(seg.m_number));
        // The base index is raised in the meta file before the segment file is deleted, so if the
        // delete does not happen, load finds the segment fully deleted and removes it again, and
        // the next index cannot fall back.
        if (m_baseIndex < end)
        {
            m_baseIndex = end;
            writeMeta(m_dir, m_name, m_rowsPerSegment, m_baseIndex);
        }
        seg.m_file.delete();
    }

    private Segment newSegment(long number) throws IOException
    {
        // Segment k covers indexes k*R .. k*R+R-1 and lives in file "k.seg".
        Segment seg = new Segment(number, number * m_rowsPerSegment,
                                  new File(m_dir, number + SEGMENT_SUFFIX), m_rowsPerSegment);
        byte[] header = new byte[SEGMENT_HEADER];
        putInt(header, 0, SEGMENT_MAGIC);
        putInt(header, 4, VERSION);
        putLong(header, 8, seg.m_firstIndex);
        RandomAccessFile raf = file(seg);
        // Truncated first so any earlier content of a file with this name is discarded before the
        // header goes at offset 0.
        raf.setLength(0);
        raf.write(header);
        seg.m_end = SEGMENT_HEADER;
        m_segments.put(new Long(number), seg);
        return seg;
    }

    /**
     * The segment's open file, opening it (and closing the least recently used one) if needed.
     */
    private RandomAccessFile file(Segment seg) throws IOException
    {
        if (seg.m_raf == null)
        {
            // The head of the list is the least recently used file; closing it syncs it first when
            // dirty.
            if (m_openSegments.size() >= MAX_OPEN_SEGMENTS)
                closeSegment((Segment)m_openSegments.getFirst());
            seg.m_raf = new RandomAccessFile(seg.m_file, "rw");
            m_openSegments.addLast(seg);
        }
        else if (m_openSegments.getLast() != seg)
        {
            // Moving the segment to the tail marks it most recently used.
            m_openSegments.remove(seg);
            m_openSegments.addLast(seg);
        }
        return seg.m_raf;
    }

    /**
     * Closes the segment's file, forcing it to disk first if it was written.
     */
    private void closeSegment(Segment seg) throws IOException
    {
        if (seg.m_raf == null)
            return;
        // Leaving the list before closing makes file() reopen the segment on its next use.
        m_openSegments.remove(seg);
        RandomAccessFile raf = seg.m_raf;
        seg.m_raf = null;
        try
        {
            // Syncing on close is what lets syncSegments look only at open files.
            if (seg.m_dirty)
                raf.getFD().sync();
            seg.m_dirty = false;
        }
        finally
        {
            raf.close();
        }
    }

    private void syncSegments() throws IOException
    {
        Iterator it = m_openSegments.iterator();
        while (it.hasNext())
        {
            Segment seg = (Segment)it.next();
            if (seg.m_dirty)
            {
                // Every list member has an open m_raf, because file() adds to the list and
                // closeSegment and shut remove from it together with closing.
                seg.m_raf.getFD().sync();
                seg.m_dirty = false;
            }
        }
    }

    /**
     * Closes every file without writing anything and leaves the registry; later calls fail.
     */
    private void shut()
    {
        // Set first so checkOpen fails for any handle still holding this store.
        m_closed = true;
        // Without the registry entry, the next acquire loads the files again.
        s_stores.remove(m_key);
        Iterator it = m_openSegments.iterator();
        while (it.hasNext())
        {
            Segment seg = (Segment)it.next();
            closeQuietly(seg.m_raf);
            seg.m_raf = null;
        }
        m_openSegments.clear();
        try
        {
            if (m_lock != null)
                m_lock.release();
        }
        catch (IOException e)
        {
            // the lock goes with the file below
        }
        closeQuietly(m_lockFile);
        m_lock = null;
        m_lockFile = null;
    }

    private void lock() throws PelvibexException
    {
        try
        {
            m_lockFile = new RandomAccessFile(new File(m_dir, LOCK_FILE), "rw");
            // tryLock returns null instead of waiting when another process holds the lock; that is
            // reported as TABLE_LOCKED.
            m_lock = m_lockFile.getChannel().tryLock();
        }
        catch (IOException e)
        {
            closeQuietly(m_lockFile);
            m_lockFile = null;
            throw ioError(e);
        }
        if (m_lock == null)
        {
            closeQuietly(m_lockFile);
            m_lockFile = null;
            throw new PelvibexException(TableStore.class, "TABLE_LOCKED", "TABLE_LOCKED", m_name);
        }
    }

    private void checkOpen() throws PelvibexException
    {
        if (m_closed)
            throw new PelvibexException(TableStore.class, "TABLE_CLOSED", "TABLE_CLOSED", m_name);
    }

    /**
     * Reads the meta file and every segment. A segment's rows are read up to the first
     * incomplete one, and the file is cut there (what an interrupted insert leaves behind).
     */
    private void load() throws PelvibexException
    {
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(m_dir, META_FILE))));
            // A meta file with another magic or version is rejected as TABLE_CORRUPT before
            // anything else is read.
            if (in.readInt() != META_MAGIC || in.readInt() != VERSION)
                throw new PelvibexException(TableStore.class, "TABLE_CORRUPT", "TABLE_CORRUPT", m_dir.getPath());
            m_name = in.readUTF();
            m_rowsPerSegment = in.readInt();
            m_baseIndex = in.readLong();
            in.close();
            in = null;
            // Starts from the base index; every loaded row can raise it.
            m_nextIndex = m_baseIndex;

            File[] files = m_dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++)
            {
                String fileName = files[i].getName();
                // Files such as the lock file and the temp meta file are ignored, as are ".seg"
                // names whose prefix is not a number.
                if (!fileName.endsWith(SEGMENT_SUFFIX))
                    continue;
                long number;
                try
                {
                    number = Long.parseLong(fileName.substring(0, fileName.length() - SEGMENT_SUFFIX.length()));
                }
                catch (NumberFormatException e)
                {
                    continue;
                }
                loadSegment(files[i], number);
            }

            // Fully deleted segments are removed only after all segments are read, because
            // removeIfDone needs the final m_nextIndex.
            Object[] segs = m_segments.values().toArray();
            for (int i = 0; i < segs.length; i++)
                removeIfDone((Segment)segs[i]);
        }
        catch (IOException e)
        {
            throw new PelvibexException(TableStore.class, "IO_ERROR", "IO_ERROR", m_dir.getPath(), e);
        }
        finally
        {
            closeQuietly(in);
        }
    }

    private void loadSegment(File file, long number) throws IOException, PelvibexException
    {
        long length = file.length();
        // A file shorter than the 16-byte header holds no rows and is deleted.
        if (length < SEGMENT_HEADER)
        {
            // created but its header never completed
            file.delete();
            return;
        }
        Segment seg = new Segment(number, number * m_rowsPerSegment, file, m_rowsPerSegment);
        long pos = SEGMENT_HEADER;
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try
        {
            if (in.readInt() != SEGMENT_MAGIC)
                throw new PelvibexException(TableStore.class, "TABLE_CORRUPT", "TABLE_CORRUPT", file.getPath());
            // Version and first index in the header are read past; the index range comes from the
            // file number.
            in.readInt();
            in.readLong();
            // A row is read only while its header fits in the file.
            while (pos + ROW_HEADER <= length)
            {
                byte flags = in.readByte();
                byte status = in.readByte();
                int len = in.readInt();
                long index = in.readLong();
                // Reading stops at a negative length, data running past the file end, or an index
                // outside this segment; everything from there is treated as an unfinished append.
                if (len < 0 || pos + ROW_HEADER + len > length
                    || index < seg.m_firstIndex || index >= seg.m_firstIndex + m_rowsPerSegment)
                    break;
                skipFully(in, len);
                boolean live = (flags & DELETED_FLAG) == 0;
                seg.add((int)(index - seg.m_firstIndex), pos, len, status, live);
                if (live)
                    m_liveRows++;
                // Ends one past the highest stored index, e.g. rows up to 2499 with base 0 give
                // 2500.
                if (index + 1 > m_nextIndex)
                    m_nextIndex = index + 1;
                pos += ROW_HEADER + len;
            }
        }
        finally
        {
            in.close();
        }
        // Cutting the tail after the last whole row lets the next insert, appending at m_end,
        // follow it directly.
        if (pos < length)
        {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try
            {
                raf.setLength(pos);
            }
            finally
            {
                raf.close();
            }
        }
        seg.m_end = pos;
        m_segments.put(new Long(number), seg);
    }

    private static void writeMeta(File dir, String name, int rowsPerSegment, long baseIndex)
        throws IOException
    {
        // The new content is fully written and synced to a temp file before it takes the meta
        // file's name.
        File tmp = new File(dir, META_FILE + ".tmp");
        FileOutputStream fos = new FileOutputStream(tmp);
        try
        {
            DataOutputStream out = new DataOutputStream(fos);
            out.writeInt(META_MAGIC);
            out.writeInt(VERSION);
            out.writeUTF(name);
            out.writeInt(rowsPerSegment);
            out.writeLong(baseIndex);
            out.flush();
            fos.getFD().sync();
        }
        finally
        {
            fos.close();
        }
        File meta = new File(dir, META_FILE);
        // When the rename does not replace an existing file, the old meta file is deleted and the
        // rename tried once more.
        if (!tmp.renameTo(meta))
        {
            meta.delete();
            if (!tmp.renameTo(meta))
                throw new IOException("Cannot rename " + tmp.getPath() + " to " + meta.getPath());
        }
    }

    private static String keyOf(File dir) throws PelvibexException
    {
        try
        {
            // Canonical paths let different spellings of one directory share a registry entry.
            return dir.getCanonicalPath();
        }
        catch (IOException e)
        {
            throw new PelvibexException(TableStore.class, "IO_ERROR", "IO_ERROR", dir.getPath(), e);
        }
    }

    private PelvibexException ioError(IOException e)
    {
        return new PelvibexException(TableStore.class, "IO_ERROR", "IO_ERROR", m_name, e);
    }

    private static void skipFully(DataInputStream in, int len) throws IOException
    {
        while (len > 0)
        {
            // skipBytes may skip fewer bytes than asked; zero means end of file and is an
            // IOException.
            int skipped = in.skipBytes(len);
            if (skipped <= 0)
                throw new IOException("Unexpected end of file");
            len -= skipped;
        }
    }

    private static void putInt(byte[] b, int at, int v)
    {
        // Big-endian, matching the DataInputStream readInt that load uses.
        b[at] = (byte)(v >>> 24);
        b[at + 1] = (byte)(v >>> 16);
        b[at + 2] = (byte)(v >>> 8);
        b[at + 3] = (byte)v;
    }

    private static void putLong(byte[] b, int at, long v)
    {
        // High 32 bits first, matching readLong.
        putInt(b, at, (int)(v >>> 32));
        putInt(b, at + 4, (int)v);
    }

    private static void closeQuietly(java.io.Closeable c)
    {
        try
        {
            if (c != null)
                c.close();
        }
        catch (IOException e)
        {
            // nothing to do
        }
    }

    /**
     * One segment file: per slot (index - first index) the row's file offset, data length,
     * status and whether it is live. Slots never written are not live.
     */
    private static class Segment
    {
        long m_number;
        long m_firstIndex;
        File m_file;
        RandomAccessFile m_raf;
        boolean m_dirty;
        /**
         * File offset of the next append; SEGMENT_HEADER for a new segment.
         */
        long m_end;
        /**
         * R; the slot arrays never grow beyond it.
         */
        int m_capacity;
        // slots in use: highest written slot + 1
        int m_size;
        long[] m_offsets = new long[0];
        int[] m_lengths = new int[0];
        byte[] m_status = new byte[0];
        boolean[] m_live = new boolean[0];
        /**
         * Live slots; removeIfDone needs it to be 0.
         */
        int m_liveCount;
        // no live slot below this one
        int m_firstLiveHint;

        Segment(long number, long firstIndex, File file, int capacity)
        {
            m_number = number;
            m_firstIndex = firstIndex;
            m_file = file;
            m_capacity = capacity;
        }

        void add(int slot, long offset, int length, byte status, boolean live)
        {
            if (slot >= m_offsets.length)
            {
                // New length is at least 16, doubles, covers slot and stops at capacity; with R =
                // 1000, slot 0 gives 16, slot 16 gives 32, and so on up to 1000.
                int n = Math.min(m_capacity, Math.max(slot + 1, Math.max(16, m_offsets.length * 2)));
                long[] offsets = new long[n];
                int[] lengths = new int[n];
                byte[] statuses = new byte[n];
                boolean[] lives = new boolean[n];
                // Only the first m_size entries hold written slots.
                System.arraycopy(m_offsets, 0, offsets, 0, m_size);
                System.arraycopy(m_lengths, 0, lengths, 0, m_size);
                System.arraycopy(m_status, 0, statuses, 0, m_size);
                System.arraycopy(m_live, 0, lives, 0, m_size);
                m_offsets = offsets;
                m_lengths = lengths;
                m_status = statuses;
                m_live = lives;
            }
            m_offsets[slot] = offset;
            m_lengths[slot] = length;
            m_status[slot] = status;
            // Counts a slot only when it turns live, so rewriting a live slot does not count it
            // twice.
            if (live && !m_live[slot])
                m_liveCount++;
            m_live[slot] = live;
            if (slot >= m_size)
                m_size = slot + 1;
        }

        /**
         * First live slot at or after from, -1 if none. Rows are never undeleted and new ones
         * only go past the written slots, so the hint only moves forward.
         */
        int firstLive(int from, long nextIndex)
        {
            // No live slot lies below the hint, so the scan can start there.
            int start = Math.max(from, m_firstLiveHint);
            for (int slot = start; slot < m_size; slot++)
            {
                if (m_live[slot])
                {
                    // The hint moves only when the search began at or below it; a search from a
                    // later slot proves nothing about slots before it.
                    if (from <= m_firstLiveHint)
                        m_firstLiveHint = slot;
                    return slot;
                }
            }
            if (from <= m_firstLiveHint)
                m_firstLiveHint = (int)Math.min(m_capacity, Math.max(m_size, nextIndex - m_firstIndex));
            return -1;
        }
    }
}
