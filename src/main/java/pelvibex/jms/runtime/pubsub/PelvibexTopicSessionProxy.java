package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.msg.IMessageGroup;
import pelvibex.jms.services.pubsub.IMessageBrowser;
import pelvibex.jms.services.pubsub.ITopicAcknowledgement;
import pelvibex.jms.services.pubsub.ITopicDurableSubscriber;
import pelvibex.jms.services.pubsub.ITopicPublisher;
import pelvibex.jms.services.pubsub.ITopicSession;
import pelvibex.jms.services.pubsub.ITopicSubscriber;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The only state kept here is the connection, its channel and the token, so every operation is a
 * round trip identified by that token.
 */
public class PelvibexTopicSessionProxy implements ITopicSession, RtlErrorCodes
{

/**
 * Owning connection: subscriber proxies are registered on it, and its properties and receive
 * channel decide how state-change notifications travel.
 */
PelvibexTopicConnectionProxy m_connection;

/**
 * Request/reply channel taken from the connection once. Every synchronous call borrows its writer
 * from it and also locks on it to pair a send with its reply.
 */
PelvibexKRPCObject m_syncCallsKRPC;

int m_nSessionProxyRevalidationCount = 0;

/**
 * Server-issued identifier for this session, written straight after the request code in every
 * request so each call is tied to this session.
 */
private int sessionToken;


protected PelvibexTopicSessionProxy(PelvibexTopicConnectionProxy connection, int sessionToken)
{
    m_connection     = connection;
    // Cached here, so later calls keep using this reference rather than asking the connection
    // again.
    m_syncCallsKRPC  = m_connection.getKRPCObject();
    this.sessionToken = sessionToken;
}


  /**
   * Looks up a topic's metadata by name. The reply first names the concrete metadata class to
   * build, and the rest of the reply is that object's serialized fields.
   */
  public TopicMetaData getTopic(String topicName) throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
  {
      // Fails fast with ConnectionFailedException when the channel is missing or already closed,
      // before any writer is borrowed.
      if((m_syncCallsKRPC==null) || (m_syncCallsKRPC.isClosed()) )
          throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                  "NULL_SOCKET_ENCOUNTERED",
                  "Failed_to_lookup_Destination_",
                  topicName);

      ClientRequestWriter pOutMsg = null;
      ClientReplyReader   pInMsg  = null;

      TopicMetaData topic = null;

      try {
          pOutMsg = m_syncCallsKRPC.getRequestWriter();
          pOutMsg.initializeRequest(3011);
          pOutMsg.writeInt(sessionToken);
          // The name is upper-cased with the default locale before sending, so "orders" and
          // "Orders" both go out as "ORDERS".
          pOutMsg.writeUTF(topicName.toUpperCase());

          // The send and the wait share one block locked on the channel, so a thread that also
          // locks it cannot send its own request in between and consume this reply.
          synchronized(m_syncCallsKRPC) {
              pOutMsg.sendRequest();
              pInMsg = m_syncCallsKRPC.waitForReply();
          }

          // The reply begins with the fully qualified name of the TopicMetaData subclass to create
          // for this topic.
          String metaDataClassName = pInMsg.readUTF();

          try
          {
              // The named class must be loadable here and must have an accessible no-argument
              // constructor for newInstance to succeed.
              topic = (TopicMetaData) Class.forName(metaDataClassName).newInstance();
          }catch(Throwable th){
              // Any failure to load, instantiate or cast the class, errors included, is reported
              // as InvalidArgumentException carrying the class name that was received.
              throw new InvalidArgumentException(PelvibexTopicSessionProxy.class,
                                                 "INVALID_ADMINISTERED_OBJECT",
                                                 "Can't_get_a_new_instance_of_metaData_class,wrong_metaData_Object_",
                                                 metaDataClassName);
          }
          // fromStream keeps reading from the same reply after the class name, so the rest of the
          // reply must be laid out the way that subclass expects.
          topic.fromStream(pInMsg);
      }catch(InterruptedIOException ie){
            if(TRACE.Session>1)
                ie.printStackTrace();
            // Thread.interrupted both tests and clears the interrupt flag, so the flag is consumed
            // when it becomes ThreadInterruptedException. An InterruptedIOException with no
            // interrupt pending, such as a socket timeout, is reported as a connection failure
            // instead.
            if(Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexTopicSessionProxy.class,
                                                    "USER_THREAD_INTERRUPT_ERROR",
                                                    "Thread_executing_getTopic_method_of_SessionProxy_interrupted,exception_occurred.",
                                                    ie);
            else
                throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                                    "KERNEL_IO_ERROR",
                                                    "InterruptedIOException_occurred_while_executing_getTopic_method_of_SessionProxy.",
                                                    ie);
      }catch(IOException ie){
            // Any other I/O failure is printed at trace level 2 or above and rethrown as
            // ConnectionFailedException wrapping the cause.
            if(TRACE.Session>1)
                ie.printStackTrace();

            throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                                "KERNEL_IO_ERROR",
                                                "IOException_occurred_while_executing_getTopic_method_of_SessionProxy.",
                                                ie);
      }finally{
            // Buffers are recycled only once a reply was obtained. If sending or waiting failed,
            // pInMsg is still null and neither buffer is handed back here.
            if(pInMsg != null){
                pOutMsg.recycle();
                pInMsg.recycle();
            }
      }
      if(topic == null){
          throw new InvalidArgumentException(PelvibexTopicSessionProxy.class,
                                             "INVALID_LOOKUP_ERROR",
                                             "Can't_lookup_metaData_as_destination,it_is_null.");
      }
      return topic;
  }
   /**
    * Asks the server whether the given name has an active subscriber; the reply is a single
    * boolean.
    */
   public boolean isAnyActiveSubscriberExist(String name)throws ConnectionFailedException, PelvibexException
   {
      // Same fail-fast check as getTopic, raised before any request is built.
      if((m_syncCallsKRPC==null) || (m_syncCallsKRPC.isClosed()) )
          throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                  "NULL_SOCKET_ENCOUNTERED",
                  "Failed_to_lookup_Destination_",
                  name);

      ClientRequestWriter pOutMsg = null;
      ClientReplyReader   pInMsg  = null;

      try {
          pOutMsg = m_syncCallsKRPC.getRequestWriter();
          pOutMsg.initializeRequest(3019);
          pOutMsg.writeInt(sessionToken);
          // Upper-cased the same way as in getTopic, so the server only ever sees the upper-case
          // form of the name.
          pOutMsg.writeUTF(name.toUpperCase());
          boolean exists = false;

          synchronized(m_syncCallsKRPC) {
              pOutMsg.sendRequest();
              pInMsg = m_syncCallsKRPC.waitForReply();
          }

          // The boolean is read after the lock is released, and finally recycles both buffers
          // before the value reaches the caller.
          exists = pInMsg.readBoolean();

         return exists;
      }catch(InterruptedIOException ie){
            if(TRACE.Session>1)
                ie.printStackTrace();
            if(Thread.interrupted())
                throw new ThreadInterruptedException(PelvibexTopicSessionProxy.class,
                                                    "USER_THREAD_INTERRUPT_ERROR",
                                                    "Thread_executing_isAnyActiveSubscriberExist_method_of_SessionProxy_interrupted,exception_occurred.",
                                                    ie);
            else
                throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                                    "KERNEL_IO_ERROR",
                                                    "InterruptedIOException_occurred_while_executing_isAnyActiveSubscriberExist_method_of_SessionProxy.",
                                                    ie);
      }catch(IOException ie){
            if(TRACE.Session>1)
                ie.printStackTrace();

            throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                                "KERNEL_IO_ERROR",
                                                "IOException_occurred_while_executing_isAnyActiveSubscriberExist_method_of_SessionProxy.",
                                                ie);
      }finally{
            if(pInMsg != null){
                pOutMsg.recycle();
                pInMsg.recycle();
            }
      }
   }
