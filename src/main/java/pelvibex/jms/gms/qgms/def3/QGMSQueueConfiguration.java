package pelvibex.jms.gms.qgms.def3;

import pelvibex.jms.config.Config;

/**
 * Per-queue settings. exclusive and jumpDeletedFiles default to true. The buffer size and blocking
 * interval stay 0 until set.
 */
public class QGMSQueueConfiguration extends Config
{
    private boolean jumpDeletedFiles = true;
    private boolean exclusive        = true;

    /**
     * The setters do no range checks; values are stored exactly as given.
     */
    private int  inMemoryBufferSize;
    private long inMemoryBlockingInterval;

    /**
     * class constructor
     */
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

    /**
     * will set the exclusive value to the one passed
     *
     * @param exclusive boolean
     */

    public void setExclusive(boolean exclusive)
    {
        this.exclusive = exclusive;
    }


    /**
     * sets the in-memory blocking interval
     *
     * @param in inMemoryBlockingInterval
     */
    public void setInMemoryBlockingInterval(long in)
    {
        inMemoryBlockingInterval = in;
    }

    /**
     * sets the jumpDeletedFiles value
     *
     * @param shouldJumpDeletedFiles boolean
     */
    public void setJumpDeletedFiles(boolean shouldJumpDeletedFiles)
    {
        jumpDeletedFiles = shouldJumpDeletedFiles;
    }

    /**
     * sets the in-memory buffer size
     *
     * @param in size of in memory buffer
     */
    public void setInMemoryBufferSize(int in)
    {
        inMemoryBufferSize = in;
    }

}
