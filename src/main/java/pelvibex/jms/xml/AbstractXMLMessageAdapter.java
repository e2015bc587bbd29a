package pelvibex.jms.xml;

import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

import org.xml.sax.InputSource;

/** ****************************************************************
 * This file contains the abstract class <CODE>AbstractXMLMessageAdapter</CODE>.
 * This class implements the interface <CODE>IXMLMessageAdapter</CODE>.  The
 * convertor wriiten for each JMS implementatin should extend this class.  Functions
 * of this class provide generic funtionality to extract JMS Message Header and Property.
 * It also provides methods to create a JMS message and convert JMS message to
 * it''s equivalent XML representation.
 * **************************************************************** */
public abstract class AbstractXMLMessageAdapter implements IXMLMessageAdapter
{
    /**
     * This is never set in this class. A subclass must set it before createMessage is called.
     */
    protected MessageHandlerBase m_handlerBase;
    protected IProviderSpecificMessageAdapter m_providerSpecificAdapter ;
    protected String m_parser = "org.apache.xerces.parsers.SAXParser";

    /**
     * The constructor is package-private, so only classes in this package can extend this class.
     * The default adapter only accepts Pelvibex messages; other providers must call
     * setProviderSpecificAdapter.
     */
    AbstractXMLMessageAdapter()
    {
        m_providerSpecificAdapter = new PelvibexMessageAdapter();
    }

    /**
     * @return DTD that defines the JMS Message Header Element.
     */
    public String getMessageHeaderDTD()
    {
        return IXMLConstants.DTDMESSAGEHEADER;
    }

    /**
     * @return DTD that defines the JMS Message Property Element.
     */
    public String getMessagePropertyDTD()
    {
        return IXMLConstants.DTDMESSAGEPROPERTY;
    }

