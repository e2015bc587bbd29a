/*
 * Checks that Converter's fixed-width encoders write exactly the bytes java.io.DataOutputStream
 * writes, and that its decoders read them back. Each value starts where the previous one ended, so
 * the buffer must equal the stream's output byte for byte.
 */
package pelvibex.jms.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * Converter encodes message properties and map entries, and decodes lengths the server writes
 * with DataOutput (the HTTP handshake), so its encodings must be DataOutput's: fixed width,
 * big-endian.
 */
public class ConverterTest
{
    @Test
    public void encodingsAreThoseOfDataOutput() throws Exception
    {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(expected);
        out.writeBoolean(true);
        out.writeByte(-2);
        out.writeShort(-300);
        // A char above 0xFF fills both of its bytes, which tests their order.
        out.writeChar('\u20ac');
        out.writeInt(0x12345678);
        out.writeLong(-(1L << 40) - 7);
        out.writeFloat(-1.5f);
        out.writeDouble(Math.PI);

        // The offsets follow DataOutput widths: 1+1+2+2+4+8+4+8 gives 30, and the long at 10 ends
        // at 18.
        byte[] b = new byte[30];
        Converter.booleanToBytes(true, b, 0);
        Converter.byteToBytes((byte) -2, b, 1);
        Converter.shortToBytes((short) -300, b, 2);
        Converter.charToBytes('\u20ac', b, 4);
        Converter.intToBytes(0x12345678, b, 6);
        Converter.longToBytes(-(1L << 40) - 7, b, 10);
        Converter.floatToBytes(-1.5f, b, 18);
        Converter.doubleToBytes(Math.PI, b, 22);
        assertArrayEquals(expected.toByteArray(), b);

        assertEquals(true, Converter.bytesToBoolean(b, 0));
        assertEquals(-2, Converter.bytesToByte(b, 1));
        assertEquals(-300, Converter.bytesToShort(b, 2));
        assertEquals('\u20ac', Converter.bytesToChar(b, 4));
        assertEquals(0x12345678, Converter.bytesToInt(b, 6));
        assertEquals(-(1L << 40) - 7, Converter.bytesToLong(b, 10));
        assertEquals(-1.5f, Converter.bytesToFloat(b, 18), 0);
        assertEquals(Math.PI, Converter.bytesToDouble(b, 22), 0);
    }
}
