/*
 * Supplies queue settings by looking them up in a Hashtable that assignSubsystemVal installs, and
 * returns a fixed default for a setting when the table is absent or lacks its key. The table sits
 * in a static field, so installing it through any instance changes what every instance returns.
 * Numeric settings are parsed on each call: a negative value falls back to the default, and text
 * that does not parse throws NumberFormatException. String settings are returned exactly as
 * stored. The snooper and DMQ settings work differently: they live in per-instance fields that
 * start as DEFAULT and change only through their setters.
 */
package pelvibex.jms.common.config;

import pelvibex.jms.config.Config;

import java.util.Hashtable;

public class QueueConfig extends Config
{
    /**
     * String flags are kept as text such as FALSE or TRUE rather than booleans, and the getters
     * return them unchanged.
     */
    private static final String defaultLoadBitSetOnStartup = "FALSE";
    private static final String defaultUseInMemStatusCache = "TRUE";
    private static final long defaultCleanupInterval = 60*1000; // default is 1 minute.
    private static final String defaultIsDbCleanupEnabled = "FALSE";
    /**
     * Unlike the static defaults, enableSnooper and enableDMQ belong to each instance and are
     * never read from the properties table.
     */
    private String enableSnooper = "DEFAULT";
    private String enableDMQ = "DEFAULT";
    private static final String defaultStoreNPMessagesInDb = "FALSE";
    private static final long defaultPersistentInMemoryBufferSize = 512 * 1024; // default is 512K
    private static final long defaultInMemoryBlockingInterval = 10;
    private static final long defaultInMemoryBufferSize = 1024 * 1024; // default is 1M
    /**
     * Both push defaults are ints, and their getters use Integer.parseInt, so a stored value above
     * Integer.MAX_VALUE throws rather than wrapping.
     */
    private static final int defaultWaitBetweenAttempts = 16;
    private static final int defaultMaxPushAttempts = 64;
    private static final String defaultEnableGMSQueueExpose = "FALSE";
    private static final String defaultExclusive = "TRUE";
    private static final String defaultJumpDeletedFiles = "FALSE";
    /**
     * Null until assignSubsystemVal runs, and while null every table-backed getter returns its
     * default. Keys are matched by exact, case-sensitive string, and values are cast to String, so
     * a non-String value throws ClassCastException.
     */
    private static Hashtable  properties;
    private static final long defaultQueueLimitReachedNotificationThreshold = 0;

    public long getQueueLimitReachedNotificationThreshold()
    {
      if(properties != null)
      {
        String temp = (String)properties.get("QueueLimitReachedNotificationThreshold");
        if(temp != null)
        {
            // Parsed on every call, so later edits to the installed table show up at once; a value
            // such as 12x throws NumberFormatException to the caller.
            long threshold = Long.parseLong(temp);
            // Example: a stored -1 fails this test and the method returns 0, while a stored 500
            // returns 500.
            if(threshold >= 0)
              return threshold;
        }
      }
      return defaultQueueLimitReachedNotificationThreshold;
    }

    public void setQueueLimitReachedNotificationThreshold(long queueLimitReachedNotificationThreshold)
    {
    }

    public String getLoadBitSetOnStartup()
    {
      if(properties != null)
      {
        String temp = (String)properties.get("LoadBitSetOnStartup");
        if(temp != null)
            return temp;
      }
      return defaultLoadBitSetOnStartup;
    }

    public String getUseInMemStatusCache()
    {
      if(properties != null)
      {
        String temp = (String)properties.get("UseInMemStatusCache");
        // Along with Exclusive, this is one of the two flags whose default is TRUE.
        if(temp != null)
            return temp;
      }
      return defaultUseInMemStatusCache;
    }

    public long getCleanupInterval()
    {
      if(properties != null)
      {
        String temp = (String)properties.get("CleanupInterval");
        if(temp != null)
        {
            long interval = Long.parseLong(temp);
            // Example: a CleanupInterval of 30000 returns 30000, -5 falls through to the default
            // 60000, and 0 is accepted and returned.
            if(interval >= 0)
              return interval;
        }
      }
      return defaultCleanupInterval;
    }

    public String getIsDbCleanupEnabled()
    {
      if(properties != null)
      {
        String temp = (String)properties.get("IsDbCleanupEnabled");
        if(temp != null)
            return temp;
      }
      return defaultIsDbCleanupEnabled;
    }

    /**
     * returns enableSnooper state, DEFAULT unless set
     * @return enableSnooperStatus
     */
    public String getEnableSnooper()
    {
        return enableSnooper;
    }

    /**
     * Like getEnableSnooper, this reads the per-instance field rather than the table; it holds
     * DEFAULT until setEnableDMQ stores another value, null included.
     */
    public String getEnableDMQ(){
        return enableDMQ;
    }

