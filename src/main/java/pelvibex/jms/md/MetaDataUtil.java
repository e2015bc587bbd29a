/*
 * Writes and reads JMSMetaData objects behind a one-byte type tag, so a reader can rebuild the
 * right subclass. toStream writes the object's getType value and then lets the object write its
 * own fields. fromStream reads that byte, creates an empty instance of the matching class and lets
 * it read its fields from the same stream. Each subclass's getType must have a case here, or its
 * data cannot be read back.
 */
package pelvibex.jms.md;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.IPelvibexConstants;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MetaDataUtil implements MdErrorCodes
{
    public static void toStream(DataOutput dos,Object obj,int version) throws IOException,
    PelvibexException
    {
        // A non-metadata object is rejected before anything is written, so the stream is left
        // unchanged.
        if(!(obj instanceof JMSMetaData)) throw
        new PelvibexException(MetaDataUtil.class,ERR_OBJECT_READ_FAILURE_ERROR,
                             ERR__Param_Object_is_not_JMSMetaData);
        JMSMetaData md = (JMSMetaData)obj;
        // The tag goes first because fromStream must know the class before it can read the fields.
        dos.writeByte(md.getType());
        md.toStream(dos, version);
    }

    public static JMSMetaData fromStream(DataInput dis,int version) throws IOException,
    PelvibexException
    {
        JMSMetaData metaData = null;
        // readByte is signed, so the tag is compared as a value from -128 to 127.
        int type = dis.readByte();
        // the leading type byte selects the meta data class
        switch(type)
        {
            case IPelvibexConstants.NAMED_QUEUE:
                metaData = new QueueMetaData();
                break;
            case IPelvibexConstants.NAMED_TOPIC:
                metaData = new TopicMetaData();
                break;
            case IPelvibexConstants.NAMED_QUEUE_CONNECTION_FACTORY:
                metaData = new QueueConnectionFactoryMetaData();
                break;
            case IPelvibexConstants.NAMED_XA_QUEUE_CONNECTION_FACTORY:
                metaData = new XAQueueConnectionFactoryMetaData();
                break;
            case IPelvibexConstants.NAMED_TOPIC_CONNECTION_FACTORY:
                metaData = new TopicConnectionFactoryMetaData();
                break;
            case IPelvibexConstants.NAMED_XA_TOPIC_CONNECTION_FACTORY:
                metaData = new XATopicConnectionFactoryMetaData();
                break;
            case IPelvibexConstants.NAMED_ADMIN_CONNECTION_FACTORY:
                metaData = new AdminConnectionFactoryMetaData();
                break;
            case IPelvibexConstants.NAMED_COMMON_CONNECTION_FACTORY:
                metaData = new UnifiedConnectionFactoryMetaData();
                break;
            case IPelvibexConstants.NAMED_XA_COMMON_CONNECTION_FACTORY:
                metaData = new UnifiedXAConnectionFactoryMetaData();
                break;
            // An unknown tag fails with the tag value attached, after only that one byte has been
            // read.
            default:
                throw new PelvibexException(MetaDataUtil.class,"_unknown_metaData_type",new Byte((byte)type));
        }
        metaData.fromStream(dis);
        return metaData;
    }
}
