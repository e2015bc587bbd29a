/*
 * Stores, reads and deletes byte payloads in named destination tables of a cache rooted at
 * rootPath/connID. Every public method is synchronized on the connection and shares openTables,
 * which maps a destination name to a table handle opened lazily on first use and reused until
 * close or deleteDestination. The cache field is only assigned in initialize, so that method has
 * to run before any table operation. Readers and counters require the table to exist already,
 * while storeData creates it when missing. Closing releases every handle, stops the cache and
 * clears the initialized flag, so a later initialize builds a new cache.
 */
package pelvibex.jms.csp.def;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.csp.CSPConfiguration;
import pelvibex.jms.csp.ICSPConnection;
import pelvibex.jms.db.ICache;
import pelvibex.jms.db.ICacheTable;
import pelvibex.jms.db.def.CacheImpl;
import pelvibex.jms.db.def.config.CacheConfig;
import pelvibex.jms.log.none.NullLogger;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CSPConnection
        implements ICSPConnection
{
    /**
     * Created, configured and started in initialize; null before that, and left referencing the
     * stopped cache after close.
     */
    private ICache cache;
    /**
     * Destination name to the ICacheTable this connection opened for it, so each table is opened
     * once and every later call reuses the same handle.
     */
    private Hashtable openTables;
    /**
     * Guards initialize against rebuilding the cache; cleared in close so the connection can be
     * initialized again.
     */
    private boolean initialized;

    public CSPConnection()
    {
	initialized = false;
        openTables = new Hashtable();
    }

    /**
     * Uses the cached handle, or opens an existing table and remembers it; a destination with no
     * table gets IllegalOperationException TABLE_NOT_FOUND and no table is created.
     */
    public synchronized long getFirstDeliverableIndex(String destName) throws IllegalOperationException, PelvibexException
    {
        //return index of first deliverable message in destination
        ICacheTable openTable = (ICacheTable)openTables.get(destName);
        if (openTable == null)
        {
            if (cache.isTableExisting(destName))
            {
                openTable = cache.openTable(destName, true);
                openTables.put(destName, openTable);
            }
            else
            {
                throw new IllegalOperationException(
                        "TABLE_NOT_FOUND",
                        "Cache does not contain the table -> " + destName);
            }
        }

        return openTable.getFirstRowIndex();
    }

    /**
     * Same lookup as getFirstDeliverableIndex; the count excludes rows removed through commitData
     * or purgeAllMessages.
     */
    public synchronized long getUndeletedRowCount(String destName) throws IllegalOperationException, PelvibexException
    {
        ICacheTable openTable = (ICacheTable)openTables.get(destName);
        if (openTable == null)
        {
            if (cache.isTableExisting(destName))
            {
                openTable = cache.openTable(destName, true);
                openTables.put(destName, openTable);
            }
            else
            {
                throw new IllegalOperationException(
                        "TABLE_NOT_FOUND",
                        "Cache does not contain the table -> " + destName);
            }
        }

        return openTable.getUndeletedRowCount();
    }

    public synchronized void initialize(CSPConfiguration configuration) throws PelvibexException
    {
	// A repeated call returns here, so a different configuration passed later has no effect until
	// close has run.
	if(initialized)
        {
            return;
        }
        String connID = configuration.getConnID();
        String rootPath = configuration.getRootPath();

        // Set only when absent, so a value supplied on the command line or by earlier code is
        // kept.
        if(System.getProperty("FMQ_DB_PATH") == null)
        {
            System.setProperty("FMQ_DB_PATH", ".");
        }
        NullLogger logger = new NullLogger();

        CacheConfig config = new CacheConfig();
        // The cache lives in a per-connection directory, e.g. rootPath "/data" and connID "c1"
        // give "/data/c1" on a system whose separator is "/".
        config.setPath(rootPath+ File.separator+ connID);
        config.setDbTableNamePrefix(configuration.getTableNamePrefix());
        config.setSyncFrequency(configuration.getSyncFrequency());
        config.setTableWaitIntervalOnGC(configuration.getTableWaitIntervalOnGC());
        config.setLRUEnabledForCacheTable(configuration.isCacheTableLRUEnabled());
        config.setMaxOpenHandleCount(configuration.getMaxOpenHandleCount());
        config.setSuggestedOpenHandleCount(configuration.getSuggestedHandleCount());

        // The cache is given its logger and configuration before create and start run, in that
        // order.
        cache = new CacheImpl();
        ((CacheImpl)cache).setLogger(logger);
        ((CacheImpl)cache).configure(config);
        ((CacheImpl)cache).create();
        ((CacheImpl)cache).start();

        initialized = true;
	initialized = true;
    }

    /**
     * Unlike the read methods, a missing destination table is created here, so the first store to
     * a new name also makes it visible to readData and the counters.
     */
    public synchronized void storeData(byte[] data, String destName) throws PelvibexException
    {
        ICacheTable openTable = (ICacheTable)openTables.get(destName);
        if (openTable == null) {
            //Try open if table exists
            if (cache.isTableExisting(destName)) {
                openTable = cache.openTable(destName, true);
            }
            //Table doesnot exist. Create it ..
            else {
                // A newly created table is opened with open(true) before it is remembered and
                // written, whereas the handle from openTable is used as returned.
                openTable = cache.createTable(destName, 8, 1000, true, false, true);
                openTable.open(true);
            }
            openTables.put(destName, openTable);
        }
        // The whole array is appended as one row; a null data array fails on data.length.
        openTable.insert(data, 0, data.length);
    }

    /**
     * Returns null when messageIndex lies past the last row, e.g. last row index 4 and
     * messageIndex 5, instead of attempting a read.
     */
    public synchronized byte[] readData(long messageIndex, String destName) throws IllegalOperationException,
            UnsuccessfulOperationException, PelvibexException
    {
        byte[] messageBytes = null;

        ICacheTable openTable = (ICacheTable)openTables.get(destName);
        if (openTable == null)
        {
            if (cache.isTableExisting(destName))
            {
                openTable = cache.openTable(destName, true);
                openTables.put(destName, openTable);
            }
            else
            {
                throw new IllegalOperationException("TABLE_NOT_FOUND",
                        "Cache does not contain the table -> " + destName);
            }
        }

        //index beyond the last row: nothing to read
        if(messageIndex >= openTable.getLastRowIndex() + 1)
            return null;

        // Any exception from the read, runtime ones included, is rethrown as
        // UnsuccessfulOperationException with the original as its cause.
        try
        {
            messageBytes = openTable.read(messageIndex, 0, -1);
        }
        catch (Exception ex)
        {
            throw new UnsuccessfulOperationException("ERROR_READING_MESSAGE_FROM_CSP",
                    "Error reading message from the CSP", ex);
        }

        return messageBytes;
    }

    /**
     * Removes the single row at messageIndex (range from messageIndex to messageIndex) from a
     * table this connection already holds in openTables; a destination without an entry there
     * raises TABLE_NOT_FOUND.
     */
    public synchronized void commitData(long messageIndex, String destName) throws IllegalOperationException, PelvibexException
    {
        ICacheTable openTable = (ICacheTable)openTables.get(destName);
        if (openTable == null)
        {
            throw new IllegalOperationException("TABLE_NOT_FOUND",
                    "Cache does not contain the table -> " + destName);
        }

        openTable.deleteRange(messageIndex, messageIndex);
    }

    /**
     * Empties every table in the cache. Tables this connection holds are emptied through their
     * existing handle and left open; the rest are opened, emptied and closed again so the purge
     * leaves no extra handles behind.
     */
    public synchronized void purgeAllMessages() throws PelvibexException
    {
        String destName = null;
        ICacheTable openTable = null, cacheTable = null;
        Enumeration enm = null;

        enm = cache.tables();
        while (enm.hasMoreElements())
        {
            cacheTable = (ICacheTable)enm.nextElement();
            destName = cacheTable.getTableName();
            openTable = (ICacheTable)openTables.get(destName);
            if (openTable != null)
            {
                openTable.deleteUpto(openTable.getLastRowIndex());
                continue;
            }
            cacheTable.open(true);
            cacheTable.deleteUpto(cacheTable.getLastRowIndex());
            cacheTable.close();
        }
    }

    /**
     * Removes the destination's handle from openTables, then closes and deletes that table; a name
     * with no handle in openTables is left as it is.
     */
    public synchronized void deleteDestination(String destName) throws PelvibexException
    {
        ICacheTable openTable = (ICacheTable)openTables.remove(destName);
        if (openTable != null)
        {
            openTable.close();
            openTable.delete();
        }
    }

    //returns the names of all tables in the cache
    public synchronized Enumeration destinations() throws PelvibexException
    {
        // Names are copied into a Vector, so the returned Enumeration walks that copy rather than
        // the cache's own table enumeration.
        Vector destVector = new Vector();
        Enumeration tablesEnumt = cache.tables();

        while(tablesEnumt.hasMoreElements())
        {
            ICacheTable cacheTable = (ICacheTable)tablesEnumt.nextElement();
            String  destName = cacheTable.getTableName();
            destVector.addElement(destName);
        }
        return destVector.elements();
    }

    /**
     * Closes every table opened through this connection, empties openTables and stops the cache
     * started in initialize. Hashtable key enumerations are not fail-fast, so removing entries
     * inside the loop does not throw.
     */
    public synchronized void close() throws PelvibexException
    {
        String destName = null;
        Enumeration enm = openTables.keys();
        while (enm.hasMoreElements())
        {
            destName = (String)enm.nextElement();
            ICacheTable openTable = (ICacheTable)openTables.remove(destName);
            // Keys come from the same map under the connection's lock, so each remove returns the
            // handle stored for that key.
            openTable.close();
        }
        // cache is null only when initialize never ran; close then just empties openTables.
        if (cache != null)
        {
            ((CacheImpl)cache).stop();
            initialized = false;
        }
    }
}
