/*
 * Default factory: every call builds a new SelectorSet with its own consumers, predicates and
 * parser state.
 */
package pelvibex.jms.cbr.cbr1.def;

import pelvibex.jms.cbr.cbr1.IMessageSelectorFactory;
import pelvibex.jms.cbr.cbr1.IMessageSelectorSet;
import pelvibex.jms.common.PelvibexException;

public class MessageSelectorFactory implements IMessageSelectorFactory{

    public MessageSelectorFactory()
    {

    }

    public IMessageSelectorSet createMessageSelectorSet() throws PelvibexException {
        return new SelectorSet();
    }
}
