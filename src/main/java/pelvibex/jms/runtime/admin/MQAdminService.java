package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.PelvibexXAException;
import pelvibex.jms.common.IllegalDestinationException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.ResourceClosedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.AdminConnectionFactoryMetaData;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.md.UnifiedConnectionFactoryMetaData;
import pelvibex.jms.md.UnifiedXAConnectionFactoryMetaData;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.xa.PelvibexXid;
import pelvibex.jms.services.admin.IMQAdminService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.transaction.xa.Xid;

/**
 * Server administration operations. Each call checks that the admin connection
 * is still open and then delegates to the admin service.
 *
 * @see IMQAdminService
 */
public class MQAdminService implements RtlErrorCodes
{

	/**
	 * Replaced by revalidate(); every public call delegates to whichever proxy is current at that
	 * moment.
	 */
	private IMQAdminService adminService;
	/**
	 * This is the owning connection. Its m_bIsClosed flag is read before each operation, so calls
	 * fail locally once it is closed.
	 */
	private MQAdminConnection connection;


	/**
	 * Package-private, so instances are built together with their connection rather than by
	 * callers.
	 */
	MQAdminService(MQAdminConnection con, IMQAdminService ser)
	{
		adminService = ser;
		connection = con;
	}

    public int getNoOfActiveClientConnections()
       throws ResourceClosedException,
       PelvibexException
    {
        // Every operation starts with this check. A closed connection then fails with
        // ResourceClosedException instead of reaching the service.
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class, "CONNECTION_CLOSED");

        return adminService.getNoOfActiveClientConnections();
    }

    public int getNoOfActiveBazaarClients()
            throws PelvibexException
    {
         if(connection.m_bIsClosed)
             throw new ResourceClosedException(MQAdminService.class, "CONNECTION_CLOSED");       
        return adminService.getNoOfActiveBazaarClients();
    }

    /**
       Returns the active client connections of this server.
    */
    public Enumeration listActiveClientConnections()
       throws ResourceClosedException,
       PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");

        return adminService.listActiveClientConnections();
    }

    public Enumeration getDurableSubscribersForTopic(String topicName)
            throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                    (MQAdminService.class,
                            "CONNECTION_CLOSED");
        return adminService.getDurableSubscribersForTopic(topicName);
    }

    public Enumeration getClientIDs()
            throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                    (MQAdminService.class,
                            "CONNECTION_CLOSED");
        return adminService.getClientIDs();
    }

    public Enumeration getPTPClientIDs() throws PelvibexException
    {
         if(connection.m_bIsClosed)
            throw new ResourceClosedException
                    (MQAdminService.class,
                            "CONNECTION_CLOSED");

        return adminService.getPTPClientIDs();

    }

    public Enumeration getPubSubClientIDs() throws PelvibexException
    {
         if(connection.m_bIsClosed)
            throw new ResourceClosedException
                    (MQAdminService.class,
                            "CONNECTION_CLOSED");

        return adminService.getPubSubClientIDs();

    }

    public Enumeration getSubscriberIDs(String clientID) throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                    (MQAdminService.class,
                            "CONNECTION_CLOSED");

        return adminService.getSubscriberIDs(clientID);
    }

    public String getSubscriptionTopicName(String clientId,String subscriberID) throws PelvibexException
    {
         if(connection.m_bIsClosed)
            throw new ResourceClosedException
                    (MQAdminService.class,
                            "CONNECTION_CLOSED");

        return adminService.getSubscriptionTopicName(clientId,subscriberID);
    }

    /**
    * Returns the number of messages waiting for delivery at the specified destination.
    * @param destName name of the destination
    * @return the number of messages waiting for delivery
    */
    public long getNumberOfDeliverableMessages(String destName) throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                    (MQAdminService.class,
                            "CONNECTION_CLOSED");

        return adminService.getNumberOfDeliverableMessages(destName);
    }

      /**
    * Returns the number of messages waiting for delivery at the specified subscriber.
    * @param clientID  ClientID of the subscription
   * @param subscriberID name of the subscriber
   * @return the number of messages waiting for delivery
    */
    public long getNumberOfDeliverableMessages(String clientID,String subscriberID) throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                    (MQAdminService.class,
                            "CONNECTION_CLOSED");

        return adminService.getNumberOfDeliverableMessages(clientID,subscriberID);
    }

