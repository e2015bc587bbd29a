/*
 * Pairs a message with its priority and gms index position.
 */
package pelvibex.jms.gms.qgms.def3;

import pelvibex.jms.services.msg.ICommonMessage;

class MessageContainer
{
    ICommonMessage msg;
    QGMSIndex index;
}
