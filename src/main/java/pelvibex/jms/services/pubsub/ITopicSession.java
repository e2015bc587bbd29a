/*
 * Topic session contract that creates publishers, plain and durable subscribers and message
 * browsers, commits message groups with acknowledgements or rolls acknowledgements back, and looks
 * up or creates topics. It also takes state changes as a byte token, checks capacity for a data
 * table and reports whether active subscribers exist.
 */
package pelvibex.jms.services.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.services.msg.IMessageGroup;

import java.util.Hashtable;

public interface ITopicSession
{
    public ITopicPublisher createPublisher( String name ) throws PelvibexException;

    public ITopicSubscriber createSubscriber( String name, boolean noLocal, String messageSelector ) throws PelvibexException;

    /**
     * Four-argument durable overload: the name comes last, after the selector.
     */
    public ITopicDurableSubscriber createDurableSubscriber( String topic, boolean noLocal, String messageSelector, String name ) throws PelvibexException;

    public void unSubscribe( String name ) throws PelvibexException;

    public void stateChangeNotification( byte processToken ) throws PelvibexException;

    public long commit( IMessageGroup messageGroup, ITopicAcknowledgement ackInfo ) throws PelvibexException;

    public void rollback( ITopicAcknowledgement ackInfo ) throws PelvibexException;

    public void close() throws PelvibexException;

    // to get the metadata for the topic object having the name specified
    public TopicMetaData getTopic( String name ) throws PelvibexException;

    public String createTemporaryTopic( String creator ) throws PelvibexException;

    public long sendMessages( IMessageGroup messageGroup ) throws PelvibexException;

    public boolean canAccomodateData( Hashtable data ) throws PelvibexException;

    /**
     * This overload orders name before selector, the reverse of the four-argument form, and adds a
     * client id and expiry; swapping the two String arguments still compiles.
     */
    ITopicDurableSubscriber createDurableSubscriber( String topic,
                                                     boolean noLocal,
                                                     String name,
                                                     String messageSelector,
                                                     String clientID,
                                                     long expiry ) throws PelvibexException;

    boolean isAnyActiveSubscriberExist( String topic ) throws PelvibexException;

    public IMessageBrowser createMessageBrowser( String topic, String messageSelector, String name ) throws PelvibexException;
}
