package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.ResourceClosedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.jm.PelvibexJob;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.PelvibexSession;
import pelvibex.jms.runtime.IConsumer;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.events.PelvibexEventConsumer;
import pelvibex.jms.services.msg.IMessageGroup;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.msg.def.PelvibexXMLMessage;
import pelvibex.jms.services.nm.LdapTopic;
import pelvibex.jms.services.pubsub.IMessageBrowser;
import pelvibex.jms.services.pubsub.ITopicAcknowledgement;
import pelvibex.jms.services.pubsub.ITopicDurableSubscriber;
import pelvibex.jms.services.pubsub.ITopicPublisher;
import pelvibex.jms.services.pubsub.ITopicSession;
import pelvibex.jms.services.pubsub.ITopicSubscriber;
import pelvibex.jms.util.Converter;
import pelvibex.jms.util.PelvibexListImpl;
import pelvibex.jms.util.PelvibexQueueImpl;
import pelvibex.jms.util.IPelvibexList;
import pelvibex.jms.util.IPelvibexListNode;
import pelvibex.jms.util.IPelvibexQueue;
import pelvibex.jms.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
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
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Besides being a topic session, the class is its own list node, so a connection can chain
 * sessions in an IPelvibexList, and it is the StateChangeListener registered on its own jobQueue.
 */
