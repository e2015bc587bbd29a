/*
 * Declares a serializable group of messages that reports its count and hands messages out through
 * pop.
 */
package pelvibex.jms.services.msg;

import pelvibex.jms.services.ISerializable;

public interface IPTPMessageGroup extends ISerializable
{
    public int getMessageCount();

    public ICommonMessage pop();
}