/**
    * Returns the number of undeleted messages at the specified destination.
    * @param destName name of the destination
    * @return the number of undeleted messages
    */
    public long getNumberOfUndeletedMessages(String destName) throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                    (MQAdminService.class,
                            "CONNECTION_CLOSED");
        return adminService.getNumberOfUndeletedMessages(destName);
    }


    /**
    * Returns the class name of the naming manager.
    */
    public String getNamingManagerImpl() throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException(MQAdminService.class, "CONNECTION_CLOSED");
        return adminService.getNamingManagerImpl();
    }

      /**
       Returns the transactions known to the server in the given state.
       @param transactionState the transaction state to list
    */
    public Enumeration getAllTransactions(byte transactionState)
            throws PelvibexException
    {
        // The state byte is passed to the service without any range check here.
        if(connection.m_bIsClosed)
            throw new ResourceClosedException (MQAdminService.class,"CONNECTION_CLOSED");
        return adminService.getAllTransactions(transactionState);
    }

    public byte getTransactionStatus(Xid xid)
       throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");
        try
        {
            // Wrapping turns any Xid implementation into a PelvibexXid so that it can be checked
            // and written in its own stream format.
            PelvibexXid pelvibexXid = new PelvibexXid(xid);
            // An Xid that fails isValid is refused before anything is sent to the server.
            if(!pelvibexXid.isValid())
                throw new InvalidArgumentException
                    (MQAdminService.class, "Xid_is_not_valid.");

            // the server identifies the transaction by the serialized xid
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            pelvibexXid.toStream(new DataOutputStream(baos));
            byte[] xidID = baos.toByteArray();
            return adminService.getTransactionStatus(xidID);
        }
        catch(IOException e)
        {
            // The stack trace is printed only when XA tracing is above level 1. The IOException is
            // always rethrown as UnsuccessfulOperationException with the cause attached.
            if(TRACE.XA > 1)
                e.printStackTrace();
            throw new UnsuccessfulOperationException
                (MQAdminService.class,
                 "IOException_occured_while_getting_a_transaction_status_", e);
        }
        catch(PelvibexXAException e)
        {
            // A PelvibexXAException from wrapping or writing the xid is reported as an invalid
            // argument. The original exception is not passed on.
            throw new InvalidArgumentException
                (MQAdminService.class,
                 "INVALID_ARGUMENTS_ERROR",
                 "Xid_is_not_valid.");
        }
    }

    /**
       Returns the elements residing in the destinations of the given type.
    */
    public Enumeration elements(byte destination_type)
       throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");
        // The destination type byte is passed through unchecked.
        return adminService.elements(destination_type);
    }

    /**
	Unsubscribes the durable subscriber on the server.
       @param clientID the client Identifier
       @param subscriberID the subscriber id given during subscription
    */
	public void unsubscribe(String clientID, String subscriberID)
       	throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");

        adminService.unsubscribe(clientID,subscriberID);
    }

