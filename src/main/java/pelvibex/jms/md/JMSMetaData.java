package pelvibex.jms.md;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.Principal;

/**
 * Base for named meta data objects. Name and description are streamed as UTF strings, and each
 * subclass gives a type byte that MetaDataUtil uses to pick the class when reading.
 */
public abstract class JMSMetaData implements Externalizable, Principal, MdErrorCodes, Cloneable
{
    /**
     * The name of the object
     */
    protected String m_strName;

    /**
     * The description of the object
     */
    protected String m_strDescription;

    /**
     * accessor method
     * @return The name of the object
     */
    public String getName()
    {
        return m_strName;
    }

    /**
     * accessor method
     * @return The description of the object
     */
    public String getDescription()
    {
        return m_strDescription;
    }

    /**
     * MetaDataUtil.toStream writes this byte ahead of the fields, so each subclass needs a value
     * that is unique among the cases MetaDataUtil.fromStream knows.
     */
    public abstract byte getType();
    
    /**
     * mutator method
     * @param strName The name of the object
     */
    public void setName(String strName)
    {
        // Forcing the name to be in upper case
        this.m_strName = strName.toUpperCase();
    }

    /**
     * mutator method
     * @param strDescription The description of the object
     */
    public void setDescription(String strDescription)
    {
        this.m_strDescription = strDescription;
    }

    /**
     * implementation for the writeExternal of the externalizable interface
     * @param out the objectOutput to which data is to be written
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The Externalizable path always writes with this build's own minor version as the client
        // version.
        toStream(out, IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
    }

    /**
     * implementation for readExternal of the externalizable interface
     * @param in the objectInput from which the data is to be read
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        fromStream(in);
    }

    /**
     * writes the data of the object to the given dataOutput
     *
     * @param out the DataOutput to which data is to be written
     * @exception IOException if an IO Exception occurs
     */
    public void toStream(DataOutput out, int clientVersion) throws IOException
    {
        // The version string is written only for versions above 2239; for older clients the stream
        // starts directly with the name.
        if(clientVersion  > 2239)
            out.writeUTF(String.valueOf(clientVersion));
        // writeUTF cannot take null, so nulls are replaced in the fields themselves and stay ""
        // after the write.
        if(m_strName == null)
            m_strName = "";
        out.writeUTF( m_strName);
        if(m_strDescription == null)
            m_strDescription = "";
        out.writeUTF(m_strDescription);
    }

    /**
     * reads the data for the object from the given dataInput
     *
     * @param in the DataInput from which data is to be read
     * @exception IOException if an IO Exception occurs
     */
    public void fromStream(DataInput in) throws IOException
    {
        // Reads the name, then the description. This bypasses setName, so the name keeps its case.
        m_strName = in.readUTF();
        m_strDescription = in.readUTF();
    }

    /**
     * Reads only the description; the name is taken from the given
     * argument, which may be null.
     */
    public void fromStream(DataInput in, String strName) throws IOException
    {
        // The given name is stored as is, without setName's upper-casing.
        this.m_strName = strName;
        m_strDescription = in.readUTF();
    }

    /**
     * Objects that are not JMSMetaData are never equal to this one
     */
    public boolean equals(Object o)
    {
        if(o == null)
            return false;
        try
        {
            JMSMetaData master = (JMSMetaData)o;
            return _equals(master);
        }
        catch(ClassCastException e)
        {
            return false;
        }
    }

    /**
     * Compares the type and, case-insensitively, the name
     */
    protected boolean _equals(JMSMetaData master)
    {
        boolean result = true;
        // A null name here skips the name check, so equality rests on type alone. The name check
        // ignores case, in line with setName's upper-casing.
        result = result && (getType() == master.getType());
        if(getName() != null)
            result = result && getName().equalsIgnoreCase( master.getName() );
        return result;
    }

    /**
     * Returns the name and description as a String
     */
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append("[name = ");
        result.append( m_strName );
        result.append(" , ");
        result.append("description = ");
        result.append(m_strDescription);
        result.append("]");
        return result.toString();
    }

    public int hashCode()
    {
        // A null name makes equality rest on type alone, so the hash can only use the type.
        return getType();
    }

    /**
     * This method is used to make the fields in the object adhere to the
     * naming conventions
     */
    public void validateMetaData() throws PelvibexException
    {
        // Name can't be null or empty
        if( (m_strName != null)&& (!m_strName.equals("")))
        {
            // name can have maximum of 128 characters
            if( (m_strName.trim()).length() > 128)
            {
                // The limit applies to the trimmed name, so "  AB  " counts as 2 characters.
                throw new PelvibexException( JMSMetaData.class,ERR_MAX_LENGTH_EXCEEDED_ERROR,
                                            "_Cant_create__MetaData_name_exceeded_maximum_Limit_of_128_characters",
                                            getClass().getName() );
            }
            // The description is not trimmed, is checked only when a name exists, and passes when
            // null.
            if( (m_strDescription != null)  && (m_strDescription.length() > 110) )
                throw new PelvibexException(JMSMetaData.class,ERR_MAX_DISCRIPTION_LENGTH_EXCEEDED_ERROR,
                                           "_Cant_create__MetaData_discription_exceeded_maximum_Limit_of_110_characters",
                                           getClass().getName());
        }
        else
        {
            // A null or empty name fails here before either length check.
            throw new PelvibexException(JMSMetaData.class,ERR_META_DATA_PROPERTY_IS_NULL,
                                  ERR_Failed_to_create_a_new_MetaData_object);
        }
    }

    /**
     * This method must be overridden by derived classes to provide a
     * correct deep copy of the object. 
     * @param strCloneName the name of the clone object.
    */
    public abstract JMSMetaData deepCopy(String strCloneName);

    /**
     * This method makes a deepCopy of the current Metadata object. 
     * It internally calls deepCopy method with the class name of the current object.
     * @return JMSMetaData returns the cloned copy of the Metadata
    */ 
    public Object clone()
    {
        // The clone's name argument is the fully qualified class name, not this object's name.
        return deepCopy(getClass().getName()); 
    }
 }
