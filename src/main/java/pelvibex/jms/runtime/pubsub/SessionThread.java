/*
 * Thread subclass that only passes a runnable and a name on to Thread.
 */
package pelvibex.jms.runtime.pubsub;

public class
    SessionThread
    extends Thread {

  public SessionThread(Runnable r, String s) {
    super(r, s);
  }
}
