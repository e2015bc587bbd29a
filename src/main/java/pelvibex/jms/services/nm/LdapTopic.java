package pelvibex.jms.services.nm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.md.TopicMetaData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.jms.Topic;

/**
 * Serializable JMS Topic backed by TopicMetaData. The name and the wildcard flag are both derived
 * from the metadata.
 */
public class LdapTopic implements ITopicBase, Topic, Externalizable
{
    private TopicMetaData metaData;
    private String topicName;
    // true when the topic name contains a '*' wildcard
    private transient boolean       hierarchical = false;
 /**
     * Default constructor needed for Externalizable
     */
    public LdapTopic()
    {
        metaData = new TopicMetaData();
    }

    /**
     * Parameterized constructor accepting meta data as parameter
     * @param metaData meta data describing this topic
     */

    public LdapTopic(TopicMetaData metaData) throws PelvibexException
    {
        this.metaData = metaData;
        topicName     = this.metaData.getName();
        // Example: the name "a.*" gives true and "a.b" gives false. A null name throws
        // NullPointerException.
        hierarchical= (topicName.indexOf('*')!=-1);
    }

    /**
     * Retrieves the name of this <tt>LdapTopic</tt> Object.
     *
     * @return String Name of the <tt>javax.jms.Topic</tt>
     */

    public String getTopicName() 
    {
        return topicName;
    }

    /**
     * Retrieves the metadata object associated with this <tt>LdapTopic</tt> object.
     *
     * @return Instance of <tt>TopicMetaData</tt> associated with this LdapTopic Object.
     * @see <tt>TopicMetaData</tt>
     */

    public TopicMetaData getMetaData()
    {
        return metaData;
    }

    public boolean hasHierarchialTopicSet() {
        return hierarchical;
    }

    public String toString()
    {
        return "Ldap Topic :: " + topicName;
    }

    public void writeExternal(ObjectOutput objectOutput) throws IOException
    {
        metaData.toStream(objectOutput,IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
    }

    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException
    {
        metaData.fromStream(objectInput);
        topicName = metaData.getName();
        // The name and the flag are recomputed because only the metadata is streamed.
        hierarchical= (topicName.indexOf('*')!=-1);

    }
}
