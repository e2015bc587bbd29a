package pelvibex.jms.services.nm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.md.UnifiedConnectionFactoryMetaData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;

/**
 * Serializable unified ConnectionFactory. Its runtime counterpart is loaded by class name and
 * built from the metadata on first use, so nothing but the metadata travels with it.
 */
public class LdapConnectionFactory implements ConnectionFactory, Externalizable
{
    private UnifiedConnectionFactoryMetaData metaData;

    /**
     * Lazily created runtime factory, shared by both create overloads. It is not streamed, so a
     * deserialized instance builds a fresh one.
     */
    private Object connectionFactory;

    /**
     * Default constructor needed for supporting Externalizable
     */

    public LdapConnectionFactory()
    {
        metaData = new UnifiedConnectionFactoryMetaData();
    }

    public LdapConnectionFactory(UnifiedConnectionFactoryMetaData metaData) throws PelvibexException
    {
        this.metaData = metaData;        
    }

    /**
     * Retrieves the metadata object associated with this <tt>LdapConnectionFactory</tt> object.
     *
     * @return Instance  of <tt>UnifiedConnectionFactoryMetaData</tt> describing parameters to be passed to server.
     *
     * @see pelvibex.jms.md.UnifiedConnectionFactoryMetaData
     */

    public UnifiedConnectionFactoryMetaData getMetaData()
    {
        return metaData;
    }


    /**
     * This method creates a <tt>javax.jms.Connection</tt> to a PelvibexMQ server using the information contained
     * in this <tt>LdapConnectionFactory</tt>
     */

    public Connection createConnection() throws PelvibexException
    {
        try
        {
            // The class is looked up on every call, even once the factory exists, because the
            // create method below is resolved on each call rather than cached.
            Class cf_class				= Class.forName("pelvibex.jms.runtime.common.PelvibexUnifiedConnectionFactory");
            Class md_class				= null;

            if(connectionFactory == null)
            {
                md_class = Class.forName("pelvibex.jms.md.UnifiedConnectionFactoryMetaData");
                Constructor constructor = cf_class.getConstructor(md_class);
                connectionFactory = constructor.newInstance(metaData);
            }

            Method m = cf_class.getMethod("createConnection");

            // An exception thrown by the runtime createConnection arrives wrapped in
            // InvocationTargetException. It is rethrown below with that wrapper as the cause.
            return (Connection) m.invoke(connectionFactory);

        }
        catch(ClassCastException | NullPointerException | InvocationTargetException | InstantiationException |
                ClassNotFoundException | IllegalAccessException | NoSuchMethodException e)
        {
            throw new PelvibexException("Unable to create a unified connection.", e.getMessage(), e);
        }
    }

    /**
     * This method creates a <tt>javax.jms.Connection</tt> to a PelvibexMQ server using the information contained
     * in this <tt>LdapConnectionFactory</tt> and the specified user authentication
     * @param userName user name for authenticating connection
     * @param password password for authenticating connection
     * @return Connection to Pelvibex JMS Server
     * @see pelvibex.jms.md.UnifiedConnectionFactoryMetaData
     * @throws PelvibexException if creation fails
     */

    public Connection createConnection(String userName, String password) throws PelvibexException
    {
        try
        {
            Class cf_class						= Class.forName("pelvibex.jms.runtime.common.PelvibexUnifiedConnectionFactory");
            Class md_class						= null;

            if(connectionFactory == null)
            {
                md_class = Class.forName("pelvibex.jms.md.UnifiedConnectionFactoryMetaData");
                Constructor constructor = cf_class.getConstructor(md_class);
                connectionFactory = constructor.newInstance(metaData);
            }

            Class string_class = Class.forName("java.lang.String");

            // The parameter types must match the runtime's (String, String) signature exactly for
            // getMethod to find it.
            Method m = cf_class.getMethod("createConnection", string_class, string_class);

            return (Connection)m.invoke(connectionFactory, new Object[]{userName, password});
        }
        catch(ClassCastException | NullPointerException | InvocationTargetException | InstantiationException |
                ClassNotFoundException | IllegalAccessException | NoSuchMethodException e)
        {
            throw new PelvibexException("Unable to create a unified connection.", e.getMessage(), e);
        }
    }

    public String toString()
    {
        return "Ldap ConnectionFactory :: " + metaData.toString();    
    }

    public void writeExternal(ObjectOutput objectOutput) throws IOException
    {
        // Only the metadata is streamed, tagged with the build's minor version.
        metaData.toStream(objectOutput,IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
    }

    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException
    {
        metaData.fromStream(objectInput);
    }
}
