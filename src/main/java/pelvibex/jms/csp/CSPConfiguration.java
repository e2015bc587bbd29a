/*
 * Holds the settings an ICSPConnection is initialized with, together with shared constants for
 * naming storage. QUEUES_SUFFIX and TOPICS_SUFFIX form directory names such as c1.ptp and
 * c1.pubsub, which CSPBrowser builds from a connection ID, and TRANSACTIONS names the table whose
 * records CSPBrowser reads for extra destination names.
 */
package pelvibex.jms.csp;

public class CSPConfiguration
{
    public static final String TOPICS_SUFFIX                = "pubsub";
    public static final String QUEUES_SUFFIX                = "ptp";
    public static final String TRANSACTIONS                 = "transactions";
    public static final String CSP_PREFIX                   = "CSP";
    /**
     * Distinct int codes 0, 1 and 2, named for all, non-transacted-session and transacted-session
     * messages; this class does not read them itself.
     */
    public static final int ALL_MESSAGES                   = 0;
    public static final int NON_TRX_SESSION_MESSAGES       = 1;
    public static final int TRX_SESSION_MESSAGES           = 2;
    public static final String CFG_MANAGER_CLASS_NAME       = "pelvibex.jms.cfg.def.ConfigurationManagerImpl";
    public static final String UPDATE_FREQUENCY             = "UpdateFrequency";
    /**
     * rootPath, connID and tableNamePrefix stay null, and syncFrequency stays 0, until they are
     * set; the remaining fields start with the values shown.
     */
    private String rootPath;
    private String connID;
    private String tableNamePrefix;
    private int tableWaitIntervalOnGC         = 10;
    private boolean cacheTableLRUEnabled          = false;
    private int maxOpenHandleCount             = 200;
    private int suggestedHandleCount           = 200;
    private long syncFrequency;

    public String getRootPath()
    {
        return rootPath;
    }

    public String getConnID()
    {
        return connID;
    }

    public long getSyncFrequency()
    {
        return syncFrequency;
    }

    public String getTableNamePrefix()
    {
        return tableNamePrefix;
    }

    public int getTableWaitIntervalOnGC()
    {
        return tableWaitIntervalOnGC;
    }

    public boolean isCacheTableLRUEnabled()
    {
        return cacheTableLRUEnabled;
    }

    public int getMaxOpenHandleCount()
    {
        return maxOpenHandleCount;
    }

    public int getSuggestedHandleCount()
    {
        return suggestedHandleCount;
    }

    public void setRootPath(String rootPath)
    {
        this.rootPath = rootPath;
    }

    public void setConnID(String connID)
    {
        this.connID = connID;
    }

    /**
     * Stored unchanged with no range check, so zero or negative values reach getSyncFrequency as
     * given.
     */
    public void setSyncFrequency(long mtSyncFrequency)
    {
        this.syncFrequency = mtSyncFrequency;
    }

    public void setTableNamePrefix(String tableNamePrefix)
    {
        this.tableNamePrefix = tableNamePrefix;
    }

    public void setTableWaitIntervalOnGC(int tableWaitIntervalOnGC)
    {
        this.tableWaitIntervalOnGC = tableWaitIntervalOnGC;
    }

    public void setMaxOpenHandleCount(int maxOpenHandleCount)
    {
        this.maxOpenHandleCount = maxOpenHandleCount;
    }

    /**
     * Nothing ties the suggested count to the maximum; both start at 200 and are set
     * independently.
     */
    public void setSuggestedHandleCount(int suggestedHandleCount)
    {
        this.suggestedHandleCount = suggestedHandleCount;
    }

    /**
     * Setter for cacheTableLRUEnabled, which starts false and is read back by
     * isCacheTableLRUEnabled.
     */
    public void enableCacheTableLRU(boolean isCacheTableLRUEnabled)
    {
        this.cacheTableLRUEnabled = isCacheTableLRUEnabled;
    }
}
