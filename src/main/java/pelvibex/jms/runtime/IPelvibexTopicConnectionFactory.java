/*
 * Topic connection factory contract. Callers configure it through the setters (metadata, name,
 * description, URLs and client ID), then create connections with one of the two
 * _createTopicConnection overloads.
 */
package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;

import javax.jms.JMSException;

/**
 * Topic counterpart of IPelvibexQueueConnectionFactory. It has the same setters, taking
 * TopicConnectionFactoryMetaData instead of the queue metadata.
 */
public interface IPelvibexTopicConnectionFactory {
    
    IPelvibexTopicConnection _createTopicConnection(String userName, String password)
        throws JMSException;
    
    void setConnectionFactoryMetaData(TopicConnectionFactoryMetaData cfmd);

    void setName(String s);

    void setDescription(String s);

    void setConnectURL(String s) throws PelvibexException;

    /**
     * The backup URLs arrive as one String here, while IFMQConnection.getBackupUrls returns them
     * as a String[].
     */
    void setBackupConnectURLs(String s) throws PelvibexException;

    void setConnectionClientID(String clientID) throws PelvibexException;

    /**
     * Adds an identity string to the user name and password; like the two-argument form, it
     * reports failures as JMSException.
     */
    IPelvibexTopicConnection  _createTopicConnection(String userName,String password,String identity) throws JMSException ;
}
