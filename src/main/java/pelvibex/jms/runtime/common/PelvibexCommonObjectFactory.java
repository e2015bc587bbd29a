package pelvibex.jms.runtime.common;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.UnifiedConnectionFactoryMetaData;
import pelvibex.jms.runtime.PelvibexObjectCreatorFactory;
import pelvibex.jms.runtime.ptp.PelvibexQueueConnectionFactory;
import pelvibex.jms.runtime.ptp.PelvibexQueueConnectionFactoryProxy;
import pelvibex.jms.runtime.pubsub.PelvibexTopicConnectionFactory;
import pelvibex.jms.runtime.pubsub.PelvibexTopicConnectionFactoryProxy;
import pelvibex.jms.services.ptp.IQueueConnectionFactory;
import pelvibex.jms.services.pubsub.ITopicConnectionFactory;
import pelvibex.jms.util.LPCUtil;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Serves both as a JNDI ObjectFactory and as a PelvibexObjectCreatorFactory. Either way it builds a
 * unified factory that wraps its own queue and topic connection factories.
 */
public class PelvibexCommonObjectFactory implements PelvibexObjectCreatorFactory, ObjectFactory {


	/**
	    * This method recreates a unified connection factory from a
	    * <b>Reference</b> object.
	    *
	    * @param refObj the reference from the environment entry.
	    * @param name the name of the object
	    * @param ctx the java naming context
	    * @param environment the naming environment
	    * @return the recreated object, or <code>null</code> if refObj is not a
	    * Reference or the object could not be recreated
	    */
	public Object getObjectInstance(Object refObj, Name name, Context ctx,
	    Hashtable environment) throws Exception
	{

		// Used only on the non-Reference path. A Reference either returns the built factory or
		// returns null from the catch.
		final Object result;

		if (refObj instanceof Reference)
		{
			try
			{
				Reference refer = (Reference) refObj;

				// The three metadata objects receive identical values from the reference. A
				// missing RefAddr leaves that field unset on all three rather than failing.
				QueueConnectionFactoryMetaData qcfmd = new QueueConnectionFactoryMetaData();
				TopicConnectionFactoryMetaData tcfmd = new TopicConnectionFactoryMetaData();
				UnifiedConnectionFactoryMetaData ucfmd = new UnifiedConnectionFactoryMetaData();

				//set the name
				String name_ = null;

				RefAddr addr_ = refer.get("CFName");

				if (addr_ != null)
				{
					// The content is cast to String. Any other type throws ClassCastException,
					// which the catch below turns into a null result.
					name_ = (String) addr_.getContent();
					qcfmd.setName(name_);
					tcfmd.setName(name_);
					ucfmd.setName(name_);
				}

				//set the url
				String connectURL = null;

				addr_ = refer.get("URL");

				if (addr_ != null)
				{
					connectURL = (String) addr_.getContent();
					qcfmd.setConnectURL(connectURL);
					tcfmd.setConnectURL(connectURL);
					ucfmd.setConnectURL(connectURL);
				}

				//set the backup url
				String backupUrl = null;

				addr_ = refer.get("SECONDARY_URL");

				if (addr_ != null)
				{
					backupUrl = (String) addr_.getContent();
					qcfmd.setBackupConnectURLs(backupUrl);
					tcfmd.setBackupConnectURLs(backupUrl);
					ucfmd.setBackupConnectURLs(backupUrl);
				}

				String clientID = null;

				addr_ = refer.get("CLIENT_ID");

				if (addr_ != null)
				{
					clientID = (String) addr_.getContent();
					qcfmd.setConnectionClientID(clientID);
					tcfmd.setConnectionClientID(clientID);
					ucfmd.setConnectionClientID(clientID);
				}

				// All three proxies share this one empty table. The caller's environment is not
				// passed on.
				Hashtable env = new Hashtable();

				PelvibexQueueConnectionFactoryProxy qcf_proxy = new PelvibexQueueConnectionFactoryProxy(qcfmd, env);
				PelvibexQueueConnectionFactory qcf = new PelvibexQueueConnectionFactory(qcf_proxy, qcfmd);

				PelvibexTopicConnectionFactoryProxy tcf_proxy = new PelvibexTopicConnectionFactoryProxy(tcfmd, env);
				PelvibexTopicConnectionFactory tcf = new PelvibexTopicConnectionFactory(tcf_proxy, tcfmd);

				PelvibexConnectionFactoryProxy ucf_proxy = new PelvibexConnectionFactoryProxy(ucfmd,env);
				return new PelvibexUnifiedConnectionFactory(ucf_proxy,ucfmd,qcf,tcf);
			}
			catch (Throwable t)
			{
				// Any Throwable, Errors included, is swallowed. The caller cannot tell a failed
				// rebuild from a non-Reference input.
				return null;
			}

		}
		result = null;

		return result;
	}

