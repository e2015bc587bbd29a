package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.services.pubsub.ITopicConnection;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

/**
 * A Temporary Topic object is a unique Topic object created for the duration of a Topic Connection. It is a system-defined Topic that can be consumed only
 * by the Topic Connection that creates it.
 */

class PelvibexTemporaryTopic extends PelvibexTopic implements TemporaryTopic {
    /**
     * Stays null after the metadata-only constructor until setConnection is called.
     */
    private ITopicConnection connection;

    PelvibexTemporaryTopic (TopicMetaData topicData) throws PelvibexException {
        super(topicData);
    }

    PelvibexTemporaryTopic (TopicMetaData topicData, ITopicConnection connection) throws JMSException {
        super(topicData);
        this.connection = connection;
    }

    /**
     * Deletes this temporary topic through the connection that created it.
     *
     * @throws JMSException if this topic has no connection set or the connection fails to delete it.
     */
    public void delete () throws JMSException {
        // delete refuses to run on a topic that has no connection set.
        if (connection == null)
            throw new IllegalOperationException(PelvibexTemporaryTopic.class, "Trying_to_delete_a_temporary_topic_created_on_some_other_connection.....");
        connection.deleteTemporaryTopic(getMetaData());
    }

    void setConnection(ITopicConnection connection) {
        this.connection = connection;
    }

}
