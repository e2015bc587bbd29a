/*
 * Names the JMS message kinds twice: as byte codes from 0 to 6 and as their type-name strings.
 */
package pelvibex.jms.services.msg;

public interface MessageTypes 
{
    /**
     * These codes differ from the int codes in PelvibexMessageConstants: here TEXT_MESSAGE is 5
     * and MESSAGE is 0, there TextMessage is 3 and Message is 7, so a value from one scheme means
     * something else in the other.
     */
    public static final byte MESSAGE = 0;
    public static final byte BYTES_MESSAGE = 1;
    public static final byte STREAM_MESSAGE = 2;
    public static final byte OBJECT_MESSAGE = 3;
    public static final byte MAP_MESSAGE = 4;
    public static final byte TEXT_MESSAGE = 5;
    public static final byte XML_MESSAGE = 6;

    public static final String JMSMESSAGE = "Message";
    public static final String BYTESMESSAGE = "BytesMessage";
    public static final String STREAMMESSAGE = "StreamMessage";
    public static final String OBJECTMESSAGE = "ObjectMessage";
    public static final String MAPMESSAGE = "MapMessage";
    public static final String TEXTMESSAGE = "TextMessage";
    public static final String XMLMESSAGE = "XMLMessage";
}
