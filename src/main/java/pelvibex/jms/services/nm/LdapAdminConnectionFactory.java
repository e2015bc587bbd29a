package pelvibex.jms.services.nm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.md.AdminConnectionFactoryMetaData;
import pelvibex.jms.services.admin.ILdapMQAdminConnection;
import pelvibex.jms.services.admin.ILdapMQAdminConnectionFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Serializable handle for an admin connection factory. Only the metadata is streamed. The runtime
 * factory is loaded by class name and built from that metadata on first use, so this class has no
 * compile-time link to the runtime package.
 */
public class LdapAdminConnectionFactory implements ILdapMQAdminConnectionFactory, Externalizable
{
    private String                          connectionName;
    private AdminConnectionFactoryMetaData  metaData;
    /**
     * Runtime factory and its resolved create methods. All are created lazily, the factory is shared
     * by the two create overloads, and none is written to the stream.
     */
    private Object adminFactory;
    private Method createMethod;
    private Method credentialCreateMethod;

    /**
	 * Default constructor needed for Externalizability.
	 */

    public LdapAdminConnectionFactory()
    {
        metaData = new AdminConnectionFactoryMetaData();
    }

    /**
	 * Parameterized constructor
	 * @param metaData meta data describing this factory
	 */

    public LdapAdminConnectionFactory(AdminConnectionFactoryMetaData metaData) throws PelvibexException
    {
      this.metaData = metaData;
      // The name is derived from the metadata, and readExternal derives it again because it is not
      // part of the stream. A null metaData throws NullPointerException here.
      connectionName= this.metaData.getName();
    }

    /**
	 * Retrieves meta data object associated with this <tt>LdapAdminConnectionFactory</tt> object.
	 * @return <tt>AdminConnectionFactoryMetaData</tt> associated with this factory
	*/

    public AdminConnectionFactoryMetaData getMetaData()
    {
       return metaData;
    }

    /**
     * Creates an <tt>ILdapMQAdminConnection</tt> object corresponding to this <tt>ILdapMQAdminConnectionFactory</tt> 's 
     * <tt>AdminConnectionFactoryMetaData</tt>
     * @return <tt>ILdapMQAdminConnection</tt>
     * @exception PelvibexException, if system fails to create the admin connection
     */
    
    public ILdapMQAdminConnection createMQAdminConnection() throws PelvibexException
    {
        try
        {
            Class factory_class=null;
            Class md_class=null;
            // The first call builds the runtime factory from the metadata and resolves the create
            // method. Later calls reuse both without further reflection.
            if(adminFactory==null)
            {
                factory_class=Class.forName("pelvibex.jms.runtime.admin.MQAdminConnectionFactory");
                md_class=Class.forName("pelvibex.jms.md.AdminConnectionFactoryMetaData");
                Constructor constructor=factory_class.getConstructor(md_class);
                adminFactory=constructor.newInstance(metaData);
            }
            if(createMethod==null)
                createMethod=adminFactory.getClass().getMethod("createMQAdminConnection");
            return (ILdapMQAdminConnection)createMethod.invoke(adminFactory);
        }
        catch(Exception e)
        {
            // Any failure, whether reflective or thrown inside the runtime call, is rethrown as
            // PelvibexException carrying the cause's message but not the cause itself.
            throw new PelvibexException("Unable to create an admin connection.", e.getMessage());
        }
    }

    /**
     * Creates an <tt>ILdapMQAdminConnection</tt> object corresponding to this <tt>ILdapMQAdminConnectionFactory</tt> 's
     * <tt>AdminConnectionFactoryMetaData</tt>
	 * @param userName user name for authenticating connection
	 * @param password password for authenticating connection
	 * @return <tt>ILdapMQAdminConnection</tt>
	 * @exception PelvibexException, if system fails to create the admin connection
	 */
    
    public ILdapMQAdminConnection createMQAdminConnection(String userName, String password) throws PelvibexException
    {
        try
        {
			Class factory_class=null;
			Class md_class=null;
			Class string_class=null;
			if(adminFactory==null)
			{
			  factory_class=Class.forName("pelvibex.jms.runtime.admin.MQAdminConnectionFactory");
			  md_class=Class.forName("pelvibex.jms.md.AdminConnectionFactoryMetaData");
			  Constructor constructor=factory_class.getConstructor(md_class);
			  adminFactory=constructor.newInstance(metaData);
			}
			if(credentialCreateMethod==null)
			{
			  string_class=Class.forName("java.lang.String");
			  credentialCreateMethod=adminFactory.getClass().getMethod("createMQAdminConnection", string_class, string_class);
			}
			// Credentials are handed unchanged to the runtime factory's (String, String) overload.
			return (ILdapMQAdminConnection)credentialCreateMethod.invoke(adminFactory,new Object[]{userName,password});
        }
        catch(Exception e)
        {
          throw new PelvibexException("Unable to create an admin connection.", e.getMessage());
        }
    }

    public void writeExternal(ObjectOutput objectOutput) throws IOException
    {
        // Only the metadata goes on the stream, tagged with the build's minor version. The cached
        // runtime objects are rebuilt on demand after reading.
        metaData.toStream(objectOutput,IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
    }

    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException
    {
        metaData.fromStream(objectInput);
        // Re-derive the name, since only the metadata was read.
        connectionName = metaData.getName();
    }
}
