/*
 * Holds the strings and codes shared by the XML message handlers: the DTD pieces and root tags
 * written around a message, the element and attribute names the SAX callbacks match, the property
 * type names with their byte codes, the JMS header element names and the texts of the
 * JMSExceptions they throw. The handlers compare element names with equalsIgnoreCase, so tags in
 * parsed XML match these names in any letter case.
 */
package pelvibex.jms.xml;

public interface IXMLConstants
{

	/**
	 * Class name handed to ParserFactory.makeParser unless setParserName supplies another; if
	 * creating that parser fails, the handler throws PARSER_INITIALIZATION_ERROR instead.
	 */
	public static final String DEFAULT_PARSER_NAME="org.apache.xerces.parsers.SAXParser";
	/**
	 * Read once when the interface is initialized, so the line breaks inside the DTD and root tags
	 * follow the running platform, for example "\r\n" or "\n".
	 */
	public static final String NEWLINE=System.getProperty("line.separator");

	public static final String  COPYRIGHT = "<!-- (c) 1999-2000 Example Vendor Corp."+
													"All Rights Reserved. "+
													"Description: This is the dtd for JMS Messages -->"+NEWLINE;
	/**
	 * Opens the internal DTD subset; the header, property and body fragments go between this and
	 * DTDTRAILER, which closes it.
	 */
	public static final String DTDHEADER = "<!DOCTYPE JMSMessage["+NEWLINE;
    public static final String DTDTRAILER = "]>"+NEWLINE;
	/**
	 * Requires all ten header elements once each, in this order, plus the signature and version
	 * attributes that HEADING supplies.
	 */
	public static final String DTDMESSAGEHEADER = "<!ELEMENT JMSMessage  (MessageHeader , MessageProperty , MessageBody )>"+NEWLINE+
                    "<!ATTLIST JMSMessage  signature CDATA #REQUIRED "+NEWLINE+
                    "version   CDATA  #REQUIRED >"+NEWLINE+
                    "<!ELEMENT MessageHeader  (JMSMessageId , JMSTimeStamp , JMSExpiration , JMSPriority , JMSType , JMSDeliveryMode , JMSDestinationName , JMSReplyTo , JMSCorrelationID , JMSRedelivered )>"+NEWLINE+
                    "<!ELEMENT JMSMessageId  (#PCDATA )>"+NEWLINE+
                    "<!ELEMENT JMSTimeStamp  (#PCDATA )>"+NEWLINE+
                    "<!ATTLIST JMSTimeStamp  format CDATA  #IMPLIED >"+NEWLINE+
                    "<!ELEMENT JMSExpiration  (#PCDATA )>"+NEWLINE+
                    "<!ATTLIST JMSExpiration  format CDATA #IMPLIED "+NEWLINE+
                    "apply   (true | false )  #IMPLIED >"+NEWLINE+
                    "<!ELEMENT JMSPriority  (#PCDATA )>"+NEWLINE+
                    "<!ELEMENT JMSType  (#PCDATA )>"+NEWLINE+
                    "<!ELEMENT JMSDeliveryMode  (#PCDATA )>"+NEWLINE+
                    "<!ELEMENT JMSDestinationName  (#PCDATA )>"+NEWLINE+
                    "<!ATTLIST JMSDestinationName  domain CDATA  #IMPLIED >"+NEWLINE+
                    "<!ELEMENT JMSReplyTo  (#PCDATA )>"+NEWLINE+
                    "<!ATTLIST JMSReplyTo  domain CDATA  #IMPLIED >"+NEWLINE+
                    "<!ELEMENT JMSCorrelationID  (#PCDATA )>"+NEWLINE+
                    "<!ELEMENT JMSRedelivered  (#PCDATA )>"+NEWLINE;
    /**
     * Property+ asks for at least one Property inside MessageProperty; this fragment, like both
     * body fragments, ends without NEWLINE.
     */
    public static final String DTDMESSAGEPROPERTY = "<!ELEMENT MessageProperty  (Property+ )>"+NEWLINE+
                    "<!ELEMENT Property  (#PCDATA )>"+NEWLINE+
                    "<!ATTLIST Property  name CDATA #REQUIRED"+
                    " type CDATA  #REQUIRED>";
	public static final String DTDTEXTMESSAGEBODY = "<!ELEMENT MessageBody  (Text )><!ELEMENT Text  (#PCDATA )>";
	/**
	 * MapItem* allows an empty map body; each item carries the name and type attributes that
	 * MapMessageHandlerBase reads when a body element starts.
	 */
	public static final String DTDMAPMESSAGEBODY    = "<!ELEMENT MessageBody  (MapItem* )>"+NEWLINE+
                    "<!ELEMENT MapItem  (#PCDATA )>"+NEWLINE+
                    "<!ATTLIST MapItem  name CDATA #REQUIRED"+
                    " type CDATA  #REQUIRED >";
	public static final String HEADING = "<JMSMessage signature=\"PelvibexJMSMessage\"  version=\"1.0\" >"+NEWLINE;
	public static final String TRAILER = NEWLINE+"</JMSMessage>";
	public static final String XMLHEADER = "MessageHeader";
	public static final String XMLMAPMESSAGEELEMENT = "MapItem";
	public static final String XMLTEXTMESSAGEELEMENT = "Text";
	public static final String XMLPROPERTY = "MessageProperty";
	public static final String PROPERTYELEMENT = "Property";
	public static final String XMLBODY = "MessageBody";
	public static final String PROPERTYTYPE = "type";
	public static final String PROPERTYNAME = "name";
	public static final String FORMATNAME = "format";
	public static final String APPLYFORMAT = "apply";
	public static final String DOMAIN = "domain";
	public static final String PERSISTENT = "Persistent";
	public static final String NON_PERSISTENT = "Non_Persistent";
	public static final String TOPIC = "Topic";
	public static final String QUEUE = "Queue";
	/**
	 * checkMessageType compares a JMSType header against these, ignoring case; a MapMessage must
	 * carry MapMessage and a TextMessage TextMessage, otherwise parsing throws
	 * INVALID_MESSAGE_TYPE.
	 */
	public static final String MAPMESSAGETYPE = "MapMessage";
	public static final String TEXTMESSAGETYPE = "TextMessage";
	/**
	 * Values of the type attribute on Property and MapItem elements.
	 */
	public static final String BYTETYPE = "Byte";
	public static final String SHORTTYPE = "Short";
	public static final String INTTYPE = "Integer";
	public static final String FLOATTYPE = "Float";
	public static final String DOUBLETYPE = "Double";
	public static final String LONGTYPE = "Long";
	public static final String STRINGTYPE = "String";
	public static final String BOOLTYPE = "Bool";

