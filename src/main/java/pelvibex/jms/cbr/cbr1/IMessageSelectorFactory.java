/*
 * Creates selector sets; the implementation shown returns a fresh SelectorSet per call.
 */
package pelvibex.jms.cbr.cbr1;

import pelvibex.jms.common.PelvibexException;

public interface IMessageSelectorFactory {

    public abstract IMessageSelectorSet createMessageSelectorSet() throws PelvibexException;

}