    public void setEnableDMQ(String enableDMQ){
        this.enableDMQ = enableDMQ;

    }

    /**
     * set enableSnooper status
     */
    public void setEnableSnooper(String enableSnooper)
    {
        this.enableSnooper = enableSnooper;
    }

    public void setLoadBitSetOnStartup(String loadBitSetOnStartup)
    {
    }

    public void setUseInMemStatusCache(String useInMemStatusCache)
    {
    }

    public void setCleanupInterval(long cleanupInterval)
    {
    }

    public void setIsDbCleanupEnabled(String isDbCleanupEnabled)
    {
    }

    public String getStoreNPMessagesInDb()
    {
      if(properties != null)
      {
        String temp = (String)properties.get("StoreNPMessagesInDb");
        if(temp != null)
            return temp;
      }
      return defaultStoreNPMessagesInDb;
    }

    public void setStoreNPMessagesInDb(String storeNPMessagesInDb)
    {
    }

    public String getEnableGMSQueueExpose()
    {
      if(properties != null)
      {
        // The key is ExposeOnGMS, not a name that matches the method, so table entries must use
        // that spelling.
        String temp = (String)properties.get("ExposeOnGMS");
        if(temp != null)
            return temp;
      }
      return defaultEnableGMSQueueExpose;
    }

    public void setEnableGMSQueueExpose(String enableGMSQueueExpose)
    {
    }

    public String getExclusive()
    {
      if(properties != null)
      {
        String temp = (String)properties.get("Exclusive");
        if(temp != null)
            return temp;
      }
      return defaultExclusive;
    }

    public void setExclusive(boolean exclusive)
    {
    }

    public long getInMemoryBlockingInterval()
    {
      if(properties != null)
      {
        String temp = (String)properties.get("InMemoryBlockingInterval");
        if(temp != null)
        {
            // Zero and positive values pass; a negative value yields 10.
            long interval = Long.parseLong(temp);
            if(interval >= 0)
              return interval;
        }
      }
      return defaultInMemoryBlockingInterval;
    }

    public void setInMemoryBlockingInterval(long inMemoryBlockingInterval)
    {
    }

    public String getJumpDeletedFiles()
    {
      if(properties != null)
      {
        String temp = (String)properties.get("JumpDeletedFiles");
        if(temp != null)
            return temp;
      }
      return defaultJumpDeletedFiles;
    }

    public void setJumpDeletedFiles(String jumpDeletedFiles)
    {
    }

    public long getPersistentInMemoryBufferSize()
    {
      if(properties != null)
      {
        String temp = (String)properties.get("PersistentInMemoryBufferSize");
        if(temp != null)
        {
            // Values are plain numbers with no unit suffix: 524288 parses, while 512K throws
            // NumberFormatException.
            long size = Long.parseLong(temp);
            if(size >= 0)
              return size;
        }
      }
      return defaultPersistentInMemoryBufferSize;
    }

    public void setPersistentInMemoryBufferSize(long persistentInMemoryBufferSize)
    {
    }

    public long getInMemoryBufferSize()
    {
      if(properties != null)
      {
        String temp = (String)properties.get("InMemoryBufferSize");
        if(temp != null)
        {
            long size = Long.parseLong(temp);
            // Example: an InMemoryBufferSize of 0 returns 0, while -1 returns the default 1048576.
            if(size >= 0)
              return size;
        }
      }
      return defaultInMemoryBufferSize;
    }

    public void setInMemoryBufferSize(long inMemoryBufferSize)
    {
    }

    public int getMaxPushAttempts()
    {
      if(properties != null)
      {
        String temp = (String)properties.get("MaxPushAttempts");
        if(temp != null)
        {
            // Parsed as an int; a negative count such as -3 falls back to 64.
            int attempts = Integer.parseInt(temp);
            if(attempts >= 0)
              return attempts;
        }
      }
      return defaultMaxPushAttempts;
    }

    public void setMaxPushAttempts(int maxPushAttempts)
    {
    }

    public int getWaitBetweenAttempts()
    {
      if(properties != null)
      {
        String temp = (String)properties.get("WaitBetweenAttempts");
        if(temp != null)
        {
            int attempts = Integer.parseInt(temp);
            if(attempts >= 0)
              return attempts;
        }
      }
      return defaultWaitBetweenAttempts;
    }

    public void setWaitBetweenAttempts(int waitBetweenAttempts)
    {
    }

    public void assignSubsystemVal(Hashtable _properties)
    {
        // Stores the caller's table by reference in the shared static field, replacing any earlier
        // table for every instance; passing null restores all defaults.
        properties = _properties;
    }
}