	/** Creates a new instance of PelvibexUnifiedConnectionFactory, together with
	 * its queue and topic connection factories
	 * @param metadata meta data required to create the unified connection factory
	 * @param env Environment required to extract initial context properties
	 * @throws PelvibexException
	 *
	 * @return PelvibexUnifiedConnectionFactory , returns <code>null</code>
	 * if metadata is not a UnifiedConnectionFactoryMetaData
	 */
	public Object createObject(JMSMetaData metadata, Hashtable env) throws PelvibexException
	{
		// Any other metadata type, or null, yields null.
		if (metadata instanceof UnifiedConnectionFactoryMetaData)
		{
			UnifiedConnectionFactoryMetaData metaData = (UnifiedConnectionFactoryMetaData) metadata;
			//creating queue common factory
			QueueConnectionFactoryMetaData qcfmd = new QueueConnectionFactoryMetaData();
			qcfmd.setName(metaData.getName());
			qcfmd.setDescription(metaData.getDescription());
			// Only name, description, params and the LPC flag are copied. The same params object
			// goes to both the queue and topic metadata.
			qcfmd.setFactoryMetadataParams(metaData.getFactoryMetadataParams());
			qcfmd.setIsForLPC(metaData.isForLPC());

			IQueueConnectionFactory p = null;

			if (qcfmd.isForLPC())
			{
				p = LPCUtil.getQueueConnectionFactory(qcfmd.getName(), env);
			} else
			{
				p = new PelvibexQueueConnectionFactoryProxy(qcfmd, env);
			}

			// The LPC lookup may return null. Falling back to a remote proxy guarantees the
			// factory never wraps a null.
			if (p == null)
			{
				p = new PelvibexQueueConnectionFactoryProxy(qcfmd, env);
			}
			PelvibexQueueConnectionFactory qcf = new PelvibexQueueConnectionFactory(p, qcfmd);

			//creating topic common factory
			TopicConnectionFactoryMetaData tcfmd = new TopicConnectionFactoryMetaData();
			tcfmd.setName(metaData.getName());
			tcfmd.setDescription(metaData.getDescription());
			tcfmd.setFactoryMetadataParams(metaData.getFactoryMetadataParams());
			tcfmd.setIsForLPC(metaData.isForLPC());

			ITopicConnectionFactory tp = null;

			if (tcfmd.isForLPC())
			{
				tp = LPCUtil.getTopicConnectionFactory(tcfmd.getName(), env);
			} else
			{
				tp = new PelvibexTopicConnectionFactoryProxy(tcfmd, env);
			}

			if (tp == null)
			{
				tp = new PelvibexTopicConnectionFactoryProxy(tcfmd, env);
			}
			PelvibexTopicConnectionFactory tcf = new PelvibexTopicConnectionFactory(tp, tcfmd);

			//creating Unified factory
			PelvibexConnectionFactoryProxy ufp = new PelvibexConnectionFactoryProxy(metaData, env);
			return new PelvibexUnifiedConnectionFactory(ufp, metaData,qcf,tcf);
		}
		return null;

	}

	/**
	 * Shallow copy: keys and values are shared with the source table. A null env throws
	 * NullPointerException inside the try, so it surfaces as UnsuccessfulOperationException.
	 */
	protected Hashtable cloneInitialContextEnvironment(Hashtable env) throws PelvibexException
	{
		Hashtable env_info = new Hashtable();

		try
		{
			for (Enumeration enumeration = env.keys(); enumeration.hasMoreElements();)
			{

				Object key = enumeration.nextElement();

				env_info.put(key, env.get(key));

			}
		}
		catch (Exception ex)
		{
			throw new UnsuccessfulOperationException("Error_cloning_the_IC_environment", ex);
		}


		return env_info;
	}// end of cloneInitialContextEnvironment method


}
