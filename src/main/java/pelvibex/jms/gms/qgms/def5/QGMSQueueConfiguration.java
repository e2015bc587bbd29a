/*
 * Holds per-queue settings as a plain bean. exclusive starts as true, jumpDeletedFiles as false,
 * and the buffer size and blocking interval as 0 until set; no setter checks its value.
 */
package pelvibex.jms.gms.qgms.def5;

import pelvibex.jms.config.Config;

public class QGMSQueueConfiguration extends Config
{
    private boolean jumpDeletedFiles;
    
    /**
     * getExclusive returns true unless setExclusive(false) is called.
     */
    private boolean exclusive = true;
    
    private int inMemoryBufferSize;
    
    private long inMemoryBlockingInterval;

    public QGMSQueueConfiguration()
    {
    }

    public boolean getExclusive()
    {
        return exclusive;
    }
    
    public long getInMemoryBlockingInterval()
    {
        return inMemoryBlockingInterval;
    }
    
    public boolean getJumpDeletedFiles()
    {
        return jumpDeletedFiles;
    }
    
    public int getInMemoryBufferSize()
    {
        return inMemoryBufferSize;
    }
    
    public void setExclusive(boolean exclusive)
    {
        this.exclusive = exclusive;
    }
    
    public void setInMemoryBlockingInterval(long inMemoryBlockingInterval)
    {
        this.inMemoryBlockingInterval = inMemoryBlockingInterval;
    }
    
    public void setJumpDeletedFiles(boolean jumpDeletedFiles)
    {
        this.jumpDeletedFiles = jumpDeletedFiles;
    }
    
    public void setInMemoryBufferSize(int inMemoryBufferSize)
    {
        this.inMemoryBufferSize = inMemoryBufferSize;
    }
}
