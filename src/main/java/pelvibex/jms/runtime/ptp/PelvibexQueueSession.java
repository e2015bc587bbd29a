/*
 * Implements the point-to-point JMS session. It creates queues, receivers, senders, browsers and
 * messages, passing server-side work to an IQueueSession proxy that may be dropped to null after
 * an I/O failure when auto revalidation is on. Delivery runs through a job queue that a
 * PTPSessionThread, or run() inline, drains in run_Consumers. startSession, stopSession and close
 * steer that loop through the running, consumingEnabled and stopRequested flags, startStopLock and
 * jobLock. Transactions gather sender groups, receiver acknowledgements and the
 * per-connection-consumer unacked index queues in consumerIndexTable, which is guarded by ackLock.
 * After a reconnect, revalidate rebuilds the proxy and every child and resends a commit left
 * pending.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.ResourceClosedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.jm.PelvibexJob;
import pelvibex.jms.lm.ILMConnection;
import pelvibex.jms.lm.ILMRecoverable;
import pelvibex.jms.lm.ILMSession;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.runtime.PelvibexSession;
import pelvibex.jms.runtime.IConsumer;
import pelvibex.jms.runtime.RTLConstants;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.common.lm.LMReceiverThread;
import pelvibex.jms.runtime.common.lm.LMSendProcessor;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexBytesMessage;
import pelvibex.jms.services.msg.def.PelvibexMapMessage;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.msg.def.PelvibexObjectMessage;
import pelvibex.jms.services.msg.def.PelvibexStreamMessage;
import pelvibex.jms.services.msg.def.PelvibexTextMessage;
import pelvibex.jms.services.nm.LdapQueue;
import pelvibex.jms.services.ptp.IQueueAcknowledgement;
import pelvibex.jms.services.ptp.IQueueBrowser;
import pelvibex.jms.services.ptp.IQueueReceiver;
import pelvibex.jms.services.ptp.IQueueSender;
import pelvibex.jms.services.ptp.IQueueSession;
import pelvibex.jms.util.Converter;
import pelvibex.jms.util.PelvibexListImpl;
import pelvibex.jms.util.PelvibexQueueImpl;
import pelvibex.jms.util.IPelvibexList;
import pelvibex.jms.util.IPelvibexQueue;
import pelvibex.jms.util.IMeasureableResource;
import pelvibex.jms.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.ResourceAllocationException;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Delivery thread uses following mechanism.
 * After session start the delivery thread will be created and runs the "Dispatch Jobs" present in the jobQueue.<br>
 * Thread will wakeup when some jobs present in the jobQueue.<br>
 * If we call stop() or close(), a StopSessionJob will be inserted in to the jobQueue, and the caller
 * waits on "jobLock" while a job is executing.
 */
