package pelvibex.jms.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Growable write buffer for message bodies and property tables, encoding as DataOutputStream does
 * (big-endian, writeUTF in modified UTF-8 behind a 2-byte length). getLength() is the exact number
 * of bytes written. The bytes are kept and encoded by a ByteArrayDataOutput, which this class
 * writes through.
 */
public class RecyclableBufferedObjectOutputStream implements DataOutput
{
    private static final int INITIAL_SIZE = 256;

    private final ByteArrayDataOutput m_out = new ByteArrayDataOutput(INITIAL_SIZE);

    private RecyclableBufferedObjectOutputStream()
    {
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
        return m_out.m_count;
    }

    /**
     * Empties the buffer.
     */
    public void reset()
    {
        m_out.m_count = 0;
    }

    /**
     * Empties the buffer (same as reset).
     */
    public void clear()
    {
        m_out.m_count = 0;
    }

    /**
     * Writes all bytes to out.
     */
    public void copyTo(DataOutput out) throws IOException
    {
        out.write(m_out.m_buf, 0, m_out.m_count);
    }

    /**
     * Appends all bytes to other.
     */
    public void copyToStream(RecyclableBufferedObjectOutputStream other)
    {
        other.m_out.append(m_out.m_buf, 0, m_out.m_count);
    }

    /**
     * Makes other hold a copy of these bytes (other's earlier content is dropped).
     */
    public void cloneTo(RecyclableBufferedObjectOutputStream other) throws IOException
    {
        other.reset();
        other.m_out.append(m_out.m_buf, 0, m_out.m_count);
    }

    /**
     * Copies the bytes into dest, which must hold at least getLength() bytes.
     */
    public void fillByteArray(byte[] dest) throws IOException
    {
        System.arraycopy(m_out.m_buf, 0, dest, 0, m_out.m_count);
    }

    /**
     * Loads a copy of these bytes into in, positioned at the start, for reading. This buffer keeps
     * its bytes.
     */
    public void transferTo(RecyclableBufferedObjectInputStream in) throws IOException
    {
        in.fillTheStream(new DataInputStream(new ByteArrayInputStream(m_out.m_buf, 0, m_out.m_count)), m_out.m_count);
    }

    /* DataOutput, written through m_out; the throws clauses stay as the callers know them. */

    public void write(int b) throws IOException
    {
        m_out.write(b);
    }

    public void write(byte[] b) throws IOException
    {
        m_out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        m_out.write(b, off, len);
    }

    public void writeBoolean(boolean v) throws IOException
    {
        m_out.writeBoolean(v);
    }

    public void writeByte(int v)
    {
        m_out.writeByte(v);
    }

    public void writeShort(int v) throws IOException
    {
        m_out.writeShort(v);
    }

    public void writeChar(int v) throws IOException
    {
        m_out.writeChar(v);
    }

    public void writeInt(int v) throws IOException
    {
        m_out.writeInt(v);
    }

    public void writeLong(long v) throws IOException
    {
        m_out.writeLong(v);
    }

    public void writeFloat(float v) throws IOException
    {
        m_out.writeFloat(v);
    }

    public void writeDouble(double v) throws IOException
    {
        m_out.writeDouble(v);
    }

    public void writeBytes(String s) throws IOException
    {
        m_out.writeBytes(s);
    }

    public void writeChars(String s) throws IOException
    {
        m_out.writeChars(s);
    }

    public void writeUTF(String str) throws IOException
    {
        m_out.writeUTF(str);
    }
}
