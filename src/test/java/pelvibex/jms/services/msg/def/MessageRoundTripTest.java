/*
 * Checks that each message type exercised here (text, map, bytes, stream, object and XML) comes
 * back whole after toByteArray turns it into bytes and
 * PelvibexMessageFactory.generatePelvibexMessage rebuilds a message from them. Each test calls the
 * helpers in the same order: setHeadersAndProperties before the body is written, wire for the
 * round trip, then assertHeadersAndProperties on the rebuilt message. Bytes and stream bodies are
 * reset before they are read. Encrypted bodies are decrypted with the sender's algorithm and key
 * before any body access.
 */
package pelvibex.jms.services.msg.def;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.Test;

import pelvibex.jms.services.msg.PelvibexMessageConstants;

/**
 * Each message type as the client sends it (toStream at the product version, here through
 * toByteArray) and as the other side reads it (PelvibexMessageFactory.generatePelvibexMessage):
 * headers, properties and body arrive intact, also compressed and encrypted.
 */
public class MessageRoundTripTest
{
    /**
     * The factory picks the concrete class from the bytes alone, so the instanceof checks in the
     * tests verify that choice as well as the content.
     */
    private static PelvibexMessage wire(PelvibexMessage msg) throws Exception
    {
        return (PelvibexMessage) PelvibexMessageFactory.generatePelvibexMessage(msg.toByteArray());
    }

    /**
     * None of these values is a default. The expiration 99999999999 is above the int range (about
     * 2.1e9), so a long header cut down to 32 bits would fail the check.
     */
    private static void setHeadersAndProperties(PelvibexMessage msg) throws Exception
    {
        msg.setJMSPriority(7);
        msg.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
        msg.setJMSCorrelationID("corr-1");
        msg.setJMSTimestamp(123456789L);
        msg.setJMSExpiration(99999999999L);
        msg.setStringProperty("color", "red");
        msg.setIntProperty("qty", 7);
    }

    /**
     * qty is read through getObjectProperty, so the decoded value must keep its Integer class and
     * not merely convert to 7.
     */
    private static void assertHeadersAndProperties(PelvibexMessage msg) throws Exception
    {
        assertEquals(7, msg.getJMSPriority());
        assertEquals(DeliveryMode.PERSISTENT, msg.getJMSDeliveryMode());
        assertEquals("corr-1", msg.getJMSCorrelationID());
        assertEquals(123456789L, msg.getJMSTimestamp());
        assertEquals(99999999999L, msg.getJMSExpiration());
        assertEquals("red", msg.getStringProperty("color"));
        assertEquals(Integer.valueOf(7), msg.getObjectProperty("qty"));
    }

    @Test
    public void textMessage() throws Exception
    {
        PelvibexTextMessage msg = new PelvibexTextMessage(true);
        setHeadersAndProperties(msg);
        // The body holds characters outside ASCII, so a body written in a single-byte encoding
        // would not compare equal.
        msg.setText("h\u00e9llo w\u00f6rld");

        PelvibexMessage got = wire(msg);

        // The class check comes first, so the TextMessage cast further on cannot fail silently.
        assertTrue(got instanceof TextMessage);
        assertHeadersAndProperties(got);
        assertEquals("h\u00e9llo w\u00f6rld", ((TextMessage) got).getText());
    }

    @Test
    public void mapMessage() throws Exception
    {
        PelvibexMapMessage msg = new PelvibexMapMessage(true);
        setHeadersAndProperties(msg);
        msg.setString("s", "v");
        msg.setInt("i", 42);
        msg.setLong("l", -5L);
        msg.setDouble("d", 1.25);
        msg.setFloat("f", 2.5f);
        msg.setShort("sh", (short) 9);
        msg.setByte("by", (byte) -1);
        msg.setChar("c", 'Z');
        msg.setBoolean("b", true);
        // There is one entry per JMS map type. Each one is read back with getObject, so the boxed
        // class must match as well as the value: 2.5f must come back as a Float, not a Double.
        msg.setBytes("y", new byte[] {1, 2, 3});

        MapMessage got = (MapMessage) wire(msg);

        assertHeadersAndProperties((PelvibexMessage) got);
        assertEquals("v", got.getObject("s"));
        assertEquals(Integer.valueOf(42), got.getObject("i"));
        assertEquals(Long.valueOf(-5L), got.getObject("l"));
        assertEquals(Double.valueOf(1.25), got.getObject("d"));
        assertEquals(Float.valueOf(2.5f), got.getObject("f"));
        assertEquals(Short.valueOf((short) 9), got.getObject("sh"));
        assertEquals(Byte.valueOf((byte) -1), got.getObject("by"));
        assertEquals(Character.valueOf('Z'), got.getObject("c"));
        assertEquals(Boolean.TRUE, got.getObject("b"));
        // Arrays compare by reference under equals, so the byte entry needs assertArrayEquals.
        assertArrayEquals(new byte[] {1, 2, 3}, got.getBytes("y"));
    }