public class PelvibexQueueSession extends PelvibexSession implements
        QueueSession, ILMSession, RtlErrorCodes {
	/**
	 * Name given to every PTPSessionThread this session starts.
	 */
	public static String THREAD_NAME = "PelvibexMQ PTP Session Thread";
    /**
     * Bound passed to Object.wait(long), so it is in milliseconds, that stopSession and close wait
     * for a running job. The constructor replaces the default with the server's setting. A value
     * of 0 makes Object.wait block until notified.
     */
    public long SESSION_STOP_TIMEOUT = RTLConstants.DEFAULT_SESSION_STOP_TIMEOUT;

	/**
	 * An object that represents the protocol level session object between client
	 * and server
	 */
	protected IQueueSession m_sessionProxy = null;
	/**
	 * Session-level listener for connection-consumer delivery through deliverMessage. revalidate
	 * clears it while children are rebuilt and then restores it.
	 */
	protected MessageListener m_messageListener;
	/**
	 * Connection that created this session. It supplies server properties, revalidation counters
	 * and sync objects, and reconnect handling.
	 */
	PelvibexQueueConnection m_ownerConnection = null;
	/**
	 * When true, getAcknowledgeMode reports SESSION_TRANSACTED whatever m_nAcknowledgeMode holds,
	 * and commit and rollbackToServer/rollbackToLocal become legal.
	 */
	boolean m_bTransacted;

    /**
     * For non-transacted sessions the constructor leaves this as CLIENT_ACKNOWLEDGE,
     * AUTO_ACKNOWLEDGE or DUPS_OK_ACKNOWLEDGE, since SESSION_TRANSACTED is mapped to AUTO.
     */
    int m_nAcknowledgeMode;
	/**
	 * Volatile so the dispatch loop, running on another thread, sees close() promptly and leaves
	 * its loop.
	 */
	volatile boolean m_bClosed;
	/**
	 * Dispatch thread reference. run_Consumers overwrites it with the current thread, so after
	 * run() drains jobs inline it can name a caller's thread. stopSession and close set it to null
	 * so a later start creates a fresh thread.
	 */
	Thread m_ptpSessionThread = null;

	/**
	 * Bytes counted by addData since the last commit or rollback. Every commit and rollback path
	 * resets it to zero, and validityCheckForStartingTransaction needs it at zero or below.
	 */
	private int bufferUsed;
	/**
	 * Transaction buffer limit from the server properties, checked in addData.
	 */
	private int maxBufferSize;

	/**
	 * List of all active senders created by this session
	 */
	private PelvibexQueueSenderList senderList;

	/**
	 * List of all active receivers created by this session
	 */
	private PelvibexQueueReceiverList receiverList;

	/**
	 * List of all active browser created by this session
	 */
	private IPelvibexList browserList;

	/**
	 * Pending PelvibexJob objects: dispatch jobs from notifyMessageArrival, connection-consumer
	 * jobs and StopSessionJob wake-ups. run_Consumers consumes them.
	 */
	private IPelvibexQueue jobQueue;

	/**
	 * Monitor for the running flag. The dispatch loop waits on it while the session is stopped,
	 * and startSession notifies it.
	 */
	private Object startStopLock = new Object();

    /**
     * Monitor for jobExecuting. stopSession and close wait on it; the dispatch loop notifies it
     * after a job when the session is closed or a stop was requested, or when a non-waiting drain
     * finds the queue empty.
     */
    private Object jobLock = new Object();

    /**
     * True from enableConsumption until stopSession or close. It keeps the dispatch loop alive and
     * decides whether creating the first receiver or browser must start the session thread.
     */
    private volatile boolean consumingEnabled = false;

	/**
	 * Set by stopSession and cleared by enableConsumption. While set, the dispatch loop notifies
	 * jobLock waiters after every job.
	 */
	private volatile boolean stopRequested = false;
	/**
	 * Started state seen by the dispatch loop. It is first copied from the connection status, set
	 * by startSession and cleared by stopSession.
	 */
	private volatile boolean running;
    /**
     * Set by the dispatch loop before it takes a job and cleared afterwards under jobLock.
     * stopSession and close wait only while it is true.
     */
    private boolean jobExecuting = false;

    /**
     * Set only by the two-argument constructor. It makes isGlobalTrxActive possible and gives
     * temporary queues a storage type.
     */
    private boolean xaSession = false;
	/**
	 * True between startXaTransaction and endXaTransaction. commit, commitPendingTransaction and
	 * both rollback variants refuse to run while it is set.
	 */
	private boolean xaTransactionActive = false;
	/**
	 * Reset to true by startXaTransaction and cleared by deliverMessage when a message is taken
	 * inside a global transaction. endXaTransaction reports it.
	 */
	private boolean xaReadOnly = true;
    /**
     * Compression manager name from the factory metadata. Each created message gets it when it is
     * non-null.
     */
    private String compressionManager;
	//table which maps the consumers in this connection with the corresponding
	//unacked list
	private Hashtable consumerIndexTable = null;
    /**
     * Enclosing session, if any. When set, ack() delegates to it instead of acknowledging this
     * session's receivers.
     */
    PelvibexSession m_ownerSession = null;
	/**
	 * Guards the per-consumer unacked index queues while deliverMessage pushes indexes and while
	 * acknowledgements are assembled from consumerIndexTable.
	 */
	private Object ackLock = new Object();

    /**
     * Message group from a commit that failed under auto revalidation. resendPendingCommit sends
     * it again and clears it during revalidate.
     */
    private PTPMessageGroup pendingGroup = null;
    /**
     * Acknowledgement paired with pendingGroup. resendPendingCommit resends only when both are
     * non-null.
     */
    private IQueueAcknowledgement pendingAcknowledgement = null;

    /**
     * Validates and stores the transaction and acknowledgement settings, then reads the
     * transaction buffer limit and the stop timeout from the owner connection's server properties.
     * It creates the job queue and the child lists and picks up the compression manager. A
     * transacted session accepts any mode value, because the validation applies only to
     * non-transacted ones.
     */
    public PelvibexQueueSession(PelvibexQueueConnection connection,
                               IQueueSession sessionProxy, boolean transacted,
                               int acknowledgeMode) throws InvalidArgumentException,
            PelvibexException {
        // Example: transacted false with mode 99 throws InvalidArgumentException, while transacted
        // false with SESSION_TRANSACTED passes here and is then mapped below.
        if ((!transacted) && (acknowledgeMode != CLIENT_ACKNOWLEDGE) && (acknowledgeMode!=AUTO_ACKNOWLEDGE) && (acknowledgeMode!=DUPS_OK_ACKNOWLEDGE)
                && (acknowledgeMode != SESSION_TRANSACTED))
            throw new InvalidArgumentException(PelvibexQueueSession.class, "INVALID_ARGUMENTS_ERROR",
                    "PelvibexQueueSession.PelvibexQueueSession.toBeFilled0");

        m_sessionProxy = sessionProxy;
        m_ownerConnection = connection;
        // A non-transacted session asking for SESSION_TRANSACTED is stored as AUTO_ACKNOWLEDGE, so
        // later mode checks see only CLIENT, AUTO or DUPS_OK.
        if ((!transacted) && (acknowledgeMode == SESSION_TRANSACTED))
            m_nAcknowledgeMode = AUTO_ACKNOWLEDGE;
        else
            m_nAcknowledgeMode = acknowledgeMode;

        m_bTransacted = transacted;

        jobQueue = new PelvibexQueueImpl();
        // The session starts in the running state only if the connection is already started;
        // otherwise the dispatch loop waits for startSession.
        running = m_ownerConnection.getStatus();
        maxBufferSize = m_ownerConnection.getServerProperties().getMaxTransactionBufferSize();
        this.SESSION_STOP_TIMEOUT = m_ownerConnection.getServerProperties().getSessionStopTimeout();

        senderList = new PelvibexQueueSenderList();
        receiverList = new PelvibexQueueReceiverList();
        browserList = new PelvibexListImpl();
        consumerIndexTable = new Hashtable();

        if (m_bTransacted) // needed only if transacted
        {
            bufferUsed = 0;
        }

        // Read once here. Changes to the factory metadata after this point do not reach messages
        // created by this session.
        compressionManager = m_ownerConnection.parentConnectionFactory.getConnectionFactoryMetaData().getCompressionManager();
        m_bClosed = false;
    }

	/**
	 * XA variant: always transacted and passes CLIENT_ACKNOWLEDGE, which getAcknowledgeMode hides
	 * behind SESSION_TRANSACTED. Setting xaSession afterwards enables isGlobalTrxActive and the XA
	 * storage type for temporary queues.
	 */
	public PelvibexQueueSession(PelvibexQueueConnection connection,
			IQueueSession sessionProxy) throws InvalidArgumentException,
			PelvibexException {
		this(connection, sessionProxy, true, CLIENT_ACKNOWLEDGE);
		xaSession = true;
	}

	/**
	 * True for non-transacted AUTO_ACKNOWLEDGE and DUPS_OK_ACKNOWLEDGE sessions, the only
	 * non-CLIENT modes the constructor keeps. False for transacted or client-acknowledged
	 * sessions.
	 */
	public boolean isAutoOrDelayedAcked() {
		if (m_bTransacted || (m_nAcknowledgeMode == CLIENT_ACKNOWLEDGE))
			return false;
		else
			return true;
	}

	/**
	 * True only for a non-transacted session in AUTO_ACKNOWLEDGE, the case in which deliverMessage
	 * commits each index right after the listener returns.
	 */
	public boolean isAutoAcked() {
		if (!m_bTransacted && (m_nAcknowledgeMode == AUTO_ACKNOWLEDGE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for a non-transacted DUPS_OK_ACKNOWLEDGE session; deliverMessage neither records
     * nor commits indexes for such sessions.
     */
    public boolean isDelayedAcked() {
		if (!m_bTransacted && (m_nAcknowledgeMode == DUPS_OK_ACKNOWLEDGE)) {
            return true;
        } else {
            return false;
        }
    }

    public ILMConnection getOwnerConnection() {
		return m_ownerConnection;
	}

	/**
	 * Returns a boolean value indicating whether the session is in tranacted
	 * mode.
	 * 
	 * @return a boolean value indicating whether the session is in tranacted
	 *         mode.
	 */
	public boolean getTransacted() throws PelvibexException {
		return m_bTransacted;
	}

	/**
	 * Returns the message listener that is set on this session.
	 * 
	 * @return the message listener that is set on this session.
	 */
	@Override
	public MessageListener getMessageListener() throws PelvibexException {
		return this.m_messageListener;
	}

	/**
	 * Returns the acknowledge mode as set during the creation of this session.
	 * 
	 * @return the acknowledge mode as set during the creation of this session.
	 */
	public int getAcknowledgeMode() {
		// Example: a session built with transacted true and CLIENT_ACKNOWLEDGE reports
		// SESSION_TRANSACTED, and a non-transacted one built with SESSION_TRANSACTED reports
		// AUTO_ACKNOWLEDGE.
		int ackMode;
		if (m_bTransacted) {
			ackMode = SESSION_TRANSACTED;
		} else {
			ackMode = m_nAcknowledgeMode;
		}

		return ackMode;
	}

    public PelvibexSession getOwnerSession() {
        return m_ownerSession;
    }

    /**
	 * Returns all the unacked lists of consumers when a connection consumer
	 * uses it.
	 */
	public IQueueAcknowledgement getConnectionConsumerInfo()
			throws PelvibexException {
		// Builds a fresh acknowledgement that maps each connection consumer's token to its unacked
		// index queue from consumerIndexTable. Holding ackLock keeps deliverMessage from pushing
		// an index during the walk.
		IQueueAcknowledgement info = new PelvibexQueueAcknowledgement();

		synchronized (ackLock) {
			Enumeration allConsumers = consumerIndexTable.keys();
			PelvibexQueueConnectionConsumer connectionConsumer;
			while (allConsumers.hasMoreElements()) {
				connectionConsumer = (PelvibexQueueConnectionConsumer) allConsumers
						.nextElement();
				info.setConnectionConsumerInfo(connectionConsumer.getToken(),
						(IPelvibexQueue) consumerIndexTable.get(connectionConsumer));
			}
		}

		return info;
	}

    /**
     * Returns the unacked list for the specific consumer
     */
    @Override
    public IPelvibexQueue getUnackedListForConsumer(IConsumer consumer) throws ResourceClosedException, PelvibexException {
        // Returns null for a consumer that has not yet had a message through deliverMessage,
        // because entries are created lazily there.
        if (m_bClosed) {
            throw new ResourceClosedException(PelvibexQueueSession.class, "SESSION_CLOSED","PelvibexQueueSession.getUnackedListForConsumer.toBeFilled1");
        }

        return (IPelvibexQueue)consumerIndexTable.get(consumer);
    }

    /**
	 * Sets the session's distinguished message listener.
	 * 
	 * @param listener
	 *            the session's distinguished message listener
	 */
	public void setMessageListener(MessageListener listener)
			throws javax.jms.IllegalStateException, PelvibexException {
		// Clearing the listener with null does not stop receivers; it only skips the start call
		// below.
		if (m_bClosed)
			throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,"SESSION_CLOSED","PelvibexQueueSession.setMessageListener.toBeFilled2"));

        this.m_messageListener = listener;

        // Receivers are started only when the connection is running and a real listener is set.
        // Otherwise they are started later by enableConsumption.
        if ((m_ownerConnection.getStatus()) && (m_messageListener != null)) {
            this.receiverList.start();
        }
    }
    public void setOwnerSession(PelvibexSession ownerSession) {
        this.m_ownerSession = ownerSession;
    }

    /**
	 * Adds the message data to the buffer info. This information is used to
	 * compute whether the buffer limit has reached or not.
	 * 
	 * @param msg
	 *            whose size is used in buffer computation
	 */
	public synchronized void addData(ICommonMessage msg)
			throws ResourceAllocationException, PelvibexException {
		// A null message adds nothing. Otherwise the message's buffer size is added to bufferUsed
		// unless that would reach the limit.
		if (msg == null)
			return;

		// Compute the size of the message and add it to the total

		int msgDataSize = msg.getBufferSize();

		// Compute the total message size and find if it has , exceeded the
		// limit.

		if (bufferUsed > 0 && bufferUsed + msgDataSize >= maxBufferSize) {
			throw new ResourceAllocationException(FMQI18Nutil
					.getL10NMsg(PelvibexQueueSession.class,
							"PelvibexQueueSession.addData.toBeFilled3"),
					"BUFFER_SIZE_LIMIT_EXCEEDED_ERROR");
		}
		bufferUsed += msgDataSize;
	}

	/**
	 * Creates a Queue object for the given queue name.
	 * 
	 * @param queueName
	 *            the name of the queue
	 * @return Queue for the queue name
	 * @see pelvibex.jms.runtime.ptp.PelvibexQueue
	 */
	public Queue createQueue(String queueName) throws JMSException {
        // Null names and names containing '*' are rejected before any server call. A closed
        // session is rejected after the null check.
        if (queueName == null)
            throw new InvalidArgumentException(PelvibexQueueSession.class, "INVALID_ARGUMENTS_ERROR",
                    "PelvibexQueueSession.createQueue.toBeFilled4");

        if (m_bClosed)
            throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class, "Session_has_been_closed"),
                    "SESSION_CLOSED");

        if (queueName.indexOf('*') != -1)
            throw new InvalidArgumentException(PelvibexQueueSession.class, "INVALID_ARGUMENTS_ERROR",
                    "PelvibexQueueSession.createQueue.toBeFilled5", queueName);

        // The converted name is used both for the server lookup and for the fallback metadata, so
        // the Queue always carries the converted form.
        String temp = Converter.toPelvibexJMSString(queueName);

        QueueMetaData qmd = null;
        try {
            // With no proxy, because it was dropped earlier, no server lookup happens and the
            // queue is built from local metadata only.
            if (m_sessionProxy != null)
                qmd = m_sessionProxy.getQueue(temp);
        } catch (PelvibexException e) {
            // A KERNEL_IO_ERROR under auto revalidation drops the proxy instead of failing. This
            // and later calls then work locally until revalidate installs a new proxy. Every other
            // error propagates.
            if (!e.getErrorCode().equals("KERNEL_IO_ERROR"))
                throw e;
            else {
                if (!m_ownerConnection.isAutoRevalidationEnabled())
                    throw e;
                else
                    m_sessionProxy = null;
            }
        }
        // Fallback metadata holds only the name, so a queue created without the server has no
        // server-side attributes.
        if (qmd == null) {
            qmd = new QueueMetaData();
            qmd.setName(temp);
        }

        return new PelvibexQueue(qmd);
    }

    /**
	 * Creates a QueueReceiver object to receive messages from the specified
	 * queue.
	 * 
	 * @param queue
	 *            the queue to access
	 * @return QueueReceiver to receive messages from the argument queue
	 */
	public QueueReceiver createReceiver(Queue queue) throws JMSException {


        // Delegates with a null selector, which createReceiver passes straight to the proxy.
        return createReceiver(queue, null);
    }

    /**
	 * Creates a QueueReceiver object to receive messages from the specified
	 * queue using a message selector.
	 * 
	 * @param queue
	 *            the queue to access
	 * @param messageSelector
	 *            only messages with properties matching the message selector
	 *            expression are delivered.
	 * @return QueueReceiver to receive messages from the argument queue using
	 *         message selector
	 */
	public synchronized QueueReceiver createReceiver(Queue queue,
			String messageSelector) throws JMSException {

        // Checks are ordered null queue, then closed session, so a null queue on a closed session
        // reports the invalid destination.
        if (queue == null)
            throw new InvalidDestinationException(
                    "INVALID_ARGUMENTS_ERROR",
                    "Failed to execute createReceiver,queueName is passed as null");

        if (m_bClosed)
            throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class, "Session_has_been_closed"),
                    "SESSION_CLOSED");

        // enableConsumption starts the thread only when consumers or browsers exist. The first
        // receiver created after consumption was enabled must therefore start it here.
        if (consumingEnabled && receiverList.isEmpty())
            ensureSessionThread();

        IQueueReceiver queueReceiver = null;
        Object currRcvr = null;
        try {
            // With no proxy the receiver is created without a server-side counterpart. revalidate
            // later calls revalidateOnServerRestart on every listed receiver.
            if (m_sessionProxy != null)
                queueReceiver = m_sessionProxy.createQueueReceiver(queue
                        .getQueueName(), messageSelector);
        } catch (PelvibexException e) {
            if (TRACE.Session > 1)
                e.printStackTrace();
            String errorCode = e.getErrorCode();
            // Selector and destination errors are turned into the matching JMS exception types
            // with the original linked. KERNEL_IO_ERROR follows the same drop-the-proxy rule as
            // createQueue.
            if ("INVALID_MESSAGE_SELECTOR".equals(errorCode)) {
                InvalidSelectorException invalidSelExp = new InvalidSelectorException(
                        "INVALID_MESSAGE_SELECTOR", " selecter = "
                                + messageSelector);
                invalidSelExp.setLinkedException(e);
                throw invalidSelExp;
            } else if ("INVALID_DESTINATION_HANDLE".equals(errorCode)) {
                InvalidDestinationException invalidDestExp = new InvalidDestinationException(
                        "INVALID_DESTINATION_HANDLE", "queue name = "
                                + queue.getQueueName());
                invalidDestExp.setLinkedException(e);
                throw invalidDestExp;
            } else if (!"KERNEL_IO_ERROR".equalsIgnoreCase(errorCode)) {
                throw e;
            } else {
                if (!m_ownerConnection.isAutoRevalidationEnabled())
                    throw e;
                else
                    m_sessionProxy = null;
            }
        }

        PelvibexQueueReceiver pelvibexQueueReceiver = new PelvibexQueueReceiver(this,
                queueReceiver, messageSelector, queue);
        // This re-tests m_sessionProxy after the call, so a proxy dropped in the catch block
        // leaves the receiver unstarted and unlinked.
        if (m_sessionProxy != null) {
            // For non-LPC connections the proxy receiver is told which client receiver to feed;
            // the cast assumes the proxy type used on that path.
            if (!m_ownerConnection.getConnectionFactoryMetaData().isForLPC()) {
                ((PelvibexQueueReceiverProxy) queueReceiver)
                        .setMessageReceiver(pelvibexQueueReceiver);
            }
            if (m_ownerConnection.getStatus()) {
                pelvibexQueueReceiver.start();
            }
        }
        // Every receiver is listed, even one without a proxy, so start, stop, commit, close and
        // revalidate reach it.
        this.receiverList.addReceiverToList(pelvibexQueueReceiver);

        return pelvibexQueueReceiver;
    }

	/**
	 * Creates a QueueBrowser object to peek at the messages on the specified
	 * queue.
	 * 
	 * @param queue
	 *            the queue to access
	 * @return QueueBrowser to peek at the messages on the argument queue
	 */
	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		// Delegates with a null selector.
		return this.createBrowser(queue, null);
	}

	/**
	 * Creates a QueueBrowser object to peek at the messages on the specified
	 * queue.
	 * 
	 * @param queue
	 *            the queue to access
	 * @param messageSelector
	 *            only messages with properties matching the message selector
	 *            expression are delivered.
	 * @return QueueBrowser to peek at the messages on the argument queue using
	 *         message selector
	 */
	public synchronized QueueBrowser createBrowser(Queue queue,
			String messageSelector) throws JMSException, PelvibexException {
        // The null check comes before the closed check, as in createReceiver.
        if(queue == null)
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR",
                    "Failed to execute createBrowser,queueName is passed as null");
        
        if (m_bClosed)
			throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class, "Session_has_been_closed"),
                    "SESSION_CLOSED");
        IQueueBrowser queueBrowser = null;
        try {
            queue.getQueueName();
        } catch (JMSException ignored) {

        }
        // Mirrors createReceiver: the first browser created after consumption was enabled starts
        // the session thread.
        if (consumingEnabled && browserList.isEmpty())
            ensureSessionThread();

        // createQueueBrowser maps the server errors. It returns null when there is no proxy or
        // when it dropped the proxy after KERNEL_IO_ERROR.
        queueBrowser = createQueueBrowser(queue.getQueueName(), messageSelector);
        PelvibexQueueBrowser pelvibexQueueBrowser = new PelvibexQueueBrowser(this,
                queueBrowser, messageSelector, queue);
        // Listed so close and revalidate can reach the browser, and removed again through
        // removeBrowserFromList.
        browserList.pushBack(pelvibexQueueBrowser);
        return pelvibexQueueBrowser;
    }

	/**
	 * Creates a Sender object to send messages to the specified queue.
	 * 
	 * @param queue
	 *            the queue to send messages to
	 */
	public QueueSender createSender(Queue queue) throws JMSException {
        // A null queue is allowed and creates an unidentified sender. Otherwise only PelvibexQueue
        // and LdapQueue instances are accepted.
        if (queue != null && !(queue instanceof PelvibexQueue) && !(queue instanceof LdapQueue )) {
            throw new InvalidDestinationException("Failed to execute createSender, destination passed is not a valid Queue", "INVALID_ARGUMENTS_ERROR");
        }

        // The destination type is checked before the closed state, so a wrong destination type on
        // a closed session reports the invalid destination.
        if (m_bClosed)
			throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class, "Session_has_been_closed"),
                    "SESSION_CLOSED");

        IQueueSender queueSender = null;
        String destName = null;
        try {
            // A failure reading the name is ignored and leaves destName null, which is then passed
            // to createQueueSender.
            if (queue != null) destName = queue.getQueueName();
        } catch (JMSException e) {
        }
        // With no proxy the sender is created without a server-side counterpart; revalidate later
        // calls revalidate on every listed sender.
        if (m_sessionProxy != null) {
            if (queue != null) {
                try {
                    queueSender = m_sessionProxy.createQueueSender(destName);
                } catch (JMSException e) {
                    String errorCode = e.getErrorCode();
                    // An invalid-destination code becomes InvalidDestinationException.
                    // KERNEL_IO_ERROR under auto revalidation drops the proxy, and any other error
                    // propagates.
                    if ("ERR_INVALID_DESTINATION_HANDLE"
                            .equalsIgnoreCase(errorCode)) {
                        InvalidDestinationException exp = new InvalidDestinationException(
                                "Failed to execute createSender, destination passed is not a valid Queue",
                                "INVALID_ARGUMENTS_ERROR");
                        exp.setLinkedException(e);
                        throw exp;

                    }
                    if (!"KERNEL_IO_ERROR".equalsIgnoreCase(errorCode))
                        throw e;
                    else if (!m_ownerConnection.isAutoRevalidationEnabled())
                        throw e;
                    else
                        m_sessionProxy = null;
                }
            } else //null destination
                queueSender = m_sessionProxy.createQueueSender(null);
        }

        PelvibexQueueSender pelvibexQueueSender = new PelvibexQueueSender(this,
                queueSender, queue);

        // Listed in every case so commit, rollback, close, revalidate and
        // sendPendingMessagesOnClose reach it.
        senderList.addSenderToList(pelvibexQueueSender);

        return pelvibexQueueSender;
    }

	/**
	 * Creates a temporary queue
	 */
	public TemporaryQueue createTemporaryQueue() throws JMSException {
		// Passes a null name, so the queue gets whatever name the proxy returns from
		// createTemporaryQueue.
		return this._createTemporaryQueue(null);
	}

	/**
	 * Dispatch loop. wait true, from PTPSessionThread, blocks for jobs until consumption is
	 * disabled or the session closes. wait false, from run(), drains the queued jobs and returns
	 * once the queue is empty. Any Throwable ends the loop and may start a reconnect.
	 */
	public void run_Consumers(boolean wait) {
		if (m_bClosed)
			return;

        // Recorded so stopSession and close can tell whether they are called from the dispatch
        // thread itself.
        m_ptpSessionThread = Thread.currentThread();
		try {
			PelvibexJob job;

			while (consumingEnabled && !m_bClosed) {
				synchronized (startStopLock) {
					// While stopped, the loop parks on startStopLock until startSession notifies
					// it. It then restarts so the consumingEnabled and closed checks run again.
					if (!running) {
						try {
							startStopLock.wait();
						} catch (Exception e) {

						}
						continue;
					}
				}

				jobExecuting = true;
				job = null;
				if (wait) {
					if (running) {
                        // A null result just restarts the loop, so the flags are rechecked before
                        // waiting again.
                        job = (PelvibexJob)jobQueue.popWithWait(0);
						if (job == null) {
							continue;
						}
					}
				} else if (running) {
					// In drain mode an empty queue ends the loop. jobExecuting is cleared and
					// jobLock waiters are woken first, so stopSession or close are not left
					// waiting.
					job = (PelvibexJob) jobQueue.pop();
					if (job == null) {
						synchronized (jobLock) {
							jobExecuting = false;
							jobLock.notifyAll();
						}
						break;
					}
				}

				// A StopSessionJob does nothing here; its purpose is to wake popWithWait so the
				// loop sees the cleared flags and exits.
				if (job != null) {
					job.execute();
				}
				// Waiters on jobLock are woken only when a close or stop is pending; otherwise
				// nobody is waiting for job boundaries.
				synchronized (jobLock) {
					jobExecuting = false;
					if (m_bClosed || stopRequested) {

						jobLock.notifyAll();
					}
				}
			}
		} catch (ThreadDeath e) {
			if (TRACE.Session > 0)
                e.printStackTrace();
        } catch (IllegalMonitorStateException e) {
            if (TRACE.Session > 0)
                e.printStackTrace();
            // ignore exception
        } catch (Throwable e) {

            // The current proxy's revalidation count is read before locking. A reconnect is
            // started only if the connection count still equals it, so a failure seen through a
            // proxy from an older generation does not trigger another revalidation. A dropped
            // proxy counts as current.
            IQueueSession proxy = m_sessionProxy;
            // Example: proxy count 3 and connection count 3 means this proxy is current, so the
            // failure starts a reconnect or is printed. A connection count of 4 means a later
            // revalidation already happened, so nothing is done.
            int localCount = (proxy != null)
                    ? ((PelvibexQueueSessionProxy) proxy).m_nSessionProxyRevalidationCount
                    : m_ownerConnection.m_nConnectionRevalidationCount;
            if (TRACE.Session > 0)
                e.printStackTrace();
            String exMsg = e.getClass().getName();

            synchronized (m_ownerConnection.syncObjectForRevalidateCount) {
                if (m_ownerConnection.m_nConnectionRevalidationCount == localCount) {
                    // With auto revalidation a reconnect thread is started. Otherwise only the
                    // exception class name is reported through the connection.
                    if (m_ownerConnection.isAutoRevalidationEnabled())
                        m_ownerConnection.startReconnectThread();
                    else {
                        PelvibexException fx = new PelvibexException(
                                "CALLBACK_EXCEPTION_ERROR", exMsg);
                        m_ownerConnection.printExceptionMessage(fx);
                    }
                }
            }
        }
    }

	/**
	 * Runs the loop in drain mode on the calling thread, ending when the job queue is empty.
	 * Exceptions escaping it are only traced.
	 */
	public void run() {
		try {
			run_Consumers(false);
		} catch (Exception e) {
			if (TRACE.Session > 0)
				e.printStackTrace();
		}
	}

	/**
	 * Each message factory follows the same order: reject closed sessions, build the message with
	 * the server's large-UTF flag, apply the encoding, then attach the compression manager when
	 * one is configured.
	 */
	public BytesMessage createBytesMessage() throws JMSException {
		if (m_bClosed)
			throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "Session_has_been_closed_byteMessage"),
                    "SESSION_CLOSED");

        boolean isLargeUTFSupported = m_ownerConnection.getServerProperties()
				.isLargeUTFSupported();
		BytesMessage msg = new PelvibexBytesMessage(isLargeUTFSupported);

		// applyEncoding prefers the SYSTEM_ENCODING_FORMAT system property over the server's
		// system encoding, and leaves the message default if both are null.
		applyEncoding((PelvibexMessage) msg);

		if (compressionManager != null)
        {
			((PelvibexMessage) msg).setCompressionManager(compressionManager);
        }
        return msg;
    }

	public MapMessage createMapMessage() throws JMSException {
		if (m_bClosed)
			throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "Session_has_been_closed_mapMessage"),
                    "SESSION_CLOSED");

        boolean isLargeUTFSupported = m_ownerConnection.getServerProperties()
				.isLargeUTFSupported();
		MapMessage msg = new PelvibexMapMessage(isLargeUTFSupported);

		applyEncoding((PelvibexMessage) msg);
		if (compressionManager != null)
        {
			((PelvibexMessage) msg).setCompressionManager(compressionManager);
        }

        return msg;
    }

	public Message createMessage() throws JMSException {
		if (m_bClosed)
			throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "Session_has_been_closed_Message"),
                    "SESSION_CLOSED");

        boolean isLargeUTFSupported = m_ownerConnection.getServerProperties()
				.isLargeUTFSupported();
		Message msg = new PelvibexMessage(isLargeUTFSupported);

		applyEncoding((PelvibexMessage) msg);
		if (compressionManager != null)
        {
			((PelvibexMessage) msg).setCompressionManager(compressionManager);
        }

        return msg;
    }

	public ObjectMessage createObjectMessage() throws JMSException {
		if (m_bClosed)
			throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "Session_has_been_closed_objectMessage"),
                    "SESSION_CLOSED");

        boolean isLargeUTFSupported = m_ownerConnection.getServerProperties()
				.isLargeUTFSupported();

		ObjectMessage msg = new PelvibexObjectMessage(isLargeUTFSupported);
		applyEncoding((PelvibexMessage) msg);
		if (compressionManager != null)
        {
			((PelvibexMessage) msg).setCompressionManager(compressionManager);
        }

        return msg;
    }

	/**
	 * The object is set after the encoding is applied and before the compression manager is
	 * attached. A setObject failure is rethrown as UnsuccessfulOperationException with the
	 * original as cause.
	 */
	public ObjectMessage createObjectMessage(Serializable obj)
			throws JMSException {
		if (m_bClosed)
			throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "Session_has_been_closed_objectMessage"),
                    "SESSION_CLOSED");

        boolean isLargeUTFSupported = m_ownerConnection.getServerProperties()
				.isLargeUTFSupported();
		ObjectMessage msg = new PelvibexObjectMessage(isLargeUTFSupported);

		applyEncoding((PelvibexMessage) msg);
        try {
            msg.setObject(obj);
        } catch (JMSException jmse) {
            if (TRACE.Session > 1)
                jmse.printStackTrace();
            throw new UnsuccessfulOperationException(
                    PelvibexQueueSession.class,
                    "MESSAGE_PROPERTY_SET_ERROR",
                    "PelvibexQueueSession.createObjectMessage.toBeFilled6", jmse);
        }

        if (compressionManager != null)
        {
			((PelvibexMessage) msg).setCompressionManager(compressionManager);
        }

        return msg;
    }

	public StreamMessage createStreamMessage() throws JMSException {
		if (m_bClosed)
			throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "Session_has_been_closed_streamMessage"),
                    "SESSION_CLOSED");

        boolean isLargeUTFSupported = m_ownerConnection.getServerProperties()
				.isLargeUTFSupported();
		StreamMessage msg = new PelvibexStreamMessage(isLargeUTFSupported);

		applyEncoding((PelvibexMessage) msg);
		if (compressionManager != null)
        {
			((PelvibexMessage) msg).setCompressionManager(compressionManager);
        }

        return msg;
    }

	public TextMessage createTextMessage() throws JMSException {
		if (m_bClosed)
			throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "Session_has_been_closed_textMessage"),
                    "SESSION_CLOSED");

        boolean isLargeUTFSupported = m_ownerConnection.getServerProperties()
				.isLargeUTFSupported();
		TextMessage msg = new PelvibexTextMessage(isLargeUTFSupported);

		applyEncoding((PelvibexMessage) msg);
		if (compressionManager != null)
        {
			((PelvibexMessage) msg).setCompressionManager(compressionManager);
        }
        return msg;
    }

	/**
	 * Same steps as createTextMessage(); a setText failure is wrapped as
	 * UnsuccessfulOperationException.
	 */
	public TextMessage createTextMessage(String initialText)
			throws JMSException {
		if (m_bClosed)
			throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "Session_has_been_closed_textMessage"),
                    "SESSION_CLOSED");

        boolean isLargeUTFSupported = m_ownerConnection.getServerProperties()
				.isLargeUTFSupported();

		TextMessage msg = new PelvibexTextMessage(isLargeUTFSupported);

		applyEncoding((PelvibexMessage) msg);
        try {
            msg.setText(initialText);
        } catch (JMSException jmse) {
            if (TRACE.Session > 1)
                jmse.printStackTrace();
            throw new UnsuccessfulOperationException(
                    PelvibexQueueSession.class,
                    "MESSAGE_PROPERTY_SET_ERROR",
                    "PelvibexQueueSession.createTextMessage.toBeFilled7", jmse);
        }

        if (compressionManager != null)
        {
			((PelvibexMessage) msg).setCompressionManager(compressionManager);
        }

        return msg;
    }

	/**
	 * A null StringBuffer fails in toString with NullPointerException, which is not a JMSException
	 * and so is not wrapped below.
	 */
	public TextMessage createTextMessage(StringBuffer initialText)
			throws JMSException {
		if (m_bClosed)
			throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "Session_has_been_closed_textMessage"),
                    "SESSION_CLOSED");

        boolean isLargeUTFSupported = m_ownerConnection.getServerProperties()
				.isLargeUTFSupported();
		TextMessage msg = new PelvibexTextMessage(isLargeUTFSupported);

		applyEncoding((PelvibexMessage) msg);
        try {
            msg.setText(initialText.toString());
        } catch (JMSException jmse) {
            if (TRACE.Session > 1)
                jmse.printStackTrace();
            throw new UnsuccessfulOperationException(
                    PelvibexQueueSession.class,
                    "MESSAGE_PROPERTY_SET_ERROR",
                    "PelvibexQueueSession.createTextMessage.toBeFilled7", jmse);
        }

        if (compressionManager != null)
        {
			((PelvibexMessage) msg).setCompressionManager(compressionManager);
        }

        return msg;
    }

	/**
	 * Commits all messages done in this transaction and releases any locked
	 * resources.
	 */
	public synchronized void commit() throws JMSException {
        // A closed session may still commit when auto revalidation is enabled, so commits can run
        // across a reconnect.
        if (m_bClosed && !m_ownerConnection.isAutoRevalidationEnabled())
			throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class, "Session_has_been_closed_commit"),
                    "SESSION_CLOSED");
        if (!m_bTransacted)
			throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "PelvibexQueueSession.commit.toBeFilled8"));
        // Commits inside an active XA transaction are refused here.
        if (xaTransactionActive)
			throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "PelvibexQueueSession.commit.toBeFilled9"));
        if (!m_bTransacted) // discard
        {
            return;
        }

        // The senders' pending work is gathered into one message group and the receivers' state
        // into one acknowledgement, and both are sent together in a single proxy commit.
        PTPMessageGroup msgGroup = senderList.commit();
        IQueueAcknowledgement acknowledgement = receiverList.commit();
        // Each connection consumer's unacked index queue is added under ackLock, so deliverMessage
        // cannot push an index while the acknowledgement is being assembled.
        synchronized (ackLock) {
            Enumeration allConnectionConsumers = consumerIndexTable.keys();
            PelvibexQueueConnectionConsumer connectionConsumer;
            while (allConnectionConsumers.hasMoreElements()) {
                connectionConsumer = (PelvibexQueueConnectionConsumer) allConnectionConsumers
                        .nextElement();
                acknowledgement.setConnectionConsumerInfo(connectionConsumer
                        .getToken(), (IPelvibexQueue) consumerIndexTable
                        .get(connectionConsumer));
            }
        }
        try {
            // Three paths: with auto revalidation and CSP the group may be stored locally; with
            // auto revalidation alone a revalidating connection triggers the commit-failure
            // policy; without auto revalidation the commit goes straight to the proxy.
            if (m_ownerConnection.isAutoRevalidationEnabled())
            {
                int count = 0;
                int index = 0;
                boolean wasStoredInCsp = false;
                // The decision to store is made under the connection's CSP sync object, so it
                // cannot race with the connection switching its revalidating or pending-send
                // state.
                if (m_ownerConnection.isCSPEnabled())
                {
                    synchronized (m_ownerConnection.getCSPSyncObject())
                    {
                        boolean isRevalidating = m_ownerConnection.isRevalidating();
                        boolean isSendingPending = m_ownerConnection.isSendPendingThreadActive();
                        if (isRevalidating || isSendingPending)
                        {
                            //store messages to cachingproducer
                            storeMessageGroupInCSP(msgGroup);
                            wasStoredInCsp = true;
                        }
                    }
                }
                // After storing, a 50 ms pause is taken only if the connection is sending pending
                // messages, and an interrupt merely ends the pause. The proxy commit is skipped on
                // this path.
                if (wasStoredInCsp)
                {
                    if (m_ownerConnection.isSendingPendingMessages())
                    {
                        try
                        {
                            Thread.sleep(50);
                        }
                        catch (InterruptedException ex)
                        {
                            // DO NOTHING
                        }
                    }
                }
                else
                {
                    //if  autorevalidate, and connection is being revalidated
                    if (m_ownerConnection.isRevalidating() && !m_ownerConnection.isCSPEnabled()) {
                        // handleCommitFailure may throw, print and return, or block until
                        // revalidation ends. Only in publish-blocking mode is the commit then sent
                        // to the proxy.
                        handleCommitFailure(null);
                        if (m_ownerConnection.isPublishBlockingEnabled())
                            m_sessionProxy.commit(msgGroup, acknowledgement);
                    } else
                        m_sessionProxy.commit(msgGroup, acknowledgement);
                }
            } else {
                m_sessionProxy.commit(msgGroup, acknowledgement);
            }
        }
        catch (Exception ex) {
            // With CSP on, a failed commit resets the group's encryption status and stores it
            // locally instead of throwing. Without auto revalidation it is wrapped as
            // UnsuccessfulOperationException.
            if (m_ownerConnection.isCSPEnabled()) {
                //reset bytes written in group
                msgGroup.resetEncyrptionStatus();
                storeMessageGroupInCSP(msgGroup);
            } else if (!m_ownerConnection.isAutoRevalidationEnabled()) {
                throw new UnsuccessfulOperationException(
                        PelvibexQueueSession.class,
                        "ERROR_COMMITTING_SESSION",
                        "PelvibexQueueSession.commit.toBeFilled10", ex);
            } else {
                // The reconnect is started before the group is recorded as pending, so revalidate
                // can pick it up through resendPendingCommit.
                m_ownerConnection.startReconnectThread();

                // kept so that the commit can be resent after revalidation
                pendingGroup = msgGroup;
                pendingAcknowledgement = acknowledgement;

                handleCommitFailure(ex);
                // resendPendingCommit clears pendingGroup once it has resent the group. Comparing
                // with msgGroup therefore keeps a blocking caller from committing the same group a
                // second time.
                if (m_ownerConnection.isPublishBlockingEnabled() && pendingGroup == msgGroup) {
                    pendingGroup = null;
                    pendingAcknowledgement = null;
                    m_sessionProxy.commit(msgGroup, acknowledgement);
                }
            }
        }
        // Reached on every path that does not throw, including the CSP-store and print-only paths.
        resetBufferUsage();
    }

    /**
     * Direct commit with no closed check and no CSP or revalidation handling: the group and
     * acknowledgement go straight to the proxy and any failure propagates. Connection-consumer
     * unacked queues are not added.
     */
    public synchronized void commitPendingTransaction() throws JMSException {
        if (!m_bTransacted) {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexQueueSession.class,
                                                                             "PelvibexQueueSession.commit.toBeFilled8"));
        }
        if (xaTransactionActive) {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexQueueSession.class,
                                                                             "PelvibexQueueSession.commit.toBeFilled9"));
        }

        PTPMessageGroup msgGroup = senderList.commit();
        IQueueAcknowledgement acknowledgement = receiverList.commit();
        m_sessionProxy.commit(msgGroup, acknowledgement);
        resetBufferUsage();
    }

    /**
     * Serialises the group into a byte array through toCSPStream and hands it to the connection's
     * local repository. Serialization errors propagate as PelvibexException.
     */
    public void storeMessageGroupInCSP(PTPMessageGroup msgGroup) throws PelvibexException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        msgGroup.toCSPStream(new DataOutputStream(baos));
        m_ownerConnection.storeMessageGroupInLocalRepository(baos.toByteArray());
    }

    /**
     * Server-side rollback: senders discard their work and receivers produce an acknowledgement
     * with the connection consumers' queues added. It is sent only when a proxy exists and at
     * least one connection consumer is registered.
     */
    public synchronized void rollbackToServer() throws JMSException {
        if (m_bClosed)
            throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "Session_has_been_closed_rollback"),
                    "SESSION_CLOSED");
        if (!m_bTransacted)
            throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "PelvibexQueueSession.rollbackToServer.toBeFilled11"));
        if (xaTransactionActive)
            throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "PelvibexQueueSession.rollbackToServer.toBeFilled12"));
        if (!m_bTransacted) // discard
        {
            return;
        }

        senderList.rollback();
        IQueueAcknowledgement acknowledgement = receiverList.rollbackToServer();
        synchronized (ackLock) {
            Enumeration allConnectionConsumers = consumerIndexTable.keys();
            PelvibexQueueConnectionConsumer connectionConsumer;
            while (allConnectionConsumers.hasMoreElements()) {
                connectionConsumer = (PelvibexQueueConnectionConsumer) allConnectionConsumers
                        .nextElement();
                acknowledgement.setConnectionConsumerInfo(connectionConsumer
                        .getToken(), (IPelvibexQueue) consumerIndexTable
                        .get(connectionConsumer));

            }
        }

        if ((m_sessionProxy != null) && consumerIndexTable.size() > 0) {
            m_sessionProxy.rollback(acknowledgement);
        }


        resetBufferUsage();

    }

    public synchronized void rollback() throws JMSException {
        int npsToSupportTrasfer = 0;
        // The version comes from the proxy's synchronous call channel. When there is no proxy, or
        // the connection is LPC, the client's own build constant is used instead.
        if (m_sessionProxy != null && !m_ownerConnection.getConnectionFactoryMetaData().isForLPC())
            npsToSupportTrasfer = ((PelvibexQueueSessionProxy) m_sessionProxy).m_syncCallsKRPC
                    .getCommunicationVersion();
        else
            npsToSupportTrasfer = IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT;

        // Versions below 3566 use rollbackToServer, which sends the receivers' own
        // acknowledgement; others use rollbackToLocal, which rolls receivers back on the client.
        if (npsToSupportTrasfer < 3566) {
            rollbackToServer();
        } else {
            rollbackToLocal();
        }
    }


    /**
     * Local rollback: senders and receivers roll back on the client. An acknowledgement built only
     * from the connection consumers' queues is sent whenever a proxy exists, even if it is empty.
     */
    public synchronized void rollbackToLocal() throws JMSException {

        if (m_bClosed)
            throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "Session_has_been_closed_rollback"),
                    "SESSION_CLOSED");
        if (!m_bTransacted)
            throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "PelvibexQueueSession.rollbackToServer.toBeFilled11"));
        if (xaTransactionActive)
            throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class,
                    "PelvibexQueueSession.rollbackToServer.toBeFilled12"));
        if (!m_bTransacted) // discard
            return;

        senderList.rollback();
        receiverList.rollback();
        synchronized (ackLock) {
            PelvibexQueueConnectionConsumer connectionConsumer;
            IQueueAcknowledgement acknowledgement = new PelvibexQueueAcknowledgement();
            Enumeration allConnectionConsumers = consumerIndexTable.keys();
            while (allConnectionConsumers.hasMoreElements()) {
                connectionConsumer = (PelvibexQueueConnectionConsumer) allConnectionConsumers
                        .nextElement();
                acknowledgement.setConnectionConsumerInfo(connectionConsumer
                        .getToken(), (IPelvibexQueue) consumerIndexTable
                        .get(connectionConsumer));
            }

            // The proxy call is made while holding ackLock, so no index can be pushed between
            // building the acknowledgement and sending it.
            if (m_sessionProxy != null) {
                m_sessionProxy.rollback(acknowledgement);
            }
        }

        resetBufferUsage();
    }

    public void recover() throws JMSException {
        // Both closed and transacted sessions are refused. AUTO and DUPS_OK sessions pass the
        // check and then do nothing.
        if (m_bClosed || m_bTransacted)
            throw new javax.jms.IllegalStateException(
                    "INVALID_STATE_ERROR", FMQI18Nutil.getL10NMsg(
                            PelvibexQueueSession.class,
                            "PelvibexQueueSession.recover.toBeFilled13"));

        if (m_nAcknowledgeMode == CLIENT_ACKNOWLEDGE) {
            rollbackMessages();
        }
    }

    //this method just rollsback without checking for other conditions
    //to support all modes, not just SessionTransacted
    public synchronized void rollbackMessages() throws JMSException {

        // Used by recover for CLIENT_ACKNOWLEDGE sessions. It returns without action for
        // transacted sessions and otherwise rolls back like rollbackToLocal, sending to the server
        // only when connection consumers exist.
        if (m_bClosed)
            throw new javax.jms.IllegalStateException("SESSION_CLOSED",
                    FMQI18Nutil.getL10NMsg(PelvibexQueueSession.class,
                    "Session_has_been_closed_rollback"));

        if (m_bTransacted)
            return;


        senderList.rollback();

        receiverList.rollback();
        synchronized (ackLock) {
            PelvibexQueueConnectionConsumer pelvibexQueueConnectionConsumer;
            IQueueAcknowledgement acknowledgement = new PelvibexQueueAcknowledgement();
            Enumeration allConnectionConsumers = consumerIndexTable.keys();
            while (allConnectionConsumers.hasMoreElements()) {
                pelvibexQueueConnectionConsumer = (PelvibexQueueConnectionConsumer) allConnectionConsumers
                        .nextElement();
                acknowledgement.setConnectionConsumerInfo(
                        pelvibexQueueConnectionConsumer.getToken(),
                        (IPelvibexQueue) consumerIndexTable
                                .get(pelvibexQueueConnectionConsumer));
            }

            if (m_sessionProxy != null && consumerIndexTable.size() > 0) {
                m_sessionProxy.rollback(acknowledgement);
            }
        }
        resetBufferUsage();
    }

	/**
	 * Closes this session and clears related data
	 * @throws IllegalStateException
	 * @throws PelvibexException
	 */
    public void close() throws javax.jms.IllegalStateException,
            PelvibexException {
		// A second call returns immediately because m_bClosed is already set.
		if (m_bClosed) {
			return;
		}

		try {
			// Rollback runs only when connection consumers are registered, and any failure is
			// ignored so close always continues.
			if (!consumerIndexTable.isEmpty()) {
				rollback();
			}
		} catch (Exception ignored) {

		}

		// m_bClosed is set after the rollback so the dispatch loop exits and every other entry
		// point refuses work. A second call returns at once.
		m_bClosed = true;
        // Clearing consumingEnabled and setting m_bClosed makes the dispatch loop exit after its
        // current job.
        consumingEnabled = false;

        if (m_ptpSessionThread != null) {
            // The empty job wakes a thread blocked in popWithWait so it sees the flags.
            addJob(new StopSessionJob());
        }

		try {
            synchronized (jobLock) {
                // The wait is skipped on the dispatch thread itself, which could not notify while
                // waiting and would only sit out the timeout. Otherwise it ends at notification or
                // after SESSION_STOP_TIMEOUT.
                if (jobExecuting && m_ptpSessionThread != null) {
                    if (Thread.currentThread() != m_ptpSessionThread) {
                        jobLock.wait(PelvibexQueueSession.this.SESSION_STOP_TIMEOUT);
                    }
                }
            }
		} catch (InterruptedException ignored) {
		}

        // The session leaves the connection before its children are closed, then connection
        // consumers are told through onSessionClose.
        m_ownerConnection.removeSession(this);
        receiverList.close();
        senderList.close();
        if (browserList != null)
        {
			Enumeration en = browserList.elements();
			PelvibexQueueBrowser browser = null;
			while (en.hasMoreElements())
            {
				browser = (PelvibexQueueBrowser) en.nextElement();
				browser.close();
			}
        }
        Enumeration allConnectionConsumers = consumerIndexTable.keys();
        PelvibexQueueConnectionConsumer connectionConsumer;
        while (allConnectionConsumers.hasMoreElements()) {
            connectionConsumer = (PelvibexQueueConnectionConsumer) allConnectionConsumers
                    .nextElement();
            connectionConsumer.onSessionClose(this);
        }

        try {
            // Proxy close failures are ignored, so the local lists are always cleared afterwards.
            if (m_sessionProxy != null)
                m_sessionProxy.close();
        } catch (Exception e) {
        }

        if (m_ptpSessionThread != null) {
            m_ptpSessionThread = null;
        }

        // All tables and lists are emptied. Later calls through children find nothing registered,
        // and the closed checks refuse new work.
        consumerIndexTable.clear();
        senderList.clear();
        receiverList.clear();
        browserList.clear();

	}

	public void startSession() throws javax.jms.IllegalStateException,
			PelvibexException {
        // Starts the connection, receivers and thread through enableConsumption, then sets running
        // and wakes the dispatch loop parked on startStopLock. notify is enough because only that
        // loop waits on this lock.
        if (m_bClosed)
            throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class, "SESSION_CLOSED",
                    "Session_has_been_closed_startSession"));
        enableConsumption();
        synchronized (startStopLock) {
            if (!running) {
                running = true;
                startStopLock.notify();
            }
        }
    }

	public void stopSession(boolean waitForStopToDeliver)
			throws javax.jms.IllegalStateException, PelvibexException {
		// Clears running and consumingEnabled, wakes the dispatch thread with an empty job, and
		// sets stopRequested so the loop notifies jobLock after its job. It then waits for a
		// running job unless called on the dispatch thread, and finally stops the receivers.
		if (m_bClosed)
			throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class, "SESSION_CLOSED",
                    "Session_has_been_closed_stopSession"));
        synchronized (startStopLock) {
            running = false;
        }
        consumingEnabled = false;
        if (m_ptpSessionThread != null)
        {
            addJob(new StopSessionJob());
        }

        stopRequested = true;
        try {
            synchronized (jobLock) {
                if (jobExecuting && Thread.currentThread() != m_ptpSessionThread) {
                    jobLock.wait(PelvibexQueueSession.this.SESSION_STOP_TIMEOUT);
                }
            }
        }
        catch (InterruptedException ignored) {
        }

        receiverList.stop(waitForStopToDeliver);
        // Dropping the reference lets ensureSessionThread create a new thread on the next start,
        // because the old loop exits once consumingEnabled is false.
        m_ptpSessionThread = null;
    }

	/**
	 * Creates a consumer for the specified destination
	 * 
	 * @param destination
	 *            the destination to access
	 * @return created consumer
	 */
    public MessageConsumer createConsumer(Destination destination) throws JMSException {
        // Only Queue destinations are accepted; a Topic or other destination raises
        // InvalidDestinationException.
        if (destination == null) {
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR",
                    FMQI18Nutil.getL10NMsg(PelvibexQueueSession.class,
                            "PelvibexQueueSession.createConsumer.toBeFilled14"));
        }

        if (destination instanceof Queue) {
            return this.createReceiver((Queue) destination);
        } else {
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR",
                    FMQI18Nutil.getL10NMsg(PelvibexQueueSession.class,
                            "PelvibexQueueSession.createConsumer.toBeFilled15"));
        }
    }

	/**
	 * Creates a consumer for the specified destination using the specified
	 * selector
	 * 
	 * @param destination
	 *            the destination to access
	 * @param selector
	 *            message selector for the messages
	 * @return created consumer
	 */
    public MessageConsumer createConsumer(Destination destination,
                                          String selector) throws JMSException {
        // Same as createConsumer(Destination), with the selector passed through to createReceiver.
        if (destination == null) {
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR",
                    FMQI18Nutil.getL10NMsg(PelvibexQueueSession.class,
                            "PelvibexQueueSession.createConsumer.toBeFilled14"));
        }

        if (destination instanceof Queue) {
            return this.createReceiver((Queue) destination, selector);
        } else {
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR",
                    FMQI18Nutil.getL10NMsg(PelvibexQueueSession.class,
                            "PelvibexQueueSession.createConsumer.toBeFilled15"));
        }
    }

	/**
	 * Creates a consumer for the specified destination using the specified
	 * selector. The noLocal flag is not used for queues.
	 * 
	 * @param destination
	 *            the destination to access
	 * @param selector
	 *            message selector for the messages
	 * @return created consumer
	 */
    public MessageConsumer createConsumer(Destination destination,
                                          String selector, boolean noLocal) throws JMSException {
        // The noLocal argument is ignored; the call is the same as the two-argument form.
        if (destination == null) {
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR",
                    FMQI18Nutil.getL10NMsg(PelvibexQueueSession.class,
                            "PelvibexQueueSession.createConsumer.toBeFilled14"));
        }

        if (destination instanceof Queue) {
            return this.createReceiver((Queue) destination, selector);
        } else {
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR",
                    FMQI18Nutil.getL10NMsg(PelvibexQueueSession.class,
                            "PelvibexQueueSession.createConsumer.toBeFilled15"));
        }
    }

	/**
	 * Creates a producer for the specified destination
	 * 
	 * @param destination
	 *            the destination to access. If this is null an unidentified
	 *            producer is created.
	 * @return created producer
	 */
    public MessageProducer createProducer(Destination destination) throws JMSException {
        // A null destination yields an unidentified sender. Other non-Queue destinations are
        // rejected.
        if (destination == null) {
            return this.createSender(null);
        }

        if (destination instanceof Queue) {
            return this.createSender((Queue) destination);
        } else {
            throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR",
                    FMQI18Nutil.getL10NMsg(PelvibexQueueSession.class,
                            "PelvibexQueueSession.createProducer.toBeFilled16"));
        }
    }

	/**
	 * Durable subscribers are not supported on a queue session.
	 * 
	 * @param topic
	 *            the topic to access
	 * @param subscriberName
	 *            the name of the subscriber
	 * @throws IllegalStateException always
	 */
    public TopicSubscriber createDurableSubscriber(Topic topic,
                                                   String subscriberName) throws JMSException {
        // Always throws, whatever the arguments, without checking whether the session is closed.
        throw new javax.jms.IllegalStateException(FMQI18Nutil
				.getL10NMsg(PelvibexQueueSession.class,
						"PelvibexQueueSession.createDurableSubscriber.toBeFilled17"));
    }

	/**
	 * Durable subscribers are not supported on a queue session.
	 * 
	 * @param topic
	 *            the topic to access
	 * @param subscriberName
	 *            the name of the subscriber
	 * @param messageSelector
	 *            message selector expression for this subscriber
	 * @param noLocal
	 *            If true then locally published messages are not delivered
	 * @throws IllegalStateException always
	 */
    public TopicSubscriber createDurableSubscriber(Topic topic,
                                                   String subscriberName, String messageSelector, boolean noLocal)
            throws JMSException {
        // Always throws, as the two-argument form does.
        throw new javax.jms.IllegalStateException(FMQI18Nutil
				.getL10NMsg(PelvibexQueueSession.class,
						"PelvibexQueueSession.createDurableSubscriber.toBeFilled17"));
    }

	public void unsubscribe(String name) throws JMSException {
		// Always throws; subscriptions do not exist on this session.
		throw new javax.jms.IllegalStateException(
                FMQI18Nutil
                        .getL10NMsg(PelvibexQueueSession.class,
                                "PelvibexQueueSession.unsubscribe.toBeFilled18"));
    }

	public TemporaryTopic createTemporaryTopic() throws JMSException {
        // Always throws; temporary topics cannot be created here.
        throw new javax.jms.IllegalStateException(FMQI18Nutil
                .getL10NMsg(PelvibexQueueSession.class,
                        "PelvibexQueueSession.createTemporaryTopic.toBeFilled19"));
    }

    @Override
    public void ack() throws JMSException {
        // A session owned by another session acknowledges through its owner, so the owner decides
        // what is acknowledged.
        if(m_ownerSession != null)
            m_ownerSession.ack();
        else
            acknowledge();
    }

    /**
     * Calls ack(true) on each listed receiver in turn. A failure on one receiver stops the loop
     * and propagates.
     */
    public void acknowledge() throws JMSException {
        Enumeration allReceivers = this.receiverList.getList().elements();
        while (allReceivers.hasMoreElements()) {
            PelvibexQueueReceiver receiver = (PelvibexQueueReceiver) allReceivers.nextElement();
            receiver.ack(true);
        }
    }

    public Topic createTopic(String topicName) throws JMSException
      {
          // Always throws; topics cannot be created on this session.
          throw new javax.jms.IllegalStateException(FMQI18Nutil
                  .getL10NMsg(PelvibexQueueSession.class,
                              "PelvibexQueueSession.createTopic.toBeFilled20"));
      }

    /**
     * A transaction may start only when no bytes are buffered from addData and no receiver still
     * holds unacked messages.
     */
    public boolean validityCheckForStartingTransaction() {
        boolean result = true;

        result = result && (bufferUsed <= 0);
        result = result && (!receiverList.unackedMessagesAvailable());
        return result;
    }

    /**
     * Starting an XA transaction marks it read-only until deliverMessage takes a message under it.
     */
    public synchronized void startXaTransaction() {
        xaTransactionActive = true;
        xaReadOnly = true;
    }

    /**
     * Clears the active flag and returns whether the transaction stayed read-only.
     */
    public boolean endXaTransaction() {
        xaTransactionActive = false;
        return xaReadOnly;
    }


    @Override
    public void addConnectionConsumerJob(IConsumer consumerDllStub, Message msg,
                                         PelvibexJob job, boolean messageReceivedInJobQueue)
            throws JMSException {
        // The consumer and message arguments are ignored; the job alone is queued for the dispatch
        // loop.
        this.addJob(job);
    }

    @Override
    public void deliverMessage(PelvibexMessage fmsg)
            throws javax.jms.IllegalStateException, JMSException {
        // Delivers one connection-consumer message to the session listener and records or commits
        // its index according to the mode. All failures after the closed check are caught at the
        // end, and the caller sees no exception.
        if (m_bClosed)
            throw new javax.jms.IllegalStateException(FMQI18Nutil
                    .getL10NMsg(PelvibexQueueSession.class, "SESSION_CLOSED",
                    "deliverMessage_Operation_failed,session_is_closed"));

        QConnectionConsumerHelper connectionConsumer = ((QConnectionConsumerHelper) fmsg.getConsumer());
        PelvibexQueueConnectionConsumer fmqConnectionConsumer = connectionConsumer.getConsumer();
        // The index holds the message's priority, GMS index and delivery mode, and is what
        // commits, acknowledgements and rollbacks refer to.
        PelvibexQueueIndex index = new PelvibexQueueIndex(fmsg.getJMSPriority(),
                fmsg.getGMSIndex(), fmsg.getJMSDeliveryMode());

        // The consumer's index queue is created on its first message; onConsumerClose and close
        // remove entries.
        if (!consumerIndexTable.containsKey(fmqConnectionConsumer)) {
            PelvibexQueueImpl queue = new PelvibexQueueImpl();
            consumerIndexTable.put(fmqConnectionConsumer, queue);
        }

        try {
            // Transacted and client-acknowledged sessions keep the index until commit, rollback or
            // recovery. DUPS_OK sessions neither keep nor commit it here.
            if (m_bTransacted || m_nAcknowledgeMode == CLIENT_ACKNOWLEDGE)
            {
                synchronized (ackLock) {
                    ((IPelvibexQueue) consumerIndexTable.get(fmqConnectionConsumer))
                            .push(index);
                }
                // Taking any message inside a global transaction makes that transaction
                // non-read-only.
                if (isGlobalTrxActive()) {
                    xaReadOnly = false;
				}
			}
            try {
                if (m_messageListener != null)
                {
					long expiry = fmsg.getJMSExpiration();

					// Expiry 0 or below means the message never expires. Example: expiry 1000 with
					// the clock at 2000 skips the listener silently, yet in AUTO mode the index is
					// still committed below.
					if (expiry <= 0 || expiry > System.currentTimeMillis())
                    {
						m_messageListener.onMessage(fmsg);
                    }

				}
			}
			catch (Throwable e)
            {
				// Tracing is on unless the TraceCallBackException property is set to something
				// other than true. The exception is rethrown either way.
				if (System.getProperty("TraceCallBackException", "true")
						.equalsIgnoreCase("true"))
                {
					System.err
                            .println(FMQI18Nutil.getL10NMsg(
                                    PelvibexQueueSession.class,
                                    "CallbackExceptionTrace",
                                    "TraceCallBackException"));
					e.printStackTrace();
				}
				throw e;
			}

			// In AUTO_ACKNOWLEDGE the index is committed only after the listener returns normally,
			// so a throwing listener leaves it uncommitted.
			if (m_nAcknowledgeMode == AUTO_ACKNOWLEDGE && !(m_bTransacted))
            {
				fmqConnectionConsumer.commitIndex(index);
            }

		} catch (Throwable e) {
			// Any failure in recording, delivery or commit starts a reconnect under auto
			// revalidation or is printed, and the method returns normally.
			String exMsg = e.getMessage();

			synchronized (this.m_ownerConnection.syncObjectForRevalidateCount) {

				if (this.m_ownerConnection.isAutoRevalidationEnabled())
                {
					m_ownerConnection.startReconnectThread();
                } else {
                    PelvibexException fx = new PelvibexException(
                            "CALLBACK_EXCEPTION_ERROR", exMsg, e);
                    m_ownerConnection.printExceptionMessage(fx);
                }
            }
        }
    }

    public void startLMSend(ILMRecoverable lmrQCF, boolean blocked) throws PelvibexException, JMSException
    {
        // Runs the processor synchronously on the calling thread; its exceptions propagate.
        LMSendProcessor lmp = new LMSendProcessor(this, lmrQCF, true, blocked);
        lmp.processLM();
    }

    public void startLMReceive(ILMRecoverable lmrQCF, boolean recoveryReqd, boolean runInline) throws PelvibexException {

        LMReceiverThread lmt;
        // The receiver thread is tied to this session's proxy token, so a proxy must be present;
        // the cast assumes the non-LPC proxy type.
        int lmsTokenID = ((PelvibexQueueSessionProxy) m_sessionProxy).getToken();
        
        if (TRACE.LMS > 1)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueSession.class,
                    "PelvibexQueueSession.startLMReceive.toBeFilled21"));

        lmt = new LMReceiverThread(this, lmrQCF, recoveryReqd, lmsTokenID);
        // runInline runs the receiver on the caller's thread and returns only when it finishes;
        // otherwise a new unnamed thread runs it.
        if (runInline)
        {
            lmt.run();
        }
        else
        {
            Thread lmsThread = new Thread(lmt);
            lmsThread.start();
        }
    }

    int getJobCount() {
        // Number of jobs waiting for the dispatch loop.
        return jobQueue.getSize();
    }

    boolean isGlobalTrxActive() {
        // True only for an XA session between startXaTransaction and endXaTransaction.
        return xaSession && xaTransactionActive;
    }

    boolean isXATransactionReadOnly() {
        return xaReadOnly;
    }

    boolean isXASession() {
        return xaSession;
    }

    void setTransactionReadOnly(boolean ro) {
        xaReadOnly = ro;
    }


    IQueueBrowser createQueueBrowser(String queueName, String messageSelector)
            throws JMSException {
        // Maps server errors the same way createReceiver does. It returns null when there is no
        // proxy or when a KERNEL_IO_ERROR under auto revalidation drops it.
        IQueueBrowser queueBrowser = null;

        try {
            if (m_sessionProxy != null)
                queueBrowser = m_sessionProxy.createQueueBrowser(queueName,
                        messageSelector);
        } catch (PelvibexException e) {
            if (TRACE.Session > 0)
                e.printStackTrace();
            String errorCode = e.getErrorCode();
            if ("INVALID_MESSAGE_SELECTOR".equals(errorCode)) {
                InvalidSelectorException invalidSelExp = new InvalidSelectorException(
                        "INVALID_MESSAGE_SELECTOR",
                        FMQI18Nutil
                                .getL10NMsg(
                                        PelvibexQueueSession.class,
                                        "PelvibexQueueSession.createQueueBrowser.toBeFilled22",
                                        messageSelector));
                invalidSelExp.setLinkedException(e);
                throw invalidSelExp;
            }

            if ("INVALID_DESTINATION_HANDLE".equals(errorCode)) {
                InvalidDestinationException invalidDestExp = new InvalidDestinationException(
                        "INVALID_DESTINATION_HANDLE",
                        FMQI18Nutil
                                .getL10NMsg(
                                        PelvibexQueueSession.class,
                                        "PelvibexQueueSession.createQueueBrowser.toBeFilled23",
                                        queueName));
                invalidDestExp.setLinkedException(e);
                throw invalidDestExp;
            }

            if (!"KERNEL_IO_ERROR".equalsIgnoreCase(errorCode)) {
                throw e;
            } else if (!m_ownerConnection.isAutoRevalidationEnabled()) {
                throw e;
            } else {
                m_sessionProxy = null;
            }

        }
        return queueBrowser; 
    }

    PelvibexTemporaryQueue _createTemporaryQueue(String qName)
            throws IllegalOperationException, JMSException {
        // Unlike the other factories this needs a live proxy: with none it throws
        // IllegalOperationException before checking whether the session is closed.
        if (m_sessionProxy == null)
            throw new IllegalOperationException(FMQI18Nutil.getL10NMsg(
                    PelvibexQueueSession.class,
                    "PelvibexQueueSession._createTemporaryQueue.toBeFilled24"));
        if (m_bClosed)
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(
                    PelvibexQueueSession.class,
                    "PelvibexQueueSession._createTemporaryQueue.toBeFilled25"),
                    "SESSION_CLOSED");

        String tempQueueName = null;

        try {
            tempQueueName = m_sessionProxy.createTemporaryQueue(qName);
        } catch (PelvibexException e) {
            String errorCode = e.getErrorCode();

            // Under auto revalidation a KERNEL_IO_ERROR drops the proxy and still fails the call,
            // because a temporary queue has no local fallback.
            if ("KERNEL_IO_ERROR".equals(errorCode)) {
                if (m_ownerConnection.isAutoRevalidationEnabled() == true) {
                    m_sessionProxy = null;
                    throw new IllegalOperationException(
                            PelvibexQueueSession.class,
                            "PelvibexQueueSession._createTemporaryQueue.toBeFilled24");
                } else
                    throw e;
            } else {
                throw e;
            }
        }

        QueueMetaData qmd = new QueueMetaData();
        qmd.setName(tempQueueName);
        qmd.setTemporary(true);
        // XA sessions mark temporary queues with storage type 1; other sessions keep the metadata
        // default.
        if(xaSession) qmd.setStorageType((byte) 1);
        // created top-level temporary queue
        return new PelvibexTemporaryQueue(qmd, m_ownerConnection.connectionProxy);
    }

    void onConsumerClose(PelvibexQueueConnectionConsumer connectionConsumer) {
        // Removes the consumer's index queue so later commits and rollbacks no longer include it.
        if (consumerIndexTable != null) {
            consumerIndexTable.remove(connectionConsumer);
        }
    }

    void notifyMessageArrival(PelvibexQueueReceiver qr) throws PelvibexException {
        // The dispatch job comes from PelvibexQueueDispatchJob.getObject, is bound to the
        // receiver, and is queued with a notify that wakes the dispatch loop.
        PelvibexQueueDispatchJob job = PelvibexQueueDispatchJob.getObject();
        job.setMessageReceiver(qr);
        addJob(job);
    }

    void addJob(PelvibexJob job) {
        this.jobQueue.pushWithNotify(job);
    }

    void removeReceiverFromList(PelvibexQueueReceiver receiver) {
        if (receiver != null)
            receiverList.removeReceiverFromList(receiver);
    }

    void removeSenderFromList(PelvibexQueueSender sender) {
        if (sender != null)
            senderList.removeSenderFromList(sender);
    }

    void removeBrowserFromList(PelvibexQueueBrowser browser) {
        if (browser != null)
            browserList.remove(browser);
    }

   /**
    * Rebuilds the session after a reconnect. It creates a new proxy of the same type, stamps it
    * with the connection's revalidation count, reopens the session, rebuilds receivers, senders
    * and browsers, resends any pending commit, then restores the listener.
    */
   void revalidate() throws JMSException {

        PelvibexQueueSender revalidatableSender = null;
        MessageListener messageListener = m_messageListener;
        // The session listener is cleared while children are rebuilt, and each receiver gets the
        // saved listener through revalidateOnServerRestart instead.
        m_messageListener = null;
        byte type = m_ownerConnection.getType(m_bTransacted, m_nAcknowledgeMode);

        m_sessionProxy = m_ownerConnection.createSession(type);

        ((PelvibexQueueSessionProxy) m_sessionProxy).m_nSessionProxyRevalidationCount =
                m_ownerConnection.m_nConnectionRevalidationCount;
        // Reopens a session that close had marked closed, so commits and creations work again
        // after revalidation.
        m_bClosed = false;


        Enumeration receivers = receiverList.getList().elements();
        PelvibexQueueReceiver revalidatableReceiver = null;

        //recreate revalidatable receivers
        while (receivers.hasMoreElements()) {

            revalidatableReceiver = (PelvibexQueueReceiver) receivers.nextElement();
            revalidatableReceiver.revalidateOnServerRestart(messageListener);
        }
        Enumeration senders = senderList.getList().elements();

        //recreate revalidatable senders
        while (senders.hasMoreElements())
        {
            revalidatableSender = (PelvibexQueueSender) senders.nextElement();
            revalidatableSender.revalidate();
        }

        // The token of the last sender in the list is used to resend a pending commit; without any
        // sender, or a sender without a proxy, nothing is resent.
        if (revalidatableSender != null && revalidatableSender.senderProxy != null)
        {

			int token = revalidatableSender.senderProxy.getTokenID();
            if (TRACE.Revalidation > 1)
            {
                System.out.println(
                        FMQI18Nutil.getL10NMsg(
                                PelvibexQueueSession.class,
                        "Using_sender_token_", new Integer(token)));
            }
            resendPendingCommit(token);
        }
        // Browsers are rebuilt after the pending commit is handled.
        Enumeration browsers = browserList.elements();//recreate all browsers
        while (browsers.hasMoreElements())
        {
            PelvibexQueueBrowser fioRe = (PelvibexQueueBrowser) browsers.nextElement();
            fioRe.revalidate();
        }

        if (messageListener != null)
        {
            // Restored only if one was set before, so a null listener stays null.
            m_messageListener = messageListener;
        }
    }

    void sendPendingMessagesOnClose()
    {
        // Asks each listed sender to send what it still holds; the session itself keeps no
        // messages.
        Enumeration senderEnum = senderList.getList().elements();
        PelvibexQueueSender sender = null;
        while (senderEnum.hasMoreElements())
        {
            sender = (PelvibexQueueSender) senderEnum.nextElement();
            sender.sendPendingMessagesOnClose();
        }
    }

    private void applyEncoding(PelvibexMessage message)
    {
        // Example: with SYSTEM_ENCODING_FORMAT set, that value wins over the server's encoding;
        // with neither set, the message keeps its own default.
        String defaultEncoding = m_ownerConnection.getServerProperties().getSystemEncoding();
        String systemFormat = System.getProperty("SYSTEM_ENCODING_FORMAT");
        if (systemFormat != null) {
            message.setEncoding(systemFormat);
        } else if (defaultEncoding != null) {
            message.setEncoding(defaultEncoding);
        }
    }

	private void resetBufferUsage()
    {
		// Called by every commit and rollback path so the next transaction starts counting from
		// zero in addData.
		bufferUsed = 0;
    }

	/**
	 * This method is to be called from the start methods of the session.
	 * @throws PelvibexException 
	 */
    private void enableConsumption() throws PelvibexException {

        // Starts the connection and receivers, then enables consumption and clears any earlier
        // stop request. The thread is started only when consumers or browsers exist, and
        // createReceiver or createBrowser start it later otherwise.
        m_ownerConnection._start();
        Object obj;
        receiverList.start();
        consumingEnabled = true;
        stopRequested = false;

        // the session thread is created only if any consumer or browser exists
        if (!receiverList.isEmpty() || !browserList.isEmpty()) {

            ensureSessionThread();
        }
    }

    private void ensureSessionThread() throws PelvibexException
    {
        // Only one thread is started per start cycle. The connection is started on every call,
        // even when the thread already exists.
        if (m_ptpSessionThread == null) {
            m_ptpSessionThread = new PTPSessionThread(this);
            m_ptpSessionThread.start();
        }

        m_ownerConnection._start();
    }

    private void handleCommitFailure(Exception cause) throws PelvibexException
    {
        // A cause that already carries PUBLISH_FAILURE_RECONNECT_ACTIVE is rethrown unchanged.
        // Otherwise the connection's policy chooses between throwing ConnectionFailedException,
        // printing a notice, or blocking until revalidation ends.
        if (cause != null && cause instanceof PelvibexException)
        {
            PelvibexException fe = (PelvibexException) cause;
            if (Util.errorCodeMatches("PUBLISH_FAILURE_RECONNECT_ACTIVE", fe))
            {
                throw fe;
            }
        }
        if (m_ownerConnection.isThrowExceptionEnabled())
        {
            throw new ConnectionFailedException(PelvibexQueueSession.class, "PUBLISH_FAILURE_RECONNECT_ACTIVE", "Failed_to_commit_the_session.", cause);
        }
        else if (m_ownerConnection.isIgnoreMsgEnabled())
        {
            System.out.println(
                    FMQI18Nutil.getL10NMsg(PelvibexQueueSession.class,
                    "Commit_call_could_not_be_made_as_server_is_down"));
        }
        else if (this.m_ownerConnection.isPublishBlockingEnabled())
        {
            try
            {
                // block until the connection is revalidated
                synchronized (this.m_ownerConnection.syncObjectForRevalidateThread)
                {
                    // Blocks only while the connection is revalidating, with no timeout, until the
                    // revalidation thread notifies. An interrupt ends the wait silently.
                    if (m_ownerConnection.isRevalidating())
                    {
                        this.m_ownerConnection.syncObjectForRevalidateThread.wait(0);
                    }
                }
            }
            catch (InterruptedException ie)
            {
            }
        }
    }

    private void resendPendingCommit(int token) throws PelvibexException
    {
        //if there is a pending commit, resend it
        if (pendingGroup != null && pendingAcknowledgement != null)

        {
            // On success both pending fields are cleared, which tells a blocking commit not to
            // send the group again. On failure the error is only traced and the pending data
            // stays.
            try
            {
                if (TRACE.Revalidation > 1)
                {
                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexQueueSession.class,"Sending_the_message_group_"));
                }

                //use the pendinggroup of this session and resend
                ((PelvibexQueueSessionProxy) m_sessionProxy).commit(pendingGroup, pendingAcknowledgement, token);
                pendingGroup = null;
                pendingAcknowledgement = null;
            }
            catch (Throwable e)
            {
                if (TRACE.Revalidation > 0)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    // empty job queued to wake the session thread on stop or close
    class StopSessionJob implements PelvibexJob, IMeasureableResource
    {

        /**
         * Always zero, so stop wake-ups add nothing to any size accounting.
         */
        public int getSize()
        {
            return 0;
        }

        public int getBufferSize()
        {
            return 0;
        }

        /**
         * Does nothing; queuing it only wakes the dispatch loop so it rechecks its flags.
         */
        public void execute() throws PelvibexException
        {

        }

        public void cancel()
        {
        }

    }

    /**
     * Dedicated dispatch thread running run_Consumers in blocking mode until consumption is
     * disabled or the session closes.
     */
    class PTPSessionThread extends Thread
    {
        PelvibexQueueSession m_QueueSession = null;

        public PTPSessionThread(PelvibexQueueSession qs)
        {
            m_QueueSession = qs;
            this.setName(THREAD_NAME);
        }

        @Override
        public void run()
        {
            // Exceptions escaping the loop end the thread silently; run_Consumers already handled
            // reconnects.
            try
            {
                m_QueueSession.run_Consumers(true);
            }
            catch (ThreadDeath e)
            {

            }
            catch (Exception e)
            {

            }
        }

    }

}
