package pelvibex.jms.lm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.DeliveryMode;

/**
 * Transfer state is kept as string properties so it can be written to a resume file and read back.
 * Numeric getters fall back to defaults when a key is absent. They throw NumberFormatException
 * when a stored value is not a number.
 */
public class LMState
{
	private Properties 	properties;
	private String 		resumeFile;
	private int 		sendProcessorCount = 0;
	private String 		resumeBackupFile;

	public LMState()
	{
		properties = new Properties();
		sendProcessorCount = 0;
	}
	
	/**
	 * Copying null leaves the properties unset, so every accessor on the copy then throws
	 * NullPointerException.
	 */
	public LMState(LMState state)
	{
	    if(state != null)
    	{	    	
    		// Cloned so later changes to either state do not reach the other. Keys and values are
    		// immutable strings.
    		this.properties = (Properties) state.properties.clone();
    		this.resumeFile = state.resumeFile;
    		this.resumeBackupFile = state.resumeBackupFile;
    		this.sendProcessorCount = state.sendProcessorCount;
    	}
	}
	
	/**
	 * Unlike the increment and decrement methods, this read does not take the lock.
	 */
	public int getsendprocessorcount(){
		return sendProcessorCount;
	}

	/**
	 * Returns the status of the large message currently initialized
	 * @return byte variable representing the status of the current large message
	 */
	public byte getMessageStatus()
	{
		String  prop = properties.getProperty(LMConstants.MESSAGE_STATUS);
		
		if(prop == null)
		    return LMTransferStatus.LM_TRANSFER_NOT_INIT;
		// Fails for stored values outside -128 to 127, even though setMessageStatus accepts any
		// int.
		return Byte.parseByte(prop);
	}

	/**
	 * Returns the size of the fragment which is used to send the large message
	 * @return int value representing the size of the fragment
	 */
	public int getFragmentSize()
	{
		String  prop = properties.getProperty(ILargeMessage.FRAGMENT_SIZE);
		
		if(prop == null)
		    return LMDefaultConfiguration.FRAGMENT_SIZE;
		return Integer.parseInt(prop);
	}

	/**
	 * Returns the window size used for large message transfer
	 * @return int value representing the acknowledgement frequency
	 */
	public int getWindowSize()
	{
		String  prop = properties.getProperty(ILargeMessage.WINDOW_SIZE);
		
		if(prop == null)
		    return LMDefaultConfiguration.ACK_FREQUENCY;
		return Integer.parseInt(prop);
	}

	/**
	 * Returns the time to wait before the message transfer times out, if a request is not received from the receiver
	 * @return long value representing the request timeout interval
	 */
	public long getRequestTimeoutInterval()
	{
		String  prop = properties.getProperty(ILargeMessage.REQUEST_TIMEOUT_INTERVAL);

		if(prop == null)
		    return LMDefaultConfiguration.REQUEST_TIMEOUT_INTERVAL;
		return Long.parseLong(prop);
	}

	/**
	 * Returns the time to wait before the message transfer times out, if a resume is not received from the previously active consumer
	 * @return long value representing the resume timeout interval
	 */
	public long getResumeTimeoutInterval()
	{
		String  prop = properties.getProperty(ILargeMessage.RESUME_TIMEOUT_INTERVAL);

		// -1 means no resume timeout was set. No default from LMDefaultConfiguration is applied.
		if(prop == null)
		    return -1;
		return Long.parseLong(prop);
	}

	/**
	 * Returns the time to wait before the message transfer times out, if an acknowledgement is not received from the receiver
	 * @return long value representing the response timeout interval
	 */
	public long getResponseTimeoutInterval()
	{
		String  prop = properties.getProperty(ILargeMessage.RESPONSE_TIMEOUT_INTERVAL);

		if(prop == null)
		    return LMDefaultConfiguration.RESPONSE_INTERVAL;
		return Long.parseLong(prop);
	}

	/**
	 * Returns the size of the large message.
	 * @return long value represing the size of the large message
	 */
	public long getMessageSize()
	{
		String  prop = properties.getProperty(LMConstants.MESSAGE_SIZE);
		
		// -1 means the size is not yet known.
		if(prop == null)
		    return -1;
		return Long.parseLong(prop);
	}

	/**
	 * Returns the number of the next fragment to be received
	 * @return long value representing the fragment ID
	 */
	public long getNextFragment()
	{
		String  prop = properties.getProperty(LMConstants.NEXT_FRAGMENT);
		
		// Defaults to 1, the first fragment, when no progress has been saved.
		if(prop == null)
		    return 1;
		return Long.parseLong(prop);
	}

