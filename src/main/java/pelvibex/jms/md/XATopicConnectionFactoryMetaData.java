package pelvibex.jms.md;

public class XATopicConnectionFactoryMetaData extends TopicConnectionFactoryMetaData {
	public XATopicConnectionFactoryMetaData() {
		super();
	}

	public byte getType()
	{
		return 110;
	}

	public boolean equals(Object obj)
	{
		try
		{
			XATopicConnectionFactoryMetaData mdata = (XATopicConnectionFactoryMetaData)obj;
			return _equals(mdata);
			
		}catch(ClassCastException e)
		{
			return false;
		}
	}
}
