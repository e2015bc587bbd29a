/*
 * Keeps ConnectionFactory entries in insertion order and writes them as one ConnectionFactories
 * XML block inside NamedObjects.
 */
package pelvibex.jms.nm.xml.config;

import java.util.Enumeration;
import java.util.Vector;

public class ConnectionFactories
{
   private Vector connectionFactories = new Vector();

   public Enumeration getConnectionFactories()
   {
      return connectionFactories.elements();
   }
   
   public int getConnectionFactoryCount()
   {
      return connectionFactories.size();
   }

   public void addConnectionFactory(ConnectionFactory connectionFactory)
   {
      connectionFactories.addElement(connectionFactory);
   }

   /**
    * Wraps each factory's toString, in insertion order, between the block tags. An empty list
    * still writes both tags.
    */
   public void _toString(StringBuffer buffer)
   {
      buffer.append("\n\t<ConnectionFactories>");

      Enumeration enm = connectionFactories.elements();
      while (enm.hasMoreElements())
         buffer.append(((ConnectionFactory)
            enm.nextElement()).toString());

      buffer.append("\n\t</ConnectionFactories>");
   }
   
}
