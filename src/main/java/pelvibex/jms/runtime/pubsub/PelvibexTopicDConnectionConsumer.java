package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.PelvibexSession;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.pubsub.ITopicDConnectionConsumer;
import pelvibex.jms.util.IPelvibexQueue;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

/**
 * This class denotes a consumer for distributed Connection Consumer.

 */

class PelvibexTopicDConnectionConsumer implements ConnectionConsumer, ISubscriber, RtlErrorCodes {

    //ServerSessionPool passed
    private ServerSessionPool sessionPool;

    //Topic Name
    private Topic topic;

    //subscription name for the connection consumer
    private String subscriptionName;

    //client Id
    private String clientId;

    //Providerside representation of the distributed connection consumer
    private ITopicDConnectionConsumer proxy;

    //PelvibexTopicConnection which owns this connection consumer
    private PelvibexTopicConnection connection;

    //list of all sessions delivering messages to ConnectionConsumers
    private Vector sessions;

    /**
     * True when the topic name contains * or #; sent to the server with index-list commits and
     * rollbacks.
     */
    private boolean hierarchical=false;

	/**
     * constructor
     */
	PelvibexTopicDConnectionConsumer(PelvibexTopicConnection connection, Topic topic,  String subscriptionName,
                                    ITopicDConnectionConsumer proxy,
	            ServerSessionPool sessionPool, int poolSize,
                PelvibexTopicConnectionProxy topicConnectionProxy, String clientId) {

		this.connection = connection;
		this.sessionPool = sessionPool;
        this.proxy = proxy;
        this.topic = topic;
        this.subscriptionName = subscriptionName;
        this.clientId = clientId;

        sessions =  new Vector();

        try
        {
            String s = this.topic.getTopicName();
            if (s != null)
            {
             // A topic name with a * or # wildcard makes this consumer hierarchical.
             if(s.indexOf("*")!=-1 || s.indexOf("#")!=-1)
             {
              hierarchical=true;
             }
            }
        }catch (Throwable th)
        {
         // If the name cannot be read, only a warning is printed and the consumer stays
         // non-hierarchical.
         System.out.println(FMQI18Nutil.getL10NMsg(PelvibexMessageBrowser.class, "Warning.PelvibexTopicDConnectionConsumer.toBeFilled0", th));
        }
	}

    /**
     * returns the server session pool
     * @return ServerSessionPool passed to this connection consumer
     * @throws javax.jms.JMSException
     */
	public ServerSessionPool getServerSessionPool() throws JMSException {
		return sessionPool;
	}

    /**
     * close this connection consumer
     * @throws pelvibex.jms.common.PelvibexException
     */
	public void close() throws PelvibexException {
		// The server-side consumer is closed before the connection and the sessions are told, and
		// proxy and connection are cleared, so this object is not usable afterwards.
		proxy.close();

		proxy = null;
		connection.onConsumerClose(this);
		connection = null;

		Enumeration enumeration = sessions.elements();

		while( enumeration.hasMoreElements() )
			((PelvibexTopicSession)enumeration.nextElement()).onConsumerClose(this);
	}

    // messages are not delivered from a session delivery thread
    public boolean canDeliver() {
        // Delivery is refused on a session delivery thread.
        return !(Thread.currentThread() instanceof SessionThread);
    }

    int getToken() {
        // -1 once the proxy has been cleared by close.
        if(proxy != null)
        return ((PelvibexTopicDConnectionConsumerProxy) proxy).getToken();
        else return -1;
    }
	/**
     * returns hierarchical
     */
	boolean  isConsumerHierarchical()
	{
	 return hierarchical;
	}

	void setTopicSubscriber(PelvibexTopicSubscriber proxy)
	{
	}
    /**
     * Delivers a received message to the connection consumer. A ServerSession
     * is picked up from associated pool. The session delivery thread is started
     * @param msg message to be delivered to the connection consumer
     * @throws pelvibex.jms.common.UnsuccessfulOperationException
     * @throws pelvibex.jms.common.PelvibexException
     */
	void deliverMessage(PelvibexMessage msg)
		throws UnsuccessfulOperationException, PelvibexException {
		try {
			logTrace(FMQI18Nutil.getL10NMsg(PelvibexTopicDConnectionConsumer.class, "Delivering_msg_with_db_index_", new Long(msg.getGMSIndex())));
			ServerSession ss = sessionPool.getServerSession();
			PelvibexSession fs = (PelvibexSession) ss.getSession();
			logTrace(FMQI18Nutil.getL10NMsg(PelvibexTopicDConnectionConsumer.class, "Adding_message_to_server_Session_", new Integer(ss.hashCode()), new Integer(fs.hashCode())));
			fs.checkTopicSessionForConnectionConsumer();

			//add this session to list of sessions delivering messages to ConnectionConsumer
			if (sessions.contains(fs) == false)
				sessions.addElement(fs);

			// The helper ties the message to the server session and this consumer; the job reads
			// it back to find the session to deliver on.
			msg.setConsumer(new TopicDConnectionConsumerHelper(fs, this));
            try
            {
                msg.setJMSDestination(topic);
            }catch (Exception e)
            {
                throw new UnsuccessfulOperationException(PelvibexTopicSubscriber.class, "MESSAGE_PROPERTY_SET_ERROR",
                    "Failed_to_set_JMSDestination_for_message_while_sending_it,Exception_occurred", e);
            }

            PelvibexTopicDConnectionConsumerJob job = new PelvibexTopicDConnectionConsumerJob();
			job.setMessage(msg);
			// The job is queued on the session before the server session is started, so start
			// finds work waiting.
			fs.addConnectionConsumerJob(this, msg, job, false);
			logTrace(FMQI18Nutil.getL10NMsg(PelvibexTopicDConnectionConsumer.class, "Message_added._Starting_server_session_", new Integer(ss.hashCode())));

			ss.start();
		} catch (Throwable e) {
                    if(TRACE.ConnectionConsumer > 1)e.printStackTrace();
			String tName = e.getClass().getName();
			PelvibexException we = new PelvibexException("Error_occured_dispatching_messages_to_Connection_Consumer", tName);
			connection.printExceptionMessage(we);
		}
	}

