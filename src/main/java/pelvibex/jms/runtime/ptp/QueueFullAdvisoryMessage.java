/*
 * Advisory message that passes the fixed advisory type 10 to its parent, with or without body
 * text.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.runtime.FMQAdvisoryMessage;

class QueueFullAdvisoryMessage extends FMQAdvisoryMessage
{
    private static byte advisoryType = 10;

    public QueueFullAdvisoryMessage()
    {
    	super(advisoryType);
    }

    public QueueFullAdvisoryMessage(String advisoryMessageBody)
    {
    	super(advisoryType,advisoryMessageBody);
    }
}
