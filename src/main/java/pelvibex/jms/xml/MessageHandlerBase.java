package pelvibex.jms.xml;

import pelvibex.jms.common.FMQI18Nutil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.ParserFactory;

// The default implementation provided by the handlerbase is to do nothing.
// This abstract class is aimed to take care of the parsing of the jmsmessageheders
// since all the implementation is common for both the mapmessage and text messge except for
// for parsing the message body .

// for the reference to sax handlerbase check org.xml.sax.HandlerBase

abstract class MessageHandlerBase extends HandlerBase
{
    /**
     * Used by createParser. Changing it through setParserName rebuilds the parser at once.
     */
    private String  parserName = IXMLConstants.DEFAULT_PARSER_NAME;
    private boolean encodeNewlines = false;

	//Name of the header element currently being parsed
    private String headerName;

	//Character data of the element currently being parsed
    private String headerValue;

	//Name of the property
    private String    propertyName;


	//Type of the property
    private String    propertyType;

	//sax parser implementation
    private Parser  parser;

	// current header which we are pointing to while parsing
    private HeaderObject currentHeader=null;

	// flag to check if the parser is already created
    private boolean parsed = false;

	// flag to check if the start document is reached by parser
    private boolean documentOpen = false;

	// flag to check if the parser is in header section
    private boolean inHeaderSection = false;

	// flag to check if the parser is in propertysection
    private boolean inPropertySection = false;

	// hashtable to update the header values in a message
    private Hashtable headers;

	// hashtable to update the property  values in a message
    private Hashtable properties;

    /**
     * Sized for the ten header elements. Both tables are emptied by clearState after each parse.
     */
    public MessageHandlerBase()
    {

        headers = new Hashtable(10, 0.76f);   // create  header tables
        properties = new Hashtable(10, 0.76f);

    }

	//This method is used to get the parser name used.
    public String getParserName() {
        return parserName;
    }

	//This method is used to set the parser name to be used.
	// the parser is created again with the new name.
    public synchronized void setParserName(String s) throws JMSException // Allows user to change implemntation
    {
        // The parser is built immediately, so an unknown class name fails here rather than at the
        // next parse. Setting parsed keeps parseXMLHeaderAndProperties from rebuilding it.
        parserName = s;
        createParser();
        parsed = true;
    }

	// starts the sax parser and parses the xml, then applies the
	// header and property values to the message.

    public synchronized void parseXMLHeaderAndProperties(Message message ,InputSource input) throws JMSException
    {
        // The parser is created once and reused. Parse state lives in fields of this handler,
        // which is why parsing is synchronized.
        if(!parsed) createParser();  // Create parser if not done so or change on fly
        parsed = true;               // Setup the JMS Message header and properties
        try
        {
        try                    // Call the parser
        {
            // The SAX callbacks from this call fill headers and properties. Subclass overrides
            // collect the body during the same call.
            parser.parse(input);

        }
        catch(SAXException e){ throw new JMSException(e.toString()); }
        catch(IOException e1){ throw new JMSException(e1.toString()); }

        // startDocument sets documentOpen and endDocument clears it. If it is still true, the
        // document never reached its end, so nothing is applied.
        if(documentOpen) throw new JMSException(IXMLConstants.PARSE_EXCEPTION); // Something wrong with XML, thrown exxception
        // Headers and properties are written to the message only after the whole document has
        // parsed.
        applyHeaders(message);  // Good XML, push to JMS Message header
        }
        finally
        {
            clearState();
        }
    }
//This mehtod is used to check the jms type of the message.
//returns true if the jms type  of the message equals to jms type of the message
//in the xml fromat to be parsed
    public boolean checkMessageType(Message msg ,String jmstype)
    {
        // Only Map and Text messages are recognized. For any other message this returns false, so
        // a JMSType value makes setHeaderFields throw INVALID_MESSAGE_TYPE.
        if(msg instanceof MapMessage)
            return jmstype.equalsIgnoreCase(IXMLConstants.MAPMESSAGETYPE);
        else
            if(msg instanceof TextMessage) return jmstype.equalsIgnoreCase(IXMLConstants.TEXTMESSAGETYPE);
            else return false;
    }

	//callback method: this is called  when the parser encounters the start of the document
    public void startDocument()
    {
        documentOpen = true;
    }

