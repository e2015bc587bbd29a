/*
 * An XA connection factory over a queue XA factory and a topic XA factory. Each createXAConnection
 * call first runs getLeastLoadedServer. That may replace the connect URL in the unified metadata,
 * and it always gives both child factories new metadata built from its name, description and
 * params. It then opens a queue connection and a topic connection with the same credentials and
 * wraps them in a PelvibexXAConnection. The two-argument create is synchronized on the factory, so
 * two callers cannot interleave the metadata refresh and the connection opening.
 */
package pelvibex.jms.runtime.common.xa;

import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.UnifiedXAConnectionFactoryMetaData;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;
import pelvibex.jms.runtime.IPelvibexXAQueueConnection;
import pelvibex.jms.runtime.IPelvibexXAQueueConnectionFactory;
import pelvibex.jms.runtime.IPelvibexXATopicConnection;
import pelvibex.jms.runtime.IPelvibexXATopicConnectionFactory;
import pelvibex.jms.runtime.common.PelvibexUnifiedConnectionFactory;
import pelvibex.jms.services.common.IConnectionFactory;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;

public class PelvibexXAConnectionFactory extends PelvibexUnifiedConnectionFactory implements XAConnectionFactory
{
  private IConnectionFactory connectionFactory = null;
  private UnifiedXAConnectionFactoryMetaData metaData = null;
  private IPelvibexXAQueueConnectionFactory queueConnectionFactory = null;
  private IPelvibexXATopicConnectionFactory topicConnectionFactory = null;

  public PelvibexXAConnectionFactory(IConnectionFactory connectionFactory,
                                    UnifiedXAConnectionFactoryMetaData metaData,
                                    IPelvibexXAQueueConnectionFactory queueConnectionFactory,
                                    IPelvibexXATopicConnectionFactory topicConnectionFactory)
  {
    super(connectionFactory, metaData, queueConnectionFactory, topicConnectionFactory);
    this.connectionFactory = connectionFactory;
    this.metaData = metaData;
    this.queueConnectionFactory = queueConnectionFactory;
    this.topicConnectionFactory = topicConnectionFactory;
  }

  /**
   * When the lookup returns null, the current connect URL is kept. A JMSException from the lookup
   * comes out as an UnsuccessfulOperationException, and the child metadata is then left unchanged.
   */
  public void getLeastLoadedServer() throws UnsuccessfulOperationException, JMSException
  {
    try
    {
      //get the url of the least loaded server from the connection factory
      String connUrl = connectionFactory.lookupLeastLoadedUrl();

      if(connUrl != null)
        metaData.setConnectURL(connUrl);
    }
    catch (JMSException e)
    {
      throw new UnsuccessfulOperationException("Error while calculating the least loaded server", e);
    }

    // New metadata objects are made on every call and replace whatever the child factories held.
    XAQueueConnectionFactoryMetaData queueMd = new XAQueueConnectionFactoryMetaData();
    queueMd.setName(metaData.getName());
    queueMd.setDescription(metaData.getDescription());
    queueMd.setFactoryMetadataParams(metaData.getFactoryMetadataParams());
    queueConnectionFactory.setConnectionFactoryMetaData(queueMd);

    XATopicConnectionFactoryMetaData topicMd = new XATopicConnectionFactoryMetaData();
    topicMd.setName(metaData.getName());
    topicMd.setDescription(metaData.getDescription());
    topicMd.setFactoryMetadataParams(metaData.getFactoryMetadataParams());
    topicConnectionFactory.setConnectionFactoryMetaData(topicMd);
  }

  /**
   * Returns the unified metadata, including any connect URL that getLeastLoadedServer wrote into
   * it.
   */
  public ConnectionFactoryMetaData getConnectionFactoryMetaData()
  {
    return metaData;
  }

  public XAConnection createXAConnection() throws JMSException
  {
    // Passes null for both username and password to the two-argument form.
    return createXAConnection(null, null);
  }

  public synchronized XAConnection createXAConnection(String username, String password) throws JMSException
  {
        // The refresh runs before every connection, so each new connection may go to a different
        // server.
        getLeastLoadedServer();

        //ensuring that same user, password is used for both queue and topic.
        IPelvibexXAQueueConnection queueConnection = queueConnectionFactory._createXAQueueConnection(username, password);
        IPelvibexXATopicConnection topicConnection = null;
        // If the topic connection cannot be opened, the already opened queue connection is closed
        // through closeQuietly and the exception propagates; no half-built pair is returned.
        try
        {
          topicConnection = topicConnectionFactory._createXATopicConnection(username, password);
        }
        finally
        {
          if (topicConnection == null)
            closeQuietly(queueConnection);
        }

        return new PelvibexXAConnection(this, queueConnection, topicConnection);
  }
}
