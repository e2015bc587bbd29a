/*
 * A value type naming one queued message by its priority and row index. Because equals and
 * hashCode compare both fields, two instances built from the same pair match when looked up in
 * lists and maps. The class serializes itself as an int followed by a long. The no-argument
 * constructor gives the -1/-1 pair that callers treat as "no message", and fromStream then
 * overwrites it.
 */
package pelvibex.jms.gms.qgms.def5;

import pelvibex.jms.common.PelvibexException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 Identifies a message by its priority and row index
 */

class QGMSIndex implements QGMSErrorCodes
{
    public final static int LOW_PRIORITY = 0;

    public final static int HIGH_PRIORITY = 9;

    /**
     * 0 + 9 + 1 = 10, one slot for each priority from 0 to 9. Readers size their IntMap of read
     * positions with this value.
     */
    public final static int PRIORITY_GROUPS = LOW_PRIORITY + HIGH_PRIORITY + 1;

    /**
     * A 4-byte int priority plus an 8-byte long row index gives 12 bytes, the size that toStream
     * writes.
     */
    public final static int INDEX_SIZE = 12;

    private int priority;

    private long rowIndex;

    public QGMSIndex(int priority, long rowIndex)
    {
        this.priority = priority;
        this.rowIndex = rowIndex;
    }

    public QGMSIndex()
    {
        priority = -1;
        rowIndex = -1;
    }

    public int getPriority()
    {
        return priority;
    }

    public long getIndex()
    {
        return rowIndex;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public void setRowIndex(long rowIndex)
    {
        this.rowIndex = rowIndex;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof QGMSIndex))
            return false;

        QGMSIndex list = (QGMSIndex) o;

        return (priority == list.getPriority() &&
                rowIndex == list.getIndex());
    }

    @Override
    public int hashCode()
    {
        // XOR of the long's high and low 32 bits folds the row index into an int. For example,
        // priority 4 and row 7 give 31*4 + 7 = 131.
        return 31 * priority + (int)(rowIndex ^ (rowIndex >>> 32));
    }

    public void toStream(DataOutput stream) throws PelvibexException
    {
        try
        {
            stream.writeInt(priority);
            stream.writeLong(rowIndex);
        }
        catch (IOException ex)
        {
            // The IOException is replaced by a PelvibexException that carries only the error code.
            throw new PelvibexException(QGMSIndex.class, ERR_UNABLE_TO_DUMP_INDEX);
        }
    }

    public void fromStream(DataInput stream) throws PelvibexException
    {
        try
        {
            priority = stream.readInt();
            rowIndex = stream.readLong();
        }
        catch (IOException e)
        {
            // If readInt succeeds but readLong fails, priority has already been overwritten while
            // rowIndex keeps its old value.
            throw new PelvibexException(QGMSIndex.class, ERR_UNABLE_TO_LOAD_QUEUE_INDEX);
        }
    }

    @Override
    public String toString()
    {
        // Produces "priority, row", for example "4, 7".
        return "" + priority + ", " + rowIndex;
    }
}
