// Stand-in for a queue browser of the MQ server ("the kernel", not in this project): the
// server-side object behind one client queue browser.
package pelvibex.jms.ex.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.gms.qgms.IGMSQueueBrowser;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;
import pelvibex.jms.services.ptp.IQueueBrowser;

import javax.jms.QueueBrowser;

/**
 * Browses the queue's persistent messages, then its non-persistent ones, through a browser of
 * each queue store (which also evaluate the selector). Nothing is consumed.
 */
public class ExQueueBrowser implements IQueueBrowser
{
    private ExQueueSession m_session;
    private int m_token;
    private IGMSQueueBrowser m_persistentBrowser;
    private IGMSQueueBrowser m_nonPersistentBrowser;
    private boolean m_closed = false;

    ExQueueBrowser(ExQueueSession session, String queueName, String messageSelector) throws PelvibexException
    {
        m_session = session;
        m_token = session.getManager().nextToken();
        if (messageSelector != null && messageSelector.trim().length() == 0)
            messageSelector = null;
        m_persistentBrowser = session.getManager().getStoreQueue(queueName, true).createBrowser(messageSelector);
        m_nonPersistentBrowser = session.getManager().getStoreQueue(queueName, false).createBrowser(messageSelector);
    }

    public int getToken()
    {
        return m_token;
    }

    synchronized void checkOpen() throws PelvibexException
    {
        if (m_closed)
            throw new PelvibexException(ExQueueBrowser.class, "BROWSER_CLOSED", "Browser_is_closed");
    }

    public synchronized boolean hasMoreElements() throws PelvibexException
    {
        checkOpen();
        return m_persistentBrowser.hasMoreElements() || m_nonPersistentBrowser.hasMoreElements();
    }

    /**
     * @return the next message (a copy: the in-VM client changes what it gets), or null when none
     *         is left
     */
    public synchronized Object nextElement() throws PelvibexException
    {
        checkOpen();
        IGMSQueueBrowser browser = m_persistentBrowser.hasMoreElements() ? m_persistentBrowser
                : m_nonPersistentBrowser.hasMoreElements() ? m_nonPersistentBrowser : null;
        if (browser == null)
            return null;
        ICommonMessage copy = PelvibexMessageFactory.generatePelvibexMessage(((ICommonMessage) browser.nextElement()).toByteArray());
        // read back, the copy has the sender's token, id and counter but no ID: made of them
        // again, the ID takes them on to the client
        copy._getJMSMessageID();
        return copy;
    }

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

    /**
     * The server browser needs nothing of the client's browser.
     */
    public void setQueueBrowser(QueueBrowser queueBrowser)
    {
    }
}
