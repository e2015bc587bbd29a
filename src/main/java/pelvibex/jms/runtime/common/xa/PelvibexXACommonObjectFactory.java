/*
 * Turns unified XA connection factory metadata into a PelvibexXAConnectionFactory that wraps one
 * XA queue factory and one XA topic factory. Each child factory gets its own metadata object,
 * filled from the unified metadata, and its own proxy built with the same environment. The unified
 * factory also gets a proxy of its own, built on the unified metadata. Metadata of any other kind
 * yields null.
 */
package pelvibex.jms.runtime.common.xa;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.UnifiedXAConnectionFactoryMetaData;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;
import pelvibex.jms.runtime.common.PelvibexCommonObjectFactory;
import pelvibex.jms.runtime.common.PelvibexConnectionFactoryProxy;
import pelvibex.jms.runtime.ptp.xa.PelvibexXAQueueConnectionFactory;
import pelvibex.jms.runtime.ptp.xa.PelvibexXAQueueConnectionFactoryProxy;
import pelvibex.jms.runtime.pubsub.xa.PelvibexXATopicConnectionFactory;
import pelvibex.jms.runtime.pubsub.xa.PelvibexXATopicConnectionFactoryProxy;

import java.util.Hashtable;

public class PelvibexXACommonObjectFactory extends PelvibexCommonObjectFactory
{
  /**
   * Returns the instance for the administered object described by the metadata.
   *
   * @param md the metadata for the administered object
   * @param environment the hashtable which contains the environment params
   * @return the appropriate instance for the administered object, or null if the metadata is not
   *         for a unified XA connection factory.
   */
  public Object createObject(JMSMetaData md, Hashtable environment) throws PelvibexException
  {
    if(md instanceof UnifiedXAConnectionFactoryMetaData)
    {
      UnifiedXAConnectionFactoryMetaData xaCf = (UnifiedXAConnectionFactoryMetaData) md;
      // Only the name, description and factory params are carried over from the unified metadata;
      // nothing else is set on the queue-side metadata here.
      XAQueueConnectionFactoryMetaData xaQueueCf = new XAQueueConnectionFactoryMetaData();
      xaQueueCf.setName(xaCf.getName());
      xaQueueCf.setDescription(xaCf.getDescription());
      xaQueueCf.setFactoryMetadataParams(xaCf.getFactoryMetadataParams());
      PelvibexXAQueueConnectionFactoryProxy xaQueueCfProxy =
          new PelvibexXAQueueConnectionFactoryProxy(xaQueueCf, environment);
      PelvibexXAQueueConnectionFactory xaQueueConnectionFactory = new PelvibexXAQueueConnectionFactory(xaQueueCfProxy, xaQueueCf);

      // The topic side repeats the queue-side steps with the same three values, so both children
      // start from the same settings.
      XATopicConnectionFactoryMetaData xaTopicCf = new XATopicConnectionFactoryMetaData();
      xaTopicCf.setName(xaCf.getName());
      xaTopicCf.setDescription(xaCf.getDescription());
      xaTopicCf.setFactoryMetadataParams(xaCf.getFactoryMetadataParams());
      PelvibexXATopicConnectionFactoryProxy xaTopicCfProxy =
          new PelvibexXATopicConnectionFactoryProxy(xaTopicCf, environment);
      PelvibexXATopicConnectionFactory xaTopicConnectionFactory = new PelvibexXATopicConnectionFactory(xaTopicCfProxy, xaTopicCf);

      // This third proxy sits on the unified metadata itself, apart from the two child proxies,
      // and is handed to the unified factory as its own backing factory.
      PelvibexConnectionFactoryProxy proxy = new PelvibexConnectionFactoryProxy(xaCf, environment);
      return new PelvibexXAConnectionFactory(proxy, xaCf, xaQueueConnectionFactory, xaTopicConnectionFactory);
    }
    else
    {
      return null;
    }
  }
}
