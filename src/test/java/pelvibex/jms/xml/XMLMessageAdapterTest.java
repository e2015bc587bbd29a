/*
 * Checks XMLTextMessageAdapter and XMLMapMessageAdapter: createXML renders a message,
 * createMessage parses that text into a fresh message, and the test compares headers, properties
 * and body. textRoundTrip wraps that sequence for text messages, and the map tests repeat it
 * inline. Further tests feed text that needs escaping or is long, and XML that must be refused.
 * The same adapter instance is then checked to parse valid input with nothing left from the
 * failure.
 */
package pelvibex.jms.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.TextMessage;

import org.junit.Test;

import pelvibex.jms.services.msg.def.PelvibexMapMessage;
import pelvibex.jms.services.msg.def.PelvibexTextMessage;

/**
 * XML conversion of messages both ways: createXML renders a message, and createMessage(message,
 * xml) fills a fresh message from that XML text.
 */
public class XMLMessageAdapterTest
{
    /**
     * The message returned is the freshly filled one, never the original, so each assertion tests
     * what was parsed from the XML.
     */
    private TextMessage textRoundTrip(TextMessage msg) throws Exception
    {
        XMLTextMessageAdapter adapter = new XMLTextMessageAdapter();
        PelvibexTextMessage back = new PelvibexTextMessage(true);
        adapter.createMessage(back, adapter.createXML(msg, true).toString());
        return back;
    }

    @Test
    public void textMessageKeepsHeaderPropertiesAndBody() throws Exception
    {
        PelvibexTextMessage msg = new PelvibexTextMessage(true);
        msg.setText("hello world");
        msg.setJMSMessageID("ID:42");
        msg.setJMSPriority(7);
        msg.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
        msg.setJMSCorrelationID("corr-1");
        msg.setJMSTimestamp(123456789L);
        msg.setJMSExpiration(987654321L);
        msg.setStringProperty("color", "red");
        msg.setIntProperty("qty", 7);
        // 1L << 40 does not fit in an int, so a long property parsed as an int would fail.
        msg.setLongProperty("big", 1L << 40);
        msg.setShortProperty("s", (short) 3);
        msg.setByteProperty("b", (byte) 4);
        msg.setFloatProperty("f", 1.5f);
        msg.setDoubleProperty("d", 2.5);
        msg.setBooleanProperty("flag", true);

        TextMessage back = textRoundTrip(msg);

        assertEquals("hello world", back.getText());
        assertEquals("ID:42", back.getJMSMessageID());
        assertEquals(7, back.getJMSPriority());
        assertEquals(DeliveryMode.PERSISTENT, back.getJMSDeliveryMode());
        assertEquals("corr-1", back.getJMSCorrelationID());
        assertEquals(123456789L, back.getJMSTimestamp());
        assertEquals(987654321L, back.getJMSExpiration());
        // Every property is read with getObjectProperty, so the XML must carry each value's type,
        // not only its text.
        assertEquals("red", back.getObjectProperty("color"));
        assertEquals(Integer.valueOf(7), back.getObjectProperty("qty"));
        assertEquals(Long.valueOf(1L << 40), back.getObjectProperty("big"));
        assertEquals(Short.valueOf((short) 3), back.getObjectProperty("s"));
        assertEquals(Byte.valueOf((byte) 4), back.getObjectProperty("b"));
        assertEquals(Float.valueOf(1.5f), back.getObjectProperty("f"));
        assertEquals(Double.valueOf(2.5), back.getObjectProperty("d"));
        assertEquals(Boolean.TRUE, back.getObjectProperty("flag"));
    }

    @Test
    public void mapMessageKeepsHeaderPropertiesAndEntries() throws Exception
    {
        PelvibexMapMessage msg = new PelvibexMapMessage(true);
        msg.setJMSPriority(2);
        msg.setStringProperty("color", "blue");
        msg.setString("s", "v");
        // An empty string must come back as an empty string, not as null or a missing item.
        msg.setString("empty", "");
        msg.setInt("i", 42);
        msg.setLong("l", -5L);
        msg.setShort("sh", (short) 9);
        msg.setByte("by", (byte) -1);
        msg.setFloat("f", 2.5f);
        msg.setDouble("d", 1.25);
        msg.setBoolean("b", true);

        XMLMapMessageAdapter adapter = new XMLMapMessageAdapter();
        PelvibexMapMessage back = new PelvibexMapMessage(true);
        adapter.createMessage(back, adapter.createXML(msg, true).toString());

        assertEquals(2, back.getJMSPriority());
        assertEquals("blue", back.getStringProperty("color"));
        assertEquals("v", back.getObject("s"));
        assertEquals("", back.getObject("empty"));
        assertEquals(Integer.valueOf(42), back.getObject("i"));
        assertEquals(Long.valueOf(-5L), back.getObject("l"));
        assertEquals(Short.valueOf((short) 9), back.getObject("sh"));
        assertEquals(Byte.valueOf((byte) -1), back.getObject("by"));
        assertEquals(Float.valueOf(2.5f), back.getObject("f"));
        assertEquals(Double.valueOf(1.25), back.getObject("d"));
        assertEquals(Boolean.TRUE, back.getObject("b"));
    }

