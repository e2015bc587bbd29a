/*
 * Declares a serializable group of messages that can be added to, counted and read back through
 * nextMessage.
 */
package pelvibex.jms.services.msg;

import pelvibex.jms.services.ISerializable;

public interface IMessageGroup extends ISerializable {
    public void add(ICommonMessage message);
    public int getMessageCount();
    public ICommonMessage nextMessage();
}
