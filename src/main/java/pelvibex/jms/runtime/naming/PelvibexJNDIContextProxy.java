/*
 * Sends naming requests to the server over a KRPC connection and decodes the replies into JMS
 * metadata objects or name and class pairs. Both lookup and list follow the same path: load the
 * security principal and credentials once, open a fresh KRPC object, write a request, send it and
 * wait for the reply while holding the object's lock, read the reply, then recycle the writer and
 * reader and close the connection. The environment table passed to the constructor supplies both
 * the credentials and the connection settings. A lookup may also update the content-based routing
 * flag that getCBREnabled reports.
 */
package pelvibex.jms.runtime.naming;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidClassNameException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.runtime.krpc.PelvibexKRPCProviderHome;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.nm.IInitialContext;
import pelvibex.jms.util.Converter;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameClassPair;

public class PelvibexJNDIContextProxy implements IInitialContext, PelvibexNamingErrorCodes, RtlErrorCodes {

    /**
     * Stored as given, not copied, so later changes the caller makes to the table reach each new
     * KRPC provider, and reach the credentials only until initCredentials has run once.
     */
    private Hashtable environment;
    private String principal;
    private String credentials;
    private boolean initialized;
    /**
     * Updated as a side effect of lookup, and only when the metadata reply's version is above
     * 2256; otherwise it keeps its last value, which starts as false.
     */
    private boolean cbrEnabled = false;

    public PelvibexJNDIContextProxy(Hashtable env) {
        this.environment = env;
        initialized = false;
    }

    /**
     * Returns either an object deserialized from raw bytes or a JMSMetaData instance filled from
     * the reply stream, depending on the flag the server sends first.
     */
    public Object lookup(String str)
            throws InvalidClassNameException, ConnectionFailedException, PelvibexException {
        initCredentials();
        PelvibexKRPCObject krpcObj = null;
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;

        try {
            // Each call opens its own KRPC object, and the finally block closes it, so no
            // connection outlives the call.
            krpcObj = createKrpcObject();
            writer = krpcObj.getRequestWriter();
            // The request code, principal, credentials and name must be written in this order
            // because the server reads them in this order.
            writer.initializeRequest(7001);
            writer.writeUTF(principal);
            writer.writeUTF(credentials);
            writer.writeUTF(str);

            // Holding the object's monitor keeps the send and the wait for its reply together, so
            // other code that synchronizes on the same object cannot run between them.
            synchronized (krpcObj) {
                writer.sendRequest();
                reader = krpcObj.waitForReply();
            }
            boolean isRawBytes = false;
            // Only replies of version 3767 or later carry the raw-bytes flag; older replies always
            // go on to the metadata path below.
            if (reader.getVersion() >= 3767) {
                isRawBytes = reader.readBoolean();
            }
            if (isRawBytes) {
                // The raw form is a length-prefixed byte array, and readFully fills exactly that
                // many bytes before Converter turns them back into an object.
                int length = reader.readInt();
                byte[] bytes = new byte[length];
                reader.readFully(bytes);
                try {
                    return Converter.bytesToObject(bytes);
                } catch (ClassNotFoundException cnfe) {
                    throw new InvalidClassNameException(cnfe.getMessage(), cnfe);
                }
            }
            String className = reader.readUTF();
            // The server names the concrete metadata class; a class that cannot be found or
            // instantiated surfaces as InvalidClassNameException or UnsuccessfulOperationException
            // from instantiateClass.
            JMSMetaData md = (JMSMetaData) instantiateClass(className);

            //read metadata from the stream.
            md.fromStream(reader);
            if (reader.getVersion() > 2256)
                cbrEnabled = reader.readBoolean();

            return md;
        } catch (IOException ioe) {
            throw new ConnectionFailedException(KERNEL_IO_ERROR, ioe);
        } finally {
            // The reader is set only after a reply arrives, so the writer and reader are recycled
            // only when a request completed; the KRPC object is closed in either case.
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
            closeKrpcObject(krpcObj);
        }
    }