	/**
	 * Returns the name of the source file
	 * @return String value representing the name of the source file
	 */
	public String getSourceFile()
	{
		return properties.getProperty(LMConstants.SOURCE_FILE);
	}

	/**
	 * Returns the name of the target file on the receive side
	 * @return String value representing the name of the target file
	 */
	public String getTargetFileName()
	{
		return properties.getProperty(LMConstants.TARGET_FILE);
	}

	/**
	 * Returns the id of the large message being sent or received
	 * @return String value representing the ID of the large message
	 */
	public String getLargeMessageID()
	{
		return properties.getProperty(LMConstants.MESSAGE_ID);
	}

	/**
	 * Returns the number of consuemrs to which the large message has to be sent
	 * @return int value representing the number of consumers
	 */
	public int getConsumerCount()
	{
		String  prop = properties.getProperty(LMConstants.CONSUMERS_COUNT);

		if(prop == null)
		    return 0;

		return Integer.parseInt(prop);
	}

	/**
	 * Returns the consumer ID as assigned by the large message server.
	 * @return int value representing the consumer ID
	 */
	public int getConsumerID()
	{
		String prop = properties.getProperty(LMConstants.CONSUMER_ID);
		
		if(prop == null)
		    return 0;
		return Integer.parseInt(prop);
	}

	/**
	 * Returns the delivery mode to be used for sending fragments from the server
	 * to the consumer.
	 * @return int value representing the delivery mode to be used
	 */
	public int getDeliveryMode()
	{
		String  prop = properties.getProperty(LMConstants.DELIVERY_MODE);

		if(prop == null)
		    return DeliveryMode.PERSISTENT;
		return Integer.parseInt(prop);
	}

	/**
	 * Returns the LMS properties so that they can be sent in a message which is
	 * a part of JMS interaction.
	 * @return Properties set to be communicated for large message transfer
	 */
	public Properties getLMSProperties(){
		// Returns the live object, not a copy. Changes made through it alter this state and the
		// next store().
		return properties;
	}

	/**
	 * Sets the size of the fragment which is used to transfer a large message
	 * @param size The size of the fragment
	 */
	public void setFragmentSize(int size){
		properties.setProperty(ILargeMessage.FRAGMENT_SIZE, String.valueOf(size));
	}

	/**
	 * Sets the window size used for large message transfer
	 * @param size The window size
	 */
	public void setWindowSize(int size){
		properties.setProperty(ILargeMessage.WINDOW_SIZE, String.valueOf(size));
	}

	/**
	 * Sets the time to wait before the message transfer times out, if a request is not received from the receiver
	 * @param seconds The time to wait before the message transfer times out, if a request is not received from the receiver
	 */
	public void setRequestTimeoutInterval(long seconds){
		// Stored and read back unchanged. No unit conversion happens here, despite the parameter
		// name.
		properties.setProperty(ILargeMessage.REQUEST_TIMEOUT_INTERVAL, String.valueOf(seconds));
	}

	/**
	 * Sets the time to wait before the message transfer times out, if a resume message is not received from a consumer
	 * @param seconds The time to wait before the message transfer times out, if a resume message is not received from a consumer
	 */
	public void setResumeTimeoutInterval(long seconds){
		properties.setProperty(ILargeMessage.RESUME_TIMEOUT_INTERVAL, String.valueOf(seconds));
	}

	/**
	 * Sets the time to wait before the message transfer times out, if an acknowledgement is not received from the receiver
	 * @param seconds The response timeout interval
	 */
	public void setResponseTimeoutInterval(long seconds){
		properties.setProperty(ILargeMessage.RESPONSE_TIMEOUT_INTERVAL, String.valueOf(seconds));
	}

	/**
	 * Sets the size of the large message being transferred
	 * @param size The large message size
	 */
	public void setMessageSize(long size){
		properties.setProperty(LMConstants.MESSAGE_SIZE, String.valueOf(size));
	}

	/**
	 * Sets the number of the next fragment
	 * @param nextFragment The ID of the next fragment
	 */
	public void setNextFragment(long nextFragment){
		properties.setProperty(LMConstants.NEXT_FRAGMENT, String.valueOf(nextFragment));
	}

	/**
	 * Sets the name of the source file used for transferring large message
	 * @param file The name of the source file
	 */
	public void setSourceFile(String file){
		// A null file name throws NullPointerException, because Properties rejects null values.
		properties.setProperty(LMConstants.SOURCE_FILE, file);
	}

