/*
 * A JMS session over an XA queue session and an XA topic session that share one XAResource. Local
 * transaction control is blocked: commit and rollback always throw, and work is finished through
 * the XA resource instead. The XA lifecycle calls are cast to IPelvibexXASession and fan out to
 * both underlying sessions.
 */
package pelvibex.jms.runtime.common.xa;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.IPelvibexXASession;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.common.PelvibexSession;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TransactionInProgressException;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAResource;

public class PelvibexXASession extends PelvibexSession implements XASession, IPelvibexXASession, RtlErrorCodes
{
  private XAResource xaResource;

  private XAQueueSession xaQueueSession;
  private XATopicSession xaTopicSession;

  public PelvibexXASession( XAQueueSession queueSession,
                           XATopicSession topicSession,
                           XAResource xaResource
                         )throws JMSException
  {
    // The base session is always transacted with acknowledge mode SESSION_TRANSACTED, matching
    // the fixed values returned by getTransacted and getAcknowledgeMode.
    super( queueSession.getQueueSession(), topicSession.getTopicSession(),true, SESSION_TRANSACTED);
    this.xaQueueSession  = queueSession;
    this.xaTopicSession  = topicSession;
    this.xaResource     = xaResource;
  }

  /**
   * This object is itself the combined base session, so it returns itself.
   */
  public Session getSession() throws JMSException
  {
    return this;
  }

  /**
   * The same resource the queue session supplied when PelvibexXAConnection built this object.
   */
  public XAResource getXAResource()
  {
    return xaResource;
  }

  public boolean getTransacted() throws JMSException
  {
    return true;
  }

  public int getAcknowledgeMode() throws JMSException
  {
    return SESSION_TRANSACTED;
  }

  public void commit() throws JMSException
  {
    // Completion must come from the transaction manager through the XA resource, so a local commit
    // is always refused.
    throw new TransactionInProgressException(FMQI18Nutil.getL10NMsg(PelvibexXASession.class, "Cannot_call_commit_on_XASession."),"TRANSACTION_IN_PROGRESS");
  }

  public void rollback() throws JMSException
  {
    throw new TransactionInProgressException(FMQI18Nutil.getL10NMsg(PelvibexXASession.class, "Cannot_call_rollback_on_XASession."),"TRANSACTION_IN_PROGRESS");
  }

// IPelvibexXASession methods, delegated to the topic session first and then the queue session
  
  public void commitXaTransaction() throws pelvibex.jms.common.PelvibexException
  {
    ((IPelvibexXASession)this.xaTopicSession).commitXaTransaction();
    ((IPelvibexXASession)this.xaQueueSession).commitXaTransaction();
  }
  
  /**
   * If the topic rollback throws, the queue rollback is not attempted.
   */
  public void rollbackXaTransaction() throws pelvibex.jms.common.PelvibexException
  {
    ((IPelvibexXASession)this.xaTopicSession).rollbackXaTransaction();
    ((IPelvibexXASession)this.xaQueueSession).rollbackXaTransaction();
  }

  /**
   * Both sessions are told to start, topic first, with no result to check.
   */
  public void startXaTransaction()
  {
    ((IPelvibexXASession)this.xaTopicSession).startXaTransaction();
    ((IPelvibexXASession)this.xaQueueSession).startXaTransaction();
  }

  public boolean validityCheckForStartingTransaction()
  {
    // The && short-circuits: when the topic check is false, the queue check is not called. Either
    // false makes the result false.
    return ((IPelvibexXASession)this.xaTopicSession).validityCheckForStartingTransaction() &&  ((IPelvibexXASession)this.xaQueueSession).validityCheckForStartingTransaction();
  }

  public boolean endXaTransaction()
  {
    // Both end calls run before the results are combined, so the queue session is ended even when
    // the topic one reports false. The result is true only if both are true.
    boolean topicEnded = ((IPelvibexXASession)this.xaTopicSession).endXaTransaction();
    boolean queueEnded = ((IPelvibexXASession)this.xaQueueSession).endXaTransaction();
    if(topicEnded && queueEnded)
      return true;
    else return false;
  }

}