    /**
     * Various start elements come here. In this method, corresponding
     * SetXxx methods are chosen based on MessageHeader begin mode.
     * If the parser reaches the start tag of the message body,tries to figure out the parsing of the  message body tag.
     * @param String, currently being parsed
     * @param the attributes of the parameter
     */
    public void startElement(String qName, AttributeList attrs)
    {
        // character data of this element is collected from here on
        headerValue = "";

        // Section tags only switch flags and return, so they never become header or property
        // entries.
        if(qName.equalsIgnoreCase(IXMLConstants.XMLHEADER))
        {
            inHeaderSection = true;                  // Whether in header section?
            return;
        }

        if(qName.equalsIgnoreCase(IXMLConstants.XMLPROPERTY))
        {
            inPropertySection = true;                // Whether in property section?
            return;
        }

        if(inHeaderSection)
		{
			 headerName=qName;
		}

        if(inHeaderSection)
        {
            // Attributes such as format, apply and domain stay on the header object for
            // setHeaderFields to read.
            currentHeader = new HeaderObject();     // when in header, create  new header object for the tags

            for(int i=0;i<attrs.getLength();i++)
            {
                String aName =  attrs.getName(i);
                String aValue = attrs.getValue(i);
                currentHeader.put(aName, aValue);  // Fill header object with attributes of ith tag

            }
        }

        if(inPropertySection)
        {
            // The element name is not checked inside the property section; any element there is
            // read as a property.
            propertyName =  attrs.getValue(IXMLConstants.PROPERTYNAME);
            propertyType  =  attrs.getValue(IXMLConstants.PROPERTYTYPE);
        }
    }

    /**
     * All characters between the tags are accumulated and stored here. It is read at time of closing a tag
     * to save in message header or property object
     * @param Character array containing characters
     * @param int as start index from which cdata is valid
     * @param int as length of the arry valid to be taken as the data
     */
    public void characters(char[] chars, int start, int len)
    {
        // The parser may split one element's text into several chunks (at line ends, entity
        // references or buffer ends), so they are appended.
        String chunk = new String(chars, start, len);
        headerValue = (headerValue == null) ? chunk : headerValue + chunk;
    }

    /**
     * Calls Characters() on same arguments
     * @param Character array containing characters
     * @param int as start index from which cdata is valid
     * @param int as length of the arry valid to be taken as the data
     */
    public void ignorableWhitespace(char[] chars, int start, int len)
    {
        // Whitespace is handled as content and is appended to the text of the current
        // element.
        characters( chars,  start,  len);
    }
    /** This method is called whenever a end tag of the element is reached
     * in order to create property objects or set the respective headervalues
     * through header objects.
     */
    public void endElement(String qName)
    {
        if(qName.equalsIgnoreCase(IXMLConstants.XMLHEADER))
        {
            inHeaderSection = false;
            return;
        }

        if(qName.equalsIgnoreCase(IXMLConstants.XMLPROPERTY))
        {
            inPropertySection = false;
            return;
        }

        // A pending header name takes precedence over a property name. The end tag of any element
        // inside a section commits what has been collected.
        if(headerName!=null)
        {
			 currentHeader.setValue(headerValue);
            headers.put(headerName,currentHeader);
        }
        else if(propertyName!=null)
		{
				PropertyObject pobj = new PropertyObject(propertyType,headerValue); // Create the property value object
	            properties.put(propertyName, pobj); // Store it under the property name
		}
        // Cleared after every end tag so the next element does not inherit this name, type or
        // value.
        headerName = null;
        headerValue = null; // Clear the last header value
        propertyName = null;  // Clear the property name and type
        propertyType = null;  // Clear the property name and type
        currentHeader = null;

    }

    /**
     * When we reach end of document, set documentopen flag (clear it, that is)
     */
    public void endDocument()
    {
        documentOpen = false; // XML document has ended (it seems)
    }

    /**
     * External entities are resolved to empty content so that no outside
     * resources are read while parsing.
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException
    {
        // Every external entity resolves to empty content, so no external file or URL is read
        // during the parse.
        return new InputSource(new StringReader(""));
    }

    /**
     * Warning display
     */
    public void warning(SAXParseException e)
    {
        // Warnings are only printed; parsing continues.
        System.err.println("[Warning] "+ formatLocation(e) +": "+ e.getMessage());
    }

    /**
     * Error dispaly
     */
    public void error(SAXParseException e) throws SAXException
    {
        System.err.println("[Error] "+ formatLocation(e) +": "+ e.getMessage());
        // Rethrowing stops the parse. parseXMLHeaderAndProperties turns the exception into a
        // JMSException.
        throw e;
    }

