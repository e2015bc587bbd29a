/*
 * Declares a queue session that can start sending or receiving a large message, each given as an
 * ILMRecoverable, and that reports its owning ILMConnection.
 */
package pelvibex.jms.lm;

import pelvibex.jms.common.PelvibexException;

import javax.jms.JMSException;
import javax.jms.QueueSession;

/**
 *
 * The interface ILMSession
 */

 public interface ILMSession extends QueueSession {


    public void startLMSend(ILMRecoverable message, boolean large) throws PelvibexException, JMSException;

    public void startLMReceive(ILMRecoverable message, boolean resume, boolean isQueue) throws PelvibexException;

    public ILMConnection getOwnerConnection();

}//end of interface
