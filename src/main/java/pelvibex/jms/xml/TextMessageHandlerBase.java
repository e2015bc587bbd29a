package pelvibex.jms.xml;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.xml.sax.AttributeList;
import org.xml.sax.InputSource;

// The default behavior that is provided by the Handlerbase, is to do nothing.
// Users are free to override the methods in HandlerBase to do something useful.

class TextMessageHandlerBase extends MessageHandlerBase
{
	// String to store the text message
    private String text ="";

	// boolean to decide whether parser is in mesageboby or not
    private boolean inBody = false;

    public TextMessageHandlerBase()
    {
        super(); // Contructor
    }


	// Parses the XML and populate the results into TextMessage by
	// calling the parseXMLHeaderandproperties. This method acuires the lock on current
	// object.
	// clearstate() is called finally
	public synchronized void parseXMLToMessage(Message message,InputSource source) throws JMSException
    {
        try
        {
		// This parse also drives the body callbacks below, which set text.
		parseXMLHeaderAndProperties(message , source);
        // The cast throws ClassCastException if the message is not a TextMessage.
        setMessageText((TextMessage)message);
        }
        finally
        {
        clearTextState();
        }
    };

    /**
     * For Text messages, the only start element we are bothered about the
     * start of the text message body. Otherwise the super class handles it.
     */
    public void startElement(String qName, AttributeList attrs)
    {

        // Start tags nested inside the body are ignored and never reach the header or property
        // handling.
        if(qName.equalsIgnoreCase(IXMLConstants.XMLBODY))
        {
            inBody = true;  // Next element is cdata i.e, the text, we start body now
            text = "";
        }
        else
            if(!inBody) super.startElement(qName, attrs); //  header, property
            else text = ""; // the Text element: its character data is the body
    };


    /**
     * This method is to get the cdata of the xml.
     * Outside the body the super class handles it.
     */
    public void characters(char[] chars, int start, int len)
    {
        if(inBody)
		{
            // The parser may deliver the body in several chunks; they are appended.
            text = text + new String(chars, start, len);
		}
        else
            super.characters(chars, start,len);
    };


    public void endElement(String qName)
    {
        // The first end tag after the body starts, even that of a nested element, ends the body.
        if(inBody)
            inBody = false; // No more text, body ended
        else
            super.endElement(qName); // Pass on to super class's end tag
    };

	//This method is clears the text message .
	//this is called in parse xml method after the text has been set.
    private void clearTextState()
    {
        // Cleared so the next parse does not set this message's text again.
        text = null;
        inBody = false;
    };


	//sets the text message values parsed for a text message
    private void setMessageText(TextMessage msg) throws JMSException
    {
        msg.setText(text);

    };

}
