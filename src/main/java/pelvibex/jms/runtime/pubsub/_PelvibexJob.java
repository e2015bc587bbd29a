/*
 * Base job whose execute runs the subclass's _execute, then sets a completed flag and wakes one
 * waiting thread. waitForCompletion lets another thread block on that flag with a timeout.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.jm.PelvibexJob;

public abstract class _PelvibexJob implements PelvibexJob {

  private boolean completed = false;

  public abstract int getSize();

  /** @see pelvibex.jms.jm.PelvibexJob#execute */
  public void execute() throws PelvibexException {
    // If _execute throws, completed stays false and no waiter is woken.
    _execute();
    synchronized (this) {
      completed = true;
      notify();
    }
  }

  /** @see pelvibex.jms.jm.PelvibexJob#cancel */
  public void cancel() {
  }

  protected abstract void _execute() throws PelvibexException;

  boolean isComplete() {
    return completed;
  }

  /*package*/
  boolean waitForCompletion(long timeout, Thread thread) {
    // When the given thread is the current one, the job is marked complete and the method returns
    // false at once, without waiting.
    if (thread != null && thread == Thread.currentThread()) {
      completed = true;
      return false;
    }
    synchronized (this) {
      if (completed) {
        return false;
      }
      try {
        // Returns true after any wait, whether it ended by notify, timeout or interrupt. A timeout
        // of 0 waits until notified.
        wait(timeout);
      } catch (InterruptedException e) {
        // Restores the interrupt status that wait cleared.
        Thread.currentThread().interrupt();
      }
      return true;
    }
  }

  void recover() {
  }

  void checkRecover() {
  }
}
