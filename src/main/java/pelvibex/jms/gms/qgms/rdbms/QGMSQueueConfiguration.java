package pelvibex.jms.gms.qgms.rdbms;

import pelvibex.jms.config.Config;

/**
 * Class contains the configuration information for an RDBMS queue.
 */
public class QGMSQueueConfiguration extends Config {
	/**
	 * Both getTemporary and isTemporary return this flag. It defaults to false.
	 */
	private boolean temporary;

	public boolean getTemporary() {
		return temporary;
	}

	public boolean isTemporary() {
		return temporary;
	}

	public void setTemporary(boolean b) {
		temporary = b;
	}
}