/**
	Removes the messages for a specified subscription on a topic.
       @param clientID The topic's client unique identifier
       @param subscriberID the subscription name
    */
	public void purgeSubscriptionMessages(String clientID,String subscriberID)
       	throws PelvibexException
    {
		if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");
        adminService.purgeSubscriptionMessages(clientID,subscriberID);
	}


    /**
	Creates a <code>Topic</code> at the server with the name and properties specified in <code>
       TopicMetaData</code>. Topic names containing an asterisk are rejected.

       @param metadata The Metadata information of the topic being created
       @see TopicMetaData
    */
	public void createTopic(TopicMetaData metadata)
       	throws PelvibexException
    {
        // This check uses the key CONNECTION_NOT_ALIVE, while the other methods use
        // CONNECTION_CLOSED.
        if (connection.m_bIsClosed)
        {
            throw
                    new ResourceClosedException
                    (MQAdminService.class,"CONNECTION_NOT_ALIVE");
        }
        // The server memory check runs only when the service is an MQAdminServiceProxy. Other
        // implementations go straight to the name check.
        if(adminService instanceof MQAdminServiceProxy)
            ((MQAdminServiceProxy)adminService).checkServerMemoryAvailibilty();
        // The asterisk test runs before validateMetaData, so a name such as "a*b" is refused even
        // when the rest of the metadata is valid. A null name throws NullPointerException here.
        if(metadata.getName().indexOf("*") != -1)
       {
           throw new IllegalDestinationException
                    (MQAdminService.class, "INVALID_TOPIC_NAME",
                     "_Topic_name_contains_an_asterisk._Topic_name_:_",
                     metadata.getName());
       }

        // Validation runs on the client, so bad metadata is refused before the request is sent.
        metadata.validateMetaData();
        adminService.createTopic(metadata);
    }

/**
	Creates a <code>Queue</code> at the server with the name and properties specified in <code>
       QueueMetaData</code>.

       @param metadata The Metadata information of the queue being created
       @see QueueMetaData
    */
	public void createQueue(QueueMetaData metadata)
       	throws PelvibexException
    {
       if(connection.m_bIsClosed)
            throw new ResourceClosedException(MQAdminService.class,"CONNECTION_CLOSED");
        // This is the same memory check as in createTopic. Queue names are not checked for an
        // asterisk.
        if(adminService instanceof MQAdminServiceProxy)
            ((MQAdminServiceProxy)adminService).checkServerMemoryAvailibilty();
        metadata.validateMetaData();
        adminService.createQueue(metadata);
     }

    /**
	Deletes the specified topic.

       @param name of the topic
     */
    public void deleteTopic(String name)
       throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class, "CONNECTION_CLOSED");

        adminService.deleteTopic(name);
    }

    /**
	Deletes the specified queue.

          @param name of the queue
     */
    public void deleteQueue(String name)
       throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class, "CONNECTION_CLOSED");

        adminService.deleteQueue(name);
    }

    public void deleteTopicConnectionFactory(String name)
       throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");

        adminService.deleteTopicConnectionFactory(name);
    }

    public void deleteQueueConnectionFactory(String name)
       throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");

        adminService.deleteQueueConnectionFactory(name);
    }

    /**
       Used to create a <code>TopicConnectionFactory</code> Object in
       Server with the properties provided in the <code>TopicConnectionFactoryMetaData</code>.
       XA factories must be created with createXATopicConnectionFactory.

       @param metadata The Metadata information of ConnectionFactory object to create
       @see TopicConnectionFactoryMetaData
    */
	public void createTopicConnectionFactory(TopicConnectionFactoryMetaData metadata)
       	throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");

		  // XA metadata is refused here, so XA topic factories are created only through
		  // createXATopicConnectionFactory.
		  if(metadata instanceof XATopicConnectionFactoryMetaData)
			  throw new IllegalOperationException(MQAdminService.class,"Invalid_method_to_create_xa_connection_factories","Use_createXATopicConnectionFactory_method_to_create_the_required_connection_factory");

        metadata.validateMetaData();
        adminService.createTopicConnectionFactory(metadata);
    }

