package pelvibex.jms.gms.tgms;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.ICommonMessage;

/**
 * A subscription reads messages by index. nextIndex is where the next read starts, and reset moves
 * it to the topic's last push index for a new durable subscriber. purgeOnIndex acknowledges
 * messages up to a given index, while purgeAll removes every message, even those past the read
 * index. touch does nothing for non-durable subscribers, and close applies only to non-durable
 * ones.
 */
public interface IGMSSubscriber {

	/* returns the SubscriberID */
	public String getSubscriberID();

	/**
	 * Gets the first non-delivered message for this subscriber.
	 *
	 * @return CommonMessage: next delivered message.
	 * @throws PelvibexException if system fails to get
	 */
	public ICommonMessage readNextMessage() throws PelvibexException;

    /**
	 * gets the nextIndex of this subscriber
	 * @return nextIndex of subscription
	 */
	public long getNextIndex() throws PelvibexException;

    /**
	 * sets nextIndex of durable Subscriber
	 * @param nextIndex value of next index
	 */
	public void setNextIndex(long nextIndex) throws PelvibexException ;


	/**
	 * @param index index of first message to be returned
	 * @param count number of messages to return
	 * @return the message read
	 * @throws PelvibexException if system fails to get
	 */
	public ICommonMessage read(long index,int count)
	throws PelvibexException;

	/**
	 * Method to purge (Acknowledge) messages upto the specfied index for this subscriber.
	 *
	 * @param index index on which messages are to be purged
	 * @return boolean value indicating whether the operation was successful or not.
	 * @throws PelvibexException if system fails to purge
	 */
	public boolean purgeOnIndex(long index)
	throws PelvibexException;

	/**
	 * Method to purge all the messages which exist in this queue. This method
	 * will purge all the messages even the ones which have a index greater
	 * than the read index of this subscriber.
	 *
	 * @return boolean value indicating the success or failure of the operation.
	 * @throws PelvibexException if system fails to purge
	 */
	public boolean purgeAll()
	throws PelvibexException;


	/**
	 * Sets the time at which this consumer was last alive.
	 * If this subscriber is not a durable subscriber,
	 * this method simply returns.
	 *
	 * @param aliveTime The time at which this consumer was last alive
	 * @throws PelvibexException if system fails to touch
	 */
	public void touch(long aliveTime) throws PelvibexException;

    /**
     * close associated DB Handler and mark subscriber persistent state to
     * non-persistent (these operations are applicable only non-durable
     * subscribers.
     * @throws PelvibexException if failed to close
     */
    public void close() throws PelvibexException;

    /**
     * This method is called when a durable subscruber has to be intialised to
     * have next index set to last push index of associated topic. used only for
     * first time initialisation of a durable subscriber
     * @throws PelvibexException if failed to reset
     */
    public void reset() throws PelvibexException;

    /**
     * This method is used for monitoring
     */
    public void printDebugInfo();
}
