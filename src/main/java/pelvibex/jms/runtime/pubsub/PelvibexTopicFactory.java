/*
 * Maps destination metadata to a topic: temporary topic metadata gives a PelvibexTemporaryTopic,
 * other topic metadata a PelvibexTopic, and anything else null.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.PelvibexDestinationFactory;

import javax.jms.Destination;

public class PelvibexTopicFactory implements PelvibexDestinationFactory
{
  public PelvibexTopicFactory()
  {
  }

  /**
   * Method to create destination based on metadata
   */
  public Destination createDestination(JMSMetaData md) throws PelvibexException
  {
      if( md instanceof TopicMetaData )
      {
        TopicMetaData tmd = (TopicMetaData) md;
        // Each call builds a new destination; nothing is cached.
        if( tmd.isTemporary( ))
          return new PelvibexTemporaryTopic( tmd );
        else
          return new PelvibexTopic( tmd );
      }
      else
          return null;
  }
}
