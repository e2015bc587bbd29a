/*
 * Static helpers that build each kind of advisory message and return it as the FMQAdvisoryMessage
 * base type. The type byte that each subclass sets tells the kinds apart.
 */
package pelvibex.jms.runtime;

public class FMQAdvisoryMessageFactory
{

	public static FMQAdvisoryMessage createConnectionStateMessage(int state)
	{
		// The state is stored as given and is not checked against the FMQConnectionState
		// constants.
		return new FMQConnectionState(state);
	}

	public static FMQAdvisoryMessage createCSPInfoEvent(int transferStatus)
	{
		return new PelvibexCSPInfoEvent(transferStatus);
	}

	public static FMQAdvisoryMessage createCSPErrorEvent(Exception exception)
	{
		return new PelvibexCSPErrorEvent(exception);
	}

	public static FMQAdvisoryMessage createClientAppErrorEvent(Exception exception)
	{
		return new PelvibexClientAppErrorEvent(exception);
	}
}
