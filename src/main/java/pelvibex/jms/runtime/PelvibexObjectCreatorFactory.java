package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.JMSMetaData;

import java.util.Hashtable;

/**
 * A Factory Interface for creating Objects on the client side. These objects will be deserialized from byte streams 
 * received from the server. The reason for rendering an interface for such an Object Creation factory here is it needs
 * to be imported into the RMI client side. Thus the definition of factory interface must be decoupled from the actual
 * implementation of object creation.
 */
public interface PelvibexObjectCreatorFactory {

    /**
     * Deserializes this object from bytes. These bytes contain a serialized form of an object data contents
     * along with its JMS META DATA. This method will be used to deserialize objects while receiving them on the
     * client side from the Pelvibex MQ server over a network or in process transfer.
     * @param metaData the metadata about how to interpret the objectContent
     * @param properties An optional properties table containing properties 'pre-loaded' and not contained in the
     * object content
     * @return deserialized Object.
     * @throws pelvibex.jms.common.PelvibexException PelvibexException
     */
    public Object createObject(JMSMetaData metaData, Hashtable properties) throws PelvibexException;

}
