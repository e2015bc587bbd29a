/*
 * Holds a message together with an int that the caller supplies as its hash code; neither value
 * changes after construction.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.services.msg.ICommonMessage;

class PelvibexHTTPMessage {
    private ICommonMessage message;
    private int messageHashCode;

    public PelvibexHTTPMessage(ICommonMessage message, int messageHashCode) {

        this.message = message;
        this.messageHashCode = messageHashCode;
    }

    public ICommonMessage getMessage() {
        return message;
    }


    public int getHashCode() {
        return messageHashCode;
    }

}
