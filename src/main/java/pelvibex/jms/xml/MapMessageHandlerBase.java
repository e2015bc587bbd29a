package pelvibex.jms.xml;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

import org.xml.sax.AttributeList;
import org.xml.sax.InputSource;

// The default behavior that is provided by the Handlerbase, is to do nothing.
// Users are free to override the methods in HandlerBase to do something useful.

//all the methods in the handler base takes care of  the message header. we have
//provided more three user callback methods namely startelement, characters , endelement
// these methods are respecitvely called when the parser encounters start tag, end tag and the characters
// so once the methods are called for the message body. condition check is done for the inmessagebody
// so that respective updates are done to the message object.
// finally the map message is populated after the parse has finished

class MapMessageHandlerBase extends MessageHandlerBase
{

	/**
	 * True between the MessageBody start and end tags. Every element inside is read as a map
	 * entry, whatever its name.
	 */
	private boolean inMessageBody=false;
	//Name of an object in the map message
    private String propertyName2=null;
	//Type of the property
    private String propertyType2=null;
	// Value of the property
    private String propertyValue=null;
	//Hash table to store the properties
    private Hashtable properties2 = new Hashtable();


    public MapMessageHandlerBase()
    {
        super(); // Constructor

    }

	// Parses the XML and populate the results into MapMessage by
	// calling the parseXMLHeaderandproperties. This method acuires the lock on current
	// object.
	//clearstate() is called finally
	public synchronized void parseXMLToMessage(Message message,InputSource source) throws JMSException
    {
		// This parse also drives the body callbacks overridden here, which fill properties2. For
		// that reason populateMapMessage has to run afterwards.
		try
		{
		parseXMLHeaderAndProperties(message,source);
		// The cast throws ClassCastException if the message is not a MapMessage.
		populateMapMessage((MapMessage)message);
		}
		finally
		{
		// Without this reset, entries from the previous message would be written into the next one
		// parsed by this handler.
		clearMapState();
		}

    };

    /**
    * Various start elements come here. In this method, corresponding
    * SetXxx methods are chosen based on MessageBody begin mode.
    * @param String, currently being parsed
    * @param the attributes of the parameter
    */
	// call back methods whenever a start tag is encountered
	// in order to find whether the parser is in the message
	// body or not, check is done for messagebody tag.
	//if the startagtag is within the messagebody tag then the name and type of the
	//property is extracted from the attributes .otherwise the super class implementation is called.
    public void startElement(String qName, AttributeList attrs)
    {

		if(qName.equalsIgnoreCase(IXMLConstants.XMLBODY))
		{
			inMessageBody=true;
		}
		else if(inMessageBody)
		{

    			// Key and type come only from attributes. An element without them leaves null
    			// here.
    			propertyName2 =  attrs.getValue(IXMLConstants.PROPERTYNAME);
        		propertyType2  =  attrs.getValue(IXMLConstants.PROPERTYTYPE);
        		propertyValue = "";

		}
        else
            super.startElement(qName, attrs); //  header, property

    };

    /**
     * This is used to get the cdata i.e, propertyvalue after the start tag #cdata for a map message
     *
     */
   public void characters(char[] chars, int start, int len)
   {
		// The parser may split one value into several chunks; they are appended.
		if(inMessageBody)
    		propertyValue = (propertyValue == null ? "" : propertyValue) + new String(chars, start, len);
		else
    		super.characters(chars, start, len);
   };

     /** This method is called whenever a end tag of the element is reached
     * While closing map message, object is created and added to map message
     *
     */
    public void endElement(String qName)
    {
		if(qName.equalsIgnoreCase(IXMLConstants.XMLBODY))
		{
			inMessageBody=false;
		}
		else if(inMessageBody)
		{
			// A later entry with the same name replaces an earlier one. Hashtable.put throws
			// NullPointerException when the name attribute was missing.
			PropertyObject pobj = new PropertyObject(propertyType2, propertyValue); // Create the property value object
        	properties2.put(propertyName2, pobj); // Store it under the property name
		}
		else
  			super.endElement(qName); //  header, property
    };

  	//This method is called after the document has been parsed;
  	//the map message is populated with the values assigned to them.
	private void populateMapMessage(MapMessage mapmessage) throws JMSException
	{
    		// Hashtable enumeration order is unspecified, so entries are set in no fixed order. If
    		// one entry fails, the entries before it stay set on the message.
    		Enumeration enum2= properties2.keys(); // Obtain key set and iterate

	    	while(enum2.hasMoreElements())
    	    {
				String sName =(String)enum2.nextElement(); // Get the property object
	            PropertyObject pobj2 = (PropertyObject)properties2.get(sName);
    	        byte ptype = XMLUtility.convertStringToPropertyType(pobj2.getType());
	   	        String pvalue = pobj2.getValue();

                switch (ptype)  // Based on the type set object in MapMessage
    	        {
	    	        case IXMLConstants.ByteIndex: mapmessage.setByte(sName, XMLUtility.convertStringToByte(pvalue)); break;
        			case IXMLConstants.ShortIndex: mapmessage.setShort(sName, XMLUtility.convertStringToShort(pvalue)); break;
    	    		case IXMLConstants.IntIndex: mapmessage.setInt(sName, XMLUtility.convertStringToInt(pvalue)); break;
        			case IXMLConstants.FloatIndex: mapmessage.setFloat(sName, XMLUtility.convertStringToFloat(pvalue)); break;
		        	case IXMLConstants.DoubleIndex: mapmessage.setDouble(sName, XMLUtility.convertStringToDouble(pvalue)); break;
	        		case IXMLConstants.LongIndex: mapmessage.setLong(sName, XMLUtility.convertStringToLong(pvalue)); break;
        			case IXMLConstants.StringIndex: mapmessage.setString(sName, pvalue); break;
						case IXMLConstants.BoolIndex: mapmessage.setBoolean(sName,  XMLUtility.convertStringToBoolean(pvalue)); break;
		        	// Type names that map to no case here, byte arrays included, abort with
		        	// INVALID_PROPERTY_TYPE.
		        	default: throw new JMSException(IXMLConstants.INVALID_PROPERTY_TYPE);
	        	}
	        }
	 };

	//This method is used to clear the map state.
	// this is called in parse xml method after the message is populated
	private void clearMapState()
	{
    		     propertyName2=null;
	             propertyType2=null;
		         propertyValue = null;
				 properties2.clear();
				 inMessageBody=false;
	 };
}
