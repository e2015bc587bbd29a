/*
 * Contract that hands out empty messages and takes them back for reuse.
 */
package pelvibex.jms.gms;

import pelvibex.jms.services.msg.ICommonMessage;

public interface IGMSMessageFactory
{
    public ICommonMessage getEmptyMessage();
    public void recycleEmptyMessage(ICommonMessage pMessage);
}
