/*
 * Keeps Queue entries in insertion order and writes them as one Queues XML block inside
 * NamedObjects.
 */
package pelvibex.jms.nm.xml.config;

import java.util.Enumeration;
import java.util.Vector;

public class Queues
{
   private Vector queues = new Vector();

   public Enumeration getQueues()
   {
      return queues.elements();
   }

   public int getQueueCount()
   {
      return queues.size();
   }

   public void addQueue(Queue queue)
   {
      queues.addElement(queue);
   }

   /**
    * Each queue's own toString is written between the tags, in the order the queues were added.
    */
   void _toString(StringBuffer buffer)
   {
      buffer.append("\n\t<Queues>");

      Enumeration enm = queues.elements();
      while (enm.hasMoreElements())
         buffer.append(((Queue)
            enm.nextElement()).toString());

      buffer.append("\n\t</Queues>");
   }
}
