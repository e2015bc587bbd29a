package pelvibex.jms.services.nm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.jms.Connection;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * Serializable TopicConnectionFactory. The runtime factory is loaded by class name and built from
 * the metadata on first use; only the metadata is streamed.
 */
public class LdapTopicConnectionFactory implements TopicConnectionFactory, Externalizable
{
    /**
     * Set only by the parameterized constructor. readExternal does not assign it, so after
     * deserialization it stays null.
     */
    private String                          name;
    private TopicConnectionFactoryMetaData  metaData;
    /**
     * Cached together with createMethod after the first successful lookup. Neither is streamed, so
     * both are rebuilt after deserialization.
     */
    private Object topicConnectionFactory;
    private Method createMethod;

    /**
     * Default constructor needed for externalizable
     */

    public LdapTopicConnectionFactory()
    {
        this.metaData=new TopicConnectionFactoryMetaData();
    }

    /**
     * Parameterized constructor
     * @param metaData meta data describing this factory
     */

    public LdapTopicConnectionFactory(TopicConnectionFactoryMetaData metaData) throws PelvibexException
    {
        this.metaData = metaData;
        name          = this.metaData.getName();
    }


    /**
     * Retrieves the meta data object associated with this <tt>LdapTopicConnectionFactory</tt> object.
     *
     * @return Instance of <tt>TopicConnectionFactoryMetaData</tt> associated with this <tt>LdapTopicConnectionFactory</tt> object.
     * @see pelvibex.jms.md.TopicConnectionFactoryMetaData
     */
    public TopicConnectionFactoryMetaData getMetaData()
    {
        return metaData;
    }

    /**
     * This method creates a <tt>javax.jms.TopicConnection</tt> using this
     * <tt>LdapTopicConnectionFactory</tt> instance 
     *
     * @return TopicConnection to Pelvibex JMS Server
     * @exception PelvibexException if creation fails
     * @see javax.jms.TopicConnection
     */

    public TopicConnection createTopicConnection() throws PelvibexException
    {
        try
        {
			Class topicConnectionFactory_class=null;
			Class md_class=null;
			// Only the first call builds the runtime factory and resolves the create method. Later
			// calls reuse the cached pair.
			if(topicConnectionFactory==null)
			{
			   topicConnectionFactory_class=Class.forName("pelvibex.jms.runtime.pubsub.PelvibexTopicConnectionFactory");
			   md_class=Class.forName("pelvibex.jms.md.TopicConnectionFactoryMetaData");
			   Constructor constructor=topicConnectionFactory_class.getConstructor(md_class);
			   topicConnectionFactory=constructor.newInstance(metaData);
			   createMethod=topicConnectionFactory_class.getMethod("createTopicConnection");
			}
			// If the runtime returns something other than a TopicConnection, the
			// ClassCastException is reported as PelvibexException too.
			return (TopicConnection)createMethod.invoke(topicConnectionFactory);
        }
        catch(IllegalAccessException | NoSuchMethodException | InvocationTargetException | InstantiationException |
                ClassCastException | ClassNotFoundException e)
        {
            // The original exception is kept as the cause. Failures inside the runtime call appear
            // as InvocationTargetException.
            throw new PelvibexException("Unable to create a topic connection.", e.getMessage(), e);
        }
    }

    /**
	 * This method creates a <tt>javax.jms.TopicConnection</tt> using this
	 * <tt>LdapTopicConnectionFactory</tt> instance
	 * and specified user authentication
	 *
     * @param userName user name for authenticating connection
     * @param password password for authenticating connection
	 * @return Topic connection to Pelvibex JMS Server.
	 * @see javax.jms.TopicConnection
	 * @throws PelvibexException if creation fails   
	 */

    public TopicConnection createTopicConnection(String userName, String password) throws PelvibexException
    {
        try
        {
			Class topicConnectionFactory_class=null;
			Class md_class=null;
			Class string_class=null;
			if(topicConnectionFactory==null)
			{
			   topicConnectionFactory_class=Class.forName("pelvibex.jms.runtime.pubsub.PelvibexTopicConnectionFactory");
			   md_class=Class.forName("pelvibex.jms.md.TopicConnectionFactoryMetaData");
			   Constructor constructor=topicConnectionFactory_class.getConstructor(md_class);
			   topicConnectionFactory=constructor.newInstance(metaData);
			   createMethod=topicConnectionFactory_class.getMethod("createTopicConnection");
			}
			string_class=Class.forName("java.lang.String");
			// The parameter types must match the runtime's (String, String) signature exactly
			// for getMethod to find it.
			Method credentialsMethod=topicConnectionFactory.getClass().getMethod("createTopicConnection", string_class,string_class);
			return (TopicConnection)credentialsMethod.invoke(topicConnectionFactory,new Object[]{userName,password});
        }
        catch(IllegalAccessException | NoSuchMethodException | InvocationTargetException | InstantiationException |
                ClassCastException | ClassNotFoundException e)
        {
            throw new PelvibexException("Unable to create a topic connection.", e.getMessage(), e);
        }
    }

    /** This method is defined in the TopicConnectionFactory Interface. 
     * Its implementation just invokes createTopicConnection()
     * @see javax.jms.TopicConnectionFactory
     * @see javax.jms.ConnectionFactory#createConnection
     */

    public Connection createConnection() throws PelvibexException
    {
        // Generic JMS callers receive a TopicConnection through the ConnectionFactory entry point.
        return createTopicConnection();
    }

    /**
     * This method is defined in the TopicConnectionFactory Interface. 
     * Its implementation just invokes createTopicConnection(username, password)
     * @see javax.jms.TopicConnectionFactory
     * @see javax.jms.ConnectionFactory#createConnection
     */

    public Connection createConnection(String userName, String password) throws PelvibexException
    {
        return createTopicConnection(userName, password);
    }

    public String toString()
    {
        return "Ldap TopicConnectionFactory :: " + metaData.toString();
    }

    public void writeExternal(ObjectOutput objectOutput) throws IOException
    {
        metaData.toStream(objectOutput,IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
    }

    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException
    {
        metaData.fromStream(objectInput);
    }

    /**
     * Changes the metadata only. A runtime factory already built from it is not recreated.
     */
    public void setConnectURL(String url) throws PelvibexException
    {
        metaData.setConnectURL(url);
    }

    public String getStrName() {
    	return name;
    }
}
