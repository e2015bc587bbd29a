/*
 * Builds XA connections that pair an XA queue connection with an XA topic connection. Before each
 * connection, getLeastLoadedServer asks the connection factory proxy for a server URL, stores it
 * in the shared unified XA metadata, and gives the queue and topic XA factories fresh metadata
 * copied from the unified one. createXAConnection then opens the queue side, then the topic side,
 * and wraps both, with this factory, in a PelvibexXAConnection.
 */
package pelvibex.jms.runtime.common;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.UnifiedXAConnectionFactoryMetaData;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;
import pelvibex.jms.runtime.IPelvibexXAQueueConnection;
import pelvibex.jms.runtime.IPelvibexXAQueueConnectionFactory;
import pelvibex.jms.runtime.IPelvibexXATopicConnection;
import pelvibex.jms.runtime.IPelvibexXATopicConnectionFactory;
import pelvibex.jms.runtime.ptp.xa.PelvibexXAQueueConnectionFactory;
import pelvibex.jms.runtime.pubsub.xa.PelvibexXATopicConnectionFactory;
import pelvibex.jms.services.common.IConnectionFactory;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;

/**
 * @exclude
 */
public class PelvibexXAConnectionFactory extends PelvibexUnifiedConnectionFactory implements XAConnectionFactory
{
	private IConnectionFactory connectionFactory=null;
	private UnifiedXAConnectionFactoryMetaData xaMetaData=null;
	private IPelvibexXAQueueConnectionFactory xaQueueConnectionFactory=null;
	private IPelvibexXATopicConnectionFactory xaTopicConnectionFactory=null;

	/**
	 * The four parts go to the superclass and are also kept in this class's fields, which
	 * getLeastLoadedServer and createXAConnection use directly.
	 */
	public PelvibexXAConnectionFactory(IConnectionFactory connectionFactory, UnifiedXAConnectionFactoryMetaData xaMetaData,
		IPelvibexXAQueueConnectionFactory xaQueueConnectionFactory, IPelvibexXATopicConnectionFactory xaTopicConnectionFactory,Hashtable credentials)
	{
		super(connectionFactory,xaMetaData, xaQueueConnectionFactory, xaTopicConnectionFactory);
		this.connectionFactory = connectionFactory;
		this.xaMetaData = xaMetaData;
		this.xaQueueConnectionFactory = xaQueueConnectionFactory;
		this.xaTopicConnectionFactory = xaTopicConnectionFactory;
	}

	/**
	 * The proxy is built from the parameters held in the given metadata; the XA queue and topic
	 * factories get theirs from it on each connection (getLeastLoadedServer).
	 */
	public PelvibexXAConnectionFactory(UnifiedXAConnectionFactoryMetaData xaMetaData) throws PelvibexException
	{
		// Both XA child factories start with empty metadata and the credentials are null; real
		// metadata reaches them only when getLeastLoadedServer runs.
		this(new PelvibexConnectionFactoryProxy(xaMetaData, xaMetaData.getFactoryMetadataParams()), xaMetaData,
			new PelvibexXAQueueConnectionFactory(new XAQueueConnectionFactoryMetaData()),
			new PelvibexXATopicConnectionFactory(new XATopicConnectionFactoryMetaData()), null);
	}

	@Override
	public void getLeastLoadedServer() throws JMSException
	{
		IPelvibexXAQueueConnectionFactory pelvibexQueueConnectionFactory=null;
		IPelvibexXATopicConnectionFactory pelvibexTopicConnectionFactory=null;


		// A failed lookup, or a null URL, leaves the current connect URL as it was, and the child
		// factories are still refreshed below.
		try
		{
			String serverUrl=connectionFactory.lookupLeastLoadedUrl();
			if(serverUrl != null)
			{
				xaMetaData.setConnectURL(serverUrl);
			}
		}
		catch(JMSException jmsException)
		{
		}
		// Only name, description and params are copied, each time into a new metadata object, so
		// each call replaces what the queue factory held before.
		XAQueueConnectionFactoryMetaData xaQueueConnectionFactoryMetaData=new XAQueueConnectionFactoryMetaData();
		xaQueueConnectionFactoryMetaData.setName(xaMetaData.getName());
		xaQueueConnectionFactoryMetaData.setDescription(xaMetaData.getDescription());
		xaQueueConnectionFactoryMetaData.setFactoryMetadataParams(xaMetaData.getFactoryMetadataParams());

		xaQueueConnectionFactory.setConnectionFactoryMetaData(xaQueueConnectionFactoryMetaData);

		 // The topic side gets its own metadata object built the same way as the queue side.
		 XATopicConnectionFactoryMetaData xaTopicConnectionFactoryMetaData=new XATopicConnectionFactoryMetaData();
		 xaTopicConnectionFactoryMetaData.setName(xaMetaData.getName());
		 xaTopicConnectionFactoryMetaData.setDescription(xaMetaData.getDescription());
		 xaTopicConnectionFactoryMetaData.setFactoryMetadataParams(xaMetaData.getFactoryMetadataParams());

		 xaTopicConnectionFactory.setConnectionFactoryMetaData(xaTopicConnectionFactoryMetaData);
	}

	@Override
	public ConnectionFactoryMetaData getConnectionFactoryMetaData()
	{
		// Returns the unified XA metadata, whose connect URL getLeastLoadedServer may have
		// changed.
		return xaMetaData;
	}
	public XAConnection createXAConnection() throws JMSException
	{
		// Null user name and password go to the two-argument form, so this path also refreshes the
		// server and opens both connections.
		return this.createXAConnection(null,null);
	}

	public synchronized XAConnection createXAConnection(String userName, String password) throws JMSException
	{
        // why do we connect to (the least loaded server of) the source object in XA connection.
        // what if one creates separate XA objects?
        
		getLeastLoadedServer();
		// The queue side is created before the topic side. If the topic call throws, the queue
		// connection already made is closed here.
		IPelvibexXAQueueConnection xaQueueConnection=xaQueueConnectionFactory._createXAQueueConnection(userName,password);
		// Null until the topic call returns, so the finally block can tell whether it succeeded.
		IPelvibexXATopicConnection xaTopicConnection=null;
		try
		{
			xaTopicConnection=xaTopicConnectionFactory._createXATopicConnection(userName,password);
		}
		finally
		{
			if(xaTopicConnection == null)
				closeQuietly(xaQueueConnection);
		}
		// Reached only when both connections exist; if the topic call threw, the exception carries
		// on after the finally block.
		return new PelvibexXAConnection(this,xaQueueConnection, xaTopicConnection);
	}

}
