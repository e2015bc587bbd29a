/*
 * Declares the application-facing API of a large message: saving it to a file, resuming an
 * interrupted save or send, cancelling or suspending transfers for all consumers or for one
 * consumer ID, tuning fragment size, window size and timeouts, and attaching a status listener.
 */
package pelvibex.jms.lm;

import pelvibex.jms.common.PelvibexException;

public interface ILargeMessage {
	
	/**
	 * All of these names except LM_PATH are keys that LMState uses in its Properties. When a key
	 * is absent, LMState falls back to a default, for example a fragment size of 1024 and a window
	 * size of 100.
	 */
	public static final String LM_PATH = "JMSX_LM_PATH";
	
	public static final String FRAGMENT_SIZE = "JMSX_FRAGMENT_SIZE";
	
	public static final String WINDOW_SIZE = "JMSX_WINDOW_SIZE";
	
	public static final String REQUEST_TIMEOUT_INTERVAL = "JMSX_REQUEST_TIMEOUT_INTERVAL";
	
	public static final String RESPONSE_TIMEOUT_INTERVAL = "JMSX_RESPONSE_TIMEOUT_INTERVAL";
	
	public static final String RESUME_TIMEOUT_INTERVAL = "JMSX_RESUME_TIMEOUT_INTERVAL";
	
	
	public LMTransferStatus getMessageStatus();
		
	public void setLMStatusListener(LMStatusListener listener, int frequency);
	
	public LMStatusListener getLMStatusListener();
	
	public void saveTo(String targetFile, boolean overwrite) throws PelvibexException;
	
	public void resumeSaveTo(boolean removeTargetFile) throws PelvibexException;

	public void resumeSend() throws PelvibexException;
		
	public void cancelAllTransfers() throws PelvibexException;
	
	public void cancelTransfer(int consumerID) throws PelvibexException;
	
	public void suspendAllTransfers() throws PelvibexException;

	public void suspendTransfer(int consumerID) throws PelvibexException;
	
	public void setFragmentSize(int size);
	
	public int getFragmentSize();
	
	public void setWindowSize(int size);
	
	public int getWindowSize();
	
	public void setRequestTimeoutInterval(long interval);
	
	public long getRequestTimeoutInterval();
	
	public void setResponseTimeoutInterval(long interval);
	
	public long getResponseTimeoutInterval();
	

}
