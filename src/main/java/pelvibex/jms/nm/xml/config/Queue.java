/*
 * Describes one queue: its upper-cased name, an optional description, optional encryption and
 * compression settings, a storage URL and type, and whether it is temporary. The encryption and
 * compression checks return false when no settings object is attached. toString writes the queue
 * as a Queue element for the Queues block.
 */
package pelvibex.jms.nm.xml.config;

public class Queue
{
   private String name;

   private String description;

   private EncryptionInfo encryptionInfo;

   private CompressionInfo compressionInfo;

   /**
    * Defaults are no URL, type FILE_BASED_DATABASE and not temporary. The no-argument constructor
    * keeps all three, and the two-argument one replaces the flag and the type.
    */
   private String storageURL = null;
   private String storageType = "FILE_BASED_DATABASE";
   private boolean temporary = false;

   public Queue()
      {
      }

   public Queue(boolean temporary, String storageType)
   {
      this.temporary = temporary;
      this.storageType = storageType;
   }


   public String getName()
   {
      return name;
   }

   public String getDescription()
   {
      return description;
   }

   /**
    * Returns false when no EncryptionInfo is attached, so callers need no null check.
    * getEncryptionKey and getEncryptionAlgo read encryptionInfo directly, so they need one
    * attached.
    */
   public boolean isEncryptionEnabled()
   {
      if (encryptionInfo != null)
         return encryptionInfo.isEncryptionEnabled();
      else
         return false;
   }

   public String getEncryptionKey()
   {
      return encryptionInfo.getKey();
   }

   public String getEncryptionAlgo()
   {
      return encryptionInfo.getAlgo();
   }

   /**
    * Same pattern for compression: false with no CompressionInfo. The level and strategy getters
    * below need one attached.
    */
   public boolean isCompressionEnabled()
   {
      if (compressionInfo != null)
         return compressionInfo.isCompressionEnabled();
      else
         return false;
   }

   /**
    * Returns -1 when the attached CompressionInfo has no level set.
    */
   public int getCompressionLevel()
   {
      return compressionInfo.getCompressionLevel();
   }

   public int getCompressionStrategy()
   {
      return compressionInfo.getCompressionStrategy();
   }

   public String getStorageURL()
   {
      return storageURL;
   }

   public boolean isTemporary()
   {
      return temporary;
   }

   public String getStorageType()
   {
      return storageType;
   }

   public void setName(String name)
   {
      // Stored upper-cased to match the upper-cased names used by
      // NamingManagerServiceMBean.lookup.
      this.name = name.toUpperCase();
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public void setEncryptionInfo(EncryptionInfo encryptionInfo)
   {
      this.encryptionInfo = encryptionInfo;
   }

   public void setCompressionInfo(CompressionInfo compressionInfo)
   {
      this.compressionInfo = compressionInfo;
   }

   public void setStorageURL(String storageURL)
   {
      this.storageURL = storageURL;
   }

   public void setTemporary(boolean temporary)
   {
      this.temporary = temporary;
   }

   public void setStorageType(String storageType)
   {
      this.storageType = storageType;
   }

   public String toString()
   {
      StringBuffer buffer = new StringBuffer();

      // IsTemporary is written as "TRUE" or "FALSE", while the nested EncryptionInfo and
      // CompressionInfo write "true" or "false".
      buffer.append("\n\t\t<Queue IsTemporary=\"" + String.valueOf(temporary).toUpperCase() + "\"");
      buffer.append(" StorageType=\"" + storageType + "\">");

      buffer.append("\n\t\t\t<Name>");
      buffer.append(name);
      buffer.append("</Name>");

      if (description != null)
      {
         buffer.append("\n\t\t\t<Description>");
         buffer.append(XAConnectionFactory.escapeXml(description));
         buffer.append("</Description>");
      }

      // The child elements follow in a fixed order of encryption, compression, then storage URL,
      // and each is left out when not set.
      if (encryptionInfo != null)
         buffer.append(encryptionInfo.toString());

      if (compressionInfo != null)
         buffer.append(compressionInfo.toString());

      if (storageURL != null)
      {
         buffer.append("\n\t\t\t<StorageURL>");
         buffer.append(storageURL);
         buffer.append("</StorageURL>");
      }

      buffer.append("\n\t\t</Queue>");

      return buffer.toString();
   }
}
