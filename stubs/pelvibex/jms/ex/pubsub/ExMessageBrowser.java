// Stand-in for a topic message browser of the MQ server ("the kernel", not in this project): the
// server-side object behind a client's PelvibexMessageBrowser.
package pelvibex.jms.ex.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.gms.tgms.IGMSMessageBrowser;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.gms.tgms.def.GMSMessageBrowser;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.pubsub.IMessageBrowser;

import javax.jms.JMSException;

/**
 * Browses, through the topic store and without consuming anything, the messages a durable
 * subscription has not had yet, or, without a subscription name, every message the store keeps
 * for the topic's durable subscriptions.
 */
public class ExMessageBrowser implements IMessageBrowser
{
    private ExTopicSession m_session;
    private int m_token;
    /** null when the store keeps nothing for the topic */
    private IGMSMessageBrowser m_browser;
    private boolean m_closed = false;

    /**
     * @param messageSelector  the selector, or null
     * @param subscriptionName the durable subscription (of the connection's client ID), or null
     */
    ExMessageBrowser(ExTopicSession session, String topicName, String messageSelector, String subscriptionName) throws PelvibexException
    {
        ExPubSubServiceManager manager = session.getManager();
        if (!manager.isTopicKnown(topicName))
            throw new PelvibexException(ExMessageBrowser.class, "INVALID_DESTINATION_HANDLE", "Topic_does_not_exist_", topicName);
        if (messageSelector != null && messageSelector.trim().length() == 0)
            messageSelector = null;
        if (messageSelector != null)
        {
            try
            {
                new MessageSelector(messageSelector);
            }
            catch (JMSException e)
            {
                throw new PelvibexException(ExMessageBrowser.class, "INVALID_MESSAGE_SELECTOR", "Invalid_message_selector_", messageSelector, e);
            }
        }
        m_session = session;
        m_token = manager.nextToken();
        topicName = topicName.toUpperCase();
        if (subscriptionName != null)
        {
            String clientID = session.getConnection().getRequiredClientID();
            subscriptionName = subscriptionName.toUpperCase();
            if (manager.getTopicStore().getSubscriptionTopicName(clientID, subscriptionName) == null)
                throw new PelvibexException(ExMessageBrowser.class, "ERR_INVALID_DESTINATION_HANDLE", "Subscription_does_not_exist_", subscriptionName);
            // GMSTopic's own parameter order: client id, subscription id, selector
            m_browser = manager.getStoreTopic(topicName).createMessageBrowser(clientID, subscriptionName, messageSelector);
        }
        else if (manager.hasDurableSubscriptions(topicName))
        {
            IGMSTopic storeTopic = manager.getStoreTopic(topicName);
            long lastKept = storeTopic.getLastPushIndex() - storeTopic.getNoOfUndeletedMessages();
            m_browser = new GMSMessageBrowser(storeTopic, lastKept, null, messageSelector);
        }
    }

    public int getToken()
    {
        return m_token;
    }

    public int hashCode()
    {
        return m_token;
    }

    synchronized void checkOpen() throws PelvibexException
    {
        if (m_closed)
            throw new PelvibexException(ExMessageBrowser.class, "BROWSER_CLOSED", "Browser_is_closed");
    }

    public synchronized boolean hasMoreElements() throws PelvibexException
    {
        checkOpen();
        return m_browser != null && m_browser.hasMoreElements();
    }

    /**
     * @return the next message (an ICommonMessage of its own), or null when none is left
     */
    public synchronized Object nextElement() throws PelvibexException
    {
        checkOpen();
        if (m_browser == null || !m_browser.hasMoreElements())
            return null;
        return m_browser.nextElement();
    }

    /**
     * A second close does nothing.
     */
    public void close()
    {
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
        }
        m_session.removeBrowser(this);
    }
}
