/*
 * Describes one queue connection factory by its name, an optional description and a table of extra
 * parameters, and writes itself as a QueueConnectionFactory XML element.
 */
package pelvibex.jms.nm.xml.config;

import java.util.Enumeration;
import java.util.Hashtable;

public class QueueConnectionFactory
{
   private String name;

   private String description;

   Hashtable m_configParams;

   public String getName()
   {
      return name;
   }

   public String getDescription()
   {
      return description;
   }

   public Hashtable getFactoryMetadataParams()
   {
      return m_configParams;
   }

   public void setName(String name)
   {
      // Stored upper-cased so it matches NamingManagerServiceMBean.lookup, which upper-cases the
      // name it is given.
      this.name = name.toUpperCase();
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public void setFactoryMetadataParams(Hashtable params)
   {
      m_configParams = params;
   }

   public String toString()
   {
      StringBuffer buffer = new StringBuffer();

      buffer.append("\n\t\t<QueueConnectionFactory>");

      buffer.append("\n\t\t\t<Name>");
      buffer.append(name);
      buffer.append("</Name>");

      // The description goes through XAConnectionFactory.escapeXml and is left out when null.
      if (description != null)
      {
         buffer.append("\n\t\t\t<Description>");
         buffer.append(XAConnectionFactory.escapeXml(description));
         buffer.append("</Description>");
      }

      // Each parameter becomes an element named after its key, with the escaped value as text.
      // Keys and values must be Strings for the casts, and Hashtable order is not fixed.
      Enumeration keys = m_configParams.keys();
      while (keys.hasMoreElements())
      {
         String key = (String) keys.nextElement();
         String value = (String) m_configParams.get(key);
         if (value != null)
         {
            buffer.append("\n\t\t\t<" + key + ">");
            buffer.append(XAConnectionFactory.escapeXml(value));
            buffer.append("</" + key + ">");
         }
      }

      buffer.append("\n\t\t</QueueConnectionFactory>");

      return buffer.toString();
   }
}