/**
 * Create a publisher pointing to the virtual destination. This can used to publish messages to the destination.
 *
 * @return The topic publisher
 * @exception  ConnectionFailedException
 * @exception  ThreadInterruptedException
 */
public ITopicPublisher createPublisher(String topicName)throws ThreadInterruptedException,ConnectionFailedException, PelvibexException
{
   ClientRequestWriter pOutMsg = null;
   ClientReplyReader   pInMsg  = null;

   try {
      pOutMsg = m_syncCallsKRPC.getRequestWriter();
      pOutMsg.initializeRequest(3001);
      pOutMsg.writeInt(sessionToken);
      // A null topic name goes out as an empty string, while the proxy below is still given the
      // original null.
      if(topicName  == null)
          pOutMsg.writeUTF("");
      else
          pOutMsg.writeUTF(topicName);

      synchronized(m_syncCallsKRPC) {
          pOutMsg.sendRequest();
          pInMsg = m_syncCallsKRPC.waitForReply();
      }

      // The reply is just the publisher's token, which goes to the proxy together with this
      // session and the topic name.
      int pubToken = pInMsg.readInt();

      // Unlike the subscriber paths, the publisher proxy is not registered with the connection.
      PelvibexTopicPublisherProxy publisherProxy = new PelvibexTopicPublisherProxy(this,pubToken,topicName);

      if(TRACE.Session>2)
          System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSessionProxy.class,
                              "Created_Publisher_on_Session._Token__",
                              new Integer(sessionToken)));
      return publisherProxy;
   }catch(InterruptedIOException ie){
      if(TRACE.Session>1)
         ie.printStackTrace();
      if(Thread.interrupted())
         throw new ThreadInterruptedException(PelvibexTopicSessionProxy.class,
                                             "USER_THREAD_INTERRUPT_ERROR",
                                             "Thread_executing_createPublisher_method_of_SessionProxy_interrupted,exception_occurred.",
                                             ie);
      else
         throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                             "KERNEL_IO_ERROR",
                                             "InterruptedIOException_occurred_while_executing_createPublisher_method_of_SessionProxy.",
                                             ie);
   }catch(IOException ie){
      if(TRACE.Session>1)
         ie.printStackTrace();
      throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                          "KERNEL_IO_ERROR",
                                          "IOException_occurred_while_executing_createPublisher_method_of_SessionProxy.",
                                          ie);
   }finally{
      if(pInMsg != null){
          pOutMsg.recycle();
          pInMsg.recycle();
      }
   }
}


