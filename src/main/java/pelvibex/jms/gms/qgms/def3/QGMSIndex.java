/*
 * Identifies a queued message by its priority and gms index. Receivers keep these keys in their
 * delivered and uncommitted lists and pass them to the queue for commit and rollback. Value
 * equality lets Vector.remove find an entry built from the same two numbers. toStream and
 * fromStream carry it as an int followed by a long.
 */
package pelvibex.jms.gms.qgms.def3;

import pelvibex.jms.common.PelvibexException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class QGMSIndex implements QGMSErrorCodes
{
    public static final int LOW_PRIORITY = 0;

    public static final int HIGH_PRIORITY = 9;

    /**
     * This will specify the number of priority queues supported
     */
    public static final int PRIORITY_GROUPS = 10;


    /**
     * The index size
     */
    public static final int INDEX_SIZE = 12;
    /**
     * Priority of the indexed message.
     */
    private int priority;

    /**
     * The gms index of the indexed message
     */
    private long index;

    public QGMSIndex(int priority, long index)
    {
        this.priority = priority;
        this.index = index;
    }

    /**
     * The -1, -1 pair is the one that commit and rollback callers skip as a no-op; fromStream then
     * overwrites both fields.
     */
    public QGMSIndex()
    {
        this.priority = -1;
        this.index = -1;
    }


    public int getPriority()
    {
        return priority;
    }

    public long getIndex()
    {
        return index;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public void setRowIndex(long rowIndex)
    {
        this.index = rowIndex;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof QGMSIndex))
            return false;

        QGMSIndex index = (QGMSIndex)obj;

        return priority == index.getPriority() && this.index == index.getIndex();
    }

    @Override
    public int hashCode()
    {
        // Folds the long the way Long.hashCode does; for example, priority 2 and index 5 give
        // 31*2+5 = 67.
        return 31 * priority + (int)(index ^ (index >>> 32));
    }

    public void toStream(DataOutput os) throws PelvibexException
    {
        try
        {
            // Writes 4 bytes and then 8, the 12 bytes of INDEX_SIZE.
            os.writeInt(priority);
            os.writeLong(index);
        }
        catch(IOException ioe)
        {
            throw new PelvibexException(QGMSIndex.class, ERR_UNABLE_TO_DUMP_INDEX);
        }
    }

    public void fromStream(DataInput is) throws PelvibexException
    {
        try
        {
            priority = is.readInt();
            index = is.readLong();
        }
        catch(IOException ioe)
        {
            throw new PelvibexException(QGMSIndex.class, ERR_UNABLE_TO_LOAD_QUEUE_INDEX);
        }
    }

    @Override
    public String toString()
    {
        return "" + priority + ", " + index;
    }
}
