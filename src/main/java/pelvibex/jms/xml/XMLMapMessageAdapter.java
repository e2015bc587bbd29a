/*
 * Turns JMS MapMessages into an XML body and lets the base class fill a MapMessage back from XML.
 * getMessageBody writes one MapItem per map entry, holding the escaped name, the type name and the
 * escaped value. Each createMessage method checks its input, creates a MapMessageHandlerBase in
 * m_handlerBase when none exists, and hands off to the base class parser.
 */
package pelvibex.jms.xml;

import java.io.StringReader;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

import org.xml.sax.InputSource;

public class XMLMapMessageAdapter extends AbstractXMLMessageAdapter
{
	
	@Override
	public StringBuffer getMessageBody(Message message) throws JMSException
	{
		MapMessage fiomapmessage = null;
		try
		{
			// A failed cast is turned into a JMSException, so callers only have to handle JMS
			// errors.
			fiomapmessage = (MapMessage)message;
		}
		catch(ClassCastException c)
		{
			throw new JMSException("InValid Adapter used. Please use appropriate Adapter to transform JMS Messages");
		}
	
	    StringBuffer stringbufferToDOM = new StringBuffer();
	    StringBuffer header = null;
	    String key = null;
	    String tmp = null;
	    byte ptype ;
	        
	    // header is the buffer that is returned; stringbufferToDOM is only scratch space for one
	    // value and is cleared on each pass.
	    header = new StringBuffer();
		header.append(IXMLConstants.NEWLINE);
		
		header.append("\t<");
		header.append("MessageBody");
		header.append(">");
		header.append(IXMLConstants.NEWLINE);
		
		for (Enumeration e=fiomapmessage.getMapNames(); e.hasMoreElements(); ){
	    	key = (String)e.nextElement();
	    	// m_providerSpecificAdapter supplies the type of each map entry.
	    	ptype = m_providerSpecificAdapter.getMapMessagePropertyType(fiomapmessage,key);		
			// Type codes that the utility does not list come out as "String".
			tmp = XMLUtility.convertByteToPropertyType(ptype);
	    	header.append("\t\t<").append("MapItem").append(" ");
			header.append("name").append("=").append("\"").append(XMLUtility.escape(key)).append("\"").append(" ");
			header.append("type").append("=").append("\"").append(tmp).append("\"").append(">");
			stringbufferToDOM.setLength(0);
			// Each value is written as text via getString, and the type attribute records the
			// entry's kind. For key a&b holding int 5 the line is <MapItem name="a&amp;b"
			// type="Integer">5</MapItem>.
			stringbufferToDOM.append(XMLUtility.escape(fiomapmessage.getString(key)));
			header.append(stringbufferToDOM);
			header.append("</").append("MapItem").append(">");
			header.append(IXMLConstants.NEWLINE);
		}
		
		header.append("\t<");
		header.append("/");
		header.append("MessageBody");
		header.append(">");
		header.append(IXMLConstants.NEWLINE);
		return header;
	}	
	
	@Override
	public String getMessageBodyDTD()
	{
		return IXMLConstants.DTDMAPMESSAGEBODY;
	}

	public void setXMLParser(String name) throws javax.jms.JMSException
	{
		if(name == null)
		{
			throw new JMSException("InValid Arguments");
		}
		try
		{
			// Class.forName only proves that the parser class loads; m_parser is changed only
			// after that succeeds.
			Class.forName(name);
		}
		catch(ClassNotFoundException c)
		{
			throw new JMSException("Parser NOT found in CLASSPATH");
		}
		m_parser = name;
		
		// A handler created earlier, for example by createMessage, is kept and only given the new
		// parser name.
		if(m_handlerBase == null)
		{
			m_handlerBase = new MapMessageHandlerBase() ;
		}
		m_handlerBase.setParserName(m_parser);
		
	}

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
		
	    	if(message instanceof javax.jms.MapMessage == false)
	    		{
	    		throw new JMSException("InValid Message Type");
	    		}

	    	if( m_handlerBase == null)
	    		{
	    		m_handlerBase = new MapMessageHandlerBase() ;
	    		}

	    	// Calls the base class directly rather than this class's InputSource overload, so the
	    	// checks above are the only ones made on this path.
	    	super.createMessage(message,new InputSource(new StringReader(xmlToParse)));
            }
	
	@Override
	public void createMessage(Message message,InputSource xmlSource) throws JMSException
	{
		if(message == null || xmlSource == null)
		{
			throw new JMSException("InValid Arguments");
		}
		if(message instanceof javax.jms.MapMessage == false)
		{
			throw new JMSException("InValid Message Type");
		}

		if( m_handlerBase == null)
		{
			m_handlerBase = new MapMessageHandlerBase() ;
		}

		super.createMessage(message,xmlSource);
	}
}
