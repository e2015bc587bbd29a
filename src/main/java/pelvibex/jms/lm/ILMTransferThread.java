package pelvibex.jms.lm;

/**
 * 
 * Interface used to communicate with a large message transfer thread.
 */
public interface ILMTransferThread
{

	/**
	 * Stops a transfer. 
	 * @param killTransfer Specifies whether transfer has to be terminated or has to be stopped for some time
	 * and should be resumed later 
	 */
	public void stopTransfer(boolean killTransfer);

	/**
	 * Returns the ConsumerID associated with the current transfer
	 * @return consumerID
	 */
	public int getConsumerID();
	
}
