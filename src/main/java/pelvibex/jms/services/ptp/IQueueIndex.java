/*
 * Serializable queue index carrying a priority, a row index and a delivery mode; the row index
 * setter pairs with getIndex.
 */
package pelvibex.jms.services.ptp;

import pelvibex.jms.services.ISerializable;

public interface IQueueIndex extends ISerializable
{
    public void setPriority( int priority );

    public int getPriority();

    public void setRowIndex( long rowIndex );

    public long getIndex();

    public void setDeliveryMode( int mode );

    public int getDeliveryMode();
}
