/*
 * The XA form of the unified connection factory metadata: only its type code differs, and equality
 * is checked by the parent class after a cast to this type.
 */
package pelvibex.jms.md;

import pelvibex.jms.services.IPelvibexConstants;

public class UnifiedXAConnectionFactoryMetaData extends UnifiedConnectionFactoryMetaData {

	public UnifiedXAConnectionFactoryMetaData()
	{
	}

	public byte getType() {
		return IPelvibexConstants.NAMED_XA_COMMON_CONNECTION_FACTORY;
	}

	// compares with the specified metadata
	public boolean equals(Object obj) {

		try {
			// Objects of a different type fail the cast and give false; the parent equals then
			// also compares the lazy-thread flag.
			UnifiedXAConnectionFactoryMetaData mdata = (UnifiedXAConnectionFactoryMetaData) obj;
			return super.equals(mdata);

		} catch (ClassCastException e) {
			return false;
		}
	}

}