    /**
     * This function return the XML equivalent of the JMS Message Header
     * found in the input JMS Message. This is a generic implementation &amp;
     * can be changed &amp; leveraged by other vendors, in order to function
     * correctly.
     *
     * @param messageHandle
     * @return StringBuffer
     * @exception JMSException
     */
    public StringBuffer getMessageHeader(Message messageHandle) throws JMSException
    {
        // Only the message and correlation IDs are escaped; other header values are appended as
        // they are. A null field such as the correlation ID or type is written as the text "null".
        StringBuffer xmlString = new StringBuffer();
        xmlString.append(IXMLConstants.NEWLINE); // add newline
        xmlString.append("\t<");
        xmlString.append("MessageHeader");
        xmlString.append(">");
        xmlString.append(IXMLConstants.NEWLINE);
        xmlString.append("\t\t<");
        xmlString.append("JMSMessageId");
        xmlString.append(">");
        xmlString.append(XMLUtility.escape(messageHandle.getJMSMessageID()));
        xmlString.append("</");
        xmlString.append("JMSMessageId");
        xmlString.append(">");
        xmlString.append(IXMLConstants.NEWLINE);
        xmlString.append("\t\t<");
        xmlString.append("JMSDeliveryMode");
        xmlString.append(">");
        xmlString.append(messageHandle.getJMSDeliveryMode());
        xmlString.append("</");
        xmlString.append("JMSDeliveryMode");
        xmlString.append(">");
        xmlString.append(IXMLConstants.NEWLINE);
        xmlString.append("\t\t<");
        xmlString.append("JMSPriority");
        xmlString.append(">");
        xmlString.append(messageHandle.getJMSPriority());
        xmlString.append("</");
        xmlString.append("JMSPriority");
        xmlString.append(">");
        xmlString.append(IXMLConstants.NEWLINE);
        xmlString.append("\t\t<");
        xmlString.append("JMSTimeStamp");
        //appending the ISO8006 format as of now mandatory.
        xmlString.append(" format=\"ISO8006\">");
        xmlString.append(messageHandle.getJMSTimestamp());
        xmlString.append("</");
        xmlString.append("JMSTimeStamp");
        xmlString.append(">");
        xmlString.append(IXMLConstants.NEWLINE);
        xmlString.append("\t\t<");
        xmlString.append("JMSCorrelationID");
        xmlString.append(">");
        xmlString.append(XMLUtility.escape(messageHandle.getJMSCorrelationID()));
        xmlString.append("</");
        xmlString.append("JMSCorrelationID");
        xmlString.append(">");
        xmlString.append(IXMLConstants.NEWLINE);
        xmlString.append("\t\t<");
        xmlString.append("JMSType");
        xmlString.append(">");
        xmlString.append(messageHandle.getJMSType());
        xmlString.append("</");
        xmlString.append("JMSType");
        xmlString.append(">");
        xmlString.append(IXMLConstants.NEWLINE);
        Destination replyTo = messageHandle.getJMSReplyTo();
        String domainType = null;
        // JMSReplyTo is written only when one is set. Any destination that is not a Queue is
        // labelled Topic.
        if (replyTo != null)
        {
            if (replyTo instanceof Queue)
                domainType = "Queue";
            else
                domainType = "Topic";
            xmlString.append("\t\t<");
            xmlString.append("JMSReplyTo");
            xmlString.append(" domain=");
            xmlString.append("\"");
            xmlString.append(domainType);
            xmlString.append("\"");
            xmlString.append(">");
            // The reply-to text is the destination's toString().
            xmlString.append(messageHandle.getJMSReplyTo());
            xmlString.append("</");
            xmlString.append("JMSReplyTo");
            xmlString.append(">");
            xmlString.append(IXMLConstants.NEWLINE);
        }
        xmlString.append("\t\t<");
        xmlString.append("JMSRedelivered");
        xmlString.append(">");
        xmlString.append(messageHandle.getJMSRedelivered());
        xmlString.append("</");
        xmlString.append("JMSRedelivered");
        xmlString.append(">");
        xmlString.append(IXMLConstants.NEWLINE);
        xmlString.append("\t\t<");
        xmlString.append("JMSExpiration");
        // The apply attribute is always "true", whatever the expiration value is. Zero, meaning
        // the message never expires, is still written with apply="true".
        String apply = "true";
        xmlString.append(" apply=\"");
        xmlString.append(apply);
        xmlString.append("\" format=\"ISO8006\" >");
        xmlString.append(messageHandle.getJMSExpiration());
        xmlString.append("</");
        xmlString.append("JMSExpiration");
        xmlString.append(">");
        xmlString.append(IXMLConstants.NEWLINE);
        // domainType is reused from the reply-to branch but is always reassigned before it is
        // written.
        Destination destinationName = messageHandle.getJMSDestination();
        if (destinationName != null)
        {
            if (destinationName instanceof Queue)
                domainType = "Queue";
            else
                domainType = "Topic";
            xmlString.append("\t\t<");
            xmlString.append("JMSDestinationName");
            xmlString.append(" domain=");
            xmlString.append("\"");
            xmlString.append(domainType);
            xmlString.append("\"");
            xmlString.append(">");
            xmlString.append(destinationName.toString());
            xmlString.append("</");
            xmlString.append("JMSDestinationName");
            xmlString.append(">");
            xmlString.append(IXMLConstants.NEWLINE);
        }
        xmlString.append("\t</");
        xmlString.append("MessageHeader");
        xmlString.append(">");
        xmlString.append(IXMLConstants.NEWLINE);
        return xmlString;
    }

    /**
     * This function gets the JMS Message Header Properties as well as
     * user properties and returns it''s equivalent xml representation.
     * @param messageHandle
     * @return StringBuffer
     * @exception JMSException
     */
    public StringBuffer getMessageProperty(Message messageHandle) throws JMSException
    {
        StringBuffer xmlString = new StringBuffer();
        xmlString.append(IXMLConstants.NEWLINE); // add newline
        xmlString.append("\t<");
        xmlString.append("MessageProperty");
        xmlString.append(">");
        xmlString.append(IXMLConstants.NEWLINE);
        // A message with no properties yields an empty MessageProperty element.
        Enumeration enumeration = messageHandle.getPropertyNames();
        while (enumeration.hasMoreElements())
        {
            xmlString.append("\t\t<");
            String name = (String) enumeration.nextElement();
            // The type code comes from the provider adapter because the values below are all read
            // as strings. This lets a reader restore the original type, for example an int 5
            // written as "5" with its int type.
            byte propertyType = m_providerSpecificAdapter.getMessagePropertyType(messageHandle,name);
            String propertyTypeStr = XMLUtility.convertByteToPropertyType(propertyType);
            // JMS string conversion is used here, so every property type, numeric or boolean, is
            // converted to text.
            String value = messageHandle.getStringProperty(name);
            xmlString.append("Property");
            xmlString.append(" ");
            xmlString.append("name");
            xmlString.append("=");
            xmlString.append("\"");
            xmlString.append(name);
            xmlString.append("\"");
            xmlString.append(" ");
            xmlString.append("type");
            xmlString.append("=");
            xmlString.append("\"");
            xmlString.append(propertyTypeStr);
            xmlString.append("\"");
            xmlString.append(">");
            xmlString.append(XMLUtility.escape(value));
            xmlString.append("</");
            xmlString.append("Property");
            xmlString.append(">");
            xmlString.append(IXMLConstants.NEWLINE);
        }
        // These appends produce "\t</MessageProperty>", the same closing form as the header.
        xmlString.append("\t<");
        xmlString.append("/");
        xmlString.append("MessageProperty");
        xmlString.append(">");
        xmlString.append(IXMLConstants.NEWLINE);
        return xmlString;
    }
    /**
     * Subclasses that deal with SPECIFIC JMS Message types
     * must implement this method.  Do not call this method from
     * the client program. Message Converters for another vendor
     * has to implement this method to body contents&amp;
     * return the BODY of the message.
     *
     * @param messageHandle
     * @return StringBuffer
     * @exception JMSException
     */
    public abstract StringBuffer getMessageBody(Message messageHandle) throws JMSException;

