package pelvibex.jms.db.def;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.DefaultComponent;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.db.ICache;
import pelvibex.jms.db.ICacheTable;
import pelvibex.jms.db.def.config.CacheConfig;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;

/**
 * File table cache: each table is a directory "<encoded name>.tbl" under the configured path
 * (see TableStore for the files). Order of use: setLogger, configure(CacheConfig), create,
 * start, then the ICache methods.
 */
public class CacheImpl extends DefaultComponent implements ICache
{
    // rows per segment file when createTable gives no positive row increment
    private static final int DEFAULT_ROWS_PER_SEGMENT = 1000;
    private static final String TABLE_DIR_SUFFIX = ".tbl";

    private IPelvibexLoggerFactory m_loggerFactory;
    private IPelvibexLogger m_logger;
    private CacheConfig m_config;
    private File m_dir;

    public CacheImpl()
    {
    }

    public void setLogger(IPelvibexLoggerFactory loggerFactory) throws PelvibexException
    {
        m_loggerFactory = loggerFactory;
        m_logger = loggerFactory.getLogger("Pelvibex.FMQ.Services.Cache");
    }

    /**
     * configure needs the logger factory set first.
     */
    protected void _checkServiced() throws PelvibexException
    {
        if (m_loggerFactory == null)
            throw new PelvibexException(CacheImpl.class, "NOT_SERVICED");
    }

    protected void _configure(IConfig config) throws PelvibexException
    {
        m_config = (CacheConfig)config;
    }

    /**
     * Resolves the directory (a relative path lies under the FMQ_DB_PATH system property when
     * that is set) and creates it if missing.
     */
    protected void createService() throws PelvibexException
    {
        File dir = new File(m_config.getPath());
        String base = System.getProperty("FMQ_DB_PATH");
        if (!dir.isAbsolute() && base != null)
            dir = new File(base, m_config.getPath());
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new PelvibexException(CacheImpl.class, "CACHE_CREATION_FAILED", "CACHE_CREATION_FAILED", dir.getPath());
        m_dir = dir;
        m_logger.debug(CacheImpl.class, "debug.CacheImpl.createService", dir.getPath());
    }

    /**
     * rowIncrement is the number of rows per data file of the table; initialRowCount and the
     * three flags are not used by this store.
     */
    public ICacheTable createTable(String name, int initialRowCount, int rowIncrement,
                                   boolean flag1, boolean flag2, boolean flag3)
        throws PelvibexException
    {
        File dir = tableDir(name);
        TableStore.create(dir, name, rowIncrement > 0 ? rowIncrement : DEFAULT_ROWS_PER_SEGMENT);
        m_logger.debug(CacheImpl.class, "debug.CacheImpl.createTable", name);
        return new CacheTableImpl(name, dir);
    }

    public boolean isTableExisting(String name) throws PelvibexException
    {
        return TableStore.exists(tableDir(name));
    }

    public ICacheTable openTable(String name, boolean exclusive) throws PelvibexException
    {
        CacheTableImpl table = new CacheTableImpl(name, tableDir(name));
        table.open(exclusive);
        return table;
    }

    /**
     * Scans the directory, so tables made through another cache on the same path are listed.
     */
    public Enumeration tables() throws PelvibexException
    {
        Vector tables = new Vector();
        File[] files = m_dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            if (files[i].getName().endsWith(TABLE_DIR_SUFFIX) && TableStore.exists(files[i]))
                tables.addElement(new CacheTableImpl(TableStore.readName(files[i]), files[i]));
        }
        return tables.elements();
    }

    /**
     * The table's directory: letters, digits, '-' and (not first) '.' are kept, every other
     * character becomes '_' and four hex digits, e.g. "QGMS.a/b" gives "QGMS.a_002fb.tbl".
     */
    private File tableDir(String name)
    {
        StringBuffer b = new StringBuffer(name.length() + 8);
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || (c == '.' && i > 0))
            {
                b.append(c);
            }
            else
            {
                String hex = Integer.toHexString(c);
                b.append('_');
                for (int j = hex.length(); j < 4; j++)
                    b.append('0');
                b.append(hex);
            }
        }
        b.append(TABLE_DIR_SUFFIX);
        return new File(m_dir, b.toString());
    }
}
