/*
 * Pooled job that carries one message from a queue connection consumer to its session. Instances
 * come from a shared factory created with an initial count of 0 and a cap of 100; if the factory
 * throws, an unpooled instance is returned instead. execute finds the session through the
 * message's QConnectionConsumerHelper, delivers, and recycles even when delivery fails; cancel
 * only recycles. resetFactoryObject clears the message so a pooled instance keeps no reference to
 * it.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.jm.PelvibexJob;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.util.PelvibexObjectFactory;
import pelvibex.jms.util.PelvibexRecyclerImpl;
import pelvibex.jms.util.IPelvibexAllocator;
import pelvibex.jms.util.IMeasureableResource;

class PelvibexQueueConnectionConsumerJob extends PelvibexRecyclerImpl implements
    PelvibexJob,IMeasureableResource
{
  private final static int initialCount = 0, maxCount = 100;
  private static PelvibexObjectFactory objectFactory = new PelvibexObjectFactory(
      createAllocator(), initialCount, maxCount);

  static PelvibexQueueConnectionConsumerJob getObject()
  {
    try
    {
      return (PelvibexQueueConnectionConsumerJob) objectFactory.getObject();
    }
    catch (PelvibexException fe)
    {
      return new PelvibexQueueConnectionConsumerJob();
    }
  }

  private static IPelvibexAllocator createAllocator()
  {
    return new IPelvibexAllocator()
    {
      public Object getObject()
      {
        return new PelvibexQueueConnectionConsumerJob();
      }
    };
  }

  private PelvibexMessage message;

  public int getSize()
  {
	if (message == null)
	  return 0;
    return message.getSize();
  }

  public int getBufferSize()
  {
	// Reports the same value as getSize: the message size, or 0 with no message.
	if (message == null)
	  return 0;
    return message.getSize();
  }

  public void execute()
  {
    try
    {
      QConnectionConsumerHelper consumer = (QConnectionConsumerHelper) message
          .getConsumer();
      if (consumer != null)
        consumer.getSession().deliverMessage(message);
    }
    catch (Throwable th)
    {
        th.printStackTrace();
    }
    // Reached after any delivery failure too, since the catch swallows every Throwable.
    recycle();
  }

  public void cancel()
  {
    recycle();
  }

  public void resetFactoryObject()
  {
    message = null;
  }

  PelvibexQueueConnectionConsumerJob getFactoryObject()
  {
    return new PelvibexQueueConnectionConsumerJob();
  }

  void setMessage(PelvibexMessage msg)
  {
    message = msg;
  }
}
