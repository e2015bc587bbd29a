package pelvibex.jms.gms.tgms.def;

/**
 * A <code>GMSOutputStream</code> is a <code>ByteArrayOutputStream</code> that implements
 * <code>DataOutput</code>; the counterpart of <code>GMSInputStream</code>. Values are written
 * big-endian, strings in the modified UTF-8 form that <code>GMSInputStream.readUTF</code> reads.
 */
public class GMSOutputStream extends java.io.ByteArrayOutputStream implements java.io.DataOutput
{

    /**
     * It is same as <code>ByteArrayOutputStream()</code>
     */
    public GMSOutputStream()
    {
        super();
    }

    public void writeBoolean(boolean v) throws java.io.IOException
    {
        write(v ? 1 : 0);
    }

    public void writeByte(int v) throws java.io.IOException
    {
        write(v);
    }

    public void writeShort(int v) throws java.io.IOException
    {
        write((v >>> 8) & 0xFF);
        write(v & 0xFF);
    }

    public void writeChar(int v) throws java.io.IOException
    {
        write((v >>> 8) & 0xFF);
        write(v & 0xFF);
    }

    public void writeInt(int v) throws java.io.IOException
    {
        write((v >>> 24) & 0xFF);
        write((v >>> 16) & 0xFF);
        write((v >>> 8) & 0xFF);
        write(v & 0xFF);
    }

    public void writeLong(long v) throws java.io.IOException
    {
        // High word first, as GMSInputStream.readLong reads it.
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    public void writeFloat(float v) throws java.io.IOException
    {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v) throws java.io.IOException
    {
        writeLong(Double.doubleToLongBits(v));
    }

    /**
     * Writes the low byte of each char.
     */
    public void writeBytes(String s) throws java.io.IOException
    {
        int len = s.length();
        for (int i = 0; i < len; i++)
        {
            write((byte) s.charAt(i));
        }
    }

    public void writeChars(String s) throws java.io.IOException
    {
        int len = s.length();
        for (int i = 0; i < len; i++)
        {
            writeChar(s.charAt(i));
        }
    }

    /**
     * Writes a two-byte length (counting encoded bytes) followed by the string in modified UTF-8:
     * chars 0x0001-0x007F take one byte, 0x0000 and 0x0080-0x07FF two, the rest three.
     * @throws java.io.UTFDataFormatException if the encoded form is longer than 65535 bytes.
     */
    public void writeUTF(String str) throws java.io.IOException
    {
        int strlen = str.length();
        int utflen = 0;
        int c;

        for (int i = 0; i < strlen; i++)
        {
            c = str.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F))
            {
                utflen++;
            }
            else if (c > 0x07FF)
            {
                utflen += 3;
            }
            else
            {
                utflen += 2;
            }
        }

        if (utflen > 65535)
        {
            throw new java.io.UTFDataFormatException();
        }

        writeShort(utflen);
        for (int i = 0; i < strlen; i++)
        {
            c = str.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F))
            {
                write(c);
            }
            else if (c > 0x07FF)
            {
                write(0xE0 | ((c >> 12) & 0x0F));
                write(0x80 | ((c >> 6) & 0x3F));
                write(0x80 | (c & 0x3F));
            }
            else
            {
                write(0xC0 | ((c >> 6) & 0x1F));
                write(0x80 | (c & 0x3F));
            }
        }
    }
}
