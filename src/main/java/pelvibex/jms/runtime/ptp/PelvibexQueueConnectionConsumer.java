/*
 * Delivers messages from a queue connection consumer proxy into sessions taken from a server
 * session pool. For each message, deliverMessage draws a server session, unwraps an XA session to
 * its plain session, records it, and queues a pooled job carrying the message on that session. It
 * then starts the server session and calls sendReceiveRequest to ask the proxy for the next
 * message. close notifies every recorded session and clears the proxy and connection references,
 * so later calls that use them cannot follow. revalidate builds a new proxy for the same queue and
 * selector.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.PelvibexSession;
import pelvibex.jms.runtime.IConsumer;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.ptp.IQConnectionConsumer;
import pelvibex.jms.services.ptp.IQueueIndex;
import pelvibex.jms.util.IPelvibexQueue;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.XASession;

class PelvibexQueueConnectionConsumer
	implements ConnectionConsumer, IConsumer, RtlErrorCodes
{
	private ServerSessionPool serverSessionPool;
	private Queue queue;
	private String selector;

	private IQConnectionConsumer connConsumer;

	private PelvibexQueueConnection connection;

	/**
	 * Sessions that have received a delivery, each keyed by itself so a repeat put changes
	 * nothing; close notifies each one, and onSessionClose drops one.
	 */
	private Hashtable sessions;


	PelvibexQueueConnectionConsumer(

		PelvibexQueueConnection connection,
		Queue queue,
		String selector,
		IQConnectionConsumer connConsumer,
		ServerSessionPool serverSessionPool,
		int maxSessions)
	{
		this.connection = connection;
		this.serverSessionPool = serverSessionPool;
		this.connConsumer=connConsumer;
		this.queue = queue;
		this.selector = selector;

		this.sessions = new Hashtable();
	}


	/**
	 * Returns the server session pool associated with this connection
	 * consumer.
	 * 
	 * @return ServerSessionPool the server session pool associated with this
	 *         connection consumer
	 */
	public ServerSessionPool getServerSessionPool() throws JMSException
	{
		return serverSessionPool;
	}

	/**
	 * Closes the connection consumer.
	 * 
	 * <P>Since a provider typically allocates significant resources outside
	 * the JVM on behalf of a connection consumer, clients should close them
	 * when they are not needed. There is no need to do this for other JMS
	 * objects.</P>
	 */
	public void close() throws PelvibexException
	{
		try
		{
			connConsumer.close();
		}
		catch (PelvibexException e)
		{
			// With auto revalidation enabled, a failed remote close is swallowed so the local
			// cleanup below still runs; otherwise the exception propagates and no cleanup happens.
			if(!connection.isAutoRevalidationEnabled())
				throw e;
		}

		connConsumer=null;
	
		connection.onConsumerClose(this);
		connection=null;

		// Runs after the connection reference is cleared; each session gets onConsumerClose with
		// this consumer.
		for (Enumeration e = sessions.elements(); e.hasMoreElements();)
		{
			((PelvibexQueueSession) e.nextElement()).onConsumerClose(this);
		}
	}

	public boolean canDeliver()
	{
		return true;
	}

	int getToken()
	{
		// Returns -1 once close has cleared the proxy; otherwise the proxy must be a
		// PelvibexQConnectionConsumerProxy for the cast to succeed.
		if (connConsumer != null)
			return ((PelvibexQConnectionConsumerProxy) connConsumer).getToken();
		return -1;
	}

	void deliverMessage(PelvibexMessage message)
		throws UnsuccessfulOperationException, PelvibexException
	{
		boolean readRequested = false;
		try
		{
			ServerSession tempServerSession =
				serverSessionPool.getServerSession();
			if (tempServerSession == null)
			{
				throw new UnsuccessfulOperationException(
					PelvibexQueueConnectionConsumer.class,
					"Server_Session_Pool_Error__Null_Object_returned");
			}

			Session session = tempServerSession.getSession();

			// An XA session is unwrapped to its plain session, which must then be a
			// PelvibexSession.
			if (session instanceof XASession)
			{
				session = ((XASession) session).getSession();
			}

			// A session of any other type raises ClassCastException, which the catch below reports
			// like any other failure.
			PelvibexSession fiorSession = (PelvibexSession) session;
			fiorSession.checkQueueSessionForConnectionConsumer();
			sessions.put(fiorSession, fiorSession);

			// The helper links the message to both this consumer and the chosen session.
			QConnectionConsumerHelper consumerHelper=new QConnectionConsumerHelper(fiorSession,this);

			message.setConsumer(consumerHelper);

			if(queue!=null)
      			message.setJMSDestination(queue);

			// The job runs later on the session and hands the message to it through the helper.
			PelvibexQueueConnectionConsumerJob qccj = PelvibexQueueConnectionConsumerJob.getObject();
			qccj.setMessage(message);
			fiorSession.addConnectionConsumerJob(consumerHelper,
												message,qccj, false);

			tempServerSession.start();
			// Set before sendReceiveRequest, so if that call itself fails the catch does not
			// request again.
			readRequested = true;
			sendReceiveRequest();
		}
		catch (Throwable t)
		{
			// Failures are never thrown to the caller, only reported through the connection. A
			// failure before sendReceiveRequest still requests the next read below.
			if(TRACE.Subscriber > 0)
			  t.printStackTrace();
			String exceptionName=t.getClass().getName();
			PelvibexException fioran=new PelvibexException("Error_occured_dispatching_messages_to_Connection_Consumer",
       												exceptionName,t);
			connection.printExceptionMessage(fioran);
			// Example: the pool returns null, the exception is thrown before readRequested is set,
			// so after reporting, the next read is still requested unless close has cleared
			// connConsumer.
			if (!readRequested && connConsumer != null)
			{
				try
				{
					sendReceiveRequest();
				}
				catch (Throwable t2)
				{
					connection.printExceptionMessage(new PelvibexException("Error_occured_dispatching_messages_to_Connection_Consumer",
       												t2.getClass().getName(),t2));
				}
			}
		}
	}

	void sendReceiveRequest()
		throws UnsuccessfulOperationException, PelvibexException
	{
		try
		{
			// The connection is started before every read request.
			connection._start();
			connConsumer.read();
		}
		catch (PelvibexException e)
		{
			throw new UnsuccessfulOperationException("UNABLE_TO_START_CONNECTION_CONSUMER",e);
		}

	}

	void commitIndex(IQueueIndex index)
		throws UnsuccessfulOperationException, PelvibexException
	{
		try
		{
			connConsumer.commitIndex(index);
		}
		catch (PelvibexException e)
		{
			throw new UnsuccessfulOperationException("UNABLE_TO_COMMIT",e);
		}

	}

	void acknowledge(IPelvibexQueue queueIndexList)
		throws UnsuccessfulOperationException, PelvibexException
	{
		// Unlike commitIndex, exceptions here pass through unwrapped.
		connConsumer.commitIndexList(queueIndexList);
	}

	void onSessionClose(PelvibexQueueSession session)
	{
			if (sessions != null)
				sessions.remove(session);
	}

	void revalidate() throws JMSException
	{
		// The new proxy is told to route its deliveries back to this consumer.
		connConsumer = connection.createConnConsumerProxy(queue.getQueueName(),selector);
		((PelvibexQConnectionConsumerProxy)connConsumer).setMessageConsumer(this);
	}

}