/**
       Used to create a <code>QueueConnectionFactory</code> Object in
       Server with the properties provided in the <code>QueueConnectionFactoryMetaData</code>.
       XA factories must be created with createXAQueueConnectionFactory.

       @param metadata The Metadata information of ConnectionFactory object to create
       @see QueueConnectionFactoryMetaData
    */
	public void createQueueConnectionFactory(QueueConnectionFactoryMetaData metadata)
       	throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");
		  // XA metadata is refused here, so XA queue factories are created only through
		  // createXAQueueConnectionFactory.
		  if(metadata instanceof XAQueueConnectionFactoryMetaData)
			  throw new IllegalOperationException(MQAdminService.class,"Invalid_method_to_create_xa_connection_factories","Use_createXAQueueConnectionFactory_method_to_create_the_required_connection_factory");
        metadata.validateMetaData();
        adminService.createQueueConnectionFactory(metadata);
    }

	 public void createAdminConnectionFactory(AdminConnectionFactoryMetaData metaData)
			 throws PelvibexException
	 {
		if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");
		// Unlike the other create methods, this one makes no validateMetaData call; the metadata
		// is passed on as given.
		adminService.createAdminConnectionFactory(metaData);
	 }




	 public void deleteAdminConnectionFactory(String name)
			 throws PelvibexException
	 {
		if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");
		adminService.deleteAdminConnectionFactory(name);
	 }


    public void createConnectionFactory(UnifiedConnectionFactoryMetaData metadata) throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                    (MQAdminService.class,"CONNECTION_CLOSED");

        // Unified XA metadata is refused here, so it can be created only through
        // createXAConnectionFactory.
        if(metadata instanceof UnifiedXAConnectionFactoryMetaData)
            throw new IllegalOperationException(MQAdminService.class,
                    "Invalid_method_to_create_xa_connection_factories","Use_createXAConnectionFactory_method_to_create_the_required_connection_factory");

        metadata.validateMetaData();
        adminService.createConnectionFactory(metadata);
    }

    public void deleteConnectionFactory(String name)
       throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");

        adminService.deleteConnectionFactory(name);
    }

    public Enumeration currentUsers()
       throws PelvibexException
    {
	  if(connection.m_bIsClosed)
		  throw new ResourceClosedException
		  (MQAdminService.class, "CONNECTION_CLOSED");

	  return adminService.currentUsers();
    }

    public void restartServer()
       throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");
        // The pinger is stopped before the restart request is sent. It is not restarted here, even
        // if the server call throws.
        connection.stopPinger();

        adminService.restartServer();
    }

    public void shutdownServer()
       throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");
        // Same ordering as restartServer: the pinger stops first and stays stopped whatever the
        // outcome of the shutdown call.
        connection.stopPinger();
        adminService.shutdownServer();
    }

  public void purgeQueueMessages(String queueName)
                            throws PelvibexException
  {
      if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");
      adminService.purgeQueueMessages(queueName);
  }

    public void purgeQueueMessages(String queueName, boolean force)
                              throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");

        // The force flag is passed through unchanged. The one-argument overload leaves the choice
        // to the service.
        adminService.purgeQueueMessages(queueName,force);
    }

    public void showStatusOfAllQueues() throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");

        adminService.showStatusOfAllQueues();
    }

    /**
       Used to create a <code>XA QueueConnectionFactory</code> Object in
       Server with the properties provided in the <code>XAQueueConnectionFactoryMetaData</code>.

       @param metadata The Metadata information of ConnectionFactory object to create
       @see XAQueueConnectionFactoryMetaData
    */
    public void createXAQueueConnectionFactory(XAQueueConnectionFactoryMetaData metadata)
       throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
               (MQAdminService.class,
                "CONNECTION_CLOSED");
        metadata.validateMetaData();
        adminService.createXAQueueConnectionFactory(metadata);
    }

    public void deleteXAQueueConnectionFactory(String name)
       throws PelvibexException
    {
		if(connection.m_bIsClosed)
            throw new ResourceClosedException(MQAdminService.class,"CONNECTION_CLOSED");

		adminService.deleteXAQueueConnectionFactory(name);
    }

    public void createXAConnectionFactory(UnifiedXAConnectionFactoryMetaData metadata)
       throws PelvibexException
    {
		if(connection.m_bIsClosed)
            throw new ResourceClosedException(MQAdminService.class,"CONNECTION_CLOSED");
        metadata.validateMetaData();
        adminService.createXAConnectionFactory(metadata);
    }

    public void deleteXAConnectionFactory(String name)
       throws PelvibexException
    {
		if(connection.m_bIsClosed)
            throw new ResourceClosedException(MQAdminService.class,"CONNECTION_CLOSED");

		adminService.deleteXAConnectionFactory(name);
    }

     /**
       Used to create an <code>XATopicConnectionFactory</code> Object in
       Server with the properties provided in the <code>XATopicConnectionFactoryMetaData</code>.

       @param metadata The Metadata information of ConnectionFactory object to create
       @see XATopicConnectionFactoryMetaData
    */
    public void createXATopicConnectionFactory(XATopicConnectionFactoryMetaData metadata)
       throws PelvibexException
    {
      if(connection.m_bIsClosed)
            throw new ResourceClosedException
               (MQAdminService.class,
                "CONNECTION_CLOSED");
        metadata.validateMetaData();
        adminService.createXATopicConnectionFactory(metadata);
    }

    public void deleteXATopicConnectionFactory(String name)
       throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                (MQAdminService.class,
                 "CONNECTION_CLOSED");

        adminService.deleteXATopicConnectionFactory(name);
    }

     public void shutDownActiveHAServer()
                    throws PelvibexException
     {
         if(connection.m_bIsClosed)
             throw new ResourceClosedException
                     (MQAdminService.class,
                      "CONNECTION_CLOSED");

         adminService.shutDownActiveHAServer();
     }

     public void shutDownPassiveHAServer() throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                    (MQAdminService.class,
                     "CONNECTION_CLOSED");
        adminService.shutDownPassiveHAServer();
    }

    public int deleteMessagesOnQueue(String queueName, long startIndex, long endIndex,int messageType)
    throws PelvibexException
    {
        if(connection.m_bIsClosed)
            throw new ResourceClosedException
                    (MQAdminService.class,
                     "CONNECTION_CLOSED");
        // Both indices must be non-negative, and the end must not be below the start. Equal
        // indices pass, for example start 5 and end 5. The check runs only after the closed test.
        if(endIndex<0 || startIndex<0)
            throw new InvalidArgumentException(MQAdminService.class,
                    "StartIndex_or_EndIndex_can't_be_negative_,_Specify_correct_value_");
        else if (endIndex<startIndex)
            throw new InvalidArgumentException(MQAdminService.class,
                    "EndIndex_can't_be_less_than_startIndex_while_Deleting_the_messages_from_Queue_");

         // The request goes to deleteMessagesOnServer, and its int result is returned as is.
         return adminService.deleteMessagesOnServer(queueName,startIndex,endIndex,messageType);
    }

    /**
     * Unlike the other operations, this one does not check whether the connection is closed.
     */
    public void loadAdminObjects() throws PelvibexException {
        adminService.loadAdminObjects();
    }

    public void createAdminObject(String name, JMSMetaData metaData) throws PelvibexException {
        if(connection.m_bIsClosed)
             throw new ResourceClosedException(MQAdminService.class,"CONNECTION_CLOSED");
        // Null, empty or all-whitespace names such as "  " are refused. metaData itself is not
        // checked here.
        if(name==null || name.trim().length()==0)
            throw new InvalidArgumentException(MQAdminService.class, "INVALID_ARGUMENTS_ERROR");
        adminService.createAdminObject(name,metaData);
    }

    // replaces the admin service with a fresh proxy from the connection
    void revalidate() throws PelvibexException {
        // Later calls go to the new proxy returned by the connection. The old one is dropped
        // without being closed here.
        adminService=connection.recreateAdminServiceProxy();

    }

}
