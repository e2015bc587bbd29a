/*
 * Forwards connection errors and advisory text to an optional JMS ExceptionListener, dropping them
 * when none is set.
 */
package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;

import javax.jms.ExceptionListener;

public class PelvibexExceptionListenerAdapter {
	private ExceptionListener exceptionListener = null;

	public synchronized void setExceptionListener(ExceptionListener listener)
	throws PelvibexException{
		// Replaces any earlier listener; passing null has the same effect as
		// removeExceptionListener.
		exceptionListener = listener;
	}

	/**
	 * Wraps the text in a PelvibexException and delivers it through onException.
	 */
	public void onAdvisory(String message){
		onException(new PelvibexException(message));
	}

	public void onException(PelvibexException ex){
		if (exceptionListener != null){
			try{
				// Anything the listener throws is swallowed, so delivering an error never fails
				// the caller.
				exceptionListener.onException(ex);
			}
			catch(Throwable th){
				//skip
			}
		}
	}

	public synchronized void removeExceptionListener()
	throws PelvibexException{
		exceptionListener = null;
	}

	public void printExceptionMessage(String message){
		onAdvisory(message);
	}
}
