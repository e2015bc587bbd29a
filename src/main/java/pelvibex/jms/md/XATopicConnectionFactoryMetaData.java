/*
 * XA topic connection factory metadata that changes the type code and makes equals apply the
 * inherited comparison only to objects of this type.
 */
package pelvibex.jms.md;

import pelvibex.jms.services.IPelvibexConstants;

public class XATopicConnectionFactoryMetaData extends TopicConnectionFactoryMetaData {
	public XATopicConnectionFactoryMetaData() {
		super();
	}

	public byte getType()
	{
		return IPelvibexConstants.NAMED_XA_TOPIC_CONNECTION_FACTORY;
	}

	public boolean equals(Object obj)
	{
		try
		{
			// Objects of a different type fail the cast and give false.
			XATopicConnectionFactoryMetaData mdata = (XATopicConnectionFactoryMetaData)obj;
			return _equals(mdata);
			
		}catch(ClassCastException e)
		{
			return false;
		}
	}
}
