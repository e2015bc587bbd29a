package pelvibex.jms.runtime;

/**
 * This class represents the various advisory messages which the client receives
 * e.g. Connection state changed
 * 
 */
public class FMQAdvisoryMessage {
	//connection state changed
	public static final byte CONNECTION_STATE_CHANGED = 0;
	//CSP state changed
	public static final byte CSP_STATE_CHANGED = 1;
	//CSP transfer failed with error
	public static final byte CSP_ERROR_MESSAGE = 2;
	//Client App Error
	public static final byte CLIENT_APP_ERROR_MESSAGE = 3;
	//Realm Service advisory
	public static final byte REALM_SERVICE_ADVISORY_MSG_TYPE = 4;

	/**
	 * Each subclass passes one of the byte constants above to the constructor, and getType returns
	 * it unchanged.
	 */
	protected byte type;
	private String message;

	/**
	 * Instantiates advisory message
	 * 
	 * @param type type of advisory message
	 */
	public FMQAdvisoryMessage(byte type) {
		this.type = type;
	}

	/**
	 * Instantiates advisory message with associated string message
	 * 
	 * @param type type of advisory message
	 * @param message associated string message
	 */
	public FMQAdvisoryMessage(byte type, String message) {
		this.type = type;
		this.message = message;
	}

	/**
	 * Returns type of this advisory message
	 * 
	 * @return type of advisory message
	 */
	public byte getType() {
		return type;
	}

	/**
	 * Returns string message
	 * 
	 * @return string message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * The type prints as its number and a missing message prints as "null", e.g. "Type ::
	 * 3\nMessage :: null".
	 */
	public String toString() {
		StringBuffer retVal = new StringBuffer();

		retVal.append("Type :: ").append(type).append("\n");

		retVal.append("Message :: ").append(message);

		return retVal.toString();
	}
}
