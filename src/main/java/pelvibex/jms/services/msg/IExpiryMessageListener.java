/*
 * Declares one callback, onExpiry, that receives a message and may throw PelvibexException.
 */
package pelvibex.jms.services.msg;

import pelvibex.jms.common.PelvibexException;

public interface IExpiryMessageListener {
    public void onExpiry(ICommonMessage message) throws PelvibexException;
}
