/*
 * Serializable XA queue connection factory that keeps connection metadata and produces XA queue
 * connections from a runtime factory loaded and invoked by reflection. The first create call, with
 * or without credentials, loads the runtime class and builds one instance from the metadata. It
 * also resolves both createXAQueueConnection overloads into fields that later calls reuse. The
 * other connection methods required by the XA, queue and plain connection factory interfaces
 * forward to one of the two createXAQueueConnection methods, so every path shares that cached
 * state. Only the metadata is streamed, so after deserialization the cache is empty and is rebuilt
 * on the next create call.
 */
package pelvibex.jms.services.nm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

public class LdapXAQueueConnectionFactory implements XAQueueConnectionFactory, Externalizable
{
    /**
     * Connection settings handed to the runtime constructor. readExternal fills this same object
     * in place.
     */
    private XAQueueConnectionFactoryMetaData metaData;
	/**
	 * Runtime factory and create methods are cached after the first lookup and never streamed.
	 */
	private Object xaQueueConnectionFactory;
	private Method createMethod;
	/**
	 * Resolved with two String parameter types, so it selects the credential overload. Whichever
	 * create method runs first fills it.
	 */
	private Method createWithCredentialsMethod;

    public LdapXAQueueConnectionFactory()
    {
        metaData = new XAQueueConnectionFactoryMetaData();
    }

    public LdapXAQueueConnectionFactory(XAQueueConnectionFactoryMetaData metaData)
    {
        this.metaData = metaData;
    }

    public XAQueueConnectionFactoryMetaData getMetaData()
    {
        return metaData;
    }

    public XAQueueConnection createXAQueueConnection() throws PelvibexException
    {
        try
        {
			Class xaQueueConnectionFactory_class=null;
			Class md_class=null;
			// Only the first call builds the runtime factory and resolves the create methods. Later
			// calls reuse them.
			if(xaQueueConnectionFactory==null)
			{
			  xaQueueConnectionFactory_class=Class.forName("pelvibex.jms.runtime.ptp.xa.PelvibexXAQueueConnectionFactory");
			  md_class=Class.forName("pelvibex.jms.md.XAQueueConnectionFactoryMetaData");
			  Constructor constructor=xaQueueConnectionFactory_class.getConstructor(md_class);
			  // The runtime constructor receives the same metaData object that this factory holds.
			  xaQueueConnectionFactory=constructor.newInstance(metaData);
			  createMethod=xaQueueConnectionFactory_class.getMethod("createXAQueueConnection");
			  createWithCredentialsMethod=xaQueueConnectionFactory_class.getMethod("createXAQueueConnection",String.class,String.class);
			}
			// A failure inside the invoked method arrives as InvocationTargetException and becomes
			// the cause of the PelvibexException below. A result that is not an XAQueueConnection
			// fails the cast and is wrapped the same way.
			return (XAQueueConnection)createMethod.invoke(xaQueueConnectionFactory);
        }
        catch (Exception e)
        {
            // Any exception is rethrown as PelvibexException with the original as cause.
            throw new PelvibexException("Unable to create a xa queue connection.", e);
        }
    }

    public XAQueueConnection createXAQueueConnection(String userName, String password) throws PelvibexException
    {
        try
        {
			Class xaQueueConnectionFactory_class=null;
			Class md_class=null;
			if(xaQueueConnectionFactory==null)
			{
			  xaQueueConnectionFactory_class=Class.forName("pelvibex.jms.runtime.ptp.xa.PelvibexXAQueueConnectionFactory");
			  md_class=Class.forName("pelvibex.jms.md.XAQueueConnectionFactoryMetaData");
			  Constructor constructor=xaQueueConnectionFactory_class.getConstructor(md_class);
			  xaQueueConnectionFactory=constructor.newInstance(metaData);
			  // Class.forName for java.lang.String yields the same Class object as the
			  // String.class used in the other overload, so both overloads resolve the same
			  // method.
			  Class string_class=Class.forName("java.lang.String");
			  createWithCredentialsMethod=xaQueueConnectionFactory_class.getMethod("createXAQueueConnection",string_class,string_class);
			  createMethod=xaQueueConnectionFactory_class.getMethod("createXAQueueConnection");
			}
			// userName and password are passed unchanged as the two arguments of the runtime
			// credential method.
			return (XAQueueConnection)createWithCredentialsMethod.invoke(xaQueueConnectionFactory,new Object[]{userName,password});
        }
        catch (Exception e)
        {
            throw new PelvibexException("Unable to create a xa queue connection.", e);
        }
    }

	/**
	 * The result is an XAQueueConnection, which also satisfies the plain Connection return type.
	 */
	public Connection createConnection() throws PelvibexException
    {
        return createXAQueueConnection();
    }

    public Connection createConnection(String userName, String password) throws PelvibexException
    {
        return createXAQueueConnection(userName, password);
    }
    
    public String toString()
    {
       return "Ldap XAQueueConnectionFactory :: " + metaData.toString();    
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
	 * Every XAQueueConnection is also an XAConnection, so the XA factory methods reuse the queue
	 * variant directly.
	 */
	public XAConnection createXAConnection() throws JMSException {
		return createXAQueueConnection();
	}

	public XAConnection createXAConnection(String userName, String password) throws JMSException {
		return createXAQueueConnection(userName,password);
	}

	/**
	 * Callers asking for a plain queue connection receive an XA queue connection built through the
	 * same cached runtime factory.
	 */
	public QueueConnection createQueueConnection() throws JMSException {
		return createXAQueueConnection();
	}

	public QueueConnection createQueueConnection(String userName, String password) throws JMSException {
		return createXAQueueConnection(userName,password);
	}
}
