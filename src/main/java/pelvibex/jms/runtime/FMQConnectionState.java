/*
 * Advisory message that reports a connection's new state as one of the int constants. It has a
 * predicate for four of those states.
 */
package pelvibex.jms.runtime;

public class FMQConnectionState extends FMQAdvisoryMessage
{
	public static final int CONNECTION_ACTIVE = 0;
	public static final int CONNECTION_REVALIDATING = 1;
	public static final int CONNECTION_DISCONNECTED = 2;
	/**
	 * The values do not follow declaration order: FAILED is 4 and CLOSED is 3.
	 */
	public static final int CONNECTION_FAILED = 4;
	public static final int CONNECTION_CLOSED = 3;

	private int state;
	public FMQConnectionState(int state)
	{
		// Every state message carries the CONNECTION_STATE_CHANGED type byte.
		super(CONNECTION_STATE_CHANGED);
		this.state = state;
	}

	/**
	 * Returns the raw int, the only way to detect CONNECTION_CLOSED, since no predicate tests it.
	 */
	public int getState()
	{
		return state;
	}

	public boolean isActive()
	{
		return (state == CONNECTION_ACTIVE);
	}

	public boolean isRevalidating()
	{
		return (state == CONNECTION_REVALIDATING);
	}

	public boolean isDisconnected()
	{
		return (state == CONNECTION_DISCONNECTED);
	}

	// This method checks if connection state  is CONNECTION_FAILED
	public boolean isFailed()
	{
		return (state == CONNECTION_FAILED);
	}
}
