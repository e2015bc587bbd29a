/*
 * Serves as a JMS XA topic connection factory that keeps factory metadata and hands connection
 * creation to a delegate built by reflection from a runtime class named as a string. Both
 * createXATopicConnection forms load that class on each call, construct the delegate from the
 * metadata only while it is still null, cache their reflected method, invoke it, and wrap any
 * failure in PelvibexException. The createConnection, createTopicConnection and two-argument
 * createXAConnection methods forward to these forms, so they all share one delegate. Serialization
 * writes and reads just the metadata through its own stream methods.
 */
package pelvibex.jms.services.nm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

public class LdapXATopicConnectionFactory implements XATopicConnectionFactory, Externalizable {
    /**
     * Passed to the delegate's constructor, and the only state written and read by serialization.
     */
    private XATopicConnectionFactoryMetaData metaData;
    /**
     * Held as Object because its class is loaded by name; null until either
     * createXATopicConnection form first constructs it.
     */
    private Object delegateFactory;
    /**
     * Cached on first use; the two method caches are filled independently by the two
     * createXATopicConnection forms.
     */
    private Method createXATopicConnectionMethod;
    private Method createXATopicConnectionWithCredentialsMethod;


    /**
     * Externalizable requires a public no-argument constructor; readExternal then fills this fresh
     * metadata.
     */
    public LdapXATopicConnectionFactory() {
        this.metaData = new XATopicConnectionFactoryMetaData();
    }

    public LdapXATopicConnectionFactory(XATopicConnectionFactoryMetaData metaData) {
        this.metaData = metaData;
    }

    public XATopicConnectionFactoryMetaData getMetaData() {
        return metaData;
    }

    public XATopicConnection createXATopicConnection() throws PelvibexException {
        try {
            // Looked up on every call; any failure here or below surfaces as a PelvibexException.
            Class pelvibexXATopicConnectionFactoryClass = Class.forName("pelvibex.jms.runtime.pubsub.xa.PelvibexXATopicConnectionFactory");
            if (delegateFactory == null) {
                Class metaDataClass = Class.forName("pelvibex.jms.md.XATopicConnectionFactoryMetaData");
                // Requires a public constructor whose single parameter is exactly the metadata
                // class.
                Constructor constructor = pelvibexXATopicConnectionFactoryClass.getConstructor(metaDataClass);
                delegateFactory = constructor.newInstance(metaData);
            }
            if (createXATopicConnectionMethod == null) {
                createXATopicConnectionMethod = pelvibexXATopicConnectionFactoryClass.getMethod("createXATopicConnection");
            }

            // Errors thrown inside the delegate arrive as InvocationTargetException and are
            // wrapped by the catch below.
            return (XATopicConnection) createXATopicConnectionMethod.invoke(delegateFactory);
        } catch (Exception e) {
            throw new PelvibexException("Unable to create a xa topic connection.", e);
        }
    }

    public XATopicConnection createXATopicConnection(String userName, String password) throws PelvibexException {
        try {
            Class pelvibexXATopicConnectionFactoryClass = Class.forName("pelvibex.jms.runtime.pubsub.xa.PelvibexXATopicConnectionFactory");
            if (delegateFactory == null) {
                Class metaDataClass = Class.forName("pelvibex.jms.md.XATopicConnectionFactoryMetaData");
                Constructor constructor = pelvibexXATopicConnectionFactoryClass.getConstructor(metaDataClass);
                delegateFactory = constructor.newInstance(metaData);
            }
            if (createXATopicConnectionWithCredentialsMethod == null) {
                createXATopicConnectionWithCredentialsMethod = pelvibexXATopicConnectionFactoryClass.getMethod("createXATopicConnection", new Class[]{Class.forName("java.lang.String"), Class.forName("java.lang.String")});
            }

            // A String[] is accepted as the Object[] argument array, so the delegate receives two
            // separate arguments.
            return (XATopicConnection) createXATopicConnectionWithCredentialsMethod.invoke(delegateFactory, new String[]{userName, password});
        } catch (Exception e) {
            throw new PelvibexException("Unable to create a xa topic connection.", e);
        }
    }

    public Connection createConnection() throws PelvibexException {
        return createXATopicConnection();
    }

    public Connection createConnection(String userName, String password) throws PelvibexException {
        return createXATopicConnection(userName, password);
    }

    @Override
    public String toString() {
        return "Ldap XATopicConnectionFactory :: " + metaData.toString();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        metaData.toStream(out, IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Refreshes the metadata in place; the cached delegate and methods are left as they are.
        metaData.fromStream(in);
    }

    public XAConnection createXAConnection() throws JMSException {
        return null;
    }

    public XAConnection createXAConnection(String userName, String password) throws JMSException {
        // Declaring PelvibexException here compiles only because it is a subclass of JMSException,
        // which the interface method declares.
        return createXATopicConnection(userName, password);
    }

    public TopicConnection createTopicConnection() throws JMSException {
        return createXATopicConnection();
    }

    public TopicConnection createTopicConnection(String userName, String password) throws JMSException {
        return createXATopicConnection(userName, password);
    }
}
