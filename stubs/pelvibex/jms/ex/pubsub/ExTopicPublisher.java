// Stand-in for a topic publisher of the MQ server ("the kernel", not in this project): the
// server-side object behind one client topic publisher.
package pelvibex.jms.ex.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.admin.PermissionImpl;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.pubsub.ITopicPublisher;

/**
 * Publishes to its topic, or to the topic a message names. There is no flow control: a publisher
 * never has to wait.
 */
public class ExTopicPublisher implements ITopicPublisher
{
    private ExTopicSession m_session;
    private String m_topicName;
    private int m_token;
    private boolean m_closed = false;

    /**
     * @param topicName the publisher's topic, or null for one that names the topic with every
     *                  message
     */
    ExTopicPublisher(ExTopicSession session, String topicName)
    {
        m_session = session;
        m_topicName = topicName;
        m_token = session.getManager().nextToken();
    }

    public int getTokenID()
    {
        return m_token;
    }

    public int getToken()
    {
        return m_token;
    }

    public int hashCode()
    {
        return m_token;
    }

    String getTopicName()
    {
        return m_topicName;
    }

    synchronized void checkOpen() throws PelvibexException
    {
        if (m_closed)
            throw new PelvibexException(ExTopicPublisher.class, "PUBLISHER_CLOSED", "Publisher_is_closed");
    }

    /**
     * @param topicName the topic, or null (or "") for the topic the message names, else the
     *                  publisher's own
     * @return the server time
     */
    public long send(String topicName, ICommonMessage message) throws PelvibexException
    {
        checkOpen();
        if (topicName == null || topicName.length() == 0)
            topicName = message.getTopicName();
        if (topicName == null || topicName.length() == 0)
            topicName = m_topicName;
        if (!m_session.getManager().isTopicKnown(topicName))
            throw new PelvibexException(ExTopicPublisher.class, "ADMINISTERED_OBJECT_DOESNOT_EXISTS", "Topic_does_not_exist_", topicName);
        return publish(topicName, message);
    }

    /**
     * Publishes through the session (an XA session holds the message in its branch). A topic other
     * than the publisher's own (checked when it was made) needs the publisher permission.
     */
    long publish(String topicName, ICommonMessage message) throws PelvibexException
    {
        if (!topicName.equalsIgnoreCase(m_topicName))
            m_session.getConnection().checkPermission(topicName, PermissionImpl.PUB_PERMISSION);
        return m_session.publish(topicName, message);
    }

    /**
     * A publisher never has to wait.
     */
    public long getWaitInterval(double overflowFactor)
    {
        return 0;
    }

    public double getPersistentOverflowFactor(String messageId)
    {
        return 0;
    }

    public long getMaxPublisherBlockTime()
    {
        return 0;
    }

    /**
     * @return the metadata of the publisher's topic, or null for a publisher without one
     */
    public Object getTopic(String creator) throws PelvibexException
    {
        checkOpen();
        return (m_topicName == null) ? null : m_session.getManager().getTopicMetaData(m_topicName);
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
        m_session.removePublisher(this);
    }
}
