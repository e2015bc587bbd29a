package pelvibex.jms.xml;

import pelvibex.jms.services.msg.def.PelvibexMapMessage;
import pelvibex.jms.services.msg.def.PelvibexMessage;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

/**
 * Works only with Pelvibex message classes. Any other Message implementation makes these casts
 * throw ClassCastException.
 */
public class PelvibexMessageAdapter implements IProviderSpecificMessageAdapter
{
    public byte getMessagePropertyType(Message message, String propName) throws JMSException
    {
        return ((PelvibexMessage)message).getPropertyType(propName);
    }
    public byte getMapMessagePropertyType(MapMessage message, String propName) throws JMSException
    {
        return ((PelvibexMapMessage) message).getMapMessagePropertyType(propName);
    }
}