public class PelvibexTopicSession extends PelvibexSession
implements TopicSession, IPelvibexListNode, StateChangeListener, RtlErrorCodes
{
    /**
     * Listener for the whole session, called by deliverMessage. Whether it is null also decides
     * whether a lazy start is still pending in setMessageListener, createSubscriber,
     * createDurableSubscriber and startSession.
     */
    MessageListener messageListener;
    /**
     * Buffers dispatch jobs for this session's consumers. The constructor passes it
     * !isAutoOrDelayedAcked(), which is true only for transacted or client-acknowledge sessions.
     */
    IPelvibexSessionQueue jobQueue;
    PelvibexTopicConnection ownerConnection;
    boolean transacted;
    int acknowledgeMode;
    PelvibexProducerFactory producerFactory;
    PelvibexTopicConsumerFactory consumerFactory;
    PelvibexTopicMessageFactory messageFactory;

    /**
     * Server-side session proxy. handleJmsFailure sets it to null on a kernel IO error under
     * auto-revalidation, and revalidate replaces it. Several methods test it for null and then
     * skip the server call.
     */
    ITopicSession session;
    /**
     * When true, each commit path first calls checkNeverDropTopics, which may block until the
     * server reports capacity.
     */
    boolean	checkServerStateBeforeCommitting = false;
    /**
     * When set, ack() forwards to this session instead of acknowledging locally.
     */
    private PelvibexSession parentSession = null;

    private boolean closed;
    private IPelvibexListNode nextNode;
    private IPelvibexListNode prevNode;
    private IPelvibexList producers;
    private IPelvibexList browsers;
    private IPelvibexList owningList;

    /**
     * Maps each PelvibexTopicDConnectionConsumer to an IPelvibexQueue of its unacknowledged work. A
     * non-hierarchical consumer's queue holds Long GMS indices. A hierarchical consumer's queue
     * holds a single HashMap from topic name to a queue of Long indices.
     */
    private Hashtable consumerUnackedMap = null;
    /**
     * In this class, only the public two-argument constructor sets this flag. It turns on unacked
     * tracking in deliverMessage and makes the XA methods usable.
     */
    private boolean xaEnabled = false;
    /**
     * Set by startXaTransaction and cleared by endXaTransaction. While it is set, commit and
     * rollback throw IllegalStateException.
     */
    private boolean globalTransactionActive = false;
    /**
     * Reset to true when an XA transaction starts, and cleared once deliverMessage hands a message
     * to the listener on an XA session. endXaTransaction returns it.
     */
    private boolean xaTransactionReadOnly = true;
    private String compressionManager = null;
    /**
     * Guards pushes onto the per-consumer unacked queues in deliverMessage and the snapshot taken
     * in getConnectionConsumerInfo.
     */
    private final Object consumerLock = new Object();
    /**
     * waitForCapacity waits on this monitor between capacity checks, and closeSession notifies it
     * so that a commit blocked there checks again.
     */
    private final Object commitLock = new Object();
    private boolean lazyThreadCreation = false;

    /**
     * Set by startDelivery. Until it is set, stopSession returns without stopping anything.
     */
    private boolean sessionStarted = false;

    /**
     * Rejects a closed session, a null name and any name containing '*', then asks the server
     * about the converted name. The result is false when there is no proxy, or when
     * handleJmsFailure swallows a kernel IO error under auto-revalidation.
     */
    public boolean isAnyActiveSubscriberExist(String topicName) throws InvalidArgumentException, JMSException
    {
	if (closed)
	    throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Session_has_been_closed,_Can't_execute_isAnyActiveSubscriberExist_for_topic_", topicName));

	if (topicName == null)
	    throw new InvalidArgumentException(PelvibexTopicSession.class, "INVALID_ARGUMENTS_ERROR", "Failed_to_execute_isAnyActiveSubscriberExist,topicName_is_passed_as_null");
	if (topicName.indexOf('*') != -1)
	    throw new InvalidArgumentException(PelvibexTopicSession.class, "INVALID_ARGUMENTS_ERROR", "Can't_execute_isAnyActiveSubscriberExist_for_topic_with_topicName_", topicName);

	String topicNameToQuery = Converter.toPelvibexJMSString(topicName);
	boolean exists = false;
	try
	{
	    if (session != null)
		exists = session.isAnyActiveSubscriberExist(topicNameToQuery);
	}
	catch(PelvibexException e)
	{
	    // With ignoreFailure true, this returns normally only in the auto-revalidation kernel IO
	    // case, so exists stays false. Every other PelvibexException is rethrown.
	    handleJmsFailure(e, true);
	}
	return exists;
    }
    public PelvibexTopicSession(PelvibexTopicConnection conn, ITopicSession sess)
    throws PelvibexException
    {
	//the variable below is introduced just as a dummy
	this(conn,sess,true,javax.jms.Session.CLIENT_ACKNOWLEDGE);
	// The flag is set after the delegated constructor has run, so the job queue and the producer
	// factory are built exactly as for a plain transacted client-acknowledge session.
	xaEnabled = true;
    }

    /**
     * For transacted sessions any acknowledgeMode passes the check, because getAcknowledgeMode
     * reports SESSION_TRANSACTED whatever is stored.
     */
    protected PelvibexTopicSession(PelvibexTopicConnection parentConnection, ITopicSession sess, boolean transacted, int acknowledgeMode)
    throws InvalidArgumentException, PelvibexException
    {
	// Non-transacted sessions accept only AUTO_ACKNOWLEDGE, CLIENT_ACKNOWLEDGE and
	// DUPS_OK_ACKNOWLEDGE, which isDelayedAcked treats as delayed acknowledgement.
	if(transacted == false && acknowledgeMode != javax.jms.Session.AUTO_ACKNOWLEDGE &&
		acknowledgeMode != javax.jms.Session.CLIENT_ACKNOWLEDGE &&
		acknowledgeMode != javax.jms.Session.DUPS_OK_ACKNOWLEDGE)
	{
	    throw new InvalidArgumentException(PelvibexTopicSession.class, "INVALID_ARGUMENTS_ERROR", "Failed_to_construct_PelvibexSession,either_of_the_arguments_is_null");
	}

	this.session = sess;
	ownerConnection = parentConnection;
	this.acknowledgeMode = acknowledgeMode;
	this.transacted = transacted;
	// Copied once at construction, so later changes on the connection do not affect this session.
	lazyThreadCreation = ownerConnection.lazyThreadCreation;

	// The connection's maximum transaction buffer size and its TCP batch size are passed to the
	// producer factory, which buffers outgoing messages.
	int maxTxnBufSize = ownerConnection.getServerProperties().getMaxTransactionBufferSize();
	String batchSize = ownerConnection.getConnectionFactoryMetaData().getTCPBatchSize();
	messageFactory = new PelvibexTopicMessageFactory(this);
	producerFactory = new PelvibexProducerFactory(this, this.transacted, maxTxnBufSize, batchSize);
	consumerFactory = new PelvibexTopicConsumerFactory(this);
	producers = new PelvibexListImpl();
	browsers = new PelvibexListImpl();
	consumerUnackedMap = new Hashtable();
	// Worked example: non-transacted AUTO_ACKNOWLEDGE gives isAutoOrDelayedAcked() true, so the
	// flag is false. Non-transacted CLIENT_ACKNOWLEDGE gives true.
	jobQueue = new PelvibexSessionQueueImpl(!isAutoOrDelayedAcked());


	// Upper and lower buffer thresholds come from server properties. This session is then
	// registered as the queue's listener, which is what onUpperTransition and onLowerTransition
	// implement.
	jobQueue.setTotalUpperBuffSizeThreshold(ownerConnection.getServerProperties().getUpperTransitionLevel());
	jobQueue.setTotalLowerBuffSizeThreshold(ownerConnection.getServerProperties().getLowerTransitionLevel());
	jobQueue.setStateChangeListener(this);
	// Read through the parent connection factory's metadata and exposed by getCompressionManager.
	compressionManager = ownerConnection.parentConnectionFactory.getConnectionFactoryMetaData().getCompressionManager();
	closed = false;
    }

    public Connection getOwnerConnection()
    {
	return ownerConnection;
    }

    public boolean getTransacted() throws JMSException
    {
	if(closed)
	    throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_getTransacted,session_is_closed"));
	return transacted;
    }

    @Override
    public MessageListener getMessageListener() throws JMSException
    {
	if(closed)
	    throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_getMessageListener,session_is_closed"));
	return messageListener;
    }

    /**
     * Given the constructor's check, a non-transacted session can only be AUTO_ACKNOWLEDGE,
     * CLIENT_ACKNOWLEDGE or DUPS_OK_ACKNOWLEDGE. This returns true for the first and the last.
     */
    public boolean isAutoOrDelayedAcked()
    {
    	return (transacted == false && acknowledgeMode != javax.jms.Session.CLIENT_ACKNOWLEDGE);
    }

    /**
     * A transacted session reports SESSION_TRANSACTED even though the XA constructor stores
     * CLIENT_ACKNOWLEDGE.
     */
    public int getAcknowledgeMode() throws JMSException
    {
    if(transacted)
        return javax.jms.Session.SESSION_TRANSACTED;
    return acknowledgeMode;
    }

    public IPelvibexListNode getNextNode()
    {
	return nextNode;
    }

    public IPelvibexListNode getPrevNode()
    {
	return prevNode;
    }

    /**
     * The session is its own payload in the list it is linked into.
     */
    public Object getNodeData()
    {
	return this;
    }

    public IPelvibexList getList()
    {
	return owningList;
    }

    public String getCompressionManager()
    {
        return compressionManager;
    }

    public PelvibexSession getOwnerSession()
    {
	return parentSession;
    }

    /**
     * The consumer must be a PelvibexTopicDConnectionConsumer. The result is null until its first
     * persistent delivery was recorded.
     */
    @Override
    public IPelvibexQueue getUnackedListForConsumer(IConsumer consumer) throws
    ResourceClosedException, PelvibexException
    {
	if (closed)
	    throw new ResourceClosedException(PelvibexTopicSession.class, "SESSION_CLOSED", "Topic_Session_that_was_used_to_pop_the_message_has_been_closed");

    	// Any consumer type other than PelvibexTopicDConnectionConsumer fails this cast with
    	// ClassCastException.
    	PelvibexTopicDConnectionConsumer fc = (PelvibexTopicDConnectionConsumer)consumer;
	return (IPelvibexQueue)consumerUnackedMap.get(fc);
    }

    /**
     * Builds a fresh acknowledgement holding each connection consumer's token, unacked queue and
     * hierarchical flag, taking the snapshot under consumerLock. Unlike commit, it leaves
     * consumerUnackedMap unchanged.
     */
    public ITopicAcknowledgement getConnectionConsumerInfo()
    throws PelvibexException
    {
    	ITopicAcknowledgement ack = new PelvibexTopicAcknowledgement();
	synchronized (consumerLock)
	{
	    Enumeration enu = this.consumerUnackedMap.keys();
	    while (enu.hasMoreElements())
	    {
		PelvibexTopicDConnectionConsumer cc = (PelvibexTopicDConnectionConsumer)enu.nextElement();
		ack.setDConnectionConsumerInfo(
		    cc.getToken(),
		    (IPelvibexQueue)consumerUnackedMap.get(cc),
		    cc.isConsumerHierarchical() );
	    }
	}
	return ack;
    }

    /**
     * The lazy-start check runs before the listener is assigned, because it depends on
     * messageListener still being null. Only the first listener set while the connection reports
     * active status and no consumers exist triggers startDelivery.
     */
    public void setMessageListener(final MessageListener listener)
	throws  IllegalStateException, PelvibexException
    {
	if(closed)
	    throw new IllegalStateException("SESSION_CLOSED",
                FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_setMessageListener,session_is_closed"));

	if (lazyThreadCreation)
	{
	    if(ownerConnection.getStatus() && consumerFactory.getConsumerCount() == 0 && messageListener == null)
	    {
	    	startDelivery();
	    }
	}
	messageListener = listener;

	// Asks the job queue to re-evaluate its state now that the listener has changed.
	recheckState();
    }

    public void setNextNode(IPelvibexListNode node)
    {
	nextNode = node;
    }

    public void setPrevNode(IPelvibexListNode node)
    {
	prevNode = node;
    }

    public void setList(IPelvibexList list)
    {
	owningList = list;
    }

    public void setOwnerSession(PelvibexSession session)
    {
	this.parentSession = session;
    }

    /**
     * Looks up server metadata under the converted name. If the proxy is absent, returns null or
     * fails with a swallowed kernel IO error, a bare TopicMetaData carrying only that name is used
     * instead.
     */
    public Topic createTopic(String name)
    throws IllegalStateException, InvalidArgumentException, JMSException
    {
	if(closed)
	    throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Session_has_been_closed,_Can't_create_topic_", name));

	if(name == null)
	    throw new InvalidArgumentException(PelvibexTopicSession.class, "INVALID_ARGUMENTS_ERROR", "Failed_to_execute_createTopic,topicName_is_passed_as_null");

	String internalName = Converter.toPelvibexJMSString(name);
	TopicMetaData topic = null;
	try
	{
	    if(session != null)
		topic = session.getTopic(internalName);
	    // The looked-up metadata is renamed to the converted form, so the returned PelvibexTopic
	    // always carries the internal name.
	    if(topic != null)
		topic.setName(internalName);
	}
    catch (PelvibexException e)
	{
		handleJmsFailure( e, true );
	}
	if(topic == null)
	{
	    topic = new TopicMetaData();
	    topic.setName(internalName);
	}
	return new PelvibexTopic(topic);
    }

    public TopicSubscriber createSubscriber(Topic topic)
    throws JMSException
    {
	return createSubscriber(topic, null, false);
    }

    /**
     * The steps run in this order: argument and state checks, the lazy start, selector
     * normalisation, proxy subscription, error mapping, wrapping, LPC registration and finally
     * startConsumer.
     */
    public TopicSubscriber createSubscriber(Topic topic, String selector, boolean noLocal)
	throws InvalidDestinationException, IllegalStateException, JMSException
    {
	if(topic == null)
	    throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "INVALID_ARGUMENTS_ERROR", "Failed_to_execute_createSubscriber,topicName_is_passed_as_null"));

	if(closed)
	    throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Session_has_been_closed._Can't_create_Subscriber_on_topic_", topic.getTopicName()));
	if (lazyThreadCreation)
	{
	    if(ownerConnection.getStatus() && consumerFactory.getConsumerCount() == 0 && messageListener == null)
	    {
	    	startDelivery();
	    }
	}
	ITopicSubscriber _subscriber = null;

	// An empty selector is treated as no selector. For example, createConsumer(topic, "")
	// subscribes with a null selector.
	if(selector != null && selector.length() == 0)
	    selector = null;

	try
	{
	    // Without a proxy, _subscriber stays null and the wrapper is still built around it.
	    if(session != null)
		_subscriber = session.createSubscriber(topic.getTopicName(), noLocal, selector);
	}
	catch(PelvibexException e)
	{
	    if(pelvibex.jms.runtime.TRACE.Session > 0)
		e.printStackTrace();
	    // Two error codes are turned into the matching JMS exceptions with the original linked.
	    // Any other error goes to handleJmsFailure, which may return and leave _subscriber null.
	    String _errCode = e.getErrorCode();
	    if("INVALID_MESSAGE_SELECTOR".equals(_errCode))
	    {
		InvalidSelectorException invalidSelEx = new InvalidSelectorException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "_selecter_", selector), "INVALID_MESSAGE_SELECTOR");
		invalidSelEx.setLinkedException(e);
		throw invalidSelEx;
	    }
	    if("INVALID_DESTINATION_HANDLE".equals(_errCode))
	    {
		InvalidDestinationException destEx = new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "topic_name_", topic.getTopicName()), "INVALID_DESTINATION_HANDLE");
		destEx.setLinkedException(e);
		throw destEx;
	    }

	    handleJmsFailure( e, true );
	}
	PelvibexTopicNonDurableSubscriber subscriber = new PelvibexTopicNonDurableSubscriber(this,_subscriber,topic, selector, noLocal);
	// Registered for LPC under the proxy's hashCode, and only when a proxy exists; before the start, which may hand over messages at once.
	if(ownerConnection.getConnectionFactoryMetaData().isForLPC() && _subscriber!=null)
		ownerConnection.activeConsumers.put(_subscriber.hashCode(), subscriber);
	subscriber.startConsumer();
	return subscriber;
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name)
	throws JMSException
    {
    return createDurableSubscriber(topic, name, null, false);
    }

    /**
     * Follows the same sequence as createSubscriber, adding a temporary-topic check and a durable
     * name.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector, boolean noLocal)
	throws InvalidDestinationException, IllegalOperationException, JMSException
    {
	if(topic == null)
    {
        throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR",FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_createDurableSubscriber,topicName_is_passed_as_null"));
    }

	// This check runs before the closed check, so a temporary topic is rejected even on a closed
	// session.
	if(topic instanceof TemporaryTopic)
	    throw new IllegalOperationException(PelvibexTopicSession.class, "CREATE_DURABLE_SUBSCRIBER_FAILURE", "Temporary_topicName_", topic.getTopicName());

	if(closed)
	    throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Session_has_been_closed._Can't_create_Subscriber_on_topic_", topic.getTopicName()));

	if (lazyThreadCreation)
	{
	    if(ownerConnection.getStatus() && consumerFactory.getConsumerCount() == 0 && messageListener == null)
	    {
	    	startDelivery();
	    }
	}
    if(selector != null && selector.length() == 0)
	    selector = null;

	ITopicDurableSubscriber _subscriber = null;
	try
	{
	    if(session != null)
		_subscriber = session.createDurableSubscriber(topic.getTopicName(), noLocal, Converter.toPelvibexJMSString(name), selector);
	}
	catch(PelvibexException e)
	{
	    if(pelvibex.jms.runtime.TRACE.Session > 0)
		e.printStackTrace();
	    String _errCode = e.getErrorCode();
	    if("INVALID_MESSAGE_SELECTOR".equals(_errCode))
	    {
		InvalidSelectorException invalidSelEx = new InvalidSelectorException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "_selecter_", selector), "INVALID_MESSAGE_SELECTOR");
		invalidSelEx.setLinkedException(e);
		throw invalidSelEx;
	    }
	    if("INVALID_DESTINATION_HANDLE".equals(_errCode))
	    {
		InvalidDestinationException destEx = new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "topic_name_", topic.getTopicName()), "INVALID_DESTINATION_HANDLE");
		destEx.setLinkedException(e);
		throw destEx;
	    }
	    handleJmsFailure( e, true );
	}
	PelvibexTopicDurableSubscriber subscriber = new PelvibexTopicDurableSubscriber(this,_subscriber,topic, selector, noLocal, name);
	// Durable subscribers get the same LPC registration as non-durable ones, keyed by the proxy's
	// hashCode.
	if(ownerConnection.getConnectionFactoryMetaData().isForLPC() && _subscriber!=null)
		ownerConnection.activeConsumers.put(_subscriber.hashCode(), subscriber);
	subscriber.startConsumer();
	return subscriber;
    }

    /**
     * A null topic gives an unidentified publisher. Only PelvibexTopic and LdapTopic are accepted.
     */
    public TopicPublisher createPublisher(Topic topic)
	throws InvalidDestinationException, IllegalStateException, JMSException
    {
	if(topic != null && !(topic instanceof PelvibexTopic) && !(topic instanceof LdapTopic) )
	    throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_createPublisher,_destination_passed_is_not_a_valid_Topic"), "INVALID_ARGUMENTS_ERROR");

	if(closed)
	    throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Session_has_been_closed._Can't_create_publisher_on_topic_", (topic == null)?"":topic.getTopicName()));

	if(topic != null)
	{
	    String topicName = topic.getTopicName();
	    // Wildcard names containing '*' or '#' cannot be published to, and they are reported as a
	    // missing destination.
	    if(topicName.indexOf('*') != -1 || topicName.indexOf('#') != -1)
	    	throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Topic_doesn't_exist_for_the_specified_topicName_", topicName), "DESTINATION_DOESNT_EXIST");
	}
	ITopicPublisher _publisher = null;
	// With no proxy, _publisher stays null and an unconnected PelvibexTopicPublisher is returned.
	if(session != null)
	{
	    try
	    {
	    	_publisher = createPublisherProxy(topic);
	    }
	    catch(JMSException e)
	    {
		    // The error code is compared ignoring case. Other failures go to handleJmsFailure,
		    // which may swallow a kernel IO error under auto-revalidation.
		    if("ADMINISTERED_OBJECT_DOESNOT_EXISTS".equalsIgnoreCase(e.getErrorCode()))
			throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_createPublisher,_destination_passed_is_not_a_valid_Topic"), "INVALID_ARGUMENTS_ERROR");
		    else
		        handleJmsFailure( e, true );
	    }
	}
	return new PelvibexTopicPublisher(this,_publisher, topic);
    }

    public PelvibexMessageBrowser createMessageBrowser( String topicName, String selector)
    throws PelvibexException
    {
    	return createMessageBrowser( topicName, selector, null);
    }

    /**
     * The server browser is created first, then wrapped together with this session.
     * PelvibexExceptions from the proxy propagate unchanged.
     */
    public PelvibexMessageBrowser createMessageBrowser( String topicName, String selector, String subscriberID )
                                                       throws PelvibexException
    {
    	IMessageBrowser _browser = session.createMessageBrowser( topicName, selector, subscriberID );
    	return new PelvibexMessageBrowser( topicName, selector , subscriberID, this , _browser );
    }

    public TemporaryTopic createTemporaryTopic()
	throws JMSException
    {
	return _createTemporaryTopic(null);
    }

    /**
     * Runs one dispatch pass through the consumer factory without waiting, and does nothing once
     * the session is closed.
     */
    public void run()
    {
	if(closed)
	    return;
	consumerFactory.runWithoutWait();
    }

    /**
     * Each create*Message method below rejects a closed session with SESSION_CLOSED and otherwise
     * delegates to messageFactory.
     */
    public BytesMessage createBytesMessage()
    throws IllegalStateException, PelvibexException
    {
	if(closed)
	    throw new IllegalStateException("SESSION_CLOSED", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_createBytesMessage,session_is_closed"));

	return messageFactory.createBytesMessage();
    }

    public MapMessage createMapMessage()
    throws IllegalStateException, PelvibexException
    {
	if(closed)
	    throw new IllegalStateException("SESSION_CLOSED", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_createMapMessage,session_is_closed"));

	return messageFactory.createMapMessage();
    }

    public Message createMessage()
    throws IllegalStateException, PelvibexException
    {
	if(closed)
	    throw new IllegalStateException("SESSION_CLOSED", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_createMessage,session_is_closed"));

	return messageFactory.createMessage();
    }

    public ObjectMessage createObjectMessage()
    throws IllegalStateException, PelvibexException
    {
	if(closed)
	    throw new IllegalStateException("SESSION_CLOSED", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_createObjectMessage,session_is_closed"));

	return messageFactory.createObjectMessage();
    }

    public ObjectMessage createObjectMessage(Serializable object)
	throws IllegalStateException, JMSException
    {
	if(closed)
	    throw new IllegalStateException("SESSION_CLOSED", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_createObjectMessage,session_is_closed"));

	return messageFactory.createObjectMessage(object);
    }

    public StreamMessage createStreamMessage()
	throws IllegalStateException, JMSException
    {
	if(closed)
	    throw new IllegalStateException("SESSION_CLOSED", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_createStreamMessage,session_is_closed"));

	return messageFactory.createStreamMessage();
    }

    public TextMessage createTextMessage()
	throws IllegalStateException, JMSException
    {
	if(closed)
	    throw new IllegalStateException("SESSION_CLOSED", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_createTextMessage,session_is_closed"));

	return messageFactory.createTextMessage();
    }

    public PelvibexXMLMessage createXMLMessage()
	throws IllegalStateException, JMSException
    {
	if(closed)
	    throw new IllegalStateException("SESSION_CLOSED", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_createXMLMessage,session_is_closed"));

	return messageFactory.createXMLMessage();
    }

    public TextMessage createTextMessage(String text)
	throws IllegalStateException, JMSException
    {
	if(closed)
	    throw new IllegalStateException("SESSION_CLOSED", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_createTextMessage,session_is_closed"));

	return messageFactory.createTextMessage(text);
    }

    public TextMessage createTextMessage(StringBuffer text)
	throws IllegalStateException, JMSException
    {
	if(closed)
	    throw new IllegalStateException("SESSION_CLOSED", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_createTextMessage,session_is_closed"));

	return messageFactory.createTextMessage(text);
    }

/**
 * Keeps only the entries whose topic metadata says NP messages cannot be dropped, keyed by the
 * upper-cased topic name with the original value. Records the smallest of those topics' publishing
 * retry intervals. Example: A with retry 500 and B with retry 200 give {A, B} and retryInterval
 * 200.
 */
TopicsDataPacket getTopicsWithNeverDropNPMessagesEnabled( Hashtable topicTable )
{
    TopicsDataPacket remTopics = new TopicsDataPacket();
    remTopics.topicsTable = new Hashtable();
    remTopics.retryInterval = -1;

    if( topicTable == null || topicTable.size() == 0)
    {
    	// With no input, the result is an empty table with retryInterval -1.
    	return remTopics;
    }

    Enumeration _topics = topicTable.keys();
    while( _topics.hasMoreElements() )
    {
    	PelvibexTopic topic;
    	try
    	{
    		// Keys that are not PelvibexTopic are skipped, not treated as errors.
    		topic = (PelvibexTopic)_topics.nextElement();
    	}
    	catch ( ClassCastException _ce )
    	{
            continue;
    	}
    	if( !topic.getMetaData().canNPMessagesBeDropped() )
	  {
	    Object key = topicTable.get( topic );
	    // Upper-casing merges topics whose names differ only in case into one key, and the later
	    // entry overwrites the earlier one.
	    remTopics.topicsTable.put( topic.getName().toUpperCase() ,key );
	    int retryInterval = topic.getMetaData().getRetryIntervalForPublishing();
	    // The value -1 marks that no interval has been seen yet. The first qualifying topic sets
	    // the interval, and later ones can only lower it.
	    if (remTopics.retryInterval == -1)
	      remTopics.retryInterval = retryInterval;
	    else if ( remTopics.retryInterval > retryInterval )
	      remTopics.retryInterval = retryInterval;
	  }
    }

    return remTopics;
}

/**
 * Holder that getTopicsWithNeverDropNPMessagesEnabled returns to checkNeverDropTopics.
 */
class TopicsDataPacket
{
    Hashtable	topicsTable = null;
    int		retryInterval = -1;
}

boolean isXASession()
{
    return xaEnabled;
}
/**
 * Always false on a session that is not XA, whatever globalTransactionActive holds.
 */
boolean isGlobalTransactionActive()
{
    if(!xaEnabled)
	return false;
    return globalTransactionActive;
}

boolean isXATransactionReadOnly()
{
    return xaTransactionReadOnly;
}

boolean isAutoAcked()
{
    return !transacted && acknowledgeMode == javax.jms.Session.AUTO_ACKNOWLEDGE;
}

boolean isDelayedAcked()
{
    return !transacted && acknowledgeMode == javax.jms.Session.DUPS_OK_ACKNOWLEDGE;
}


void setTransactionReadOnly(boolean val)
{
    xaTransactionReadOnly = val;
}

/**
 * Rebuilds the session after reconnection. It installs a new proxy of the type matching this
 * session's mode, then revalidates the consumer factory, each producer, the producer factory and
 * each browser, in that order.
 */
void revalidate() throws JMSException
{
    MessageListener tmpListener = messageListener;
    // Clearing the listener first means the setMessageListener call at the end finds
    // messageListener null, so its lazy-start check can fire again.
    messageListener = null;

    byte type = ownerConnection.getType(transacted,acknowledgeMode);

    // createSession must return a PelvibexTopicSessionProxy, since the next statement casts to it
    // to copy the connection's revalidation count.
    this.session = ownerConnection.createSession(type);
    //----------------- RESETTING MEMBER VARIABLES------------------------------

    ((PelvibexTopicSessionProxy)session).m_nSessionProxyRevalidationCount =
    ownerConnection.m_nConnectionRevalidationCount ;

    // Reopens the session so that the revalidation calls below and later operations pass the
    // closed checks.
    closed = false;
    //--------------REVALIDATING CONSUMERS, PRODUCERS, AND BROWSERS----------------------------

    consumerFactory.revalidate();

    Enumeration enu = producers.elements();
    while(enu.hasMoreElements())
    {
	((PelvibexMessageProducer)enu.nextElement()).revalidate();
    }

    producerFactory.revalidate();

    enu = browsers.elements();
    while( enu.hasMoreElements() )
    {
    	((PelvibexMessageBrowser)enu.nextElement()).revalidate();
    }

    // The listener is reinstalled through setMessageListener, which also re-runs recheckState on
    // the job queue.
    if(tmpListener != null)
	setMessageListener(tmpListener);
}

/**
 * Stops the job queue before clearing it. Any exception is swallowed and only reported when
 * revalidation tracing is on.
 */
void clearInMemoryQueues()
{
    try
    {
	jobQueue.stop();
	jobQueue.clear();
    }
    catch (Exception e)
    {
	if(pelvibex.jms.runtime.TRACE.Revalidation > 0)
	    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Exception_occured_during_clean-up_of_the_connection."));
    }
}

/**
 * Registered producers are revalidated by revalidate and closed by closeSession.
 */
void addProducer(PelvibexMessageProducer producer)
    throws PelvibexException
{
    producers.pushBack(producer);
}

void removeProducer(PelvibexMessageProducer producer)
    throws PelvibexException
{
    producers.remove(producer);
}

void addBrowser( PelvibexMessageBrowser browser )
throws PelvibexException
{
    browsers.pushBack( browser );
}

void removeBrowser( PelvibexMessageBrowser browser )
throws PelvibexException
{
    browsers.remove( browser );
}

/**
 * The proxy check runs before the closed check. A null name is passed straight to the server.
 */
TemporaryTopic _createTemporaryTopic(String name)
    throws IllegalOperationException, IllegalStateException, JMSException
{
    if(session == null)
	throw new IllegalOperationException(PelvibexTopicSession.class, "This_functionality_is_not_available_in_server_less_environment");
    if(closed)
	throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Session_has_been_closed._Can't_create_temporary_topic_"));
    String tempTopicName = null;
    try
    {
    	tempTopicName = session.createTemporaryTopic(name);
    }
    catch(PelvibexException fe)
    {
        // With ignoreFailure false, a kernel IO error under auto-revalidation nulls the proxy and
        // throws IllegalOperationException. Any other failure is rethrown, so the metadata below
        // is built only from a successful result.
        handleJmsFailure( fe, false );
    }

    TopicMetaData metaData = new TopicMetaData();
    metaData.setName(tempTopicName);
    metaData.setTemporary(true);
    if( xaEnabled )
	metaData.setStorageType((byte)1);
    return new PelvibexTemporaryTopic(metaData,ownerConnection.connectionProxy);
}

/**
 * Closes in this order: stop the job queue, roll back if unacked entries exist, close browsers,
 * notify connection consumers, close publishers and both factories, clear the map, deregister from
 * the connection, close the proxy. closed is set only at the very end, so rollback's closed guard
 * still passes here.
 */
void closeSession()
    throws JMSException
{
    jobQueue.close();
    try
    {
	// Any exception from rollback, including the one a non-transacted session raises, is ignored
	// so that closing continues.
	if( !consumerUnackedMap.isEmpty() )
	{
	    rollback();
	}
    }
    catch( Exception ee )
    {
    }

    try
    {
	if( browsers != null )
	{
	    Enumeration enu = browsers.elements();
	    while( enu.hasMoreElements() )
	    {
	    	((PelvibexMessageBrowser) enu.nextElement()).close();
	    }
	}

	// the consumers are the keys of the unacked map, the values are their index queues
	Enumeration enu = consumerUnackedMap.keys();
	while (enu.hasMoreElements())
	{
	    PelvibexTopicDConnectionConsumer con = (PelvibexTopicDConnectionConsumer)
		    enu.nextElement();
	    // Each consumer that still has an unacked queue is told this session is closing.
	    con.onSessionClose(this);
	}

	enu = producers.elements();
	while(enu.hasMoreElements())
	{
	    ((PelvibexTopicPublisher)enu.nextElement()).close();
	}
	producers.clear();

	producerFactory.close();
	consumerFactory.close();
	consumerUnackedMap.clear();

	ownerConnection.removeSession(this);
	if( session != null )
	    session.close();
    }
    catch (PelvibexException e)
    {
    /*
     * when a session closes, it throws underlying exception only in case of auto-revalidation disabled.
     */
    if(!ownerConnection.isAutoRevalidationEnabled())
    {
    	// PelvibexExceptions during cleanup surface only when auto-revalidation is disabled.
    	// Otherwise they are dropped and the session is still marked closed.
    	throw e;
    }
    }

    synchronized( commitLock )
    {
	// Wakes one commit waiting in waitForCapacity, so that it checks capacity again instead of
	// sleeping out its retry interval.
	commitLock.notify();
    }

    closed = true;
}

public boolean closeDurableSubscriber(String subscriberName) throws PelvibexException
{
	return consumerFactory.closeDurableSubscriber( subscriberName );
}

/**
 * A null topic produces an unidentified publisher. A topic whose getTopicName throws is treated
 * the same way, because the exception is swallowed and topicName stays null.
 */
ITopicPublisher createPublisherProxy( Topic topic ) throws IllegalStateException, PelvibexException
{
    if( closed )
    	throw new IllegalStateException(
                FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "SESSION_CLOSED", "Failed_to_create_Publisher_on_Destination_", topic));

    ITopicPublisher  publisher ;

    if(topic == null)
    {
        publisher  = session.createPublisher( null );
    }
    else
    {
    	String topicName = null;
    	try
    	{
    	    topicName = topic.getTopicName();
    	}
    	catch ( JMSException jmse )
    	{
    	}
    	publisher  = session.createPublisher( topicName );

    }
    return publisher;
}

/**
 * Flushes the producer factory's buffered message group under its sync object. Failures are only
 * traced, so close continues either way.
 */
void sendPendingMessagesOnClose()
{
    synchronized(producerFactory.syncObject)
    {
        try
        {
            producerFactory.sendMessageGroup();
        }
        catch (PelvibexException e)
        {
            if(pelvibex.jms.runtime.TRACE.Session > 0)
            {
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Exception_occured_while_executing_sendPendingMessagesOnClose"));
            e.printStackTrace();
            }
        }
    }
}

/**
 * Wraps a single topic and size into a table. For example, (1024, "T") becomes {"T": 1024}.
 */
boolean canAccomodateData(int size,String topicName)
    throws IllegalStateException, PelvibexException
{
    Hashtable htVal = new Hashtable();
    htVal.put(topicName,new Integer(size));
    return canAccomodateData(htVal);
}

/**
 * Rejects a closed session. A null or empty table returns true without a server round trip.
 */
boolean canAccomodateData(Hashtable htVal)
    throws IllegalStateException, PelvibexException
{
    if( closed )
	 throw new IllegalStateException(
            FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "SESSION_CLOSED", "Failed_to_execute_canAccomodateData,session_is_closed"));

    			if (htVal == null || htVal.size()==0)
    				return true;

        return session.canAccomodateData(htVal);
}

/**
 * Wraps the message and its subscriber in a dispatch job, which is queued together with the
 * message size.
 */
void addMessage(PelvibexTopicSubscriber con,PelvibexMessage msg,boolean b)
{
    PelvibexTopicDispatchJob job = new PelvibexTopicDispatchJob(msg,con);
    jobQueue.push(con,job,msg.getSize(),b);
}

void recheckState()
{
    jobQueue.recheckState();
}

/**
 * The consumer must be an ISubscriber. The size queued is the job's size, not the message's.
 */
@Override
public void addConnectionConsumerJob(IConsumer consumer, Message msg, PelvibexJob job, boolean b)
    throws JMSException
{
    jobQueue.push((ISubscriber)consumer, job, job.getSize(), b);
}

/**
 * Unlike the other methods, this one rethrows nothing after the closed check. Every Throwable,
 * including one from the listener, ends in the outer catch, where it is wrapped as
 * CALLBACK_EXCEPTION_ERROR and printed through the connection.
 */
@Override
public void deliverMessage( PelvibexMessage msg) throws IllegalStateException,JMSException
{
    if(closed == true)
	 throw new IllegalStateException(
               FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "SESSION_CLOSED", "Failed_to_execute_deliverMessage,session_is_closed"));
    logTrace(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Delivering_Message_", new Long(msg.getGMSIndex())));
    PelvibexTopicDConnectionConsumer con =
	( (TopicDConnectionConsumerHelper) msg.getConsumer() ).getConsumer();
    try
    {
	if( acknowledgeMode == javax.jms.Session.CLIENT_ACKNOWLEDGE ||
                transacted || xaEnabled )
	{
	    if( msg.getJMSDeliveryMode() == javax.jms.DeliveryMode.PERSISTENT )
	    {
		// Each consumer's queue is created on its first persistent delivery, which is why
		// getUnackedListForConsumer can return null before that.
		if( !consumerUnackedMap.containsKey( con ) )
		consumerUnackedMap.put( con, new PelvibexQueueImpl() );

		// A non-hierarchical consumer's queue gets the GMS index as a Long. A hierarchical
		// consumer's entry goes into the single per-topic map kept by addHierarchicalEntry.
		if( !con.isConsumerHierarchical() )
		{
		    synchronized( consumerLock )
		    {
			((IPelvibexQueue)consumerUnackedMap.get(con)).push(
				new Long(msg.getGMSIndex())
				);
		    }
		}
		else
		{
		    synchronized( consumerLock )
		    {
			trackHierarchical( msg, con );
		    }
		}
		logTrace(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Message_Index_", new Long(msg.getGMSIndex())));
	    }
	}
	logTrace(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Delivering_Message_to_listener", new Long(msg.getGMSIndex()), messageListener));
	try
	{
	    if( messageListener != null )
	    {
		// An expiration of 0 or less means the message never expires. An expired message is not
		// given to the listener, but it has already been tracked above and is still committed
		// below under AUTO_ACKNOWLEDGE.
		long expiration = msg.getJMSExpiration();
		if( expiration <= 0 || expiration > System.currentTimeMillis() )
		    messageListener.onMessage( msg );
	    }
	}
	catch (Throwable callbackException)
	{
	    // Tracing is on unless the TraceCallBackException system property is set to something
	    // other than "true". Rethrowing skips the read-only flag update and the auto-acknowledge
	    // commit below.
	    String traceVM = System.getProperty("TraceCallBackException","true");
	    if(traceVM.equalsIgnoreCase("true"))
	    {
	        System.err.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "CallbackExceptionTrace","TraceCallBackException"));
	        callbackException.printStackTrace();
	    }
	    throw callbackException;
	}
	/**
	 * Setting TransactionalReadOnly flag to be false. So that prepare operation
	 * used for two phase commit should work correctly.
	 */
	if (xaEnabled)
	{
	    this.xaTransactionReadOnly = false;
	}
	/**
	 * Commiting the index in case of auto acked session
	 */
	if( transacted == false &&
                acknowledgeMode == javax.jms.Session.AUTO_ACKNOWLEDGE &&
                        msg.getJMSDeliveryMode() == javax.jms.DeliveryMode.PERSISTENT )
	{
	    // A hierarchical consumer commits the index against the message's hierarchical topic name.
	    // Any other consumer commits the bare index.
	    if (con.isConsumerHierarchical())
	    {
	    	logTrace(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "PelvibexTopicSession.deliverMessage.toBEFilled2", new Long(msg.getGMSIndex())));
	        con.commitHierarchically( msg.getHierarchicalTopicName(), msg.getGMSIndex() );
	    }
	    else
	    {
	    	logTrace(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Commiting_index_", new Long(msg.getGMSIndex())));
	        con.commitIndex( msg.getGMSIndex() );
	    }
	}
    }
    catch (Throwable th)
    {
	// Reporting is done under the connection's syncObjectForRevalidateCount monitor.
	String exceptionName = th.getClass().getName();
	logTrace(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Exception_occured_in_deliverMessage", exceptionName));
	synchronized (this.ownerConnection.syncObjectForRevalidateCount)
	{
	    PelvibexException fe = new PelvibexException(PelvibexTopicSession.class, "CALLBACK_EXCEPTION_ERROR", exceptionName, th);
	    ownerConnection.printExceptionMessage(fe);
	}
    }
}

/**
 * Acknowledges through the consumer factory, then discards the connection consumers' recorded
 * indices.
 */
public void acknowledge() throws JMSException
{
    consumerFactory.ack();
    if(consumerUnackedMap != null)
	consumerUnackedMap.clear();
}

/**
 * Unlike most methods, a closed session only blocks acknowledgement when auto-revalidation is
 * disabled. A child session forwards to its parent.
 */
@Override
public void ack() throws JMSException
{
    if(closed && ((PelvibexTopicConnection) getOwnerConnection()).isAutoRevalidationEnabled() == false)
	throw new IllegalStateException("SESSION_CLOSED",FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_ack,session_is_closed"));

    if( parentSession != null )
    	parentSession.ack();
    else
    	acknowledge();
}

/**
 * On a non-XA session this just returns the flag. Otherwise it ends the global transaction,
 * detaches producers and stops the job queue until commitXaSubscribers, rollbackXaSubscribers or
 * startXaTransaction restarts it.
 */
public boolean endXaTransaction()
{
    if(!xaEnabled)
    {
	return xaTransactionReadOnly;
    }
    globalTransactionActive = false;

    producerFactory.disAssociateGlobalTransaction();

    jobQueue.stop();
    return xaTransactionReadOnly;
}

/**
 * Resets the read-only flag so the transaction is read-only until a delivery happens.
 * startJobQueueIfXa restarts the queue only on XA sessions.
 */
public void startXaTransaction()
{
    globalTransactionActive = true;
    xaTransactionReadOnly = true;
    producerFactory.associateGlobalTransaction();
    startJobQueueIfXa();
}

/**
 * Returns false when the producer factory still holds messages or the job queue reports
 * unacknowledged jobs. For example, 3 unacked jobs gives false.
 */
public boolean validityCheckForStartingTransaction()
{
    boolean messagesAvbl = producerFactory.messagesAvailable();
    int unAcked = jobQueue.getUnackedLength();
    if( messagesAvbl || unAcked > 0 )
	//checking if some acknowledgements are pending.
	return false;
    else
	return true;
}

/**
 * commit and commitComplete run back to back on the consumer factory, then the job queue stopped
 * by endXaTransaction is restarted.
 */
public void commitXaSubscribers()
throws JMSException
{
    if(!xaEnabled)
        throw new JMSException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_commit_the_subscribers._session_is_not_xa-enabled_"));

    consumerFactory.commit();
    consumerFactory.commitComplete();
    startJobQueueIfXa();
}

public void rollbackXaSubscribers()
throws JMSException
{
    if(!xaEnabled)
        throw new JMSException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_rollback_the_subscribers._Session_is_not_xa-enabled_"));

    consumerFactory.rollback();
    startJobQueueIfXa();
}

/**
 * Synchronized, so commit, commitPendingTransaction and rollback cannot interleave. A closed
 * session is rejected only when auto-revalidation is disabled.
 */
public synchronized void commit()
    throws IllegalStateException, UnsuccessfulOperationException, JMSException
{
    if(closed && ((PelvibexTopicConnection) getOwnerConnection()).isAutoRevalidationEnabled() == false)
	throw new IllegalStateException("SESSION_CLOSED",FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_commit,session_is_closed"));

    if(transacted == false)
	throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Attempt_to_commit_a_non-transacted_session"));

    if(globalTransactionActive)
	throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Attempt_to_commit_the_session,_when_global_transaction_is_active"));

    IMessageGroup messages = producerFactory.commit();
    PelvibexTopicAcknowledgement ack =
	( PelvibexTopicAcknowledgement ) consumerFactory.commit();
    // Each connection consumer's unacked queue is added to the acknowledgement. The map is cleared
    // before sending, so from here on these entries travel only in ack.
    Enumeration enu = this.consumerUnackedMap.keys();

    while( enu.hasMoreElements() )
    {
    	PelvibexTopicDConnectionConsumer con =
	    ( PelvibexTopicDConnectionConsumer ) enu.nextElement();
	    ack.setDConnectionConsumerInfo( con.getToken(),
	    (IPelvibexQueue)this.consumerUnackedMap.get( con ), con.isConsumerHierarchical() );
	    logTrace(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "PelvibexTopicSession.commit.toBEFilled0",Boolean.valueOf(con.isConsumerHierarchical())));
	    logTrace(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "PelvibexTopicSession.commit.toBEFilled1"));
    }
    consumerUnackedMap.clear();

    // The server is contacted only if there is a message, or an ack of any of the four kinds. With
    // nothing pending, neither commitComplete is called.
    if(messages.getMessageCount() > 0 || ack.getSubscriberAckCount() > 0 ||
        ack.getHierarchicalSubscriberAckCount()>0 ||
        ack.getDConnectionConsumerAckCount() > 0 ||
        ack.getDHierarchicalConsumerAckCount()>0)
    {

    	// CSP path: while a reconnect or send-pending thread is active, the group is stored
    	// locally under the connection's CSP sync object instead of being sent.
    	if (ownerConnection.isCSPEnabled())
        {
            boolean isRTActive = false;
            boolean isSTActive = false;
            synchronized (ownerConnection.getCSPSyncObject())
            {
                    isRTActive =  ownerConnection.isReconnectThreadActive();
                    isSTActive = ownerConnection.isSendPendingThreadActive();
                    if(isRTActive || isSTActive) // store the messages
                    {	try
                        {
                            storeMessageGroup(messages);
                        }
                        catch (JMSException jmse)
                        {
                            throw jmse;
                        }
                    }
            }
            // After storing, the commit pauses 50 ms if the connection is currently sending
            // pending messages. Interruptions are ignored.
            if(isRTActive || isSTActive)
            {
                if(ownerConnection.isSendingPendingMessages())
                {
                    try { Thread.sleep(50);} catch (InterruptedException ie){}
                }
            }
            else
            {   try
                {
                    // A direct commit that fails on this path is not reported to the caller. Its
                    // encryption status is reset and it is stored locally.
                    if( checkServerStateBeforeCommitting )
                        checkNeverDropTopics( (MessageGroup) messages );
                    session.commit(messages, ack);
                }
                catch(PelvibexException fe)
                {
                    //make encryption status to be unencrypted & store the messages
                    ((MessageGroup)messages).resetEncyrptionStatus();
                    storeMessageGroup(messages);
                }
            }
        }
        else
        {

            // Auto-revalidation path: commits directly unless a reconnect thread is running. In
            // that case handleCommitFailure decides whether to throw, drop or wait, and
            // publish-blocking mode then commits after the wait.
            if (ownerConnection.isAutoRevalidationEnabled())
            {
                try
                {
                    if( ! ownerConnection.isReconnectThreadActive())
                    {
                    	if( checkServerStateBeforeCommitting )
                        	checkNeverDropTopics( (MessageGroup) messages );
                        session.commit(messages, ack);
                    }
                    else
                    {
                        handleCommitFailure( (Exception)null );
                        if(ownerConnection.isPublishBlockingEnabled())
                        {
                            session.commit(messages, ack);
                        }

                    }
                }
                catch(PelvibexException fiornaoException)
                {
                    if(TRACE.Revalidation > 4)
                    {
                        fiornaoException.printCompleteStackTrace();
                    }

                    // A failed commit starts reconnection before handleCommitFailure runs, so that
                    // in blocking mode it can wait for the reconnect thread.
                    ownerConnection.startReconnectThread();

                    handleCommitFailure( (Exception)fiornaoException );
                    // Retried once in blocking mode. handleCommitFailure already rethrows
                    // PUBLISH_FAILURE_RECONNECT_ACTIVE, so that code never reaches the retry.
                    if(ownerConnection.isPublishBlockingEnabled() && (! Util.errorCodeMatches("PUBLISH_FAILURE_RECONNECT_ACTIVE",fiornaoException) ) )
                    {
                        session.commit(messages, ack);
                    }
                }
            }
            else
            {
                // Plain path: any proxy failure becomes UnsuccessfulOperationException with
                // ERROR_COMMITTING_SESSION.
                try
                {
                    if( checkServerStateBeforeCommitting )
                        checkNeverDropTopics( (MessageGroup) messages );
                    session.commit(messages, ack);
                }
                catch(PelvibexException fe)
                {
                    throw new UnsuccessfulOperationException(PelvibexTopicSession.class, "ERROR_COMMITTING_SESSION", "Error_Unable_to_commit_the_messages_to_server",fe);
                }
            }
	}
        // Reached by every path that did not throw, including those that only stored the group
        // locally.
        producerFactory.commitComplete();
	consumerFactory.commitComplete();
    }
}

/**
 * A reduced commit with no closed or global-transaction check. It does not add consumerUnackedMap,
 * sends only when there are messages or subscriber or connection-consumer acks, and lets proxy
 * failures propagate.
 */
public synchronized void commitPendingTransaction()
throws IllegalStateException, JMSException
{
    if(transacted == false)
	throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Attempt_to_commit_a_non-transacted_session"));

    IMessageGroup messages = producerFactory.commit();
    PelvibexTopicAcknowledgement ack =
	( PelvibexTopicAcknowledgement ) consumerFactory.commit();

    if(messages.getMessageCount() > 0 ||
            ack.getSubscriberAckCount() > 0 ||
            ack.getDConnectionConsumerAckCount() > 0)
    {
	session.commit(messages, ack);
	producerFactory.commitComplete();
	consumerFactory.commitComplete();
    }
}

/**
 * Rolls back producers first, then consumers. Each connection consumer then receives its recorded
 * queue through rollbackIndices before the map is cleared.
 */
public synchronized void rollback()
    throws IllegalStateException, JMSException
{
    if(closed)
	throw new IllegalStateException("SESSION_CLOSED",FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_rollback,session_is_closed"));

    if(transacted == false)
	throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Attempt_to_rollback_a_non-transacted_session"));

    if(globalTransactionActive)
	throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Attempt_to_rollback_the_session,_when_global_transaction_is_active"));
    producerFactory.rollback();
    consumerFactory.rollback();

    Enumeration enu = consumerUnackedMap.keys();
    while( enu.hasMoreElements() )
    {
	PelvibexTopicDConnectionConsumer cc =
	    (PelvibexTopicDConnectionConsumer)enu.nextElement();
	cc.rollbackIndices( (IPelvibexQueue)consumerUnackedMap.get(cc) );
    }
    consumerUnackedMap.clear();

}

/**
 * Only CLIENT_ACKNOWLEDGE sessions do anything here, by rolling back the consumer factory.
 * AUTO_ACKNOWLEDGE and DUPS_OK_ACKNOWLEDGE sessions return without effect.
 */
public void recover() throws IllegalStateException, JMSException
{
    if(closed || transacted == true)
	throw new IllegalStateException("INVALID_STATE_ERROR",FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_execute_recover_method,either_the_session_is_closed_or_it_is_transacted"));

    if(acknowledgeMode == javax.jms.Session.CLIENT_ACKNOWLEDGE)
	consumerFactory.rollback();
}

/**
 * Calling this a second time has no effect. Non-transacted sessions flush buffered messages before
 * teardown, and transacted ones skip the flush.
 */
public void close() throws JMSException
{
    if(closed)
    	return;

    if(transacted == false)
    	sendPendingMessagesOnClose();

    closeSession();
}

/**
 * Example: with lazy creation on, no consumers and no listener, this returns without starting
 * anything. The first createSubscriber or setMessageListener then calls startDelivery itself.
 */
public void startSession()
throws IllegalStateException, PelvibexException
{
    if(closed)
       throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "SESSION_CLOSED", "Failed_to_execute_startSession,session_is_closed"));
	/**
	 * If lazy threading is enabled, dont start the delivery thread.
	 * order should be as follows, session.start(); session.setMesageListener or createConsumer;
	 * If we do session.start(); followed by session.createConsumer, it is lazy threaded. After that if we call
	 * session.start() again, a dummy start is performed.
	 */

    if (lazyThreadCreation && consumerFactory.getConsumerCount() == 0 && messageListener == null)
    {
    	if(pelvibex.jms.runtime.TRACE.Session > 1)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "lazy_thread_start__dummy_start"));
        return;
    }

    startDelivery();
}

/**
 * Starts the connection, then the job queue, then the consumer delivery thread, and only then
 * marks the session started.
 */
private void startDelivery() throws PelvibexException
{
        ownerConnection._start();
    jobQueue.start();

    consumerFactory.startDeliveryThread();
    sessionStarted = true;
}

/**
 * Does nothing before the first start. Otherwise it stops the job queue and waits for consumers up
 * to the session stop timeout taken from server properties.
 */
public void stopSession()
    throws IllegalStateException, PelvibexException
{
    if(closed)
       throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "SESSION_CLOSED", "Failed_to_execute_stopSession,session_is_closed"));

    if(sessionStarted == false)
	{
		return;
    }

    jobQueue.stop();

    long sessionStopTimeout = ownerConnection.getServerProperties().getSessionStopTimeout();
    consumerFactory.waitForSessionStop(sessionStopTimeout);
}

/**
 * Checks run in this order: null name, closed session, missing proxy.
 * ERR_INVALID_DESTINATION_HANDLE, matched ignoring case, becomes InvalidDestinationException.
 * Other failures go to handleJmsFailure with ignoreFailure false.
 */
public void unsubscribe(String subscriberName)
throws InvalidArgumentException,IllegalStateException, InvalidDestinationException, JMSException
{
    if(subscriberName == null)
	throw new InvalidArgumentException(PelvibexTopicSession.class, "INVALID_ARGUMENTS_ERROR", "Failed_to_execute_unSubscribe,name_argument_is_null");

    if(closed)
	throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Session_has_been_closed._Can't_unsubscribe_", subscriberName));

    if(session == null)
	throw new IllegalOperationException("This_functionality_is_not_available_in_server_less_environment");
    try
    {
	session.unSubscribe(subscriberName);
    }
    catch (PelvibexException fe)
    {
	String strErrorCode = fe.getErrorCode();
	if ( strErrorCode!=null && strErrorCode.equalsIgnoreCase( "ERR_INVALID_DESTINATION_HANDLE" ) == true )
	throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "_is_not_subscribed_on_any_destination", subscriberName));
	handleJmsFailure( fe, false );
    }
}

/**
 * Creates a MessageConsumer for the specified destination.
@param destination the Destination to access.
@exception JMSException if the session fails to create a consumer due to some
internal error.
@exception InvalidDestinationException if an invalid destination is specified.
**/


public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination)
throws InvalidDestinationException, JMSException
{
    if(destination == null)
    	throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class,
    			"Failed_to_execute_createConsumer,destination_is_passed_as_null"));
    // Any Topic, temporary ones included, becomes a non-durable subscriber with no selector and
    // noLocal false.
    if( destination instanceof Topic )
	    return createSubscriber( (Topic)destination );
    else
    	throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class,
        		"Failed_to_exeucte_createConsumer,_"));
}
    /**
     * Creates a MessageConsumer for the specified destination, specifying a
    message selector.
    @param destination the Destination to access
    @param messageSelector only messages with properties matching the message
    selector expression are delivered. A value of null or an empty string
    indicates that there is no message selector for the message consumer.
    @exception JMSException if the session fails to create a MessageConsumer
    due to some internal error.
    @exception InvalidDestinationException if an invalid destination is specified.
    @exception InvalidSelectorException if the message selector is invalid.
    **/

    public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination,
        String messageSelector)
        throws InvalidDestinationException, JMSException
    {
       if(destination == null)
       	throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class,
           	"Failed_to_execute_createConsumer,destination_is_passed_as_null"));
        if( destination instanceof Topic )
            return createSubscriber( (Topic) destination,messageSelector,false);
        else
        	throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class,
        	"Failed_to_exeucte_createConsumer,_destination_passed_is_not_a_Topic"));
    }

        /**
     * Creates a MessageConsumer for the specified destination, specifying a
    message selector and whether locally published messages are inhibited.
    @param destination the Destination to access
    @param messageSelector only messages with properties matching the message
    selector expression are delivered. A value of null or an empty string
    indicates that there is no message selector for the message consumer.
    @exception JMSException if the session fails to create a MessageConsumer
    due to some internal error.
    @exception InvalidDestinationException if an invalid destination is specified.
    @exception InvalidSelectorException if the message selector is invalid.
    **/

    public MessageConsumer createConsumer(javax.jms.Destination destination,
           String messageSelector, boolean nolocal)
           throws InvalidDestinationException, JMSException
     {
       if(destination == null)
       	throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class,
           	"Failed_to_execute_createConsumer,destination_is_passed_as_null"));
        if( destination instanceof Topic )
            return createSubscriber( (Topic) destination,messageSelector,nolocal);
        else
        	throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class,
        	"Failed_to_exeucte_createConsumer,_destination_passed_is_not_a_Topic"));
     }

    /**
     * Creates a MessageProducer to send messages to the specified destination.
     * @param destination the Destination to access.
     * @exception InvalidDestinationException if an invalid destination is
     * specified.
     * @exception JMSException if the session fails to create a MessageProducer
     *due to some internal error.
     */
     public javax.jms.MessageProducer createProducer(javax.jms.Destination destination)
        throws InvalidDestinationException, JMSException
     {
         // A null destination is allowed and gives an unidentified publisher.
         if(destination == null)
         	return createPublisher(null);
         if( destination instanceof Topic )
             return createPublisher( (Topic) destination );
         else
         	throw new InvalidDestinationException("INVALID_ARGUMENTS_ERROR", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class,
        		"Failed_to_exeucte_createProducer,_destination_passed_is_not_a_Topic"));
     }

    /**
     * temporary queues are not a valid concept in pub/sub style
     */
    public TemporaryQueue createTemporaryQueue() throws JMSException
    {
    	throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "createTemporaryQueue_is_an_invalid"));
    }
    /**
     * queue is not a valid concept in pub/sub style
     */
    public Queue createQueue(String name)throws JMSException
    {
    	throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "createQueue_is_an_invalid"));
    }
    /**
     * queue is not a valid concept in pub/sub style
     */
    public QueueBrowser createBrowser(Queue queue) throws JMSException
    {
    	throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "createBrowser_is_an_invalid"));
    }
    /**
     * queue is not a valid concept in pub/sub style
     */
    public QueueBrowser createBrowser(Queue queue,String messageSelector)
    	throws JMSException
    {
    	throw new IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "createBrowser_is_an_invalid"));
    }

    /**
     * The three event consumer factories differ only in constructor arguments: non-durable with an
     * empty id, durable with the caller's id, or a match level.
     */
    public PelvibexEventConsumer createEventConsumer() throws PelvibexException
    {
        return new PelvibexEventConsumer(this,false,"");
    }

    public PelvibexEventConsumer createDurableEventConsumer(String id) throws PelvibexException
    {
      return new PelvibexEventConsumer(this,true,id);
    }

    public PelvibexEventConsumer createEventConsumer(int matchLevel) throws PelvibexException
    {
      return new PelvibexEventConsumer(this,matchLevel);
    }

    /**
     * A null error code counts as no kernel IO error. The comparison is exact and case-sensitive.
     */
    private boolean isKernelIoError( JMSException jmsex )
    {
    	String errCode = jmsex.getErrorCode() ;
    	if ( errCode == null )
    		return false;
    		return errCode.equals( "KERNEL_IO_ERROR" );
    }

    /**
     * Drops the consumer's recorded indices, so later commit, rollback and close no longer handle
     * them.
     */
    void onConsumerClose( PelvibexTopicDConnectionConsumer consumer )
    {
    	if( consumerUnackedMap != null )
    		consumerUnackedMap.remove( consumer );
    }

	/**
	 * Prints only when ConnectionConsumer tracing is above zero, although callers build the
	 * message text either way.
	 */
	private void logTrace(String traceMessage)
	{
		if(pelvibex.jms.runtime.TRACE.ConnectionConsumer > 0 )
        {
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "[PelvibexTopicSession]_", traceMessage));
        }
       }

 /**
  * Sends the server state notification 1. It is skipped on a closed session, and failures are only
  * traced.
  */
 public void onUpperTransition()
{
    if(closed)
	return;
    try
    {
	session.stateChangeNotification((byte)1);
    }
    catch (PelvibexException fe)
    {
	if(pelvibex.jms.runtime.TRACE.Session > 0)
	    fe.printStackTrace();
    }
}

