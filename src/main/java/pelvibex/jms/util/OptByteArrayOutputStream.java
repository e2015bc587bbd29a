package pelvibex.jms.util;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Growable in-memory buffer that every KRPC request is marshalled into before it goes out in one
 * write. The encoding is exactly that of DataOutputStream: big-endian, and writeUTF in modified
 * UTF-8 behind a 2-byte length.
 * <p>
 * Framing: resetStream() empties the buffer and reserves a 4-byte length word at offset 0, so that
 * size() counts that word too. Just before sending, updateValueAtIndex(size()-4, 0) stores the
 * number of bytes that follow the length word at offset 0. A TCP frame is therefore
 * <code>int length, int 999, int code, fields...</code>, which PelvibexReader.loadBuffer() reads back.
 * reset() empties the buffer without reserving the length word (the HTTP writer adds its own header).
 * The DataOutput writes are those of ByteArrayDataOutput.
 */
public class OptByteArrayOutputStream extends ByteArrayDataOutput implements DataOutput
{
    /** Size of the length word that resetStream() reserves at the front. */
    private static final int LENGTH_WORD_SIZE = 4;

    public OptByteArrayOutputStream(int size)
    {
        super(size > 0 ? size : 32);
    }

    /**
     * Empties the buffer.
     */
    public void reset()
    {
        m_count = 0;
    }

    /**
     * Empties the buffer and reserves the length word of a frame at offset 0.
     */
    public void resetStream()
    {
        m_count = 0;
        ensureCapacity(LENGTH_WORD_SIZE);
        m_buf[0] = m_buf[1] = m_buf[2] = m_buf[3] = 0;
        m_count = LENGTH_WORD_SIZE;
    }

    /**
     * Number of bytes buffered, the reserved length word included.
     */
    public int size()
    {
        return m_count;
    }

    /**
     * Drops the bytes written after the first size bytes.
     */
    public void truncate(int size)
    {
        m_count = size;
    }

    /**
     * Writes value as a big-endian int at byte offset index, without changing size().
     */
    public void updateValueAtIndex(int value, int index)
    {
        m_buf[index] = (byte) (value >>> 24);
        m_buf[index + 1] = (byte) (value >>> 16);
        m_buf[index + 2] = (byte) (value >>> 8);
        m_buf[index + 3] = (byte) value;
    }

    /**
     * Writes the whole buffer to out and flushes it.
     */
    public void writeTo(DataOutputStream out) throws IOException
    {
        out.write(m_buf, 0, m_count);
        out.flush();
    }
}
