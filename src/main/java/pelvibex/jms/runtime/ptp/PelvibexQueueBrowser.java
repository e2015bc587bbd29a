package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.services.ptp.IQueueBrowser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * <p/>
 * The <CODE>PelvibexQueueBrowser</CODE> class is used to iterate the messages present in the queue.
 * <CODE>PelvibexQueueBrowser</CODE> objects are created using the methods available in
 * <CODE>QueueSession</CODE> .
 *
 * @see PelvibexQueueEnumeration
 */

class PelvibexQueueBrowser implements QueueBrowser, RtlErrorCodes {

    /**
     * The queue and selector are kept so that new enumerations and revalidation can create fresh
     * kernel browsers.
     */
    private Queue queue;

    private PelvibexQueueSession session;
    private String messageSelector;
    private IQueueBrowser queueBrowser;
    private List enumerations;

    private boolean open;

    /**
     * Constructor
     *
     * @param qSession        the owning session
     * @param ibrowser        the browser proxy
     * @param messageSelector the message selector
     * @param queue           the queue to browse
     */
    PelvibexQueueBrowser(PelvibexQueueSession qSession, IQueueBrowser ibrowser, String messageSelector, Queue queue) {
        this.session = qSession;
        this.queue = queue;
        enumerations = new ArrayList();
        this.queueBrowser = ibrowser;
        // ibrowser may be null. When present, it gets a back-reference to this browser.
        if (queueBrowser != null) {
            queueBrowser.setQueueBrowser(this);
        }
        this.messageSelector = messageSelector;

        open = true;
    }

    /**
     * <P/>
     * This method will return the <CODE>Queue</CODE> associated with this
     * <CODE>PelvibexQueueBrowser</CODE> .
     *
     * @return Queue The queue asociated with this browser.
     */
    public Queue getQueue() throws PelvibexException {
        return queue;
    }

    /**
     * Return the message selector specified at the time of creating the
     * <CODE>QueueBrowser</CODE> .
     *
     * @return The Message selector of the browser
     */
    public String getMessageSelector() throws PelvibexException {
        return messageSelector;
    }

    /**
     * <p/>
     * This method creates a new <CODE>Enumeration</CODE> associated with this
     * <CODE>PelvibexQueueBrowser</CODE> .
     *
     * @return Enumeration The enumeration associated with this browser
     * @throws javax.jms.IllegalStateException if the browser is closed
     */
    public Enumeration getEnumeration() throws JMSException, javax.jms.IllegalStateException {
        if (open) {
            // Each enumeration gets its own browser proxy from the session rather than sharing
            // queueBrowser.
            IQueueBrowser ser = session.createQueueBrowser(queue.getQueueName(), messageSelector);
            if (ser != null) {
                ser.setQueueBrowser(this);
            }
            PelvibexQueueEnumeration fen = new PelvibexQueueEnumeration(ser, session);
            fen.setQueue(queue);

            //add this queueEnumeration in list
            enumerations.add(fen);
            // The enumeration is tracked so that close and revalidate reach it.
            return fen;
        } else {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexQueueBrowser.class, "Failed_to_execute_getEnumeration,browser_is_closed"), "INVALID_STATE_ERROR");
        }
    }

    /**
     * This method closes this queue browser object.
     */
    public void close() throws PelvibexException {
        // if a PelvibexException is thrown while closing, do not throw it
        // when auto revalidation is enabled
        try {
            if (queueBrowser != null) {
                queueBrowser.close();
            }
            // The first failure skips closing the remaining enumerations.
            for (PelvibexQueueEnumeration enumeration : (List<PelvibexQueueEnumeration>)enumerations) {
                enumeration.close();
            }
        } catch (PelvibexException e) {
            // The exception is swallowed only when auto revalidation is enabled. Otherwise it is
            // rethrown, and the browser stays open and registered with the session.
            if (!session.m_ownerConnection.isAutoRevalidationEnabled()) {
                throw e;
            }
        }

        open = false;
        session.removeBrowserFromList(this);
    }

    /**
     * This method is used to revalidate the queue browser. Queue browser will try to revalidate all
     * the enumerations belonging to it if any exist.
     *
     * @throws JMSException
     */
    void revalidate() throws JMSException {
        //recreate the browser proxy
        if (queueBrowser != null) {
            // A new proxy replaces the old one only if one existed. The cast assumes the session
            // proxy returns a PelvibexQueueBrowserProxy, which is stamped with the connection's
            // current revalidation count.
            queueBrowser = session.m_sessionProxy.createQueueBrowser(queue.getQueueName(), messageSelector);
            ((PelvibexQueueBrowserProxy) queueBrowser).browserProxyCount = session.m_ownerConnection.m_nConnectionRevalidationCount;
            queueBrowser.setQueueBrowser(this);
        }
        for (PelvibexQueueEnumeration enumeration : (List<PelvibexQueueEnumeration>)enumerations) {
            enumeration.revalidate(this);
        }
        // The browser is marked open after revalidation even if it had been closed.
        open = true;
    }
}
