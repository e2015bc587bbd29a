/*
 * Appends primitives and strings at m_count in m_buf, calling ensureCapacity for the full size
 * before filling any byte. A write therefore never stops part way for lack of room. m_buf and
 * m_count are protected, so subclasses see the buffer and the count of valid bytes directly.
 */
package pelvibex.jms.util;

import java.io.DataOutput;
import java.io.UTFDataFormatException;

/**
 * Growable in-memory byte buffer written as a DataOutput. The encoding is exactly that of
 * DataOutputStream: big-endian, and writeUTF in modified UTF-8 behind a 2-byte length.
 * OptByteArrayOutputStream (the KRPC wire buffer) extends it and RecyclableBufferedObjectOutputStream
 * (the message-body buffer) writes through one; each keeps its own instances, nothing is pooled.
 */
class ByteArrayDataOutput implements DataOutput
{
    /**
     * Only the first m_count bytes hold written data; the rest of the array is spare capacity.
     */
    protected byte[] m_buf;
    protected int m_count;

    ByteArrayDataOutput(int size)
    {
        m_buf = new byte[size];
        m_count = 0;
    }

    void ensureCapacity(int needed)
    {
        if (needed > m_buf.length)
        {
            // Growth doubles the array. For example, length 16 and count 14 become 32 when
            // writeInt needs 18. If doubling falls short, as when appending 100 bytes to 16, or
            // the shift overflows negative or a size of 0 doubles to 0, the needed size is used.
            int newLength = m_buf.length << 1;
            if (newLength < needed)
                newLength = needed;
            byte[] newBuf = new byte[newLength];
            // Only the m_count used bytes are copied to the new array.
            System.arraycopy(m_buf, 0, newBuf, 0, m_count);
            m_buf = newBuf;
        }
    }

    /**
     * Appends len bytes of b from off, without checking the bounds.
     */
    void append(byte[] b, int off, int len)
    {
        ensureCapacity(m_count + len);
        System.arraycopy(b, off, m_buf, m_count, len);
        m_count += len;
    }

    public void write(int b)
    {
        ensureCapacity(m_count + 1);
        m_buf[m_count++] = (byte) b;
    }

    public void write(byte[] b)
    {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len)
    {
        // Bounds are checked here so that append's unchecked copy only receives valid ranges; len
        // 0 writes nothing.
        if (off < 0 || len < 0 || off + len > b.length)
            throw new IndexOutOfBoundsException();
        append(b, off, len);
    }

    public void writeBoolean(boolean v)
    {
        write(v ? 1 : 0);
    }

    public void writeByte(int v)
    {
        write(v);
    }

    public void writeShort(int v)
    {
        ensureCapacity(m_count + 2);
        // Big-endian order, high byte first: writeShort(0x1234) gives 12 34, and the upper 16 bits
        // of v are dropped.
        m_buf[m_count++] = (byte) (v >>> 8);
        m_buf[m_count++] = (byte) v;
    }

    public void writeChar(int v)
    {
        writeShort(v);
    }

    public void writeInt(int v)
    {
        ensureCapacity(m_count + 4);
        // writeInt(258) appends 00 00 01 02.
        m_buf[m_count++] = (byte) (v >>> 24);
        m_buf[m_count++] = (byte) (v >>> 16);
        m_buf[m_count++] = (byte) (v >>> 8);
        m_buf[m_count++] = (byte) v;
    }

    public void writeLong(long v)
    {
        ensureCapacity(m_count + 8);
        m_buf[m_count++] = (byte) (v >>> 56);
        m_buf[m_count++] = (byte) (v >>> 48);
        m_buf[m_count++] = (byte) (v >>> 40);
        m_buf[m_count++] = (byte) (v >>> 32);
        m_buf[m_count++] = (byte) (v >>> 24);
        m_buf[m_count++] = (byte) (v >>> 16);
        m_buf[m_count++] = (byte) (v >>> 8);
        m_buf[m_count++] = (byte) v;
    }

    public void writeFloat(float v)
    {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v)
    {
        writeLong(Double.doubleToLongBits(v));
    }

    /**
     * Low byte of each char, as DataOutputStream.writeBytes.
     */
    public void writeBytes(String s)
    {
        int len = s.length();
        ensureCapacity(m_count + len);
        for (int i = 0; i < len; i++)
            m_buf[m_count++] = (byte) s.charAt(i);
    }

    public void writeChars(String s)
    {
        int len = s.length();
        ensureCapacity(m_count + 2 * len);
        for (int i = 0; i < len; i++)
        {
            // Two bytes per UTF-16 code unit, high byte first; surrogate pairs are written as two
            // separate chars.
            int c = s.charAt(i);
            m_buf[m_count++] = (byte) (c >>> 8);
            m_buf[m_count++] = (byte) c;
        }
    }

    /**
     * Modified UTF-8 with a 2-byte length, as DataOutputStream.writeUTF; longer than 65535 encoded
     * bytes is refused with UTFDataFormatException and nothing is written.
     */
    public void writeUTF(String str) throws UTFDataFormatException
    {
        int strlen = str.length();
        int utflen = 0;
        // The first pass sizes the encoding so the length check and prefix come before any byte is
        // written. Char 0 counts as 2 bytes, 0xE9 as 2, and 0x20AC as 3.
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

        // Room for the whole string plus its 2-byte prefix is reserved in one step.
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
                // The three-byte form encodes 0x20AC as E2 82 AC.
                m_buf[m_count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                m_buf[m_count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                m_buf[m_count++] = (byte) (0x80 | (c & 0x3F));
            }
            else
            {
                // The two-byte form covers 0x80 to 0x7FF and also char 0, which becomes C0 80, so
                // the output never contains a zero byte; 0xE9 becomes C3 A9.
                m_buf[m_count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                m_buf[m_count++] = (byte) (0x80 | (c & 0x3F));
            }
        }
    }
}
