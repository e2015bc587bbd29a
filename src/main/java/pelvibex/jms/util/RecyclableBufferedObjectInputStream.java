package pelvibex.jms.util;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * In-memory read buffer for message bodies with a movable position. Reads decode as
 * DataInputStream does (big-endian, readUTF in modified UTF-8) and throw EOFException, leaving the
 * position unchanged, when too few bytes are left. reset() rewinds to the start and keeps the data;
 * resetFactoryObject() drops the data.
 */
public class RecyclableBufferedObjectInputStream
{
    private byte[] m_buf = new byte[0];
    private int m_length;
    private int m_pos;

    private RecyclableBufferedObjectInputStream()
    {
    }

    /**
     * Hands out an empty buffer. Callers keep the buffers they get and go on using them after
     * resetFactoryObject(), so each call makes a new one.
     */
    public static RecyclableBufferedObjectInputStream getObject()
    {
        return new RecyclableBufferedObjectInputStream();
    }

    /**
     * Replaces the content with the next length bytes of in and rewinds.
     */
    public void fillTheStream(DataInput in, int length) throws IOException
    {
        byte[] data = new byte[length];
        in.readFully(data, 0, length);
        m_buf = data;
        m_length = length;
        m_pos = 0;
    }

    /**
     * Makes out hold a copy of all loaded bytes (out's earlier content is dropped).
     */
    public void cloneTo(RecyclableBufferedObjectOutputStream out) throws IOException, CloneNotSupportedException
    {
        out.reset();
        out.write(m_buf, 0, m_length);
    }

    /**
     * Total number of loaded bytes, whatever the position.
     */
    public int getLength()
    {
        return m_length;
    }

    /**
     * Moves the position back to the start; the data is kept.
     */
    public void reset()
    {
        m_pos = 0;
    }

    /**
     * Drops the data so the buffer is empty.
     */
    public void resetFactoryObject()
    {
        m_buf = new byte[0];
        m_length = 0;
        m_pos = 0;
    }

    /**
     * Moves the position back by n bytes.
     */
    public void skipBack(int n) throws EOFException, IOException
    {
        if (n < 0 || n > m_pos)
            throw new EOFException("Cannot move back " + n + " bytes");
        m_pos -= n;
    }

    private void need(int n) throws EOFException
    {
        if (m_length - m_pos < n)
            throw new EOFException("End of data reached");
    }

    public byte readByte() throws EOFException, IOException
    {
        need(1);
        return m_buf[m_pos++];
    }

    public int readUnsignedByte() throws EOFException, IOException
    {
        need(1);
        return m_buf[m_pos++] & 0xFF;
    }

    public short readShort() throws EOFException, IOException
    {
        return (short) readUnsignedShort();
    }

    public int readUnsignedShort() throws EOFException, IOException
    {
        need(2);
        int v = ((m_buf[m_pos] & 0xFF) << 8) | (m_buf[m_pos + 1] & 0xFF);
        m_pos += 2;
        return v;
    }

    public char readChar() throws EOFException, IOException
    {
        return (char) readUnsignedShort();
    }

    public int readInt() throws EOFException, IOException
    {
        need(4);
        int v = ((m_buf[m_pos] & 0xFF) << 24) | ((m_buf[m_pos + 1] & 0xFF) << 16)
                | ((m_buf[m_pos + 2] & 0xFF) << 8) | (m_buf[m_pos + 3] & 0xFF);
        m_pos += 4;
        return v;
    }

    public long readLong() throws EOFException, IOException
    {
        need(8);
        long high = readInt() & 0xFFFFFFFFL;
        long low = readInt() & 0xFFFFFFFFL;
        return (high << 32) | low;
    }

    public float readFloat() throws EOFException, IOException
    {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws EOFException, IOException
    {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Modified UTF-8 with a 2-byte length, as DataInputStream.readUTF. On failure the position
     * is unchanged.
     */
    public String readUTF() throws IOException
    {
        ByteArrayInputStream bytes = new ByteArrayInputStream(m_buf, m_pos, m_length - m_pos);
        String s = DataInputStream.readUTF(new DataInputStream(bytes));
        m_pos = m_length - bytes.available();
        return s;
    }

    /**
     * Fills b completely; EOFException if fewer bytes are left.
     */
    public void readFully(byte[] b) throws IOException
    {
        readFully(b, 0, b.length);
    }

    /**
     * Reads exactly len bytes into b at off; EOFException if fewer bytes are left.
     */
    public void readFully(byte[] b, int off, int len) throws IOException
    {
        need(len);
        System.arraycopy(m_buf, m_pos, b, off, len);
        m_pos += len;
    }

    /**
     * BytesMessage semantics: copies up to b.length bytes and returns the count, or -1 when no
     * data is left.
     */
    public int readBytes(byte[] b) throws EOFException, IOException
    {
        return readBytes(b, 0, b.length);
    }

    /**
     * Copies up to len bytes into b at off and returns the count, or -1 when no data is left.
     */
    public int readBytes(byte[] b, int off, int len) throws EOFException, IOException
    {
        if (len == 0)
            return 0;
        int left = m_length - m_pos;
        if (left <= 0)
            return -1;
        int n = Math.min(left, len);
        System.arraycopy(m_buf, m_pos, b, off, n);
        m_pos += n;
        return n;
    }

    /**
     * Reads exactly len bytes into b at off and returns len, or returns -1 without moving when
     * fewer bytes are left.
     */
    public int readUTFFully(byte[] b, int off, int len)
    {
        if (len < 0 || m_length - m_pos < len)
            return -1;
        System.arraycopy(m_buf, m_pos, b, off, len);
        m_pos += len;
        return len;
    }
}
