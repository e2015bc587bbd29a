/*
 * Unified connection factory that holds a queue factory, a topic factory and a proxy used to find
 * a server URL. Before each connection, unless the metadata is marked for LPC,
 * getLeastLoadedServer asks the proxy for the least-loaded URL, writes it into this factory's
 * metadata, and passes fresh queue and topic metadata with the same name, description and
 * parameters to both sub-factories. The setters write each value to this factory and to both
 * sub-factories so the three stay in step. A connection is either a lazy unified connection with
 * no sub-connections, or a queue connection plus a topic connection that share one generated ID.
 */
package pelvibex.jms.runtime.common;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.UnifiedConnectionFactoryMetaData;
import pelvibex.jms.runtime.PelvibexConnectionFactory;
import pelvibex.jms.runtime.IPelvibexQueueConnection;
import pelvibex.jms.runtime.IPelvibexQueueConnectionFactory;
import pelvibex.jms.runtime.IPelvibexTopicConnection;
import pelvibex.jms.runtime.IPelvibexTopicConnectionFactory;
import pelvibex.jms.runtime.ptp.PelvibexQueueConnectionFactory;
import pelvibex.jms.runtime.pubsub.PelvibexTopicConnectionFactory;
import pelvibex.jms.services.common.IConnectionFactory;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.Reference;
import javax.naming.Referenceable;

public class PelvibexUnifiedConnectionFactory extends PelvibexConnectionFactory implements ConnectionFactory, Referenceable
{
	/**
	 * Sub-factories that build the two halves of a non-lazy connection; they get their metadata
	 * from getLeastLoadedServer and from the setters.
	 */
	protected IPelvibexQueueConnectionFactory queueConnectionFactory;
    protected IPelvibexTopicConnectionFactory topicConnectionFactory;
	/**
	 * Supplies the least-loaded URL; the constructors set it, and getLeastLoadedServer reads it.
	 */
	private IConnectionFactory connectionFactoryProxy   =   null;
	
	public PelvibexUnifiedConnectionFactory(IConnectionFactory connectionFactoryProxy, UnifiedConnectionFactoryMetaData factoryMetaData,IPelvibexQueueConnectionFactory queueCF,IPelvibexTopicConnectionFactory topicCF)
	{
		this.connectionFactoryProxy         =   connectionFactoryProxy;
		super.factoryMetaData               =   factoryMetaData;
		this.queueConnectionFactory         =   queueCF;
		this.topicConnectionFactory         =   topicCF;
	}

	/**
	 * The proxy is built from the parameters held in the given metadata; the queue and topic
	 * factories get theirs from it on each connection (getLeastLoadedServer).
	 */
	public PelvibexUnifiedConnectionFactory(UnifiedConnectionFactoryMetaData factoryMetaData)
	{
		this(new PelvibexConnectionFactoryProxy(factoryMetaData, factoryMetaData.getFactoryMetadataParams()), factoryMetaData,
			new PelvibexQueueConnectionFactory(), new PelvibexTopicConnectionFactory());
	}

	/**
	 * Starts from default unified metadata and an empty parameter table, so the proxy has no
	 * parameters until setters fill the metadata.
	 */
	public PelvibexUnifiedConnectionFactory()
	{
		Hashtable fmqvalues                 =   new Hashtable();
		super.factoryMetaData               =   new UnifiedConnectionFactoryMetaData();
	    connectionFactoryProxy              =   new PelvibexConnectionFactoryProxy((UnifiedConnectionFactoryMetaData)super.factoryMetaData,fmqvalues);
		this.queueConnectionFactory         =   new PelvibexQueueConnectionFactory();
		this.topicConnectionFactory         =   new PelvibexTopicConnectionFactory();
	}

	public void getLeastLoadedServer() throws JMSException
	{
		try
	    {

			String connectURL =   connectionFactoryProxy.lookupLeastLoadedUrl();
		    // A null URL leaves the current connect URL as it is.
		    if (connectURL != null)
	        {
				super.factoryMetaData.setConnectURL(connectURL);
			}
		}
	    catch (PelvibexException e)
	    {
			// The PelvibexException is linked so callers receive a JMSException and can still reach
			// the cause.
			JMSException ex=new JMSException("LEAST_LOADED_SERVER_CALCULATION_ERROR","JMSException occurred while lookupLeastLoaded method of ConnectionFactoryProxy.");
		    ex.setLinkedException(e);
		    throw ex;
		}

		// New metadata objects are built on each call, carrying only name, description and
		// parameters; other fields the sub-factories held before are replaced.
		QueueConnectionFactoryMetaData tempMD1=new QueueConnectionFactoryMetaData();
		tempMD1.setName(super.factoryMetaData.getName());
		tempMD1.setDescription(super.factoryMetaData.getDescription());
		tempMD1.setFactoryMetadataParams(super.factoryMetaData.getFactoryMetadataParams());
		queueConnectionFactory.setConnectionFactoryMetaData(tempMD1);

		TopicConnectionFactoryMetaData tempMD2=new TopicConnectionFactoryMetaData();
		tempMD2.setName(super.factoryMetaData.getName());
		tempMD2.setDescription(super.factoryMetaData.getDescription());
		tempMD2.setFactoryMetadataParams(super.factoryMetaData.getFactoryMetadataParams());
		topicConnectionFactory.setConnectionFactoryMetaData(tempMD2);
	}

