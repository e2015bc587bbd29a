/*
 * Builds publish-subscribe topic and topic connection factory objects, either from JNDI Reference
 * entries in getObjectInstance or from metadata objects in createObject. getObjectInstance picks a
 * branch by the suffix of the Reference class name, copies each string address entry that is
 * present into fresh metadata or into the topic, and returns null for any other input or on any
 * failure. createObject wraps metadata in a topic or a connection factory; for a factory it tries
 * an LPC lookup when the metadata asks for it and falls back to a proxy built over a copy of the
 * environment.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.PelvibexObjectCreatorFactory;
import pelvibex.jms.services.pubsub.ITopicConnectionFactory;
import pelvibex.jms.util.LPCUtil;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * This is the JMS Object factory for creating Connection Factory and Topic
 * for Publish-Subscribe domain
 */
public class PelvibexPubSubObjectFactory implements PelvibexObjectCreatorFactory,ObjectFactory
{
    /**
     * Obtain the JMS objects from the Reference object.
     * @param obj the reference object
     * @param name the name of the JMS Object to be retrieved
     * @param ctx the JNDI Context
     * @param env the environment
     * @return the retrieved object
     * @throws Exception if the object could not be retrieved
     */
    public Object getObjectInstance(Object obj,Name name,Context ctx, Hashtable env) throws Exception
	{
		// Inputs that are not References return null, and so does any Throwable thrown inside the
		// try, because the catch swallows it.
		if(obj instanceof Reference){
			try{
					Reference ref = (Reference) obj;
					// The match is on the end of the class name only, so any package prefix is
					// accepted.
					if(ref.getClassName().endsWith("PelvibexTopicConnectionFactory"))
					{
	                        TopicConnectionFactoryMetaData cfmd = new TopicConnectionFactoryMetaData();
	                        // Each address entry is optional; an absent entry leaves the metadata
	                        // default unchanged.
	                        if(ref.get("CFName") != null)
	                            cfmd.setName((String)(ref.get("CFName")).getContent());
	                        String CFName = null;
	                        if(ref.get("URL") != null)
	                            cfmd.setConnectURL((String)(ref.get("URL")).getContent());
	                        String serverHandle = null;
	                        if(ref.get("SECONDARY_URL") != null)
	                            cfmd.setBackupConnectURLs((String)(ref.get("SECONDARY_URL")).getContent()); //Instance URL
	                        String username = null;
	                        if(ref.get("CLIENT_ID") != null)
	                            cfmd.setConnectionClientID((String)(ref.get("CLIENT_ID")).getContent());
	                        // The proxy gets a new empty environment here, while createObject
	                        // passes a copy of the caller's environment.
	                        PelvibexTopicConnectionFactoryProxy proxy = new PelvibexTopicConnectionFactoryProxy(cfmd, new Hashtable());
	                        return new PelvibexTopicConnectionFactory (proxy,cfmd);
					}

					else if(ref.getClassName().endsWith("PelvibexTopic"))
					{
						TopicMetaData md = new TopicMetaData();
						PelvibexTopic topic = new PelvibexTopic (md);
						String destinationName = null;
						if(ref.get("DestinationName") != null)
							topic.setName((String)(ref.get("DestinationName")).getContent());
						String destinationDesc = null;
						if(ref.get("DestinationDesc") != null)
							topic.setDescription((String)(ref.get("DestinationDesc")).getContent());
						String destinationStorageType = null;
						if(ref.get("DestinationStorageType") != null){
							destinationStorageType = (String)(ref.get("DestinationStorageType")).getContent();
							try{
								// Byte.parseByte accepts only -128 to 127; a non-numeric or
								// out-of-range value is ignored and the topic keeps its default
								// storage type.
								topic.setStorageType(Byte.parseByte(destinationStorageType));
							}
							catch(NumberFormatException nfe){
								//will happen if the destination is a JMS -1.1 destination..this check is for any exceptional cases
							}
						}

						String destinationStorageUrl = null;
						if(ref.get("DestinationStorageUrl") != null)
						{
							destinationStorageUrl = (String)(ref.get("DestinationStorageUrl")).getContent();
							if (destinationStorageUrl != null)
								topic.setStorageURL(destinationStorageUrl);
						}

						String encryptionAlgorithm =  null;
						if(ref.get("EncryptionAlgo")!=null)
							encryptionAlgorithm = (String) ref.get("EncryptionAlgo").getContent();

						String encryptionKey =  null;
						if(ref.get("EncryptionKey")!=null)
							encryptionKey = (String) ref.get("EncryptionKey").getContent();

						// Encryption is set when either value is present, so one of the two may be
						// passed as null.
						if(encryptionAlgorithm!=null || encryptionKey!=null)
							topic.setEncryption(encryptionAlgorithm,encryptionKey);


						String compressionLevel = null;
						if(ref.get("CompressionLevel")!=null)
							compressionLevel = (String) ref.get("CompressionLevel").getContent();

						String compressionStrategy = null;
						 if(ref.get("CompressionStrategy")!=null)
							compressionStrategy = (String) ref.get("CompressionStrategy").getContent();

						// Compression is set only when both values are present. If either is
						// malformed, parseInt throws, and the catch below turns the whole lookup
						// into null.
						if(compressionLevel!=null && compressionStrategy!=null)
							topic.setCompression(Integer.parseInt(compressionLevel), Integer.parseInt(compressionStrategy));

						return topic;
	                    }
	          }catch(Throwable e){}
		}

		return null;
	}



    public Object createObject(JMSMetaData metaData,Hashtable env) throws PelvibexException
	{
        if(metaData instanceof TopicMetaData)
		{
            // The caller's metadata object is used by the topic directly.
            TopicMetaData meta = (TopicMetaData) metaData;
            return new PelvibexTopic (meta);
        }
        else if(metaData instanceof TopicConnectionFactoryMetaData)
		{
            TopicConnectionFactoryMetaData mtop = (TopicConnectionFactoryMetaData) metaData;

             // The copy is made before the LPC check, so a null env fails with
             // UnsuccessfulOperationException even when an LPC factory would be used.
             Hashtable env1 = cloneInitialContextEnvironment(env);

			ITopicConnectionFactory proxy = null;
			// The LPC lookup receives the caller's env, not the copy; if it returns null, a proxy
			// over the copy is built instead.
			if(mtop.isForLPC())
			   proxy = LPCUtil.getTopicConnectionFactory(metaData.getName(),env);


			if(proxy == null)
				proxy = new PelvibexTopicConnectionFactoryProxy(mtop, env1);

            return new PelvibexTopicConnectionFactory (proxy,mtop);


        }
        // Metadata of any other type yields null.
        return null;
    }



    /**
     * Copies every key and value into a new Hashtable, so later puts or removes on either table do
     * not affect the other, while the key and value objects stay shared. A null env throws
     * NullPointerException at keys(), which the catch rethrows as UnsuccessfulOperationException.
     */
    protected Hashtable cloneInitialContextEnvironment(Hashtable env) throws PelvibexException
	{
        Hashtable env1 = new Hashtable ();
		try
		{
	        Enumeration e = env.keys ();
		   	while(e.hasMoreElements()){
			   Object key = e.nextElement ();
			   Object value = env.get (key);
	           env1.put (key, value);
	        }
	        return env1;
        }
        catch(Exception e)
		{
	   		throw new UnsuccessfulOperationException( PelvibexPubSubObjectFactory.class,/*NOI18N*/
	                                               "PelvibexPubSubObjectFactory.cloneInitialContextEnvironment.toBeFilled0");
	   	}
   }
}
