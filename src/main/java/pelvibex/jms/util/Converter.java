package pelvibex.jms.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Fixed-width big-endian codec between primitives and byte arrays (the same byte order as
 * DataOutput): boolean and byte 1 byte, short and char 2, int and float 4, long and double 8.
 * Also Java serialization of objects, and the normal form of names sent to the server.
 */
public class Converter
{
    private Converter()
    {
    }

    public static void booleanToBytes(boolean value, byte[] dest, int offset)
    {
        dest[offset] = (byte) (value ? 1 : 0);
    }

    public static boolean bytesToBoolean(byte[] src, int offset)
    {
        return src[offset] != 0;
    }

    public static void byteToBytes(byte value, byte[] dest, int offset)
    {
        dest[offset] = value;
    }

    public static byte bytesToByte(byte[] src, int offset)
    {
        return src[offset];
    }

    public static void shortToBytes(short value, byte[] dest, int offset)
    {
        dest[offset] = (byte) (value >>> 8);
        dest[offset + 1] = (byte) value;
    }

    public static short bytesToShort(byte[] src, int offset)
    {
        return (short) (((src[offset] & 0xFF) << 8) | (src[offset + 1] & 0xFF));
    }

    public static void charToBytes(char value, byte[] dest, int offset)
    {
        dest[offset] = (byte) (value >>> 8);
        dest[offset + 1] = (byte) value;
    }

    public static char bytesToChar(byte[] src, int offset)
    {
        return (char) (((src[offset] & 0xFF) << 8) | (src[offset + 1] & 0xFF));
    }

    public static void intToBytes(int value, byte[] dest, int offset)
    {
        dest[offset] = (byte) (value >>> 24);
        dest[offset + 1] = (byte) (value >>> 16);
        dest[offset + 2] = (byte) (value >>> 8);
        dest[offset + 3] = (byte) value;
    }

    public static int bytesToInt(byte[] src, int offset)
    {
        return ((src[offset] & 0xFF) << 24) | ((src[offset + 1] & 0xFF) << 16)
                | ((src[offset + 2] & 0xFF) << 8) | (src[offset + 3] & 0xFF);
    }

    public static void longToBytes(long value, byte[] dest, int offset)
    {
        intToBytes((int) (value >>> 32), dest, offset);
        intToBytes((int) value, dest, offset + 4);
    }

    public static long bytesToLong(byte[] src, int offset)
    {
        return ((bytesToInt(src, offset) & 0xFFFFFFFFL) << 32) | (bytesToInt(src, offset + 4) & 0xFFFFFFFFL);
    }

    public static void floatToBytes(float value, byte[] dest, int offset)
    {
        intToBytes(Float.floatToIntBits(value), dest, offset);
    }

    public static float bytesToFloat(byte[] src, int offset)
    {
        return Float.intBitsToFloat(bytesToInt(src, offset));
    }

    public static void doubleToBytes(double value, byte[] dest, int offset)
    {
        longToBytes(Double.doubleToLongBits(value), dest, offset);
    }

    public static double bytesToDouble(byte[] src, int offset)
    {
        return Double.longBitsToDouble(bytesToLong(src, offset));
    }

    /**
     * Java serialization of obj.
     */
    public static byte[] objecttoBytes(Object obj) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Inverse of objecttoBytes.
     */
    public static Object bytesToObject(byte[] data) throws IOException, ClassNotFoundException
    {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try
        {
            return in.readObject();
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Normal form of a name (client id, user name, destination or subscription name) as the
     * server keeps it: upper case, the way metadata names are stored. null stays null.
     */
    public static String toPelvibexJMSString(String str)
    {
        if (str == null)
            return null;
        return str.toUpperCase();
    }
}
