package pelvibex.jms.xml;

import javax.jms.JMSException;
import javax.jms.Message;

import org.xml.sax.InputSource;

/**
 * Converts between JMS messages and the XML layout whose element names and DTD fragments are in
 * IXMLConstants. Header, property and body can also be produced or described one section at a
 * time.
 */
public interface IXMLMessageAdapter {
 /**
  * Takes the class name of a SAX parser, such as IXMLConstants.DEFAULT_PARSER_NAME. Problems are
  * reported as JMSException.
  */
 void setXMLParser(String parserName) throws JMSException;

/**
 *  This method is used to set the provider specific API adapter.
 *
 * @param providerspecificadapter the provider specific message adapter to use
 *
 */
 void setProviderSpecificAdapter(IProviderSpecificMessageAdapter providerspecificadapter) throws JMSException;

/**
 *  This method is used to create the XML String from a message
 *
 * @param message the jms message which has to be converted into xml.
 * @param addDTD true - to generate the DTD along with the xml
 *
 */
 StringBuffer createXML(Message message,boolean addDTD) throws JMSException;

/**
 *  This method is used to parse the xml and create a javax.jms.Message
 *
 * @param xml the xml which has to be converted into jms message.
 * @param message the message which will be created after parsing the xml
 *
 */
 	void createMessage(Message message,String xml)  throws JMSException;

	
	/**
 *  This method is used to parse the xml and create a javax.jms.Message
 *
 * @param source the xml which has to be converted into jms message.
 * @param message the message which will be created after parsing the xml
 *
 */
void createMessage(Message message,InputSource source) throws JMSException;


/**
 *  This method is used to get the DTD for Messageheader
 *
 */
String getMessageHeaderDTD();


/**
 *  This method is used to get the DTD for MessageProperty
 *
 */
String getMessagePropertyDTD();

/**
 *  This method is used to get the DTD for MessageBody
 *
 */
String getMessageBodyDTD();


/**
 *  This method is used to get the MessageHeader from the jms message
 *
 * @return the stringbuffer with the xml format for MessageHeader
 *
 */
StringBuffer getMessageHeader(Message message) throws JMSException;


/**
 *  This method is used to get the MessageProperty from the jms message
 *
 * @return the stringbuffer with the xml format for MessageProperty
 *
 */
StringBuffer getMessageProperty(Message message) throws JMSException;
/**
 *  This method is used to get the Message body from the jms message
 *
 * @return the stringbuffer with the xml format for Message body
 *
 */
StringBuffer getMessageBody(Message msg) throws JMSException;

}
