/*
 * Declares a single callback, onDestroy, which implementers provide.
 */
package pelvibex.jms.runtime.krpc;

public interface IKRPCExceptionListener {
   public void onDestroy();
}
