/*
 * Callback interface with two no-argument notifications, one for each transition direction.
 */
package pelvibex.jms.runtime.pubsub;

public interface StateChangeListener {
  void onUpperTransition();

  void onLowerTransition();
}
