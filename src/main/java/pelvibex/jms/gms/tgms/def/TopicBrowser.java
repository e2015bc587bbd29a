package pelvibex.jms.gms.tgms.def;

import pelvibex.jms.db.ICache;
import pelvibex.jms.services.msg.ICommonMessage;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 *  The <code>TopicBrowser</code> implements the <code>Enumeration</code>
 *  interface to allow a client to iterate through the messages in a
 *  transactional persistent topic.
 *
 * @see Topic
 */
public class TopicBrowser implements Enumeration
{
    private ICommonMessage nextMessage;
    /**
     * Counts only messages handed out by nextElement. A message fetched ahead by hasMoreElements
     * is not counted until it is returned.
     */
    private long           index                           = 0;

    // persistent messages of this topic
    private Topic          persistentTopic;
    // non persistent messages of this topic
    private Topic          nonPersistentTopic;
    private volatile boolean       preferPersistent = true;

    /**
     *  Creates a <code>TopicBrowser</code> based on the topic name specified.
     *
     * @param  topicName the topic name whose messages are to be browsed.
     */
    public TopicBrowser(String topicName, ICache cache)
    {
        // topicName must not be null. Example: "orders" gives "JMSX_PM_TIDORDERS.data" here and
        // "JMSX_NPM_TIDORDERS.data" below, so names differing only in case browse the same topics.
        String persistentTopicName = "JMSX_PM_TID" + topicName.toUpperCase() + ".data";
        String nonPersistentTopicName = "JMSX_NPM_TID" + topicName.toUpperCase() + ".data";

        persistentTopic = new Topic(persistentTopicName, cache);
        nonPersistentTopic = new Topic(nonPersistentTopicName, cache);
    }

    /**
     *  Closes the persistent and non persistent topics being browsed.
     */
    public void closeBrowser()
    {
        if(persistentTopic != null)
            persistentTopic.close();

        if(nonPersistentTopic != null)
            nonPersistentTopic.close();
    }

    /* (non-Javadoc)
     * @see java.util.Enumeration#hasMoreElements()
     */
    public boolean hasMoreElements()
    {
        // A message already fetched ahead must be returned before another is taken. Otherwise it
        // would be lost.
        if(nextMessage != null)
            return true;

        // alternate between the persistent and non persistent topics
        if(persistentTopic.hasMoreElements() || nonPersistentTopic.hasMoreElements())
        {
            // Each fetch flips the preference. While both topics have messages they take turns:
            // persistent, non-persistent, persistent, and so on. Once one is empty, the other
            // supplies every message.
            if(preferPersistent)
            {
                if(persistentTopic.hasMoreElements())
                    nextMessage = (ICommonMessage) persistentTopic.nextElement();
                else if(nonPersistentTopic.hasMoreElements())
                    nextMessage = (ICommonMessage) nonPersistentTopic.nextElement();
                preferPersistent = false;
            }
            else
            {
                if(nonPersistentTopic.hasMoreElements())
                    nextMessage = (ICommonMessage) nonPersistentTopic.nextElement();
                else if(persistentTopic.hasMoreElements())
                    nextMessage = (ICommonMessage) persistentTopic.nextElement();
                preferPersistent = true;
            }
        }

        if(nextMessage ==null)
            return false;

        return true;
    }

    /**
     *  Returns the next <code>ICommonMessage</code> from <code>Enumeration</code>
     * 
     *
     * @return the ICommonMessage object
     * @exception  NoSuchElementException Throws if no next message is found
     */
    public Object nextElement() throws NoSuchElementException
    {
        // Hand out the message fetched ahead by hasMoreElements, if any. The preference was
        // already flipped when it was fetched.
        if(nextMessage != null)
        {
            ICommonMessage toSend = nextMessage;
            nextMessage = null;
            index++;
            return toSend;
        }
        
               
        ICommonMessage temp=null;

        // Same alternation as in hasMoreElements, for callers that skip hasMoreElements. Both
        // methods must keep the same order.
        if(persistentTopic.hasMoreElements() || nonPersistentTopic.hasMoreElements())
        {
            if(preferPersistent)
            {
                if(persistentTopic.hasMoreElements())
                    temp = (ICommonMessage) persistentTopic.nextElement();
                else if(nonPersistentTopic.hasMoreElements())
                    temp = (ICommonMessage) nonPersistentTopic.nextElement();
                preferPersistent = false;
            }
            else
            {
                if(nonPersistentTopic.hasMoreElements())
                    temp = (ICommonMessage) nonPersistentTopic.nextElement();
                else if(persistentTopic.hasMoreElements())
                    temp = (ICommonMessage) persistentTopic.nextElement();
                preferPersistent = true;
            }
        }
        
        if(temp!=null)
        {
            index++;
            return temp;
        }
        else
            throw new NoSuchElementException();
    }

    /**
     * Return the number of messages browsed so far.
     *
     * @return long the number of messages browsed so far.
     */
    public long getMessageIndex()
    {
        return index;
    }
}