    /**
     * @return DTD that defines the JMS Message Body Element.
     */
    public abstract String getMessageBodyDTD();

    /**
     * Allows provider Specific Adapter (JMSProvider) to specify the
     * Providers SPecific Adapter for Mainipulating the message to be transleated
     * with Providers OM or other functionality
     * @param adapter
     * @exception JMSException
     */
    public void setProviderSpecificAdapter(IProviderSpecificMessageAdapter adapter) throws JMSException
    {
        this.m_providerSpecificAdapter=adapter;
    }

    /**
     * This method creates the XML representation of the JMS Message.
     * JMSMessage and a boolean flag indiaca=ting wheter to prepend
     * DTD or not are passed into the method.
     *
     * @param messageHandle
     * @param bDTD
     * @return The XML String representation of the JMS Message.
     * @exception JMSException
     */
    public StringBuffer createXML(Message messageHandle,
                                  boolean bDTD) throws JMSException
    {
        // A null message is rejected before any part is built.
        if (messageHandle == null)
            throw new JMSException("InValid Arguments");

        // All three parts are built before any output. An exception in any of them means no
        // partial XML is returned.
        StringBuffer messageHeader = getMessageHeader(messageHandle);
        StringBuffer messageProp = getMessageProperty(messageHandle);
        StringBuffer messageBody = getMessageBody(messageHandle);

        StringBuffer xml = new StringBuffer();
        // The DTD is placed ahead of the content. Its three parts follow the same order as the
        // body parts: header, properties, body.
        if (bDTD)
        {
            xml.append(IXMLConstants.COPYRIGHT);
            xml.append(IXMLConstants.DTDHEADER);
            xml.append(getMessageHeaderDTD());
            xml.append(getMessagePropertyDTD());
            xml.append(getMessageBodyDTD());
            xml.append(IXMLConstants.NEWLINE);
            xml.append(IXMLConstants.DTDTRAILER);
            xml.append(IXMLConstants.NEWLINE);
        }
        xml.append("<!--");
        xml.append(IXMLConstants.NEWLINE);
        xml.append("\t**Message Contents Follows**");
        xml.append(IXMLConstants.NEWLINE);
        xml.append("-->");
        xml.append(IXMLConstants.NEWLINE);
        xml.append(IXMLConstants.HEADING);
        // Null parts are skipped, so a subclass may return null from getMessageBody for a message
        // with no body.
        if (messageHeader != null)
            xml.append(messageHeader.toString());
        if (messageProp != null)
            xml.append(messageProp.toString());
        if (messageBody != null)
            xml.append(messageBody.toString());
        xml.append(IXMLConstants.TRAILER);

        return xml;
    }

    /**
     * This method takes an XML representatin of JMS Message as an
     * inputsource and creates an equivalent JMS Message.
     *
     * @param messageHandle
     * @param src
     * @exception JMSException
     */
    public void createMessage(Message messageHandle,
                              InputSource src) throws JMSException
    {
        // m_handlerBase fills the given message in place; this method creates no new message.
        m_handlerBase.parseXMLToMessage(messageHandle, src);

    }
}