    @Test
    public void bytesMessage() throws Exception
    {
        PelvibexBytesMessage msg = new PelvibexBytesMessage(true);
        setHeadersAndProperties(msg);
        msg.writeInt(5);
        msg.writeUTF("h\u00e9llo");
        msg.writeDouble(3.5);
        msg.writeBytes(new byte[] {9, 8});
        msg.writeLong(1L << 50);

        BytesMessage got = (BytesMessage) wire(msg);
        // Under JMS, reset puts the received body into read-only mode at its start, and no read
        // may come before it.
        got.reset();

        assertHeadersAndProperties((PelvibexMessage) got);
        assertEquals(5, got.readInt());
        assertEquals("h\u00e9llo", got.readUTF());
        assertEquals(3.5, got.readDouble(), 0);
        // writeBytes writes the raw bytes with no length in front, so the two bytes come back as
        // two readByte calls in the order written.
        assertEquals(9, got.readByte());
        assertEquals(8, got.readByte());
        assertEquals(1L << 50, got.readLong());
        // After the long the body must be exhausted. One more readByte must raise
        // MessageEOFException, which shows that nothing extra was serialised.
        try
        {
            got.readByte();
            fail("read past the end of the body");
        }
        catch (MessageEOFException expected)
        {
        }
    }

    @Test
    public void streamMessage() throws Exception
    {
        PelvibexStreamMessage msg = new PelvibexStreamMessage(true);
        setHeadersAndProperties(msg);
        msg.writeInt(5);
        msg.writeString("str");
        // A null string element must be read back as null, not as an empty string.
        msg.writeString(null);
        msg.writeBytes(new byte[] {9, 8});
        msg.writeObject(Long.valueOf(77));
        msg.writeBoolean(true);

        StreamMessage got = (StreamMessage) wire(msg);
        got.reset();

        assertHeadersAndProperties((PelvibexMessage) got);
        assertEquals(5, got.readInt());
        assertEquals("str", got.readString());
        assertEquals(null, got.readString());
        // A byte array element written with writeBytes is returned whole by readObject.
        assertArrayEquals(new byte[] {9, 8}, (byte[]) got.readObject());
        // 77 was written as a Long object, so readLong takes it with no conversion.
        assertEquals(77L, got.readLong());
        assertTrue(got.readBoolean());
        try
        {
            got.readObject();
            fail("read past the end of the body");
        }
        catch (MessageEOFException expected)
        {
        }
    }

    @Test
    public void objectMessage() throws Exception
    {
        PelvibexObjectMessage msg = new PelvibexObjectMessage(true);
        setHeadersAndProperties(msg);
        // The Vector and its elements are Serializable, and Vector.equals compares element by
        // element, so the check below tests the deserialised copy by value.
        Vector body = new Vector(Arrays.asList(new Object[] {"a", Integer.valueOf(2)}));
        msg.setObject(body);

        ObjectMessage got = (ObjectMessage) wire(msg);

        assertHeadersAndProperties((PelvibexMessage) got);
        assertEquals(body, got.getObject());
    }

