/*
 * Compresses and decompresses byte arrays with a fresh Deflater or Inflater per call, collecting
 * output in 8 KB chunks. Each call records the size ratio for getCompressionRatio. Level and
 * strategy are read on every compress, so the setters affect later calls only. The ratio is
 * overwritten by every compress and decompress.
 */
package pelvibex.jms.services.msg.compression.def;

import pelvibex.jms.services.msg.compression.ICompressionManager;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The default compression manager (MessageHeader.DEFAULT_COMPRESSION_MANAGER): zlib streams made
 * with java.util.zip.Deflater at the set level and strategy.
 */
public class CompressionManagerImpl implements ICompressionManager
{
    private int m_level = Deflater.DEFAULT_COMPRESSION;
    private int m_strategy = Deflater.DEFAULT_STRATEGY;
    private float m_ratio = 0.0f;

    public CompressionManagerImpl()
    {
    }

    public void setCompressionLevel(int level)
    {
        m_level = level;
    }

    public void setCompressionStrategy(int strategy)
    {
        m_strategy = strategy;
    }

    public byte[] compress(byte[] data)
    {
        // The deflater is ended after use, so no native zlib state outlives the call.
        Deflater deflater = new Deflater(m_level);
        deflater.setStrategy(m_strategy);
        deflater.setInput(data);
        deflater.finish();
        // The initial capacity is only a guess: 1000 input bytes start at 564, and the stream
        // grows if needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buffer = new byte[8192];
        // Calling finish() first makes deflate drain all input, so the loop stops at the end of
        // the stream.
        while (!deflater.finished())
        {
            int n = deflater.deflate(buffer);
            out.write(buffer, 0, n);
        }
        deflater.end();
        byte[] compressed = out.toByteArray();
        m_ratio = ratio(data.length, compressed.length);
        return compressed;
    }

    /** @throws IllegalArgumentException if data is not a complete zlib stream */
    public byte[] decompress(byte[] data)
    {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 64);
        byte[] buffer = new byte[8192];
        try
        {
            while (!inflater.finished())
            {
                int n = inflater.inflate(buffer);
                // No output, no finished stream and a need for more input or a dictionary means
                // the loop can make no progress. Without this check it would spin forever on
                // truncated input.
                if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new IllegalArgumentException("Compressed data is truncated");
                out.write(buffer, 0, n);
            }
        }
        catch (DataFormatException e)
        {
            throw new IllegalArgumentException("Compressed data is corrupt: " + e.getMessage());
        }
        finally
        {
            // Runs on success and on both exception paths, releasing the inflater.
            inflater.end();
        }
        byte[] decompressed = out.toByteArray();
        // For example, 100 compressed bytes that inflate to 400 give a ratio of 4.0.
        m_ratio = ratio(decompressed.length, data.length);
        return decompressed;
    }

    public float getCompressionRatio()
    {
        return m_ratio;
    }

    private static float ratio(int uncompressed, int compressed)
    {
        // A zero denominator yields 0.0 rather than a float division result.
        return compressed == 0 ? 0.0f : (float) uncompressed / compressed;
    }
}