    /** Text the parser hands over in several pieces, or that needs escaping, comes back whole. */
    @Test
    public void anyTextSurvivesTheConversion() throws Exception
    {
        StringBuffer longText = new StringBuffer();
        // 3000 numbered chunks make about 32,000 characters, long enough for the parser to hand
        // the text over in several pieces, which the adapter must join.
        for (int i = 0; i < 3000; i++)
            longText.append("chunk ").append(i).append(' ');
        // The first text ends with a newline, and the second holds &, <, > and a quote, all of
        // which must come back unchanged.
        String[] texts = {"line one\nline two\n", "Tom & Jerry <b>bold</b> \"quoted\" >", longText.toString()};

        for (int i = 0; i < texts.length; i++)
        {
            PelvibexTextMessage msg = new PelvibexTextMessage(true);
            msg.setText(texts[i]);
            msg.setStringProperty("p", texts[i]);
            // A header value with markup characters checks escaping outside the body as well.
            msg.setJMSCorrelationID("a&b<c>");

            TextMessage back = textRoundTrip(msg);

            assertEquals(texts[i], back.getText());
            assertEquals(texts[i], back.getStringProperty("p"));
            assertEquals("a&b<c>", back.getJMSCorrelationID());
        }

        PelvibexMapMessage map = new PelvibexMapMessage(true);
        map.setString("k", "x < y & z\nnext");
        // The entry name holds a quote, & and <, so names need escaping as well as values.
        map.setString("a\"b&c<d", "v");
        XMLMapMessageAdapter adapter = new XMLMapMessageAdapter();
        MapMessage back = new PelvibexMapMessage(true);
        adapter.createMessage(back, adapter.createXML(map, false).toString());
        assertEquals("x < y & z\nnext", back.getString("k"));
        assertEquals("v", back.getString("a\"b&c<d"));
    }

    /** A refused message leaves nothing behind for the next one the same adapter parses. */
    @Test
    public void xmlThatIsNotAMessageOfThisKindIsRefused() throws Exception
    {
        PelvibexTextMessage msg = new PelvibexTextMessage(true);
        msg.setText("t");
        msg.setJMSCorrelationID("c");
        String xml = new XMLTextMessageAdapter().createXML(msg, false).toString();
        // Four broken variants of valid XML: a wrong JMSType, an unknown header element, a missing
        // closing root tag, and text cut off before the closing Text tag.
        String[] refused = {
            xml.replace("<JMSType>TextMessage</JMSType>", "<JMSType>MapMessage</JMSType>"),
            xml.replace("<JMSRedelivered>", "<JMSUnknown>x</JMSUnknown><JMSRedelivered>"),
            xml.replace("</JMSMessage>", ""),
            xml.substring(0, xml.indexOf("</Text>")),
        };
        // One adapter instance parses every refused input and then the valid one, so state left by
        // a failed parse would show in the final check.
        XMLTextMessageAdapter adapter = new XMLTextMessageAdapter();
        for (int i = 0; i < refused.length; i++)
        {
            try
            {
                adapter.createMessage(new PelvibexTextMessage(true), refused[i]);
                fail("accepted: " + refused[i]);
            }
            catch (JMSException expected)
            {
            }
        }
        TextMessage back = new PelvibexTextMessage(true);
        adapter.createMessage(back, xml);
        assertEquals("t", back.getText());
        assertEquals("c", back.getJMSCorrelationID());

        try
        {
            // The map adapter must refuse the XML of a text message even though that XML is well
            // formed.
            new XMLMapMessageAdapter().createMessage(new PelvibexTextMessage(true), xml);
            fail("the map adapter filled a text message");
        }
        catch (JMSException expected)
        {
        }
        PelvibexMapMessage map = new PelvibexMapMessage(true);
        map.setInt("stale", 1);
        XMLMapMessageAdapter mapAdapter = new XMLMapMessageAdapter();
        String mapXml = mapAdapter.createXML(map, false).toString();
        try
        {
            // Replacing >1< with >x< makes the int entry unparsable, and the adapter must refuse
            // it.
            mapAdapter.createMessage(new PelvibexMapMessage(true), mapXml.replace(">1<", ">x<"));
            fail("accepted an int that is not a number");
        }
        catch (JMSException expected)
        {
        }
        MapMessage mapBack = new PelvibexMapMessage(true);
        // The valid XML with the entry renamed to fresh is parsed by the adapter that just failed.
        // stale must not appear, so nothing from the refused parse reached this message.
        mapAdapter.createMessage(mapBack, mapXml.replace("\"stale\"", "\"fresh\""));
        assertFalse(mapBack.itemExists("stale"));
    }
}
