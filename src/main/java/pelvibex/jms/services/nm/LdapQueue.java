package pelvibex.jms.services.nm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.md.QueueMetaData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.jms.Queue;

/**
 * Serializable JMS Queue backed by QueueMetaData. The queue name is cached from the metadata and
 * refreshed after deserialization.
 */
public class LdapQueue implements Queue, Externalizable
{
    private QueueMetaData metaData;
    private String queueName;

    /**
     * Default constructor needed by Externalizable.
     */

    public LdapQueue()
    {
        metaData = new QueueMetaData();
    }

    /**
     * Parameterized constructor accepting meta data as parameter
     * @param metaData meta data describing this queue
     */

    public LdapQueue(QueueMetaData metaData) throws PelvibexException
    {
        this.metaData = metaData;
        // A null metaData throws NullPointerException here.
        queueName     = this.metaData.getName();                
    }


    /**
     * Retrieves the name of this <tt>LdapQueue</tt> Object.
     *
     * @return String Name of the <tt>javax.jms.Queue</tt>
     */

    public String getQueueName() 
    {
        return queueName;
    }

    /**
     * Retrieves the metadata object associated with this <tt>LdapQueue</tt> object.
     *
     * @return Instance of <tt>QueueMetaData</tt> associated with this <tt>LdapQueue</tt>
     * Object.
     * @see QueueMetaData
     */

    public QueueMetaData getMetaData()
    {
        return metaData;
    }

    public String toString()
    {
        return "Ldap Queue :: " + queueName;
    }

    public void writeExternal(ObjectOutput objectOutput) throws IOException
    {
        metaData.toStream(objectOutput,IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
    }

    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException
    {
        metaData.fromStream(objectInput);
        // queueName is not streamed. It must be re-read from the metadata here, or getQueueName()
        // would return null after deserialization.
        queueName = metaData.getName();
    }
}
