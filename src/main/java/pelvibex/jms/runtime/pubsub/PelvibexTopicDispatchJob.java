/*
 * Job that, when executed, hands one message and itself to one topic subscriber's callback;
 * recover and checkRecover are forwarded to the message, and each method does nothing when the
 * reference it needs is null.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.def.PelvibexMessage;

public class PelvibexTopicDispatchJob
    extends _PelvibexJob {
  PelvibexMessage m_message;

  PelvibexTopicSubscriber m_subscriber;

  public PelvibexTopicDispatchJob(PelvibexMessage message,
                              PelvibexTopicSubscriber subscriber) {
    m_message = message;
    m_subscriber = subscriber;
  }

  @Override
  public int getSize() {
    return 0;
  }

  @Override
  public void _execute()
      throws PelvibexException {
    if(m_subscriber != null && m_message != null) {
      m_subscriber.invokeCallback(this, m_message);
    }
  }

  @Override
  public void recover() {
    if(m_message != null) {
      m_message.recover();
    }
  }

  @Override
  public void checkRecover() {
    if(m_message != null) {
      m_message.checkRecover();
    }
  }
}
