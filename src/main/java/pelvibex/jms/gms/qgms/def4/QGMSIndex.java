/*
 * Pairs a message priority with a row index to name one message position. Equality and hashing use
 * both fields, so positions can be matched in lists and hash maps, and the binary form is a fixed
 * 12 bytes.
 */
package pelvibex.jms.gms.qgms.def4;

import pelvibex.jms.common.PelvibexException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class QGMSIndex implements QGMSErrorCodes
{
    static final int LOW_PRIORITY = 0;
    static final int HIGH_PRIORITY = 9;
    /**
     * Ten groups: (9 - 0) + 1.
     */
    static final int PRIORITY_GROUPS = (HIGH_PRIORITY - LOW_PRIORITY) + 1;

    private int priority;
    private long index;

    public QGMSIndex(int priority, long index)
    {
        this.priority = priority;
        this.index = index;
    }

    public QGMSIndex()
    {
        // (-1, -1) marks an unset index; GMSQueueReceiver's commit and rollback treat it as a
        // no-op.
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

        QGMSIndex index1 = (QGMSIndex) obj;

        return ((priority == index1.getPriority()) && (index == index1.getIndex()));
    }

    @Override
    public int hashCode()
    {
        // Folds the long into an int; priority 4 and index 7 give 31*4 + (7 ^ 0) = 131. Equal
        // objects share both fields, so they hash alike.
        return 31 * priority + (int)(index ^ (index >>> 32));
    }

    public void toStream(DataOutput dout) throws PelvibexException
    {
        try{
        // Writes 4 bytes of priority and then 8 bytes of index; fromStream must read them back in
        // the same order.
        dout.writeInt(priority);
            dout.writeLong(index);

        }catch(IOException ex) {
            // The IOException itself is not carried on; only the error code is raised.
            throw new PelvibexException(QGMSIndex.class, ERR_UNABLE_TO_DUMP_INDEX);
        }
    }

    public void fromStream(DataInput din) throws PelvibexException
    {
        try{
            priority = din.readInt();
            index = din.readLong();
        }catch(IOException ex) {
            throw new PelvibexException(QGMSIndex.class, ERR_UNABLE_TO_LOAD_QUEUE_INDEX);
        }
    }

    @Override
    public String toString(){
        return ""+priority+", "+index;
    }
}
