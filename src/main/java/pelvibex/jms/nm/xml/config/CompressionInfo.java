/*
 * Records whether compression is on, with an optional level and strategy, and writes them as a
 * CompressionInfo element nested in a Queue or Topic.
 */
package pelvibex.jms.nm.xml.config;

public class CompressionInfo
{
    /**
     * -1 means "not set", and toString uses it to decide whether to write the numbers.
     */
    private int compressionLevel=-1;

    private int compressionStrategy=-1;

    private boolean compressionEnabled;

    public CompressionInfo(boolean enable)
    {
      this.compressionEnabled=enable;
    }

   public int getCompressionLevel()
   {
      return compressionLevel;
   }

   public int getCompressionStrategy()
   {
      return compressionStrategy;
   }

   public void setCompressionLevel(int compressionLevel)
   {
      this.compressionLevel = compressionLevel;
   }

   public void setCompressionStrategy(int compressionStrategy)
   {
      this.compressionStrategy = compressionStrategy;
   }

   public String toString()
   {
      StringBuffer buffer = new StringBuffer();

      buffer.append("\n\t\t\t<CompressionInfo EnableCompression=\"");

      // The flag is written as the attribute value "true" or "false".
      buffer.append(String.valueOf(compressionEnabled).toLowerCase() + "\">");

      // Only the level is checked. Once a level is set, both elements are written. For example,
      // level 6 with no strategy gives CompressionLevel 6 and CompressionStrategy -1.
      if (compressionLevel != -1)
      {
         buffer.append("\n\t\t\t\t<CompressionLevel>");
         buffer.append(compressionLevel);
         buffer.append("</CompressionLevel>");

         buffer.append("\n\t\t\t\t<CompressionStrategy>");
         buffer.append(compressionStrategy);
         buffer.append("</CompressionStrategy>");
      }

      buffer.append("\n\t\t\t</CompressionInfo>");

      return buffer.toString();
   }

   boolean isCompressionEnabled()
    {
        return compressionEnabled;
    }
}