	/**
	 * Codes the property and map-item switches branch on; StringIndex passes the text unchanged
	 * and the others go through XMLUtility conversions. ByteArrayIndex has no case in those
	 * switches, so a type that maps to 6 ends in INVALID_PROPERTY_TYPE.
	 */
	public static final byte ByteIndex = 0;
	public static final byte ShortIndex = 1;
	public static final byte IntIndex = 2;
	public static final byte FloatIndex = 3;
	public static final byte DoubleIndex = 4;
	public static final byte LongIndex = 5;
	public static final byte ByteArrayIndex = 6;
	public static final byte StringIndex = 7;
	public static final byte BoolIndex = 8;

	/**
	 * setHeaderFields applies each MessageHeader child by these names; JMSDestinationName and
	 * JMSReplyTo are skipped, any other name throws INVALID_JMS_HEADER_TYPE, and a value that is
	 * absent or the text "null" leaves that header unset.
	 */
	public static final String JMSMESSAGEID = "JMSMessageId";
	public static final String JMSTIMESTAMP = "JMSTimeStamp";
	public static final String JMSEXPIRATION = "JMSExpiration";
	public static final String JMSPRIORITY = "JMSPriority";
	public static final String JMSTYPE = "JMSType";
	public static final String JMSDELIVERYMODE = "JMSDeliveryMode";
	public static final String JMSDESTINATIONNAME = "JMSDestinationName";
	public static final String JMSREPLYTO = "JMSReplyTo";
	public static final String JMSCORRELATIONID = "JMSCorrelationID";
	public static final String JMSREDELIVERED = "JMSRedelivered";

	public static final String INVALID_ARGUMENTS = "InValid Arguments";
	public static final String PARSER_CLASS_NOT_FOUND = "Parser NOT found in CLASSPATH";
	public static final String PARSER_INITIALIZATION_ERROR = "Parser Initialization Error";
	public static final String INVALID_MESSAGE_TYPE = "InValid Message Type";
	public static final String INVALID_ADAPTER_USED = "InValid Adapter used. Please use appropriate Adapter to transform JMS Messages";
	/**
	 * Thrown when the parse returns without endDocument having cleared the open-document flag.
	 */
	public static final String PARSE_EXCEPTION =  "Parse Exception ";
	public static final String INVALID_JMS_HEADER_TYPE = "InValid JMS Header encountered";
	public static final String INVALID_LONG_PROPERTY = "InValid Long Property";
	public static final String INVALID_INT_PROPERTY = "InValid Int Property";
	public static final String INVALID_DELIVERY_MODE = "InValid Delivery Mode";
	public static final String INVALID_PROPERTY_TYPE = "InValid Property Type";
	public static final String INVALID_BYTE_PROPERTY = "InValid Byte Property";
	public static final String INVALID_CHAR_PROPERTY = "InValid Char Property";
	public static final String INVALID_DOUBLE_PROPERTY = "InValid Double Property";
	public static final String INVALID_FLOAT_PROPERTY = "InValid Float Property";
	public static final String INVALID_SHORT_PROPERTY = "InValid Short Property";
	public static final String INVALID_BOOLEAN_PROPERTY = "InValid Boolean Property";

}
