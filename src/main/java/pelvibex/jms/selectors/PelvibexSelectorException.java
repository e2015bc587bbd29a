/*
 * JMS exception for selector errors: the message and string code come from PelvibexSelectorError,
 * and the integer code stays available through getIntErrorCode.
 */
package pelvibex.jms.selectors;

import javax.jms.JMSException;

public class PelvibexSelectorException extends JMSException {
private int errorCode;

public PelvibexSelectorException(int nErrCode) {
                super(PelvibexSelectorError.getErrMessage(nErrCode), PelvibexSelectorError.getErrCode(nErrCode));
                errorCode = nErrCode;
        }

        public int getIntErrorCode(){
                return errorCode;
        }
}