/**
 * The counterpart of onUpperTransition, sending state notification 0.
 */
public void onLowerTransition()
{
    if(closed)
	return;
    try
    {
	session.stateChangeNotification((byte)0);
    }
    catch (PelvibexException fe)
    {
	if(pelvibex.jms.runtime.TRACE.Session > 0)
	    fe.printStackTrace();
    }
}

/**
 * Restarts the job queue only on XA sessions, so the XA methods can call it unconditionally.
 */
private void startJobQueueIfXa()
{
    if( !xaEnabled )
	return;

    jobQueue.start();
}

/**
 * Loops until the server accepts the sizes, waiting up to retryInterval ms on commitLock between
 * checks. Interrupts are ignored. Once the session is closed, the next canAccomodateData throws
 * IllegalStateException and ends the loop.
 */
private void waitForCapacity( Hashtable rem_topics, int retryInterval)
    throws	IllegalStateException,
        PelvibexException
{
    boolean canAccomodateData = false;

    do
    {
        canAccomodateData = canAccomodateData( rem_topics );
        if(TRACE.Session>1)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class,"Can_Accomodate__", Boolean.valueOf(canAccomodateData)));
        if ( !canAccomodateData )
        {
            if(TRACE.Session>4)
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class,"Commit_call_waiting_for_", new Integer(retryInterval)));
            synchronized(commitLock)
            {
                try
                {commitLock.wait( retryInterval );}
                catch(InterruptedException ie)
                {}

            }
        }
    }
        while ( !canAccomodateData );
}


