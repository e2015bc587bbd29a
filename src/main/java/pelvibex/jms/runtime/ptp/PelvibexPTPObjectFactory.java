package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.runtime.PelvibexObjectCreatorFactory;
import pelvibex.jms.services.ptp.IQueueConnectionFactory;
import pelvibex.jms.util.LPCUtil;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/*
 * This class provides methods to create objects of type
 * PelvibexQueue and PelvibexQueueConnectionFactory when it is necessary
 * Clients need not use this class explicitly
 * This class implements javax.naming.ObjectFactory JNDI Interface.
 * The implementation is Vendor specific. ObjectFactory instances are plugged
 * in to JNDI by specifying there names in the system property
 * Context.OBJECT_FACTORIES
 */
public class PelvibexPTPObjectFactory implements PelvibexObjectCreatorFactory,
        ObjectFactory {


    public PelvibexPTPObjectFactory() {
    }

    /**
     * This method is called by the Context of a JndiContext
     * to create a provider object <code>Queue, QueueConnectionFactory</code> for
     * stored meta data. The Context uses the "javax.naming.factory.object" property
     * to locate the factory and then calls its getObjectInstance method
     *
     * @param obj          object associated with the name. Specifically the Reference object pointed
     *                     to by a name
     * @param name         name of this object relative to <code>nameCtx</code>.
     * @param nameCtx      The context to which <code>name</code> is relative.
     * @param environment  the environment that was used to create this context -
     *                     see InitialContext
     * @return a PelvibexQueue object or a PelvibexQueueConnectionFactory object,
     *         or null if the object is not a Reference or cannot be resolved
     */

    public Object getObjectInstance(Object obj,
                                    Name name,
                                    Context nameCtx,
                                    Hashtable environment)
            throws Exception {
        // Anything that is not a Reference yields null.
        if (obj instanceof Reference) {
            try {
                Reference ref = (Reference) obj;
                String type = ref.getClassName();
                // The type is chosen by class-name suffix alone; every other Reference is built as
                // a queue.
                if (type.endsWith("PelvibexQueueConnectionFactory")) {
                    QueueConnectionFactoryMetaData md =
                            new QueueConnectionFactoryMetaData();

                    // Every address is optional; a missing one leaves the metadata default.
                    if (ref.get("CFName") != null) {
                        md.setName((String) ref.get("CFName").getContent());
                    }

                    if (ref.get("URL") != null) {
                        md.setConnectURL((String) ref.get("URL").getContent());
                    }

                    if (ref.get("SECONDARY_URL") != null) {
                        md.setBackupConnectURLs((String) ref.get(
                                "SECONDARY_URL").getContent());
                    }

                    if (ref.get("CLIENT_ID") != null) {
                        md.setConnectionClientID((String) ref.get(
                                "CLIENT_ID").getContent());
                    }
                    // Built with an empty environment, unlike createObject, which passes a copy of
                    // the caller's.
                    PelvibexQueueConnectionFactoryProxy f =
                            new PelvibexQueueConnectionFactoryProxy(md, new Hashtable<>());
                    return new
                            PelvibexQueueConnectionFactory(f, md);
                } else {
                    QueueMetaData md = new QueueMetaData();
                    PelvibexQueue queue = new PelvibexQueue(md);
                    if (ref.get("DestinationName") != null) {
                        queue.setName((String) ref.get("DestinationName").getContent());
                    }

                    if (ref.get("DestinationDesc") != null) {
                        queue.setDescription((String) ref.get("DestinationDesc").getContent());
                    }

                    if (ref.get("DestinationStorageType") != null) {
                        String storageType = (String) ref.get(
                                "DestinationStorageType").getContent();
                        try {
                            // An unparseable storage type is ignored and the queue keeps its
                            // default.
                            queue.setStorageType(Byte.parseByte(storageType));
                        } catch (NumberFormatException ne) {
                        }
                    }

                    if (ref.get("DestinationStorageUrl") != null) {
                        String storageURL = (String) ref.get(
                                "DestinationStorageUrl").getContent();
                        if(storageURL != null){
                            queue.setStorageURL(storageURL);
                        }
                    }
                    String encAlgo = null;
                    String encKey = null;
                    // Check Whether the Destination is encrypted or not.
                    if(ref.get("EncryptionAlgo")!=null){
                    	encAlgo = (String)ref.get("EncryptionAlgo").getContent();
                 	}
					if(ref.get("EncryptionKey")!=null){
                    	encKey = (String)ref.get("EncryptionKey").getContent();
                 	}
                 	 // Encryption is set when either value is present, so the other may be passed
                 	 // as null.
                 	 if(encAlgo != null || encKey != null) {
                     	queue.setEncryption(encAlgo,encKey);
 					}
					String compressionLevel = null;
                    String compressionStrategy = null;
                    // Check Whether the Destination is Compressed or not.
                    if(ref.get("CompressionLevel")!=null){
                    	compressionLevel = (String)ref.get("CompressionLevel").getContent();
                 	}
					if(ref.get("CompressionStrategy")!=null){
                    	compressionStrategy = (String)ref.get("CompressionStrategy").getContent();
                 	}
                 	 // Compression is set only when both values are present. A malformed value
                 	 // makes parsing throw, and the catch below discards the queue, so null is returned.
                 	 if(compressionLevel != null && compressionStrategy != null) {
                     	queue.setCompression(Integer.parseInt(compressionLevel),Integer.parseInt(compressionStrategy));
 					}
                    return queue;
                }
            } catch (Throwable th) {
            }
        }
        // Reached for non-References and for any failure while building, since every Throwable
        // above is swallowed.
        return null;
    }


    /**
     * Creates the JMS provider object for the given meta data.
     *
     * @param metaData    meta data related to the JMS Provider Object
     * @param environment the environment that was used to create this context -
     *                    see InitialContext
     * @return a PelvibexQueue object or a PelvibexQueueConnectionFactory object
     */
    public Object createObject(JMSMetaData metaData,
                               Hashtable environment) throws PelvibexException {

        if (metaData instanceof QueueMetaData) {
            QueueMetaData qMetaData = (QueueMetaData) metaData;
            return new PelvibexQueue(qMetaData);
        }

        if (metaData instanceof QueueConnectionFactoryMetaData) {

            QueueConnectionFactoryMetaData factory =
                    (QueueConnectionFactoryMetaData) metaData;
            // Copied so that later changes to the caller's table do not reach the proxy. Values
            // are shared, not copied.
            Hashtable env = cloneInitialContextEnvironment(environment);
            IQueueConnectionFactory factoryRef = null;
            // The LPC path gets the original environment; if it yields no factory, a remote proxy
            // with the copy is used instead.
            if (factory.isForLPC()) {
                factoryRef =
                        LPCUtil.getQueueConnectionFactory(metaData.getName(), environment);
            } else {
                factoryRef = new PelvibexQueueConnectionFactoryProxy(factory, env);
            }
            if (factoryRef == null) {
                factoryRef = new PelvibexQueueConnectionFactoryProxy(factory, env);
            }
            return new PelvibexQueueConnectionFactory(factoryRef, factory);
        }
        // Metadata of any other type yields null.
        return null;
    }

    /**
     * This method clones the PelvibexInitialContext environment and uses it to
     * pass down to the RTL Layer so that it can access the various key value pairs
     * it needs.
     *
     * @param environment the PelvibexInitialContext environment that needs to be cloned
     * @return Cloned Environment.
     */
    protected Hashtable cloneInitialContextEnvironment(Hashtable environment)
            throws UnsuccessfulOperationException,
            PelvibexException {

        // Shallow copy. A null environment fails in keys() and is reported as
        // UnsuccessfulOperationException.
        Hashtable env = new Hashtable();
        try {
            Object key;
            Enumeration keys = environment.keys();
            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                env.put(key, environment.get(key));
            }
        } catch (Exception ex) {
            throw new UnsuccessfulOperationException("Error.PelvibexPTPObjectFactory.cloneInitialContextEnvironment.toBeFilled0",
                    ex);
        }
        return env;
    }
}