    /**
     * Returns a Vector of NameClassPair, one for each entry the server reports, in the order the
     * server sends them.
     */
    public Vector list() throws ConnectionFailedException, PelvibexException {
        initCredentials();
        PelvibexKRPCObject krpcObj = null;
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try {
            krpcObj = createKrpcObject();

            writer = krpcObj.getRequestWriter();
            writer.initializeRequest(7002);
            synchronized (krpcObj) {
                writer.sendRequest();
                reader = krpcObj.waitForReply();
            }
            Vector nameClassPairs = new Vector();
            int elemType;
            String name, className = null;
            // A nonzero leading byte means another entry follows, and a zero byte ends the list;
            // an empty directory therefore yields an empty Vector.
            while (reader.readByte() != 0) {
                name = reader.readUTF();
                className = null;
                // The type byte selects the class name reported for the entry; a type not matched
                // by any case leaves the class name null while the entry is still added.
                elemType = reader.readByte();
                switch (elemType) {
                    case IPelvibexConstants.NAMED_TOPIC:
                        className = "pelvibex.jms.runtime.pubsub.PelvibexTopic";
                        break;
                    case IPelvibexConstants.NAMED_QUEUE:
                        className = "pelvibex.jms.runtime.ptp.PelvibexQueue";
                        break;
                    case IPelvibexConstants.NAMED_TOPIC_CONNECTION_FACTORY:
                        className = "pelvibex.jms.runtime.pubsub.PelvibexTopicConnectionFactory";
                        break;
                    case IPelvibexConstants.NAMED_QUEUE_CONNECTION_FACTORY:
                        className = "pelvibex.jms.runtime.ptp.PelvibexQueueConnectionFactory";
                        break;
                    case IPelvibexConstants.NAMED_ADMIN_CONNECTION_FACTORY:
                        className = "pelvibex.jms.runtime.admin.MQAdminConnectionFactory";
                        break;
                    case IPelvibexConstants.NAMED_COMMON_CONNECTION_FACTORY:
                        className = "pelvibex.jms.runtime.common.PelvibexUnifiedConnectionFactory";
                        break;
                    case IPelvibexConstants.NAMED_XA_COMMON_CONNECTION_FACTORY:
                        className = "pelvibex.jms.runtime.common.PelvibexXAConnectionFactory";
                        break;
                    case IPelvibexConstants.NAMED_XA_TOPIC_CONNECTION_FACTORY:
                        className = "pelvibex.jms.runtime.pubsub.xa.PelvibexXATopicConnectionFactory";
                        break;
                    case IPelvibexConstants.NAMED_XA_QUEUE_CONNECTION_FACTORY:
                        className = "pelvibex.jms.runtime.ptp.xa.PelvibexXAQueueConnectionFactory";
                        break;
                }
                nameClassPairs.addElement(new NameClassPair(name, className));
            }
            return nameClassPairs;
        } catch (IOException ioe) {
            throw new ConnectionFailedException(KERNEL_IO_ERROR, ioe);
        } finally {
            if (reader != null) {
                writer.recycle();
                reader.recycle();
            }
            closeKrpcObject(krpcObj);
        }
    }

    /**
     * Package-visible accessor for the flag that the most recent metadata lookup read from the
     * reply.
     */
    boolean getCBREnabled() {
        return cbrEnabled;
    }

    private PelvibexKRPCObject createKrpcObject()
            throws PelvibexException, IOException {
        PelvibexKRPCProviderHome krpcProviderHome = new PelvibexKRPCProviderHome();
        // A new provider home is built for each request and given this proxy's environment.
        return krpcProviderHome.createPelvibexKRPCProvider(null, environment, false);
    }

    /**
     * A null object means creation failed before a connection existed, so there is nothing to
     * close.
     */
    private void closeKrpcObject(PelvibexKRPCObject krpcObj) {
        if (krpcObj == null)
            return;
        try {
            krpcObj.close();
        } catch (Exception e) {
            // A close failure is rethrown unchecked, and because this runs in a finally block it
            // replaces any exception the request itself raised.
            throw new RuntimeException("Exception while closing the KRPC object", e);
        }
    }

    /**
     * Uses the public no-argument constructor through Class.newInstance.
     */
    private Object instantiateClass(String className)
            throws InvalidClassNameException, UnsuccessfulOperationException, PelvibexException {
        try {
            Class cls = Class.forName(className);
            return cls.newInstance();
        } catch (ClassNotFoundException cnfe) {
            throw new InvalidClassNameException(PelvibexJNDIContextProxy.class, "CLASS_NOT_FOUND_EXCEPTION",
                    "Failed_in_new_instance_of:_", className, cnfe);
        } catch (Throwable e) {
            throw new UnsuccessfulOperationException(PelvibexJNDIContextProxy.class, "CLASS_NOT_INITIALIZED_EXCEPTION",
                    "Class_not_initialized:_", className, e);
        }
    }

    /**
     * Runs at most once for each instance; a missing principal or credential becomes an empty
     * string so the writeUTF calls in lookup always receive a non-null value.
     */
    private void initCredentials() {
        if (initialized)
            return;
        this.principal = (String) environment.get(Context.SECURITY_PRINCIPAL);
        if (this.principal == null)
            this.principal = "";
        this.credentials = (String) environment.get(Context.SECURITY_CREDENTIALS);
        if (this.credentials == null)
            this.credentials = "";
        initialized = true;
    }
}