    @Test
    public void xmlMessage() throws Exception
    {
        PelvibexXMLMessage msg = new PelvibexXMLMessage(true);
        setHeadersAndProperties(msg);
        msg.setText("<order><item qty=\"7\">pen</item></order>");

        PelvibexMessage got = wire(msg);

        assertTrue(got instanceof PelvibexXMLMessage);
        // The message-type code must survive the wire, as well as the class.
        assertEquals(6, got.getMessageType());
        assertHeadersAndProperties(got);
        assertEquals("<order><item qty=\"7\">pen</item></order>", ((TextMessage) got).getText());
        try
        {
            // setText on an XML message parses the text. Text that is not XML must fail with the
            // INVALID_XML error code, not be stored.
            new PelvibexXMLMessage(true).setText("not xml");
            fail("an XML message took a text that is not XML");
        }
        catch (JMSException expected)
        {
            assertEquals("INVALID_XML", expected.getErrorCode());
        }
    }

    /** Property values are kept as bytes (util.Converter) and must decode to the same type and value. */
    @Test
    public void everyPropertyTypeSurvivesTheWire() throws Exception
    {
        PelvibexTextMessage msg = new PelvibexTextMessage(true);
        msg.setText("p");
        // The widths are chosen to expose sign and byte-order errors: -300 needs both bytes of a
        // short, -70000 more than two bytes, and -(1L << 40) more than four. The empty string
        // checks a zero-length value.
        Object[] values = {
            Byte.valueOf((byte) -5), Short.valueOf((short) -300), Integer.valueOf(-70000), Long.valueOf(-(1L << 40)),
            Float.valueOf(-1.5f), Double.valueOf(Math.PI), Boolean.TRUE, Boolean.FALSE, "s\u00e9", "",
        };
        for (int i = 0; i < values.length; i++)
            msg.setObjectProperty("p" + i, values[i]);

        PelvibexMessage got = wire(msg);

        for (int i = 0; i < values.length; i++)
            assertEquals("p" + i, values[i], got.getObjectProperty("p" + i));
    }

    /** A map whose encryption property is false is sent with its entries, not with an empty body. */
    @Test
    public void mapWithEncryptionSwitchedOffKeepsItsEntries() throws Exception
    {
        PelvibexMapMessage msg = new PelvibexMapMessage(true);
        msg.setString("k", "plain value");
        // Encryption is switched off after the entry is written, and the serialised map must still
        // carry it.
        msg.enableEncryption(false);

        // ISO-8859-1 maps each byte to one char, so the search finds the value's bytes wherever
        // they sit in the serialised form.
        assertTrue(new String(msg.toByteArray(), "ISO-8859-1").contains("plain value"));
    }

    /** An empty string read back from a stream message is empty, and a null stays null. */
    @Test
    public void streamKeepsEmptyStringApartFromNull() throws Exception
    {
        PelvibexStreamMessage msg = new PelvibexStreamMessage(true);
        // The writes mix writeString and writeObject, and the reads mix readString and readObject,
        // so empty and null are each checked through both paths.
        msg.writeString("");
        msg.writeObject("");
        msg.writeString(null);
        msg.writeString("");

        StreamMessage got = (StreamMessage) wire(msg);
        got.reset();

        assertEquals("", got.readString());
        assertEquals("", got.readObject());
        // The third element was written as a null string and must come back as null from
        // readObject.
        assertEquals(null, got.readObject());
        assertEquals("", got.readObject());
    }

    /** Property and map names are written with the length of their encoded bytes. */
    @Test
    public void nonAsciiNamesSurviveTheWire() throws Exception
    {
        PelvibexMapMessage msg = new PelvibexMapMessage(true);
        // If a non-ASCII name encodes to more bytes than it has characters, a length counted in
        // characters would misplace every later field. The ASCII names written after each
        // non-ASCII one detect that.
        msg.setStringProperty("gr\u00f6\u00dfe", "L");
        msg.setIntProperty("qty", 7);
        msg.setString("st\u00fcck", "v");
        msg.setInt("i", 42);

        MapMessage got = (MapMessage) wire(msg);

        assertEquals("L", got.getStringProperty("gr\u00f6\u00dfe"));
        assertEquals(7, got.getIntProperty("qty"));
        assertEquals("v", got.getString("st\u00fcck"));
        assertEquals(42, got.getInt("i"));
    }

    /** A message encrypted without naming an algorithm or key gets AES with the default key. */
    @Test
    public void defaultEncryptionIsAes() throws Exception
    {
        PelvibexTextMessage sent = new PelvibexTextMessage(true);
        sent.setText("plain");
        // enableEncryption is called with no algorithm or key. Decrypting with AES and
        // DEFAULT_ENCRYPTION_KEY must then restore the text.
        sent.enableEncryption();
        PelvibexMessage got = wire(sent);
        got.decrypt("AES", PelvibexMessageConstants.DEFAULT_ENCRYPTION_KEY);
        assertEquals("plain", ((TextMessage) got).getText());
    }

