// Part of the stand-in for the MQ server ("the kernel", not in this project): what its topic
// subscribers and durable connection consumers share towards the service manager.
package pelvibex.jms.ex.pubsub;

import pelvibex.jms.cbr.IConsumer;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

/**
 * A consumer of a topic: the manager offers it every message published to the topic. It hands
 * its messages to its connection's message queue, each a copy of its own with the consumer ID set
 * to the consumer's token (which is also its hashCode, the ID the in-VM client registers the
 * subscriber under). With content-based routing on, a selector that is no JMS selector is an
 * XML-path filter, kept in the topic's selector set of the manager.
 */
abstract class ExTopicConsumer implements IConsumer
{
    private ExTopicConnection m_connection;
    private String m_topicName;
    private String m_selectorText;
    private MessageSelector m_selector;
    private boolean m_contentFilter = false;
    private boolean m_noLocal;
    private int m_token;
    protected volatile boolean m_started = false;
    protected boolean m_closed = false;

    /**
     * @param messageSelector the selector, or null (or "") for none
     */
    ExTopicConsumer(ExTopicConnection connection, String topicName, String messageSelector, boolean noLocal) throws PelvibexException
    {
        if (!connection.getManager().isTopicKnown(topicName))
            throw new PelvibexException(ExTopicConsumer.class, "INVALID_DESTINATION_HANDLE", "Topic_does_not_exist_", topicName);
        if (messageSelector != null && messageSelector.trim().length() == 0)
            messageSelector = null;
        if (messageSelector != null)
        {
            try
            {
                m_selector = new MessageSelector(messageSelector);
            }
            catch (JMSException e)
            {
                if (!connection.getManager().isCbrEnabled())
                    throw invalidSelector(messageSelector, e);
                m_contentFilter = true;
            }
        }
        m_connection = connection;
        m_topicName = topicName.toUpperCase();
        m_selectorText = messageSelector;
        m_noLocal = noLocal;
        m_token = connection.getManager().nextToken();
        if (m_contentFilter)
        {
            try
            {
                connection.getManager().addContentFilter(m_topicName, this);
            }
            catch (InvalidSelectorException e)
            {
                throw invalidSelector(messageSelector, e);
            }
        }
    }

    private static PelvibexException invalidSelector(String messageSelector, JMSException e)
    {
        return new PelvibexException(ExTopicConsumer.class, "INVALID_MESSAGE_SELECTOR", "Invalid_message_selector_", messageSelector, e);
    }

    public int getToken()
    {
        return m_token;
    }

    public int hashCode()
    {
        return m_token;
    }

    ExTopicConnection getConnection()
    {
        return m_connection;
    }

    ExPubSubServiceManager getManager()
    {
        return m_connection.getManager();
    }

    String getTopicName()
    {
        return m_topicName;
    }

    String getSelectorText()
    {
        return m_selectorText;
    }

    /**
     * The XML-path filter, for the selector set.
     */
    public String getFilter()
    {
        return m_selectorText;
    }

    /**
     * noLocal keeps out the messages of the own connection: of the publishing connection when it
     * is known, else (a message read from the store) of a connection with the own client ID. The
     * selector (or the XML-path filter) must match.
     *
     * @param publisher the publishing connection, or null for a message read from the store
     */
    boolean accepts(ICommonMessage message, ExTopicConnection publisher)
    {
        if (m_noLocal && ((publisher != null) ? publisher == m_connection : isOwnClientID(message)))
            return false;
        if (m_contentFilter)
            return contentMatches(message);
        return m_selector == null || message.selectorMatches(m_selector);
    }

    private boolean contentMatches(ICommonMessage message)
    {
        try
        {
            return getManager().contentMatches(m_topicName, message, this);
        }
        catch (PelvibexException e)
        {
            getManager().getLogger().debug(e);
            return false;
        }
    }

    private boolean isOwnClientID(ICommonMessage message)
    {
        try
        {
            String clientID = message.getClientID();
            return clientID != null && clientID.equals(m_connection.getClientID());
        }
        catch (PelvibexException e)
        {
            return false;
        }
    }

    /**
     * Hands the client a copy made from the bytes of a published message.
     */
    void deliverCopy(byte[] bytes)
    {
        try
        {
            ICommonMessage copy = PelvibexMessageFactory.generatePelvibexMessage(bytes);
            // read back, the copy has the publisher's token, id and counter but no ID: made of
            // them again, the ID takes them on to the client
            copy._getJMSMessageID();
            deliverMessage(copy);
        }
        catch (PelvibexException e)
        {
            getManager().getLogger().debug(e);
        }
    }

    /**
     * Hands the message, which must be this consumer's own copy, to the client.
     */
    public void deliverMessage(ICommonMessage message)
    {
        message.setConsumerID(m_token);
        if (!ExPubSubServiceManager.EVENTS_TOPIC.equals(m_topicName))
            getManager().getMessageCounts().read();
        m_connection.deliver(message);
    }

    /**
     * A message was published to the topic.
     *
     * @param message   the published message (not to be handed out itself)
     * @param bytes     its bytes, for copies
     * @param stored    true when it was stored in the topic store for the durable subscriptions
     * @param publisher the publishing connection
     */
    abstract void published(ICommonMessage message, byte[] bytes, boolean stored, ExTopicConnection publisher);
}
