/*
 * Holds a message's position in a queue as priority, row index and delivery mode, with binary
 * serialization and value equality. toStream writes int, long, int in that order and fromStream
 * reads the same order, so the two must change together; both ignore version. The no-argument form
 * starts at -1, -1 and PERSISTENT until setters or fromStream fill it.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.services.ptp.IQueueIndex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.jms.DeliveryMode;

/**
 * Implementation for IQueueIndex for a queue
 * (priority, rowIndex and DeliveryMode)
 */
public class PelvibexQueueIndex implements IQueueIndex,RtlErrorCodes
{
  private int priority;
  private long rowIndex;
  private int deliveryMode;

  public PelvibexQueueIndex( int priority , long rowIndex , int deliveryMode)
  {
    this.priority = priority;
    this.rowIndex = rowIndex;
    this.deliveryMode = deliveryMode;
  }

  public PelvibexQueueIndex()
  {
    this.priority = -1;
    this.rowIndex = -1;
    this.deliveryMode = DeliveryMode.PERSISTENT;
  }

  public int getPriority()
  {
    return priority;
  }

  public long getIndex()
  {
    return rowIndex;
  }

  public int getDeliveryMode()
  {
    return deliveryMode;
  }

  public void setPriority(int priority)
  {
    this.priority = priority;
  }

  public void setRowIndex(long index)
  {
    this.rowIndex = index;
  }

  public void setDeliveryMode(int deliveryMode)
  {
    this.deliveryMode = deliveryMode;
  }

  public void toStream(DataOutput out,int version) throws UnsuccessfulOperationException
  {
    try
    {
      // Example: priority 4, row 10 and any delivery mode write 4 + 8 + 4 = 16 bytes.
      out.writeInt( priority );
      out.writeLong( rowIndex );
      out.writeInt( deliveryMode );
    }
    catch(IOException io )
    {
      throw new UnsuccessfulOperationException( PelvibexQueueIndex.class, "OBJECT_WRITE_FAILURE_ERROR" , "Failed_to_dump_index_on_toStream,IOException_occurred." , io );
    }
  }

  public void fromStream(DataInput in,int version) throws UnsuccessfulOperationException
  {
    try
    {
      // If the stream ends early, DataInput throws an IOException, which becomes
      // OBJECT_READ_FAILURE_ERROR. Any fields read before that point are already overwritten.
      priority = in.readInt( );
      rowIndex = in.readLong( );
      deliveryMode = in.readInt( );
    }
    catch(IOException io )
    {
      throw new UnsuccessfulOperationException( PelvibexQueueIndex.class, "OBJECT_READ_FAILURE_ERROR" , "Failed_to_read_data_fromStream,IOException_occurred." , io );
    }
  }



  @Override
  public boolean equals(Object o)
	{
		// Subclass instances also pass this test; null and other types give false.
		if(!(o instanceof PelvibexQueueIndex))
			return false;
		PelvibexQueueIndex fqi = (PelvibexQueueIndex)o;
		return (priority==fqi.priority) && (rowIndex==fqi.rowIndex) && (deliveryMode==fqi.getDeliveryMode());
	}

}
