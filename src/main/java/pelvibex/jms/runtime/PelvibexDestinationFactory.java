package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.JMSMetaData;

import javax.jms.Destination;

/**
 * The destination factory implemented by runtime provider to create destinations.
 */
public interface PelvibexDestinationFactory {
    public Destination createDestination(JMSMetaData destinationMetadata) throws PelvibexException;
}
