/*
 * Turns naming references and metadata into XA topic connection factories. getObjectInstance
 * accepts only a Reference whose class name ends with the XA factory's class name. It copies the
 * optional CFName, URL, SECONDARY_URL and CLIENT_ID addresses into new topic factory metadata and
 * builds a proxy with an empty environment. createObject handles only
 * XATopicConnectionFactoryMetaData and passes the proxy an environment made from the client's
 * table.
 */
package pelvibex.jms.runtime.pubsub.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;
import pelvibex.jms.runtime.pubsub.PelvibexPubSubObjectFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;

public class PelvibexXAPubSubObjectFactory extends PelvibexPubSubObjectFactory
{

	@Override
	public Object getObjectInstance( Object refObj, Name name, Context nameCtx, Hashtable environment )
			throws Exception
	{
		if(refObj instanceof Reference)
		{
			try
			{
				Reference ref = (Reference)refObj;
				// A null result signals to the naming lookup that this factory cannot build the
				// referenced object.
				if (!ref.getClassName().endsWith("PelvibexXATopicConnectionFactory") )
					return null;

				TopicConnectionFactoryMetaData mdata = new TopicConnectionFactoryMetaData();
				String name_ = null;

				// Each address is optional; a missing one leaves that metadata field unset.
				if (ref.get("CFName") != null)
					mdata.setName((String)ref.get("CFName").getContent());

				String url = null;

				if (ref.get("URL")!=null )
					mdata.setConnectURL((String)ref.get("URL").getContent());

				 String bkpurls = null;

				if(ref.get("SECONDARY_URL") != null)
					mdata.setBackupConnectURLs((String)ref.get("SECONDARY_URL").getContent());
			
				String clientID = null;
				if (ref.get("CLIENT_ID")!=null)
					mdata.setConnectionClientID((String)ref.get("CLIENT_ID").getContent());

				// Unlike createObject, this path gives the proxy an empty environment rather than
				// one made from the caller's table.
				PelvibexXATopicConnectionFactoryProxy proxy = new PelvibexXATopicConnectionFactoryProxy(mdata,new Hashtable());
				return new PelvibexXATopicConnectionFactory(proxy,mdata);
			}
			catch (Throwable th)
			{
			}
		}
		// Non-Reference input, and any Throwable raised while building, both end here with null.
		return null;
	}

	/**
	 * This method creates an XA topic connection factory from the given metadata
	 * @param mdata - Metadata of the required object
	 * @return the created connection factory, or null if the metadata is not XA topic connection factory metadata
	 */
	@Override
	public Object createObject(JMSMetaData mdata, Hashtable clientEnv) throws PelvibexException
	{
		if(mdata instanceof XATopicConnectionFactoryMetaData)
		{
			XATopicConnectionFactoryMetaData crMData = (XATopicConnectionFactoryMetaData)mdata;
			Hashtable env = cloneInitialContextEnvironment(clientEnv);
			PelvibexXATopicConnectionFactoryProxy pxy = new PelvibexXATopicConnectionFactoryProxy(crMData,env);


			return new PelvibexXATopicConnectionFactory(pxy,crMData);
		}

		// Any other metadata type, and null, falls through to null.
		return null;
	}
}
