package pelvibex.jms.gms.qgms.def5;

import pelvibex.jms.services.msg.ICommonMessage;

/**
 Pairs a message with its index
 */

class MessageContainer
{
    /**
     The message
     */
    ICommonMessage msg;

    /**
     The intended index of this message
     */
    QGMSIndex index;
}