/** Create a Subscriber to the given virtual destination. The subscriber can be used to subscribe to the destination to start receiving messages.
@return The topic subscriber
@exception ConnectionFailedException
@exception ThreadInterruptedException
**/
public ITopicSubscriber createSubscriber(String topicName, boolean noLocal, String messageSelector)throws ThreadInterruptedException,ConnectionFailedException, PelvibexException
{
   ClientRequestWriter pOutMsg = null;
   ClientReplyReader   pInMsg  = null;

   try {
      pOutMsg = m_syncCallsKRPC.getRequestWriter();
      pOutMsg.initializeRequest(3002);
      pOutMsg.writeInt(sessionToken);
      // The topic name is written as given: unlike getTopic it is not upper-cased, and unlike
      // createPublisher a null is not replaced.
      pOutMsg.writeUTF(topicName);
      pOutMsg.writeBoolean(noLocal);
      // The selector is sent as a length-prefixed block of bytes in the platform default charset:
      // "a>1" writes the int 3 and then three bytes. A null selector and an empty one produce the
      // same bytes, a single 0.
      if(messageSelector == null)
        pOutMsg.writeInt(0);
      else
      {
        byte[] bytes = messageSelector.getBytes();
        pOutMsg.writeInt(bytes.length);
        pOutMsg.write(bytes);
      }

      synchronized(m_syncCallsKRPC) {
          pOutMsg.sendRequest();
          pInMsg = m_syncCallsKRPC.waitForReply();
      }

      int subToken = pInMsg.readInt();

      // Plain subscribers get a null subscription id; only the durable paths pass one in.
      PelvibexTopicSubscriberProxy subProxy = new PelvibexTopicSubscriberProxy(this,subToken,null);
      // Registered with the connection under its server token before it is returned, so the token
      // already maps to the proxy by the time the caller receives it.
      m_connection.addConsumer(subToken,subProxy);

      if(TRACE.Session>2)
          System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSessionProxy.class,
                                                    "Created_Subscriber_on_Session._Token__",
                                                     new Integer(sessionToken)));
      return subProxy;
   }catch(InterruptedIOException ie){
      if(TRACE.Session>1)
         ie.printStackTrace();
      if(Thread.interrupted())
         throw new ThreadInterruptedException(PelvibexTopicSessionProxy.class,
                                             "USER_THREAD_INTERRUPT_ERROR",
                                             "Thread_executing_createSubscriber_method_of_SessionProxy_interrupted,exception_occurred.",
                                             ie);
      else
         throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                             "KERNEL_IO_ERROR",
                                             "InterruptedIOException_occurred_while_executing_createSubscriber_method_of_SessionProxy.",
                                             ie);
   }catch(IOException ie){
      if(TRACE.Session>1)
         ie.printStackTrace();
      throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                          "KERNEL_IO_ERROR",
                                          "IOException_occurred_while_executing_createSubscriber_method_of_SessionProxy.",
                                          ie);
   }finally{
      if(pInMsg != null){
          pOutMsg.recycle();
          pInMsg.recycle();
      }
   }
}// createSubscriber()


/**
 * Durable variant: adds the subscription name after noLocal, and on newer versions the reply also
 * carries a subscription id.
 */
public ITopicDurableSubscriber createDurableSubscriber(String topicName, boolean noLocal,String subName,String messageSelector)
throws ThreadInterruptedException,ConnectionFailedException, PelvibexException
{
 ClientRequestWriter pOutMsg = null;
   ClientReplyReader   pInMsg  = null;

   try {
      pOutMsg = m_syncCallsKRPC.getRequestWriter();
      // The version is captured here and decides the reply layout later. At 3667 or above the
      // reply is read as a token then an id string; at 3600 only the token is read and subID stays
      // null.
      int version = pOutMsg.getVersion();
      pOutMsg.initializeRequest(3003);
      pOutMsg.writeInt(sessionToken);
      pOutMsg.writeUTF(topicName);
      pOutMsg.writeBoolean(noLocal);
      pOutMsg.writeUTF(subName);
      if(messageSelector == null)
        pOutMsg.writeInt(0);
      else
      {
        byte[] bytes = messageSelector.getBytes();
        pOutMsg.writeInt(bytes.length);
        pOutMsg.write(bytes);
      }


      synchronized(m_syncCallsKRPC) {
          pOutMsg.sendRequest();
          pInMsg = m_syncCallsKRPC.waitForReply();
      }

      int subToken = pInMsg.readInt();
      String subID = null;
      if(version >= 3667)
          subID = pInMsg.readUTF();

      PelvibexTopicSubscriberProxy subProxy = new PelvibexTopicSubscriberProxy(this,subToken,subID);
      m_connection.addConsumer(subToken,subProxy);

      if(TRACE.Session>2)
          System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSessionProxy.class,
                                                    "Created_Durable_Subscriber_on_Session._Token__",
                                                    new Integer(sessionToken)));
      return subProxy;
   }catch(InterruptedIOException ie){
      if(TRACE.Session>1)
         ie.printStackTrace();
      if(Thread.interrupted())
         throw new ThreadInterruptedException(PelvibexTopicSessionProxy.class,
                                             "USER_THREAD_INTERRUPT_ERROR",
                                             "Thread_executing_createDurableSubscriber_method_of_SessionProxy_interrupted,exception_occurred.",
                                             ie);
      else
         throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                             "KERNEL_IO_ERROR",
                                             "InterruptedIOException_occurred_while_executing_createDurableSubscriber_method_of_SessionProxy.",
                                             ie);
   }catch(IOException ie){
      if(TRACE.Session>1)
         ie.printStackTrace();
      throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                          "KERNEL_IO_ERROR",
                                          "IOException_occurred_while_executing_createDurableSubscriber_method_of_SessionProxy.",
                                          ie);
   }finally{
      if(pInMsg != null){
          pOutMsg.recycle();
          pInMsg.recycle();
      }
   }
}// createDurableSubscriber()


