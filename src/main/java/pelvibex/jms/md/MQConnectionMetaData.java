package pelvibex.jms.md;

import pelvibex.jms.common.PelvibexException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;

/**
  This object contains meta data information about the
  JMS implementation.
**/


public class MQConnectionMetaData implements ConnectionMetaData,MdErrorCodes
{
    /** This is used for storing the property names */
    Vector m_propertyNames = new Vector();

    /**
     * The name for the JMS Provider
     */
    private String providerName = "JMS provider";

    /**
     * Version of the JMS provider
     */
    private float versionNumber = (float)1.01;

    /**
     * The Server Id for this Server
     */
    private String serverId = "";

    /** connection factory MetaData */
    private ConnectionFactoryMetaData connectionFactoryMetaData;


    /**
     * Implements javax.jms.ConnectionMetaData. It streams the provider name, version, server id
     * and, for newer clients, the JMSX property names.
     */
    public MQConnectionMetaData()
    {
    }
    public static final String generateServerID(InetAddress inetAddress, int nPortNumber)
    {
        /*
            Extensions need to be prefixed by 'JMSX'
        */
        int nHost = inetAddress.hashCode();
        // Built from the address hashCode and the port; hash 12345 and port 2001 give "JMSX_Host :
        // 12345 : 2001". Hosts with equal hashes on one port get the same id.
        String strServerID = "JMSX_Host : " + nHost + " : " + nPortNumber;

        return strServerID;
    }
    public int getJMSMajorVersion()
    {
        return 1;
    }
    
    public int getJMSMinorVersion()
    {
        return 1;
    }
    
    public String getJMSVersion()
    {
        return "JMS 1.01a";
    }
    
    public int getProviderMajorVersion()
    {
        return (int)versionNumber;
    }
    
    public int getProviderMinorVersion()
    {
        // Rounded rather than truncated, so float error in the fraction does not lower the
        // result by one.
        return Math.round((versionNumber-(int)versionNumber) * 100);
    }
    
    public String getProviderVersion()
    {
        int majorVersion = (int)versionNumber;
        int minorVersion = getProviderMinorVersion();
        return "Pelvibex JMS provider:major Version: {"+majorVersion+"}" + "minor version {"+minorVersion+"}";
    }

    public String getJMSProviderName()
    {
        return "Pelvibex Software Inc.";
    }
    
    public Enumeration getJMSXPropertyNames()
        throws PelvibexException
    {       
        return m_propertyNames.elements(); 
    }
    
    public String getJMSX_ServerID()
    {
        return serverId;
    }            

    public ConnectionFactoryMetaData getConnectionFactoryMetaData()
    {
        return connectionFactoryMetaData;            
    }

    /**
     * sets the provider name property
     * @param providerName
     */
    public void setProviderName(String providerName)
    {  
        this.providerName = providerName;
    }


    /**
     * sets the version number of the provider
     */
    public void setVersionNumber(float nVersion)
    {
        this.versionNumber = nVersion;
    }

    /**
     * sets the server id
     * @param strServerId
     */
    public void setJMSX_ServerID(String strServerId)
    {
        this.serverId = strServerId;
    }

    /**
     * sets connection factory metadata
     * @param connectionFactoryMetaData
     */
    public void setConnectionFactoryMetaData(ConnectionFactoryMetaData connectionFactoryMetaData)
    {           
        this.connectionFactoryMetaData = connectionFactoryMetaData;
    }

    public void addPropertyName(String propertyName)
    {
        m_propertyNames.addElement(propertyName);
    }

    public void fromStream(DataInput dis)
        throws PelvibexException
         {
       try
       {        
            String versionStr = null;
            // 2252 marks a stream with no version prefix. If the first string is not an integer,
            // the default stays and that string is the provider name. A provider name that parses
            // as another integer is taken as a version.
            int clientVersion = 2252;
            try
            {
            	versionStr = dis.readUTF();
                clientVersion = Integer.parseInt(versionStr);
            }
            catch(Exception e)
            {
            }
            //
            // Older streams carry no version prefix, so the first string
            // read is already the provider name
            //
            if(clientVersion == 2252)
            {
                providerName = versionStr;
            }
            else
            {
                providerName = dis.readUTF();
            }
            
            versionNumber = dis.readFloat();
            serverId =dis.readUTF();
            // Property names are present only above 2252, the same condition toStream writes them
            // under.
            if(clientVersion >2252)
            {
            	int size = dis.readInt();
            	for(int i=0;i<size;i++)
            	{
            		// Names are appended to any already held rather than replacing them.
            		m_propertyNames.addElement(dis.readUTF());
            	}
            }
        }
        catch(IOException e)
        {
            throw new PelvibexException( MQConnectionMetaData.class,ERR_OBJECT_READ_FAILURE_ERROR,
                                        "MQConnectionMetaData.fromStream.toBeFilled0",e);
        }


    }


    public void toStream(DataOutput dos, int clientVersion) throws PelvibexException
     {
        try {
            // If the names assigned to the objects  are null,assign them to
            // blank.
            if(providerName == null)
                providerName = "";
            if(serverId == null)
                serverId = "";
            // Field order is version prefix, provider name, float version, server id, count, then
            // names. A reader defaulting to 2252 expects the layout without the prefix and names.
            if(clientVersion  > 2252)
                dos.writeUTF(String.valueOf(clientVersion));
            dos.writeUTF(providerName);            
            dos.writeFloat(versionNumber);
            dos.writeUTF(serverId);
            if(clientVersion >2252)
            {
            	dos.writeInt(m_propertyNames.size());
            	for(int i=0;i<m_propertyNames.size();i++)
            	{
            		dos.writeUTF((String)m_propertyNames.get(i));
            	}
            }
        }
        catch (IOException e) {
            throw new PelvibexException( MQConnectionMetaData.class, ERR_OBJECT_WRITE_FAILURE_ERROR,
                                        "MQConnectionMetaData.fromStream.toBeFilled1",e);
        }
    }
}
