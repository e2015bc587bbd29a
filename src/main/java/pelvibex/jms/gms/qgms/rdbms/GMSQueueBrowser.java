/*
 * Enumerates the messages of a GMSQueue. Each step calls pop with a per-priority map of the last
 * GMS index handed out, the optional selector, false and mode 0, then stores the returned
 * message's index under its priority for the next call. hasMoreElements fetches one message ahead
 * into pendingMessage, and nextElement returns that message before fetching another, so the two
 * can be called in any mix. Queue errors end the enumeration instead of propagating.
 */
package pelvibex.jms.gms.qgms.rdbms;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IGMSQueueBrowser;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.util.IntMap;

import java.util.NoSuchElementException;
import java.util.Vector;

public class GMSQueueBrowser
        implements IGMSQueueBrowser, LifeCycleErrorCodes {
    private GMSQueue queue;
    private Vector messageSelectors;
    /**
     * Last GMS index returned for each priority; every pop call receives this map.
     */
    private IntMap indexByPriority;
    /**
     * Message fetched by hasMoreElements and not yet returned by nextElement.
     */
    private ICommonMessage pendingMessage;

    public GMSQueueBrowser(IGMSQueue queue, MessageSelector selector) {
        // Only GMSQueue is supported; any other IGMSQueue fails here with ClassCastException.
        this.queue = (GMSQueue) queue;
        this.messageSelectors = new Vector();

        if (selector != null)
            messageSelectors.add(selector);

        indexByPriority = new IntMap(QGMSIndex.PRIORITY_GROUPS);
    }

    public void create() throws PelvibexException {
        checkDependency();
    }

    public void destroy() {
        queue = null;

        indexByPriority.clear();
        messageSelectors.clear();

        indexByPriority = null;
        messageSelectors = null;
    }

    /**
     * @return true iff there is more message
     */

    public boolean hasMoreElements() {
        try {
            // A message already fetched ahead means repeated calls do not pop again.
            if (pendingMessage != null)
                return true;
            pendingMessage = queue.pop(indexByPriority, messageSelectors, false, 0);

            if (pendingMessage != null) {

                int priority = pendingMessage.getPriority();

                // Replaces this priority's entry with the new message's index, e.g. a priority-4
                // message at index 57 leaves the map holding 4 to 57.
                indexByPriority.remove(priority);

                indexByPriority.put(priority, new Long(pendingMessage.getGMSIndex()));
            }

            return pendingMessage != null;
        } catch (PelvibexException e) {
            return false;
        }
    }

    /**
     * @return the element
     */

    public Object nextElement()
            throws NoSuchElementException {
        try {
            if (pendingMessage != null) {
                ICommonMessage m = pendingMessage;
                pendingMessage = null;
                return m;
            }
            ICommonMessage m = queue.pop(indexByPriority, messageSelectors, false, 0);

            // Null from pop means nothing more matches, which Enumeration signals with
            // NoSuchElementException.
            if (m == null)
                throw new NoSuchElementException();

            int priority = m.getPriority();

            indexByPriority.remove(priority);

            indexByPriority.put(priority, new Long(m.getGMSIndex()));
            return m;
        } catch (PelvibexException e) {
            throw new NoSuchElementException();
        }
    }
    
    public void deleteExpiredMessage(int priority, long gmsIndex) throws PelvibexException
    {
    	queue.deleteExpiredMessage(priority, gmsIndex);
    }

    /**
     * Checks if all the dependencies are satisfied
     */

    protected void checkDependency()
            throws PelvibexException {
        // The queue is null only when the constructor got null or after destroy.
        if (queue == null)
            throw new PelvibexException(GMSQueueBrowser.class, "NOT_SERVICED", "GMSQueueBrowser.checkDependency.toBeFilled0");
    }

}
