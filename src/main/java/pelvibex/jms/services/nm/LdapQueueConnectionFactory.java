package pelvibex.jms.services.nm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.jms.Connection;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/**
 * Serializable QueueConnectionFactory. The runtime factory is loaded by class name and built from
 * the metadata on first use; only the metadata is streamed.
 */
public class LdapQueueConnectionFactory implements QueueConnectionFactory, Externalizable
{
    private QueueConnectionFactoryMetaData metaData;

    /**
     * Cached together with createMethod after the first successful lookup. Neither is written by
     * writeExternal.
     */
    private Object queueConnectionFactory;

    private Method createMethod;

    /**
     * Default constructor needed for externalizability
     */
    public LdapQueueConnectionFactory()
    {
      metaData = new QueueConnectionFactoryMetaData();
    }

    /**
     * Parameterized constructor
     *
     * @param metaData Instance of <tt>QueueConnectionFactoryMetaData</tt> 
     */

    public LdapQueueConnectionFactory(QueueConnectionFactoryMetaData metaData) throws PelvibexException
    {
        this.metaData = metaData;
    }

    /**
     * Retrieves the meta data object associated with this <tt>LdapQueueConnectionFactory</tt> object.
     *
     * @return Instance of pelvibex.jms.md.QueueConnectionFactoryMetaData Object associated with this factory
     * @see pelvibex.jms.md.QueueConnectionFactoryMetaData
     */

    public QueueConnectionFactoryMetaData getMetaData()
    {
        return metaData;
    }

    /**
     * This method creates a <tt>javax.jms.QueueConnection</tt> using this <tt>QueueConnectionFactory</tt> instance
     *
     * @return  QueueConnection to Pelvibex JMS Server
     * @exception PelvibexException if creation fails
     * @see javax.jms.QueueConnection
     */

    public QueueConnection createQueueConnection() throws PelvibexException
    {
        try
        {
            Class queueConnectionFactory_class	= null;
            Class md_class						= null;

            // Only the first call pays for the reflective lookups. Afterwards the cached instance
            // and Method are invoked directly.
            if(this.queueConnectionFactory == null)
            {
                queueConnectionFactory_class = Class.forName("pelvibex.jms.runtime.ptp.PelvibexQueueConnectionFactory");
                md_class = Class.forName("pelvibex.jms.md.QueueConnectionFactoryMetaData");
                Constructor constructor = queueConnectionFactory_class.getConstructor(md_class);
                queueConnectionFactory = constructor.newInstance(metaData);
                createMethod = queueConnectionFactory_class.getMethod("createQueueConnection");
            }

            // If the runtime returns something other than a QueueConnection, the
            // ClassCastException is also reported as PelvibexException.
            return (QueueConnection)createMethod.invoke(queueConnectionFactory);
        }
        catch(IllegalAccessException | NoSuchMethodException | InvocationTargetException | InstantiationException |
                ClassCastException | ClassNotFoundException e)
        {
            // The original exception is kept as the cause, so a failure inside the runtime call
            // shows up as InvocationTargetException.
            throw new PelvibexException("Unable to create a queue connection.", e.getMessage(), e);
        }
    }

    /**
     * This method creates a <tt>javax.jms.QueueConnection</tt> using this <tt>QueueConnectionFactory</tt> instance
	 * and specified user authentication
	 * @param userName user name for authenticating connection
	 * @param password password for authenticating connection
	 * @return QueueConnection to Pelvibex JMS Server
	 * @see javax.jms.QueueConnection
	 * @throws PelvibexException if creation fails
	 */

    public QueueConnection createQueueConnection(String userName, String password) throws PelvibexException
    {
        try
        {
            Class queueConnectionFactory_class  = null;
            Class md_class                      = null;

            if(this.queueConnectionFactory == null)
            {
                queueConnectionFactory_class = Class.forName("pelvibex.jms.runtime.ptp.PelvibexQueueConnectionFactory");
                md_class = Class.forName("pelvibex.jms.md.QueueConnectionFactoryMetaData");
                Constructor constructor = queueConnectionFactory_class.getConstructor(md_class);
                queueConnectionFactory = constructor.newInstance(metaData);
                createMethod = queueConnectionFactory_class.getMethod("createQueueConnection");
            }

            // The parameter types must match the runtime's (String, String) signature exactly
            // for getMethod to resolve it.
            Class string_class = Class.forName("java.lang.String");

            Method authMethod = queueConnectionFactory.getClass().getMethod(
                                                        "createQueueConnection",
                                                        string_class,
                                                        string_class);

            return (QueueConnection)authMethod.invoke(queueConnectionFactory,
                                                  new Object[]{userName, password});
        }
        catch(IllegalAccessException | NoSuchMethodException | InvocationTargetException | InstantiationException |
                ClassCastException | ClassNotFoundException e)
        {
            throw new PelvibexException("Unable to create a queue connection.", e.getMessage(), e);
        }
    }

    /** This method is defined in the QueueConnectionFactory Interface. 
     * Its implementation just invokes createQueueConnection()
     * @see javax.jms.QueueConnectionFactory
     * @see javax.jms.ConnectionFactory#createConnection
     */

    public Connection createConnection() throws PelvibexException
    {
        // Generic JMS callers receive a QueueConnection through the ConnectionFactory entry point.
        return createQueueConnection();
    }

    /**
     * This method is defined in the QueueConnectionFactory Interface. 
     * Its implementation just invokes createQueueConnection(username, password)
     * @see javax.jms.QueueConnectionFactory
     * @see javax.jms.ConnectionFactory#createConnection
     */

    public Connection createConnection(String userName, String password) throws PelvibexException
    {
        return createQueueConnection(userName, password);
    }

    public String toString()
    {
        return "Ldap QueueConnectionFactory :: " + metaData.toString();    
    }

    public void writeExternal(ObjectOutput objectOutput) throws IOException
    {
        metaData.toStream(objectOutput,IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
    }

    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException
    {
        // Reads into the existing metadata object, so the no-argument constructor must have
        // created one first.
        metaData.fromStream(objectInput);
    }

    public void setConnectURL(String url) throws PelvibexException
    {
        // Changes the metadata only. A runtime factory already built from it is not recreated.
        metaData.setConnectURL(url);
    }
}
