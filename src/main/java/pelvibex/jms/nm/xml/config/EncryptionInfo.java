/*
 * Records whether encryption is on, with an algorithm name and a key, and writes them as an
 * EncryptionInfo element nested in a Queue or Topic.
 */
package pelvibex.jms.nm.xml.config;

public class EncryptionInfo
{
    private String algo;

    private String key;

    private boolean enabled;

    public EncryptionInfo(boolean enable)
    {
        enabled = enable;
    }

    public String getAlgo()
    {
        return algo;
    }

    public String getKey()
    {
        return key;
    }

    public void setAlgo(String algo)
    {
        this.algo = algo;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("\n\t\t\t<EncryptionInfo EnableEncryption=\"" +
                String.valueOf(enabled).toLowerCase() + "\">");

        // Only algo is checked. With an algorithm set, both the algorithm and key elements are
        // written; without one, neither is.
        if (algo != null)
        {
            buffer.append("\n\t\t\t\t<EncryptionAlgo>");
            buffer.append(algo);
            buffer.append("</EncryptionAlgo>");

            buffer.append("\n\t\t\t\t<EncryptionKey>");
            buffer.append(key);
            buffer.append("</EncryptionKey>");
        }

        buffer.append("\n\t\t\t</EncryptionInfo>");

        return buffer.toString();
    }

    /**
     * Package-private; Queue and Topic read it through their own isEncryptionEnabled, which return
     * false when no EncryptionInfo is attached.
     */
    boolean isEncryptionEnabled()
    {
        return enabled;
    }
}
