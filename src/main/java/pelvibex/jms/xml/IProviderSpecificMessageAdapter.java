/*
 * Reports the type code of a message property or a map-message entry, looked up by name.
 */
package pelvibex.jms.xml;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

public interface IProviderSpecificMessageAdapter
{
    byte getMessagePropertyType(Message m, String propName) throws JMSException;
    byte getMapMessagePropertyType(MapMessage m, String propName) throws JMSException;
}
