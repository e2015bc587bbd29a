/*
 * Declares one callback for acknowledging a server-side message, failing with JMSException.
 */
package pelvibex.jms.services.msg;

import javax.jms.JMSException;

public interface IConsumerHelper {
    public void acknowledge(ICommonMessage message) throws JMSException;
}
