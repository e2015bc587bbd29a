/*
 * Holds the message, target topic and producer of one queued publish job. setParams checks them
 * and decides whether the target differs from the producer's own topic. execute then sends through
 * the producer, passing an explicit topic name only when the target differs. Instances come from
 * getObject or the allocator, and resetFactoryObject clears them so a recycled job starts with
 * empty fields.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.jm.PelvibexJob;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.ServicesErrorCodes;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.util.PelvibexRecyclerImpl;
import pelvibex.jms.util.IPelvibexAllocator;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Topic;

/**
 *
 * This is just a container for the arguments required to send the message.
 * JLM Job this is used to invoke the message buffer.
 */
public class TopicSendJob extends PelvibexRecyclerImpl implements PelvibexJob, ServicesErrorCodes {
    ICommonMessage m_message;
    Topic m_destination;
    long m_lPublishTime;
    PelvibexMessageProducer m_msgProducer;
    /**
     * Starts true, and resetFactoryObject sets it back to true; only setParams can clear it.
     */
    boolean m_bIsPublishingOnOwningTopic = true;

    /**
     * Each call builds a new instance.
     */
    public static TopicSendJob getObject(){
     return new TopicSendJob();
   }

   static IPelvibexAllocator getAllocator(){
     // An allocator that builds a new TopicSendJob on every request.
     return new IPelvibexAllocator() {
       public Object getObject(){
         return new TopicSendJob();
       }
   };
  }

    /**
     *
     * Creates and initializes the Job object.
     */
    public TopicSendJob() {
    }

    /**
    * Returns the size of the message to be transfered
    * @return size of the message
    */
    public int getSize(){
        // A job with no message reports size 0.
        if (m_message==null)
            return 0;
        return m_message.getSize();
    }



    public boolean isPublishingOnOwningTopic() {
        return m_bIsPublishingOnOwningTopic;
    }


    public void setParams(ICommonMessage msg, Topic dest,
                           PelvibexMessageProducer msgProducer)
        throws InvalidArgumentException,JMSException {

        // All three arguments are required; any null throws before a field is set.
        if (msg == null)
            throw new InvalidArgumentException(
                TopicSendJob.class,
                "INVALID_ARGUMENTS_ERROR","_Message_is_null_"
                );
        if (dest == null)
            throw new InvalidArgumentException(
                TopicSendJob.class,
                "INVALID_ARGUMENTS_ERROR","_Destination_is_null_"
                );
        if (msgProducer == null)
            throw new InvalidArgumentException(
                TopicSendJob.class,
                "INVALID_ARGUMENTS_ERROR","_Topic_Publisher_is_null._"
                );

        m_message = msg;
        m_destination = dest;
        m_msgProducer = msgProducer;

        Destination producerDest =  null;
        try{
            // Any exception from getDestination is treated as the producer having no destination.
            producerDest = msgProducer.getDestination();
        } catch(Exception e) {
        }

        // When the objects differ, the topic names are compared ignoring case, so "Orders" and
        // "orders" still count as the owning topic. If either name is null, or the producer has no
        // destination, the job is marked as not publishing on the owning topic.
        if(producerDest != null && m_destination != producerDest) {
            String topicName1 = ((Topic)producerDest).getTopicName();
            String topicName2 = m_destination.getTopicName();

            if(topicName1 != null && topicName2 != null) {
                if (!topicName2.equalsIgnoreCase(topicName1))
                    m_bIsPublishingOnOwningTopic = false;
            }
            else
                m_bIsPublishingOnOwningTopic = false;
        }
        else if(producerDest == null) {
            m_bIsPublishingOnOwningTopic = false;
        }

    }


    public void execute() throws UnsuccessfulOperationException,PelvibexException {
        try {
            String publishDestName = null;
            // A null name tells send to use the producer's own destination.
            if (!m_bIsPublishingOnOwningTopic)
                publishDestName = m_destination.getTopicName();
            m_lPublishTime = m_msgProducer.send(publishDestName, m_message);
            // When send returns -1 on an LPC connection factory, the job pauses 2 ms before
            // returning, and an interrupt during the pause is ignored.
            if( m_lPublishTime==-1L &&
                    m_msgProducer.getOwningSession().ownerConnection.getConnectionFactoryMetaData().isForLPC()) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                }
            }

        } catch (JMSException e) {
            if (TRACE.Publisher > 1)
                e.printStackTrace();
            // A JMSException is wrapped together with the target destination.
            throw new UnsuccessfulOperationException(
                    TopicSendJob.class, "EXECUTE_JOB_ERROR",
                    "Error_executing_send_method_of_MessageProducer_for_destination_",
                    m_destination, e);
        }
    }

    /**
     * Does nothing.
     */
    public void cancel() {
    }

    /**
     * Resets the Factory pattern object
     */
    public void resetFactoryObject() {
        // Drops the references so a recycled job does not hold the old message. m_lPublishTime is
        // left as it was.
        m_message = null;
        m_destination = null;
        m_msgProducer = null;
        m_bIsPublishingOnOwningTopic = true;
    }

    /**
     * Returns the publish time returned by the producer's send
     * @return publish time of the message
     */
    long getMessagePublishTime(){
        return m_lPublishTime;
    }
    /**
     * Returns the message Buffer
     * @return message Buffer
     */
    ICommonMessage getMessageBuffer(){
        return m_message;
    }

}
