package pelvibex.jms.services.msg.compression;

/**
 * Compresses message bodies. Implementations are created by class name with a public no-arg
 * constructor (PelvibexMessage.createCompressionManager); level and strategy are those of
 * java.util.zip.Deflater.
 */
public interface ICompressionManager
{
    public void setCompressionLevel(int level);

    public void setCompressionStrategy(int strategy);

    public byte[] compress(byte[] data);

    public byte[] decompress(byte[] data);

    /** Uncompressed size divided by compressed size, of the last compress or decompress. */
    public float getCompressionRatio();
}
