package pelvibex.jms.db.def.config;

import pelvibex.jms.config.Config;

/**
 * Configuration of CacheImpl. The path is the cache's directory (a relative path lies under the
 * FMQ_DB_PATH system property when that is set). The other settings are kept for the callers;
 * the file store does not use them.
 */
public class CacheConfig extends Config
{
    private String m_path;
    private String m_dbTableNamePrefix;
    private long m_syncFrequency;
    private int m_tableWaitIntervalOnGC;
    private boolean m_lruEnabledForCacheTable;
    private int m_maxOpenHandleCount;
    private int m_suggestedOpenHandleCount;

    public CacheConfig()
    {
    }

    public String getPath()
    {
        return m_path;
    }

    public void setPath(String path)
    {
        m_path = path;
    }

    public void setDbTableNamePrefix(String prefix)
    {
        m_dbTableNamePrefix = prefix;
    }

    public void setSyncFrequency(long syncFrequency)
    {
        m_syncFrequency = syncFrequency;
    }

    public void setTableWaitIntervalOnGC(int interval)
    {
        m_tableWaitIntervalOnGC = interval;
    }

    public void setLRUEnabledForCacheTable(boolean enabled)
    {
        m_lruEnabledForCacheTable = enabled;
    }

    public void setMaxOpenHandleCount(int count)
    {
        m_maxOpenHandleCount = count;
    }

    public void setSuggestedOpenHandleCount(int count)
    {
        m_suggestedOpenHandleCount = count;
    }
}