    /**
     * starts the connection and the connection consumer
     * @throws pelvibex.jms.common.UnsuccessfulOperationException
     * @throws pelvibex.jms.common.PelvibexException
     */
	void sendReceiveRequest()
		throws UnsuccessfulOperationException, PelvibexException {
		try {
			// The connection is started before the server is asked to start this consumer.
			connection._start();
			proxy.startConnConsumer();
		} catch (PelvibexException fme) {
			throw new UnsuccessfulOperationException("DCONNECTION_CONSUMER_START", fme);
		} catch (JMSException je) {
			throw new UnsuccessfulOperationException("DCONNECTION_CONSUMER_START", je);
		}
	}

    /**
     * commit indexList in server for Distributed Connection Consumer
     * @param indexList IndexList to be committed
     * @throws pelvibex.jms.common.UnsuccessfulOperationException
     * @throws pelvibex.jms.common.PelvibexException
     */
	void commitIndex(long indexList)
		throws UnsuccessfulOperationException, PelvibexException {
		try {
			proxy.commitIndex(indexList);
		} catch (PelvibexException fme) {
			throw new UnsuccessfulOperationException("DCONNECTION_CONSUMER_COMMIT", fme);
		}
	}

    /**
     * commit indexList in server for Distributed Connection Consumer
     * @param activeList ActiveList to be committed...This is for Hierarchical
     * @param indexList IndexList to be committed
     * @throws pelvibex.jms.common.UnsuccessfulOperationException
     * @throws pelvibex.jms.common.PelvibexException
     */
	void commitHierarchically(String activeList, long indexList)
		throws UnsuccessfulOperationException, PelvibexException {
		try {
			proxy.commitHierarchically(activeList, indexList);
		} catch (PelvibexException fme) {
			throw new UnsuccessfulOperationException("DCONNECTION_CONSUMER_COMMIT", fme);
		}
	}

    /**
     * rollback to last committed index
     * @throws pelvibex.jms.common.UnsuccessfulOperationException
     * @throws pelvibex.jms.common.PelvibexException
     */
	void rollback()
		throws UnsuccessfulOperationException, PelvibexException {
		try {
			proxy.rollback();
		} catch (PelvibexException fme) {
			throw new UnsuccessfulOperationException("DCONNECTION_CONSUMER_ROLLBACK", fme);
		}
	}

    /**
     * rolls back the list of indices in the list on the server.
     * @param indexList list of indices to be rolled back
     * @throws pelvibex.jms.common.UnsuccessfulOperationException
     * @throws pelvibex.jms.common.PelvibexException
     */
	void rollbackIndices(IPelvibexQueue indexList)
		throws UnsuccessfulOperationException, PelvibexException {
		try {
			logTrace(FMQI18Nutil.getL10NMsg(PelvibexTopicDConnectionConsumer.class, "Rolling_back_"));
			proxy.rollbackIndexList(indexList,isConsumerHierarchical());
		} catch (PelvibexException fme) {
			throw new UnsuccessfulOperationException("DCONNECTION_CONSUMER_ROLLBACK", fme);
		}
	}

    /**
     * Acknowledge
     * @param iStrings list of indices to be committed
     */
	void acknowledge(IPelvibexQueue iStrings) throws PelvibexException
	{
		proxy.commitIndexList(iStrings,isConsumerHierarchical());
	}

    /**
     * called by underlying session when session is being closed
     * @param session session being closed
     */
	void onSessionClose(PelvibexTopicSession session) {
		if (sessions != null)
			sessions.removeElement(session);
	}

    /**
     * revalidates on server restart. obtains proxy for this consumer and
     * calls <code>sendReceiveRequest</code> on it
     * @throws javax.jms.JMSException
     */
	void revalidate() throws JMSException
	{
        // A new server-side proxy replaces the old one and this consumer is reattached to it
        // before receiving is restarted; connection must still be set, so this cannot follow
        // close.
        proxy = connection.createDurableConnectionConsumerProxy(topic.getTopicName(), subscriptionName, clientId);
        ((PelvibexTopicDConnectionConsumerProxy)proxy).setMessageConsumer(this);
		sendReceiveRequest();
	}

	private void logTrace(String str) {
		if(TRACE.ConnectionConsumer > 0)
			System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicDConnectionConsumer.class, "[PelvibexDConnectionConsumer]_", str));
	}
}
