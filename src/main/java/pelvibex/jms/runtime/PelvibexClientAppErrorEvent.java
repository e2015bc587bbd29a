package pelvibex.jms.runtime;

public class PelvibexClientAppErrorEvent extends FMQAdvisoryMessage
{

	private Exception exception = null;

	/**
	 * This constructor.
	 * @param exception Exception
	 */
	public PelvibexClientAppErrorEvent(Exception exception)
	{
		// The type is always CLIENT_APP_ERROR_MESSAGE; the exception is stored as passed, so
		// getException can return null.
		super(CLIENT_APP_ERROR_MESSAGE);
		this.exception = exception;
	}

	/**
	 * Fetches the Exception.
	 * @return Exception
	 */
	public Exception getException()
	{
		return exception;
	}
}
