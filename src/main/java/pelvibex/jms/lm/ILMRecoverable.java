/*
 * Adds to ILargeMessage the setters and hooks that a session uses to drive or resume a transfer:
 * message size, next fragment, source and resume files, message ID, the LMState, the owning
 * session, and per-consumer transfer threads.
 */
package pelvibex.jms.lm;

import pelvibex.jms.common.PelvibexException;

/**
 *
 * The interface ILMRecoverable
 */

 public interface ILMRecoverable extends ILargeMessage {

    public void setMessageSize(long size);

    public long getMessageSize() ;

    public void setNextFragment(long nextFragment);

    public long getNextFragment() ;

    public void setSourceFile(String file);

    public String getSourceFile() ;

    public int getStatusUpdateFrequency();

    public void setResumeFile(String file);

    public void setLargeMessageID(String msgID);

    public void raiseLMStatus( LMTransferStatus status, PelvibexException e);

    public LMState getLMState();

    public void setLMSession(ILMSession session);

    public void registerLMThread(ILMTransferThread thread);

    /**
     * Takes the consumer ID that the thread passed to registerLMThread reports through
     * getConsumerID.
     */
    public void unregisterLMThread(int consumerID);

}//end of interface
