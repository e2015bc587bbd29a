/*
 * Keeps TopicConnectionFactory entries in insertion order and writes them as one
 * TopicConnectionFactories XML block inside NamedObjects.
 */
package pelvibex.jms.nm.xml.config;

import java.util.Enumeration;
import java.util.Vector;

public class TopicConnectionFactories
{
   private Vector topicConnectionFactories = new Vector();

   public Enumeration getTopicConnectionFactories()
   {
      return topicConnectionFactories.elements();
   }

   public int getTopicConnectionFactoryCount()
   {
      return topicConnectionFactories.size();
   }

   public void addTopicConnectionFactory(
      TopicConnectionFactory topicConnectionFactory)
   {
      topicConnectionFactories.addElement(topicConnectionFactory);
   }

   /**
    * Writes each factory's toString, in insertion order, between the block tags. With no
    * factories, just the two tags are written.
    */
   void _toString(StringBuffer buffer)
   {
      buffer.append("\n\t<TopicConnectionFactories>");

      Enumeration enm = topicConnectionFactories.elements();
      while (enm.hasMoreElements())
         buffer.append(((TopicConnectionFactory)
            enm.nextElement()).toString());

      buffer.append("\n\t</TopicConnectionFactories>");
   }
}