/**
 * Sends only the session token and subscription name. The reply's content is never read, so the
 * call just blocks until the server answers or an I/O error surfaces.
 */
public void unSubscribe(String subName)throws ThreadInterruptedException,ConnectionFailedException, PelvibexException
{
   ClientRequestWriter pOutMsg = null;
   ClientReplyReader   pInMsg  = null;

   try {
      pOutMsg = m_syncCallsKRPC.getRequestWriter();
      pOutMsg.initializeRequest(3004);
      pOutMsg.writeInt(sessionToken);
      pOutMsg.writeUTF(subName);

      synchronized(m_syncCallsKRPC) {
          pOutMsg.sendRequest();
          pInMsg = m_syncCallsKRPC.waitForReply();
      }

   }catch(InterruptedIOException ie){
      if(TRACE.Session>1)
         ie.printStackTrace();
      if(Thread.interrupted())
         throw new ThreadInterruptedException(PelvibexTopicSessionProxy.class,
                                             "USER_THREAD_INTERRUPT_ERROR",
                                             "Thread_executing_unsubscribe_method_of_SessionProxy_interrupted,exception_occurred.",
                                             ie);
      else
         throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                             "KERNEL_IO_ERROR",
                                             "InterruptedIOException_occurred_while_executing_unsubscribe_method_of_SessionProxy.",
                                             ie);
   }catch(IOException ie){
      if(TRACE.Session>1)
         ie.printStackTrace();
      throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                          "KERNEL_IO_ERROR",
                                          "IOException_occurred_while_executing_unsubscribe_method_of_SessionProxy.",
                                          ie);
   }finally{
      if(pInMsg != null){
          pOutMsg.recycle();
          pInMsg.recycle();
      }
   }

}// unSubscribe()


/**
 * Creates a browser for a topic. The reply is the browser token followed by the topic's serialized
 * metadata.
 */
public IMessageBrowser createMessageBrowser(String topicName, String messageSelector,String subscriptionId)throws ThreadInterruptedException,ConnectionFailedException, PelvibexException
{
   ClientRequestWriter pOutMsg = null;
   ClientReplyReader   pInMsg  = null;

   try {
      pOutMsg = m_syncCallsKRPC.getRequestWriter();
      pOutMsg.initializeRequest(3013);
      pOutMsg.writeInt(sessionToken);
      pOutMsg.writeUTF(topicName);
      // The subscription id is written with writeUTF as given, with no replacement for null.
      pOutMsg.writeUTF(subscriptionId);
      // The selector block is appended only for writer version 3667 or above; at lower versions
      // the messageSelector argument is not sent at all.
      int version = pOutMsg.getVersion();
      if(version  >= 3667)
      {
        if(messageSelector == null)
          pOutMsg.writeInt(0);
        else
        {
          byte[] bytes = messageSelector.getBytes();
          pOutMsg.writeInt(bytes.length);
          pOutMsg.write(bytes);
        }
      }


      synchronized(m_syncCallsKRPC) {
          pOutMsg.sendRequest();
          pInMsg = m_syncCallsKRPC.waitForReply();
      }

      int browserToken = pInMsg.readInt();

      // Metadata is always built as the base TopicMetaData here, unlike getTopic, which
      // instantiates the class the server names. It is wrapped in a PelvibexTopic before being
      // handed to the browser proxy.
      TopicMetaData topicMetaData = new TopicMetaData();
      topicMetaData.fromStream(pInMsg);
      PelvibexTopic topic  = new PelvibexTopic(topicMetaData);

      PelvibexMessageBrowserProxy browserProxy = new PelvibexMessageBrowserProxy(this, browserToken, topic);

      if(TRACE.Connection>2)
          System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSessionProxy.class,
                                                    "Created_MessageBrowser_on_Session._Token__",
                                                    new Integer(sessionToken)));
      return browserProxy;
   }catch(InterruptedIOException ie){
      if(TRACE.Session>1)
         ie.printStackTrace();
      if(Thread.interrupted())
         throw new ThreadInterruptedException(PelvibexTopicSessionProxy.class,
                                             "USER_THREAD_INTERRUPT_ERROR",
                                             "Thread_executing_createBrowser_method_of_SessionProxy_interrupted,exception_occurred.",
                                             ie);
      else
         throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                             "KERNEL_IO_ERROR",
                                             "InterruptedIOException_occurred_while_executing_createBrowser_method_of_SessionProxy.",
                                             ie);
   }catch(IOException ie){
      if(TRACE.Session>1)
         ie.printStackTrace();
       throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                           "KERNEL_IO_ERROR",
                                           "IOException_occurred_while_executing_createBrowser_method_of_SessionProxy.",
                                           ie);
   }finally{
      if(pInMsg != null){
          pOutMsg.recycle();
          pInMsg.recycle();
      }
   }
}// createMessageBrowser()

/**
 * Picks one of two notification paths; either way the request carries the session token and the
 * state byte.
 */