/**
 * Gets per-topic sizes for the group and keeps the topics whose NP messages cannot be dropped. It
 * returns at once if none remain, so waitForCapacity never sees the -1 sentinel interval.
 */
private void checkNeverDropTopics( MessageGroup messageGroup )
    throws JMSException
{
    Hashtable topics = messageGroup.getSizeInfoForTopics(false, 1);

    if(topics == null || topics.size()<=0)
    {
    	return ;
    }

    TopicsDataPacket tdp  = getTopicsWithNeverDropNPMessagesEnabled( topics );

    if(tdp.topicsTable==null || tdp.topicsTable.size()==0)
	return ;

    if(TRACE.Session>4)
	System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class,"Size_Table_is__", tdp.topicsTable));

    this.waitForCapacity( tdp.topicsTable, tdp.retryInterval );

}

/**
 * Serialises the group with toCSPStream into a byte array and hands the bytes to the connection's
 * local repository.
 */
private void storeMessageGroup(IMessageGroup messages) throws
javax.jms.IllegalStateException,
UnsuccessfulOperationException,
PelvibexException
{
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    ((MessageGroup)messages).toCSPStream(dos);
    ownerConnection.storeMessageGroupInLocalRepository(baos.toByteArray());
}

/**
 * The argument may be null. PUBLISH_FAILURE_RECONNECT_ACTIVE is rethrown unchanged. Otherwise the
 * connection's modes are tried in order: throw a ConnectionFailedException, print and drop, or
 * block.
 */
