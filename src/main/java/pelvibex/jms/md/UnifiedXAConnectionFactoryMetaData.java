package pelvibex.jms.md;

public class UnifiedXAConnectionFactoryMetaData extends UnifiedConnectionFactoryMetaData {

	public UnifiedXAConnectionFactoryMetaData()
	{
	}

	public byte getType() {
		return 111;
	}

	// compares with the specified metadata
	public boolean equals(Object obj) {

		try {
			UnifiedXAConnectionFactoryMetaData mdata = (UnifiedXAConnectionFactoryMetaData) obj;
			return super.equals(mdata);

		} catch (ClassCastException e) {
			return false;
		}
	}

}
