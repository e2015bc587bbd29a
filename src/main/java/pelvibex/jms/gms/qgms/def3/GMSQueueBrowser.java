package pelvibex.jms.gms.qgms.def3;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.gms.GMSObject;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IGMSQueueBrowser;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.util.IntMap;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Class Description: Implementation of the IGMSQueueBrowser interface used to
 *                    browse the queue
 */
class GMSQueueBrowser extends GMSObject implements IGMSQueueBrowser,
    LifeCycleErrorCodes {
  /**
   * Handle to the GMS Queue.
   */
  private GMSQueue queue;

  /**
   * Vector containing the MessageSelector objects.
   */
  private Vector selectors;

  /**
   * This Intmap contains the start index for this browser
   */
  private IntMap indexMap;

  /**
   * this contains the next mesage to be browsed
   */
  private ICommonMessage nextMessage = null;

  /**
   * Constructor
   *
   * @param queue IGMSQueue
   * @param selector pelvibex.jms.selectors.MessageSelector
   */
  public GMSQueueBrowser(IGMSQueue queue, MessageSelector selector) {
    this.queue = (GMSQueue) queue;
    // Holds this browser's own per-priority cursors. pop fills it in and moves it on, so each
    // browser moves through the queue independently.
    indexMap = new IntMap(QGMSIndex.PRIORITY_GROUPS);

    selectors = new Vector();
    // A null selector leaves the vector empty.
    if (selector != null) {
      selectors.add(selector);
    }
  }

  /**
   * <code>createService</code> - Service method called once service object is resolved
   *
   * @throws PelvibexException any other exception
   */
  @Override
  public void createService() throws PelvibexException {
    // Fails once destroyService has cleared the queue reference.
    checkDependency();
  }

  /**
   * <code>destroyService</code> - Service method called before service object is dereferenced
   */
  @Override
  public void destroyService() {
    queue = null;
    selectors = null;
    indexMap = null;
  }

  /**
   * <code>hasMoreElements</code> - tests if the Enumeration has any more messages to propagate<p/>
   *
   * @return boolean - if the Enumeration has more messages to propagate
   */
  public boolean hasMoreElements() {
    try {
      if (nextMessage != null) {
        return true;
      }

      // fetch the next message without removing it and keep it for nextElement
      nextMessage = queue.pop(indexMap, selectors, false);

      return (nextMessage != null);
    } catch (PelvibexException e) {
      // Any queue error, including a closed queue, reads as the end of the enumeration.
      return false;
    }
  }

  /**
   * <code>nextElement</code> - Returns the next message available for browsing<p/>
   *
   * @return ICommonMessage - the next message in the Enumeration
   */
  public Object nextElement() throws NoSuchElementException {
    try {
      if (nextMessage != null) {
        ICommonMessage tempMsg = nextMessage;

        // the currently stored next message has been used
        // so we need to get a new one
        nextMessage = null;

        return tempMsg;
      }

      ICommonMessage msg = queue.pop(indexMap, selectors, false);
      if (msg == null) {
        // No message left past this browser's cursors, matching the selector.
        throw new NoSuchElementException();
      }
      return msg;
    } catch (PelvibexException e) {
      throw new NoSuchElementException();
    }
  }

  /**
   * <code>deleteExpiredMessage</code> - <p/>
   *
   * @param gmsIndex long
   * @param priority int
   * @throws PelvibexException
   */
  public void deleteExpiredMessage(int priority, long gmsIndex) throws
      PelvibexException {
    // Passes true so the server expiry listeners run. The undelivered count is updated only when a
    // message was actually deleted.
    boolean messageWasPresent = queue.deleteExpiredMessage(priority, gmsIndex,
        true);
    if (messageWasPresent) {
      queue.updateNumberOfUndeliveredMessages(priority);
    }
  }

  /**
   * <code>checkDependency</code> - <p/>
   *
   * @throws PelvibexException
   */
  protected void checkDependency() throws PelvibexException {
    if (queue == null) {
      throw new PelvibexException(GMSQueueBrowser.class, "NOT_SERVICED",
          "GMSQueueBrowser.checkDependency.toBeFilled0");
    }
  }
}
