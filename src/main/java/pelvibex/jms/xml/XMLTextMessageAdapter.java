/*
 * Turns a JMS TextMessage into an XML body with a single Text element and lets the base class fill
 * a TextMessage back from XML, creating a TextMessageHandlerBase in m_handlerBase on first use.
 */
package pelvibex.jms.xml;

import java.io.StringReader;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.xml.sax.InputSource;

public class XMLTextMessageAdapter extends AbstractXMLMessageAdapter
{

	@Override
	public StringBuffer getMessageBody(Message message) throws JMSException
		{
		// The cast is unchecked, so a message of another type surfaces as ClassCastException
		// rather than JMSException.
		TextMessage fiotextmessage = (TextMessage)message;
		StringBuffer header = new StringBuffer();
		header.append(IXMLConstants.NEWLINE);
		
		header.append("\t<");
		header.append("MessageBody");
		header.append(">");
		header.append(IXMLConstants.NEWLINE);
		// The text is escaped, so "a<b" becomes <Text>a&lt;b</Text>, and null text is written as
		// null.
		header.append("\t\t").append("<");header.append("Text").append(">");header.append(XMLUtility.escape(fiotextmessage.getText()));header.append("</");header.append("Text");header.append(">");
		header.append(IXMLConstants.NEWLINE);		
		header.append("\t</");
		header.append("MessageBody");
		header.append(">");
		header.append(IXMLConstants.NEWLINE);
		return header;
		}
	
	@Override
	public String getMessageBodyDTD()
	{
		// MessageBody must hold exactly one Text element, and Text holds only character data.
		return "<!ELEMENT MessageBody  (Text )><!ELEMENT Text  (#PCDATA )>";
	}

	public void setXMLParser(String name) throws javax.jms.JMSException
	{
		if(name == null)
		{
			throw new JMSException("InValid Arguments");
		}
		try
		{
			Class.forName(name);
		}
		catch(ClassNotFoundException c)
		{
			throw new JMSException("Parser NOT found in CLASSPATH");
		}
		m_parser = name;
		
		// A handler that already exists is kept and only given the new parser name.
		if(m_handlerBase == null)
		{
			m_handlerBase = new TextMessageHandlerBase() ;
		}
		m_handlerBase.setParserName(m_parser);
	}

//public methods	
	@Override
	public StringBuffer createXML(Message msg,boolean is_valid) throws JMSException
{
	return super.createXML(msg,is_valid);
}
	
	public void createMessage(Message message,String xmlToParse) throws JMSException
{
	if(message == null || xmlToParse == null)
	{
		throw new JMSException("InValid Arguments");
	}
	
	if(message instanceof TextMessage == false)
	{
		throw new JMSException("InValid Message Type");
	}
	
	if( m_handlerBase == null)
	{
		m_handlerBase = new TextMessageHandlerBase() ;
	}

	// Goes straight to the base class rather than through the TextMessage overload below.
	super.createMessage(message,new InputSource(new StringReader(xmlToParse)));
}
	
	/**
	 * The TextMessage parameter makes this an overload rather than an override, so a call made
	 * through a Message-typed reference reaches the base class method and skips these checks.
	 */
	public void createMessage(TextMessage message,InputSource xmlSource) throws JMSException
{
	if(message == null || xmlSource == null)
	{
		throw new JMSException("InValid Arguments");
	}
	
	if(message instanceof TextMessage == false){
		throw new JMSException("InValid Message Type");
		}

	if( m_handlerBase == null)
		{
		m_handlerBase = new TextMessageHandlerBase() ;
		}

	super.createMessage(message,xmlSource);
}
}
