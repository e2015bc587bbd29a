package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.util.IMeasureableResource;

/**
 * This job denotes a DTopicConnection Consumer Job
 *

 */

class PelvibexTopicDConnectionConsumerJob extends _PelvibexJob implements IMeasureableResource {

    //message to be delivered to the listener
	private PelvibexMessage message;

	//constructors
	PelvibexTopicDConnectionConsumerJob() {
	}

    /**
     * returns the size of the messages
     * @return size of the message
     */
	@Override
	public int getSize()
    {
        // A job without a message counts as size 0.
        if (message==null) return 0;

        return message.getSize();
    }

    /**
     * returns the size of the buffer portion
     * @return size of the buffer portion
     */
	public int getBufferSize()
    {
        if (message==null) return 0;
        return message.getSize(); //the message has no separate buffer size
    }

    /**
     * executes the job
     */
	@Override
	public void _execute()
	{
		try
		{
			// The consumer was set by PelvibexTopicDConnectionConsumer.deliverMessage; any failure
			// here, including a wrong consumer type, is only traced.
			TopicDConnectionConsumerHelper consumer =
				(TopicDConnectionConsumerHelper) message.getConsumer();

			// With no consumer the message is silently not delivered.
			if (consumer != null)
				consumer.getSession().deliverMessage(message);

		}catch(Throwable t)
		{
			if(TRACE.ConnectionConsumer > 0)
				t.printStackTrace();
		}
	}

    /**
     * calls <code>recover</code> on the underlying message
     */
    @Override
    public void recover()
    {
        if (message !=null)
            message.recover();
    }

    /**
     * calls <code>checkRecover</code> on the underlying message
     */
    @Override
    public void checkRecover()
    {
        if (message !=null)
            message.checkRecover();
    }


    /**
     * sets the message attribute of the PelvibexTopicDConnectionConsumerJob object
     * @param msg The new message value
     */
	void setMessage(PelvibexMessage msg)
	{
		message = msg;
	}
}
