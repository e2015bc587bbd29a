/*
 * XA queue connection factory metadata that changes only the type code and limits equality to
 * other XA queue factory metadata.
 */
package pelvibex.jms.md;

import pelvibex.jms.services.IPelvibexConstants;

public class XAQueueConnectionFactoryMetaData extends QueueConnectionFactoryMetaData {
	public XAQueueConnectionFactoryMetaData() {
		super();
	}

	public byte getType() {
		return IPelvibexConstants.NAMED_XA_QUEUE_CONNECTION_FACTORY;
	}

	public boolean equals(Object obj) {
		// This check rejects null and other types before the inherited _equals comparison runs.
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
