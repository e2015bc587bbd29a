/*
 * Keeps AdminConnectionFactory entries in the order they were added and writes them as one
 * AdminConnectionFactories XML block inside NamedObjects.
 */
package pelvibex.jms.nm.xml.config;

import java.util.Enumeration;
import java.util.Vector;

public class AdminConnectionFactories
{
   private Vector adminConnectionFactories = new Vector();

   public Enumeration getAdminConnectionFactories()
   {
      return adminConnectionFactories.elements();
   }

   public int getAdminConnectionFactoryCount()
   {
      return adminConnectionFactories.size();
   }

   public void addAdminConnectionFactory(AdminConnectionFactory adminConnectionFactory)
   {
      adminConnectionFactories.addElement(adminConnectionFactory);
   }

   /**
    * Writes the opening tag, then each factory's own toString in insertion order, then the closing
    * tag. With no factories, the block is written empty.
    */
   void _toString(StringBuffer buffer)
   {
      buffer.append("\n\t<AdminConnectionFactories>");

      Enumeration enm = adminConnectionFactories.elements();
      while (enm.hasMoreElements())
         buffer.append(((AdminConnectionFactory)
            enm.nextElement()).toString());

      buffer.append("\n\t</AdminConnectionFactories>");
   }
}
