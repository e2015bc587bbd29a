package pelvibex.jms.md;

import pelvibex.jms.services.IPelvibexConstants;

import java.util.Hashtable;

/**
  This object contains meta data information about the 
  queue connection factory. This class is serializable
  by virtue of the base class being serializable
**/

public class QueueConnectionFactoryMetaData extends ConnectionFactoryMetaData 
{
    
    public QueueConnectionFactoryMetaData()
    {
        super();
        m_configParams = new Hashtable();
    }
    
    public byte getType()
    {
        // Must match its case in MetaDataUtil.fromStream.
        return IPelvibexConstants.NAMED_QUEUE_CONNECTION_FACTORY;        
    }

    public boolean equals(Object o)
    {
        // instanceof also rejects null, so equals(null) returns false.
        if(!(o instanceof QueueConnectionFactoryMetaData))
            return false;
        QueueConnectionFactoryMetaData master = (QueueConnectionFactoryMetaData)o;
        return _equals(master);
    }
}