private void handleCommitFailure(Exception pelvibexException) throws
ConnectionFailedException,PelvibexException
{
    if(pelvibexException!=null  && pelvibexException instanceof PelvibexException)
    {
        PelvibexException pelvibexException1 = (PelvibexException)pelvibexException;
        if (Util.errorCodeMatches("PUBLISH_FAILURE_RECONNECT_ACTIVE",pelvibexException1))
                                throw pelvibexException1;
    }
    if(ownerConnection.isThrowExceptionEnabled())//if exception is enabled, throw exception
    {
        throw new ConnectionFailedException(PelvibexTopicSession.class, "PUBLISH_FAILURE_RECONNECT_ACTIVE", FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "Failed_to_commit_the_session."),pelvibexException);
    }
    else if(ownerConnection.isIgnoreMsgEnabled())
    {
        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class,"Commit_call_could_not_be_made_as_server_is_down"));
    }
    else if(ownerConnection.isPublishBlockingEnabled())
    {
        try
        {
            // In blocking mode the wait has no timeout and lasts while the reconnect thread is
            // active. It is checked once, so one notify ends it.
            synchronized(ownerConnection.syncObjectForRevalidateThread)
            {
                if(ownerConnection.isReconnectThreadActive())
                ownerConnection.syncObjectForRevalidateThread.wait(0);
            }
        }
        catch(InterruptedException ie)
        {}
    }
}

