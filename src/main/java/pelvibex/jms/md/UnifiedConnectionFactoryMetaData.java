/*
 * Connection factory metadata that adds one option, lazy thread creation, kept as text in the
 * inherited configuration table and included in equality checks.
 */
package pelvibex.jms.md;

import pelvibex.jms.services.IPelvibexConstants;

import java.util.Hashtable;

public class UnifiedConnectionFactoryMetaData extends ConnectionFactoryMetaData {

    public UnifiedConnectionFactoryMetaData()
    {
        // Gives this instance its own table in the inherited field, which the lazy-thread methods
        // below read and write.
        m_configParams = new Hashtable();
    }

    public boolean isLazyThreadCreation()
    {
        // Only "true" in any case counts; an absent key or any other text gives false.
        String s =(String) m_configParams.get("LAZY_THREAD_CREATION");
        boolean flag=false;
        if(s != null)
        flag = s.equalsIgnoreCase("true");
        return flag;
    }

	public byte getType()
	{
		return IPelvibexConstants.NAMED_COMMON_CONNECTION_FACTORY;
	}

    public void setLazyThreadCreation(boolean b)
    {
        m_configParams.put("LAZY_THREAD_CREATION",b + "");
    }

    public boolean equals(Object obj)
    {
        if(!(obj instanceof UnifiedConnectionFactoryMetaData))
            return false;

        try
        {
            UnifiedConnectionFactoryMetaData mdata = (UnifiedConnectionFactoryMetaData)obj;
            // Both objects must pass the inherited comparison and have the same lazy-thread
            // setting.
            return (_equals(mdata) && isLazyThreadCreation() == mdata.isLazyThreadCreation());
        }catch(ClassCastException e)
        {
            return false;
        }
    }
}
