/*
 * Keeps QueueConnectionFactory entries in insertion order and writes them as one
 * QueueConnectionFactories XML block inside NamedObjects.
 */
package pelvibex.jms.nm.xml.config;

import java.util.Enumeration;
import java.util.Vector;

public class QueueConnectionFactories
{
   private Vector queueConnectionFactories = new Vector();

   public Enumeration getQueueConnectionFactories()
   {
      return queueConnectionFactories.elements();
   }

   public int getQueueConnectionFactoryCount()
   {
      return queueConnectionFactories.size();
   }

   public void addQueueConnectionFactory(
      QueueConnectionFactory queueConnectionFactory)
   {
      queueConnectionFactories.addElement(queueConnectionFactory);
   }

   /**
    * Writes each factory's toString, in insertion order, between the block tags. With no
    * factories, just the two tags are written.
    */
   void _toString(StringBuffer buffer)
   {
      buffer.append("\n\t<QueueConnectionFactories>");

      Enumeration enm = queueConnectionFactories.elements();
      while (enm.hasMoreElements())
         buffer.append(((QueueConnectionFactory)
            enm.nextElement()).toString());

      buffer.append("\n\t</QueueConnectionFactories>");
   }
}
