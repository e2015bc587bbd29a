/*
 * Holds a queue position as a priority plus a row index. Equality and hashing use both fields, and
 * the value has a fixed-size binary form: toStream writes the int priority and then the long
 * index, and fromStream reads them back in that same order.
 */
package pelvibex.jms.gms.qgms.rdbms;

import pelvibex.jms.common.PelvibexException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class QGMSIndex
{
    public final static int LOW_PRIORITY   = 0;
    public final static int HIGH_PRIORITY  = 9;
    public final static int PRIORITY_GROUPS= 10;
    /**
     * This is the streamed length in bytes: 4 for the int priority plus 8 for the long index,
     * giving 12.
     */
    public final static int INDEX_SIZE = 12;

    private int priority;
    private long index;

    public QGMSIndex(int p,long idx)
    {
        priority    = p;
        index       = idx;
    }

    public QGMSIndex()
    {
        // A value of -1 in both fields marks an index that has not been set or loaded by
        // fromStream yet.
        priority = -1;
        index = -1;
    }

    public int getPriority()
    {
        return priority;
    }

    public long getIndex()
    {
        return index;
    }

    public void setPriority(int prty)
    {
        priority = prty;
    }

    public void setRowIndex(long idx)
    {
        index = idx;
    }

    public boolean equals(Object o)
    {
        if(!(o instanceof QGMSIndex))
            return false;
        else
        {
            QGMSIndex i = (QGMSIndex)o;
            return (priority == i.getPriority() && index == i.getIndex());
        }
    }

    public int hashCode()
    {
        // Folds the high and low halves of index together and adds 31 times the priority, so
        // values that are equal by equals hash alike; for example, priority 2 and index 5 give
        // 31*2 + 5 = 67.
        return 31 * priority + (int)(index ^ (index >>> 32));
    }

    public void toStream(DataOutput os) throws PelvibexException
    {
        try
        {
            os.writeInt(priority);
            os.writeLong(index);
        }
        catch(IOException e)
        {
            throw new PelvibexException("Unable_to_dump_queue_index.");
        }
    }

    public void fromStream(DataInput is) throws PelvibexException
    {
        try
        {
            priority = is.readInt();
            index = is.readLong();
        }
        catch(IOException e)
        {
            throw new PelvibexException("Unable to load queue index.");
        }
    }

    public String toString()
    {
         return ""+priority +", "+ index;
    }
}