/**
 * Example: createTopic meets KERNEL_IO_ERROR with auto-revalidation on, so the proxy is nulled,
 * this returns, and createTopic builds local metadata. With ignoreFailure false, an
 * IllegalOperationException is thrown instead.
 */
private void handleJmsFailure( JMSException jmse, boolean ignoreFailure )
    throws IllegalOperationException, JMSException

{
    if ( !isKernelIoError( jmse ) ) // this is normal exception, so throw it
    {
    	throw jmse;
    }
    //This is special exception and it can be kernel_io_error
    if( ownerConnection.isAutoRevalidationEnabled() )
    {
    	session = null;
        if(!ignoreFailure)
            throw new IllegalOperationException(PelvibexTopicSession.class, "This_functionality_is_not_available_in_server_less_environment");
        else
            return ;
    }
    else
    {
        throw jmse;
    }
}

/**
 * Called under consumerLock. Non-persistent messages and messages without a hierarchical topic
 * name are not recorded.
 */
private void trackHierarchical(
      PelvibexMessage msg, PelvibexTopicDConnectionConsumer con
    )
{
    if( !msg.isMessagePersistent() )
	// non-persistent message,nothing to commit, so just return
	return;

    String topicName = msg.getHierarchicalTopicName();
    if( topicName == null )
	return;

    addHierarchicalEntry( topicName, msg.getGMSIndex(), con );
}

/**
 * The consumer's queue holds at most one HashMap of topic name to an index queue, popped, updated
 * and pushed back. Example: indices 7 and 9 on a.b and 4 on a.c give [{a.b:[7,9], a.c:[4]}]. The
 * queue must already exist, because deliverMessage creates it first.
 */
private void addHierarchicalEntry(
    String topicName, long seqNo, PelvibexTopicDConnectionConsumer consumer
)
{
    HashMap map = null;
    IPelvibexQueue list = (IPelvibexQueue)consumerUnackedMap.get( consumer );

    if( list.getSize() == 0 )
    {
	map = new HashMap();
    }
    else
    {
	map = (HashMap)list.pop();
    }

    PelvibexQueueImpl seqList = null;
    if( map.get( topicName ) == null )
    {
	seqList = new PelvibexQueueImpl();
    }
    else
    {
	seqList = (PelvibexQueueImpl)map.get( topicName );
    }

    seqList.push( new Long( seqNo ) );

    map.put( topicName, seqList );

    logTrace(FMQI18Nutil.getL10NMsg(PelvibexTopicSession.class, "PelvibexTopicSession.addIntoConsumerMap.toBeFilled3",topicName,new Long( seqNo )));
    list.push( map );
}

}
