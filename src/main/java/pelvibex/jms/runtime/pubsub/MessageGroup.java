package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IMessageGroup;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.util.PelvibexQueueImpl;
import pelvibex.jms.util.IPelvibexQueue;
import pelvibex.jms.util.IPelvibexQueueReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Topic;

 /**
  * Message group backed by a queue of TopicSendJob entries; every element must be a TopicSendJob.
  * Enumerating methods leave the queue intact, while nextMessage and getMessageQueue pop jobs off
  * it.
  */
 public class MessageGroup implements IMessageGroup, RtlErrorCodes
{
	private IPelvibexQueueReader sendJobQueue;


	public MessageGroup(IPelvibexQueueReader sendJobQueue)
	{
		this.sendJobQueue = sendJobQueue;
	}

	/**
     * Returns the number of messages in the queue that is associated with this message group.
     */
    public int getMessageCount()
    {
    	return this.sendJobQueue.getSize();
    }

    /**
     * Sets the expiration of every message in this message group that has a positive
     * time to live to that time to live plus the given time.
     *
     * @param expiryTime time added to each message's time to live.
     */
    public void setExpiryTime(long expiryTime) throws JMSException
    {
    	PelvibexMessage message = null;
		for(Enumeration en = this.sendJobQueue.elements(); en.hasMoreElements();)
		{
			message = (PelvibexMessage)((TopicSendJob)en.nextElement()).getMessageBuffer();

			// A time to live of 0 means no expiry, so those messages keep their expiration. For
			// example, ttl 5000 with expiryTime 1000 gives an expiration of 6000.
			if(message.getTimeToLive() > 0)
				message.setJMSExpiration(message.getTimeToLive() + expiryTime);
		}
    }

    /**
     * Does nothing; the messages come from the send job queue.
     * @param message [in]
     */
    public void add(ICommonMessage message)
    {
    }

    /**
     * Returns next message in this message group.
     */
    public ICommonMessage nextMessage() {
        // Consumes the job. The caller must make sure one is queued, since getMessageQueue shows
        // pop yields null on an empty queue.
        TopicSendJob sendJob = (TopicSendJob)sendJobQueue.pop();
        return sendJob.m_message;
    }

    /**
     * Writes the object to the given DataOutput handle.
     *
     * @param stream DataOutput handle
     */
    public void toStream(DataOutput stream, int version) throws UnsuccessfulOperationException, PelvibexException {
		try
		{
            TopicSendJob sendJob = null;

			// Layout: job count, then per job an int publisher token, a flag from version 3566 on,
			// the topic name unless the flag is true, and the message.
			stream.writeInt(sendJobQueue.getSize());

			for(Enumeration sendJobs = sendJobQueue.elements(); sendJobs.hasMoreElements();)
			{
				sendJob = (TopicSendJob)sendJobs.nextElement();

				// A null job ends the output at that point.
				if(sendJob == null)
					return;

				// -1 marks a job without a publisher.
				if(sendJob.m_msgProducer.getTopicPublisher() == null)
					stream.writeInt(-1);
				else
					stream.writeInt(sendJob.m_msgProducer.getTopicPublisher().getTokenID());

				boolean isOnOwningTopic = false;
				// Older readers expect no flag, so the topic name is always written for them.
				if(version >= 3566)
				{
					isOnOwningTopic = sendJob.isPublishingOnOwningTopic();
					stream.writeBoolean(isOnOwningTopic);
				}
				if(!isOnOwningTopic)
					stream.writeUTF(sendJob.m_destination.getTopicName());

				sendJob.m_message.toStream(stream, version);
			}
		}
        catch (JMSException e)
        {
            if(TRACE.Publisher > 0)
                e.printStackTrace();
            throw new UnsuccessfulOperationException(MessageGroup.class, "OBJECT_WRITE_FAILURE_ERROR", "Failed_to_write_messageGroup_toStream,JMSException_occurred." , e);
        }
        catch(IOException e)
        {
            if(TRACE.Publisher > 0)
                e.printStackTrace();
            throw new UnsuccessfulOperationException(MessageGroup.class, "OBJECT_WRITE_FAILURE_ERROR", "Failed_to_write_messageGroup_toStream,IOException_occurred." , e);
        }
    }