public void
stateChangeNotification(byte state)
throws PelvibexException
{
  // The receive channel is used only when the connection properties put the listener on the
  // receive socket and that channel exists. If the flag is set but m_receiveKRPC is null, the
  // synchronous path is taken.
  if(m_connection.m_connectionProps.isListenerOnRecvSocket() && m_connection.m_receiveKRPC != null) {
      sendReceiverStateChangeNotification(state);
  } else {
      // notify to server
      sendStateChangeNotification(state);
  }
}

/**
 * Commits in one request: the message group and the acknowledgement go together and the server
 * answers with a long.
 */
public long
commit(IMessageGroup messages, ITopicAcknowledgement ack)
  throws ThreadInterruptedException, ConnectionFailedException, PelvibexException 
{
  ClientRequestWriter pOutMsg = null; 

  ClientReplyReader   pInMsg  = null;

  try {
    pOutMsg = m_syncCallsKRPC.getRequestWriter();
    pOutMsg.initializeRequest(3008);
    pOutMsg.writeInt(sessionToken);
    // Messages come first and the acknowledgement second, both serialized at the writer's version.
    // The ack must be a PelvibexTopicAcknowledgement; any other ITopicAcknowledgement fails with a
    // ClassCastException that the catches below do not convert.
    messages.toStream(pOutMsg,pOutMsg.getVersion());
    ((PelvibexTopicAcknowledgement)ack).toStream(pOutMsg,pOutMsg.getVersion());
    synchronized(m_syncCallsKRPC) {
	pOutMsg.sendRequest();
        pInMsg  = m_syncCallsKRPC.waitForReply();
    }
    if(TRACE.Session>2)
       System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSessionProxy.class,
                                "Commiting_Session._Token__",
                                 new Integer(sessionToken)));

   // The long is read after the trace line, and finally recycles both buffers before the value is
   // returned.
   return pInMsg.readLong();
  }catch(InterruptedIOException ie){
        if(TRACE.Session>1)
           ie.printStackTrace();
        if(Thread.interrupted())
            throw new ThreadInterruptedException(PelvibexTopicSessionProxy.class,
                                                 "USER_THREAD_INTERRUPT_ERROR",
                                                 "Thread_executing_commit_method_of_SessionProxy_interrupted,exception_occurred.",
                                                 ie);
        else
            throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                                "KERNEL_IO_ERROR",
                                                "InterruptedIOException_occurred_while_executing_commit_method_of_SessionProxy.",
                                                ie);
  }catch(IOException ie){
        if(TRACE.Session>1)
            ie.printStackTrace();
        throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                            "KERNEL_IO_ERROR",
                                            "IOException_occurred_while_executing_commit_method_of_SessionProxy.",
                                            ie);
  }finally{
        if(pInMsg != null){
            pOutMsg.recycle();
            pInMsg.recycle();
        }
  }
}

/**
 * Rollback sends only the acknowledgement, with the same cast requirement as commit. The reply is
 * waited for but its content is never read.
 */
public void
rollback(ITopicAcknowledgement ack)
  throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
{
  ClientRequestWriter pOutMsg = null;

  ClientReplyReader   pInMsg  = null;

  try {
      pOutMsg = m_syncCallsKRPC.getRequestWriter();
      pOutMsg.initializeRequest(3009);
      pOutMsg.writeInt(sessionToken);
      ((PelvibexTopicAcknowledgement)ack).toStream(pOutMsg,pOutMsg.getVersion());
      synchronized(m_syncCallsKRPC) {
          pOutMsg.sendRequest();
          pInMsg = m_syncCallsKRPC.waitForReply();
      }
  }catch(InterruptedIOException ie){
        if(TRACE.Session>1)
           ie.printStackTrace();
        if(Thread.interrupted())
            throw new ThreadInterruptedException(PelvibexTopicSessionProxy.class,
                                                 "USER_THREAD_INTERRUPT_ERROR",
                                                 "Thread_executing_rollback_method_of_SessionProxy_interrupted,exception_occurred.",
                                                 ie);
        else
            throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                                "KERNEL_IO_ERROR",
                                                "InterruptedIOException_occurred_while_executing_rollback_method_of_SessionProxy.",
                                                ie);
  }catch(IOException ie){
        if(TRACE.Session>1)
           ie.printStackTrace();
        throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                            "KERNEL_IO_ERROR",
                                            "IOException_occurred_while_executing_rollback_method_of_SessionProxy.",
                                            ie);
  }finally{
        if(pInMsg != null){
            pOutMsg.recycle();
            pInMsg.recycle();
        }
  }
  // The trace line sits after the try, so it prints only when the round trip completed without an
  // exception.
  if(TRACE.Session>2)
      System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSessionProxy.class,
                                                "Rolling_back_Session._Token__",
                                                new Integer(sessionToken)));
}

/**
 * Sends the session close request and waits for the server's reply, whose content is not read.
 */
