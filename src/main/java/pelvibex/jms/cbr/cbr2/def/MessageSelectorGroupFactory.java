/*
 * Creates a new, empty MessageSelectorGroupImpl on each call and keeps no state of its own, so
 * groups it returns share nothing with each other.
 */
package pelvibex.jms.cbr.cbr2.def;

import pelvibex.jms.cbr.cbr2.IMessageSelectorGroup;
import pelvibex.jms.cbr.cbr2.IMessageSelectorGroupFactory;
import pelvibex.jms.common.PelvibexException;

public class MessageSelectorGroupFactory implements IMessageSelectorGroupFactory
{
	public MessageSelectorGroupFactory()
	{
	}

	public IMessageSelectorGroup createMessageSelectorGroup() throws PelvibexException
	{
		return new MessageSelectorGroupImpl();
	}
}
