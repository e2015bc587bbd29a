/*
 * Describes one topic the same way Queue does, with an upper-cased name, an optional description,
 * encryption and compression settings, a storage URL and type, and a temporary flag, and adds a
 * table of free-form parameters. Both constructors create an empty parameter table. toString
 * writes the topic as a Topic element, with one Parameter child for each table entry.
 */
package pelvibex.jms.nm.xml.config;

import java.util.Enumeration;
import java.util.Hashtable;

public class Topic
{
   private String name;

   private String description;

   private EncryptionInfo encryptionInfo;

   private CompressionInfo compressionInfo;

   /**
    * Defaults are no URL, type FILE_BASED_DATABASE and not temporary, the same as Queue.
    */
   private String storageURL = null;
   private String storageType = "FILE_BASED_DATABASE";
   private boolean temporary = false;
    /**
     * Starts as an empty Hashtable in either constructor. setParams swaps in the table it is
     * given, so later changes to that table show up here.
     */
    private Hashtable params;

   public Topic()
   {
       params = new Hashtable ();
   }

   /**
    * Replaces the default storage type and temporary flag; the no-argument constructor keeps
    * FILE_BASED_DATABASE and false.
    */
   public Topic(boolean temporary, String storageType)
   {
      this.temporary = temporary;
      this.storageType = storageType;
       params = new Hashtable ();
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
    * Returns false when no EncryptionInfo is attached. getEncryptionKey and getEncryptionAlgo read
    * encryptionInfo directly, so they need one.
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
    * Returns false without a CompressionInfo. The level and strategy getters need one attached,
    * and either may return -1 when unset.
    */
   public boolean isCompressionEnabled()
   {
      if (compressionInfo != null)
         return compressionInfo.isCompressionEnabled();
      else
         return false;
   }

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

    /**
     * Returns the table itself, so changes made through it alter what toString writes.
     */
    public Hashtable getParams()
    {
        return params;
    }

   public void setName(String name)
   {
      // Stored upper-cased to match NamingManagerServiceMBean.lookup.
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

    public void setParams(Hashtable params)
    {
        this.params = params;
    }

    public String toString()
   {
      StringBuffer buffer = new StringBuffer();

      // IsTemporary is written as "TRUE" or "FALSE", while the nested settings elements use lower
      // case.
      buffer.append("\n\t\t<Topic IsTemporary=\"" + String.valueOf(temporary).toUpperCase() + "\"");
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

        // Parameters come last, after the storage URL, with the key in a Name attribute and the
        // value as text. Keys and values must be Strings for the casts, and Hashtable order is not
        // fixed.
        Enumeration keys = params.keys();
        while (keys.hasMoreElements ())
        {
            String key = (String) keys.nextElement ();
            String value = (String) params.get (key);
            buffer.append ("\n\t\t\t<Parameter Name='" + key + "'>" + value + "</Parameter>");
        }

      buffer.append("\n\t\t</Topic>");

      return buffer.toString();
   }
}
