package pelvibex.jms.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * Growable write buffer for message bodies and property tables, encoding as DataOutputStream does
 * (big-endian, writeUTF in modified UTF-8 behind a 2-byte length). getLength() is the exact number
 * of bytes written.
 */
public class RecyclableBufferedObjectOutputStream implements DataOutput
{
    private static final int INITIAL_SIZE = 256;

    private byte[] m_buf;
    private int m_count;

    private RecyclableBufferedObjectOutputStream()
    {
        m_buf = new byte[INITIAL_SIZE];
        m_count = 0;
    }

    /**
     * Hands out an empty buffer. Callers keep the buffers they get and never give them back, so
     * each call makes a new one.
     */
    public static RecyclableBufferedObjectOutputStream getObject()
    {
        return new RecyclableBufferedObjectOutputStream();
    }

    /**
     * Number of bytes written.
     */
    public int getLength()
    {
        return m_count;
    }

    /**
     * Empties the buffer.
     */
    public void reset()
    {
        m_count = 0;
    }

    /**
     * Empties the buffer (same as reset).
     */
    public void clear()
    {
        m_count = 0;
    }

    /**
     * Writes all bytes to out.
     */
    public void copyTo(DataOutput out) throws IOException
    {
        out.write(m_buf, 0, m_count);
    }

    /**
     * Appends all bytes to other.
     */
    public void copyToStream(RecyclableBufferedObjectOutputStream other)
    {
        other.append(m_buf, 0, m_count);
    }

    /**
     * Makes other hold a copy of these bytes (other's earlier content is dropped).
     */
    public void cloneTo(RecyclableBufferedObjectOutputStream other) throws IOException
    {
        other.reset();
        other.append(m_buf, 0, m_count);
    }

    /**
     * Copies the bytes into dest, which must hold at least getLength() bytes.
     */
    public void fillByteArray(byte[] dest) throws IOException
    {
        System.arraycopy(m_buf, 0, dest, 0, m_count);
    }

    /**
     * Loads a copy of these bytes into in, positioned at the start, for reading. This buffer keeps
     * its bytes.
     */
    public void transferTo(RecyclableBufferedObjectInputStream in) throws IOException
    {
        in.fillTheStream(new DataInputStream(new ByteArrayInputStream(m_buf, 0, m_count)), m_count);
    }

    private void ensureCapacity(int needed)
    {
        if (needed > m_buf.length)
        {
            int newLength = m_buf.length << 1;
            if (newLength < needed)
                newLength = needed;
            byte[] newBuf = new byte[newLength];
            System.arraycopy(m_buf, 0, newBuf, 0, m_count);
            m_buf = newBuf;
        }
    }

    private void append(byte[] b, int off, int len)
    {
        ensureCapacity(m_count + len);
        System.arraycopy(b, off, m_buf, m_count, len);
        m_count += len;
    }

    public void write(int b) throws IOException
    {
        writeByte(b);
    }

    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        if (off < 0 || len < 0 || off + len > b.length)
            throw new IndexOutOfBoundsException();
        append(b, off, len);
    }

    public void writeBoolean(boolean v) throws IOException
    {
        writeByte(v ? 1 : 0);
    }

    public void writeByte(int v)
    {
        ensureCapacity(m_count + 1);
        m_buf[m_count++] = (byte) v;
    }

    public void writeShort(int v) throws IOException
    {
        ensureCapacity(m_count + 2);
        m_buf[m_count++] = (byte) (v >>> 8);
        m_buf[m_count++] = (byte) v;
    }

    public void writeChar(int v) throws IOException
    {
        writeShort(v);
    }

    public void writeInt(int v) throws IOException
    {
        ensureCapacity(m_count + 4);
        m_buf[m_count++] = (byte) (v >>> 24);
        m_buf[m_count++] = (byte) (v >>> 16);
        m_buf[m_count++] = (byte) (v >>> 8);
        m_buf[m_count++] = (byte) v;
    }

    public void writeLong(long v) throws IOException
    {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    public void writeFloat(float v) throws IOException
    {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v) throws IOException
    {
        writeLong(Double.doubleToLongBits(v));
    }

    /**
     * Low byte of each char, as DataOutputStream.writeBytes.
     */
    public void writeBytes(String s) throws IOException
    {
        int len = s.length();
        ensureCapacity(m_count + len);
        for (int i = 0; i < len; i++)
            m_buf[m_count++] = (byte) s.charAt(i);
    }

    public void writeChars(String s) throws IOException
    {
        int len = s.length();
        for (int i = 0; i < len; i++)
            writeShort(s.charAt(i));
    }

    /**
     * Modified UTF-8 with a 2-byte length, as DataOutputStream.writeUTF.
     */
    public void writeUTF(String str) throws IOException
    {
        int strlen = str.length();
        int utflen = 0;
        for (int i = 0; i < strlen; i++)
        {
            int c = str.charAt(i);
            if (c >= 0x0001 && c <= 0x007F)
                utflen++;
            else if (c > 0x07FF)
                utflen += 3;
            else
                utflen += 2;
        }
        if (utflen > 65535)
            throw new UTFDataFormatException("encoded string too long: " + utflen + " bytes");

        ensureCapacity(m_count + utflen + 2);
        m_buf[m_count++] = (byte) (utflen >>> 8);
        m_buf[m_count++] = (byte) utflen;
        for (int i = 0; i < strlen; i++)
        {
            int c = str.charAt(i);
            if (c >= 0x0001 && c <= 0x007F)
            {
                m_buf[m_count++] = (byte) c;
            }
            else if (c > 0x07FF)
            {
                m_buf[m_count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                m_buf[m_count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                m_buf[m_count++] = (byte) (0x80 | (c & 0x3F));
            }
            else
            {
                m_buf[m_count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                m_buf[m_count++] = (byte) (0x80 | (c & 0x3F));
            }
        }
    }
}
