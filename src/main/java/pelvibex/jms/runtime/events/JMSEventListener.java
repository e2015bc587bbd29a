/*
 * Callback that receives events decoded from event-topic messages.
 */
package pelvibex.jms.runtime.events;

import pelvibex.jms.events.JMSEvent;

import javax.jms.JMSException;

public interface JMSEventListener
{
  public void onEvent(JMSEvent theEvent) throws JMSException;
}
