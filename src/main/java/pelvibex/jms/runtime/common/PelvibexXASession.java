package pelvibex.jms.runtime.common;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.IPelvibexXASession;
import pelvibex.jms.runtime.RtlErrorCodes;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.jms.TransactionInProgressException;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAResource;

/**
 * @exclude
 */
public class PelvibexXASession extends PelvibexSession implements XASession, IPelvibexXASession, RtlErrorCodes
{
	private XAResource xaResource;
	private XAQueueSession xaQueueSession;
	private XATopicSession xaTopicSession;

	public PelvibexXASession(XAQueueSession xaQueueSession, XATopicSession xaTopicSession, XAResource xaResource) throws JMSException
	{
		// The values true and SESSION_TRANSACTED match getTransacted and getAcknowledgeMode below,
		// which are fixed for an XA session.
		super(xaQueueSession.getQueueSession(),xaTopicSession.getTopicSession(),true, SESSION_TRANSACTED);
		QueueSession queueSession=xaQueueSession.getQueueSession();
		TopicSession topicSession=xaTopicSession.getTopicSession();
		this.xaQueueSession=xaQueueSession;
		this.xaTopicSession=xaTopicSession;
		this.xaResource=xaResource;
	}


	/**
	 * The session itself already combines the queue and topic sessions, so it is returned as the
	 * plain Session view.
	 */
	public Session getSession() throws JMSException
	{
		return this;
	}


	/**
	 * Returns an XA resource for this XA session
	 *
	 * @return the associated XA resource
	 */
	public  XAResource getXAResource()
	{
		return xaResource;
	}

	/**
	 * Indicates whether an XA session is transacted. It always returns <code>true</code>
	 */
	@Override
	public boolean getTransacted() throws JMSException
	{
		return true;
	}

	/**
	 * Returns how messages delivered in this session are to be acknowledged. The method is significant only for
	 * onMessage(); it is not used in receive() or receiveNoWait(). It always returns 0 for XASession.
	 */
	@Override
	public int getAcknowledgeMode() throws JMSException
	{
		return SESSION_TRANSACTED;
	}

	/**
	 * Not supported on an XA session. It always throws TRANSACTION_IN_PROGRESS for the XA session
	 */
	@Override
	public void commit() throws JMSException
	{
		// On an XA session the transaction is driven only through the XAResource, so local commit
		// and rollback always throw TransactionInProgressException.
		throw new TransactionInProgressException(FMQI18Nutil.getL10NMsg(PelvibexXASession.class,"Cannot_call_commit_on_XASession."),
		"TRANSACTION_IN_PROGRESS");
	}


	@Override
	public void rollback() throws JMSException
	{
		throw new TransactionInProgressException(FMQI18Nutil.getL10NMsg(PelvibexSession.class,"Cannot_call_rollback_on_XASession."),
		"TRANSACTION_IN_PROGRESS");
	}

	/**
	 * The topic side commits before the queue side. If the topic commit throws, the queue side is
	 * left uncommitted.
	 */
	public void commitXaTransaction() throws PelvibexException
	{
		((IPelvibexXASession)xaTopicSession).commitXaTransaction();
		((IPelvibexXASession)xaQueueSession).commitXaTransaction();
	}

	/**
	 * Same order as commit: topic first, then queue. An exception on the topic side skips the
	 * queue rollback.
	 */
	public void rollbackXaTransaction() throws PelvibexException
	{
		((IPelvibexXASession)xaTopicSession).rollbackXaTransaction();
		((IPelvibexXASession)xaQueueSession).rollbackXaTransaction();
	}

	public void startXaTransaction()
	{
		((IPelvibexXASession)xaTopicSession).startXaTransaction();
		((IPelvibexXASession)xaQueueSession).startXaTransaction();
	}

	public boolean validityCheckForStartingTransaction()
	{
		// The && short-circuits, so the queue check runs only when the topic check passes.
		return (((IPelvibexXASession)xaTopicSession).validityCheckForStartingTransaction()&&
			   ((IPelvibexXASession)xaQueueSession).validityCheckForStartingTransaction());

	}
	public boolean endXaTransaction()
	{
		// Both sides are always ended, even if the first returns false. The result is true only
		// when both succeed.
		boolean status1=((IPelvibexXASession)xaTopicSession).endXaTransaction();
		boolean status2=((IPelvibexXASession)xaQueueSession).endXaTransaction();
		if((status1)&&(status2))
			return true;
		return false;
	}
}