    /**
     * Writes the object to the given DataOutput handle.
     *
     * @param stream DataOutput handle
     */
    public void toCSPStream(DataOutput stream) throws UnsuccessfulOperationException, PelvibexException {
		try
		{
            TopicSendJob sendJob = null;

			// CSP layout is only the count plus topic name and message per job, with no publisher
			// token or flag.
			stream.writeInt(sendJobQueue.getSize());

			for(Enumeration sendJobs = sendJobQueue.elements(); sendJobs.hasMoreElements();)
			{
				sendJob = (TopicSendJob)sendJobs.nextElement();
				stream.writeUTF(sendJob.m_destination.getTopicName());

				((PelvibexMessage)sendJob.m_message).toCSPStream(stream);
			}
		}
        catch (JMSException e)
        {
            if(TRACE.Publisher > 0)
                e.printStackTrace();
            throw new UnsuccessfulOperationException(MessageGroup.class, "OBJECT_WRITE_FAILURE_ERROR", "Failed_to_write_messageGroup_toCSPStream,JMSException_occurred." , e);
        }
        catch(IOException e)
        {
            if(TRACE.Publisher > 0)
                e.printStackTrace();
            throw new UnsuccessfulOperationException(MessageGroup.class, "OBJECT_WRITE_FAILURE_ERROR", "Failed_to_write_messageGroup_toCSPStream,IOException_occurred." , e);
        }
    }
    /**
     * Resets the publisher's encryption status of all the messages in this
     * message group.
     */
    public void resetEncyrptionStatus() throws PelvibexException {
        // Only messages carrying the encryption property get their encryption status reset, and
        // only compressed ones get their compression status reset.
        for(Enumeration e = sendJobQueue.elements(); e.hasMoreElements();)
        {
            PelvibexMessage message = (PelvibexMessage)((TopicSendJob)e.nextElement()).m_message;
            if(message.propertyExists("JMSX_IsMessageEncrypted"))
                message.resetEncryptionStatus();
            if(message.isCompressionDone())
                message.resetCompressionStatus();
        }
    }

    /**
     * Does nothing; a message group is not read back from a stream.
     *
     * @param stream DataInput handle
     */
    public void fromStream(DataInput stream, int version) throws PelvibexException
    {
    }

    /**
     * Drains the send jobs into a new queue of bare messages, so afterwards the group is empty and
     * getMessageCount returns 0. Returns null when there is no job queue.
     */
    IPelvibexQueue getMessageQueue(){

        IPelvibexQueue queue =null;
        if(this.sendJobQueue==null)
            return null;
        queue = new PelvibexQueueImpl();
        TopicSendJob topicJob=null;
        while((topicJob=(TopicSendJob)this.sendJobQueue.pop())!=null){

            queue.push(topicJob.m_message);
        }
        return queue;
    }
    IPelvibexQueueReader getSendJobQueue(){
        return sendJobQueue;
    }

    /**
     * Returns null for a missing or empty queue, but an empty table when jobs exist and none
     * match.
     */
    Hashtable getSizeInfoForTopics(boolean persistent, int deliveryMode) throws InvalidArgumentException , JMSException{

        if((this.sendJobQueue==null)||( this.sendJobQueue.getSize()==0)){

            return null;
        }

        // both delivery mode bits set at once is not a valid request
        if((1 == (deliveryMode & 1))&& (2 == (deliveryMode & 2))){

            throw new InvalidArgumentException(MessageGroup.class, "INVALID_ARGUMENTS_ERROR", "Message_type_", new Integer(deliveryMode));
        }

        Hashtable messageSizeInfo = new Hashtable();
        int size = 0;
        for (Enumeration sendJobs = sendJobQueue.elements(); sendJobs.hasMoreElements();)
        {
            TopicSendJob sendJob = (TopicSendJob) sendJobs.nextElement();

            try{
            // Keeps only jobs whose topic drop-ability flag equals the persistent argument.
            // Destinations that are not PelvibexTopic are skipped.
            if(((PelvibexTopic) sendJob.m_destination).getMetaData().canNPMessagesBeDropped() != persistent) {
                continue;
            }}catch(ClassCastException e){
                continue;
            }
            Topic topicName = sendJob.m_destination;

            // A message matches when its delivery mode contains every requested bit. With the JMS
            // values, request 2 matches mode 2 but not mode 1 (1 & 2 = 0), and request 0 matches
            // every message.
            if(deliveryMode ==(((PelvibexMessage)sendJob.m_message).getJMSDeliveryMode() & deliveryMode)){

                size = ((PelvibexMessage)sendJob.m_message).getBufferSize();

                // Buffer sizes add up per Topic key. For example, two 100-byte messages on one
                // topic give 200.
                if(messageSizeInfo.get(topicName)==null){
                    messageSizeInfo.put(topicName,new Integer(size));
                }
                else{
                    int totalSize = ((Integer)messageSizeInfo.get(topicName)).intValue();
                    messageSizeInfo.put(topicName,new Integer(size+totalSize));
                }
            }
        }

        return messageSizeInfo;
    }
}
