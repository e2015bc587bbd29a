/*
 * Keeps Topic entries in insertion order and writes them as one Topics XML block inside
 * NamedObjects.
 */
package pelvibex.jms.nm.xml.config;

import java.util.Enumeration;
import java.util.Vector;

public class Topics
{
   private Vector topics = new Vector();

   public Enumeration getTopics()
   {
      return topics.elements();
   }

   public int getTopicCount()
   {
      return topics.size();
   }

   public void addTopic(Topic topic)
   {
      topics.addElement(topic);
   }

   /**
    * Each topic's own toString, including its parameters, is written between the tags in the order
    * the topics were added.
    */
   void _toString(StringBuffer buffer)
   {
      buffer.append("\n\t<Topics>");

      Enumeration enm = topics.elements();
      while (enm.hasMoreElements())
         buffer.append(((Topic)
            enm.nextElement()).toString());

      buffer.append("\n\t</Topics>");
   }
}