    /**
     * Fatal error display
     */
    public void fatalError(SAXParseException e) throws SAXException
    {
        System.err.println("[Fatal Error] "+formatLocation(e) +": "+ e.getMessage());
        throw e;
    }

    /**
     * Replace <, >, & and " with their entities; CR and LF become
     * character references when encodeNewlines is set
     *
     */
    protected String normalize(String s)
    {
        // Null input gives an empty string. Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
        StringBuffer  str = new StringBuffer();
        int    len = (s != null) ? s.length() : 0;
        for (int i = 0; i < len; i++)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
                case '<':
                    str.append("&lt;"); break;
                case '>':
                    str.append("&gt;"); break;
                case '&':
                    str.append("&amp;"); break;
                case '"':
                    str.append("&quot;"); break;
                case '\r':
                case '\n':
                    // With the flag set, "\n" becomes "&#10;". Without it, control falls through
                    // to default and CR and LF are copied unchanged.
                    if (encodeNewlines)
                    {
                        str.append("&#");
                        str.append(Integer.toString(ch));
                        str.append(';');
                        break;
                    }
                default:
                    str.append(ch);
            }
        }
        return (str.toString());
    }

	//abstract method which is defined to parsethe xml to message for the
	//respective map message and text message.
    abstract void parseXMLToMessage(Message msg,InputSource is) throws JMSException;

    private boolean hasValue(String value)
    {
        // A missing value and the literal text null in any case both count as absent. The matching
        // header field is then left untouched.
        if(value == null || value.equalsIgnoreCase("null")) return false;
        return true;
    }

    /** formats the parse location as systemId:line:column */
    private String formatLocation(SAXParseException e)
    {
        // Example: system id file:a/b/msg.xml at line 3, column 7 gives msg.xml:3:7. A null system
        // id gives :3:7.
        StringBuffer str = new StringBuffer();
        String systemId = e.getSystemId();
        if(systemId != null) {
            int index = systemId.lastIndexOf('/');
            if(index != -1) systemId = systemId.substring(index + 1);
            str.append(systemId);
        }
        str.append(':');
        str.append(e.getLineNumber());
        str.append(':');
        str.append(e.getColumnNumber());

        return str.toString();
    }

	/* This method creates the parser with the configured name and
	registers this object as its document and error handler.
	*/
    private void createParser() throws JMSException
    {
        try
        {
            // Any Throwable, a missing class included, becomes PARSER_INITIALIZATION_ERROR without
            // its cause.
            parser = ParserFactory.makeParser(parserName);
            // This object receives content, error and entity-resolution callbacks alike.
            parser.setDocumentHandler(this);    // Tell the parser which classes to whom it has to feed SAX events
            parser.setErrorHandler(this);
            parser.setEntityResolver(this);
        }
        catch(Throwable t){ throw new JMSException(IXMLConstants.PARSER_INITIALIZATION_ERROR); }
    }

	// this message is fills in the message header values in a message
	//by looking from the hashtable
    private void applyHeaders(Message  msg) throws JMSException
    {
        // If a header fails, the properties are never applied.
        setHeaderFields( msg);        // Apply the "stock" headers
        applyProperties( msg);        // Apply the properties
    }

    private void setHeaderFields(Message msg) throws JMSException
    {
        String propertyType;       // Format of the header value
        // Hashtable order is unspecified, so headers are set in no fixed order. A failing header
        // leaves the ones before it already set.
        Enumeration keys = headers.keys();
        while(keys.hasMoreElements()) {
            String key =(String)keys.nextElement();
            HeaderObject header = (HeaderObject)headers.get(key);
            String value = header.getValue();
			if(key.equalsIgnoreCase(IXMLConstants.JMSMESSAGEID))
			{
                if(hasValue(value)) msg.setJMSMessageID(value);
				continue;
			}
			if(key.equalsIgnoreCase(IXMLConstants.JMSTIMESTAMP))
			{
				 propertyType  =header.get(IXMLConstants.FORMATNAME);
                // The format attribute is only checked; the value is still converted as a long.
                if(propertyType!=null) XMLUtility.checkTimeStampFormat(value,propertyType);
                if(hasValue(value))   msg.setJMSTimestamp(XMLUtility.convertStringToLong(value));
				continue;
			}
			if(key.equalsIgnoreCase(IXMLConstants.JMSEXPIRATION))
			{
				 propertyType  =header.get(IXMLConstants.FORMATNAME);
                String apply  =header.get(IXMLConstants.APPLYFORMAT);
                if(propertyType!=null) XMLUtility.checkTimeStampFormat(value,propertyType);
                // Expiration is set only when the apply attribute converts to true and a value is
                // present.
                if(XMLUtility.convertStringToBoolean(apply) && hasValue(value))   msg.setJMSExpiration(XMLUtility.convertStringToLong(value));
				continue;
			}
			if(key.equalsIgnoreCase(IXMLConstants.JMSPRIORITY))
			{
				if(hasValue(value)) msg.setJMSPriority(XMLUtility.convertStringToInt(value));
				continue;
			}
			if(key.equalsIgnoreCase(IXMLConstants.JMSTYPE))
			{

			    if(hasValue(value))
				{
					// JMSType must name the message's own kind, MapMessage or TextMessage.
					if(!checkMessageType(msg,value))
					{
						throw new JMSException(IXMLConstants.INVALID_MESSAGE_TYPE);
					}
					msg.setJMSType(value);
				}
				continue;
			}
			if(key.equalsIgnoreCase(IXMLConstants.JMSDELIVERYMODE) )
			{
			 if(hasValue(value)) msg.setJMSDeliveryMode(XMLUtility.convertStringToDeliveryMode(value));
			 continue;

			}
			// destination and reply-to headers are not applied
			if(key.equalsIgnoreCase(IXMLConstants.JMSDESTINATIONNAME)||key.equalsIgnoreCase(IXMLConstants.JMSREPLYTO))
			{
				continue;
			}

			if(key.equalsIgnoreCase(IXMLConstants.JMSCORRELATIONID))
			{
	            if(hasValue(value)) msg.setJMSCorrelationID(value);
				continue;
			}
			if(key.equalsIgnoreCase(IXMLConstants.JMSREDELIVERED))
			{
	            if(hasValue(value)) msg.setJMSRedelivered(XMLUtility.convertStringToBoolean(value));
				continue;
			}

            // Any header name not matched above is fatal for the whole message.
            System.out.println(FMQI18Nutil.getL10NMsg(MessageHandlerBase.class, "UnHandled_", key));
            throw new JMSException(IXMLConstants.INVALID_JMS_HEADER_TYPE);

        }
    }

	//method to apply properties
	//traverses through the properties hashtable and sets the  property values in the message.
    private void applyProperties(Message msg) throws JMSException
    {
        String pvalue;          // Value of the property to be set

        Enumeration enum2= properties.keys(); // Obtain key set and iterate
        while(enum2.hasMoreElements())
        {
			String sName =(String)enum2.nextElement(); // Get the property object
            PropertyObject pobj2 = (PropertyObject)properties.get(sName);
            // The type name is converted to one of the index constants that the switch below
            // expects.
            byte ptype = XMLUtility.convertStringToPropertyType(pobj2.getType());
            pvalue = pobj2.getValue();
            switch (ptype)  // Based on the type set the property in the message
            {
	            case IXMLConstants.ByteIndex: msg.setByteProperty(sName, XMLUtility.convertStringToByte(pvalue)); break;
            	case IXMLConstants.ShortIndex: msg.setShortProperty(sName, XMLUtility.convertStringToShort(pvalue)); break;
    	        case IXMLConstants.IntIndex: msg.setIntProperty(sName, XMLUtility.convertStringToInt(pvalue)); break;
        		case IXMLConstants.FloatIndex: msg.setFloatProperty(sName, XMLUtility.convertStringToFloat(pvalue)); break;
		        case IXMLConstants.DoubleIndex: msg.setDoubleProperty(sName, XMLUtility.convertStringToDouble(pvalue)); break;
        		case IXMLConstants.LongIndex: msg.setLongProperty(sName, XMLUtility.convertStringToLong(pvalue)); break;
        		case IXMLConstants.StringIndex: msg.setStringProperty(sName, pvalue); break;
				case IXMLConstants.BoolIndex: msg.setBooleanProperty(sName,  XMLUtility.convertStringToBoolean(pvalue)); break;
		        // Unmatched types, byte arrays included, abort with INVALID_PROPERTY_TYPE.
		        // Properties set before this one remain on the message.
		        default: throw new JMSException(IXMLConstants.INVALID_PROPERTY_TYPE);
        	}
        }
    }
	//this method clears the  hashtables after the parsing of the contents in the xml is done.
    private void clearState()
    {
        // Without this, the next parse would reapply this message's headers and properties.
        headerName = null;
        headerValue = null;
        propertyName = null;
		headers.clear();
        properties.clear();
        propertyType = null;
        inHeaderSection = false;
        inPropertySection = false;
        documentOpen = false;
        currentHeader = null;
    }

}
