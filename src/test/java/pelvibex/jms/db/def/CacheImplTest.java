package pelvibex.jms.db.def;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.db.ICache;
import pelvibex.jms.db.ICacheTable;
import pelvibex.jms.db.def.config.CacheConfig;
import pelvibex.jms.log.none.NullLogger;

import static org.junit.Assert.*;

/**
 * The rules of the file table store that the queue, topic and client stores rest on, used
 * through ICache / ICacheTable the way those stores use them.
 */
public class CacheImplTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /** A cache set up the way the stores set theirs up (logger, configure, create, start). */
    private static ICache openCache(File dir) throws PelvibexException
    {
        CacheConfig config = new CacheConfig();
        config.setPath(dir.getAbsolutePath());
        CacheImpl cache = new CacheImpl();
        cache.setLogger(new NullLogger());
        cache.configure(config);
        cache.create();
        cache.start();
        return cache;
    }

    private static byte[] bytes(String s)
    {
        return s.getBytes();
    }

    private static void assertCode(String code, PelvibexException e)
    {
        assertEquals(code, e.getErrorCode());
    }

    /**
     * Rows, their status bytes and delete flags, and the row indexes survive closing the table
     * and opening it through a new cache on the same folder; a new row never takes an old index.
     */
    @Test
    public void rowsStatusAndIndexesSurviveReopen() throws Exception
    {
        File dir = m_tmp.newFolder("cache");
        ICache cache = openCache(dir);
        ICacheTable t = cache.createTable("QGMS.q/1.4", 256, 256, true, false, true);
        t.open(true);
        assertEquals(-1, t.getLastRowIndex());
        assertEquals(0, t.insert(bytes("xxzero"), 2, 4));
        assertEquals(1, t.insert(bytes("one"), 0, 3));
        assertEquals(2, t.insert(bytes("two"), 0, 3));
        assertEquals(0, t.getUserDefinedStatus(1));
        t.setUserDefinedStatus((byte)1, 1);
        assertArrayEquals(bytes("zero"), t.read(0, 0, -1));
        t.deleteRange(0, 0);
        t.close();

        cache = openCache(dir);
        assertTrue(cache.isTableExisting("QGMS.q/1.4"));
        Enumeration names = cache.tables();
        assertEquals("QGMS.q/1.4", ((ICacheTable)names.nextElement()).getTableName());
        assertFalse(names.hasMoreElements());

        t = cache.openTable("QGMS.q/1.4", true);
        assertEquals(1, t.getFirstRowIndex());
        assertEquals(2, t.getLastRowIndex());
        assertEquals(2, t.getUndeletedRowCount());
        assertTrue(t.isRowDeleted(0));
        assertNull(t.read(0, 0, -1));
        assertArrayEquals(bytes("ne"), t.read(1, 1, -1));
        assertArrayEquals(bytes("tw"), t.read(2, 0, 2));
        Vector v = t.readDataAndStatus(1);
        assertEquals(new Byte((byte)1), v.elementAt(0));
        assertArrayEquals(bytes("one"), (byte[])v.elementAt(1));
        assertEquals(0, t.getUserDefinedStatus(2));
        assertEquals(3, t.insert(bytes("three"), 0, 5));
        t.close();
    }

    /**
     * Deleting every row (full segment files are dropped as they empty) leaves the first index
     * at last + 1 and no undeleted index; after reopening, with no row left on disk, the next row
     * still gets a fresh index.
     */
    @Test
    public void indexesAreNotReusedWhenAllRowsAreDeleted() throws Exception
    {
        File dir = m_tmp.newFolder("cache");
        ICache cache = openCache(dir);
        ICacheTable t = cache.createTable("T.data", 2, 2, false, false, true);
        t.open(true);
        for (int i = 0; i < 4; i++)
            t.insert(new byte[] { (byte)i }, 0, 1);
        t.deleteUpto(t.getLastRowIndex());
        assertEquals(4, t.getFirstRowIndex());
        assertEquals(3, t.getLastRowIndex());
        assertEquals(0, t.getUndeletedRowCount());
        assertEquals(-1, t.getUndeletedIndexAfter(0));
        t.close();

        t = openCache(dir).openTable("T.data", true);
        assertEquals(3, t.getLastRowIndex());
        assertEquals(4, t.getFirstRowIndex());
        assertEquals(4, t.insert(new byte[] { 9 }, 0, 1));
        assertEquals(4, t.getUndeletedIndexAfter(0));
        t.close();
    }

    /**
     * deleteRange across segment files counts only live rows; the scans used by the queues
     * (getUndeletedIndexAfter, getFirstRowIndex, isRowDeleted) step over the gap, and a deleted
     * row has no data and no status.
     */
    @Test
    public void deletedRangesAreSkipped() throws Exception
    {
        ICache cache = openCache(m_tmp.newFolder("cache"));
        ICacheTable t = cache.createTable("Q", 3, 3, true, false, true);
        t.open(true);
        for (int i = 0; i < 10; i++)
            t.insert(new byte[] { (byte)i }, 0, 1);
        t.deleteRange(3, 3);
        assertEquals(4, t.deleteRange(2, 6));
        assertEquals(0, t.deleteRange(4, 5));
        assertEquals(5, t.getUndeletedRowCount());
        assertEquals(0, t.getUndeletedIndexAfter(0));
        assertEquals(7, t.getUndeletedIndexAfter(2));
        assertTrue(t.isRowDeleted(4));
        assertTrue(t.isRowDeleted(10));
        assertFalse(t.isRowDeleted(7));
        assertNull(t.readDataAndStatus(5));
        try
        {
            t.getUserDefinedStatus(5);
            fail();
        }
        catch (PelvibexException e)
        {
            assertCode("ROW_NOT_FOUND", e);
        }
        t.deleteUpto(1);
        assertEquals(7, t.getFirstRowIndex());
        assertArrayEquals(new byte[] { 7 }, t.read(7, 0, -1));
        t.close();
    }

    /**
     * Names are unique, unknown tables cannot be opened, a closed handle refuses work, and a
     * deleted table is gone from the cache.
     */
    @Test
    public void tableLifecycleErrors() throws Exception
    {
        ICache cache = openCache(m_tmp.newFolder("cache"));
        ICacheTable t = cache.createTable("Q", 8, 1000, true, false, true);
        try
        {
            cache.createTable("Q", 8, 1000, true, false, true);
            fail();
        }
        catch (PelvibexException e)
        {
            assertCode("TABLE_ALREADY_EXISTS", e);
        }
        try
        {
            cache.openTable("R", true);
            fail();
        }
        catch (PelvibexException e)
        {
            assertCode("TABLE_NOT_FOUND", e);
        }
        try
        {
            t.insert(new byte[1], 0, 1);
            fail();
        }
        catch (PelvibexException e)
        {
            assertCode("TABLE_NOT_OPEN", e);
        }
        t.open(true);
        t.insert(new byte[1], 0, 1);
        t.delete();
        assertFalse(cache.isTableExisting("Q"));
        assertFalse(cache.tables().hasMoreElements());
    }

    /**
     * An exclusive open takes an OS lock: while another process has the table open exclusively,
     * opening it here fails with TABLE_LOCKED; once that process is gone it opens.
     */
    @Test
    public void exclusiveOpenIsRefusedWhileAnotherProcessHoldsTheTable() throws Exception
    {
        File dir = m_tmp.newFolder("cache");
        ICache cache = openCache(dir);
        cache.createTable("Q", 8, 1000, true, false, true);

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                                       LockHolder.class.getName(), dir.getAbsolutePath(), "Q")
            .redirectErrorStream(true).start();
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            assertEquals("open", in.readLine());
            try
            {
                cache.openTable("Q", true);
                fail();
            }
            catch (PelvibexException e)
            {
                assertCode("TABLE_LOCKED", e);
            }
            p.getOutputStream().close();
            p.waitFor();
        }
        finally
        {
            p.destroy();
        }
        ICacheTable t = cache.openTable("Q", true);
        assertEquals(-1, t.getLastRowIndex());
        t.close();
    }

    /** Child process: opens the table exclusively, says "open" and holds it until stdin ends. */
    public static class LockHolder
    {
        public static void main(String[] args) throws Exception
        {
            ICacheTable t = openCache(new File(args[0])).openTable(args[1], true);
            System.out.println("open");
            System.out.flush();
            while (System.in.read() != -1)
            {
            }
            t.close();
        }
    }
}
