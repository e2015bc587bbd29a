package pelvibex.jms.md;

import pelvibex.jms.services.IPelvibexConstants;

import java.util.Hashtable;

/**
  This object contains meta data information about the
  administration connection factory. This class is serializable
  by virtue of the base class being serializable
**/

public class AdminConnectionFactoryMetaData extends ConnectionFactoryMetaData
{
    public AdminConnectionFactoryMetaData()
    {
        super();
        m_configParams = new  Hashtable<Object, Object> ();
    }


    /**
     * Returns the meta data type of the admin connection factory
    */
    public byte getType()
    { 
        // Must match its case in MetaDataUtil.fromStream, or a streamed object is rebuilt as
        // another class.
        return IPelvibexConstants.NAMED_ADMIN_CONNECTION_FACTORY;
    }

   /**
    * Objects of another class are never equal to this one
    */
    public boolean equals(Object o)
    {
        try
        {
            // An object of another class fails this cast, and the handler below turns that into
            // false.
            AdminConnectionFactoryMetaData master = (AdminConnectionFactoryMetaData)o;
            return _equals(master);
        }
        catch(ClassCastException e)
        {
            return false;
        }
    }

    /**
     * Convert the AdminConnectionFactoryMetaData object to a String
     * @return the AdminConnectionFactoryMetaData as a String
     */
    public String toString()
    {
        return super.toString();
    }
}
