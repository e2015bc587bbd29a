package pelvibex.jms.util;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one whole packet from a stream into memory, then serves DataInput reads (big-endian,
 * readUTF in modified UTF-8) from it. Reading past the end of the packet throws EOFException.
 * <p>
 * A framed packet (loadBuffer()) is <code>int length, then length bytes</code>; the first 4 of those
 * bytes must be the int marker given to the constructor (999), and reads start after it. This is
 * the frame OptByteArrayOutputStream builds with resetStream() and updateValueAtIndex(size()-4, 0).
 * An unframed packet (loadBuffer(false), an HTTP response body) is everything up to end of stream.
 */
public class PelvibexReader implements DataInput
{
    private InputStream m_in;
    private DataInputStream m_dataIn;
    private final int m_marker;
    /** When set, every packet gets an array of its own size, so no large array stays cached. */
    private final boolean m_cacheDisabled;

    protected byte[] m_buf = new byte[0];
    protected int m_pos;
    protected int m_length;

    public PelvibexReader(InputStream in, int marker, boolean cacheDisabled)
    {
        m_marker = marker;
        m_cacheDisabled = cacheDisabled;
        setInputStream(in);
    }

    /**
     * Switches to another stream; the next loadBuffer reads from it.
     */
    public void setInputStream(InputStream in)
    {
        m_in = in;
        m_dataIn = (in == null) ? null : new DataInputStream(in);
        m_pos = 0;
        m_length = 0;
    }

    /**
     * Reads the next framed packet.
     */
    public void loadBuffer() throws IOException
    {
        loadBuffer(true);
    }

    /**
     * Reads the next packet: a framed one (length word, marker, body) when framed is true,
     * otherwise all bytes up to end of stream.
     */
    public void loadBuffer(boolean framed) throws IOException
    {
        m_pos = 0;
        m_length = 0;
        if (framed)
        {
            int length = m_dataIn.readInt();
            if (length < 4)
                throw new IOException("Corrupted packet: invalid length " + length);
            prepareBuffer(length);
            m_dataIn.readFully(m_buf, 0, length);
            m_length = length;
            int marker = readInt();
            if (marker != m_marker)
            {
                m_length = 0;
                m_pos = 0;
                throw new IOException("Corrupted packet: invalid marker " + marker);
            }
        }
        else
        {
            if (m_cacheDisabled || m_buf.length == 0)
                m_buf = new byte[1024];
            int n;
            while ((n = m_in.read(m_buf, m_length, m_buf.length - m_length)) != -1)
            {
                m_length += n;
                if (m_length == m_buf.length)
                {
                    byte[] bigger = new byte[m_buf.length << 1];
                    System.arraycopy(m_buf, 0, bigger, 0, m_length);
                    m_buf = bigger;
                }
            }
        }
    }

    private void prepareBuffer(int length)
    {
        if (m_cacheDisabled || m_buf.length < length)
            m_buf = new byte[length];
    }

    /**
     * Bytes left unread in the loaded packet.
     */
    public int available()
    {
        return m_length - m_pos;
    }

    /**
     * Closes the underlying stream.
     */
    public void close()
    {
        try
        {
            if (m_in != null)
                m_in.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Copies up to b.length bytes; returns the count, or -1 when the packet is used up.
     */
    public int read(byte[] b)
    {
        if (b.length == 0)
            return 0;
        int left = m_length - m_pos;
        if (left <= 0)
            return -1;
        int n = Math.min(left, b.length);
        System.arraycopy(m_buf, m_pos, b, 0, n);
        m_pos += n;
        return n;
    }

    private void need(int n) throws EOFException
    {
        if (m_length - m_pos < n)
            throw new EOFException("End of packet reached");
    }

    public void readFully(byte[] b) throws IOException
    {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException
    {
        if (len < 0)
            throw new IndexOutOfBoundsException();
        need(len);
        System.arraycopy(m_buf, m_pos, b, off, len);
        m_pos += len;
    }

    public int skipBytes(int n) throws IOException
    {
        int skip = Math.max(0, Math.min(n, m_length - m_pos));
        m_pos += skip;
        return skip;
    }

    public boolean readBoolean() throws IOException
    {
        need(1);
        return m_buf[m_pos++] != 0;
    }

    public byte readByte() throws IOException
    {
        need(1);
        return m_buf[m_pos++];
    }

    public int readUnsignedByte() throws IOException
    {
        need(1);
        return m_buf[m_pos++] & 0xFF;
    }

    public short readShort() throws IOException
    {
        return (short) readUnsignedShort();
    }

    public int readUnsignedShort() throws IOException
    {
        need(2);
        int v = ((m_buf[m_pos] & 0xFF) << 8) | (m_buf[m_pos + 1] & 0xFF);
        m_pos += 2;
        return v;
    }

    public char readChar() throws IOException
    {
        return (char) readUnsignedShort();
    }

    public int readInt() throws IOException
    {
        need(4);
        int v = ((m_buf[m_pos] & 0xFF) << 24) | ((m_buf[m_pos + 1] & 0xFF) << 16)
                | ((m_buf[m_pos + 2] & 0xFF) << 8) | (m_buf[m_pos + 3] & 0xFF);
        m_pos += 4;
        return v;
    }

    public long readLong() throws IOException
    {
        long high = readInt() & 0xFFFFFFFFL;
        long low = readInt() & 0xFFFFFFFFL;
        return (high << 32) | low;
    }

    public float readFloat() throws IOException
    {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException
    {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * As DataInputStream.readLine: bytes up to \n, \r or \r\n, each byte taken as a char.
     */
    public String readLine() throws IOException
    {
        if (m_pos >= m_length)
            return null;
        StringBuffer line = new StringBuffer();
        while (m_pos < m_length)
        {
            int c = m_buf[m_pos++] & 0xFF;
            if (c == '\n')
                break;
            if (c == '\r')
            {
                if (m_pos < m_length && m_buf[m_pos] == '\n')
                    m_pos++;
                break;
            }
            line.append((char) c);
        }
        return line.toString();
    }

    /**
     * Modified UTF-8 with a 2-byte length, as DataInputStream.readUTF.
     */
    public String readUTF() throws IOException
    {
        return DataInputStream.readUTF(this);
    }
}