	/**
	 * Sets the status of the large message to be sent or received
	 * @param status The status of the large message to be sent or received
	 */
	public void setMessageStatus(int status){
		// Takes an int, but getMessageStatus parses the value as a byte. Only codes from -128 to
		// 127 read back.
		properties.setProperty(LMConstants.MESSAGE_STATUS, String.valueOf(status));
	}

	/**
	 * Sets the name of the resume file in which the state of the large message transfer is to be stored
	 * @param file The name of the resume file
	 */
	public void setResumeFile(String file){
		resumeFile = file;
		// The backup name is the resume name plus ".bak", so "state" gives "state.bak". A null
		// name gives "null.bak", but store() skips writing when the resume file is null.
		resumeBackupFile = resumeFile + ".bak";
	}

	/**
	 * Sets the target file on the receive side
	 * @param file The target file name
	 */
	public void setTargetFileName(String file){
		properties.setProperty(LMConstants.TARGET_FILE, file);
	}

	/**
	 * Sets the ID of large message which is being received or being sent
	 * @param msgID The ID of the large message
	 */
	public void setLargeMessageID(String msgID){
		// A null ID throws NullPointerException, because Properties rejects null values.
		properties.setProperty(LMConstants.MESSAGE_ID, msgID);
	}

	/**
	 * Sets the count of consumers of large message
	 * @param consumerCount The number of consumers for large message
	 */
	public void setConsumerCount(int consumerCount){
		properties.setProperty(LMConstants.CONSUMERS_COUNT, String.valueOf(consumerCount));
	}

	/**
	 * Sets consuemr ID of the large message
	 * @param consumerID The ID of large message consumer
	 */
	public void setConsumerID(int consumerID){
		properties.setProperty(LMConstants.CONSUMER_ID, String.valueOf(consumerID));
	}

	/**
	 * Sets delivery mode to send large message	 
	 * @param deliveryMode The delivery mode to be used for large message sending
	 */
	public void setDeliveryMode(int deliveryMode){
		properties.setProperty(LMConstants.DELIVERY_MODE, String.valueOf(deliveryMode));
	}
	
/**
 * Shares the instance lock with store(), so a count change and a write never interleave.
 */
public synchronized void incrementsendprocessorcount()
	{
		sendProcessorCount++;
	}

	public synchronized void decrementsendprocessorcount()
	{
		sendProcessorCount--;
	}

	/**
	 * The current file is renamed to the backup before rewriting. If writing throws, the .bak file
	 * keeps the last complete state. Without a resume file this does nothing.
	 */
	public synchronized void store() throws IOException{

		if(resumeFile != null)
		{
			File oldFile 		= 	new File(resumeFile);
			File backupFile 	= 	new File(resumeBackupFile);

			// A stale backup is removed first because File.renameTo can fail when the target
			// exists on some platforms.
			if(backupFile.exists())
				backupFile.delete();

			// The result is not checked. On the first store there is no current file to rename.
			oldFile.renameTo(backupFile);

			// false truncates any file still at this path.
			FileOutputStream fileOutputStream 	= 	new FileOutputStream(resumeFile, false);

			try {
				properties.store(fileOutputStream, "LargeMessageResumeFile");
			} finally {
				fileOutputStream.close();
			}

			// Reached only after the new file is fully written and closed.
			backupFile.delete();
		}
	}

	/**
	 * Merges the file into the current properties. Stored keys overwrite current values, and keys
	 * absent from the file keep theirs. A missing file throws FileNotFoundException. The .bak file
	 * is never read.
	 */
	public void load() throws IOException{

		if(resumeFile != null){

			FileInputStream fileInputStream = new FileInputStream(resumeFile);
			try {
				properties.load(fileInputStream);
			} finally {
				fileInputStream.close();
			}
		}
	}


	/**
	 * Deletes only the resume file. The in-memory properties and any .bak file remain.
	 */
	public void closeTransfer(){

		if(resumeFile != null){
			File resumeFileCurrent = new File(resumeFile);
			resumeFileCurrent.delete();
		}
	}


	/**
	 * Dumps the entire state information of the current large message
	 * @return An informational string representing the state of the large message
	 */
	@Override
	public String toString(){

		// Entries are appended with no separator, in hash table order rather than insertion order.
		StringBuffer buffer = new StringBuffer();
		buffer.append("State of Large Message :: ");


		String keyName = null, keyValue = null;

		for(Enumeration e = properties.keys(); e.hasMoreElements(); )
		{
			keyName 	= 	(String)e.nextElement();
			keyValue 	= 	(String)properties.get(keyName);

			buffer.append("Key :: "+keyName+", Value :: "+keyValue);
		}//end of loop enumerating through the keys of the properties

		return buffer.toString();
	}//end of method toString

}//end of class LMState