public void
close() throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
{
  ClientRequestWriter pOutMsg = null;
  ClientReplyReader   pInMsg  = null;

  try{
    pOutMsg = m_syncCallsKRPC.getRequestWriter();
    pOutMsg.initializeRequest(3010);
    pOutMsg.writeInt(sessionToken);
    synchronized(m_syncCallsKRPC) {
        pOutMsg.sendRequest();
        pInMsg = m_syncCallsKRPC.waitForReply();
    }
  }catch(InterruptedIOException ie){
        if(TRACE.Session>1)
            ie.printStackTrace();
        if(Thread.interrupted())
            throw new ThreadInterruptedException(PelvibexTopicSessionProxy.class,
                                                "USER_THREAD_INTERRUPT_ERROR",
                                                "Thread_executing_closeSession_method_of_SessionProxy_interrupted,exception_occurred.",
                                                ie);
        else
            throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                                "KERNEL_IO_ERROR",
                                                "InterruptedIOException_occurred_while_executing_closeSession_method_of_SessionProxy.",
                                                ie);
  }catch(SocketException ie){
        // A SocketException is printed at trace level 1 or above and otherwise swallowed, so close
        // returns normally on a broken socket. It must be caught before IOException because it is
        // a subclass, and Java requires the narrower catch to come first.
        if(TRACE.Session>0)
            ie.printStackTrace();
  }catch(IOException ie){
        if(TRACE.Session>1)
           ie.printStackTrace();
        throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                            "KERNEL_IO_ERROR",
                                            "IOException_occurred_while_executing_closeSession_method_of_SessionProxy.",
                                             ie);
  }finally{
        if(pInMsg != null){
            pOutMsg.recycle();
            pInMsg.recycle();
        }
  }
}


/**
 * Asks the server for a temporary topic, optionally suggesting a name, and returns the name the
 * server reports.
 */
public String
createTemporaryTopic(String preferredTempTopicName)
                     throws ThreadInterruptedException,ConnectionFailedException,
                            PelvibexException
{
    // Fails fast without a usable channel, before any writer is borrowed.
    if((m_syncCallsKRPC==null) || (m_syncCallsKRPC.isClosed()) )
       throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                           "NULL_SOCKET_ENCOUNTERED",
                                           "Failed_to_create_TemporaryDestination_"+
                                           "either_the_socket_is_null_or_is_closed.");
   ClientRequestWriter pOutMsg = null;
   ClientReplyReader   pInMsg  = null;

   try {
      pOutMsg = m_syncCallsKRPC.getRequestWriter();
      pOutMsg.initializeRequest(3012);
      pOutMsg.writeInt(sessionToken);
      // The test is strictly greater than 3566: at 3566 or below nothing follows the token and any
      // preferred name is dropped. Above it, a boolean says whether a name follows: " tmp " sends
      // true and the untrimmed " tmp ", while "   " trims to empty and sends false.
      if(pOutMsg.getVersion()>3566)
      {
          if(preferredTempTopicName != null && !preferredTempTopicName.trim().equalsIgnoreCase(""))
          {
             pOutMsg.writeBoolean(true);
             pOutMsg.writeUTF(preferredTempTopicName);
          }
          else
          {
              pOutMsg.writeBoolean(false);
          }
      }

      synchronized(m_syncCallsKRPC) {
          pOutMsg.sendRequest();
          pInMsg = m_syncCallsKRPC.waitForReply();
      }

      // The reply is a single UTF string, the name of the temporary topic.
      return pInMsg.readUTF();

   }catch(InterruptedIOException ie){
      if(TRACE.Session>1)
         ie.printStackTrace();
      if(Thread.interrupted())
         throw new ThreadInterruptedException(PelvibexTopicSessionProxy.class,
                                             "USER_THREAD_INTERRUPT_ERROR",
                                             "Thread_executing_createTemporaryDestination_method_of_SessionProxy_interrupted,exception_occurred.",
                                             ie);
      else
         throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                             "KERNEL_IO_ERROR",
                                             "InterruptedIOException_occurred_while_executing_createTemporaryDestination_method_of_SessionProxy.",
                                             ie);
   }catch(IOException ie){
      if(TRACE.Session>1)
         ie.printStackTrace();
      throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                          "KERNEL_IO_ERROR",
                                          "IOException_occurred_while_executing_createTemporaryDestination_method_of_SessionProxy.",
                                          ie);
   }finally{
      if(pInMsg != null){
          pOutMsg.recycle();
          pInMsg.recycle();
      }
   }
  }

  /**
   * Sends a message group. Whether it waits for an answer depends on the writer's version.
   */
  public long sendMessages(IMessageGroup messages) throws ThreadInterruptedException,ConnectionFailedException, PelvibexException
{
  ClientRequestWriter pOutMsg = null;
  ClientReplyReader   pInMsg  = null;
  try {
    pOutMsg = m_syncCallsKRPC.getRequestWriter();
    pOutMsg.initializeRequest(3014);
    pOutMsg.writeInt(sessionToken);
    // The messages are serialized at the writer's version, as in commit.
    messages.toStream(pOutMsg,pOutMsg.getVersion());
    // older servers reply with the last message id
    synchronized(m_syncCallsKRPC) {
	pOutMsg.sendRequest();
	  // Only versions below 3566 wait for a reply; at 3566 or above the lock covers the send alone
	  // and nothing is read.
	  if(pOutMsg.getVersion()<3566)
    pInMsg  = m_syncCallsKRPC.waitForReply();
    }
		// For version 3600 this stays 0 and is returned as is; for version 3500 it is replaced by
		// the long read from the reply.
		long lastMessageID=0;
    // On the no-reply path the writer is recycled right away, because pInMsg stays null and
    // finally will skip it.
    if(pOutMsg.getVersion()<3566)
	  lastMessageID=pInMsg.readLong();
    else
      pOutMsg.recycle();
    return lastMessageID;
  }catch(InterruptedIOException ie){
        if(TRACE.Session>1)
           ie.printStackTrace();
        if(Thread.interrupted())
            throw new ThreadInterruptedException(PelvibexTopicSessionProxy.class,
                                                 "USER_THREAD_INTERRUPT_ERROR",
                                                 "Thread_executing_sendMessages_method_of_SessionProxy_interrupted,exception_occurred.",
                                                 ie);
        else
            throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                                "KERNEL_IO_ERROR",
                                                "InterruptedIOException_occurred_while_executing_sendMessages_method_of_SessionProxy.",
                                                ie);
  }catch(IOException ie){
        if(TRACE.Session>1)
           ie.printStackTrace();
        throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                            "KERNEL_IO_ERROR",
                                            "IOException_occurred_while_executing_sendMessages_method_of_SessionProxy.",
                                            ie);
  }finally{
        // Reached only when a reply was read. The writer is always recycled, and the reader only
        // below 3566, the only case in which one exists.
        if(pInMsg != null){
            pOutMsg.recycle();
	    if(pOutMsg.getVersion()<3566)
            pInMsg.recycle();
        }
  }
}
/**
 * Asks the server whether it can take data of the given sizes. The map must hold String keys and
 * Integer values; anything else fails with a ClassCastException.
 */