    /**
     * The sender enables encryption (AES with the destination key) and compression per message;
     * the receiver decrypts with the same pair. Until then the body is neither on the wire in clear
     * nor readable.
     */
    @Test
    public void compressedAndEncryptedBodiesArriveReadable() throws Exception
    {
        // The modes are compression only, encryption only, and both. The two flags below are taken
        // from the mode names.
        String[] modes = {"compress", "encrypt", "encrypt+compress"};
        StringBuffer text = new StringBuffer();
        // 200 repeats of the 12-character phrase give a 2400-character body that compresses well
        // and holds the searched pair many times.
        for (int i = 0; i < 200; i++)
            text.append("secret body ");

        for (int k = 0; k < modes.length; k++)
        {
            // "encrypt+compress" both starts with encrypt and ends with compress, so it sets both
            // flags. The other two modes each set one.
            boolean encrypt = modes[k].startsWith("encrypt");
            boolean compress = modes[k].endsWith("compress");
            // Each message type carries the same text in its own body form. Index 1 is the XML
            // message, whose text is wrapped in an element, so its expected body differs.
            PelvibexMessage[] sent = {
                new PelvibexTextMessage(true), new PelvibexXMLMessage(true), new PelvibexMapMessage(true),
                new PelvibexBytesMessage(true), new PelvibexStreamMessage(true), new PelvibexObjectMessage(true),
            };
            ((TextMessage) sent[0]).setText(text.toString());
            ((TextMessage) sent[1]).setText("<a>" + text + "</a>");
            ((MapMessage) sent[2]).setString("k", text.toString());
            ((BytesMessage) sent[3]).writeUTF(text.toString());
            ((StreamMessage) sent[4]).writeString(text.toString());
            ((ObjectMessage) sent[5]).setObject(text.toString());

            for (int i = 0; i < sent.length; i++)
            {
                String what = modes[k] + " " + sent[i].getClass().getName();
                if (encrypt)
                    sent[i].enableEncryption("AES", "destination-key");
                if (compress)
                    sent[i].enableCompression(9, 0);
                byte[] raw = sent[i].toByteArray();
                // No mode may leave two adjacent repeats readable in the bytes. ISO-8859-1 keeps
                // one char per byte, so the search sees the raw output.
                assertFalse(what, new String(raw, "ISO-8859-1").contains("secret body secret body"));

                PelvibexMessage got = (PelvibexMessage) PelvibexMessageFactory.generatePelvibexMessage(raw);
                // Only text-type messages (text and XML) are checked for MESSAGE_NOT_DECRYPTED
                // before decryption. The other types are decrypted straight away.
                if (encrypt)
                {
                    if (got instanceof TextMessage)
                    {
                        try
                        {
                            ((TextMessage) got).getText();
                            fail(what + ": readable before decrypt");
                        }
                        catch (JMSException expected)
                        {
                            assertEquals("MESSAGE_NOT_DECRYPTED", expected.getErrorCode());
                        }
                    }
                    // Decryption uses the same algorithm and key pair that enableEncryption got on
                    // the sending side.
                    got.decrypt("AES", "destination-key");
                }
                String body;
                // The XML message is a TextMessage, so it takes this first branch.
                if (got instanceof TextMessage)
                    body = ((TextMessage) got).getText();
                else if (got instanceof MapMessage)
                    body = ((MapMessage) got).getString("k");
                else if (got instanceof BytesMessage)
                {
                    ((BytesMessage) got).reset();
                    body = ((BytesMessage) got).readUTF();
                }
                else if (got instanceof StreamMessage)
                {
                    ((StreamMessage) got).reset();
                    body = ((StreamMessage) got).readString();
                }
                else
                    body = (String) ((ObjectMessage) got).getObject();
                // The assertion message names the mode and class, so a failure points at the exact
                // combination.
                assertEquals(what, i == 1 ? "<a>" + text + "</a>" : text.toString(), body);
            }
        }
    }
}
