package pelvibex.jms.md;

public class XAQueueConnectionFactoryMetaData extends QueueConnectionFactoryMetaData {
	public XAQueueConnectionFactoryMetaData() {
		super();
	}

	public byte getType() {
		return 109;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof XAQueueConnectionFactoryMetaData))
			return false;

		try {
			XAQueueConnectionFactoryMetaData mdata = (XAQueueConnectionFactoryMetaData) obj;
			return _equals(mdata);

		} catch (ClassCastException e) {
			return false;
		}
	}
}