public boolean canAccomodateData(Hashtable requiredSize)throws ThreadInterruptedException,ConnectionFailedException, PelvibexException
{

  ClientRequestWriter pOutMsg = null;
  ClientReplyReader   pInMsg  = null;

  try {
    int size = requiredSize.size();
    pOutMsg = m_syncCallsKRPC.getRequestWriter();
    pOutMsg.initializeRequest(3015);
    pOutMsg.writeInt(sessionToken);
    // The count goes first, then one id and size pair per entry. {"m1"=100,"m2"=250} sends 2, then
    // "m1",100 and "m2",250 in Hashtable enumeration order, which need not match insertion order.
    // An empty map sends 0 and no pairs.
    pOutMsg.writeInt(size);

    Enumeration msgSizeList = requiredSize.keys();

    while(msgSizeList.hasMoreElements())
    {
        String msgID = (String)msgSizeList.nextElement();
        Integer val = (Integer)requiredSize.get(msgID);
        pOutMsg.writeUTF(msgID);
        // writeInt receives the Integer auto-unboxed to an int.
        pOutMsg.writeInt(val);
    }

    synchronized(m_syncCallsKRPC) {
	    pOutMsg.sendRequest();
	    pInMsg  = m_syncCallsKRPC.waitForReply();
    }

    // The answer is a single boolean read from the reply.
    return pInMsg.readBoolean();
  }catch(InterruptedIOException ie){
        if(TRACE.Session>1)
           ie.printStackTrace();
        if(Thread.interrupted())
            throw new ThreadInterruptedException(PelvibexTopicSessionProxy.class,
                                                 "USER_THREAD_INTERRUPT_ERROR",
                                                 "Thread_executing_canAccomodateSize_method_of_SessionProxy_interrupted,exception_occurred.",
                                                 ie);
        else
            throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                                "KERNEL_IO_ERROR",
                                                "InterruptedIOException_occurred_while_executing_canAccomodateSize_method_of_SessionProxy.",
                                                ie);
  }catch(IOException ie){
        if(TRACE.Session>1)
           ie.printStackTrace();
	throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                            "KERNEL_IO_ERROR",
                                            "IOException_occurred_while_executing_canAccomodateSize_method_of_SessionProxy.",
                                            ie);
  }finally{
        if(pInMsg != null){
            pOutMsg.recycle();
            pInMsg.recycle();
        }
  }
}

/**
 * Durable variant that also carries an optional client id and a timeout. Its reply always includes
 * a subscription id.
 */
public ITopicDurableSubscriber
createDurableSubscriber(String topicName, boolean noLocal,
                        String subName, String messageSelector,
                       String clientId, long timeout)
  throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
{
 ClientRequestWriter pOutMsg = null;
   ClientReplyReader   pInMsg  = null;

   try {
      pOutMsg = m_syncCallsKRPC.getRequestWriter();
      pOutMsg.initializeRequest(3018);
      pOutMsg.writeInt(sessionToken);
      pOutMsg.writeUTF(topicName);
      pOutMsg.writeBoolean(noLocal);
      pOutMsg.writeUTF(subName);
      if(messageSelector == null)
        pOutMsg.writeInt(0);
      else
      {
        byte[] bytes = messageSelector.getBytes();
        pOutMsg.writeInt(bytes.length);
        pOutMsg.write(bytes);
      }
      // The client id is preceded by a presence byte: 1 followed by the id, or 0 alone when
      // clientId is null.
      if(clientId != null) {
          pOutMsg.writeByte((byte) 1);
          pOutMsg.writeUTF(clientId);
      } else {
          pOutMsg.writeByte((byte) 0);
      }

      // The timeout is the last field, sent as an 8-byte long exactly as the caller passed it.
      pOutMsg.writeLong(timeout);

      synchronized(m_syncCallsKRPC) {
          pOutMsg.sendRequest();
          pInMsg = m_syncCallsKRPC.waitForReply();
      }

      int subToken = pInMsg.readInt();
      // Read without a version check, unlike the four-argument overload, which reads an id only at
      // version 3667 or above.
      String subscriptionID = pInMsg.readUTF();

      PelvibexTopicSubscriberProxy subProxy =
          new PelvibexTopicSubscriberProxy(this, subToken, subscriptionID);
      m_connection.addConsumer(subToken, subProxy);

      if(TRACE.Session>2)
          System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSessionProxy.class,
                            "PelvibexTopicSessionProxy.createDurableSubscriber.toBEFilled0",
                            new Integer(sessionToken)));

      return subProxy;
   }catch(InterruptedIOException ie){
      if(TRACE.Session>1)
         ie.printStackTrace();
      if(Thread.interrupted())
         throw new ThreadInterruptedException(PelvibexTopicSessionProxy.class,
                                             "USER_THREAD_INTERRUPT_ERROR",
                                             "Thread_executing_createDurableSubscriber_method_of_SessionProxy_interrupted,exception_occurred.",
                                             ie);
      else
         throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                             "KERNEL_IO_ERROR",
                                             "InterruptedIOException_occurred_while_executing_createDurableSubscriber_method_of_SessionProxy.",
                                             ie);
   }catch(IOException ie){
      if(TRACE.Session>1)
         ie.printStackTrace();
      throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                          "KERNEL_IO_ERROR",
                                          "IOException_occurred_while_executing_createDurableSubscriber_method_of_SessionProxy.",
                                          ie);
   }finally{
      if(pInMsg != null){
          pOutMsg.recycle();
          pInMsg.recycle();
      }
   }
}// createDurableSubscriber()

