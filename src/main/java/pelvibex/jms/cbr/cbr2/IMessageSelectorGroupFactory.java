/*
 * Creates selector groups; a failure surfaces as PelvibexException.
 */
package pelvibex.jms.cbr.cbr2;

import pelvibex.jms.common.PelvibexException;

public interface IMessageSelectorGroupFactory {

    public abstract IMessageSelectorGroup createMessageSelectorGroup() throws PelvibexException;

}
