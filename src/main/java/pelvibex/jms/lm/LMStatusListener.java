package pelvibex.jms.lm;

import pelvibex.jms.common.PelvibexException;

/**
 *  A listener for large message status events
 */
public interface LMStatusListener {

	/**
	 * Takes the same arguments as ILMRecoverable.raiseLMStatus.
	 */
	public abstract void onLMStatus(LMTransferStatus status, PelvibexException e);

}//end of interface