/**
 * Synchronous notification on the session channel. It waits for the reply but never reads its
 * content.
 */
private void
sendStateChangeNotification(byte state)
throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
{
   ClientRequestWriter pOutMsg = null;
   ClientReplyReader   pInMsg  = null;
   try {
      pOutMsg = m_syncCallsKRPC.getRequestWriter();
      pOutMsg.initializeRequest(3007);
      pOutMsg.writeInt(sessionToken);
      // The state is sent as a single raw byte; its values come from the caller.
      pOutMsg.writeByte(state);

      synchronized(m_syncCallsKRPC) {
          pOutMsg.sendRequest();
          pInMsg = m_syncCallsKRPC.waitForReply();
      }

      if(TRACE.Session>2)
          System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSessionProxy.class,
                              "State_Change_notification_sent__",
                               new Integer(state),
                               new Integer(sessionToken)));

   }catch(InterruptedIOException ie){
      if(TRACE.Session>1)
          ie.printStackTrace();
      if(Thread.interrupted())
          throw new ThreadInterruptedException(PelvibexTopicSessionProxy.class,
                                              "USER_THREAD_INTERRUPT_ERROR",
                                              "Thread_executing_stateChangeNotification_method_of_SessionProxy_interrupted,exception_occurred.",
                                              ie);
      else
          throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                              "KERNEL_IO_ERROR",
                                              "InterruptedIOException_occurred_while_executing_stateChangeNotification_method_of_BrowserProxy.",
                                              ie);
   }catch(IOException ie){
            if(TRACE.Session>1)
                ie.printStackTrace();
            throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                                "KERNEL_IO_ERROR",
                                                "IOException_occurred_while_executing_stateChangeNotification_method_of_BrowserProxy.",
                                                ie);
   }finally{
        if(pInMsg != null){
            pOutMsg.recycle();
            pInMsg.recycle();
        }
   }
}
/**
 * Notification over the connection's receive channel, sent without waiting for any reply.
 */
private void
sendReceiverStateChangeNotification(byte state)
throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
{
   ClientRequestWriter pOutMsg = null;

   try {
      // The writer is borrowed from the connection's receive channel, not from this session's
      // synchronous channel.
      pOutMsg = m_connection.m_receiveKRPC.getRequestWriter();
      pOutMsg.initializeRequest(3017);
      pOutMsg.writeInt(sessionToken);
      pOutMsg.writeByte(state);

      // Locks the connection object rather than a channel, and only sends, so there is no reader
      // to recycle.
      synchronized(m_connection) {
          pOutMsg.sendRequest();
      }

      if(TRACE.Session>2)
          System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicSessionProxy.class,
                              "State_Change_notification_sent__",
                               new Integer(state),
                               new Integer(sessionToken)));

   }catch(InterruptedIOException ie){
      if(TRACE.Session>1)
          ie.printStackTrace();
      if(Thread.interrupted())
          throw new ThreadInterruptedException(PelvibexTopicSessionProxy.class,
                                              "USER_THREAD_INTERRUPT_ERROR",
                                              "Thread_executing_stateChangeNotification_method_of_SessionProxy_interrupted,exception_occurred.",
                                              ie);
      else
          throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                              "KERNEL_IO_ERROR",
                                              "InterruptedIOException_occurred_while_executing_stateChangeNotification_method_of_BrowserProxy.",
                                              ie);
   }catch(IOException ie){
            if(TRACE.Session>1)
                ie.printStackTrace();
            throw new ConnectionFailedException(PelvibexTopicSessionProxy.class,
                                                "KERNEL_IO_ERROR",
                                                "IOException_occurred_while_executing_stateChangeNotification_method_of_BrowserProxy.",
                                                ie);
   }finally{
        // The writer is recycled whenever it was obtained, failures included, since there is no
        // reply to wait for before recycling.
        if(pOutMsg != null){
            pOutMsg.recycle();
        }
   }
}

}
//PelvibexTopicSessionProxy
