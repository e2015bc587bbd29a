/*
 * Turns connection factory metadata into a runtime factory. For unified metadata it derives
 * separate queue and topic metadata, builds a proxy and a factory for each side, builds a unified
 * proxy from the original metadata, and joins all of them in a PelvibexUnifiedConnectionFactory.
 * The same credentials table goes to all three proxies.
 */
package pelvibex.jms.runtime.common;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.UnifiedConnectionFactoryMetaData;
import pelvibex.jms.runtime.PelvibexObjectCreatorFactory;
import pelvibex.jms.runtime.ptp.PelvibexQueueConnectionFactory;
import pelvibex.jms.runtime.ptp.PelvibexQueueConnectionFactoryProxy;
import pelvibex.jms.runtime.pubsub.PelvibexTopicConnectionFactory;
import pelvibex.jms.runtime.pubsub.PelvibexTopicConnectionFactoryProxy;

import java.util.Hashtable;

/**
 * @exclude
 */
public class PelvibexXCRCommonObjectFactory implements PelvibexObjectCreatorFactory
{
  //Creates and returns the run-time unified connection factory for unified connection factory metadata
  public Object createObject(JMSMetaData metaData,Hashtable credentials) throws PelvibexException
  {
	if(metaData instanceof UnifiedConnectionFactoryMetaData)
	{
	   UnifiedConnectionFactoryMetaData metaData1=(UnifiedConnectionFactoryMetaData) metaData;

		// A new queue metadata object receives only the name, description and params of the
		// unified metadata; nothing else from it is carried over.
		QueueConnectionFactoryMetaData metaData2= new QueueConnectionFactoryMetaData();
		metaData2.setName(metaData1.getName());
		metaData2.setDescription(metaData1.getDescription());
		metaData2.setFactoryMetadataParams(metaData1.getFactoryMetadataParams());

	   //Instantiate a PelvibexQueueConnectionFactoryProxy
	   PelvibexQueueConnectionFactoryProxy queueConnectionFactoryProxy=new PelvibexQueueConnectionFactoryProxy(metaData2,credentials);

	   //Instantiate the PelvibexQueueConnectionFactory
	   PelvibexQueueConnectionFactory queueConnectionFactory=new PelvibexQueueConnectionFactory(queueConnectionFactoryProxy,metaData2);

	    // The topic side gets its own new metadata object, filled from the same three values as
	    // the queue side.
	    TopicConnectionFactoryMetaData metaData3= new TopicConnectionFactoryMetaData();
		metaData3.setName(metaData1.getName());
		metaData3.setDescription(metaData1.getDescription());
		metaData3.setFactoryMetadataParams(metaData1.getFactoryMetadataParams());

		//Instantiate a PelvibexTopicConnectionFactoryProxy
	   PelvibexTopicConnectionFactoryProxy topicConnectionFactoryProxy=new PelvibexTopicConnectionFactoryProxy(metaData3,credentials);

	   //Instantiate the PelvibexTopicConnectionFactory
	   PelvibexTopicConnectionFactory topicConnectionFactory=new PelvibexTopicConnectionFactory(topicConnectionFactoryProxy,metaData3);

	   //Instantiate a PelvibexConnectionFactoryProxy
	   PelvibexConnectionFactoryProxy connectionFactoryProxy=new PelvibexConnectionFactoryProxy(metaData1,credentials);

	   //Instantiate an instance of PelvibexUnifiedConnectionFactory which encapsulates a PelvibexConnectionFactoryProxy object
	   PelvibexUnifiedConnectionFactory unifiedConnectionFactory=new PelvibexUnifiedConnectionFactory(connectionFactoryProxy,metaData1,queueConnectionFactory, topicConnectionFactory);
	   // The caller receives the non-XA unified factory, typed as Object, and must cast it.
	   return unifiedConnectionFactory;
	 }

   //Undefined type....couldn't create the run-time object
   return null;
  }
}
