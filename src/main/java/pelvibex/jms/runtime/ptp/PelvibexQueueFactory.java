/*
 * Turns destination metadata into a JMS queue. Temporary QueueMetaData yields a
 * PelvibexTemporaryQueue, other QueueMetaData a PelvibexQueue, and any other metadata type null.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.runtime.PelvibexDestinationFactory;

import javax.jms.Destination;

public class PelvibexQueueFactory implements PelvibexDestinationFactory
{
  public PelvibexQueueFactory()
  {
  }

  /**
   * Method to create destination based on metadata
   */
  public Destination createDestination(JMSMetaData md) throws PelvibexException
  {
      // A null md also fails the instanceof test and returns null.
      if( md instanceof QueueMetaData )
      {
        QueueMetaData qmd = (QueueMetaData) md;
        if( qmd.isTemporary( ))
          return new PelvibexTemporaryQueue( qmd );
        else
          return new PelvibexQueue( qmd );
      }
      else
          return null;
  }
}