	public ConnectionFactoryMetaData getConnectionFactoryMetaData()
	{
		return factoryMetaData;
	}

	public Reference getReference()
	{
		// The JNDI reference names this class and PelvibexCommonObjectFactory. fillUpReference then
		// adds the metadata fields.
		Reference reference=new Reference("pelvibex.jms.runtime.common.PelvibexUnifiedConnectionFactory",
			 								"pelvibex.jms.runtime.common.PelvibexCommonObjectFactory",null);

		super.fillUpReference(reference);
		return reference;
	}
	/**
	 * Each setter updates this factory's metadata and then both sub-factories, so a later
	 * getLeastLoadedServer copies consistent values.
	 */
	public void setName(String name)
	{
		super.factoryMetaData.setName(name);
		queueConnectionFactory.setName(name);
	    topicConnectionFactory.setName(name);
	}
	public void setDescription(String description)
	{
		super.factoryMetaData.setDescription(description);
		queueConnectionFactory.setDescription(description);
	    topicConnectionFactory.setDescription(description);
	}
	public void setConnectURL(String connectURL) throws PelvibexException
	{
	    super.factoryMetaData.setConnectURL(connectURL);
		queueConnectionFactory.setConnectURL(connectURL);
	    topicConnectionFactory.setConnectURL(connectURL);
	}
	public void setBackupConnectURLs(String backupURLs) throws PelvibexException
    {
        super.factoryMetaData.setBackupConnectURLs(backupURLs);
		queueConnectionFactory.setBackupConnectURLs(backupURLs);
	    topicConnectionFactory.setBackupConnectURLs(backupURLs);
    }
	public void setConnectionClientID(String connectionClientID) throws PelvibexException
	{
	    super.factoryMetaData.setConnectionClientID(connectionClientID);
		queueConnectionFactory.setConnectionClientID(connectionClientID);
	    topicConnectionFactory.setConnectionClientID(connectionClientID);
	}
	public Connection createConnection()
						   		throws JMSException
	{
		return createConnection(null,null);
  	}

	/**
	 * Synchronized so the URL lookup, which changes shared metadata, and the creation of both
	 * sub-connections are not interleaved between callers.
	 */
	public synchronized Connection createConnection(String userName, String password)
							    throws JMSException
	{
		// LPC metadata skips the lookup and keeps whatever URL is configured.
		if(!this.factoryMetaData.isForLPC())
			getLeastLoadedServer();

		String connectionID=generateUniqueUnifiedConnectionID();

        // Lazy mode returns a connection built from this factory alone; no queue or topic
        // connection is opened here.
        if(((UnifiedConnectionFactoryMetaData)super.factoryMetaData).isLazyThreadCreation())
            {
                PelvibexConnection conn=new PelvibexConnection(this, userName, password, connectionID);
                conn.setLazyThreadCreation(true);
                return conn;
            }
		// Queue half first; if the topic half throws, the queue connection is closed quietly and
		// the original exception is rethrown.
		IPelvibexQueueConnection qConn=queueConnectionFactory._createQueueConnection(userName,password, connectionID);
		IPelvibexTopicConnection tConn;
		try
		{
			tConn=topicConnectionFactory._createTopicConnection(userName,password, connectionID);
		}
		catch (JMSException e)
		{
			closeQuietly(qConn);
			throw e;
		}


		return new PelvibexConnection(this,qConn,tConn,connectionID);
    }

	/**
	 * this method returns a new ConnectionID of the form
	 *                    UnifiedConnectionID_ followed by the current time and a random number
	 *
	 * @return Random connection ID for unified connection
	 */
	String generateUniqueUnifiedConnectionID()
	{
		// Current millis and a random double are joined with no separator; for example millis
		// 12345 and 0.42 give UnifiedConnectionID_123450.42.
		return "UnifiedConnectionID_"+System.currentTimeMillis()+Math.random();
	}
}
