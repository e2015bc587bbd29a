/*
 * Restricts the text body to strings that, after trimming, start with '<' and end with '>'. So '
 * <a/> ' passes and 'a<b>' is rejected; this is a bracket check only, not an XML parse. A
 * JMSException from the parent setter, such as one for a read-only body, is rethrown as
 * UnsuccessfulOperationException.
 */
package pelvibex.jms.services.msg.def;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.services.ServicesErrorCodes;
import pelvibex.jms.services.msg.PelvibexMessageConstants;

import javax.jms.JMSException;

public class PelvibexXMLMessage extends PelvibexTextMessage implements ServicesErrorCodes {

    public PelvibexXMLMessage(boolean hasFullPermissions) {
        super(PelvibexMessageConstants.XMLMessage, hasFullPermissions);
        strJMSType = "XMLMessage";
    }

    public void setText(String text) throws PelvibexException {
        String temp = text.trim();
        if (!(temp.startsWith("<") && temp.endsWith(">"))) {
            throw new PelvibexException(PelvibexXMLMessage.class, "INVALID_XML");
        }
        try {
            super.setText(text);
        } catch (JMSException e) {
            throw new UnsuccessfulOperationException("Unable to set text for the XMLMessage", e);
        }

    }
}
