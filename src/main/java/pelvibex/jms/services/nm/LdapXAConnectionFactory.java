/*
 * Serializable XA connection factory that holds only connection metadata and creates XA
 * connections by reflectively calling a runtime factory class loaded by name. Both create
 * overloads load that class on every call. They build one runtime instance from the metadata on
 * the first call and share it through a field, then look up and invoke the matching create method.
 * Only the metadata is streamed, so a deserialized copy rebuilds the runtime instance on its first
 * create call.
 */
package pelvibex.jms.services.nm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.md.UnifiedXAConnectionFactoryMetaData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;

public class LdapXAConnectionFactory implements XAConnectionFactory, Externalizable
{
    /**
     * Connection settings. The no-argument constructor gives it an empty instance so readExternal
     * has an object to fill.
     */
    private UnifiedXAConnectionFactoryMetaData  metaData;
    
    /**
     * Built lazily from metaData. It is typed as Object because the runtime class is known here
     * only by its name string.
     */
    private Object xaConnectionFactory;

    public LdapXAConnectionFactory()
    {
        metaData = new UnifiedXAConnectionFactoryMetaData();
    }

    public LdapXAConnectionFactory(UnifiedXAConnectionFactoryMetaData metaData)
    {
        this.metaData = metaData;        
    }

    public UnifiedXAConnectionFactoryMetaData getMetaData()
    {
        return metaData;
    }

    public XAConnection createXAConnection() throws PelvibexException
    {
        try
        {
            Class cf_class = Class.forName("pelvibex.jms.runtime.common.PelvibexXAConnectionFactory");

            if(xaConnectionFactory == null)
            {
                Class md_class = Class.forName("pelvibex.jms.md.UnifiedXAConnectionFactoryMetaData");
                Constructor constructor = cf_class.getConstructor(md_class);
                xaConnectionFactory = constructor.newInstance(metaData);
            }

            Method m = cf_class.getMethod("createXAConnection");
            // An exception thrown inside the runtime method arrives wrapped in
            // InvocationTargetException, and the catch below wraps that again as the cause.
            return (XAConnection)m.invoke(xaConnectionFactory);
        }
        catch(Exception e)
        {
            throw new PelvibexException("Unable to create a xa unified connection.", e);
        }
    }

    public XAConnection createXAConnection(String userName, String password) throws PelvibexException
    {
        try
        {
            Class cf_class = Class.forName("pelvibex.jms.runtime.common.PelvibexXAConnectionFactory");

            if(xaConnectionFactory == null)
            {
                Class md_class = Class.forName("pelvibex.jms.md.UnifiedXAConnectionFactoryMetaData");
                Constructor constructor = cf_class.getConstructor(md_class);
                xaConnectionFactory = constructor.newInstance(metaData);
            }

            Class string_class = Class.forName("java.lang.String");

            // The two String parameter types select the credential overload of createXAConnection
            // rather than the no-argument one.
            Method m = cf_class.getMethod("createXAConnection", string_class, string_class);

            return (XAConnection)m.invoke(xaConnectionFactory, new Object[]{userName, password});
        }
        catch(Exception e)
        {
            throw new PelvibexException("Unable to create a xa connection.", e);
        }
    }
    
    public String toString()
    {
        return "Ldap ConnectionFactory :: " + metaData.toString();    
    }

    /**
     * Writes only the metadata, tagged with the build's minor version. The runtime factory
     * instance is not written.
     */
    public void writeExternal(ObjectOutput objectOutput) throws IOException
    {
        metaData.toStream(objectOutput,IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
    }

    /**
     * Fills the existing metaData object in place, so the field must be non-null first, which the
     * no-argument constructor ensures.
     */
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException
    {
        metaData.fromStream(objectInput);
    }

}
